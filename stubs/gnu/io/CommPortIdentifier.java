// Stand-in for RXTX's gnu.io (see RXTXPort): a port name is the path of a stand-in radio's socket.
package gnu.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class CommPortIdentifier {
    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        if (!Files.exists(Path.of(name))) {
            throw new NoSuchPortException("No port at " + name);
        }
        return new CommPortIdentifier(name);
    }

    public String getName() {
        return name;
    }

    /**
     * Owner and timeout are ignored here, while RXTX waits up to timeout milliseconds for a busy
     * port.
     */
    public CommPort open(String owner, int timeout) throws PortInUseException {
        try {
            return new RXTXPort(name);
        } catch (IOException e) {
            throw new PortInUseException(name + ": " + e.getMessage());
        }
    }

    // No other program asks this port's owner to give it up
    public void addPortOwnershipListener(CommPortOwnershipListener listener) {
    }

    public void removePortOwnershipListener(CommPortOwnershipListener listener) {
    }
}

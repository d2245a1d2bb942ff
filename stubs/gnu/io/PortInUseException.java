// Stand-in for RXTX's gnu.io (see RXTXPort): the port could not be opened.
package gnu.io;

public class PortInUseException extends Exception {
    public PortInUseException(String message) {
        super(message);
    }
}

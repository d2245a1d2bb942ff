// Stand-in for RXTX's gnu.io (see RXTXPort): no socket at the port's path.
package gnu.io;

public class NoSuchPortException extends Exception {
    public NoSuchPortException(String message) {
        super(message);
    }
}

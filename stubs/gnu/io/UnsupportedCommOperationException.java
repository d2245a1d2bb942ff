// Stand-in for RXTX's gnu.io (see RXTXPort): declared by the port settings, which a socket takes as they are.
package gnu.io;

public class UnsupportedCommOperationException extends Exception {
}

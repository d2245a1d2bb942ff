// Stand-in for RXTX's gnu.io (see RXTXPort).
package gnu.io;

public abstract class CommPort {
    public abstract void close();
}

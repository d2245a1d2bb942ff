// Stand-in for RXTX's gnu.io (see RXTXPort).
package gnu.io;

public interface CommPortOwnershipListener {
    void ownershipChange(int type);
}

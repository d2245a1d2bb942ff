// Stand-in for RXTX's gnu.io (see RXTXPort).
package gnu.io;

public interface SerialPortEventListener {
    void serialEvent(SerialPortEvent event);
}

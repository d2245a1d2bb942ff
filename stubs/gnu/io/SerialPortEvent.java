// Stand-in for RXTX's gnu.io (see RXTXPort): only the event the XBee library waits for.
package gnu.io;

public class SerialPortEvent {
    public static final int DATA_AVAILABLE = 1;

    private final int eventType;

    public SerialPortEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}

// Stand-in for RXTX's serial port, through which xbee-java-library talks to the radio: instead of a
// serial device, the port is a connection to the stand-in radio's Unix domain socket (radio.XBeeRadio).
package gnu.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RXTXPort extends CommPort {
    private final SocketChannel channel;
    private final LinkedBlockingQueue<Integer> received = new LinkedBlockingQueue<>();
    private volatile SerialPortEventListener listener;
    private volatile boolean notifyOnData;
    /**
     * This stays 0 until enableReceiveTimeout is called, so read gives -1 at once when nothing
     * waits, where RXTX would block.
     */
    private volatile int receiveTimeout;

    private final InputStream inputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            try {
                // -1 when nothing came within the receive timeout, as on a real port
                Integer b = received.poll(receiveTimeout, TimeUnit.MILLISECONDS);
                return b == null ? -1 : b;
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public int available() {
            return received.size();
        }
    };

    RXTXPort(String path) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(path));
        start(this::readLoop);
        start(this::eventLoop);
    }

    private static void start(Runnable loop) {
        var thread = new Thread(loop);
        thread.setDaemon(true);
        thread.start();
    }

    private void readLoop() {
        var buffer = ByteBuffer.allocate(256);
        try {
            while (channel.read(buffer.clear()) >= 0) {
                for (int i = 0; i < buffer.position(); i++) {
                    received.add(buffer.get(i) & 0xFF);
                }
            }
        } catch (IOException e) {
            // the port was closed
        }
    }

    // Like RXTX's monitor thread: DATA_AVAILABLE is raised again while unread bytes wait
    private void eventLoop() {
        while (channel.isOpen()) {
            var current = listener;
            if (notifyOnData && current != null && !received.isEmpty()) {
                current.serialEvent(new SerialPortEvent(SerialPortEvent.DATA_AVAILABLE));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // A socket has no baud rate, framing or flow control to set
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
    }

    public void setFlowControlMode(int flowControl) throws UnsupportedCommOperationException {
    }

    public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException {
        receiveTimeout = timeout;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    public void notifyOnDataAvailable(boolean enable) {
        notifyOnData = enable;
    }

    /**
     * A second listener replaces the first here, whereas RXTX throws TooManyListenersException.
     */
    public void addEventListener(SerialPortEventListener listener) {
        this.listener = listener;
    }

    public void removeEventListener() {
        listener = null;
    }

    @Override
    public void close() {
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

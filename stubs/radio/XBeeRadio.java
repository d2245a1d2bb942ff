// Stand-in for Digi XBee DigiMesh radios, which these machines lack. Each module listens on a Unix
// domain socket, the "serial port" that the stand-in gnu.io.RXTXPort opens, and speaks XBee API
// frames (API mode 1, no escapes). Start: java radio.XBeeRadio PATH... (a module for each path,
// named after its file).
package radio;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XBeeRadio {
    private static final List<Module> modules = new CopyOnWriteArrayList<>();

    static class Module {
        final byte[] address;
        final String nodeId;
        volatile SocketChannel connection;

        Module(byte[] address, String nodeId) {
            this.address = address;
            this.nodeId = nodeId;
        }
    }

    public static void main(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            var path = Path.of(args[i]);
            var module = new Module(ByteBuffer.allocate(8).putLong(0x0013A20040000001L + i).array(), path.getFileName().toString());
            Files.deleteIfExists(path);
            var server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(UnixDomainSocketAddress.of(path));
            modules.add(module);
            System.out.println(module.nodeId + " " + HexFormat.of().formatHex(module.address) + " on " + path);
            new Thread(() -> serve(module, server)).start();
        }
    }

    // One program at a time has a module's port open
    private static void serve(Module module, ServerSocketChannel server) {
        while (true) {
            try (var connection = server.accept()) {
                module.connection = connection;
                var in = new DataInputStream(Channels.newInputStream(connection));
                while (true) {
                    // 0x7E, length, frame data, checksum
                    if (in.readUnsignedByte() != 0x7E) {
                        continue;
                    }
                    var frame = new byte[in.readUnsignedShort()];
                    in.readFully(frame);
                    // The checksum is skipped, not checked, while a real XBee drops a frame whose
                    // checksum is wrong.
                    in.readUnsignedByte();
                    handle(module, frame);
                }
            } catch (EOFException e) {
                // the program closed the port
            } catch (IOException e) {
                e.printStackTrace();
            }
            module.connection = null;
        }
    }

    private static void handle(Module module, byte[] frame) {
        byte frameId = frame[1];
        if (frame[0] == 0x08) {
            // AT command: answered with an AT command response
            var command = new String(frame, 2, 2, US_ASCII);
            if (command.equals("ND")) {
                // A powered radio is found whether or not a program has its port open
                for (var other : modules) {
                    if (other != module) {
                        send(module, atResponse(frameId, command, 0, discoveryData(other)));
                    }
                }
            } else {
                var value = parameter(module, command);
                send(module, value == null ? atResponse(frameId, command, 2, new byte[0]) : atResponse(frameId, command, 0, value));
            }
        } else if (frame[0] == 0x10) {
            // Transmit request: 64-bit and 16-bit destination, radius, options, data
            var destination = Arrays.copyOfRange(frame, 2, 10);
            var target = modules.stream().filter(m -> Arrays.equals(m.address, destination)).findFirst();
            // Transmit status first: 16-bit address, retries, delivery (0x25: route not found), discovery.
            // On a real radio it comes back long before the far program has read the frame and can answer.
            send(module, new byte[]{(byte) 0x8B, frameId, (byte) 0xFF, (byte) 0xFE, 0, (byte) (target.isPresent() ? 0x00 : 0x25), 0});
            target.ifPresent(m -> send(m, ByteBuffer.allocate(frame.length - 2).put((byte) 0x90).put(module.address)
                    .put((byte) 0xFF).put((byte) 0xFE).put((byte) 0x01).put(frame, 14, frame.length - 14).array()));
        }
    }

    private static byte[] parameter(Module module, String command) {
        return switch (command) {
            case "AP" -> new byte[]{1};
            case "SH" -> Arrays.copyOfRange(module.address, 0, 4);
            case "SL" -> Arrays.copyOfRange(module.address, 4, 8);
            case "NI" -> module.nodeId.getBytes(US_ASCII);
            // hardware and firmware of a DigiMesh module
            case "HV" -> new byte[]{0x17};
            case "VR" -> new byte[]{(byte) 0x80, 0x75};
            // discovery time: the shortest a DigiMesh module takes, in tenths of a second, then in milliseconds
            case "NT" -> new byte[]{0x20};
            case "N?" -> new byte[]{0x0C, (byte) 0x80};
            default -> null;
        };
    }

    // 16-bit address, 64-bit address, node identifier, parent, device type, status, profile, manufacturer
    private static byte[] discoveryData(Module module) {
        var nodeId = module.nodeId.getBytes(US_ASCII);
        return ByteBuffer.allocate(19 + nodeId.length).put((byte) 0xFF).put((byte) 0xFE).put(module.address).put(nodeId).put((byte) 0)
                .put((byte) 0xFF).put((byte) 0xFE).put((byte) 1).put((byte) 0).put((byte) 0xC1).put((byte) 0x05).put((byte) 0x10).put((byte) 0x1E).array();
    }

    private static byte[] atResponse(byte frameId, String command, int status, byte[] value) {
        return ByteBuffer.allocate(5 + value.length).put((byte) 0x88).put(frameId).put(command.getBytes(US_ASCII)).put((byte) status).put(value).array();
    }

    private static void send(Module module, byte[] frame) {
        var connection = module.connection;
        if (connection == null) {
            return;
        }
        int sum = 0;
        for (byte b : frame) {
            sum += b;
        }
        var packet = ByteBuffer.allocate(frame.length + 4).put((byte) 0x7E).putShort((short) frame.length).put(frame).put((byte) (0xFF - (sum & 0xFF)));
        try {
            synchronized (module) {
                connection.write(packet.flip());
            }
        } catch (IOException e) {
            // the program on that module closed its port
        }
    }
}

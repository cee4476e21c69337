package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A device stand-in that the app reaches over a Bluetooth link or a TCP connection.
 */
public interface Device {
    void connect(InputStream fromApp, OutputStream toApp);

    /**
     * Accepts TCP clients on this port of 127.0.0.1, or on a free one for 0, and returns the port.
     */
    default int listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try (ServerSocket closing = server) {
                while (true) {
                    Socket client = closing.accept();
                    connect(client.getInputStream(), client.getOutputStream());
                }
            } catch (IOException e) {
                // closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }
}

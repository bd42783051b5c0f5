// Stand-in for the image stream server that the applet connects to, which is not to be had.
// Written from what L2TcpClient.run and L2UdpClient.sub read; it streams real image files.
//
//   java stubs/L2Server.java [-port N] [-interval MS] [-udp HOST:PORT] IMAGE...
//
// It accepts TCP clients on -port (default 10001) and sends the given files in turn, one frame
// every -interval ms (default 100). Each frame gets the next frame number (0 to 255) and is cut
// into packets of at most 1280 bytes behind a 12-byte little-endian header: total length (2),
// type 1 (1), frame number (1), frame size (4), packet number (4). Without -udp the records go
// over every TCP connection, each payload padded to its 1280-byte slot; with -udp they go
// unpadded as datagrams to HOST:PORT, and the TCP connections stay open and silent.
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class L2Server {
    static final int SLOT = 1280;
    static final List<Socket> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = 10001;
        long interval = 100;
        InetSocketAddress udp = null;
        List<byte[]> images = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-interval")) {
                interval = Long.parseLong(args[++i]);
            } else if (args[i].equals("-udp")) {
                String hp = args[++i];
                int colon = hp.lastIndexOf(':');
                udp = new InetSocketAddress(hp.substring(0, colon), Integer.parseInt(hp.substring(colon + 1)));
            } else {
                images.add(Files.readAllBytes(Paths.get(args[i])));
            }
        }
        if (images.isEmpty()) {
            System.err.println("usage: java stubs/L2Server.java [-port N] [-interval MS] [-udp HOST:PORT] IMAGE...");
            System.exit(2);
        }
        ServerSocket server = new ServerSocket(port);
        System.out.println("listening on TCP port " + port + (udp != null ? ", frames by UDP to " + udp : ", frames by TCP"));
        Thread acceptor = new Thread(() -> accept(server));
        acceptor.setDaemon(true);
        acceptor.start();

        DatagramSocket datagrams = udp != null ? new DatagramSocket() : null;
        int fno = 0;
        for (int n = 0; ; n = (n + 1) % images.size(), fno = (fno + 1) % 256) {
            byte[] image = images.get(n);
            int packets = (image.length + SLOT - 1) / SLOT;
            for (int no = 0; no < packets; no++) {
                int len = Math.min(SLOT, image.length - no * SLOT);
                byte[] record = new byte[12 + (udp != null ? len : SLOT)];
                putLE(record, 0, 12 + len, 2);
                record[2] = 1;
                record[3] = (byte)fno;
                putLE(record, 4, image.length, 4);
                putLE(record, 8, no, 4);
                System.arraycopy(image, no * SLOT, record, 12, len);
                if (udp != null) {
                    datagrams.send(new DatagramPacket(record, record.length, udp));
                } else {
                    for (Socket client : clients) {
                        try {
                            client.getOutputStream().write(record);
                        } catch (IOException e) {
                            drop(client);
                        }
                    }
                }
            }
            Thread.sleep(interval);
        }
    }

    static void putLE(byte[] b, int off, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[off + i] = (byte)(value >>> (8 * i));
        }
    }

    static void accept(ServerSocket server) {
        for (;;) {
            try {
                Socket client = server.accept();
                client.setTcpNoDelay(true);
                clients.add(client);
                System.out.println("client connected: " + client.getRemoteSocketAddress());
                // The client sends nothing, so the end of its stream means it went away.
                Thread watcher = new Thread(() -> {
                    try (InputStream in = client.getInputStream()) {
                        while (in.read() >= 0) {
                        }
                    } catch (IOException e) {
                    }
                    drop(client);
                });
                watcher.setDaemon(true);
                watcher.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static void drop(Socket client) {
        if (clients.remove(client)) {
            System.out.println("client gone: " + client.getRemoteSocketAddress());
        }
        try {
            client.close();
        } catch (IOException e) {
        }
    }
}

/*
 * Runs the streaming path end to end against a loopback ServerSocket and a free UDP receive port.
 * start wires an L2Image to an L2UdpClient and runs both threads, and stop ends them after each
 * test. record builds the records: TCP writes each one padded to a 1292-byte slot, and UDP sends
 * each one as a datagram of its own length. waitFor polls the shared fields of the image and the
 * client until a condition holds, so every check waits on the threads rather than on fixed delays.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of the stream, through L2Image and L2UdpClient joined as L2Applet.init joins them, with
 * a server on 127.0.0.1 that sends records in the format L2TcpClient and L2UdpClient read.
 */
public class L2StreamTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    L2Image image;
    L2UdpClient udp;
    Thread imageThread;
    ServerSocket server;
    Socket client;
    /**
     * Holds the chosen receive port. It stays bound only when a test wants the client's bind to
     * fail.
     */
    DatagramSocket portHolder;
    DatagramSocket sender;
    int recvPort;

    /**
     * m_Udp is set before either thread starts. recvPortInUse keeps portHolder open, so recvPort
     * is taken.
     */
    void start(String multicast, float drawArea, int debug, boolean recvPortInUse) throws Exception {
        server = new ServerSocket(0, 50, LOOPBACK);
        server.setSoTimeout(20000);
        portHolder = new DatagramSocket(0);
        recvPort = portHolder.getLocalPort();
        if (!recvPortInUse) {
            portHolder.close();
        }
        image = new L2Image(10, drawArea, debug);
        image.setBounds(0, 0, 500, 400);
        udp = new L2UdpClient("127.0.0.1", server.getLocalPort(), multicast, recvPort, image);
        image.m_Udp = udp;
        imageThread = new Thread(image);
        imageThread.start();
        udp.start();
    }

    /**
     * done() on both objects, then bounded joins, so a failed test leaves no threads behind.
     * Closing portHolder again is harmless when start already closed it.
     */
    @After
    public void stop() throws Exception {
        image.done();
        udp.done();
        imageThread.join(10000);
        udp.join(10000);
        server.close();
        portHolder.close();
        if (sender != null) {
            sender.close();
        }
    }

    /** The accepted connection is kept in a field, since an unreachable socket may be closed. */
    Socket accept() throws Exception {
        client = server.accept();
        return client;
    }

    /**
     * Polls every 10 ms up to 2000 times, about 20 seconds. The last check runs once more, so the
     * assertion message names what never happened.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    static byte[] encode(String format, int w, int h, Color color) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** One record: the 12-byte header and the packet's part of the frame; TCP pads it to its slot. */
    static byte[] record(int type, int fno, byte[] frame, int no) {
        // The payload is clamped to 0..1280 bytes. For a 2560-byte frame, packet 1 carries 1280
        // bytes and packet 2 carries 0, which lossRules sends as a packet number past the frame's
        // end.
        int len = Math.max(0, Math.min(1280, frame.length - no * 1280));
        ByteBuffer b = ByteBuffer.allocate(12 + len).order(ByteOrder.LITTLE_ENDIAN);
        // The frame number is cast to a byte, so fno 256 would go out as 0.
        b.putShort((short)(12 + len)).put((byte)type).put((byte)fno).putInt(frame.length).putInt(no);
        b.put(frame, no * 1280, len);
        return b.array();
    }

    interface Sender {
        void send(byte[] record) throws Exception;
    }

    Sender tcp(Socket client) throws Exception {
        OutputStream out = client.getOutputStream();
        // Arrays.copyOf pads with zeros up to the 1292-byte slot that every TCP record takes,
        // whatever its payload.
        return rec -> out.write(Arrays.copyOf(rec, 12 + 1280));
    }

    Sender udp() throws Exception {
        sender = new DatagramSocket(0, LOOPBACK);
        // Each record is one datagram of 12 plus payload bytes, sent from loopback to the client's
        // receive port.
        return rec -> sender.send(new DatagramPacket(rec, rec.length, LOOPBACK, recvPort));
    }

    static void sendFrame(Sender s, int fno, byte[] frame) throws Exception {
        // A frame takes ceil(length/1280) packets: 2560 bytes give packets 0 and 1, and 12800
        // bytes give ten.
        for (int no = 0; no * 1280 < frame.length; no++) {
            s.send(record(1, fno, frame, no));
        }
    }

    /**
     * Sends packet 0 of a frame over 1280 bytes until the client, once it has bound its receive
     * port, counts it (the copies after that are duplicates), then the rest of the frame.
     */
    void sendFirstUdpFrame(Sender s, byte[] frame) throws Exception {
        // Packet 0 is resent on every poll, because datagrams sent before the client binds its
        // port are lost.
        waitFor("the receive port", () -> {
            try {
                s.send(record(1, 0, frame, 0));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return udp.getRecvCount() > 0;
        });
        for (int no = 1; no * 1280 < frame.length; no++) {
            s.send(record(1, 0, frame, no));
        }
        // Waiting for m_recvImage to reach 1 assumes no frame has been counted before.
        waitFor("a frame by UDP", () -> image.m_recvImage == 1);
    }

    /**
     * The canvas matches the 500x400 bounds set in start, so pixel positions line up with the
     * fields m_X, m_Y, m_sX and m_sY.
     */
    BufferedImage paint() {
        BufferedImage out = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setBackground(Color.white);
        g.setColor(Color.black);
        image.paint(g);
        return out;
    }

    @Test
    public void tcpFramesAreDecodedAndShown() throws Exception {
        start("224.0.0.1", 1f, 0, false);
        Sender s = tcp(accept());
        sendFrame(s, 0, encode("jpg", 640, 360, Color.red));
        // The width is checked as well as null, since m_curImage may still hold nothing or an
        // earlier frame.
        waitFor("the 640x360 frame", () -> image.m_curImage != null && image.m_curImage.getWidth(null) == 640);
        assertEquals(360, image.m_curImage.getHeight(null));
        sendFrame(s, 1, encode("jpg", 100, 30, Color.blue));
        waitFor("the 100x30 frame", () -> image.m_curImage.getWidth(null) == 100);
        assertEquals(30, image.m_curImage.getHeight(null));
        assertTrue(image.m_bTcp);
    }

    @Test
    public void udpFramesAreShownWhileTcpIsOpen() throws Exception {
        start("224.0.0.1", 1f, 0, false);
        Sender t = tcp(accept());
        Sender u = udp();
        sendFirstUdpFrame(u, encode("jpg", 640, 360, Color.green));
        waitFor("the UDP frame", () -> image.m_curImage != null && image.m_curImage.getWidth(null) == 640);
        // Once a frame has come by UDP, m_bTcp is expected to be false even with the TCP
        // connection open.
        assertFalse(image.m_bTcp);

        // The same frames by TCP and UDP at once go to the same slots; the connection stays.
        byte[] frame = new byte[12800];
        // The loop ends early if the status leaves MsgTcpConnect. i % 256 keeps each frame number
        // within a byte.
        for (int i = 1; i < 3000 && image.m_Status == L2Image.MsgTcpConnect; i++) {
            int fno = i % 256;
            // The UDP send runs in its own thread, so both transports deliver the same frame
            // number at once.
            Thread other = new Thread(() -> {
                try {
                    sendFrame(u, fno, frame);
                } catch (Exception e) {
                }
            });
            other.start();
            sendFrame(t, fno, frame);
            other.join();
        }
        assertEquals(L2Image.MsgTcpConnect, image.m_Status);
    }

    @Test
    public void refusedMulticastFallsBackToPlainUdp() throws Exception {
        start("127.0.0.1", 1f, 0, false);
        accept();
        sendFirstUdpFrame(udp(), encode("jpg", 640, 360, Color.green));
        assertFalse(image.m_bMulticast);
    }

    @Test
    public void pngFrameIsShownThroughTheToolkit() throws Exception {
        start("224.0.0.1", 1f, 0, false);
        sendFrame(tcp(accept()), 0, encode("png", 120, 80, Color.red));
        waitFor("the PNG frame", () -> image.m_curImage != null && image.m_curImage.getWidth(null) == 120);
        // A PNG frame is expected to arrive as an Image that is not a BufferedImage, unlike the
        // JPEG frames in the other tests.
        assertFalse(image.m_curImage instanceof BufferedImage);
    }

    @Test
    public void debugOverlayShowsRatesAndCounts() throws Exception {
        start("224.0.0.1", 1f, 1, false);
        Sender s = tcp(accept());
        sendFrame(s, 0, encode("jpg", 200, 100, Color.red));
        waitFor("the first frame", () -> image.m_curImage != null);
        sendFrame(s, 1, encode("jpg", 200, 100, Color.blue));
        // The rate message is awaited only after the second frame.
        waitFor("the rate message", () -> image.m_Msg != null);
        assertTrue(image.m_Msg, image.m_Msg.matches(
                "Recv TCP Mode .+FPS, .+Mbps, UnRecvImage=0, SkipImage=0, Decode=\\d+ms"));
        int[] withOverlay = paint().getRGB(0, 0, 500, 400, null, 0, 500);
        // Clearing the debug mode between two paints shows that the overlay changes pixels.
        image.m_nDebugMode = 0;
        int[] without = paint().getRGB(0, 0, 500, 400, null, 0, 500);
        assertFalse(Arrays.equals(withOverlay, without));
    }

    @Test
    public void drawAreaIsCentredAndImageFittedWithItsAspect() throws Exception {
        start("224.0.0.1", 0.8f, 0, false);
        // 0.8 of 500x400 is 400x320, centred at ((500-400)/2, (400-320)/2) = (50, 40). The test
        // waits because the layout is set by the image thread.
        waitFor("the draw area", () -> image.m_sY == 40);
        assertArrayEquals(new int[] {400, 320, 50, 40}, new int[] {image.m_X, image.m_Y, image.m_sX, image.m_sY});
        sendFrame(tcp(accept()), 0, encode("jpg", 640, 360, Color.red));
        waitFor("the frame", () -> image.m_curImage != null);
        // A resize is picked up by paint: 500x375 gives a 400x300 area at 50,37, and the
        // 640x360 image is drawn 400x225 from its top.
        image.setBounds(0, 0, 500, 375);
        BufferedImage out = paint();
        assertArrayEquals(new int[] {400, 300, 50, 37}, new int[] {image.m_X, image.m_Y, image.m_sX, image.m_sY});
        // At 400 wide, the 640x360 image becomes 400x225. So y 37+220 lies inside it, y 37+230
        // lies below it, and x 45 lies left of the area at 50.
        Color inside = new Color(out.getRGB(250, 37 + 220));
        assertTrue(inside.toString(), inside.getRed() > 200 && inside.getGreen() < 60);
        assertEquals(Color.white.getRGB(), out.getRGB(250, 37 + 230));
        assertEquals(Color.white.getRGB(), out.getRGB(45, 100));
    }

    /** Duplicates, bad records and stale incomplete frames, as one transport's client reads them. */
    void lossRules(Sender s) throws Exception {
        // Counts are taken relative to their start, since the caller may already have counted
        // frames and packets.
        int frames = image.m_recvImage;
        int packets = udp.getRecvCount();
        byte[] frame = new byte[2560];
        // Frame 1 has two packets. The repeated packet 0 is a duplicate, so the packet count grows
        // by 2, not 3.
        s.send(record(1, 1, frame, 0));
        s.send(record(1, 1, frame, 0));
        s.send(record(1, 1, frame, 1));
        waitFor("the frame with a duplicate", () -> image.m_recvImage == frames + 1);
        assertEquals(packets + 2, udp.getRecvCount());

        // The type-2 record and packet 2 of a two-packet frame are the bad records. Only frame 2's
        // own two packets add to the count.
        s.send(record(2, 2, frame, 0));
        s.send(record(1, 2, frame, 2));
        sendFrame(s, 2, frame);
        waitFor("the frame after bad records", () -> image.m_recvImage == frames + 2);
        assertEquals(packets + 4, udp.getRecvCount());

        // Frame 30 lies 10 slots ahead of frame 20 and is dropped with its missing packet;
        // frame 80, 60 ahead, stays.
        s.send(record(1, 30, frame, 0));
        s.send(record(1, 80, frame, 0));
        sendFrame(s, 20, frame);
        // Completing frame 20 must count frame 30 as one unreceived frame, both in the image and
        // in the client.
        waitFor("the frame that drops a stale one", () -> image.m_recvImage == frames + 3 && image.m_unrecvImage == 1);
        assertEquals(1, udp.getUnRecvCount());
    }

    @Test
    public void tcpLossyStream() throws Exception {
        start("224.0.0.1", 1f, 0, false);
        Sender s = tcp(accept());
        lossRules(s);

        // Frames that queue while the decoder is held up are skipped, all but the newest.
        waitFor("an empty queue", () -> image.imgs.isEmpty());
        int skipped;
        synchronized (image) {
            skipped = image.m_skipImage;
            for (int fno = 3; fno < 6; fno++) {
                sendFrame(s, fno, new byte[100]);
            }
            waitFor("three queued frames", () -> image.imgs.size() == 3);
        }
        waitFor("the skipped frames", () -> image.m_skipImage == skipped + 2);

        // Records cut in the header, in a skipped slot and in the padding, each part sent apart.
        byte[] frame = new byte[1380];
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] rec : new byte[][] {record(2, 7, frame, 0), record(1, 7, frame, 0), record(1, 7, frame, 1)}) {
            stream.write(Arrays.copyOf(rec, 12 + 1280));
        }
        byte[] bytes = stream.toByteArray();
        // With TCP_NODELAY, each part goes out when written rather than being held to join the
        // next.
        client.setTcpNoDelay(true);
        int frames = image.m_recvImage;
        int from = 0;
        // 600 falls inside the first slot, which holds the type-2 record, and 1292+5 falls in the
        // second record's header. 2*1292+12+100+500 falls in the third record's padding, after its
        // 100-byte payload.
        for (int cut : new int[] {600, 1292 + 5, 2 * 1292 + 12 + 100 + 500, bytes.length}) {
            client.getOutputStream().write(bytes, from, cut - from);
            from = cut;
            Thread.sleep(100);
        }
        sendFrame(s, 8, frame);
        // Frames 7 and 8 must both complete despite the cut parts.
        waitFor("both frames", () -> image.m_recvImage == frames + 2);
    }

    @Test
    public void udpLossyStream() throws Exception {
        start("224.0.0.1", 1f, 0, false);
        accept();
        Sender s = udp();
        // A 2560-byte UDP frame brings m_recvImage to 1 before the loss rules run.
        sendFirstUdpFrame(s, new byte[2560]);
        lossRules(s);
    }

    @Test
    public void reconnectResetsImageAndAverages() throws Exception {
        start("224.0.0.1", 1f, 1, false);
        // Each round accepts a new connection, so the second round shows the client connecting
        // again after the server side closed.
        for (int round = 1; round <= 2; round++) {
            accept();
            waitFor("the connection", () -> image.m_Status == L2Image.MsgTcpConnect);
            Sender s = tcp(client);
            for (int i = 0; i < 3; i++) {
                int frames = image.m_recvImage;
                Thread.sleep(20);
                sendFrame(s, i, encode("jpg", 64, 48 + i, Color.red));
                waitFor("a frame", () -> image.m_recvImage == frames + 1 && image.imgs.isEmpty());
            }
            // m_LapSum and m_ImageSum must equal the sums of their rings, in the second round as
            // well, after the reset that the reconnect brings.
            waitFor("the sums of the rings", () -> image.m_Msg != null
                    && image.m_LapSum == Arrays.stream(image.m_LapTime).sum()
                    && image.m_ImageSum == Arrays.stream(image.m_ImageSize).sum());
            // Closing the accepted socket is the server loss the client must notice.
            client.close();
            // The image is dropped when the loss is seen, and stays so until a new frame comes.
            waitFor("the image dropped on the server loss", () -> image.m_curImage == null);
        }
    }

    @Test
    public void receivePortInUseShowsBindError() throws Exception {
        // recvPortInUse is true, so portHolder still holds recvPort and the client's bind is
        // expected to fail.
        start("224.0.0.1", 1f, 1, true);
        accept();
        waitFor("the bind error", () -> image.m_Status == L2Image.MsgUdpBindErr);
        assertNull(image.m_curImage);
        // The bind error must leave both threads running.
        assertTrue(udp.isAlive() && imageThread.isAlive());
    }
}

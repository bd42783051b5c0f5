/*
 * Tests the applet's life cycle through a stubbed AppletStub that serves page parameters from a
 * map. In the first test, init must build the image component and the UDP client, link them, and
 * start with a disconnected status. Once a loopback server appears on the chosen port, destroy
 * must end both threads and close the connection. The second test calls done() from inside the
 * queue's size(), so the image thread's loop meets the stop while it finds the queue empty.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.junit.Test;

/** The host's start and close of the applet, with its page parameters served by an AppletStub. */
public class L2AppletTest {
    @Test
    public void initReadsParametersAndDestroyStopsBothThreads() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free TCP port. The socket is closed at once, so the applet
        // gets a port with nothing yet listening on it.
        ServerSocket probe = new ServerSocket(0, 50, loopback);
        int port = probe.getLocalPort();
        probe.close();
        // A free UDP port is found the same way and released before init binds it as the receive
        // port.
        DatagramSocket udpProbe = new DatagramSocket(0);
        int recvPort = udpProbe.getLocalPort();
        udpProbe.close();

        // ServerAddress is missing, FPSAverage unparsable and DrawArea 0: each takes its default.
        Map<String, String> params = new HashMap<>();
        params.put("ServerPort", String.valueOf(port));
        params.put("MulticastAddress", "224.0.0.1");
        params.put("RecvPort", String.valueOf(recvPort));
        params.put("FPSAverage", "fast");
        params.put("DrawArea", "0");
        params.put("DebugMode", "1");
        L2Applet applet = new L2Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();

        assertEquals(10, applet.image.m_nFPSAverage);
        assertEquals(1f, applet.image.m_fDrawArea, 0f);
        assertEquals(1, applet.image.m_nDebugMode);
        assertEquals("224.0.0.1", applet.udp.m_szAddr);
        assertEquals(recvPort, applet.udp.m_nPort);
        assertSame(applet.udp, applet.image.m_Udp);
        assertSame(applet.image, applet.getContentPane().getComponent(0));
        // Before any server listens, the status must read as disconnected.
        assertEquals(L2Image.MsgTcpDisconnect, applet.image.m_Status);

        // With no server the client keeps retrying, so a server started now on 127.0.0.1 gets it.
        try (ServerSocket server = new ServerSocket(port, 50, loopback)) {
            server.setSoTimeout(20000);
            // accept throws a SocketTimeoutException if the client has not connected within the 20
            // seconds set above.
            Socket client = server.accept();
            L2StreamTest.waitFor("the connection", () -> applet.udp.IsConnected());

            applet.destroy();
            assertFalse(applet.imageThread.isAlive());
            assertFalse(applet.udp.isAlive());
            client.setSoTimeout(20000);
            // A read of -1 shows that destroy closed the client's end of the connection. The
            // timeout turns a hang into a failure.
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    public void doneWhileTheQueueIsFoundEmptyStopsTheImageThread() throws Exception {
        L2Image image = new L2Image(10, 1f, 0);
        // done() comes while getImage() holds the empty queue, as another thread's call would.
        image.imgs = new LinkedList() {
            public int size() {
                image.done();
                return super.size();
            }
        };
        Thread imageThread = new Thread(image);
        imageThread.start();
        // The bounded join lets a thread that misses the stop fail the assertion instead of
        // hanging the test.
        imageThread.join(10000);
        assertFalse(imageThread.isAlive());
    }
}

/*
 * Keeps reconnecting a TCP session through L2TcpClient and, while that session lives, receives UDP
 * datagrams on a multicast group (or a plain port if joining fails), reassembles them into images,
 * and passes each finished image to L2Image. Each datagram starts with a 12-byte little-endian
 * header: length, type, slot, total image size and chunk index. Slot state changes only inside a
 * block synchronized on this object. done() ends the reconnect loop, and close() clears every slot
 * and counter.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

//
// L2UdpClient - Recv Udp Packet
//

class L2UdpClient extends Thread {
	protected L2Image m_Image;

	protected String m_szAddr;
	protected int m_nPort;
	/**
	 * Null means keep running; done() sets it to true.
	 */
	protected Boolean m_Done;

	/**
	 * Indexed by the header's slot byte, so 256 entries cover every possible slot value.
	 */
	protected byte[] m_Buffer[];
	/**
	 * Holds one flag per chunk, set to 1 once that chunk is copied, so repeated chunks are
	 * ignored.
	 */
	protected byte[] m_Recved[];
	protected int	 m_RecvLen[];

	protected final int MAX_PACKET = 1280;
	protected int m_RecvCount;
	protected int m_UnRecvCount;

	private DatagramSocket m_Socket;

	private L2TcpClient m_Tcp;
	private String m_szServer;
	private int m_nConnPort;

	// TCP/UDP Composite

	L2UdpClient(String szServer, int nConnPort, String szAddr, int nPort, L2Image Image) {
		m_szAddr = szAddr;
		m_nPort = nPort;
		m_Image = Image;
		m_Done = null;
		m_Buffer = new byte[256][];
		m_Recved = new byte[256][];
		m_RecvLen = new int[256];

		m_szServer = szServer;
		m_nConnPort = nConnPort;

		m_RecvCount = 0;
		m_UnRecvCount = 0;
	}

	// UDP Only

	L2UdpClient(String szAddr, int nPort, L2Image Image) {
		m_szAddr = szAddr;
		m_nPort = nPort;
		m_Image = Image;
		m_Done = null;
	}

	public boolean IsConnected() {
		if (m_Tcp != null) return m_Tcp.IsConnected();
		return false;
	}

	public int getRecvCount() {
		int nCount = m_RecvCount;
		// m_Tcp is null between sessions, so during that gap only the UDP counts are returned.
		if (m_Tcp != null) nCount += m_Tcp.m_RecvCount;
		return nCount;
	}

	public int getUnRecvCount() {
		int nCount = m_UnRecvCount;
		if (m_Tcp != null) nCount += m_Tcp.m_UnRecvCount;
		return nCount;
	}

	protected short readByte(byte[] Buffer, int offset) {
		return (short)(Buffer[offset + 0] & 0xFF);
	}

	protected short readShort(byte[] Buffer, int offset) {
		// Byte 0 is the low byte: bytes 0x10, 0x05 give 0x0510 = 1296; values of 32768 or more
		// come out negative.
		return (short)(((Buffer[offset + 1] & 0xFF) << 8) | (Buffer[offset + 0] & 0xFF));
	}

	protected int readInt(byte[] Buffer, int offset) {
		return ((Buffer[offset + 3] & 0xFF) << 24) | ((Buffer[offset + 2] & 0xFF) << 16)
				| ((Buffer[offset + 1] & 0xFF) << 8) | ((Buffer[offset + 0] & 0xFF) << 0);
	}

	public void close() {
		try {
			if (m_Socket != null) {
				try { m_Socket.close(); } catch (Exception ex) {}
				m_Socket = null;
			}
		} catch (Exception ex) {}
		for (int i=0; i<256; i++) {
			m_Buffer[i] = null; m_Recved[i] = null; m_RecvLen[i] = 0;
		}
		m_RecvCount = 0;
		m_UnRecvCount = 0;
	}

	public void done() {
		m_Done = true;
		close();
	}

	public void run() {

	  // Each pass is one session attempt; a failed connect is retried after 500 ms.
	  while (m_Done == null) {
		  m_Image.setStatus(L2Image.MsgTcpDisconnect);

		  m_Tcp = new L2TcpClient(m_szServer, m_nConnPort, m_Image, this);

		  if (!m_Tcp.connect()) {
			  try { sleep(500); } catch (Exception ex) {}
		  } else {
			  m_Image.setStatus(L2Image.MsgTcpConnect);

			  m_Tcp.start();

			  // Blocks until the UDP loop ends, either by done() or because the TCP thread has
			  // stopped.
			  sub();

			  // The TCP thread is closed and joined before m_Tcp is cleared, so it has exited
			  // before close() resets the counters.
			  m_Tcp.close();
			  try { m_Tcp.join(); } catch (Exception ex) {}
			  m_Tcp = null;
			  // The status that ended the session stays shown until the next try, 500 ms on.
			  try { sleep(500); } catch (Exception ex) {}
		  }

		  close();
	  }
	}

	public void sub() {
		int     length = 0, type = 0;
		int     size = 0, slot = 0, slot2 = 0;
		int     count = 0, index = 0;

		// The extra 12 bytes hold the header, leaving room for a full MAX_PACKET payload.
		byte[]  Buffer = new byte[MAX_PACKET + 12];
		DatagramPacket packet = new DatagramPacket(Buffer, Buffer.length);

		if (m_Done != null) return;
		try {
			try {
			  try {
				  m_Socket = new MulticastSocket(m_nPort);
			  } catch (Exception ex) {
				  m_Image.setStatus(L2Image.MsgUdpBindErr);
				  return;
			  }
			  try {
				  ((MulticastSocket)m_Socket).joinGroup(InetAddress.getByName(m_szAddr));
			  } catch (Exception ex) {
				  m_Image.setStatus(L2Image.MsgUdpMultiErr);
				  throw ex;
			  }
			} catch (Exception ex) {
			  // fall back to a plain UDP socket when multicast is unavailable
			  ex.printStackTrace();
			  if (m_Socket != null) m_Socket.close();
			  try {
				  m_Socket = new DatagramSocket(m_nPort);
			  } catch (Exception ex2) {
				  m_Image.setStatus(L2Image.MsgUdpBindErr);
				  return;
			  }
			}

			while (m_Done == null && m_Tcp.isAlive()) {
				m_Socket.receive(packet);

				length = readShort(Buffer, 0);
				type = readByte(Buffer, 2);
				slot = readByte(Buffer, 3);
				size = readInt(Buffer, 4);
				index = readInt(Buffer, 8);

				// Chunk count is size rounded up to whole 1280-byte chunks: size 3000 gives 3
				// chunks, indices 0 to 2.
				if (type == 1 && size > 0 && size <= 5 * 1024 * 1024
						&& index >= 0 && index < (size + MAX_PACKET - 1) / MAX_PACKET) {
					// the slots are shared with the TCP thread
					synchronized (this) {

					// A different size in a used slot means a new image, so any partial data held
					// there is thrown away.
					if (m_Buffer[slot] == null || m_Buffer[slot].length != size) {
						m_Buffer[slot] = new byte[size];
						m_Recved[slot] = new byte[(size + MAX_PACKET - 1) / MAX_PACKET];
					    m_RecvLen[slot] = 0;
					}

					if (m_Recved[slot][index] > 0) continue;
					// The header length counts the header itself, and it is clamped to the bytes
					// actually received.
					length -= 12;

					if (length > packet.getLength() - 12) {
						length = packet.getLength() - 12;
					}
					if (length < 0) continue;

					// Clips the last chunk to the image end: size 3000, index 2 gives 3000 - 2560
					// = 440 bytes.
					if (m_Buffer[slot].length < (length + index * MAX_PACKET)) {
						length = m_Buffer[slot].length - index * MAX_PACKET;
					}

					m_RecvCount++;
					for (int i=0; i<length; i++)
						m_Buffer[slot][i + index * MAX_PACKET] = Buffer[i + 12];

					m_Recved[slot][index] = 1;
					m_RecvLen[slot] += length;

					// Byte totals can match size only because repeated chunks are skipped above.
					if (m_RecvLen[slot] == size) {

						count = 0;

						// drop stale, incomplete images in the slots ahead
						for (int i=10; i<60; i++) {
							slot2 = (slot + i) % 256;
							if (m_Buffer[slot2] != null) {
								count++;
								// Lost chunks are estimated as missing bytes divided by 1280,
								// rounded down.
								m_UnRecvCount += (m_Buffer[slot2].length - m_RecvLen[slot2]) / MAX_PACKET;
								m_Buffer[slot2] = null;
								m_Recved[slot2] = null; 
							    m_RecvLen[slot2] = 0;
							}
						}

						// count is the number of slots just discarded.
						m_Image.addImageUdp(count, m_UnRecvCount, m_Buffer[slot]);

						m_Buffer[slot] = null;
						m_Recved[slot] = null; 
					    m_RecvLen[slot] = 0;
					}
					}
				}
			}

			try { m_Socket.close(); } catch (Exception ex) {}
			m_Socket = null;
		} catch (Exception ex) { ex.printStackTrace(); if (m_Tcp.isAlive()) m_Image.setStatus(L2Image.MsgUdpRecvErr); }
	}

}

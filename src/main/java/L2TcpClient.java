/*
 * TCP receiver that reads fixed-size records from the server and assembles them into frames inside
 * the packet slots of the UDP client it shares them with. Each record is a 12-byte header followed
 * by a payload region of MAX_PACKET bytes. Valid payloads are copied to their offset in the frame
 * slot under the UDP client's lock, and each completed frame is handed to L2Image as a TCP image.
 * run() reads from the socket opened by connect(). close() clears the connected flag, so a
 * deliberate close is not reported as a receive error.
 */
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.Socket;

class L2TcpClient extends L2UdpClient {
      private Socket m_Socket;
      private boolean m_IsConnected;
      public L2UdpClient m_Udp;

      L2TcpClient(String szAddr,int nPort,L2Image image,L2UdpClient udp){
		super(szAddr,nPort,image);
		m_Udp = udp;
		m_IsConnected = false;
	  }

	  public boolean IsConnected()
	  {
	      return(m_IsConnected);
      }
	  public void close()
	  {
          m_IsConnected = false;
		  try{
		      if( m_Socket != null )
		      {
			      try{
				      m_Socket.close();
				  }catch(Exception ee){
				  }
				  m_Socket = null;
			  }
		  }catch(Exception e){
		  }
      }
	  /**
	   * Drops any previous socket, then opens a new one to the inherited address and port. If the
	   * connection fails it returns false and leaves m_Socket null.
	   */
	  public boolean connect()
	  {
	      try{
		      if( m_Socket != null ){
			      try{
			          m_Socket.close();
		          }catch(Exception eag){
				  }
				  m_Socket = null;
			  }
			  m_Socket = new Socket(m_szAddr,m_nPort);
		      m_IsConnected = true;
		      return(true);
		  }catch(Exception e){
			  m_Socket = null;
		      return(false);
		  }
      }

      public void run()
	  {
		byte[] header;
		int nType, fno, blen = MAX_PACKET;
		int size, no;
		int len, alen, ulen = 0, uplen = 0;

		header = new byte[12];
		try{
			InputStream in = new BufferedInputStream(m_Socket.getInputStream());
			for(;;){
				// 12-byte header: length, type, frame number, frame size, packet number
				if(in.readNBytes(header, 0, 12) != 12){
					throw(new Exception());
				}
				alen = readShort(header, 0);
				nType = readByte(header, 2);
				fno = readByte(header, 3);
				size = readInt(header, 4);
				no = readInt(header, 8);
            	// An invalid header is skipped by discarding one payload region, which keeps the
            	// stream aligned on record boundaries. Accepted records have type 1, a frame size
            	// up to 5 MB, a slot index in range, a packet that starts inside the frame, and a
            	// payload length that fits.
            	if(nType != 1 || size < 0 || size > (5 * 1024 * 1024)
            			|| fno < 0 || fno >= m_Udp.m_Buffer.length
            			|| no < 0 || (long)no * blen >= size
            			|| alen < 12 || (alen - 12) > blen){
					in.skipNBytes(blen);
					continue;
				}
			    // The slots are shared with the UDP thread, which may fill or empty the same one.
			    synchronized(m_Udp){
			    // A new size for the slot means a different frame, so its buffer and per-packet
			    // flags are recreated. If blen were 1000 and size 2500, there would be three
			    // flags.
			    if(m_Udp.m_Buffer[fno] == null || m_Udp.m_Buffer[fno].length != size)
				{
					m_Udp.m_Buffer[fno] = new byte[size];
					m_Udp.m_Recved[fno] = new byte[(size + blen - 1) / blen];
					m_Udp.m_RecvLen[fno] = 0;
				}
				// For a duplicate packet the payload is skipped, so its length is not counted
				// twice.
				if(m_Udp.m_Recved[fno][no] > 0){
					in.skipNBytes(blen);
					continue;
				}
				len = alen - 12;
				// The last packet may be shorter, so its length is cut to what remains of the
				// frame: 500 bytes for packet 2 in the example above.
				if(m_Udp.m_Buffer[fno].length < (len + (blen * no))){
					len = m_Udp.m_Buffer[fno].length - (no * blen);
				}
				m_Udp.m_RecvCount++;
				ulen = 0;
				// read may return fewer bytes than asked, so this loops until the payload is
				// complete; end of stream raises an exception.
				while(ulen != len){
					uplen = in.read(m_Udp.m_Buffer[fno],(no * blen) + ulen,len - ulen);
					if(uplen < 1){
						throw(new Exception());
					}
					ulen += uplen;
				}
				m_Udp.m_Recved[fno][no] = 1;
            	m_Udp.m_RecvLen[fno] += len;
				if(len != blen){
					// Any unused part of the payload region is discarded to reach the next header.
					in.skipNBytes(blen - len);
				}
            	if(m_Udp.m_RecvLen[fno] == size){
			        // Discard stale incomplete frames and count their missing packets
			        int nCount = 0;
			        int nFno;
			        // Slots 10 to 59 ahead of this frame number, modulo 256, are treated as stale.
			        // Each is counted and freed, and its missing bytes divided by blen are added
			        // to the lost-packet count.
			        for(int nLoop = 10; nLoop < 60; nLoop++){
				        nFno = (fno + nLoop) % 256;
				        if(m_Udp.m_Buffer[nFno] != null)
				        {
				            nCount++;
		    			    m_Udp.m_UnRecvCount += (m_Udp.m_Buffer[nFno].length - m_Udp.m_RecvLen[nFno]) / blen;
    					    m_Udp.m_Buffer[nFno] = null;
        					m_Udp.m_Recved[nFno] = null;
		    			    m_Udp.m_RecvLen[nFno] = 0;
				        }
			        }
			        // The completed buffer is passed on and the slot cleared, so the next frame
			        // with this number starts fresh.
			        m_Image.addImageTcp(nCount,nCount,m_Udp.m_Buffer[fno]);
					m_Udp.m_Buffer[fno] = null;
					m_Udp.m_Recved[fno] = null;
	    			m_Udp.m_RecvLen[fno] = 0;
	            }
			    }
			}
		}catch(Exception e){
			e.printStackTrace();
			// On any read or stream error the shared UDP client is closed too. The error status is
			// shown only if close() has not already been called on this client.
			m_Udp.close();
	    	if(m_IsConnected){
    	        m_Image.setStatus(L2Image.MsgTcpRecvErr);
	        }
      	}
      }
}

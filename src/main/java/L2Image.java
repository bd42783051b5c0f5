/*
 * Decodes and displays the newest frame delivered by the network receivers. Receiver threads call
 * addImageTcp or addImageUdp, which append raw bytes to the imgs queue and notify it. run(), on
 * its own thread, takes only the newest queued frame, decodes it into m_curImage under
 * m_curImageLock and requests a repaint. paint() scales that image into a centred draw area. In
 * debug mode, rolling windows of lap times and frame sizes feed an FPS and Mbps overlay. done()
 * ends the loop by setting m_Done and waking a waiting run().
 */
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.text.NumberFormat;
import java.util.LinkedList;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

//---------------------------------------------------------------------
// Image
//---------------------------------------------------------------------
public class L2Image extends Component implements Runnable {
	int m_Status;
	boolean m_bMulticast;

    /**
     * Queue of undecoded frame bytes, guarded by its own monitor and shared between the receiver
     * threads and run().
     */
    LinkedList imgs;
    /**
     * Used only as the monitor for m_curImage, which run() writes and paint() reads on different
     * threads.
     */
    Boolean m_curImageLock;
    Image m_curImage;
    int m_recvImage;
    int m_unrecvImage;
    int m_unrecvPacket;
    int m_skipImage;
    /**
     * m_sX,m_sY are the top-left offset of the draw area and m_X,m_Y are its width and height;
     * setSize sets all four.
     */
    int m_sX,m_sY;
    int m_X,m_Y;
    int m_nFPSAverage;
	long m_nPrevTime,m_LapSum;
	/**
	 * Ring buffers of m_nFPSAverage slots indexed by m_LapPos, with m_LapSum and m_ImageSum
	 * holding their running totals.
	 */
	long[] m_LapTime;
	int[] m_ImageSize;
	int m_LapPos,m_ImageSum;
	String m_Msg;
	boolean m_bTcp;
	Dimension m_Size;
    NumberFormat m_dFormat;
    ImageReader m_Reader;
    ImageReadParam m_ReadParam;
    Toolkit m_Toolkit;
    /**
     * Stays null while running; any non-null value stops both run() and waitImage().
     */
    Boolean m_Done;
    int m_nDebugMode;
    /**
     * Fraction of each dimension used for drawing; for example, 0.5 gives a centred area half as
     * wide and half as tall.
     */
    float m_fDrawArea;

	public L2UdpClient m_Udp;

	public L2Image(int nFPSAverage, float fDrawArea, int nDebugMode){
        m_Status = MsgTcpDisconnect;
        m_bMulticast = true;
        m_nFPSAverage = nFPSAverage;
        m_fDrawArea = fDrawArea;
        m_nDebugMode = nDebugMode;
        m_curImageLock = new Boolean(false);
        m_curImage = null;
        imgs = new LinkedList();
        m_recvImage = m_unrecvImage = m_unrecvPacket = m_skipImage = 0;
        m_sX = m_sY = m_X = m_Y = 0;
        // nFPSAverage must be positive, because the ring buffers get that many slots and getFPS
        // indexes into them.
        m_LapTime = new long[m_nFPSAverage];
        m_LapSum = 0;
        m_ImageSize = new int[m_nFPSAverage];
        m_ImageSum = m_LapPos = 0;
		m_Msg = null;
		m_bTcp = false;
		m_dFormat = NumberFormat.getInstance();
		m_dFormat.setMaximumFractionDigits(1);
		m_dFormat.setMinimumFractionDigits(1);
		m_Reader = null;
		m_ReadParam = null;
		m_Toolkit = null;
		try{
		    m_Toolkit = Toolkit.getDefaultToolkit();
		}catch(Exception e){
		}
        m_Done = null;
        m_Size = new Dimension();
        setBackground( Color.white );
    }

    public static final int MsgTcpConnect = 0;
    public static final int MsgTcpDisconnect = 1;
    public static final int MsgTcpCreateErr = 2;
    public static final int MsgUdpCreateErr = 3;
    public static final int MsgUdpBindErr = 4;
    public static final int MsgUdpMultiErr = 5;
    public static final int MsgUdpRecvErr = 6;
    public static final int MsgTcpRecvErr = 7;

    /**
     * A multicast failure only clears m_bMulticast for the overlay and leaves m_Status unchanged.
     * Any status other than connect also resets the statistics and drops the shown image.
     */
    public void setStatus(int MsgType){
        if(MsgType == MsgUdpMultiErr){
            m_bMulticast = false;
            repaint();
            return;
        }

        m_Status = MsgType;
        if(m_Status != MsgTcpConnect){
            clear();
            synchronized(m_curImageLock){
                m_curImage = null;
            }
        }
        repaint();
    }

    public void setSize(int w,int h){
        // Example: 800x600 with a draw area of 0.5 gives a 400x300 area starting at (200,150).
        m_X = (int)(w * m_fDrawArea);
        m_Y = (int)(h  * m_fDrawArea);
        m_sX = (w - m_X) / 2;
        m_sY = (h - m_Y) / 2;
        System.out.print("setSize m_sX = ");
        System.out.print(m_sX);
        System.out.print(" m_sY = ");
        System.out.print(m_sY);
        System.out.print(" m_X = ");
        System.out.print(m_X);
        System.out.print(" m_Y = ");
        System.out.println(m_Y);
  }

    public void addImageTcp(int ucount,int upcount,byte[] gif) {
		// m_bTcp records which path delivered the latest frame, for the debug line.
		m_bTcp = true;
        addImage(ucount,upcount,gif);
   }

   public void addImageUdp(int ucount,int upcount,byte[] gif) {
		m_bTcp = false;
        addImage(ucount,upcount,gif);
  }
   private void addImage(int ucount,int upcount,byte[] gif) {
        // These counters are updated without a lock, by whichever receiver thread calls in.
        m_recvImage++;
        m_unrecvImage += ucount;
        m_unrecvPacket += upcount;
        synchronized(imgs){
            imgs.addLast(gif);
            imgs.notify();
        }
  }
  public void done(){
      // The notify happens under the queue lock so that a run() blocked in waitImage wakes and
      // sees m_Done.
      m_Done = true;
      synchronized(imgs){
          imgs.notify();
      }
  }
  public void waitImage(){
      synchronized(imgs){
          try{
              // Checked under the lock, so a frame or done() that came after getImage() is not missed.
              if(imgs.isEmpty() && m_Done == null){
                  imgs.wait();
              }
         }catch(Exception e){
         }
      }
  }
  // Takes the newest queued image and drops the rest as skipped
  private synchronized byte[] getImage() {
      byte[] gif = null;
      synchronized(imgs){
          int cnt = imgs.size();
          // Example: with three frames queued, the newest is returned and m_skipImage grows by
          // two.
          if(cnt > 0){
              gif = (byte[])imgs.removeLast();
              cnt--;
          }
          if(cnt > 0){
              m_skipImage += cnt;
              imgs.clear();
          }
      }
      return gif;
  }
    public void run() {
        // Picks up the component's size at thread start, before any frame is drawn.
        m_Size = getSize();
        setSize(m_Size.width, m_Size.height);
        byte[] gif;

        while(m_Done == null){
          // Any exception in a round is swallowed, so one bad frame does not end the loop.
          try{
                  gif = getImage();
                  // On an empty queue run() blocks in waitImage, and the loop then rechecks m_Done
                  // before trying again.
                  if(gif == null){
                      waitImage();
                      continue;
                  }
					long nStart = System.currentTimeMillis();

                  try{
                      // JPEG decoding is tried first. On any failure the bytes go to m_Reader if
                      // one is set, otherwise to the default toolkit, which also reads formats
                      // such as GIF and PNG.
                      JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(new ByteArrayInputStream(gif));
                      synchronized(m_curImageLock){
                          m_curImage = decoder.decodeAsBufferedImage();
			  			}
				  }catch(Exception eGif){
                      if(m_Reader != null){
                          MemoryCacheImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(gif));
                          m_Reader.setInput(in, true, true);
                          synchronized(m_curImageLock){
                              m_curImage = m_Reader.read(0, null);
				  		  }
                          in.close();
                      }else{
                          synchronized(m_curImageLock){
                              m_curImage = m_Toolkit.createImage(gif);
                          }
                      }
                  }
				  if(m_nDebugMode > 0){
				      long nEnd = System.currentTimeMillis();
					  // The first timed frame only records nEnd, since a lap needs a previous
					  // time. Later frames report FPS from the interval between successive
					  // decodes.
					  if(m_nPrevTime != 0){
                          StringBuffer sBuf = new StringBuffer();
                          sBuf.append("Recv ");
                          if(m_bTcp){
                              sBuf.append("TCP");
                          }else{
                              sBuf.append("UDP");
                          }
                          sBuf.append(" Mode ");
                          // getFPS must run before getMBPS: getFPS wraps m_LapPos, and getMBPS
                          // writes at that slot and then advances it.
                          sBuf.append(m_dFormat.format(getFPS(nEnd - m_nPrevTime)));
                          sBuf.append("FPS, ");
                          sBuf.append(m_dFormat.format(getMBPS(gif.length)));
                          sBuf.append("Mbps, UnRecvImage=");
                          sBuf.append(m_unrecvImage);
                          sBuf.append(", SkipImage=");
                          sBuf.append(m_skipImage);
                          sBuf.append(", Decode=");
                          sBuf.append(nEnd - nStart);
                          sBuf.append("ms");
						  m_Msg = sBuf.toString();
					  }
					  m_nPrevTime = nEnd;
				  }
				  repaint();
		  }catch(Exception e){
		  }
	  }
	}

	private float getFPS(long nTime){
	  	// Replaces the oldest lap in the ring and returns 1000 divided by the mean lap in ms. For
	  	// example, ten laps of 50 ms give a sum of 500 and a mean of 50, so 20 FPS. Slots not yet
	  	// filled count as zero, because the sum is always divided by the full window size.
	  	if(m_LapPos == m_nFPSAverage){
		 	 m_LapPos = 0;
	  	}
	  	m_LapSum -= m_LapTime[m_LapPos];
	  	m_LapSum += nTime;
	  	m_LapTime[m_LapPos] = nTime;
	  	return 1000.0f / ((float)m_LapSum / m_nFPSAverage);
	}

	private float getMBPS(int nLen){
	    // Uses the same slot as the lap just stored, then reports bits over the window's summed
	    // seconds in units of 1024*1024. Example: ten 102400-byte frames over 500 ms give 8192000
	    // bits, which is 7.8125 units, divided by 0.5 is 15.625, shown as 15.6.
	    m_ImageSum -= m_ImageSize[m_LapPos];
	    m_ImageSum += nLen;
	    m_ImageSize[m_LapPos++] = nLen;
	    return m_ImageSum * 8f / 1024f / 1024f / (m_LapSum / 1000f);
	}

	private void clear(){
        // Zeroes both rings and their totals, so the statistics restart after a status change.
        for(int i = 0; i < m_nFPSAverage; i++){
		    m_LapTime[i] = 0;
            m_ImageSize[i] = 0;
        }
        m_LapPos = 0;
        m_LapSum = 0;
        m_ImageSum = 0;
	}
	
	public void update(Graphics g) {
		// Paints only while the component is on screen; paint itself clears the whole area.
		if(isShowing()){
			paint(g);
		}
	}

    public void paint(Graphics g) {
        Dimension size = getSize();
        // A size change that does not pass through setSize here is caught by comparing with the
        // last known size, and the draw area is then recomputed.
        if(!m_Size.equals(size)){
            setSize(size.width, size.height);
            m_Size.setSize(size);
        }
		g.clearRect(0,0,size.width,size.height);
        int w = m_X;
        int h = m_Y;
        boolean bImage = false;

        synchronized(m_curImageLock){
            if (m_curImage != null){
                bImage = true;
                int iw = m_curImage.getWidth( this );
                int ih = m_curImage.getHeight( this );
                if(m_Y == ih && m_X == iw){
                    g.drawImage( m_curImage, m_sX, m_sY, this );
                }else{
                    // Fit the image into the draw area keeping its aspect ratio
                    int cw = (int)((double)m_Y * iw / ih);
                    int ch = (int)((double)m_X * ih / iw);
                    // Example: a 640x480 image in a 400x400 area gives cw 533 and ch 300. Only ch
                    // is smaller, so the image is drawn 400x300 from the area's top-left corner.
                    if(ch < m_Y){
                        h = ch;
                    }
                    if(cw < m_X){
                        w = cw;
                    }
                    g.drawImage( m_curImage, m_sX, m_sY, m_sX + w, m_sY + h, 0 , 0 , iw , ih , this);
                }
            }
		}
		// Without debug mode only the image is drawn. Otherwise w and h, the scaled image size,
		// are used to centre the text over it.
		if(m_nDebugMode <= 0){
		    return;
		}
        if(m_Msg != null){
            g.drawString(m_Msg,m_sX + w / 2 - g.getFontMetrics().stringWidth(m_Msg) / 2, m_sY + 10);
        }
        StringBuffer sBuf = new StringBuffer();
        sBuf.append("TCP ");
        // Reads live state through m_Udp, so that field must be assigned before any debug paint.
        boolean bTcpConnected = m_Udp.IsConnected();
        if(bTcpConnected){
            sBuf.append(" Connected");
        }else{
            sBuf.append(" NoServer");
         }
        sBuf.append(", RecvCount ");
        sBuf.append(m_Udp.getRecvCount());
        sBuf.append(", UnRecvCount ");
        sBuf.append(m_Udp.getUnRecvCount());
        sBuf.append(", W ");
        sBuf.append(w);
        sBuf.append(", H ");
        sBuf.append(h);
        if(bTcpConnected){
            sBuf.append(", EnableMulticast ");
            sBuf.append(m_bMulticast);
        }
        String str = sBuf.toString();
        g.drawString(str,m_sX + w / 2 - g.getFontMetrics().stringWidth(str) / 2, m_sY + h - 20);
        str = "";
        // Status text goes in the middle of the image. In the connected state it appears only
        // while no image exists yet.
        switch(m_Status){
            case MsgTcpConnect:
                if (!bImage){
                    str = "New Image Receive Wait";
                }
                break;
            case MsgTcpDisconnect:
                str = "Connecting Server";
				break;
            case MsgTcpCreateErr:
                str = "Socket Create Error";
                break;
            case MsgUdpCreateErr:
                str = "Socket Create Error(UDP)";
                break;
            case MsgUdpBindErr:
                str = "UDP bind Error";
                break;
            case MsgUdpMultiErr:
                str = "Multicast Setting Error";
                break;
            case MsgUdpRecvErr:
                str = "Receive Error(UDP)";
                break;
            case MsgTcpRecvErr:
                str = "Receive Error";
                break;
            default:
                break;
        }
        if(str.length() > 0){
            g.drawString(str,m_sX + w / 2 - g.getFontMetrics().stringWidth(str) / 2, m_sY + h / 2);
        }
	}
}

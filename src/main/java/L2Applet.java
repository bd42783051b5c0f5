/*
 * Embedded viewer that reads its connection and display settings from applet parameters. It builds
 * an L2Image component and an L2UdpClient that feeds it, and runs each on its own thread. init()
 * wires the two together before starting either thread. destroy() signals both to stop, then waits
 * for each to end, image first.
 */
import javax.swing.JApplet;

//---------------------------------------------------------------------
// Applet
//---------------------------------------------------------------------
public class L2Applet extends JApplet {
   L2Image image;
   Thread imageThread;
   L2UdpClient udp;

   public void init() {
      int port = 0;
      int recvport = 0;
      int fpsaverage = 0;
      int debug = 0;
      float drawArea = 1f;
	  String szAddr = getParameter("ServerAddress");
	  try{
		  port = Integer.parseInt(getParameter("ServerPort"));
	  }catch(Exception e){
	  }
      String szMulti = getParameter("MulticastAddress");
      try{
          recvport = Integer.parseInt(getParameter("RecvPort"));
	  }catch(Exception e){
	  }
      try{
	      fpsaverage = Integer.parseInt(getParameter("FPSAverage"));
	  }catch(Exception e){
	  }
      try{
	      drawArea = Float.parseFloat(getParameter("DrawArea"));
	  }catch(Exception e){
	  }
      try{
	      debug = Integer.parseInt(getParameter("DebugMode"));
	  }catch(Exception e){
	  }

      // A missing or unparsable parameter leaves its variable at zero or null, so these checks
      // supply the fallback. An explicit 0 in the page is treated the same as an absent value.
      if(szAddr == null || szAddr.length() == 0){
          szAddr = "127.0.0.1";
      }
      if(port == 0){
          port = 10001;
      }
      if(szMulti == null || szMulti.length() == 0){
          szMulti = "224.0.0.1";
      }
      if(recvport == 0){
          recvport = 10002;
      }
      if(fpsaverage == 0){
          fpsaverage = 10;
      }
      if(drawArea == 0.0){
          drawArea = 1f;
      }
      image = new L2Image(fpsaverage, drawArea,debug);
      udp = new L2UdpClient(szAddr, port, szMulti, recvport, image);
      // When painting in debug mode the image reads the client's counters and connection state
      // through this field, so it is set before the component is added and can paint.
      image.m_Udp = udp;
      getContentPane().add(image);
      imageThread = new Thread(image);
      imageThread.start();
      udp.start();
   }

   public void destroy() {
       System.out.println("destroy start");
       image.done();
       System.out.println("image.done");
       udp.done();
       System.out.println("udp.done");
       try{
          imageThread.join();
	   }catch(Exception ee){
       }
       System.out.println("imageThread end");
       try{
	       udp.join();
	   }catch(Exception eee){
       }
       System.out.println("udp end");
       super.destroy();
   }

   public void setSize(int w,int h){
       super.setSize(w,h);
       // L2Image.setSize only recomputes the draw area from the new dimensions; it does not resize
       // the component itself.
       image.setSize(w,h);
  }
}

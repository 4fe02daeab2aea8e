/*
 * Abstract MIDlet base that keeps itself and the given canvas in static fields, shows that canvas,
 * and routes pause, destroy and start callbacks to it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class i extends MIDlet {
  public static i instance;
  public static ag canvas;
  
  protected void pauseApp() {
     canvas.ao();
  }
  
  protected void destroyApp(final boolean unconditional) {
     canvas.a(true);
  }
  
  public i(final ag gameCanvas) {
     instance = this;
     canvas = gameCanvas;
     Display.getDisplay(this).setCurrent(gameCanvas);
  }
  
  protected void startApp() {
	  final ag canvas= this.canvas;
	    synchronized (canvas.ae_2) {
	        // Start the canvas thread on first launch; otherwise resume.
	        if (canvas.ad_2 != null || !canvas.ac) {
	            canvas.an();
	            return;
	        }
	        // The reset and thread creation run under the ae_2 lock, so a second startApp sees
	        // ad_2 set and resumes instead.
	        canvas.ag = 0;
	        (canvas.ad_2 = new Thread(canvas)).start();
	        return;
	    }
  }
}

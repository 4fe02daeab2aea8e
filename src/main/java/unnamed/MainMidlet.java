/*
 * Routes the platform's lifecycle callbacks to one GameCanvas held in static fields, so the
 * constructor must store the canvas before startApp runs.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class MainMidlet extends MIDlet
{
	
	public static GameCanvas canvas;
	
    public static MainMidlet instance;
    
	protected void destroyApp(boolean unconditional) {
		canvas.shutdown( true );
	}

	protected void pauseApp() {
		canvas.pause();
	}

	protected void startApp() {
		GameCanvas canvas = MainMidlet.canvas;
		// Holding threadLock stops two starts from each creating a game thread.
		synchronized ( canvas.threadLock ) {
			// Start the game thread on first launch, otherwise resume the running one
			if ( canvas.thread == null && canvas.startAllowed ) {
				canvas.ticks = 0;
				canvas.thread = new Thread( canvas );
				canvas.thread.start();
			} else {
				// This branch is also taken when startAllowed is false and no thread exists yet.
				canvas.resume();
			}
		}
	}
    
    public MainMidlet(GameCanvas canvas) 
    {
        super();
        instance = this;
        // Assigns the static field, replacing any earlier canvas.
        this.canvas = canvas;
        Display.getDisplay(this).setCurrent( canvas );
    }
}

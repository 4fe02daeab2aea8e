package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class h extends MIDlet {
	public static h instance;
	public static ag game;

	protected void destroyApp(boolean paramBoolean) {
		game.c(true);
	}

	protected void pauseApp() {
		game.aM();
	}

	/**
	 * Starts the game thread on the first start; otherwise
	 * resumes the game.
	 */
	 protected void startApp() {				 
		ag g = game;
		synchronized (g.aY) {
			if (g.aX != null 
					|| !g.aW)
				g.aL();
			else
			{
				// First start up
				g.ba = 0;
				// A new thread is created only when none exists and the flag is set, so repeated
				// startApp calls never start a second game loop.
				g.aX= new Thread(g);
				g.aX.start();
			}
		}	
	 }

	 public h(ag game) {
		instance = this;
		h.game = game;
		// The game is shown as soon as the MIDlet is built, before startApp runs.
		Display.getDisplay(this).setCurrent(game);
	}
}

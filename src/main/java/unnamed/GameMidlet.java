package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static GameScreen canvas;

    /**
     * Always stops the game fully, whatever the unconditional flag says.
     */
    protected void destroyApp(boolean unconditional) {
        canvas.stopGame(true);
    }

    protected void pauseApp() {
        canvas.pause();
    }

    public GameMidlet(GameScreen gameCanvas) {
        instance = this;
        canvas = gameCanvas;
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    /**
     * Under the pause lock, a new game thread starts only if none exists and running is set.
     * Otherwise the existing game is resumed.
     */
    protected void startApp() {
        synchronized(canvas.pauseLock) {
            if(canvas.gameThread == null && canvas.running) {
                canvas.frameCounter = 0;
                canvas.gameThread = new Thread(canvas);
                canvas.gameThread.start();
            } else {
                canvas.resume();
            }

        }
    }
}

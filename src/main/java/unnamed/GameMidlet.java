package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static GameCanvas canvas;

    /**
     * Always stops the game fully, whatever the unconditional flag says.
     */
    protected void destroyApp(boolean unconditional) {
        canvas.stopGame(true);
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    public GameMidlet(GameCanvas gameCanvas) {
        instance = this;
        canvas = gameCanvas;
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    /**
     * Under threadLock, a new game thread starts only if none exists and running is set. Otherwise
     * the existing game is resumed.
     */
    protected void startApp() {
        GameCanvas gameCanvas = canvas;
        synchronized(gameCanvas.threadLock) {
            if(gameCanvas.gameThread == null && gameCanvas.running == true) {
                gameCanvas.tick = 0;
                gameCanvas.gameThread = new Thread(gameCanvas);
                gameCanvas.gameThread.start();
            } else {
                gameCanvas.resume();
            }

        }
    }
}

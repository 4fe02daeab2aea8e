package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Generic midlet class
 */
public abstract class BaseMidlet extends MIDlet {

    public static BaseMidlet instance; // TODO: Eh, what about multiple starts?
    public static Game canvas;

    public BaseMidlet(Game canvas) {
        instance = this;
        BaseMidlet.canvas = canvas;
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void destroyApp(boolean unconditional) {
        canvas.dispose(true);
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void startApp() {
        Game game = BaseMidlet.canvas;
        // Holding threadLock makes the null check and thread creation one step, so overlapping
        // startApp calls cannot start two game threads.
        synchronized (game.threadLock) {
            // Start the game thread on first launch, otherwise resume the running one
            if (game.gameThread == null && game.threadEnabled) {
                // Reset before start() so the new thread never sees a stale count.
                game.loopCounter = 0;
                game.gameThread = new Thread(game);
                game.gameThread.start();
            } else {
                game.resume();
            }
        }
    }

}

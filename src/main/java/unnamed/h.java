/*
 * Forwards the MIDlet lifecycle callbacks to one shared game object. The constructor stores that
 * object in static fields and shows it, so it must run before any callback can use game.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// This is the start class of the application
public abstract class h extends MIDlet
{
    public static h instance;
    public static aj game;
    
    @Override
    protected void destroyApp(boolean unconditional)
    {
        game.shutdown(true);
    }
    
    @Override
    protected void pauseApp()
    {
        game.pause();
    }
    
    @Override
    protected void startApp() 
    {
        game.start();
    }
    
    public h(aj game)
    {
        instance = this;
        h.game = game;
        // setCurrent accepts only a Displayable, so the game passed in must be one.
        Display.getDisplay(this).setCurrent(game);
    }
}

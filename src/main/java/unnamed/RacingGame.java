package unnamed;

/**
 * The MIDlet a phone (or MicroEmulator) starts: it builds the game screen through the head of
 * GameScreen's constructor chain, the 30-flag one, and hands it to GameMidlet.
 */
public class RacingGame extends GameMidlet {

    public RacingGame() {
        super(new GameScreen(false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false));
    }
}

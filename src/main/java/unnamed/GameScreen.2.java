package unnamed;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    volatile int runState;
    public static final short[] primaryTable;
    public static final short[] secondaryTable;
    private static boolean firstRun;
    private static short[] initialTable;
    private static int[] emptyValues;
    private static int[] thresholds;
    private static short[] lookupTable;
    private static boolean[] flags;
    private static short[][] tableSet;
    public static short[] extraTable;
    public static int baseValue;
    private int currentValue;

    // Static tables are unpacked from packed strings at class load.
    static {
        initialTable = unpackShorts(70,
                "");
        primaryTable = unpackShorts(0,
                "");
        secondaryTable = unpackShorts(197,
                "");
        extraTable = unpackShorts(52,
                "");
        firstRun = true;
        emptyValues = new int[]{};
        thresholds = new int[]{12288, 32768, 45056, 102400, 139264};
        lookupTable = unpackShorts(339,
                "");
        tableSet = new short[][]{unpackShorts(360,
                ""),
                unpackShorts(366,
                ""),
                unpackShorts(333,
                ""),
                unpackShorts(327,
                ""),
                unpackShorts(321,
                "")};
        flags = new boolean[99];
        baseValue = 17;
    }
}

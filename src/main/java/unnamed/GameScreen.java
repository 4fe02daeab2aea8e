package unnamed;

import com.samsung.util.AudioClip;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;


/**
 * As a Runnable an instance can be handed to a Thread. As a GameCanvas it draws into its own
 * off-screen buffer, which reaches the display only when flushed.
 */
public class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Both flags are volatile so a write made on one thread is seen by another without locking.
	 * Volatile does not make read-modify-write steps such as pending++ atomic.
	 */
	volatile boolean running;
	volatile int pending;

	/**
	 * Final fixes only the array reference. Since both tables are public, any class can still
	 * overwrite their elements.
	 */
	public static final short[] SOUND_TABLE_A;
	public static final short[] SOUND_TABLE_B;
	/**
	 * Every packed table: at each table's offset the count, then its values (see decodeShorts).
	 */
	private static final String PACKED_TABLES = "3\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000B\u000C\r\u000E\u000F\u0010\u0011\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000B\u000C\r\u000E\u000F\u0010\u0011\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000B\u000C\r\u000E\u0011\u0002\u0004\u0007\u0009\u0002\u0004\u0007\u0009\u0002\u0004\u0007\u0009\u0002\u0004\u0007\u0009\u0002~X\u0000\u0000\u0001\u0000\u0000XY\u0001\u0001\u0002\u0000\u0000YZ\u0002\u0002\u0003\u0000\u0001Z[\u0003\u0003\u0004\u0000\u0001[\\\u0004\u0004\u0005\u0000\u0002\\]\u0005\u0005\u0006\u0000\u0002]^\u0006\u0000\u0007\u0000\u0003^_\u0007\u0001\u0008\u0000\u0003_`\u0008\u0002\u0009\u0000\u0004`a\u0009\u0003\n\u0000\u0004ab\n\u0004\u000B\u0000\u0005bc\u0000\u0005\u000C\u0000\u0005cd\u0001\u0000\r\u0000\u0006de\u0002\u0001\u000E\u0000\u0006ef\u0003\u0002\u000F\u0000\u0007fg\u0004\u0003\u0010\u0000\u0007gh\u0005\u0004\u0011\u0000\u0008hi\u0006\u0005\u0012\u0000\u0008if\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u0014\u0014\u0013\u0012\u0011\u0010\u000F\u000E\r\u000C\u000B\n\u0009\u0008\u0007\u0006\u0005\u0004\u0003\u0002\u0001\u0005\u0002\u0002\u0002\u0002\u0002\u0005\u0003\u0003\u0003\u0003\u0003\u0005\u0004\u0004\u0004\u0004\u0004\u0014\u0000 @`\u0080\u00A0\u00C0\u00E0\u0100\u0120\u0140\u0160\u0180\u01A0\u01C0\u01E0\u0200\u0220\u0240\u0260\u0005\u0006\u0006\u0006\u0006\u0006\u0005\u0005\u0005\u0005\u0005\u0005\u0005\u0000\u0002\u0004\u0005\u0006\u0005\u0000\u0800\u1000\u1800\u2000";
	/**
	 * Starts at -1, which no array index can equal. The other statics start at 0, false or null.
	 */
	private static int selectedIndex = -1;
	/**
	 * The statics here are held once per class, not per screen. They outlive any single instance
	 * and are shared if more than one GameScreen exists.
	 */
	private static int elapsedTicks;
	private static int[] colorTable;
	private static AudioClip[] audioClips;
	private static boolean initialized;
	private static short[] curveTable;

	private static int[] clipVolumes;
	private static int[] clipLoops;
	private static int[] emptyOffsets;
	private static int[] counters;
	private static short[] labelTable;
	private static boolean[] disabledFlags;
	private static int animTick;
	private static int animPhase;
	static int[] gapOffsets;
	private static int activeCount;

	private static short[][] mapTiles;
	private static int pendingFlags;
	private static int flagTimeout;
	private static boolean flagsReset;
	public static int comboStep;
	public static int cameraY2;
	public static short[] glyphTableC;
	public static int[] bulletX;
	public static int[] bulletY;
	public static Sprite[] spriteList;
	public static int[] checkpointTimes2;
	public static int currentScore;
	/**
	 * Public, static and not final, so any class can change it and the new value applies to every
	 * instance.
	 */
	public static int gravity = 0x5000;
	public static int comboCount;

	static int cameraShift = 0;
	static int angleScale = 0;
	static int viewSize = 0;

	protected boolean dirty;
	protected int halfWidth;
	protected int playerY;
	protected int cameraX;
	protected int cameraY;
	protected boolean dirty2;
	protected int[][] slotPositions;
	protected short[] carRank;
	protected boolean paused;
	protected char[] label;
	protected boolean turning;
	protected int[] cameraPos;
	protected int[] areaRect;
	protected int[] bandColors;
	protected int blinkTimer;
	protected int checkpoint;

	private int mode;
	private int[] segmentLengths;
	private short[] dataA;
	int[] anglesCache;
	private short[] baseValues;
	private int[] eventTimes;
	private long lastFrameTime;
	private Sprite font2;
	private int flags;
	private char[][] caption;
	private int cameraY3;
	private boolean active;
	private int healthPoints;
	private long animTicks;
	private boolean crashDetected;
	private int[] checkpointCount;
	int elapsedTime;
	private long frameTicks;
	private byte[] flagMasks;
	private StringBuffer messageBuffer;
	private int baseY;
	/**
	 * Each Vector method is synchronized on its own. A size check followed by elementAt from
	 * another thread still needs an outer lock to see a consistent state.
	 */
	private Vector effects;
	private Vector eventQueue2;
	private boolean boosting;
	private int delayTicks2;
	private int hudTimer;
	private byte[] ringBuffer;
	private int accum;
	private int centerLine;
	private boolean dirty3;
	private int pendingAction;
	private Sprite[] screens;
	private int bottomY;
	private int count;
	private short[] depths;

	private int baseSpeedValue;

	private byte[] carLapFlags;
	private int hitFlash;
	private short[] carPositions;
	private int capacity;
	private byte[] carGrid;
	private byte[] bonusData;
	private int defaultCamera;
	private int driftFactor;
	private int index;
	private int[] counts;
	private int lapStartTime;
	private int[] eventOffsets;
	private int baseDamage;
	int[] carState;
	boolean playerCollided;
	private byte[] eventTypes;
	private int drift;
	private int[] delays;
	private int idleCounter;
	private int[] acceleration;
	private short[] firstEvent;
	private int lookAhead;
	private Sprite[] riderSprites;
	private short[] ammo;
	private int roadLength;
	private String[] labels;
	private byte[] aiSegments;
	private short[] cellCodes;
	private int[] eventQueue;
	private int[] checkpointTimes;
	private int eventCount;
	private int checkTimer;
	private int[] carRanks;
	private int accumulator;
	private int countdownTicks;
	private int[] bonuses;
	private int delayTicks;
	private int[] commandQueue;
	private short[] gearRatios;
	private int[] endTimes;
	private int queueHead;
	private short[] gearLimits;
	private int queueCount;
	private short[] gearStarts;
	private int idleTicks;
	private short[] gearEnds;
	private Sprite defaultFont;
	private int currentCar;
	private int targetCar;
	private int leaderCar;
	private int cursor;
	private int nearestCar;
	private int hitCount;
	private int behindIndex;
	private int nodeCount;
	private int bonus;
	private int lastId;
	private int aiSpeedFactor;
	private int hudTop;
	private short[] segmentCurves;
	private int ramCounter;
	private byte[] carTypes;
	private int primaryOffset;
	private int secondaryOffset;
	private int frameOffset;
	private int stepSize;
	private int stepLimit;
	private int scrollPos;
	private int scrollTarget;
	private int scrollSpeed;
	private int rowStart;
	private int rowEnd;
	private int colStart;
	private int colEnd;
	private int spanWidth;
	private int spanHeight;
	private int originX;
	private int originY;
	private int deltaX;
	private int deltaY;
	private int limitX;
	private int limitY;
	private int tickStep;
	private int tickLimit;
	private int markerPos;
	private int markerStep;
	private int waveValue;
	private int waveStep;
	private Sprite ballSprite;
	private int[] ballTable;
	private Sprite font;
	private int drawOffset;
	private Sprite overlaySprite;
	private char[][] messageLines;
	private int messageLineIndex;
	private int fadeLevel;
	private Sprite iconSprite;
	private Sprite backgroundSprite;
	private int menuIndex;
	// The menu screen the "paused" notice (state 9) returns to; drawOffset is the state stack's top.
	private int returnState;
	private Sprite activeFont;
	private int menuCount;
	private Sprite smallFont;
	private int menuTop;
	private Image bufferImage;
	private int textWidth;
	private char[] titleText;
	private char[] backLabel;
	private int textHeight;
	private char[] backText;
	private boolean textVisible;
	private char[] okLabel;
	private char[] menuLabel;
	private int lineSpacing;
	private char[] pauseText;
	private int scrollLine;
	private char[] resumeText;
	private int lineCount;
	private char[] exitText;
	private char[] helpText;
	private char[] aboutText;
	private char[] soundText;
	private char[] yesText;
	private int selectionIndex;
	private int selectionCount;
	private int selectionTop;
	private long startTime;
	private int selectionStep;
	private long pauseTime;
	private int frameCount;
	private int splashTimer;
	private int loadStep;
	private int loadTotal;
	private int keyState;
	private int keyDown;
	private int keyUp;
	private int keyRepeat;
	private int repeatDelay;
	private int repeatTimer;
	private int inputDelay;
	public boolean dataLoaded;
	public boolean autoPlay;
	public int baseWidth;
	public Sprite activeEntry;
	public int screenWidth;
	public int screenHeight;
	public boolean finishFlag;
	public int currentPage;
	public int bestTime;
	public int lastTarget;
	public int lapCount;
	public int speedTarget;
	public int speedFinal;
	public int[] distances;
	public boolean ready;
	public int activeIndex;
	public char[] titleLabel;
	public char[] subtitleText;
	public byte[] saveData;
	public Sprite[] carSprites;
	public Sprite currentScreen;
	public int trackIndex;
	public int activeIndex2;
	public int viewX;
	public short[] trackProfile;
	public int viewY;
	public int raceTime;
	public int lapTime;
	public int difficulty;

	/**
	 * Fields without a modifier are reachable from every class in package unnamed, not only from
	 * subclasses.
	 */
	String demoModeProperty;
	int loopIndex;
	int carCount;
	int[][] laneSegments;

	int[] columnOffsets;
	boolean autoSave;
	int[] bestTimes;
	int[] bestScores;
	int[][] laneGrid;

	int frameDelay;

	Image backgroundImage;

	boolean soundEnabled;

	Object lock;

	byte[] recordData;

	Thread gameThread;

	byte[] settingsData;

	long lastTickTime;
	int ringIndex;
	int tickCount;
	int frameLimit;
	Sprite playerSprite;
	Sprite[] opponentSprites;
	int[] lookupTable;

	int roundCount;

	int roundIndex;

	int stage;

	int menuState;

	int nextState;

	int prevState;

	int transitionTimer;

	int gameMode;

	int checksum;

	int loadProgress;

	int exitTimer;


	private int contentHeight;

    // Static tables are unpacked from packed strings at class load.
    static {
        curveTable = decodeShorts(70,
                PACKED_TABLES);
        SOUND_TABLE_A = decodeShorts(0,
                PACKED_TABLES);
        SOUND_TABLE_B = decodeShorts(197,
                PACKED_TABLES);
        glyphTableC = decodeShorts(52,
                PACKED_TABLES);
        initialized = true;
        emptyOffsets = new int[]{49152, 98304, 147456, 196608, 245760, 294912};
        counters = new int[]{12288, 32768, 45056, 102400, 139264};
        labelTable = decodeShorts(339,
                PACKED_TABLES);
        mapTiles = new short[][]{decodeShorts(360,
                PACKED_TABLES),
                decodeShorts(366,
                PACKED_TABLES),
                decodeShorts(333,
                PACKED_TABLES),
                decodeShorts(327,
                PACKED_TABLES),
                decodeShorts(321,
                PACKED_TABLES)};
        disabledFlags = new boolean[99];
        comboCount = 17;
    }

	public GameScreen() {
		this(false);
		this.cameraPos = new int[4];
		this.areaRect = new int[4];
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
		this.screenWidth = ((Displayable)this).getWidth();
		this.screenHeight = ((Displayable)this).getHeight();
	}

    public GameScreen(boolean flag) {
        this(false, false);
    }

    protected GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14) {
        super(false);
        this.setFullScreenMode(true);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7) {
        this(false, false, false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2) {
        this(false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false, false, false);
        pendingAction = -1;
        mode = 0;
        eventQueue2 = new Vector();
        caption = new char[3][];
        initBuffers();
        addMessage("");
        addMessage("");
        addMessage("");
        running = true;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        dataA  = decodeShorts(378, PACKED_TABLES);
        index = 0;
        behindIndex = 0;
        bonus = -1;
        lastId = -1;
        decodeShorts(372, PACKED_TABLES);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        segmentCurves = new short[18];
        bonuses = new int[4];
        baseValues = decodeShorts(300, PACKED_TABLES);
        ready = true;
        label = new char[8];
        selectionStep = 600000;
        messageLineIndex = 0;
        textVisible = false;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        ballTable = new int[10];
        drawOffset = 0;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        counts = new int[3];
        activeIndex2 = -1;
    }

    protected GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        settingsData = new byte[0];
        lastTickTime = -1L;
        pending = 0;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        flags = 0;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * The arguments are ignored; only their count picks the next constructor in the chain.
     */
    protected GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7,
            boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15,
            boolean flag16, boolean flag17) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
    }

    public GameScreen(boolean flag0, boolean flag1) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
            boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
            boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
            boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
            boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
            boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
            boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
            boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
            boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false);
        int[] order = {4, 2, 7, 8, 0, 5, 9, 1, 6, 3};
    }

    protected GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
            boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
            boolean flag17, boolean flag18, boolean flag19) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
            boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
            boolean flag17, boolean flag18, boolean flag19, boolean flag20) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
            boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
            boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
            boolean flag9) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
            boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
            boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
        this();
    }

	/**
	 * The game pauses whenever the canvas is hidden and resumes when it is shown again.
	 */
	public final void hideNotify() {
		pause();
	}

	public final void showNotify() {
		resume();
	}

	// Fires the triggers passed by the given car since its last lane position.
	private void placeEvents(int ignoredValue, int carIdx) {
		// -1 selects car 0, the player.
		if (carIdx == -1) {
			carIdx = 0;
		}
		int carCnt = carTypes.length;
		int ringLength = ringBuffer.length;
		int scaled1 = getRow(carIdx)[1] % capacity;
		int scaled2 = laneSegments[carIdx][1] % capacity;
		// scaled1 is moved a full lap ahead when it has wrapped past scaled2, so the range from
		// scaled2 to scaled1 is never negative.
		if (scaled1 < scaled2) {
			scaled1 += capacity;
		}
		int segIndex = 0;
		int offset = 0;
		int relSegmentSize = getRow(carIdx)[1] - laneSegments[carIdx][1];
		// This finds the segment containing scaled2, and offset ends as that segment's start. If
		// no segment is found, segIndex stays 0.
		for (int ai = 0; ai < ringLength; ai++) {
			byte seg = ringBuffer[ai];
			offset += segmentLengths[seg];
			if (offset > scaled2) {
				byte previous = ringBuffer[ai];
				offset -= segmentLengths[previous];
				segIndex = ai;
				break;
			}
		}
		int length = scaled2 - offset;
		byte segment = ringBuffer[segIndex];
		int segmentSize2 = segmentLengths[segment];
		// A non-player car ranked 0 that crosses the end of the last ring segment fires event 6.
		if (carIdx != 0 && carRank[carIdx] == 0 && segIndex == ringLength - 1 && scaled2 + relSegmentSize >= segmentSize2) {
			onEvent(6, 0, carIdx);
		}
		for (; length >= segmentSize2; segmentSize2 = segmentLengths[segment]) {
			segIndex = (segIndex + 1) % ringLength;
			length -= segmentSize2;
			segment = ringBuffer[segIndex];
		}
		int l = scaled1 - offset;
		while (segIndex < ringLength && l > 0) {
			int o2 = Math.min(segmentSize2, l);
			for (int q = 0; q < carCnt; q++) {
				if (aiSegments[q] == segment) {
					int triggerAt = eventTimes[q];
					// A trigger fires only when its offset lies between the entry point and the
					// covered length within this segment.
					if (triggerAt >= length && triggerAt <= o2) {
						onEvent(carTypes[q], q + 1, carIdx);
					}
				}
			}
			l -= segmentSize2;
			length = 0;
			if (++segIndex == ringLength) {
				break;
			}
			segment = ringBuffer[segIndex];
			segmentSize2 = segmentLengths[segment];
		}
	}

	// Advances the road and projects its rows and events; values are fixed point with 12 fractional bits.
	protected void update(int millis) {
		placeEvents(cameraY, -1);
		// In mode 1, the nearest neighbour's triggers are also fired unless it is the player's
		// ranked car.
		if (gameMode == 1) {
			int carIdx = findNeighborSlot(0, false, false);
			if (carIdx != -1 && carIdx != carRank[0]) {
				placeEvents(0, carIdx);
			}
		}
		this.tickCount += cameraY;
		// Whole segments are carried out of segmentProgress into ringIndex, which wraps at the
		// ring length.
		for (int segSize = getSlotIndex(); this.tickCount >= segSize; segSize = getSlotIndex()) {
			int step = 0;
			this.tickCount -= segSize;
			for (; step < 1; step++) {
				this.ringIndex++;
				if (this.ringIndex == ringBuffer.length) {
					this.ringIndex = 0;
				}
			}
		}
		cameraY2 += cameraY;
		cameraShift = getFirstRow()[0];
		// A value within ±1024 (±0.25) snaps to zero. Otherwise multiplying by -4096 (-1.0) only
		// flips its sign.
		if (-1024 < elapsedTime && elapsedTime < 1024) {
			elapsedTime = 0;
		} else {
			elapsedTime = Sprite.mulFixed(elapsedTime, -4096);
		}
		// Each update multiplies sway by -2867 (about -0.7), so it alternates sign and shrinks
		// until it falls within ±0.25.
		if (-1024 < frameDelay && frameDelay < 1024) {
			frameDelay = 0;
		} else {
			frameDelay = Sprite.mulFixed(frameDelay, -2867);
		}
		if (boosting) {
			// 3686 is about 0.9. baseY shrinks by that factor while baseY >> 12 is nonzero, then
			// snaps to 0.
			if (baseY >> 12 != 0) {
				baseY = Sprite.mulFixed(baseY, 3686);
			} else {
				baseY = 0;
			}
		}
		if (dirty3) {
			// While turning, hudTimer grows by 5120 (1.25) only while it lies between 0 and
			// centerLine on the same side.
			if (hudTimer <= centerLine && hudTimer > 0 || hudTimer >= centerLine && hudTimer < 0) {
				hudTimer = Sprite.mulFixed(hudTimer, 5120);
			}
		} else if (hudTimer >> 12 != 0) {
			hudTimer = Sprite.mulFixed(hudTimer, 3686);
		} else {
			hudTimer = 0;
		}
		if (accum >> 12 != 0) {
			accum = Sprite.mulFixed(accum, 3686);
		} else {
			accum = 0;
		}
		int ringIdx = this.ringIndex + 1;
		if (ringIdx < ringBuffer.length) {
			frameLimit = zoneCategory(ringBuffer[ringIdx]);
		}
		eventCount = 0;
		checkTimer = 0;
		// The axes start as unit vectors (4096 = 1.0), and the road starts at depth 16384 (4.0).
		int[] rotX = Sprite.newVec3(4096, 0, 0);
		int[] rotY = Sprite.newVec3(0, 4096, 0);
		int[] rotZ = Sprite.newVec3(0, 0, 4096);
		int[] pos = Sprite.popVecPool();
		pos[0] = 0;
		pos[1] = 0;
		pos[2] = 16384;
		int iSeg = this.ringIndex;
		int remainingZ = viewSize;
		int camY = this.tickCount;
		byte eventSegment = ringBuffer[iSeg];
		byte segment = eventSegment;
		int leftProjectionZ = 16384;
		byte firstSegment = ringBuffer[iSeg];
		int segLength = segmentLengths[firstSegment] - this.tickCount;
		int segmentsDone = 0;
		int eventBase = -this.tickCount;
		int clamped = 0;
		int endOfARoad = 0;
		int eventSegIndex = this.ringIndex;
		int eventIndex = firstEvent[eventSegment];
		int startMarked = 0;
		int prevDistance = 0;
		int offset = 0;
		while (true) {
			int distance = prevDistance;
			// This stops at the end of the road, at depth 221184 (54.0), after five segments, or
			// when no screen rows remain.
			if (endOfARoad != 0 || leftProjectionZ >= 221184 || segmentsDone >= 5 || remainingZ <= 0) {
				break;
			}
			int curvature = Math.abs(this.checkpointCount[segment]);
			int z1 = Sprite.mulFixed(25735, curvature);
			int z2 = Sprite.mulFixed(curvature, curvature);
			int[] mat = Sprite.newVec3(0, 0, 0);
			int angle = scaleSlot(segment, segLength, z1, false);
			int[] forward = Sprite.newVec3(0, 0, 0);
			Sprite.scaleVec3(rotZ, angle, forward);
			int[] mat2 = forward;
			int side = computeSlotDelta(segment, angle, z2);
			int[] dReg = Sprite.newVec3(0, 0, 0);
			Sprite.scaleVec3(rotX, side, dReg);
			int[] up = Sprite.newVec3(0, 0, 0);
			Sprite.scaleVec3(rotY, 0, up);
			int[] x2 = up;
			Sprite.addVec3(mat2, dReg, mat);
			Sprite.addVec3(mat, x2, mat);
			Sprite.addVec3(pos, mat, mat);
			Sprite.pushVecPool(mat2);
			Sprite.pushVecPool(dReg);
			Sprite.pushVecPool(x2);
			// A row is never placed nearer than the segment's start point.
			int leftZ3 = toAngle(remainingZ);
			if (leftZ3 < pos[2]) {
				leftZ3 = pos[2];
			}
			int rowProgress;
			if (leftZ3 >= 0) {
				rowProgress = camY;
			} else {
				endOfARoad = 1;
				rowProgress = camY;
			}
			while (true) {
				int prevDepth = leftProjectionZ;
				prevDistance = distance;
				leftProjectionZ = leftZ3;
				int lastProgress = rowProgress;
				// The inner loop emits rows while their depth lies within this segment, from the
				// start point's z up to but excluding the end point's z.
				if (endOfARoad != 0 || leftProjectionZ >= 221184 || leftProjectionZ < pos[2] || leftProjectionZ >= mat[2] || remainingZ <= 0) {
					break;
				}
				int leftX2 = viewSize - remainingZ;
				int e0 = leftProjectionZ - pos[2];
				int b = 0;
				int e = mat[2] - pos[2];
				if (e != 0) {
					// This is the row's distance into the segment: the depth fraction e0/e times
					// segLength.
					b = Sprite.mulFixed(Sprite.divFixed(e0, e), segLength);
				}
				rowProgress = camY + b;
				distance = prevDistance + (rowProgress - lastProgress);
				depths[leftX2] = (short) (offset + rowProgress >> 12);
				carLapFlags[leftX2] = segment;
				short[] positions = this.carPositions;
				int localHeightOffset;
				if (this.checkpointCount[segment] != 0) {
					int angle2 = scaleSlot(segment, b, z1, true);
					int anglePlusOffset = computeSlotDelta(segment, angle2, z2);
					// -1412584499 means the slot has no valid offset; such rows are marked with -21555
					if (anglePlusOffset != -1412584499) {
						int[] vec = Sprite.popVecPool();
						Sprite.scaleVec3(rotZ, angle2, vec);
						int[] mat4 = vec;
						int[] mat5 = Sprite.popVecPool();
						Sprite.scaleVec3(rotX, anglePlusOffset, mat5);
						Sprite.addVec3(mat4, mat5, mat4);
						int[] spare = mat5;
						Sprite.addVec3(mat4, pos, mat4);
						localHeightOffset = mapXFromStart(mat4[0], mat4[2]);
						Sprite.pushVecPool(mat4);
						Sprite.pushVecPool(spare);
					} else {
						localHeightOffset = -21555;
					}
				} else {
					int[] vec = Sprite.popVecPool();
					Sprite.scaleVec3(rotZ, b, vec);
					int[] mat4 = vec;
					Sprite.addVec3(mat4, pos, mat4);
					localHeightOffset = mapXFromStart(mat4[0], leftProjectionZ);
					Sprite.pushVecPool(mat4);
				}
				positions[leftX2] = (short) localHeightOffset;
				carGrid[leftX2] = (byte) ((rowProgress % 40960 + 40960) % 40960 / 40960);
				bonusData[leftX2] = (byte) clampedRemaining(leftProjectionZ);
				int nextEventX2 = -1;
				if (eventIndex != -1) {
					nextEventX2 = eventBase + eventOffsets[eventIndex];
				}
				// This consumes every event up to this row's distance. Only events beyond the
				// previous row and on a row with a valid offset are added; the rest are skipped
				// for this frame.
				while (nextEventX2 <= distance) {
					if (nextEventX2 > prevDistance && this.carPositions[leftX2] != -21555) {
						int leftProjectionZ2;
						if (distance != prevDistance) {
							// This interpolates the depth at the event's distance between the
							// previous and current row. The long cast keeps the product from
							// overflowing before the division.
							leftProjectionZ2 = prevDepth + (int) ((long) (leftProjectionZ - prevDepth) * (nextEventX2 - prevDistance) / (distance - prevDistance));
						} else {
							leftProjectionZ2 = prevDepth;
						}
						byte c2 = eventTypes[eventIndex];
						int val = delays[eventIndex];
						if (c2 >= 0) {
							int eventX;
							if (this.checkpointCount[segment] != 0) {
								int hci;
								if (eventSegment == ringBuffer[this.ringIndex]) {
									hci = eventOffsets[eventIndex] - this.tickCount;
								} else {
									hci = eventOffsets[eventIndex];
								}
								if (segment <= eventSegment) {
									if (segment < eventSegment) {
										hci = segmentLengths[segment];
									}
								} else {
									hci = 0;
								}
								int localDensity = this.checkpointCount[segment];
								int dIdx = Sprite.divFixed(hci, Math.abs(localDensity));
								int angle2 = scaleSlot(segment, b, z1, true);
								int adjustedHolder = localDensity - ((localDensity - val) * Sprite.cosFixed(dIdx) >> 12);
								int[] vec = Sprite.popVecPool();
								Sprite.scaleVec3(rotZ, angle2, vec);
								int[] mat4 = vec;
								int[] mat5 = Sprite.popVecPool();
								Sprite.scaleVec3(rotX, adjustedHolder, mat5);
								Sprite.addVec3(mat4, mat5, mat4);
								int[] spare = mat5;
								Sprite.addVec3(mat4, pos, mat4);
								eventX = mapXFromStart(mat4[0], leftProjectionZ2);
								Sprite.pushVecPool(mat4);
								Sprite.pushVecPool(spare);
							} else {
								eventX = this.carPositions[leftX2] - (viewSize >> 1) + mapXFromStart(cameraShift + val, leftProjectionZ2);
							}
							int gVal = mapXFromEnd(16384 - angleScale, leftProjectionZ2);
							counts[0] = -21555;
							boolean tFix;
							if (c2 != 88 && c2 != 89) {
								tFix = false;
							} else {
								tFix = true;
							}
							addEvent(eventX, gVal, leftProjectionZ2, 0, c2, val, tFix);
						}
					}
					eventIndex++;
					// ammo holds the last event index of a segment. Past it, the walk moves to the
					// next ring segment, and eventBase grows by that segment's length so offsets
					// stay relative to the camera.
					if (eventIndex > ammo[eventSegment]) {
						eventSegIndex++;
						eventBase += segmentLengths[eventSegment];
						if (eventSegIndex == ringBuffer.length) {
							eventSegIndex = 0;
						}
						eventSegment = ringBuffer[eventSegIndex];
						eventIndex = firstEvent[eventSegment];
					}
					if (eventIndex != -1) {
						nextEventX2 = eventBase + eventOffsets[eventIndex];
						continue;
					}
					nextEventX2 = -1;
				}
				if (startMarked == 0 && this.carPositions[leftX2] != -21555) {
					// The start marker sits 16384 before cameraY3. Once it has been added,
					// startMarked stops further checks this frame.
					int z = gravity - 16384;
					startMarked = 0;
					if (z >= prevDistance && z < distance) {
						startMarked = 1;
						addEvent(viewSize >> 1, mapXFromEnd(cameraX, gravity), z, z, 1, 0, false);
					}
				}
				if (this.carPositions[leftX2] != -21555) {
					short conv = this.carPositions[leftX2];
					for (int o = 1; o < carCount; o++) {
						// Opponent cars are placed when their distance, minus the 16384 start
						// depth, falls inside this row's distance span.
						int z = getRow(o)[1] - cameraY2 - 16384;
						if (z >= prevDistance && z < distance) {
							int carX = conv - (viewSize >> 1) + mapXFromStart(getRow(o)[0] + cameraShift, leftProjectionZ);
							int rz;
							int b4;
							if (angleScale > 16384) {
								rz = getRow(o)[1] - cameraY2;
								b4 = mapXFromEnd(0, rz);
							} else {
								b4 = remainingZ;
								rz = leftProjectionZ;
							}
							addEvent(carX, b4, rz, 0, 3 + o, 0, false);
						}
					}
				}
				int nextRemaining;
				// Rows beyond the gearRatios table advance by 2.
				if (leftX2 < gearRatios.length) {
					nextRemaining = remainingZ - gearRatios[leftX2];
				} else {
					nextRemaining = remainingZ - 2;
				}
				leftZ3 = toAngle(nextRemaining);
				if (leftZ3 < 0) {
					endOfARoad = 1;
				}
				// The first time a row would reach the far limit, its depth is pinned to 221183
				// once and the loop goes round again without consuming the row. The same row is
				// then reprojected just inside the limit, so the road ends at the far plane
				// instead of short of it.
				if (leftZ3 >= 221184 && clamped == 0) {
					leftZ3 = 221183;
					clamped = 1;
					continue;
				}
				remainingZ = nextRemaining;
			}
			// a curved segment turns the axes for the segments after it
			if (this.checkpointCount[segment] != 0) {
				int cpDen = this.checkpointCount[segment];
				int scaledVal = Sprite.mulDiv(segLength, 25735, Sprite.mulFixed(Math.abs(cpDen), 25735));
				if (cpDen < 0) {
					scaledVal = -scaledVal;
				}
				// currentTurn keeps the turn of the segment the camera is in.
				if (segment == getByteValue()) {
					lookAhead = scaledVal;
				}
				int[] saved = Sprite.popVecPool();
				saved[0] = rotZ[0];
				saved[1] = rotZ[1];
				saved[2] = rotZ[2];
				Sprite.rotateY(saved, scaledVal, rotZ);
				Sprite.copyXYZ(rotX, saved);
				Sprite.rotateY(saved, scaledVal, rotX);
				Sprite.pushVecPool(saved);
			}
			Sprite.copyXYZ(mat, pos);
			offset += segmentLengths[segment];
			iSeg++;
			if (iSeg == ringBuffer.length) {
				iSeg = 0;
			}
			segment = ringBuffer[iSeg];
			segmentsDone++;
			segLength = segmentLengths[segment];
			camY = 0;
			Sprite.pushVecPool(mat);
		}
		roadLength = viewSize - remainingZ;
		Sprite.pushVecPool(pos);
		Sprite.pushVecPool(rotX);
		Sprite.pushVecPool(rotY);
		Sprite.pushVecPool(rotZ);
		// rows without a gear ratio are interpolated between their neighbours
		int rowCount = Math.min(roadLength, gearRatios.length);
		for (int ai = 0; ai < rowCount; ai += 2) {
			if (gearRatios[ai] == 0) {
				short so = gearStarts[ai];
				short eo = gearLimits[ai];
				if (eo != roadLength) {
					depths[ai] = (short) (((depths[eo] - depths[so]) * gearEnds[ai] >> 12) + depths[so]);
					carLapFlags[ai] = (byte) (((carLapFlags[eo] - carLapFlags[so]) * gearEnds[ai] >> 12) + carLapFlags[so]);
					this.carPositions[ai] = (short) (((this.carPositions[eo] - this.carPositions[so]) * gearEnds[ai] >> 12) + this.carPositions[so]);
					carGrid[ai] = (byte) (((carGrid[eo] - carGrid[so]) * gearEnds[ai] >> 12) + carGrid[so]);
					bonusData[ai] = (byte) (((bonusData[eo] - bonusData[so]) * gearEnds[ai] >> 12) + bonusData[so]);
				} else {
					depths[ai] = depths[so];
					carLapFlags[ai] = carLapFlags[so];
					this.carPositions[ai] = this.carPositions[so];
					carGrid[ai] = carGrid[so];
					int o8 = depths[so] - (this.tickCount >> 12);
					bonusData[ai] = (byte) clampedRemaining(Sprite.lerp(o8, 54, so, ai, eo));
				}
			}
		}
		int zero = Sprite.mulFixed(0, 0);
		int fin = 54 * Sprite.mulFixed(Sprite.mulFixed(Sprite.mulFixed(832, zero) + 1300, zero) + 4096, 0);
		defaultCamera = getPixelX() + mapXFromEnd(fin, 221184);
		if (this.checkpointCount[getByteValue()] != 0) {
			int hrA = computeDelayedDelta(cameraY) * -20;
			if (hrA != 0) {
				nearestCar += hrA / 2;
				drift += hrA;
			}
		}
	}

	public void initLanes(int cScore, int[] nLanes) {
		// Rider order is rebuilt when cScore is -1, when lanes are given, or when none are given
		// and activeIndex2 is -1. Otherwise only checkpoint times are reset.
		if (cScore == -1 || nLanes == null && activeIndex2 == -1 || nLanes != null) {
			int li = 0;
			lookupTable = new int[18];
			for (; li < 18; li++) {
				lookupTable[li] = -1;
			}
			if (nLanes == null) {
				int ri1 = 0;
				// Each layout has three table entries, which fix the first three positions. The
				// three values must differ, or 16 riders compete for 15 free slots and the loop
				// below never ends.
				int haveTab = glyphTableC[cScore] * 3;
				lookupTable[0] = SOUND_TABLE_A[haveTab];
				lookupTable[1] = SOUND_TABLE_A[haveTab + 1];
				lookupTable[2] = SOUND_TABLE_A[haveTab + 2];
				int[] vR = new int[18];
				for (; ri1 < 18; ri1++) {
					vR[ri1] = ri1;
				}
				vR[lookupTable[0]] = -1;
				vR[lookupTable[1]] = -1;
				vR[lookupTable[2]] = -1;
				// the remaining riders are placed on random free positions
				for (int rider = 0; rider < 18; rider++) {
					if (vR[rider] != -1) {
						int lx;
						// The loop redraws until it hits an empty position, so it ends only while
						// a free slot remains in the drawn range.
						do {
							lx = Sprite.randomRange(2, 18);
						} while (lookupTable[lx] != -1);
						lookupTable[lx] = rider;
						vR[rider] = -1;
					}
				}
			} else {
				for (int ri = 0; ri < 18; ri++) {
					lookupTable[ri] = nLanes[ri];
				}
			}
			currentScore = 0;
		}
		checkpointTimes2 = new int[18];
		if (cScore >= 0) {
			int li = 1;
			checkpointTimes2[0] = bestScores[cScore] * 100 / 100;
			for (; li < 18; li++) {
				// Each later position's time is 2000 more than the one before it.
				checkpointTimes2[li] = checkpointTimes2[li - 1] + 2000;
			}
		}
	}

	/**
	 * Flag 6 creates the sprite arrays, flags 7 to 17 load the rider sprite
	 * for one rider index, and flag 18 builds the rider models from the
	 * loaded sprites.
	 */
	protected void loadRiderSprites(int flag) {
		int playerIdx = getEntryField(roundCount, 1);
		if (flag != 6) {
			if (flag >= 7 && flag <= 17) {
				int preselectMap = 0;
				for (int i = 0; i < carCount; i++) {
					int idx;
					if (i != 0) {
						idx = bulletX[i];
					} else {
						idx = roundCount;
					}
					// This is a bit mask of the rider types in the race. Only types present are
					// loaded, and the mask needs type values below 32.
					preselectMap |= 1 << getEntryField(idx, 1);
				}
				int idx = flag - 7;
				if (idx < 11) {
					String label = "";
					if ((preselectMap & 1 << idx) != 0) {
						if (idx < 10) {
							if (idx < 9) {
								if (idx < 8) {
									if (idx < 7) {
										if (idx < 6) {
											if (idx < 5) {
												if (idx < 4) {
													if (idx < 3) {
														if (idx < 2) {
															if (idx < 1) {
																if (idx >= 0) {
																	label = "/rider.png";
																}
															} else {
																label = "/rider2.png";
															}
														} else {
															label = "/rider4.png";
														}
													} else {
														label = "/rider.png";
													}
												} else {
													label = "/rider.png";
												}
											} else {
												label = "/rider4.png";
											}
										} else {
											label = "/rider2.png";
										}
									} else {
										label = "/rider2.png";
									}
								} else {
									label = "/rider4.png";
								}
							} else {
								label = "/rider2.png";
							}
						} else {
							label = "/rider2.png";
						}
						String label2;
						int i;
						// The player uses sprite slot 0. Every other rider shares slot 1, loaded
						// from "/rider3.png".
						if (idx == playerIdx) {
							label2 = label;
							i = 0;
						} else {
							label2 = "/rider3.png";
							i = 1;
						}
						if (riderSprites[i] == null) {
							String[] names = this.labels;
							if (i != 0) {
								label = label2;
							}
							names[i] = label;
							// A sprite already loaded under the same label is reused instead of
							// loaded again.
							for (int k = 0; k < i; k++) {
								if (this.labels[k] != null && this.labels[k].compareTo(this.labels[i]) == 0) {
									riderSprites[i] = riderSprites[k];
									break;
								}
							}
							if (riderSprites[i] == null) {
								riderSprites[i] = new Sprite("/rider.uspac", this.labels[i], 8192, 4096, 4096, 4);
							}
							// Each call loads at most one sprite, so the flags 7 to 17 spread
							// loading over several calls.
							return;
						}
					}
				}
			} else if (flag == 18) {
				int k;
				if (playerIdx == 0) {
					k = 1;
				} else {
					k = 0;
				}
				// The remaining sprite slots share data from the first non-player slot, but not
				// the player's own slot.
				for (int j = k + 1; j < riderSprites.length; j++) {
					if (riderSprites[j] != null && riderSprites[k] != null && j != playerIdx) {
						riderSprites[j].shareFrom(riderSprites[k]);
					}
				}
				for (int i = 0; i < carCount; i++) {
					int j;
					if (i == 0) {
						j = 0;
					} else {
						j = 1;
					}
					carSprites[i] = new Sprite(null, riderSprites[j], 0, true);
				}
				// The sprite and label arrays are dropped once the models hold them, so flags 7 to
				// 18 need flag 6 again afterwards.
				riderSprites = null;
				baseDamage = 40960;
				hitFlash = -61440;
				baseSpeedValue = 245760;
				driftFactor = baseSpeedValue;
				this.labels = null;
				return;
			}
			return;
		}
		carSprites = new Sprite[carCount];
		riderSprites = new Sprite[2];
		this.labels = new String[2];
	}

	public final void buildMenuSprite(int tabValue, int mloffset,
			char[] mlist, int gaValue, int heightFlag, char[] charHolder1,
			char[] charHolder2, Sprite source) {
		font2 = new Sprite(false);
		font2.getState()[0] = tabValue;
		font2.getState()[1] = mloffset;
		char[][] arr1;
		if (mlist != null) {
			// A tenth of the screen width is reserved; for example, 240 leaves 216 for the text.
			int p6 = screenWidth / 10;
			arr1 = expandTemplate(source, mlist, screenWidth - p6, null);
		} else {
			arr1 = null;
		}
		font2.slots[6] = arr1;
		// -3 means no left entry, which is passed on as -2 with no characters.
		if (gaValue == -3) {
			font2.setPrimaryText((char[]) null, -2);
		} else {
			font2.setPrimaryText(charHolder1, gaValue);
		}
		if (heightFlag == -3) {
			font2.setSecondaryText(null, -2);
		} else {
			font2.setSecondaryText(charHolder2, heightFlag);
		}
		font2.setAlpha(-1);
		font2.setDelay(-1);
		font2.resetState();
		font2.slots[7] = null;
	}

	public final Sprite takeResult() {
		if (effects != null) {
			Sprite menu = this.font2;
			// effects holds pairs of a page and an int[] {id, link}. Its size must be even, or
			// elementAt(i + 1) fails on the last page.
			int originalEffectsSize = effects.size() / 2;
			char[][][] pages = new char[originalEffectsSize][0][0];
			menu.slots[1] = pages;
			int[] uniqueIds = new int[originalEffectsSize];
			menu.slots[2] = uniqueIds;
			int[] uniqueIdHelper = new int[originalEffectsSize];
			for (int i = 0; i < originalEffectsSize; i++) {
				uniqueIdHelper[i] = -1;
			}
			menu.slots[3] = uniqueIdHelper;
			for (int i = 0; i < effects.size(); i += 2) {
				int[] arr = (int[]) effects.elementAt(i + 1);
				Sprite pageTarget = this.font2;
				char[][] page = (char[][]) effects.elementAt(i);
				int id = arr[0];
				char[][][] allPages = (char[][][]) pageTarget.slots[1];
				int index = i / 2;
				allPages[index] = page;
				((int[]) pageTarget.slots[2])[index] = id;
				Sprite linkTarget = this.font2;
				int link = arr[1];
				((int[]) linkTarget.slots[3])[i / 2] = link;
			}
			effects = null;
		}
		currentScreen = this.font2;
		// font2 is cleared, so the built menu is handed out once. A later call returns null, or
		// fails if effects was refilled without calling buildMenuSprite.
		this.font2 = null;
		return currentScreen;
	}

	// Returns the indices 0..17 ordered by points, highest first
	private int[] sortStandings(boolean flag) {
		int[] order = new int[18];
		int[] points = new int[18];
		for (int i = 0; i < 18; i++) {
			if (!autoSave) {
				points[i] = baseValues[carRank[i]];
			} else {
				points[i] = segmentCurves[i];
			}
		}
		for (int i = 0; i < 18; i++) {
			order[i] = i;
		}
		// Bubble sort that only swaps on a strict <, so entries with equal points keep their index
		// order.
		for (int pass = 0; pass < points.length; pass++) {
			for (int j = 0; j < points.length - 1; j++) {
				if (points[j] < points[j + 1]) {
					int swapPoints = points[j + 1];
					points[j + 1] = points[j];
					points[j] = swapPoints;
					int swapIndex = order[j + 1];
					order[j + 1] = order[j];
					order[j] = swapIndex;
				}
			}
		}
		return order;
	}

	protected void finishRace() {
		processAllSlots();
		if (autoSave && gameMode == 1) {
			sortStandings(true);
			for (int i = 0; i < 10; i++) {
				int position = findNeighborSlot(i, false, false);
				if (position == -1) {
					position = indexOfStage(i);
				}
				int team;
				// The player's entry scores for playerTeam; every other entry uses the team at its
				// position slot.
				if (i != carRank[0]) {
					team = bulletX[position];
				} else {
					team = roundCount;
				}
				short[] points = this.segmentCurves;
				points[team] = (short) (points[team] + baseValues[i]);
			}
			boolean finished;
			// The season counts as finished when a race ends with racesCompleted already at 3.
			// racesCompleted stops growing from then on, and finalPoints keeps a snapshot of all
			// 18 team totals.
			if (prevState >= 3) {
				finished = true;
			} else {
				finished = false;
			}
			paused = finished;
			if (paused) {
				cellCodes = new short[18];
				System.arraycopy(this.segmentCurves, 0, cellCodes, 0, 18);
			} else {
				prevState++;
			}
		}
		if (gameMode == 2) {
			activeIndex2 = nextState;
		}
		// A best time of 0 means none recorded yet, so any time replaces it.
		if (gameMode == 1 && (bestScores[nextState] > bestTime || bestScores[nextState] == 0)) {
			bestScores[nextState] = bestTime;
		}
		if (gameMode == 2 && (bestTimes[nextState] > bestTime || bestTimes[nextState] == 0)) {
			bestTimes[nextState] = bestTime;
		}
		// Saved before the screen change so the new best times and points are stored.
		saveGame(1);
		if (gameMode != 1) {
			if (gameMode == 2) {
				replaceValue(2);
				return;
			}
		} else {
			replaceValue(11);
		}
	}

	// Releases or prepares resources when moving from one screen to another
	private void onScreenChange(int from, int to) {
		switch (to) {
			case 1:
				queueAction(34);
				queueAction(1);
				queueAction(2);
				queueAction(35);
				queueAction(32);
				queueAction(0);
				queueAction(32);
				queueAction(31);
				queueAction(33);
				queueAction(3);
				queueAction(4);
				queueAction(36);
				return;
			case 2:
			case 11:
				// Leaving a race screen (4, 5 or 6) drops every per-race array and sprite
				// reference before resources are released.
				if (from == 4 || from == 5 || from == 6) {
					ringBuffer = null;
					segmentLengths = null;
					checkpointCount = null;
					eventQueue = null;
					firstEvent = null;
					ammo = null;
					bonuses = null;
					screens = null;
					eventOffsets = null;
					eventTypes = null;
					delays = null;
					aiSegments = null;
					eventTimes = null;
					carTypes = null;
					opponentSprites = null;
					carPositions = null;
					carGrid = null;
					bonusData = null;
					carLapFlags = null;
					depths = null;
					playerSprite = null;
					bandColors = null;
					for (int i = 0; i < carCount; i++) {
						carSprites[i] = null;
						slotPositions[i] = null;
						laneSegments[i] = null;
					}
					distances = null;
					carState = null;
					columnOffsets = null;
					anglesCache = null;
					acceleration = null;
					gapOffsets = null;
					defaultFont = null;
					releaseResources();
				}
				titleLabel = null;
				subtitleText = null;
				if (to == 11) {
					queueAction(37);
				}
				queueAction(4);
				return;
			case 3:
				if (from != 2 && from != 10) {
					if (from != 1) {
						if (from == 7) {
							showScreen(5);
							return;
						}
						if (from != 8) {
							if (from == 9) {
								// Goes back to the state handleCommand saved in returnState when
								// screen 9 was opened.
								showScreen(returnState);
								return;
							}
							break;
						}
						showScreen(1);
						break;
					}
					if (Sprite.currentIndex == -1) {
						showScreen(0);
						return;
					}
					showScreen(1);
					return;
				}
				showScreen(4);
				selectMenuItem(0);
				return;
			case 4:
				if (from != 5 && from != 6) {
					break;
				}
				if (from == 5) {
					processAllSlots();
				}
				showScreen(27);
				return;
			case 6:
				// Falls through into the 5/10 handling once the background image is dropped.
				backgroundImage = null;
			case 5:
			case 10:
				if (to != 5) {
					if (to == 6) {
						if (from != 4) {
							releaseResources();
							releaseResources();
							if (from == 3) {
								releaseResources();
							}
							Sprite.clearImageCache();
							queueAction(26);
							queueAction(19);
							queueAction(21);
							queueAction(20);
							queueAction(22);
							queueAction(6);
							queueAction(7);
							queueAction(8);
							queueAction(9);
							queueAction(10);
							queueAction(11);
							queueAction(12);
							queueAction(13);
							queueAction(14);
							queueAction(15);
							queueAction(16);
							queueAction(17);
							queueAction(18);
							queueAction(25);
							queueAction(24);
							queueAction(5);
						}
						showMenu(0);
						titleLabel = null;
						subtitleText = null;
						return;
					}
					if (to == 10) {
						if (autoSave) {
							if (from == 3 && paused) {
								showScreen(37);
								return;
							}
							showScreen(33);
							return;
						}
						saveGame(1);
						showScreen(35);
						return;
					}
				} else {
					if (from == 6) {
						setGameState(2);
						return;
					}
					if (from == 4) {
						showMenu(0);
						return;
					}
				}
				break;
			case 7:
			case 8:
				queueAction(0);
				queueAction(4);
				return;
			case 9:
				showScreen(2);
				return;
			default:
				break;
		}
	}

	public char[][] wrapText(char[] text, char[][] lines, int type, int id, Sprite textFont, boolean withScrollBar) {
		int margin;
		if (!withScrollBar) {
			margin = 0;
		} else {
			margin = scaleY(20);
		}
		if (id != 4 && id != 17 && id != 21 && id != 20) {
			switch (type) {
				case 1:
					{
						getTextArea(null, cameraPos);
						return expandTemplate(textFont, text, cameraPos[2] - margin - 1, lines);
					}
				case 2:
				case 9:
				case 15:
				case 17:
					{
						getTextArea(null, cameraPos);
						return expandTemplate(textFont, text, cameraPos[2], lines);
					}
				case 13:
					{
						// Comma separated list of five entries
						int start = 0;
						int count = 0;
						// Always returns exactly five entries, and lines is not used.
						char[][] parts = new char[5][];
						String s = new String(text);
						while (count < 5) {
							int comma = s.indexOf(',', start);
							if (comma < 0) {
								parts[count] = s.substring(start).toCharArray();
							} else {
								parts[count] = s.substring(start, comma).toCharArray();
							}
							count++;
							start = comma + 1;
						}
						return parts;
					}
				case 14:
					{
						getTextArea(null, cameraPos);
						return expandTemplate(textFont, text, cameraPos[2] - 2 * scaleY(6), lines);
					}
				default:
					// Default width leaves one line height of margin on each side.
					return expandTemplate(textFont, text, screenWidth - (textFont.getFirstValue() << 1), lines);
			}
		}
		getTextArea(null, cameraPos);
		return expandTemplate(textFont, text, cameraPos[2] - margin - 1, lines);
	}

	public final void resume() {
		synchronized (settingsData) {
			// A resume that arrives while a pause is still pending (1) is recorded as 3. Otherwise
			// the state returns to 0 and waiters on pauseLock are woken.
			if (pending != 1) {
				if (pending != 3) {
					pending = 0;
					settingsData.notifyAll();
				}
			} else {
				pending = 3;
			}
			return;
		}
	}

	public final void pause() {
		synchronized (settingsData) {
			// pauseTime of -1 means no pause is in progress, so repeated pauses keep the first
			// timestamp.
			if (lastTickTime == -1) {
				lastTickTime = System.currentTimeMillis();
			}
			if (selectedIndex != -1) {
				try {
					audioClips[selectedIndex].pause();
				} catch (IllegalStateException e) {}
			}
			// Already paused (2) stays paused, and nothing is requested while the loop is not
			// running.
			if (running && pending != 2) {
				pending = 1;
			}
			return;
		}
	}

	protected void requestExit() {
		dirty = true;
		int current = this.stage;
		if (current == 9 || current == 0 || current == 12 || current == 1 || current == 10 || current == 11 || current == 2 || current == 8
				|| current == 7 || current == 4 || current == 3 || current == 6 || current == 5) {
			pushValue(4);
		}
	}

	public void handleCommand() {
		int command = peekValue();
		if (command != 6 && command != 1) {
			if (command == 5) {
				requestExit();
				return;
			}
			if (command == 3 && (trackIndex == 3 || trackIndex == 1 || trackIndex == 0)) {
				int available;
				// Screen 9 opens only once Sprite.frames[0] is loaded.
				if (Sprite.frames != null && Sprite.frames[0] != null) {
					available = 1;
				} else {
					available = 0;
				}
				if (available != 0) {
					returnState = trackIndex;
					pushValue(9);
				}
			}
		}
	}

	public final void keyPressed(int keyCode) {
		// '#' starts a new key code sequence
		if (keyCode == 35) {
			messageBuffer = new StringBuffer();
		}
		if (messageBuffer != null) {
			if (messageBuffer.length() < mode && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
				messageBuffer.append((char) keyCode);
				int found = eventQueue2.indexOf(messageBuffer.toString());
				// enteredCode keeps the index of the matching entry in codes, and the buffer is
				// cleared so a new sequence needs another '#'.
				if (found != -1) {
					messageBuffer = null;
					pendingAction = found;
				}
			} else {
				messageBuffer = null;
			}
		}
		System.currentTimeMillis();
		setKeyState(keyCode, 1);
	}

	// Appends an action to the circular queue, growing it when full
	public void queueAction(int action) {
		// An empty queue always starts over with a fresh 10-slot array, which also resets
		// queuedTotal.
		if (queueCount == 0) {
			commandQueue = new int[10];
			queueHead = 0;
			idleTicks = 0;
		}
		int length = commandQueue.length;
		if (queueCount == length) {
			// Growing unrolls the ring so the head lands at index 0. With length 10 and head 7,
			// slots 7..9 are copied first, then slots 0..6.
			int[] grown = new int[length + 10];
			int tail = length - queueHead;
			length += 10;
			System.arraycopy(commandQueue, queueHead, grown, 0, tail);
			System.arraycopy(commandQueue, 0, grown, tail, queueHead);
			commandQueue = grown;
			queueHead = 0;
		}
		int slot = (queueHead + queueCount) % length;
		commandQueue[slot] = action;
		queueCount++;
		idleTicks++;
	}

	// Stores an event record of 10 ints; returns its index or -1 when full
	private int addEvent(int x, int y, int layer, int extra, int type, int param, boolean append) {
		// Room for 20 records of 10 ints each. Only fields 0 to 4 and 8 are written; the others
		// keep whatever the slot held before.
		if (eventCount < 20 && type != -1) {
			int offset;
			if (!append) {
				// A non-appended record goes in front of the appended (tail) records, which move
				// up by one record. With 5 records and 2 tail records, the new one takes offset 30
				// and records 3 and 4 move to 4 and 5.
				offset = 10 * (eventCount - checkTimer);
				if (checkTimer > 0) {
					System.arraycopy(eventQueue, offset, eventQueue, offset + 10, checkTimer * 10);
				}
			} else {
				offset = 10 * eventCount;
				checkTimer++;
			}
			eventQueue[offset] = x;
			eventQueue[offset + 1] = y;
			eventQueue[offset + 2] = layer;
			eventQueue[offset + 8] = extra;
			eventQueue[offset + 3] = type;
			eventQueue[offset + 4] = param;
			eventCount++;
			return offset / 10;
		}
		return -1;
	}

	public void drawSoftKeys(Graphics graphics, char[] left, char[] right) {
		int lineHeight = font.getFirstValue();
		int y = screenHeight - lineHeight;
		if (left != null) {
			font.measure(left);
			// Anchor 17 is HCENTER | TOP, so each label is centred on its x.
			font.drawChars(graphics, left, lineHeight / 2, y, 17);
		}
		if (right != null) {
			font.measure(right);
			int x = screenWidth - lineHeight / 2;
			font.drawChars(graphics, right, x, y, 17);
		}
	}

	// Fills area with x, y, width and height of the text area
	private int[] getTextArea(Graphics graphics, int[] area) {
		int margin = scaleY(8);
		if (area != null) {
			int areaWidth = screenWidth - (margin << 1);
			// Full screen height minus the soft key row; the width leaves scale(8) on both sides.
			int areaHeight = screenHeight - getLayerCount();
			area[0] = margin;
			area[1] = 0;
			area[2] = areaWidth;
			area[3] = areaHeight;
		}
		if (graphics != null) {
			drawSoftKeys(graphics, titleLabel, subtitleText);
		}
		return area;
	}

	protected int drawLines(Graphics graphics, Sprite textFont, char[][] lines, int x, int y, int areaWidth, int first, int maxLines, boolean flag,
			boolean fillBackground) {
		int length = lines.length;
		int drawn = 0;
		// At least one line is drawn whenever first is in range, even if maxLines is 0. The
		// returned y is just below the last drawn line, without the trailing gap.
		while (first < lines.length) {
			int lineX;
			if (1 != 0) {
				lineX = x + (areaWidth - textFont.measure(lines[first]) >> 1);
			} else {
				lineX = x;
			}
			if (graphics != null) {
				graphics.setColor(0);
				// When another line follows, two rows are filled so the 2-pixel gap between lines
				// is covered too.
				if (lines[first].length > 0 && fillBackground) {
					int rows = 1;
					if (first < length - 1 && drawn < maxLines - 1) {
						rows = 2;
					}
					graphics.fillRect(0, y, screenWidth, textFont.getFirstValue() * rows);
				}
				// Anchor 20 is TOP | LEFT.
				textFont.drawChars(graphics, lines[first], lineX, y, 20);
			}
			drawn++;
			first++;
			y += textFont.getFirstValue();
			if (first >= length || drawn >= maxLines) {
				break;
			}
			y += 2;
		}
		return y;
	}

	public static byte[] loadRecord(String name) {
		RecordStore store;
		try {
			// false means a missing store is not created; any failure returns null.
			store = RecordStore.openRecordStore(name, false);
		} catch (Exception e) {
			return null;
		}
		byte[] record;
		try {
			// Data always lives in record id 1, the first id a new store hands out.
			record = store.getRecord(1);
		} catch (Throwable t) {
			try {
				store.closeRecordStore();
				throw t;
			} catch (Exception e) {
				return null;
			}
		}
		try {
			store.closeRecordStore();
			return record;
		} catch (Exception e) {
		}
		return null;
	}

	private static boolean saveRecord(byte[] data, String name) {
		RecordStore store;
		try {
			try {
				// The store is deleted first, so the addRecord branch normally runs and creates
				// record 1.
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {}
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			return false;
		}
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Throwable t) {
			try {
				store.closeRecordStore();
				throw t;
			} catch (Exception e) {
				return false;
			}
		}
		try {
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public final boolean saveSettings(int slot) {
		boolean saved = false;
		if (autoPlay) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			boolean result;
			try {
				// Layout of store "b": boolean, int, boolean.
				out.writeBoolean(hasFlag(17));
				out.writeInt(Sprite.currentIndex);
				out.writeBoolean(ready);
				out.flush();
				result = saveRecord(bytes.toByteArray(), "b");
			} catch (Throwable t) {
				try {
					out.close();
					throw t;
				} catch (Exception e) {
					return saved;
				}
			}
			try {
				saved = result;
				out.close();
				return result;
			} catch (Exception e) {
				return saved;
			}
		}
		return false;
	}

	public final boolean saveGame(int slot) {
		boolean saved = false;
		// Only slots up to 4 are accepted, and nothing is written unless saveEnabled is set.
		if (slot <= 4 && dataLoaded) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			boolean result;
			try {
				// Field order is the record layout of store "a"; reading it back must use the same
				// order.
				out.writeUTF(new String(yesText));
				out.writeInt(menuState);
				out.writeInt(prevState);
				short[] points = this.segmentCurves;
				for (int i = 0; i < 18; i++) {
					out.writeShort(points[i]);
				}
				out.writeInt(loadProgress);
				out.writeInt(exitTimer);
				out.writeInt(raceTime);
				out.writeInt(lapTime);
				out.writeInt(viewX);
				// Number of trial/race best-time pairs that follow.
				out.writeInt(4);
				for (int i = 0; i < 4; i++) {
					out.writeInt(bestTimes[i]);
					out.writeInt(bestScores[i]);
				}
				out.writeInt(activeIndex2);
				for (int i = 0; i < 18; i++) {
					int score;
					// Writes zeros when trackScores is not set, so the record keeps a fixed size.
					if (lookupTable != null) {
						score = lookupTable[i];
					} else {
						score = 0;
					}
					out.writeInt(score);
				}
				out.writeBoolean(paused);
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 4; j++) {
						out.writeInt(laneGrid[i][j]);
					}
				}
				out.writeInt(currentScore);
				out.flush();
				result = saveRecord(bytes.toByteArray(), "a");
			} catch (Throwable t) {
				try {
					out.close();
					throw t;
				} catch (Exception e) {
					return saved;
				}
			}
			try {
				saved = result;
				out.close();
				return result;
			} catch (Exception e) {
			}
			return saved;
		}
		return false;
	}

	protected void setEntityState(int newState, int index) {
		carState[index] = newState;
		int last = carCount - 1;
		switch (newState) {
			case 0:
				{
					int[] grid = colorTable;
					int slot = indexOfStage(index);
					carRank[index] = (short) slot;
					// gridPositions holds x,y pairs, so a slot's pair starts at slot * 2.
					slotPositions[index][0] = grid[slot << 1];
					slotPositions[index][1] = grid[(slot << 1) + 1];
					clearSlot(index);
					// Entities further back on the grid get a lower top speed
					if (carRank[index] >= 6) {
						if (carRank[index] >= 9) {
							if (carRank[index] >= 13) {
								anglesCache[index] = 75 * baseSpeedValue / 100;
							} else {
								anglesCache[index] = 80 * baseSpeedValue / 100;
							}
						} else {
							anglesCache[index] = 90 * baseSpeedValue / 100;
						}
					} else {
						anglesCache[index] = baseSpeedValue;
					}
					acceleration[index] = 95 * baseDamage / 100;
					// Needs entityCount of at least 2, or this divides by zero. With a range of
					// 1000 and 10 entities, step is 111: slot 0 waits 1110 and slot 9 waits 111,
					// each plus Sprite.randomRange(0, step).
					int step = animPhase / last;
					int delay = step * (last - slot + 1) + Sprite.randomRange(0, step);
					gapOffsets[index] = delay;
					carSprites[index].playAnimation(0, 1, 0, true);
					break;
				}
			case 1:
				columnOffsets[index] = 0;
				carSprites[index].playAnimation(1, 1, 0, true);
				return;
			case 3:
				columnOffsets[index] = 0;
				return;
			default:
				break;
		}
	}

	protected void onEvent(int type, int key, int phase) {
		int pressed;
		// Phase 0 means pressed.
		if (phase != 0) {
			pressed = 0;
		} else {
			pressed = 1;
		}
		switch (type) {
			case 0:
				if (pressed != 0) {
					setGameState(10);
					return;
				}
				break;
			case 6:
				if (stage == 9) {
					if (pressed != 0) {
						this.messageLineIndex = key;
						if (gameMode == 1 && carRank[0] == 0) {
							carRanks[this.messageLineIndex] = 0;
							endTimes[this.messageLineIndex] = this.loadTotal - lapCount;
							return;
						}
						delayTicks = 5000;
						playSound(2);
						playSound(8);
						if (gameMode == 2) {
							int now = this.loadTotal;
							int pressedAt = carRanks[this.messageLineIndex];
							break;
						}
						if (gameMode == 1) {
							if (carRanks[this.messageLineIndex] != 0) {
								int now = this.loadTotal;
								int pressedAt = carRanks[this.messageLineIndex];
								carRanks[this.messageLineIndex] = 0;
							} else {
								delayTicks = -1;
								carRanks[this.messageLineIndex] = 0;
							}
							endTimes[this.messageLineIndex] = this.loadTotal - lapCount;
							return;
						}
						break;
					}
					if (gameMode == 1) {
						// In mode 1 a release stores the tick so the next press can see it.
						carRanks[key] = this.loadTotal;
						return;
					}
				}
				break;
			case 7:
				// Only the first release is kept; 0 means not yet recorded.
				if (pressed == 0 && checkpointTimes[key] == 0) {
					checkpointTimes[key] = this.loadTotal;
					return;
				}
				break;
			default:
				break;
		}
	}

	// Picks the frame for a tile from its flag bits and the animation step
	private int getTileFrame(boolean alternate, int tile, int step) {
		// Tile indices past the end are clamped to the last tile.
		int index = Math.min(tile, angleScale - 1);
		byte flags = flagMasks[carLapFlags[index]];
		int base;
		// Frames come in groups of 4 at 4, 8 and 12; the 0x80/0x40 bit wins over 0x20/0x10. With
		// flags 0xA0 (not alternate) and step 6, the result is tileFrames[14].
		if (!alternate) {
			base = 4;
			if ((flags & 0x20) != 0) {
				base = 8;
			}
			if ((flags & 0x80) != 0) {
				base = 12;
			}
		} else {
			base = 4;
			if ((flags & 0x10) != 0) {
				base = 8;
			}
			if ((flags & 0x40) != 0) {
				base = 12;
			}
		}
		return bulletY[base + step % 4];
	}

    // 차의 가로 위치와 구간 플래그로 노면 종류를 판정
    private int getZoneType() {
        int zone = 0;
        // margin is 2/15 of the half width. For example, halfWidth 150 gives margin 20, so |x|
        // from 130 to 150 is the edge band. In that band, zone bit 1 on the negative side or bit 2
        // on the positive side gives type 4.
        int margin = (this.halfWidth << 1) / 15;
        byte zoneBits = this.flagMasks[this.getByteValue()];
        if(this.getFirstRow()[0] >= -(this.halfWidth - margin)) {
            if(this.getFirstRow()[0] > this.halfWidth - margin && (zoneBits & 2) != 0) {
                zone = 4;
            }
        } else if((zoneBits & 1) != 0) {
            zone = 4;
        }

        // Beyond ±halfWidth, bits 4/8 give type 1 and bits 0x40/0x80 give type 2. Otherwise bits
        // 0x10/0x20 choose type 3 when set and type 1 when clear.
        if(this.getFirstRow()[0] >= -this.halfWidth) {
            if(this.getFirstRow()[0] <= this.halfWidth) {
                return zone;
            }
            if((zoneBits & 8) != 0) {
                return 1;
            }
            if((zoneBits & 0x80) != 0) {
                return 2;
            }
            if((zoneBits & 0x20) == 0) {
                return 1;
            }
        } else {
            if((zoneBits & 4) != 0) {
                return 1;
            }
            if((zoneBits & 0x40) != 0) {
                return 2;
            }
            if((zoneBits & 0x10) == 0) {
                return 1;
            }
        }

        return 3;
    }

    // 0x8000000 비트가 있으면 아직 반영되지 않은 입력 버퍼도 확인
    public final boolean isCellCovered(int key) {
        // Bit 27 selects pendingKeys and is masked off for the index, so the recursive call checks
        // keyStates first.
        boolean fromInput = (key & 0x8000000) != 0;
        int index = key & 0xf7ffffff;
        byte[] states = fromInput?this.recordData:this.saveData;
        if(fromInput && this.isCellCovered(index)) {
            return true;
        }

        // A press counts only on its first published frame: bit 1 is set and run() has not yet
        // added bit 4.
        boolean pressed = (states[index] & 1) != 0 && (states[index] & 4) == 0;
        if(fromInput && pressed) {
            // Setting bit 2 consumes the press: run() clears the key after its next copy, so it is
            // not reported again.
            this.recordData[index] = (byte)(this.recordData[index] | 2);
        }

        return pressed;
    }

    public final boolean isAnyKeyActive(int mask) {
        int index = 0;
        // Bit n of mask tests key n. The unsigned shift means a set top bit still ends the loop.
        for(; mask != 0; mask >>>= 1) {
            if((mask & 1L) == 1L) {
                // A value of 7 is a key already seen and due to be cleared this frame, so it no
                // longer counts as active.
                if(this.saveData[index] != 7 && ((this.saveData[index] & 4) != 0 || (this.saveData[index] & 1) != 0)) {
                    return true;
                }
            }

            ++index;
        }

        return false;
    }

    // 키 코드를 내부 키 번호로 바꿔 입력 버퍼에 기록
    private void setKeyState(int keyCode, int state) {
        int key;
        // Digits '0'..'9' map to keys 0..9, '*' to 10, '#' to 11, and the negative codes to
        // 14..22. Anything else is dropped, so every index stays below the 23 slots that run()
        // copies.
        if(keyCode >= 48 && keyCode <= 57) {
            key = keyCode - 48;
        } else {
            switch(keyCode) {
                case -11:
                    key = 20;
                    break;
                case -8:
                    key = 19;
                    break;
                case -7:
                    key = 22;
                    break;
                case -6:
                    key = 21;
                    break;
                case -5:
                    key = 14;
                    break;
                case -4:
                    key = 18;
                    break;
                case -3:
                    key = 17;
                    break;
                case -2:
                    key = 16;
                    break;
                case -1:
                    key = 15;
                    break;
                case 35:
                    key = 11;
                    break;
                case 42:
                    key = 10;
                    break;
                default:
                    key = -1;
                    break;
            }
        }

        synchronized(this.lock) {
            if(key != -1) {
                // State 1 starts a fresh press and overwrites the slot. Other states are only
                // merged into a key that is already nonzero, so they do nothing for an idle key.
                if(state != 1) {
                    if(this.recordData[key] != 0) {
                        this.recordData[key] = (byte)(this.recordData[key] | state);
                    }
                } else {
                    this.recordData[key] = (byte)state;
                }
            }
        }
    }

    public final void run() {
        this.initBuffers();
        this.lastFrameTime = System.currentTimeMillis();
        int frames = 0;
        long lastSecond = System.currentTimeMillis();
        while(this.running) {
        	if(this.pendingAction != -1) {
        		// -1 means nothing is queued. 0 toggles the frame counter line, 2 toggles both
        		// memory lines together, and other values index eventQueue2.
        		if(this.pendingAction != 0) {
        			if(this.pendingAction == 2) {
        				this.caption[2] = this.caption[1] = this.caption[2] == null?"N/A".toCharArray():null;
        			} else if(((String)this.eventQueue2.elementAt(this.pendingAction)).equals("#1983") && this.stage == 9) {
        				this.onEvent(0, 0, 0);
        			}
        		} else {
        			this.caption[0] = this.caption[0] == null?"N/A".toCharArray():null;
        		}

        		this.pendingAction = -1;
        	}

        	synchronized(this.lock) {
                // Keys are published to keyStates once per frame under the lock that setKeyState
                // also takes, so a frame never sees a half-written key. Bit 1 means down, bit 2
                // marks the key to be cleared, and bit 4 means a frame has already seen it.
                System.arraycopy(this.recordData, 0, this.saveData, 0, 23);

                // After the copy, a key with bits 1 and 2 set (3, or 7 once seen) is cleared. Any
                // other live key gets bit 4, so it reads as newly pressed for exactly one frame.
                for(int key = 0; key < 23; ++key) {
                    if(this.recordData[key] == 7 || this.recordData[key] == 3) {
                        this.recordData[key] = 0;
                    } else if(this.recordData[key] != 0) {
                        this.recordData[key] = (byte)(this.recordData[key] | 4);
                    }
                }
            }

            this.tick(125);
            this.repaint();
            this.serviceRepaints();
            ++this.baseWidth;
            boolean firstPass;
            synchronized(this.settingsData) {
                ++frames;
                if(this.pending == 1) {
                    // Keys held at this point are marked for clearing, so they do not fire again
                    // when the loop continues.
                    this.markKeysHeld();
                    // pending 2 records that the loop is parked on pauseLock. pending 3 continues
                    // the same way without waiting.
                    this.pending = 2;
                    this.handleCommand();

                    try {
                        this.settingsData.wait();
                    } catch (Exception e) {
                    }

                    System.currentTimeMillis();
                    this.recordStartTime();
                    this.lastTickTime = -1L;
                    this.resumeMusic();
                } else if(this.pending == 3) {
                    this.markKeysHeld();
                    this.handleCommand();
                    System.currentTimeMillis();
                    this.recordStartTime();
                    this.lastTickTime = -1L;
                    this.resumeMusic();
                    this.pending = 0;
                }

                firstPass = true;
            }

            // 한 프레임 125ms가 될 때까지 대기
            while(true) {
            	long now = System.currentTimeMillis();
            	// Frames are paced at 125 ms, the same step passed to tick().
            	int delay = (int)(125L - (now - this.lastFrameTime));

        		if(firstPass) {
        			// Even a late frame sleeps at least 5 ms once. For example, a frame that took
        			// 140 ms gives a delay of -15, which is clamped to 5. On the next pass the
        			// delay is negative and the wait ends.
        			delay = Math.max(5, delay);
        			firstPass = false;
        		}

        		if(delay <= 0) {
                    // lastFrameTime is reset to now, so time lost in a slow frame is not made up
                    // by shortening later frames.
                    this.lastFrameTime = now;
                    char[][] lines = this.caption;
                    // caption[0] shows the frames counted in the last second, and it is only
                    // updated while that line is switched on.
                    if(now - lastSecond > 1000) {
                        if(lines[0] != null) {
                            lines[0] = Integer.toString(frames).toCharArray();
                        }

                        frames = 0;
                        lastSecond = now;
                    }

                    if(lines[2] != null) {
                        lines[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                        lines[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                	break;
                }

                try {
                    Thread.sleep((long)delay);
                } catch (Exception e) {
                    ;
                }
            }
		}

		// State is saved only after the loop ends, before the MIDlet is destroyed.
		this.saveGame(-1);
		this.saveSettings(-1);
		if(GameMidlet.instance != null) {
			((MIDlet)GameMidlet.instance).notifyDestroyed();
		}
	}

	public int prepareResults() {
		if(this.gameMode == 2) {
			currentScore = this.bestTime;

			for(int slot = 0; slot < 17; ++slot) {
				this.checkpointTimes[slot] = checkpointTimes2[slot];
			}

			// checkpointTimes holds the 17 checkpoint times, with the current score in slot 17.
			this.checkpointTimes[17] = currentScore;
			return 0;
		}

		if(this.gameMode == 1) {
			this.checkpointTimes[17] = this.textHeight;
			if(this.autoSave) {
				currentScore = 0;
			}
		}

		return 0;
	}

	protected void refreshRanking() {
        int slot = 0;
        this.initLanes(this.nextState, null);

		// The player's old entry is removed by shifting later entries up. The table needs at least
		// 18 slots, since index 17 is read and written.
		for(; slot < 17 && this.lookupTable[slot] != this.roundCount; ++slot) {
			;
		}

		while(slot < 17) {
			this.lookupTable[slot] = this.lookupTable[slot + 1];
			++slot;
		}

		int rank;
		if(currentScore != 0) {
			// The rank is the number of times not above currentScore, so a tie places after the
			// existing entry. For example, times {100, 200, 300, ...} and a score of 250 give rank
			// 2. A score of 0 counts as no result.
			for(rank = 0; rank < 17 && checkpointTimes2[rank] <= currentScore; ++rank) {
				;
			}
		} else {
			rank = 17;
		}

		if(rank >= 10) {
			rank = 9;
		}

		if(!this.autoSave) {
			rank = Sprite.randomRange(0, 10);
		}

		// Entries from rank onward shift one place toward 17, and the entry at 17 is dropped.
		for(int index = 17; index > rank; --index) {
			this.lookupTable[index] = this.lookupTable[index - 1];
		}

		this.lookupTable[rank] = this.roundCount;
		// comboCount keeps the rank just assigned, and indexOfStage returns it for entry 0.
		comboCount = rank;
	}

    protected void resetState2() {
        this.paused = false;
        this.roundCount = 0;
        this.menuState = 0;
        this.checksum = 0;
        this.yesText = new char[0];
        int slot = 0;

        while(slot < 18) {
        	this.segmentCurves[slot] = 0;
            ++slot;
        }

        this.prevState = 0;
        this.resetCounters();
        // bestTimes and bestScores are allocated once and kept across resets.
        if(this.bestTimes == null) {
            this.bestTimes = new int[4];
            this.bestScores = new int[4];
        }
    }

	public final void markKeysHeld() {
		// 눌려 있는 키를 모두 '유지' 상태로 표시
		for(int key = 0; key < 23; ++key) {
			if(this.recordData[key] != 0) {
				this.recordData[key] = (byte)(this.recordData[key] | 2);
			}
		}

	}

	public int indexOfStage(int entry) {
		int slot;
		if(entry != 0) {
			// Returns 18 when bulletX[entry] is not in the table.
			for(slot = 0; slot < 18 && bulletX[entry] != this.lookupTable[slot]; ++slot) {
				;
			}

			return slot;
		} else {
			return comboCount;
		}
	}

    public int findDirectionIndex() {
        int[] order = this.sortStandings(true);

        for(int index = 0; index < order.length; ++index) {
            if(order[index] == this.menuState) {
            	return index;
            }
        }

        return  0;
    }

	private int computeScoreRank() {
		int rank;
		if(this.bestTime != 0) {
			for(rank = 0; rank < checkpointTimes2.length; ++rank) {
				// The tie rule matches refreshRanking: a time equal to a checkpoint ranks after
				// it.
				if(this.bestTime < checkpointTimes2[rank]) {
					break;
				}
			}

			if(rank == checkpointTimes2.length) {
				rank = 17;
			}
		} else {
			rank = 17;
		}

		if(rank >= 10) {
			rank = 9;
		}

		return rank;
	}

    public int findNeighborSlot(int rank, boolean backwards, boolean option) {
        // If rank equals slot 0's own rank, it moves one step in the given direction before the
        // search. Slot 0 is never returned, and -1 means no match.
        if(rank == this.carRank[0]) {
            if(!backwards) {
                ++rank;
            } else {
            	--rank;
            }
        }
        for(int slot = 1; slot < this.carCount; ++slot) {
        	if(this.carRank[slot] == rank) {
        		return slot;
        	}
        }

        return -1;
    }

	public final void setTurnDirection(int direction) {
		this.centerLine = direction;
		this.dirty3 = direction != 0;
		if(this.dirty3) {
			// The previous hudTimer is saved in accum before it is set to ±16384 by the sign of
			// direction.
			this.accum = this.hudTimer;
			this.hudTimer = direction > 0?16384:-16384;
		}

	}

	public final void setInputLocked(int value) {
		this.boosting = value == 0;
		if(!this.boosting) {
			this.baseY = value;
		}

	}

	public final void setFlag(int index, boolean enabled) {
		// Bits 0x01 and 0x10 are always set or cleared together.
		int updated = enabled?this.flags | 0x11:this.flags & ~0x11;
		this.flags = updated;
		this.processAllSlots();
	}

    protected void clampTilt(int column, int margin) {
        // Keeps columnOffsets[column] within ±(1072 - margin), so a margin of 72 gives ±1000.
        if(this.columnOffsets[column] > 1072 - margin) {
            this.columnOffsets[column] = 1072 - margin;
        }

        if(this.columnOffsets[column] < -1072 + margin) {
        	this.columnOffsets[column] = -1072 + margin;
        }

    }

	public final boolean hasAnySlotIn(int mask) {
		int bit;
		for(bit = 0; mask != 0; mask >>>= 1) {
			if((mask & 1) == 1 && this.isCellCovered(bit)) {
				return true;
			}

			++bit;
		}

		return false;
	}

	public static boolean hasSound(int index) {
		return index < audioClips.length && audioClips[index] != null;
	}

	protected boolean isOnSurface() {
		return this.getZoneType() == 2;
	}

    private int computeSlotDelta(int slot, int offset, int radius) {
        int delta = 0;
        if(this.checkpointCount[slot] != 0) {
        	int magnitude = Math.abs(this.checkpointCount[slot]);
        	int remaining = radius - Sprite.mulFixed(offset, offset);
        	if(remaining < 0) {
        		// 범위를 벗어났음을 나타내는 값
        		delta = -1412584499;
        	} else {
        		// The last root is kept in accumulator and passed back into the next fixedSqrt
        		// call. The sign of delta follows checkpointCount[slot].
        		int root = Sprite.sqrtFixed(remaining, this.accumulator);
        		delta = magnitude - root;
        		this.accumulator = root;
        		if(this.checkpointCount[slot] < 0) {
        			delta = -delta;
        		}
        	}
        }

        return delta;
    }

	protected int computeDelayedDelta(int value) {
		int distance = this.getSlotIndex() - this.tickCount;
		int index = this.ringIndex;
		// Within gravity of ringOffset, the next ring entry is read instead, wrapping to 0 at the
		// end.
		if(distance < gravity) {
			++index;
			if(index == this.ringBuffer.length) {
				index = 0;
			}
		}

		byte slot = this.ringBuffer[index];
		int delta = 0;
		if(this.checkpointCount[slot] != 0) {
			delta = 7 * Sprite.divFixed(value, this.checkpointCount[slot]);
		}

		return delta;
	}

	/**
	 * Each history entry is 8 shorts: [0] current, [1] step, [2] target minus step, [3] step
	 * count, [4] target and [5] previous current.
	 */
	public final void shiftHistory() {
        int base = this.viewY << 3;
        short current = this.trackProfile[base];
        short limit = this.trackProfile[base + 4];
        short step = this.trackProfile[base + 1];
        // current advances by step and stops at target minus step, the point isSettled tests. For
        // example, a total of 100 over 4 steps toward 100 gives step 25, and current moves 0, 25,
        // 50, 75, then stays.
        if(current < limit - step) {
        	current = (short)Math.min(current + step, limit - step);
        }

        this.trackProfile[base + 5] = this.trackProfile[base];
        this.trackProfile[base] = current;
	}

	public final void pushHistory(int total, int target, int steps, int extra, boolean flag) {
		// historyIndex stops at 4, so once five entries exist, every push reuses the last one.
		this.viewY = Math.min(this.viewY + 1, 4);
		int base = this.viewY << 3;
        short step;
		if(steps != 0) {
			step = this.trackProfile[base + 1] = (short)(total / steps);
			this.trackProfile[base + 2] = (short)(target - step);
		} else {
			this.trackProfile[base + 2] = 0;
			this.trackProfile[base + 1] = 0;
		}

        this.trackProfile[base + 3] = (short)steps;
        this.trackProfile[base + 4] = (short)target;
        this.trackProfile[base] = 0;
		this.trackProfile[base + 5] = 0;
		this.trackProfile[base + 7] = 0;
		this.trackProfile[base + 6] = 0;
	}

	// 밀리초 값을 "±m:ss.cc" 형태의 8글자로 채움
	public static char[] formatTime(int time, char[] out, boolean showSign) {
		char sign = 43;
		char prefix;
		if(time >= 0) {
			prefix = !showSign?' ':'+';
		} else {
			time = -time;
			prefix = '-';
			sign = 45;
		}

		out[0] = prefix;
		int centis = time / 10;
		int tenths = centis / 10;
		int totalSeconds = tenths / 10;
		out[7] = (char)(48 + centis % 10);
		out[6] = (char)(48 + tenths % 10);
		int seconds = totalSeconds % 60;
		out[5] = 46;
		out[3] = (char)(48 + seconds / 10);
		out[4] = (char)(48 + seconds % 10);
		int minutes = totalSeconds / 60;
		// Under a minute with showSign, the minutes are dropped and a leading seconds zero is
		// blanked, so -5230 ms becomes " -  5.23".
		if(showSign && minutes == 0) {
			if(out[3] == 48) {
				out[3] = 32;
			}

			out[2] = 32;
			out[1] = sign;
			out[0] = 32;
			return out;
		} else {
			out[2] = 58;
			// Only one minute digit is written, so 10 minutes or more wraps to minutes % 10.
			out[1] = (char)(48 + minutes % 10);
			return out;
		}
	}

    private static int speedBand(int speed) {
        int band = 1;
        if(speed < 107) {
        	if(speed <= -107) {
        		speed = -speed;
        		band = 3;
        	}
        } else {
        	band = 4;
        }

        if(speed >= 965) {
        	speed = 965;
        }

        if(speed >= 107) {
            int extra = (speed - 107) / 214;
            if(extra > 0) {
                extra = 0;
            }
            band += extra;
        }

        return band;
    }

    private static void decaySoundBudget(int delta) {
        // While flagTimeout is positive, flagsReset flips on every call. Once it runs out,
        // pendingFlags is cleared.
        if(flagTimeout > 0) {
            flagTimeout -= delta;
            flagsReset = !flagsReset;
        } else {
            pendingFlags = 0;
            flagsReset = true;
        }
    }

    //--------------------------------------------------------
	public final void playSound(int index) {
		if(this.hasFlag(1) && hasSound(index)) {
			try {
				if(hasSound(index)) {
					// Only one clip is tracked as playing, so starting another stops the current
					// one first. If play throws, the error is dropped and the clip is not recorded
					// as playing.
					if(selectedIndex != -1) {
						stopSound(selectedIndex);
					}

					int clipLoop = clipLoops[index];
					audioClips[index].play(clipLoop, clipVolumes[index]);
					selectedIndex = index;
				}
			} catch (IllegalStateException e) {
			} catch (IllegalArgumentException e) {
			} catch (IOException e) {
            }
        }
    }

	public static void stopSound(int index) {
		try {
			if(index == selectedIndex) {
				if(audioClips != null && audioClips[index] != null && index < audioClips.length) {
					audioClips[index].stop();
				}

				selectedIndex = -1;
			}
		} catch (IllegalStateException e) {

		}

	}

    public final void stopGame(boolean flag) {
        this.running = false;
        this.resume();
        // Joining from the game thread itself would wait forever, so only other threads wait for
        // it to finish.
        if(Thread.currentThread() != this.gameThread) {
            try {
                this.gameThread.join();
            } catch (Exception e) {
                ;
            }
        }

    }

	public static long soundControl(int code, int index, long value) {
		if(index >= 0 && index < clipVolumes.length) {
			try {
				switch(code) {
				case 1: //getVolume
					// Volume is stored divided by 20 and read back times 20, so setting 55 reads
					// back as 40.
					return (long)(clipVolumes[index] * 20);
				case 2: //setVolume
					clipVolumes[index] = (int)(value / 20L);
					break;
				case 7: //get loop
					if(clipLoops[index] != 255) {
						return (long)clipLoops[index];
					}
					break;
				case 8: //set loop
					// -1 is stored as 255 and read back as -1 through the final return, and 0 is
					// stored as 1. An out-of-range index or an unknown code also returns -1.
					if(value == -1L) {
						clipLoops[index] = 255;
					} else if(value != 0L) {
						clipLoops[index] = (int)value;
					} else {
						clipLoops[index] = 1;
					}
					break;
				case 101: //is playing
					return index == selectedIndex?1L:0L;
				}
			} catch (Exception e) {
			}
		}

		return -1L;
	}

    public final void queueMessage(int lineWidth, int position, char[] text, char[][] params, int duration, Sprite style, boolean wrap) {
        char[][] lines = this.wrapText(text, params, this.font2.getState()[1], lineWidth, style, wrap);

        if(this.effects == null) {
            this.effects = new Vector(2);
        }

        // effects holds pairs: the laid-out lines, then {position, duration}. Readers must take
        // two elements at a time.
        this.effects.addElement(lines);
        this.effects.addElement(new int[]{
                position, duration
        });
    }

    private void drawLabel(Graphics g, Sprite style, int[] box) {
        int[] layout = new int[6];
        layout[5] = 2 * this.font.getFirstValue();
        paintPage(g, box[0], box[1], box[2], box[3], style, 0, -1, layout, this.font, this.smallFont, false);
        if(style.totalFrames() != 1) {
        	this.font.drawChars(g, this.titleText, layout[5] / 2, layout[2], 1);
        }

    }

	public final boolean isSettled() {
		// A historyIndex of -1 means no entry, which counts as settled.
		return this.viewY == -1 || this.trackProfile[this.viewY << 3] >= this.trackProfile[(this.viewY << 3) + 4] - this.trackProfile[(this.viewY << 3) + 1];
    }

    public static final int scaleValue(int value, int divisor) {
		return divisor != 0?Sprite.divFixed(value, divisor):0;
	}

	public static final int mapXFromEnd(int value, int depth) {
		return depth != 0?(viewSize >> 1) - (viewSize * (value - angleScale) / depth >> 1):0;
	}

	public static final int mapXFromStart(int value, int depth) {
		// For example, viewSize 240, cameraShift 0, value 100 and depth 200 give 60 to the right
		// of center, which is 180. Depth 0 maps to the center.
		return depth == 0?viewSize / 2:(viewSize * (value - cameraShift) / depth >> 1) + (viewSize >> 1);
	}

	private static int levelForScore(int score) {
		for(int level = 0; level < 6; ++level) {
			// Returns the first level whose threshold exceeds score, from 1 to 6. A score past all
			// six thresholds also gives 6.
			if(score < emptyOffsets[level]) {
				return level + 1;
			}
		}

		return 6;
	}

	private int zoneRank(int slot) {
		if(this.checkpointCount[slot] != 0) {
            int value = this.checkpointCount[slot];
            if (value <= 0) {
                if (value >= 0) {
                    return 6;
                }
                if (value > -192512 || value > -221184) {
                    return 3;
                }
            } else {
                if (value < 192512 || value < 221184) {
                    return 3;
                }
                if (value >= 409600) {
                    return 4;
                }
            }
            return 4;
        }
		return 6;
	}

	private int zoneCategory(int slot) {
		if(this.checkpointCount[slot] != 0) {
            int value = this.checkpointCount[slot];
            if (value > 0) {
                if (value >= 192512) {
                    if (value >= 221184) {
                        if (value >= 409600) {
                            return 0;
                        }
                        return 0;
                    }
                    return 4;
                }
                return 6;
            }
            if (value < 0) {
                if (value <= -192512) {
                    if (value > -221184) {
                        return 5;
                    }
                    return 1;
                }
                return 7;
            }
        }

        return -1;
	}

	private int scaleSlot(int slot, int value, int scale, boolean extend) {
		int result = value;
		if(this.checkpointCount[slot] != 0) {
			int magnitude = Math.abs(this.checkpointCount[slot]);
			int angle = Sprite.mulDiv(value, 25735, scale);
			// Past 6433, the result either clamps to the magnitude or grows by the sine of the
			// excess. Below 60, value is returned unchanged.
			if(angle > 6433) {
				if(extend) {
					result = Sprite.mulFixed(magnitude, 4096 + Sprite.sinFixed(angle - 6433));
				} else {
					result = magnitude;
				}
			} else if(angle >= 60) {
				result = Sprite.mulFixed(magnitude, Sprite.sinFixed(angle));
			}
		}

		return result;
	}

	public final void sizeChanged(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
	}

	private void layoutMessage(char[] text, int mode, char[][] params, int extra) {
		this.messageLines = expandTemplate(this.font, text, this.screenWidth - 18, params);
		this.messageLineIndex = mode;
	}

	protected int getSlotIndex() {
		int index = this.getByteValue();
		return this.segmentLengths[index];
	}

    protected int[] getFirstRow() {
        return slotPositions[0];
    }

    protected int[] getRow(int row) {
        return slotPositions[row];
    }

    public final void keyReleased(int key) {
        setKeyState(key, 2);
    }

    public final void setSlotValue(int value) {
        trackProfile[viewY << 3] = (short) value;
    }

    public final int getPixelX() {
        return healthPoints + (elapsedTime >> 12);
    }

    public void recordStartTime() {
        startTime = System.currentTimeMillis();
    }

    // Pops the top of the state stack and returns the state below it.
    public int popResult() {
        titleLabel = null;
        if (peekValue() == 5 || peekValue() == 4) {
            dirty = true;
            subtitleText = okLabel;
        } else {
            subtitleText = null;
        }
        onScreenChange(ballTable[drawOffset], ballTable[--drawOffset]);
        processAllSlots();
        return ballTable[drawOffset];
    }

    private int computeRatio() {
        if (idleTicks != 0) {
            return (idleTicks - queueCount << 12) / idleTicks;
        }
        return -4096;
    }

    private static boolean isNonMenuKey(int key) {
        return (key != 0
                && key != 1
                && key != 12
                && key != 3
                && key != 4);
    }

    public final boolean hasMessage() {
        return demoModeProperty != null;
    }

    public final boolean hasFlag(int bit) {
        return (flags & bit) > 0;
    }

    public char[] getLabelText(int index) {
        return lookupString(getEntryField(index, 5) + 76);
    }

    public char[] getNameText(int index) {
        return lookupString(getEntryField(index, 0));
    }

    public char[] getHintText(int index) {
        return lookupString(getEntryField(index, 6));
    }

    public int getLayerCount() {
        return font.getFirstValue();
    }

    public final int scaleX(int value) {
        return (value * screenHeight + 160) / 320;
    }

    public final int scaleY(int value) {
        return (value * screenWidth + 120) / 240;
    }

    private static int toAngle(int value) {
        return computeAngleAt(value, 0);
    }

    public static int getFrameParam(int index, int offset) {
        return 1 * SOUND_TABLE_B[index * 6 + offset];
    }

    public static int getEntryField(int index, int offset) {
        return curveTable[index * 7 + offset];
    }

    public static final int toScreenX(int i, int n5) {
        return Sprite.mulFixed((i * 14 << 12) / viewSize - 28672, n5 / 7) + cameraShift;
    }

    protected static final int computeAngleAt(final int i, final int n) {
        final int angle = (viewSize - i << 12) * 14 / viewSize - 28672;
        if (angle != 0) {
            return Sprite.divFixed(7 * (0 - angleScale), angle);
        }
        return -1;
    }

    // The high 16 bits of the id select the string bank, the low 16 bits the entry in it.
    public static char[] lookupString(final int id) {
        if (id >= 0) {
            final int n2 = id >>> 16;
            final int n3 = (id & 0xFFFF) - Sprite.offsets[n2];
            final char[][] array = Sprite.frames[n2];
            if (n3 >= 0 && n3 < array.length) {
                return array[n3];
            }
        }
        return null;
    }

    public void advanceStage() {
        if (stage == 9) {
            soundControl(8, 5, -1L);
            playSound(5);
        }
    }

    public final void resumeMusic() {
        if (GameScreen.selectedIndex != -1) {
            GameScreen.audioClips[GameScreen.selectedIndex].resume();
        }
    }

    public final void processAllSlots() {
        if (GameScreen.clipVolumes != null) {
            for (int i = 0; i < GameScreen.clipVolumes.length; ++i) {
                stopSound(i);
            }
        }
    }

    public final int getSlotParam() {
        return trackProfile[(viewY << 3) + 1];
    }

    public final boolean isSlotEmpty() {
        return viewY == -1 || trackProfile[viewY << 3] == 0;
    }

public static void initTable(GameScreen gameScreen, final int n) {
    gameScreen.nodeCount = n + 1;
    gameScreen.carRanks = new int[gameScreen.nodeCount];
}

    private void drawBackground(final Graphics graphics) {
        graphics.setColor(4210752);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void drawFrame(final Graphics graphics) {
        drawSoftKeys(graphics, titleLabel, subtitleText);
    }

    private void scrollBy(final int n) {
        int sign;
        if (n > 0) {
            sign = 1;
        } else {
            sign = -1;
        }
        setTurnDirection(Sprite.mulDiv(scaleY(262144), (sign << 15) - slotPositions[0][0], 65536));
    }

    // A non-zero speed is only taken while the current one is within (-1024, 1024).
    public final void setSpeed(final int n) {
        if (n != 0) {
            if (-1024 < elapsedTime && elapsedTime < 1024) {
                elapsedTime = n;
            }
        } else {
            elapsedTime = 0;
        }
    }

    public final int getCameraY() {
        return cameraY3 - (baseY + hudTimer + accum >> 12) + (frameDelay >> 12);
    }

    public void replaceValue(final int n) {
        final int n2 = ballTable[drawOffset];
        ballTable[drawOffset] = n;
        onScreenChange(n2, n);
    }

    public void pushValue(final int i) {
        final int n = ballTable[drawOffset];
        ++drawOffset;
        ballTable[drawOffset] = i;
        onScreenChange(n, i);
    }

    private int peekValue() {
        return ballTable[drawOffset];
    }

    protected int getByteValue() {
        return ringBuffer[ringIndex];
    }

    public final int getSlotStatus() {
        final int n = viewY << 3;
        return trackProfile[n];
    }

    public final void resetState() {
        effects = null;
        trackIndex = 0;
        currentScreen.getState()[1] = 0;
        currentScreen.slots[6] = null;
        currentScreen.setPrimaryText((char[])null, -3);
        currentScreen.setSecondaryText((char[])null, -3);
        currentScreen.setAlpha(-1);
        currentScreen.setDelay(-1);
        currentScreen.resetState();
    }

    public final void popSlot() {
        viewY = Math.max(viewY - 1, 0);
    }

    protected final void initView() {
        cameraShift = 0;
        angleScale = 16384;
        cameraY2 = -gravity;
        cameraY3 = screenWidth - viewSize >> 1;
        healthPoints = activeIndex - viewSize;
        baseY = 0;
        hudTimer = 0;
    }

    private void resetCounters() {
        lookupTable = null;
        activeIndex2 = -1;
        bestTime = 0;
        lastTarget = 0;
    }

    private void resetInput() {
        cameraX = 0;
        cameraY = 0;
        clearSlot(0);
        driftFactor = 0;
        idleCounter = 0;
        active = true;
        crashDetected = false;
        currentCar = 0;
        setSpeed(0);
    }

    private static void resetFlags() {
        pendingFlags = 0;
        flagsReset = true;
        flagTimeout = 0;
    }

    protected char[] formatRow(int index, char[] name, int score, char[] label, int time) {
        // Fields are joined with commas, and commas inside name or label are copied as they are. A
        // null name or label throws.
        return new StringBuffer().append("").append(index).append(',').append(new String(name)).append(',').append(score)
                .append(',').append(new String(label)).append(',').append(time).toString().toCharArray();
    }

    // The char at start holds the count; the following chars are the values.
    public static short[] decodeShorts(int start, String text) {
        int pos = start + 1;
        char count = text.charAt(start);
        short[] result = new short[count];
        int k = 0;
        while (k < count) {
            // Chars from 0x8000 up come out negative. text must hold start + 1 + count chars.
            result[k] = (short) text.charAt(pos);
            k++;
            pos++;
        }
        return result;
    }

    private static int clampedRemaining(int angle) {
        int remaining = viewSize - mapXFromEnd(angleScale - 16384, angle);
        if (remaining < 0) {
            return 0;
        }
        return remaining;
    }

    public final void initBuffers() {
        recordData = new byte[23];
        saveData = new byte[23];
        lock = new Object();
    }

    private void drawRow(Graphics graphics, int x, int y, int width, int height, Sprite sprite) {
        // height is not passed on; 6 is used in its place.
        drawTimestamp(graphics, x, y, width, 6, false, sprite);
    }

    public final void renderText(int x, int y, char[] text, char[][] lines, int width, Sprite sprite) {
        queueMessage(x, y, text, lines, width, sprite, true);
    }

    public static void addFlag(int flag) {
        pendingFlags |= flag;
        // Each call restarts the timeout at 1000, even when the bit was already set.
        flagTimeout = 1000;
    }

    private void clearSlot(int slot) {
        columnOffsets[slot] = 0;
        distances[slot] = 0;
    }

    public final void addMessage(String message) {
        eventQueue2.addElement(message);
        // mode keeps the longest message length added so far.
        mode = Math.max(message.length(), mode);
    }

    protected void setState(int state) {
        // carState[0] is written first, so the nested setState in case 2 overwrites it with 3 or
        // 4. States 3 and 4 change only carState[0].
        carState[0] = state;
        switch (state) {
            case 0:
                {
                    int[] colors = colorTable;
                    // colorTable holds a pair per rank: entries 2r and 2r+1 become slot 0's two
                    // coordinates.
                    slotPositions[0][0] = colors[carRank[0] << 1];
                    slotPositions[0][1] = colors[(carRank[0] << 1) + 1];
                    resetInput();
                    loopIndex = 0;
                    playerY = 0;
                    count = 4;
                    carSprites[0].playAnimation(0, 1, 0, true);
                    return;
                }
            case 1:
                columnOffsets[0] = 0;
                carSprites[0].playAnimation(0, 1, 0, true);
                return;
            case 2:
                {
                    loopIndex = 1;
                    carSprites[0].playAnimation(1, 1, 0, true);
                    int hasCheckpoint;
                    // A nonzero count for the current ring entry goes to state 4. Otherwise the
                    // turn is reset and the state becomes 3.
                    if (checkpointCount[ringBuffer[ringIndex]] != 0) {
                        hasCheckpoint = 1;
                    } else {
                        hasCheckpoint = 0;
                    }
                    if (hasCheckpoint != 0) {
                        setState(4);
                        return;
                    }
                    setTurnDirection(0);
                    setState(3);
                    return;
                }
            case 5:
                cursor = 0;
                carSprites[0].playAnimation(1, 0, 0, true);
                playerY = 0;
                return;
            case 6:
                setSpeed(0);
                columnOffsets[0] = 0;
                if (loopIndex == 2) {
                    carSprites[0].playAnimation(1, 0, 0, true);
                    carSprites[0].updateAnimation();
                    break;
                }
                carSprites[0].playAnimation(1, 0, 0, true);
                return;
            default:
                break;
        }
    }

    protected void updatePhysics(int lapTime) {
        if (loopIndex != 0) {
            laneSegments[0][0] = slotPositions[0][0];
            laneSegments[0][1] = slotPositions[0][1];
            // The state is read before the switch, so a setState inside the switch changes only
            // the next tick's branch. The driftFactor check further down also uses this starting
            // value.
            int state = carState[0];
            switch (state) {
                case 1:
                    {
                        int input = 0;
                        // Input priority: slot 65792 uses hitFlash. Otherwise slot 32772, or
                        // initialized while active, uses baseDamage reduced by the drift factor.
                        // Otherwise slot 16416 uses full baseDamage. With none of them, input
                        // stays 0.
                        if (!isAnyKeyActive(65792)) {
                            if (!isAnyKeyActive(32772) && (!initialized || !active)) {
                                if (isAnyKeyActive(16416)) {
                                    active = true;
                                    input = baseDamage;
                                }
                            } else {
                                active = true;
                                input = baseDamage - Sprite.mulFixed(baseDamage, 585 * driftFactor);
                            }
                        } else {
                            input = hitFlash;
                        }
                        // A tick counts as 125 ms: input 8000 adds 1000 to speed, and speed 65536
                        // gives a camera step of 8192.
                        int delta = input * 125 / 1000;
                        distances[0] += delta;
                        if (distances[0] < 0) {
                            distances[0] = 0;
                        }
                        cameraY = distances[0] * 125 / 1000;
                        if (distances[0] > 0) {
                            setState(2);
                        }
                        carSprites[0].updateAnimation();
                        break;
                    }
                case 3:
                    updateSpeed();
                    if (loopIndex == 1) {
                        int drag = computeDelayedDelta(cameraY);
                        slotPositions[0][0] -= drag;
                        if (drag == 0) {
                            if (distances[0] == 0) {
                                setState(1);
                            }
                        } else {
                            scrollBy(drag);
                            setState(4);
                        }
                    }
                    break;
                case 4:
                    {
                        updateSpeed();
                        int drag = computeDelayedDelta(cameraY);
                        int slope = getByteValue();
                        if (slope != targetCar) {
                            targetCar = slope;
                            lapStartTime = ((GameScreen) GameMidlet.canvas).difficulty;
                        }
                        index = lookAhead;
                        // An empty labelTable makes this a division by zero. distances is capped
                        // at 307200 before lookup, so the index stays within the segments.
                        int segmentSize = 307200 / labelTable.length;
                        int halfSegment = segmentSize / 2;
                        int offset = 307200;
                        if (distances[0] < 307200) {
                            offset = distances[0];
                        }
                        int segIndex;
                        if (offset >= segmentSize) {
                            // Subtracting half a segment moves each switch to the middle of a
                            // segment. With 10 entries, segments are 30720 long: offset 40000
                            // still gives index 0, 50000 gives 1, and the cap 307200 gives 9.
                            segIndex = (offset - halfSegment) / segmentSize;
                        } else {
                            segIndex = 0;
                        }
                        short curveValue = labelTable[segIndex];
                        int dirSign;
                        if (index >= 0) {
                            dirSign = 1;
                        } else {
                            dirSign = -1;
                        }
                        // The sine term is scaled down by 4096 and added to the base value, then
                        // the sign of index is applied. Example: curveValue 100, positive index,
                        // sine 2048 gives (100 + 50) * 1 = 150.
                        int curveForce = (curveValue + (dirSign * curveValue * Sprite.sinFixed(index) >> 12)) * dirSign;
                        // the curve's pull builds up over 1250 ms after the slope changes
                        int timeDelta = ((GameScreen) GameMidlet.canvas).difficulty - lapStartTime;
                        if (timeDelta > 1250) {
                            timeDelta = 1250;
                        }
                        // Example: curveForce 150 and 625 ms since the slope changed give 75. From
                        // 1250 ms on, the full 150 applies.
                        int turnAmount = curveForce * timeDelta / 1250;
                        if (distances[0] > 0) {
                            slotPositions[0][0] += 0 - drag - turnAmount;
                        }
                        // elapsedTicks keeps the previous drag and is static, so all instances
                        // share it. scrollBy runs only when drag flips sign, not when it changes
                        // size or leaves zero.
                        if (elapsedTicks != drag) {
                            if (elapsedTicks * drag < 0) {
                                scrollBy(drag);
                            }
                            elapsedTicks = drag;
                        }
                        if (drag != 0) {
                            if (distances[0] == 0) {
                                setState(1);
                            }
                            break;
                        }
                        setTurnDirection(0);
                        index = 0;
                        setState(3);
                        break;
                    }
                case 5:
                    {
                        // The timeout passes on the 25th tick (3125 > 3000). It zeroes
                        // slotPositions[0][0] and returns to state 1.
                        cursor += 125;
                        int timedOut;
                        if (cursor <= 3000) {
                            timedOut = 0;
                        } else {
                            timedOut = 1;
                        }
                        if (timedOut != 0) {
                            slotPositions[0][0] = 0;
                            resetInput();
                            setState(1);
                        }
                        if (carSprites[0].getFlags()[2]) {
                            carSprites[0].playAnimation(1, 0, 0, true);
                        }
                        cameraY = Sprite.mulFixed(cameraY, 3276);
                        carSprites[0].updateAnimation();
                        break;
                    }
                case 6:
                    {
                        // Example: 100000 becomes 94880. Speed falls by this amount per tick down
                        // to the 65536 floor and never reaches zero in this state.
                        distances[0] -= 5120;
                        if (distances[0] < 65536) {
                            distances[0] = 65536;
                        }
                        cameraY = distances[0] * 125 / 1000;
                        Sprite sprite = carSprites[0];
                        int[] frames = sprite.getIntState();
                        short[] frameShorts = sprite.getShortData();
                        int ready;
                        // State 6 ends only when frames[11] equals one less than the value stored
                        // after entry frames[9] in the frame data. Until then speed keeps
                        // dropping.
                        if (frameShorts[Sprite.getAnimTableStart(frameShorts) + (frames[9] << 1) + 1] - 1 != frames[11]) {
                            ready = 0;
                        } else {
                            ready = 1;
                        }
                        if (ready != 0) {
                            crashDetected = true;
                            carSprites[0].playAnimation(1, 1, 0, false);
                            int nextState;
                            // The exit follows the same drag rule as states 3 and 4. No drag goes
                            // to 3 with the turn reset, drag at standstill goes to 1, and drag
                            // while moving goes to 4.
                            if (computeDelayedDelta(cameraY) != 0) {
                                if (distances[0] == 0) {
                                    nextState = 1;
                                } else {
                                    nextState = 4;
                                }
                            } else {
                                nextState = 3;
                                setTurnDirection(0);
                                index = 0;
                            }
                            setState(nextState);
                        }
                        carSprites[0].updateAnimation();
                        break;
                    }
                default:
                    break;
            }
            // Zone steering and the surface timer run only in racePhase 1 outside state 5. At
            // speed 0, steer and playerY are forced to 0.
            if (carState[0] != 5 && loopIndex == 1) {
                int steer = 0;
                switch (getZoneType()) {
                    case 1:
                        steer = 204;
                        if (playerY != 2) {
                            playerY = 2;
                        }
                        break;
                    case 2:
                        steer = 204;
                        if (playerY != 1) {
                            playerY = 1;
                        }
                        break;
                    case 3:
                        steer = 204;
                        playerY = 0;
                        break;
                    case 4:
                        steer = 204;
                        playerY = 0;
                        break;
                    default:
                        playerY = 0;
                        break;
                }
                if (distances[0] == 0) {
                    steer = 0;
                }
                if (steer != 0) {
                    // Inside ±136, cameraX is set to 204, which lies outside that band. From there
                    // each tick scales it by -3276, flipping its sign, until it falls back inside.
                    if (cameraX > -136 && cameraX < 136) {
                        cameraX = steer;
                    } else {
                        cameraX = Sprite.mulFixed(cameraX, -3276);
                    }
                } else {
                    cameraX = 0;
                }
                if (distances[0] == 0 && playerY != 0) {
                    playerY = 0;
                }
                // Only the 7th surface tick reaches 800 (875). Above speed 122880 that switches to
                // state 5, and leaving the surface resets the count.
                if (isOnSurface()) {
                    idleCounter += 125;
                    if (idleCounter >= 800 && distances[0] > 122880) {
                        setState(5);
                        carSprites[0].updateAnimation();
                    }
                } else {
                    idleCounter = 0;
                }
            }
            // Lateral position is kept within -49152..49152 after all of this tick's moves.
            if (slotPositions[0][0] <= 49152) {
                if (slotPositions[0][0] < -49152) {
                    slotPositions[0][0] = -49152;
                }
            } else {
                slotPositions[0][0] = 49152;
            }
            if (state != 0) {
                driftFactor = levelForScore(distances[0]);
            }
            // prevY holds the position before this tick's move, so the test below fires once, on
            // the tick the car passes (currentPage + 2) * capacity. Each crossing moves that line
            // one capacity further.
            int prevY = slotPositions[0][1];
            slotPositions[0][1] += cameraY;
            // the car has just crossed the next lap line
            if (prevY <= (currentPage + 2) * capacity && slotPositions[0][1] > (currentPage + 2) * capacity) {
                // While currentPage is negative a crossing only advances the page and records no
                // time.
                if (currentPage >= 0) {
                    int prevBest = bestTime;
                    // lastTarget keeps the best time from before this crossing.
                    lastTarget = bestTime;
                    // A bestTime of 0 means no lap yet, so the first crossing takes lapTime as it
                    // is. Later, gameMode 1 measures from lastCrossTime and other modes compare
                    // lapTime itself.
                    if (bestTime != 0) {
                        if (gameMode != 1) {
                            bestTime = Math.min(bestTime, lapTime);
                        } else {
                            bestTime = Math.min(bestTime, lapTime - lapCount);
                        }
                    } else {
                        bestTime = lapTime;
                    }
                    lapCount = lapTime;
                    // True only for a new best: a lower time, or the first nonzero one.
                    if (prevBest > bestTime || prevBest == 0 && bestTime != 0) {
                        if (bestTime < bestScores[nextState]) {
                            dirty2 = true;
                        }
                        // Outside gameMode 2, flag 1 is raised whenever dirty2 is true, including
                        // when an earlier crossing set it.
                        if (gameMode != 2) {
                            if (dirty2) {
                                addFlag(1);
                            }
                            // endTimes needs at least four entries.
                            for (int lane = 0; lane < 4; lane++) {
                                laneGrid[nextState][lane] = endTimes[lane];
                            }
                        } else if (bestTime < checkpointTimes2[0]) {
                            addFlag(1);
                        }
                    }
                }
                currentPage++;
                // On the first counted crossing every car from index 1 up gets acceleration
                // baseDamage. Car 0 keeps its own value.
                if (currentPage == 1) {
                    for (int k = 1; k < carCount; k++) {
                        acceleration[k] = baseDamage;
                    }
                }
                if (currentPage > 0) {
                    onEvent(6, 0, 0);
                }
                if (gameMode != 1) {
                    if (currentPage > 0) {
                        addFlag(16);
                        char[] labelText = null;
                        if (131269 >= 0) {
                            // 131269 is 0x200c5. The high 16 bits select text table 2, and the low
                            // 16 bits, 197, are taken relative to that table's start. labelText
                            // stays null when the entry falls outside the table.
                            int tableIndex = 131269 >>> 16;
                            int entryIndex = (0x200c5 & 0xffff) - Sprite.offsets[tableIndex];
                            char[][] entries = Sprite.frames[tableIndex];
                            if (entryIndex >= 0 && entryIndex < entries.length) {
                                labelText = entries[entryIndex];
                            }
                        }
                        layoutMessage(labelText, 4000,
                                new char[][]{Integer.toString(computeScoreRank() + 1).toCharArray(),
                                Integer.toString(10).toCharArray()}, 0);
                    }
                    lastId = 0;
                    // racePhase 3 stops the zone and steering block on later ticks. Movement and
                    // the lap test still run because racePhase is non-zero.
                    if (finishFlag) {
                        setGameState(12);
                        loopIndex = 3;
                    }
                }
            }
        }
    }

    private void updateSpeed() {
        int baseSpeed = this.baseSpeedValue;
        switch (getZoneType()) {
            case 0:
                baseSpeed = this.baseSpeedValue;
                break;
            case 1:
                baseSpeed = 94208;
                break;
            case 2:
                baseSpeed = 65536;
                break;
            case 3:
                baseSpeed = 139264;
                break;
            case 4:
                baseSpeed = 245760;
                break;
            default:
                break;
        }
        int dir = 0;
        boolean pressed = isAnyKeyActive(65792);
        int stateCode = 0;
        int accel = 0;
        // Braking runs when crashDetected is set or slot 65792 is held. Otherwise, acceleration
        // scales baseDamage by 4096 - 585 * driftFactor (driftFactor 2 gives 2926).
        if (!crashDetected && !pressed) {
            if (isAnyKeyActive(32772) || initialized && active) {
                active = true;
                int limit = 4096 - 585 * driftFactor;
                accel = Sprite.mulFixed(baseDamage, limit);
            }
        } else {
            // A nearly upright car (tilt within ±107) braking in racePhase 1 takes stateCode 2,
            // which zeroes the tilt below.
            if (columnOffsets[0] >= -107 && columnOffsets[0] <= 107 && loopIndex == 1) {
                stateCode = 2;
            }
            if (loopIndex != 1) {
                // Outside racePhase 1, a speed at or below 65536 is set to exactly 65536 rather
                // than lowered.
                if (distances[0] <= 65536) {
                    accel = 0;
                    distances[0] = 65536;
                } else {
                    accel = -40960;
                }
            } else {
                accel = this.hitFlash;
            }
            if (false & pressed && soundControl(101, 8, 0L) == 0L) {
                playSound(8);
            }
        }
        if (distances[0] > 122880) {
            int sideAngle;
            if (columnOffsets[0] <= 0) {
                sideAngle = -columnOffsets[0];
            } else {
                sideAngle = columnOffsets[0];
            }
            // Tilt drag applies only above speed 122880 and from band 1. Tilts 108..320 give band
            // 0, and 321..534 give band 1, so tiltDrag needs an entry for the largest band
            // reached.
            if (sideAngle > 107) {
                int band = (sideAngle - 107) / 214;
                if (band > 0) {
                    accel -= dataA[band];
                }
            }
        }
        int delta = accel * 125 / 1000;
        // When this tick's step would reach baseSpeed, the step is rebuilt from a per-surface
        // target instead of from the acceleration.
        if (distances[0] + delta >= baseSpeed) {
            int room = baseSpeed - distances[0];
            int targetSpeed = this.hitFlash;
            if (!isOnSurface()) {
                int isZone1;
                if (getZoneType() != 1) {
                    isZone1 = 0;
                } else {
                    isZone1 = 1;
                }
                if (isZone1 == 0) {
                    int isZone3;
                    if (getZoneType() == 3) {
                        isZone3 = 1;
                    } else {
                        isZone3 = 0;
                    }
                    if (isZone3 != 0) {
                        targetSpeed = -20480;
                    }
                } else {
                    targetSpeed = -40960;
                }
            } else {
                targetSpeed = -122880;
            }
            delta = targetSpeed * 125 / 1000;
            // Takes the larger of room and the target step. Below the cap room is positive, so
            // speed lands exactly on baseSpeed. Above it speed falls by at most one target step
            // per tick and stops at the cap. Example: cap 65536, speed 100000, on a surface: the
            // step is -15360, room is -34464, so speed becomes 84640.
            if (room >= delta) {
                delta = room;
            }
        }
        distances[0] += delta;
        if (distances[0] < 0) {
            distances[0] = 0;
        }
        cameraY = distances[0] * 125 / 1000;
        if (distances[0] > 0) {
            int angle;
            if (columnOffsets[0] >= 0) {
                angle = columnOffsets[0];
            } else {
                angle = -columnOffsets[0];
            }
            // Java integer division truncates toward zero, so every tilt below 321 in magnitude
            // gives band 0, not a negative band (e.g. (0 - 107) / 214 is 0), and counters[0] then
            // sets the speed needed to steer.
            int turnBand = (angle - 107) / 214;
            int leftHeld;
            if (isAnyKeyActive(131088)) {
                leftHeld = -1;
            } else {
                leftHeld = 0;
            }
            int rightHeld;
            if (!isAnyKeyActive(262208)) {
                rightHeld = 0;
            } else {
                rightHeld = 1;
            }
            // Holding both directions cancels to 0.
            dir = leftHeld + rightHeld;
            if (dir != 0) {
                // Steering needs speed of at least counters[turnBand], except when it moves the
                // tilt back toward zero. steerIdleTime resets only when steering further into the
                // current lean.
                if (turnBand >= 0 && distances[0] >= counters[turnBand] || columnOffsets[0] * dir < 0) {
                    if (dir * columnOffsets[0] > 0) {
                        leaderCar = 0;
                    }
                    if (dir < 0) {
                        columnOffsets[0] -= 307;
                    } else {
                        columnOffsets[0] += 307;
                    }
                    clampTilt(0, 107);
                    if (stateCode == 2) {
                        currentCar = 0;
                        stateCode = 0;
                    }
                }
            } else if (leaderCar > 310) {
                // no steering input: ease the tilt back towards zero
                if (columnOffsets[0] <= 0) {
                    if (columnOffsets[0] < 0) {
                        columnOffsets[0] += 614;
                        if (columnOffsets[0] > 0) {
                            columnOffsets[0] = 0;
                        }
                    }
                } else {
                    columnOffsets[0] -= 614;
                    if (columnOffsets[0] < 0) {
                        columnOffsets[0] = 0;
                    }
                }
                setInputLocked(0);
            } else {
                // Idle ticks give 0, 125, 250, all within 310, so easing starts on the fourth idle
                // tick at 614 per tick without passing zero.
                leaderCar += 125;
            }
            // distances is positive here. Example: baseSpeedValue 131072 gives a factor of 2 at
            // speed 65536 and 1 from 65537 up.
            int factor = 1 + this.baseSpeedValue / (distances[0] << 1);
            slotPositions[0][0] += Sprite.mulFixed(factor * cameraY, Sprite.sinFixed(columnOffsets[0]));
        }
        // count goes from 0 to 2 when slot 0 is within 4096 either side of slot bonus.
        if (count == 0 && slotPositions[bonus][0] - 4096 < slotPositions[0][0] && slotPositions[0][0] < slotPositions[bonus][0] + 4096) {
            count = 2;
        }
        switch (stateCode) {
            case 0:
                switch (currentCar) {
                    case 0:
                        if (carSprites[0].getIntState()[9] != -1 && carSprites[0].getIntState()[9] != -1 && carSprites[0].getIntState()[9] != -1) {
                            int speed = speedBand(columnOffsets[0]);
                            carSprites[0].playAnimation(speed, 1, 0, true);
                        }
                        break;
                    case 1:
                    case 2:
                        carSprites[0].playAnimation(-1, 0, 0, true);
                        setSpeed(0);
                        currentCar = 0;
                        break;
                    case 4:
                    case 5:
                        currentCar = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                columnOffsets[0] = 0;
                switch (currentCar) {
                    case 0:
                        carSprites[0].playAnimation(-1, 0, 0, true);
                        currentCar = 1;
                        break;
                    case 1:
                        carSprites[0].playAnimation(-1, 1, 0, false);
                        currentCar = 2;
                        break;
                    case 2:
                        if (distances[0] > 94208) {
                            setSpeed(3686);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                columnOffsets[0] = 0;
                switch (currentCar) {
                    case 0:
                        currentCar = 4;
                        break;
                    case 4:
                        carSprites[0].playAnimation(5, 1, 0, false);
                        currentCar = 5;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (carState[0] == 3 && dir != 0) {
            int sign;
            if (columnOffsets[0] <= 0) {
                sign = -1;
            } else {
                sign = 1;
            }
            // In state 3 while steering, the value is 16384 * (tilt / 1072 + sign). Tilt 2000
            // gives 32768, tilt -500 gives -16384, and a zero tilt counts as negative.
            setInputLocked(16384 * (columnOffsets[0] / 1072 + sign));
        }
        carSprites[0].updateAnimation();
    }

    protected void updateRacers() {
        if (this.carCount > 1 && this.loopIndex != 0) {
            if (this.loopIndex == 1) {
                // The full AI step runs only when the low three bits of baseWidth are zero, one
                // frame in eight. The else branch moves cars on the other frames. Every "* 125 /
                // 1000" treats a step as 125 ms, an exact eighth of the per-second value.
                if ((this.baseWidth & 7) == 0) {
                    for (int car = 1; car < this.carCount; car++) {
                        Sprite.copyXY(this.slotPositions[car], this.laneSegments[car]);
                    }

                    int firstSlot = this.findNeighborSlot(0, false, false);
                    int lastSlot = this.findNeighborSlot(this.carCount - 1, true, false);
                    int targetSpeed;
                    if (firstSlot >= 0 && lastSlot >= 0) {
                        // Values are fixed point with 4096 as one unit, so 2048000 is a spread of
                        // 500 units between the two slots found above. Below that spread, or when
                        // either slot is missing, the pace falls back to 122880 (30 units).
                        if (this.slotPositions[firstSlot][1] - this.slotPositions[lastSlot][1] >= 2048000) {
                            targetSpeed = this.baseSpeedValue;
                            if (this.carRank[0] != 0) {
                                int tierCount = mapTiles.length;
                                // Ranks are split into equal tiers, one per mapTiles row, and
                                // ranks at or past rankLimit use the last row. Example: 8 cars and
                                // 3 rows give rankLimit 6 and two ranks per row, so ranks 6 and 7
                                // use row 2. With fewer cars than rows, rankLimit is 0 and the
                                // last row is always used.
                                int rankLimit = this.carCount - this.carCount % tierCount;
                                short factor = mapTiles[mapTiles.length - 1][3];
                                if (this.carRank[0] < rankLimit) {
                                    factor = mapTiles[this.carRank[0] / (rankLimit / tierCount)][3];
                                }
                                // Column 3 scales the speed to (factor + 4) tenths: factor 6 keeps
                                // it whole, factor 2 gives 60%.
                                targetSpeed = targetSpeed * (factor + 4) / 10;
                            }
                        } else {
                            targetSpeed = 122880;
                        }
                    } else {
                        targetSpeed = 122880;
                    }

                    animTick = targetSpeed;
                    // activeCount is a pace marker that advances by an eighth of animTick each
                    // full step. State 1 cars hold their place relative to it through gapOffsets.
                    activeCount += animTick * 125 / 1000;
                    int lastIndex = this.carCount - 1;
                    // Every 20000 ms (160 steps of 125) the spread is re-rolled as 500 units plus
                    // a random part of up to 100, and every gap offset is re-chosen. lastIndex is
                    // at least 1 here because carCount > 1.
                    if (this.hitCount <= 0) {
                        this.hitCount = 20000;
                        int spread = 2048000 + Sprite.randomRange(0, 409600);
                        int gap = spread / lastIndex;
                        animPhase = spread;

                        // Cars 1 to 3 are spaced by slot number and the rest by their carRank, so
                        // gapOffsets needs at least four entries even with fewer cars. Jitter is
                        // drawn in whole units (two gaps shifted down 12) and shifted back up.
                        // Example: spread 2048000 with 8 cars gives gap 292571 and jitter of up to
                        // 142 units.
                        for (int car = 1; car < 4; car++) {
                            int offset = (lastIndex - car) * gap + (Sprite.randomRange(0, gap << 1 >> 12) << 12);
                            gapOffsets[car] = offset;
                        }

                        for (int car = 4; car < this.carCount; car++) {
                            int jitter = Sprite.randomRange(0, gap << 1 >> 12) << 12;
                            gapOffsets[car] = (lastIndex - this.carRank[car]) * gap + jitter;
                        }
                    } else {
                        this.hitCount -= 125;
                    }

                    if (this.carRank[0] > 0) {
                        this.behindIndex = this.findNeighborSlot(this.carRank[0] - 1, true, false);
                    }

                    if (this.carRank[0] < this.carCount - 1) {
                        this.lastId = this.bonus;
                        this.bonus = this.findNeighborSlot(this.carRank[0] + 1, true, false);
                    } else {
                        this.bonus = -1;
                    }

                    if (this.lastId != this.bonus) {
                        this.count = 4;
                    }

                    int car = 1;
                    this.ramCounter = 0;

                    for (; car < this.carCount; car++) {
                        switch (this.carState[car]) {
                        case 1: {
                            int accel = 0;
                            // The car found for rank carRank[0] - 1 ignores the pace marker and
                            // runs at aiSpeedFactor percent of the player's speed, which
                            // setGameState(2) sets to 90.
                            if (car != this.behindIndex) {
                                int position = this.slotPositions[car][1];
                                int target = activeCount + gapOffsets[car];
                                // A car within 10 units (40960) of its target cruises at animTick.
                                // Farther ahead it drops to 80% of animTick, and farther behind it
                                // accelerates.
                                boolean inRange = target - 40960 <= position && position <= target + 40960;
                                if (!inRange) {
                                    if (this.slotPositions[car][1] >= activeCount + gapOffsets[car]) {
                                        if (this.slotPositions[car][1] > activeCount + gapOffsets[car]) {
                                            this.distances[car] = 80 * animTick / 100;
                                            accel = 0;
                                        }
                                    } else {
                                        // Each level from levelForScore removes 585/4096 of the
                                        // acceleration. At level 7 only 4096 - 4095 = 1 is left,
                                        // and higher levels turn it negative.
                                        int scale = 4096 - 585 * levelForScore(this.distances[car]);
                                        accel = Sprite.mulFixed(this.acceleration[car], scale);
                                    }
                                } else {
                                    accel = 0;
                                    this.distances[car] = animTick;
                                }
                            } else {
                                this.distances[car] = this.aiSpeedFactor * this.distances[0] / 100;
                            }

                            this.distances[car] += accel * 125 / 1000;
                            if (this.distances[car] > this.anglesCache[car]) {
                                this.distances[car] = this.anglesCache[car];
                            }

                            int step = this.distances[car] * 125 / 1000;
                            this.slotPositions[car][1] += step;
                            // Hand-over bands relative to the player, in units: a car up to 54
                            // ahead moves to state 2, and one between 5 and 20 behind moves to
                            // state 3. setGameState(9) applies the same bands.
                            if (this.slotPositions[car][1] - this.slotPositions[0][1] < 221184 && this.slotPositions[car][1] > this.slotPositions[0][1]) {
                                this.setEntityState(2, car);
                            }

                            if (this.slotPositions[0][1] - this.slotPositions[car][1] < 81920 && this.slotPositions[car][1] < this.slotPositions[0][1] - 20480) {
                                this.setEntityState(3, car);
                            }
                            break;
                        }
                        case 2: {
                            int position = this.slotPositions[car][1];
                            int[] zone = new int[5];
                            int slotIndex = this.getSlotIndex();
                            int ahead = position - this.getFirstRow()[1];
                            int start = slotIndex - this.tickCount;
                            int ring = this.ringIndex;
                            if (ahead >= start) {
                                int remaining;
                                byte segment;
                                // walk the ring of track segments until the distance is used up
                                for (remaining = ahead - start; remaining > 0; remaining -= this.segmentLengths[segment]) {
                                    ring++;
                                    if (ring == this.ringBuffer.length) {
                                        ring = 0;
                                    }

                                    segment = this.ringBuffer[ring];
                                }

                                zone[0] = -remaining;
                            } else {
                                zone[0] = start - ahead;
                            }

                            byte current = this.ringBuffer[ring];
                            zone[1] = this.zoneCategory(current);
                            zone[2] = this.zoneRank(current);
                            ring++;
                            if (ring == this.ringBuffer.length) {
                                ring = 0;
                            }

                            byte next = this.ringBuffer[ring];
                            zone[3] = this.zoneCategory(next);
                            zone[4] = this.zoneRank(next);
                            int currentCategory = zone[1];
                            int nextCategory = zone[3];
                            int distanceToZone = zone[0];
                            int currentRank = zone[2];
                            this.ramCounter++;
                            int accel;
                            // Only the first four cars handled in state 2 during this step
                            // accelerate normally. Any further ones brake at -8192.
                            if (this.ramCounter < 5) {
                                int scale = 4096 - 585 * levelForScore(this.distances[car]);
                                accel = Sprite.mulFixed(this.acceleration[car], scale);
                            } else {
                                accel = -8192;
                            }

                            int change = accel * 125 / 1000;
                            this.distances[car] += change;
                            if (this.distances[car] > this.anglesCache[car]) {
                                this.distances[car] = this.anglesCache[car];
                            }

                            // State 2 speed never falls below 5 units (20480).
                            if (this.distances[car] < 20480) {
                                this.distances[car] = 20480;
                            }

                            int step = this.distances[car] * 125 / 1000;
                            // The repeated tests reduce to this: both segments have a category and
                            // the zone is within 54 units. A car then faster than anglesCache / 6
                            // times the rank loses twice this step's change, so its net change is
                            // the negative of it.
                            if (currentCategory != -1 && currentCategory != -1 && nextCategory != -1 && nextCategory != -1
                                    && (nextCategory == -1 || nextCategory == -1 || distanceToZone <= 221184)) {
                                if (this.anglesCache[car] / 6 * currentRank < this.distances[car]) {
                                    this.distances[car] -= change << 1;
                                }

                                this.slotPositions[car][1] += this.distances[car] * 125 / 1000;
                            } else {
                                this.slotPositions[car][1] += step;
                                // Outside such a zone, x is kept one unit inside plus or minus
                                // halfWidth.
                                if (this.slotPositions[car][0] <= this.halfWidth - 4096) {
                                    if (this.slotPositions[car][0] < -this.halfWidth + 4096) {
                                        this.slotPositions[car][0] = -this.halfWidth + 4096;
                                    }
                                } else {
                                    this.slotPositions[car][0] = this.halfWidth - 4096;
                                }
                            }

                            if (currentCategory != -1 && currentCategory != -1) {
                                // Even categories steer by +307 per step and odd ones by -307,
                                // since 307125 / 1000 truncates to 307. Without a category, the
                                // tilt relaxes toward 0 by the same 307 and stops at 0.
                                int steer = (currentCategory % 2 * -2 + 1) * 307125 / 1000;
                                this.columnOffsets[car] += steer;
                                this.clampTilt(car, 107);
                            } else if (this.columnOffsets[car] <= 0) {
                                if (this.columnOffsets[car] < 0) {
                                    this.columnOffsets[car] += 307;
                                    if (this.columnOffsets[car] > 0) {
                                        this.columnOffsets[car] = 0;
                                    }
                                }
                            } else {
                                this.columnOffsets[car] -= 307;
                                if (this.columnOffsets[car] < 0) {
                                    this.columnOffsets[car] = 0;
                                }
                            }

                            if (this.slotPositions[car][1] - this.slotPositions[0][1] >= 221184) {
                                this.setEntityState(1, car);
                            }

                            if (this.slotPositions[car][1] < this.slotPositions[0][1] - 20480) {
                                // Losing the car held in lastId sets count to 5. A change of that
                                // car sets count to 4 above.
                                if (car == this.lastId) {
                                    this.count = 5;
                                }

                                this.setEntityState(3, car);
                            }

                            this.carSprites[car].playAnimation(speedBand(this.columnOffsets[car]), 1, 0, true);
                            break;
                        }
                        case 3: {
                            int step = this.distances[car] * 125 / 1000;
                            this.slotPositions[car][1] += step;
                            if (this.slotPositions[car][1] >= this.slotPositions[0][1] - 20480) {
                                int laneX;
                                if (this.distances[0] > 0) {
                                    // The guard on distances[0] > 0 avoids dividing by zero. The
                                    // look-ahead grows as the player slows, and laneX projects the
                                    // player's x ahead along the sine of columnOffsets[0].
                                    int lookAhead = 1 + this.baseSpeedValue / (this.distances[0] << 1);
                                    laneX = this.slotPositions[0][0] + Sprite.mulFixed(lookAhead * this.cameraY, Sprite.sinFixed(this.columnOffsets[0]));
                                } else {
                                    laneX = this.slotPositions[0][0];
                                }

                                // The rejoining car is placed 8 units (32768) from laneX toward x
                                // = 0.
                                if (laneX > 0) {
                                    this.slotPositions[car][0] = laneX - 32768;
                                } else {
                                    this.slotPositions[car][0] = laneX + 32768;
                                }

                                this.setEntityState(2, car);
                            }

                            if (this.slotPositions[0][1] - this.slotPositions[car][1] > 81920) {
                                this.setEntityState(1, car);
                            }
                            break;
                        }
                        default:
                            break;
                        }
                    }

                    for (int index = 1; index < this.carCount; index++) {
                        this.carSprites[index].updateAnimation();
                    }
                } else {
                    for (int car = 1; car < this.carCount; car++) {
                        this.distances[car] += this.acceleration[car] * 125 / 1000;
                        int[] position = this.slotPositions[car];
                        // Mask 0x1e holds bits 1 to 4, so only cars in states 1 to 4 move between
                        // full steps. Each one's position before the move is saved in
                        // laneSegments, and syncPoint receives that copy at the next full step.
                        if ((1 << this.carState[car] & 0x1e) != 0) {
                            this.laneSegments[car][0] = position[0];
                            this.laneSegments[car][1] = position[1];
                            // distances << 9 >> 12 equals distances / 8, the same 125 ms step the
                            // full update uses.
                            position[1] = (this.distances[car] << 9 >> 12) + position[1];
                        }
                    }
                }
            } else {
                // In modes other than 0 and 1, cars gain 10 units when ahead of the player and
                // lose 25 when level or behind. Speed is floored at 16 units before it is capped
                // at anglesCache, so the cap wins if it is lower.
                for (int car = 1; car < this.carCount; car++) {
                    int accel;
                    if (this.slotPositions[car][1] > this.slotPositions[0][1]) {
                        accel = 40960;
                    } else {
                        accel = -102400;
                    }

                    int change = accel * 125 / 1000;
                    this.distances[car] += change;
                    if (this.distances[car] < 65536) {
                        this.distances[car] = 65536;
                    }

                    if (this.distances[car] > this.anglesCache[car]) {
                        this.distances[car] = this.anglesCache[car];
                    }

                    this.clampTilt(car, 107);
                    int step = this.distances[car] * 125 / 1000;
                    this.slotPositions[car][1] += step;
                    if (this.slotPositions[car][1] >= this.slotPositions[0][1]) {
                        int direction = this.checkpointCount[this.getByteValue()];
                        int animation;
                        // The animation follows the sign of checkpointCount at getByteValue():
                        // zero gives 1, positive gives 4 and negative gives 3.
                        if (direction >= 0) {
                            if (direction <= 0) {
                                animation = 1;
                            } else {
                                animation = 4;
                            }
                        } else {
                            animation = 3;
                        }

                        this.carSprites[car].playAnimation(animation, 1, 0, true);
                        this.carSprites[car].updateAnimation();
                    }
                }
            }
        }
    }

    /**
     * Stage 2 sets up a race, 3 to 8 run the countdown, 9 starts racing only when it comes from 8,
     * 10 shows the finishing place and 12 shows a ranked time. Any other stage only records the
     * new value.
     */
    protected void setGameState(int newStage) {
        int previousStage = this.stage;
        this.stage = newStage;
        int currentStage = this.stage;
        switch (currentStage) {
        case 2: {
            if (this.gameMode != 1) {
                this.carRank[0] = 0;
            } else {
                this.carRank[0] = (short) comboCount;
            }

            Sprite sprite = this.carSprites[0];
            // getBounds writes into cameraPos, so its old contents are replaced here and entry 2
            // is read next.
            int[] bounds = this.cameraPos;
            if (sprite.getSecondary() != null) {
                sprite.getSecondary().getFrameBounds(0, bounds);
            } else {
                sprite.getPrimary().getFrameBounds(0, bounds);
            }

            int height = this.cameraPos[2];
            int scale = gravity;
            int center = viewSize >> 1;
            int base = toScreenX(center, scale);
            // speedTarget is 90% of the on-screen size, at the view centre, of bounds entry 2.
            this.speedTarget = 9 * (toScreenX(center + height, scale) - base) / 10;
            this.speedFinal = this.speedTarget;
            this.initView();
            short[] speedSteps = {0, 2, 4, 5, 6};
            this.hitCount = 20000;
            animPhase = 2048000;
            this.aiSpeedFactor = 90 + speedSteps[0];

            // Slots must be placed before slotPositions is read below for the pace marker.
            for (int car = 1; car < this.carCount; car++) {
                this.setEntityState(0, car);
            }

            if (this.carCount > 1) {
                // The pace marker starts at the second-to-last car, and its speed of 75 units is
                // shared over the AI cars: 5 AI cars give 15 units (61440). The guard keeps
                // carCount - 1 from being zero.
                activeCount = this.slotPositions[this.carCount - 2][1];
                animTick = 307200 / (this.carCount - 1);
            }

            this.setState(0);
            this.lineCount = 0;
            this.delayTicks = -1;
            // Mode 2 seeds carRanks from checkpointTimes2 and the current laneRecords row, and
            // mode 1 zeroes them. Other modes keep the previous values.
            if (this.gameMode != 1) {
                if (this.gameMode == 2) {
                    int node = 1;
                    this.carRanks[0] = checkpointTimes2[0];
                    for (; node < this.nodeCount; node++) {
                        this.carRanks[node] = this.laneGrid[this.nextState][node];
                    }
                }
            } else {
                for (int node = 0; node < this.nodeCount; node++) {
                    this.carRanks[node] = 0;
                }
            }

            this.ringIndex = 0;
            // trackOrigin starts gravity behind the player, which is 5 units with the default
            // 20480.
            this.tickCount = -gravity + this.slotPositions[0][1];
            cameraY2 = this.tickCount;
            this.nearestCar = 0 << 12;
            this.drift = 0 << 12;
            this.frameLimit = -1;
            this.currentPage = -1;
            resetFlags();
            angleScale = 40960;
            // One 125 ms update runs before the countdown starts.
            this.update(125);
            this.messageLineIndex = 0;
            this.messageLines = null;
            this.menuCount = -2;
            this.menuTop = 0;
            this.loadTotal = 0;
            this.lapCount = 0;
            this.keyDown = 600000;
            this.finishFlag = false;
            if (this.gameMode == 2) {
                this.bestTime = currentScore;
                this.lastTarget = this.bestTime;
            } else {
                this.bestTime = 0;
                this.lastTarget = 0;
            }

            this.titleLabel = null;
            this.subtitleText = this.resumeText;
            this.keyRepeat = -1;
            this.lineSpacing = 1200;
            this.scrollLine = 1000;
            return;
        }
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            // countdownValue runs from -2 at stage 3 to 3 at stage 8. The sound plays for every
            // value except 0, which comes at stage 5. Each stage adds 1200 ms to countdownTime.
            if ((this.keyRepeat = currentStage - 5) != 0) {
                stopSound(4);
                this.playSound(4);
            }

            this.lineSpacing += 1200;
            return;
        case 9:
            // Stage 9 is ignored unless it follows stage 8. It then puts each AI car into state 2,
            // 3 or 1 using the same bands updateRacers applies in state 1.
            if (previousStage == 8) {
                this.keyRepeat = 0;
                this.lineSpacing += 1700;
                this.playSound(3);
                this.dirty2 = false;
                this.setState(2);

                for (int car = 1; car < this.carCount; car++) {
                    if (this.slotPositions[car][1] - this.slotPositions[0][1] < 221184 && this.slotPositions[car][1] > this.slotPositions[0][1]) {
                        this.setEntityState(2, car);
                    } else if (this.slotPositions[0][1] - this.slotPositions[car][1] < 81920 && this.slotPositions[car][1] < this.slotPositions[0][1] - 20480) {
                        this.setEntityState(3, car);
                    } else {
                        this.setEntityState(1, car);
                    }
                }

                this.scrollLine = 1000;
                return;
            }
            break;
        case 10: {
            if (this.gameMode == 2) {
                this.lastTarget = this.bestTime;
                // Mode 2 keeps the old bestTime as lastTarget and sets the new one 1000 below
                // checkpointTimes2[0].
                this.bestTime = checkpointTimes2[0] - 1000;
            }

            this.prepareResults();
            stopSound(5);
            // carRank is zero-based, so 3 or more means fourth place or worse.
            if (this.carRank[0] >= 3) {
                this.playSound(1);
            } else {
                this.playSound(2);
            }

            int unlocked;
            if (!this.hasAnySlotIn(16416)) {
                unlocked = 0;
            } else {
                unlocked = 1;
            }

            this.menuIndex = unlocked;
            this.messageLines = new char[2][];
            char[][] lines = this.messageLines;
            int titleId;
            if (this.carRank[0] > 2) {
                titleId = 126;
            } else {
                titleId = 125;
            }

            // text ids: table in the high 16 bits, entry in the low 16 bits
            char[] title = null;
            if (titleId >= 0) {
                int table = titleId >>> 16;
                // An entry outside the table leaves the text null. All ids used here are below
                // 65536, so they all read table 0.
                int entry = (titleId & 0xffff) - Sprite.offsets[table];
                char[][] entries = Sprite.frames[table];
                if (entry >= 0 && entry < entries.length) {
                    title = entries[entry];
                }
            }

            lines[0] = title;
            char[][] resultLines = this.messageLines;
            short place = this.carRank[0];
            char[] placeText;
            switch (place) {
            case 0:
                placeText = null;
                if (127 >= 0) {
                    int table = 127 >>> 16;
                    int entry = (0x7f & 0xffff) - Sprite.offsets[table];
                    char[][] entries = Sprite.frames[table];
                    if (entry >= 0 && entry < entries.length) {
                        placeText = entries[entry];
                    }
                }
                break;
            case 1:
                placeText = null;
                if (128 >= 0) {
                    int table = 128 >>> 16;
                    int entry = (0x80 & 0xffff) - Sprite.offsets[table];
                    char[][] entries = Sprite.frames[table];
                    if (entry >= 0 && entry < entries.length) {
                        placeText = entries[entry];
                    }
                }
                break;
            case 2:
                placeText = null;
                if (129 >= 0) {
                    int table = 129 >>> 16;
                    int entry = (0x81 & 0xffff) - Sprite.offsets[table];
                    char[][] entries = Sprite.frames[table];
                    if (entry >= 0 && entry < entries.length) {
                        placeText = entries[entry];
                    }
                }
                break;
            default: {
                // Places past third print as place + 1 followed by text 130; rank 4 gives "5" plus
                // that suffix. Text 130 must resolve, because suffix.length is read without a null
                // check.
                char[] number = new StringBuffer().append("").append(place + 1).toString().toCharArray();
                char[] suffix = null;
                if (130 >= 0) {
                    int table = 130 >>> 16;
                    int entry = (0x82 & 0xffff) - Sprite.offsets[table];
                    char[][] entries = Sprite.frames[table];
                    if (entry >= 0 && entry < entries.length) {
                        suffix = entries[entry];
                    }
                }

                placeText = new char[number.length + suffix.length];
                System.arraycopy(number, 0, placeText, 0, number.length);
                System.arraycopy(suffix, 0, placeText, number.length, suffix.length);
                break;
            }
            }

            resultLines[1] = placeText;
            this.messageLineIndex = 7000;
            break;
        }
        case 12: {
            char[] heading = null;
            this.prepareResults();
            StringBuffer buffer = new StringBuffer();
            if (132 >= 0) {
                int table = 132 >>> 16;
                int entry = (0x84 & 0xffff) - Sprite.offsets[table];
                char[][] entries = Sprite.frames[table];
                if (entry >= 0 && entry < entries.length) {
                    heading = entries[entry];
                }
            }

            // heading must resolve, because new String on a null array throws. Rank 0 shows
            // "1/10", followed by the time since checkpointTimes2[0].
            this.layoutMessage(buffer.append(new String(heading)).append("\n").append(this.computeScoreRank() + 1).append("/").append(10)
                    .append("\n").append(new String(this.formatTime(currentScore - checkpointTimes2[0], this.label, true))).toString().toCharArray(),
                    7000, null, 0);
            return;
        }
        default:
            break;
        }
    }

	// Runs queued loading commands for up to 100 ms per call, then updates the current screen state.
	private synchronized void tick(int elapsed) {
		// The delta is the gap between the two previous calls, not the time since the last one.
		// The first two calls have a zero timestamp and use 125 ms.
		long frameTime = pauseTime - startTime;
		if (startTime == 0L || pauseTime == 0L) {
			frameTime = 125;
		}
		int delta = (int) frameTime;
		difficulty += delta;
		startTime = pauseTime;
		pauseTime = System.currentTimeMillis();
		try {
			if (queueCount > 0) {
				long startMillis = System.currentTimeMillis();
				// The time check follows the command, so every call runs at least one command even
				// when that command alone takes longer than 100 ms.
				do {
					int command = commandQueue[queueHead];
					switch (command) {
						case 0: {
							String path = "/text_.utf8";
							Sprite.initLanguage();
							if (Sprite.languageCodes != null) {
								int langIndex;
								if (Sprite.currentIndex != -1) {
									langIndex = Sprite.currentIndex;
								} else {
									langIndex = 0;
								}
								StringBuffer buffer = new StringBuffer("/text_.utf8");
								// 46 is the '.' character.
								int dotIndex = "/text_.utf8".lastIndexOf(46);
								char[] lang;
								if (Sprite.languageCodes != null) {
									lang = new char[2];
									// languageCodes holds two chars per language, so index 2 reads
									// entries 4 and 5. The pair goes in before the dot, turning
									// "/text_.utf8" into "/text_xx.utf8" for a code xx.
									lang[0] = Sprite.languageCodes[langIndex << 1];
									lang[1] = Sprite.languageCodes[(langIndex << 1) + 1];
								} else {
									lang = null;
								}
								path = buffer.insert(dotIndex, lang).toString();
							}
							char[][] texts = Sprite.loadStringTable(path, 0);
							// textPages is created on first use with pageStarts.length - 1 slots.
							// Commands 0, 4 and 5 fill pages 0, 1 and 2.
							if (Sprite.frames == null) {
								int count;
								if (Sprite.offsets != null) {
									count = Sprite.offsets.length - 1;
								} else {
									count = 0;
								}
								Sprite.frames = new char[count][][];
							}
							Sprite.frames[0] = texts;
							break;
						}
						case 1: {
							demoModeProperty = ((MIDlet) GameMidlet.instance).getAppProperty("UNITYDEMOMODE");
							long seed = System.currentTimeMillis();
							if (Sprite.random == null) {
								Sprite.random = new Random(0L);
							}
							Sprite.random.setSeed(seed);
							this.currentScreen = new Sprite(false);
							viewY = -1;
							trackProfile = new short[40];
							yesText = new char[0];
							setFlag(17, false);
							addMessage("#1983");
							Sprite.currentIndex = -1;
							backgroundSprite = new Sprite(72, false);
							this.font = backgroundSprite;
							overlaySprite = new Sprite(41, false);
							Sprite fnt = this.font;
							smallFont = this.font;
							activeFont = smallFont;
							this.iconSprite = this.font;
							checkpoint = this.iconSprite.getFirstValue() + 6;
							break;
						}
						case 2:
						case 4:
							// Commands 2 and 4 share this branch: 4 loads text page 1 and releases
							// the cache, while 2 only loads the splash image.
							if (command != 2) {
								String path = "/text_.utf8";
								if (Sprite.languageCodes != null) {
									int index;
									if (Sprite.currentIndex == -1) {
										index = 0;
									} else {
										index = Sprite.currentIndex;
									}
									StringBuffer buffer = new StringBuffer("/text_.utf8");
									int dotIndex = "/text_.utf8".lastIndexOf(46);
									char[] lang;
									if (Sprite.languageCodes != null) {
										lang = new char[2];
										lang[0] = Sprite.languageCodes[index << 1];
										lang[1] = Sprite.languageCodes[(index << 1) + 1];
									} else {
										lang = null;
									}
									path = buffer.insert(dotIndex, lang).toString();
								}
								char[][] texts = Sprite.loadStringTable(path, 1);
								if (Sprite.frames == null) {
									int count;
									if (Sprite.offsets != null) {
										count = Sprite.offsets.length - 1;
									} else {
										count = 0;
									}
									Sprite.frames = new char[count][][];
								}
								Sprite.frames[1] = texts;
								Sprite.clearSpriteCache();
								break;
							}
							backgroundImage = Sprite.loadImage("/splash.png");
							break;
						case 3: {
							int idx = 0;
							audioClips = new AudioClip[6];
							clipVolumes = new int[6];
							clipLoops = new int[6];
							for (; idx < 6; idx++) {
								clipVolumes[idx] = 5;
								clipLoops[idx] = 1;
							}
							String[] names = new String[14];
							names[0] = "/menu.mid";
							names[1] = "audio/midi";
							names[2] = "/lose.mid";
							names[3] = "audio/midi";
							names[4] = "/win.mid";
							names[5] = "audio/midi";
							names[6] = "/beep_high.mid";
							names[7] = "audio/midi";
							names[8] = "/beep_low.mid";
							names[9] = "audio/midi";
							names[10] = "/tune1.mid";
							names[11] = "audio/midi";
							names[12] = "";
							int pairIndex = 0;
							names[13] = "";
							for (; pairIndex < 12; pairIndex += 2) {
								// Entries come in (path, MIME type) pairs. Only the paths are
								// read, and pairIndex / 2 is the clip slot, so six paths fill six
								// clips. Slots for which hasSound reports true are skipped.
								if (names[pairIndex] != "" && !hasSound(pairIndex / 2)) {
									byte[] data = Sprite.readAllBytes(names[pairIndex]);
									int clipIndex = pairIndex / 2;
									try {
										// A clip that fails to build leaves its slot null, and
										// loading continues with the next one.
										audioClips[clipIndex] = new AudioClip(1, data, 0, data.length);
									} catch (IllegalArgumentException | NullPointerException
											| ArrayIndexOutOfBoundsException ex) {
									}
								}
							}
							break;
						}
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
						case 25:
						case 26:
						case 27:
						case 28:
						case 29:
						case 35:
							switch (command) {
								case 5: {
									Sprite.imageCache = null;
									System.gc();
									String path = "/text_.utf8";
									if (Sprite.languageCodes != null) {
										int index;
										if (Sprite.currentIndex == -1) {
											index = 0;
										} else {
											index = Sprite.currentIndex;
										}
										StringBuffer buffer = new StringBuffer("/text_.utf8");
										int dotIndex = "/text_.utf8".lastIndexOf(46);
										char[] lang;
										if (Sprite.languageCodes != null) {
											lang = new char[2];
											lang[0] = Sprite.languageCodes[index << 1];
											lang[1] = Sprite.languageCodes[(index << 1) + 1];
										} else {
											lang = null;
										}
										path = buffer.insert(dotIndex, lang).toString();
									}
									char[][] texts = Sprite.loadStringTable(path, 2);
									if (Sprite.frames == null) {
										int count;
										if (Sprite.offsets != null) {
											count = Sprite.offsets.length - 1;
										} else {
											count = 0;
										}
										Sprite.frames = new char[count][][];
									}
									Sprite.frames[2] = texts;
									break;
								}
								case 6: {
									int count;
									if (gameMode != 1) {
										count = 1;
									} else {
										count = 10;
									}
									// Mode 1 races ten cars; every other mode races one.
									carCount = count;
									carState = new int[carCount];
									slotPositions = new int[carCount][2];
									laneSegments = new int[carCount][2];
									columnOffsets = new int[carCount];
									distances = new int[carCount];
									acceleration = new int[carCount];
									anglesCache = new int[carCount];
									carRank = new short[carCount];
									gapOffsets = new int[carCount];
									int slot = 0;
									bulletX = new int[18];
									// Moves baseOrder[comboCount] to the front and shifts the
									// entries before it down one place. comboCount 3 gives b3, b0,
									// b1, b2, b4 ... b17. comboCount must lie in 0..17, and
									// baseOrder must hold at least 18 entries.
									for (; slot < 18; slot++) {
										if (slot != comboCount) {
											if (slot < comboCount) {
												bulletX[slot + 1] = lookupTable[slot];
											} else {
												bulletX[slot] = lookupTable[slot];
											}
										} else {
											bulletX[0] = lookupTable[comboCount];
										}
									}
									loadRiderSprites(command);
									break;
								}
								case 7:
								case 8:
								case 9:
								case 10:
								case 11:
								case 12:
								case 13:
								case 14:
								case 15:
								case 16:
								case 17:
								case 18:
									loadRiderSprites(command);
									break;
								case 19: {
									initView();
									// capacity restarts at 0 here and command 20 adds every
									// segment length to it, so 19 has to run before each 20.
									this.capacity = 0;
									int idx = 0;
									eventQueue = new int[200];
									Sprite.vecPool = new int[15][];
									for (; idx < Sprite.vecPool.length; idx++) {
										Sprite.vecPool[idx] = new int[3];
									}
									short[] weights = new short[60];
									Sprite.stackTop = Sprite.vecPool.length - 1;
									weights[0] = 4;
									weights[1] = 4;
									weights[2] = 4;
									weights[3] = 4;
									weights[4] = 4;
									weights[5] = 4;
									weights[6] = 4;
									weights[7] = 4;
									weights[8] = 4;
									weights[9] = 4;
									weights[10] = 4;
									weights[11] = 4;
									weights[12] = 4;
									weights[13] = 4;
									weights[14] = 4;
									weights[15] = 4;
									weights[16] = 4;
									weights[17] = 4;
									weights[18] = 4;
									weights[19] = 4;
									weights[20] = 4;
									weights[21] = 4;
									weights[22] = 4;
									weights[23] = 4;
									weights[24] = 4;
									weights[25] = 4;
									weights[26] = 4;
									weights[27] = 4;
									weights[28] = 4;
									weights[29] = 4;
									weights[30] = 4;
									weights[31] = 4;
									weights[32] = 4;
									weights[33] = 4;
									weights[34] = 4;
									weights[35] = 4;
									weights[36] = 4;
									weights[37] = 4;
									weights[38] = 4;
									weights[39] = 4;
									weights[40] = 4;
									weights[41] = 4;
									weights[42] = 4;
									weights[43] = 4;
									weights[44] = 4;
									weights[45] = 4;
									weights[46] = 4;
									weights[47] = 4;
									weights[48] = 4;
									weights[49] = 4;
									weights[50] = 4;
									weights[51] = 4;
									weights[52] = 4;
									weights[53] = 4;
									weights[54] = 4;
									weights[55] = 4;
									weights[56] = 4;
									weights[57] = 4;
									weights[58] = 4;
									weights[59] = 4;
									int total = 0;
									for (int w = 0; w < weights.length; w++) {
										total += weights[w];
									}
									int pos = 0;
									// 60 weights of 4 total 240. gearRatios gets min(240,
									// viewSize) entries, with a 4 at every fourth index and 0
									// between.
									int min = Math.min(total, viewSize);
									gearRatios = new short[min];
									int si = 0;
									for (; si < weights.length && pos < min; pos += weights[si], si++) {
										gearRatios[pos] = weights[si];
									}
									int lastNonZero = 0;
									int gi = 0;
									gearStarts = new short[gearRatios.length];
									gearLimits = new short[gearRatios.length];
									gearEnds = new short[gearRatios.length];
									// For each index, gearStarts holds the last nonzero index at
									// or before it, and gearLimits the next nonzero index after
									// it, or the length. With the spacing above, index 6 gets 4
									// and 8.
									for (; gi < gearRatios.length; gi++) {
										if (gearRatios[gi] != 0) {
											lastNonZero = gi;
										}
										int end;
										for (end = gi + 1; end < gearRatios.length && gearRatios[end] == 0; end++) {
										}
										gearStarts[gi] = (short) lastNonZero;
										gearLimits[gi] = (short) end;
									}
									// Each index is passed to Sprite.lerp over the range
									// 0..4096 together with its span bounds.
									for (int end = 0; end < gearRatios.length; end++) {
										gearEnds[end] = (short) Sprite.lerp(0, 4096, gearStarts[end], end,
												gearLimits[end]);
									}
									break;
								}
								case 20: {
									short trackId = glyphTableC[this.nextState];
									read: {
										Exception failure;
										DataInputStream stream;
										try {
											String trackFile;
											// Only ids 2, 4, 7 and 9 have a track file; any other
											// id leaves trackFile null.
											if (trackId != 2) {
												if (trackId != 4) {
													if (trackId != 7) {
														if (trackId != 9) {
															trackFile = null;
														} else {
															trackFile = "/track9.bin";
														}
													} else {
														trackFile = "/track7.bin";
													}
												} else {
													trackFile = "/track4.bin";
												}
											} else {
												trackFile = "/track2.bin";
											}
											stream = Sprite.openPackedStream(trackFile);
										} catch (Exception ex) {
											failure = ex;
											break read;
										}
										try {
											int idx = 0;
											// The file opens with the ring order: a count byte,
											// then that many segment ids.
											int orderCount = stream.readUnsignedByte();
											ringBuffer = new byte[orderCount];
											for (; idx < orderCount; idx++) {
												ringBuffer[idx] = stream.readByte();
											}
											int cnt = 0;
											// firstEvent and ammo are indexed by segment id. They
											// hold the first and the last sorted record on that
											// segment, or -1 where there is none.
											firstEvent = new short[orderCount + 1];
											ammo = new short[orderCount + 1];
											for (; cnt < orderCount + 1; cnt++) {
												firstEvent[cnt] = -1;
												ammo[cnt] = -1;
											}
											// A length-prefixed header block is read and not kept.
											int headerLength = stream.readUnsignedByte();
											byte[] headerBytes = new byte[headerLength];
											for (int j = 0; j < headerLength; j++) {
												headerBytes[j] = stream.readByte();
											}
											int segmentCount = stream.readUnsignedByte();
											segmentLengths = new int[segmentCount];
											checkpointCount = new int[segmentCount];
											flagMasks = new byte[segmentCount];
											// Each segment takes 8 bytes: an unread byte, a flag
											// byte, a curve short, an unread short and a length
											// short.
											for (int j = 0; j < segmentCount; j++) {
												stream.readUnsignedByte();
												flagMasks[j] = (byte) stream.readUnsignedByte();
												short curve = stream.readShort();
												stream.readShort();
												// Length and curve are both shifted left 13 bits.
												// The speed is half the shifted curve, so curve 4
												// gives 32768 * 50 / 100 = 16384. Curved segments
												// are capped at maxLengthFor of that speed.
												int len = stream.readShort() << 13;
												segmentLengths[j] = len;
												checkpointCount[j] = (curve << 13) * 50 / 100;
												if (curve != 0) {
													int cap = Sprite.mulFixed(Math.abs(checkpointCount[j]), 19301);
													if (segmentLengths[j] > cap) {
														segmentLengths[j] = cap;
													}
												}
											}
											short objectCount = stream.readShort();
											// Objects take 5 bytes in the file and 7 ints in
											// memory: type, side, position, segment, link,
											// original index, and a seventh slot not set here.
											int[] rec = new int[objectCount * 7];
											for (int j = 0; j < objectCount * 7; j += 7) {
												int objectType = stream.readUnsignedByte();
												byte objectSide = stream.readByte();
												int objectSegment = stream.readUnsignedByte();
												short objectPos = stream.readShort();
												// An object on a segment beyond the table is moved
												// to the start of the last segment.
												if (objectSegment >= segmentCount) {
													objectSegment = segmentCount - 1;
													objectPos = 0;
												}
												rec[j] = objectType;
												rec[j + 1] = objectSide;
												rec[j + 2] = objectPos;
												rec[j + 3] = objectSegment;
											}
											// Twelve records follow the file's objects: ten grid
											// rows, then a type 97 marker and a type 89 marker.
											int total = objectCount + 12;
											int[] recs2 = new int[total * 7];
											System.arraycopy(rec, 0, recs2, 0, objectCount * 7);
											System.gc();
											for (int p = 0; p < total; p++) {
												// Links start at -1. Slot 5 keeps the index from
												// before sorting, which the link remap after the
												// sort relies on.
												recs2[p * 7 + 4] = -1;
												recs2[p * 7 + 5] = p;
											}
											int p = 22;
											eventOffsets = new int[total];
											eventTypes = new byte[total];
											delays = new int[total];
											for (; p < 99; p++) {
												// Taken with the check below, this marks
												// disabledFlags[p] exactly when lookupSlot(p) is
												// positive, whether or not hit + 22 equals p.
												// disabledFlags must already hold at least 99
												// entries.
												int hit = Sprite.getSpriteSize(p);
												int hitSlot;
												if (hit > 0 && hit + 22 != p) {
													hitSlot = hit + 22;
												} else {
													hitSlot = -1;
												}
												if (hitSlot < 0) {
													int hit2 = Sprite.getSpriteSize(p);
													int hitSlot2;
													if (hit2 > 0 && hit2 + 22 == p) {
														hitSlot2 = p;
													} else {
														hitSlot2 = -1;
													}
													if (hitSlot2 < 0) {
														continue;
													}
												}
												disabledFlags[p] = true;
											}
											byte gridSpacing = stream.readByte();
											byte gridSide = stream.readByte();
											colorTable = new int[20];
											int last = ringBuffer.length - 1;
											int base = segmentLengths[last];
											int half = base / 2;
											// Row r lands at the segment's file length minus 1
											// minus r * gridSpacing. With length 100 and spacing
											// 5, row 0 sits at 99 and row 9 at 54.
											int startPos = (half >> 12) - 10 * gridSpacing + gridSpacing;
											for (int row = 0; row < 10; row++) {
												int[] pair = new int[2];
												int dir;
												if (gridSide == 1) {
													dir = 1;
												} else {
													dir = 0;
												}
												int x0 = -1 + (9 - row) * gridSpacing;
												int y0;
												if (dir == 0) {
													y0 = 18;
												} else {
													y0 = -18;
												}
												// The lateral offset cycles every three rows: ±18
												// chosen by gridSide, then 0, then the opposite
												// sign. gridSide 1 gives -18, 0, 18.
												if (row % 3 != 0) {
													if (row % 3 == 1) {
														y0 = 0;
													} else {
														y0 = -y0;
													}
												}
												int off = (objectCount + row) * 7;
												pair[0] = x0;
												pair[1] = y0;
												recs2[off] = 88;
												recs2[off + 1] = pair[1];
												int nextTrack = 0;
												recs2[off + 3] = last;
												recs2[off + 2] = pair[0] + startPos;
												// 32768 * offset / 30, so an offset of 18 becomes
												// 19660.
												colorTable[row << 1] = 32768 * pair[1] / 30;
												int sum = 0;
												// Sums the lengths of the segments that come before
												// id last in ring order. The ring must contain the
												// id last.
												for (; ringBuffer[nextTrack] != last; nextTrack++) {
													sum += segmentLengths[ringBuffer[nextTrack]];
												}
												int bound = sum
														+ Sprite.mulDiv((recs2[off + 2] + 1) << 12, base, half);
												colorTable[(row << 1) + 1] = bound;
											}
											int row = (objectCount + 10) * 7;
											int rowEnd = row + 3;
											recs2[row] = 97;
											recs2[row + 1] = 0;
											int x0;
											// last is ringBuffer.length - 1, so last + 1 always
											// equals the length, and both markers go on segment 0
											// at position 0.
											if (last + 1 == ringBuffer.length) {
												x0 = 0;
											} else {
												x0 = last + 1;
											}
											recs2[rowEnd] = x0;
											recs2[row + 2] = 0;
											int rowB = row + 7;
											int rowBEnd = rowB + 3;
											recs2[rowB] = 89;
											recs2[rowB + 1] = 0;
											int y0;
											if (last + 1 != ringBuffer.length) {
												y0 = last + 1;
											} else {
												y0 = 0;
											}
											int sa = 0;
											recs2[rowBEnd] = y0;
											recs2[rowB + 2] = 0;
											int[] tmp2 = new int[7];
											// Sort the 7-int records by segment, then position, then type.
											for (; sa < total; sa++) {
												for (int sb = sa + 1; sb < total; sb++) {
													int ob = sb * 7;
													int oa = sa * 7;
													if (recs2[oa + 3] > recs2[ob + 3]
															|| recs2[oa + 3] == recs2[ob + 3]
																	&& recs2[oa + 2] > recs2[ob + 2]
															|| recs2[oa + 3] == recs2[ob + 3]
																	&& recs2[oa + 2] == recs2[ob + 2]
																	&& recs2[oa] > recs2[ob]) {
														System.arraycopy(recs2, oa, tmp2, 0, 7);
														System.arraycopy(recs2, ob, recs2, oa, 7);
														System.arraycopy(tmp2, 0, recs2, ob, 7);
													}
												}
											}
											// Rewrites each link from an original index to that
											// record's sorted position.
											for (int sb = 0; sb < total; sb++) {
												int link = recs2[sb * 7 + 4];
												if (link >= 0) {
													for (int sc = 0; sc < total; sc++) {
														if (recs2[sc * 7 + 5] == link) {
															recs2[sb * 7 + 4] = sc;
															break;
														}
													}
												}
											}
											for (int sb = 0; sb < total; sb++) {
												int ob = sb * 7;
												int seg = recs2[ob];
												int spd = recs2[ob + 1];
												int trk = recs2[ob + 3];
												int px = recs2[ob + 2] << 12;
												int lenT = segmentLengths[trk];
												// Offsets are clamped to the segment length.
												int bound2 = Sprite.mulDiv(px, lenT, lenT / 2);
												if (bound2 > lenT) {
													bound2 = lenT;
												}
												// (side << 15) / 30, so side 18 gives 19660, the
												// same scale as colorTable.
												int ang = (spd << 15) / 30;
												if (firstEvent[trk] == -1) {
													firstEvent[trk] = (short) sb;
												}
												ammo[trk] = (short) sb;
												eventOffsets[sb] = bound2;
												eventTypes[sb] = (byte) seg;
												delays[sb] = ang;
											}
											int sk = 0;
											// Triggers take 3 bytes each: type, segment and
											// position. Out-of-range segments are clamped the same
											// way as objects.
											short triggerCount = stream.readShort();
											aiSegments = new byte[triggerCount];
											eventTimes = new int[triggerCount];
											carTypes = new byte[triggerCount];
											for (int sd = 0; sd < triggerCount; sd++) {
												int triggerType = stream.readUnsignedByte();
												int triggerSegment = stream.readUnsignedByte();
												int triggerPos = stream.readUnsignedByte();
												if (triggerSegment >= segmentCount) {
													triggerSegment = segmentCount - 1;
													triggerPos = 0;
												}
												if (triggerType == 6) {
													sk++;
												}
												int se = segmentLengths[triggerSegment];
												int bound3 = Sprite.mulDiv(triggerPos << 12, se, se / 2);
												aiSegments[sd] = (byte) triggerSegment;
												eventTimes[sd] = bound3;
												carTypes[sd] = (byte) triggerType;
											}
											int sf = 0;
											GameScreen gameScreen = (GameScreen) this;
											// nodeCount is one more than the number of type 6
											// triggers.
											gameScreen.nodeCount = sk + 1;
											gameScreen.carRanks = new int[gameScreen.nodeCount];
											// The split times of the same checkpoints (onEvent, updatePhysics).
											gameScreen.endTimes = new int[gameScreen.nodeCount];
											for (; sf < orderCount; sf++) {
												// capacity ends as the sum of the segment lengths
												// over the ring order.
												int queued = this.capacity;
												byte trackIdx = ringBuffer[sf];
												this.capacity = queued + segmentLengths[trackIdx];
											}
											int sg = 0;
											bandColors = new int[stream.readUnsignedByte()];
											for (; sg < bandColors.length; sg++) {
												bandColors[sg] = stream.readInt();
											}
											int sh = 0;
											// Exactly 17 ints are expected here.
											bulletY = new int[17];
											for (; sh < bulletY.length; sh++) {
												bulletY[sh] = stream.readInt();
											}
											// A byte, a boolean and a counted list of ints are
											// read and dropped.
											stream.readUnsignedByte();
											stream.readBoolean();
											int[] skipped = new int[stream.readUnsignedByte()];
											for (int si2 = 0; si2 < skipped.length; si2++) {
												skipped[si2] = stream.readInt();
											}
											int sj = 0;
											bonuses = new int[stream.readUnsignedByte()];
											for (; sj < bonuses.length; sj++) {
												bonuses[sj] = stream.readInt();
											}
										} catch (Throwable ex) {
											// A read failure closes the stream and stops the
											// parse, leaving the fields loaded so far.
											// refreshRanking still runs afterwards.
											try {
												stream.close();
												throw ex;
											} catch (Exception ex2) {
												failure = ex2;
												break read;
											}
										}
										try {
											stream.close();
										} catch (Exception ex) {
											failure = ex;
										}
									}
									refreshRanking();
									break;
								}
								case 21: {
									Sprite.loadSpriteDefs(this);
									break;
								}
								case 22:
									opponentSprites = new Sprite[4];
									break;
								case 24: {
									String path = null;
									Sprite.clearSpriteCache();
									short trackId = glyphTableC[this.nextState];
									String uspacPath = null;
									if (trackId != 2) {
										if (trackId != 4) {
											if (trackId != 7) {
												if (trackId == 9) {
													path = "/bg10doningtonhouses.png";
													uspacPath = "/bg10donington.uspac";
												}
											} else {
												path = "/bg08lagunasecahouses.png";
												uspacPath = "/bg08lagunaseca.uspac";
											}
										} else {
											path = "/bg08lagunasecahouses.png";
											uspacPath = "/bg08lagunaseca.uspac";
										}
									} else {
										path = "/bg10doningtonhouses.png";
										uspacPath = "/bg10donington.uspac";
									}
									playerSprite = Sprite.loadSprite(uspacPath, path);
									break;
								}
								case 25: {
									// span is rounded down to an even number, and each Sprite
									// covers two columns: span 9 gives 8 columns in 4 slots. Each
									// slot is built from the first column of its pair, scaled for
									// row viewSize - col.
									int span = viewSize - mapXFromEnd(0, 221184) + 1;
									int evenSpan = span - (span & 1);
									screens = new Sprite[evenSpan >> 1];
									byte[] pngBytes = Sprite.readAllBytes("/track00asphalt.png");
									for (int col = 0; col < evenSpan; col++) {
										// Each Sprite gets its own copy of the PNG bytes.
										byte[] copy = new byte[pngBytes.length];
										System.arraycopy(pngBytes, 0, copy, 0, pngBytes.length);
										int scaled = 32768 * scaleValue(16384, computeAngleAt(viewSize - col, 0))
												/ 16384;
										int slot = col >> 1;
										if (screens[slot] == null) {
											screens[slot] = new Sprite(copy, scaled, 4096);
										}
										// halfWidth is derived from column 0 only.
										if (col == 0) {
											halfWidth = screens[0].image.getWidth() << 12;
											halfWidth = Sprite.divFixed(halfWidth, scaled);
											halfWidth = Sprite.divFixed(halfWidth, viewSize << 12);
											halfWidth = halfWidth * 32768 >> 12;
										}
									}
									carPositions = new short[viewSize];
									carGrid = new byte[viewSize];
									bonusData = new byte[viewSize];
									carLapFlags = new byte[viewSize];
									depths = new short[viewSize];
									break;
								}
								case 26: {
									// viewSize is set only here. Commands 19 and 25 size their
									// arrays from it, so this command must run before them.
									viewSize = Math.min(screenWidth, screenHeight);
									defaultFont = Sprite.loadSprite("/hudelements.uspac",
											"/hudelements.png,/hudelements2.png");
									ballSprite = Sprite.loadSprite("/hud.uspac", "/hudsimple.png");
									int hudPad = scaleX(61);
									activeIndex = screenHeight - hudPad;
									hudTop = activeIndex;
									dirty = true;
									loadStep = -1;
									keyUp = -1;
									splashTimer = -1;
									// cameraPos is scratch space. The frame 3 rectangle read here
									// feeds gap2, gap3 and iconY, so it must be used before frames
									// 0 to 2 overwrite it below. Entry 2 enters the width sums and
									// entry 3 the vertical centring.
									ballSprite.getFrameBounds(3, this.cameraPos);
									frameOffset = screenHeight - activeIndex;
									stepSize = this.iconSprite.getFirstValue();
									Sprite hudFont = this.iconSprite;
									char[] label1 = null;
									// Text ids carry the page in the high 16 bits and the entry in
									// the low 16, so id 136 is page 0, entry 136 - pageStarts[0].
									// An entry outside the page leaves the label null. Page 0 must
									// already be loaded by command 0.
									if (136 >= 0) {
										int page = 136 >>> 16;
										int offset = (0x88 & 0xffff) - Sprite.offsets[page];
										char[][] pages1 = Sprite.frames[page];
										if (offset >= 0 && offset < pages1.length) {
											label1 = pages1[offset];
										}
									}
									selectionIndex = hudFont.measure(label1);
									// Called with a null target only to measure the timestamp
									// width.
									keyState = drawTimestamp(null, 0, 0, 0, 0, false, this.iconSprite);
									char[] label2 = null;
									Sprite hudFont2 = this.iconSprite;
									if (137 >= 0) {
										int page = 137 >>> 16;
										int offset = (0x89 & 0xffff) - Sprite.offsets[page];
										char[][] pages2 = Sprite.frames[page];
										if (offset >= 0 && offset < pages2.length) {
											label2 = pages2[offset];
										}
									}
									stepLimit = hudFont2.measure(label2);
									Sprite hudFont3 = this.iconSprite;
									char[] label3 = null;
									if (138 >= 0) {
										int page = 138 >>> 16;
										int offset = (0x8a & 0xffff) - Sprite.offsets[page];
										char[][] pages3 = Sprite.frames[page];
										if (offset >= 0 && offset < pages3.length) {
											label3 = pages3[offset];
										}
									}
									scrollSpeed = hudFont3.measure(label3);
									Sprite hudFont4 = this.iconSprite;
									char[] label4 = null;
									if (135 >= 0) {
										int page = 135 >>> 16;
										int offset = (0x87 & 0xffff) - Sprite.offsets[page];
										char[][] pages4 = Sprite.frames[page];
										if (offset >= 0 && offset < pages4.length) {
											label4 = pages4[offset];
										}
									}
									deltaX = hudFont4.measure(label4);
									Sprite hudFont5 = this.iconSprite;
									char[] label5 = null;
									if (139 >= 0) {
										int page = 139 >>> 16;
										int offset = (0x8b & 0xffff) - Sprite.offsets[page];
										char[][] pages5 = Sprite.frames[page];
										if (offset >= 0 && offset < pages5.length) {
											label5 = pages5[offset];
										}
									}
									colStart = hudFont5.measure(label5);
									spanHeight = keyState;
									int spaceW = this.iconSprite.measure(" ".toCharArray());
									int gap;
									if (gameMode == 1) {
										// The three top items share the leftover width in four
										// equal gaps. A width of 240 with items of 40, 60 and 40
										// gives gaps of 25.
										gap = (screenWidth - (selectionIndex + keyState + stepLimit)) / 4;
									} else {
										gap = (screenWidth - (selectionIndex + spanHeight + keyState)) / 4;
									}
									// The bottom rows use three gaps. The first row holds two
									// labels, a space and the icon width; the second holds one
									// label and the icon.
									int gap2 = (screenWidth - (scrollSpeed + deltaX + spaceW + this.cameraPos[2])) / 3;
									int gap3 = (screenWidth - (colStart + this.cameraPos[2])) / 3;
									int topY = (frameOffset - stepSize) / 2;
									selectionCount = gap;
									selectionStep = checkpoint / 2;
									scrollPos = selectionCount + selectionIndex + gap;
									scrollTarget = selectionStep;
									if (gameMode == 2) {
										originX = selectionCount + selectionIndex + gap;
										originY = selectionStep;
									}
									if (gameMode != 1) {
										primaryOffset = originX + spanHeight + gap;
									} else {
										primaryOffset = scrollPos + stepLimit + gap;
									}
									secondaryOffset = selectionStep;
									deltaY = gap2;
									limitX = hudTop + topY;
									rowStart = deltaY + deltaX + spaceW;
									rowEnd = limitX;
									colEnd = gap3;
									spanWidth = hudTop + (frameOffset - stepSize) / 2;
									limitY = rowStart + scrollSpeed + gap2;
									tickStep = hudTop + (frameOffset - this.cameraPos[3]) / 2;
									ballSprite.getFrameBounds(0, this.cameraPos);
									int[] pos0 = this.cameraPos;
									tickLimit = pos0[0] + pos0[2] + limitY;
									markerPos = this.cameraPos[1] + tickStep;
									ballSprite.getFrameBounds(1, this.cameraPos);
									int[] pos1 = this.cameraPos;
									markerStep = pos1[0] + pos1[2] + limitY;
									waveValue = this.cameraPos[1] + tickStep;
									ballSprite.getFrameBounds(2, this.cameraPos);
									int[] pos2 = this.cameraPos;
									waveStep = pos2[0] + pos2[2] + limitY;
									frameCount = this.cameraPos[1] + tickStep;
									break;
								}
								case 35:
									resetState2();
									loadProgress = 0;
									exitTimer = 1000;
									checkpointTimes = new int[18];
									break;
								default:
									break;
							}
							break;
						case 31: {
							// Record "a" is read in fixed order: name, rider, setting, 18 shorts,
							// five ints, one ignored int, four time/score pairs, the active index
							// with 18 lane values, the paused flag, 4x4 lane records and the
							// score. A failure keeps the fields already read.
							byte[] record = loadRecord("a");
							if (record != null) {
								ByteArrayInputStream stream = new ByteArrayInputStream(record);
								DataInputStream dataStream = new DataInputStream(stream);
								read7: {
									Exception failure;
									try {
										yesText = dataStream.readUTF().toCharArray();
										menuState = dataStream.readInt();
										prevState = dataStream.readInt();
										short[] buffer = new short[18];
										for (int idx = 0; idx < 18; idx++) {
											buffer[idx] = dataStream.readShort();
										}
										segmentCurves = buffer;
										loadProgress = dataStream.readInt();
										exitTimer = dataStream.readInt();
										raceTime = dataStream.readInt();
										lapTime = dataStream.readInt();
										viewX = dataStream.readInt();
										dataStream.readInt();
										int[] times = new int[4];
										int[] scores = new int[4];
										for (int idx = 0; idx < 4; idx++) {
											times[idx] = dataStream.readInt();
											if (times[idx] == 0) {
												// A stored time of zero falls back to 10 times frame
												// parameter 2 of the track; the * 100 / 100 leaves
												// the value unchanged.
												times[idx] = getFrameParam(glyphTableC[idx], 2) * 10 * 100 / 100;
											}
											scores[idx] = dataStream.readInt();
										}
										bestTimes = times;
										bestScores = scores;
										activeIndex2 = dataStream.readInt();
										int[] laneVals = new int[18];
										for (int idx = 0; idx < 18; idx++) {
											laneVals[idx] = dataStream.readInt();
										}
										initLanes(activeIndex2, laneVals);
										this.paused = dataStream.readBoolean();
										laneGrid = new int[4][];
										for (int idx = 0; idx < 4; idx++) {
											int lane = 0;
											laneGrid[idx] = new int[4];
											for (; lane < 4; lane++) {
												laneGrid[idx][lane] = dataStream.readInt();
											}
										}
										currentScore = dataStream.readInt();
									} catch (Throwable ex) {
										try {
											dataStream.close();
											throw ex;
										} catch (Exception ex2) {
											failure = ex2;
											break read7;
										}
									}
									try {
										dataStream.close();
									} catch (Exception ex) {
										failure = ex;
									}
								}
							}
							// Marked as loaded even when the record is missing or unreadable, so
							// the defaults below apply.
							this.dataLoaded = true;
							for (int idx = 0; idx < 4; idx++) {
								if (bestScores[idx] == 0) {
									bestScores[idx] = 10 * getFrameParam(glyphTableC[idx], 2);
								}
							}
							if (laneGrid == null) {
								laneGrid = new int[4][];
								for (int idx = 0; idx < 4; idx++) {
									int first = 1;
									laneGrid[idx] = new int[4];
									// The default lane record is 10 times frame parameter 2, then
									// 10 times SOUND_TABLE_B at id*6+3 to id*6+5. Track id 2 reads
									// entries 15, 16 and 17.
									laneGrid[idx][0] = 10 * getFrameParam(glyphTableC[idx], 2);
									for (; first < 4; first++) {
										int[] row = laneGrid[idx];
										int tableIdx = glyphTableC[idx] * 6 + 3 + first - 1;
										row[first] = 10 * (1 * SOUND_TABLE_B[tableIdx]) * 100 / 100;
									}
								}
							}
							break;
						}
						case 32: {
							byte[] record = loadRecord("b");
							if (record != null) {
								ByteArrayInputStream stream = new ByteArrayInputStream(record);
								DataInputStream dataStream = new DataInputStream(stream);
								read8: {
									Exception failure;
									try {
										// Record "b" holds flag 17, the language index and
										// settingFlag, in that order.
										setFlag(17, dataStream.readBoolean());
										Sprite.currentIndex = dataStream.readInt();
										ready = dataStream.readBoolean();
									} catch (Throwable ex) {
										try {
											dataStream.close();
											throw ex;
										} catch (Exception ex2) {
											failure = ex2;
											break read8;
										}
									}
									try {
										dataStream.close();
									} catch (Exception ex) {
										failure = ex;
									}
								}
							}
							this.autoPlay = true;
							break;
						}
						case 33: {
							char[] text0 = null;
							// Every id here is below 65536, so every string comes from page 0. Id
							// 45 fills text45, backText and text45b.
							if (45 >= 0) {
								int page = 45 >>> 16;
								int offset = (0x2d & 0xffff) - Sprite.offsets[page];
								char[][] pages0 = Sprite.frames[page];
								if (offset >= 0 && offset < pages0.length) {
									text0 = pages0[offset];
								}
							}
							titleText = text0;
							char[] text1 = null;
							if (49 >= 0) {
								int page = 49 >>> 16;
								int offset = (0x31 & 0xffff) - Sprite.offsets[page];
								char[][] pages1 = Sprite.frames[page];
								if (offset >= 0 && offset < pages1.length) {
									text1 = pages1[offset];
								}
							}
							backLabel = text1;
							char[] text2 = null;
							if (45 >= 0) {
								int page = 45 >>> 16;
								int offset = (0x2d & 0xffff) - Sprite.offsets[page];
								char[][] pages2 = Sprite.frames[page];
								if (offset >= 0 && offset < pages2.length) {
									text2 = pages2[offset];
								}
							}
							backText = text2;
							char[] text3 = null;
							if (45 >= 0) {
								int page = 45 >>> 16;
								int offset = (0x2d & 0xffff) - Sprite.offsets[page];
								char[][] pages3 = Sprite.frames[page];
								if (offset >= 0 && offset < pages3.length) {
									text3 = pages3[offset];
								}
							}
							char[] text4 = null;
							okLabel = text3;
							if (46 >= 0) {
								int page = 46 >>> 16;
								int offset = (0x2e & 0xffff) - Sprite.offsets[page];
								char[][] pages4 = Sprite.frames[page];
								if (offset >= 0 && offset < pages4.length) {
									text4 = pages4[offset];
								}
							}
							char[] text5 = null;
							menuLabel = text4;
							// The "no" label is text 51: commands are told apart by reference, so
							// it must not be the "yes" array.
							if (51 >= 0) {
								int page = 51 >>> 16;
								int offset = (0x33 & 0xffff) - Sprite.offsets[page];
								char[][] pages5 = Sprite.frames[page];
								if (offset >= 0 && offset < pages5.length) {
									text5 = pages5[offset];
								}
							}
							pauseText = text5;
							char[] text6 = null;
							if (50 >= 0) {
								int page = 50 >>> 16;
								int offset = (0x32 & 0xffff) - Sprite.offsets[page];
								char[][] pages6 = Sprite.frames[page];
								if (offset >= 0 && offset < pages6.length) {
									text6 = pages6[offset];
								}
							}
							char[] text7 = null;
							resumeText = text6;
							if (52 >= 0) {
								int page = 52 >>> 16;
								int offset = (0x34 & 0xffff) - Sprite.offsets[page];
								char[][] pages7 = Sprite.frames[page];
								if (offset >= 0 && offset < pages7.length) {
									text7 = pages7[offset];
								}
							}
							aboutText = text7;
							char[] text8 = null;
							if (53 >= 0) {
								int page = 53 >>> 16;
								int offset = (0x35 & 0xffff) - Sprite.offsets[page];
								char[][] pages8 = Sprite.frames[page];
								if (offset >= 0 && offset < pages8.length) {
									text8 = pages8[offset];
								}
							}
							soundText = text8;
							char[] text9 = null;
							if (47 >= 0) {
								int page = 47 >>> 16;
								int offset = (0x2f & 0xffff) - Sprite.offsets[page];
								char[][] pages9 = Sprite.frames[page];
								if (offset >= 0 && offset < pages9.length) {
									text9 = pages9[offset];
								}
							}
							exitText = text9;
							char[] text10 = null;
							if (48 >= 0) {
								int page = 48 >>> 16;
								int offset = (0x30 & 0xffff) - Sprite.offsets[page];
								char[][] pages10 = Sprite.frames[page];
								if (offset >= 0 && offset < pages10.length) {
									text10 = pages10[offset];
								}
							}
							helpText = text10;
							break;
						}
						case 34:
							// Registers fonts 72 and 41; command 1 builds Animations from these
							// same ids.
							Sprite.loadFrameSheet(new int[] { 72 }, "/font_enfritdees.font", "/font_enfritdees.png");
							Sprite.loadFrameSheet(new int[] { 41 }, "/fontspeed_enfritdees.font", "/fontspeed_enfritdees.png");
							activeEntry = new Sprite(72, false);
							break;
						default:
							break;
					}
					// The queue is a ring. Once the last pending command has run, commandQueue is
					// dropped, so whatever enqueues next has to allocate a new array.
					queueHead = (queueHead + 1) % commandQueue.length;
					if (--queueCount <= 0) {
						queueCount = 0;
						commandQueue = null;
						break;
					}
				} while (System.currentTimeMillis() - startMillis < 100);
			} else {
				idleTicks = 0;
			}
			switch (peekValue()) {
				case 0:
					// State 0 only loads the intro image and moves to state 1 on the same tick.
					bufferImage = Sprite.loadImage("/iplay.png");
					replaceValue(1);
					return;
				case 1:
				case 2:
				case 7:
					// States 1, 2 and 7 wait for computeRatio to reach -4096, then drop the intro
					// image. Mode 2 also opens screen 21.
					if (computeRatio() == -4096) {
						bufferImage = null;
						replaceValue(3);
						if (gameMode == 2) {
							showScreen(21);
							return;
						}
					}
					break;
				case 3:
				case 9: {
					updateState(delta);
					int aiState = this.trackIndex;
					Sprite screen = this.currentScreen;
					switch (aiState) {
						case 17:
						case 18:
						case 20:
						case 23:
						case 24:
						case 25: {
							// checksum counts down each tick and restarts from 0 once it reaches
							// -21555.
							if (checksum == -21555) {
								checksum = 0;
							}
							checksum--;
							countdownTicks--;
							if (aiState == 17) {
								int riderCur = this.roundCount;
								// One input steps back and the other steps forward through riders
								// 0..17, wrapping at both ends. autoSave mirrors the choice into
								// savedRider. The two directions set checksum and countdownTicks
								// to opposite values, 3 and 0.
								if (!hasAnySlotIn(131088)) {
									if (hasAnySlotIn(262208)) {
										if (++riderCur == 18) {
											riderCur = 0;
										}
										this.roundCount = riderCur;
										if (autoSave) {
											menuState = riderCur;
										}
										showScreen(screen.getState()[0]);
										checksum = 0;
										countdownTicks = 3;
										return;
									}
									break;
								}
								if (--riderCur < 0) {
									riderCur = 17;
								}
								this.roundCount = riderCur;
								if (autoSave) {
									menuState = riderCur;
								}
								showScreen(screen.getState()[0]);
								checksum = 3;
								countdownTicks = 0;
								return;
							}
							// Only state 20 reaches track selection; states 18, 23, 24 and 25 only
							// run the counters.
							if (aiState != 20 && aiState != 21) {
								break;
							}
							int trackCur = this.nextState;
							if (!hasAnySlotIn(131088)) {
								if (hasAnySlotIn(262208)) {
									// Tracks wrap within 0..3.
									if (++trackCur >= 4) {
										trackCur = 0;
									}
									this.nextState = trackCur;
									showScreen(aiState);
									checksum = 0;
									countdownTicks = 3;
									return;
								}
								break;
							}
							if (--trackCur < 0) {
								trackCur = 3;
							}
							this.nextState = trackCur;
							showScreen(aiState);
							checksum = 3;
							countdownTicks = 0;
							return;
						}
						default:
							break;
					}
					break;
				}
				case 4:
					updateState(delta);
					break;
				case 5: {
					int stageCur = this.stage;
					switch (stageCur) {
						case 2:
							if (isCellCovered(22)) {
								requestExit();
							}
							// angleScale drops 4608 per tick, down to a floor of 16384. The stage
							// moves on only once the timer has run out and the floor is reached;
							// otherwise the timer is held at 0 and checked again next tick.
							angleScale -= 4608;
							scrollLine -= delta;
							if (angleScale <= 16384) {
								angleScale = 16384;
							}
							if (scrollLine <= 0) {
								if (angleScale <= 16384) {
									setGameState(5);
									scrollLine = -1;
								} else {
									scrollLine = 0;
								}
							}
							updatePhysics(loadTotal);
							update(delta);
							return;
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							if (isCellCovered(22)) {
								requestExit();
							}
							// Stages 3 to 8 each advance to the next stage when phaseTimer
							// expires.
							lineSpacing -= delta;
							if (lineSpacing <= 0) {
								setGameState(stageCur + 1);
							}
							updatePhysics(loadTotal);
							updateRacers();
							update(delta);
							return;
						case 9:
							// At ring index 0, a positive lapMarker is reset to -2.
							if (ringIndex == 0 && textWidth > 0) {
								textWidth = -2;
								textHeight = 0;
							}
							loadTotal += delta;
							keyDown -= delta;
							delayTicks -= delta;
							// Only mode 2 runs against the clock; timeLeft stops at 0.
							if (gameMode == 2 && keyDown <= 0) {
								keyDown = 0;
								finishFlag = true;
							}
							lineSpacing -= delta;
							if (keyRepeat != -1 && lineSpacing <= 0) {
								keyRepeat = -1;
								advanceStage();
							}
							updatePhysics(loadTotal);
							updateRacers();
							Sprite.resolveCollisions(this);
							// Every eighth frame, ranks are reordered so that a larger
							// slotPositions[i][1] gets a smaller rank, with 0 as the leader. A
							// change of leader raises flags 4 and 8.
							if ((baseWidth & 7) == 0) {
								short firstRank = carRank[0];
								for (int ra = 0; ra < carCount; ra++) {
									for (int rb = ra + 1; rb < carCount; rb++) {
										if (slotPositions[ra][1] < slotPositions[rb][1] && carRank[ra] < carRank[rb]
												|| slotPositions[ra][1] > slotPositions[rb][1]
														&& carRank[ra] > carRank[rb]) {
											short tmpRank = carRank[ra];
											carRank[ra] = carRank[rb];
											carRank[rb] = tmpRank;
										}
									}
								}
								if (firstRank != carRank[0]) {
									addFlag(4);
									addFlag(8);
								}
							}
							update(delta);
							// The race ends once completedSteps reaches a positive comboStep: the
							// result is 2 when car 0 leads and 3 otherwise.
							if (comboStep > 0 && currentPage == comboStep) {
								if (carRank[0] != 0) {
									loopIndex = 3;
								} else {
									loopIndex = 2;
								}
								setGameState(10);
								setState(6);
							}
							messageLineIndex -= delta;
							if (messageLineIndex <= 0) {
								messageLines = null;
							}
							menuTop = getSlotIndex() - tickCount;
							// A lap counts when ringIndex moves beyond lapMarker + 1. Its time is
							// shown capped at 409600 and flashes for 1000 ms.
							if (ringIndex > textWidth + 1 && frameLimit >= 0) {
								this.repeatDelay = frameLimit;
								this.menuCount = menuTop;
								int capped;
								if (409600 >= this.menuCount) {
									capped = this.menuCount;
								} else {
									capped = 409600;
								}
								lineCount = capped;
								textWidth = ringIndex;
								textHeight = 1000;
								textVisible = true;
							}
							// flashOn flips every tick while the flash runs.
							if ((textWidth != ringIndex || menuTop < 0) && textHeight > 0) {
								textHeight -= delta;
								boolean flag;
								if (!textVisible) {
									flag = true;
								} else {
									flag = false;
								}
								textVisible = flag;
							}
							decaySoundBudget(delta);
							if (isCellCovered(22)) {
								requestExit();
							}
							// While stateTimer is non-negative, it counts down and ends the tick
							// here.
							if (scrollLine >= 0) {
								scrollLine -= delta;
								return;
							}
							break;
						case 10:
							if (isCellCovered(22)) {
								requestExit();
							}
							updatePhysics(loadTotal);
							updateRacers();
							update(delta);
							decaySoundBudget(delta);
							// A nonzero hintFlag blocks skipping until the input has been released
							// once.
							if (!hasAnySlotIn(16416)) {
								menuIndex = 0;
							}
							messageLineIndex -= delta;
							// The result screen advances when messageTimer expires, or earlier on
							// input once less than 4000 ms remain and hintFlag is 0.
							if (messageLineIndex > 0 && (menuIndex != 0 || !hasAnySlotIn(16416) || messageLineIndex >= 4000)) {
								break;
							}
							finishRace();
							resetFlags();
							menuIndex = 0;
							return;
						case 12:
							if (isCellCovered(22)) {
								requestExit();
							}
							updatePhysics(loadTotal);
							updateRacers();
							update(delta);
							messageLineIndex -= delta;
							if (messageLineIndex <= 0) {
								prepareResults();
								finishRace();
								return;
							}
							break;
						default:
							break;
					}
					break;
				}
				case 6:
					if (computeRatio() == -4096) {
						// blinkTimer adds a fixed 125 per tick rather than delta, so turning flips
						// every fifth tick, at 625.
						blinkTimer += 125;
						if (blinkTimer >= 600) {
							blinkTimer = 0;
							boolean flag;
							if (!this.turning) {
								flag = true;
							} else {
								flag = false;
							}
							this.turning = flag;
						}
						// Input moves to state 5 only after computeRatio has reached -4096.
						if (isAnyKeyActive(16416)) {
							blinkTimer = 0;
							replaceValue(5);
							return;
						}
					}
					break;
				case 8:
					if (computeRatio() == -4096) {
						replaceValue(3);
						return;
					}
					break;
				case 10:
					updateState(delta);
					return;
				case 11:
					if (computeRatio() == -4096) {
						replaceValue(10);
						return;
					}
					break;
				default:
					break;
			}
			return;
		} catch (Throwable failure) {
			return;
		}
	}

	/**
	 * Synchronized so the whole rebuild runs under this canvas's lock, like any other synchronized
	 * member.
	 */
	public final synchronized void showScreen(int screenId) {
		// 设置当前界面id
		trackIndex = screenId;
		// The new screen's timing counts restart from zero.
		animTicks = 0L;
		frameTicks = 0L;
		checksum = -21555;
		Sprite nextScreen = null;
		int prevScreenId = peekValue();
		// 之前界面的样式id
		int prevType = currentScreen != null ? currentScreen.getState()[1] : 0;
		switch (prevScreenId) {
			case 1:
			case 2:
			case 3:
			case 11:
				nextScreen = buildPage(screenId);
				break;
			case 4:
			case 6:
				// If the screen id is not handled below, the current screen is kept as it is.
				nextScreen = currentScreen;
				switch (screenId) {
					case 28: {
						buildMenuSprite(screenId, 16, null, -1, 27, menuLabel, pauseText, font);
						char[] text = null;
						// 从文本表取文本
						{
							int table = 36 >>> 16;
							// Text keys carry the table number in the high 16 bits and the entry,
							// before subtracting that table's offset, in the low 16 bits. For
							// example, 131266 gives table 2 and raw entry 194. If the entry is out
							// of range, the text stays null.
							int entry = (36 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								text = texts[entry];
							}
						}
						renderText(28, 0, text, null, -1, iconSprite);
						nextScreen = takeResult();
						break;
					}
					case 29: {
						char[] text = null;
						// Screen 29 is built with screen 28's layout and slot. Only the text drawn
						// into it differs.
						buildMenuSprite(28, 16, null, -1, 27, menuLabel, pauseText, font);
						{
							int table = 131266 >>> 16;
							int entry = (131266 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								text = texts[entry];
							}
						}
						renderText(28, 0, text, null, -1, iconSprite);
						nextScreen = takeResult();
						break;
					}
					case 27: {
						char[] text = null;
						{
							int table = 37 >>> 16;
							int entry = (37 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								text = texts[entry];
							}
						}
						buildMenuSprite(screenId, 1, text, -2, -1, backText, backLabel, font);
						char[] line3 = null;
						{
							int table = 131264 >>> 16;
							int entry = (131264 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								line3 = texts[entry];
							}
						}
						renderText(27, 3, line3, null, -1, font);
						// Mode 2 shows row 10 in place of row 4, so exactly one of the two is
						// drawn.
						if (gameMode != 2) {
							char[] line4 = null;
							{
								int table = 131267 >>> 16;
								int entry = (131267 & 0xffff) - Sprite.offsets[table];
								char[][] texts = Sprite.frames[table];
								if (entry >= 0 && entry < texts.length) {
									line4 = texts[entry];
								}
							}
							renderText(27, 4, line4, null, 29, font);
						}
						if (gameMode == 2) {
							char[] line10 = null;
							{
								int table = 131 >>> 16;
								int entry = (131 & 0xffff) - Sprite.offsets[table];
								char[][] texts = Sprite.frames[table];
								if (entry >= 0 && entry < texts.length) {
									line10 = texts[entry];
								}
							}
							renderText(27, 10, line10, null, -1, font);
						}
						char[] line5 = null;
						{
							int table = 44 >>> 16;
							int entry = (44 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								line5 = texts[entry];
							}
						}
						char[][] flagArgs = new char[1][];
						int flagKey = hasFlag(1) ? 42 : 43;
						char[] flagText = null;
						{
							int table = flagKey >>> 16;
							int entry = (flagKey & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								flagText = texts[entry];
							}
						}
						flagArgs[0] = flagText;
						renderText(27, 5, line5, flagArgs, -1, font);
						char[] line7 = null;
						{
							int table = 29 >>> 16;
							int entry = (29 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								line7 = texts[entry];
							}
						}
						renderText(27, 7, line7, null, 30, font);
						char[] line8 = null;
						{
							int table = 16 >>> 16;
							int entry = (16 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								line8 = texts[entry];
							}
						}
						renderText(27, 8, line8, null, 28, font);
						nextScreen = takeResult();
						break;
					}
					case 9:
					case 10:
						nextScreen = createScreen(screenId, 30);
						break;
					case 30:
						nextScreen = createScreen(screenId, 27);
						break;
					default:
						break;
				}
				break;
			case 5:
			case 10:
				nextScreen = null;
				switch (screenId) {
					case 37: {
						char[][] args = new char[2][];
						char[] header = null;
						{
							int table = 65687 >>> 16;
							int entry = (65687 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								header = texts[entry];
							}
						}
						buildMenuSprite(37, 17, header, 4, -2, null, backLabel,
								smallFont);
						renderText(37, 0, getNameText(menuState), null, -1, iconSprite);
						args[0] = Integer.toString(4).toCharArray();
						args[1] = Integer.toString(4).toCharArray();
						char[] line1 = null;
						{
							int table = 65716 >>> 16;
							int entry = (65716 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								line1 = texts[entry];
							}
						}
						renderText(37, 1, line1, args, -1, iconSprite);
						char[] line2 = null;
						{
							int table = 65718 >>> 16;
							int entry = (65718 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								line2 = texts[entry];
							}
						}
						char[] line3 = null;
						renderText(37, 2, line2, args, -1, iconSprite);
						// args[1] still holds "4" from above, and only the first argument changes
						// for this line. The direction index is shown one-based.
						args[0] = Integer.toString(findDirectionIndex() + 1)
								.toCharArray();
						{
							int table = 65719 >>> 16;
							int entry = (65719 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								line3 = texts[entry];
							}
						}
						renderText(37, 3, line3, args, -1, iconSprite);
						nextScreen = takeResult();
						nextScreen.setFrameIndex(0);
						nextScreen.setOffset(0, 1);
						break;
					}
					case 33: {
						int serial;
						char[] bonusTable = null;
						{
							int table = 65720 >>> 16;
							int entry = (65720 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								bonusTable = texts[entry];
							}
						}
						buildMenuSprite(screenId, 13, bonusTable, -2, -1,
								okLabel, null, smallFont);
						for (int slot = 0; slot < 10; slot++) {
							// When no neighbour slot is found, addEvent supplies the serial for
							// this slot.
							if ((serial = findNeighborSlot(slot, false, false)) == -1) {
								serial = indexOfStage(slot);
							}
							int idx;
							// The player's own slot takes its entry from playerEntry rather than
							// bulletX.
							if (slot == carRank[0]) {
								idx = roundCount;
							} else {
								idx = bulletX[serial];
							}
							renderText(screenId, slot,
									formatRow(slot + 1, getHintText(idx),
											getEntryField(idx, 3),
											getLabelText(idx), baseValues[slot]), null,
									-1, iconSprite);
						}
						// highlightRow is one-based, matching the rank numbers shown in each row.
						transitionTimer = carRank[0] + 1;
						nextScreen = takeResult();
						break;
					}
					case 34: {
						char[] bonusTable = null;
						{
							int table = 133 >>> 16;
							int entry = (133 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								bonusTable = texts[entry];
							}
						}
						buildMenuSprite(screenId, 13, bonusTable, -2, -1,
								okLabel, null, smallFont);
						int[] indices = sortStandings(true);
						// Exactly 18 rows are drawn, so the sorted index array must hold at least
						// 18 entries.
						for (int k = 0; k < 18; k++) {
							int idx = indices[k];
							renderText(
									screenId,
									k,
									formatRow(k + 1, getHintText(idx),
											getEntryField(idx, 3),
											getLabelText(idx), segmentCurves[idx]), null,
									-1, iconSprite);
						}
						transitionTimer = findDirectionIndex() + 1;
						nextScreen = takeResult();
						break;
					}
					case 35: {
						char[] bonusTable = null;
						int i;
						{
							int table = 131268 >>> 16;
							int entry = (131268 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								bonusTable = texts[entry];
							}
						}
						buildMenuSprite(screenId, 13, bonusTable, -2, -1,
								okLabel, null, smallFont);
						for (i = 0; i < 10; i++) {
							int serial = findNeighborSlot(i, false, false);
							if (serial == -1) {
								serial = indexOfStage(i);
							}
							int idx;
							if (i == carRank[0]) {
								idx = roundCount;
							} else {
								idx = bulletX[serial];
							}
							renderText(screenId, i, formatRow(i + 1, getHintText(idx),
									getEntryField(idx, 3), getLabelText(idx),
									baseValues[i]), null, -1, iconSprite);
						}
						transitionTimer = carRank[0] + 1;
						nextScreen = takeResult();
						break;
					}
					default:
						break;
				}
				if (screenId != 9) {
					titleLabel = nextScreen.getPrimaryText();
					subtitleText = nextScreen.getSecondaryText();
				}
				break;
			case 9: {
				char[] text = null;
				{
					int table = 37 >>> 16;
					int entry = (37 & 0xffff) - Sprite.offsets[table];
					char[][] texts = Sprite.frames[table];
					if (entry >= 0 && entry < texts.length) {
						text = texts[entry];
					}
				}
				buildMenuSprite(2, 2, text, -3, -3, null, null, smallFont);
				char[] label = null;
				{
					int table = 13 >>> 16;
					int entry = (13 & 0xffff) - Sprite.offsets[table];
					char[][] texts = Sprite.frames[table];
					if (entry >= 0 && entry < texts.length) {
						label = texts[entry];
					}
				}
				renderText(2, 0, label, null, -1, iconSprite);
				nextScreen = takeResult();
				break;
			}
			default:
				break;
		}
		// 当前界面样式id
		int type = nextScreen.getState()[1];
		switch (type) {
			case 2:
			case 9:
			case 15:
			case 16:
				// 统计菜单的字符总高度
				getTextArea(null, areaRect);
				contentHeight = areaRect[3];
				// Pop the previous non-menu screen's slot before pushing the new one, so each
				// screen leaves exactly one entry of its own.
				if (isNonMenuKey(prevType)) {
					popSlot();
				}
				// Each row takes one line plus 2 pixels. If all rows overflow the content height,
				// two font lines are reserved. For example, 12 rows at 14+2 is 192; against a
				// content height of 180, that reserves 2 * font line height.
				int h = nextScreen.getFrames()[0].length * (iconSprite.getFirstValue() + 2);
				int adjust = (h > contentHeight ? font.getFirstValue() * 2 : 0);
				int count = nextScreen.totalFrames();
				pushHistory(contentHeight - adjust, count, iconSprite.getFirstValue() + 2, 0, false);
				break;
			case 13:
				// The list starts three font lines below a scaled top margin and leaves two font
				// lines free at the bottom.
				int y = scaleX(5) + font.getFirstValue() * 3;
				int lineHeight = screenHeight - y - font.getFirstValue() * 2;
				int length = nextScreen.getFrames().length;
				int rowHeight = font.getFirstValue();
				contentHeight = lineHeight;
				pushHistory(contentHeight, length, rowHeight, 0, false);
				// 让高亮行尽量居中
				int row = transitionTimer - 1;
				// This centres the highlighted row. The row is zero-based, and it is pulled back
				// by half the slot parameter only once it is past that half. For example, with a
				// slot parameter of 8 and highlightRow 7, the row is 6, which is past 4, so the
				// row set is 2.
				row -= (row > getSlotParam() / 2 ? getSlotParam() / 2
						: 0);
				setSlotValue(row);
				break;
			case 1:
			case 3:
			case 4:
			case 7:
			case 8:
			case 10:
			case 12:
			case 14:
				// 标题高度
				int title = nextScreen.getLines() != null ? smallFont.getFirstValue() * nextScreen.getLines().length
						: 0;
				// 底部预留高度
				int bottom = font.getFirstValue();
				// 图文高度
				int bodyH = screenHeight - title - bottom;
				// Style 14 measures its body from the computed bounds instead of the remaining
				// screen height.
				if (nextScreen.getState()[1] == 14) {
					getTextArea(null, cameraPos);
					bodyH = cameraPos[3];
				}
				contentHeight = bodyH;
				if (isNonMenuKey(prevType)) {
					popSlot();
				}
				if (isNonMenuKey(nextScreen.getState()[1])) {
					// Style 14 steps rows by the background sprite's line height, and the other
					// styles by the font's.
					int step = (type != 14 ? font.getFirstValue()
							: iconSprite.getFirstValue()) + 2;
					// Space for two font lines is reserved only when fewer items fit than exist.
					// For example, a height of 200 with a step of 18 fits 11 rows, so 15 items
					// take the reserve.
					adjust = (contentHeight / step < nextScreen.totalFrames() ? 2 * font.getFirstValue() : 0);
					pushHistory(contentHeight - adjust, nextScreen.totalFrames(), step, 0, false);
				}
				break;
			default:
				break;
		}
		// Replaced only here, after all layout work that still needs the previous screen.
		currentScreen = nextScreen;
		titleLabel = currentScreen.getPrimaryText();
		subtitleText = currentScreen.getSecondaryText();
	}

	// Text keys hold a table number in the high 16 bits and an entry offset in the low 16 bits.
	protected Sprite buildPage(final int state) {
		// Builds the page sprite for one screen state. Most cases call buildMenuSprite, add rows
		// with renderText or renderTextLine, then call takeResult to get the finished sprite. Any
		// state without a case (2, 6, 15 and above 21) returns null, so callers must handle a null
		// page.
		switch (state) {
			case 0: {
				int option = 0;
				buildMenuSprite(0, 1, null, -2, -3, this.okLabel, this.backLabel, this.smallFont);
				for (; option <= 4; option++) {
					this.renderText(13, option, Sprite.languageNames[option], null, -1, this.smallFont);
				}
				return takeResult();
			}

			case 1: {
				buildMenuSprite(1, 16, null, -2, -1, this.menuLabel, this.pauseText, this.smallFont);
				char[] text = null;
				// Example of the lookup: 65676 is 0x1008c, so table 1 and offset 0x8c = 140, and
				// the entry used is 140 - tableBases[1]. An offset outside the table leaves the
				// text null, and the row is rendered with null text.
				if (65676 >= 0) {
					int table = 65676 >>> 16;
					int index = (0x1008c & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						text = entries[index];
					}
				}
				this.renderText(1, 0, text, null, -1, this.iconSprite);
				return takeResult();
			}

			case 3: {
				buildMenuSprite(3, 5, null, -3, -3, this.titleText, this.backLabel, this.smallFont);
				// When splash text is off, row 0 is still added with an empty array, so the page
				// keeps the same row layout.
				if (this.soundEnabled) {
					char[] text = null;
					if (13 >= 0) {
						int table = 13 >>> 16;
						int index = (0xd & 0xffff) - Sprite.offsets[table];
						char[][] entries = Sprite.frames[table];
						if (index >= 0 && index < entries.length) {
							text = entries[index];
						}
					}
					this.renderText(3, 0, text, null, -1, this.font);
				} else {
					this.renderText(3, 0, new char[0], null, -1, this.font);
				}
				Sprite splash = takeResult();
				// Delay and duration are set on the finished sprite, so they must come after
				// takeResult.
				splash.setDelay(600);
				splash.setAlpha(10000);
				return splash;
			}

			case 4: {
				this.backgroundImage = null;
				buildMenuSprite(4, 1, null, -2, 12, this.okLabel, this.resumeText, this.smallFont);
				// Row 0 is added only when extraLabel is non-empty. Row 2's action below depends
				// on the same test.
				if (this.yesText.length != 0) {
					char[] extraText = null;
					if (58 >= 0) {
						int table = 58 >>> 16;
						int index = (0x3a & 0xffff) - Sprite.offsets[table];
						char[][] entries = Sprite.frames[table];
						if (index >= 0 && index < entries.length) {
							extraText = entries[index];
						}
					}
					this.renderText(4, 0, extraText, null, -1, this.smallFont);
				}
				char[] firstText = null;
				if (65681 >= 0) {
					int table = 65681 >>> 16;
					int index = (0x10091 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						firstText = entries[index];
					}
				}
				this.renderText(4, 1, firstText, null, -1, this.smallFont);
				char[] secondText = null;
				if (65680 >= 0) {
					int table = 65680 >>> 16;
					int index = (0x10090 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						secondText = entries[index];
					}
				}
				int secondAction;
				// With no extra label, row 2 gets action -1; otherwise it gets action 14.
				if (this.yesText.length == 0) {
					secondAction = -1;
				} else {
					secondAction = 14;
				}
				this.renderText(4, 2, secondText, null, secondAction, this.smallFont);
				char[] thirdText = null;
				if (32 >= 0) {
					int table = 32 >>> 16;
					int index = (0x20 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						thirdText = entries[index];
					}
				}
				this.renderText(4, 3, thirdText, null, 5, this.smallFont);

				// The catalog row (row 4) exists only when the application property is present.
				// Row 5 is never filled here, and rows 6 and 7 keep their indices either way.
				if (((MIDlet) GameMidlet.instance).getAppProperty("UNITYGAMECATALOGURL") != null) {
					char[] catalogText = null;
					if (33 >= 0) {
						int table = 33 >>> 16;
						int index = (0x21 & 0xffff) - Sprite.offsets[table];
						char[][] entries = Sprite.frames[table];
						if (index >= 0 && index < entries.length) {
							catalogText = entries[index];
						}
					}
					this.renderText(4, 4, catalogText, null, 7, this.smallFont);
				}

				char[] sixthText = null;
				if (29 >= 0) {
					int table = 29 >>> 16;
					int index = (0x1d & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						sixthText = entries[index];
					}
				}
				this.renderText(4, 6, sixthText, null, 8, this.smallFont);
				char[] seventhText = null;
				if (30 >= 0) {
					int table = 30 >>> 16;
					int index = (0x1e & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						seventhText = entries[index];
					}
				}
				this.renderText(4, 7, seventhText, null, 12, this.smallFont);
				Sprite ext = takeResult();
				// selectedLevel is reset to the current level each time this page is built, so
				// pages 17 and 18 start from the current level.
				this.roundCount = this.menuState;
				return ext;
			}

			case 5: {
				char[] title = null;
				if (32 >= 0) {
					int table = 32 >>> 16;
					int index = (0x20 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				char[] firstText = null;
				buildMenuSprite(5, 1, title, -2, 4, this.okLabel, this.backLabel, this.smallFont);
				if (19 >= 0) {
					int table = 19 >>> 16;
					int index = (0x13 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						firstText = entries[index];
					}
				}
				char[] settingLabel = null;
				this.renderText(5, 0, firstText, null, 13, this.smallFont);
				if (44 >= 0) {
					int table = 44 >>> 16;
					int index = (0x2c & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						settingLabel = entries[index];
					}
				}
				// One-slot argument array holding the on/off text for setting 1: key 42 when on,
				// 43 when off.
				char[][] settingArgs = new char[1][];
				int settingKey;
				if (hasFlag(1)) {
					settingKey = 42;
				} else {
					settingKey = 43;
				}
				char[] settingValue = null;
				if (settingKey >= 0) {
					int table = settingKey >>> 16;
					int index = (settingKey & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						settingValue = entries[index];
					}
				}
				settingArgs[0] = settingValue;
				this.renderText(5, 1, settingLabel, settingArgs, -1, this.smallFont);
				// The vibration value is key 65722 when enabled and 65723 when disabled. Both are
				// in table 1, and row 2 is left unused.
				char[][] vibrationArgs = new char[1][];
				int vibrationKey;
				if (!this.ready) {
					vibrationKey = 65723;
				} else {
					vibrationKey = 65722;
				}
				char[] vibrationValue = null;
				if (vibrationKey >= 0) {
					int table = vibrationKey >>> 16;
					int index = (vibrationKey & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						vibrationValue = entries[index];
					}
				}
				vibrationArgs[0] = vibrationValue;
				char[] vibrationLabel = null;
				if (65721 >= 0) {
					int table = 65721 >>> 16;
					int index = (0x100b9 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						vibrationLabel = entries[index];
					}
				}
				this.renderText(5, 3, vibrationLabel, vibrationArgs, -1, this.smallFont);
				return takeResult();
			}

			case 7: {
				char[] text = null;
				buildMenuSprite(7, 16, null, -1, 4, this.menuLabel, this.pauseText, this.smallFont);
				if (14 >= 0) {
					int table = 14 >>> 16;
					int index = (0xe & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						text = entries[index];
					}
				}
				this.renderText(7, 0, text, null, -1, this.iconSprite);
				return takeResult();
			}

			case 8:
				return createScreen(state, 4);

			case 9:
			case 10:
				return createScreen(state, 8);

			case 11: {
				char[][] menuItems = new char[3][];
				String nameText = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Name");
				// Missing application properties are replaced with placeholders, so toCharArray
				// below never runs on null.
				if (nameText == null) {
					nameText = "??";
				}
				menuItems[0] = nameText.toCharArray();
				String versionText = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version");
				if (versionText == null) {
					versionText = "?.?.?";
				}
				menuItems[1] = versionText.toCharArray();
				String vendorText = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Vendor");
				if (vendorText == null) {
					vendorText = "??";
				}
				menuItems[2] = vendorText.toCharArray();
				char[] title = null;
				if (31 >= 0) {
					int table = 31 >>> 16;
					int index = (0x1f & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				// 65679 is passed through as a packed text key; it is not looked up here.
				return buildListScreen(11, 9, 8, 65679, menuItems, title);
			}

			case 12: {
				char[] text = null;
				buildMenuSprite(12, 16, null, -1, 4, this.menuLabel, this.pauseText, this.smallFont);
				if (18 >= 0) {
					int table = 18 >>> 16;
					int index = (0x12 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						text = entries[index];
					}
				}
				this.renderText(12, 0, text, null, -1, this.iconSprite);
				return takeResult();
			}

			case 13: {
				char[] title = null;
				if (19 >= 0) {
					int table = 19 >>> 16;
					int index = (0x13 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				int option = 0;
				buildMenuSprite(13, 1, title, -2, 5, this.okLabel, this.backLabel, this.smallFont);
				// Renders menuLabels[0..4], so menuLabels must hold at least five entries.
				for (; option <= 4; option++) {
					this.renderText(13, option, Sprite.languageNames[option], null, -1, this.smallFont);
				}
				return takeResult();
			}

			case 14: {
				char[] text = null;
				buildMenuSprite(14, 16, null, -1, 4, this.menuLabel, this.pauseText, this.smallFont);
				if (65682 >= 0) {
					int table = 65682 >>> 16;
					int index = (0x10092 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						text = entries[index];
					}
				}
				this.renderText(14, 0, text, null, -1, this.iconSprite);
				return takeResult();
			}

			case 16: {
				buildMenuSprite(16, 2, null, -2, -3, this.titleText, this.backLabel, this.smallFont);
				char[] text = null;
				if (17 >= 0) {
					int table = 17 >>> 16;
					int index = (0x11 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						text = entries[index];
					}
				}
				this.renderText(16, 0, text, null, -1, this.iconSprite);
				return takeResult();
			}

			case 17:
			case 18: {
				char[] title = null;
				if (65684 >= 0) {
					int table = 65684 >>> 16;
					int index = (0x10094 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				buildMenuSprite(state, 11, title, -2, -1, this.okLabel, this.backLabel, this.smallFont);
				// The key grows with selectedLevel. A level past the end of the table gives a null
				// name instead of an exception.
				int nameKey = 88 + this.roundCount;
				char[] levelName = null;
				if (nameKey >= 0) {
					int table = nameKey >>> 16;
					int index = (nameKey & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						levelName = entries[index];
					}
				}
				this.queueMessage(state, 0, levelName, null, -1, this.smallFont, false);
				char[][] menuItems = new char[1][];
				int level = this.roundCount;
				// 65688 is 0x10098, so table 1 at offset 152 plus the rider's type (field 1). With a
				// type of 2 the offset is 154 - offsets[1].
				int firstValueKey = 65688 + getEntryField(level, 1);
				char[] firstValue = null;
				if (firstValueKey >= 0) {
					int table = firstValueKey >>> 16;
					int index = (firstValueKey & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						firstValue = entries[index];
					}
				}
				char[] firstLabel = null;
				// The same one-slot array is refilled before each row; slot 0 is overwritten for
				// the second row.
				menuItems[0] = firstValue;
				if (65705 >= 0) {
					int table = 65705 >>> 16;
					int index = (0x100a9 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						firstLabel = entries[index];
					}
				}
				char[] secondValue = null;
				this.queueMessage(state, 1, firstLabel, menuItems, -1, this.backgroundSprite, false);
				int secondValueKey = 65699 + getEntryField(level, 2);
				if (secondValueKey >= 0) {
					int table = secondValueKey >>> 16;
					int index = (secondValueKey & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						secondValue = entries[index];
					}
				}
				menuItems[0] = secondValue;
				char[] secondLabel = null;
				if (65706 >= 0) {
					int table = 65706 >>> 16;
					int index = (0x100aa & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						secondLabel = entries[index];
					}
				}
				this.queueMessage(state, 2, secondLabel, menuItems, -1, this.backgroundSprite, false);
				Sprite ext = takeResult();
				// Only the first two rows (0 and 1) can be selected, and the cursor starts on row
				// 0.
				ext.setFrameIndex(0);
				ext.setOffset(0, 1);
				return ext;
			}

			case 19: {
				char[] title = null;
				char[][] menuItems = new char[2][];
				if (65687 >= 0) {
					int table = 65687 >>> 16;
					int index = (0x10097 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				buildMenuSprite(19, 17, title, -2, 4, this.titleText, this.backLabel, this.smallFont);
				this.renderText(19, 0, getNameText(this.menuState), null, -1, this.iconSprite);
				// The stage index is shown one-based, paired with the fixed number 4, as is the
				// level below.
				menuItems[0] = Integer.toString(this.prevState + 1).toCharArray();
				char[] stageLabel = null;
				menuItems[1] = Integer.toString(4).toCharArray();
				if (65716 >= 0) {
					int table = 65716 >>> 16;
					int index = (0x100b4 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						stageLabel = entries[index];
					}
				}
				char[] typeName = null;
				this.renderText(19, 1, stageLabel, menuItems, -1, this.iconSprite);
				// stageIndex indexes levelTypes directly, so it must be within that array.
				int typeKey = 59 + glyphTableC[this.prevState];
				if (typeKey >= 0) {
					int table = typeKey >>> 16;
					int index = (typeKey & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						typeName = entries[index];
					}
				}
				menuItems[0] = typeName;
				char[] typeLabel = null;
				if (65717 >= 0) {
					int table = 65717 >>> 16;
					int index = (0x100b5 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						typeLabel = entries[index];
					}
				}
				char[] levelLabel = null;
				this.renderText(19, 2, typeLabel, menuItems, -1, this.iconSprite);
				menuItems[0] = Integer.toString(findDirectionIndex() + 1).toCharArray();
				if (65719 >= 0) {
					int table = 65719 >>> 16;
					int index = (0x100b7 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						levelLabel = entries[index];
					}
				}
				this.renderText(19, 3, levelLabel, menuItems, -1, this.iconSprite);
				Sprite ext = takeResult();
				ext.setFrameIndex(0);
				ext.setOffset(0, 1);
				return ext;
			}

			case 20:
			case 21: {
				// viewedLevel has to be set before levelTypes, levelTimes and recordTimes are read
				// below. State 20 uses whatever viewedLevel already holds.
				if (state == 21) {
					this.nextState = this.prevState;
				}
				int titleKey;
				if (!this.autoSave) {
					titleKey = 65685;
				} else {
					titleKey = 65686;
				}
				char[] title = null;
				if (titleKey >= 0) {
					int table = titleKey >>> 16;
					int index = (titleKey & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				buildMenuSprite(state, 11, title, -2, -1, this.okLabel, this.backLabel, this.smallFont);
				short levelType = glyphTableC[this.nextState];
				int typeKey = 59 + levelType;
				char[] typeName = null;
				if (typeKey >= 0) {
					int table = typeKey >>> 16;
					int index = (typeKey & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						typeName = entries[index];
					}
				}
				int line = 0;
				this.queueMessage(state, 0, typeName, null, -1, this.smallFont, false);
				char[][] menuItems = new char[2][];
				if (this.autoSave) {
					// computeRank must run before rankPosition is read. The rank is shown
					// one-based, out of 10.
					refreshRanking();
					menuItems[0] = Integer.toString(comboCount + 1).toCharArray();
					char[] rankLabel = null;
					menuItems[1] = Integer.toString(10).toCharArray();
					if (65715 >= 0) {
						int table = 65715 >>> 16;
						int index = (0x100b3 & 0xffff) - Sprite.offsets[table];
						char[][] entries = Sprite.frames[table];
						if (index >= 0 && index < entries.length) {
							rankLabel = entries[index];
						}
					}
					// line tracks the last filled row. The rank row takes row 1 only when ranking
					// is available, and every later row shifts by one.
					line = 0 + 1;
					this.queueMessage(state, 1, rankLabel, menuItems, -1, this.iconSprite, false);
				}
				int timeLine = line + 1;
				char[] timeLabel = null;
				menuItems[0] = formatTime(this.bestScores[this.nextState], this.label, false);
				if (65713 >= 0) {
					int table = 65713 >>> 16;
					int index = (0x100b1 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						timeLabel = entries[index];
					}
				}
				this.queueMessage(state, timeLine, timeLabel, menuItems, -1, this.iconSprite, false);
				line++;
				if (this.autoSave) {
					int recordTime;
					// A zero record time means no record is stored, so the row shows the level
					// time instead.
					if (this.bestTimes[this.nextState] == 0) {
						recordTime = this.bestScores[this.nextState] * 100 / 100;
					} else {
						recordTime = this.bestTimes[this.nextState];
					}
					menuItems[0] = formatTime(recordTime, this.label, false);
					char[] recordLabel = null;
					int recordLine = line + 1;
					if (65714 >= 0) {
						int table = 65714 >>> 16;
						int index = (0x100b2 & 0xffff) - Sprite.offsets[table];
						char[][] entries = Sprite.frames[table];
						if (index >= 0 && index < entries.length) {
							recordLabel = entries[index];
						}
					}
					this.queueMessage(state, recordLine, recordLabel, menuItems, -1, this.iconSprite, false);
					line++;
				}
				// The two stat rows come from getLevelValue for this level's type, with columns 0
				// and 1.
				menuItems[0] = Integer.toString(getFrameParam(levelType, 0)).toCharArray();
				char[] firstStatLabel = null;
				int firstStatLine = line + 1;
				if (65711 >= 0) {
					int table = 65711 >>> 16;
					int index = (0x100af & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						firstStatLabel = entries[index];
					}
				}
				line++;
				int secondStatLine = line + 1;
				this.queueMessage(state, firstStatLine, firstStatLabel, menuItems, -1, this.iconSprite, false);
				menuItems[0] = Integer.toString(getFrameParam(levelType, 1)).toCharArray();
				char[] secondStatLabel = null;
				if (65712 >= 0) {
					int table = 65712 >>> 16;
					int index = (0x100b0 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						secondStatLabel = entries[index];
					}
				}
				this.queueMessage(state, secondStatLine, secondStatLabel, menuItems, -1, this.iconSprite, false);
				line++;
				// State 20 adds the rows for keys 86 and 85. State 21 adds the rows for keys 85
				// and 87, in that order.
				if (state == 20) {
					char[] playLabel = null;
					int playLine = line + 1;
					if (86 >= 0) {
						int table = 86 >>> 16;
						int index = (0x56 & 0xffff) - Sprite.offsets[table];
						char[][] entries = Sprite.frames[table];
						if (index >= 0 && index < entries.length) {
							playLabel = entries[index];
						}
					}
					int returnLine = playLine + 1;
					char[] returnLabel = null;
					this.renderText(state, playLine, playLabel, null, -1, this.smallFont);
					if (85 >= 0) {
						int table = 85 >>> 16;
						int index = (0x55 & 0xffff) - Sprite.offsets[table];
						char[][] entries = Sprite.frames[table];
						if (index >= 0 && index < entries.length) {
							returnLabel = entries[index];
						}
					}
					this.renderText(state, returnLine, returnLabel, null, -1, this.smallFont);
				} else {
					int actionLine = line + 1;
					char[] returnLabel = null;
					if (85 >= 0) {
						int table = 85 >>> 16;
						int index = (0x55 & 0xffff) - Sprite.offsets[table];
						char[][] entries = Sprite.frames[table];
						if (index >= 0 && index < entries.length) {
							returnLabel = entries[index];
						}
					}
					this.renderText(state, actionLine, returnLabel, null, -1, this.smallFont);
					actionLine++;
					char[] otherLabel = null;
					if (87 >= 0) {
						int table = 87 >>> 16;
						int index = (0x57 & 0xffff) - Sprite.offsets[table];
						char[][] entries = Sprite.frames[table];
						if (index >= 0 && index < entries.length) {
							otherLabel = entries[index];
						}
					}
					this.renderText(state, actionLine, otherLabel, null, -1, this.smallFont);
				}
				Sprite ext = takeResult();
				// The cursor starts on the first of the two trailing action rows. With ranking,
				// the rows are 0 through 5, so the actions are rows 6 and 7 and the range is set
				// to (6, 8). Without ranking, the actions are rows 4 and 5 and the range is (4,
				// 6).
				ext.setFrameIndex(line + 1);
				ext.setOffset(line + 1, line + 2 + 1);
				return ext;
			}

			default:
				return null;
		}
	}

    protected Sprite createScreen(int id, int y) {
        switch (id) {
            case 8:
            case 30:
                {
                    char[] title = null;
                    // string ids hold the bank in the high half and the index in the low half
                    if (29 >= 0) {
                        int bank = 29 >>> 16;
                        // For ids below 0x10000, the bank is 0 and the index is the id minus
                        // bankOffsets[0]. An index out of range leaves the string null.
                        int index = (0x1d & 0xffff) - Sprite.offsets[bank];
                        char[][] strings = Sprite.frames[bank];
                        if (index >= 0 && index < strings.length) {
                            title = strings[index];
                        }
                    }
                    char[] firstItem = null;
                    buildMenuSprite(id, 1, title, -2, y, okLabel, backLabel, iconSprite);
                    if (39 >= 0) {
                        int bank = 39 >>> 16;
                        int index = (0x27 & 0xffff) - Sprite.offsets[bank];
                        char[][] strings = Sprite.frames[bank];
                        if (index >= 0 && index < strings.length) {
                            firstItem = strings[index];
                        }
                    }
                    renderText(id, 0, firstItem, null, 9, font);
                    char[] secondItem = null;
                    if (38 >= 0) {
                        int bank = 38 >>> 16;
                        int index = (0x26 & 0xffff) - Sprite.offsets[bank];
                        char[][] strings = Sprite.frames[bank];
                        if (index >= 0 && index < strings.length) {
                            secondItem = strings[index];
                        }
                    }
                    renderText(id, 1, secondItem, null, 10, font);
                    // Screen 30 is built the same way as screen 8 but without the item in slot 9.
                    if (id != 30) {
                        char[] lastItem = null;
                        if (31 >= 0) {
                            int bank = 31 >>> 16;
                            int index = (0x1f & 0xffff) - Sprite.offsets[bank];
                            char[][] strings = Sprite.frames[bank];
                            if (index >= 0 && index < strings.length) {
                                lastItem = strings[index];
                            }
                        }
                        renderText(id, 9, lastItem, null, 11, font);
                    }
                    return takeResult();
                }
            case 9:
                {
                    char[] title = null;
                    if (39 >= 0) {
                        int bank = 39 >>> 16;
                        int index = (0x27 & 0xffff) - Sprite.offsets[bank];
                        char[][] strings = Sprite.frames[bank];
                        if (index >= 0 && index < strings.length) {
                            title = strings[index];
                        }
                    }
                    return buildListScreen(id, 9, y, 40, null, title);
                }
            case 10:
                {
                    char[] title = null;
                    // The first option is an empty array, and the second is extraLabel.
                    char[][] options = new char[2][];
                    options[0] = new char[0];
                    options[1] = resumeText;
                    if (38 >= 0) {
                        int bank = 38 >>> 16;
                        int index = (0x26 & 0xffff) - Sprite.offsets[bank];
                        char[][] strings = Sprite.frames[bank];
                        if (index >= 0 && index < strings.length) {
                            title = strings[index];
                        }
                    }
                    return buildListScreen(id, 9, y, 55, options, title);
                }
            default:
                // Ids that are not listed build no screen.
                return null;
        }
    }

    /**
     * Only screens 9, 10 and 11 get the back label as the right softkey. A negative textId leaves
     * the text null.
     */
    private Sprite buildListScreen(int id, int itemCount, int y, int textId, char[][] options, char[] title) {
        char[] rightLabel = null;
        if (id == 9 || id == 10 || id == 11) {
            rightLabel = backLabel;
        }
        char[] text = null;
        buildMenuSprite(id, 9, title, -2, y, titleText, rightLabel, iconSprite);
        if (textId >= 0) {
            int bank = textId >>> 16;
            int index = (textId & 0xffff) - Sprite.offsets[bank];
            char[][] strings = Sprite.frames[bank];
            if (index >= 0 && index < strings.length) {
                text = strings[index];
            }
        }
        renderText(id, 0, text, options, -1, font);
        return takeResult();
    }

    public final void updateState(int elapsed) {
        // slider entries are 8 shorts: value, step, max, -, limit, previous value, vertical flag, stepping flag
        if (this.currentScreen.getState()[1] != 1 && viewY != -1) {
            int base = viewY << 3;
            int vertical;
            if (trackProfile[base + 6] == 1) {
                vertical = 1;
            } else {
                vertical = 0;
            }
            short value = trackProfile[base];
            short max = trackProfile[base + 2];
            short previous = trackProfile[base + 5];
            short limit = trackProfile[base + 4];
            short step = trackProfile[base + 1];
            int stepping;
            if (trackProfile[base + 7] == 1) {
                stepping = 1;
            } else {
                stepping = 0;
            }
            int increaseKeys;
            if (vertical == 0) {
                increaseKeys = 65792;
            } else {
                increaseKeys = 262208;
            }
            short next;
            // Increase is tested first, so if both direction masks are held, the value only goes
            // up.
            if (!hasAnySlotIn(increaseKeys)) {
                int decreaseKeys;
                if (vertical == 0) {
                    decreaseKeys = 32772;
                } else {
                    decreaseKeys = 131088;
                }
                if (!hasAnySlotIn(decreaseKeys)) {
                    if (stepping != 0) {
                        // A stepping slider jumps by step but stays below limit. For example,
                        // value 3, step 4 and limit 10 give min(7, 9) = 7. At value 7 the test 7 <
                        // 6 fails, so it stays at 7.
                        if (hasAnySlotIn(16416)) {
                            if (value < limit - step) {
                                next = (short) Math.min(value + step, limit - 1);
                            } else {
                                next = value;
                            }
                        } else {
                            // With no change, previous is loaded back into value. The write below
                            // then leaves entry 5 as it was, so the previous value only moves when
                            // a key acts on the slider.
                            next = value;
                            value = previous;
                        }
                    } else {
                        next = value;
                        value = previous;
                    }
                } else {
                    // Decreasing stops at 0. Increasing, above, stops at max.
                    next = (short) Math.max(value - 1, 0);
                }
            } else if (value < max) {
                next = (short) Math.min(value + 1, max);
            } else {
                next = value;
            }
            // The old value is stored before the new one, so entry 5 always holds the value from
            // before this tick's change.
            trackProfile[base + 5] = value;
            trackProfile[base] = next;
        }
        if (this.currentScreen.getState()[1] != 3 && this.currentScreen.getState()[1] != 4) {
            if (!hasAnySlotIn(65792)) {
                if (hasAnySlotIn(32772)) {
                    if (this.currentScreen.getState()[1] != 3 && this.currentScreen.getState()[1] != 4) {
                        Sprite screen = this.currentScreen;
                        char[][][] items = screen.getFrames();
                        int[] state = (int[]) screen.slots[0];
                        int selected = state[2];
                        int first = state[10];
                        // Type 2 screens only move the highlight (entry 7) and stop at the first
                        // item. Other types move the selection and wrap from the first item to the
                        // last.
                        if (state[1] != 2) {
                            int length;
                            // A positive entry 11 caps the list length below items.length.
                            if (state[11] <= 0) {
                                length = items.length;
                            } else {
                                length = state[11];
                            }
                            int previousItem;
                            if (selected - 1 >= first) {
                                previousItem = selected - 1;
                            } else {
                                previousItem = length - 1;
                            }
                            state[2] = previousItem;
                            state[7] = screen.frameOffset(state[2]);
                        } else {
                            state[7] = Math.max(first, selected - 1);
                        }
                    }
                    Sprite screen = this.currentScreen;
                    int id = this.trackIndex;
                    // After moving, the left softkey becomes the select label while input is still
                    // incomplete.
                    if ((screen.getState()[1] == 9 || id == 11) && !isSettled()) {
                        this.titleLabel = titleText;
                    }
                    // On screens 20 and 21, item 0 loses its left command when trackIndex is past
                    // the unlocked range. In career mode that range ends at careerIndex, and
                    // otherwise at 4.
                    if (id != 21 && id != 20 || !autoSave) {
                        if ((id == 21 || id == 20) && !autoSave && screen.getCurrentFrame() == 0 && nextState > 4) {
                            this.titleLabel = null;
                        }
                    } else if (screen.getCurrentFrame() == 0 && nextState > prevState) {
                        this.titleLabel = null;
                    }
                }
            } else {
                if (this.currentScreen.getState()[1] != 3 && this.currentScreen.getState()[1] != 4) {
                    Sprite screen = this.currentScreen;
                    char[][][] items = screen.getFrames();
                    int[] state = screen.getState();
                    int selected = state[2];
                    // For types other than 2, moving past the last item returns to the first,
                    // since nextItem starts as entry 10. Type 2 stops at the last item.
                    if (state[1] != 2) {
                        int nextItem = state[10];
                        int length;
                        if (state[11] <= 0) {
                            length = items.length;
                        } else {
                            length = state[11];
                        }
                        if (selected + 1 <= length - 1) {
                            nextItem = selected + 1;
                        }
                        state[2] = nextItem;
                        state[7] = screen.frameOffset(state[2]);
                    } else {
                        int itemCount = screen.totalFrames();
                        if (state[11] > 0) {
                            itemCount = state[11];
                        }
                        state[7] = Math.min(itemCount - 1, selected + 1);
                    }
                }
                Sprite screen = this.currentScreen;
                int id = this.trackIndex;
                // Once input is complete, the left command is cleared so it cannot be triggered
                // again.
                if ((screen.getState()[1] == 9 || id == 11) && isSettled()) {
                    this.titleLabel = null;
                }
                if (id != 21 && id != 20 || !autoSave) {
                    if ((id == 21 || id == 20) && !autoSave && screen.getCurrentFrame() == 0 && nextState > 4) {
                        this.titleLabel = null;
                    }
                } else if (screen.getCurrentFrame() == 0 && nextState > prevState) {
                    this.titleLabel = null;
                }
            }
        }
        // Only one of the three key masks is handled per tick, in this order. The mask tested
        // first is the same one that steps a slider, so on a stepping slider one press both steps
        // and selects.
        if (!hasAnySlotIn(16416)) {
            if (!hasAnySlotIn(2097152)) {
                if (hasAnySlotIn(4194304)) {
                    char[] command = this.subtitleText;
                    if (command != null) {
                        int target = this.currentScreen.findSlot(command);
                        // For findCommand, -2 means act as a selection, -1 means the code handles
                        // the command, and any other value is the screen to show.
                        if (target != -2) {
                            if (target != -1) {
                                showScreen(target);
                            } else {
                                onScreenCommand(this.currentScreen, this.trackIndex, command);
                            }
                        } else {
                            selectCurrent();
                        }
                    }
                }
            } else {
                char[] command = this.titleLabel;
                if (command != null) {
                    int target = this.currentScreen.findSlot(command);
                    if (target != -2) {
                        if (target == -1) {
                            onScreenCommand(this.currentScreen, this.trackIndex, command);
                        } else {
                            showScreen(target);
                        }
                    } else {
                        selectCurrent();
                    }
                }
            }
        } else {
            selectCurrent();
        }
        // The cooldown never goes below 0, however large elapsed is.
        delayTicks2 -= elapsed;
        if (delayTicks2 <= 0) {
            delayTicks2 = 0;
        }
        animTicks += (long) elapsed;
        frameTicks += (long) elapsed;
        // Entry 5 of the screen state is the auto-advance period, and -1 turns it off.
        int cycleTime = ((int[]) this.currentScreen.slots[0])[5];
        if (cycleTime != -1 && animTicks >= cycleTime) {
            int id = this.trackIndex;
            // When screen 3 times out, it acts the same as selecting it in selectCurrent.
            if (peekValue() == 3) {
                switch (id) {
                    case 3:
                        if (!hasMessage()) {
                            playSound(0);
                            showScreen(4);
                            break;
                        }
                        gameMode = 1;
                        autoSave = false;
                        comboStep = 1;
                        replaceValue(6);
                        break;
                    default:
                        break;
                }
            }
            // The timer is reset even when nothing fired, so the period restarts on every screen.
            animTicks = 0L;
        }
        // Entry 6 is the blink period, and -1 turns it off. Screen 3 is reloaded so it is redrawn
        // with the new blinkOn.
        int blinkTime = ((int[]) this.currentScreen.slots[0])[6];
        if (blinkTime != -1 && frameTicks >= blinkTime) {
            frameTicks = 0L;
            int id = this.trackIndex;
            if (peekValue() == 3 && id == 3) {
                boolean toggled;
                if (!soundEnabled) {
                    toggled = true;
                } else {
                    toggled = false;
                }
                soundEnabled = toggled;
                buildPage(id);
            }
        }
    }

    private void selectCurrent() {
        // In mode 5, screens of type 3 or 4 ignore selection.
        if (!isCellCovered(5) || this.currentScreen.getState()[1] != 3 && this.currentScreen.getState()[1] != 4) {
            // data[3] maps each item to a target. -1 is handled in code below, -4 does nothing,
            // and any other value is the screen to show.
            int target = ((int[]) this.currentScreen.slots[3])[this.currentScreen.getState()[2]];
            if (target == -1) {
                Sprite screen = this.currentScreen;
                int id = this.trackIndex;
                int menuType = peekValue();
                // The action taken depends on the value from peekValue(): 3, 4, 9 and 10 each have
                // their own branch, and any other value does nothing.
                if (menuType != 3) {
                    if (menuType == 4) {
                        int selected = screen.getCurrentFrame();
                        switch (id) {
                            case 9:
                            case 10:
                            case 11:
                                // Each select moves input forward one step. When that completes
                                // it, the left command is removed and nothing else runs.
                                if (!isSettled()) {
                                    shiftHistory();
                                    if (isSettled()) {
                                        titleLabel = null;
                                        return;
                                    }
                                }
                                break;
                            case 27:
                                {
                                    if (selected != 3) {
                                        if (selected != 4) {
                                            if (selected != 10) {
                                                if (selected == 5) {
                                                    boolean on;
                                                    if (!hasFlag(17)) {
                                                        on = true;
                                                    } else {
                                                        on = false;
                                                    }
                                                    setFlag(17, on);
                                                    saveSettings(-1);
                                                    if (hasFlag(17)) {
                                                        playSound(3);
                                                    }
                                                    // The cursor position is read before the screen is
                                                    // rebuilt and put back afterwards, so the toggled
                                                    // item stays selected.
                                                    int position = this.currentScreen.getState()[2];
                                                    showScreen(27);
                                                    this.currentScreen.setFrameIndex(position);
                                                }
                                                break;
                                            }
                                            // Item 10 clears score, level and objects, then saves
                                            // the profile at once.
                                            resetScore();
                                            resetLevel();
                                            resetObjects();
                                            saveGame(1);
                                            return;
                                        }
                                        showScreen(29);
                                        return;
                                    }
                                    resetState();
                                    popResult();
                                    resume();
                                    return;
                                }
                            default:
                                break;
                        }
                    } else {
                        if (menuType == 9) {
                            popResult();
                            return;
                        }
                        if (menuType == 10) {
                            switch (id) {
                                case 33:
                                    showScreen(34);
                                    return;
                                case 34:
                                    if (this.paused) {
                                        showScreen(37);
                                        return;
                                    }
                                    resetCounters();
                                    replaceValue(3);
                                    showScreen(19);
                                    return;
                                case 35:
                                    {
                                        replaceValue(3);
                                        // trackIndex runs from 0 to 3. For example, 3 plus 1 gives
                                        // 4, which becomes 0.
                                        int nextTrack = nextState + 1;
                                        if (nextTrack == 4) {
                                            nextTrack = 0;
                                        }
                                        nextState = nextTrack;
                                        showScreen(20);
                                        return;
                                    }
                                case 37:
                                    replaceValue(3);
                                    showScreen(4);
                                    return;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    int selected = screen.getCurrentFrame();
                    switch (id) {
                        case 0:
                            {
                                // lastSelection is set before saveSettings, so the stored settings
                                // include it.
                                Sprite.currentIndex = selected;
                                saveSettings(-1);
                                replaceValue(8);
                                return;
                            }
                        case 1:
                            onCommand(id, menuLabel);
                            return;
                        case 3:
                            if (hasMessage()) {
                                gameMode = 1;
                                autoSave = false;
                                comboStep = 1;
                                replaceValue(6);
                                return;
                            }
                            playSound(0);
                            showScreen(4);
                            return;
                        case 4:
                            nextState = 0;
                            if (selected != 0) {
                                if (selected == 2) {
                                    resetState2();
                                    autoSave = true;
                                    // A new career clears progress and uses a default player name.
                                    // The profile is saved before the screen changes.
                                    yesText = "RIDER".toCharArray();
                                    saveGame(1);
                                    showScreen(17);
                                    return;
                                }
                                if (selected == 1) {
                                    autoSave = false;
                                    showScreen(20);
                                    return;
                                }
                                break;
                            }
                            // Continuing a career restores the saved track and index. On first
                            // run, screen 37 is shown before screen 19.
                            autoSave = true;
                            roundCount = this.menuState;
                            nextState = prevState;
                            if (!this.paused) {
                                showScreen(19);
                                return;
                            }
                            replaceValue(10);
                            showScreen(37);
                            return;
                        case 5:
                            if (selected == 1) {
                                boolean on;
                                if (hasFlag(17)) {
                                    on = false;
                                } else {
                                    on = true;
                                }
                                setFlag(17, on);
                                saveSettings(-1);
                                // Here, switching option 17 on sets the value to 0. Under menu
                                // type 4, the same toggle sets it to 3.
                                if (hasFlag(17)) {
                                    playSound(0);
                                }
                                int position = this.currentScreen.getState()[2];
                                showScreen(5);
                                this.currentScreen.setFrameIndex(position);
                                return;
                            }
                            if (selected == 3) {
                                boolean on;
                                if (!ready) {
                                    on = true;
                                } else {
                                    on = false;
                                }
                                ready = on;
                                saveSettings(-1);
                                int position = this.currentScreen.getState()[2];
                                showScreen(5);
                                this.currentScreen.setFrameIndex(position);
                                return;
                            }
                            break;
                        case 9:
                        case 10:
                        case 11:
                            if (!isSettled()) {
                                shiftHistory();
                                if (isSettled()) {
                                    titleLabel = null;
                                    return;
                                }
                            }
                            break;
                        case 13:
                            {
                                Sprite.currentIndex = selected;
                                gameMode = 1;
                                replaceValue(7);
                                saveSettings(-1);
                                return;
                            }
                        case 16:
                            playSound(0);
                            showScreen(3);
                            return;
                        case 17:
                            if (autoSave) {
                                showScreen(19);
                                return;
                            }
                            nextState = 0;
                            showScreen(20);
                            return;
                        case 19:
                            nextState = prevState;
                            showScreen(21);
                            return;
                        case 20:
                            {
                                gameMode = 1;
                                // Math.min(4, 256) is 4, so items 4 and 5 set startMode to 1 and
                                // 2. Any other item leaves startMode as it was.
                                int firstOption = Math.min(4, 256);
                                int secondOption = firstOption + 1;
                                if (firstOption != screen.getCurrentFrame()) {
                                    if (screen.getCurrentFrame() == secondOption) {
                                        comboStep = 2;
                                    }
                                } else {
                                    comboStep = 1;
                                }
                                int track;
                                // An empty playerName picks a random track, and any other name
                                // uses careerTrack. A back press on screen 17 empties the name.
                                if (yesText.length != 0) {
                                    track = this.menuState;
                                } else {
                                    track = Sprite.randomRange(0, 18);
                                }
                                roundCount = track;
                                replaceValue(6);
                                return;
                            }
                        case 21:
                            {
                                // Items 6 and 7 set race type 1 with startMode 2, or race type 2
                                // with startMode -1. Any other item starts the race with the
                                // earlier values. Outside career mode, nothing happens.
                                int firstOption = Math.min(6, 256);
                                int secondOption = firstOption + 1;
                                if (autoSave) {
                                    if (screen.getCurrentFrame() != firstOption) {
                                        if (screen.getCurrentFrame() == secondOption) {
                                            gameMode = 2;
                                            comboStep = -1;
                                        }
                                    } else {
                                        gameMode = 1;
                                        comboStep = 2;
                                    }
                                    replaceValue(6);
                                    return;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            } else if (target != -4) {
                showScreen(target);
                return;
            }
        }
    }

    public void onCommand(int id, Object command) {
        switch (id) {
            case 0:
            case 10:
                // Commands are matched by reference against the label arrays, not by their text.
                if (command == backLabel) {
                    showScreen(8);
                    return;
                }
                break;
            case 1:
                if (command == menuLabel || command == pauseText) {
                    boolean on;
                    if (command != menuLabel) {
                        on = false;
                    } else {
                        on = true;
                    }
                    setFlag(17, on);
                }
                // The next screen depends on whether the settings were saved: 3 if they were, 16
                // if not.
                if (saveSettings(-1)) {
                    showScreen(3);
                    return;
                }
                showScreen(16);
                return;
            case 7:
            case 23:
                if (command == menuLabel) {
                    // Settings and profile are saved and audio is stopped before platformRequest,
                    // which can leave the application. Any failure of the request is ignored, and
                    // screen 4 is still shown.
                    saveSettings(-1);
                    saveGame(-1);
                    processAllSlots();
                    // open the game catalog named in the application properties
                    String catalogUrl = ((MIDlet) GameMidlet.instance).getAppProperty("UNITYGAMECATALOGURL");
                    try {
                        ((MIDlet) GameMidlet.instance).platformRequest(catalogUrl);
                    } catch (Exception e) {}
                    showScreen(4);
                    return;
                }
                break;
            case 12:
                if (command == menuLabel) {
                    saveSettings(-1);
                    saveGame(-1);
                    stopGame(false);
                    return;
                }
                break;
            case 14:
                if (command == menuLabel) {
                    resetState2();
                    yesText = "RIDER".toCharArray();
                    saveGame(1);
                    autoSave = true;
                    showScreen(17);
                    return;
                }
                if (command == pauseText) {
                    showScreen(4);
                    return;
                }
                break;
            case 17:
            case 18:
                // In career mode this break ends the method, just as the return does in the other
                // branch.
                if (command == okLabel && id == 17) {
                    if (autoSave) {
                        showScreen(19);
                        break;
                    }
                    nextState = 0;
                    showScreen(20);
                    return;
                }
                if (command == backLabel) {
                    if (id == 17) {
                        // The name is cleared and saved only for screen 17. Screen 18 just goes
                        // back.
                        yesText = new char[0];
                        saveGame(1);
                    }
                    showScreen(4);
                    return;
                }
                break;
            case 20:
                if (command == backLabel) {
                    showScreen(4);
                    return;
                }
                break;
            case 21:
                if (command == backLabel) {
                    showScreen(19);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public void onScreenCommand(Sprite screen, int id, Object command) {
        int menuType = peekValue();
        // Menu type 3 passes every command to onCommand. Type 4 handles screens 27 to 29, and
        // other types ignore commands.
        if (menuType != 3) {
            if (menuType == 4) {
                switch (id) {
                    case 27:
                        if (command == backLabel) {
                            resetState();
                            popResult();
                            resume();
                            return;
                        }
                        return;
                    case 28:
                        // Leaving a race of type 2 also wipes score, level and objects. raceType
                        // is always set back to 1.
                        if (command == menuLabel) {
                            processAllSlots();
                            releaseResources();
                            popResult();
                            replaceValue(2);
                            if (gameMode == 2) {
                                resetScore();
                                resetLevel();
                                resetObjects();
                                saveGame(1);
                            }
                            gameMode = 1;
                            return;
                        }
                        break;
                    case 29:
                        {
                            // On screen 29 any command other than yes returns to screen 27, and
                            // yes restarts the race.
                            if (command != menuLabel) {
                                if (id != 29) {
                                    processAllSlots();
                                    releaseResources();
                                    popResult();
                                    replaceValue(2);
                                    showScreen(21);
                                    return;
                                }
                                break;
                            }
                            setGameState(2);
                            popResult();
                            return;
                        }
                    default:
                        return;
                }
                // A command on screen 28 other than yes comes back here and reopens screen 27.
                showScreen(27);
                return;
            }
            return;
        }
        onCommand(id, command);
    }

	/**
	 * Synchronized, so painting never runs alongside other synchronized methods of this screen.
	 */
	public final synchronized void paint(Graphics graphics) {
		int screenState = peekValue();
		switch (screenState) {
		case 1:
		case 2:
		case 6:
		case 7:
		case 8:
		case 11: {
			// loading screen with progress bar
			int background;
			if (screenState == 1) {
				background = 16777215;
			} else {
				background = 4210752;
			}
			graphics.setColor(background);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (screenState == 1) {
				// Anchor 3 centres the image on the screen centre.
				graphics.drawImage(bufferImage, screenWidth / 2, screenHeight / 2, 3);
			}
			// The bar is 4% of the height minus 1, but never under 5. A height of 208 gives 832 /
			// 100 - 1 = 7.
			int barHeight = (screenHeight << 2) / 100 - 1;
			if (barHeight < 5) {
				barHeight = 5;
			}
			int barY = screenHeight * 89 / 100 - barHeight;
			int barX = screenWidth * 15 / 100;
			// drawRect covers width + 1 pixels, so the outline uses width - 1. The fill sits two
			// pixels inside it.
			int fillHeight = barHeight - 1 - 2;
			int barWidth = screenWidth * 70 / 100 - 1;
			int fillWidth = barWidth - 1 - 2;
			int fillY = barY + 1 + 1;
			roundIndex = fillY;
			int progress = computeRatio();
			int fillX = barX + 1 + 1;
			if (progress != -4096) {
				if (screenState == 1) {
					graphics.setColor(16735488);
				} else {
					graphics.setColor(16777215);
				}
				graphics.drawRect(barX, barY, barWidth, barHeight);
				if (screenState == 1) {
					graphics.setColor(16735488);
				} else {
					graphics.setColor(7763574);
				}
				// Progress is a 12-bit fixed-point fraction, so 4096 fills the bar. For example, a
				// fillWidth of 100 and a progress of 2048 give 100 * 2048 >> 12 = 50 pixels. Any
				// other value than -4096 draws the bar; -4096 skips it and falls through to the
				// prompt.
				graphics.fillRect(fillX, fillY, fillWidth * progress >> 12, fillHeight);
				if (screenState != 1) {
					char[] label = null;
					if (34 >= 0) {
						int page = 34 >>> 16;
						// A text id keeps its page in the high 16 bits, and its index within that
						// page is the low 16 bits minus pageOffsets[page]. Id 34 gives page 0 and
						// index 34 - pageOffsets[0]. An index outside the page leaves the label
						// null.
						int index = (0x22 & 0xffff) - Sprite.offsets[page];
						char[][] table = Sprite.frames[page];
						if (index >= 0 && index < table.length) {
							label = table[index];
						}
					}
					graphics.setColor(0);
					activeFont.drawChars(graphics, label, screenWidth / 2, barY - scaleX(2), 33);
				}
				break;
			}
			if (turning) {
				char[] prompt = null;
				if (13 >= 0) {
					int page = 13 >>> 16;
					int index = (0xd & 0xffff) - Sprite.offsets[page];
					char[][] table = Sprite.frames[page];
					if (index >= 0 && index < table.length) {
						prompt = table[index];
					}
				}
				char[][] lines = wrapText(prompt, null, 0, 0, backgroundSprite, false);
				int textHeight = lines.length * (2 + backgroundSprite.getFirstValue());
				roundIndex = Math.min(roundIndex, screenHeight - textHeight);
				drawLines(graphics, backgroundSprite, lines, 0, roundIndex, screenWidth, 0, getSlotParam(), true, false);
			}
			break;
		}
		case 3:
		case 4:
		case 9:
		case 10: {
			// menu screens
			Sprite screen = this.currentScreen;
			int screenType = screen.getState()[1];
			int id = this.trackIndex;
			drawBackground(graphics);
			switch (screenType) {
			case 1: {
				getTextArea(graphics, this.areaRect);
				drawLabel(graphics, screen, this.areaRect);
				break;
			}
			case 2:
			case 9:
			case 15:
			case 16: {
				int lineHeight = backgroundSprite.getFirstValue() + 2;
				drawBackground(graphics);
				int[] area = getTextArea(graphics, this.areaRect);
				int textHeight = screen.getFrames()[0].length * lineHeight;
				int arrowWidth = this.font.measure(helpText);
				int arrowHeight = this.font.getFirstValue();
				if (textHeight > this.contentHeight) {
					int topY = area[1];
					int arrowBottomY = area[1] + area[3] - arrowHeight;
					// With a null Graphics this call only measures the shown height, which is then
					// used to centre the text vertically.
					int shownHeight = drawLines(null, backgroundSprite, screen.getFrames()[0], area[0], 0, area[2], getSlotStatus(), getSlotParam(), true, false);
					int textY = topY + (area[3] - shownHeight) / 2;
					drawLines(graphics, backgroundSprite, screen.getFrames()[0], area[0], textY, area[2], getSlotStatus(), getSlotParam(), true, false);
					int arrowX = area[0] + (area[2] >> 1) - arrowWidth / 2;
					if (!isSlotEmpty()) {
						this.font.drawChars(graphics, helpText, arrowX, topY, 20);
					}
					if (!isSettled() && textHeight > this.contentHeight) {
						this.font.drawChars(graphics, aboutText, arrowX, arrowBottomY, 20);
					} else if (screen.getState()[1] == 9) {
						// On a screen of type 9 scrolled to the end, the left soft key label is
						// cleared.
						titleLabel = null;
					}
				} else {
					int textY = area[1] + area[3] / 2 - textHeight / 2;
					drawLines(graphics, backgroundSprite, screen.getFrames()[0], area[0], textY, area[2], 0, screen.getFrames()[0].length, true, false);
					if (screen.getState()[1] == 9 || screen.getState()[1] == 2) {
						titleLabel = null;
					}
				}
				drawFrame(graphics);
				break;
			}
			case 3:
			case 4:
			case 7:
			case 8:
			case 10:
			case 12:
			case 14: {
				this.areaRect = getTextArea(graphics, this.areaRect);
				int left = this.areaRect[0];
				if (screen.getFrames() != null) {
					int top = this.areaRect[1] + 2;
					if (screen.getState()[1] != 7 && screen.getState()[1] != 8 && screen.getState()[1] != 14) {
						getTextArea(null, this.areaRect);
						drawLabel(graphics, screen, this.areaRect);
					} else {
						// measure first, then draw vertically centred
						drawTextBox(graphics, left,
								top + (this.contentHeight - drawTextBox(null, left, top, screenWidth - left, this.contentHeight, screen, this.font, backgroundSprite)) / 2,
								screenWidth - left, this.contentHeight, screen, this.font, backgroundSprite);
					}
				}
				drawFrame(graphics);
				break;
			}
			case 5:
				// A screen image is shown centred over a flat fill; without one, the menu
				// background is used.
				if (backgroundImage != null) {
					graphics.setColor(-13421773);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
				} else {
					drawBackground(graphics);
				}
				if (soundEnabled) {
					// The caption sits flush with the bottom of the screen, one menu font line per
					// text line.
					int captionY = screenHeight - this.font.getFirstValue() * screen.getFrames()[0].length;
					drawLines(graphics, this.font, screen.getFrames()[0], 0, captionY, screenWidth, 0, screen.getFrames()[0].length, true, true);
				}
				break;
			case 11: {
				int withMargin;
				// Screens 23 to 25 get no left margin of two font heights in the list.
				if (id != 23 && id != 24 && id != 25) {
					withMargin = 1;
				} else {
					withMargin = 0;
				}
				getTextArea(graphics, this.areaRect);
				int[] rect = this.areaRect;
				int[] listInfo = new int[6];
				int margin = 2 * this.font.getFirstValue();
				if (withMargin != 0) {
					listInfo[5] = margin;
				}
				int titleY = scaleX(8);
				this.font.drawChars(graphics, screen.getFrames()[0][0], screenWidth / 2, titleY, 1);
				// The arrows beside the title move 1 pixel on alternate ticks. They are hidden
				// when arrowMode is -21555.
				if (checksum != -21555) {
					int titleWidth = this.font.measure(screen.getFrames()[0][0]);
					int bounce;
					if (baseWidth % 2 >= 1) {
						bounce = 0;
					} else {
						bounce = 1;
					}
					this.font.drawChars(graphics, resumeText, screenWidth / 2 - titleWidth / 2 - 5 - bounce, titleY, 1);
					this.font.drawChars(graphics, exitText, screenWidth / 2 + titleWidth / 2 + 5 + bounce, titleY, 1);
				}
				int listY = (titleY << 1) + this.font.getFirstValue() + rect[1];
				paintPage(graphics, rect[0], listY, rect[2], rect[1] + rect[3] - listY, screen, 1, -1, listInfo, this.font, smallFont, true);
				if (screen.totalFrames() > 1) {
					this.font.drawChars(graphics, exitText, listInfo[5] / 2, listInfo[2], 1);
				}
				break;
			}
			case 13: {
				// results table with five columns
				Sprite font = this.font;
				int titleY = scaleX(5);
				this.font.drawChars(graphics, screen.getLines()[0], screenWidth / 2, titleY, 17);
				int subtitleY = titleY + this.font.getFirstValue();
				int tableWidth = 0;
				char[] trackName = lookupString(59 + glyphTableC[nextState]);
				this.font.drawChars(graphics, trackName, screenWidth / 2, subtitleY, 17);
				int tableTop = subtitleY + this.font.getFirstValue();
				int fontHeight = this.font.getFirstValue();
				int[] columnWidths = new int[5];
				int[] columnEdges = new int[10];
				for (int column = 0; column < 5; column++) {
					for (int row = 0; row < screen.getFrames().length; row++) {
						char[][][] content = screen.getFrames();
						int cellWidth = this.font.measure(content[row][column]) + 4;
						columnWidths[column] = Math.max(columnWidths[column], cellWidth);
					}
					tableWidth += columnWidths[column];
				}
				// Five columns leave six equal gaps, including both outer margins. The remainder
				// of the division is split evenly on both sides. For example, a width of 176 with
				// a table of 140 gives a gap of 6 and a first column at x = 6.
				int gap = (screenWidth - tableWidth) / 6;
				int columnX = (screenWidth - tableWidth - gap * 6) / 2 + gap;
				for (int column = 0; column < 5; column++) {
					// columnEdges holds a left and a right x for each column. Odd columns are
					// drawn from the left edge and even columns from the right edge.
					columnEdges[column << 1] = columnX + 2;
					columnEdges[(column << 1) + 1] = columnX - 2 + columnWidths[column];
					columnX += columnWidths[column] + gap;
				}
				int rowHeight = fontHeight + 1;
				int footer = Math.max(getLayerCount(), font.getFirstValue());
				int available = screenHeight - tableTop - footer;
				int rowCount = screen.getFrames().length;
				int rowsShown = available / rowHeight;
				int tableY = tableTop + (available - rowsShown * rowHeight) / 2;
				int firstRow = getSlotStatus();
				int totalRows = screen.getFrames().length;
				int endCandidate = firstRow + rowsShown;
				int lastRow;
				if (endCandidate >= totalRows) {
					lastRow = totalRows;
				} else {
					lastRow = endCandidate;
				}
				if (lastRow >= rowCount) {
					// Once the window reaches the end of the table, it is pulled back so the last
					// rows fill the screen. It is clamped to row 0 when every row fits.
					firstRow = rowCount - rowsShown;
					if (firstRow < 0) {
						firstRow = 0;
						lastRow = rowCount;
					} else {
						lastRow = rowCount;
					}
				}
				int row = firstRow;
				graphics.setColor(9737364);
				int rowY = tableY + 1;
				graphics.drawLine(0, tableY, screenWidth, tableY);
				while (row < lastRow) {
					int highlighted;
					// highlightedRow is 1-based; a value of 0 highlights no row.
					if (row == transitionTimer - 1) {
						highlighted = 1;
					} else {
						highlighted = 0;
					}
					char[][] cells = screen.getFrames()[row];
					if (highlighted != 0) {
						graphics.setColor(11143938);
						graphics.fillRect(0, rowY, screenWidth, this.font.getFirstValue());
					}
					for (int column = 0; column < 5; column++) {
						if (column % 2 != 0) {
							this.font.drawChars(graphics, cells[column], 0 + columnEdges[column << 1], rowY, 20);
						} else {
							this.font.drawChars(graphics, cells[column], 0 + columnEdges[(column << 1) + 1], rowY, 24);
						}
					}
					row++;
					graphics.setColor(9737364);
					graphics.fillRect(0, rowY + this.font.getFirstValue(), screenWidth, 1);
					rowY += rowHeight;
				}
				int arrowX = screenWidth / 2;
				int arrowY = rowY + 2;
				if (lastRow != rowCount) {
					this.font.drawChars(graphics, aboutText, arrowX, arrowY, 20);
				} else {
					// Stores the clamped start back, so the scroll position cannot run past the
					// end.
					setSlotValue(firstRow);
				}
				if (!isSlotEmpty()) {
					this.font.drawChars(graphics, helpText, arrowX, arrowY, 24);
				}
				drawFrame(graphics);
				break;
			}
			case 17: {
				getTextArea(graphics, this.areaRect);
				drawLabel(graphics, screen, this.areaRect);
				break;
			}
			default:
				break;
			}
			break;
		}
		case 5:
			switch (stage) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12: {
				// sky bands and horizon
				graphics.setClip(0, checkpoint, screenWidth, activeIndex - checkpoint);
				int viewWidth = screenWidth;
				// Four 15-pixel colour bands stack upwards from just above the horizon; the
				// topmost one fills to the top.
				int bandY = this.bottomY - checkpoint - 15;
				graphics.setColor(bandColors[3]);
				graphics.fillRect(0, bandY, viewWidth, this.bottomY);
				graphics.setColor(bandColors[2]);
				int band2Y = bandY - 15;
				graphics.fillRect(0, band2Y, viewWidth, 15);
				int band1Y = band2Y;
				graphics.setColor(bandColors[1]);
				graphics.fillRect(0, band1Y - 15, viewWidth, 15);
				graphics.setColor(bandColors[0]);
				graphics.fillRect(0, 0, viewWidth, band1Y - 15);
				playerSprite.getFrameBounds(0, cameraPos);
				// backgroundOffset is 12-bit fixed point; the shift gives whole pixels.
				int tileX = driftFactor >> 12;
				int horizon = this.bottomY;
				int tileWidth = cameraPos[2];
				if (tileWidth > 0 && tileWidth > 0) {
					// Steps left until the first tile starts at or before x = 0, so the tiles
					// cover the screen from the left edge. The tileWidth > 0 check keeps both
					// loops from running forever.
					for (; tileX > 0; tileX -= tileWidth) {}
					for (; tileX < screenWidth; tileX += tileWidth) {
						if (tileX + tileWidth > 0) {
							playerSprite.paintFrame(graphics, 0, -1, tileX, horizon);
						}
					}
				}
				// The ground colour fills the lines between the end of the road data and the
				// horizon, using the colour of the last even road row.
				int roadTop = Math.min(this.bottomY, getPixelX() + viewSize - this.roadLength);
				int lastLine = this.roadLength - 1;
				int groundColor = getTileFrame(true, lastLine - (lastLine & 1), 0);
				for (int line = this.roadLength; line <= activeIndex - roadTop; line++) {
					graphics.setColor(groundColor);
					graphics.fillRect(0, activeIndex - line, screenWidth, 1);
				}
				for (int line = this.roadLength; line <= 0; line++) {
					graphics.setColor(groundColor);
					graphics.fillRect(0, activeIndex - line, screenWidth, 1);
				}
				// road surface, drawn in runs of equal band
				int band = depths[0] >> 2;
				int shade = band;
				int start = 0;
				int edge = 0;
				int offsetX = getCameraY();
				while (true) {
					int previousEdge = edge;
					if (start >= this.roadLength) {
						break;
					}
					int end;
					for (end = start + 1; end < this.roadLength; end++) {
						// Road rows are used in pairs, so end - (end & 1) rounds down to the even
						// row. The band is the stored value shifted right by 2. A run grows until
						// the band changes, and the whole run is then filled with one rectangle
						// per side.
						if (band != depths[end - (end & 1)] >> 2) {
							band = depths[end - (end & 1)] >> 2;
							break;
						}
					}
					int last = 0;
					if (end > this.roadLength - 1) {
						end = this.roadLength - 1;
						last = 1;
					}
					int startX = offsetX + carPositions[start - (start & 1)];
					edge = offsetX + carPositions[end - (end & 1)];
					int endX;
					if (edge == -21555) {
						if (screenWidth - previousEdge < previousEdge) {
							edge = previousEdge;
							startX = screenWidth;
							endX = screenWidth;
						} else {
							startX = 0;
							edge = previousEdge;
							endX = 0;
						}
					} else {
						endX = edge;
					}
					shade++;
					int leftColor = getTileFrame(true, end - (end & 1), shade);
					// The left colour fills up to the wider of the two x values and the right
					// colour starts at the narrower one. Since the right side is drawn last, it
					// wins where the two overlap.
					int right = Math.max(startX, endX);
					graphics.setColor(leftColor);
					graphics.fillRect(0, activeIndex - end, right, end - start);
					int rightColor = getTileFrame(false, end - (end & 1), shade);
					int left = Math.min(startX, endX);
					graphics.setColor(rightColor);
					graphics.fillRect(left, activeIndex - end, screenWidth - left, end - start);
					if (last != 0) {
						break;
					}
					start = end;
				}
				// road texture slices, two pixels high
				int sliceBaseY = getPixelX() + viewSize - 2;
				int sliceOffsetX = getCameraY();
				for (int row = 0; row < this.roadLength; row += 2) {
					// Rows whose centre holds -21555 draw no slice.
					if (carPositions[row] != -21555) {
						int sliceX = sliceOffsetX + carPositions[row];
						byte sliceRow = carGrid[row];
						int sliceType = bonusData[row];
						int sliceY = sliceBaseY - row;
						if (sliceType < 0) {
							sliceType &= 0xff;
						}
						int spriteIndex = sliceType >> 1;
						// The unsigned slice type halved picks the sprite, clamped to the last
						// sprite. sliceRow selects a 2-pixel strip in that sprite.
						if (spriteIndex > screens.length - 1) {
							spriteIndex = screens.length - 1;
						}
						int sourceY = sliceRow << 1;
						Sprite slice = screens[spriteIndex];
						int sliceWidth = slice.image.getWidth();
						do {
							slice.drawRegion(graphics, 0, sourceY, sliceWidth, 2, 0, sliceX - (sliceWidth >> 1), sliceY);
							// Only row 0 is repeated downwards, filling the gap between the
							// nearest road row and roadBottom.
							if (row != 0) {
								break;
							}
							sliceY += 2;
						} while (sliceY < activeIndex);
					}
				}
				// objects, ten ints per entry, drawn back to front
				int objectOffsetX = getCameraY();
				int objectOffsetY = getPixelX();
				// Each object entry is ten ints: x, y, frame, type, and at offset 4 a value passed
				// on to drawComposite. Walking from the last entry to the first draws the first
				// entry on top. disabledFlags is indexed by type, so it must cover every type
				// stored here.
				for (int entry = 10 * (eventCount - 1); entry >= 0; entry -= 10) {
					int type = eventQueue[entry + 3];
					if (type >= 0 && !disabledFlags[type]) {
						int frame = eventQueue[entry + 2];
						if (frame >= 0 && frame < Integer.MAX_VALUE) {
							int x = eventQueue[entry] + objectOffsetX;
							int y = eventQueue[entry + 1] + objectOffsetY;
							switch (type) {
							case 1:
								carSprites[0].paintSprite(graphics, x, y, 0);
								break;
							case 2:
							case 21:
								break;
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
							case 17:
							case 18:
							case 19:
							case 20:
								// Types 3 to 20 map onto objectSprites[0] to [17]. Type 1 reuses
								// objectSprites[0] with frame 0, and types 2 and 21 are never
								// drawn.
								carSprites[type - 3].paintSprite(graphics, x, y, frame);
								break;
							default:
								if (type >= 22 && type < 99 && spriteList[type] != null) {
									int alpha;
									if (type != -1) {
										alpha = 0;
									} else {
										alpha = 255;
									}
									spriteList[type].paintLayer(graphics, x, y, frame, opponentSprites, eventQueue[entry + 4], alpha);
									if (type == Integer.MAX_VALUE) {
										spriteList[type].paintLayer(graphics, x, y, frame, opponentSprites, eventQueue[entry + 4], alpha);
									}
								}
								break;
							}
						}
					}
				}
				// HUD, redrawn fully only when dirty
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// A new lap time forces a full HUD redraw.
				if (lastTarget != bestTime) {
					lastTarget = bestTime;
					dirty = true;
				}
				// When nothing changed, only every second frame redraws the clock, lap, rank and
				// speed. redrawTick alternates 0 and 1. A dirty frame always redraws and first
				// repaints the bars, labels and soft keys.
				if (!dirty && selectionTop < 1) {
					selectionTop++;
				} else {
					selectionTop = 0;
					if (dirty) {
						graphics.setColor(4938103);
						graphics.fillRect(0, hudTop, screenWidth, screenHeight - hudTop);
						graphics.setColor(bandColors[0]);
						graphics.fillRect(0, 0, screenWidth, checkpoint);
						Sprite font = this.iconSprite;
						int modeText = getEntryField(roundCount, 6);
						char[] modeLabel = null;
						if (modeText >= 0) {
							int page = modeText >>> 16;
							int index = (modeText & 0xffff) - Sprite.offsets[page];
							char[][] table = Sprite.frames[page];
							if (index >= 0 && index < table.length) {
								modeLabel = table[index];
							}
						}
						font.drawChars(graphics, modeLabel, selectionCount, selectionStep, 6);
						if (gameMode == 2) {
							graphics.setColor(bandColors[0]);
							graphics.fillRect(originX, 0, spanHeight, checkpoint);
							int best = checkpointTimes2[0];
							// The current lap time replaces the stored best only when it is
							// positive and lower.
							if (bestTime > 0 && bestTime < best) {
								best = bestTime;
							}
							drawRow(graphics, best, originX, originY, 6, this.iconSprite);
						}
						drawSoftKeys(graphics, titleLabel, this.subtitleText);
					}
					graphics.setColor(bandColors[0]);
					graphics.fillRect(primaryOffset, 0, keyState, checkpoint);
					int time;
					if (gameMode == 2) {
						time = this.loadTotal;
					} else {
						time = this.loadTotal - lapCount;
					}
					drawRow(graphics, time, primaryOffset, secondaryOffset, 6, this.iconSprite);
					if (stage >= 9 && gameMode == 1 && (carRank[0] != keyUp || dirty)) {
						keyUp = carRank[0];
						// carRank[0] counts from 0, so the leader of 10 riders shows "1/10".
						String lapText = new StringBuffer().append(keyUp + 1).append("/").append(carCount).toString();
						graphics.setColor(bandColors[0]);
						graphics.fillRect(scrollPos, 0, stepLimit, checkpoint);
						this.iconSprite.drawString(graphics, lapText, scrollPos, scrollTarget, 6);
					}
					if (stage >= 9 && this.keyRepeat == -1) {
						if (gameMode == 1 && (currentPage != this.loadStep || dirty)) {
							char[] rankLabel = null;
							if (135 >= 0) {
								int page = 135 >>> 16;
								int index = (0x87 & 0xffff) - Sprite.offsets[page];
								char[][] table = Sprite.frames[page];
								if (index >= 0 && index < table.length) {
									rankLabel = table[index];
								}
							}
							this.iconSprite.drawChars(graphics, rankLabel, deltaY, limitX, 20);
							this.loadStep = currentPage;
							// A negative rank shows as 1. The shown place is capped so that it
							// never exceeds rankTotal.
							if (this.loadStep < 0) {
								this.loadStep = 0;
							}
							StringBuffer buffer = new StringBuffer().append(" ");
							int shown;
							if (this.loadStep + 1 > comboStep) {
								shown = this.loadStep;
							} else {
								shown = this.loadStep + 1;
							}
							String rankText = buffer.append(shown).append("/").append(comboStep).toString();
							graphics.setColor(4938103);
							graphics.fillRect(rowStart, rowEnd, scrollSpeed + 1, this.iconSprite.getFirstValue());
							this.iconSprite.drawString(graphics, rankText, rowStart, rowEnd, 20);
						}
						if (gameMode == 2 && (keyDown != splashTimer || dirty)) {
							splashTimer = keyDown;
							if (keyDown >= 60000) {
								// a minute or more left: show whole minutes
								StringBuffer buffer = new StringBuffer()
										.append(Integer.toString((keyDown - 1) / 60000 + 1)).append(" ");
								char[] unit = null;
								if (134 >= 0) {
									int page = 134 >>> 16;
									int index = (0x86 & 0xffff) - Sprite.offsets[page];
									char[][] table = Sprite.frames[page];
									if (index >= 0 && index < table.length) {
										unit = table[index];
									}
								}
								char[] minutesText = buffer.append(new String(unit)).toString().toCharArray();
								graphics.setColor(4938103);
								graphics.fillRect(colEnd, spanWidth, colStart + 1, this.iconSprite.getFirstValue());
								this.iconSprite.drawChars(graphics, minutesText, colEnd, spanWidth, 20);
							} else {
								int halfHeight = this.iconSprite.getFirstValue() / 2;
								graphics.setColor(4938103);
								graphics.fillRect(colEnd, spanWidth, keyState + 1, this.iconSprite.getFirstValue());
								drawRow(graphics, keyDown, colEnd, spanWidth + halfHeight, 6, this.iconSprite);
							}
						}
					}
					// Raw speed divided by 910, with negative values shown as 0. Only the last
					// three digits fit. Tens and hundreds are drawn only when reached, so no
					// leading zeros appear.
					int speed = Math.max(distances[0] / 910, 0);
					ballSprite.getFrameBounds(3, cameraPos);
					graphics.setColor(4938103);
					graphics.fillRect(limitY, tickStep, cameraPos[2], cameraPos[3]);
					if (!ready) {
						// Kilometres to miles: 100 becomes 62.
						speed = speed * 1000 / 1609;
					}
					overlaySprite.drawString(graphics, new StringBuffer().append("").append(speed % 10).toString(), waveStep, frameCount, 8);
					if (speed >= 10) {
						overlaySprite.drawString(graphics, new StringBuffer().append("").append(speed / 10 % 10).toString(), markerStep,
								waveValue, 8);
					}
					if (speed >= 100) {
						overlaySprite.drawString(graphics, new StringBuffer().append("").append(speed / 100 % 10).toString(),
								tickLimit, markerPos, 8);
					}
					dirty = false;
				}
				// message box of up to three lines
				if (this.messageLines != null) {
					char[][] lines = this.messageLines;
					// The box is sized from the first line only, padded by 5 on each side and
					// raised 29 pixels above centre. At least one line is expected, and at most
					// three are drawn.
					int boxTextWidth = this.font.measure(lines[0]);
					int boxTextHeight = lines.length * this.font.getFirstValue();
					int textX = (screenWidth - boxTextWidth) / 2;
					int boxX = textX - 5;
					int boxWidth = boxTextWidth + 10;
					int textY = (screenHeight - boxTextHeight) / 2 - 29;
					graphics.setColor(0);
					int boxHeight = boxTextHeight + 10;
					int boxY = textY - 5;
					graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
					if (0 != 0) {
						boxWidth += 4;
						boxX -= 2;
						graphics.setColor(0);
						boxY -= 2;
						graphics.fillRect(boxX, boxY, boxWidth, 2);
						boxHeight += 4;
						graphics.fillRect(boxX, boxY, 2, boxHeight);
						graphics.fillRect(boxX, boxY + boxHeight - 2, boxWidth, 2);
						graphics.fillRect(boxX + boxWidth - 2, boxY, 2, boxHeight);
						graphics.setColor(0);
					} else {
						graphics.setColor(16777215);
					}
					graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
					if (lines.length >= 2) {
						this.font.drawChars(graphics, lines[0], textX + boxTextWidth / 2, textY + boxTextHeight / lines.length, 33);
						this.font.drawChars(graphics, lines[1], textX + boxTextWidth / 2, textY + (boxTextHeight << 1) / lines.length, 33);
					} else {
						this.font.drawChars(graphics, lines[0], textX + boxTextWidth / 2, textY + boxTextHeight / lines.length, 33);
					}
					if (lines.length == 3) {
						this.font.drawChars(graphics, lines[2], textX + boxTextWidth / 2, textY + boxTextHeight, 33);
					}
				}
				// sliding banner and start lights
				this.defaultFont.getFrameBounds(0, cameraPos);
				int slideWidth = cameraPos[2];
				int slideX = (screenWidth - slideWidth) / 2;
				int slideY = screenHeight / 4;
				this.defaultFont.getFrameBounds(9, cameraPos);
				int lightHeight = cameraPos[3];
				if (stage == 9 && textHeight > 0) {
					int hiddenX = -slideX;
					int drawX;
					if (textWidth == ringIndex && menuTop < scrollLine) {
						int targetX;
						if (this.repeatDelay % 2 == 0) {
							targetX = -slideWidth;
						} else {
							targetX = screenWidth;
						}
						// Over slideDuration the banner moves from its centred x towards the
						// target. Even frames leave to the left and odd frames leave to the right.
						drawX = slideX + (Sprite.divFixed((targetX - slideX) * menuTop, scrollLine) >> 12);
					} else if (menuTop >= 0) {
						if (textWidth != ringIndex) {
							drawX = slideX;
						} else {
							drawX = hiddenX;
						}
					} else {
						drawX = slideX;
					}
					if (textVisible) {
						this.defaultFont.paintFrame(graphics, this.repeatDelay, -1, drawX, slideY);
					}
				}
				if (this.keyRepeat == -1 && lineSpacing < 0) {
					break;
				}
				int lightY = (screenHeight - lightHeight) / 2;
				if (stage != 9) {
					// Outside phase 9 the light slides from x = 5 to fully off the left edge as
					// lightProgress goes from 0 to 1000. With a frame width of 40 and a progress
					// of 500: 5 - 45 * 500 / 1000 = -17.
					int lightX = 5 - (5 - -this.defaultFont.getFrameBounds(9, cameraPos)[2]) * lineSpacing / 1000;
					this.defaultFont.paintFrame(graphics, 9, -1, lightX, lightY);
					Sprite sprite = this.defaultFont;
					int light;
					if (this.keyRepeat >= 0) {
						light = this.keyRepeat;
					} else {
						light = 0;
					}
					sprite.paintFrame(graphics, 9 + light, -1, lightX, lightY);
					break;
				}
				int hiddenLightX = -this.defaultFont.getFrameBounds(9, cameraPos)[2];
				// In phase 9 the move is reversed: the light slides in from -width at progress 0
				// to x = 5 at 1000.
				int lightX = hiddenLightX - (hiddenLightX - 5) * lineSpacing / 1000;
				this.defaultFont.paintFrame(graphics, 9, -1, lightX, lightY);
				break;
			}
			default:
				break;
			}
			break;
		default:
			break;
		}
		// debug text lines at the top of the screen
		if (caption[0] != null || caption[2] != null && activeEntry != null) {
			// Up to three debug lines, each on a filled strip as wide as its text.
			int y = 0;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int lineHeight = activeEntry.getFirstValue() + 1;
			int line = 0;
			while (line < 3) {
				char[] text = caption[line];
				if (text != null) {
					int textWidth = activeEntry.measureRange(text, 0, text.length);
					graphics.setColor(16711935);
					graphics.fillRect(0, y, textWidth, lineHeight);
					graphics.setColor(0);
					activeEntry.drawChars(graphics, text, 0, text.length, 0, y, 20);
				}
				line++;
				y += lineHeight;
			}
		}
	}

    private int drawTextBox(Graphics graphics, int left, int top, int right, int height, Sprite text,
                            Sprite textSkin, Sprite anim) {
        int lineHeight = anim.getFirstValue();
        // Two extra pixels between lines, so a line height of 12 gives a 14-pixel spacing.
        int lineSpacing = lineHeight + 2;
        // Leaves room for one arrow row of the skin's line height above the text and one below.
        int textAreaHeight = height - 2 * textSkin.getFirstValue();

        // Counted against the full height, not the area between the arrows.
        int linesPerPage = height / lineSpacing;
        int lineCount = text.totalFrames();
        boolean showUpArrow = false;
        boolean showDownArrow = false;

        int usedHeight;
        int textEndY;
        int textStartY;
        if (lineCount > linesPerPage) {
            // keep only whole lines and centre them between the arrows, then apply the scroll offset
            usedHeight = textAreaHeight / lineSpacing * lineSpacing;
            int areaTop = top + textSkin.getFirstValue() + (textAreaHeight - usedHeight) / 2;
            textEndY = areaTop - 1 + usedHeight + 2;
            // Each scrollTable entry spans 8 shorts; the scroll offset is the product of the
            // entry's element 0 and element 3.
            int scrollBase = viewY << 3;
            textStartY = areaTop - trackProfile[scrollBase] * trackProfile[scrollBase + 3];
            if (!isSlotEmpty()) {
                showUpArrow = true;
            }
            if (!isSettled()) {
                showDownArrow = true;
            }
        } else {
            textStartY = top;
            usedHeight = lineCount * lineSpacing;
            textEndY = top - 1 + usedHeight + 2;
        }

        if (graphics != null) {
            char[][][] aC = text.getFrames();
            loop:
            for (int id = 0; id < aC.length; id++) {
                int rowid = 0;
                graphics.setColor(16777215);
                for (; rowid < text.getFrames()[id].length; rowid++) {
                    // Lines scrolled above the area are skipped.
                    if (textStartY >= textEndY - usedHeight - 1) {
                        anim.drawChars(graphics, aC[id][rowid], (left + right) / 2, textStartY, Graphics.TOP | Graphics.HCENTER);
                    }
                    textStartY += lineSpacing;
                    if (textStartY + lineSpacing > textEndY) {
                        break loop;
                    }
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);

            if (showUpArrow) {
                textSkin.drawChars(graphics, helpText, (left + right) / 2, top, Graphics.TOP | Graphics.HCENTER);
            }
            if (showDownArrow) {
                textSkin.drawChars(graphics, aboutText, (left + right) / 2, top + height - lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }
            // A box that fits reports only the height its lines use; a scrolling box reports the
            // whole height.
            if (lineCount <= linesPerPage) {
                return usedHeight;
            }
            return height;
        }

        if (lineCount <= linesPerPage) {
            return usedHeight;
        }
        return height;
    }

    private int[] layoutLines(Graphics graphics, int leftX, int y, int textWidth,
                              int textAreaHeight, int i, int pg, Sprite layoutOnly,
                              int[] graphicsViewHint, Sprite g,
                              Sprite gr, int text) {
        int y0 = y;

        // [0] bottom, [1] next paragraph, [2]/[3] top/bottom of the highlighted one,
        // [4] reached the end, [5] highlighted one laid out
        int[] AN = new int[6];
        AN[0] = y;

        char[][][] aC = layoutOnly.getFrames();
        for (; i < pg; ++i) {
            char[][] segArray = aC[i];
            // Bit i of the mask hides paragraph i. Java masks shift counts to 5 bits, so paragraph
            // 32 shares bit 0.
            if ((text & 1 << i) != 0) {
                continue;
            }

            boolean visible;
            // Layout mode 3 always highlights paragraph 1 and mode 4 paragraph 3; other modes take
            // the index from layout element 2.
            if (layoutOnly.getState()[1] != 3) {
                if (layoutOnly.getState()[1] != 4) {
                    visible = layoutOnly.getState()[2] == i;
                } else {
                    visible = i == 3;
                }
            } else {
                visible = i == 1;
            }

            int lineTop = y0 + 1;
            if (visible) {
                AN[2] = lineTop;
            }

            // The indent from graphicsViewHint[5] applies only to the highlighted paragraph.
            int indent = graphicsViewHint[5];
            if (!visible) {
                indent = 0;
            }

            int lineY = lineTop;
            int lineHeight = gr.getFirstValue();
            int xLeft = leftX + indent;

            for (int iLine = 0; iLine < segArray.length; ++iLine) {
                if (visible) {
                    if (graphics != null) {
                        g.drawChars(graphics, segArray[iLine], xLeft, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    int w = g.measure(segArray[iLine]);
                    // graphicsViewHint[4] keeps the widest highlighted line seen so far.
                    graphicsViewHint[4] = Math.max(graphicsViewHint[4], w);
                    lineY += g.getFirstValue();
                } else {
                    if (graphics != null) {
                        gr.drawChars(graphics, segArray[iLine], xLeft, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += gr.getFirstValue();
                }
            }

            int nextY = lineTop + lineHeight * segArray.length;
            if (visible) {
                AN[3] = nextY;
                // graphicsViewHint[0] shifts the highlight's top and graphicsViewHint[1] adds a
                // gap after it.
                graphicsViewHint[2] = y0 + graphicsViewHint[0];
                graphicsViewHint[3] = nextY;
                nextY += graphicsViewHint[1];
            }

            y0 = nextY;

            // A negative height turns the limit off. The paragraph that crosses the limit is not
            // recorded in AN[0] or AN[1].
            if (textAreaHeight >= 0 && y0 > y + textAreaHeight) {
                break;
            }

            AN[0] = y0;
            AN[1] = i + 1;
            // One-pixel gap between paragraphs, none after the last one.
            if (i + 1 != pg) {
                ++y0;
            }

            if (visible) {
                AN[5] = 1;
            }
        }

        // Set only when the loop ran past the last paragraph of the array without breaking.
        if (i == aC.length) {
            AN[4] = 1;
        }

        return AN;
    }

    private void paintPage(Graphics graphics, int leftX, int textStartY, int textWidth, int textAreaHeight,
                           Sprite layoutOnly, int pg, int i,
                           int[] graphicsViewHint, Sprite g, Sprite gr, boolean onePage) {
        boolean showUpArrow = false;
        int skipMask = 0;
        int pageCount = layoutOnly.getFrames().length;
        int lineHeight = g.getFirstValue();

        // Measuring pass: null graphics lays out without drawing.
        int[] AN = layoutLines(null, leftX, textStartY, textWidth, textAreaHeight, pg, pageCount,
                layoutOnly, graphicsViewHint, g, gr, 0);

        int usedHeight = AN[0] - textStartY;
        int fittedCount = AN[1] - pg;
        int requiredHeight = textAreaHeight - 2 * g.getFirstValue();
        boolean showDownArrow = false;
        int remaining = pageCount - pg;
        int drawY;

        if (remaining > fittedCount) {
            if (!onePage) {
                // move the first paragraph on until the highlighted one lies in the upper half
                // of the area between the arrows, or the end is reached
                int lastBottom = 0;
                int endLine = pageCount;
                int innerTop = textStartY + g.getFirstValue();
                int firstLine = pg;
                for (; pg < pageCount; pg++) {
                    int[] probe = layoutLines(null, leftX, innerTop, textWidth, requiredHeight, pg, pageCount,
                            layoutOnly, graphicsViewHint, g, gr, 0);
                    // Centre of the highlighted paragraph, measured from the top of the area
                    // between the arrows.
                    int mid = (probe[2] + probe[3]) / 2 - innerTop;
                    if (probe[5] != 0) {
                        endLine = probe[1];
                        lastBottom = probe[0];
                        if (mid < requiredHeight / 2) {
                            firstLine = pg;
                            break;
                        }
                        if (probe[4] != 0) {
                            firstLine = pg;
                            break;
                        }
                        firstLine = pg;
                    }
                }
                pageCount = endLine;
                // Centres the laid-out block. With 80 pixels available and a 60-pixel block,
                // drawing starts 10 pixels below innerTop.
                drawY = innerTop + (requiredHeight - (lastBottom - innerTop)) / 2;
                showDownArrow = true;
                showUpArrow = true;
                pg = firstLine;
            } else {
                // hide paragraphs from the last one backwards until the rest fits
                for (int j = ((int[]) layoutOnly.slots[0])[10] - 1; j >= pg; --j) {
                    skipMask |= 1 << j;
                    if (layoutLines(null, leftX, textStartY, textWidth, textAreaHeight,
                            pg, pageCount, layoutOnly, graphicsViewHint, g, gr, skipMask)[0] < textStartY + textAreaHeight) {
                        break;
                    }
                }
                drawY = textStartY;
            }
        } else if (layoutOnly.getState()[1] != 3) {
            if (layoutOnly.getState()[1] != 4) {
                // Only modes other than 3 and 4 centre text that fits; those two start at the top.
                drawY = textStartY + (textAreaHeight - usedHeight) / 2;
            } else {
                drawY = textStartY;
            }
        } else {
            drawY = textStartY;
        }

        layoutLines(graphics, leftX, drawY, textWidth, textAreaHeight,
                pg, pageCount, layoutOnly, graphicsViewHint, g, gr, skipMask);

        // Resets the clip so the arrows draw even outside the text area.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        int xCenter = (leftX + textWidth) / 2;
        if (showUpArrow) {
            g.drawChars(graphics, titleText, xCenter, textStartY, Graphics.TOP | Graphics.HCENTER);
        }
        if (showDownArrow) {
            g.drawChars(graphics, backLabel, xCenter, textStartY + textAreaHeight - lineHeight + 1,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private int drawTimestamp(Graphics graphics, int time, int x, int y, int anchor, boolean showMilli,
                              Sprite font) {
        int maxDigitWidth = 0;
        for (char ch = '0'; ch <= '9'; ch++) {
            // label doubles as a one-character scratch buffer here. The widths must be measured
            // before formatTime writes into the same array.
            this.label[0] = ch;
            int width = font.measureRange(this.label, 0, 1);
            if (width <= maxDigitWidth) {
                width = maxDigitWidth;
            }
            maxDigitWidth = width;
        }
        this.label[0] = ':';
        int colonWidth = font.measureRange(this.label, 0, 1);
        this.label[0] = '.';
        int dotWidth = font.measureRange(this.label, 0, 1);

        // Five digit cells, one colon, one dot and six 1-pixel gaps. Digits 6 wide with colon and
        // dot 3 wide give 30+3+3+6 = 42.
        int timeWidth = 5 * maxDigitWidth + colonWidth + dotWidth + 6;
        char[] label = formatTime(time, this.label, false);
        // Bit 1 is Graphics.HCENTER and bit 8 is Graphics.RIGHT; otherwise x is the left edge.
        if ((anchor & 1) != 0) {
            x -= timeWidth / 2;
        } else if ((anchor & 8) != 0) {
            x -= timeWidth;
        }
        // characters 1..7 are centred in cells; digit cells use the widest digit's width
        for (int j = 1; j < 8; ++j) {
            int w;
            if (j != 2) {
                if (j != 5) {
                    w = maxDigitWidth;
                } else {
                    w = dotWidth;
                }
            } else {
                w = colonWidth;
            }
            font.drawChars(graphics, label, j, 1, x + w / 2, y, Graphics.HCENTER | Graphics.VCENTER);
            x += w + 1;
        }

        return timeWidth;
    }

    // replaces "$n" with args[n] and "$$" with "$", then wraps the result
    public static char[][] expandTemplate(Sprite font, char[] template, int type, char[][] args) {
        // With null or empty args the template is only wrapped, so "$$" stays literal.
        if (args != null && args.length > 0) {
            boolean escape = false;
            int len = template.length;
            int offset = 0;
            StringBuffer buf = new StringBuffer();
            for (int pos = 0; pos < len; ++pos) {
                char c = template[pos];
                if (c != '$') {
                    // Only one digit is read, so "$12" gives args[1] followed by "2". Each digit
                    // used must index into args, or the lookup throws.
                    if (escape && c >= '0' && c <= '9') {
                        int count = pos - 1 - offset;
                        if (count != 0) {
                            buf.append(template, offset, count);
                        }
                        buf.append(args[c - '0']);
                        offset = pos + 1;
                    }
                    escape = false;
                } else {
                    // For "$$" the first '$' is kept and the second dropped.
                    if (escape) {
                        int count = pos - offset;
                        if (count != 0) {
                            buf.append(template, offset, count);
                        }
                        offset = pos + 1;
                    }
                    if (escape) {
                        escape = false;
                    } else {
                        escape = true;
                    }
                }
            }

            // offset stays 0 when nothing was replaced, and the template is then wrapped as given.
            if (offset != 0) {
                int extraLen = len - offset;
                if (extraLen != 0) {
                    buf.append(template, offset, extraLen);
                }
                template = new char[buf.length()];
                buf.getChars(0, buf.length(), template, 0);
            }
        }
        return Sprite.wrapText(font, template, type);
    }

	// Frees what the last screen left behind before the next one loads.
	private void releaseResources() {
		System.gc();
	}

	private void selectMenuItem(int index) {
		currentScreen.setFrameIndex(index);
	}

	// Sets the style of the current menu; style 0 draws no menu over the race.
	private void showMenu(int style) {
		if (currentScreen != null) {
			currentScreen.getState()[1] = style;
		}
	}

	// The three resets clear the progress of the race against the clock (raceType 2).
	private void resetScore() {
		currentScore = 0;
	}

	private void resetLevel() {
		activeIndex2 = -1;
	}

	private void resetObjects() {
		for (int i = 0; i < bestTimes.length; i++) {
			bestTimes[i] = 0;
		}
	}

	// A hit in Sprite.resolveCollisions: the phone vibrates when the vibration option is on.
	final void triggerEvent(int strength, boolean vibrate) {
		if (vibrate && ready) {
			Display.getDisplay(GameMidlet.instance).vibrate(strength * 10);
		}
	}

}

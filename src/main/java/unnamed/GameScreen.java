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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;


/**
 * The game's canvas and its game loop: the loader, the menus and the race.
 */
public class GameScreen extends GameCanvas implements Runnable {

	volatile boolean running;
	volatile int pauseState;

	public static final short[] TRACK_LEAD_RIDERS;
	public static final short[] TRACK_PARAMS;
	/**
	 * Every packed table: at each table's offset the count, then its values (see decodeShorts).
	 */
	private static final String PACKED_TABLES = "3\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000B\u000C\r\u000E\u000F\u0010\u0011\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000B\u000C\r\u000E\u000F\u0010\u0011\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000B\u000C\r\u000E\u0011\u0002\u0004\u0007\u0009\u0002\u0004\u0007\u0009\u0002\u0004\u0007\u0009\u0002\u0004\u0007\u0009\u0002~X\u0000\u0000\u0001\u0000\u0000XY\u0001\u0001\u0002\u0000\u0000YZ\u0002\u0002\u0003\u0000\u0001Z[\u0003\u0003\u0004\u0000\u0001[\\\u0004\u0004\u0005\u0000\u0002\\]\u0005\u0005\u0006\u0000\u0002]^\u0006\u0000\u0007\u0000\u0003^_\u0007\u0001\u0008\u0000\u0003_`\u0008\u0002\u0009\u0000\u0004`a\u0009\u0003\n\u0000\u0004ab\n\u0004\u000B\u0000\u0005bc\u0000\u0005\u000C\u0000\u0005cd\u0001\u0000\r\u0000\u0006de\u0002\u0001\u000E\u0000\u0006ef\u0003\u0002\u000F\u0000\u0007fg\u0004\u0003\u0010\u0000\u0007gh\u0005\u0004\u0011\u0000\u0008hi\u0006\u0005\u0012\u0000\u0008if\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u15F9\u0004\u2328\u08CA\u1194\u1A5E\u0014\u0014\u0013\u0012\u0011\u0010\u000F\u000E\r\u000C\u000B\n\u0009\u0008\u0007\u0006\u0005\u0004\u0003\u0002\u0001\u0005\u0002\u0002\u0002\u0002\u0002\u0005\u0003\u0003\u0003\u0003\u0003\u0005\u0004\u0004\u0004\u0004\u0004\u0014\u0000 @`\u0080\u00A0\u00C0\u00E0\u0100\u0120\u0140\u0160\u0180\u01A0\u01C0\u01E0\u0200\u0220\u0240\u0260\u0005\u0006\u0006\u0006\u0006\u0006\u0005\u0005\u0005\u0005\u0005\u0005\u0005\u0000\u0002\u0004\u0005\u0006\u0005\u0000\u0800\u1000\u1800\u2000";
	private static int selectedIndex = -1;
	private static int lastDrift;
	private static int[] gridPositions;
	private static AudioClip[] audioClips;
	private static boolean autoThrottle;
	private static short[] riderTable;

	private static int[] clipVolumes;
	private static int[] clipLoops;
	private static int[] gearThresholds;
	private static int[] leanSpeedThresholds;
	private static short[] curvePullTable;
	private static boolean[] disabledFlags;
	private static int paceSpeed;
	private static int paceSpread;
	static int[] gapOffsets;
	private static int paceMarker;

	private static short[][] paceFactors;
	private static int pendingFlags;
	private static int flagTimeout;
	private static boolean flagsReset;
	public static int raceLaps;
	public static int cameraDistance;
	public static short[] trackIds;
	public static int[] carRiders;
	public static int[] roadColors;
	public static Sprite[] spriteList;
	public static int[] rankingTimes;
	public static int qualifyingTime;
	public static int gravity = 0x5000;
	public static int playerGridSlot;

	static int cameraShift = 0;
	static int angleScale = 0;
	static int viewSize = 0;

	protected boolean hudDirty;
	protected int halfWidth;
	protected int playerY;
	protected int bikeBounce;
	protected int frameStep;
	protected boolean newTrackRecord;
	protected int[][] slotPositions;
	protected short[] carRank;
	protected boolean seasonFinished;
	protected char[] timeChars;
	protected boolean showPrompt;
	protected int[] cameraPos;
	protected int[] areaRect;
	protected int[] bandColors;
	protected int blinkTimer;
	protected int topBarHeight;

	private int maxCodeLength;
	private int[] segmentLengths;
	private short[] tiltDrag;
	int[] maxSpeeds;
	private short[] positionPoints;
	private int[] triggerOffsets;
	private long lastFrameTime;
	private Sprite pendingMenu;
	private int flags;
	private char[][] debugLines;
	private int roadOffsetX;
	private boolean active;
	private int roadOffsetY;
	private long animTicks;
	private boolean forceBrake;
	private int[] segmentRadii;
	int cameraShake;
	private long frameTicks;
	private byte[] segmentFlags;
	private StringBuffer codeBuffer;
	private int leanShift;
	private Vector pendingMenuRows;
	private Vector codes;
	private boolean leanShiftReleased;
	private int delayTicks2;
	private int swingOffset;
	private byte[] ringBuffer;
	private int prevSwingOffset;
	private int swingTarget;
	private boolean swingActive;
	private int enteredCode;
	private Sprite[] roadSlices;
	private int bottomY;
	private int count;
	private short[] roadBands;

	private int baseSpeedValue;

	private byte[] rowSegments;
	private int brakeDecel;
	private short[] roadCenters;
	private int lapLength;
	private byte[] sliceRows;
	private byte[] sliceTypes;
	private int defaultCamera;
	private int driftFactor;
	private int index;
	private int[] counts;
	private int curveStartTime;
	private int[] eventOffsets;
	private int baseAcceleration;
	int[] carState;
	boolean playerCollided;
	private byte[] eventTypes;
	private int drift;
	private int[] eventSides;
	private int gravelTime;
	private int[] acceleration;
	private short[] firstEvent;
	private int currentTurn;
	private Sprite[] riderSprites;
	private short[] lastEvent;
	private int roadLength;
	private String[] labels;
	private byte[] triggerSegments;
	private short[] finalPoints;
	private int[] eventQueue;
	private int[] checkpointTimes;
	private int eventCount;
	private int tailEventCount;
	private int[] referenceTimes;
	private int accumulator;
	private int countdownTicks;
	private int[] bonuses;
	private int delayTicks;
	private int[] commandQueue;
	private short[] rowSteps;
	private int[] splitTimes;
	private int queueHead;
	private short[] interpToRows;
	private int queueCount;
	private short[] interpFromRows;
	private int queuedTotal;
	private short[] interpFractions;
	private Sprite hudElementsSprite;
	private int brakeAnimState;
	private int lastCurveSegment;
	private int steerIdleTime;
	private int crashTimer;
	private int nearestCar;
	private int spreadTimer;
	private int carAhead;
	private int nodeCount;
	private int carBehind;
	private int prevCarBehind;
	private int aiSpeedFactor;
	private int hudTop;
	private short[] teamPoints;
	private int visibleCarCount;
	private byte[] triggerTypes;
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
	private Sprite speedPanelSprite;
	private int[] stateStack;
	private Sprite font;
	private int stateStackTop;
	private Sprite speedFont;
	private char[][] messageLines;
	private int messageLineIndex;
	private int fadeLevel;
	private Sprite iconSprite;
	private Sprite backgroundSprite;
	private int skipLocked;
	// The menu screen the "paused" notice (state 9) returns to; stateStackTop is the state stack's top.
	private int returnState;
	private Sprite activeFont;
	private int menuCount;
	private Sprite smallFont;
	private int segmentRemaining;
	private Image introImage;
	private int bannerRingIndex;
	private char[] titleText;
	private char[] backLabel;
	private int bannerTimer;
	private char[] backText;
	private boolean bannerFlashOn;
	private char[] okLabel;
	private char[] menuLabel;
	private int countdownTime;
	private char[] pauseText;
	private int stateTimer;
	private char[] resumeText;
	private int lineCount;
	private char[] exitText;
	private char[] helpText;
	private char[] aboutText;
	private char[] soundText;
	private char[] playerName;
	private int selectionIndex;
	private int selectionCount;
	private int hudRedrawTick;
	private long prevTickTimestamp;
	private int selectionStep;
	private long tickTimestamp;
	private int frameCount;
	private int shownTimeLeft;
	private int shownLap;
	private int raceClock;
	private int keyState;
	private int timeLeft;
	private int shownPlace;
	private int countdownValue;
	private int bannerFrame;
	private int repeatTimer;
	private int inputDelay;
	public boolean dataLoaded;
	public boolean autoPlay;
	public int frameCounter;
	public Sprite debugFont;
	public int screenWidth;
	public int screenHeight;
	public boolean timeUp;
	public int completedLaps;
	public int bestTime;
	public int shownBestTime;
	public int lastCrossTime;
	public int hitBoxWidth;
	public int hitBoxHeight;
	public int[] speeds;
	public boolean vibrationOn;
	public int roadBottom;
	public char[] leftSoftLabel;
	public char[] rightSoftLabel;
	public byte[] keyStates;
	public Sprite[] carSprites;
	public Sprite currentScreen;
	public int currentScreenId;
	public int lastTrack;
	public int viewX;
	public short[] scrollHistory;
	public int historyIndex;
	public int raceTime;
	public int lapTime;
	public int gameTime;

	String demoModeProperty;
	int racePhase;
	int carCount;
	int[][] laneSegments;

	int[] columnOffsets;
	boolean championshipMode;
	int[] trialBestTimes;
	int[] raceBestTimes;
	int[][] trackRecords;

	int frameDelay;

	Image splashImage;

	boolean blinkOn;

	Object lock;

	byte[] pendingKeys;

	Thread gameThread;

	byte[] pauseLock;

	long pauseStartTime;
	int ringIndex;
	int segmentProgress;
	int nextCurveSign;
	Sprite horizonSprite;
	Sprite[] layerSprites;
	int[] riderOrder;

	int selectedRider;

	int promptY;

	int stage;

	int savedRider;

	int selectedTrack;

	int racesCompleted;

	int highlightRow;

	int gameMode;

	int arrowMode;

	int loadProgress;

	int exitTimer;


	private int contentHeight;

    // Static tables are unpacked from packed strings at class load.
    static {
        riderTable = decodeShorts(70,
                PACKED_TABLES);
        TRACK_LEAD_RIDERS = decodeShorts(0,
                PACKED_TABLES);
        TRACK_PARAMS = decodeShorts(197,
                PACKED_TABLES);
        trackIds = decodeShorts(52,
                PACKED_TABLES);
        autoThrottle = true;
        gearThresholds = new int[]{49152, 98304, 147456, 196608, 245760, 294912};
        leanSpeedThresholds = new int[]{12288, 32768, 45056, 102400, 139264};
        curvePullTable = decodeShorts(339,
                PACKED_TABLES);
        paceFactors = new short[][]{decodeShorts(360,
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
        playerGridSlot = 17;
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
		this.screenWidth = getWidth();
		this.screenHeight = getHeight();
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
        enteredCode = -1;
        maxCodeLength = 0;
        codes = new Vector();
        debugLines = new char[3][];
        initBuffers();
        addMessage("");
        addMessage("");
        addMessage("");
        running = true;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        tiltDrag  = decodeShorts(378, PACKED_TABLES);
        index = 0;
        carAhead = 0;
        carBehind = -1;
        prevCarBehind = -1;
        decodeShorts(372, PACKED_TABLES);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        teamPoints = new short[18];
        bonuses = new int[4];
        positionPoints = decodeShorts(300, PACKED_TABLES);
        vibrationOn = true;
        timeChars = new char[8];
        selectionStep = 600000;
        messageLineIndex = 0;
        bannerFlashOn = false;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        stateStack = new int[10];
        stateStackTop = 0;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        counts = new int[3];
        lastTrack = -1;
    }

    protected GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        pauseLock = new byte[0];
        pauseStartTime = -1L;
        pauseState = 0;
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
	private void fireTriggers(int ignoredValue, int carIdx) {
		// -1 selects car 0, the player.
		if (carIdx == -1) {
			carIdx = 0;
		}
		int triggerCount = triggerTypes.length;
		int ringLength = ringBuffer.length;
		int scaled1 = getCarPosition(carIdx)[1] % lapLength;
		int scaled2 = laneSegments[carIdx][1] % lapLength;
		// scaled1 is moved a full lap ahead when it has wrapped past scaled2, so the range from
		// scaled2 to scaled1 is never negative.
		if (scaled1 < scaled2) {
			scaled1 += lapLength;
		}
		int segIndex = 0;
		int offset = 0;
		int distanceMoved = getCarPosition(carIdx)[1] - laneSegments[carIdx][1];
		// This finds the segment containing scaled2, and offset ends as that segment's start. If
		// no segment is found, segIndex stays 0.
		for (int ringPos = 0; ringPos < ringLength; ringPos++) {
			offset += segmentLengths[ringBuffer[ringPos]];
			if (offset > scaled2) {
				offset -= segmentLengths[ringBuffer[ringPos]];
				segIndex = ringPos;
				break;
			}
		}
		int length = scaled2 - offset;
		byte segment = ringBuffer[segIndex];
		int segmentSize2 = segmentLengths[segment];
		// A non-player car ranked 0 that crosses the end of the last ring segment fires event 6.
		if (carIdx != 0 && carRank[carIdx] == 0 && segIndex == ringLength - 1 && scaled2 + distanceMoved >= segmentSize2) {
			onTrigger(6, 0, carIdx);
		}
		for (; length >= segmentSize2; segmentSize2 = segmentLengths[segment]) {
			segIndex = (segIndex + 1) % ringLength;
			length -= segmentSize2;
			segment = ringBuffer[segIndex];
		}
		int remaining = scaled1 - offset;
		while (segIndex < ringLength && remaining > 0) {
			int spanEnd = Math.min(segmentSize2, remaining);
			for (int q = 0; q < triggerCount; q++) {
				if (triggerSegments[q] == segment) {
					int triggerAt = triggerOffsets[q];
					// A trigger fires only when its offset lies between the entry point and the
					// covered length within this segment.
					if (triggerAt >= length && triggerAt <= spanEnd) {
						onTrigger(triggerTypes[q], q + 1, carIdx);
					}
				}
			}
			remaining -= segmentSize2;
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
		fireTriggers(frameStep, -1);
		// In mode 1, the nearest neighbour's triggers are also fired unless it is the player's
		// ranked car.
		if (gameMode == 1) {
			int carIdx = findCarAtRank(0, false, false);
			if (carIdx != -1 && carIdx != carRank[0]) {
				fireTriggers(0, carIdx);
			}
		}
		this.segmentProgress += frameStep;
		// Whole segments are carried out of segmentProgress into ringIndex, which wraps at the
		// ring length.
		for (int segSize = getCurrentSegmentLength(); this.segmentProgress >= segSize; segSize = getCurrentSegmentLength()) {
			int step = 0;
			this.segmentProgress -= segSize;
			for (; step < 1; step++) {
				this.ringIndex++;
				if (this.ringIndex == ringBuffer.length) {
					this.ringIndex = 0;
				}
			}
		}
		cameraDistance += frameStep;
		cameraShift = getPlayerPosition()[0];
		// A value within ±1024 (±0.25) snaps to zero. Otherwise multiplying by -4096 (-1.0) only
		// flips its sign.
		if (-1024 < cameraShake && cameraShake < 1024) {
			cameraShake = 0;
		} else {
			cameraShake = Sprite.mulFixed(cameraShake, -4096);
		}
		// Each update multiplies sway by -2867 (about -0.7), so it alternates sign and shrinks
		// until it falls within ±0.25.
		if (-1024 < frameDelay && frameDelay < 1024) {
			frameDelay = 0;
		} else {
			frameDelay = Sprite.mulFixed(frameDelay, -2867);
		}
		if (leanShiftReleased) {
			// 3686 is about 0.9. leanShift shrinks by that factor while leanShift >> 12 is nonzero, then
			// snaps to 0.
			if (leanShift >> 12 != 0) {
				leanShift = Sprite.mulFixed(leanShift, 3686);
			} else {
				leanShift = 0;
			}
		}
		if (swingActive) {
			// While turning, swingOffset grows by 5120 (1.25) only while it lies between 0 and
			// swingTarget on the same side.
			if (swingOffset <= swingTarget && swingOffset > 0 || swingOffset >= swingTarget && swingOffset < 0) {
				swingOffset = Sprite.mulFixed(swingOffset, 5120);
			}
		} else if (swingOffset >> 12 != 0) {
			swingOffset = Sprite.mulFixed(swingOffset, 3686);
		} else {
			swingOffset = 0;
		}
		if (prevSwingOffset >> 12 != 0) {
			prevSwingOffset = Sprite.mulFixed(prevSwingOffset, 3686);
		} else {
			prevSwingOffset = 0;
		}
		int ringIdx = this.ringIndex + 1;
		if (ringIdx < ringBuffer.length) {
			nextCurveSign = curveSignId(ringBuffer[ringIdx]);
		}
		eventCount = 0;
		tailEventCount = 0;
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
		int camY = this.segmentProgress;
		byte eventSegment = ringBuffer[iSeg];
		byte segment = eventSegment;
		int depth = 16384;
		int segLength = segmentLengths[ringBuffer[iSeg]] - this.segmentProgress;
		int segmentsDone = 0;
		int eventBase = -this.segmentProgress;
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
			if (endOfARoad != 0 || depth >= 221184 || segmentsDone >= 5 || remainingZ <= 0) {
				break;
			}
			int curvature = Math.abs(this.segmentRadii[segment]);
			int circumference = Sprite.mulFixed(25735, curvature);
			int radiusSquared = Sprite.mulFixed(curvature, curvature);
			int[] mat = Sprite.newVec3(0, 0, 0);
			int angle = scaleSlot(segment, segLength, circumference, false);
			int[] forward = Sprite.newVec3(0, 0, 0);
			Sprite.scaleVec3(rotZ, angle, forward);
			int[] mat2 = forward;
			int side = arcLateralOffset(segment, angle, radiusSquared);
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
			int nextDepth = rowDepth(remainingZ);
			if (nextDepth < pos[2]) {
				nextDepth = pos[2];
			}
			int rowProgress;
			if (nextDepth >= 0) {
				rowProgress = camY;
			} else {
				endOfARoad = 1;
				rowProgress = camY;
			}
			while (true) {
				int prevDepth = depth;
				prevDistance = distance;
				depth = nextDepth;
				int lastProgress = rowProgress;
				// The inner loop emits rows while their depth lies within this segment, from the
				// start point's z up to but excluding the end point's z.
				if (endOfARoad != 0 || depth >= 221184 || depth < pos[2] || depth >= mat[2] || remainingZ <= 0) {
					break;
				}
				int row = viewSize - remainingZ;
				int depthIntoSegment = depth - pos[2];
				int rowDistance = 0;
				int segmentDepth = mat[2] - pos[2];
				if (segmentDepth != 0) {
					// This is the row's distance into the segment: the depth fraction
					// depthIntoSegment/segmentDepth times segLength.
					rowDistance = Sprite.mulFixed(Sprite.divFixed(depthIntoSegment, segmentDepth), segLength);
				}
				rowProgress = camY + rowDistance;
				distance = prevDistance + (rowProgress - lastProgress);
				roadBands[row] = (short) (offset + rowProgress >> 12);
				rowSegments[row] = segment;
				short[] positions = this.roadCenters;
				int localHeightOffset;
				if (this.segmentRadii[segment] != 0) {
					int angle2 = scaleSlot(segment, rowDistance, circumference, true);
					int anglePlusOffset = arcLateralOffset(segment, angle2, radiusSquared);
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
						localHeightOffset = projectX(mat4[0], mat4[2]);
						Sprite.pushVecPool(mat4);
						Sprite.pushVecPool(spare);
					} else {
						localHeightOffset = -21555;
					}
				} else {
					int[] vec = Sprite.popVecPool();
					Sprite.scaleVec3(rotZ, rowDistance, vec);
					int[] mat4 = vec;
					Sprite.addVec3(mat4, pos, mat4);
					localHeightOffset = projectX(mat4[0], depth);
					Sprite.pushVecPool(mat4);
				}
				positions[row] = (short) localHeightOffset;
				sliceRows[row] = (byte) ((rowProgress % 40960 + 40960) % 40960 / 40960);
				sliceTypes[row] = (byte) clampedRemaining(depth);
				int nextEventX2 = -1;
				if (eventIndex != -1) {
					nextEventX2 = eventBase + eventOffsets[eventIndex];
				}
				// This consumes every event up to this row's distance. Only events beyond the
				// previous row and on a row with a valid offset are added; the rest are skipped
				// for this frame.
				while (nextEventX2 <= distance) {
					if (nextEventX2 > prevDistance && this.roadCenters[row] != -21555) {
						int eventDepth;
						if (distance != prevDistance) {
							// This interpolates the depth at the event's distance between the
							// previous and current row. The long cast keeps the product from
							// overflowing before the division.
							eventDepth = prevDepth + (int) ((long) (depth - prevDepth) * (nextEventX2 - prevDistance) / (distance - prevDistance));
						} else {
							eventDepth = prevDepth;
						}
						byte eventType = eventTypes[eventIndex];
						int eventSide = eventSides[eventIndex];
						if (eventType >= 0) {
							int eventX;
							if (this.segmentRadii[segment] != 0) {
								int eventDistance;
								if (eventSegment == ringBuffer[this.ringIndex]) {
									eventDistance = eventOffsets[eventIndex] - this.segmentProgress;
								} else {
									eventDistance = eventOffsets[eventIndex];
								}
								if (segment <= eventSegment) {
									if (segment < eventSegment) {
										eventDistance = segmentLengths[segment];
									}
								} else {
									eventDistance = 0;
								}
								int curveRadius = this.segmentRadii[segment];
								int eventAngle = Sprite.divFixed(eventDistance, Math.abs(curveRadius));
								int angle2 = scaleSlot(segment, rowDistance, circumference, true);
								int adjustedHolder = curveRadius - ((curveRadius - eventSide) * Sprite.cosFixed(eventAngle) >> 12);
								int[] vec = Sprite.popVecPool();
								Sprite.scaleVec3(rotZ, angle2, vec);
								int[] mat4 = vec;
								int[] mat5 = Sprite.popVecPool();
								Sprite.scaleVec3(rotX, adjustedHolder, mat5);
								Sprite.addVec3(mat4, mat5, mat4);
								int[] spare = mat5;
								Sprite.addVec3(mat4, pos, mat4);
								eventX = projectX(mat4[0], eventDepth);
								Sprite.pushVecPool(mat4);
								Sprite.pushVecPool(spare);
							} else {
								eventX = this.roadCenters[row] - (viewSize >> 1) + projectX(cameraShift + eventSide, eventDepth);
							}
							int eventY = projectY(16384 - angleScale, eventDepth);
							counts[0] = -21555;
							addDrawRecord(eventX, eventY, eventDepth, 0, eventType, eventSide, eventType == 88 || eventType == 89);
						}
					}
					eventIndex++;
					// lastEvent holds the last event index of a segment. Past it, the walk moves to the
					// next ring segment, and eventBase grows by that segment's length so offsets
					// stay relative to the camera.
					if (eventIndex > lastEvent[eventSegment]) {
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
				if (startMarked == 0 && this.roadCenters[row] != -21555) {
					// The start marker sits 16384 before roadOffsetX. Once it has been added,
					// startMarked stops further checks this frame.
					int z = gravity - 16384;
					startMarked = 0;
					if (z >= prevDistance && z < distance) {
						startMarked = 1;
						addDrawRecord(viewSize >> 1, projectY(bikeBounce, gravity), z, z, 1, 0, false);
					}
				}
				if (this.roadCenters[row] != -21555) {
					short roadCenterX = this.roadCenters[row];
					for (int o = 1; o < carCount; o++) {
						// Opponent cars are placed when their distance, minus the 16384 start
						// depth, falls inside this row's distance span.
						int z = getCarPosition(o)[1] - cameraDistance - 16384;
						if (z >= prevDistance && z < distance) {
							int carX = roadCenterX - (viewSize >> 1) + projectX(getCarPosition(o)[0] + cameraShift, depth);
							int carDepth;
							int carY;
							if (angleScale > 16384) {
								carDepth = getCarPosition(o)[1] - cameraDistance;
								carY = projectY(0, carDepth);
							} else {
								carY = remainingZ;
								carDepth = depth;
							}
							addDrawRecord(carX, carY, carDepth, 0, 3 + o, 0, false);
						}
					}
				}
				int nextRemaining;
				// Rows beyond the rowSteps table advance by 2.
				if (row < rowSteps.length) {
					nextRemaining = remainingZ - rowSteps[row];
				} else {
					nextRemaining = remainingZ - 2;
				}
				nextDepth = rowDepth(nextRemaining);
				if (nextDepth < 0) {
					endOfARoad = 1;
				}
				// The first time a row would reach the far limit, its depth is pinned to 221183
				// once and the loop goes round again without consuming the row. The same row is
				// then reprojected just inside the limit, so the road ends at the far plane
				// instead of short of it.
				if (nextDepth >= 221184 && clamped == 0) {
					nextDepth = 221183;
					clamped = 1;
					continue;
				}
				remainingZ = nextRemaining;
			}
			// a curved segment turns the axes for the segments after it
			if (this.segmentRadii[segment] != 0) {
				int signedRadius = this.segmentRadii[segment];
				int turnAngle = Sprite.mulDiv(segLength, 25735, Sprite.mulFixed(Math.abs(signedRadius), 25735));
				if (signedRadius < 0) {
					turnAngle = -turnAngle;
				}
				// currentTurn keeps the turn of the segment the camera is in.
				if (segment == getCurrentSegment()) {
					currentTurn = turnAngle;
				}
				int[] saved = Sprite.popVecPool();
				saved[0] = rotZ[0];
				saved[1] = rotZ[1];
				saved[2] = rotZ[2];
				Sprite.rotateY(saved, turnAngle, rotZ);
				Sprite.copyXYZ(rotX, saved);
				Sprite.rotateY(saved, turnAngle, rotX);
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
		int rowCount = Math.min(roadLength, rowSteps.length);
		for (int fillRow = 0; fillRow < rowCount; fillRow += 2) {
			if (rowSteps[fillRow] == 0) {
				short startRow = interpFromRows[fillRow];
				short endRow = interpToRows[fillRow];
				if (endRow != roadLength) {
					roadBands[fillRow] = (short) (((roadBands[endRow] - roadBands[startRow]) * interpFractions[fillRow] >> 12) + roadBands[startRow]);
					rowSegments[fillRow] = (byte) (((rowSegments[endRow] - rowSegments[startRow]) * interpFractions[fillRow] >> 12) + rowSegments[startRow]);
					this.roadCenters[fillRow] = (short) (((this.roadCenters[endRow] - this.roadCenters[startRow]) * interpFractions[fillRow] >> 12) + this.roadCenters[startRow]);
					sliceRows[fillRow] = (byte) (((sliceRows[endRow] - sliceRows[startRow]) * interpFractions[fillRow] >> 12) + sliceRows[startRow]);
					sliceTypes[fillRow] = (byte) (((sliceTypes[endRow] - sliceTypes[startRow]) * interpFractions[fillRow] >> 12) + sliceTypes[startRow]);
				} else {
					roadBands[fillRow] = roadBands[startRow];
					rowSegments[fillRow] = rowSegments[startRow];
					this.roadCenters[fillRow] = this.roadCenters[startRow];
					sliceRows[fillRow] = sliceRows[startRow];
					int startDepth = roadBands[startRow] - (this.segmentProgress >> 12);
					sliceTypes[fillRow] = (byte) clampedRemaining(Sprite.lerp(startDepth, 54, startRow, fillRow, endRow));
				}
			}
		}
		int zero = Sprite.mulFixed(0, 0);
		int fin = 54 * Sprite.mulFixed(Sprite.mulFixed(Sprite.mulFixed(832, zero) + 1300, zero) + 4096, 0);
		defaultCamera = getRoadOffsetY() + projectY(fin, 221184);
		if (this.segmentRadii[getCurrentSegment()] != 0) {
			int hrA = curveDrift(frameStep) * -20;
			if (hrA != 0) {
				nearestCar += hrA / 2;
				drift += hrA;
			}
		}
	}

	public void initRiderOrder(int track, int[] savedOrder) {
		// Rider order is rebuilt when track is -1, when lanes are given, or when none are given
		// and lastTrack is -1. Otherwise only checkpoint times are reset.
		if (track == -1 || savedOrder == null && lastTrack == -1 || savedOrder != null) {
			int slot = 0;
			riderOrder = new int[18];
			for (; slot < 18; slot++) {
				riderOrder[slot] = -1;
			}
			if (savedOrder == null) {
				int riderIdx = 0;
				// Each layout has three table entries, which fix the first three positions. The
				// three values must differ, or 16 riders compete for 15 free slots and the loop
				// below never ends.
				int layoutBase = trackIds[track] * 3;
				riderOrder[0] = TRACK_LEAD_RIDERS[layoutBase];
				riderOrder[1] = TRACK_LEAD_RIDERS[layoutBase + 1];
				riderOrder[2] = TRACK_LEAD_RIDERS[layoutBase + 2];
				int[] unplaced = new int[18];
				for (; riderIdx < 18; riderIdx++) {
					unplaced[riderIdx] = riderIdx;
				}
				unplaced[riderOrder[0]] = -1;
				unplaced[riderOrder[1]] = -1;
				unplaced[riderOrder[2]] = -1;
				// the remaining riders are placed on random free positions
				for (int rider = 0; rider < 18; rider++) {
					if (unplaced[rider] != -1) {
						int randomSlot;
						// The loop redraws until it hits an empty position, so it ends only while
						// a free slot remains in the drawn range.
						do {
							randomSlot = Sprite.randomRange(2, 18);
						} while (riderOrder[randomSlot] != -1);
						riderOrder[randomSlot] = rider;
						unplaced[rider] = -1;
					}
				}
			} else {
				for (int ri = 0; ri < 18; ri++) {
					riderOrder[ri] = savedOrder[ri];
				}
			}
			qualifyingTime = 0;
		}
		rankingTimes = new int[18];
		if (track >= 0) {
			int position = 1;
			rankingTimes[0] = raceBestTimes[track] * 100 / 100;
			for (; position < 18; position++) {
				// Each later position's time is 2000 more than the one before it.
				rankingTimes[position] = rankingTimes[position - 1] + 2000;
			}
		}
	}

	/**
	 * Step 6 creates the sprite arrays, steps 7 to 17 load the rider sprite
	 * for one rider index, and step 18 builds the rider models from the
	 * loaded sprites.
	 */
	protected void loadRiderSprites(int step) {
		int playerIdx = getRiderField(selectedRider, 1);
		if (step != 6) {
			if (step >= 7 && step <= 17) {
				int preselectMap = 0;
				for (int i = 0; i < carCount; i++) {
					int idx;
					if (i != 0) {
						idx = carRiders[i];
					} else {
						idx = selectedRider;
					}
					// This is a bit mask of the rider types in the race. Only types present are
					// loaded, and the mask needs type values below 32.
					preselectMap |= 1 << getRiderField(idx, 1);
				}
				int idx = step - 7;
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
						int slot;
						// The player uses sprite slot 0. Every other rider shares slot 1, loaded
						// from "/rider3.png".
						if (idx == playerIdx) {
							label2 = label;
							slot = 0;
						} else {
							label2 = "/rider3.png";
							slot = 1;
						}
						if (riderSprites[slot] == null) {
							String[] names = this.labels;
							if (slot != 0) {
								label = label2;
							}
							names[slot] = label;
							// A sprite already loaded under the same label is reused instead of
							// loaded again.
							for (int k = 0; k < slot; k++) {
								if (this.labels[k] != null && this.labels[k].compareTo(this.labels[slot]) == 0) {
									riderSprites[slot] = riderSprites[k];
									break;
								}
							}
							if (riderSprites[slot] == null) {
								riderSprites[slot] = new Sprite("/rider.uspac", this.labels[slot], 8192, 4096, 4096, 4);
							}
							// Each call loads at most one sprite, so the flags 7 to 17 spread
							// loading over several calls.
							return;
						}
					}
				}
			} else if (step == 18) {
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
				// The sprite and label arrays are dropped once the models hold them, so steps 7 to
				// 18 need step 6 again afterwards.
				riderSprites = null;
				baseAcceleration = 40960;
				brakeDecel = -61440;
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

	public final void buildMenuSprite(int screenId, int style,
			char[] title, int leftTarget, int rightTarget, char[] leftLabel,
			char[] rightLabel, Sprite titleFont) {
		pendingMenu = new Sprite(false);
		pendingMenu.getState()[0] = screenId;
		pendingMenu.getState()[1] = style;
		char[][] titleLines;
		if (title != null) {
			// A tenth of the screen width is reserved; for example, 240 leaves 216 for the text.
			int margin = screenWidth / 10;
			titleLines = expandTemplate(titleFont, title, screenWidth - margin, null);
		} else {
			titleLines = null;
		}
		pendingMenu.slots[6] = titleLines;
		// -3 means no left entry, which is passed on as -2 with no characters.
		if (leftTarget == -3) {
			pendingMenu.setPrimaryText(null, -2);
		} else {
			pendingMenu.setPrimaryText(leftLabel, leftTarget);
		}
		if (rightTarget == -3) {
			pendingMenu.setSecondaryText(null, -2);
		} else {
			pendingMenu.setSecondaryText(rightLabel, rightTarget);
		}
		pendingMenu.setAlpha(-1);
		pendingMenu.setDelay(-1);
		pendingMenu.resetState();
		pendingMenu.slots[7] = null;
	}

	public final Sprite takeResult() {
		if (pendingMenuRows != null) {
			Sprite menu = this.pendingMenu;
			// pendingMenuRows holds pairs of a page and an int[] {id, link}. Its size must be even, or
			// elementAt(i + 1) fails on the last page.
			int originalEffectsSize = pendingMenuRows.size() / 2;
			char[][][] pages = new char[originalEffectsSize][0][0];
			menu.slots[1] = pages;
			int[] uniqueIds = new int[originalEffectsSize];
			menu.slots[2] = uniqueIds;
			int[] uniqueIdHelper = new int[originalEffectsSize];
			for (int i = 0; i < originalEffectsSize; i++) {
				uniqueIdHelper[i] = -1;
			}
			menu.slots[3] = uniqueIdHelper;
			for (int i = 0; i < pendingMenuRows.size(); i += 2) {
				int[] arr = (int[]) pendingMenuRows.elementAt(i + 1);
				Sprite pageTarget = this.pendingMenu;
				char[][] page = (char[][]) pendingMenuRows.elementAt(i);
				int id = arr[0];
				char[][][] allPages = (char[][][]) pageTarget.slots[1];
				int index = i / 2;
				allPages[index] = page;
				((int[]) pageTarget.slots[2])[index] = id;
				Sprite linkTarget = this.pendingMenu;
				int link = arr[1];
				((int[]) linkTarget.slots[3])[i / 2] = link;
			}
			pendingMenuRows = null;
		}
		currentScreen = this.pendingMenu;
		// pendingMenu is cleared, so the built menu is handed out once. A later call returns null, or
		// fails if pendingMenuRows was refilled without calling buildMenuSprite.
		this.pendingMenu = null;
		return currentScreen;
	}

	// Returns the indices 0..17 ordered by points, highest first
	private int[] sortStandings(boolean flag) {
		int[] order = new int[18];
		int[] points = new int[18];
		for (int i = 0; i < 18; i++) {
			if (!championshipMode) {
				points[i] = positionPoints[carRank[i]];
			} else {
				points[i] = teamPoints[i];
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
		stopAllSounds();
		if (championshipMode && gameMode == 1) {
			sortStandings(true);
			for (int i = 0; i < 10; i++) {
				int position = findCarAtRank(i, false, false);
				if (position == -1) {
					position = getGridSlot(i);
				}
				int team;
				// The player's entry scores for selectedRider; every other entry uses the team at its
				// position slot.
				if (i != carRank[0]) {
					team = carRiders[position];
				} else {
					team = selectedRider;
				}
				short[] points = this.teamPoints;
				points[team] = (short) (points[team] + positionPoints[i]);
			}
			// The season counts as finished when a race ends with racesCompleted already at 3.
			// racesCompleted stops growing from then on, and finalPoints keeps a snapshot of all
			// 18 team totals.
			seasonFinished = racesCompleted >= 3;
			if (seasonFinished) {
				finalPoints = new short[18];
				System.arraycopy(this.teamPoints, 0, finalPoints, 0, 18);
			} else {
				racesCompleted++;
			}
		}
		if (gameMode == 2) {
			lastTrack = selectedTrack;
		}
		// A best time of 0 means none recorded yet, so any time replaces it.
		if (gameMode == 1 && (raceBestTimes[selectedTrack] > bestTime || raceBestTimes[selectedTrack] == 0)) {
			raceBestTimes[selectedTrack] = bestTime;
		}
		if (gameMode == 2 && (trialBestTimes[selectedTrack] > bestTime || trialBestTimes[selectedTrack] == 0)) {
			trialBestTimes[selectedTrack] = bestTime;
		}
		// Saved before the screen change so the new best times and points are stored.
		saveGame(1);
		if (gameMode != 1) {
			if (gameMode == 2) {
				replaceState(2);
				return;
			}
		} else {
			replaceState(11);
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
					segmentRadii = null;
					eventQueue = null;
					firstEvent = null;
					lastEvent = null;
					bonuses = null;
					roadSlices = null;
					eventOffsets = null;
					eventTypes = null;
					eventSides = null;
					triggerSegments = null;
					triggerOffsets = null;
					triggerTypes = null;
					layerSprites = null;
					roadCenters = null;
					sliceRows = null;
					sliceTypes = null;
					rowSegments = null;
					roadBands = null;
					horizonSprite = null;
					bandColors = null;
					for (int i = 0; i < carCount; i++) {
						carSprites[i] = null;
						slotPositions[i] = null;
						laneSegments[i] = null;
					}
					speeds = null;
					carState = null;
					columnOffsets = null;
					maxSpeeds = null;
					acceleration = null;
					gapOffsets = null;
					hudElementsSprite = null;
					releaseResources();
				}
				leftSoftLabel = null;
				rightSoftLabel = null;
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
					stopAllSounds();
				}
				showScreen(27);
				return;
			case 6:
				// Falls through into the 5/10 handling once the background image is dropped.
				splashImage = null;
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
						setMenuStyle(0);
						leftSoftLabel = null;
						rightSoftLabel = null;
						return;
					}
					if (to == 10) {
						if (championshipMode) {
							if (from == 3 && seasonFinished) {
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
						setRaceStage(2);
						return;
					}
					if (from == 4) {
						setMenuStyle(0);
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
			margin = scaleByWidth(20);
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
						return expandTemplate(textFont, text, cameraPos[2] - 2 * scaleByWidth(6), lines);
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
		synchronized (pauseLock) {
			// A resume that arrives while a pause is still pending (1) is recorded as 3. Otherwise
			// the state returns to 0 and waiters on pauseLock are woken.
			if (pauseState != 1) {
				if (pauseState != 3) {
					pauseState = 0;
					pauseLock.notifyAll();
				}
			} else {
				pauseState = 3;
			}
			return;
		}
	}

	public final void pause() {
		synchronized (pauseLock) {
			// pauseStartTime of -1 means no pause is in progress, so repeated pauses keep the first
			// timestamp.
			if (pauseStartTime == -1) {
				pauseStartTime = System.currentTimeMillis();
			}
			if (selectedIndex != -1) {
				try {
					audioClips[selectedIndex].pause();
				} catch (IllegalStateException e) {}
			}
			// Already paused (2) stays paused, and nothing is requested while the loop is not
			// running.
			if (running && pauseState != 2) {
				pauseState = 1;
			}
			return;
		}
	}

	protected void openRaceMenu() {
		hudDirty = true;
		int current = this.stage;
		if (current == 9 || current == 0 || current == 12 || current == 1 || current == 10 || current == 11 || current == 2 || current == 8
				|| current == 7 || current == 4 || current == 3 || current == 6 || current == 5) {
			pushState(4);
		}
	}

	public void handleCommand() {
		int command = peekState();
		if (command != 6 && command != 1) {
			if (command == 5) {
				openRaceMenu();
				return;
			}
			if (command == 3 && (currentScreenId == 3 || currentScreenId == 1 || currentScreenId == 0)) {
				// Screen 9 opens only once Sprite.frames[0] is loaded.
				if (Sprite.frames != null && Sprite.frames[0] != null) {
					returnState = currentScreenId;
					pushState(9);
				}
			}
		}
	}

	public final void keyPressed(int keyCode) {
		// '#' starts a new key code sequence
		if (keyCode == KEY_POUND) {
			codeBuffer = new StringBuffer();
		}
		if (codeBuffer != null) {
			if (codeBuffer.length() < maxCodeLength && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
				codeBuffer.append((char) keyCode);
				int found = codes.indexOf(codeBuffer.toString());
				// enteredCode keeps the index of the matching entry in codes, and the buffer is
				// cleared so a new sequence needs another '#'.
				if (found != -1) {
					codeBuffer = null;
					enteredCode = found;
				}
			} else {
				codeBuffer = null;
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
			queuedTotal = 0;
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
		queuedTotal++;
	}

	// Stores an event record of 10 ints; returns its index or -1 when full
	private int addDrawRecord(int x, int y, int layer, int extra, int type, int param, boolean append) {
		// Room for 20 records of 10 ints each. Only fields 0 to 4 and 8 are written; the others
		// keep whatever the slot held before.
		if (eventCount < 20 && type != -1) {
			int offset;
			if (!append) {
				// A non-appended record goes in front of the appended (tail) records, which move
				// up by one record. With 5 records and 2 tail records, the new one takes offset 30
				// and records 3 and 4 move to 4 and 5.
				offset = 10 * (eventCount - tailEventCount);
				if (tailEventCount > 0) {
					System.arraycopy(eventQueue, offset, eventQueue, offset + 10, tailEventCount * 10);
				}
			} else {
				offset = 10 * eventCount;
				tailEventCount++;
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
			font.drawChars(graphics, right, screenWidth - lineHeight / 2, y, 17);
		}
	}

	// Fills area with x, y, width and height of the text area
	private int[] getTextArea(Graphics graphics, int[] area) {
		int margin = scaleByWidth(8);
		if (area != null) {
			int areaWidth = screenWidth - (margin << 1);
			// Full screen height minus the soft key row; the width leaves scale(8) on both sides.
			int areaHeight = screenHeight - getSoftKeyHeight();
			area[0] = margin;
			area[1] = 0;
			area[2] = areaWidth;
			area[3] = areaHeight;
		}
		if (graphics != null) {
			drawSoftKeys(graphics, leftSoftLabel, rightSoftLabel);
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
				out.writeBoolean(vibrationOn);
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
		// Only slots up to 4 are accepted, and nothing is written unless dataLoaded is set.
		if (slot <= 4 && dataLoaded) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			boolean result;
			try {
				// Field order is the record layout of store "a"; reading it back must use the same
				// order.
				out.writeUTF(new String(playerName));
				out.writeInt(savedRider);
				out.writeInt(racesCompleted);
				short[] points = this.teamPoints;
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
					out.writeInt(trialBestTimes[i]);
					out.writeInt(raceBestTimes[i]);
				}
				out.writeInt(lastTrack);
				for (int i = 0; i < 18; i++) {
					int score;
					// Writes zeros when riderOrder is not set, so the record keeps a fixed size.
					if (riderOrder != null) {
						score = riderOrder[i];
					} else {
						score = 0;
					}
					out.writeInt(score);
				}
				out.writeBoolean(seasonFinished);
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 4; j++) {
						out.writeInt(trackRecords[i][j]);
					}
				}
				out.writeInt(qualifyingTime);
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

	protected void setOpponentState(int newState, int index) {
		carState[index] = newState;
		int last = carCount - 1;
		switch (newState) {
			case 0:
				{
					int[] grid = gridPositions;
					int slot = getGridSlot(index);
					carRank[index] = (short) slot;
					// gridPositions holds x,y pairs, so a slot's pair starts at slot * 2.
					slotPositions[index][0] = grid[slot << 1];
					slotPositions[index][1] = grid[(slot << 1) + 1];
					resetCarMotion(index);
					// Entities further back on the grid get a lower top speed
					if (carRank[index] >= 6) {
						if (carRank[index] >= 9) {
							if (carRank[index] >= 13) {
								maxSpeeds[index] = 75 * baseSpeedValue / 100;
							} else {
								maxSpeeds[index] = 80 * baseSpeedValue / 100;
							}
						} else {
							maxSpeeds[index] = 90 * baseSpeedValue / 100;
						}
					} else {
						maxSpeeds[index] = baseSpeedValue;
					}
					acceleration[index] = 95 * baseAcceleration / 100;
					// Needs entityCount of at least 2, or this divides by zero. With a range of
					// 1000 and 10 entities, step is 111: slot 0 waits 1110 and slot 9 waits 111,
					// each plus Sprite.randomRange(0, step).
					int step = paceSpread / last;
					gapOffsets[index] = step * (last - slot + 1) + Sprite.randomRange(0, step);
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

	protected void onTrigger(int type, int key, int phase) {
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
					setRaceStage(10);
					return;
				}
				break;
			case 6:
				if (stage == 9) {
					if (pressed != 0) {
						this.messageLineIndex = key;
						if (gameMode == 1 && carRank[0] == 0) {
							referenceTimes[this.messageLineIndex] = 0;
							splitTimes[this.messageLineIndex] = this.raceClock - lastCrossTime;
							return;
						}
						delayTicks = 5000;
						playSound(2);
						playSound(8);
						if (gameMode == 2) {
							int now = this.raceClock;
							int pressedAt = referenceTimes[this.messageLineIndex];
							break;
						}
						if (gameMode == 1) {
							if (referenceTimes[this.messageLineIndex] != 0) {
								int now = this.raceClock;
								int pressedAt = referenceTimes[this.messageLineIndex];
								referenceTimes[this.messageLineIndex] = 0;
							} else {
								delayTicks = -1;
								referenceTimes[this.messageLineIndex] = 0;
							}
							splitTimes[this.messageLineIndex] = this.raceClock - lastCrossTime;
							return;
						}
						break;
					}
					if (gameMode == 1) {
						// In mode 1 a release stores the tick so the next press can see it.
						referenceTimes[key] = this.raceClock;
						return;
					}
				}
				break;
			case 7:
				// Only the first release is kept; 0 means not yet recorded.
				if (pressed == 0 && checkpointTimes[key] == 0) {
					checkpointTimes[key] = this.raceClock;
					return;
				}
				break;
			default:
				break;
		}
	}

	// Picks the frame for a tile from its flag bits and the animation step
	private int getRoadColor(boolean alternate, int tile, int step) {
		// Tile indices past the end are clamped to the last tile.
		byte flags = segmentFlags[rowSegments[Math.min(tile, angleScale - 1)]];
		int base;
		// Frames come in groups of 4 at 4, 8 and 12; the 0x80/0x40 bit wins over 0x20/0x10. With
		// flags 0xA0 (not alternate) and step 6, the result is roadColors[14].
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
		return roadColors[base + step % 4];
	}

    // 차의 가로 위치와 구간 플래그로 노면 종류를 판정
    private int getSurfaceType() {
        int zone = 0;
        // margin is 2/15 of the half width. For example, halfWidth 150 gives margin 20, so |x|
        // from 130 to 150 is the edge band. In that band, zone bit 1 on the negative side or bit 2
        // on the positive side gives type 4.
        int margin = (this.halfWidth << 1) / 15;
        byte zoneBits = this.segmentFlags[this.getCurrentSegment()];
        if(this.getPlayerPosition()[0] >= -(this.halfWidth - margin)) {
            if(this.getPlayerPosition()[0] > this.halfWidth - margin && (zoneBits & 2) != 0) {
                zone = 4;
            }
        } else if((zoneBits & 1) != 0) {
            zone = 4;
        }

        // Beyond ±halfWidth, bits 4/8 give type 1 and bits 0x40/0x80 give type 2. Otherwise bits
        // 0x10/0x20 choose type 3 when set and type 1 when clear.
        if(this.getPlayerPosition()[0] >= -this.halfWidth) {
            if(this.getPlayerPosition()[0] <= this.halfWidth) {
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
    public final boolean isKeyPressed(int key) {
        // Bit 27 selects pendingKeys and is masked off for the index, so the recursive call checks
        // keyStates first.
        boolean fromInput = (key & 0x8000000) != 0;
        int index = key & 0xf7ffffff;
        byte[] states = fromInput?this.pendingKeys:this.keyStates;
        if(fromInput && this.isKeyPressed(index)) {
            return true;
        }

        // A press counts only on its first published frame: bit 1 is set and run() has not yet
        // added bit 4.
        boolean pressed = (states[index] & 1) != 0 && (states[index] & 4) == 0;
        if(fromInput && pressed) {
            // Setting bit 2 consumes the press: run() clears the key after its next copy, so it is
            // not reported again.
            this.pendingKeys[index] = (byte)(this.pendingKeys[index] | 2);
        }

        return pressed;
    }

    public final boolean isAnyKeyHeld(int mask) {
        int index = 0;
        // Bit n of mask tests key n. The unsigned shift means a set top bit still ends the loop.
        for(; mask != 0; mask >>>= 1) {
            if((mask & 1L) == 1L) {
                // A value of 7 is a key already seen and due to be cleared this frame, so it no
                // longer counts as active.
                if(this.keyStates[index] != 7 && ((this.keyStates[index] & 4) != 0 || (this.keyStates[index] & 1) != 0)) {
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
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            key = keyCode - KEY_NUM0;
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
                case KEY_POUND:
                    key = 11;
                    break;
                case KEY_STAR:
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
                    if(this.pendingKeys[key] != 0) {
                        this.pendingKeys[key] = (byte)(this.pendingKeys[key] | state);
                    }
                } else {
                    this.pendingKeys[key] = (byte)state;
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
        	if(this.enteredCode != -1) {
        		// -1 means nothing is queued. 0 toggles the frame counter line, 2 toggles both
        		// memory lines together, and other values index codes.
        		if(this.enteredCode != 0) {
        			if(this.enteredCode == 2) {
        				this.debugLines[2] = this.debugLines[1] = this.debugLines[2] == null?"N/A".toCharArray():null;
        			} else if(((String)this.codes.elementAt(this.enteredCode)).equals("#1983") && this.stage == 9) {
        				this.onTrigger(0, 0, 0);
        			}
        		} else {
        			this.debugLines[0] = this.debugLines[0] == null?"N/A".toCharArray():null;
        		}

        		this.enteredCode = -1;
        	}

        	synchronized(this.lock) {
                // Keys are published to keyStates once per frame under the lock that setKeyState
                // also takes, so a frame never sees a half-written key. Bit 1 means down, bit 2
                // marks the key to be cleared, and bit 4 means a frame has already seen it.
                System.arraycopy(this.pendingKeys, 0, this.keyStates, 0, 23);

                // After the copy, a key with bits 1 and 2 set (3, or 7 once seen) is cleared. Any
                // other live key gets bit 4, so it reads as newly pressed for exactly one frame.
                for(int key = 0; key < 23; ++key) {
                    if(this.pendingKeys[key] == 7 || this.pendingKeys[key] == 3) {
                        this.pendingKeys[key] = 0;
                    } else if(this.pendingKeys[key] != 0) {
                        this.pendingKeys[key] = (byte)(this.pendingKeys[key] | 4);
                    }
                }
            }

            this.tick(125);
            this.repaint();
            this.serviceRepaints();
            ++this.frameCounter;
            boolean firstPass;
            synchronized(this.pauseLock) {
                ++frames;
                if(this.pauseState == 1) {
                    // Keys held at this point are marked for clearing, so they do not fire again
                    // when the loop continues.
                    this.markKeysHeld();
                    // pauseState 2 records that the loop is parked on pauseLock. pauseState 3 continues
                    // the same way without waiting.
                    this.pauseState = 2;
                    this.handleCommand();

                    try {
                        this.pauseLock.wait();
                    } catch (Exception e) {
                    }

                    System.currentTimeMillis();
                    this.recordStartTime();
                    this.pauseStartTime = -1L;
                    this.resumeMusic();
                } else if(this.pauseState == 3) {
                    this.markKeysHeld();
                    this.handleCommand();
                    System.currentTimeMillis();
                    this.recordStartTime();
                    this.pauseStartTime = -1L;
                    this.resumeMusic();
                    this.pauseState = 0;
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
                    char[][] lines = this.debugLines;
                    // debugLines[0] shows the frames counted in the last second, and it is only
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
                    Thread.sleep(delay);
                } catch (Exception e) {
                    ;
                }
            }
		}

		// State is saved only after the loop ends, before the MIDlet is destroyed.
		this.saveGame(-1);
		this.saveSettings(-1);
		if(GameMidlet.instance != null) {
			GameMidlet.instance.notifyDestroyed();
		}
	}

	public int prepareResults() {
		if(this.gameMode == 2) {
			qualifyingTime = this.bestTime;

			for(int slot = 0; slot < 17; ++slot) {
				this.checkpointTimes[slot] = rankingTimes[slot];
			}

			// checkpointTimes holds the 17 checkpoint times, with the current score in slot 17.
			this.checkpointTimes[17] = qualifyingTime;
			return 0;
		}

		if(this.gameMode == 1) {
			this.checkpointTimes[17] = this.bannerTimer;
			if(this.championshipMode) {
				qualifyingTime = 0;
			}
		}

		return 0;
	}

	protected void refreshRanking() {
        int slot = 0;
        this.initRiderOrder(this.selectedTrack, null);

		// The player's old entry is removed by shifting later entries up. The table needs at least
		// 18 slots, since index 17 is read and written.
		for(; slot < 17 && this.riderOrder[slot] != this.selectedRider; ++slot) {
			;
		}

		while(slot < 17) {
			this.riderOrder[slot] = this.riderOrder[slot + 1];
			++slot;
		}

		int rank;
		if(qualifyingTime != 0) {
			// The rank is the number of times not above qualifyingTime, so a tie places after the
			// existing entry. For example, times {100, 200, 300, ...} and a score of 250 give rank
			// 2. A score of 0 counts as no result.
			for(rank = 0; rank < 17 && rankingTimes[rank] <= qualifyingTime; ++rank) {
				;
			}
		} else {
			rank = 17;
		}

		if(rank >= 10) {
			rank = 9;
		}

		if(!this.championshipMode) {
			rank = Sprite.randomRange(0, 10);
		}

		// Entries from rank onward shift one place toward 17, and the entry at 17 is dropped.
		for(int index = 17; index > rank; --index) {
			this.riderOrder[index] = this.riderOrder[index - 1];
		}

		this.riderOrder[rank] = this.selectedRider;
		// playerGridSlot keeps the rank just assigned, and getGridSlot returns it for entry 0.
		playerGridSlot = rank;
	}

    protected void resetCareer() {
        this.seasonFinished = false;
        this.selectedRider = 0;
        this.savedRider = 0;
        this.arrowMode = 0;
        this.playerName = new char[0];
        int slot = 0;

        while(slot < 18) {
        	this.teamPoints[slot] = 0;
            ++slot;
        }

        this.racesCompleted = 0;
        this.resetCounters();
        // trialBestTimes and raceBestTimes are allocated once and kept across resets.
        if(this.trialBestTimes == null) {
            this.trialBestTimes = new int[4];
            this.raceBestTimes = new int[4];
        }
    }

	public final void markKeysHeld() {
		// 눌려 있는 키를 모두 '유지' 상태로 표시
		for(int key = 0; key < 23; ++key) {
			if(this.pendingKeys[key] != 0) {
				this.pendingKeys[key] = (byte)(this.pendingKeys[key] | 2);
			}
		}

	}

	public int getGridSlot(int entry) {
		int slot;
		if(entry != 0) {
			// Returns 18 when carRiders[entry] is not in the table.
			for(slot = 0; slot < 18 && carRiders[entry] != this.riderOrder[slot]; ++slot) {
				;
			}

			return slot;
		} else {
			return playerGridSlot;
		}
	}

    public int findChampionshipPlace() {
        int[] order = this.sortStandings(true);

        for(int index = 0; index < order.length; ++index) {
            if(order[index] == this.savedRider) {
            	return index;
            }
        }

        return  0;
    }

	private int computeTrialRank() {
		int rank;
		if(this.bestTime != 0) {
			for(rank = 0; rank < rankingTimes.length; ++rank) {
				// The tie rule matches refreshRanking: a time equal to a checkpoint ranks after
				// it.
				if(this.bestTime < rankingTimes[rank]) {
					break;
				}
			}

			if(rank == rankingTimes.length) {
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

    public int findCarAtRank(int rank, boolean backwards, boolean option) {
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
		this.swingTarget = direction;
		this.swingActive = direction != 0;
		if(this.swingActive) {
			// The previous swingOffset is saved in prevSwingOffset before it is set to ±16384 by the sign of
			// direction.
			this.prevSwingOffset = this.swingOffset;
			this.swingOffset = direction > 0?16384:-16384;
		}

	}

	public final void setLeanShift(int value) {
		this.leanShiftReleased = value == 0;
		if(!this.leanShiftReleased) {
			this.leanShift = value;
		}

	}

	public final void setFlag(int index, boolean enabled) {
		// Bits 0x01 and 0x10 are always set or cleared together.
		this.flags = enabled?this.flags | 0x11:this.flags & ~0x11;
		this.stopAllSounds();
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

	public final boolean isAnyKeyPressed(int mask) {
		int bit;
		for(bit = 0; mask != 0; mask >>>= 1) {
			if((mask & 1) == 1 && this.isKeyPressed(bit)) {
				return true;
			}

			++bit;
		}

		return false;
	}

	public static boolean hasSound(int index) {
		return index < audioClips.length && audioClips[index] != null;
	}

	protected boolean isOnGravel() {
		return this.getSurfaceType() == 2;
	}

    private int arcLateralOffset(int slot, int offset, int radius) {
        int delta = 0;
        if(this.segmentRadii[slot] != 0) {
        	int magnitude = Math.abs(this.segmentRadii[slot]);
        	int remaining = radius - Sprite.mulFixed(offset, offset);
        	if(remaining < 0) {
        		// 범위를 벗어났음을 나타내는 값
        		delta = -1412584499;
        	} else {
        		// The last root is kept in accumulator and passed back into the next Sprite.sqrtFixed
        		// call. The sign of delta follows segmentRadii[slot].
        		int root = Sprite.sqrtFixed(remaining, this.accumulator);
        		delta = magnitude - root;
        		this.accumulator = root;
        		if(this.segmentRadii[slot] < 0) {
        			delta = -delta;
        		}
        	}
        }

        return delta;
    }

	protected int curveDrift(int value) {
		int distance = this.getCurrentSegmentLength() - this.segmentProgress;
		int index = this.ringIndex;
		// Within gravity of segmentProgress, the next ring entry is read instead, wrapping to 0 at the
		// end.
		if(distance < gravity) {
			++index;
			if(index == this.ringBuffer.length) {
				index = 0;
			}
		}

		byte slot = this.ringBuffer[index];
		int delta = 0;
		if(this.segmentRadii[slot] != 0) {
			delta = 7 * Sprite.divFixed(value, this.segmentRadii[slot]);
		}

		return delta;
	}

	/**
	 * Each history entry is 8 shorts: [0] current, [1] step, [2] target minus step, [3] step
	 * count, [4] target and [5] previous current.
	 */
	public final void shiftHistory() {
        int base = this.historyIndex << 3;
        short current = this.scrollHistory[base];
        short limit = this.scrollHistory[base + 4];
        short step = this.scrollHistory[base + 1];
        // current advances by step and stops at target minus step, the point isScrolledToBottom tests. For
        // example, a total of 100 over 4 steps toward 100 gives step 25, and current moves 0, 25,
        // 50, 75, then stays.
        if(current < limit - step) {
        	current = (short)Math.min(current + step, limit - step);
        }

        this.scrollHistory[base + 5] = this.scrollHistory[base];
        this.scrollHistory[base] = current;
	}

	public final void pushHistory(int total, int target, int steps, int extra, boolean flag) {
		// historyIndex stops at 4, so once five entries exist, every push reuses the last one.
		this.historyIndex = Math.min(this.historyIndex + 1, 4);
		int base = this.historyIndex << 3;
        short step;
		if(steps != 0) {
			step = this.scrollHistory[base + 1] = (short)(total / steps);
			this.scrollHistory[base + 2] = (short)(target - step);
		} else {
			this.scrollHistory[base + 2] = 0;
			this.scrollHistory[base + 1] = 0;
		}

        this.scrollHistory[base + 3] = (short)steps;
        this.scrollHistory[base + 4] = (short)target;
        this.scrollHistory[base] = 0;
		this.scrollHistory[base + 5] = 0;
		this.scrollHistory[base + 7] = 0;
		this.scrollHistory[base + 6] = 0;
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

    private static int leanAnimation(int speed) {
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

    private static void updateHudFlags(int delta) {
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

					audioClips[index].play(clipLoops[index], clipVolumes[index]);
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
					return clipVolumes[index] * 20;
				case 2: //setVolume
					clipVolumes[index] = (int)(value / 20L);
					break;
				case 7: //get loop
					if(clipLoops[index] != 255) {
						return clipLoops[index];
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

    public final void queueMessage(int screenId, int itemId, char[] text, char[][] params, int target, Sprite style, boolean wrap) {
        char[][] lines = this.wrapText(text, params, this.pendingMenu.getState()[1], screenId, style, wrap);

        if(this.pendingMenuRows == null) {
            this.pendingMenuRows = new Vector(2);
        }

        // pendingMenuRows holds pairs: the laid-out lines, then {itemId, target}. Readers must take
        // two elements at a time.
        this.pendingMenuRows.addElement(lines);
        this.pendingMenuRows.addElement(new int[]{
                itemId, target
        });
    }

    private void drawLabel(Graphics g, Sprite style, int[] box) {
        int[] layout = new int[6];
        layout[5] = 2 * this.font.getFirstValue();
        paintPage(g, box[0], box[1], box[2], box[3], style, 0, -1, layout, this.font, this.smallFont, false);
        if(style.totalFrames() != 1) {
        	this.font.drawChars(g, this.titleText, layout[5] / 2, layout[2], Graphics.HCENTER);
        }

    }

	public final boolean isScrolledToBottom() {
		// A historyIndex of -1 means no entry, which counts as settled.
		return this.historyIndex == -1 || this.scrollHistory[this.historyIndex << 3] >= this.scrollHistory[(this.historyIndex << 3) + 4] - this.scrollHistory[(this.historyIndex << 3) + 1];
    }

    public static final int scaleValue(int value, int divisor) {
		return divisor != 0?Sprite.divFixed(value, divisor):0;
	}

	public static final int projectY(int value, int depth) {
		return depth != 0?(viewSize >> 1) - (viewSize * (value - angleScale) / depth >> 1):0;
	}

	public static final int projectX(int value, int depth) {
		// For example, viewSize 240, cameraShift 0, value 100 and depth 200 give 60 to the right
		// of center, which is 180. Depth 0 maps to the center.
		return depth == 0?viewSize / 2:(viewSize * (value - cameraShift) / depth >> 1) + (viewSize >> 1);
	}

	private static int gearForSpeed(int score) {
		for(int level = 0; level < 6; ++level) {
			// Returns the first level whose threshold exceeds score, from 1 to 6. A score past all
			// six thresholds also gives 6.
			if(score < gearThresholds[level]) {
				return level + 1;
			}
		}

		return 6;
	}

	private int curveSeverity(int slot) {
		if(this.segmentRadii[slot] != 0) {
            int value = this.segmentRadii[slot];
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

	private int curveSignId(int slot) {
		if(this.segmentRadii[slot] != 0) {
            int value = this.segmentRadii[slot];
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
		if(this.segmentRadii[slot] != 0) {
			int magnitude = Math.abs(this.segmentRadii[slot]);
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

	protected int getCurrentSegmentLength() {
		return this.segmentLengths[this.getCurrentSegment()];
	}

    protected int[] getPlayerPosition() {
        return slotPositions[0];
    }

    protected int[] getCarPosition(int row) {
        return slotPositions[row];
    }

    public final void keyReleased(int key) {
        setKeyState(key, 2);
    }

    public final void setScrollRow(int value) {
        scrollHistory[historyIndex << 3] = (short) value;
    }

    public final int getRoadOffsetY() {
        return roadOffsetY + (cameraShake >> 12);
    }

    public void recordStartTime() {
        prevTickTimestamp = System.currentTimeMillis();
    }

    // Pops the top of the state stack and returns the state below it.
    public int popState() {
        leftSoftLabel = null;
        if (peekState() == 5 || peekState() == 4) {
            hudDirty = true;
            rightSoftLabel = okLabel;
        } else {
            rightSoftLabel = null;
        }
        onScreenChange(stateStack[stateStackTop], stateStack[--stateStackTop]);
        stopAllSounds();
        return stateStack[stateStackTop];
    }

    private int getLoadProgress() {
        if (queuedTotal != 0) {
            return (queuedTotal - queueCount << 12) / queuedTotal;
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

    public final boolean isDemoMode() {
        return demoModeProperty != null;
    }

    public final boolean hasFlag(int bit) {
        return (flags & bit) > 0;
    }

    public char[] getLabelText(int index) {
        return lookupString(getRiderField(index, 5) + 76);
    }

    public char[] getNameText(int index) {
        return lookupString(getRiderField(index, 0));
    }

    public char[] getHintText(int index) {
        return lookupString(getRiderField(index, 6));
    }

    public int getSoftKeyHeight() {
        return font.getFirstValue();
    }

    public final int scaleByHeight(int value) {
        return (value * screenHeight + 160) / 320;
    }

    public final int scaleByWidth(int value) {
        return (value * screenWidth + 120) / 240;
    }

    private static int rowDepth(int value) {
        return depthAtRow(value, 0);
    }

    public static int getTrackParam(int index, int offset) {
        return 1 * TRACK_PARAMS[index * 6 + offset];
    }

    public static int getRiderField(int index, int offset) {
        return riderTable[index * 7 + offset];
    }

    public static final int screenToWorldX(int screenX, int depth) {
        return Sprite.mulFixed((screenX * 14 << 12) / viewSize - 28672, depth / 7) + cameraShift;
    }

    protected static final int depthAtRow(final int remainingRows, final int n) {
        final int angle = (viewSize - remainingRows << 12) * 14 / viewSize - 28672;
        if (angle != 0) {
            return Sprite.divFixed(7 * (0 - angleScale), angle);
        }
        return -1;
    }

    // The high 16 bits of the id select the string bank, the low 16 bits the entry in it.
    public static char[] lookupString(final int id) {
        if (id >= 0) {
            final int bank = id >>> 16;
            final int entry = (id & 0xFFFF) - Sprite.offsets[bank];
            final char[][] strings = Sprite.frames[bank];
            if (entry >= 0 && entry < strings.length) {
                return strings[entry];
            }
        }
        return null;
    }

    public void startRaceMusic() {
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

    public final void stopAllSounds() {
        if (GameScreen.clipVolumes != null) {
            for (int i = 0; i < GameScreen.clipVolumes.length; ++i) {
                stopSound(i);
            }
        }
    }

    public final int getVisibleRows() {
        return scrollHistory[(historyIndex << 3) + 1];
    }

    public final boolean isScrolledToTop() {
        return historyIndex == -1 || scrollHistory[historyIndex << 3] == 0;
    }

public static void initReferenceTimes(GameScreen gameScreen, final int n) {
    gameScreen.nodeCount = n + 1;
    gameScreen.referenceTimes = new int[gameScreen.nodeCount];
}

    private void drawBackground(final Graphics graphics) {
        graphics.setColor(4210752);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void drawFrame(final Graphics graphics) {
        drawSoftKeys(graphics, leftSoftLabel, rightSoftLabel);
    }

    private void scrollBy(final int direction) {
        int sign;
        if (direction > 0) {
            sign = 1;
        } else {
            sign = -1;
        }
        setTurnDirection(Sprite.mulDiv(scaleByWidth(262144), (sign << 15) - slotPositions[0][0], 65536));
    }

    // A non-zero speed is only taken while the current one is within (-1024, 1024).
    public final void setCameraShake(final int n) {
        if (n != 0) {
            if (-1024 < cameraShake && cameraShake < 1024) {
                cameraShake = n;
            }
        } else {
            cameraShake = 0;
        }
    }

    public final int getRoadOffsetX() {
        return roadOffsetX - (leanShift + swingOffset + prevSwingOffset >> 12) + (frameDelay >> 12);
    }

    public void replaceState(final int newState) {
        final int oldState = stateStack[stateStackTop];
        stateStack[stateStackTop] = newState;
        onScreenChange(oldState, newState);
    }

    public void pushState(final int newState) {
        final int oldState = stateStack[stateStackTop];
        ++stateStackTop;
        stateStack[stateStackTop] = newState;
        onScreenChange(oldState, newState);
    }

    private int peekState() {
        return stateStack[stateStackTop];
    }

    protected int getCurrentSegment() {
        return ringBuffer[ringIndex];
    }

    public final int getScrollRow() {
        return scrollHistory[historyIndex << 3];
    }

    public final void resetState() {
        pendingMenuRows = null;
        currentScreenId = 0;
        currentScreen.getState()[1] = 0;
        currentScreen.slots[6] = null;
        currentScreen.setPrimaryText(null, -3);
        currentScreen.setSecondaryText(null, -3);
        currentScreen.setAlpha(-1);
        currentScreen.setDelay(-1);
        currentScreen.resetState();
    }

    public final void popScrollHistory() {
        historyIndex = Math.max(historyIndex - 1, 0);
    }

    protected final void initView() {
        cameraShift = 0;
        angleScale = 16384;
        cameraDistance = -gravity;
        roadOffsetX = screenWidth - viewSize >> 1;
        roadOffsetY = roadBottom - viewSize;
        leanShift = 0;
        swingOffset = 0;
    }

    private void resetCounters() {
        riderOrder = null;
        lastTrack = -1;
        bestTime = 0;
        shownBestTime = 0;
    }

    private void resetPlayerMotion() {
        bikeBounce = 0;
        frameStep = 0;
        resetCarMotion(0);
        driftFactor = 0;
        gravelTime = 0;
        active = true;
        forceBrake = false;
        brakeAnimState = 0;
        setCameraShake(0);
    }

    private static void clearHudFlags() {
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
        int remaining = viewSize - projectY(angleScale - 16384, angle);
        if (remaining < 0) {
            return 0;
        }
        return remaining;
    }

    public final void initBuffers() {
        pendingKeys = new byte[23];
        keyStates = new byte[23];
        lock = new Object();
    }

    private void drawTime(Graphics graphics, int time, int left, int top, int height, Sprite sprite) {
        // height is not passed on; 6 is used in its place.
        drawTimestamp(graphics, time, left, top, 6, false, sprite);
    }

    public final void renderText(int screenId, int itemId, char[] text, char[][] lines, int target, Sprite sprite) {
        queueMessage(screenId, itemId, text, lines, target, sprite, true);
    }

    public static void raiseHudFlag(int flag) {
        pendingFlags |= flag;
        // Each call restarts the timeout at 1000, even when the bit was already set.
        flagTimeout = 1000;
    }

    private void resetCarMotion(int slot) {
        columnOffsets[slot] = 0;
        speeds[slot] = 0;
    }

    public final void addMessage(String message) {
        codes.addElement(message);
        // maxCodeLength keeps the longest message length added so far.
        maxCodeLength = Math.max(message.length(), maxCodeLength);
    }

    protected void setState(int state) {
        // carState[0] is written first, so the nested setState in case 2 overwrites it with 3 or
        // 4. States 3 and 4 change only carState[0].
        carState[0] = state;
        switch (state) {
            case 0:
                {
                    int[] colors = gridPositions;
                    // gridPositions holds a pair per rank: entries 2r and 2r+1 become slot 0's two
                    // coordinates.
                    slotPositions[0][0] = colors[carRank[0] << 1];
                    slotPositions[0][1] = colors[(carRank[0] << 1) + 1];
                    resetPlayerMotion();
                    racePhase = 0;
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
                    racePhase = 1;
                    carSprites[0].playAnimation(1, 1, 0, true);
                    // A nonzero count for the current ring entry goes to state 4. Otherwise the
                    // turn is reset and the state becomes 3.
                    if (segmentRadii[ringBuffer[ringIndex]] != 0) {
                        setState(4);
                        return;
                    }
                    setTurnDirection(0);
                    setState(3);
                    return;
                }
            case 5:
                crashTimer = 0;
                carSprites[0].playAnimation(1, 0, 0, true);
                playerY = 0;
                return;
            case 6:
                setCameraShake(0);
                columnOffsets[0] = 0;
                if (racePhase == 2) {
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
        if (racePhase != 0) {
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
                        // Input priority: slot 65792 uses brakeDecel. Otherwise slot 32772, or
                        // autoThrottle while active, uses baseAcceleration reduced by the drift factor.
                        // Otherwise slot 16416 uses full baseAcceleration. With none of them, input
                        // stays 0.
                        if (!isAnyKeyHeld(65792)) {
                            if (!isAnyKeyHeld(32772) && (!autoThrottle || !active)) {
                                if (isAnyKeyHeld(16416)) {
                                    active = true;
                                    input = baseAcceleration;
                                }
                            } else {
                                active = true;
                                input = baseAcceleration - Sprite.mulFixed(baseAcceleration, 585 * driftFactor);
                            }
                        } else {
                            input = brakeDecel;
                        }
                        // A tick counts as 125 ms: input 8000 adds 1000 to speed, and speed 65536
                        // gives a camera step of 8192.
                        speeds[0] += input * 125 / 1000;
                        if (speeds[0] < 0) {
                            speeds[0] = 0;
                        }
                        frameStep = speeds[0] * 125 / 1000;
                        if (speeds[0] > 0) {
                            setState(2);
                        }
                        carSprites[0].updateAnimation();
                        break;
                    }
                case 3:
                    updateSpeed();
                    if (racePhase == 1) {
                        int drag = curveDrift(frameStep);
                        slotPositions[0][0] -= drag;
                        if (drag == 0) {
                            if (speeds[0] == 0) {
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
                        int drag = curveDrift(frameStep);
                        int slope = getCurrentSegment();
                        if (slope != lastCurveSegment) {
                            lastCurveSegment = slope;
                            curveStartTime = GameMidlet.canvas.gameTime;
                        }
                        index = currentTurn;
                        // An empty curvePullTable makes this a division by zero. speeds is capped
                        // at 307200 before lookup, so the index stays within the segments.
                        int segmentSize = 307200 / curvePullTable.length;
                        int halfSegment = segmentSize / 2;
                        int offset = 307200;
                        if (speeds[0] < 307200) {
                            offset = speeds[0];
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
                        short curveValue = curvePullTable[segIndex];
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
                        int timeDelta = GameMidlet.canvas.gameTime - curveStartTime;
                        if (timeDelta > 1250) {
                            timeDelta = 1250;
                        }
                        // Example: curveForce 150 and 625 ms since the slope changed give 75. From
                        // 1250 ms on, the full 150 applies.
                        int turnAmount = curveForce * timeDelta / 1250;
                        if (speeds[0] > 0) {
                            slotPositions[0][0] += 0 - drag - turnAmount;
                        }
                        // lastDrift keeps the previous drag and is static, so all instances
                        // share it. scrollBy runs only when drag flips sign, not when it changes
                        // size or leaves zero.
                        if (lastDrift != drag) {
                            if (lastDrift * drag < 0) {
                                scrollBy(drag);
                            }
                            lastDrift = drag;
                        }
                        if (drag != 0) {
                            if (speeds[0] == 0) {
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
                        crashTimer += 125;
                        if (crashTimer > 3000) {
                            slotPositions[0][0] = 0;
                            resetPlayerMotion();
                            setState(1);
                        }
                        if (carSprites[0].getFlags()[2]) {
                            carSprites[0].playAnimation(1, 0, 0, true);
                        }
                        frameStep = Sprite.mulFixed(frameStep, 3276);
                        carSprites[0].updateAnimation();
                        break;
                    }
                case 6:
                    {
                        // Example: 100000 becomes 94880. Speed falls by this amount per tick down
                        // to the 65536 floor and never reaches zero in this state.
                        speeds[0] -= 5120;
                        if (speeds[0] < 65536) {
                            speeds[0] = 65536;
                        }
                        frameStep = speeds[0] * 125 / 1000;
                        Sprite sprite = carSprites[0];
                        int[] frames = sprite.getIntState();
                        short[] frameShorts = sprite.getShortData();
                        // State 6 ends only when frames[11] equals one less than the value stored
                        // after entry frames[9] in the frame data. Until then speed keeps
                        // dropping.
                        if (frameShorts[Sprite.getAnimTableStart(frameShorts) + (frames[9] << 1) + 1] - 1 == frames[11]) {
                            forceBrake = true;
                            carSprites[0].playAnimation(1, 1, 0, false);
                            int exitState;
                            // The exit follows the same drag rule as states 3 and 4. No drag goes
                            // to 3 with the turn reset, drag at standstill goes to 1, and drag
                            // while moving goes to 4.
                            if (curveDrift(frameStep) != 0) {
                                if (speeds[0] == 0) {
                                    exitState = 1;
                                } else {
                                    exitState = 4;
                                }
                            } else {
                                exitState = 3;
                                setTurnDirection(0);
                                index = 0;
                            }
                            setState(exitState);
                        }
                        carSprites[0].updateAnimation();
                        break;
                    }
                default:
                    break;
            }
            // Zone steering and the surface timer run only in racePhase 1 outside state 5. At
            // speed 0, steer and playerY are forced to 0.
            if (carState[0] != 5 && racePhase == 1) {
                int steer = 0;
                switch (getSurfaceType()) {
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
                if (speeds[0] == 0) {
                    steer = 0;
                }
                if (steer != 0) {
                    // Inside ±136, bikeBounce is set to 204, which lies outside that band. From there
                    // each tick scales it by -3276, flipping its sign, until it falls back inside.
                    if (bikeBounce > -136 && bikeBounce < 136) {
                        bikeBounce = steer;
                    } else {
                        bikeBounce = Sprite.mulFixed(bikeBounce, -3276);
                    }
                } else {
                    bikeBounce = 0;
                }
                if (speeds[0] == 0 && playerY != 0) {
                    playerY = 0;
                }
                // Only the 7th surface tick reaches 800 (875). Above speed 122880 that switches to
                // state 5, and leaving the surface resets the count.
                if (isOnGravel()) {
                    gravelTime += 125;
                    if (gravelTime >= 800 && speeds[0] > 122880) {
                        setState(5);
                        carSprites[0].updateAnimation();
                    }
                } else {
                    gravelTime = 0;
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
                driftFactor = gearForSpeed(speeds[0]);
            }
            // prevY holds the position before this tick's move, so the test below fires once, on
            // the tick the car passes (completedLaps + 2) * lapLength. Each crossing moves that line
            // one lapLength further.
            int prevY = slotPositions[0][1];
            slotPositions[0][1] += frameStep;
            // the car has just crossed the next lap line
            if (prevY <= (completedLaps + 2) * lapLength && slotPositions[0][1] > (completedLaps + 2) * lapLength) {
                // While completedLaps is negative a crossing only advances the page and records no
                // time.
                if (completedLaps >= 0) {
                    int prevBest = bestTime;
                    // shownBestTime keeps the best time from before this crossing.
                    shownBestTime = bestTime;
                    // A bestTime of 0 means no lap yet, so the first crossing takes lapTime as it
                    // is. Later, gameMode 1 measures from lastCrossTime and other modes compare
                    // lapTime itself.
                    if (bestTime != 0) {
                        if (gameMode != 1) {
                            bestTime = Math.min(bestTime, lapTime);
                        } else {
                            bestTime = Math.min(bestTime, lapTime - lastCrossTime);
                        }
                    } else {
                        bestTime = lapTime;
                    }
                    lastCrossTime = lapTime;
                    // True only for a new best: a lower time, or the first nonzero one.
                    if (prevBest > bestTime || prevBest == 0 && bestTime != 0) {
                        if (bestTime < raceBestTimes[selectedTrack]) {
                            newTrackRecord = true;
                        }
                        // Outside gameMode 2, flag 1 is raised whenever newTrackRecord is true, including
                        // when an earlier crossing set it.
                        if (gameMode != 2) {
                            if (newTrackRecord) {
                                raiseHudFlag(1);
                            }
                            // splitTimes needs at least four entries.
                            for (int lane = 0; lane < 4; lane++) {
                                trackRecords[selectedTrack][lane] = splitTimes[lane];
                            }
                        } else if (bestTime < rankingTimes[0]) {
                            raiseHudFlag(1);
                        }
                    }
                }
                completedLaps++;
                // On the first counted crossing every car from index 1 up gets acceleration
                // baseAcceleration. Car 0 keeps its own value.
                if (completedLaps == 1) {
                    for (int k = 1; k < carCount; k++) {
                        acceleration[k] = baseAcceleration;
                    }
                }
                if (completedLaps > 0) {
                    onTrigger(6, 0, 0);
                }
                if (gameMode != 1) {
                    if (completedLaps > 0) {
                        raiseHudFlag(16);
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
                                new char[][]{Integer.toString(computeTrialRank() + 1).toCharArray(),
                                Integer.toString(10).toCharArray()}, 0);
                    }
                    prevCarBehind = 0;
                    // racePhase 3 stops the zone and steering block on later ticks. Movement and
                    // the lap test still run because racePhase is non-zero.
                    if (timeUp) {
                        setRaceStage(12);
                        racePhase = 3;
                    }
                }
            }
        }
    }

    private void updateSpeed() {
        int baseSpeed = this.baseSpeedValue;
        switch (getSurfaceType()) {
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
        boolean pressed = isAnyKeyHeld(65792);
        int stateCode = 0;
        int accel = 0;
        // Braking runs when forceBrake is set or slot 65792 is held. Otherwise, acceleration
        // scales baseAcceleration by 4096 - 585 * driftFactor (driftFactor 2 gives 2926).
        if (!forceBrake && !pressed) {
            if (isAnyKeyHeld(32772) || autoThrottle && active) {
                active = true;
                accel = Sprite.mulFixed(baseAcceleration, 4096 - 585 * driftFactor);
            }
        } else {
            // A nearly upright car (tilt within ±107) braking in racePhase 1 takes stateCode 2,
            // which zeroes the tilt below.
            if (columnOffsets[0] >= -107 && columnOffsets[0] <= 107 && racePhase == 1) {
                stateCode = 2;
            }
            if (racePhase != 1) {
                // Outside racePhase 1, a speed at or below 65536 is set to exactly 65536 rather
                // than lowered.
                if (speeds[0] <= 65536) {
                    accel = 0;
                    speeds[0] = 65536;
                } else {
                    accel = -40960;
                }
            } else {
                accel = this.brakeDecel;
            }
            if (false & pressed && soundControl(101, 8, 0L) == 0L) {
                playSound(8);
            }
        }
        if (speeds[0] > 122880) {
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
                    accel -= tiltDrag[band];
                }
            }
        }
        int delta = accel * 125 / 1000;
        // When this tick's step would reach baseSpeed, the step is rebuilt from a per-surface
        // target instead of from the acceleration.
        if (speeds[0] + delta >= baseSpeed) {
            int room = baseSpeed - speeds[0];
            int targetSpeed = this.brakeDecel;
            if (!isOnGravel()) {
                if (getSurfaceType() == 1) {
                    targetSpeed = -40960;
                } else if (getSurfaceType() == 3) {
                    targetSpeed = -20480;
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
        speeds[0] += delta;
        if (speeds[0] < 0) {
            speeds[0] = 0;
        }
        frameStep = speeds[0] * 125 / 1000;
        if (speeds[0] > 0) {
            int angle;
            if (columnOffsets[0] >= 0) {
                angle = columnOffsets[0];
            } else {
                angle = -columnOffsets[0];
            }
            // Java integer division truncates toward zero, so every tilt below 321 in magnitude
            // gives band 0, not a negative band (e.g. (0 - 107) / 214 is 0), and leanSpeedThresholds[0] then
            // sets the speed needed to steer.
            int turnBand = (angle - 107) / 214;
            int leftHeld;
            if (isAnyKeyHeld(131088)) {
                leftHeld = -1;
            } else {
                leftHeld = 0;
            }
            int rightHeld;
            if (!isAnyKeyHeld(262208)) {
                rightHeld = 0;
            } else {
                rightHeld = 1;
            }
            // Holding both directions cancels to 0.
            dir = leftHeld + rightHeld;
            if (dir != 0) {
                // Steering needs speed of at least leanSpeedThresholds[turnBand], except when it moves the
                // tilt back toward zero. steerIdleTime resets only when steering further into the
                // current lean.
                if (turnBand >= 0 && speeds[0] >= leanSpeedThresholds[turnBand] || columnOffsets[0] * dir < 0) {
                    if (dir * columnOffsets[0] > 0) {
                        steerIdleTime = 0;
                    }
                    if (dir < 0) {
                        columnOffsets[0] -= 307;
                    } else {
                        columnOffsets[0] += 307;
                    }
                    clampTilt(0, 107);
                    if (stateCode == 2) {
                        brakeAnimState = 0;
                        stateCode = 0;
                    }
                }
            } else if (steerIdleTime > 310) {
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
                setLeanShift(0);
            } else {
                // Idle ticks give 0, 125, 250, all within 310, so easing starts on the fourth idle
                // tick at 614 per tick without passing zero.
                steerIdleTime += 125;
            }
            // speeds is positive here. Example: baseSpeedValue 131072 gives a factor of 2 at
            // speed 65536 and 1 from 65537 up.
            int factor = 1 + this.baseSpeedValue / (speeds[0] << 1);
            slotPositions[0][0] += Sprite.mulFixed(factor * frameStep, Sprite.sinFixed(columnOffsets[0]));
        }
        // count goes from 0 to 2 when slot 0 is within 4096 either side of slot carBehind.
        if (count == 0 && slotPositions[carBehind][0] - 4096 < slotPositions[0][0] && slotPositions[0][0] < slotPositions[carBehind][0] + 4096) {
            count = 2;
        }
        switch (stateCode) {
            case 0:
                switch (brakeAnimState) {
                    case 0:
                        if (carSprites[0].getIntState()[9] != -1 && carSprites[0].getIntState()[9] != -1 && carSprites[0].getIntState()[9] != -1) {
                            carSprites[0].playAnimation(leanAnimation(columnOffsets[0]), 1, 0, true);
                        }
                        break;
                    case 1:
                    case 2:
                        carSprites[0].playAnimation(-1, 0, 0, true);
                        setCameraShake(0);
                        brakeAnimState = 0;
                        break;
                    case 4:
                    case 5:
                        brakeAnimState = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                columnOffsets[0] = 0;
                switch (brakeAnimState) {
                    case 0:
                        carSprites[0].playAnimation(-1, 0, 0, true);
                        brakeAnimState = 1;
                        break;
                    case 1:
                        carSprites[0].playAnimation(-1, 1, 0, false);
                        brakeAnimState = 2;
                        break;
                    case 2:
                        if (speeds[0] > 94208) {
                            setCameraShake(3686);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                columnOffsets[0] = 0;
                switch (brakeAnimState) {
                    case 0:
                        brakeAnimState = 4;
                        break;
                    case 4:
                        carSprites[0].playAnimation(5, 1, 0, false);
                        brakeAnimState = 5;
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
            setLeanShift(16384 * (columnOffsets[0] / 1072 + sign));
        }
        carSprites[0].updateAnimation();
    }

    protected void updateRacers() {
        if (this.carCount > 1 && this.racePhase != 0) {
            if (this.racePhase == 1) {
                // The full AI step runs only when the low three bits of frameCounter are zero, one
                // frame in eight. The else branch moves cars on the other frames. Every "* 125 /
                // 1000" treats a step as 125 ms, an exact eighth of the per-second value.
                if ((this.frameCounter & 7) == 0) {
                    for (int car = 1; car < this.carCount; car++) {
                        Sprite.copyXY(this.slotPositions[car], this.laneSegments[car]);
                    }

                    int firstSlot = this.findCarAtRank(0, false, false);
                    int lastSlot = this.findCarAtRank(this.carCount - 1, true, false);
                    int targetSpeed;
                    if (firstSlot >= 0 && lastSlot >= 0) {
                        // Values are fixed point with 4096 as one unit, so 2048000 is a spread of
                        // 500 units between the two slots found above. Below that spread, or when
                        // either slot is missing, the pace falls back to 122880 (30 units).
                        if (this.slotPositions[firstSlot][1] - this.slotPositions[lastSlot][1] >= 2048000) {
                            targetSpeed = this.baseSpeedValue;
                            if (this.carRank[0] != 0) {
                                int tierCount = paceFactors.length;
                                // Ranks are split into equal tiers, one per paceFactors row, and
                                // ranks at or past rankLimit use the last row. Example: 8 cars and
                                // 3 rows give rankLimit 6 and two ranks per row, so ranks 6 and 7
                                // use row 2. With fewer cars than rows, rankLimit is 0 and the
                                // last row is always used.
                                int rankLimit = this.carCount - this.carCount % tierCount;
                                short factor = paceFactors[paceFactors.length - 1][3];
                                if (this.carRank[0] < rankLimit) {
                                    factor = paceFactors[this.carRank[0] / (rankLimit / tierCount)][3];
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

                    paceSpeed = targetSpeed;
                    // paceMarker is a pace marker that advances by an eighth of paceSpeed each
                    // full step. State 1 cars hold their place relative to it through gapOffsets.
                    paceMarker += paceSpeed * 125 / 1000;
                    int lastIndex = this.carCount - 1;
                    // Every 20000 ms (160 steps of 125) the spread is re-rolled as 500 units plus
                    // a random part of up to 100, and every gap offset is re-chosen. lastIndex is
                    // at least 1 here because carCount > 1.
                    if (this.spreadTimer <= 0) {
                        this.spreadTimer = 20000;
                        int spread = 2048000 + Sprite.randomRange(0, 409600);
                        int gap = spread / lastIndex;
                        paceSpread = spread;

                        // Cars 1 to 3 are spaced by slot number and the rest by their carRank, so
                        // gapOffsets needs at least four entries even with fewer cars. Jitter is
                        // drawn in whole units (two gaps shifted down 12) and shifted back up.
                        // Example: spread 2048000 with 8 cars gives gap 292571 and jitter of up to
                        // 142 units.
                        for (int car = 1; car < 4; car++) {
                            gapOffsets[car] = (lastIndex - car) * gap + (Sprite.randomRange(0, gap << 1 >> 12) << 12);
                        }

                        for (int car = 4; car < this.carCount; car++) {
                            int jitter = Sprite.randomRange(0, gap << 1 >> 12) << 12;
                            gapOffsets[car] = (lastIndex - this.carRank[car]) * gap + jitter;
                        }
                    } else {
                        this.spreadTimer -= 125;
                    }

                    if (this.carRank[0] > 0) {
                        this.carAhead = this.findCarAtRank(this.carRank[0] - 1, true, false);
                    }

                    if (this.carRank[0] < this.carCount - 1) {
                        this.prevCarBehind = this.carBehind;
                        this.carBehind = this.findCarAtRank(this.carRank[0] + 1, true, false);
                    } else {
                        this.carBehind = -1;
                    }

                    if (this.prevCarBehind != this.carBehind) {
                        this.count = 4;
                    }

                    int car = 1;
                    this.visibleCarCount = 0;

                    for (; car < this.carCount; car++) {
                        switch (this.carState[car]) {
                        case 1: {
                            int accel = 0;
                            // The car found for rank carRank[0] - 1 ignores the pace marker and
                            // runs at aiSpeedFactor percent of the player's speed, which
                            // setRaceStage(2) sets to 90.
                            if (car != this.carAhead) {
                                int position = this.slotPositions[car][1];
                                int target = paceMarker + gapOffsets[car];
                                // A car within 10 units (40960) of its target cruises at paceSpeed.
                                // Farther ahead it drops to 80% of paceSpeed, and farther behind it
                                // accelerates.
                                boolean inRange = target - 40960 <= position && position <= target + 40960;
                                if (!inRange) {
                                    if (this.slotPositions[car][1] >= paceMarker + gapOffsets[car]) {
                                        if (this.slotPositions[car][1] > paceMarker + gapOffsets[car]) {
                                            this.speeds[car] = 80 * paceSpeed / 100;
                                            accel = 0;
                                        }
                                    } else {
                                        // Each level from gearForSpeed removes 585/4096 of the
                                        // acceleration. At level 7 only 4096 - 4095 = 1 is left,
                                        // and higher levels turn it negative.
                                        int scale = 4096 - 585 * gearForSpeed(this.speeds[car]);
                                        accel = Sprite.mulFixed(this.acceleration[car], scale);
                                    }
                                } else {
                                    accel = 0;
                                    this.speeds[car] = paceSpeed;
                                }
                            } else {
                                this.speeds[car] = this.aiSpeedFactor * this.speeds[0] / 100;
                            }

                            this.speeds[car] += accel * 125 / 1000;
                            if (this.speeds[car] > this.maxSpeeds[car]) {
                                this.speeds[car] = this.maxSpeeds[car];
                            }

                            int step = this.speeds[car] * 125 / 1000;
                            this.slotPositions[car][1] += step;
                            // Hand-over bands relative to the player, in units: a car up to 54
                            // ahead moves to state 2, and one between 5 and 20 behind moves to
                            // state 3. setRaceStage(9) applies the same bands.
                            if (this.slotPositions[car][1] - this.slotPositions[0][1] < 221184 && this.slotPositions[car][1] > this.slotPositions[0][1]) {
                                this.setOpponentState(2, car);
                            }

                            if (this.slotPositions[0][1] - this.slotPositions[car][1] < 81920 && this.slotPositions[car][1] < this.slotPositions[0][1] - 20480) {
                                this.setOpponentState(3, car);
                            }
                            break;
                        }
                        case 2: {
                            int position = this.slotPositions[car][1];
                            int[] zone = new int[5];
                            int slotIndex = this.getCurrentSegmentLength();
                            int ahead = position - this.getPlayerPosition()[1];
                            int start = slotIndex - this.segmentProgress;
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
                            zone[1] = this.curveSignId(current);
                            zone[2] = this.curveSeverity(current);
                            ring++;
                            if (ring == this.ringBuffer.length) {
                                ring = 0;
                            }

                            byte next = this.ringBuffer[ring];
                            zone[3] = this.curveSignId(next);
                            zone[4] = this.curveSeverity(next);
                            int currentCategory = zone[1];
                            int nextCategory = zone[3];
                            int distanceToZone = zone[0];
                            int currentRank = zone[2];
                            this.visibleCarCount++;
                            int accel;
                            // Only the first four cars handled in state 2 during this step
                            // accelerate normally. Any further ones brake at -8192.
                            if (this.visibleCarCount < 5) {
                                int scale = 4096 - 585 * gearForSpeed(this.speeds[car]);
                                accel = Sprite.mulFixed(this.acceleration[car], scale);
                            } else {
                                accel = -8192;
                            }

                            int change = accel * 125 / 1000;
                            this.speeds[car] += change;
                            if (this.speeds[car] > this.maxSpeeds[car]) {
                                this.speeds[car] = this.maxSpeeds[car];
                            }

                            // State 2 speed never falls below 5 units (20480).
                            if (this.speeds[car] < 20480) {
                                this.speeds[car] = 20480;
                            }

                            int step = this.speeds[car] * 125 / 1000;
                            // The repeated tests reduce to this: both segments have a category and
                            // the zone is within 54 units. A car then faster than maxSpeeds / 6
                            // times the rank loses twice this step's change, so its net change is
                            // the negative of it.
                            if (currentCategory != -1 && currentCategory != -1 && nextCategory != -1 && nextCategory != -1
                                    && (nextCategory == -1 || nextCategory == -1 || distanceToZone <= 221184)) {
                                if (this.maxSpeeds[car] / 6 * currentRank < this.speeds[car]) {
                                    this.speeds[car] -= change << 1;
                                }

                                this.slotPositions[car][1] += this.speeds[car] * 125 / 1000;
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
                                this.columnOffsets[car] += (currentCategory % 2 * -2 + 1) * 307125 / 1000;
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
                                this.setOpponentState(1, car);
                            }

                            if (this.slotPositions[car][1] < this.slotPositions[0][1] - 20480) {
                                // Losing the car held in prevCarBehind sets count to 5. A change of that
                                // car sets count to 4 above.
                                if (car == this.prevCarBehind) {
                                    this.count = 5;
                                }

                                this.setOpponentState(3, car);
                            }

                            this.carSprites[car].playAnimation(leanAnimation(this.columnOffsets[car]), 1, 0, true);
                            break;
                        }
                        case 3: {
                            int step = this.speeds[car] * 125 / 1000;
                            this.slotPositions[car][1] += step;
                            if (this.slotPositions[car][1] >= this.slotPositions[0][1] - 20480) {
                                int laneX;
                                if (this.speeds[0] > 0) {
                                    // The guard on speeds[0] > 0 avoids dividing by zero. The
                                    // look-ahead grows as the player slows, and laneX projects the
                                    // player's x ahead along the sine of columnOffsets[0].
                                    int lookAhead = 1 + this.baseSpeedValue / (this.speeds[0] << 1);
                                    laneX = this.slotPositions[0][0] + Sprite.mulFixed(lookAhead * this.frameStep, Sprite.sinFixed(this.columnOffsets[0]));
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

                                this.setOpponentState(2, car);
                            }

                            if (this.slotPositions[0][1] - this.slotPositions[car][1] > 81920) {
                                this.setOpponentState(1, car);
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
                        this.speeds[car] += this.acceleration[car] * 125 / 1000;
                        int[] position = this.slotPositions[car];
                        // Mask 0x1e holds bits 1 to 4, so only cars in states 1 to 4 move between
                        // full steps. Each one's position before the move is saved in
                        // laneSegments, and syncPoint receives that copy at the next full step.
                        if ((1 << this.carState[car] & 0x1e) != 0) {
                            this.laneSegments[car][0] = position[0];
                            this.laneSegments[car][1] = position[1];
                            // speeds << 9 >> 12 equals speeds / 8, the same 125 ms step the
                            // full update uses.
                            position[1] = (this.speeds[car] << 9 >> 12) + position[1];
                        }
                    }
                }
            } else {
                // In modes other than 0 and 1, cars gain 10 units when ahead of the player and
                // lose 25 when level or behind. Speed is floored at 16 units before it is capped
                // at maxSpeeds, so the cap wins if it is lower.
                for (int car = 1; car < this.carCount; car++) {
                    int accel;
                    if (this.slotPositions[car][1] > this.slotPositions[0][1]) {
                        accel = 40960;
                    } else {
                        accel = -102400;
                    }

                    int change = accel * 125 / 1000;
                    this.speeds[car] += change;
                    if (this.speeds[car] < 65536) {
                        this.speeds[car] = 65536;
                    }

                    if (this.speeds[car] > this.maxSpeeds[car]) {
                        this.speeds[car] = this.maxSpeeds[car];
                    }

                    this.clampTilt(car, 107);
                    int step = this.speeds[car] * 125 / 1000;
                    this.slotPositions[car][1] += step;
                    if (this.slotPositions[car][1] >= this.slotPositions[0][1]) {
                        int direction = this.segmentRadii[this.getCurrentSegment()];
                        int animation;
                        // The animation follows the sign of segmentRadii at getCurrentSegment():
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
    protected void setRaceStage(int newStage) {
        int previousStage = this.stage;
        this.stage = newStage;
        int currentStage = this.stage;
        switch (currentStage) {
        case 2: {
            if (this.gameMode != 1) {
                this.carRank[0] = 0;
            } else {
                this.carRank[0] = (short) playerGridSlot;
            }

            Sprite sprite = this.carSprites[0];
            // getFrameBounds writes into cameraPos, so its old contents are replaced here and entry 2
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
            int base = screenToWorldX(center, scale);
            // hitBoxWidth is 90% of the on-screen size, at the view centre, of bounds entry 2.
            this.hitBoxWidth = 9 * (screenToWorldX(center + height, scale) - base) / 10;
            this.hitBoxHeight = this.hitBoxWidth;
            this.initView();
            short[] speedSteps = {0, 2, 4, 5, 6};
            this.spreadTimer = 20000;
            paceSpread = 2048000;
            this.aiSpeedFactor = 90 + speedSteps[0];

            // Slots must be placed before slotPositions is read below for the pace marker.
            for (int car = 1; car < this.carCount; car++) {
                this.setOpponentState(0, car);
            }

            if (this.carCount > 1) {
                // The pace marker starts at the second-to-last car, and its speed of 75 units is
                // shared over the AI cars: 5 AI cars give 15 units (61440). The guard keeps
                // carCount - 1 from being zero.
                paceMarker = this.slotPositions[this.carCount - 2][1];
                paceSpeed = 307200 / (this.carCount - 1);
            }

            this.setState(0);
            this.lineCount = 0;
            this.delayTicks = -1;
            // Mode 2 seeds referenceTimes from rankingTimes and the current trackRecords row, and
            // mode 1 zeroes them. Other modes keep the previous values.
            if (this.gameMode != 1) {
                if (this.gameMode == 2) {
                    int node = 1;
                    this.referenceTimes[0] = rankingTimes[0];
                    for (; node < this.nodeCount; node++) {
                        this.referenceTimes[node] = this.trackRecords[this.selectedTrack][node];
                    }
                }
            } else {
                for (int node = 0; node < this.nodeCount; node++) {
                    this.referenceTimes[node] = 0;
                }
            }

            this.ringIndex = 0;
            // segmentProgress starts gravity behind the player, which is 5 units with the default
            // 20480.
            this.segmentProgress = -gravity + this.slotPositions[0][1];
            cameraDistance = this.segmentProgress;
            this.nearestCar = 0 << 12;
            this.drift = 0 << 12;
            this.nextCurveSign = -1;
            this.completedLaps = -1;
            clearHudFlags();
            angleScale = 40960;
            // One 125 ms update runs before the countdown starts.
            this.update(125);
            this.messageLineIndex = 0;
            this.messageLines = null;
            this.menuCount = -2;
            this.segmentRemaining = 0;
            this.raceClock = 0;
            this.lastCrossTime = 0;
            this.timeLeft = 600000;
            this.timeUp = false;
            if (this.gameMode == 2) {
                this.bestTime = qualifyingTime;
                this.shownBestTime = this.bestTime;
            } else {
                this.bestTime = 0;
                this.shownBestTime = 0;
            }

            this.leftSoftLabel = null;
            this.rightSoftLabel = this.resumeText;
            this.countdownValue = -1;
            this.countdownTime = 1200;
            this.stateTimer = 1000;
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
            if ((this.countdownValue = currentStage - 5) != 0) {
                stopSound(4);
                this.playSound(4);
            }

            this.countdownTime += 1200;
            return;
        case 9:
            // Stage 9 is ignored unless it follows stage 8. It then puts each AI car into state 2,
            // 3 or 1 using the same bands updateRacers applies in state 1.
            if (previousStage == 8) {
                this.countdownValue = 0;
                this.countdownTime += 1700;
                this.playSound(3);
                this.newTrackRecord = false;
                this.setState(2);

                for (int car = 1; car < this.carCount; car++) {
                    if (this.slotPositions[car][1] - this.slotPositions[0][1] < 221184 && this.slotPositions[car][1] > this.slotPositions[0][1]) {
                        this.setOpponentState(2, car);
                    } else if (this.slotPositions[0][1] - this.slotPositions[car][1] < 81920 && this.slotPositions[car][1] < this.slotPositions[0][1] - 20480) {
                        this.setOpponentState(3, car);
                    } else {
                        this.setOpponentState(1, car);
                    }
                }

                this.stateTimer = 1000;
                return;
            }
            break;
        case 10: {
            if (this.gameMode == 2) {
                this.shownBestTime = this.bestTime;
                // Mode 2 keeps the old bestTime as shownBestTime and sets the new one 1000 below
                // rankingTimes[0].
                this.bestTime = rankingTimes[0] - 1000;
            }

            this.prepareResults();
            stopSound(5);
            // carRank is zero-based, so 3 or more means fourth place or worse.
            if (this.carRank[0] >= 3) {
                this.playSound(1);
            } else {
                this.playSound(2);
            }

            this.skipLocked = this.isAnyKeyPressed(16416) ? 1 : 0;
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
            // "1/10", followed by the time since rankingTimes[0].
            this.layoutMessage(buffer.append(new String(heading)).append("\n").append(this.computeTrialRank() + 1).append("/").append(10)
                    .append("\n").append(new String(this.formatTime(qualifyingTime - rankingTimes[0], this.timeChars, true))).toString().toCharArray(),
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
		long frameTime = tickTimestamp - prevTickTimestamp;
		if (prevTickTimestamp == 0L || tickTimestamp == 0L) {
			frameTime = 125;
		}
		int delta = (int) frameTime;
		gameTime += delta;
		prevTickTimestamp = tickTimestamp;
		tickTimestamp = System.currentTimeMillis();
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
							// Sprite.frames is created on first use with Sprite.offsets.length - 1 slots.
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
							demoModeProperty = GameMidlet.instance.getAppProperty("UNITYDEMOMODE");
							long seed = System.currentTimeMillis();
							if (Sprite.random == null) {
								Sprite.random = new Random(0L);
							}
							Sprite.random.setSeed(seed);
							this.currentScreen = new Sprite(false);
							historyIndex = -1;
							scrollHistory = new short[40];
							playerName = new char[0];
							setFlag(17, false);
							addMessage("#1983");
							Sprite.currentIndex = -1;
							backgroundSprite = new Sprite(72, false);
							this.font = backgroundSprite;
							speedFont = new Sprite(41, false);
							smallFont = this.font;
							activeFont = smallFont;
							this.iconSprite = this.font;
							topBarHeight = this.iconSprite.getFirstValue() + 6;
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
							splashImage = Sprite.loadImage("/splash.png");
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
									speeds = new int[carCount];
									acceleration = new int[carCount];
									maxSpeeds = new int[carCount];
									carRank = new short[carCount];
									gapOffsets = new int[carCount];
									int slot = 0;
									carRiders = new int[18];
									// Moves riderOrder[playerGridSlot] to the front and shifts the
									// entries before it down one place. playerGridSlot 3 gives b3, b0,
									// b1, b2, b4 ... b17. playerGridSlot must lie in 0..17, and
									// riderOrder must hold at least 18 entries.
									for (; slot < 18; slot++) {
										if (slot != playerGridSlot) {
											if (slot < playerGridSlot) {
												carRiders[slot + 1] = riderOrder[slot];
											} else {
												carRiders[slot] = riderOrder[slot];
											}
										} else {
											carRiders[0] = riderOrder[playerGridSlot];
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
									// lapLength restarts at 0 here and command 20 adds every
									// segment length to it, so 19 has to run before each 20.
									this.lapLength = 0;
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
									// 60 weights of 4 total 240. rowSteps gets min(240,
									// viewSize) entries, with a 4 at every fourth index and 0
									// between.
									int min = Math.min(total, viewSize);
									rowSteps = new short[min];
									int weightIdx = 0;
									for (; weightIdx < weights.length && pos < min; pos += weights[weightIdx], weightIdx++) {
										rowSteps[pos] = weights[weightIdx];
									}
									int lastNonZero = 0;
									int gearRow = 0;
									interpFromRows = new short[rowSteps.length];
									interpToRows = new short[rowSteps.length];
									interpFractions = new short[rowSteps.length];
									// For each index, interpFromRows holds the last nonzero index at
									// or before it, and interpToRows the next nonzero index after
									// it, or the length. With the spacing above, index 6 gets 4
									// and 8.
									for (; gearRow < rowSteps.length; gearRow++) {
										if (rowSteps[gearRow] != 0) {
											lastNonZero = gearRow;
										}
										int end;
										for (end = gearRow + 1; end < rowSteps.length && rowSteps[end] == 0; end++) {
										}
										interpFromRows[gearRow] = (short) lastNonZero;
										interpToRows[gearRow] = (short) end;
									}
									// Each index is passed to Sprite.lerp over the range
									// 0..4096 together with its span bounds.
									for (int lerpRow = 0; lerpRow < rowSteps.length; lerpRow++) {
										interpFractions[lerpRow] = (short) Sprite.lerp(0, 4096, interpFromRows[lerpRow], lerpRow,
												interpToRows[lerpRow]);
									}
									break;
								}
								case 20: {
									short trackId = trackIds[this.selectedTrack];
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
											// firstEvent and lastEvent are indexed by segment id. They
											// hold the first and the last sorted record on that
											// segment, or -1 where there is none.
											firstEvent = new short[orderCount + 1];
											lastEvent = new short[orderCount + 1];
											for (; cnt < orderCount + 1; cnt++) {
												firstEvent[cnt] = -1;
												lastEvent[cnt] = -1;
											}
											// A length-prefixed header block is read and not kept.
											int headerLength = stream.readUnsignedByte();
											byte[] headerBytes = new byte[headerLength];
											for (int j = 0; j < headerLength; j++) {
												headerBytes[j] = stream.readByte();
											}
											int segmentCount = stream.readUnsignedByte();
											segmentLengths = new int[segmentCount];
											segmentRadii = new int[segmentCount];
											segmentFlags = new byte[segmentCount];
											// Each segment takes 8 bytes: an unread byte, a flag
											// byte, a curve short, an unread short and a length
											// short.
											for (int j = 0; j < segmentCount; j++) {
												stream.readUnsignedByte();
												segmentFlags[j] = (byte) stream.readUnsignedByte();
												short curve = stream.readShort();
												stream.readShort();
												// Length and curve are both shifted left 13 bits.
												// The speed is half the shifted curve, so curve 4
												// gives 32768 * 50 / 100 = 16384. Curved segments
												// are capped at maxLengthFor of that speed.
												segmentLengths[j] = stream.readShort() << 13;
												segmentRadii[j] = (curve << 13) * 50 / 100;
												if (curve != 0) {
													int cap = Sprite.mulFixed(Math.abs(segmentRadii[j]), 19301);
													if (segmentLengths[j] > cap) {
														segmentLengths[j] = cap;
													}
												}
											}
											short objectCount = stream.readShort();
											// Objects take 5 bytes in the file and 7 ints in
											// memory: type, side, position, segment, link,
											// original index, and a seventh slot not set here.
											int[] fileRecords = new int[objectCount * 7];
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
												fileRecords[j] = objectType;
												fileRecords[j + 1] = objectSide;
												fileRecords[j + 2] = objectPos;
												fileRecords[j + 3] = objectSegment;
											}
											// Twelve records follow the file's objects: ten grid
											// rows, then a type 97 marker and a type 89 marker.
											int total = objectCount + 12;
											int[] records = new int[total * 7];
											System.arraycopy(fileRecords, 0, records, 0, objectCount * 7);
											System.gc();
											for (int p = 0; p < total; p++) {
												// Links start at -1. Slot 5 keeps the index from
												// before sorting, which the link remap after the
												// sort relies on.
												records[p * 7 + 4] = -1;
												records[p * 7 + 5] = p;
											}
											int p = 22;
											eventOffsets = new int[total];
											eventTypes = new byte[total];
											eventSides = new int[total];
											for (; p < 99; p++) {
												// Taken with the check below, this marks
												// disabledFlags[p] exactly when Sprite.getSpriteSize(p) is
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
											gridPositions = new int[20];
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
												int slotPos = -1 + (9 - row) * gridSpacing;
												int slotSide;
												if (dir == 0) {
													slotSide = 18;
												} else {
													slotSide = -18;
												}
												// The lateral offset cycles every three rows: ±18
												// chosen by gridSide, then 0, then the opposite
												// sign. gridSide 1 gives -18, 0, 18.
												if (row % 3 != 0) {
													if (row % 3 == 1) {
														slotSide = 0;
													} else {
														slotSide = -slotSide;
													}
												}
												int off = (objectCount + row) * 7;
												pair[0] = slotPos;
												pair[1] = slotSide;
												records[off] = 88;
												records[off + 1] = pair[1];
												int nextTrack = 0;
												records[off + 3] = last;
												records[off + 2] = pair[0] + startPos;
												// 32768 * offset / 30, so an offset of 18 becomes
												// 19660.
												gridPositions[row << 1] = 32768 * pair[1] / 30;
												int sum = 0;
												// Sums the lengths of the segments that come before
												// id last in ring order. The ring must contain the
												// id last.
												for (; ringBuffer[nextTrack] != last; nextTrack++) {
													sum += segmentLengths[ringBuffer[nextTrack]];
												}
												int bound = sum
														+ Sprite.mulDiv((records[off + 2] + 1) << 12, base, half);
												gridPositions[(row << 1) + 1] = bound;
											}
											int marker97 = (objectCount + 10) * 7;
											int marker97SegIdx = marker97 + 3;
											records[marker97] = 97;
											records[marker97 + 1] = 0;
											int marker97Seg;
											// last is ringBuffer.length - 1, so last + 1 always
											// equals the length, and both markers go on segment 0
											// at position 0.
											if (last + 1 == ringBuffer.length) {
												marker97Seg = 0;
											} else {
												marker97Seg = last + 1;
											}
											records[marker97SegIdx] = marker97Seg;
											records[marker97 + 2] = 0;
											int marker89 = marker97 + 7;
											int marker89SegIdx = marker89 + 3;
											records[marker89] = 89;
											records[marker89 + 1] = 0;
											int marker89Seg;
											if (last + 1 != ringBuffer.length) {
												marker89Seg = last + 1;
											} else {
												marker89Seg = 0;
											}
											int recA = 0;
											records[marker89SegIdx] = marker89Seg;
											records[marker89 + 2] = 0;
											int[] tmp2 = new int[7];
											// Sort the 7-int records by segment, then position, then type.
											for (; recA < total; recA++) {
												for (int recB = recA + 1; recB < total; recB++) {
													int offB = recB * 7;
													int offA = recA * 7;
													if (records[offA + 3] > records[offB + 3]
															|| records[offA + 3] == records[offB + 3]
																	&& records[offA + 2] > records[offB + 2]
															|| records[offA + 3] == records[offB + 3]
																	&& records[offA + 2] == records[offB + 2]
																	&& records[offA] > records[offB]) {
														System.arraycopy(records, offA, tmp2, 0, 7);
														System.arraycopy(records, offB, records, offA, 7);
														System.arraycopy(tmp2, 0, records, offB, 7);
													}
												}
											}
											// Rewrites each link from an original index to that
											// record's sorted position.
											for (int recIdx = 0; recIdx < total; recIdx++) {
												int link = records[recIdx * 7 + 4];
												if (link >= 0) {
													for (int sortedIdx = 0; sortedIdx < total; sortedIdx++) {
														if (records[sortedIdx * 7 + 5] == link) {
															records[recIdx * 7 + 4] = sortedIdx;
															break;
														}
													}
												}
											}
											for (int eventIdx = 0; eventIdx < total; eventIdx++) {
												int recOff = eventIdx * 7;
												int objType = records[recOff];
												int objSide = records[recOff + 1];
												int objSeg = records[recOff + 3];
												int px = records[recOff + 2] << 12;
												int segLen = segmentLengths[objSeg];
												// Offsets are clamped to the segment length.
												int eventOffset = Sprite.mulDiv(px, segLen, segLen / 2);
												if (eventOffset > segLen) {
													eventOffset = segLen;
												}
												// (side << 15) / 30, so side 18 gives 19660, the
												// same scale as gridPositions.
												int lateral = (objSide << 15) / 30;
												if (firstEvent[objSeg] == -1) {
													firstEvent[objSeg] = (short) eventIdx;
												}
												lastEvent[objSeg] = (short) eventIdx;
												eventOffsets[eventIdx] = eventOffset;
												eventTypes[eventIdx] = (byte) objType;
												eventSides[eventIdx] = lateral;
											}
											int checkpointTriggers = 0;
											// Triggers take 3 bytes each: type, segment and
											// position. Out-of-range segments are clamped the same
											// way as objects.
											short triggerCount = stream.readShort();
											triggerSegments = new byte[triggerCount];
											triggerOffsets = new int[triggerCount];
											triggerTypes = new byte[triggerCount];
											for (int trigger = 0; trigger < triggerCount; trigger++) {
												int triggerType = stream.readUnsignedByte();
												int triggerSegment = stream.readUnsignedByte();
												int triggerPos = stream.readUnsignedByte();
												if (triggerSegment >= segmentCount) {
													triggerSegment = segmentCount - 1;
													triggerPos = 0;
												}
												if (triggerType == 6) {
													checkpointTriggers++;
												}
												int triggerSegLen = segmentLengths[triggerSegment];
												int triggerOffset = Sprite.mulDiv(triggerPos << 12, triggerSegLen, triggerSegLen / 2);
												triggerSegments[trigger] = (byte) triggerSegment;
												triggerOffsets[trigger] = triggerOffset;
												triggerTypes[trigger] = (byte) triggerType;
											}
											int ringPos = 0;
											GameScreen gameScreen = this;
											// nodeCount is one more than the number of type 6
											// triggers.
											gameScreen.nodeCount = checkpointTriggers + 1;
											gameScreen.referenceTimes = new int[gameScreen.nodeCount];
											// The split times of the same checkpoints (onTrigger, updatePhysics).
											gameScreen.splitTimes = new int[gameScreen.nodeCount];
											for (; ringPos < orderCount; ringPos++) {
												// lapLength ends as the sum of the segment lengths
												// over the ring order.
												this.lapLength += segmentLengths[ringBuffer[ringPos]];
											}
											int bandIdx = 0;
											bandColors = new int[stream.readUnsignedByte()];
											for (; bandIdx < bandColors.length; bandIdx++) {
												bandColors[bandIdx] = stream.readInt();
											}
											int roadColorIdx = 0;
											// Exactly 17 ints are expected here.
											roadColors = new int[17];
											for (; roadColorIdx < roadColors.length; roadColorIdx++) {
												roadColors[roadColorIdx] = stream.readInt();
											}
											// A byte, a boolean and a counted list of ints are
											// read and dropped.
											stream.readUnsignedByte();
											stream.readBoolean();
											int[] skipped = new int[stream.readUnsignedByte()];
											for (int skipIdx = 0; skipIdx < skipped.length; skipIdx++) {
												skipped[skipIdx] = stream.readInt();
											}
											int bonusIdx = 0;
											bonuses = new int[stream.readUnsignedByte()];
											for (; bonusIdx < bonuses.length; bonusIdx++) {
												bonuses[bonusIdx] = stream.readInt();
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
									layerSprites = new Sprite[4];
									break;
								case 24: {
									String path = null;
									Sprite.clearSpriteCache();
									short trackId = trackIds[this.selectedTrack];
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
									horizonSprite = Sprite.loadSprite(uspacPath, path);
									break;
								}
								case 25: {
									// span is rounded down to an even number, and each Sprite
									// covers two columns: span 9 gives 8 columns in 4 slots. Each
									// slot is built from the first column of its pair, scaled for
									// row viewSize - col.
									int span = viewSize - projectY(0, 221184) + 1;
									int evenSpan = span - (span & 1);
									roadSlices = new Sprite[evenSpan >> 1];
									byte[] pngBytes = Sprite.readAllBytes("/track00asphalt.png");
									for (int col = 0; col < evenSpan; col++) {
										// Each Sprite gets its own copy of the PNG bytes.
										byte[] copy = new byte[pngBytes.length];
										System.arraycopy(pngBytes, 0, copy, 0, pngBytes.length);
										int scaled = 32768 * scaleValue(16384, depthAtRow(viewSize - col, 0))
												/ 16384;
										int slot = col >> 1;
										if (roadSlices[slot] == null) {
											roadSlices[slot] = new Sprite(copy, scaled, 4096);
										}
										// halfWidth is derived from column 0 only.
										if (col == 0) {
											halfWidth = roadSlices[0].image.getWidth() << 12;
											halfWidth = Sprite.divFixed(halfWidth, scaled);
											halfWidth = Sprite.divFixed(halfWidth, viewSize << 12);
											halfWidth = halfWidth * 32768 >> 12;
										}
									}
									roadCenters = new short[viewSize];
									sliceRows = new byte[viewSize];
									sliceTypes = new byte[viewSize];
									rowSegments = new byte[viewSize];
									roadBands = new short[viewSize];
									break;
								}
								case 26: {
									// viewSize is set only here. Commands 19 and 25 size their
									// arrays from it, so this command must run before them.
									viewSize = Math.min(screenWidth, screenHeight);
									hudElementsSprite = Sprite.loadSprite("/hudelements.uspac",
											"/hudelements.png,/hudelements2.png");
									speedPanelSprite = Sprite.loadSprite("/hud.uspac", "/hudsimple.png");
									roadBottom = screenHeight - scaleByHeight(61);
									hudTop = roadBottom;
									hudDirty = true;
									shownLap = -1;
									shownPlace = -1;
									shownTimeLeft = -1;
									// cameraPos is scratch space. The frame 3 rectangle read here
									// feeds gap2, gap3 and iconY, so it must be used before frames
									// 0 to 2 overwrite it below. Entry 2 enters the width sums and
									// entry 3 the vertical centring.
									speedPanelSprite.getFrameBounds(3, this.cameraPos);
									frameOffset = screenHeight - roadBottom;
									stepSize = this.iconSprite.getFirstValue();
									Sprite hudFont = this.iconSprite;
									char[] label1 = null;
									// Text ids carry the page in the high 16 bits and the entry in
									// the low 16, so id 136 is page 0, entry 136 - Sprite.offsets[0].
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
									selectionStep = topBarHeight / 2;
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
									speedPanelSprite.getFrameBounds(0, this.cameraPos);
									int[] pos0 = this.cameraPos;
									tickLimit = pos0[0] + pos0[2] + limitY;
									markerPos = this.cameraPos[1] + tickStep;
									speedPanelSprite.getFrameBounds(1, this.cameraPos);
									int[] pos1 = this.cameraPos;
									markerStep = pos1[0] + pos1[2] + limitY;
									waveValue = this.cameraPos[1] + tickStep;
									speedPanelSprite.getFrameBounds(2, this.cameraPos);
									int[] pos2 = this.cameraPos;
									waveStep = pos2[0] + pos2[2] + limitY;
									frameCount = this.cameraPos[1] + tickStep;
									break;
								}
								case 35:
									resetCareer();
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
							// with 18 lane values, the season-finished flag, 4x4 lane records and the
							// score. A failure keeps the fields already read.
							byte[] record = loadRecord("a");
							if (record != null) {
								ByteArrayInputStream stream = new ByteArrayInputStream(record);
								DataInputStream dataStream = new DataInputStream(stream);
								read7: {
									Exception failure;
									try {
										playerName = dataStream.readUTF().toCharArray();
										savedRider = dataStream.readInt();
										racesCompleted = dataStream.readInt();
										short[] buffer = new short[18];
										for (int idx = 0; idx < 18; idx++) {
											buffer[idx] = dataStream.readShort();
										}
										teamPoints = buffer;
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
												times[idx] = getTrackParam(trackIds[idx], 2) * 10 * 100 / 100;
											}
											scores[idx] = dataStream.readInt();
										}
										trialBestTimes = times;
										raceBestTimes = scores;
										lastTrack = dataStream.readInt();
										int[] laneVals = new int[18];
										for (int idx = 0; idx < 18; idx++) {
											laneVals[idx] = dataStream.readInt();
										}
										initRiderOrder(lastTrack, laneVals);
										this.seasonFinished = dataStream.readBoolean();
										trackRecords = new int[4][];
										for (int idx = 0; idx < 4; idx++) {
											int lane = 0;
											trackRecords[idx] = new int[4];
											for (; lane < 4; lane++) {
												trackRecords[idx][lane] = dataStream.readInt();
											}
										}
										qualifyingTime = dataStream.readInt();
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
								if (raceBestTimes[idx] == 0) {
									raceBestTimes[idx] = 10 * getTrackParam(trackIds[idx], 2);
								}
							}
							if (trackRecords == null) {
								trackRecords = new int[4][];
								for (int idx = 0; idx < 4; idx++) {
									int first = 1;
									trackRecords[idx] = new int[4];
									// The default lane record is 10 times frame parameter 2, then
									// 10 times TRACK_PARAMS at id*6+3 to id*6+5. Track id 2 reads
									// entries 15, 16 and 17.
									trackRecords[idx][0] = 10 * getTrackParam(trackIds[idx], 2);
									for (; first < 4; first++) {
										int[] row = trackRecords[idx];
										int tableIdx = trackIds[idx] * 6 + 3 + first - 1;
										row[first] = 10 * (1 * TRACK_PARAMS[tableIdx]) * 100 / 100;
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
										// vibrationOn, in that order.
										setFlag(17, dataStream.readBoolean());
										Sprite.currentIndex = dataStream.readInt();
										vibrationOn = dataStream.readBoolean();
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
							debugFont = new Sprite(72, false);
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
				queuedTotal = 0;
			}
			switch (peekState()) {
				case 0:
					// State 0 only loads the intro image and moves to state 1 on the same tick.
					introImage = Sprite.loadImage("/iplay.png");
					replaceState(1);
					return;
				case 1:
				case 2:
				case 7:
					// States 1, 2 and 7 wait for getLoadProgress to reach -4096, then drop the intro
					// image. Mode 2 also opens screen 21.
					if (getLoadProgress() == -4096) {
						introImage = null;
						replaceState(3);
						if (gameMode == 2) {
							showScreen(21);
							return;
						}
					}
					break;
				case 3:
				case 9: {
					updateState(delta);
					int screenId = this.currentScreenId;
					Sprite screen = this.currentScreen;
					switch (screenId) {
						case 17:
						case 18:
						case 20:
						case 23:
						case 24:
						case 25: {
							// arrowMode counts down each tick and restarts from 0 once it reaches
							// -21555.
							if (arrowMode == -21555) {
								arrowMode = 0;
							}
							arrowMode--;
							countdownTicks--;
							if (screenId == 17) {
								int riderCur = this.selectedRider;
								// One input steps back and the other steps forward through riders
								// 0..17, wrapping at both ends. championshipMode mirrors the choice into
								// savedRider. The two directions set arrowMode and countdownTicks
								// to opposite values, 3 and 0.
								if (!isAnyKeyPressed(131088)) {
									if (isAnyKeyPressed(262208)) {
										if (++riderCur == 18) {
											riderCur = 0;
										}
										this.selectedRider = riderCur;
										if (championshipMode) {
											savedRider = riderCur;
										}
										showScreen(screen.getState()[0]);
										arrowMode = 0;
										countdownTicks = 3;
										return;
									}
									break;
								}
								if (--riderCur < 0) {
									riderCur = 17;
								}
								this.selectedRider = riderCur;
								if (championshipMode) {
									savedRider = riderCur;
								}
								showScreen(screen.getState()[0]);
								arrowMode = 3;
								countdownTicks = 0;
								return;
							}
							// Only state 20 reaches track selection; states 18, 23, 24 and 25 only
							// run the counters.
							if (screenId != 20 && screenId != 21) {
								break;
							}
							int trackCur = this.selectedTrack;
							if (!isAnyKeyPressed(131088)) {
								if (isAnyKeyPressed(262208)) {
									// Tracks wrap within 0..3.
									if (++trackCur >= 4) {
										trackCur = 0;
									}
									this.selectedTrack = trackCur;
									showScreen(screenId);
									arrowMode = 0;
									countdownTicks = 3;
									return;
								}
								break;
							}
							if (--trackCur < 0) {
								trackCur = 3;
							}
							this.selectedTrack = trackCur;
							showScreen(screenId);
							arrowMode = 3;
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
							if (isKeyPressed(22)) {
								openRaceMenu();
							}
							// angleScale drops 4608 per tick, down to a floor of 16384. The stage
							// moves on only once the timer has run out and the floor is reached;
							// otherwise the timer is held at 0 and checked again next tick.
							angleScale -= 4608;
							stateTimer -= delta;
							if (angleScale <= 16384) {
								angleScale = 16384;
							}
							if (stateTimer <= 0) {
								if (angleScale <= 16384) {
									setRaceStage(5);
									stateTimer = -1;
								} else {
									stateTimer = 0;
								}
							}
							updatePhysics(raceClock);
							update(delta);
							return;
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							if (isKeyPressed(22)) {
								openRaceMenu();
							}
							// Stages 3 to 8 each advance to the next stage when countdownTime
							// expires.
							countdownTime -= delta;
							if (countdownTime <= 0) {
								setRaceStage(stageCur + 1);
							}
							updatePhysics(raceClock);
							updateRacers();
							update(delta);
							return;
						case 9:
							// At ring index 0, a positive bannerRingIndex is reset to -2.
							if (ringIndex == 0 && bannerRingIndex > 0) {
								bannerRingIndex = -2;
								bannerTimer = 0;
							}
							raceClock += delta;
							timeLeft -= delta;
							delayTicks -= delta;
							// Only mode 2 runs against the clock; timeLeft stops at 0.
							if (gameMode == 2 && timeLeft <= 0) {
								timeLeft = 0;
								timeUp = true;
							}
							countdownTime -= delta;
							if (countdownValue != -1 && countdownTime <= 0) {
								countdownValue = -1;
								startRaceMusic();
							}
							updatePhysics(raceClock);
							updateRacers();
							Sprite.resolveCollisions(this);
							// Every eighth frame, ranks are reordered so that a larger
							// slotPositions[i][1] gets a smaller rank, with 0 as the leader. A
							// change of leader raises flags 4 and 8.
							if ((frameCounter & 7) == 0) {
								short firstRank = carRank[0];
								for (int carA = 0; carA < carCount; carA++) {
									for (int carB = carA + 1; carB < carCount; carB++) {
										if (slotPositions[carA][1] < slotPositions[carB][1] && carRank[carA] < carRank[carB]
												|| slotPositions[carA][1] > slotPositions[carB][1]
														&& carRank[carA] > carRank[carB]) {
											short tmpRank = carRank[carA];
											carRank[carA] = carRank[carB];
											carRank[carB] = tmpRank;
										}
									}
								}
								if (firstRank != carRank[0]) {
									raiseHudFlag(4);
									raiseHudFlag(8);
								}
							}
							update(delta);
							// The race ends once completedLaps reaches a positive raceLaps: the
							// result is 2 when car 0 leads and 3 otherwise.
							if (raceLaps > 0 && completedLaps == raceLaps) {
								if (carRank[0] != 0) {
									racePhase = 3;
								} else {
									racePhase = 2;
								}
								setRaceStage(10);
								setState(6);
							}
							messageLineIndex -= delta;
							if (messageLineIndex <= 0) {
								messageLines = null;
							}
							segmentRemaining = getCurrentSegmentLength() - segmentProgress;
							// A lap counts when ringIndex moves beyond bannerRingIndex + 1. Its time is
							// shown capped at 409600 and flashes for 1000 ms.
							if (ringIndex > bannerRingIndex + 1 && nextCurveSign >= 0) {
								this.bannerFrame = nextCurveSign;
								this.menuCount = segmentRemaining;
								int capped;
								if (409600 >= this.menuCount) {
									capped = this.menuCount;
								} else {
									capped = 409600;
								}
								lineCount = capped;
								bannerRingIndex = ringIndex;
								bannerTimer = 1000;
								bannerFlashOn = true;
							}
							// bannerFlashOn flips every tick while the flash runs.
							if ((bannerRingIndex != ringIndex || segmentRemaining < 0) && bannerTimer > 0) {
								bannerTimer -= delta;
								bannerFlashOn = !bannerFlashOn;
							}
							updateHudFlags(delta);
							if (isKeyPressed(22)) {
								openRaceMenu();
							}
							// While stateTimer is non-negative, it counts down and ends the tick
							// here.
							if (stateTimer >= 0) {
								stateTimer -= delta;
								return;
							}
							break;
						case 10:
							if (isKeyPressed(22)) {
								openRaceMenu();
							}
							updatePhysics(raceClock);
							updateRacers();
							update(delta);
							updateHudFlags(delta);
							// A nonzero skipLocked blocks skipping until the input has been released
							// once.
							if (!isAnyKeyPressed(16416)) {
								skipLocked = 0;
							}
							messageLineIndex -= delta;
							// The result screen advances when messageLineIndex expires, or earlier on
							// input once less than 4000 ms remain and skipLocked is 0.
							if (messageLineIndex > 0 && (skipLocked != 0 || !isAnyKeyPressed(16416) || messageLineIndex >= 4000)) {
								break;
							}
							finishRace();
							clearHudFlags();
							skipLocked = 0;
							return;
						case 12:
							if (isKeyPressed(22)) {
								openRaceMenu();
							}
							updatePhysics(raceClock);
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
					if (getLoadProgress() == -4096) {
						// blinkTimer adds a fixed 125 per tick rather than delta, so turning flips
						// every fifth tick, at 625.
						blinkTimer += 125;
						if (blinkTimer >= 600) {
							blinkTimer = 0;
							this.showPrompt = !this.showPrompt;
						}
						// Input moves to state 5 only after getLoadProgress has reached -4096.
						if (isAnyKeyHeld(16416)) {
							blinkTimer = 0;
							replaceState(5);
							return;
						}
					}
					break;
				case 8:
					if (getLoadProgress() == -4096) {
						replaceState(3);
						return;
					}
					break;
				case 10:
					updateState(delta);
					return;
				case 11:
					if (getLoadProgress() == -4096) {
						replaceState(10);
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

	public final synchronized void showScreen(int screenId) {
		// 设置当前界面id
		currentScreenId = screenId;
		// The new screen's timing counts restart from zero.
		animTicks = 0L;
		frameTicks = 0L;
		arrowMode = -21555;
		Sprite nextScreen = null;
		int prevScreenId = peekState();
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
						renderText(37, 0, getNameText(savedRider), null, -1, iconSprite);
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
						args[0] = Integer.toString(findChampionshipPlace() + 1)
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
						int position;
						char[] listTitle = null;
						{
							int table = 65720 >>> 16;
							int entry = (65720 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								listTitle = texts[entry];
							}
						}
						buildMenuSprite(screenId, 13, listTitle, -2, -1,
								okLabel, null, smallFont);
						for (int slot = 0; slot < 10; slot++) {
							// When no neighbour slot is found, getGridSlot supplies the position for
							// this slot.
							if ((position = findCarAtRank(slot, false, false)) == -1) {
								position = getGridSlot(slot);
							}
							int idx;
							// The player's own slot takes its entry from selectedRider rather than
							// carRiders.
							if (slot == carRank[0]) {
								idx = selectedRider;
							} else {
								idx = carRiders[position];
							}
							renderText(screenId, slot,
									formatRow(slot + 1, getHintText(idx),
											getRiderField(idx, 3),
											getLabelText(idx), positionPoints[slot]), null,
									-1, iconSprite);
						}
						// highlightRow is one-based, matching the rank numbers shown in each row.
						highlightRow = carRank[0] + 1;
						nextScreen = takeResult();
						break;
					}
					case 34: {
						char[] listTitle = null;
						{
							int table = 133 >>> 16;
							int entry = (133 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								listTitle = texts[entry];
							}
						}
						buildMenuSprite(screenId, 13, listTitle, -2, -1,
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
											getRiderField(idx, 3),
											getLabelText(idx), teamPoints[idx]), null,
									-1, iconSprite);
						}
						highlightRow = findChampionshipPlace() + 1;
						nextScreen = takeResult();
						break;
					}
					case 35: {
						char[] listTitle = null;
						int i;
						{
							int table = 131268 >>> 16;
							int entry = (131268 & 0xffff) - Sprite.offsets[table];
							char[][] texts = Sprite.frames[table];
							if (entry >= 0 && entry < texts.length) {
								listTitle = texts[entry];
							}
						}
						buildMenuSprite(screenId, 13, listTitle, -2, -1,
								okLabel, null, smallFont);
						for (i = 0; i < 10; i++) {
							int position = findCarAtRank(i, false, false);
							if (position == -1) {
								position = getGridSlot(i);
							}
							int idx;
							if (i == carRank[0]) {
								idx = selectedRider;
							} else {
								idx = carRiders[position];
							}
							renderText(screenId, i, formatRow(i + 1, getHintText(idx),
									getRiderField(idx, 3), getLabelText(idx),
									positionPoints[i]), null, -1, iconSprite);
						}
						highlightRow = carRank[0] + 1;
						nextScreen = takeResult();
						break;
					}
					default:
						break;
				}
				if (screenId != 9) {
					leftSoftLabel = nextScreen.getPrimaryText();
					rightSoftLabel = nextScreen.getSecondaryText();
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
					popScrollHistory();
				}
				// Each row takes one line plus 2 pixels. If all rows overflow the content height,
				// two font lines are reserved. For example, 12 rows at 14+2 is 192; against a
				// content height of 180, that reserves 2 * font line height.
				int h = nextScreen.getFrames()[0].length * (iconSprite.getFirstValue() + 2);
				int adjust = (h > contentHeight ? font.getFirstValue() * 2 : 0);
				pushHistory(contentHeight - adjust, nextScreen.totalFrames(), iconSprite.getFirstValue() + 2, 0, false);
				break;
			case 13:
				// The list starts three font lines below a scaled top margin and leaves two font
				// lines free at the bottom.
				int y = scaleByHeight(5) + font.getFirstValue() * 3;
				int listHeight = screenHeight - y - font.getFirstValue() * 2;
				int length = nextScreen.getFrames().length;
				int rowHeight = font.getFirstValue();
				contentHeight = listHeight;
				pushHistory(contentHeight, length, rowHeight, 0, false);
				// 让高亮行尽量居中
				int row = highlightRow - 1;
				// This centres the highlighted row. The row is zero-based, and it is pulled back
				// by half the slot parameter only once it is past that half. For example, with a
				// slot parameter of 8 and highlightRow 7, the row is 6, which is past 4, so the
				// row set is 2.
				row -= (row > getVisibleRows() / 2 ? getVisibleRows() / 2
						: 0);
				setScrollRow(row);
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
					popScrollHistory();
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
		leftSoftLabel = currentScreen.getPrimaryText();
		rightSoftLabel = currentScreen.getSecondaryText();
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
				// the entry used is 140 - Sprite.offsets[1]. An offset outside the table leaves the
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
				if (this.blinkOn) {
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
				this.splashImage = null;
				buildMenuSprite(4, 1, null, -2, 12, this.okLabel, this.resumeText, this.smallFont);
				// Row 0 is added only when playerName is non-empty. Row 2's action below depends
				// on the same test.
				if (this.playerName.length != 0) {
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
				if (this.playerName.length == 0) {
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
				if (GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL") != null) {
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
				Sprite page = takeResult();
				// selectedRider is reset to the current level each time this page is built, so
				// pages 17 and 18 start from the current level.
				this.selectedRider = this.savedRider;
				return page;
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
				if (!this.vibrationOn) {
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
				String nameText = GameMidlet.instance.getAppProperty("MIDlet-Name");
				// Missing application properties are replaced with placeholders, so toCharArray
				// below never runs on null.
				if (nameText == null) {
					nameText = "??";
				}
				menuItems[0] = nameText.toCharArray();
				String versionText = GameMidlet.instance.getAppProperty("MIDlet-Version");
				if (versionText == null) {
					versionText = "?.?.?";
				}
				menuItems[1] = versionText.toCharArray();
				String vendorText = GameMidlet.instance.getAppProperty("MIDlet-Vendor");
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
				// Renders Sprite.languageNames[0..4], so Sprite.languageNames must hold at least five entries.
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
				// The key grows with selectedRider. A level past the end of the table gives a null
				// name instead of an exception.
				int nameKey = 88 + this.selectedRider;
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
				int level = this.selectedRider;
				// 65688 is 0x10098, so table 1 at offset 152 plus the rider's type (field 1). With a
				// type of 2 the offset is 154 - offsets[1].
				int firstValueKey = 65688 + getRiderField(level, 1);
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
				int secondValueKey = 65699 + getRiderField(level, 2);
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
				Sprite page = takeResult();
				// Only the first two rows (0 and 1) can be selected, and the cursor starts on row
				// 0.
				page.setFrameIndex(0);
				page.setOffset(0, 1);
				return page;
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
				this.renderText(19, 0, getNameText(this.savedRider), null, -1, this.iconSprite);
				// The stage index is shown one-based, paired with the fixed number 4, as is the
				// level below.
				menuItems[0] = Integer.toString(this.racesCompleted + 1).toCharArray();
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
				// racesCompleted indexes trackIds directly, so it must be within that array.
				int typeKey = 59 + trackIds[this.racesCompleted];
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
				menuItems[0] = Integer.toString(findChampionshipPlace() + 1).toCharArray();
				if (65719 >= 0) {
					int table = 65719 >>> 16;
					int index = (0x100b7 & 0xffff) - Sprite.offsets[table];
					char[][] entries = Sprite.frames[table];
					if (index >= 0 && index < entries.length) {
						levelLabel = entries[index];
					}
				}
				this.renderText(19, 3, levelLabel, menuItems, -1, this.iconSprite);
				Sprite page = takeResult();
				page.setFrameIndex(0);
				page.setOffset(0, 1);
				return page;
			}

			case 20:
			case 21: {
				// selectedTrack has to be set before trackIds, raceBestTimes and trialBestTimes are read
				// below. State 20 uses whatever selectedTrack already holds.
				if (state == 21) {
					this.selectedTrack = this.racesCompleted;
				}
				int titleKey;
				if (!this.championshipMode) {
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
				short levelType = trackIds[this.selectedTrack];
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
				if (this.championshipMode) {
					// refreshRanking must run before playerGridSlot is read. The rank is shown
					// one-based, out of 10.
					refreshRanking();
					menuItems[0] = Integer.toString(playerGridSlot + 1).toCharArray();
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
				menuItems[0] = formatTime(this.raceBestTimes[this.selectedTrack], this.timeChars, false);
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
				if (this.championshipMode) {
					int recordTime;
					// A zero record time means no record is stored, so the row shows the level
					// time instead.
					if (this.trialBestTimes[this.selectedTrack] == 0) {
						recordTime = this.raceBestTimes[this.selectedTrack] * 100 / 100;
					} else {
						recordTime = this.trialBestTimes[this.selectedTrack];
					}
					menuItems[0] = formatTime(recordTime, this.timeChars, false);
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
				// The two stat rows come from getRiderField for this level's type, with columns 0
				// and 1.
				menuItems[0] = Integer.toString(getTrackParam(levelType, 0)).toCharArray();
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
				menuItems[0] = Integer.toString(getTrackParam(levelType, 1)).toCharArray();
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
				Sprite page = takeResult();
				// The cursor starts on the first of the two trailing action rows. With ranking,
				// the rows are 0 through 5, so the actions are rows 6 and 7 and the range is set
				// to (6, 8). Without ranking, the actions are rows 4 and 5 and the range is (4,
				// 6).
				page.setFrameIndex(line + 1);
				page.setOffset(line + 1, line + 2 + 1);
				return page;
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
                        // Sprite.offsets[0]. An index out of range leaves the string null.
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
                    // The first option is an empty array, and the second is playerName.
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
        if (this.currentScreen.getState()[1] != 1 && historyIndex != -1) {
            int base = historyIndex << 3;
            int vertical;
            if (scrollHistory[base + 6] == 1) {
                vertical = 1;
            } else {
                vertical = 0;
            }
            short value = scrollHistory[base];
            short max = scrollHistory[base + 2];
            short previous = scrollHistory[base + 5];
            short limit = scrollHistory[base + 4];
            short step = scrollHistory[base + 1];
            int stepping;
            if (scrollHistory[base + 7] == 1) {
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
            if (!isAnyKeyPressed(increaseKeys)) {
                int decreaseKeys;
                if (vertical == 0) {
                    decreaseKeys = 32772;
                } else {
                    decreaseKeys = 131088;
                }
                if (!isAnyKeyPressed(decreaseKeys)) {
                    if (stepping != 0) {
                        // A stepping slider jumps by step but stays below limit. For example,
                        // value 3, step 4 and limit 10 give min(7, 9) = 7. At value 7 the test 7 <
                        // 6 fails, so it stays at 7.
                        if (isAnyKeyPressed(16416)) {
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
            scrollHistory[base + 5] = value;
            scrollHistory[base] = next;
        }
        if (this.currentScreen.getState()[1] != 3 && this.currentScreen.getState()[1] != 4) {
            if (!isAnyKeyPressed(65792)) {
                if (isAnyKeyPressed(32772)) {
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
                    int id = this.currentScreenId;
                    // After moving, the left softkey becomes the select label while input is still
                    // incomplete.
                    if ((screen.getState()[1] == 9 || id == 11) && !isScrolledToBottom()) {
                        this.leftSoftLabel = titleText;
                    }
                    // On screens 20 and 21, item 0 loses its left command when selectedTrack is past
                    // the unlocked range. In career mode that range ends at racesCompleted, and
                    // otherwise at 4.
                    if (id != 21 && id != 20 || !championshipMode) {
                        if ((id == 21 || id == 20) && !championshipMode && screen.getCurrentFrame() == 0 && selectedTrack > 4) {
                            this.leftSoftLabel = null;
                        }
                    } else if (screen.getCurrentFrame() == 0 && selectedTrack > racesCompleted) {
                        this.leftSoftLabel = null;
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
                int id = this.currentScreenId;
                // Once input is complete, the left command is cleared so it cannot be triggered
                // again.
                if ((screen.getState()[1] == 9 || id == 11) && isScrolledToBottom()) {
                    this.leftSoftLabel = null;
                }
                if (id != 21 && id != 20 || !championshipMode) {
                    if ((id == 21 || id == 20) && !championshipMode && screen.getCurrentFrame() == 0 && selectedTrack > 4) {
                        this.leftSoftLabel = null;
                    }
                } else if (screen.getCurrentFrame() == 0 && selectedTrack > racesCompleted) {
                    this.leftSoftLabel = null;
                }
            }
        }
        // Only one of the three key masks is handled per tick, in this order. The mask tested
        // first is the same one that steps a slider, so on a stepping slider one press both steps
        // and selects.
        if (!isAnyKeyPressed(16416)) {
            if (!isAnyKeyPressed(2097152)) {
                if (isAnyKeyPressed(4194304)) {
                    char[] command = this.rightSoftLabel;
                    if (command != null) {
                        int target = this.currentScreen.findSlot(command);
                        // For findSlot, -2 means act as a selection, -1 means the code handles
                        // the command, and any other value is the screen to show.
                        if (target != -2) {
                            if (target != -1) {
                                showScreen(target);
                            } else {
                                onScreenCommand(this.currentScreen, this.currentScreenId, command);
                            }
                        } else {
                            selectCurrent();
                        }
                    }
                }
            } else {
                char[] command = this.leftSoftLabel;
                if (command != null) {
                    int target = this.currentScreen.findSlot(command);
                    if (target != -2) {
                        if (target == -1) {
                            onScreenCommand(this.currentScreen, this.currentScreenId, command);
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
        animTicks += elapsed;
        frameTicks += elapsed;
        // Entry 5 of the screen state is the auto-advance period, and -1 turns it off.
        int cycleTime = ((int[]) this.currentScreen.slots[0])[5];
        if (cycleTime != -1 && animTicks >= cycleTime) {
            int id = this.currentScreenId;
            // When screen 3 times out, it acts the same as selecting it in selectCurrent.
            if (peekState() == 3) {
                switch (id) {
                    case 3:
                        if (!isDemoMode()) {
                            playSound(0);
                            showScreen(4);
                            break;
                        }
                        gameMode = 1;
                        championshipMode = false;
                        raceLaps = 1;
                        replaceState(6);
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
            int id = this.currentScreenId;
            if (peekState() == 3 && id == 3) {
                blinkOn = !blinkOn;
                buildPage(id);
            }
        }
    }

    private void selectCurrent() {
        // In mode 5, screens of type 3 or 4 ignore selection.
        if (!isKeyPressed(5) || this.currentScreen.getState()[1] != 3 && this.currentScreen.getState()[1] != 4) {
            // data[3] maps each item to a target. -1 is handled in code below, -4 does nothing,
            // and any other value is the screen to show.
            int target = ((int[]) this.currentScreen.slots[3])[this.currentScreen.getState()[2]];
            if (target == -1) {
                Sprite screen = this.currentScreen;
                int id = this.currentScreenId;
                int menuType = peekState();
                // The action taken depends on the value from peekState(): 3, 4, 9 and 10 each have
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
                                if (!isScrolledToBottom()) {
                                    shiftHistory();
                                    if (isScrolledToBottom()) {
                                        leftSoftLabel = null;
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
                                                    setFlag(17, !hasFlag(17));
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
                                            resetQualifyingTime();
                                            resetLastTrack();
                                            clearTrialBestTimes();
                                            saveGame(1);
                                            return;
                                        }
                                        showScreen(29);
                                        return;
                                    }
                                    resetState();
                                    popState();
                                    resume();
                                    return;
                                }
                            default:
                                break;
                        }
                    } else {
                        if (menuType == 9) {
                            popState();
                            return;
                        }
                        if (menuType == 10) {
                            switch (id) {
                                case 33:
                                    showScreen(34);
                                    return;
                                case 34:
                                    if (this.seasonFinished) {
                                        showScreen(37);
                                        return;
                                    }
                                    resetCounters();
                                    replaceState(3);
                                    showScreen(19);
                                    return;
                                case 35:
                                    {
                                        replaceState(3);
                                        // selectedTrack runs from 0 to 3. For example, 3 plus 1 gives
                                        // 4, which becomes 0.
                                        int nextTrack = selectedTrack + 1;
                                        if (nextTrack == 4) {
                                            nextTrack = 0;
                                        }
                                        selectedTrack = nextTrack;
                                        showScreen(20);
                                        return;
                                    }
                                case 37:
                                    replaceState(3);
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
                                // Sprite.currentIndex is set before saveSettings, so the stored settings
                                // include it.
                                Sprite.currentIndex = selected;
                                saveSettings(-1);
                                replaceState(8);
                                return;
                            }
                        case 1:
                            onCommand(id, menuLabel);
                            return;
                        case 3:
                            if (isDemoMode()) {
                                gameMode = 1;
                                championshipMode = false;
                                raceLaps = 1;
                                replaceState(6);
                                return;
                            }
                            playSound(0);
                            showScreen(4);
                            return;
                        case 4:
                            selectedTrack = 0;
                            if (selected != 0) {
                                if (selected == 2) {
                                    resetCareer();
                                    championshipMode = true;
                                    // A new career clears progress and uses a default player name.
                                    // The profile is saved before the screen changes.
                                    playerName = "RIDER".toCharArray();
                                    saveGame(1);
                                    showScreen(17);
                                    return;
                                }
                                if (selected == 1) {
                                    championshipMode = false;
                                    showScreen(20);
                                    return;
                                }
                                break;
                            }
                            // Continuing a career restores the saved track and index. On first
                            // run, screen 37 is shown before screen 19.
                            championshipMode = true;
                            selectedRider = this.savedRider;
                            selectedTrack = racesCompleted;
                            if (!this.seasonFinished) {
                                showScreen(19);
                                return;
                            }
                            replaceState(10);
                            showScreen(37);
                            return;
                        case 5:
                            if (selected == 1) {
                                setFlag(17, !hasFlag(17));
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
                                vibrationOn = !vibrationOn;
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
                            if (!isScrolledToBottom()) {
                                shiftHistory();
                                if (isScrolledToBottom()) {
                                    leftSoftLabel = null;
                                    return;
                                }
                            }
                            break;
                        case 13:
                            {
                                Sprite.currentIndex = selected;
                                gameMode = 1;
                                replaceState(7);
                                saveSettings(-1);
                                return;
                            }
                        case 16:
                            playSound(0);
                            showScreen(3);
                            return;
                        case 17:
                            if (championshipMode) {
                                showScreen(19);
                                return;
                            }
                            selectedTrack = 0;
                            showScreen(20);
                            return;
                        case 19:
                            selectedTrack = racesCompleted;
                            showScreen(21);
                            return;
                        case 20:
                            {
                                gameMode = 1;
                                // Math.min(4, 256) is 4, so items 4 and 5 set raceLaps to 1 and
                                // 2. Any other item leaves raceLaps as it was.
                                int firstOption = Math.min(4, 256);
                                int secondOption = firstOption + 1;
                                if (firstOption != screen.getCurrentFrame()) {
                                    if (screen.getCurrentFrame() == secondOption) {
                                        raceLaps = 2;
                                    }
                                } else {
                                    raceLaps = 1;
                                }
                                int track;
                                // An empty playerName picks a random track, and any other name
                                // uses savedRider. A back press on screen 17 empties the name.
                                if (playerName.length != 0) {
                                    track = this.savedRider;
                                } else {
                                    track = Sprite.randomRange(0, 18);
                                }
                                selectedRider = track;
                                replaceState(6);
                                return;
                            }
                        case 21:
                            {
                                // Items 6 and 7 set race type 1 with raceLaps 2, or race type 2
                                // with raceLaps -1. Any other item starts the race with the
                                // earlier values. Outside career mode, nothing happens.
                                int firstOption = Math.min(6, 256);
                                int secondOption = firstOption + 1;
                                if (championshipMode) {
                                    if (screen.getCurrentFrame() != firstOption) {
                                        if (screen.getCurrentFrame() == secondOption) {
                                            gameMode = 2;
                                            raceLaps = -1;
                                        }
                                    } else {
                                        gameMode = 1;
                                        raceLaps = 2;
                                    }
                                    replaceState(6);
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
                    setFlag(17, command == menuLabel);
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
                    stopAllSounds();
                    // open the game catalog named in the application properties
                    String catalogUrl = GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL");
                    try {
                        GameMidlet.instance.platformRequest(catalogUrl);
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
                    resetCareer();
                    playerName = "RIDER".toCharArray();
                    saveGame(1);
                    championshipMode = true;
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
                    if (championshipMode) {
                        showScreen(19);
                        break;
                    }
                    selectedTrack = 0;
                    showScreen(20);
                    return;
                }
                if (command == backLabel) {
                    if (id == 17) {
                        // The name is cleared and saved only for screen 17. Screen 18 just goes
                        // back.
                        playerName = new char[0];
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
        int menuType = peekState();
        // Menu type 3 passes every command to onCommand. Type 4 handles screens 27 to 29, and
        // other types ignore commands.
        if (menuType != 3) {
            if (menuType == 4) {
                switch (id) {
                    case 27:
                        if (command == backLabel) {
                            resetState();
                            popState();
                            resume();
                            return;
                        }
                        return;
                    case 28:
                        // Leaving a race of type 2 also wipes score, level and objects. gameMode
                        // is always set back to 1.
                        if (command == menuLabel) {
                            stopAllSounds();
                            releaseResources();
                            popState();
                            replaceState(2);
                            if (gameMode == 2) {
                                resetQualifyingTime();
                                resetLastTrack();
                                clearTrialBestTimes();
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
                                    stopAllSounds();
                                    releaseResources();
                                    popState();
                                    replaceState(2);
                                    showScreen(21);
                                    return;
                                }
                                break;
                            }
                            setRaceStage(2);
                            popState();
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

	public final synchronized void paint(Graphics graphics) {
		int screenState = peekState();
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
				graphics.drawImage(introImage, screenWidth / 2, screenHeight / 2, 3);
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
			promptY = fillY;
			int progress = getLoadProgress();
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
						// page is the low 16 bits minus Sprite.offsets[page]. Id 34 gives page 0 and
						// index 34 - Sprite.offsets[0]. An index outside the page leaves the label
						// null.
						int index = (0x22 & 0xffff) - Sprite.offsets[page];
						char[][] table = Sprite.frames[page];
						if (index >= 0 && index < table.length) {
							label = table[index];
						}
					}
					graphics.setColor(0);
					activeFont.drawChars(graphics, label, screenWidth / 2, barY - scaleByHeight(2), 33);
				}
				break;
			}
			if (showPrompt) {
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
				promptY = Math.min(promptY, screenHeight - textHeight);
				drawLines(graphics, backgroundSprite, lines, 0, promptY, screenWidth, 0, getVisibleRows(), true, false);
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
			int id = this.currentScreenId;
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
					int shownHeight = drawLines(null, backgroundSprite, screen.getFrames()[0], area[0], 0, area[2], getScrollRow(), getVisibleRows(), true, false);
					int textY = topY + (area[3] - shownHeight) / 2;
					drawLines(graphics, backgroundSprite, screen.getFrames()[0], area[0], textY, area[2], getScrollRow(), getVisibleRows(), true, false);
					int arrowX = area[0] + (area[2] >> 1) - arrowWidth / 2;
					if (!isScrolledToTop()) {
						this.font.drawChars(graphics, helpText, arrowX, topY, 20);
					}
					if (!isScrolledToBottom() && textHeight > this.contentHeight) {
						this.font.drawChars(graphics, aboutText, arrowX, arrowBottomY, 20);
					} else if (screen.getState()[1] == 9) {
						// On a screen of type 9 scrolled to the end, the left soft key label is
						// cleared.
						leftSoftLabel = null;
					}
				} else {
					int textY = area[1] + area[3] / 2 - textHeight / 2;
					drawLines(graphics, backgroundSprite, screen.getFrames()[0], area[0], textY, area[2], 0, screen.getFrames()[0].length, true, false);
					if (screen.getState()[1] == 9 || screen.getState()[1] == 2) {
						leftSoftLabel = null;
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
				if (splashImage != null) {
					graphics.setColor(-13421773);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
				} else {
					drawBackground(graphics);
				}
				if (blinkOn) {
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
				int titleY = scaleByHeight(8);
				this.font.drawChars(graphics, screen.getFrames()[0][0], screenWidth / 2, titleY, Graphics.HCENTER);
				// The arrows beside the title move 1 pixel on alternate ticks. They are hidden
				// when arrowMode is -21555.
				if (arrowMode != -21555) {
					int titleWidth = this.font.measure(screen.getFrames()[0][0]);
					int bounce;
					if (frameCounter % 2 >= 1) {
						bounce = 0;
					} else {
						bounce = 1;
					}
					this.font.drawChars(graphics, resumeText, screenWidth / 2 - titleWidth / 2 - 5 - bounce, titleY, Graphics.HCENTER);
					this.font.drawChars(graphics, exitText, screenWidth / 2 + titleWidth / 2 + 5 + bounce, titleY, Graphics.HCENTER);
				}
				int listY = (titleY << 1) + this.font.getFirstValue() + rect[1];
				paintPage(graphics, rect[0], listY, rect[2], rect[1] + rect[3] - listY, screen, 1, -1, listInfo, this.font, smallFont, true);
				if (screen.totalFrames() > 1) {
					this.font.drawChars(graphics, exitText, listInfo[5] / 2, listInfo[2], Graphics.HCENTER);
				}
				break;
			}
			case 13: {
				// results table with five columns
				Sprite font = this.font;
				int titleY = scaleByHeight(5);
				this.font.drawChars(graphics, screen.getLines()[0], screenWidth / 2, titleY, 17);
				int subtitleY = titleY + this.font.getFirstValue();
				int tableWidth = 0;
				char[] trackName = lookupString(59 + trackIds[selectedTrack]);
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
				int footer = Math.max(getSoftKeyHeight(), font.getFirstValue());
				int available = screenHeight - tableTop - footer;
				int rowCount = screen.getFrames().length;
				int rowsShown = available / rowHeight;
				int tableY = tableTop + (available - rowsShown * rowHeight) / 2;
				int firstRow = getScrollRow();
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
					// highlightRow is 1-based; a value of 0 highlights no row.
					if (row == highlightRow - 1) {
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
					setScrollRow(firstRow);
				}
				if (!isScrolledToTop()) {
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
				graphics.setClip(0, topBarHeight, screenWidth, roadBottom - topBarHeight);
				int viewWidth = screenWidth;
				// Four 15-pixel colour bands stack upwards from just above the horizon; the
				// topmost one fills to the top.
				int bandY = this.bottomY - topBarHeight - 15;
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
				horizonSprite.getFrameBounds(0, cameraPos);
				// driftFactor is 12-bit fixed point; the shift gives whole pixels.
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
							horizonSprite.paintFrame(graphics, 0, -1, tileX, horizon);
						}
					}
				}
				// The ground colour fills the lines between the end of the road data and the
				// horizon, using the colour of the last even road row.
				int roadTop = Math.min(this.bottomY, getRoadOffsetY() + viewSize - this.roadLength);
				int lastLine = this.roadLength - 1;
				int groundColor = getRoadColor(true, lastLine - (lastLine & 1), 0);
				for (int line = this.roadLength; line <= roadBottom - roadTop; line++) {
					graphics.setColor(groundColor);
					graphics.fillRect(0, roadBottom - line, screenWidth, 1);
				}
				for (int line = this.roadLength; line <= 0; line++) {
					graphics.setColor(groundColor);
					graphics.fillRect(0, roadBottom - line, screenWidth, 1);
				}
				// road surface, drawn in runs of equal band
				int band = roadBands[0] >> 2;
				int shade = band;
				int start = 0;
				int edge = 0;
				int offsetX = getRoadOffsetX();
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
						if (band != roadBands[end - (end & 1)] >> 2) {
							band = roadBands[end - (end & 1)] >> 2;
							break;
						}
					}
					int last = 0;
					if (end > this.roadLength - 1) {
						end = this.roadLength - 1;
						last = 1;
					}
					int startX = offsetX + roadCenters[start - (start & 1)];
					edge = offsetX + roadCenters[end - (end & 1)];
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
					int leftColor = getRoadColor(true, end - (end & 1), shade);
					// The left colour fills up to the wider of the two x values and the right
					// colour starts at the narrower one. Since the right side is drawn last, it
					// wins where the two overlap.
					int right = Math.max(startX, endX);
					graphics.setColor(leftColor);
					graphics.fillRect(0, roadBottom - end, right, end - start);
					int rightColor = getRoadColor(false, end - (end & 1), shade);
					int left = Math.min(startX, endX);
					graphics.setColor(rightColor);
					graphics.fillRect(left, roadBottom - end, screenWidth - left, end - start);
					if (last != 0) {
						break;
					}
					start = end;
				}
				// road texture slices, two pixels high
				int sliceBaseY = getRoadOffsetY() + viewSize - 2;
				int sliceOffsetX = getRoadOffsetX();
				for (int row = 0; row < this.roadLength; row += 2) {
					// Rows whose centre holds -21555 draw no slice.
					if (roadCenters[row] != -21555) {
						int sliceX = sliceOffsetX + roadCenters[row];
						byte sliceRow = sliceRows[row];
						int sliceType = sliceTypes[row];
						int sliceY = sliceBaseY - row;
						if (sliceType < 0) {
							sliceType &= 0xff;
						}
						int spriteIndex = sliceType >> 1;
						// The unsigned slice type halved picks the sprite, clamped to the last
						// sprite. sliceRow selects a 2-pixel strip in that sprite.
						if (spriteIndex > roadSlices.length - 1) {
							spriteIndex = roadSlices.length - 1;
						}
						int sourceY = sliceRow << 1;
						Sprite slice = roadSlices[spriteIndex];
						int sliceWidth = slice.image.getWidth();
						do {
							slice.drawRegion(graphics, 0, sourceY, sliceWidth, 2, 0, sliceX - (sliceWidth >> 1), sliceY);
							// Only row 0 is repeated downwards, filling the gap between the
							// nearest road row and roadBottom.
							if (row != 0) {
								break;
							}
							sliceY += 2;
						} while (sliceY < roadBottom);
					}
				}
				// objects, ten ints per entry, drawn back to front
				int objectOffsetX = getRoadOffsetX();
				int objectOffsetY = getRoadOffsetY();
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
								// Types 3 to 20 map onto carSprites[0] to [17]. Type 1 reuses
								// carSprites[0] with frame 0, and types 2 and 21 are never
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
									spriteList[type].paintLayer(graphics, x, y, frame, layerSprites, eventQueue[entry + 4], alpha);
									if (type == Integer.MAX_VALUE) {
										spriteList[type].paintLayer(graphics, x, y, frame, layerSprites, eventQueue[entry + 4], alpha);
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
				if (shownBestTime != bestTime) {
					shownBestTime = bestTime;
					hudDirty = true;
				}
				// When nothing changed, only every second frame redraws the clock, lap, rank and
				// speed. hudRedrawTick alternates 0 and 1. A dirty frame always redraws and first
				// repaints the bars, labels and soft keys.
				if (!hudDirty && hudRedrawTick < 1) {
					hudRedrawTick++;
				} else {
					hudRedrawTick = 0;
					if (hudDirty) {
						graphics.setColor(4938103);
						graphics.fillRect(0, hudTop, screenWidth, screenHeight - hudTop);
						graphics.setColor(bandColors[0]);
						graphics.fillRect(0, 0, screenWidth, topBarHeight);
						Sprite hudFont = this.iconSprite;
						int modeText = getRiderField(selectedRider, 6);
						char[] modeLabel = null;
						if (modeText >= 0) {
							int page = modeText >>> 16;
							int index = (modeText & 0xffff) - Sprite.offsets[page];
							char[][] table = Sprite.frames[page];
							if (index >= 0 && index < table.length) {
								modeLabel = table[index];
							}
						}
						hudFont.drawChars(graphics, modeLabel, selectionCount, selectionStep, 6);
						if (gameMode == 2) {
							graphics.setColor(bandColors[0]);
							graphics.fillRect(originX, 0, spanHeight, topBarHeight);
							int best = rankingTimes[0];
							// The current lap time replaces the stored best only when it is
							// positive and lower.
							if (bestTime > 0 && bestTime < best) {
								best = bestTime;
							}
							drawTime(graphics, best, originX, originY, 6, this.iconSprite);
						}
						drawSoftKeys(graphics, leftSoftLabel, this.rightSoftLabel);
					}
					graphics.setColor(bandColors[0]);
					graphics.fillRect(primaryOffset, 0, keyState, topBarHeight);
					int time;
					if (gameMode == 2) {
						time = this.raceClock;
					} else {
						time = this.raceClock - lastCrossTime;
					}
					drawTime(graphics, time, primaryOffset, secondaryOffset, 6, this.iconSprite);
					if (stage >= 9 && gameMode == 1 && (carRank[0] != shownPlace || hudDirty)) {
						shownPlace = carRank[0];
						// carRank[0] counts from 0, so the leader of 10 riders shows "1/10".
						String lapText = new StringBuffer().append(shownPlace + 1).append("/").append(carCount).toString();
						graphics.setColor(bandColors[0]);
						graphics.fillRect(scrollPos, 0, stepLimit, topBarHeight);
						this.iconSprite.drawString(graphics, lapText, scrollPos, scrollTarget, 6);
					}
					if (stage >= 9 && this.countdownValue == -1) {
						if (gameMode == 1 && (completedLaps != this.shownLap || hudDirty)) {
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
							this.shownLap = completedLaps;
							// A negative rank shows as 1. The shown place is capped so that it
							// never exceeds rankTotal.
							if (this.shownLap < 0) {
								this.shownLap = 0;
							}
							StringBuffer buffer = new StringBuffer().append(" ");
							int shown;
							if (this.shownLap + 1 > raceLaps) {
								shown = this.shownLap;
							} else {
								shown = this.shownLap + 1;
							}
							String rankText = buffer.append(shown).append("/").append(raceLaps).toString();
							graphics.setColor(4938103);
							graphics.fillRect(rowStart, rowEnd, scrollSpeed + 1, this.iconSprite.getFirstValue());
							this.iconSprite.drawString(graphics, rankText, rowStart, rowEnd, 20);
						}
						if (gameMode == 2 && (timeLeft != shownTimeLeft || hudDirty)) {
							shownTimeLeft = timeLeft;
							if (timeLeft >= 60000) {
								// a minute or more left: show whole minutes
								StringBuffer buffer = new StringBuffer()
										.append(Integer.toString((timeLeft - 1) / 60000 + 1)).append(" ");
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
								drawTime(graphics, timeLeft, colEnd, spanWidth + halfHeight, 6, this.iconSprite);
							}
						}
					}
					// Raw speed divided by 910, with negative values shown as 0. Only the last
					// three digits fit. Tens and hundreds are drawn only when reached, so no
					// leading zeros appear.
					int speed = Math.max(speeds[0] / 910, 0);
					speedPanelSprite.getFrameBounds(3, cameraPos);
					graphics.setColor(4938103);
					graphics.fillRect(limitY, tickStep, cameraPos[2], cameraPos[3]);
					if (!vibrationOn) {
						// Kilometres to miles: 100 becomes 62.
						speed = speed * 1000 / 1609;
					}
					speedFont.drawString(graphics, new StringBuffer().append("").append(speed % 10).toString(), waveStep, frameCount, Graphics.RIGHT);
					if (speed >= 10) {
						speedFont.drawString(graphics, new StringBuffer().append("").append(speed / 10 % 10).toString(), markerStep,
								waveValue, Graphics.RIGHT);
					}
					if (speed >= 100) {
						speedFont.drawString(graphics, new StringBuffer().append("").append(speed / 100 % 10).toString(),
								tickLimit, markerPos, Graphics.RIGHT);
					}
					hudDirty = false;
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
				this.hudElementsSprite.getFrameBounds(0, cameraPos);
				int slideWidth = cameraPos[2];
				int slideX = (screenWidth - slideWidth) / 2;
				int slideY = screenHeight / 4;
				this.hudElementsSprite.getFrameBounds(9, cameraPos);
				int lightHeight = cameraPos[3];
				if (stage == 9 && bannerTimer > 0) {
					int hiddenX = -slideX;
					int drawX;
					if (bannerRingIndex == ringIndex && segmentRemaining < stateTimer) {
						int targetX;
						if (this.bannerFrame % 2 == 0) {
							targetX = -slideWidth;
						} else {
							targetX = screenWidth;
						}
						// Over stateTimer the banner moves from its centred x towards the
						// target. Even frames leave to the left and odd frames leave to the right.
						drawX = slideX + (Sprite.divFixed((targetX - slideX) * segmentRemaining, stateTimer) >> 12);
					} else if (segmentRemaining >= 0) {
						if (bannerRingIndex != ringIndex) {
							drawX = slideX;
						} else {
							drawX = hiddenX;
						}
					} else {
						drawX = slideX;
					}
					if (bannerFlashOn) {
						this.hudElementsSprite.paintFrame(graphics, this.bannerFrame, -1, drawX, slideY);
					}
				}
				if (this.countdownValue == -1 && countdownTime < 0) {
					break;
				}
				int lightY = (screenHeight - lightHeight) / 2;
				if (stage != 9) {
					// Outside phase 9 the light slides from x = 5 to fully off the left edge as
					// countdownTime goes from 0 to 1000. With a frame width of 40 and a progress
					// of 500: 5 - 45 * 500 / 1000 = -17.
					int lightX = 5 - (5 - -this.hudElementsSprite.getFrameBounds(9, cameraPos)[2]) * countdownTime / 1000;
					this.hudElementsSprite.paintFrame(graphics, 9, -1, lightX, lightY);
					Sprite sprite = this.hudElementsSprite;
					int light;
					if (this.countdownValue >= 0) {
						light = this.countdownValue;
					} else {
						light = 0;
					}
					sprite.paintFrame(graphics, 9 + light, -1, lightX, lightY);
					break;
				}
				int hiddenLightX = -this.hudElementsSprite.getFrameBounds(9, cameraPos)[2];
				// In phase 9 the move is reversed: the light slides in from -width at progress 0
				// to x = 5 at 1000.
				int lightX = hiddenLightX - (hiddenLightX - 5) * countdownTime / 1000;
				this.hudElementsSprite.paintFrame(graphics, 9, -1, lightX, lightY);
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
		if (debugLines[0] != null || debugLines[2] != null && debugFont != null) {
			// Up to three debug lines, each on a filled strip as wide as its text.
			int y = 0;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int lineHeight = debugFont.getFirstValue() + 1;
			int line = 0;
			while (line < 3) {
				char[] text = debugLines[line];
				if (text != null) {
					int textWidth = debugFont.measureRange(text, 0, text.length);
					graphics.setColor(16711935);
					graphics.fillRect(0, y, textWidth, lineHeight);
					graphics.setColor(0);
					debugFont.drawChars(graphics, text, 0, text.length, 0, y, 20);
				}
				line++;
				y += lineHeight;
			}
		}
	}

    private int drawTextBox(Graphics graphics, int left, int top, int right, int height, Sprite screen,
                            Sprite arrowFont, Sprite textFont) {
        int lineHeight = textFont.getFirstValue();
        // Two extra pixels between lines, so a line height of 12 gives a 14-pixel spacing.
        int lineSpacing = lineHeight + 2;
        // Leaves room for one arrow row of the skin's line height above the text and one below.
        int textAreaHeight = height - 2 * arrowFont.getFirstValue();

        // Counted against the full height, not the area between the arrows.
        int linesPerPage = height / lineSpacing;
        int lineCount = screen.totalFrames();
        boolean showUpArrow = false;
        boolean showDownArrow = false;

        int usedHeight;
        int textEndY;
        int textStartY;
        if (lineCount > linesPerPage) {
            // keep only whole lines and centre them between the arrows, then apply the scroll offset
            usedHeight = textAreaHeight / lineSpacing * lineSpacing;
            int areaTop = top + arrowFont.getFirstValue() + (textAreaHeight - usedHeight) / 2;
            textEndY = areaTop - 1 + usedHeight + 2;
            // Each scrollHistory entry spans 8 shorts; the scroll offset is the product of the
            // entry's element 0 and element 3.
            int scrollBase = historyIndex << 3;
            textStartY = areaTop - scrollHistory[scrollBase] * scrollHistory[scrollBase + 3];
            if (!isScrolledToTop()) {
                showUpArrow = true;
            }
            if (!isScrolledToBottom()) {
                showDownArrow = true;
            }
        } else {
            textStartY = top;
            usedHeight = lineCount * lineSpacing;
            textEndY = top - 1 + usedHeight + 2;
        }

        if (graphics != null) {
            char[][][] paragraphs = screen.getFrames();
            loop:
            for (int id = 0; id < paragraphs.length; id++) {
                int rowid = 0;
                graphics.setColor(16777215);
                for (; rowid < screen.getFrames()[id].length; rowid++) {
                    // Lines scrolled above the area are skipped.
                    if (textStartY >= textEndY - usedHeight - 1) {
                        textFont.drawChars(graphics, paragraphs[id][rowid], (left + right) / 2, textStartY, Graphics.TOP | Graphics.HCENTER);
                    }
                    textStartY += lineSpacing;
                    if (textStartY + lineSpacing > textEndY) {
                        break loop;
                    }
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);

            if (showUpArrow) {
                arrowFont.drawChars(graphics, helpText, (left + right) / 2, top, Graphics.TOP | Graphics.HCENTER);
            }
            if (showDownArrow) {
                arrowFont.drawChars(graphics, aboutText, (left + right) / 2, top + height - lineHeight,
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
                              int textAreaHeight, int paragraph, int endParagraph, Sprite screen,
                              int[] layout, Sprite highlightFont,
                              Sprite normalFont, int skipMask) {
        int y0 = y;

        // [0] bottom, [1] next paragraph, [2]/[3] top/bottom of the highlighted one,
        // [4] reached the end, [5] highlighted one laid out
        int[] result = new int[6];
        result[0] = y;

        char[][][] paragraphs = screen.getFrames();
        for (; paragraph < endParagraph; ++paragraph) {
            char[][] segArray = paragraphs[paragraph];
            // Bit i of the mask hides paragraph i. Java masks shift counts to 5 bits, so paragraph
            // 32 shares bit 0.
            if ((skipMask & 1 << paragraph) != 0) {
                continue;
            }

            boolean visible;
            // Layout mode 3 always highlights paragraph 1 and mode 4 paragraph 3; other modes take
            // the index from layout element 2.
            if (screen.getState()[1] != 3) {
                if (screen.getState()[1] != 4) {
                    visible = screen.getState()[2] == paragraph;
                } else {
                    visible = paragraph == 3;
                }
            } else {
                visible = paragraph == 1;
            }

            int lineTop = y0 + 1;
            if (visible) {
                result[2] = lineTop;
            }

            // The indent from layout[5] applies only to the highlighted paragraph.
            int indent = layout[5];
            if (!visible) {
                indent = 0;
            }

            int lineY = lineTop;
            int lineHeight = normalFont.getFirstValue();
            int xLeft = leftX + indent;

            for (int iLine = 0; iLine < segArray.length; ++iLine) {
                if (visible) {
                    if (graphics != null) {
                        highlightFont.drawChars(graphics, segArray[iLine], xLeft, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    int w = highlightFont.measure(segArray[iLine]);
                    // layout[4] keeps the widest highlighted line seen so far.
                    layout[4] = Math.max(layout[4], w);
                    lineY += highlightFont.getFirstValue();
                } else {
                    if (graphics != null) {
                        normalFont.drawChars(graphics, segArray[iLine], xLeft, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += normalFont.getFirstValue();
                }
            }

            int nextY = lineTop + lineHeight * segArray.length;
            if (visible) {
                result[3] = nextY;
                // layout[0] shifts the highlight's top and layout[1] adds a
                // gap after it.
                layout[2] = y0 + layout[0];
                layout[3] = nextY;
                nextY += layout[1];
            }

            y0 = nextY;

            // A negative height turns the limit off. The paragraph that crosses the limit is not
            // recorded in result[0] or result[1].
            if (textAreaHeight >= 0 && y0 > y + textAreaHeight) {
                break;
            }

            result[0] = y0;
            result[1] = paragraph + 1;
            // One-pixel gap between paragraphs, none after the last one.
            if (paragraph + 1 != endParagraph) {
                ++y0;
            }

            if (visible) {
                result[5] = 1;
            }
        }

        // Set only when the loop ran past the last paragraph of the array without breaking.
        if (paragraph == paragraphs.length) {
            result[4] = 1;
        }

        return result;
    }

    private void paintPage(Graphics graphics, int leftX, int textStartY, int textWidth, int textAreaHeight,
                           Sprite screen, int firstParagraph, int i,
                           int[] layout, Sprite highlightFont, Sprite normalFont, boolean onePage) {
        boolean showUpArrow = false;
        int skipMask = 0;
        int pageCount = screen.getFrames().length;
        int lineHeight = highlightFont.getFirstValue();

        // Measuring pass: null graphics lays out without drawing.
        int[] measured = layoutLines(null, leftX, textStartY, textWidth, textAreaHeight, firstParagraph, pageCount,
                screen, layout, highlightFont, normalFont, 0);

        int usedHeight = measured[0] - textStartY;
        int fittedCount = measured[1] - firstParagraph;
        int requiredHeight = textAreaHeight - 2 * highlightFont.getFirstValue();
        boolean showDownArrow = false;
        int remaining = pageCount - firstParagraph;
        int drawY;

        if (remaining > fittedCount) {
            if (!onePage) {
                // move the first paragraph on until the highlighted one lies in the upper half
                // of the area between the arrows, or the end is reached
                int lastBottom = 0;
                int endLine = pageCount;
                int innerTop = textStartY + highlightFont.getFirstValue();
                int firstLine = firstParagraph;
                for (; firstParagraph < pageCount; firstParagraph++) {
                    int[] probe = layoutLines(null, leftX, innerTop, textWidth, requiredHeight, firstParagraph, pageCount,
                            screen, layout, highlightFont, normalFont, 0);
                    // Centre of the highlighted paragraph, measured from the top of the area
                    // between the arrows.
                    int mid = (probe[2] + probe[3]) / 2 - innerTop;
                    if (probe[5] != 0) {
                        endLine = probe[1];
                        lastBottom = probe[0];
                        if (mid < requiredHeight / 2) {
                            firstLine = firstParagraph;
                            break;
                        }
                        if (probe[4] != 0) {
                            firstLine = firstParagraph;
                            break;
                        }
                        firstLine = firstParagraph;
                    }
                }
                pageCount = endLine;
                // Centres the laid-out block. With 80 pixels available and a 60-pixel block,
                // drawing starts 10 pixels below innerTop.
                drawY = innerTop + (requiredHeight - (lastBottom - innerTop)) / 2;
                showDownArrow = true;
                showUpArrow = true;
                firstParagraph = firstLine;
            } else {
                // hide paragraphs from the last one backwards until the rest fits
                for (int j = ((int[]) screen.slots[0])[10] - 1; j >= firstParagraph; --j) {
                    skipMask |= 1 << j;
                    if (layoutLines(null, leftX, textStartY, textWidth, textAreaHeight,
                            firstParagraph, pageCount, screen, layout, highlightFont, normalFont, skipMask)[0] < textStartY + textAreaHeight) {
                        break;
                    }
                }
                drawY = textStartY;
            }
        } else if (screen.getState()[1] != 3) {
            if (screen.getState()[1] != 4) {
                // Only modes other than 3 and 4 centre text that fits; those two start at the top.
                drawY = textStartY + (textAreaHeight - usedHeight) / 2;
            } else {
                drawY = textStartY;
            }
        } else {
            drawY = textStartY;
        }

        layoutLines(graphics, leftX, drawY, textWidth, textAreaHeight,
                firstParagraph, pageCount, screen, layout, highlightFont, normalFont, skipMask);

        // Resets the clip so the arrows draw even outside the text area.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        int xCenter = (leftX + textWidth) / 2;
        if (showUpArrow) {
            highlightFont.drawChars(graphics, titleText, xCenter, textStartY, Graphics.TOP | Graphics.HCENTER);
        }
        if (showDownArrow) {
            highlightFont.drawChars(graphics, backLabel, xCenter, textStartY + textAreaHeight - lineHeight + 1,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private int drawTimestamp(Graphics graphics, int time, int x, int y, int anchor, boolean showMilli,
                              Sprite font) {
        int maxDigitWidth = 0;
        for (char ch = '0'; ch <= '9'; ch++) {
            // timeChars doubles as a one-character scratch buffer here. The widths must be measured
            // before formatTime writes into the same array.
            this.timeChars[0] = ch;
            int width = font.measureRange(this.timeChars, 0, 1);
            if (width <= maxDigitWidth) {
                width = maxDigitWidth;
            }
            maxDigitWidth = width;
        }
        this.timeChars[0] = ':';
        int colonWidth = font.measureRange(this.timeChars, 0, 1);
        this.timeChars[0] = '.';
        int dotWidth = font.measureRange(this.timeChars, 0, 1);

        // Five digit cells, one colon, one dot and six 1-pixel gaps. Digits 6 wide with colon and
        // dot 3 wide give 30+3+3+6 = 42.
        int timeWidth = 5 * maxDigitWidth + colonWidth + dotWidth + 6;
        char[] label = formatTime(time, this.timeChars, false);
        // Bit 1 is Graphics.HCENTER and bit 8 is Graphics.RIGHT; otherwise x is the left edge.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= timeWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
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
    public static char[][] expandTemplate(Sprite font, char[] template, int width, char[][] args) {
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
        return Sprite.wrapText(font, template, width);
    }

	// Frees what the last screen left behind before the next one loads.
	private void releaseResources() {
		System.gc();
	}

	private void selectMenuItem(int index) {
		currentScreen.setFrameIndex(index);
	}

	// Sets the style of the current menu; style 0 draws no menu over the race.
	private void setMenuStyle(int style) {
		if (currentScreen != null) {
			currentScreen.getState()[1] = style;
		}
	}

	// The three resets clear the progress of the race against the clock (gameMode 2).
	private void resetQualifyingTime() {
		qualifyingTime = 0;
	}

	private void resetLastTrack() {
		lastTrack = -1;
	}

	private void clearTrialBestTimes() {
		for (int i = 0; i < trialBestTimes.length; i++) {
			trialBestTimes[i] = 0;
		}
	}

	// A hit in Sprite.resolveCollisions: the phone vibrates when the vibration option is on.
	final void vibrateOnHit(int strength, boolean vibrate) {
		if (vibrate && vibrationOn) {
			Display.getDisplay(GameMidlet.instance).vibrate(strength * 10);
		}
	}

}

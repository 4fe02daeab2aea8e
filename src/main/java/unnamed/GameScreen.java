package unnamed;

import com.samsung.util.AudioClip;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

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
	private static int[] gapOffsets;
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
	public static Animation[] spriteList;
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
	private int[] anglesCache;
	private short[] baseValues;
	private int[] eventTimes;
	private long lastFrameTime;
	private Animation font2;
	private int flags;
	private char[][] caption;
	private int cameraY3;
	private boolean active;
	private int healthPoints;
	private long animTicks;
	private boolean crashDetected;
	private int[] checkpointCount;
	private int elapsedTime;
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
	private Animation[] screens;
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
	private int[] carState;
	private byte[] eventTypes;
	private int drift;
	private int[] delays;
	private int idleCounter;
	private int[] acceleration;
	private short[] firstEvent;
	private int lookAhead;
	private Animation[] riderSprites;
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
	private Animation defaultFont;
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
	private Animation ballSprite;
	private int[] ballTable;
	private Animation font;
	private int drawOffset;
	private Animation overlaySprite;
	private char[][] messageLines;
	private int messageLineIndex;
	private int fadeLevel;
	private Animation iconSprite;
	private Animation backgroundSprite;
	private int menuIndex;
	private Animation activeFont;
	private int menuCount;
	private Animation smallFont;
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
	public Animation activeEntry;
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
	public Animation[] carSprites;
	public Animation currentScreen;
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
	Animation playerSprite;
	Animation[] opponentSprites;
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

}

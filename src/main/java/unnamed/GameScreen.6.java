package unnamed;

import com.samsung.util.AudioClip;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
    volatile boolean running;
    volatile int pending;
    public static final short[] SOUND_TABLE_A;
    public static final short[] SOUND_TABLE_B;
    private static int selectedIndex = -1;
    private static int[] colorTable;
    private static AudioClip[] audioClips;
    private static short[] curveTable;
    private static int[] clipVolumes;
    private static int[] clipLoops;
    private static int[] counters;
    private static int animTick;
    public static int comboStep;
    public static int cameraY2;
    public static short[] glyphTableC;
    public static int[] checkpointTimes2;
    public static int gravity = 20480;
    static int cameraShift;
    static int angleScale;
    static int viewSize;
    protected boolean dirty;
    protected int cameraX;
    protected int cameraY;
    protected boolean dirty2;
    protected int[][] slotPositions;
    protected short[] carRank;
    protected char[] charBuffer;
    protected int[] auxValues;
    private int mode;
    private short[] dataA;
    private short[] idBytes;
    private int flags;
    private char[][] caption;
    private int cameraY3;
    private boolean active;
    private int healthPoints;
    private boolean crashDetected;
    private int[] valueTable;
    private int elapsedTime;
    private int baseY;
    private Vector effects;
    private Vector eventQueue2;
    private boolean stateFlag;
    private int hudTimer;
    private byte[] ringBuffer;
    private int accum;
    private int tickCount;
    private int pendingAction;
    private Animation[] animations;
    private int cursor;
    private int driftFactor;
    private int index;
    private int[] counts;
    private int idleCounter;
    private short[] shortTable;
    private int[] intTable;
    private int layoutValue;
    private int[] carRanks;
    private int[] intValues;
    private int queueCount;
    private int idleTicks;
    private int stepIndex;
    private int ticks;
    private int amount;
    private int behindIndex;
    private int nodeCount;
    private int bonus;
    private int lastId;
    private short[] shortValues;
    private int[] ballTable;
    private Animation font;
    private int ballIndex;
    private int extraCount;
    private boolean done;
    private char[] pendingSubtitle;
    private long startTime;
    private int timeout;
    private int cursorPos;
    public int baseValue;
    public int screenWidth;
    public int screenHeight;
    public int marker;
    public int bestTime;
    public int lastTarget;
    public int[] distances;
    public boolean enabled;
    public int activeIndex;
    public char[] titleText;
    public char[] subtitleText;
    public Animation currentScreen;
    public int effectIndex;
    public int tableIndex;
    public short[] slotData;
    public int slotIndex;
    String demoModeProperty;
    int units;
    int[] positions;
    int scrollOffset;
    Object lock;
    byte[] payload;
    long timestamp;
    int ringIndex;
    int[] lookupTable;
    int stage;

    protected int[] getFirstRow() {
        return slotPositions[0];
    }

    protected int[] getRow(int row) {
        return slotPositions[row];
    }

    public GameScreen(boolean flag) {
        this(false, false);
    }

    public final void keyReleased(int key) {
        setKeyState(key, 2);
    }

    public final void setSlotValue(int value) {
        slotData[slotIndex << 3] = (short) value;
    }

    public final int getPixelX() {
        return healthPoints + (elapsedTime >> 12);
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

    public void recordStartTime() {
        startTime = System.currentTimeMillis();
    }

    // Pops the top of the state stack and returns the state below it.
    public int popResult() {
        titleText = null;
        if (peekValue() == 5 || peekValue() == 4) {
            dirty = true;
            subtitleText = pendingSubtitle;
        } else {
            subtitleText = null;
        }
        queueSceneCommands(ballTable[ballIndex], ballTable[--ballIndex]);
        processAllSlots();
        return ballTable[ballIndex];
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
        return font.getLayerCount();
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
        return Animation.fixedMul((i * 14 << 12) / viewSize - 28672, n5 / 7) + cameraShift;
    }

    protected static final int computeAngleAt(final int i, final int n) {
        final int angle = (viewSize - i << 12) * 14 / viewSize - 28672;
        if (angle != 0) {
            return Animation.fixedDiv(7 * (0 - angleScale), angle);
        }
        return -1;
    }

    // The high 16 bits of the id select the string bank, the low 16 bits the entry in it.
    public static char[] lookupString(final int id) {
        if (id >= 0) {
            final int n2 = id >>> 16;
            final int n3 = (id & 0xFFFF) - Animation.bankOffsets[n2];
            final char[][] array = Animation.stringBanks[n2];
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
        return slotData[(slotIndex << 3) + 1];
    }

    public final boolean isSlotEmpty() {
        return slotIndex == -1 || slotData[slotIndex << 3] == 0;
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
        drawLabels(graphics, titleText, subtitleText);
    }

    private void scrollBy(final int n) {
        int sign;
        if (n > 0) {
            sign = 1;
        } else {
            sign = -1;
        }
        setTurnDirection(Animation.mulDiv(scaleY(262144), (sign << 15) - slotPositions[0][0], 65536));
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
        return cameraY3 - (baseY + hudTimer + accum >> 12) + (scrollOffset >> 12);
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
        dataA  = decodeShorts(378, "");
        index = 0;
        behindIndex = 0;
        bonus = -1;
        lastId = -1;
        decodeShorts(372, "");
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        shortValues = new short[18];
        intValues = new int[4];
        idBytes = decodeShorts(300, "");
        enabled = true;
        charBuffer = new char[8];
        timeout = 600000;
        extraCount = 0;
        done = false;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        ballTable = new int[10];
        ballIndex = 0;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        counts = new int[3];
        tableIndex = -1;
    }

    protected GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        payload = new byte[0];
        timestamp = -1L;
        pending = 0;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        flags = 0;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public void replaceValue(final int n) {
        final int n2 = ballTable[ballIndex];
        ballTable[ballIndex] = n;
        queueSceneCommands(n2, n);
    }

    public void pushValue(final int i) {
        final int n = ballTable[ballIndex];
        ++ballIndex;
        ballTable[ballIndex] = i;
        queueSceneCommands(n, i);
    }

    private int peekValue() {
        return ballTable[ballIndex];
    }

    protected int getByteValue() {
        return ringBuffer[ringIndex];
    }

    public final int getSlotStatus() {
        final int n = slotIndex << 3;
        return slotData[n];
    }

    public final void resetState() {
        effects = null;
        effectIndex = 0;
        currentScreen.getState()[1] = 0;
        currentScreen.slots[6] = null;
        currentScreen.setPrimaryText((char[])null, -3);
        currentScreen.setSecondaryText((char[])null, -3);
        currentScreen.setPrimaryIndex(-1);
        currentScreen.setSecondaryIndex(-1);
        currentScreen.reset();
    }

    public final void popSlot() {
        slotIndex = Math.max(slotIndex - 1, 0);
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
        tableIndex = -1;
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
        stepIndex = 0;
        setSpeed(0);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

}

package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    volatile boolean running;
    volatile int pending;
    public static final short[] SOUND_TABLE_B;
    private static int selectedIndex = -1;
    private static int elapsedTicks;
    private static int[] colorTable;
    private static boolean initialized;
    private static short[] curveTable;
    private static int[] clipLoops;
    private static int[] counters;
    private static short[] labelTable;
    private static int animTick;
    private static int pendingFlags;
    private static int flagTimeout;
    private static boolean flagsReset;
    public static int comboStep;
    public static int[] checkpointTimes2;
    static int angleScale;
    static int viewSize;
    protected int playerY;
    protected int cameraX;
    protected int cameraY;
    protected boolean dirty2;
    protected int[][] slotPositions;
    protected short[] carRank;
    protected boolean paused;
    protected char[] textChars;
    private int mode;
    private int[] segmentLengths;
    private short[] tiltDrag;
    private int[] anglesCache;
    private int cameraY3;
    private boolean active;
    private int healthPoints;
    private boolean crashDetected;
    private int[] checkpointCount;
    private int elapsedTime;
    private Vector eventQueue2;
    private boolean boosting;
    private byte[] ringBuffer;
    private int accum;
    private int count;
    private int baseSpeedValue;
    private int hitFlash;
    private int capacity;
    private int driftFactor;
    private int index;
    private int lapStartTime;
    private int baseDamage;
    private int[] carState;
    private int idleCounter;
    private int[] acceleration;
    private int lookAhead;
    private int[] endTimes;
    private int animPhase;
    private int lastSlope;
    private int steerIdleTime;
    private int cursor;
    private int bonus;
    private int lapTick;
    private int auxValue;
    public boolean optionFlag;
    public Sprite activeEntry;
    public boolean finishFlag;
    public int currentPage;
    public int bestTime;
    public int lastTarget;
    public int lastCrossTime;
    public int[] distances;
    public byte[] stateBytes;
    public Sprite[] sprites;
    public int gameTime;
    int racePhase;
    int carCount;
    int[][] laneSegments;
    int[] columnOffsets;
    int[] bestScores;
    int[][] laneRecords;
    Object lock;
    byte[] recordBytes;
    int ringIndex;
    int trackIndex;
    int gameMode;

    private static void resetFlags() {
        pendingFlags = 0;
        flagsReset = true;
        flagTimeout = 0;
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
        recordBytes = new byte[23];
        stateBytes = new byte[23];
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
                    racePhase = 0;
                    playerY = 0;
                    count = 4;
                    sprites[0].setAnimation(0, 1, 0, true);
                    return;
                }
            case 1:
                columnOffsets[0] = 0;
                sprites[0].setAnimation(0, 1, 0, true);
                return;
            case 2:
                {
                    racePhase = 1;
                    sprites[0].setAnimation(1, 1, 0, true);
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
                sprites[0].setAnimation(1, 0, 0, true);
                playerY = 0;
                return;
            case 6:
                setSpeed(0);
                columnOffsets[0] = 0;
                if (racePhase == 2) {
                    sprites[0].setAnimation(1, 0, 0, true);
                    sprites[0].update();
                    break;
                }
                sprites[0].setAnimation(1, 0, 0, true);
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
                        // Input priority: slot 65792 uses hitFlash. Otherwise slot 32772, or
                        // initialized while active, uses baseDamage reduced by the drift factor.
                        // Otherwise slot 16416 uses full baseDamage. With none of them, input
                        // stays 0.
                        if (!hasActiveSlot(65792)) {
                            if (!hasActiveSlot(32772) && (!initialized || !active)) {
                                if (hasActiveSlot(16416)) {
                                    active = true;
                                    input = baseDamage;
                                }
                            } else {
                                active = true;
                                input = baseDamage - Sprite.fixedMul(baseDamage, 585 * driftFactor);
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
                        sprites[0].update();
                        break;
                    }
                case 3:
                    updateSpeed();
                    if (racePhase == 1) {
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
                        if (slope != lastSlope) {
                            lastSlope = slope;
                            lapStartTime = ((GameScreen) MidletHolder.canvas).gameTime;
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
                        int curveForce = (curveValue + (dirSign * curveValue * Sprite.sine(index) >> 12)) * dirSign;
                        // the curve's pull builds up over 1250 ms after the slope changes
                        int timeDelta = ((GameScreen) MidletHolder.canvas).gameTime - lapStartTime;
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
                        if (sprites[0].getFlags()[2]) {
                            sprites[0].setAnimation(1, 0, 0, true);
                        }
                        cameraY = Sprite.fixedMul(cameraY, 3276);
                        sprites[0].update();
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
                        Sprite sprite = sprites[0];
                        int[] frames = sprite.getAnimState();
                        short[] frameShorts = sprite.getFrameData();
                        int ready;
                        // State 6 ends only when frames[11] equals one less than the value stored
                        // after entry frames[9] in the frame data. Until then speed keeps
                        // dropping.
                        if (frameShorts[Sprite.dataOffset(frameShorts) + (frames[9] << 1) + 1] - 1 != frames[11]) {
                            ready = 0;
                        } else {
                            ready = 1;
                        }
                        if (ready != 0) {
                            crashDetected = true;
                            sprites[0].setAnimation(1, 1, 0, false);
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
                        sprites[0].update();
                        break;
                    }
                default:
                    break;
            }
            // Zone steering and the surface timer run only in racePhase 1 outside state 5. At
            // speed 0, steer and playerY are forced to 0.
            if (carState[0] != 5 && racePhase == 1) {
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
                        cameraX = Sprite.fixedMul(cameraX, -3276);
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
                        sprites[0].update();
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
                            bestTime = Math.min(bestTime, lapTime - lastCrossTime);
                        }
                    } else {
                        bestTime = lapTime;
                    }
                    lastCrossTime = lapTime;
                    // True only for a new best: a lower time, or the first nonzero one.
                    if (prevBest > bestTime || prevBest == 0 && bestTime != 0) {
                        if (bestTime < bestScores[trackIndex]) {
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
                                laneRecords[trackIndex][lane] = endTimes[lane];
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
                    updateTimestamps(6, 0, 0);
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
                            int entryIndex = (0x200c5 & 0xffff) - Sprite.tableStarts[tableIndex];
                            char[][] entries = Sprite.textTables[tableIndex];
                            if (entryIndex >= 0 && entryIndex < entries.length) {
                                labelText = entries[entryIndex];
                            }
                        }
                        layoutMessage(labelText, 4000,
                                new char[][]{Integer.toString(computeScoreRank() + 1).toCharArray(),
                                Integer.toString(10).toCharArray()}, 0);
                    }
                    lapTick = 0;
                    // racePhase 3 stops the zone and steering block on later ticks. Movement and
                    // the lap test still run because racePhase is non-zero.
                    if (finishFlag) {
                        setGameState(12);
                        racePhase = 3;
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
        boolean pressed = hasActiveSlot(65792);
        int stateCode = 0;
        int accel = 0;
        // Braking runs when crashDetected is set or slot 65792 is held. Otherwise, acceleration
        // scales baseDamage by 4096 - 585 * driftFactor (driftFactor 2 gives 2926).
        if (!crashDetected && !pressed) {
            if (hasActiveSlot(32772) || initialized && active) {
                active = true;
                int limit = 4096 - 585 * driftFactor;
                accel = Sprite.fixedMul(baseDamage, limit);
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
                    accel -= tiltDrag[band];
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
            if (hasActiveSlot(131088)) {
                leftHeld = -1;
            } else {
                leftHeld = 0;
            }
            int rightHeld;
            if (!hasActiveSlot(262208)) {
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
                        steerIdleTime = 0;
                    }
                    if (dir < 0) {
                        columnOffsets[0] -= 307;
                    } else {
                        columnOffsets[0] += 307;
                    }
                    clampTilt(0, 107);
                    if (stateCode == 2) {
                        animPhase = 0;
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
                setInputLocked(0);
            } else {
                // Idle ticks give 0, 125, 250, all within 310, so easing starts on the fourth idle
                // tick at 614 per tick without passing zero.
                steerIdleTime += 125;
            }
            // distances is positive here. Example: baseSpeedValue 131072 gives a factor of 2 at
            // speed 65536 and 1 from 65537 up.
            int factor = 1 + this.baseSpeedValue / (distances[0] << 1);
            slotPositions[0][0] += Sprite.fixedMul(factor * cameraY, Sprite.sine(columnOffsets[0]));
        }
        // count goes from 0 to 2 when slot 0 is within 4096 either side of slot bonus.
        if (count == 0 && slotPositions[bonus][0] - 4096 < slotPositions[0][0] && slotPositions[0][0] < slotPositions[bonus][0] + 4096) {
            count = 2;
        }
        switch (stateCode) {
            case 0:
                switch (animPhase) {
                    case 0:
                        if (sprites[0].getAnimState()[9] != -1 && sprites[0].getAnimState()[9] != -1 && sprites[0].getAnimState()[9] != -1) {
                            int speed = speedBand(columnOffsets[0]);
                            sprites[0].setAnimation(speed, 1, 0, true);
                        }
                        break;
                    case 1:
                    case 2:
                        sprites[0].setAnimation(-1, 0, 0, true);
                        setSpeed(0);
                        animPhase = 0;
                        break;
                    case 4:
                    case 5:
                        animPhase = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                columnOffsets[0] = 0;
                switch (animPhase) {
                    case 0:
                        sprites[0].setAnimation(-1, 0, 0, true);
                        animPhase = 1;
                        break;
                    case 1:
                        sprites[0].setAnimation(-1, 1, 0, false);
                        animPhase = 2;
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
                switch (animPhase) {
                    case 0:
                        animPhase = 4;
                        break;
                    case 4:
                        sprites[0].setAnimation(5, 1, 0, false);
                        animPhase = 5;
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
        sprites[0].update();
    }
}

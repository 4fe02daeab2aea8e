package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    volatile boolean running;

    volatile int pending;

    private static int elapsedTicks;

    private static int[] colorTable;

    private static int animTick;

    private static int animPhase;

    private static int[] gapOffsets;

    private static int activeCount;

    private static short[][] mapTiles;

    public static int cameraY2;

    public static int[] checkpointTimes2;

    public static int currentScore;

    public static int gravity = 20480;

    public static int comboCount;

    static int angleScale;

    static int viewSize;

    protected int halfWidth;

    protected int cameraX;

    protected int cameraY;

    protected boolean dirty2;

    protected int[][] slotPositions;

    protected short[] carRank;

    protected boolean paused;

    protected char[] label;

    protected int[] cameraPos;

    private int mode;

    private int[] segmentLengths;

    private int[] anglesCache;

    private int cameraY3;

    private int[] checkpointCount;

    private Vector eventQueue2;

    private byte[] ringBuffer;

    private int count;

    private int baseSpeedValue;

    private int[] carState;

    private int drift;

    private int[] acceleration;

    private int checkTimer;

    private int[] carRanks;

    private int delayTicks;

    private int cursor;

    private int hIndex;

    private int hitCount;

    private int behindIndex;

    private int nodeCount;

    private int bonus;

    private int lastId;

    private int aiSpeedFactor;

    private int ramCounter;

    private char[][] messageLines;

    private int messageTimer;

    private int resultFlag;

    private int selection;

    private int resultStep;

    private int countdownTime;

    private int countdownStep;

    private char[] defaultSubtitle;

    private int frameCounter;

    private int raceTicks;

    private int timeLimit;

    private int countdownValue;

    private int resultTimer;

    public int baseWidth;

    public boolean finishFlag;

    public int currentPage;

    public int bestTime;

    public int lastTarget;

    public int pendingResult;

    public int speedTarget;

    public int speedFinal;

    public int[] distances;

    public char[] titleText;

    public char[] subtitleText;

    public Animation[] sprites;

    public int baseOffset;

    int raceMode;

    int carCount;

    int[][] laneSegments;

    int[] columnOffsets;

    int[][] laneRecords;

    int ringIndex;

    int trackOrigin;

    int markerIndex;

    int stage;

    int recordIndex;

    int gameMode;

    protected void updateRacers() {
        if (this.carCount > 1 && this.raceMode != 0) {
            if (this.raceMode == 1) {
                // The full AI step runs only when the low three bits of baseWidth are zero, one
                // frame in eight. The else branch moves cars on the other frames. Every "* 125 /
                // 1000" treats a step as 125 ms, an exact eighth of the per-second value.
                if ((this.baseWidth & 7) == 0) {
                    for (int car = 1; car < this.carCount; car++) {
                        Animation.syncPoint(this.slotPositions[car], this.laneSegments[car]);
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
                        int spread = 2048000 + Animation.randomRange(0, 409600);
                        int gap = spread / lastIndex;
                        animPhase = spread;

                        // Cars 1 to 3 are spaced by slot number and the rest by their carRank, so
                        // gapOffsets needs at least four entries even with fewer cars. Jitter is
                        // drawn in whole units (two gaps shifted down 12) and shifted back up.
                        // Example: spread 2048000 with 8 cars gives gap 292571 and jitter of up to
                        // 142 units.
                        for (int car = 1; car < 4; car++) {
                            int offset = (lastIndex - car) * gap + (Animation.randomRange(0, gap << 1 >> 12) << 12);
                            gapOffsets[car] = offset;
                        }

                        for (int car = 4; car < this.carCount; car++) {
                            int jitter = Animation.randomRange(0, gap << 1 >> 12) << 12;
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
                                        accel = Animation.fixedMul(this.acceleration[car], scale);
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
                                this.initSlot(2, car);
                            }

                            if (this.slotPositions[0][1] - this.slotPositions[car][1] < 81920 && this.slotPositions[car][1] < this.slotPositions[0][1] - 20480) {
                                this.initSlot(3, car);
                            }
                            break;
                        }
                        case 2: {
                            int position = this.slotPositions[car][1];
                            int[] zone = new int[5];
                            int slotIndex = this.getSlotIndex();
                            int ahead = position - this.getFirstRow()[1];
                            int start = slotIndex - this.trackOrigin;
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
                                accel = Animation.fixedMul(this.acceleration[car], scale);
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
                                this.initSlot(1, car);
                            }

                            if (this.slotPositions[car][1] < this.slotPositions[0][1] - 20480) {
                                // Losing the car held in lastId sets count to 5. A change of that
                                // car sets count to 4 above.
                                if (car == this.lastId) {
                                    this.count = 5;
                                }

                                this.initSlot(3, car);
                            }

                            this.sprites[car].setAnimation(speedBand(this.columnOffsets[car]), 1, 0, true);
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
                                    laneX = this.slotPositions[0][0] + Animation.fixedMul(lookAhead * this.cameraY, Animation.sine(this.columnOffsets[0]));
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

                                this.initSlot(2, car);
                            }

                            if (this.slotPositions[0][1] - this.slotPositions[car][1] > 81920) {
                                this.initSlot(1, car);
                            }
                            break;
                        }
                        default:
                            break;
                        }
                    }

                    for (int index = 1; index < this.carCount; index++) {
                        this.sprites[index].advanceFrame();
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

                        this.sprites[car].setAnimation(animation, 1, 0, true);
                        this.sprites[car].advanceFrame();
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

            Animation sprite = this.sprites[0];
            // getBounds writes into cameraPos, so its old contents are replaced here and entry 2
            // is read next.
            int[] bounds = this.cameraPos;
            if (sprite.getLinked() != null) {
                Animation linked = sprite.getLinked();
                int partIndex = linked.currentIndex(0);
                ((Animation) linked.parts[partIndex]).getBounds(0, bounds);
            } else {
                sprite.currentPart().getBounds(0, bounds);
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
                this.initSlot(0, car);
            }

            if (this.carCount > 1) {
                // The pace marker starts at the second-to-last car, and its speed of 75 units is
                // shared over the AI cars: 5 AI cars give 15 units (61440). The guard keeps
                // carCount - 1 from being zero.
                activeCount = this.slotPositions[this.carCount - 2][1];
                animTick = 307200 / (this.carCount - 1);
            }

            this.setState(0);
            this.frameCounter = 0;
            this.delayTicks = -1;
            // Mode 2 seeds carRanks from checkpointTimes2 and the current laneRecords row, and
            // mode 1 zeroes them. Other modes keep the previous values.
            if (this.gameMode != 1) {
                if (this.gameMode == 2) {
                    int node = 1;
                    this.carRanks[0] = checkpointTimes2[0];
                    for (; node < this.nodeCount; node++) {
                        this.carRanks[node] = this.laneRecords[this.recordIndex][node];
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
            this.trackOrigin = -gravity + this.slotPositions[0][1];
            cameraY2 = this.trackOrigin;
            this.hIndex = 0 << 12;
            this.drift = 0 << 12;
            this.markerIndex = -1;
            this.currentPage = -1;
            resetFlags();
            angleScale = 40960;
            // One 125 ms update runs before the countdown starts.
            this.update(125);
            this.messageTimer = 0;
            this.messageLines = null;
            this.selection = -2;
            this.resultStep = 0;
            this.raceTicks = 0;
            this.pendingResult = 0;
            this.timeLimit = 600000;
            this.finishFlag = false;
            if (this.gameMode == 2) {
                this.bestTime = currentScore;
                this.lastTarget = this.bestTime;
            } else {
                this.bestTime = 0;
                this.lastTarget = 0;
            }

            this.titleText = null;
            this.subtitleText = this.defaultSubtitle;
            this.countdownValue = -1;
            this.countdownTime = 1200;
            this.countdownStep = 1000;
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
                this.dirty2 = false;
                this.setState(2);

                for (int car = 1; car < this.carCount; car++) {
                    if (this.slotPositions[car][1] - this.slotPositions[0][1] < 221184 && this.slotPositions[car][1] > this.slotPositions[0][1]) {
                        this.initSlot(2, car);
                    } else if (this.slotPositions[0][1] - this.slotPositions[car][1] < 81920 && this.slotPositions[car][1] < this.slotPositions[0][1] - 20480) {
                        this.initSlot(3, car);
                    } else {
                        this.initSlot(1, car);
                    }
                }

                this.countdownStep = 1000;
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

            this.updatePhase();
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

            this.resultFlag = unlocked;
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
                int entry = (titleId & 0xffff) - Animation.textOffsets[table];
                char[][] entries = Animation.texts[table];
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
                    int entry = (0x7f & 0xffff) - Animation.textOffsets[table];
                    char[][] entries = Animation.texts[table];
                    if (entry >= 0 && entry < entries.length) {
                        placeText = entries[entry];
                    }
                }
                break;
            case 1:
                placeText = null;
                if (128 >= 0) {
                    int table = 128 >>> 16;
                    int entry = (0x80 & 0xffff) - Animation.textOffsets[table];
                    char[][] entries = Animation.texts[table];
                    if (entry >= 0 && entry < entries.length) {
                        placeText = entries[entry];
                    }
                }
                break;
            case 2:
                placeText = null;
                if (129 >= 0) {
                    int table = 129 >>> 16;
                    int entry = (0x81 & 0xffff) - Animation.textOffsets[table];
                    char[][] entries = Animation.texts[table];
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
                    int entry = (0x82 & 0xffff) - Animation.textOffsets[table];
                    char[][] entries = Animation.texts[table];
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
            this.messageTimer = 7000;
            break;
        }
        case 12: {
            char[] heading = null;
            this.updatePhase();
            StringBuffer buffer = new StringBuffer();
            if (132 >= 0) {
                int table = 132 >>> 16;
                int entry = (0x84 & 0xffff) - Animation.textOffsets[table];
                char[][] entries = Animation.texts[table];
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

}

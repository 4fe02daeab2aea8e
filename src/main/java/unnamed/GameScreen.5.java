package unnamed;

import com.samsung.util.AudioClip;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

//--------------------------------------------------------
//  3. 게임 화면
//--------------------------------------------------------

public class GameScreen extends GameCanvas implements Runnable {

    volatile boolean running;
    volatile int pending;
    public static final short[] constantTable;
    private static int selectedIndex = -1;
    private static int[] staticValues;
    private static AudioClip[] audioClips;
    private static int[] clipVolumes;
    private static int[] clipLoops;
    private static int[] emptyOffsets;
    private static int sharedCounter;
    private static int sharedIndex;
    private static int pendingFlags;
    private static int flagTimeout;
    private static boolean flagsReset;
    public static int[] bulletX;
    public static int[] statTable;
    public static int[] checkpointTimes2;
    public static int currentScore;
    public static int gravity = 20480;
    public static int comboCount;
    static int cameraShift;
    static int angleScale;
    static int viewSize;
    protected int halfWidth;
    protected int layerValue;
    protected boolean optionFlag;
    protected int[][] valueGrid;
    protected short[] carRank;
    protected boolean dirty3;
    protected char[] textBuffer;
    protected boolean enabledFlag;
    protected int[] quadValues;
    protected int[] quadLimits;
    private int stateCounter;
    private int[] segmentLengths;
    private short[] shortBuffer;
    private int[] intBuffer;
    private long lastFrameTime;
    private Animation font2;
    private int flags;
    private char[][] caption;
    private int[] checkpointCount;
    private byte[] zoneFlags;
    private int baseY;
    private Vector effects;
    private Vector eventQueue2;
    private boolean boosting;
    private int hudTimer;
    private byte[] ringBuffer;
    private int accum;
    private int centerLine;
    private boolean turning;
    private int pendingAction;
    private Animation[] animations;
    private int entryCount;
    private int variantIndex;
    private int[] buffer18;
    private int accumulator;
    private int tickCount;
    private int modeIndex;
    private int stepValue;
    private short[] slotMarks;
    private Animation font;
    private char[][] messageLines;
    private int messageMode;
    private Animation smallFont;
    private char[] labelText;
    private char[] entryText;
    private int lastScore;
    private int cursorPos;
    public boolean autoPlay;
    public int baseWidth;
    public Animation activeEntry;
    public int screenWidth;
    public int screenHeight;
    public int bestTime;
    public int[] resultValues;
    public byte[] keyStates;
    public short[] history;
    public int historyIndex;
    int carCount;
    int[][] pointTable;
    int[] columnOffsets;
    boolean autoSave;
    int[] bestTimes;
    int[] bestScores;
    int selectedItem;
    Object lock;
    byte[] pendingKeys;
    Thread gameThread;
    byte[] pauseLock;
    long resumeTime;
    int ringIndex;
    int ringOffset;
    int levelIndex;
    int[] rankingTable;
    int playerEntry;
    int stage;
    int selectedOption;
    int laneSetting;
    int chainCount;
    int gameMode;
    int messageCount;

    // 차의 가로 위치와 구간 플래그로 노면 종류를 판정
    private int getZoneType() {
        int zone = 0;
        // margin is 2/15 of the half width. For example, halfWidth 150 gives margin 20, so |x|
        // from 130 to 150 is the edge band. In that band, zone bit 1 on the negative side or bit 2
        // on the positive side gives type 4.
        int margin = (this.halfWidth << 1) / 15;
        byte zoneBits = this.zoneFlags[this.getByteValue()];
        if(this.getCarPosition()[0] >= -(this.halfWidth - margin)) {
            if(this.getCarPosition()[0] > this.halfWidth - margin && (zoneBits & 2) != 0) {
                zone = 4;
            }
        } else if((zoneBits & 1) != 0) {
            zone = 4;
        }

        // Beyond ±halfWidth, bits 4/8 give type 1 and bits 0x40/0x80 give type 2. Otherwise bits
        // 0x10/0x20 choose type 3 when set and type 1 when clear.
        if(this.getCarPosition()[0] >= -this.halfWidth) {
            if(this.getCarPosition()[0] <= this.halfWidth) {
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
        byte[] states = fromInput?this.pendingKeys:this.keyStates;
        if(fromInput && this.isCellCovered(index)) {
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

    public final boolean isAnyKeyActive(int mask) {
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
        	if(this.pendingAction != -1) {
        		// -1 means nothing is queued. 0 toggles the frame counter line, 2 toggles both
        		// memory lines together, and other values index eventQueue2.
        		if(this.pendingAction != 0) {
        			if(this.pendingAction == 2) {
        				this.caption[2] = this.caption[1] = this.caption[2] == null?"N/A".toCharArray():null;
        			} else if(((String)this.eventQueue2.elementAt(this.pendingAction)).equals("#1983") && this.stage == 9) {
        				this.updateTimestamps(0, 0, 0);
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
            ++this.baseWidth;
            boolean firstPass;
            synchronized(this.pauseLock) {
                ++frames;
                if(this.pending == 1) {
                    // Keys held at this point are marked for clearing, so they do not fire again
                    // when the loop continues.
                    this.markKeysHeld();
                    // pending 2 records that the loop is parked on pauseLock. pending 3 continues
                    // the same way without waiting.
                    this.pending = 2;
                    this.processMenuInput();

                    try {
                        this.pauseLock.wait();
                    } catch (Exception e) {
                    }

                    System.currentTimeMillis();
                    this.recordStartTime();
                    this.resumeTime = -1L;
                    this.resumeMusic();
                } else if(this.pending == 3) {
                    this.markKeysHeld();
                    this.processMenuInput();
                    System.currentTimeMillis();
                    this.recordStartTime();
                    this.resumeTime = -1L;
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
		this.saveGameState(-1);
		this.saveBonusState(-1);
		if(MidletHolder.midlet != null) {
			((MIDlet)MidletHolder.midlet).notifyDestroyed();
		}
	}

	public int prepareResults() {
		if(this.gameMode == 2) {
			currentScore = this.bestTime;

			for(int slot = 0; slot < 17; ++slot) {
				this.buffer18[slot] = checkpointTimes2[slot];
			}

			// buffer18 holds the 17 checkpoint times, with the current score in slot 17.
			this.buffer18[17] = currentScore;
			return 0;
		}

		if(this.gameMode == 1) {
			this.buffer18[17] = this.lastScore;
			if(this.autoSave) {
				currentScore = 0;
			}
		}

		return 0;
	}

	protected void refreshRanking() {
        int slot = 0;
        this.initLanes(this.laneSetting, null);

		// The player's old entry is removed by shifting later entries up. The table needs at least
		// 18 slots, since index 17 is read and written.
		for(; slot < 17 && this.rankingTable[slot] != this.playerEntry; ++slot) {
			;
		}

		while(slot < 17) {
			this.rankingTable[slot] = this.rankingTable[slot + 1];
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
			rank = Animation.randomBetween(0, 10);
		}

		// Entries from rank onward shift one place toward 17, and the entry at 17 is dropped.
		for(int index = 17; index > rank; --index) {
			this.rankingTable[index] = this.rankingTable[index - 1];
		}

		this.rankingTable[rank] = this.playerEntry;
		// comboCount keeps the rank just assigned, and indexOfStage returns it for entry 0.
		comboCount = rank;
	}

    protected void resetState2() {
        this.dirty3 = false;
        this.playerEntry = 0;
        this.selectedOption = 0;
        this.messageCount = 0;
        this.entryText = new char[0];
        int slot = 0;

        while(slot < 18) {
        	this.slotMarks[slot] = 0;
            ++slot;
        }

        this.chainCount = 0;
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
			if(this.pendingKeys[key] != 0) {
				this.pendingKeys[key] = (byte)(this.pendingKeys[key] | 2);
			}
		}

	}

	public int indexOfStage(int entry) {
		int slot;
		if(entry != 0) {
			// Returns 18 when bulletX[entry] is not in the table.
			for(slot = 0; slot < 18 && bulletX[entry] != this.rankingTable[slot]; ++slot) {
				;
			}

			return slot;
		} else {
			return comboCount;
		}
	}

    public int findDirectionIndex() {
        int[] order = this.sortIndicesByValue(true);

        for(int index = 0; index < order.length; ++index) {
            if(order[index] == this.selectedOption) {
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
		this.turning = direction != 0;
		if(this.turning) {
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
		return audioClips[index] != null;
	}

	protected boolean isOnSurface() {
		return this.getZoneType() == 2;
	}

    private int computeSlotDelta(int slot, int offset, int radius) {
        int delta = 0;
        if(this.checkpointCount[slot] != 0) {
        	int magnitude = Math.abs(this.checkpointCount[slot]);
        	int remaining = radius - Animation.fixedMul(offset, offset);
        	if(remaining < 0) {
        		// 범위를 벗어났음을 나타내는 값
        		delta = -1412584499;
        	} else {
        		// The last root is kept in accumulator and passed back into the next fixedSqrt
        		// call. The sign of delta follows checkpointCount[slot].
        		int root = Animation.fixedSqrt(remaining, this.accumulator);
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
		int distance = this.getSlotIndex() - this.ringOffset;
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
			delta = 7 * Animation.fixedDiv(value, this.checkpointCount[slot]);
		}

		return delta;
	}

	/**
	 * Each history entry is 8 shorts: [0] current, [1] step, [2] target minus step, [3] step
	 * count, [4] target and [5] previous current.
	 */
	public final void shiftHistory() {
        int base = this.historyIndex << 3;
        short current = this.history[base];
        short limit = this.history[base + 4];
        short step = this.history[base + 1];
        // current advances by step and stops at target minus step, the point isSettled tests. For
        // example, a total of 100 over 4 steps toward 100 gives step 25, and current moves 0, 25,
        // 50, 75, then stays.
        if(current < limit - step) {
        	current = (short)Math.min(current + step, limit - step);
        }

        this.history[base + 5] = this.history[base];
        this.history[base] = current;
	}

	public final void pushHistory(int total, int target, int steps, int extra, boolean flag) {
		// historyIndex stops at 4, so once five entries exist, every push reuses the last one.
		this.historyIndex = Math.min(this.historyIndex + 1, 4);
		int base = this.historyIndex << 3;
        short step;
		if(steps != 0) {
			step = this.history[base + 1] = (short)(total / steps);
			this.history[base + 2] = (short)(target - step);
		} else {
			this.history[base + 2] = 0;
			this.history[base + 1] = 0;
		}

        this.history[base + 3] = (short)steps;
        this.history[base + 4] = (short)target;
        this.history[base] = 0;
		this.history[base + 5] = 0;
		this.history[base + 7] = 0;
		this.history[base + 6] = 0;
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
    //  11. 사운드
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
        this.releaseWait();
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

    public final void queueMessage(int lineWidth, int position, char[] text, char[][] params, int duration, Animation style, boolean wrap) {
        char[][] lines = this.layoutLines(text, params, this.font2.getMetrics()[1], lineWidth, style, wrap);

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

    private void drawLabel(Graphics g, Animation style, int[] box) {
        int[] layout = new int[6];
        layout[5] = 2 * this.font.getLineHeight();
        paintPage(g, box[0], box[1], box[2], box[3], style, 0, -1, layout, this.font, this.smallFont, false);
        if(style.getMode() != 1) {
        	this.font.drawText(g, this.labelText, layout[5] / 2, layout[2], 1);
        }

    }

	public final boolean isSettled() {
		// A historyIndex of -1 means no entry, which counts as settled.
		return this.historyIndex == -1 || this.history[this.historyIndex << 3] >= this.history[(this.historyIndex << 3) + 4] - this.history[(this.historyIndex << 3) + 1];
    }

    public static final int scaleValue(int value, int divisor) {
		return divisor != 0?Animation.fixedDiv(value, divisor):0;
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
			int angle = Animation.scaleAngle(value, 25735, scale);
			// Past 6433, the result either clamps to the magnitude or grows by the sine of the
			// excess. Below 60, value is returned unchanged.
			if(angle > 6433) {
				if(extend) {
					result = Animation.fixedMul(magnitude, 4096 + Animation.fixedSine(angle - 6433));
				} else {
					result = magnitude;
				}
			} else if(angle >= 60) {
				result = Animation.fixedMul(magnitude, Animation.fixedSine(angle));
			}
		}

		return result;
	}

	public GameScreen() {
		this(false);
		this.quadValues = new int[4];
		this.quadLimits = new int[4];
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
		this.screenWidth = ((Displayable)this).getWidth();
		this.screenHeight = ((Displayable)this).getHeight();
	}

	public final void sizeChanged(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
	}

	private void layoutMessage(char[] text, int mode, char[][] params, int extra) {
		this.messageLines = expandTemplate(this.font, text, this.screenWidth - 18, params);
		this.messageMode = mode;
	}

	protected int getSlotIndex() {
		int index = this.getByteValue();
		return this.segmentLengths[index];
	}
}

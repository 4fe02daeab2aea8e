package unnamed;

import com.samsung.util.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that runs the race loop, switches between numbered screens and keeps career,
 * championship and best-time data that saveGame writes to the record store.
 */
public class GameScreen extends GameCanvas implements Runnable {
	volatile boolean running;
	// 0 = running, 1 = pause requested, 2 = paused, 3 = resume requested while pausing
	volatile int pauseState;
	private static int currentClip = -1;
	private static int[] gridPositions;
	private static AudioClip[] audioClips;
	private static int[] sharedTable;
	private static short[] sharedShorts;
	private static int startDelayRange;
	private static int[] startDelays;
	private static int sharedCounter;
	public static short[] shortTable;
	public static int[] positionSlots;
	public static int[] tileFrames;
	public static int[] intTable;
	public static int extraProgress;
	static int globalState;
	static int tileCount;
	protected boolean exitRequested;
	protected int layoutMode;
	protected int[][] positions;
	protected short[] gridSlots;
	protected boolean seasonFinished;
	protected char[] messageText;
	protected boolean optionFlag;
	protected int[] textArea;
	protected int[] trackValues;
	private int maxCodeLength;
	private int[] trackData;
	private int[] accelerations;
	private short[] positionPoints;
	private int[] objectData;
	private int[] frameData;
	private byte[] tileFlags;
	private StringBuffer codeBuffer;
	private Vector codes;
	private boolean needsRepaint;
	private byte[] mapBytes;
	private int enteredCode;
	private SpriteFont[] trackSprites;
	private int itemCount;
	private short[] pathPoints;
	private byte[] tileIndices;
	private short[] segmentValues;
	private int stepCount;
	private byte[] layerBytes;
	private byte[] overlayBytes;
	private int baseAcceleration;
	private int scrollOffset;
	private int tickCount;
	private int[] objectPositions;
	private int baseSpeed;
	private int[] entityStates;
	private byte[] objectTypes;
	private int[] objectFrames;
	private int[] maxSpeeds;
	private short[] curveValues;
	private short[] heightValues;
	private byte[] objectFlags;
	private short[] finalPoints;
	private int[] events;
	private int[] eventTimes;
	private int eventCount;
	private int tailEventCount;
	private int[] pressTimes;
	private int[] laneData;
	private int soundTimer;
	private int[] actionQueue;
	private int[] holdTimes;
	private int queueHead;
	private int queueSize;
	private int queuedTotal;
	private SpriteFont hudSprite;
	private int menuIndex;
	private short[] teamPoints;
	private byte[] spriteFlags;
	private SpriteFont font;
	private char[] playerName;
	private int returnState;
	private int activeKey;
	private int tick;
	private int scrollPosition;
	public boolean saveEnabled;
	public boolean settingsEnabled;
	public int width;
	public int height;
	public int raceTime;
	public int timeOffset;
	public int[] lapTimes;
	public boolean extraOption;
	public int menuSelection;
	public char[] leftLabel;
	public char[] rightLabel;
	public SpriteFont[] entitySprites;
	public int state;
	public int lastTrack;
	public int careerTotal;
	public int careerBest;
	public int careerRaces;
	int entityCount;
	int[][] entityPaths;
	int[] entityProgress;
	boolean championshipMode;
	int[] trialBestTimes;
	int[] raceBestTimes;
	int[][] trackRecords;
	Image backgroundImage;
	byte[] pauseLock;
	long pauseTime;
	SpriteFont playerSprite;
	SpriteFont[] effectSprites;
	int[] trackScores;
	int playerTeam;
	int screen;
	int difficulty;
	int currentTrack;
	int racesCompleted;
	int gameMode;
	int careerPoints;
	int careerWins;

	// Returns the indices 0..17 ordered by points, highest first
	private int[] sortStandings(boolean flag) {
		int[] order = new int[18];
		int[] points = new int[18];
		for (int i = 0; i < 18; i++) {
			if (!championshipMode) {
				points[i] = positionPoints[gridSlots[i]];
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
		finalizeRace();
		if (championshipMode && gameMode == 1) {
			sortStandings(true);
			for (int i = 0; i < 10; i++) {
				int position = findPosition(i, false, false);
				if (position == -1) {
					position = getPosition(i);
				}
				int team;
				// The player's entry scores for playerTeam; every other entry uses the team at its
				// position slot.
				if (i != gridSlots[0]) {
					team = positionSlots[position];
				} else {
					team = playerTeam;
				}
				short[] points = this.teamPoints;
				points[team] = (short) (points[team] + positionPoints[i]);
			}
			boolean finished;
			// The season counts as finished when a race ends with racesCompleted already at 3.
			// racesCompleted stops growing from then on, and finalPoints keeps a snapshot of all
			// 18 team totals.
			if (racesCompleted >= 3) {
				finished = true;
			} else {
				finished = false;
			}
			seasonFinished = finished;
			if (seasonFinished) {
				finalPoints = new short[18];
				System.arraycopy(this.teamPoints, 0, finalPoints, 0, 18);
			} else {
				racesCompleted++;
			}
		}
		if (gameMode == 2) {
			lastTrack = currentTrack;
		}
		// A best time of 0 means none recorded yet, so any time replaces it.
		if (gameMode == 1 && (raceBestTimes[currentTrack] > raceTime || raceBestTimes[currentTrack] == 0)) {
			raceBestTimes[currentTrack] = raceTime;
		}
		if (gameMode == 2 && (trialBestTimes[currentTrack] > raceTime || trialBestTimes[currentTrack] == 0)) {
			trialBestTimes[currentTrack] = raceTime;
		}
		// Saved before the screen change so the new best times and points are stored.
		saveGame(1);
		if (gameMode != 1) {
			if (gameMode == 2) {
				setNextScreen(2);
				return;
			}
		} else {
			setNextScreen(11);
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
					mapBytes = null;
					trackData = null;
					frameData = null;
					events = null;
					curveValues = null;
					heightValues = null;
					laneData = null;
					trackSprites = null;
					objectPositions = null;
					objectTypes = null;
					objectFrames = null;
					objectFlags = null;
					objectData = null;
					spriteFlags = null;
					effectSprites = null;
					segmentValues = null;
					layerBytes = null;
					overlayBytes = null;
					tileIndices = null;
					pathPoints = null;
					playerSprite = null;
					trackValues = null;
					for (int i = 0; i < entityCount; i++) {
						entitySprites[i] = null;
						positions[i] = null;
						entityPaths[i] = null;
					}
					lapTimes = null;
					entityStates = null;
					entityProgress = null;
					maxSpeeds = null;
					accelerations = null;
					startDelays = null;
					hudSprite = null;
					releaseResources();
				}
				leftLabel = null;
				rightLabel = null;
				if (to == 11) {
					queueAction(37);
				}
				queueAction(4);
				return;
			case 3:
				if (from != 2 && from != 10) {
					if (from != 1) {
						if (from == 7) {
							setState(5);
							return;
						}
						if (from != 8) {
							if (from == 9) {
								// Goes back to the state handleCommand saved in returnState when
								// screen 9 was opened.
								setState(returnState);
								return;
							}
							break;
						}
						setState(1);
						break;
					}
					if (SpriteFont.settingIndex == -1) {
						setState(0);
						return;
					}
					setState(1);
					return;
				}
				setState(4);
				selectMenuItem(0);
				return;
			case 4:
				if (from != 5 && from != 6) {
					break;
				}
				if (from == 5) {
					finalizeRace();
				}
				setState(27);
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
							releaseImages();
							if (from == 3) {
								releaseResources();
							}
							SpriteFont.releaseAll();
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
						leftLabel = null;
						rightLabel = null;
						return;
					}
					if (to == 10) {
						if (championshipMode) {
							if (from == 3 && seasonFinished) {
								setState(37);
								return;
							}
							setState(33);
							return;
						}
						saveGame(1);
						setState(35);
						return;
					}
				} else {
					if (from == 6) {
						setScreen(2);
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
				setState(2);
				return;
			default:
				break;
		}
	}

	public char[][] wrapText(char[] text, char[][] lines, int type, int id, SpriteFont textFont, boolean withScrollBar) {
		int margin;
		if (!withScrollBar) {
			margin = 0;
		} else {
			margin = scale(20);
		}
		if (id != 4 && id != 17 && id != 21 && id != 20) {
			switch (type) {
				case 1:
					{
						getTextArea(null, textArea);
						return splitLines(textFont, text, textArea[2] - margin - 1, lines);
					}
				case 2:
				case 9:
				case 15:
				case 17:
					{
						getTextArea(null, textArea);
						return splitLines(textFont, text, textArea[2], lines);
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
						getTextArea(null, textArea);
						return splitLines(textFont, text, textArea[2] - 2 * scale(6), lines);
					}
				default:
					// Default width leaves one line height of margin on each side.
					return splitLines(textFont, text, width - (textFont.getLineHeight() << 1), lines);
			}
		}
		getTextArea(null, textArea);
		return splitLines(textFont, text, textArea[2] - margin - 1, lines);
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
			// pauseTime of -1 means no pause is in progress, so repeated pauses keep the first
			// timestamp.
			if (pauseTime == -1) {
				pauseTime = System.currentTimeMillis();
			}
			if (currentClip != -1) {
				try {
					audioClips[currentClip].pause();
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

	protected void requestExit() {
		exitRequested = true;
		int current = this.screen;
		if (current == 9 || current == 0 || current == 12 || current == 1 || current == 10 || current == 11 || current == 2 || current == 8
				|| current == 7 || current == 4 || current == 3 || current == 6 || current == 5) {
			changeScreen(4);
		}
	}

	public void handleCommand() {
		int command = getPendingCommand();
		if (command != 6 && command != 1) {
			if (command == 5) {
				requestExit();
				return;
			}
			if (command == 3 && (state == 3 || state == 1 || state == 0)) {
				int available;
				// Screen 9 opens only once SpriteFont.cache[0] is loaded.
				if (SpriteFont.cache != null && SpriteFont.cache[0] != null) {
					available = 1;
				} else {
					available = 0;
				}
				if (available != 0) {
					returnState = state;
					changeScreen(9);
				}
			}
		}
	}

	public final void keyPressed(int keyCode) {
		// '#' starts a new key code sequence
		if (keyCode == 35) {
			codeBuffer = new StringBuffer();
		}
		if (codeBuffer != null) {
			if (codeBuffer.length() < maxCodeLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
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
		handleKey(keyCode, 1);
	}

	// Appends an action to the circular queue, growing it when full
	public void queueAction(int action) {
		// An empty queue always starts over with a fresh 10-slot array, which also resets
		// queuedTotal.
		if (queueSize == 0) {
			actionQueue = new int[10];
			queueHead = 0;
			queuedTotal = 0;
		}
		int length = actionQueue.length;
		if (queueSize == length) {
			// Growing unrolls the ring so the head lands at index 0. With length 10 and head 7,
			// slots 7..9 are copied first, then slots 0..6.
			int[] grown = new int[length + 10];
			int tail = length - queueHead;
			length += 10;
			System.arraycopy(actionQueue, queueHead, grown, 0, tail);
			System.arraycopy(actionQueue, 0, grown, tail, queueHead);
			actionQueue = grown;
			queueHead = 0;
		}
		int slot = (queueHead + queueSize) % length;
		actionQueue[slot] = action;
		queueSize++;
		queuedTotal++;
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
				offset = 10 * (eventCount - tailEventCount);
				if (tailEventCount > 0) {
					System.arraycopy(events, offset, events, offset + 10, tailEventCount * 10);
				}
			} else {
				offset = 10 * eventCount;
				tailEventCount++;
			}
			events[offset] = x;
			events[offset + 1] = y;
			events[offset + 2] = layer;
			events[offset + 8] = extra;
			events[offset + 3] = type;
			events[offset + 4] = param;
			eventCount++;
			return offset / 10;
		}
		return -1;
	}

	public void drawSoftKeys(Graphics graphics, char[] left, char[] right) {
		int lineHeight = font.getLineHeight();
		int y = height - lineHeight;
		if (left != null) {
			font.stringWidth(left);
			// Anchor 17 is HCENTER | TOP, so each label is centred on its x.
			font.drawChars(graphics, left, lineHeight / 2, y, 17);
		}
		if (right != null) {
			font.stringWidth(right);
			int x = width - lineHeight / 2;
			font.drawChars(graphics, right, x, y, 17);
		}
	}

	// Fills area with x, y, width and height of the text area
	private int[] getTextArea(Graphics graphics, int[] area) {
		int margin = scale(8);
		if (area != null) {
			int areaWidth = width - (margin << 1);
			// Full screen height minus the soft key row; the width leaves scale(8) on both sides.
			int areaHeight = height - getSoftKeyHeight();
			area[0] = margin;
			area[1] = 0;
			area[2] = areaWidth;
			area[3] = areaHeight;
		}
		if (graphics != null) {
			drawSoftKeys(graphics, leftLabel, rightLabel);
		}
		return area;
	}

	protected int drawLines(Graphics graphics, SpriteFont textFont, char[][] lines, int x, int y, int areaWidth, int first, int maxLines, boolean flag,
			boolean fillBackground) {
		int length = lines.length;
		int drawn = 0;
		// At least one line is drawn whenever first is in range, even if maxLines is 0. The
		// returned y is just below the last drawn line, without the trailing gap.
		while (first < lines.length) {
			int lineX;
			if (1 != 0) {
				lineX = x + (areaWidth - textFont.stringWidth(lines[first]) >> 1);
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
					graphics.fillRect(0, y, width, textFont.getLineHeight() * rows);
				}
				// Anchor 20 is TOP | LEFT.
				textFont.drawChars(graphics, lines[first], lineX, y, 20);
			}
			drawn++;
			first++;
			y += textFont.getLineHeight();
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
		if (settingsEnabled) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			boolean result;
			try {
				// Layout of store "b": boolean, int, boolean.
				out.writeBoolean(isOptionSet(17));
				out.writeInt(SpriteFont.settingIndex);
				out.writeBoolean(extraOption);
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
		if (slot <= 4 && saveEnabled) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			boolean result;
			try {
				// Field order is the record layout of store "a"; reading it back must use the same
				// order.
				out.writeUTF(new String(playerName));
				out.writeInt(difficulty);
				out.writeInt(racesCompleted);
				short[] points = this.teamPoints;
				for (int i = 0; i < 18; i++) {
					out.writeShort(points[i]);
				}
				out.writeInt(careerPoints);
				out.writeInt(careerWins);
				out.writeInt(careerBest);
				out.writeInt(careerRaces);
				out.writeInt(careerTotal);
				// Number of trial/race best-time pairs that follow.
				out.writeInt(4);
				for (int i = 0; i < 4; i++) {
					out.writeInt(trialBestTimes[i]);
					out.writeInt(raceBestTimes[i]);
				}
				out.writeInt(lastTrack);
				for (int i = 0; i < 18; i++) {
					int score;
					// Writes zeros when trackScores is not set, so the record keeps a fixed size.
					if (trackScores != null) {
						score = trackScores[i];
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
				out.writeInt(extraProgress);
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
		entityStates[index] = newState;
		int last = entityCount - 1;
		switch (newState) {
			case 0:
				{
					int[] grid = gridPositions;
					int slot = getPosition(index);
					gridSlots[index] = (short) slot;
					// gridPositions holds x,y pairs, so a slot's pair starts at slot * 2.
					positions[index][0] = grid[slot << 1];
					positions[index][1] = grid[(slot << 1) + 1];
					resetEntity(index);
					// Entities further back on the grid get a lower top speed
					if (gridSlots[index] >= 6) {
						if (gridSlots[index] >= 9) {
							if (gridSlots[index] >= 13) {
								maxSpeeds[index] = 75 * baseSpeed / 100;
							} else {
								maxSpeeds[index] = 80 * baseSpeed / 100;
							}
						} else {
							maxSpeeds[index] = 90 * baseSpeed / 100;
						}
					} else {
						maxSpeeds[index] = baseSpeed;
					}
					accelerations[index] = 95 * baseAcceleration / 100;
					// Needs entityCount of at least 2, or this divides by zero. With a range of
					// 1000 and 10 entities, step is 111: slot 0 waits 1110 and slot 9 waits 111,
					// each plus SpriteFont.randomRange(0, step).
					int step = startDelayRange / last;
					int delay = step * (last - slot + 1) + SpriteFont.randomRange(0, step);
					startDelays[index] = delay;
					entitySprites[index].setAnimation(0, 1, 0, true);
					break;
				}
			case 1:
				entityProgress[index] = 0;
				entitySprites[index].setAnimation(1, 1, 0, true);
				return;
			case 3:
				entityProgress[index] = 0;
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
					setScreen(10);
					return;
				}
				break;
			case 6:
				if (screen == 9) {
					if (pressed != 0) {
						this.activeKey = key;
						if (gameMode == 1 && gridSlots[0] == 0) {
							pressTimes[this.activeKey] = 0;
							holdTimes[this.activeKey] = this.tick - timeOffset;
							return;
						}
						soundTimer = 5000;
						playSound(2);
						playSound(8);
						if (gameMode == 2) {
							int now = this.tick;
							int pressedAt = pressTimes[this.activeKey];
							break;
						}
						if (gameMode == 1) {
							if (pressTimes[this.activeKey] != 0) {
								int now = this.tick;
								int pressedAt = pressTimes[this.activeKey];
								pressTimes[this.activeKey] = 0;
							} else {
								soundTimer = -1;
								pressTimes[this.activeKey] = 0;
							}
							holdTimes[this.activeKey] = this.tick - timeOffset;
							return;
						}
						break;
					}
					if (gameMode == 1) {
						// In mode 1 a release stores the tick so the next press can see it.
						pressTimes[key] = this.tick;
						return;
					}
				}
				break;
			case 7:
				// Only the first release is kept; 0 means not yet recorded.
				if (pressed == 0 && eventTimes[key] == 0) {
					eventTimes[key] = this.tick;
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
		int index = Math.min(tile, tileCount - 1);
		byte flags = tileFlags[tileIndices[index]];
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
		return tileFrames[base + step % 4];
	}
}

package unnamed;

import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs the queued loading commands and the per-state updates for menus and races. tick
 * holds the object lock, so calls never overlap.
 */
public class GameScreen extends GameCanvas implements Runnable {

	volatile int pending;
	public static final short[] SOUND_TABLE_B;
	private static int selectedIndex = -1;
	private static int elapsedTicks;
	private static int[] colorTable;
	private static AudioClip[] audioClips;
	private static int[] clipVolumes;
	private static int[] clipLoops;
	private static boolean[] disabledFlags;
	private static int[] gapOffsets;
	public static int comboStep;
	public static short[] glyphTableC;
	public static int[] bulletX;
	public static int[] bulletY;
	public static int currentScore;
	public static int comboCount;
	static int angleScale;
	static int viewSize;
	protected boolean dirty;
	protected int halfWidth;
	protected int cameraX;
	protected int cameraY;
	protected int[][] slotPositions;
	/**
	 * carRank[i] is car i's place, with 0 leading; tick reorders it every eighth race frame.
	 */
	protected short[] carRank;
	protected boolean paused;
	protected char[] label;
	protected boolean turning;
	protected int[] cameraPos;
	protected int[] bandColors;
	protected int blinkTimer;
	protected int checkpoint;
	private int mode;
	private int[] segmentLengths;
	private short[] extraShorts;
	private int[] anglesCache;
	private int[] eventTimes;
	private int cameraY3;
	private int[] speedTable;
	private byte[] flagMasks;
	private Vector eventQueue2;
	private byte[] ringBuffer;
	private int centerLine;
	private Animation[] screens;
	private int count;
	private short[] depths;
	private byte[] carLapFlags;
	private short[] carPositions;
	/**
	 * Total length of the current segment ring, in the same shifted units as segmentLengths.
	 */
	private int capacity;
	private byte[] carGrid;
	private byte[] bonusData;
	private int index;
	private int[] eventOffsets;
	private int baseDamage;
	private int[] carState;
	private byte[] eventTypes;
	private int[] delays;
	private int idleCounter;
	private int[] acceleration;
	private short[] firstEvent;
	private int lookAhead;
	private short[] ammo;
	private byte[] aiSegments;
	private int[] eventQueue;
	private int[] checkpointTimes;
	private int checkTimer;
	private int[] carRanks;
	private int countdownTicks;
	private int[] bonuses;
	private int delayTicks;
	private int[] commandQueue;
	private short[] gearRatios;
	private int queueHead;
	private short[] gearLimits;
	private int queueCount;
	private short[] gearStarts;
	private int idleTicks;
	private short[] gearEnds;
	private Animation defaultFont;
	private int nodeCount;
	private int hudTop;
	private short[] buffer18;
	private byte[] carTypes;
	private int fourthX;
	private int fourthY;
	private int hudHeight;
	private int fontHeight;
	private int label137Width;
	private int secondX;
	private int secondY;
	private int label138Width;
	private int bottomSecondX;
	private int bottomSecondY;
	private int label139Width;
	private int bottomThirdX;
	private int bottomThirdY;
	private int timerWidth;
	private int thirdX;
	private int thirdY;
	private int label135Width;
	private int bottomFirstX;
	private int bottomFirstY;
	private int iconX;
	private int iconY;
	private int icon0X;
	private int icon0Y;
	private int icon1X;
	private int icon1Y;
	private int icon2X;
	private Animation ballSprite;
	private Animation font;
	private Animation speedFont;
	private char[][] messageLines;
	private int messageTimer;
	private Animation textFont;
	private Animation mainFont;
	private int hintFlag;
	private Animation activeFont;
	private int lapDelta;
	private Animation smallFont;
	private int timeDelta;
	private Image introImage;
	private int lapMarker;
	private char[] text45;
	private char[] text49;
	private int flashTimer;
	private char[] backText;
	private boolean flashOn;
	private char[] text45b;
	private char[] text46;
	private int phaseTimer;
	private char[] text46b;
	private int stateTimer;
	private char[] text50;
	private int targetTime;
	private char[] text47;
	private char[] text48;
	private char[] text52;
	private char[] text53;
	private char[] playerName;
	private int firstLabelWidth;
	private int startX;
	private long previousFrameTime;
	private int startY;
	private long lastFrameTime;
	private int icon2Y;
	private int lastThirdHudValue;
	private int lastFirstHudValue;
	private int raceTime;
	private int timestampWidth;
	private int timeLeft;
	private int lastSecondHudValue;
	private int pendingAdvance;
	private int shownLap;
	public boolean scoresLoaded;
	public boolean settingsLoaded;
	public int frameCounter;
	public Animation activeEntry;
	public int screenWidth;
	public int screenHeight;
	public boolean timeUp;
	public int completedSteps;
	public int auxCounter;
	public int[] carData;
	public boolean settingFlag;
	public int activeIndex;
	public Animation currentScreen;
	public int menuState;
	public int activeIndex2;
	public int savedRecordValue;
	public short[] scratchShorts;
	public int lastSelection;
	public int savedCounter;
	public int savedBest;
	public int totalTime;
	String demoMode;
	int raceResult;
	int carCount;
	int[][] laneSegments;
	int[] columnOffsets;
	boolean autoSave;
	int[] bestTimes;
	int[] bestScores;
	int[][] laneRecords;
	Image splashImage;
	Object sharedObject;
	int ringIndex;
	int lapStartTime;
	int pendingLap;
	Animation backgroundSprite;
	Animation[] spriteSlots;
	int[] baseOrder;
	int selectedRider;
	int stage;
	int savedRider;
	int selectedTrack;
	int storedSetting;
	int gameMode;
	int checksum;
	int storedCount;
	int storedLimit;

	// Runs queued loading commands for up to 100 ms per call, then updates the current screen state.
	private synchronized void tick(int elapsed) {
		// The delta is the gap between the two previous calls, not the time since the last one.
		// The first two calls have a zero timestamp and use 125 ms.
		long frameTime = lastFrameTime - previousFrameTime;
		if (previousFrameTime == 0L || lastFrameTime == 0L) {
			frameTime = 125;
		}
		int delta = (int) frameTime;
		totalTime += delta;
		previousFrameTime = lastFrameTime;
		lastFrameTime = System.currentTimeMillis();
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
							Animation.initLanguage();
							if (Animation.languageCodes != null) {
								int langIndex;
								if (Animation.languageIndex != -1) {
									langIndex = Animation.languageIndex;
								} else {
									langIndex = 0;
								}
								StringBuffer buffer = new StringBuffer("/text_.utf8");
								// 46 is the '.' character.
								int dotIndex = "/text_.utf8".lastIndexOf(46);
								char[] lang;
								if (Animation.languageCodes != null) {
									lang = new char[2];
									// languageCodes holds two chars per language, so index 2 reads
									// entries 4 and 5. The pair goes in before the dot, turning
									// "/text_.utf8" into "/text_xx.utf8" for a code xx.
									lang[0] = Animation.languageCodes[langIndex << 1];
									lang[1] = Animation.languageCodes[(langIndex << 1) + 1];
								} else {
									lang = null;
								}
								path = buffer.insert(dotIndex, lang).toString();
							}
							char[][] texts = Animation.loadTexts(path, 0);
							// textPages is created on first use with pageStarts.length - 1 slots.
							// Commands 0, 4 and 5 fill pages 0, 1 and 2.
							if (Animation.textPages == null) {
								int count;
								if (Animation.pageStarts != null) {
									count = Animation.pageStarts.length - 1;
								} else {
									count = 0;
								}
								Animation.textPages = new char[count][][];
							}
							Animation.textPages[0] = texts;
							break;
						}
						case 1: {
							demoMode = ((MIDlet) MidletHolder.midlet).getAppProperty("UNITYDEMOMODE");
							long seed = System.currentTimeMillis();
							if (Animation.random == null) {
								Animation.random = new Random(0L);
							}
							Animation.random.setSeed(seed);
							this.currentScreen = new Animation(false);
							lastSelection = -1;
							scratchShorts = new short[40];
							playerName = new char[0];
							setFlag(17, false);
							addMessage("#1983");
							Animation.languageIndex = -1;
							mainFont = new Animation(72, false);
							this.font = mainFont;
							speedFont = new Animation(41, false);
							Animation fnt = this.font;
							smallFont = this.font;
							activeFont = smallFont;
							this.textFont = this.font;
							checkpoint = this.textFont.getHeight() + 6;
							break;
						}
						case 2:
						case 4:
							// Commands 2 and 4 share this branch: 4 loads text page 1 and releases
							// the cache, while 2 only loads the splash image.
							if (command != 2) {
								String path = "/text_.utf8";
								if (Animation.languageCodes != null) {
									int index;
									if (Animation.languageIndex == -1) {
										index = 0;
									} else {
										index = Animation.languageIndex;
									}
									StringBuffer buffer = new StringBuffer("/text_.utf8");
									int dotIndex = "/text_.utf8".lastIndexOf(46);
									char[] lang;
									if (Animation.languageCodes != null) {
										lang = new char[2];
										lang[0] = Animation.languageCodes[index << 1];
										lang[1] = Animation.languageCodes[(index << 1) + 1];
									} else {
										lang = null;
									}
									path = buffer.insert(dotIndex, lang).toString();
								}
								char[][] texts = Animation.loadTexts(path, 1);
								if (Animation.textPages == null) {
									int count;
									if (Animation.pageStarts != null) {
										count = Animation.pageStarts.length - 1;
									} else {
										count = 0;
									}
									Animation.textPages = new char[count][][];
								}
								Animation.textPages[1] = texts;
								Animation.releaseCache();
								break;
							}
							splashImage = Animation.loadImage("/splash.png");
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
									byte[] data = Animation.loadBytes(names[pairIndex]);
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
									Animation.cachedBytes = null;
									System.gc();
									String path = "/text_.utf8";
									if (Animation.languageCodes != null) {
										int index;
										if (Animation.languageIndex == -1) {
											index = 0;
										} else {
											index = Animation.languageIndex;
										}
										StringBuffer buffer = new StringBuffer("/text_.utf8");
										int dotIndex = "/text_.utf8".lastIndexOf(46);
										char[] lang;
										if (Animation.languageCodes != null) {
											lang = new char[2];
											lang[0] = Animation.languageCodes[index << 1];
											lang[1] = Animation.languageCodes[(index << 1) + 1];
										} else {
											lang = null;
										}
										path = buffer.insert(dotIndex, lang).toString();
									}
									char[][] texts = Animation.loadTexts(path, 2);
									if (Animation.textPages == null) {
										int count;
										if (Animation.pageStarts != null) {
											count = Animation.pageStarts.length - 1;
										} else {
											count = 0;
										}
										Animation.textPages = new char[count][][];
									}
									Animation.textPages[2] = texts;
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
									carData = new int[carCount];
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
												bulletX[slot + 1] = baseOrder[slot];
											} else {
												bulletX[slot] = baseOrder[slot];
											}
										} else {
											bulletX[0] = baseOrder[comboCount];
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
									Animation.slotTable = new int[15][];
									for (; idx < Animation.slotTable.length; idx++) {
										Animation.slotTable[idx] = new int[3];
									}
									short[] weights = new short[60];
									Animation.slotTableLast = Animation.slotTable.length - 1;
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
									// Each index is passed to Animation.interpolate over the range
									// 0..4096 together with its span bounds.
									for (int end = 0; end < gearRatios.length; end++) {
										gearEnds[end] = (short) Animation.interpolate(0, 4096, gearStarts[end], end,
												gearLimits[end]);
									}
									break;
								}
								case 20: {
									short trackId = glyphTableC[this.selectedTrack];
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
											stream = Animation.openStream(trackFile);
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
											speedTable = new int[segmentCount];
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
												speedTable[j] = (curve << 13) * 50 / 100;
												if (curve != 0) {
													int cap = Animation.maxLengthFor(Math.abs(speedTable[j]), 19301);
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
												int hit = Animation.lookupSlot(p);
												int hitSlot;
												if (hit > 0 && hit + 22 != p) {
													hitSlot = hit + 22;
												} else {
													hitSlot = -1;
												}
												if (hitSlot < 0) {
													int hit2 = Animation.lookupSlot(p);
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
														+ Animation.toTrackOffset((recs2[off + 2] + 1) << 12, base, half);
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
												int bound2 = Animation.toTrackOffset(px, lenT, lenT / 2);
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
												int bound3 = Animation.toTrackOffset(triggerPos << 12, se, se / 2);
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
									Animation.init(this);
									break;
								}
								case 22:
									spriteSlots = new Animation[4];
									break;
								case 24: {
									String path = null;
									Animation.releaseCache();
									short trackId = glyphTableC[this.selectedTrack];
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
									backgroundSprite = Animation.loadSprite(uspacPath, path);
									break;
								}
								case 25: {
									// span is rounded down to an even number, and each Animation
									// covers two columns: span 9 gives 8 columns in 4 slots. Each
									// slot is built from the first column of its pair, scaled for
									// row viewSize - col.
									int span = viewSize - mapXFromEnd(0, 221184) + 1;
									int evenSpan = span - (span & 1);
									screens = new Animation[evenSpan >> 1];
									byte[] pngBytes = Animation.loadBytes("/track00asphalt.png");
									for (int col = 0; col < evenSpan; col++) {
										// Each Animation gets its own copy of the PNG bytes.
										byte[] copy = new byte[pngBytes.length];
										System.arraycopy(pngBytes, 0, copy, 0, pngBytes.length);
										int scaled = 32768 * scaleValue(16384, computeAngleAt(viewSize - col, 0))
												/ 16384;
										int slot = col >> 1;
										if (screens[slot] == null) {
											screens[slot] = new Animation(copy, scaled, 4096);
										}
										// halfWidth is derived from column 0 only.
										if (col == 0) {
											halfWidth = screens[0].image.getWidth() << 12;
											halfWidth = Animation.fixedScale(halfWidth, scaled);
											halfWidth = Animation.fixedScale(halfWidth, viewSize << 12);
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
									defaultFont = Animation.loadSprite("/hudelements.uspac",
											"/hudelements.png,/hudelements2.png");
									ballSprite = Animation.loadSprite("/hud.uspac", "/hudsimple.png");
									int hudPad = scaleX(61);
									activeIndex = screenHeight - hudPad;
									hudTop = activeIndex;
									dirty = true;
									lastFirstHudValue = -1;
									lastSecondHudValue = -1;
									lastThirdHudValue = -1;
									// cameraPos is scratch space. The frame 3 rectangle read here
									// feeds gap2, gap3 and iconY, so it must be used before frames
									// 0 to 2 overwrite it below. Entry 2 enters the width sums and
									// entry 3 the vertical centring.
									ballSprite.getFrameRect(3, this.cameraPos);
									hudHeight = screenHeight - activeIndex;
									fontHeight = this.textFont.getHeight();
									Animation hudFont = this.textFont;
									char[] label1 = null;
									// Text ids carry the page in the high 16 bits and the entry in
									// the low 16, so id 136 is page 0, entry 136 - pageStarts[0].
									// An entry outside the page leaves the label null. Page 0 must
									// already be loaded by command 0.
									if (136 >= 0) {
										int page = 136 >>> 16;
										int offset = (0x88 & 0xffff) - Animation.pageStarts[page];
										char[][] pages1 = Animation.textPages[page];
										if (offset >= 0 && offset < pages1.length) {
											label1 = pages1[offset];
										}
									}
									firstLabelWidth = hudFont.stringWidth(label1);
									// Called with a null target only to measure the timestamp
									// width.
									timestampWidth = drawTimestamp(null, 0, 0, 0, 0, false, this.textFont);
									char[] label2 = null;
									Animation hudFont2 = this.textFont;
									if (137 >= 0) {
										int page = 137 >>> 16;
										int offset = (0x89 & 0xffff) - Animation.pageStarts[page];
										char[][] pages2 = Animation.textPages[page];
										if (offset >= 0 && offset < pages2.length) {
											label2 = pages2[offset];
										}
									}
									label137Width = hudFont2.stringWidth(label2);
									Animation hudFont3 = this.textFont;
									char[] label3 = null;
									if (138 >= 0) {
										int page = 138 >>> 16;
										int offset = (0x8a & 0xffff) - Animation.pageStarts[page];
										char[][] pages3 = Animation.textPages[page];
										if (offset >= 0 && offset < pages3.length) {
											label3 = pages3[offset];
										}
									}
									label138Width = hudFont3.stringWidth(label3);
									Animation hudFont4 = this.textFont;
									char[] label4 = null;
									if (135 >= 0) {
										int page = 135 >>> 16;
										int offset = (0x87 & 0xffff) - Animation.pageStarts[page];
										char[][] pages4 = Animation.textPages[page];
										if (offset >= 0 && offset < pages4.length) {
											label4 = pages4[offset];
										}
									}
									label135Width = hudFont4.stringWidth(label4);
									Animation hudFont5 = this.textFont;
									char[] label5 = null;
									if (139 >= 0) {
										int page = 139 >>> 16;
										int offset = (0x8b & 0xffff) - Animation.pageStarts[page];
										char[][] pages5 = Animation.textPages[page];
										if (offset >= 0 && offset < pages5.length) {
											label5 = pages5[offset];
										}
									}
									label139Width = hudFont5.stringWidth(label5);
									timerWidth = timestampWidth;
									int spaceW = this.textFont.stringWidth(" ".toCharArray());
									int gap;
									if (gameMode == 1) {
										// The three top items share the leftover width in four
										// equal gaps. A width of 240 with items of 40, 60 and 40
										// gives gaps of 25.
										gap = (screenWidth - (firstLabelWidth + timestampWidth + label137Width)) / 4;
									} else {
										gap = (screenWidth - (firstLabelWidth + timerWidth + timestampWidth)) / 4;
									}
									// The bottom rows use three gaps. The first row holds two
									// labels, a space and the icon width; the second holds one
									// label and the icon.
									int gap2 = (screenWidth - (label138Width + label135Width + spaceW + this.cameraPos[2])) / 3;
									int gap3 = (screenWidth - (label139Width + this.cameraPos[2])) / 3;
									int topY = (hudHeight - fontHeight) / 2;
									startX = gap;
									startY = checkpoint / 2;
									secondX = startX + firstLabelWidth + gap;
									secondY = startY;
									if (gameMode == 2) {
										thirdX = startX + firstLabelWidth + gap;
										thirdY = startY;
									}
									if (gameMode != 1) {
										fourthX = thirdX + timerWidth + gap;
									} else {
										fourthX = secondX + label137Width + gap;
									}
									fourthY = startY;
									bottomFirstX = gap2;
									bottomFirstY = hudTop + topY;
									bottomSecondX = bottomFirstX + label135Width + spaceW;
									bottomSecondY = bottomFirstY;
									bottomThirdX = gap3;
									bottomThirdY = hudTop + (hudHeight - fontHeight) / 2;
									iconX = bottomSecondX + label138Width + gap2;
									iconY = hudTop + (hudHeight - this.cameraPos[3]) / 2;
									ballSprite.getFrameRect(0, this.cameraPos);
									int[] pos0 = this.cameraPos;
									icon0X = pos0[0] + pos0[2] + iconX;
									icon0Y = this.cameraPos[1] + iconY;
									ballSprite.getFrameRect(1, this.cameraPos);
									int[] pos1 = this.cameraPos;
									icon1X = pos1[0] + pos1[2] + iconX;
									icon1Y = this.cameraPos[1] + iconY;
									ballSprite.getFrameRect(2, this.cameraPos);
									int[] pos2 = this.cameraPos;
									icon2X = pos2[0] + pos2[2] + iconX;
									icon2Y = this.cameraPos[1] + iconY;
									break;
								}
								case 35:
									resetState2();
									storedCount = 0;
									storedLimit = 1000;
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
										playerName = dataStream.readUTF().toCharArray();
										savedRider = dataStream.readInt();
										storedSetting = dataStream.readInt();
										short[] buffer = new short[18];
										for (int idx = 0; idx < 18; idx++) {
											buffer[idx] = dataStream.readShort();
										}
										buffer18 = buffer;
										storedCount = dataStream.readInt();
										storedLimit = dataStream.readInt();
										savedCounter = dataStream.readInt();
										savedBest = dataStream.readInt();
										savedRecordValue = dataStream.readInt();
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
										laneRecords = new int[4][];
										for (int idx = 0; idx < 4; idx++) {
											int lane = 0;
											laneRecords[idx] = new int[4];
											for (; lane < 4; lane++) {
												laneRecords[idx][lane] = dataStream.readInt();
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
							this.scoresLoaded = true;
							for (int idx = 0; idx < 4; idx++) {
								if (bestScores[idx] == 0) {
									bestScores[idx] = 10 * getFrameParam(glyphTableC[idx], 2);
								}
							}
							if (laneRecords == null) {
								laneRecords = new int[4][];
								for (int idx = 0; idx < 4; idx++) {
									int first = 1;
									laneRecords[idx] = new int[4];
									// The default lane record is 10 times frame parameter 2, then
									// 10 times SOUND_TABLE_B at id*6+3 to id*6+5. Track id 2 reads
									// entries 15, 16 and 17.
									laneRecords[idx][0] = 10 * getFrameParam(glyphTableC[idx], 2);
									for (; first < 4; first++) {
										int[] row = laneRecords[idx];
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
										Animation.languageIndex = dataStream.readInt();
										settingFlag = dataStream.readBoolean();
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
							this.settingsLoaded = true;
							break;
						}
						case 33: {
							char[] text0 = null;
							// Every id here is below 65536, so every string comes from page 0. Id
							// 45 fills text45, backText and text45b.
							if (45 >= 0) {
								int page = 45 >>> 16;
								int offset = (0x2d & 0xffff) - Animation.pageStarts[page];
								char[][] pages0 = Animation.textPages[page];
								if (offset >= 0 && offset < pages0.length) {
									text0 = pages0[offset];
								}
							}
							text45 = text0;
							char[] text1 = null;
							if (49 >= 0) {
								int page = 49 >>> 16;
								int offset = (0x31 & 0xffff) - Animation.pageStarts[page];
								char[][] pages1 = Animation.textPages[page];
								if (offset >= 0 && offset < pages1.length) {
									text1 = pages1[offset];
								}
							}
							text49 = text1;
							char[] text2 = null;
							if (45 >= 0) {
								int page = 45 >>> 16;
								int offset = (0x2d & 0xffff) - Animation.pageStarts[page];
								char[][] pages2 = Animation.textPages[page];
								if (offset >= 0 && offset < pages2.length) {
									text2 = pages2[offset];
								}
							}
							backText = text2;
							char[] text3 = null;
							if (45 >= 0) {
								int page = 45 >>> 16;
								int offset = (0x2d & 0xffff) - Animation.pageStarts[page];
								char[][] pages3 = Animation.textPages[page];
								if (offset >= 0 && offset < pages3.length) {
									text3 = pages3[offset];
								}
							}
							char[] text4 = null;
							text45b = text3;
							if (46 >= 0) {
								int page = 46 >>> 16;
								int offset = (0x2e & 0xffff) - Animation.pageStarts[page];
								char[][] pages4 = Animation.textPages[page];
								if (offset >= 0 && offset < pages4.length) {
									text4 = pages4[offset];
								}
							}
							char[] text5 = null;
							text46 = text4;
							if (46 >= 0) {
								int page = 46 >>> 16;
								int offset = (0x2e & 0xffff) - Animation.pageStarts[page];
								char[][] pages5 = Animation.textPages[page];
								if (offset >= 0 && offset < pages5.length) {
									text5 = pages5[offset];
								}
							}
							text46b = text5;
							char[] text6 = null;
							if (50 >= 0) {
								int page = 50 >>> 16;
								int offset = (0x32 & 0xffff) - Animation.pageStarts[page];
								char[][] pages6 = Animation.textPages[page];
								if (offset >= 0 && offset < pages6.length) {
									text6 = pages6[offset];
								}
							}
							char[] text7 = null;
							text50 = text6;
							if (52 >= 0) {
								int page = 52 >>> 16;
								int offset = (0x34 & 0xffff) - Animation.pageStarts[page];
								char[][] pages7 = Animation.textPages[page];
								if (offset >= 0 && offset < pages7.length) {
									text7 = pages7[offset];
								}
							}
							text52 = text7;
							char[] text8 = null;
							if (53 >= 0) {
								int page = 53 >>> 16;
								int offset = (0x35 & 0xffff) - Animation.pageStarts[page];
								char[][] pages8 = Animation.textPages[page];
								if (offset >= 0 && offset < pages8.length) {
									text8 = pages8[offset];
								}
							}
							text53 = text8;
							char[] text9 = null;
							if (47 >= 0) {
								int page = 47 >>> 16;
								int offset = (0x2f & 0xffff) - Animation.pageStarts[page];
								char[][] pages9 = Animation.textPages[page];
								if (offset >= 0 && offset < pages9.length) {
									text9 = pages9[offset];
								}
							}
							text47 = text9;
							char[] text10 = null;
							if (48 >= 0) {
								int page = 48 >>> 16;
								int offset = (0x30 & 0xffff) - Animation.pageStarts[page];
								char[][] pages10 = Animation.textPages[page];
								if (offset >= 0 && offset < pages10.length) {
									text10 = pages10[offset];
								}
							}
							text48 = text10;
							break;
						}
						case 34:
							// Registers fonts 72 and 41; command 1 builds Animations from these
							// same ids.
							Animation.loadFont(new int[] { 72 }, "/font_enfritdees.font", "/font_enfritdees.png");
							Animation.loadFont(new int[] { 41 }, "/fontspeed_enfritdees.font", "/fontspeed_enfritdees.png");
							activeEntry = new Animation(72, false);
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
					introImage = Animation.loadImage("/iplay.png");
					replaceValue(1);
					return;
				case 1:
				case 2:
				case 7:
					// States 1, 2 and 7 wait for computeRatio to reach -4096, then drop the intro
					// image. Mode 2 also opens screen 21.
					if (computeRatio() == -4096) {
						introImage = null;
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
					int aiState = this.menuState;
					Animation screen = this.currentScreen;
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
								int riderCur = this.selectedRider;
								// One input steps back and the other steps forward through riders
								// 0..17, wrapping at both ends. autoSave mirrors the choice into
								// savedRider. The two directions set checksum and countdownTicks
								// to opposite values, 3 and 0.
								if (!hasAnySlotIn(131088)) {
									if (hasAnySlotIn(262208)) {
										if (++riderCur == 18) {
											riderCur = 0;
										}
										this.selectedRider = riderCur;
										if (autoSave) {
											savedRider = riderCur;
										}
										showScreen(screen.getFrames()[0]);
										checksum = 0;
										countdownTicks = 3;
										return;
									}
									break;
								}
								if (--riderCur < 0) {
									riderCur = 17;
								}
								this.selectedRider = riderCur;
								if (autoSave) {
									savedRider = riderCur;
								}
								showScreen(screen.getFrames()[0]);
								checksum = 3;
								countdownTicks = 0;
								return;
							}
							// Only state 20 reaches track selection; states 18, 23, 24 and 25 only
							// run the counters.
							if (aiState != 20 && aiState != 21) {
								break;
							}
							int trackCur = this.selectedTrack;
							if (!hasAnySlotIn(131088)) {
								if (hasAnySlotIn(262208)) {
									// Tracks wrap within 0..3.
									if (++trackCur >= 4) {
										trackCur = 0;
									}
									this.selectedTrack = trackCur;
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
							this.selectedTrack = trackCur;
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
								handleBack();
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
									setGameState(5);
									stateTimer = -1;
								} else {
									stateTimer = 0;
								}
							}
							updatePhysics(raceTime);
							update(delta);
							return;
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							if (isCellCovered(22)) {
								handleBack();
							}
							// Stages 3 to 8 each advance to the next stage when phaseTimer
							// expires.
							phaseTimer -= delta;
							if (phaseTimer <= 0) {
								setGameState(stageCur + 1);
							}
							updatePhysics(raceTime);
							updateRacers();
							update(delta);
							return;
						case 9:
							// At ring index 0, a positive lapMarker is reset to -2.
							if (ringIndex == 0 && lapMarker > 0) {
								lapMarker = -2;
								flashTimer = 0;
							}
							raceTime += delta;
							timeLeft -= delta;
							delayTicks -= delta;
							// Only mode 2 runs against the clock; timeLeft stops at 0.
							if (gameMode == 2 && timeLeft <= 0) {
								timeLeft = 0;
								timeUp = true;
							}
							phaseTimer -= delta;
							if (pendingAdvance != -1 && phaseTimer <= 0) {
								pendingAdvance = -1;
								advanceStage();
							}
							updatePhysics(raceTime);
							updateRacers();
							Animation.updateRace(this);
							// Every eighth frame, ranks are reordered so that a larger
							// slotPositions[i][1] gets a smaller rank, with 0 as the leader. A
							// change of leader raises flags 4 and 8.
							if ((frameCounter & 7) == 0) {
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
							if (comboStep > 0 && completedSteps == comboStep) {
								if (carRank[0] != 0) {
									raceResult = 3;
								} else {
									raceResult = 2;
								}
								setGameState(10);
								setState(6);
							}
							messageTimer -= delta;
							if (messageTimer <= 0) {
								messageLines = null;
							}
							timeDelta = getSlotIndex() - lapStartTime;
							// A lap counts when ringIndex moves beyond lapMarker + 1. Its time is
							// shown capped at 409600 and flashes for 1000 ms.
							if (ringIndex > lapMarker + 1 && pendingLap >= 0) {
								this.shownLap = pendingLap;
								this.lapDelta = timeDelta;
								int capped;
								if (409600 >= this.lapDelta) {
									capped = this.lapDelta;
								} else {
									capped = 409600;
								}
								targetTime = capped;
								lapMarker = ringIndex;
								flashTimer = 1000;
								flashOn = true;
							}
							// flashOn flips every tick while the flash runs.
							if ((lapMarker != ringIndex || timeDelta < 0) && flashTimer > 0) {
								flashTimer -= delta;
								boolean flag;
								if (!flashOn) {
									flag = true;
								} else {
									flag = false;
								}
								flashOn = flag;
							}
							decaySoundBudget(delta);
							if (isCellCovered(22)) {
								handleBack();
							}
							// While stateTimer is non-negative, it counts down and ends the tick
							// here.
							if (stateTimer >= 0) {
								stateTimer -= delta;
								return;
							}
							break;
						case 10:
							if (isCellCovered(22)) {
								handleBack();
							}
							updatePhysics(raceTime);
							updateRacers();
							update(delta);
							decaySoundBudget(delta);
							// A nonzero hintFlag blocks skipping until the input has been released
							// once.
							if (!hasAnySlotIn(16416)) {
								hintFlag = 0;
							}
							messageTimer -= delta;
							// The result screen advances when messageTimer expires, or earlier on
							// input once less than 4000 ms remain and hintFlag is 0.
							if (messageTimer > 0 && (hintFlag != 0 || !hasAnySlotIn(16416) || messageTimer >= 4000)) {
								break;
							}
							advanceRound();
							resetFlags();
							hintFlag = 0;
							return;
						case 12:
							if (isCellCovered(22)) {
								handleBack();
							}
							updatePhysics(raceTime);
							updateRacers();
							update(delta);
							messageTimer -= delta;
							if (messageTimer <= 0) {
								updatePhase();
								advanceRound();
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
						if (hasActiveSlot(16416)) {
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
}

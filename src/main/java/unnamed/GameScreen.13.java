package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

	volatile int pending;

	public static final short[] SOUND_TABLE_A;
	private static int[] colorTable;
	private static int[] clipLoops;
	private static boolean[] disabledFlags;
	public static int rankTotal;
	public static short[] trackNameIds;
	public static Animation[] spriteList;
	public static int[] bestTimes;
	static int viewSize;

	protected boolean dirty;
	protected short[] laps;
	protected char[] textBuffer;
	protected boolean showPrompt;
	protected int[] frameRect;
	protected int[] menuRect;
	protected int[] bandColors;
	protected int topBarHeight;

	private int status;
	private int[] values;
	private char[][] debugLines;
	private int selection;
	private Animation[] roadSprites;
	private int horizonY;
	private short[] roadBands;
	private short[] roadCenters;
	private byte[] sliceRows;
	private byte[] sliceTypes;
	private int scrollValue;
	private int backgroundOffset;
	private int roadLength;
	private short[] cellCodes;
	private int[] eventQueue;
	private int[] segmentLengths;
	private int eventCount;
	private Animation countdownSprite;
	private int bottomY;
	private int timeX;
	private int timeY;
	private int lapWidth;
	private int lapX;
	private int lapY;
	private int rankWidth;
	private int rankX;
	private int rankY;
	private int timeLeftWidth;
	private int timeLeftX;
	private int timeLeftY;
	private int bestTimeWidth;
	private int bestTimeX;
	private int bestTimeY;
	private int rankLabelX;
	private int rankLabelY;
	private int speedAreaX;
	private int speedAreaY;
	private int hundredsX;
	private int hundredsY;
	private int tensX;
	private int tensY;
	private int unitsX;
	private Animation speedPanel;
	private Animation menuFont;
	private int textAreaHeight;
	private Animation speedDigits;
	private char[][] messageLines;
	private Animation hudFont;
	private Animation textFont;
	private Animation loadingFont;
	private Animation listSprite;
	private int slideTime;
	private Image splashImage;
	private int slideId;
	private int bannerCount;
	private boolean bannerVisible;
	private int lightProgress;
	private int slideDuration;
	private char[] leftArrow;
	private char[] rightArrow;
	private char[] upArrow;
	private char[] downArrow;
	private int modeLabelX;
	private int modeLabelY;
	private int unitsY;
	private int shownTimeLeft;
	private int redrawTick;
	private int shownRank;
	private int raceTime;
	private int timeWidth;
	private int timeLeft;
	private int shownLap;
	private int lightState;
	private int slideFrame;

	public int ticks;
	public Animation debugFont;
	public int screenWidth;
	public int screenHeight;
	public int rank;
	public int lapTime;
	public int shownLapTime;
	public int timeOffset;
	public int[] speeds;
	public boolean metricUnits;
	public int roadBottom;
	public char[] leftSoftLabel;
	public char[] rightSoftLabel;
	public Animation[] objectSprites;
	public Animation activeScreen;
	public int screenId;

	int lapCount;
	int stateFlags;
	Image screenImage;
	boolean showCaption;
	Object lock;
	int activeSlideId;
	Animation horizonSprite;
	Animation[] layerSprites;
	int promptY;
	int gameMode;
	int phase;
	int trackIndex;
	int highlightedRow;
	int raceType;
	int arrowMode;

	/**
	 * Synchronized, so painting never runs alongside other synchronized methods of this screen.
	 */
	public final synchronized void paint(Graphics graphics) {
		int screenState = getState();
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
				graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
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
			int progress = loadProgress();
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
						int index = (0x22 & 0xffff) - Animation.pageOffsets[page];
						char[][] table = Animation.pages[page];
						if (index >= 0 && index < table.length) {
							label = table[index];
						}
					}
					graphics.setColor(0);
					loadingFont.drawChars(graphics, label, screenWidth / 2, barY - spacing(2), 33);
				}
				break;
			}
			if (showPrompt) {
				char[] prompt = null;
				if (13 >= 0) {
					int page = 13 >>> 16;
					int index = (0xd & 0xffff) - Animation.pageOffsets[page];
					char[][] table = Animation.pages[page];
					if (index >= 0 && index < table.length) {
						prompt = table[index];
					}
				}
				char[][] lines = wrapText(prompt, null, 0, 0, textFont, false);
				int textHeight = lines.length * (2 + textFont.getHeight());
				promptY = Math.min(promptY, screenHeight - textHeight);
				drawTextLines(graphics, textFont, lines, 0, promptY, screenWidth, 0, visibleRows(), true, false);
			}
			break;
		}
		case 3:
		case 4:
		case 9:
		case 10: {
			// menu screens
			Animation screen = this.activeScreen;
			int screenType = screen.getInfo()[1];
			int id = this.screenId;
			drawMenuBackground(graphics);
			switch (screenType) {
			case 1: {
				drawMenuFrame(graphics, this.menuRect);
				drawMenuItems(graphics, screen, this.menuRect);
				break;
			}
			case 2:
			case 9:
			case 15:
			case 16: {
				int lineHeight = textFont.getHeight() + 2;
				drawMenuBackground(graphics);
				int[] area = drawMenuFrame(graphics, this.menuRect);
				int textHeight = screen.getContent()[0].length * lineHeight;
				int arrowWidth = this.menuFont.stringWidth(upArrow);
				int arrowHeight = this.menuFont.getHeight();
				if (textHeight > this.textAreaHeight) {
					int topY = area[1];
					int arrowBottomY = area[1] + area[3] - arrowHeight;
					// With a null Graphics this call only measures the shown height, which is then
					// used to centre the text vertically.
					int shownHeight = drawTextLines(null, textFont, screen.getContent()[0], area[0], 0, area[2], scrollRow(), visibleRows(), true, false);
					int textY = topY + (area[3] - shownHeight) / 2;
					drawTextLines(graphics, textFont, screen.getContent()[0], area[0], textY, area[2], scrollRow(), visibleRows(), true, false);
					int arrowX = area[0] + (area[2] >> 1) - arrowWidth / 2;
					if (!isAtTop()) {
						this.menuFont.drawChars(graphics, upArrow, arrowX, topY, 20);
					}
					if (!isAtBottom() && textHeight > this.textAreaHeight) {
						this.menuFont.drawChars(graphics, downArrow, arrowX, arrowBottomY, 20);
					} else if (screen.getInfo()[1] == 9) {
						// On a screen of type 9 scrolled to the end, the left soft key label is
						// cleared.
						leftSoftLabel = null;
					}
				} else {
					int textY = area[1] + area[3] / 2 - textHeight / 2;
					drawTextLines(graphics, textFont, screen.getContent()[0], area[0], textY, area[2], 0, screen.getContent()[0].length, true, false);
					if (screen.getInfo()[1] == 9 || screen.getInfo()[1] == 2) {
						leftSoftLabel = null;
					}
				}
				drawMenuOverlay(graphics);
				break;
			}
			case 3:
			case 4:
			case 7:
			case 8:
			case 10:
			case 12:
			case 14: {
				this.menuRect = drawMenuFrame(graphics, this.menuRect);
				int left = this.menuRect[0];
				if (screen.getContent() != null) {
					int top = this.menuRect[1] + 2;
					if (screen.getInfo()[1] != 7 && screen.getInfo()[1] != 8 && screen.getInfo()[1] != 14) {
						drawMenuFrame(null, this.menuRect);
						drawMenuItems(graphics, screen, this.menuRect);
					} else {
						// measure first, then draw vertically centred
						drawPageText(graphics, left,
								top + (this.textAreaHeight - drawPageText(null, left, top, screenWidth - left, this.textAreaHeight, screen, this.menuFont, textFont)) / 2,
								screenWidth - left, this.textAreaHeight, screen, this.menuFont, textFont);
					}
				}
				drawMenuOverlay(graphics);
				break;
			}
			case 5:
				// A screen image is shown centred over a flat fill; without one, the menu
				// background is used.
				if (screenImage != null) {
					graphics.setColor(-13421773);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(screenImage, screenWidth / 2, screenHeight / 2, 3);
				} else {
					drawMenuBackground(graphics);
				}
				if (showCaption) {
					// The caption sits flush with the bottom of the screen, one menu font line per
					// text line.
					int captionY = screenHeight - this.menuFont.getHeight() * screen.getContent()[0].length;
					drawTextLines(graphics, this.menuFont, screen.getContent()[0], 0, captionY, screenWidth, 0, screen.getContent()[0].length, true, true);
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
				drawMenuFrame(graphics, this.menuRect);
				int[] rect = this.menuRect;
				int[] listInfo = new int[6];
				int margin = 2 * this.menuFont.getHeight();
				if (withMargin != 0) {
					listInfo[5] = margin;
				}
				int titleY = spacing(8);
				this.menuFont.drawChars(graphics, screen.getContent()[0][0], screenWidth / 2, titleY, 1);
				// The arrows beside the title move 1 pixel on alternate ticks. They are hidden
				// when arrowMode is -21555.
				if (arrowMode != -21555) {
					int titleWidth = this.menuFont.stringWidth(screen.getContent()[0][0]);
					int bounce;
					if (ticks % 2 >= 1) {
						bounce = 0;
					} else {
						bounce = 1;
					}
					this.menuFont.drawChars(graphics, leftArrow, screenWidth / 2 - titleWidth / 2 - 5 - bounce, titleY, 1);
					this.menuFont.drawChars(graphics, rightArrow, screenWidth / 2 + titleWidth / 2 + 5 + bounce, titleY, 1);
				}
				int listY = (titleY << 1) + this.menuFont.getHeight() + rect[1];
				drawList(graphics, rect[0], listY, rect[2], rect[1] + rect[3] - listY, screen, 1, -1, listInfo, this.menuFont, listSprite, true);
				if (screen.getPageCount() > 1) {
					this.menuFont.drawChars(graphics, rightArrow, listInfo[5] / 2, listInfo[2], 1);
				}
				break;
			}
			case 13: {
				// results table with five columns
				Animation font = this.menuFont;
				int titleY = spacing(5);
				this.menuFont.drawChars(graphics, screen.getTitles()[0], screenWidth / 2, titleY, 17);
				int subtitleY = titleY + this.menuFont.getHeight();
				int tableWidth = 0;
				char[] trackName = getText(59 + trackNameIds[trackIndex]);
				this.menuFont.drawChars(graphics, trackName, screenWidth / 2, subtitleY, 17);
				int tableTop = subtitleY + this.menuFont.getHeight();
				int fontHeight = this.menuFont.getHeight();
				int[] columnWidths = new int[5];
				int[] columnEdges = new int[10];
				for (int column = 0; column < 5; column++) {
					for (int row = 0; row < screen.getContent().length; row++) {
						char[][][] content = screen.getContent();
						int cellWidth = this.menuFont.stringWidth(content[row][column]) + 4;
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
				int footer = Math.max(softKeyHeight(), font.getHeight());
				int available = screenHeight - tableTop - footer;
				int rowCount = screen.getContent().length;
				int rowsShown = available / rowHeight;
				int tableY = tableTop + (available - rowsShown * rowHeight) / 2;
				int firstRow = scrollRow();
				int totalRows = screen.getContent().length;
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
					if (row == highlightedRow - 1) {
						highlighted = 1;
					} else {
						highlighted = 0;
					}
					char[][] cells = screen.getContent()[row];
					if (highlighted != 0) {
						graphics.setColor(11143938);
						graphics.fillRect(0, rowY, screenWidth, this.menuFont.getHeight());
					}
					for (int column = 0; column < 5; column++) {
						if (column % 2 != 0) {
							this.menuFont.drawChars(graphics, cells[column], 0 + columnEdges[column << 1], rowY, 20);
						} else {
							this.menuFont.drawChars(graphics, cells[column], 0 + columnEdges[(column << 1) + 1], rowY, 24);
						}
					}
					row++;
					graphics.setColor(9737364);
					graphics.fillRect(0, rowY + this.menuFont.getHeight(), screenWidth, 1);
					rowY += rowHeight;
				}
				int arrowX = screenWidth / 2;
				int arrowY = rowY + 2;
				if (lastRow != rowCount) {
					this.menuFont.drawChars(graphics, downArrow, arrowX, arrowY, 20);
				} else {
					// Stores the clamped start back, so the scroll position cannot run past the
					// end.
					setScrollRow(firstRow);
				}
				if (!isAtTop()) {
					this.menuFont.drawChars(graphics, upArrow, arrowX, arrowY, 24);
				}
				drawMenuOverlay(graphics);
				break;
			}
			case 17: {
				drawMenuFrame(graphics, this.menuRect);
				drawMenuItems(graphics, screen, this.menuRect);
				break;
			}
			default:
				break;
			}
			break;
		}
		case 5:
			switch (phase) {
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
				int bandY = this.horizonY - topBarHeight - 15;
				graphics.setColor(bandColors[3]);
				graphics.fillRect(0, bandY, viewWidth, this.horizonY);
				graphics.setColor(bandColors[2]);
				int band2Y = bandY - 15;
				graphics.fillRect(0, band2Y, viewWidth, 15);
				int band1Y = band2Y;
				graphics.setColor(bandColors[1]);
				graphics.fillRect(0, band1Y - 15, viewWidth, 15);
				graphics.setColor(bandColors[0]);
				graphics.fillRect(0, 0, viewWidth, band1Y - 15);
				horizonSprite.getFrameBounds(0, frameRect);
				// backgroundOffset is 12-bit fixed point; the shift gives whole pixels.
				int tileX = backgroundOffset >> 12;
				int horizon = this.horizonY;
				int tileWidth = frameRect[2];
				if (tileWidth > 0 && tileWidth > 0) {
					// Steps left until the first tile starts at or before x = 0, so the tiles
					// cover the screen from the left edge. The tileWidth > 0 check keeps both
					// loops from running forever.
					for (; tileX > 0; tileX -= tileWidth) {}
					for (; tileX < screenWidth; tileX += tileWidth) {
						if (tileX + tileWidth > 0) {
							horizonSprite.drawFrame(graphics, 0, -1, tileX, horizon);
						}
					}
				}
				// The ground colour fills the lines between the end of the road data and the
				// horizon, using the colour of the last even road row.
				int roadTop = Math.min(this.horizonY, roadOffsetY() + viewSize - this.roadLength);
				int lastLine = this.roadLength - 1;
				int groundColor = roadColor(true, lastLine - (lastLine & 1), 0);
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
				int offsetX = roadOffsetX();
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
					int leftColor = roadColor(true, end - (end & 1), shade);
					// The left colour fills up to the wider of the two x values and the right
					// colour starts at the narrower one. Since the right side is drawn last, it
					// wins where the two overlap.
					int right = Math.max(startX, endX);
					graphics.setColor(leftColor);
					graphics.fillRect(0, roadBottom - end, right, end - start);
					int rightColor = roadColor(false, end - (end & 1), shade);
					int left = Math.min(startX, endX);
					graphics.setColor(rightColor);
					graphics.fillRect(left, roadBottom - end, screenWidth - left, end - start);
					if (last != 0) {
						break;
					}
					start = end;
				}
				// road texture slices, two pixels high
				int sliceBaseY = roadOffsetY() + viewSize - 2;
				int sliceOffsetX = roadOffsetX();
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
						if (spriteIndex > roadSprites.length - 1) {
							spriteIndex = roadSprites.length - 1;
						}
						int sourceY = sliceRow << 1;
						Animation slice = roadSprites[spriteIndex];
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
				int objectOffsetX = roadOffsetX();
				int objectOffsetY = roadOffsetY();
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
								objectSprites[0].drawSprite(graphics, x, y, 0);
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
								objectSprites[type - 3].drawSprite(graphics, x, y, frame);
								break;
							default:
								if (type >= 22 && type < 99 && spriteList[type] != null) {
									int alpha;
									if (type != -1) {
										alpha = 0;
									} else {
										alpha = 255;
									}
									spriteList[type].drawComposite(graphics, x, y, frame, layerSprites, eventQueue[entry + 4], alpha);
									if (type == Integer.MAX_VALUE) {
										spriteList[type].drawComposite(graphics, x, y, frame, layerSprites, eventQueue[entry + 4], alpha);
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
				if (shownLapTime != lapTime) {
					shownLapTime = lapTime;
					dirty = true;
				}
				// When nothing changed, only every second frame redraws the clock, lap, rank and
				// speed. redrawTick alternates 0 and 1. A dirty frame always redraws and first
				// repaints the bars, labels and soft keys.
				if (!dirty && redrawTick < 1) {
					redrawTick++;
				} else {
					redrawTick = 0;
					if (dirty) {
						graphics.setColor(4938103);
						graphics.fillRect(0, bottomY, screenWidth, screenHeight - bottomY);
						graphics.setColor(bandColors[0]);
						graphics.fillRect(0, 0, screenWidth, topBarHeight);
						Animation font = this.hudFont;
						int modeText = stringId(gameMode, 6);
						char[] modeLabel = null;
						if (modeText >= 0) {
							int page = modeText >>> 16;
							int index = (modeText & 0xffff) - Animation.pageOffsets[page];
							char[][] table = Animation.pages[page];
							if (index >= 0 && index < table.length) {
								modeLabel = table[index];
							}
						}
						font.drawChars(graphics, modeLabel, modeLabelX, modeLabelY, 6);
						if (raceType == 2) {
							graphics.setColor(bandColors[0]);
							graphics.fillRect(bestTimeX, 0, bestTimeWidth, topBarHeight);
							int best = bestTimes[0];
							// The current lap time replaces the stored best only when it is
							// positive and lower.
							if (lapTime > 0 && lapTime < best) {
								best = lapTime;
							}
							drawTime(graphics, best, bestTimeX, bestTimeY, 6, this.hudFont);
						}
						drawSoftKeys(graphics, leftSoftLabel, this.rightSoftLabel);
					}
					graphics.setColor(bandColors[0]);
					graphics.fillRect(timeX, 0, timeWidth, topBarHeight);
					int time;
					if (raceType == 2) {
						time = this.raceTime;
					} else {
						time = this.raceTime - timeOffset;
					}
					drawTime(graphics, time, timeX, timeY, 6, this.hudFont);
					if (phase >= 9 && raceType == 1 && (laps[0] != shownLap || dirty)) {
						shownLap = laps[0];
						// laps[0] counts from 0, so 0 laps with lapCount 3 shows "1/3".
						String lapText = new StringBuffer().append(shownLap + 1).append("/").append(lapCount).toString();
						graphics.setColor(bandColors[0]);
						graphics.fillRect(lapX, 0, lapWidth, topBarHeight);
						this.hudFont.drawString(graphics, lapText, lapX, lapY, 6);
					}
					if (phase >= 9 && this.lightState == -1) {
						if (raceType == 1 && (rank != this.shownRank || dirty)) {
							char[] rankLabel = null;
							if (135 >= 0) {
								int page = 135 >>> 16;
								int index = (0x87 & 0xffff) - Animation.pageOffsets[page];
								char[][] table = Animation.pages[page];
								if (index >= 0 && index < table.length) {
									rankLabel = table[index];
								}
							}
							this.hudFont.drawChars(graphics, rankLabel, rankLabelX, rankLabelY, 20);
							this.shownRank = rank;
							// A negative rank shows as 1. The shown place is capped so that it
							// never exceeds rankTotal.
							if (this.shownRank < 0) {
								this.shownRank = 0;
							}
							StringBuffer buffer = new StringBuffer().append(" ");
							int shown;
							if (this.shownRank + 1 > rankTotal) {
								shown = this.shownRank;
							} else {
								shown = this.shownRank + 1;
							}
							String rankText = buffer.append(shown).append("/").append(rankTotal).toString();
							graphics.setColor(4938103);
							graphics.fillRect(rankX, rankY, rankWidth + 1, this.hudFont.getHeight());
							this.hudFont.drawString(graphics, rankText, rankX, rankY, 20);
						}
						if (raceType == 2 && (timeLeft != shownTimeLeft || dirty)) {
							shownTimeLeft = timeLeft;
							if (timeLeft >= 60000) {
								// a minute or more left: show whole minutes
								StringBuffer buffer = new StringBuffer()
										.append(Integer.toString((timeLeft - 1) / 60000 + 1)).append(" ");
								char[] unit = null;
								if (134 >= 0) {
									int page = 134 >>> 16;
									int index = (0x86 & 0xffff) - Animation.pageOffsets[page];
									char[][] table = Animation.pages[page];
									if (index >= 0 && index < table.length) {
										unit = table[index];
									}
								}
								char[] minutesText = buffer.append(new String(unit)).toString().toCharArray();
								graphics.setColor(4938103);
								graphics.fillRect(timeLeftX, timeLeftY, timeLeftWidth + 1, this.hudFont.getHeight());
								this.hudFont.drawChars(graphics, minutesText, timeLeftX, timeLeftY, 20);
							} else {
								int halfHeight = this.hudFont.getHeight() / 2;
								graphics.setColor(4938103);
								graphics.fillRect(timeLeftX, timeLeftY, timeWidth + 1, this.hudFont.getHeight());
								drawTime(graphics, timeLeft, timeLeftX, timeLeftY + halfHeight, 6, this.hudFont);
							}
						}
					}
					// Raw speed divided by 910, with negative values shown as 0. Only the last
					// three digits fit. Tens and hundreds are drawn only when reached, so no
					// leading zeros appear.
					int speed = Math.max(speeds[0] / 910, 0);
					speedPanel.getFrameBounds(3, frameRect);
					graphics.setColor(4938103);
					graphics.fillRect(speedAreaX, speedAreaY, frameRect[2], frameRect[3]);
					if (!metricUnits) {
						// Kilometres to miles: 100 becomes 62.
						speed = speed * 1000 / 1609;
					}
					speedDigits.drawString(graphics, new StringBuffer().append("").append(speed % 10).toString(), unitsX, unitsY, 8);
					if (speed >= 10) {
						speedDigits.drawString(graphics, new StringBuffer().append("").append(speed / 10 % 10).toString(), tensX,
								tensY, 8);
					}
					if (speed >= 100) {
						speedDigits.drawString(graphics, new StringBuffer().append("").append(speed / 100 % 10).toString(),
								hundredsX, hundredsY, 8);
					}
					dirty = false;
				}
				// message box of up to three lines
				if (this.messageLines != null) {
					char[][] lines = this.messageLines;
					// The box is sized from the first line only, padded by 5 on each side and
					// raised 29 pixels above centre. At least one line is expected, and at most
					// three are drawn.
					int boxTextWidth = this.menuFont.stringWidth(lines[0]);
					int boxTextHeight = lines.length * this.menuFont.getHeight();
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
						this.menuFont.drawChars(graphics, lines[0], textX + boxTextWidth / 2, textY + boxTextHeight / lines.length, 33);
						this.menuFont.drawChars(graphics, lines[1], textX + boxTextWidth / 2, textY + (boxTextHeight << 1) / lines.length, 33);
					} else {
						this.menuFont.drawChars(graphics, lines[0], textX + boxTextWidth / 2, textY + boxTextHeight / lines.length, 33);
					}
					if (lines.length == 3) {
						this.menuFont.drawChars(graphics, lines[2], textX + boxTextWidth / 2, textY + boxTextHeight, 33);
					}
				}
				// sliding banner and start lights
				this.countdownSprite.getFrameBounds(0, frameRect);
				int slideWidth = frameRect[2];
				int slideX = (screenWidth - slideWidth) / 2;
				int slideY = screenHeight / 4;
				this.countdownSprite.getFrameBounds(9, frameRect);
				int lightHeight = frameRect[3];
				if (phase == 9 && bannerCount > 0) {
					int hiddenX = -slideX;
					int drawX;
					if (slideId == activeSlideId && slideTime < slideDuration) {
						int targetX;
						if (this.slideFrame % 2 == 0) {
							targetX = -slideWidth;
						} else {
							targetX = screenWidth;
						}
						// Over slideDuration the banner moves from its centred x towards the
						// target. Even frames leave to the left and odd frames leave to the right.
						drawX = slideX + (Animation.fixedDiv((targetX - slideX) * slideTime, slideDuration) >> 12);
					} else if (slideTime >= 0) {
						if (slideId != activeSlideId) {
							drawX = slideX;
						} else {
							drawX = hiddenX;
						}
					} else {
						drawX = slideX;
					}
					if (bannerVisible) {
						this.countdownSprite.drawFrame(graphics, this.slideFrame, -1, drawX, slideY);
					}
				}
				if (this.lightState == -1 && lightProgress < 0) {
					break;
				}
				int lightY = (screenHeight - lightHeight) / 2;
				if (phase != 9) {
					// Outside phase 9 the light slides from x = 5 to fully off the left edge as
					// lightProgress goes from 0 to 1000. With a frame width of 40 and a progress
					// of 500: 5 - 45 * 500 / 1000 = -17.
					int lightX = 5 - (5 - -this.countdownSprite.getFrameBounds(9, frameRect)[2]) * lightProgress / 1000;
					this.countdownSprite.drawFrame(graphics, 9, -1, lightX, lightY);
					Animation sprite = this.countdownSprite;
					int light;
					if (this.lightState >= 0) {
						light = this.lightState;
					} else {
						light = 0;
					}
					sprite.drawFrame(graphics, 9 + light, -1, lightX, lightY);
					break;
				}
				int hiddenLightX = -this.countdownSprite.getFrameBounds(9, frameRect)[2];
				// In phase 9 the move is reversed: the light slides in from -width at progress 0
				// to x = 5 at 1000.
				int lightX = hiddenLightX - (hiddenLightX - 5) * lightProgress / 1000;
				this.countdownSprite.drawFrame(graphics, 9, -1, lightX, lightY);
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
			int lineHeight = debugFont.getHeight() + 1;
			int line = 0;
			while (line < 3) {
				char[] text = debugLines[line];
				if (text != null) {
					int textWidth = debugFont.substringWidth(text, 0, text.length);
					graphics.setColor(16711935);
					graphics.fillRect(0, y, textWidth, lineHeight);
					graphics.setColor(0);
					debugFont.drawSubstring(graphics, text, 0, text.length, 0, y, 20);
				}
				line++;
				y += lineHeight;
			}
		}
	}
}

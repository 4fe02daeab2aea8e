package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	public int currentScreenId;
	int playerEntry;
	int infoIndex;
	int highlightRow;
	int gameMode;
	volatile int pending;
	private int mode;
	private static int selectedIndex = -1;
	private int accum;
	private long animTicks;
	private long frameTicks;
	private Sprite[] screens;
	public Sprite currentScreen;
	private Sprite font;
	private Sprite smallFont;
	private char[] rankKeyText;
	private char[] levelKeyText;
	private char[] levelKeyLabel;
	public boolean dataLoaded;
	public char[] titleText;
	public char[] subtitleText;
	private Sprite bgSprite;
	private static int[] colorTable;
	private int layoutState;
	int checksum;
	private static int sharedCounter;
	private int[] distances;
	int[] columnOffsets;
	private short[] cellCodes;
	private short[] buffer18;
	private int centerLine;
	private char[] backLabel;
	private char[] backText;
	public int pageCount;
	public int currentPage;
	/**
	 * 当前菜单的字符总高度
	 */
	private int contentHeight;
	public int screenWidth;
	public int screenHeight;
	public static short[] glyphTableC;
	public int cameraY;
	protected short[] carRank;
	protected int[] cameraPos;
	protected int[] areaRect;
	public int[] segmentLengths;
	private short[] baseValues;
	public static int[] bulletX;
	public static int currentScore;
	protected int size;

	/**
	 * Synchronized so the whole rebuild runs under this canvas's lock, like any other synchronized
	 * member.
	 */
	public final synchronized void showScreen(int screenId) {
		// 设置当前界面id
		currentScreenId = screenId;
		// The new screen's timing counts restart from zero.
		animTicks = 0L;
		frameTicks = 0L;
		checksum = -21555;
		Sprite nextScreen = null;
		int prevScreenId = peekValue();
		// 之前界面的样式id
		int prevType = currentScreen != null ? currentScreen.getAttributes()[1] : 0;
		switch (prevScreenId) {
			case 1:
			case 2:
			case 3:
			case 11:
				nextScreen = loadScreen(screenId);
				break;
			case 4:
			case 6:
				// If the screen id is not handled below, the current screen is kept as it is.
				nextScreen = currentScreen;
				switch (screenId) {
					case 28: {
						buildMenuSprite(screenId, 16, null, -1, 27, levelKeyText, levelKeyLabel, font);
						char[] text = null;
						// 从文本表取文本
						{
							int table = 36 >>> 16;
							// Text keys carry the table number in the high 16 bits and the entry,
							// before subtracting that table's offset, in the low 16 bits. For
							// example, 131266 gives table 2 and raw entry 194. If the entry is out
							// of range, the text stays null.
							int entry = (36 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								text = texts[entry];
							}
						}
						renderText(28, 0, text, null, -1, bgSprite);
						nextScreen = takeResult();
						break;
					}
					case 29: {
						char[] text = null;
						// Screen 29 is built with screen 28's layout and slot. Only the text drawn
						// into it differs.
						buildMenuSprite(28, 16, null, -1, 27, levelKeyText, levelKeyLabel, font);
						{
							int table = 131266 >>> 16;
							int entry = (131266 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								text = texts[entry];
							}
						}
						renderText(28, 0, text, null, -1, bgSprite);
						nextScreen = takeResult();
						break;
					}
					case 27: {
						char[] text = null;
						{
							int table = 37 >>> 16;
							int entry = (37 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								text = texts[entry];
							}
						}
						buildMenuSprite(screenId, 1, text, -2, -1, backText, backLabel, font);
						char[] line3 = null;
						{
							int table = 131264 >>> 16;
							int entry = (131264 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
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
								int entry = (131267 & 0xffff) - Sprite.tableOffsets[table];
								char[][] texts = Sprite.textTables[table];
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
								int entry = (131 & 0xffff) - Sprite.tableOffsets[table];
								char[][] texts = Sprite.textTables[table];
								if (entry >= 0 && entry < texts.length) {
									line10 = texts[entry];
								}
							}
							renderText(27, 10, line10, null, -1, font);
						}
						char[] line5 = null;
						{
							int table = 44 >>> 16;
							int entry = (44 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								line5 = texts[entry];
							}
						}
						char[][] flagArgs = new char[1][];
						int flagKey = hasFlag(1) ? 42 : 43;
						char[] flagText = null;
						{
							int table = flagKey >>> 16;
							int entry = (flagKey & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								flagText = texts[entry];
							}
						}
						flagArgs[0] = flagText;
						renderText(27, 5, line5, flagArgs, -1, font);
						char[] line7 = null;
						{
							int table = 29 >>> 16;
							int entry = (29 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								line7 = texts[entry];
							}
						}
						renderText(27, 7, line7, null, 30, font);
						char[] line8 = null;
						{
							int table = 16 >>> 16;
							int entry = (16 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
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
							int entry = (65687 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								header = texts[entry];
							}
						}
						buildMenuSprite(37, 17, header, 4, -2, null, backLabel,
								smallFont);
						renderText(37, 0, getInfoText(infoIndex), null, -1, bgSprite);
						args[0] = Integer.toString(4).toCharArray();
						args[1] = Integer.toString(4).toCharArray();
						char[] line1 = null;
						{
							int table = 65716 >>> 16;
							int entry = (65716 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								line1 = texts[entry];
							}
						}
						renderText(37, 1, line1, args, -1, bgSprite);
						char[] line2 = null;
						{
							int table = 65718 >>> 16;
							int entry = (65718 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								line2 = texts[entry];
							}
						}
						char[] line3 = null;
						renderText(37, 2, line2, args, -1, bgSprite);
						// args[1] still holds "4" from above, and only the first argument changes
						// for this line. The direction index is shown one-based.
						args[0] = Integer.toString(findDirectionIndex() + 1)
								.toCharArray();
						{
							int table = 65719 >>> 16;
							int entry = (65719 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								line3 = texts[entry];
							}
						}
						renderText(37, 3, line3, args, -1, bgSprite);
						nextScreen = takeResult();
						nextScreen.setSelectedIndex(0);
						nextScreen.setItemState(0, 1);
						break;
					}
					case 33: {
						int serial;
						char[] bonusTable = null;
						{
							int table = 65720 >>> 16;
							int entry = (65720 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								bonusTable = texts[entry];
							}
						}
						buildMenuSprite(screenId, 13, bonusTable, -2, -1,
								rankKeyText, null, smallFont);
						for (int slot = 0; slot < 10; slot++) {
							// When no neighbour slot is found, addEvent supplies the serial for
							// this slot.
							if ((serial = findNeighborSlot(slot, false, false)) == -1) {
								serial = addEvent(slot);
							}
							int idx;
							// The player's own slot takes its entry from playerEntry rather than
							// bulletX.
							if (slot == carRank[0]) {
								idx = playerEntry;
							} else {
								idx = bulletX[serial];
							}
							renderText(screenId, slot,
									formatRow(slot + 1, getHintText(idx),
											getEntryField(idx, 3),
											getLabelText(idx), baseValues[slot]), null,
									-1, bgSprite);
						}
						// highlightRow is one-based, matching the rank numbers shown in each row.
						highlightRow = carRank[0] + 1;
						nextScreen = takeResult();
						break;
					}
					case 34: {
						char[] bonusTable = null;
						{
							int table = 133 >>> 16;
							int entry = (133 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								bonusTable = texts[entry];
							}
						}
						buildMenuSprite(screenId, 13, bonusTable, -2, -1,
								rankKeyText, null, smallFont);
						int[] indices = sortIndicesByValue(true);
						// Exactly 18 rows are drawn, so the sorted index array must hold at least
						// 18 entries.
						for (int k = 0; k < 18; k++) {
							int idx = indices[k];
							renderText(
									screenId,
									k,
									formatRow(k + 1, getHintText(idx),
											getEntryField(idx, 3),
											getLabelText(idx), buffer18[idx]), null,
									-1, bgSprite);
						}
						highlightRow = findDirectionIndex() + 1;
						nextScreen = takeResult();
						break;
					}
					case 35: {
						char[] bonusTable = null;
						int i;
						{
							int table = 131268 >>> 16;
							int entry = (131268 & 0xffff) - Sprite.tableOffsets[table];
							char[][] texts = Sprite.textTables[table];
							if (entry >= 0 && entry < texts.length) {
								bonusTable = texts[entry];
							}
						}
						buildMenuSprite(screenId, 13, bonusTable, -2, -1,
								rankKeyText, null, smallFont);
						for (i = 0; i < 10; i++) {
							int serial = findNeighborSlot(i, false, false);
							int idx;
							if (i == carRank[0]) {
								idx = playerEntry;
							} else {
								idx = bulletX[serial];
							}
							renderText(screenId, i, formatRow(i + 1, getHintText(idx),
									getEntryField(idx, 3), getLabelText(idx),
									baseValues[i]), null, -1, bgSprite);
						}
						highlightRow = carRank[0] + 1;
						nextScreen = takeResult();
						break;
					}
					default:
						break;
				}
				if (screenId != 9) {
					titleText = nextScreen.getTitleText();
					subtitleText = nextScreen.getSubtitleText();
				}
				break;
			case 9: {
				char[] text = null;
				{
					int table = 37 >>> 16;
					int entry = (37 & 0xffff) - Sprite.tableOffsets[table];
					char[][] texts = Sprite.textTables[table];
					if (entry >= 0 && entry < texts.length) {
						text = texts[entry];
					}
				}
				buildMenuSprite(2, 2, text, -3, -3, null, null, smallFont);
				char[] label = null;
				{
					int table = 13 >>> 16;
					int entry = (13 & 0xffff) - Sprite.tableOffsets[table];
					char[][] texts = Sprite.textTables[table];
					if (entry >= 0 && entry < texts.length) {
						label = texts[entry];
					}
				}
				renderText(2, 0, label, null, -1, bgSprite);
				nextScreen = takeResult();
				break;
			}
			default:
				break;
		}
		// 当前界面样式id
		int type = nextScreen.getAttributes()[1];
		switch (type) {
			case 2:
			case 9:
			case 15:
			case 16:
				// 统计菜单的字符总高度
				computeBounds(null, areaRect);
				contentHeight = areaRect[3];
				// Pop the previous non-menu screen's slot before pushing the new one, so each
				// screen leaves exactly one entry of its own.
				if (isNonMenuKey(prevType)) {
					popSlot();
				}
				// Each row takes one line plus 2 pixels. If all rows overflow the content height,
				// two font lines are reserved. For example, 12 rows at 14+2 is 192; against a
				// content height of 180, that reserves 2 * font line height.
				int h = nextScreen.getRows()[0].length * (bgSprite.getLineHeight() + 2);
				int adjust = (h > contentHeight ? font.getLineHeight() * 2 : 0);
				int count = nextScreen.getItemCount();
				pushHistory(contentHeight - adjust, count, bgSprite.getLineHeight() + 2, 0, false);
				break;
			case 13:
				// The list starts three font lines below a scaled top margin and leaves two font
				// lines free at the bottom.
				int y = scaleX(5) + font.getLineHeight() * 3;
				int lineHeight = screenHeight - y - font.getLineHeight() * 2;
				int length = nextScreen.getRows().length;
				int rowHeight = font.getLineHeight();
				contentHeight = lineHeight;
				pushHistory(contentHeight, length, rowHeight, 0, false);
				// 让高亮行尽量居中
				int row = highlightRow - 1;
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
				int title = nextScreen.getTitleLines() != null ? smallFont.getLineHeight() * nextScreen.getTitleLines().length
						: 0;
				// 底部预留高度
				int bottom = font.getLineHeight();
				// 图文高度
				int bodyH = screenHeight - title - bottom;
				// Style 14 measures its body from the computed bounds instead of the remaining
				// screen height.
				if (nextScreen.getAttributes()[1] == 14) {
					computeBounds(null, cameraPos);
					bodyH = cameraPos[3];
				}
				contentHeight = bodyH;
				if (isNonMenuKey(prevType)) {
					popSlot();
				}
				if (isNonMenuKey(nextScreen.getAttributes()[1])) {
					// Style 14 steps rows by the background sprite's line height, and the other
					// styles by the font's.
					int step = (type != 14 ? font.getLineHeight()
							: bgSprite.getLineHeight()) + 2;
					// Space for two font lines is reserved only when fewer items fit than exist.
					// For example, a height of 200 with a step of 18 fits 11 rows, so 15 items
					// take the reserve.
					adjust = (contentHeight / step < nextScreen.getItemCount() ? 2 * font.getLineHeight() : 0);
					pushHistory(contentHeight - adjust, nextScreen.getItemCount(), step, 0, false);
				}
				break;
			default:
				break;
		}
		// Replaced only here, after all layout work that still needs the previous screen.
		currentScreen = nextScreen;
		titleText = currentScreen.getTitleText();
		subtitleText = currentScreen.getSubtitleText();
	}
}

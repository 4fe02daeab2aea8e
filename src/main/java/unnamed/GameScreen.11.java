package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable {
	volatile int threadState;
	public static short[] levelTypes;
	public static int lastScreen;
	public static int rankPosition;
	protected int layoutMode;
	protected char[] formatBuffer;
	private int selection;
	private int scrollOffset;
	private int itemCount;
	private Animation[] screens;
	private Animation headerSprite;
	private Animation bgSprite;
	private Animation infoSprite;
	private Animation smallFont;
	private char[] selectLabel;
	private char[] backLabel;
	private char[] okLabel;
	private char[] continueLabel;
	private char[] skipLabel;
	private char[] exitLabel;
	private char[] extraLabel;
	private int cursorStep;
	public boolean paused;
	public int score;
	public boolean vibrationEnabled;
	int[] levelScores;
	boolean rankingAvailable;
	int[] recordTimes;
	int[] levelTimes;
	Image cachedImage;
	boolean splashTextEnabled;
	int selectedLevel;
	int currentLevel;
	int viewedLevel;
	int stageIndex;

	// Text keys hold a table number in the high 16 bits and an entry offset in the low 16 bits.
	protected Animation buildPage(final int state) {
		// Builds the page sprite for one screen state. Most cases call buildMenuSprite, add rows
		// with renderText or renderTextLine, then call takeResult to get the finished sprite. Any
		// state without a case (2, 6, 15 and above 21) returns null, so callers must handle a null
		// page.
		switch (state) {
			case 0: {
				int option = 0;
				buildMenuSprite(0, 1, null, -2, -3, this.okLabel, this.backLabel, this.smallFont);
				for (; option <= 4; option++) {
					this.renderText(13, option, Animation.menuLabels[option], null, -1, this.smallFont);
				}
				return takeResult();
			}

			case 1: {
				buildMenuSprite(1, 16, null, -2, -1, this.continueLabel, this.skipLabel, this.smallFont);
				char[] text = null;
				// Example of the lookup: 65676 is 0x1008c, so table 1 and offset 0x8c = 140, and
				// the entry used is 140 - tableBases[1]. An offset outside the table leaves the
				// text null, and the row is rendered with null text.
				if (65676 >= 0) {
					int table = 65676 >>> 16;
					int index = (0x1008c & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						text = entries[index];
					}
				}
				this.renderText(1, 0, text, null, -1, this.bgSprite);
				return takeResult();
			}

			case 3: {
				buildMenuSprite(3, 5, null, -3, -3, this.selectLabel, this.backLabel, this.smallFont);
				// When splash text is off, row 0 is still added with an empty array, so the page
				// keeps the same row layout.
				if (this.splashTextEnabled) {
					char[] text = null;
					if (13 >= 0) {
						int table = 13 >>> 16;
						int index = (0xd & 0xffff) - Animation.tableBases[table];
						char[][] entries = Animation.textTables[table];
						if (index >= 0 && index < entries.length) {
							text = entries[index];
						}
					}
					this.renderText(3, 0, text, null, -1, this.headerSprite);
				} else {
					this.renderText(3, 0, new char[0], null, -1, this.headerSprite);
				}
				Animation splash = takeResult();
				// Delay and duration are set on the finished sprite, so they must come after
				// takeResult.
				splash.setDelay(600);
				splash.setDuration(10000);
				return splash;
			}

			case 4: {
				this.cachedImage = null;
				buildMenuSprite(4, 1, null, -2, 12, this.okLabel, this.exitLabel, this.smallFont);
				// Row 0 is added only when extraLabel is non-empty. Row 2's action below depends
				// on the same test.
				if (this.extraLabel.length != 0) {
					char[] extraText = null;
					if (58 >= 0) {
						int table = 58 >>> 16;
						int index = (0x3a & 0xffff) - Animation.tableBases[table];
						char[][] entries = Animation.textTables[table];
						if (index >= 0 && index < entries.length) {
							extraText = entries[index];
						}
					}
					this.renderText(4, 0, extraText, null, -1, this.smallFont);
				}
				char[] firstText = null;
				if (65681 >= 0) {
					int table = 65681 >>> 16;
					int index = (0x10091 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						firstText = entries[index];
					}
				}
				this.renderText(4, 1, firstText, null, -1, this.smallFont);
				char[] secondText = null;
				if (65680 >= 0) {
					int table = 65680 >>> 16;
					int index = (0x10090 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						secondText = entries[index];
					}
				}
				int secondAction;
				// With no extra label, row 2 gets action -1; otherwise it gets action 14.
				if (this.extraLabel.length == 0) {
					secondAction = -1;
				} else {
					secondAction = 14;
				}
				this.renderText(4, 2, secondText, null, secondAction, this.smallFont);
				char[] thirdText = null;
				if (32 >= 0) {
					int table = 32 >>> 16;
					int index = (0x20 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						thirdText = entries[index];
					}
				}
				this.renderText(4, 3, thirdText, null, 5, this.smallFont);

				// The catalog row (row 4) exists only when the application property is present.
				// Row 5 is never filled here, and rows 6 and 7 keep their indices either way.
				if (((MIDlet) MidletHolder.midlet).getAppProperty("UNITYGAMECATALOGURL") != null) {
					char[] catalogText = null;
					if (33 >= 0) {
						int table = 33 >>> 16;
						int index = (0x21 & 0xffff) - Animation.tableBases[table];
						char[][] entries = Animation.textTables[table];
						if (index >= 0 && index < entries.length) {
							catalogText = entries[index];
						}
					}
					this.renderText(4, 4, catalogText, null, 7, this.smallFont);
				}

				char[] sixthText = null;
				if (29 >= 0) {
					int table = 29 >>> 16;
					int index = (0x1d & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						sixthText = entries[index];
					}
				}
				this.renderText(4, 6, sixthText, null, 8, this.smallFont);
				char[] seventhText = null;
				if (30 >= 0) {
					int table = 30 >>> 16;
					int index = (0x1e & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						seventhText = entries[index];
					}
				}
				this.renderText(4, 7, seventhText, null, 12, this.smallFont);
				Animation ext = takeResult();
				// selectedLevel is reset to the current level each time this page is built, so
				// pages 17 and 18 start from the current level.
				this.selectedLevel = this.currentLevel;
				return ext;
			}

			case 5: {
				char[] title = null;
				if (32 >= 0) {
					int table = 32 >>> 16;
					int index = (0x20 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				char[] firstText = null;
				buildMenuSprite(5, 1, title, -2, 4, this.okLabel, this.backLabel, this.smallFont);
				if (19 >= 0) {
					int table = 19 >>> 16;
					int index = (0x13 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						firstText = entries[index];
					}
				}
				char[] settingLabel = null;
				this.renderText(5, 0, firstText, null, 13, this.smallFont);
				if (44 >= 0) {
					int table = 44 >>> 16;
					int index = (0x2c & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						settingLabel = entries[index];
					}
				}
				// One-slot argument array holding the on/off text for setting 1: key 42 when on,
				// 43 when off.
				char[][] settingArgs = new char[1][];
				int settingKey;
				if (isSettingOn(1)) {
					settingKey = 42;
				} else {
					settingKey = 43;
				}
				char[] settingValue = null;
				if (settingKey >= 0) {
					int table = settingKey >>> 16;
					int index = (settingKey & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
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
				if (!this.vibrationEnabled) {
					vibrationKey = 65723;
				} else {
					vibrationKey = 65722;
				}
				char[] vibrationValue = null;
				if (vibrationKey >= 0) {
					int table = vibrationKey >>> 16;
					int index = (vibrationKey & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						vibrationValue = entries[index];
					}
				}
				vibrationArgs[0] = vibrationValue;
				char[] vibrationLabel = null;
				if (65721 >= 0) {
					int table = 65721 >>> 16;
					int index = (0x100b9 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						vibrationLabel = entries[index];
					}
				}
				this.renderText(5, 3, vibrationLabel, vibrationArgs, -1, this.smallFont);
				return takeResult();
			}

			case 7: {
				char[] text = null;
				buildMenuSprite(7, 16, null, -1, 4, this.continueLabel, this.skipLabel, this.smallFont);
				if (14 >= 0) {
					int table = 14 >>> 16;
					int index = (0xe & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						text = entries[index];
					}
				}
				this.renderText(7, 0, text, null, -1, this.bgSprite);
				return takeResult();
			}

			case 8:
				return createScreen(state, 4);

			case 9:
			case 10:
				return createScreen(state, 8);

			case 11: {
				char[][] menuItems = new char[3][];
				String nameText = ((MIDlet) MidletHolder.midlet).getAppProperty("MIDlet-Name");
				// Missing application properties are replaced with placeholders, so toCharArray
				// below never runs on null.
				if (nameText == null) {
					nameText = "??";
				}
				menuItems[0] = nameText.toCharArray();
				String versionText = ((MIDlet) MidletHolder.midlet).getAppProperty("MIDlet-Version");
				if (versionText == null) {
					versionText = "?.?.?";
				}
				menuItems[1] = versionText.toCharArray();
				String vendorText = ((MIDlet) MidletHolder.midlet).getAppProperty("MIDlet-Vendor");
				if (vendorText == null) {
					vendorText = "??";
				}
				menuItems[2] = vendorText.toCharArray();
				char[] title = null;
				if (31 >= 0) {
					int table = 31 >>> 16;
					int index = (0x1f & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				// 65679 is passed through as a packed text key; it is not looked up here.
				return buildScreen(11, 9, 8, 65679, menuItems, title);
			}

			case 12: {
				char[] text = null;
				buildMenuSprite(12, 16, null, -1, 4, this.continueLabel, this.skipLabel, this.smallFont);
				if (18 >= 0) {
					int table = 18 >>> 16;
					int index = (0x12 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						text = entries[index];
					}
				}
				this.renderText(12, 0, text, null, -1, this.bgSprite);
				return takeResult();
			}

			case 13: {
				char[] title = null;
				if (19 >= 0) {
					int table = 19 >>> 16;
					int index = (0x13 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				int option = 0;
				buildMenuSprite(13, 1, title, -2, 5, this.okLabel, this.backLabel, this.smallFont);
				// Renders menuLabels[0..4], so menuLabels must hold at least five entries.
				for (; option <= 4; option++) {
					this.renderText(13, option, Animation.menuLabels[option], null, -1, this.smallFont);
				}
				return takeResult();
			}

			case 14: {
				char[] text = null;
				buildMenuSprite(14, 16, null, -1, 4, this.continueLabel, this.skipLabel, this.smallFont);
				if (65682 >= 0) {
					int table = 65682 >>> 16;
					int index = (0x10092 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						text = entries[index];
					}
				}
				this.renderText(14, 0, text, null, -1, this.bgSprite);
				return takeResult();
			}

			case 16: {
				buildMenuSprite(16, 2, null, -2, -3, this.selectLabel, this.backLabel, this.smallFont);
				char[] text = null;
				if (17 >= 0) {
					int table = 17 >>> 16;
					int index = (0x11 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						text = entries[index];
					}
				}
				this.renderText(16, 0, text, null, -1, this.bgSprite);
				return takeResult();
			}

			case 17:
			case 18: {
				char[] title = null;
				if (65684 >= 0) {
					int table = 65684 >>> 16;
					int index = (0x10094 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				buildMenuSprite(state, 11, title, -2, -1, this.okLabel, this.backLabel, this.smallFont);
				// The key grows with selectedLevel. A level past the end of the table gives a null
				// name instead of an exception.
				int nameKey = 88 + this.selectedLevel;
				char[] levelName = null;
				if (nameKey >= 0) {
					int table = nameKey >>> 16;
					int index = (nameKey & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						levelName = entries[index];
					}
				}
				this.renderTextLine(17, 0, levelName, null, -1, this.smallFont, false);
				char[][] menuItems = new char[1][];
				int level = this.selectedLevel;
				// 65688 is 0x10098, so table 1 at offset 152 plus the frame parameter. With a
				// parameter of 2 the offset is 154 - tableBases[1].
				int firstValueKey = 65688 + getFrameParam(level, 1);
				char[] firstValue = null;
				if (firstValueKey >= 0) {
					int table = firstValueKey >>> 16;
					int index = (firstValueKey & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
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
					int index = (0x100a9 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						firstLabel = entries[index];
					}
				}
				char[] secondValue = null;
				this.renderTextLine(state, 1, firstLabel, menuItems, -1, this.infoSprite, false);
				int secondValueKey = 65699 + getFrameParam(level, 2);
				if (secondValueKey >= 0) {
					int table = secondValueKey >>> 16;
					int index = (secondValueKey & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						secondValue = entries[index];
					}
				}
				menuItems[0] = secondValue;
				char[] secondLabel = null;
				if (65706 >= 0) {
					int table = 65706 >>> 16;
					int index = (0x100aa & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						secondLabel = entries[index];
					}
				}
				this.renderTextLine(state, 2, secondLabel, menuItems, -1, this.infoSprite, false);
				Animation ext = takeResult();
				// Only the first two rows (0 and 1) can be selected, and the cursor starts on row
				// 0.
				ext.setSelection(0);
				ext.setSelectableRange(0, 1);
				return ext;
			}

			case 19: {
				char[] title = null;
				char[][] menuItems = new char[2][];
				if (65687 >= 0) {
					int table = 65687 >>> 16;
					int index = (0x10097 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				buildMenuSprite(19, 17, title, -2, 4, this.selectLabel, this.backLabel, this.smallFont);
				this.renderText(19, 0, getLevelTitle(this.currentLevel), null, -1, this.bgSprite);
				// The stage index is shown as stored, paired with the fixed number 4. The level
				// below is shown one-based.
				menuItems[0] = Integer.toString(this.stageIndex).toCharArray();
				char[] stageLabel = null;
				menuItems[1] = Integer.toString(4).toCharArray();
				if (65716 >= 0) {
					int table = 65716 >>> 16;
					int index = (0x100b4 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						stageLabel = entries[index];
					}
				}
				char[] typeName = null;
				this.renderText(19, 1, stageLabel, menuItems, -1, this.bgSprite);
				// stageIndex indexes levelTypes directly, so it must be within that array.
				int typeKey = 59 + levelTypes[this.stageIndex];
				if (typeKey >= 0) {
					int table = typeKey >>> 16;
					int index = (typeKey & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						typeName = entries[index];
					}
				}
				menuItems[0] = typeName;
				char[] typeLabel = null;
				if (65717 >= 0) {
					int table = 65717 >>> 16;
					int index = (0x100b5 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						typeLabel = entries[index];
					}
				}
				char[] levelLabel = null;
				this.renderText(19, 2, typeLabel, menuItems, -1, this.bgSprite);
				menuItems[0] = Integer.toString(getCurrentLevel() + 1).toCharArray();
				if (65719 >= 0) {
					int table = 65719 >>> 16;
					int index = (0x100b7 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						levelLabel = entries[index];
					}
				}
				this.renderText(19, 3, levelLabel, menuItems, -1, this.bgSprite);
				Animation ext = takeResult();
				ext.setSelection(0);
				ext.setSelectableRange(0, 1);
				return ext;
			}

			case 20:
			case 21: {
				// viewedLevel has to be set before levelTypes, levelTimes and recordTimes are read
				// below. State 20 uses whatever viewedLevel already holds.
				if (state == 21) {
					this.viewedLevel = this.stageIndex;
				}
				int titleKey;
				if (!this.rankingAvailable) {
					titleKey = 65685;
				} else {
					titleKey = 65686;
				}
				char[] title = null;
				if (titleKey >= 0) {
					int table = titleKey >>> 16;
					int index = (titleKey & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						title = entries[index];
					}
				}
				buildMenuSprite(state, 11, title, -2, -1, this.okLabel, this.backLabel, this.smallFont);
				short levelType = levelTypes[this.viewedLevel];
				int typeKey = 59 + levelType;
				char[] typeName = null;
				if (typeKey >= 0) {
					int table = typeKey >>> 16;
					int index = (typeKey & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						typeName = entries[index];
					}
				}
				int line = 0;
				this.renderTextLine(state, 0, typeName, null, -1, this.smallFont, false);
				char[][] menuItems = new char[2][];
				if (this.rankingAvailable) {
					// computeRank must run before rankPosition is read. The rank is shown
					// one-based, out of 10.
					computeRank();
					menuItems[0] = Integer.toString(rankPosition + 1).toCharArray();
					char[] rankLabel = null;
					menuItems[1] = Integer.toString(10).toCharArray();
					if (65715 >= 0) {
						int table = 65715 >>> 16;
						int index = (0x100b3 & 0xffff) - Animation.tableBases[table];
						char[][] entries = Animation.textTables[table];
						if (index >= 0 && index < entries.length) {
							rankLabel = entries[index];
						}
					}
					// line tracks the last filled row. The rank row takes row 1 only when ranking
					// is available, and every later row shifts by one.
					line = 0 + 1;
					this.renderTextLine(state, 1, rankLabel, menuItems, -1, this.bgSprite, false);
				}
				int timeLine = line + 1;
				char[] timeLabel = null;
				menuItems[0] = formatTime(this.levelTimes[this.viewedLevel], this.formatBuffer, false);
				if (65713 >= 0) {
					int table = 65713 >>> 16;
					int index = (0x100b1 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						timeLabel = entries[index];
					}
				}
				this.renderTextLine(state, timeLine, timeLabel, menuItems, -1, this.bgSprite, false);
				line++;
				if (this.rankingAvailable) {
					int recordTime;
					// A zero record time means no record is stored, so the row shows the level
					// time instead.
					if (this.recordTimes[this.viewedLevel] == 0) {
						recordTime = this.levelTimes[this.viewedLevel] * 100 / 100;
					} else {
						recordTime = this.recordTimes[this.viewedLevel];
					}
					menuItems[0] = formatTime(recordTime, this.formatBuffer, false);
					char[] recordLabel = null;
					int recordLine = line + 1;
					if (65714 >= 0) {
						int table = 65714 >>> 16;
						int index = (0x100b2 & 0xffff) - Animation.tableBases[table];
						char[][] entries = Animation.textTables[table];
						if (index >= 0 && index < entries.length) {
							recordLabel = entries[index];
						}
					}
					this.renderTextLine(state, recordLine, recordLabel, menuItems, -1, this.bgSprite, false);
					line++;
				}
				// The two stat rows come from getLevelValue for this level's type, with columns 0
				// and 1.
				menuItems[0] = Integer.toString(getLevelValue(levelType, 0)).toCharArray();
				char[] firstStatLabel = null;
				int firstStatLine = line + 1;
				if (65711 >= 0) {
					int table = 65711 >>> 16;
					int index = (0x100af & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						firstStatLabel = entries[index];
					}
				}
				line++;
				int secondStatLine = line + 1;
				this.renderTextLine(state, firstStatLine, firstStatLabel, menuItems, -1, this.bgSprite, false);
				menuItems[0] = Integer.toString(getLevelValue(levelType, 1)).toCharArray();
				char[] secondStatLabel = null;
				if (65712 >= 0) {
					int table = 65712 >>> 16;
					int index = (0x100b0 & 0xffff) - Animation.tableBases[table];
					char[][] entries = Animation.textTables[table];
					if (index >= 0 && index < entries.length) {
						secondStatLabel = entries[index];
					}
				}
				this.renderTextLine(state, secondStatLine, secondStatLabel, menuItems, -1, this.bgSprite, false);
				line++;
				// State 20 adds the rows for keys 86 and 85. State 21 adds the rows for keys 85
				// and 87, in that order.
				if (state == 20) {
					char[] playLabel = null;
					int playLine = line + 1;
					if (86 >= 0) {
						int table = 86 >>> 16;
						int index = (0x56 & 0xffff) - Animation.tableBases[table];
						char[][] entries = Animation.textTables[table];
						if (index >= 0 && index < entries.length) {
							playLabel = entries[index];
						}
					}
					int returnLine = playLine + 1;
					char[] returnLabel = null;
					this.renderText(state, playLine, playLabel, null, -1, this.smallFont);
					if (85 >= 0) {
						int table = 85 >>> 16;
						int index = (0x55 & 0xffff) - Animation.tableBases[table];
						char[][] entries = Animation.textTables[table];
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
						int index = (0x55 & 0xffff) - Animation.tableBases[table];
						char[][] entries = Animation.textTables[table];
						if (index >= 0 && index < entries.length) {
							returnLabel = entries[index];
						}
					}
					this.renderText(state, actionLine, returnLabel, null, -1, this.smallFont);
					actionLine++;
					char[] otherLabel = null;
					if (87 >= 0) {
						int table = 87 >>> 16;
						int index = (0x57 & 0xffff) - Animation.tableBases[table];
						char[][] entries = Animation.textTables[table];
						if (index >= 0 && index < entries.length) {
							otherLabel = entries[index];
						}
					}
					this.renderText(state, actionLine, otherLabel, null, -1, this.smallFont);
				}
				Animation ext = takeResult();
				// The cursor starts on the first of the two trailing action rows. With ranking,
				// the rows are 0 through 5, so the actions are rows 6 and 7 and the range is set
				// to (6, 8). Without ranking, the actions are rows 4 and 5 and the range is (4,
				// 6).
				ext.setSelection(line + 1);
				ext.setSelectableRange(line + 1, line + 2 + 1);
				return ext;
			}

			default:
				return null;
		}
	}

}

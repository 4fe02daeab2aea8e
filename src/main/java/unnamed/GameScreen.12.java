package unnamed;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable {
    /**
     * These are volatile so that a write from one thread is seen by the thread running the loop.
     */
    volatile boolean running;
    volatile int frameTime;
    private static int selectedIndex = -1;
    private static boolean initialized;
    public static int startMode;
    public static short[] tableData;
    public static int[] intTable;
    public static int staticCount;
    static int frameCount;
    static int tickCount;
    protected int cameraX;
    protected int cameraY;
    protected boolean dirty;
    protected int[][] slotPositions;
    protected boolean firstRun;
    protected char[] label;
    protected boolean dirty3;
    protected int[] values;
    private int mode;
    private long cycleTimer;
    private long blinkTimer;
    private int cooldown;
    private Animation[] screens;
    private int count;
    private int capacity;
    private int offset;
    private Animation menuStyle;
    private Animation softkeyStyle;
    private char[] selectLabel;
    private char[] backLabel;
    private char[] okLabel;
    private char[] yesLabel;
    private char[] noLabel;
    private char[] extraLabel;
    private char[] playerName;
    private int pendingValue;
    public boolean enabled;
    public int screenWidth;
    public int screenHeight;
    public int layoutMode;
    public boolean vibrationOn;
    public int level;
    public char[] leftCommand;
    public char[] rightCommand;
    public Animation currentScreen;
    public int screenId;
    public short[] sliders;
    /**
     * -1 means no slider is active. Otherwise it is the slider's number, and its entries start at
     * activeSlider * 8 in sliders.
     */
    public int activeSlider;
    boolean careerMode;
    int bonus;
    boolean blinkOn;
    int tally;
    int selectedTrack;
    int careerTrack;
    int trackIndex;
    int careerIndex;
    int raceType;

    protected Animation createScreen(int id, int y) {
        switch (id) {
            case 8:
            case 30:
                {
                    char[] title = null;
                    // string ids hold the bank in the high half and the index in the low half
                    if (29 >= 0) {
                        int bank = 29 >>> 16;
                        // For ids below 0x10000, the bank is 0 and the index is the id minus
                        // bankOffsets[0]. An index out of range leaves the string null.
                        int index = (0x1d & 0xffff) - Animation.bankOffsets[bank];
                        char[][] strings = Animation.stringBanks[bank];
                        if (index >= 0 && index < strings.length) {
                            title = strings[index];
                        }
                    }
                    char[] firstItem = null;
                    buildMenuSprite(id, 1, title, -2, y, okLabel, backLabel, softkeyStyle);
                    if (39 >= 0) {
                        int bank = 39 >>> 16;
                        int index = (0x27 & 0xffff) - Animation.bankOffsets[bank];
                        char[][] strings = Animation.stringBanks[bank];
                        if (index >= 0 && index < strings.length) {
                            firstItem = strings[index];
                        }
                    }
                    renderText(id, 0, firstItem, null, 9, menuStyle);
                    char[] secondItem = null;
                    if (38 >= 0) {
                        int bank = 38 >>> 16;
                        int index = (0x26 & 0xffff) - Animation.bankOffsets[bank];
                        char[][] strings = Animation.stringBanks[bank];
                        if (index >= 0 && index < strings.length) {
                            secondItem = strings[index];
                        }
                    }
                    renderText(id, 1, secondItem, null, 10, menuStyle);
                    // Screen 30 is built the same way as screen 8 but without the item in slot 9.
                    if (id != 30) {
                        char[] lastItem = null;
                        if (31 >= 0) {
                            int bank = 31 >>> 16;
                            int index = (0x1f & 0xffff) - Animation.bankOffsets[bank];
                            char[][] strings = Animation.stringBanks[bank];
                            if (index >= 0 && index < strings.length) {
                                lastItem = strings[index];
                            }
                        }
                        renderText(id, 9, lastItem, null, 11, menuStyle);
                    }
                    return takeResult();
                }
            case 9:
                {
                    char[] title = null;
                    if (39 >= 0) {
                        int bank = 39 >>> 16;
                        int index = (0x27 & 0xffff) - Animation.bankOffsets[bank];
                        char[][] strings = Animation.stringBanks[bank];
                        if (index >= 0 && index < strings.length) {
                            title = strings[index];
                        }
                    }
                    return buildListScreen(id, 9, y, 40, null, title);
                }
            case 10:
                {
                    char[] title = null;
                    // The first option is an empty array, and the second is extraLabel.
                    char[][] options = new char[2][];
                    options[0] = new char[0];
                    options[1] = extraLabel;
                    if (38 >= 0) {
                        int bank = 38 >>> 16;
                        int index = (0x26 & 0xffff) - Animation.bankOffsets[bank];
                        char[][] strings = Animation.stringBanks[bank];
                        if (index >= 0 && index < strings.length) {
                            title = strings[index];
                        }
                    }
                    return buildListScreen(id, 9, y, 55, options, title);
                }
            default:
                // Ids that are not listed build no screen.
                return null;
        }
    }

    /**
     * Only screens 9, 10 and 11 get the back label as the right softkey. A negative textId leaves
     * the text null.
     */
    private Animation buildListScreen(int id, int itemCount, int y, int textId, char[][] options, char[] title) {
        char[] rightLabel = null;
        if (id == 9 || id == 10 || id == 11) {
            rightLabel = backLabel;
        }
        char[] text = null;
        buildMenuSprite(id, 9, title, -2, y, selectLabel, rightLabel, softkeyStyle);
        if (textId >= 0) {
            int bank = textId >>> 16;
            int index = (textId & 0xffff) - Animation.bankOffsets[bank];
            char[][] strings = Animation.stringBanks[bank];
            if (index >= 0 && index < strings.length) {
                text = strings[index];
            }
        }
        renderText(id, 0, text, options, -1, menuStyle);
        return takeResult();
    }

    public final void tick(int elapsed) {
        // slider entries are 8 shorts: value, step, max, -, limit, previous value, vertical flag, stepping flag
        if (this.currentScreen.getCounts()[1] != 1 && activeSlider != -1) {
            int base = activeSlider << 3;
            int vertical;
            if (sliders[base + 6] == 1) {
                vertical = 1;
            } else {
                vertical = 0;
            }
            short value = sliders[base];
            short max = sliders[base + 2];
            short previous = sliders[base + 5];
            short limit = sliders[base + 4];
            short step = sliders[base + 1];
            int stepping;
            if (sliders[base + 7] == 1) {
                stepping = 1;
            } else {
                stepping = 0;
            }
            int increaseKeys;
            if (vertical == 0) {
                increaseKeys = 65792;
            } else {
                increaseKeys = 262208;
            }
            short next;
            // Increase is tested first, so if both direction masks are held, the value only goes
            // up.
            if (!isKeyPressed(increaseKeys)) {
                int decreaseKeys;
                if (vertical == 0) {
                    decreaseKeys = 32772;
                } else {
                    decreaseKeys = 131088;
                }
                if (!isKeyPressed(decreaseKeys)) {
                    if (stepping != 0) {
                        // A stepping slider jumps by step but stays below limit. For example,
                        // value 3, step 4 and limit 10 give min(7, 9) = 7. At value 7 the test 7 <
                        // 6 fails, so it stays at 7.
                        if (isKeyPressed(16416)) {
                            if (value < limit - step) {
                                next = (short) Math.min(value + step, limit - 1);
                            } else {
                                next = value;
                            }
                        } else {
                            // With no change, previous is loaded back into value. The write below
                            // then leaves entry 5 as it was, so the previous value only moves when
                            // a key acts on the slider.
                            next = value;
                            value = previous;
                        }
                    } else {
                        next = value;
                        value = previous;
                    }
                } else {
                    // Decreasing stops at 0. Increasing, above, stops at max.
                    next = (short) Math.max(value - 1, 0);
                }
            } else if (value < max) {
                next = (short) Math.min(value + 1, max);
            } else {
                next = value;
            }
            // The old value is stored before the new one, so entry 5 always holds the value from
            // before this tick's change.
            sliders[base + 5] = value;
            sliders[base] = next;
        }
        if (this.currentScreen.getCounts()[1] != 3 && this.currentScreen.getCounts()[1] != 4) {
            if (!isKeyPressed(65792)) {
                if (isKeyPressed(32772)) {
                    if (this.currentScreen.getCounts()[1] != 3 && this.currentScreen.getCounts()[1] != 4) {
                        Animation screen = this.currentScreen;
                        char[][][] items = screen.getItems();
                        int[] state = (int[]) screen.data[0];
                        int selected = state[2];
                        int first = state[10];
                        // Type 2 screens only move the highlight (entry 7) and stop at the first
                        // item. Other types move the selection and wrap from the first item to the
                        // last.
                        if (state[1] != 2) {
                            int length;
                            // A positive entry 11 caps the list length below items.length.
                            if (state[11] <= 0) {
                                length = items.length;
                            } else {
                                length = state[11];
                            }
                            int previousItem;
                            if (selected - 1 >= first) {
                                previousItem = selected - 1;
                            } else {
                                previousItem = length - 1;
                            }
                            state[2] = previousItem;
                            state[7] = screen.positionOf(state[2]);
                        } else {
                            state[7] = Math.max(first, selected - 1);
                        }
                    }
                    Animation screen = this.currentScreen;
                    int id = this.screenId;
                    // After moving, the left softkey becomes the select label while input is still
                    // incomplete.
                    if ((screen.getCounts()[1] == 9 || id == 11) && !isInputComplete()) {
                        this.leftCommand = selectLabel;
                    }
                    // On screens 20 and 21, item 0 loses its left command when trackIndex is past
                    // the unlocked range. In career mode that range ends at careerIndex, and
                    // otherwise at 4.
                    if (id != 21 && id != 20 || !careerMode) {
                        if ((id == 21 || id == 20) && !careerMode && screen.getSelected() == 0 && trackIndex > 4) {
                            this.leftCommand = null;
                        }
                    } else if (screen.getSelected() == 0 && trackIndex > careerIndex) {
                        this.leftCommand = null;
                    }
                }
            } else {
                if (this.currentScreen.getCounts()[1] != 3 && this.currentScreen.getCounts()[1] != 4) {
                    Animation screen = this.currentScreen;
                    char[][][] items = screen.getItems();
                    int[] state = screen.getCounts();
                    int selected = state[2];
                    // For types other than 2, moving past the last item returns to the first,
                    // since nextItem starts as entry 10. Type 2 stops at the last item.
                    if (state[1] != 2) {
                        int nextItem = state[10];
                        int length;
                        if (state[11] <= 0) {
                            length = items.length;
                        } else {
                            length = state[11];
                        }
                        if (selected + 1 <= length - 1) {
                            nextItem = selected + 1;
                        }
                        state[2] = nextItem;
                        state[7] = screen.positionOf(state[2]);
                    } else {
                        int itemCount = screen.getItemCount();
                        if (state[11] > 0) {
                            itemCount = state[11];
                        }
                        state[7] = Math.min(itemCount - 1, selected + 1);
                    }
                }
                Animation screen = this.currentScreen;
                int id = this.screenId;
                // Once input is complete, the left command is cleared so it cannot be triggered
                // again.
                if ((screen.getCounts()[1] == 9 || id == 11) && isInputComplete()) {
                    this.leftCommand = null;
                }
                if (id != 21 && id != 20 || !careerMode) {
                    if ((id == 21 || id == 20) && !careerMode && screen.getSelected() == 0 && trackIndex > 4) {
                        this.leftCommand = null;
                    }
                } else if (screen.getSelected() == 0 && trackIndex > careerIndex) {
                    this.leftCommand = null;
                }
            }
        }
        // Only one of the three key masks is handled per tick, in this order. The mask tested
        // first is the same one that steps a slider, so on a stepping slider one press both steps
        // and selects.
        if (!isKeyPressed(16416)) {
            if (!isKeyPressed(2097152)) {
                if (isKeyPressed(4194304)) {
                    char[] command = this.rightCommand;
                    if (command != null) {
                        int target = this.currentScreen.findCommand(command);
                        // For findCommand, -2 means act as a selection, -1 means the code handles
                        // the command, and any other value is the screen to show.
                        if (target != -2) {
                            if (target != -1) {
                                showScreen(target);
                            } else {
                                onScreenCommand(this.currentScreen, this.screenId, command);
                            }
                        } else {
                            selectCurrent();
                        }
                    }
                }
            } else {
                char[] command = this.leftCommand;
                if (command != null) {
                    int target = this.currentScreen.findCommand(command);
                    if (target != -2) {
                        if (target == -1) {
                            onScreenCommand(this.currentScreen, this.screenId, command);
                        } else {
                            showScreen(target);
                        }
                    } else {
                        selectCurrent();
                    }
                }
            }
        } else {
            selectCurrent();
        }
        // The cooldown never goes below 0, however large elapsed is.
        cooldown -= elapsed;
        if (cooldown <= 0) {
            cooldown = 0;
        }
        cycleTimer += (long) elapsed;
        blinkTimer += (long) elapsed;
        // Entry 5 of the screen state is the auto-advance period, and -1 turns it off.
        int cycleTime = ((int[]) this.currentScreen.data[0])[5];
        if (cycleTime != -1 && cycleTimer >= cycleTime) {
            int id = this.screenId;
            // When screen 3 times out, it acts the same as selecting it in selectCurrent.
            if (peekValue() == 3) {
                switch (id) {
                    case 3:
                        if (!isDemoEnabled()) {
                            replaceValue(0);
                            showScreen(4);
                            break;
                        }
                        raceType = 1;
                        careerMode = false;
                        startMode = 1;
                        setGameState(6);
                        break;
                    default:
                        break;
                }
            }
            // The timer is reset even when nothing fired, so the period restarts on every screen.
            cycleTimer = 0L;
        }
        // Entry 6 is the blink period, and -1 turns it off. Screen 3 is reloaded so it is redrawn
        // with the new blinkOn.
        int blinkTime = ((int[]) this.currentScreen.data[0])[6];
        if (blinkTime != -1 && blinkTimer >= blinkTime) {
            blinkTimer = 0L;
            int id = this.screenId;
            if (peekValue() == 3 && id == 3) {
                boolean toggled;
                if (!blinkOn) {
                    toggled = true;
                } else {
                    toggled = false;
                }
                blinkOn = toggled;
                loadScreen(id);
            }
        }
    }

    private void selectCurrent() {
        // In mode 5, screens of type 3 or 4 ignore selection.
        if (!isMode(5) || this.currentScreen.getCounts()[1] != 3 && this.currentScreen.getCounts()[1] != 4) {
            // data[3] maps each item to a target. -1 is handled in code below, -4 does nothing,
            // and any other value is the screen to show.
            int target = ((int[]) this.currentScreen.data[3])[this.currentScreen.getCounts()[2]];
            if (target == -1) {
                Animation screen = this.currentScreen;
                int id = this.screenId;
                int menuType = peekValue();
                // The action taken depends on the value from peekValue(): 3, 4, 9 and 10 each have
                // their own branch, and any other value does nothing.
                if (menuType != 3) {
                    if (menuType == 4) {
                        int selected = screen.getSelected();
                        switch (id) {
                            case 9:
                            case 10:
                            case 11:
                                // Each select moves input forward one step. When that completes
                                // it, the left command is removed and nothing else runs.
                                if (!isInputComplete()) {
                                    advanceInput();
                                    if (isInputComplete()) {
                                        leftCommand = null;
                                        return;
                                    }
                                }
                                break;
                            case 27:
                                {
                                    if (selected != 3) {
                                        if (selected != 4) {
                                            if (selected != 10) {
                                                if (selected == 5) {
                                                    boolean on;
                                                    if (!isOptionOn(17)) {
                                                        on = true;
                                                    } else {
                                                        on = false;
                                                    }
                                                    setOption(17, on);
                                                    saveSettings(-1);
                                                    if (isOptionOn(17)) {
                                                        replaceValue(3);
                                                    }
                                                    // The cursor position is read before the screen is
                                                    // rebuilt and put back afterwards, so the toggled
                                                    // item stays selected.
                                                    int position = this.currentScreen.getCounts()[2];
                                                    showScreen(27);
                                                    this.currentScreen.setSelected(position);
                                                }
                                                break;
                                            }
                                            // Item 10 clears score, level and objects, then saves
                                            // the profile at once.
                                            resetScore();
                                            resetLevel();
                                            resetObjects();
                                            saveProfile(1);
                                            return;
                                        }
                                        showScreen(29);
                                        return;
                                    }
                                    clearPause();
                                    closeMenu();
                                    resume();
                                    return;
                                }
                            default:
                                break;
                        }
                    } else {
                        if (menuType == 9) {
                            closeMenu();
                            return;
                        }
                        if (menuType == 10) {
                            switch (id) {
                                case 33:
                                    showScreen(34);
                                    return;
                                case 34:
                                    if (this.firstRun) {
                                        showScreen(37);
                                        return;
                                    }
                                    resetCareer();
                                    setGameState(3);
                                    showScreen(19);
                                    return;
                                case 35:
                                    {
                                        setGameState(3);
                                        // trackIndex runs from 0 to 3. For example, 3 plus 1 gives
                                        // 4, which becomes 0.
                                        int nextTrack = trackIndex + 1;
                                        if (nextTrack == 4) {
                                            nextTrack = 0;
                                        }
                                        trackIndex = nextTrack;
                                        showScreen(20);
                                        return;
                                    }
                                case 37:
                                    setGameState(3);
                                    showScreen(4);
                                    return;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    int selected = screen.getSelected();
                    switch (id) {
                        case 0:
                            {
                                // lastSelection is set before saveSettings, so the stored settings
                                // include it.
                                Animation.lastSelection = selected;
                                saveSettings(-1);
                                setGameState(8);
                                return;
                            }
                        case 1:
                            onCommand(id, yesLabel);
                            return;
                        case 3:
                            if (isDemoEnabled()) {
                                raceType = 1;
                                careerMode = false;
                                startMode = 1;
                                setGameState(6);
                                return;
                            }
                            replaceValue(0);
                            showScreen(4);
                            return;
                        case 4:
                            trackIndex = 0;
                            if (selected != 0) {
                                if (selected == 2) {
                                    resetProgress();
                                    careerMode = true;
                                    // A new career clears progress and uses a default player name.
                                    // The profile is saved before the screen changes.
                                    playerName = "RIDER".toCharArray();
                                    saveProfile(1);
                                    showScreen(17);
                                    return;
                                }
                                if (selected == 1) {
                                    careerMode = false;
                                    showScreen(20);
                                    return;
                                }
                                break;
                            }
                            // Continuing a career restores the saved track and index. On first
                            // run, screen 37 is shown before screen 19.
                            careerMode = true;
                            selectedTrack = this.careerTrack;
                            trackIndex = careerIndex;
                            if (!this.firstRun) {
                                showScreen(19);
                                return;
                            }
                            setGameState(10);
                            showScreen(37);
                            return;
                        case 5:
                            if (selected == 1) {
                                boolean on;
                                if (isOptionOn(17)) {
                                    on = false;
                                } else {
                                    on = true;
                                }
                                setOption(17, on);
                                saveSettings(-1);
                                // Here, switching option 17 on sets the value to 0. Under menu
                                // type 4, the same toggle sets it to 3.
                                if (isOptionOn(17)) {
                                    replaceValue(0);
                                }
                                int position = this.currentScreen.getCounts()[2];
                                showScreen(5);
                                this.currentScreen.setSelected(position);
                                return;
                            }
                            if (selected == 3) {
                                boolean on;
                                if (!vibrationOn) {
                                    on = true;
                                } else {
                                    on = false;
                                }
                                vibrationOn = on;
                                saveSettings(-1);
                                int position = this.currentScreen.getCounts()[2];
                                showScreen(5);
                                this.currentScreen.setSelected(position);
                                return;
                            }
                            break;
                        case 9:
                        case 10:
                        case 11:
                            if (!isInputComplete()) {
                                advanceInput();
                                if (isInputComplete()) {
                                    leftCommand = null;
                                    return;
                                }
                            }
                            break;
                        case 13:
                            {
                                Animation.lastSelection = selected;
                                raceType = 1;
                                setGameState(7);
                                saveSettings(-1);
                                return;
                            }
                        case 16:
                            replaceValue(0);
                            showScreen(3);
                            return;
                        case 17:
                            if (careerMode) {
                                showScreen(19);
                                return;
                            }
                            trackIndex = 0;
                            showScreen(20);
                            return;
                        case 19:
                            trackIndex = careerIndex;
                            showScreen(21);
                            return;
                        case 20:
                            {
                                raceType = 1;
                                // Math.min(4, 256) is 4, so items 4 and 5 set startMode to 1 and
                                // 2. Any other item leaves startMode as it was.
                                int firstOption = Math.min(4, 256);
                                int secondOption = firstOption + 1;
                                if (firstOption != screen.getSelected()) {
                                    if (screen.getSelected() == secondOption) {
                                        startMode = 2;
                                    }
                                } else {
                                    startMode = 1;
                                }
                                int track;
                                // An empty playerName picks a random track, and any other name
                                // uses careerTrack. A back press on screen 17 empties the name.
                                if (playerName.length != 0) {
                                    track = this.careerTrack;
                                } else {
                                    track = Animation.randomInt(0, 18);
                                }
                                selectedTrack = track;
                                setGameState(6);
                                return;
                            }
                        case 21:
                            {
                                // Items 6 and 7 set race type 1 with startMode 2, or race type 2
                                // with startMode -1. Any other item starts the race with the
                                // earlier values. Outside career mode, nothing happens.
                                int firstOption = Math.min(6, 256);
                                int secondOption = firstOption + 1;
                                if (careerMode) {
                                    if (screen.getSelected() != firstOption) {
                                        if (screen.getSelected() == secondOption) {
                                            raceType = 2;
                                            startMode = -1;
                                        }
                                    } else {
                                        raceType = 1;
                                        startMode = 2;
                                    }
                                    setGameState(6);
                                    return;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            } else if (target != -4) {
                showScreen(target);
                return;
            }
        }
    }

    public void onCommand(int id, Object command) {
        switch (id) {
            case 0:
            case 10:
                // Commands are matched by reference against the label arrays, not by their text.
                if (command == backLabel) {
                    showScreen(8);
                    return;
                }
                break;
            case 1:
                if (command == yesLabel || command == noLabel) {
                    boolean on;
                    if (command != yesLabel) {
                        on = false;
                    } else {
                        on = true;
                    }
                    setOption(17, on);
                }
                // The next screen depends on whether the settings were saved: 3 if they were, 16
                // if not.
                if (saveSettings(-1)) {
                    showScreen(3);
                    return;
                }
                showScreen(16);
                return;
            case 7:
            case 23:
                if (command == yesLabel) {
                    // Settings and profile are saved and audio is stopped before platformRequest,
                    // which can leave the application. Any failure of the request is ignored, and
                    // screen 4 is still shown.
                    saveSettings(-1);
                    saveProfile(-1);
                    stopAudio();
                    // open the game catalog named in the application properties
                    String catalogUrl = ((MIDlet) GameMidlet.instance).getAppProperty("UNITYGAMECATALOGURL");
                    try {
                        ((MIDlet) GameMidlet.instance).platformRequest(catalogUrl);
                    } catch (Exception e) {}
                    showScreen(4);
                    return;
                }
                break;
            case 12:
                if (command == yesLabel) {
                    saveSettings(-1);
                    saveProfile(-1);
                    quit(false);
                    return;
                }
                break;
            case 14:
                if (command == yesLabel) {
                    resetProgress();
                    playerName = "RIDER".toCharArray();
                    saveProfile(1);
                    careerMode = true;
                    showScreen(17);
                    return;
                }
                if (command == noLabel) {
                    showScreen(4);
                    return;
                }
                break;
            case 17:
            case 18:
                // In career mode this break ends the method, just as the return does in the other
                // branch.
                if (command == okLabel && id == 17) {
                    if (careerMode) {
                        showScreen(19);
                        break;
                    }
                    trackIndex = 0;
                    showScreen(20);
                    return;
                }
                if (command == backLabel) {
                    if (id == 17) {
                        // The name is cleared and saved only for screen 17. Screen 18 just goes
                        // back.
                        playerName = new char[0];
                        saveProfile(1);
                    }
                    showScreen(4);
                    return;
                }
                break;
            case 20:
                if (command == backLabel) {
                    showScreen(4);
                    return;
                }
                break;
            case 21:
                if (command == backLabel) {
                    showScreen(19);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public void onScreenCommand(Animation screen, int id, Object command) {
        int menuType = peekValue();
        // Menu type 3 passes every command to onCommand. Type 4 handles screens 27 to 29, and
        // other types ignore commands.
        if (menuType != 3) {
            if (menuType == 4) {
                switch (id) {
                    case 27:
                        if (command == backLabel) {
                            clearPause();
                            closeMenu();
                            resume();
                            return;
                        }
                        return;
                    case 28:
                        // Leaving a race of type 2 also wipes score, level and objects. raceType
                        // is always set back to 1.
                        if (command == yesLabel) {
                            endRace();
                            releaseRace();
                            closeMenu();
                            setGameState(2);
                            if (raceType == 2) {
                                resetScore();
                                resetLevel();
                                resetObjects();
                                saveProfile(1);
                            }
                            raceType = 1;
                            return;
                        }
                        break;
                    case 29:
                        {
                            // On screen 29 any command other than yes returns to screen 27, and
                            // yes restarts the race.
                            if (command != yesLabel) {
                                if (id != 29) {
                                    endRace();
                                    releaseRace();
                                    closeMenu();
                                    setGameState(2);
                                    showScreen(21);
                                    return;
                                }
                                break;
                            }
                            restartRace(2);
                            closeMenu();
                            return;
                        }
                    default:
                        return;
                }
                // A command on screen 28 other than yes comes back here and reopens screen 27.
                showScreen(27);
                return;
            }
            return;
        }
        onCommand(id, command);
    }
}

/*
 * Tests the in-race pause menu and the host's pauseApp and startApp calls through the harness.
 * Helpers start a quick race or a career time trial and open the pause menu with the right soft
 * key. They quit back to the main menu with a confirmation, and clockRun shows whether the race
 * clock moves over 600 ms. The tests cover continue, the sound toggle saved in store b, help,
 * restart, the trial reset row, a time trial ending at the lap line, and how pauseState moves
 * between 0 and 3. Each test expects the previous one to leave the main menu showing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-race pause menu (screens 27-30) and the phone pausing and resuming the game. Every test
 * starts and ends on the main menu (state 3, screen 4).
 */
public class PauseTest extends GameHarness {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMainMenu();
	}

	/** Calls the MIDlet's own pauseApp or startApp, as the phone does. */
	static void host(String method) throws Exception {
		// pauseApp and startApp are protected in MIDlet, hence setAccessible. Method.invoke
		// dispatches virtually, so the game's own overrides run.
		Method m = MIDlet.class.getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(midlet);
	}

	static void awaitPending(final int value) throws Exception {
		await("pending " + value, 3000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(getInt("pauseState") == value);
			}
		});
	}

	/** The race clock after 600 ms minus the clock now. */
	static int clockRun() throws Exception {
		// At 125 ms a frame, 600 ms spans several frames, so a running clock must advance and 0
		// means it is stopped.
		int before = getInt("raceClock");
		Thread.sleep(600);
		return getInt("raceClock") - before;
	}

	/** From screen 20 or 21: selects the start row and waits until the race runs (stage 9). */
	static void raceFrom(int row) throws Exception {
		// The caller picks the start row: 4 on the quick-race screen 20, or 7 on the career race
		// screen 21.
		choose(row);
		awaitRaceLoaded(40000);
		press(FIRE);
		await("race running", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(state() == 5 && getInt("stage") == 9);
			}
		});
	}

	/** From the main menu: a new career (answering yes if one exists), its first race's time trial, running. */
	static void newCareerTimeTrial() throws Exception {
		choose(2);
		// Screen 14 shows up only when a career is already saved; the left soft key answers yes.
		if (screen() == 14) {
			press(SOFT_LEFT);
		}
		awaitScreen(17);
		press(FIRE);
		awaitScreen(19);
		press(FIRE);
		awaitScreen(21);
		raceFrom(7);
	}

	/** In a race: the right soft key opens the pause menu. */
	static void openMenu() throws Exception {
		press(SOFT_RIGHT);
		awaitScreen(27);
		// The pause menu is pushed as state 4 over the race's state 5.
		assertEquals(4, state());
	}

	/** From the pause menu: quit, confirm, and wait for the main menu. */
	static void quit() throws Exception {
		choose(8);
		awaitScreen(28);
		press(SOFT_LEFT);
		awaitScreen(4);
		assertEquals(3, state());
		// The main menu paints again after the race's data is dropped.
		Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(canvas, Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void pauseMenuContinuesSwitchesSoundShowsHelpRestartsAndQuits() throws Exception {
		choose(1);
		awaitScreen(20);
		raceFrom(4);
		openMenu();
		// The menu opens on row 3, and FIRE on that row returns straight to state 5.
		assertEquals("the clock stops", 0, clockRun());
		assertEquals(3, selectedRow());
		press(FIRE);
		assertEquals(5, state());
		assertTrue("the clock runs on", clockRun() > 0);

		openMenu();
		boolean sound = ((Boolean) call("hasFlag", 17)).booleanValue();
		// Row 5 flips flag 17 and writes it at once to the first byte of store b; the menu stays
		// on screen 27 with the cursor on row 5.
		choose(5);
		assertEquals(!sound, ((Boolean) call("hasFlag", 17)).booleanValue());
		assertEquals("saved in store b", !sound, record("b")[0] != 0);
		assertEquals(27, screen());
		assertEquals(5, selectedRow());

		// Row 7 opens help (30), and its row 0 opens page 9. Each right soft key press steps back
		// one screen.
		choose(7);
		awaitScreen(30);
		choose(0);
		awaitScreen(9);
		press(SOFT_RIGHT);
		awaitScreen(30);
		press(SOFT_RIGHT);
		awaitScreen(27);

		// Row 4 asks on screen 29: the right soft key cancels, while the left restarts the race
		// with raceClock 0 and stage below 9.
		choose(4);
		awaitScreen(29);
		press(SOFT_RIGHT);
		awaitScreen(27);
		choose(4);
		awaitScreen(29);
		press(SOFT_LEFT);
		assertEquals(5, state());
		assertTrue("the race starts again", getInt("stage") < 9 && getInt("raceClock") == 0);

		openMenu();
		quit();
	}

	@Test
	public void againstTheClockTheResetRowClearsTheTrialProgress() throws Exception {
		newCareerTimeTrial();
		assertEquals(2, getInt("gameMode"));
		openMenu();
		Object menu = get("currentScreen");
		// slots[2] holds the row ids, and in a time trial they lack the restart row 4.
		for (int row : (int[]) ((Object[]) field(menu.getClass(), "slots").get(menu))[2]) {
			assertNotEquals("no restart row", 4, row);
		}
		set("qualifyingTime", 5);
		set("lastTrack", 2);
		set("trialBestTimes", new int[] {1, 2, 3, 4});
		// The fields are seeded with nonzero values and saved first, so the reset's effect on both
		// the fields and store a can be seen.
		call("saveGame", 1);
		byte[] saved = record("a");
		// Row 10 sets qualifyingTime to 0, lastTrack to -1 and the trial bests to zeros, then
		// rewrites store a; the menu stays on screen 27.
		choose(10);
		assertEquals(27, screen());
		assertEquals(0, getInt("qualifyingTime"));
		assertEquals(-1, getInt("lastTrack"));
		assertArrayEquals(new int[4], (int[]) get("trialBestTimes"));
		assertFalse("saved in store a", java.util.Arrays.equals(saved, record("a")));
		quit();
		// Quitting leaves gameMode at 1, although the trial ran with mode 2.
		assertEquals(1, getInt("gameMode"));
	}

	@Test
	public void aTimeTrialWithSoundOnEndsAtTheFirstLapLineAfterItsClock() throws Exception {
		newCareerTimeTrial();
		// When flag 1 is clear, the toggle row and then row 3 are chosen, so the race resumes with
		// the flag set.
		if (!((Boolean) call("hasFlag", 1)).booleanValue()) {
			openMenu();
			choose(5);
			choose(3);
		}
		assertTrue("sound on", (Boolean) call("hasFlag", 1));
		QuickRaceTest.ride(6000);
		assertEquals("past the start line", 0, getInt("completedLaps"));
		set("timeLeft", 3000);
		// With timeLeft cut to 3000, the clock runs out mid-lap, yet the trial only ends at the
		// next lap line: stage 12 with one lap done.
		QuickRaceTest.ride(110000);
		assertEquals("time up at the lap line", 12, getInt("stage"));
		assertEquals(1, getInt("completedLaps"));
		int best = getInt("bestTime");
		// rank counts the first ranking times at or below the best, capped at 9. Example: best
		// 50000 against 40000, 45000, 52000 gives rank 2 and the row "3/10".
		int rank = 0;
		while (rank < 9 && ((int[]) get("rankingTimes"))[rank] <= best) {
			rank++;
		}
		awaitScreen(21);
		assertEquals(best, ((int[]) get("trialBestTimes"))[getInt("selectedTrack")]);
		String[] rows = CareerTest.rowTexts();
		assertTrue(rows[1], rows[1].endsWith(" " + (rank + 1) + "/10"));
		// formatTime fills an 8-char buffer, and the trimmed text is what the row must end with.
		assertTrue(rows[3], rows[3].endsWith(new String((char[]) call("formatTime", best, new char[8], false)).trim()));
		assertTrue("no error: " + errors, CareerTest.errorsOutsidePaint().isEmpty());
		press(SOFT_RIGHT);
		awaitScreen(19);
		press(SOFT_RIGHT);
		awaitScreen(4);
	}

	@Test
	public void hostPauseParksTheRaceOnThePauseMenuUntilResumed() throws Exception {
		choose(1);
		awaitScreen(20);
		raceFrom(4);
		Object thread = get("gameThread");
		// A host pause during the race ends with pauseState 2: the loop parked on pause menu 27.
		host("pauseApp");
		awaitPending(2);
		assertEquals(4, state());
		assertEquals(27, screen());
		int depth = getInt("stateStackTop");
		long pausedAt = ((Long) get("pauseStartTime")).longValue();
		int frames = getInt("frameCounter");
		assertEquals("the clock stops", 0, clockRun());
		// An unchanged frameCounter shows that the loop itself stopped, not just the clock.
		assertEquals("the loop is parked", frames, getInt("frameCounter"));

		// Repeating pauseApp or calling hideNotify while paused changes neither pauseState nor the
		// original pause stamp.
		host("pauseApp");
		call("hideNotify");
		assertEquals(2, getInt("pauseState"));
		assertEquals(pausedAt, ((Long) get("pauseStartTime")).longValue());

		// startApp wakes the same thread and clears the stamp to -1. The game stays on the pause
		// menu without pushing it again, and the clock waits for continue.
		host("startApp");
		awaitPending(0);
		assertSame("no second thread", thread, get("gameThread"));
		Thread.sleep(300);
		assertEquals("the pause stamp is cleared", -1L, ((Long) get("pauseStartTime")).longValue());
		assertNotEquals("the loop runs", frames, getInt("frameCounter"));
		assertEquals("still on the pause menu", 27, screen());
		assertEquals("no second menu", depth, getInt("stateStackTop"));
		assertEquals("the clock waits for continue", 0, clockRun());

		host("startApp");
		// A second startApp and showNotify while running leave everything as it was.
		call("showNotify");
		assertEquals(0, getInt("pauseState"));
		assertEquals(27, screen());
		// On the pause menu the right soft key also continues the race.
		press(SOFT_RIGHT);
		assertEquals(5, state());
		assertTrue(clockRun() > 0);
		openMenu();
		quit();
	}

	@Test
	public void pauseAndResumeBeforeTheLoopParksStillOpensTheMenuWithoutWaiting() throws Exception {
		choose(1);
		awaitScreen(20);
		raceFrom(4);
		// Holding pauseLock keeps the loop from reacting between the calls. A pause sets 1, and a
		// resume while still 1 gives 3. Once the lock is released the state returns to 0 and the
		// menu opens, though the loop never parked.
		synchronized (get("pauseLock")) {
			call("pause");
			assertEquals(1, getInt("pauseState"));
			call("resume");
			assertEquals(3, getInt("pauseState"));
		}
		awaitPending(0);
		awaitScreen(27);
		int frames = getInt("frameCounter");
		Thread.sleep(300);
		assertNotEquals("the loop never parked", frames, getInt("frameCounter"));
		quit();
	}

	@Test
	public void hostPauseOnAStartScreenShowsThePausedNoticeAndReturnsToIt() throws Exception {
		// Only a fresh start reaches the start screens again. A pause on screen 1 pushes the
		// paused notice, screen 2 in state 9, as one stack entry, and a key pops it.
		restart();
		awaitScreen(1);
		host("pauseApp");
		awaitPending(2);
		assertEquals(9, state());
		assertEquals(2, screen());
		host("pauseApp");
		host("startApp");
		awaitPending(0);
		assertEquals("the notice stays until a key", 9, state());
		assertEquals(1, getInt("stateStackTop"));
		press(FIRE);
		awaitScreen(1);
		assertEquals(0, getInt("stateStackTop"));
		press(SOFT_LEFT);
		awaitScreen(3);
		press(FIRE);
		awaitScreen(4);

		// On the main menu a pause parks the loop and shows nothing.
		host("pauseApp");
		awaitPending(2);
		host("startApp");
		awaitPending(0);
		// After the resume the main menu still shows in state 3, with nothing pushed over it.
		assertEquals(3, state());
		assertEquals(4, screen());
	}
}

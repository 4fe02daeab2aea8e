/*
 * Drives one running copy of the game under MicroEmulator through the GameHarness helpers, by
 * sending key events, polling and setting its fields, and calling its methods by name. The tests
 * run in name order because they share that game: the first one leaves it on the track screen
 * (20), and the second starts its race from there. Races are driven by helpers that start a row's
 * race, steer until the race stage changes, and paint a frame off screen so that drawing code and
 * HUD caches are exercised.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Quick race from the main menu: track screen, a race run by laps, results, the saved best time, and #1983. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest extends GameHarness {

	@BeforeClass
	public static void startGame() throws Exception {
		// Runs once for the whole class, so every test sees the state the previous one left
		// behind.
		start();
		toMainMenu();
	}

	static void down(int key) {
		// Sends only the press, so the key stays held until up is called; ride depends on this to
		// keep the throttle down.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static void up(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	static int stage() throws Exception {
		return getInt("stage");
	}

	static void awaitStage(final int stage, long millis) throws Exception {
		await("stage " + stage, millis, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Both the game state and the stage must match; await gives up after millis.
				return Boolean.valueOf(state() == 5 && stage() == stage);
			}
		});
	}

	/** On the track screen: starts the row's race and waits for the countdown to end (beeps sampled on the way). */
	static boolean startRace(int row) throws Exception {
		choose(row);
		awaitRaceLoaded(15000);
		press(FIRE);
		boolean beeped = false;
		long end = System.currentTimeMillis() + 15000;
		while (stage() != 9 && System.currentTimeMillis() < end) {
			// Samples the jingle index every 40 ms during the countdown; once 4 has been seen,
			// beeped stays true.
			beeped |= getInt("selectedIndex") == 4;
			Thread.sleep(40);
		}
		// If the loop ran out of time without reaching stage 9, this short wait turns that into a
		// failure instead of a silent return.
		awaitStage(9, 100);
		return beeped;
	}

	/** Holds the throttle and leans towards the middle of the road until the race stage leaves 9. */
	static void ride(long millis) throws Exception {
		int held = 0;
		down(UP);
		long end = System.currentTimeMillis() + millis;
		while (stage() == 9 && System.currentTimeMillis() < end) {
			int x = ((int[][]) get("slotPositions"))[0][0];
			int lean = ((int[]) get("columnOffsets"))[0];
			// Example: x = 8192 gives -8192 * 150 / 4096 = -300; x = 40960 gives -1500, which is
			// clamped to -900.
			int want = Math.max(-900, Math.min(900, -x * 150 / 4096));
			// A band of ±200 around the wanted lean holds no key: with want -300, a lean of -400
			// holds nothing, while a lean of 0 presses LEFT.
			int key = lean < want - 200 ? RIGHT : lean > want + 200 ? LEFT : 0;
			// Keys change only when the wanted key changes, and the old key is released first, so
			// LEFT and RIGHT are never held together.
			if (key != held) {
				if (held != 0) {
					up(held);
				}
				if (key != 0) {
					down(key);
				}
				held = key;
			}
			Thread.sleep(100);
		}
		// Releases everything on the way out, so no key stays down into the next step or test.
		if (held != 0) {
			up(held);
		}
		up(UP);
	}

	/** Paints the canvas into an image as the display does, with the HUD marked for a full redraw. */
	static void paintFrame() throws Exception {
		set("hudDirty", Boolean.TRUE);
		Image image = Image.createImage(((Canvas) canvas).getWidth(), ((Canvas) canvas).getHeight());
		// paint is found by reflection and drawn into an off-screen image's Graphics; every
		// declared method with that name is invoked.
		for (java.lang.reflect.Method m : canvas.getClass().getDeclaredMethods()) {
			if (m.getName().equals("paint")) {
				m.setAccessible(true);
				m.invoke(canvas, image.getGraphics());
			}
		}
	}

	@Test
	public void a_quickRaceRunsByLapsToTheResultsAndSavesTheBestTime() throws Exception {
		choose(1);
		awaitScreen(20);
		assertEquals(0, getInt("selectedTrack"));
		// seen[0] keeps the starting track 0; four RIGHT presses must wrap back to 0.
		int[] seen = new int[5];
		for (int i = 1; i <= 4; i++) {
			press(RIGHT);
			seen[i] = getInt("selectedTrack");
		}
		assertArrayEquals("right cycles the four tracks", new int[] {0, 1, 2, 3, 0}, seen);
		// LEFT from track 0 wraps to 3, and RIGHT then returns to 0 without leaving the screen.
		press(LEFT);
		assertEquals(3, getInt("selectedTrack"));
		press(RIGHT);
		assertEquals(20, screen());
		int bestBefore = ((int[]) get("raceBestTimes"))[0];

		assertTrue("the countdown beeps", startRace(4));
		assertEquals("row 4 races one lap", 1, getInt("raceLaps"));
		assertEquals(1, getInt("gameMode"));
		assertEquals("the player and nine riders", 10, getInt("carCount"));
		// The pole slot stands on the line itself, so the first move crosses it.
		assertEquals("the start line was not crossed yet", getInt("playerGridSlot") == 0 ? 0 : -1, getInt("completedLaps"));

		ride(6000);
		paintFrame();
		// The threshold is 20 * 4096 = 81920 in the game's speed units.
		assertTrue("the rider speeds up", ((int[]) get("speeds"))[0] > 20 * 4096);
		int[] aiStates = (int[]) get("carState");
		for (int car = 1; car < 10; car++) {
			assertTrue("AI rider " + car + " races", aiStates[car] >= 1 && aiStates[car] <= 5);
		}
		assertEquals("the start line counts lap 0", 0, getInt("completedLaps"));
		assertEquals("HUD place cache", ((short[]) get("carRank"))[0], getInt("shownPlace"));
		assertTrue("HUD time sits right of the place", getInt("primaryOffset") > getInt("scrollPos"));

		ride(110000);
		assertEquals("the race ends after its lap", 10, stage());
		assertEquals(1, getInt("completedLaps"));
		int place = ((short[]) get("carRank"))[0];
		int best = getInt("bestTime");
		// The lap time must exceed 55000 and be no more than 500 below the race clock.
		assertTrue("lap time " + best + " at clock " + getInt("raceClock"), best > 55000 && best > getInt("raceClock") - 500);
		// carRank is 0-based, so a rank of 3 or more expects jingle 1 and ranks 0 to 2 expect
		// jingle 2.
		assertEquals("win or lose jingle", place >= 3 ? 1 : 2, getInt("selectedIndex"));
		assertNotNull("place shown", get("messageLines"));

		await("results", 12000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(screen() == 35 && state() == 10);
			}
		});
		Object results = get("currentScreen");
		assertEquals(10, ((char[][][]) results.getClass().getMethod("getFrames").invoke(results)).length);
		// The results row is the rank plus one; for example, rank 0 marks row 1.
		assertEquals("the player's row is marked", place + 1, getInt("highlightRow"));
		paintFrame();
		// The stored best only improves, so it must equal the smaller of the old and new times.
		assertEquals(Math.min(best, bestBefore), ((int[]) get("raceBestTimes"))[0]);
		assertNotNull(record("a"));
		press(FIRE);
		awaitScreen(20);
		assertEquals("the next track is selected", 1, getInt("selectedTrack"));

		restart();
		await("sound prompt or title", 15000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(state() == 3 && (builtScreen() == 1 || builtScreen() == 3));
			}
		});
		// Screen 1 is the sound prompt, which SOFT_LEFT answers; otherwise the title screen is
		// already showing.
		if (screen() == 1) {
			press(SOFT_LEFT);
		}
		awaitScreen(3);
		press(FIRE);
		awaitScreen(4);
		choose(1);
		awaitScreen(20);
		assertEquals("best time read back from record a", Math.min(best, bestBefore), ((int[]) get("raceBestTimes"))[0]);
	}

	@Test
	public void b_typing1983WhileRacingFinishesAtTheCurrentPlace() throws Exception {
		startRace(4);
		// As in the lap race: from the back of the grid the start line can be over 2.5 s away.
		ride(6000);
		// The throttle is held while the code is typed; the race must then end within 1 s.
		down(UP);
		typeKeys("#1983");
		awaitStage(10, 1000);
		up(UP);
		assertEquals("finished before the lap", 0, getInt("completedLaps"));
		assertNotNull(get("messageLines"));
		await("results", 12000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(screen() == 35 && state() == 10);
			}
		});
		assertEquals(((short[]) get("carRank"))[0] + 1, getInt("highlightRow"));
	}

	@Test
	public void c_keyStatesAndFinishingOrder() throws Exception {
		Object lock = get("lock");
		byte[] pending = (byte[]) get("pendingKeys");
		byte[] published = (byte[]) get("keyStates");
		// The game's lock is held while the key arrays are edited by hand; after it is released,
		// the sleep below lets a frame publish and clear slot 2.
		synchronized (lock) {
			call("setKeyState", 50, 1);
			assertEquals("'2' is slot 2, pressed", 1, pending[2]);
			call("setKeyState", 50, 2);
			// A press and a release before any frame combine to 3 in the pending slot.
			assertEquals("released before a frame saw it", 3, pending[2]);
			published[2] = 1;
			assertTrue("new press", (Boolean) call("isKeyPressed", 2));
			// 32772 is 0x8000 + 4, and 4 is the bit 1 << 2 for slot 2.
			assertTrue("throttle mask holds '2'", (Boolean) call("isAnyKeyHeld", 32772));
			published[2] = 5;
			assertFalse("seen press is not new", (Boolean) call("isKeyPressed", 2));
			assertTrue("but still held", (Boolean) call("isAnyKeyHeld", 32772));
			published[2] = 7;
			assertFalse("released", (Boolean) call("isAnyKeyHeld", 32772));
			published[2] = 0;
		}
		Thread.sleep(400);
		assertEquals("a frame publishes the tap, then clears it", 0, pending[2]);
		assertEquals(0, published[2]);

		set("carRank", new short[] {1, 2, 0});
		set("carCount", 3);
		// With ranks {1, 2, 0}, car 2 is first, car 0 (the player) second and car 1 third; at the
		// player's own rank the search steps forward to car 1, or back to car 2, and a rank of 5
		// among 3 cars gives -1.
		assertEquals("leader's car", 2, call("findCarAtRank", 0, false, false));
		assertEquals("the player's own place steps on", 1, call("findCarAtRank", 1, false, false));
		assertEquals("or back", 2, call("findCarAtRank", 1, true, false));
		assertEquals(-1, call("findCarAtRank", 5, false, false));
	}
}

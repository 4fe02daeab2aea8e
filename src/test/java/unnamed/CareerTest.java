/*
 * Plays a whole career through the harness. It starts a season, steps through all 18 riders and
 * picks rider 16, then ends each of the four races at once by typing #1983. After each race it
 * checks the points gained against the positionPoints table and the standings order. After the
 * first race it restarts the MIDlet to prove that store "a" restores the season. After the fourth
 * it checks the season-end screen 37, and that a new career confirmed on screen 14 clears races
 * and points. rowTexts, text and entry read menus, language texts and rider fields by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Career: new season, rider choice, four races finished with the #1983 code, standings, season end, continue after a restart. */
public class CareerTest extends GameHarness {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void seasonOfFourRacesIsScoredStoredContinuedAndEnded() throws Exception {
		toMainMenu();
		choose(2);
		awaitScreen(17);
		// A new career's default name is "RIDER"; assertStored expects the same string as the
		// first field of the record.
		assertEquals("RIDER", new String((char[]) get("playerName")));
		Set<String> riders = new HashSet<String>();
		// Eighteen RIGHT presses visit each rider once and wrap from 17 back to 0; the set proves
		// that all 18 names differ.
		for (int r = 0; r < 18; r++) {
			assertEquals(r, getInt("selectedRider"));
			String[] rows = rowTexts();
			riders.add(rows[0]);
			assertEquals(text(88 + r), rows[0]);
			assertTrue(rows[1], rows[1].endsWith(text(65688 + entry(r, 1))));
			assertTrue(rows[2], rows[2].endsWith(text(65699 + entry(r, 2))));
			press(RIGHT);
		}
		assertEquals(18, riders.size());
		assertEquals(0, getInt("selectedRider"));
		// From rider 0, the first LEFT wraps to 17 and the second gives 16.
		press(LEFT);
		press(LEFT);
		assertEquals(16, getInt("selectedRider"));
		press(FIRE);
		awaitScreen(19);
		assertEquals(16, getInt("savedRider"));

		raceAndCheckPoints(1);
		press(FIRE);
		awaitScreen(19);
		// These snapshots from after race 1 are compared with what the restarted game loads.
		short[] points = (short[]) get("teamPoints");
		int[] bestRaces = (int[]) get("raceBestTimes");
		assertTrue(rowTexts()[1].contains("2/4"));
		assertStored(1, false);

		// restart keeps the record stores, so the main menu's row 0 must bring back the saved
		// season from store "a".
		restart();
		awaitScreen(1);
		press(SOFT_LEFT);
		awaitScreen(3);
		press(FIRE);
		awaitScreen(4);
		choose(0);
		awaitScreen(19);
		assertTrue(rowTexts()[1].contains("2/4"));
		assertEquals(16, getInt("selectedRider"));
		assertArrayEquals(points, (short[]) get("teamPoints"));
		for (int i = 0; i < 4; i++) {
			// A race ended by the code has no lap time: its best of 0 means none and loads as the track's default.
			assertTrue(bestRaces[i] == 0 || bestRaces[i] == ((int[]) get("raceBestTimes"))[i]);
		}
		// After race 4, FIRE leads to the season-end screen 37 instead of the next-race screen 19,
		// so screen 19 is awaited only for races 2 and 3.
		for (int race = 2; race <= 4; race++) {
			raceAndCheckPoints(race);
			press(FIRE);
			if (race < 4) {
				awaitScreen(19);
				assertTrue(rowTexts()[1].contains(race + 1 + "/4"));
			}
		}
		awaitScreen(37);
		assertTrue((Boolean) get("seasonFinished"));
		// After four races the counter reads 3, and the stored record holds the same 3 with the
		// finished flag set.
		assertEquals(3, getInt("racesCompleted"));
		assertArrayEquals((short[]) get("teamPoints"), (short[]) get("finalPoints"));
		assertTrue(rowTexts()[1].contains("4/4"));
		assertStored(3, true);
		// On a finished season, row 0 of the main menu reopens screen 37 rather than a next race.
		press(FIRE);
		awaitScreen(4);
		choose(0);
		awaitScreen(37);
		press(FIRE);
		awaitScreen(4);
		// With a saved career, row 2 first asks on screen 14; the left soft key answers yes.
		choose(2);
		awaitScreen(14);
		press(SOFT_LEFT);
		awaitScreen(17);
		assertFalse((Boolean) get("seasonFinished"));
		assertEquals(0, getInt("racesCompleted"));
		assertArrayEquals(new short[18], (short[]) get("teamPoints"));
		// Throwables logged from paint are ignored; any other logged throwable fails the test.
		assertTrue("no error: " + errors, errorsOutsidePaint().isEmpty());
	}

	/**
	 * From the next-race screen: the race, ended at once with #1983; the result gives places 1-10 the points of the
	 * table, and the standings list all riders by points, ties in rider order.
	 */
	private void raceAndCheckPoints(int race) throws Exception {
		assertTrue(rowTexts()[1].contains(race + "/4"));
		// The clone keeps the before values even if the game writes into the same array.
		short[] before = ((short[]) get("teamPoints")).clone();
		press(FIRE);
		awaitScreen(21);
		// In a career race, screen 21 opens with row 6 selected, and FIRE on it starts loading the
		// race.
		assertEquals(6, selectedRow());
		press(FIRE);
		awaitRaceLoaded(30000);
		// The char widens to 53, MIDP's KEY_NUM5, which takes the loaded race on towards stage 9.
		press('5');
		await("racing", 15000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return getInt("stage") == 9;
			}
		});
		typeKeys("#1983");
		await("results", 15000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// FIRE is pressed on each poll while stage is 10 and messageLineIndex is below
				// 3500. The wait ends on the results screen 33 in state 10.
				if (getInt("stage") == 10 && getInt("messageLineIndex") < 3500) {
					press(FIRE);
				}
				return screen() == 33 && state() == 10;
			}
		});
		short[] after = (short[]) get("teamPoints");
		short[] table = (short[]) get("positionPoints");
		// carRank[0] is the player's place as a zero-based index into positionPoints, so place 0
		// gains table[0].
		int place = ((short[]) get("carRank"))[0];
		int rider = getInt("selectedRider");
		assertEquals(table[place], after[rider] - before[rider]);
		int[] gained = new int[18];
		for (int i = 0; i < 18; i++) {
			gained[i] = after[i] - before[i];
		}
		// Only ten places score, so expected holds eight zeros plus table[0..9]. Once both arrays
		// are sorted, the gains must match them whichever rider took which place.
		int[] expected = new int[18];
		for (int i = 0; i < 10; i++) {
			expected[8 + i] = table[i];
			assertTrue(rowTexts()[i].endsWith(" " + table[i]));
		}
		Arrays.sort(gained);
		Arrays.sort(expected);
		assertArrayEquals(expected, gained);

		press(FIRE);
		awaitScreen(34);
		// sortStandings(true) returns the rider indices in standings order, best first.
		int[] order = (int[]) call("sortStandings", Boolean.TRUE);
		String[] rows = rowTexts();
		assertEquals(18, rows.length);
		for (int k = 0; k < 18; k++) {
			int r = order[k];
			assertEquals((k + 1) + " " + new String((char[]) call("getHintText", r)) + " " + entry(r, 3) + " "
					+ new String((char[]) call("getLabelText", r)) + " " + after[r], rows[k]);
			if (k > 0) {
				int a = after[order[k - 1]], b = after[order[k]];
				// Points fall down the list; on equal points the lower rider index comes first.
				assertTrue(a > b || a == b && order[k - 1] < order[k]);
			}
		}
	}

	/** Record 1 of store "a" holds name, rider, races done, points, the best times and the season-finished flag of the game. */
	private static void assertStored(int races, boolean finished) throws Exception {
		// The reads follow the order in which the record is written, so any change to that order
		// breaks every later assertion.
		DataInputStream a = new DataInputStream(new ByteArrayInputStream(record("a")));
		assertEquals("RIDER", a.readUTF());
		assertEquals(16, a.readInt());
		assertEquals(races, a.readInt());
		short[] points = (short[]) get("teamPoints");
		for (int i = 0; i < 18; i++) {
			assertEquals(points[i], a.readShort());
		}
		// These five ints must equal the live canvas fields of the same names.
		for (String loaded : new String[] {"loadProgress", "exitTimer", "raceTime", "lapTime", "viewX"}) {
			assertEquals(loaded, getInt(loaded), a.readInt());
		}
		// A count of 4 comes first, then one trial best and one race best for each track.
		assertEquals(4, a.readInt());
		for (int i = 0; i < 4; i++) {
			assertEquals(((int[]) get("trialBestTimes"))[i], a.readInt());
			assertEquals(((int[]) get("raceBestTimes"))[i], a.readInt());
		}
		// One int and then 18 ints (4 + 72 bytes) are skipped unchecked before the finished flag.
		a.skipBytes(4 + 18 * 4);
		assertEquals(finished, a.readBoolean());
	}

	/** The rows of the menu on show, the lines of each row and the columns of a results row joined by single spaces. */
	static String[] rowTexts() throws Exception {
		Object menu = get("currentScreen");
		char[][][] items = (char[][][]) menu.getClass().getMethod("getFrames").invoke(menu);
		String[] rows = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			StringBuilder b = new StringBuilder();
			for (char[] line : items[i]) {
				b.append(b.length() > 0 ? " " : "").append(line);
			}
			// Runs of spaces collapse first, and then each comma becomes a space.
			rows[i] = b.toString().replaceAll(" +", " ").replace(",", " ");
		}
		return rows;
	}

	static int entry(int rider, int field) throws Exception {
		return ((Number) call("getRiderField", rider, field)).intValue();
	}

	/** A text of the loaded language by key (page << 16 | id). */
	static String text(int key) throws Exception {
		// Sprite is loaded through the canvas's class loader, because a Sprite loaded by the
		// test's own loader would be a different class with empty statics.
		Class<?> sprite = canvas.getClass().getClassLoader().loadClass("unnamed.Sprite");
		int[] offsets = (int[]) field(sprite, "offsets").get(null);
		char[][][] frames = (char[][][]) field(sprite, "frames").get(null);
		// For key 65688, key >>> 16 gives page 1 and key & 0xffff gives 152, so the frame index is
		// 152 - offsets[1].
		return new String(frames[key >>> 16][(key & 0xffff) - offsets[key >>> 16]]);
	}

	static java.util.List<Throwable> errorsOutsidePaint() {
		java.util.List<Throwable> left = new java.util.ArrayList<Throwable>();
		for (Throwable t : errors) {
			// A throwable counts as a paint error when any frame of its stack trace is a paint
			// call.
			if (!Arrays.toString(t.getStackTrace()).contains(".paint(")) {
				left.add(t);
			}
		}
		return left;
	}
}

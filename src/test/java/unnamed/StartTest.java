package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends GameHarness {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void firstRunGoesFromLoadingThroughLanguageAndSoundToTheMainMenu() throws Exception {
		// The loading bar (getLoadProgress, 4096 = full) only grows during the boot queue and ends full.
		int last = -1;
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && state() < 3; Thread.sleep(5)) {
			int ratio = ((Integer) call("getLoadProgress")).intValue();
			if (state() == 1 && ratio != -4096) {
				assertTrue("bar went back from " + last + " to " + ratio, ratio >= last);
				last = ratio;
			}
		}
		assertEquals(4096, last);
		assertEquals(-4096, ((Integer) call("getLoadProgress")).intValue());

		awaitScreen(0);
		// Each language name fits on one line of the text area.
		assertEquals("[English, Fran\u00e7ais, Italiano, Deutsch, Espa\u00f1ol]", rows().toString());
		press(FIRE);
		awaitScreen(1);
		assertEquals("[Enable sound?]", rows().toString());
		press(SOFT_LEFT);
		awaitScreen(3);
		// The prompt blinks: the title screen is rebuilt with and without it.
		boolean shown = false, hidden = false;
		for (int i = 0; i < 40 && !(shown && hidden); i++, Thread.sleep(50)) {
			String row = rows().get(0);
			shown |= row.equals("Press 5 to continue");
			hidden |= row.isEmpty();
		}
		assertTrue("prompt shown " + shown + ", hidden " + hidden, shown && hidden);
		press(FIRE);
		awaitScreen(4);
		assertEquals(3, state());
		assertEquals("[Quick race, New career, Options, Help, Exit]", rows().toString());
		assertTrue("no error: " + errors, errors.isEmpty());
	}
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options (5): sound, the second on/off setting and the language, saved in store "b" and restored on a second start. */
public class SettingsTest extends GameHarness {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	static Object sprite(String name) throws Exception {
		return field(canvas.getClass().getClassLoader().loadClass("unnamed.Sprite"), name).get(null);
	}

	static boolean sound() throws Exception {
		return ((Boolean) call("hasFlag", Integer.valueOf(17))).booleanValue();
	}

	@Test
	public void optionsAreSavedAndComeBackOnTheNextStart() throws Exception {
		toMainMenu();
		Thread.sleep(500);
		assertTrue("sound stays on while the menus run", sound());
		choose(3);
		awaitScreen(5);
		assertEquals("[Language, Sound: On, Vibration: On]", rows().toString());
		choose(1);
		awaitScreen(5);
		choose(3);
		awaitScreen(5);
		assertEquals("[Language, Sound: Off, Vibration: Off]", rows().toString());
		// Store "b": sound flag, language index, second setting.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0}, record("b"));

		Object english = ((Object[]) sprite("frames"))[0];
		choose(0);
		awaitScreen(13);
		choose(1);
		awaitScreen(5);
		assertEquals(1, ((Integer) sprite("currentIndex")).intValue());
		assertNotSame("texts reloaded", english, ((Object[]) sprite("frames"))[0]);
		assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0}, record("b"));

		restart();
		// The language is known, so the start skips the language list and asks about sound.
		awaitScreen(1);
		assertEquals(1, ((Integer) sprite("currentIndex")).intValue());
		assertEquals(Boolean.FALSE, get("vibrationOn"));
		assertTrue(!sound());
		press(SOFT_RIGHT);
		awaitScreen(3);
		// No key: the title screen times out into the main menu.
		awaitScreen(4);
		choose(3);
		awaitScreen(5);
		assertEquals("[Language, Sound: Off, Vibration: Off]", rows().toString());
		assertTrue("no error: " + errors, errors.isEmpty());
	}
}

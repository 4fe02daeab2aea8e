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
		toMainMenu();
		assertEquals(3, state());
		assertEquals(-4096, ((Integer) call("computeRatio")).intValue());
		assertTrue("no error: " + errors, errors.isEmpty());
	}
}

/*
 * Starts the game with a JAD that lacks MIDlet-Name, MIDlet-Version and MIDlet-Vendor, walks from
 * the main menu through Help (8) to About (11), and checks that each missing property shows as
 * question marks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** About (11) when the JAD has no MIDlet-Name, MIDlet-Version or MIDlet-Vendor. */
public class AboutDefaultsTest extends GameHarness {

	@BeforeClass
	public static void startGame() throws Exception {
		start("-MIDlet-Name", "-MIDlet-Version", "-MIDlet-Vendor");
	}

	@Test
	public void aboutShowsPlaceholdersForMissingProperties() throws Exception {
		toMainMenu();
		choose(6);
		awaitScreen(8);
		choose(9);
		awaitScreen(11);
		assertEquals("?? version ?.?.? by ??", rows().get(0).replace('|', ' '));
	}
}

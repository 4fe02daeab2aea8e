package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Help (8), its pages (9, 10), About (11) and the back soft key of the front-end screens. */
public class HelpTest extends GameHarness {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Before
	public void atMainMenu() throws Exception {
		if (screen() == 0) {
			toMainMenu();
		}
		for (int i = 0; i < 3 && screen() != 4; i++) {
			press(SOFT_RIGHT);
		}
	}

	static String title() throws Exception {
		Object menu = get("currentScreen");
		return new String(((char[][]) menu.getClass().getMethod("getLines").invoke(menu))[0]);
	}

	@Test
	public void helpPagesAndAboutShowTheirTexts() throws Exception {
		choose(6);
		awaitScreen(8);
		assertEquals("[How to play, Controls, About]", rows().toString());
		choose(0);
		awaitScreen(9);
		assertEquals("How to play", title());
		String page = rows().get(0);
		assertTrue(page, page.startsWith("Race against the other riders over|") && page.endsWith("|the championship."));
		assertTrue("page 9 drawn", litRows(paintScreen(), 0, 320) > 100);
		press(SOFT_RIGHT);
		awaitScreen(8);
		choose(1);
		awaitScreen(10);
		assertEquals("Controls", title());
		// $0 is empty and $1 the main menu's right soft key label.
		assertTrue(rows().get(0), rows().get(0).replace('|', ' ').endsWith("race menu. Exit leaves the game."));
		press(SOFT_RIGHT);
		awaitScreen(8);
		choose(9);
		awaitScreen(11);
		assertEquals("About", title());
		assertEquals("Racing Game version 1.0.0 by unnamed", rows().get(0).replace('|', ' '));
		press(SOFT_RIGHT);
		awaitScreen(8);
		press(SOFT_RIGHT);
		awaitScreen(4);
	}

	@Test
	public void backLeavesEachScreenToTheOneItCameFrom() throws Exception {
		// "row>screen" chooses a row, "B>screen" presses the back soft key.
		for (String step : "3>5 B>4 3>5 0>13 B>5 B>4 6>8 0>9 B>8 1>10 B>8 9>11 B>8 B>4".split(" ")) {
			String[] s = step.split(">");
			if (s[0].equals("B")) {
				press(SOFT_RIGHT);
			} else {
				choose(Integer.parseInt(s[0]));
			}
			awaitScreen(Integer.parseInt(s[1]));
		}
	}

	/** drawTextBox (text page styles 7, 8, 14) draws the lines that fit, and the arrow towards the hidden ones. */
	@Test
	public void textBoxDrawsItsLinesAndTheArrowsWhereTheTextGoesOn() throws Exception {
		choose(6);
		awaitScreen(8);
		choose(0);
		awaitScreen(9);
		Object page = get("currentScreen");
		Object font = get("font");
		int line = ((Integer) font.getClass().getMethod("getFirstValue").invoke(font)).intValue();
		int spacing = line + 2;
		int count = rows().get(0).split("[|]").length;
		// The page's lines fit in 300 pixels: all are drawn, no arrow.
		Image image = blank();
		int used = ((Integer) call("drawTextBox", image.getGraphics(), 10, 0, 230, 300, page, font, font)).intValue();
		assertEquals(count * spacing, used);
		for (int i = 0; i < count; i++) {
			assertTrue("line " + i, litRows(image, i * spacing, i * spacing + line) > 0);
		}
		assertEquals(0, litRows(image, used, 320));
		// 120 pixels hold fewer lines: at the top only the down arrow shows, at the end only the up arrow.
		call("pushHistory", 120 - 2 * line, count, spacing, 0, false);
		try {
			image = blank();
			assertEquals(120, call("drawTextBox", image.getGraphics(), 10, 0, 230, 120, page, font, font));
			assertEquals("up arrow at the top", 0, litRows(image, 0, line));
			assertTrue("down arrow", 0 < litRows(image, 120 - line, 120));
			int lines = litRows(image, line, 120 - line);
			call("setScrollRow", count - ((Integer) call("getVisibleRows")).intValue());
			image = blank();
			call("drawTextBox", image.getGraphics(), 10, 0, 230, 120, page, font, font);
			assertTrue("up arrow", 0 < litRows(image, 0, line));
			// The arrows are the one-glyph arrow texts, not a soft key label.
			int arrow = ((Integer) font.getClass().getMethod("measure", char[].class).invoke(font, get("helpText"))).intValue();
			assertTrue("arrow width", litColumns(image, 0, line) <= arrow);
			assertEquals("down arrow at the end", 0, litRows(image, 120 - line, 120));
			assertEquals("scrolled lines drawn", lines, litRows(image, line, 120 - line));
		} finally {
			call("popScrollHistory");
		}
		press(SOFT_RIGHT);
		awaitScreen(8);
		press(SOFT_RIGHT);
		awaitScreen(4);
	}

	static Image blank() {
		Image image = Image.createImage(240, 320);
		image.getGraphics().fillRect(0, 0, 240, 320);
		return image;
	}

	static Image paintScreen() throws Exception {
		Image image = blank();
		java.lang.reflect.Method paint = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(canvas, image.getGraphics());
		return image;
	}

	/** How many pixel columns hold white pixels in rows y0 to y1. */
	static int litColumns(Image image, int y0, int y1) {
		int lit = 0;
		int[] column = new int[y1 - y0];
		for (int x = 0; x < image.getWidth(); x++) {
			image.getRGB(column, 0, 1, x, y0, 1, column.length);
			for (int pixel : column) {
				if ((pixel & 0xffffff) == 0xffffff) {
					lit++;
					break;
				}
			}
		}
		return lit;
	}

	/** How many pixel rows from y0 to y1 hold white (text) pixels. */
	static int litRows(Image image, int y0, int y1) {
		int[] row = new int[image.getWidth()];
		int lit = 0;
		for (int y = y0; y < y1; y++) {
			image.getRGB(row, 0, row.length, 0, y, row.length, 1);
			for (int pixel : row) {
				if ((pixel & 0xffffff) == 0xffffff) {
					lit++;
					break;
				}
			}
		}
		return lit;
	}
}

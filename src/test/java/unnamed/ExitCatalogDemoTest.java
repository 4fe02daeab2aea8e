package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Exit, the game catalog link and demo mode. Each test starts the game anew (the host destroys the
 * one running) with a JAD that sets or omits UNITYGAMECATALOGURL / UNITYDEMOMODE: MicroEmulator
 * rereads its properties JAD on every start.
 */
public class ExitCatalogDemoTest extends GameHarness {

	static final String URL = "http://example.com/catalog";
	/** What MicroEmulator's headless host tells the user for each platformRequest. */
	static final List<String> messages = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.add(text);
			}
		});
	}

	/** Rewrites the properties JAD with the given extra lines, has the host destroy the running game and start a new one, and goes on to the title screen. */
	static void restartWith(String... extraJadLines) throws Exception {
		Field f = Common.class.getDeclaredField("propertiesJad");
		f.setAccessible(true);
		Field common = Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		File jad = new File(new URL((String) f.get(common.get(null))).toURI());
		FileWriter out = new FileWriter(jad);
		out.write(new String(Files.readAllBytes(Paths.get("src/main/jad/game.jad")), "UTF-8"));
		for (String line : extraJadLines) {
			out.write(line + "\n");
		}
		out.close();
		restart();
		await("language or sound prompt", 15000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(state() == 3 && (builtScreen() == 0 || builtScreen() == 1));
			}
		});
		if (screen() == 0) {
			press(FIRE);
			awaitScreen(1);
		}
		press(SOFT_LEFT);
		awaitScreen(3);
	}

	static void deleteStores() throws Exception {
		for (String name : new String[] {"a", "b"}) {
			if (record(name) != null) {
				RecordStore.deleteRecordStore(name);
			}
		}
	}

	/** Awaits the menu screen with the given id, built (its sprite carries the id), and returns its row ids. */
	static int[] awaitBuilt(int id) throws Exception {
		awaitScreen(id);
		Object menu = get("currentScreen");
		Object[] slots = (Object[]) field(menu.getClass(), "slots").get(menu);
		assertEquals("screen built", id, ((int[]) slots[0])[0]);
		return (int[]) slots[2];
	}

	@Test
	public void exitAsksThenNoReturnsAndYesSavesBothStoresEndsTheLoopAndDestroysTheMidlet() throws Exception {
		restartWith();
		// Without UNITYDEMOMODE the title's time-out leads to the main menu.
		awaitBuilt(4);
		choose(7);
		awaitBuilt(12);
		press(SOFT_RIGHT);
		awaitBuilt(4);
		choose(7);
		awaitBuilt(12);
		deleteStores();
		final Thread loop = (Thread) get("gameThread");
		press(SOFT_LEFT);
		await("the game loop to end", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(!loop.isAlive());
			}
		});
		assertFalse(((Boolean) get("running")).booleanValue());
		assertNotNull(record("a"));
		assertEquals(6, record("b").length);
		// notifyDestroyed makes MicroEmulator start its launcher in the game's place.
		assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
		assertTrue("no error: " + errors, errors.isEmpty());
	}

	@Test
	public void hostDestroyingTheMidletStopsTheLoopAndSavesBothStores() throws Exception {
		restartWith();
		Thread loop = (Thread) get("gameThread");
		deleteStores();
		restart();
		assertFalse(loop.isAlive());
		assertNotNull(record("a"));
		assertEquals(6, record("b").length);
	}

	@Test
	public void catalogRowOnlyWithTheJadPropertyAndItsUrlGoesToPlatformRequest() throws Exception {
		restartWith();
		press(FIRE);
		assertEquals("[1, 2, 3, 6, 7]", Arrays.toString(awaitBuilt(4)));
		restartWith("UNITYGAMECATALOGURL: " + URL);
		press(FIRE);
		assertEquals("[1, 2, 3, 4, 6, 7]", Arrays.toString(awaitBuilt(4)));
		choose(4);
		awaitBuilt(7);
		messages.clear();
		press(SOFT_LEFT);
		awaitScreen(4);
		await("platformRequest", 2000, new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(!messages.isEmpty());
			}
		});
		assertEquals("MIDlet requests that the device handle the following URL: " + URL, messages.get(0));
	}

	@Test
	public void demoModeTitleTimeOutOrKeyStartsAQuickRace() throws Exception {
		restartWith("UNITYDEMOMODE: true");
		await("the demo race loading", 15000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(state() == 6);
			}
		});
		assertEquals(1, getInt("gameMode"));
		assertFalse(((Boolean) get("championshipMode")).booleanValue());
		restartWith("UNITYDEMOMODE: true");
		press(FIRE);
		assertEquals(6, state());
		assertEquals(1, getInt("raceLaps"));
		await("the demo race", 15000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				press(FIRE);
				return Boolean.valueOf(state() == 5);
			}
		});
	}
}

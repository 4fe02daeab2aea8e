package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the game as the player meets it: MicroEmulator's headless host, in this JVM, starts the
 * MIDlet RacingGame with its own MIDlet class loader. The game's classes live in that loader, so
 * the canvas is reached through GameMidlet.canvas of that loader and read by reflection. Keys go
 * through the emulator's display, as the phone's keypad sends them. One emulator per JVM: the pom
 * gives every test class its own JVM.
 */
public abstract class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final java.util.List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
	static MIDlet midlet;
	static Object canvas;

	/** Starts the game with the project's JAD plus the given extra JAD lines; a line "-Name" drops property Name. */
	static void start(String... extraJadLines) throws Exception {
		File jad = new File("target/test-" + System.nanoTime() + ".jad");
		FileWriter out = new FileWriter(jad);
		String base = new String(Files.readAllBytes(Paths.get("src/main/jad/game.jad")), "UTF-8");
		for (String line : extraJadLines) {
			base = line.startsWith("-") ? base.replaceAll("(?m)^" + line.substring(1) + ":.*\n", "") : base + line + "\n";
		}
		out.write(base);
		out.close();
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				if (event.getThrowable() != null) {
					errors.add(event.getThrowable());
				}
			}
		});
		Headless.main(new String[] {"--rms", "memory", "--propertiesjad", jad.getPath(),
				"--resizableDevice", "240", "320", "unnamed.RacingGame"});
		awaitCanvas(null);
	}

	/** Ends the running MIDlet as the phone does (destroyApp) and starts a new one in a fresh class loader; the record stores stay. */
	static void restart() throws Exception {
		Object old = canvas;
		Field common = Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		((Common) common.get(null)).initMIDlet(true);
		awaitCanvas(old);
	}

	private static void awaitCanvas(Object old) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m.getClass().getName().equals("unnamed.RacingGame")) {
				Object c = m.getClass().getClassLoader().loadClass("unnamed.GameMidlet").getField("canvas").get(null);
				if (c != null && c != old) {
					midlet = m;
					canvas = c;
					return;
				}
			}
			Thread.sleep(50);
		}
		fail("the game did not start: " + errors);
	}

	static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A field of the canvas (instance or static) under its name in GameScreen.java. */
	static Object get(String name) throws Exception {
		return field(canvas.getClass(), name).get(canvas);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(canvas.getClass(), name).set(canvas, value);
	}

	/** Calls a method of the canvas by name and argument count. */
	static Object call(String name, Object... args) throws Exception {
		for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(canvas, args);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** The top of the game's state stack (0 boot … 5 race … 11 after a race). */
	static int state() throws Exception {
		return ((Integer) call("peekState")).intValue();
	}

	/** The id of the menu screen on show. */
	static int screen() throws Exception {
		return getInt("currentScreenId");
	}

	/** The id of the selected row of the menu on show. */
	static int selectedRow() throws Exception {
		Object menu = get("currentScreen");
		return ((Integer) menu.getClass().getMethod("getCurrentFrame").invoke(menu)).intValue();
	}

	/** The rows of the menu on show, each a list of lines; null while the menu is not built. */
	static char[][][] frames() throws Exception {
		Object menu = get("currentScreen");
		return menu == null ? null : (char[][][]) menu.getClass().getMethod("getFrames").invoke(menu);
	}

	/**
	 * The id of the menu on show once showScreen has built it, else -1. Read under the canvas's lock,
	 * which showScreen holds while it builds the menu; at boot the id is still 0 before the first
	 * screen is built.
	 */
	static int builtScreen() throws Exception {
		synchronized (canvas) {
			return frames() != null ? screen() : -1;
		}
	}

	/** The rows of the menu on show, each row's lines joined with '|'. */
	static java.util.List<String> rows() throws Exception {
		java.util.List<String> rows = new java.util.ArrayList<String>();
		for (char[][] row : frames()) {
			StringBuilder b = new StringBuilder();
			for (char[] line : row) {
				b.append(b.length() == 0 ? "" : "|").append(line);
			}
			rows.add(b.toString());
		}
		return rows;
	}

	/** Presses and releases a key, each held long enough for a frame (125 ms) to see it. */
	static void press(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(200);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(200);
	}

	static void typeKeys(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}

	static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.call().booleanValue()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what + " (state " + state() + ", screen " + screen() + ", errors " + errors + ")");
	}

	static void awaitScreen(final int id) throws Exception {
		await("screen " + id, 15000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(builtScreen() == id && (state() == 3 || state() == 4 || state() == 10));
			}
		});
	}

	/** Waits until a race has loaded: state 6 ("press key") with the loading queue done. */
	static void awaitRaceLoaded(long millis) throws Exception {
		await("race loaded", millis, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(state() == 6 && ((Integer) GameHarness.call("getLoadProgress")).intValue() == -4096);
			}
		});
	}

	/** Moves the menu cursor down to the row with the given id, then selects it. */
	static void choose(int rowId) throws Exception {
		for (int i = 0; i < 12 && selectedRow() != rowId; i++) {
			press(DOWN);
		}
		if (selectedRow() != rowId) {
			fail("no row " + rowId + " on screen " + screen());
		}
		press(FIRE);
	}

	/** Record 1 of a record store, or null when there is none. */
	static byte[] record(String store) throws Exception {
		String[] names = RecordStore.listRecordStores();
		if (names == null || !java.util.Arrays.asList(names).contains(store)) {
			return null;
		}
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** From a fresh start: English, sound on, past the title to the main menu. */
	static void toMainMenu() throws Exception {
		awaitScreen(0);
		press(FIRE);
		awaitScreen(1);
		press(SOFT_LEFT);
		awaitScreen(3);
		press(FIRE);
		awaitScreen(4);
	}
}

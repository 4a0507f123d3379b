import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import javax.microedition.rms.RecordStore;

import static org.junit.Assert.fail;

/**
 * Starts the game in MicroEmulator's headless host with the start command's arguments, presses
 * keys through the host's display and reads what the game computed. The game's classes live in
 * the host's MIDlet class loader, so they are read by name.
 */
class Host {
	/**
	 * Negative codes stand for the arrows, fire, soft keys and clear; digits, '*' and '#' are
	 * passed as characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, CLEAR = -8;
	static ClassLoader game;

	/** Starts the game; fresh clears the record stores that an earlier start left. */
	static void start(boolean fresh) throws Exception {
		if (game != null) {
			// ends the last game's repaint loop, as GameCanvas.stop does
			field(game.loadClass("GameCanvas"), "thread").set(get("Game", "gs"), null);
		}
		if (fresh) {
			// With "--rms file" the record stores live under this folder, so deleting it gives a
			// first-run game.
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		Headless.main(new String[] { "--rms", "file", "--appclasspath", "target/game.jar", "Game" });
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String cls, String name) throws Exception {
		// Static fields only; pass an object to the other get.
		return field(game.loadClass(cls), name).get(null);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	/** Calls a game method by name; o is null for a static one. */
	static Object call(String cls, Object o, String name, Object... args) throws Exception {
		// The first method with that name and parameter count wins. getDeclaredMethods has no set
		// order, so overloads of equal arity cannot be told apart.
		for (Method m : game.loadClass(cls).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static int num(String cls, String name) throws Exception {
		Object v = get(cls, name);
		// Booleans read as 1 or 0; other numbers are narrowed to int.
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	static int num(Object o, String name) throws Exception {
		Object v = get(o, name);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	static boolean flag(String cls, String name) throws Exception {
		return num(cls, name) != 0;
	}

	static int state() throws Exception {
		return num("GameScreen", "state");
	}

	/** The hero, a Monster. */
	static Object hero() throws Exception {
		return get("GameScreen", "hero");
	}

	static int hero(String name) throws Exception {
		return num(hero(), name);
	}

	/** Unit i of a GameScreen.unitsByType group. */
	static Object unit(int type, int i) throws Exception {
		return ((Object[][]) get("GameScreen", "unitsByType"))[type][i];
	}

	static int count(int type) throws Exception {
		return ((short[]) get("GameScreen", "counts"))[type];
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) {
		display().keyPressed(key);
	}

	static void release(int key) {
		display().keyReleased(key);
	}

	/** Presses and releases each key in turn. */
	static void keys(int... keys) throws Exception {
		// Each key is held 40 ms, then 120 ms pass before the next.
		for (int k = 0; k < keys.length; k++) {
			press(keys[k]);
			Thread.sleep(40);
			release(keys[k]);
			Thread.sleep(120);
		}
	}

	/** Holds a key down for the given time. */
	static void hold(int key, long ms) throws Exception {
		press(key);
		Thread.sleep(ms);
		release(key);
		Thread.sleep(60);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Checks at least once, every 10 ms, and fails only after the deadline with the check
		// still false.
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	static void waitFor(String what, Check check) throws Exception {
		waitFor(what, check, 10000);
	}

	static void waitState(int state, long ms) throws Exception {
		waitFor("state " + state, () -> state() == state, ms);
	}

	/** Walks the hero until its x reaches the given x, then lets go of the key. */
	static void walkTo(int x) throws Exception {
		// The direction is fixed at the start; the hero may stop a little past x after the
		// release.
		boolean right = num(hero(), "x") < x;
		press(right ? RIGHT : LEFT);
		waitFor("the hero at x " + x, () -> right ? num(hero(), "x") >= x : num(hero(), "x") <= x, 15000);
		release(right ? RIGHT : LEFT);
		Thread.sleep(200);
	}

	/** The first record of a record store, as the game reads it. */
	static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		// Takes whichever record the enumeration yields first; openRecordStore with false throws
		// if the store is missing.
		byte[] data = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		return data;
	}

	/** The hero's x in the save, which ends with the hero and a long. */
	static int savedX() throws Exception {
		byte[] save = record("hrrsv");
		// A big-endian short with 19 bytes after it, the last 8 of them the long; in a 100-byte
		// record it is bytes 79 and 80. The cast keeps a negative x negative.
		return (short) ((save[save.length - 21] & 255) << 8 | save[save.length - 20] & 255);
	}

	/** The colour of a pixel on the phone screen, as the host last painted it. */
	static int pixel(int x, int y) throws Exception {
		Object display = DeviceFactory.getDevice().getDeviceDisplay();
		EmulatorContext context = (EmulatorContext) field(display.getClass(), "context").get(display);
		Object image = context.getDisplayComponent().getDisplayImage();
		// Alpha is masked off so plain RGB values compare.
		return ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	/** Waits until the host has painted a pixel of the phone screen in the given colour. */
	static void waitPixel(int x, int y, int rgb) throws Exception {
		waitFor("colour " + Integer.toHexString(rgb) + " at " + x + "," + y, () -> pixel(x, y) == rgb);
	}

	/** Starts the game and waits for the title screen with its main menu. */
	static void title(boolean fresh) throws Exception {
		start(fresh);
		waitState(2, 20000);
	}

	/** Starts the game and plays its first level. */
	static void play(boolean fresh) throws Exception {
		title(fresh);
		play();
	}

	/** Types the cheat code on the title screen. */
	static void cheat() throws Exception {
		// The first six keys unlock; the final '5' hides the hint picture again.
		keys('1', '3', '0', '1', '3', '0', '5');
	}

	/** From the title screen: Play, then the level at the cursor's place, until play begins. */
	static void play() throws Exception {
		// Continue may come first, so RIGHT steps until Play. The first FIRE opens the level list,
		// and the second starts the level at its cursor.
		while (!"Play".equals(menuItem(0))) {
			keys(RIGHT);
		}
		keys(FIRE, FIRE);
		waitState(3, 20000);
	}

	static Object menu(int i) throws Exception {
		return ((Object[]) get("GameScreen", "menus"))[i];
	}

	/** The entries of GameScreen.menus[i]. */
	static String[] items(int i) throws Exception {
		// Only the first size entries are live.
		String[] items = new String[num(menu(i), "size")];
		System.arraycopy((String[]) get(menu(i), "items"), 0, items, 0, items.length);
		return items;
	}

	/** The entry at the cursor of GameScreen.menus[i]. */
	static String menuItem(int i) throws Exception {
		return ((String[]) get(menu(i), "items"))[num(menu(i), "cursor")];
	}
}

/*
 * Checks, through Host, the way from launch to the title menus and each menu job: the loading bar,
 * the main menu's wrapping spinner and its Continue entry, settings that apply on back and
 * persist, the help, high-score and about screens, the level list and the cheat code. Screens are
 * checked through GameScreen fields such as state and screenFlags, and through pixels of the
 * host's painted screen in the colours DataWriter gives the art. Two checks call game code
 * directly: Game.readFully on a stream that yields two bytes per read, and an OptionList built and
 * painted off screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** The way from the start to the title menus, and every menu job. */
public class MenuTest {
	/** Moves the main menu's spinner to the entry and selects it. */
	static void choose(String entry) throws Exception {
		// The main menu has at most seven entries and wraps, so eight RIGHT presses pass every
		// entry; the assert catches an entry that is missing.
		for (int i = 0; i < 8 && !entry.equals(Host.menuItem(0)); i++) {
			Host.keys(Host.RIGHT);
		}
		assertEquals(entry, Host.menuItem(0));
		Host.keys(Host.FIRE);
	}

	static Object sound(String name) throws Exception {
		return Host.get("GameCanvas", name);
	}

	@Test
	public void startShowsSplashLoadingBarAndTitleMenu() throws Exception {
		Host.start(true);
		// State 1 is loading, and loadProgress above 0 shows the bar has moved before the title
		// menu appears in state 2.
		Host.waitState(1, 10000);
		Host.waitFor("the loading bar", () -> Host.num("GameScreen", "loadProgress") > 0, 10000);
		Host.waitState(2, 20000);
		// Type 5 is the type that mn.bin gives the main menu.
		assertEquals(5, Host.num(Host.menu(0), "type"));
		assertEquals("Play", Host.menuItem(0));
		// the title picture, and the spinner's left arrow at (4, 178)
		Host.waitPixel(88, 104, 0x303050);
		// The pixel at (5, 180) lies inside the 8x12 arrow drawn at (4, 178), so it shows the
		// arrow's yellow.
		Host.waitPixel(5, 180, 0xE0D030);
		// a resource stream may hand over fewer bytes than asked for in one read
		byte[] data = { 1, 2, 3, 4, 5, 6 }, read = new byte[6];
		// Each read yields at most 2 bytes, so the 6 bytes need three reads, and readFully must
		// keep reading until all of them are in.
		Host.call("Game", null, "readFully", new DataInputStream(new ByteArrayInputStream(data) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 2));
			}
		}), read, 0, 6);
		assertArrayEquals(data, read);
	}

	@Test
	public void mainMenuCyclesAndListsContinueOnlyWithLivesSaved() throws Exception {
		Host.title(true);
		// A fresh start has no save, so Continue is absent and Play comes first.
		assertArrayEquals(new String[] { "Play", "Settings", "Help", "High scores", "About", "Exit" },
				Host.items(0));
		// The spinner wraps: LEFT from Play gives Exit, and two RIGHT presses go from Exit to Play
		// to Settings.
		Host.keys(Host.LEFT);
		assertEquals("Exit", Host.menuItem(0));
		Host.keys(Host.RIGHT, Host.RIGHT);
		assertEquals("Settings", Host.menuItem(0));
		// a level start saves three lives; quitting it lists Continue
		Host.play();
		Host.keys(Host.SOFT_LEFT, Host.UP, Host.FIRE);
		Host.waitState(2, 20000);
		assertEquals("Continue", Host.items(0)[0]);
		assertEquals(7, Host.items(0).length);
	}

	@Test
	public void settingsToggleApplyAndSurviveExit() throws Exception {
		Host.title(true);
		Object[] sounds = (Object[]) sound("sounds");
		assertSame(sounds[0], sound("currentSound"));
		choose("Settings");
		// screenFlags 4 is the settings screen; the three FIRE presses, with DOWN between them,
		// untick music, sound effects and hints.
		assertEquals(4, Host.num("GameScreen", "screenFlags"));
		Host.keys(Host.FIRE, Host.DOWN, Host.FIRE, Host.DOWN, Host.FIRE);
		boolean[] checked = (boolean[]) Host.get(Host.menu(2), "checked");
		assertArrayEquals(new boolean[] { false, false, false }, checked);
		// nothing is applied before back
		assertTrue(Host.flag("GameScreen", "musicOn"));
		// Back applies the changes: screenFlags returns to 1, all three flags go off and the title
		// music stops.
		Host.keys(Host.SOFT_RIGHT);
		assertEquals(1, Host.num("GameScreen", "screenFlags"));
		assertFalse(Host.flag("GameScreen", "musicOn"));
		assertFalse(Host.flag("GameScreen", "sfxOn"));
		assertFalse(Host.flag("GameScreen", "hintsOn"));
		assertNull(sound("currentSound"));
		assertEquals(0, Host.num(sounds[0], "playing"));
		// Exit followed by a start that keeps the record stores shows that the settings were
		// saved.
		choose("Exit");
		Host.title(false);
		assertFalse(Host.flag("GameScreen", "musicOn"));
		assertFalse(Host.flag("GameScreen", "sfxOn"));
		assertArrayEquals(checked, (boolean[]) Host.get(Host.menu(2), "checked"));
		assertNull(sound("currentSound"));
	}

	@Test
	public void helpHighScoresAndAboutOpenAndGoBack() throws Exception {
		Host.title(true);
		choose("Help");
		// Help, high scores and about set screenFlags to 8, 16 and 32, and back returns it to 1;
		// the high-score list shows the four names from mn.bin with their scores.
		assertEquals(8, Host.num("GameScreen", "screenFlags"));
		Host.keys(Host.SOFT_RIGHT);
		assertEquals(1, Host.num("GameScreen", "screenFlags"));
		choose("High scores");
		assertEquals(16, Host.num("GameScreen", "screenFlags"));
		assertArrayEquals(new String[] { "ACE - 80", "BOB - 68", "CAT - 55", "DAN - 32" }, Host.items(4));
		Host.keys(Host.FIRE);
		assertEquals(1, Host.num("GameScreen", "screenFlags"));
		choose("About");
		assertEquals(32, Host.num("GameScreen", "screenFlags"));
		Host.keys(Host.SOFT_RIGHT);
		assertEquals(1, Host.num("GameScreen", "screenFlags"));
		// a titled list with rounded rows (flag 512) has room for all its rows
		Constructor<?> make = Host.game.loadClass("OptionList").getDeclaredConstructors()[0];
		make.setAccessible(true);
		Object list = make.newInstance(0, 3, "Help", 512, Host.get(Host.menu(3), "font"), 0, 0, 0, 0);
		for (int i = 0; i < 3; i++) {
			Host.call("OptionList", list, "addItem", "Row");
		}
		Host.call("OptionList", list, "measure");
		Host.call("OptionList", list, "paint", Image.createImage(176, 208).getGraphics());
		assertEquals(3, Host.num(list, "visibleRows"));
	}

	@Test
	public void levelListShowsLevelsReachedAndPlayBegins() throws Exception {
		Host.title(true);
		choose("Play");
		// A fresh save has reached only the first level.
		assertArrayEquals(new String[] { "Level 1", "More levels" }, Host.items(1));
		Host.keys(Host.FIRE);
		Host.waitState(3, 20000);
		assertEquals(0, Host.num("GameScreen", "progress"));
		// the HUD strip and the energy bar, 42 px wide from x 38
		Host.waitPixel(2, 205, 0x303050);
		// The bar is 42 px wide, the hero's start energy, and starts at x 38, so x 79 is its last
		// red column and x 81 shows the strip's colour.
		Host.waitPixel(79, 199, 0xFF0000);
		Host.waitPixel(81, 199, 0x303050);
	}

	@Test
	public void cheatCodeShowsHintAndUnlocksCheatKeys() throws Exception {
		Host.title(true);
		// The first five code keys leave the cheat locked; the sixth unlocks it and shows the
		// magenta hint picture over the title, and '5' brings the title picture back.
		Host.keys('1', '3', '0', '1', '3');
		assertFalse(Host.flag("GameScreen", "cheatUnlocked"));
		Host.keys('0');
		assertTrue(Host.flag("GameScreen", "cheatUnlocked"));
		Host.waitPixel(88, 104, 0xD030D0);
		Host.keys('5');
		Host.waitPixel(88, 104, 0x303050);
	}
}

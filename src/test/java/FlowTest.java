/*
 * Drives the game through MicroEmulator's headless host via Host and checks lives, saving,
 * pausing, continuing, the ending, cheats and sounds by reading game fields after key presses.
 * Each test plays the level layout that DataWriter writes, and its positions come from that
 * layout: the hero starts at x 96, the spikes lie at x 40 behind the low wall, the plain pickup is
 * at 150, the guard at 350 and the first checkpoint box at x 390-400. Each test starts its own
 * game with fresh record stores and polls game state instead of counting frames.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The jobs around play: death and lives, pause, continue, the ending, cheats and sound. */
public class FlowTest {
	/** Jumps from the start over the low wall onto the spikes behind it. */
	static void die() throws Exception {
		// Returning to the start x first lets the left jump ('1' in the help text) clear the low
		// wall at column 4 and land on the spikes; the key stays held until the hero's state
		// reaches 3.
		Host.walkTo(96);
		Thread.sleep(300);
		Host.press('1');
		Host.waitFor("the hero's death", () -> Host.hero("state") == 3);
		Host.release('1');
	}

	/**
	 * Sound 0 of this GameCanvas array is the title music; the others are matched against the
	 * current sound by identity.
	 */
	static Object sound(int i) throws Exception {
		return ((Object[]) Host.get("GameCanvas", "sounds"))[i];
	}

	/**
	 * Polls until the canvas's current sound is that very object, so a later sound started before
	 * the poll would hide this one.
	 */
	static void waitSound(int i) throws Exception {
		Host.waitFor("sound " + i, () -> Host.get("GameCanvas", "currentSound") == sound(i));
	}

	@Test
	public void deathRestartsFromTheSaveUntilNoLivesAreLeft() throws Exception {
		Host.play(true);
		Host.walkTo(384);
		// lastSegment turning 1 shows the first checkpoint was passed and the save was written.
		Host.waitFor("checkpoint 1", () -> Host.num("GameScreen", "lastSegment") == 1);
		int saved = Host.savedX();
		// A level start saves three lives, and each death costs one, so difficulty reads 2, 1 and
		// 0 after the restarts; each restart puts the hero back at the saved x.
		for (int lives = 2; lives >= 0; lives--) {
			die();
			// Waiting first for a state other than 3 keeps waitState from matching the play state
			// before the restart has begun.
			Host.waitFor("the restart", () -> Host.state() != 3);
			Host.waitState(3, 10000);
			assertEquals(lives, Host.num("GameScreen", "difficulty"));
			assertEquals(saved, Host.hero("x"));
		}
		// A death with no lives left opens state 7, which offers only Quit and Restart; UP then
		// FIRE picks Quit.
		die();
		Host.waitState(7, 5000);
		assertArrayEquals(new String[] { "Quit", "Restart" }, Host.items(0));
		Host.keys(Host.UP, Host.FIRE);
		Host.waitState(2, 10000);
		// the save has no lives left, so the main menu lists no Continue
		assertEquals("Play", Host.items(0)[0]);
	}

	@Test
	public void pauseMenuResumesRestartsAndQuits() throws Exception {
		Host.play(true);
		Host.walkTo(168);
		// Walking to 168 passes the plain pickup at x 150, so one pickup is counted.
		assertEquals(1, Host.num("Monster", "collected"));
		Host.keys(Host.SOFT_LEFT);
		// Soft left pauses the game in state 4 with the cursor on Restart, the middle entry.
		assertEquals(4, Host.state());
		assertArrayEquals(new String[] { "Quit", "Restart", "Resume" }, Host.items(0));
		assertEquals("Restart", Host.menuItem(0));
		// DOWN then FIRE picks Resume; the next pair shows that soft right also leaves the pause.
		Host.keys(Host.DOWN, Host.FIRE);
		assertEquals(3, Host.state());
		Host.keys(Host.SOFT_LEFT, Host.SOFT_RIGHT);
		assertEquals(3, Host.state());
		int x = Host.hero("x");
		// Restart reloads the level, so the hero stands further back and the pickup count returns
		// to 0.
		Host.keys(Host.SOFT_LEFT, Host.FIRE);
		Host.waitFor("the restart", () -> Host.state() != 3);
		Host.waitState(3, 10000);
		assertTrue(Host.hero("x") < x);
		assertEquals(0, Host.num("Monster", "collected"));
		Host.keys(Host.SOFT_LEFT, Host.UP, Host.FIRE);
		Host.waitState(2, 10000);
	}

	@Test
	public void continueLoadsTheSavedLevelAndState() throws Exception {
		Host.play(true);
		Host.walkTo(300);
		// Group 5 holds the enemies in the order DataWriter writes them, with the shooter first,
		// so unit 1 is the guard.
		Object guard = Host.unit(5, 1);
		// The guard has energy 2 and a SHOT deals 1, so it takes two shots; the second waits until
		// group 0's count falls to 0, which means the first shot is gone.
		Host.keys(Host.FIRE);
		Host.waitFor("the shot to go", () -> Host.count(0) == 0);
		Host.keys(Host.FIRE);
		Host.waitFor("the enemy's death", () -> Host.num(guard, "state") == 3);
		Host.walkTo(384);
		Host.waitFor("checkpoint 1", () -> Host.num("GameScreen", "lastSegment") == 1);
		int saved = Host.savedX();
		// Quitting after the checkpoint keeps the save, so the main menu opens on Continue.
		Host.keys(Host.SOFT_LEFT, Host.UP, Host.FIRE);
		Host.waitState(2, 10000);
		assertEquals("Continue", Host.menuItem(0));
		Host.keys(Host.FIRE);
		Host.waitState(3, 10000);
		assertEquals(0, Host.num("GameScreen", "progress"));
		assertEquals(saved, Host.hero("x"));
		// the enemy killed before the save stays dead
		assertEquals(3, Host.num(Host.unit(5, 1), "state"));
		assertEquals(0, Host.num(Host.unit(5, 1), "visible"));
		// enemyCount 1 means only the shooter is left.
		assertEquals(1, Host.num("Monster", "enemyCount"));
		// the save kept three lives; continuing costs one
		assertEquals(2, Host.num("GameScreen", "difficulty"));
	}

	@Test
	public void endingAfterTheLastLevelThenNameEntryAndHighScores() throws Exception {
		// The cheat code typed on the title lets '*' finish each level at once.
		Host.title(true);
		Host.cheat();
		Host.play();
		for (int level = 0; level < 11; level++) {
			// the plain pickup near the start, then the cheat's finish
			Host.walkTo(130);
			// '*' ends the level in state 8 and FIRE moves on; after the eleventh level no new
			// play begins, and state 9 shows the ending text.
			Host.keys('*');
			Host.waitState(8, 5000);
			Host.keys(Host.FIRE);
			if (level < 10) {
				Host.waitState(3, 10000);
			}
		}
		Host.waitState(9, 5000);
		assertArrayEquals(new String[] { "The end", "All eleven", "levels are", "cleared!" }, Host.items(0));
		Host.keys(Host.FIRE);
		// 11 pickups score 33, above the fourth entry
		Host.waitState(6, 5000);
		// After these keys the first name entry reads "ZE"; CLEAR and '2' then make it "ZA", and
		// soft left stores it.
		Host.keys('9', '9', '9', '9', '#', '3', '3');
		assertEquals("ZE", ((String[]) Host.get(Host.menu(1), "items"))[0]);
		Host.keys(Host.CLEAR, '2', Host.SOFT_LEFT);
		Host.waitState(2, 10000);
		MenuTest.choose("High scores");
		// ZA's 33 beats DAN's 32, so ZA takes the fourth place.
		assertArrayEquals(new String[] { "ACE - 80", "BOB - 68", "CAT - 55", "ZA - 33" }, Host.items(4));
	}

	@Test
	public void cheatKeysWorkOnlyAfterTheCode() throws Exception {
		Host.play(true);
		// Before the code, '*' and '#' change nothing: play goes on and damage stays on.
		Host.keys('*', '#');
		assertEquals(3, Host.state());
		assertTrue(Host.flag("GameScreen", "damageOn"));
		Host.keys(Host.SOFT_LEFT, Host.UP, Host.FIRE);
		Host.waitState(2, 10000);
		Host.cheat();
		Host.play();
		// '#' turns damage off, and walking to 330 puts the hero beside the guard at 350.
		Host.keys('#');
		// next to the enemy, whose strikes now do no harm
		Host.walkTo(330);
		Object guard = Host.unit(5, 1);
		// Guard state 4 is its strike; 1.5 s later the hero still has the start energy of 42 from
		// the data.
		Host.waitFor("a strike", () -> Host.num(guard, "state") == 4);
		Thread.sleep(1500);
		assertEquals(42, Host.hero("energy"));
		// A second '#' turns damage back on, so the next strike lowers the energy.
		Host.keys('#');
		Host.waitFor("a strike that hurts", () -> Host.hero("energy") < 42);
		Host.keys('*');
		assertEquals(8, Host.state());
	}

	@Test
	public void soundsPlayForEachEventUntilSwitchedOff() throws Exception {
		Host.title(true);
		Object music = Host.get("GameCanvas", "currentSound");
		assertSame(sound(0), music);
		assertEquals(200, Host.num(music, "loops"));
		Host.play();
		// Play starting brings sound 6, death sound 5, the pickup sound 3, the first shot sound 1,
		// the second shot sound 2 and the power key '7' sound 4; the powers at x 200-280 are
		// collected on the way to 300.
		waitSound(6);
		die();
		waitSound(5);
		Host.waitFor("the restart", () -> Host.state() != 3);
		Host.waitState(3, 10000);
		Host.walkTo(160);
		waitSound(3);
		Host.walkTo(300);
		Host.keys(Host.FIRE);
		waitSound(1);
		Host.waitFor("the shot to go", () -> Host.count(0) == 0);
		Host.keys(Host.FIRE);
		waitSound(2);
		Host.keys('7');
		waitSound(4);
		// Quitting to the title brings the music back.
		Host.keys(Host.SOFT_LEFT, Host.UP, Host.FIRE);
		Host.waitState(2, 10000);
		assertSame(sound(0), Host.get("GameCanvas", "currentSound"));
		// sound effects off
		MenuTest.choose("Settings");
		// DOWN reaches Sound effects, FIRE unticks it and soft right goes back, which applies the
		// change.
		Host.keys(Host.DOWN, Host.FIRE, Host.SOFT_RIGHT);
		Host.play();
		Host.walkTo(160);
		assertEquals(1, Host.num("Monster", "collected"));
		// With effects off, collecting the pickup leaves no current sound.
		assertNull(Host.get("GameCanvas", "currentSound"));
	}
}

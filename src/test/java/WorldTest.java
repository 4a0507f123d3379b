/*
 * Drives a running level and checks the units the hero meets, reading their fields by name through
 * Host and polling until a condition holds or a timeout ends the wait. Most tests start with
 * Host.play(true) and walk the hero to a spot first; the checkpoint test instead goes through the
 * title, a cheat and a plain Host.play(). Units are fetched as Host.unit(type, index), so the same
 * pair always names the same enemy, platform, switch or spawner.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** What a level holds besides the hero: enemies, platforms, the switch, the spawner, checkpoints. */
public class WorldTest {
	@Test
	public void enemyPatrolsTurnsShootsAndKillsTheHero() throws Exception {
		Host.play(true);
		Host.walkTo(800);
		Object shooter = Host.unit(5, 0);
		int min = Host.num(shooter, "minX");
		int max = Host.num(shooter, "maxX");
		int facing = Host.num(shooter, "facingLeft");
		// One-element arrays let the polling lambda record results, since it can only capture
		// effectively final locals; the OR keeps a turn or shot seen in any single sample.
		boolean[] turned = new boolean[1];
		boolean[] shot = new boolean[1];
		Host.waitFor("the hero's death", () -> {
			int x = Host.num(shooter, "x");
			// Checked on every poll, so the shooter must stay inside its patrol range for the
			// whole wait, not just at its end.
			assertTrue("x " + x, x >= min && x <= max);
			turned[0] |= Host.num(shooter, "facingLeft") != facing;
			shot[0] |= Host.count(0) > 0;
			return Host.hero("state") == 3;
		}, 20000);
		assertTrue(turned[0]);
		assertTrue(shot[0]);
		assertTrue(Host.hero("energy") <= 0);
	}

	@Test
	public void platformsCarryBreakAndStopAndTheHazardKills() throws Exception {
		Host.play(true);
		Thread.sleep(300);
		// behind the low wall lie the spikes
		Host.press('1');
		Host.waitFor("the hero's death", () -> Host.hero("state") == 3);
		Host.release('1');
		// The game state leaves 3 when the hero dies and returns to it once the level restarts, so
		// the lift checks run in a fresh level.
		Host.waitFor("the restart", () -> Host.state() != 3);
		Host.waitState(3, 10000);
		Object lift = Host.unit(6, 1);
		Host.walkTo(728);
		// For this lift the test treats maxX as its lowest y, the end of its vertical run.
		Host.waitFor("the lift at its bottom", () -> Host.num(lift, "y") == Host.num(lift, "maxX"));
		Host.keys(Host.UP);
		Host.waitFor("the hero on the lift", () -> Host.get("Monster", "ridingPlatform") == lift);
		int y = Host.hero("y");
		Host.waitFor("the lift to carry him up", () -> Host.hero("y") < y - 20);
		// The hero rides 43 px above the lift's y, for example lift y 250 gives hero y 207.
		assertEquals(Host.num(lift, "y"), Host.hero("y") + 43);
		// off the lift onto the breakable platform, which gives way under him
		Object breakable = Host.unit(6, 2);
		Host.walkTo(770);
		Host.waitFor("the hero on the breakable platform",
				() -> Host.get("Monster", "ridingPlatform") == breakable);
		Host.waitFor("the platform to break", () -> Host.num(breakable, "visible") == 0);
		Host.waitFor("the fall to the ground", () -> Host.hero("y") == 277);
		// the chain lift went down to its end and stopped there
		Object chain = Host.unit(6, 3);
		assertEquals(0, Host.num(chain, "state"));
		assertEquals(Host.num(chain, "maxX"), Host.num(chain, "y"));
	}

	@Test
	public void switchPlaysItsSceneAndStartsOrStopsThePlatform() throws Exception {
		Host.play(true);
		Host.walkTo(482);
		Object lever = Host.unit(4, 0);
		// The lever's maxX is read as the index of the type-6 platform it drives.
		Object slider = Host.unit(6, Host.num(lever, "maxX"));
		// Two presses check both toggles: the lever's state flips each time and the platform goes
		// from moving to stopped or back.
		for (int i = 0; i < 2; i++) {
			int lit = Host.num(lever, "state");
			boolean moving = Host.num(slider, "state") != 0;
			Host.keys(Host.FIRE);
			assertEquals(11, Host.state());
			assertEquals(1 - lit, Host.num(lever, "state"));
			Host.waitFor("the camera on the platform", () -> Host.num("GameScreen", "panMode") == 0
					&& Host.num("GameScreen", "cameraX") == Host.num(slider, "x") - 88);
			Host.waitState(3, 10000);
			assertEquals(1, Host.num("GameScreen", "panMode"));
			assertEquals(!moving, Host.num(slider, "state") != 0);
		}
	}

	@Test
	public void spawnerFiresAtItsInterval() throws Exception {
		Host.play(true);
		Host.walkTo(424);
		Object spawner = Host.unit(2, 0);
		long[] fired = new long[2];
		for (int i = 0; i < 2; i++) {
			Host.waitFor("the spawner to load", () -> Host.num(spawner, "state") == 1, 5000);
			Host.waitFor("the spawner to fire", () -> Host.count(0) == 1, 5000);
			fired[i] = System.currentTimeMillis();
			Object rock = Host.unit(0, 0);
			int y = Host.num(rock, "y");
			// Waiting for the rock to vanish or fall 20 px keeps the next count(0) == 1 from
			// matching the same rock.
			Host.waitFor("the rock to fall", () -> Host.count(0) == 0 || Host.num(rock, "y") > y + 20);
		}
		long interval = fired[1] - fired[0];
		// The expected gap between shots is cooldown plus delay; 300 ms of slack covers polling.
		int cooldown = Host.num(spawner, "cooldown") + Host.num(spawner, "delay");
		assertTrue("interval " + interval, Math.abs(interval - cooldown) < 300);
	}

	@Test
	public void checkpointsSaveAndTheFinishShowsResults() throws Exception {
		Host.title(true);
		Host.cheat();
		Host.play();
		// no damage on the way
		Host.keys('#');
		Host.walkTo(384);
		Host.waitFor("checkpoint 1", () -> Host.num("GameScreen", "lastSegment") == 1);
		byte[] record = Host.record("hrrsv");
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(record));
		assertEquals(0, save.readShort());
		assertEquals(3, save.readByte());
		int x = Host.savedX();
		assertTrue("saved x " + x, x > 366 && x < 390);
		// After the short and byte, length - 3 bytes remain; skipping length - 11 leaves exactly
		// the closing 8-byte long, for example 9 skipped of a 20-byte record.
		save.skip(record.length - 11);
		assertTrue(save.readLong() > 0);
		Host.press(Host.RIGHT);
		Host.waitState(8, 15000);
		Host.release(Host.RIGHT);
		Object[] sounds = (Object[]) Host.get("GameCanvas", "sounds");
		// the finish sets state 8 just before it plays the sound
		Host.waitFor("the level-clear sound", () -> Host.get("GameCanvas", "currentSound") == sounds[7]);
		assertEquals(2, Host.num("GameScreen", "lastSegment"));
		String[] results = (String[]) Host.get(((Object[]) Host.get("GameScreen", "menus"))[0], "items");
		assertEquals("Killed 0/2", results[2]);
		assertTrue(results[3], results[3].matches("Time 0:0:\\d+"));
		Host.keys(Host.FIRE);
		Host.waitState(3, 10000);
		assertEquals(1, Host.num("GameScreen", "progress"));
	}
}

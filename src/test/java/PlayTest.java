import org.junit.Test;

import static org.junit.Assert.*;

/** The hero's own jobs in a level: moving, jumping, attacking, pickups and powers. */
public class PlayTest {
	/** The standing enemy, the second unit of type 5. */
	static Object guard() throws Exception {
		// Units of a type are counted from 0, so 1 is the second of type 5.
		return Host.unit(5, 1);
	}

	@Test
	public void arrowsWalkAndTurnCameraFollowsAndDownLooksDown() throws Exception {
		Host.play(true);
		int x = Host.hero("x");
		Host.press(Host.RIGHT);
		Host.waitFor("walking right", () -> Host.hero("x") > x + 40);
		assertEquals(1, Host.hero("state"));
		Host.release(Host.RIGHT);
		// Let the hero come to rest before reading where he stopped; the second read shows he does
		// not drift afterwards.
		Thread.sleep(300);
		int stopped = Host.hero("x");
		assertEquals(0, Host.hero("state"));
		Thread.sleep(200);
		assertEquals(stopped, Host.hero("x"));
		// facing right the camera keeps the hero 7 px from the left edge
		assertEquals(stopped - 7, Host.num("GameScreen", "cameraX"));
		int cameraY = Host.num("GameScreen", "cameraY");
		Host.press('8');
		// Holding '8' lowers the view by 75 px, and releasing it brings the view back to where it
		// was.
		Host.waitFor("the view to move down", () -> Host.num("GameScreen", "cameraY") == cameraY + 75);
		Host.release('8');
		Host.waitFor("the view to come back", () -> Host.num("GameScreen", "cameraY") == cameraY);
		Host.press('4');
		Host.waitFor("walking left", () -> Host.hero("x") < stopped - 20);
		assertEquals(1, Host.hero("facingLeft"));
		Host.release('4');
		Thread.sleep(300);
		// facing left it keeps him 133 px from the left edge, never past the map's start
		assertEquals(Math.max(0, Host.hero("x") - 133), Host.num("GameScreen", "cameraX"));
	}

	@Test
	public void jumpsLandOnGroundAndStopAtWalls() throws Exception {
		Host.play(true);
		Thread.sleep(300);
		int ground = Host.hero("y");
		int x = Host.hero("x");
		Host.keys(Host.UP);
		Host.waitFor("the jump", () -> Host.hero("y") < ground - 10);
		Host.waitFor("the landing", () -> Host.hero("y") == ground && Host.hero("state") == 0);
		assertEquals(x, Host.hero("x"));
		// '3' jumps up and to the right and '1' up and to the left; the 500 ms hold covers the
		// whole arc.
		Host.hold('3', 500);
		Host.waitFor("the landing", () -> Host.hero("y") == ground && Host.hero("state") == 0);
		int right = Host.hero("x");
		assertTrue(right > x + 30);
		Host.hold('1', 500);
		Host.waitFor("the landing", () -> Host.hero("y") == ground && Host.hero("state") == 0);
		assertEquals(1, Host.hero("facingLeft"));
		assertTrue(Host.hero("x") < right - 30);
		// the low wall ends at x 80; the hero's body starts 12 px into his sprite
		Host.hold(Host.LEFT, 1500);
		assertEquals(68, Host.hero("x"));
	}

	@Test
	public void shotsHurtAndKillAnEnemyThatIsCounted() throws Exception {
		Host.play(true);
		Host.walkTo(300);
		Host.keys(Host.FIRE);
		Host.waitFor("the shot", () -> Host.count(0) == 1);
		// One shot leaves energy 1; defeated only rises on death.
		Host.waitFor("the hit", () -> Host.num(guard(), "energy") == 1);
		assertEquals(0, Host.num("Monster", "defeated"));
		// Wait for the first shot to vanish so that the next count of 1 belongs to the new shot.
		Host.waitFor("the shot to go", () -> Host.count(0) == 0);
		Host.keys(Host.FIRE);
		Host.waitFor("the enemy's death", () -> Host.num(guard(), "state") == 3);
		assertEquals(1, Host.num("Monster", "enemyCount"));
		assertEquals(1, Host.num("Monster", "defeated"));
		// the death burst
		assertTrue(Host.count(1) >= 6);
		Thread.sleep(200);
		assertEquals(0, Host.num(guard(), "visible"));
	}

	@Test
	public void pickupsCountHealUpToTheCapAndShowRunes() throws Exception {
		Host.play(true);
		Host.waitPixel(100, 200, 0x303050);
		Host.walkTo(168);
		assertEquals(1, Host.num("Monster", "collected"));
		assertEquals(1, Host.num("GameScreen", "bonus"));
		// the heal pickup is left while energy is full
		assertEquals(42, Host.hero("energy"));
		assertEquals(6, Host.count(3));
		Host.walkTo(188);
		assertEquals(1, Host.num("Monster", "collectedMask"));
		assertEquals(2, Host.num("Monster", "collected"));
		Host.waitPixel(100, 200, 0x30D0D0);
		// the enemy's strike, then back to the heal pickup
		Host.walkTo(330);
		Host.waitFor("a strike", () -> Host.hero("energy") < 42);
		int hurt = Host.hero("energy");
		int collected = Host.num("Monster", "collected");
		Host.walkTo(160);
		// The heal adds 10 and stops at 42: hurt 35 gives 42, hurt 20 gives 30.
		assertEquals(Math.min(42, hurt + 10), Host.hero("energy"));
		assertEquals(collected + 1, Host.num("Monster", "collected"));
		// The heal counts as collected but leaves bonus at 1.
		assertEquals(1, Host.num("GameScreen", "bonus"));
	}

	@Test
	public void powersUseTheHighestRuneOnTheEnemyAhead() throws Exception {
		for (int power = 0; power < 5; power++) {
			Host.play(true);
			// runes lie at x 200, 220 ... so walking to one collects it and those before it
			Host.walkTo(184 + 20 * power);
			// Bits 0 to power are set: power 0 gives 1, power 2 gives 7, power 4 gives 31.
			int mask = (2 << power) - 1;
			assertEquals(mask, Host.num("Monster", "collectedMask"));
			if (power == 0) {
				// facing away from every enemy the power waits
				Host.keys(Host.LEFT);
				Thread.sleep(300);
				Host.keys('7');
				Thread.sleep(300);
				assertEquals(mask, Host.num("Monster", "collectedMask"));
				Host.keys(Host.RIGHT);
				Thread.sleep(300);
			}
			Host.keys('7');
			// Using a power drops only the highest rune bit, so 7 becomes 3.
			assertEquals(mask >> 1, Host.num("Monster", "collectedMask"));
			if (power == 4) {
				// This power ends with its fragments, so the enemy's state is not checked.
				Host.waitFor("eight fragments", () -> Host.count(0) == 8);
				continue;
			}
			if (power == 1) {
				Host.waitFor("the homing burst", () -> Host.count(1) == 6);
			} else if (power == 2) {
				Host.waitFor("the capture bar to lift the enemy", () -> Host.num(guard(), "y") < 288);
			} else if (power == 3) {
				Host.waitFor("lasers", () -> Host.count(0) > 0);
			}
			Host.waitFor("the power's end", () -> Host.num(Host.hero(), "overlayState") == -1, 6000);
			// 20 damage kills; the lasers leave their target dead or stunned
			int state = Host.num(guard(), "state");
			assertTrue("enemy state " + state, state == 3 || power == 3 && state == 5);
		}
	}
}

/*
 * Runs every game object through one class: the player-controlled character, patrolling enemies,
 * moving and breakable platforms, projectiles, pickups, spawners, switches and burst particles.
 * The group, kind >> 5, picks which branches of load, readState, save and paint apply to an
 * object. Static tables filled by loadTypes (typeHash, animFrameData, typeTimings,
 * typeFrameOrders) are shared by all instances through typeId, so loadTypes must run before create
 * or read and clearAll drops them. Each update method throttles itself on GameCanvas.lastFrameTime
 * minus lastUpdateTime. Static fields such as enemyForZone, ridingPlatform, collectedMask and the
 * key flags carry state shared between the player object and the others.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Several fields change meaning by group: posY is the coordinate moved along a track for patrols
 * and platforms but a floor threshold for projectiles, velX is a speed or a per-step offset, and
 * width and height become right and bottom edges for groups 8 and 9.
 */
class Monster {

	/**
	 * Type hash matched against typeHash; kind >> 5 is the group used by load, readState, save and
	 * paint.
	 */
	short kind;

	int x;
	int y;

	/**
	 * Track bounds for patrols and platforms; posY is moved between them and copied into x or y
	 * each step.
	 */
	short minX;
	short maxX;
	short posY;

	/**
	 * Minimum milliseconds between steps for projectiles, enemies and the player object; cooldown
	 * is an attack, spawn or crumble interval depending on group.
	 */
	short delay;
	short cooldown;

	byte state;
	/**
	 * Holds the state to return to after setMode(0) or setMode(5), an attack, or a stun.
	 */
	byte _prevState;

	boolean visible = true;
	boolean facingLeft;

	byte energy;
	/**
	 * setAction 6 to 10 stores energy here and sets energy to 1; updateAi restores it when the
	 * stun ends.
	 */
	byte savedEnergy;

	byte velX;
	byte velY;

	Sprite sprite;
	Monster target;
	
	short width;
	short height;

	
	/**
	 * Refers to typeFrameOrders[typeId]; left-facing variants sit at a fixed offset, e.g. 10 more
	 * for enemies in setAction and 14 more for the player in setState.
	 */
	int[][] frameOrders;
	long lastUpdateTime;
	long stateTimer;
	int stateCounter;
	/**
	 * Per-type byte records: [0] is a frame-loader index, [3] a child or impact type index where
	 * -1 means none, and later bytes hold speeds, offsets or damage per group.
	 */
	static byte[][] animFrameData;
	/**
	 * Pairs per group: frame-record length, then the number of timing shorts read by loadType.
	 */
	static byte[] groupDataSizes = {
		0, 0,
		7, 1,
		8, 1,
		10, 2,
		6, 1,
		6, 0,
		6, 0,
		4, 0,
		7, 2,
		3, 0,
		5, 0,
		6, 0,
		3, 0,
	};
	
	/**
	 * Index of this object's type in the static tables.
	 */
	byte typeId;
	static boolean lookingDown;

	// platform the player is currently standing on
	static Monster ridingPlatform;
	// target of the player's special attack
	static Monster enemyForZone; 
	/**
	 * Time of the last laser created by paintOverlay case 3, limiting creation to one per 100 ms.
	 */
	static long lastCreateTime;

	/**
	 * Held-key flags read by setState and updateCharacter; load clears them for group 2.
	 */
	static boolean actionPressed;
	static boolean leftPressed;
	static boolean rightPressed;
	static boolean jumpPressed;

	/**
	 * Power index being played out by paintOverlay, or -1 for none; counter is that power's step
	 * count or a type index.
	 */
	static byte overlayState;
	static byte counter;

	static int[][][] typeFrameOrders;
	/**
	 * Bits set by checkCollisions: 1 body hits map, 2 touches an object in list 6, 4 side blocker,
	 * 8 sends the player to state 3, 0x10 feet on an object's top, 0x20 head, 0x40 feet on map,
	 * 0x80 left wall, 0x100 right wall.
	 */
	static int collisionFlags;
	/**
	 * y when the jump began; updateCharacter unlocks the camera once the player returns to it.
	 */
	static int stopY;
	/**
	 * Enemy y before the capture power lifts it, restored when the lift ends.
	 */
	static int savedTargetY;
	/**
	 * Tile column and row of the last side or foot/head map hit, used to snap the player out of
	 * walls.
	 */
	static int targetColumn;
	static int targetRow;
	/**
	 * y before this step's vertical move, compared after snapping to tell a real fall from a push
	 * upward.
	 */
	static int prevY;

	static short collected;
	// posY given to newly created objects
	static short spawnFloorY;
	static short enemyCount;
	static short defeated;
	static short lastBarY;
	/**
	 * One bit per power 0 to 4, set by pickups and cleared when setState(13) uses the power.
	 */
	static short collectedMask;
	
	public static final short WALK_SPEED = 4;
	static short[][] typeTimings;
	static short[] typeHash;

	/**
	 * nextInt() % n can be negative, so jitter values range from -(n-1) to n-1.
	 */
	static Random rand = new Random();	
	
	/**
	 * Body box is 12 by 43 starting 12 pixels into the sprite; foot box is its bottom 3 rows; side
	 * box is a 2-wide strip moved 10 pixels right when facing right.
	 */
	static final int BODY_BOX_W           = 12;
	static final int BODY_BOX_H           = 43;
	static final int BODY_BOX_X           = 12; 
	static final int BODY_BOX_Y           = 0;
	
	static final int FOOT_BOX_W  = 8; 
	static final int FOOT_BOX_H  = 3;
	static final int FOOT_BOX_X  = 14; 
	static final int FOOT_BOX_Y  = 40;  
	
	static final int SIDE_BOX_W = 2;
	static final int SIDE_BOX_H = 37;
	static final int SIDE_BOX_X = 12; 
	static final int SIDE_BOX_Y = 3;
	
	/**
	 * GRAV applies while standing on map ground (flag 0x40), JMP_GRAV otherwise; velY is capped at
	 * MAX_VEL_Y.
	 */
	final static int GRAV = 2;
	final static int JMP_GRAV = 3;
	final static int MAX_VEL_Y = 8;

	Monster(SpriteLoader sl) {
		sprite = sl.toSprite();
		width = sprite.width;
		height = sprite.height;
	}

	/**
	 * Visibility is updated on every call, but animation and collection only every 100 ms. velY
	 * encodes the pickup: 0 adds a bonus, a negative value is used directly as a power mask so
	 * velY -4 sets mask 4, read as power 2, and a positive value adds energy capped at 42.
	 */
	void updatePickup() {
		visible = Game.rectOverlap(
				GameScreen.cameraX, GameScreen.cameraY, GameScreen.viewRight,	GameScreen.viewBottom,
				x, y, x + width, y + height);
		if (GameCanvas.lastFrameTime - lastUpdateTime < 100) {
			return;
		}
		lastUpdateTime = GameCanvas.lastFrameTime;
		if (!visible) {
			return;
		}
		sprite.nextFrame();

		if (sprite.intersectsSprite(GameScreen.hero.sprite, false)) {
			if (velY == 0) {
				++GameScreen.bonus;
			} else if (velY < 0) {
				// An already held power leaves the pickup in place.
				if ((collectedMask & (-velY)) != 0) {
					return;
				}
				collectedMask |= (-velY);
			} else {
				// At full energy the pickup stays so it can be taken later.
				if (GameScreen.hero.energy == 42) { 
					return ;
				}
				GameScreen.hero.energy += velY;
				if (GameScreen.hero.energy > 42) {
					GameScreen.hero.energy = 42;
				}
			}
			GameScreen.redrawPending = true;
			collected++;
			
			GameScreen.removeUnit((byte) 3, this);
			if (GameScreen.sfxOn){
				GameScreen.playSound(3);}
		}
	}

	/**
	 * Leaving the view removes the projectile at once. In state 0 it moves and tests hits; state 1
	 * means it hit something and is removed on the next step.
	 */
	void updateProjectile() {
		if (!Game.rectOverlap(
				GameScreen.cameraX, GameScreen.cameraY, GameScreen.viewRight,	GameScreen.viewBottom,
				x, y, x + width, y + height)) {
			GameScreen.removeUnit((byte) 0, this);
			return;
		}
		if (GameCanvas.lastFrameTime - lastUpdateTime < delay) {
			return;
		}
		lastUpdateTime = GameCanvas.lastFrameTime;
		sprite.nextFrame();
		stateCounter++;
		switch (state) {
		case 0:
			sprite.setPosition(x += velX, y += velY);
			// Map hits count only once y reaches posY; created with spawnFloorY 32000 the
			// projectile never reaches it and passes through the map.
			if (y >= posY && sprite.collidesMap(GameScreen.worldLayer, false)) { 
				applyState(1);
				return;
			}
			// facingLeft here marks projectiles fired by a group 2 object (spawnChild sets it from
			// the shooter's group), which damage list 5 instead of the player; damage is
			// animFrameData[typeId][6].
			if (facingLeft) {
				Monster[] enemies = GameScreen.unitsByType[5];
				for (int i = GameScreen.counts[5]; --i >= 0;) {
					Monster enemy = enemies[i];
					if (enemy.visible  && sprite.intersectsSprite(enemy.sprite, false)) {
						enemy.energy -= animFrameData[typeId][6];
						if (enemy.energy <= 0) {
							GameCanvas.stopSound(0);
							enemy.setAction(3);
						} else if (kind >= 56) {
							enemy.setAction(10);
						}
						applyState(1);
						return;
					}
				}
			} else if (sprite.intersectsSprite(GameScreen.hero.sprite, false) && GameScreen.damageOn) {
				GameScreen.hero.energy -= animFrameData[typeId][6];
				if (GameScreen.hero.energy <= 0) {
					GameScreen.hero.setState(3);
				}
				GameScreen.redrawPending = true;
				
				applyState(1);
				return;
			}
			// Projectiles created with the default posY of -32000 fall and stop against group 10
			// objects in list 6, snapped to the side they came from.
			if (posY == -32000) {
				for (int i = GameScreen.counts[6]; --i >= 0;) {
					Monster chain = GameScreen.unitsByType[6][i];
					if (chain.visible && chain.kind >> 5 == 10
							&& sprite.intersectsSprite(chain.sprite, false)) {
						sprite.x = x = chain.x + (facingLeft ? chain.width : -width);
						applyState(1);
						return;
					}
				}
				// nothing hit yet: keep falling
				velY++;
				return;
			}
			break;
		case 1:
			GameScreen.removeUnit((byte) 0, this);
			break;
		}
	}

	/**
	 * Moves burst particles every 100 ms. Without a target velY grows by 1 per step so they fall;
	 * with one, each axis velocity is pulled toward the target's centre plus jitter. After 3000 ms
	 * from stateTimer, set by spawnBurst, the particle is removed.
	 */
	void updateFollow() {
		if (GameCanvas.lastFrameTime - lastUpdateTime < 100) {
			return;
		}
		lastUpdateTime = GameCanvas.lastFrameTime;
		sprite.nextFrame();
		if (target == null) {
			sprite.setPosition(x += velX, y += ++velY);
		} else {
			// E.g. x 100 and target centre 90 give delta 10, so velX drops by 10 plus or minus up
			// to 2.
			int delta = x - (target.x + (target.width >> 1));
			velX -= delta + (rand.nextInt() % 3);
			sprite.setPosition(x += velX, y += velY -= y
							- (target.y + (target.height >> 1))	+ (rand.nextInt() % 3));
		}
		if (GameCanvas.lastFrameTime - stateTimer > 3000) {
			target = null;
			GameScreen.removeUnit((byte) 1, this);
		}
	}

	/**
	 * Case 0 picks frame order 1 for leftward motion and stretches the box back by the step size,
	 * e.g. velX 6 gives a box from -6 covering the 6 pixels just crossed. Case 1 marks a hit and
	 * spawns the impact burst when the type has one.
	 */
	void applyState(int state) {
		switch (state) {
		case 0:
			sprite.setFrameOrder(frameOrders[velX < 0 ? 1 : 0]);
			if (velX >= 0) {
				sprite.setBox(-velX, 0, width + velX, height); 
			} else {
				sprite.setBox(0, 0, width - velX, height);
			}
			this.state = 0;
			break;
		case 1:
			this.state = 1;
			byte index;
			if ((index = animFrameData[typeId][3]) >= 0) {
				spawnBurst(this, animFrameData[index], false, false);
			}
			break;
		}
	}

	/**
	 * Drives platform motion states. Mode 0 stops and remembers the state, 4 reverses at an end, 5
	 * resumes, 6 collapses a breakable platform: it bursts, drops below the world, hides, and
	 * releases any rider.
	 */
	void setMode(int mode) {
		switch (mode) {
		case 0:
			_prevState = state;
			state = 0;
			break;
		case 4:
			// Reversal swaps 1 and 2; group 10 stops after each leg, others pause because pushing
			// lastUpdateTime 3000 ms ahead makes updatePosition's elapsed check fail until then.
			state = state == 2 ? (byte) 1 : (byte) 2; 
			if (kind >> 5 == 10) {
				setMode(0);
			} else {
				lastUpdateTime += 3000;
			}
			break;
		case 5:
			state = _prevState;
			break;
		case 6:
			spawnBurst(this, animFrameData[animFrameData[typeId][3]], true,	false);
			y = GameScreen.worldLayer.pixelHeight;
			state = 0;
			visible = false;
			ridingPlatform = null;
			break;
		}
	}

	/**
	 * Moves platforms every 100 ms: state 1 lowers posY by velX toward minX, state 2 raises it
	 * toward maxX, and other states leave it. Groups 5, 10 and 11 copy posY into y, others into x,
	 * and a ridden platform moves the player by the same delta first.
	 */
	void updatePosition() {
		int type = kind >> 5;
		visible = Game.rectOverlap(
				GameScreen.cameraX, GameScreen.cameraY, GameScreen.viewRight,
				GameScreen.viewBottom, x, (velY == 1) && type >= 10 ? minX : y, x + width, y + height);
		if (type == 11 && !visible) {
			return;
		}

		int elapsed = (int) (GameCanvas.lastFrameTime - lastUpdateTime);
		if (elapsed < 100) {
			return;
		}
		lastUpdateTime = GameCanvas.lastFrameTime;
		// Group 4 animates only while ridden time (stateTimer) exceeds stateCounter, which
		// advances by delay per frame, so the crumble frames follow time spent on it.
		if (type != 4 || stateTimer > stateCounter) {
			stateCounter += delay;
			sprite.nextFrame();
		}
		// facingLeft platforms move only while ridden, except group 11 which always moves.
		if (!facingLeft || (this == Monster.ridingPlatform) || type == 11) {
			switch (state) {
			case 0:
				return;
			case 1:
				posY -= velX;
				if (posY <= minX) {
					posY = minX;
					setMode(4);
				}
				break;
			case 2:
				posY += velX;
				if (posY >= maxX) {
					posY = maxX;
					setMode(4);
				}
				break;
			}
			switch (type) {
			case 5:
			case 10:
			case 11:
				if (this == Monster.ridingPlatform) {
					GameScreen.hero.sprite.y = GameScreen.hero.y += posY - y;
					GameScreen.hero.velY = 0;
				}
				sprite.y = y = posY;
				break;
			default:
				if (this == Monster.ridingPlatform) {
					GameScreen.hero.sprite.x = GameScreen.hero.x += posY - x;
					GameScreen.hero.velY = 0;
					// A breakable platform collapses once total ridden time passes cooldown.
					if (type == 4) {
						stateTimer += elapsed;
						if (stateTimer > cooldown) {
							setMode(6);
						}
					}
				}
				sprite.x = x = posY;
				break;
			}
		}
	}

	/**
	 * Returns the centre-to-centre horizontal distance to the player measured in the facing
	 * direction, or -1 when the player's vertical span misses this object's centre line. E.g. x
	 * 100 width 30, player x 150 width 36: 50 + 3 = 53, or -53 when facing left.
	 */
	int findTargetOffset() {
		int centerY = y + (height >> 1);
		int offset;
		if (GameScreen.hero.y <= centerY && centerY <= GameScreen.hero.y	+ GameScreen.hero.height) {
			offset = GameScreen.hero.x - x;
			offset += (GameScreen.hero.width - width) >> 1;
			if (facingLeft) {
				offset = -offset;
			}
		} else {
			offset = -1;
		}
		return offset;
	}

	/**
	 * Sets enemy animation and state. Action 3 counts the defeat once and spawns the death burst
	 * from type index [4]. Actions 6 to 10 stun: energy is saved and set to 1, so a hit of 1 or
	 * more brings it to zero, and updateAi ends the stun after 5000 ms.
	 */
	void setAction(int action) {
		switch (action) {
		case 0:
			sprite.setFrameOrder(frameOrders[facingLeft ? 11 : 1]);
			state = 0;
			break;
		case 1:
			sprite.setFrameOrder(frameOrders[facingLeft ? 10 : 0]);
			state = 1;
			break;
		case 2:
			sprite.setFrameOrder(frameOrders[facingLeft ? 18 : 8]);
			state = 2;
			stateCounter = 0;
			break;
		case 3:
			if (state != 3) {
				enemyCount++;
				defeated++;

				state = 3;
				spawnBurst(this, animFrameData[animFrameData[typeId][4]], false, false);
				if (GameScreen.sfxOn){
					GameScreen.playSound(2);}
				GameScreen.reset();
			}
			break;
		case 4:
			sprite.setFrameOrder(frameOrders[facingLeft ? 12 : 2]);
			_prevState = state;
			state = 4;
			stateCounter = 0;
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			sprite.setFrameOrder(frameOrders[(facingLeft ? 13 : 3)
					+ action - 6]);
			_prevState = state;
			savedEnergy = energy;
			state = 5;
			energy = 1;
			stateTimer = GameCanvas.lastFrameTime;
			break;
		}
	}

	/**
	 * Steps an enemy every delay ms: patrol (1), turn (2), attack (4), stun (5), then decides
	 * whether to attack. Dead enemies (state 3) stay invisible.
	 */
	void updateAi() {
		visible = Game.rectOverlap(GameScreen.cameraX, GameScreen.cameraY,	GameScreen.viewRight, GameScreen.viewBottom,
						x, y, x + width, y	+ height) && (state != 3);
		if (GameCanvas.lastFrameTime - lastUpdateTime < delay) {
			return;
		}
		lastUpdateTime = GameCanvas.lastFrameTime;
		if (!visible) {
			// Resetting the timer off screen makes a shooter restart its cooldown when it
			// reappears.
			stateTimer = 0;
			return;
		}
		sprite.nextFrame();
		stateCounter++;
		switch (state) {
		case 1:
			if (Monster.enemyForZone != this) {
				// The target of a running power is held still.
				posY += facingLeft ? -velY : velY;
				if ((facingLeft & posY <= minX) | (!facingLeft & posY >= maxX)) {
					posY = facingLeft ? minX : maxX;
					setAction(2);
				}
			}
			break;
			
		case 2:
			// Turning plays the turn frames once, flips direction and plays the mirrored frames,
			// then resumes walking after two cycles.
			if (stateCounter == sprite.countFrames()) {
				facingLeft = !facingLeft;
				sprite.setFrameOrder(frameOrders[facingLeft ? 19 : 9]);
			}
			if (stateCounter == (sprite.countFrames() << 1)) {
				setAction(1);
			}
			break;

		case 4:
			// After one attack cycle an offset of at most 20 costs the player 5 energy; otherwise
			// a type with a child fires one that ignores the map.
			if (stateCounter >= sprite.countFrames()) {
				int targetX;
				if ((targetX = findTargetOffset()) <= 20) {
					if (GameScreen.damageOn
							&& GameScreen.hero.state != 3) {
						GameScreen.hero.energy -= 5;
						if (GameScreen.hero.energy <= 0) {
							GameScreen.hero.setState(3);
						}
					}
					GameScreen.redrawPending = true;
					if(GameScreen.sfxOn){GameScreen.playSound(1);}
				} else {
					if (animFrameData[typeId][3] >= 0) {
						Monster.spawnFloorY = 32000;
						GameScreen.addUnit((byte) 0, spawnChild());
						Monster.spawnFloorY = -32000;
						if(GameScreen.sfxOn){GameScreen.playSound(1);}
					}
				}
				setAction(_prevState);
				stateTimer = GameCanvas.lastFrameTime;
			}
			break;
			
		case 5:
			if (GameCanvas.lastFrameTime - stateTimer >= 5000) {
				energy = savedEnergy;
				setAction(minX == maxX ? 0 : 1);
				enemyForZone = null;
			}
			break;
		}

		// On the first visible step a shooter only starts its cooldown; later it attacks when the
		// player is ahead and either the cooldown has elapsed or the offset is at most 20.
		if ((state == 1 || state == 0) && Monster.enemyForZone != this) {
			boolean attacker = animFrameData[typeId][3] >= 0;
			if ((stateTimer == 0) & attacker) {
				stateTimer = GameCanvas.lastFrameTime;
			} else {
				int targetX = findTargetOffset();
				if (targetX >= 0
						&& ((GameCanvas.lastFrameTime - stateTimer >= cooldown) | (targetX <= 20))) {
					setAction(4);
				}
			}
		}
		// velX sign chooses the patrol axis: non-negative moves along x, negative along y.
		if (velX >= 0) {
			sprite.x = x = posY;
		} else {
			sprite.y = y = posY;
		}
	}

	/**
	 * Sets the player's state and animation, left-facing orders being 14 higher. velX is reset to
	 * WALK_SPEED on every call, so callers needing another speed set it afterwards.
	 */
	void setState(int state) {
		velX = WALK_SPEED;
		switch (state) {
		case 0:
			sprite.setFrameOrder(frameOrders[facingLeft ? 15 : 1]);
			this.state = 0;
			break;
		case 1:
			sprite.setFrameOrder(frameOrders[facingLeft ? 14 : 0]);
			this.state = 1;
			break;
		case 2:
			sprite.setFrameOrder(frameOrders[facingLeft ? 22 : 8]);
			this.state = 2;
			stateCounter = 0;
			break;
		case 3:
			sprite.setFrameOrder(frameOrders[facingLeft ? 26 : 12]);
			this.state = 3;
			stateCounter = 0;
			if(GameScreen.sfxOn){GameScreen.playSound(5);}
			GameScreen.reset();
			break;
		case 4:
			// Firing first checks objects in list 4; touching one hands control to GameScreen
			// state 11 instead of shooting.
			sprite.setBox(BODY_BOX_X, BODY_BOX_Y, BODY_BOX_W, BODY_BOX_H);
			Monster[] switches = GameScreen.unitsByType[4];
			for (int i = GameScreen.counts[4]; --i >= 0;) {
				Monster switchUnit = switches[i];
				if (sprite.intersectsSprite(switchUnit.sprite, false)) {
					GameScreen.player = switchUnit;
					GameScreen.stateStamp = GameCanvas.lastFrameTime;
					GameScreen.state = 11;
					GameScreen.stepIndex = 0;
					return;
				}
			}
			// State 9 (a power in progress) is not interrupted by the fire animation.
			if (this.state != 9) {
				sprite.setFrameOrder(frameOrders[facingLeft ? 16 : 2]);
				this.state = 4;
				stateCounter = 0;
			}
			break;
		case 5:
			if (leftPressed) {
				facingLeft = true;
			}
			if (rightPressed) {
				facingLeft = false;
			}
			sprite.setFrameOrder(frameOrders[facingLeft ? 24 : 10]);
			this.state = 5;
			stateCounter = 0;
			break;
		case 6:
			sprite.setFrameOrder(frameOrders[facingLeft ? 27 : 13]);
			GameScreen.cameraLocked = true;
			// stopY records the take-off height for unlocking the camera in updateCharacter.
			stopY = y;
			this.state = 6;
			break;
		case 7:
			sprite.setFrameOrder(frameOrders[facingLeft ? 25 : 11]);
			this.state = 7;
			stateCounter = 0;
			GameScreen.cameraLocked = false;
			break;
		// State 8 keeps walking until x lines up on the 8-pixel grid.
		case 8:
			if (this.state != 1) {
				setState(1);
			}
			this.state = 8;
			break;
		
		// Codes 11 and 12 mean go right and go left: walk if already facing that way, else turn
		// via state 2.
		case 11:
			setState(facingLeft ? 2 : 1);
			break;
			
		case 12:
			setState(facingLeft ? 1 : 2);
			break;

		case 13:  
			// Only usable while standing still and holding at least one power.
			if (this.state == 0 && collectedMask != 0) {
				// pick the highest collected power
				byte type = 5;
				do {
					type--;
				} while (type >= 0 && (collectedMask & (1 << type)) == 0);
				// Power 4 needs no target; the others need the nearest visible enemy ahead, strictly
				// in front.
				if (type != 4) {
					enemyForZone = null;
					int bestDistance = Integer.MAX_VALUE;
					Monster[] enemies = GameScreen.unitsByType[5];
					for (int j = GameScreen.counts[5]; --j >= 0;) {
						Monster target;
						int targetDistance;
						if ((target = enemies[j]).visible && Game.rectOverlap(
							GameScreen.cameraX, GameScreen.cameraY,	GameScreen.viewRight, GameScreen.viewBottom,
							target.x, target.y, target.x + target.width, target.y + target.height)
								&& (targetDistance = facingLeft ? x - target.x : target.x - x) > 0
								&& targetDistance < bestDistance) {
							bestDistance = targetDistance;
							enemyForZone = target;
						}
					}
					// Power 2 needs ground under the enemy: the tile column below its bottom row
					// is scanned for the first non-zero tile, and the target is dropped if there
					// is none or if the gap exceeds the bar sprite's full stacked height.
					if (enemyForZone != null && type == 2) {
						int bottomY  = (enemyForZone.y + enemyForZone.height) / GameScreen.worldLayer.tileHeight;
						int topIndex = bottomY * GameScreen.worldLayer.mapColumns + enemyForZone.x / GameScreen.worldLayer.tileWidth;
						while (bottomY < GameScreen.worldLayer.mapRows && GameScreen.worldLayer.tiles[topIndex] == 0) {
							topIndex += GameScreen.worldLayer.mapColumns;
							bottomY++;
						}
						if (bottomY >= GameScreen.worldLayer.mapRows) {
							enemyForZone = null;
						} else {
							lastBarY = (short) (GameScreen.sprites[9].y = bottomY * GameScreen.worldLayer.tileHeight);
							if ((enemyForZone.y + enemyForZone.height - lastBarY) >= GameScreen.sprites[9].height 
									    * GameScreen.sprites[9].frameCount) {
								enemyForZone = null;
							}
						}
					}
				}
				// Committing plays frame order type + 3 (or + 17 facing left), enters state 9 and
				// spends the power's bit.
				if (type == 4 || enemyForZone != null) {
					sprite.setFrameOrder(frameOrders[type + (facingLeft ? 17 : 3)]);
					this.state = 9;
					counter = type;
					collectedMask &= ~(1 << type);
					stateCounter = 0;
					GameScreen.redrawPending = true;
					if (enemyForZone != null){
						savedTargetY = enemyForZone.y;
					}
					if(GameScreen.sfxOn){GameScreen.playSound(4);}
				}
			}
			break;
		}
	}

	/**
	 * Fills collisionFlags for the player. With no energy only the foot box is tested while
	 * falling, so the body can land. Otherwise the body box finds the first visible object in list
	 * 6, and map contact triggers side and foot/head probes.
	 */
	boolean checkCollisions() {
		collisionFlags = 0;
		if (energy <= 0) {
			if (velY > 0) {
				sprite.setBox(FOOT_BOX_X, FOOT_BOX_Y, FOOT_BOX_W, FOOT_BOX_H);					
				if (sprite.collidesMap(GameScreen.worldLayer, false)) {
					collisionFlags |= 0x41;
					targetRow = sprite.hitRow;
				}
			}
			return collisionFlags != 0;
		}
		target = null;
		sprite.setBox(BODY_BOX_X, BODY_BOX_Y, BODY_BOX_W, BODY_BOX_H);
		Monster[] monsters = GameScreen.unitsByType[6];
		for (int i = GameScreen.counts[6]; --i >= 0;) {
			if (monsters[i].visible && sprite.intersectsSprite(monsters[i].sprite, false)) {
				target = monsters[i];
				collisionFlags |= 2;	
				break;
			}
		}
		if (sprite.collidesMap(GameScreen.worldLayer, false)) {
			collisionFlags |= 1;
		}
		if (target != null) {
			Sprite targetSprite = target.sprite;
			switch (target.kind >> 5) {
			// Groups 4 to 6 are stood on: a strip at the feet, as tall as the fall speed but at
			// least 4, must touch the object, e.g. velY 7 tests rows 36 to 42.
			case 4:
			case 5:
			case 6:
				int velocity = Math.abs(velY);
				if (velocity < 4) {
					velocity = 4;
				}
				sprite.setBox(14, 43 - velocity, 8, velocity);
				if (sprite.intersectsSprite(targetSprite, false)) {
					collisionFlags  |= 0x10;
				}
				break;
			case 10:
				collisionFlags |= 4;
				break;
			// facingLeft group 11 objects hurt only inside a box inset 2 pixels per side and block
			// otherwise; the box is then restored to the form load gives it.
			case 11:
				if (target.facingLeft) {
					sprite.setBox(14, 0, 8, 43);
					targetSprite.setBox(2, 0, target.width - 4, target.height);
					if (sprite.intersectsSprite(targetSprite, false)) {
						collisionFlags |= 8;
					} else {
						collisionFlags |= 4;
					}
					targetSprite.setBox(0, target.velY, target.width, target.height	- target.velY);
				} else {
					collisionFlags |= 8;
				}
				break;
			}
		}
		// Side probe on the facing side sets 0x80 or 0x100; the foot strip is tested while falling
		// and the head strip otherwise.
		if ((collisionFlags & 1) != 0) {
			sprite.setBox(SIDE_BOX_X + (facingLeft ? 0 : 10), SIDE_BOX_Y, SIDE_BOX_W, SIDE_BOX_H);			
			if (sprite.collidesMap(GameScreen.worldLayer, false)) {
				collisionFlags |= facingLeft ? 0x80 : 0x100;
				targetColumn = sprite.hitColumn;
			}
			sprite.setBox(14, velY > 0 ? 40 : 0, 8, 3);
			if (sprite.collidesMap(GameScreen.worldLayer, false)) {
				collisionFlags |= velY > 0 ? 0x40 : 0x20;
				targetRow = sprite.hitRow;
			}
		}
		return collisionFlags != 0;
	}

	/**
	 * One player step: run the state, apply gravity, move vertically, collect flags, then resolve
	 * ceilings, floors, walls, ridden platforms and hazards.
	 */
	void updateCharacter() throws Exception {
		if (GameCanvas.lastFrameTime - lastUpdateTime < delay) {
			return;
		}
		lastUpdateTime = GameCanvas.lastFrameTime;
		sprite.nextFrame();
		stateCounter++;
		switch (state) {
		case 1:
			moveHorizontally();
			break;

		case 2:
			if (stateCounter == sprite.countFrames()) {
				facingLeft = !facingLeft;
				sprite.setFrameOrder(frameOrders[facingLeft ? 23 : 9]);
			}
			if (stateCounter == (sprite.countFrames() << 1)) {
				setState(facingLeft && leftPressed || !facingLeft && rightPressed ? 1 : 0);
			}
			break;

		case 3:
			// At the second-to-last death frame the player hides and either the level restarts or
			// the pause menu opens.
			if (stateCounter == (sprite.countFrames() - 1)) {
				visible = false;
				GameScreen.readContinueFlag();
				if (GameScreen.continueEnabled) {
					GameScreen.restartLevel();
					break;
				}
				GameScreen.state = 7;
				GameScreen.openPauseMenu();
			}
			break;

		case 4:
			if (stateCounter == sprite.countFrames()) {
				// A spawnFloorY of 32000 makes the fired projectile pass through the map.
				spawnFloorY = 32000;
				GameScreen.addUnit((byte) 0, spawnChild());
				spawnFloorY = -32000;
				if(GameScreen.sfxOn){GameScreen.playSound(1);}
				setState(0);
			}
			break;

		case 5:
			if (stateCounter == sprite.countFrames()) {
				// velX and velY are set after setState(6) because it resets velX to WALK_SPEED.
				setState(6);
				velX = 8;
				velY = -11;
			}
			break;

		case 6:
			if (leftPressed || rightPressed) {
				moveHorizontally();
			}
			// Frame 0 while rising fast, 1 near the top of the arc, 2 while falling.
			sprite.setFrameIndex(Math.abs(velY) <= 2 ? 1	: (velY > 2 ? 2 : 0));
			break;

		case 7:
			if (stateCounter == sprite.countFrames()) {
				if (jumpPressed) {
					setState(5);
					break;
				}
				if (leftPressed) {
					setState(12);
					break;
				}
				if (rightPressed) {
					setState(11);
					break;
				}
				// Stop if x is near the 8-pixel grid, otherwise keep walking onto it via state 8.
				setState(x % 8 <= 3	? 0 : 8);
			}
			break;
			
		case 8:
			moveHorizontally();
			if (x % 8 <= 3) { 
				setState(0);
			}
			break;
			
		// When the power animation ends the player stays in state 10 while paintOverlay plays the
		// power; counter becomes a step count or a starting type index.
		case 9:
			if (stateCounter == sprite.countFrames()) {
				setState(0);
				state = 10;
				switch (overlayState = counter) {
				case 0:
					counter = 0;
					break;
				case 1:
					spawnBurst(enemyForZone, animFrameData[findTypeIndex(29)], false, true);
					stateTimer = GameCanvas.lastFrameTime;
					break;
				case 2:
					counter = 0;
					stateTimer = GameCanvas.lastFrameTime;
					break;
				case 3:
					counter = findTypeIndex(55);
					stateTimer = GameCanvas.lastFrameTime;
					break;
				case 4:
					counter = findTypeIndex(56);
					break;
				}
			}
			break;
		}
		// E.g. velY 7 in the air becomes 10 and is capped to 8.
		velY += (collisionFlags & 0x40) != 0 ? GRAV : JMP_GRAV;
		if (velY > MAX_VEL_Y) {
			velY = MAX_VEL_Y;
		}
		prevY = y;
		sprite.y = y += velY;
		// Last step's flags tell a fresh landing from continued standing and detect walking off a
		// ledge.
		int prevFlags = collisionFlags;
		if (checkCollisions()) {
			if ((collisionFlags & 1) != 0) {
				int tileLevel = 1;
				if ((collisionFlags & 0x20) != 0) {
					// head hit the ceiling
					velY = 0;
					y = GameScreen.worldLayer.tileHeight * (targetRow + 1);
					tileLevel = 0;
				} else if ((collisionFlags & 0x40) != 0) {
					// landed on the ground
					if (velY >= 3 || (prevFlags & 0x40) == 0) {
						// Reached for a fall of 3 or more or the first grounded step: state
						// follows the held key, and a dead player keeps state 3.
						if (rightPressed) {
							setState(11);
						} else if (leftPressed) {
							setState(12);
						} else if (state != 3) { 
							setState(0);
						}
					}
					velY = 0;
					// E.g. tile height 16, row 10, height 43 puts y at 117, feet on the tile top.
					y = GameScreen.worldLayer.tileHeight * targetRow - height;
					if (energy > 0 && y > prevY && (collisionFlags & 0x10) == 0) {
						setState(7);
					}
				}
				if (tileLevel	!= 0 && (state == 1	|| state == 8 || state == 0
						|| state == 6)) {
					// Walls are ignored while standing on an object whose top is the hit row.
					boolean onPlatform = (collisionFlags & 0x10) != 0	&& target.y + target.velY == sprite.hitRow * GameScreen.worldLayer.tileHeight;
					if (!onPlatform) {
						if ((collisionFlags & 0x80) != 0 && facingLeft) {
							// The body box starts 12 pixels into the sprite, so this puts its left
							// edge on the tile's right edge; the right-wall case ends it just left
							// of the tile.
							x = GameScreen.worldLayer.tileWidth * (targetColumn + 1) - 12;
							if ((collisionFlags & 0x40) != 0 && y < prevY && (collisionFlags & 0x10) == 0) {
								y += GameScreen.worldLayer.tileHeight;
							}
							setState(0);
						} else if ((collisionFlags & 0x100) != 0 && !facingLeft) {
							x = GameScreen.worldLayer.tileWidth * targetColumn - 25;
							if ((collisionFlags & 0x40) != 0 && y < prevY
									&& (collisionFlags & 0x10) == 0) {
								y += GameScreen.worldLayer.tileHeight;
							}
							setState(0);
						}
					}
				}
			}
			if ((collisionFlags & 2) != 0) {
				if ((collisionFlags & 0x10) != 0
						&& (collisionFlags & 0x40) == 0) {
					// The player is placed on top of the object at its next position and becomes
					// its rider.
					y = target.y + target.velY - height;
					if (Monster.ridingPlatform != target) {
						if (state != 1) {
							setState(0);
						}
						if (velY > 4) {
							setState(7);
						}
					}
					GameScreen.cameraLocked = false;
					Monster.ridingPlatform = target;
					velY = 0;
				}
				if ((collisionFlags & 0x4) != 0) {
					// A side blocker pushes the player back out on the side it is facing into.
					int dist = target.x	- x + ((target.width - 36) >> 1);
					if (facingLeft && dist < 0) {
						x = target.x + target.width - 12;
						setState(0);
					}
					if (!facingLeft && dist > 0) {
						x = target.x - 25;
						setState(0);
					}
				}
				if ((collisionFlags & 8) != 0
						&& state != 3 && GameScreen.damageOn) {
					setState(3);
				}
			} else {
				target = null;
				Monster.ridingPlatform = null;
			}
		} else { 
			Monster.ridingPlatform = null;
			if ((prevFlags & 0x50) != 0 && velY > 0 && energy > 0) {
				setState(6);
			}
		}
		// The camera follows again once the player is back at the jump height or above the view.
		if (GameScreen.cameraLocked && (stopY <= y || y < GameScreen.cameraY)) {
			GameScreen.cameraLocked = false;
		}
		sprite.setPosition(x, y);
		// Falling below the world kills the player.
		if (y > GameScreen.worldLayer.pixelHeight && state != 3) {
			setState(3);
		}
	}

	/**
	 * Moves by velX in the facing direction; at a world edge the player is clamped, stopped and
	 * set to state 0.
	 */
	void moveHorizontally() {
		x += facingLeft ? -velX : velX;
		if (facingLeft) {
			if (x < 0) {
				x = 0;
				velX = 0;
				setState(0);
			}
		} else {
			if (x > (GameScreen.worldLayer.pixelWidth - width)) {
				x = GameScreen.worldLayer.pixelWidth - width;
				velX = 0;
				setState(0);
			}
		}
		sprite.x = x;
	}

	/**
	 * Alternates: after cooldown ms a child is built and held in target (paint draws it), then
	 * after delay ms it is released into list 0. width and height are corners here.
	 */
	void updateSpawner() {
		visible = Game.rectOverlap(GameScreen.cameraX, GameScreen.cameraY,
				GameScreen.viewRight, GameScreen.viewBottom, x, y, 
				width,  height);
		if (GameCanvas.lastFrameTime - lastUpdateTime < 100) {
			return;
		}
		lastUpdateTime = GameCanvas.lastFrameTime;
		sprite.nextFrame();
		if (!visible) {
			return;
		}
		switch (state) {
		case 0:
			if (GameCanvas.lastFrameTime - stateTimer >= cooldown) {
				target = spawnChild();
				target.sprite.setPosition(target.x, target.y);
				stateTimer = GameCanvas.lastFrameTime;
				state = 1;
			}
			break;
		case 1:
			if (GameCanvas.lastFrameTime - stateTimer >= delay) {
				GameScreen.addUnit((byte) 0, target);
				stateTimer = GameCanvas.lastFrameTime;
				state = 0;
			}
			break;
		}
	}

	/**
	 * Flips between 0 and 1 and shows the matching frame.
	 */
	void toggle() {
		sprite.setFrameIndex(state = state == 0 ? (byte) 1 : (byte) 0);
	}

	void updateVisible() {
		visible = Game.rectOverlap(GameScreen.cameraX, GameScreen.cameraY, GameScreen.viewRight, GameScreen.viewBottom, x, y, width, height);
	}

	/**
	 * Builds the child type [3]; it hits enemies only when fired by a group 2 object, and its
	 * speed is reversed when facing left except for group 8. Subtracting velX offsets the first
	 * step so the first drawn position equals the type's offset.
	 */
	Monster spawnChild() {
		Monster child = create(animFrameData[typeId][3],
				kind >> 5 == 2,
				kind >> 5 != 8 && facingLeft);
		child.x = x
				+ animFrameData[typeId][facingLeft	? 7 : 6] - child.velX;
		child.y = y + animFrameData[typeId][5];
		return child;
	}

	/**
	 * Adds one particle per entry of frameData to list 1 around origin's centre, offset and moving
	 * by up to spread-1. Vertical speed is made non-positive, e.g. movement 5 gives -5; homing
	 * particles follow origin in updateFollow.
	 */
	static void spawnBurst(Monster origin, byte[] frameData,
			boolean motionless, boolean homing) {
		int cx = origin.x + (origin.width >> 1);
		int cy = origin.y + (origin.height >> 1);
		int spread = homing ? 16 : 8;
		for (int i = frameData.length; --i >= 0;) {
			SpriteLoader frame = GameScreen.frames[frameData[i]];
			Monster fx = new Monster(frame);
			fx.x = cx + (rand.nextInt() % spread);
			fx.y = cy + (rand.nextInt() % spread);
			fx.velX = motionless ? (byte) 0 : (byte) (rand.nextInt() % spread);
			int movement = rand.nextInt() % spread;
			fx.velY = motionless ? (byte) 0 : (byte) (movement > 0 ? -movement : movement); 
			if (homing) {
				fx.target = origin;
			}
			fx.lastUpdateTime = fx.stateTimer = GameCanvas.lastFrameTime;
			GameScreen.addUnit((byte) 1, fx);
		}
	}

	/**
	 * Reads one type record; entryHash >> 5 is the group. Group 0 records are only a
	 * length-prefixed list of loader indices used as burst frame lists, so they skip the timing
	 * and frame-order data entirely.
	 */
	static void loadType(short entryHash, int idx, 	DataInputStream in) throws Exception {
		int group = entryHash >> 5;
		if (group == 0) {
			short len;
			// The length is a single byte.
			byte[] frameList = animFrameData[idx] = new byte[len = (short) in.readByte()];
			for (int i = 0; i < len;) {
				frameList[i++] = GameScreen.findResourceIndex(in.readShort());
			}
			return;
		}
		short orderCount;
		// A count of 0 leaves this type's frame orders null.
		if ((orderCount = in.readShort()) != 0) {
			int[][] orders = new int[orderCount][];
			for (int j = 0; j < orderCount;) {
				orders[j++] = Game.readIntArray(in);
			}
			typeFrameOrders[idx] = orders;
		}
		// Frame data length comes from groupDataSizes at [group*2], timing count from [group*2+1];
		// e.g. group 3 gets 10 bytes and 2 timings. A group above 12 would index past the table.
		byte[] frames = animFrameData[idx] = new byte[groupDataSizes[group << 1]];
		int pos = 0;
		short value;
		
		// The first value is kept for the group 1 check after it is turned into a loader index.
		value = in.readShort();
		frames[pos++] = GameScreen.findResourceIndex(value);
		frames[pos++] = (byte) in.readShort();
		frames[pos++] = (byte) in.readShort();
		 
		// Groups 1, 2, 3, 4 and 8 store a child type index at [3], group 3 also a second at [4];
		// findTypeIndex yields -1 when the hash is not found.
		if (group == 1 || group == 3 
				|| group == 2 || group == 8 || group == 4) {
			frames[pos++] = findTypeIndex(in.readShort());
			if (group == 3) {
				frames[pos++] = findTypeIndex(in.readShort());
			}
		}
		
		short timingCount;
		if ((timingCount = (short) groupDataSizes[1 + (group << 1)]) > 0) {
			short[] timings = typeTimings[idx] = new short[timingCount];
			for (int s = 0; s < timingCount;) {
				timings[s++] = in.readShort();
			}
		}
		// Remaining bytes of the record are read raw.
		if (pos < frames.length) {
			Game.readFully(in, frames, pos, frames.length - pos);
		}
		// For group 1 with a first value below 1024 the second frame order reuses the first, so
		// typeFrameOrders[idx] must already hold at least two entries here.
		if (group == 1 && value < 1024) {
			typeFrameOrders[idx][1] = typeFrameOrders[idx][0];
		}
	}

	/**
	 * Builds an object from the type tables. posY comes from spawnFloorY, so callers set it before
	 * the call and put it back to -32000 after.
	 */
	static Monster create(byte index, boolean facing, boolean reverse) {
		short[] timings = typeTimings[index];
		byte[] data = animFrameData[index];
		Monster object = new Monster(GameScreen.frames[data[0]]);
		object.typeId = index;
		object.frameOrders = typeFrameOrders[index];
		object.delay = timings[0];
		object.kind = typeHash[index];
		object.facingLeft = facing;
		object.velY = data[5];
		object.velX = data[4];
		if (reverse) {
			object.velX *= -1;
		}
		object.visible = true;
		object.posY = spawnFloorY;
		object.applyState(0);
		return object;
	}

	/**
	 * Releases frames, including those of a held child, and drops references.
	 */
	void release() {
		if (sprite != null) {
			sprite.releaseFrames();
		}
		if (target != null) {
			target.release();
		}
		target = null;
		frameOrders = null;
		sprite = null;
	}

	/**
	 * Empties each type's frame-order arrays before dropping all static tables.
	 */
	static void clearAll() {
		if (typeHash != null) {
			int i;
			for (i = typeHash.length; --i >= 0;) {
				animFrameData[i] = null;
				typeTimings[i] = null;
				int[][] map = typeFrameOrders[i];
				typeFrameOrders[i] = null;
				if (map != null) {
					for (int j = map.length; --j >= 0;) {
						map[j] = null;
					}
				}
			}
		}
		typeHash = null;
		animFrameData = null;
		typeTimings = null;
		typeFrameOrders = null;
	}

	/**
	 * Reads the kind, builds the object from its type, then load reads the rest.
	 */
	static Monster read(DataInputStream in) throws Exception {
		short kind = in.readShort();
		byte type = findTypeIndex(kind);
		byte[] data = animFrameData[type];
		Monster monster = new Monster(GameScreen.frames[data[0]]);
		monster.frameOrders = typeFrameOrders[type];
		monster.kind = kind;
		monster.load(in, type);
		return monster;
	}

	/**
	 * Searches backward and returns -1 if the hash is absent.
	 */
	static byte findTypeIndex(int hash) {
		byte idx = (byte) typeHash.length;
		do {
			idx--;
		} while ((idx >= 0) && (hash != typeHash[idx]));
		return idx;
	}

	/**
	 * Reads position and group-specific fields; the stream layout per group must match the data
	 * writer.
	 */
	void load(DataInputStream in, byte type) throws Exception {
		typeId = type;
		sprite.setPosition(x = in.readShort(), y = in.readShort());
		sprite.setBox(0, 0, width, height);
		short[] timings = typeTimings[type];
		byte[] data = animFrameData[type];
		int group = kind >> 5;
		switch (group) {
		case 2:
			// Group 2, the player-controlled object, starts with cleared keys and counters, no
			// overlay, standing.
			facingLeft = in.readBoolean();
			actionPressed = false;
			rightPressed = false;
			leftPressed = false;
			jumpPressed = false;
			energy = data[4];
			delay = timings[0];
			enemyCount = 0;
			overlayState = -1;
			setState(0);
			break;
		case 3:
			minX = in.readShort();
			maxX = in.readShort();
			posY = in.readShort();
			facingLeft = in.readBoolean();
			velX = data[8];
			velY = (byte) Math.abs(velX);
			delay = timings[0];
			cooldown = timings[1];
			energy = data[9];
			stateTimer = 0;
			setAction(minX == maxX ? 0	: 1);
			break;
			
		case 4:
		case 5:
		case 6:
		case 10:
		case 11:
			minX = in.readShort();
			maxX = in.readShort();
			posY = in.readShort();  
			
			if (group != 11) {
				// The first direction only picks the start state: minX equal to maxX gives 3
				// (still), otherwise 1 (toward minX) or 2. E.g. group 5 with minX 0, maxX 100,
				// posY 100 starts in state 1.
				facingLeft = (minX - posY) != 0;
				if (group != 10) {
					facingLeft &= (maxX - posY) == 0;
				}
			} else {
				facingLeft = data[5] != 0;
			}
			state = (minX == maxX ? (byte) 3 : (facingLeft ? (byte) 1 : (byte) 2));
			
			boolean breakable = group == 4;
			velX = data[breakable ? 4 : 3];
			velY = data[breakable ? 5 : 4];
			
			if (group != 10) { 
				facingLeft = data[5] != 0; 
			}
			if (breakable) {
				cooldown = timings[0];
				energy = data[3];
				stateTimer = 0;
				// E.g. cooldown 1200 over 6 frames gives a 200 ms frame step.
				stateCounter = delay = (short) (cooldown	/ sprite.frameCount);
			}
			// The top velY rows are left out of the collision box.
			sprite.setBox(0, velY, width, height - velY);
			break;
		case 7:
			velY = data[3];
			break;
		case 8:  
			cooldown = timings[0];
			delay = timings[1];
			state = 0;
			// Groups 8 and 9 reuse width and height as right and bottom edges, which is why
			// updateSpawner and updateVisible pass them as corners.
			width += x;
			height += y;
			break;
		case 9:
			// A switch in state 0 stops the list-6 object whose index follows.
			sprite.setFrameIndex(state = in.readByte());
			maxX = in.readShort();
			if (state == 0) {
				GameScreen.unitsByType[6][maxX].setMode(0);
			}
			width += x;
			height += y;
			break;
		}
		lastUpdateTime = GameCanvas.lastFrameTime;
	}

	/**
	 * Mirrors save field for field; the leading kind is read and discarded.
	 */
	void readState(DataInputStream in) throws Exception {
		in.readShort();
		
		sprite.setPosition(x = in.readShort(), y = in.readShort());
		switch (kind >> 5) {
		case 2:
			facingLeft = in.readBoolean();
			collectedMask = in.readShort();
			enemyCount = in.readShort();
			defeated = in.readShort();
			collected = in.readShort();
			break;
		case 3:
			facingLeft = in.readBoolean();
			if (in.readBoolean()) {
				state = 3;
			}
			// A defeated enemy stays hidden and is not restarted.
			visible = state != 3;
			posY = in.readShort();
			if (visible) {
				setAction(minX == maxX ? 0 : 1);
			}
			break;
		case 5:
		case 6:
		case 10:
		case 11:
			state = in.readByte();
			_prevState = in.readByte();
			posY = in.readShort();
			if ((kind >> 5) == 10) {
				// A group 10 object at maxX faces left.
				facingLeft = y == maxX; 
			}
			break;
		case 9:
			sprite.setFrameIndex(state = in.readByte());
			break;
		}
	}

	/**
	 * Group extras are drawn under the sprite: the player's power overlay, a line from minX for
	 * vertical patrollers, a spawner's pending child, and a chain of sprites[7] tiles from minX
	 * down to y.
	 */
	void paint(Graphics g) {
		switch (kind >> 5) {
		case 2:
			if (overlayState >= 0) {
				paintOverlay(g);
			}
			break;
		case 3:
			if (velX < 0) {
				g.setColor(1727848);
				int cx = x + (width >> 1);
				g.drawLine(cx, minX, cx, y + (height >> 1));
			}
			break;
		case 8:
			if (state == 1) {
				target.sprite.draw(g);
			}
			break;
		case 10:
		case 11:
			if (velY == 1) {
				Sprite effect = GameScreen.sprites[7];
				effect.setPosition(x + ((width	- effect.width) >> 1), minX);
				while (effect.y < y) {
					effect.draw(g);
					effect.y += effect.height;
				}
			}
			break;
		}
		sprite.draw(g); 
	}

	/**
	 * Plays the active power across paint calls, applying 20 damage and a stun or death at the
	 * end, then clearing overlayState and the target.
	 */
	void paintOverlay(Graphics g) {
		switch (overlayState) {
		case 0:
			Sprite freeze = GameScreen.sprites[8];
			freeze.setPosition(enemyForZone.x	+ ((enemyForZone.width - freeze.width) >> 1), GameScreen.cameraY);
			// The column grows one tile per paint call and strikes when it reaches the enemy's y.
			for (int f = ++counter; --f >= 0;) {
				freeze.draw(g);
				freeze.y += freeze.height;
				if (freeze.y >= enemyForZone.y) {
					setState(0);
					if ((enemyForZone.energy -= 20) <= 0) {
						enemyForZone.setAction(3);
					} else {
						enemyForZone.setAction(6);
					}
					enemyForZone = null;
					overlayState = -1;
					break;
				}
			}
			break;
		case 1:
			if (GameCanvas.lastFrameTime	- stateTimer > 3000) {
				setState(0);
				if ((enemyForZone.energy -= 20)	<= 0) {
					enemyForZone.setAction(3);
				} else {
					enemyForZone.setAction(7);
				}
				enemyForZone = null;
				overlayState = -1;
			}
			break;
		case 2:
			Sprite capture = GameScreen.sprites[9];
			// counter rises to frameCount and back every 50 ms, so with 4 frames the bar shows 1,
			// 2, 3, 4, 3, 2, 1 tiles while the enemy is lifted and lowered a pixel per step.
			if (counter < (capture.frameCount << 1)) {
				if (GameCanvas.lastFrameTime	- stateTimer > 50) {
					stateTimer = GameCanvas.lastFrameTime;
					counter++;
				}
				int half = counter <= capture.frameCount	? counter : (capture.frameCount << 1) - counter;
				capture.y = lastBarY - half * capture.height;
				capture.x = (short)	(enemyForZone.x	+ ((enemyForZone.width - capture.width) >> 1));
				enemyForZone.sprite.y = enemyForZone.y -= counter <= capture.frameCount ? 1 : -1;
				for (int f = 0; f < half; f++) {
					capture.currentFrame = f;
					capture.draw(g);
					capture.y += capture.height;
				}
			} else {
				setState(0);
				if ((enemyForZone.energy -= 20) <= 0) {
					enemyForZone.setAction(3);
				} else {
					enemyForZone.setAction(8);
				}
				enemyForZone.sprite.y = enemyForZone.y = savedTargetY;
				enemyForZone = null;
				overlayState = -1;
			}
			break;
		case 3:
			if (GameCanvas.lastFrameTime	- stateTimer < 3000) {
				// For 3000 ms a laser drops every 100 ms near the view centre, hitting the map at
				// the enemy's bottom.
				if (GameCanvas.lastFrameTime - lastCreateTime > 100) {
					spawnFloorY = (short) (enemyForZone.y
							+ enemyForZone.height);
					Monster laser = create(counter, true, false);
					spawnFloorY = -32000;
					laser.x = (GameScreen.cameraX + GameScreen.viewRight) >> 1;
					laser.x += (rand.nextInt() % 88);
					laser.y = GameScreen.cameraY;
					GameScreen.addUnit((byte) 0, laser);
					lastCreateTime = GameCanvas.lastFrameTime;
				}
			} else {
				setState(0);
				if (enemyForZone.energy > 0) {
					enemyForZone.setAction(9);
				}
				enemyForZone = null;
				overlayState = -1;
			}
			break;
		case 4:
			int cx = x + (width >> 1);
			int cy = y + (height >> 1);
			spawnFloorY = 32000;
			// Eight fragments use consecutive type indices starting at counter.
			int fragments = 8;
			while (--fragments >= 0) {
				Monster frag = create(counter++, true, false);
				frag.x = cx;
				frag.y = cy;
				GameScreen.addUnit((byte) 0, frag);
			}
			spawnFloorY = -32000;
			setState(0);
			enemyForZone = null;
			overlayState = -1;
			break;
		}
	}

	/**
	 * Without needReload the hash list (n shorts) is skipped. Otherwise slots are preset to 32767
	 * so findTypeIndex misses unfilled ones, and records are found by scanning forward, so hashes
	 * must come in pack order.
	 */
	static void loadTypes(DataInputStream in) throws Exception {
		if (!GameScreen.needReload) {
			in.skip(in.readShort() << 1);
			return;
		}
		int n;
		typeHash = new short[n = in.readShort()];
		typeTimings = new short[n][];
		animFrameData = new byte[n][];
		typeFrameOrders = new int[n][][];
		for (int i = n; --i >= 0;) {
			typeHash[i] = 32767;
		}
		Game.selectPak("/obj.pak");
		for (int i = 0; i < n; i++) {
			short hash;
			typeHash[i] = hash = in.readShort();
			while (hash != Game.recordId) {
				Game.advanceEntry();
			}
			loadType(hash, i, Game.nextRecord());
		}
		Game.closeStream();
	}

	/**
	 * Writes kind and position, then the group's fields in the order readState reads them.
	 */
	void save(DataOutputStream out) throws Exception {
		out.writeShort(kind);
		out.writeShort(x);
		out.writeShort(y);
		switch (kind >> 5) {
		case 2:
			out.writeBoolean(facingLeft);
			out.writeShort(collectedMask);
			out.writeShort(enemyCount);
			out.writeShort(defeated);
			out.writeShort(collected);
			break;
		case 3:
			out.writeBoolean(facingLeft);
			out.writeBoolean(state == 3);
			out.writeShort(posY);
			break;
		case 5:
		case 6: 
		case 10: 
		case 11:
			out.writeByte(state);
			out.writeByte(_prevState);
			out.writeShort(posY);
			break;
		case 9:
			out.writeByte(state);
			break;
		}
	}
}

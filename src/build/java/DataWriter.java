import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's data files into the folder given as the first argument, in the layouts that
 * Game, GameCanvas, GameScreen, Monster and SpriteLoader read. The art is placeholder: every
 * sprite is one flat colour, every sound a few bytes. All eleven levels share one layout.
 */
public class DataWriter {
	/**
	 * Set once by main; every file is written under this folder.
	 */
	static String dir;

	// the small palette
	static final int GREY = 0x808080, RED = 0xE03030, GREEN = 0x30C030, BLUE = 0x3060E0,
			YELLOW = 0xE0D030, CYAN = 0x30D0D0, MAGENTA = 0xD030D0, ORANGE = 0xE08020,
			BROWN = 0x806040, DARK = 0x303050, WHITE = 0xFFFFFF;

	// object type hashes; the group is hash >> 5
	static final int SPARKS = 1, BLAST = 2, FALL = 3, HOMING = 29, SHOT = 32, ENEMY_SHOT = 33,
			ROCK = 34, LASER = 55, FRAGMENT = 56, HERO = 64, SHOOTER = 96, GUARD = 97,
			BREAKABLE = 128, LIFT = 160, SLIDER = 192, PICKUP = 224, HEAL = 225, POWER = 226,
			SPAWNER = 256, SWITCH = 288, CHAIN = 320, SPIKES = 352, SCENERY = 384;

	static final int COLS = 80, ROWS = 28, TILE = 16, GROUND = 20;

	public static void main(String[] args) throws IOException {
		// The folder must be given; with no argument this throws before anything is written.
		dir = args[0];
		// Creates missing parent folders too and does nothing if the folder exists; files of the
		// same names are overwritten.
		new java.io.File(dir).mkdirs();
		writeSplash();
		writeMenuPak();
		writeGraphics();
		writeObjects();
		writeLevels();
		writeMenus();
		writeGameText();
		writeSounds();
	}

	static DataOutputStream data(ByteArrayOutputStream bos) {
		return new DataOutputStream(bos);
	}

	static void save(String name, ByteArrayOutputStream bos) throws IOException {
		FileOutputStream fos = new FileOutputStream(dir + "/" + name);
		bos.writeTo(fos);
		fos.close();
	}

	/**
	 * A pak as Game.loadPak reads it: the count, then id, size and offset from the file start for
	 * each entry, then the entries back to back.
	 */
	static void savePak(String name, int[] ids, byte[][] entries) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = data(bos);
		// ids and entries are paired by index and must be the same length.
		out.writeInt(ids.length);
		// The header is the 4-byte count plus three 4-byte ints per entry, so with 3 entries the
		// first entry starts at byte 40.
		int offset = 4 + 12 * ids.length;
		for (int k = 0; k < ids.length; k++) {
			out.writeInt(ids[k]);
			out.writeInt(entries[k].length);
			out.writeInt(offset);
			offset += entries[k].length;
		}
		for (int k = 0; k < ids.length; k++) {
			out.write(entries[k]);
		}
		save(name, bos);
	}

	/**
	 * One SpriteLoader record: a two-colour palette, then frames of the given widths, all of the
	 * sprite's height and filled with the colour.
	 */
	static byte[] sprite(int colour, int width, int height, int[] frameWidths) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = data(bos);
		// room for the PNG that SpriteLoader builds around the largest frame
		out.writeInt(128 + (width + 1) * height);
		out.writeShort(2);
		// Palette entry 0 is black and entry 1 the colour, three bytes each in red, green, blue
		// order.
		out.write(new byte[] { 0, 0, 0, (byte) (colour >> 16), (byte) (colour >> 8), (byte) colour });
		out.writeBoolean(false);
		out.writeShort(width);
		out.writeShort(height);
		out.writeShort(frameWidths.length);
		// stride, row count and offsets, in reverse frame order
		for (int i = frameWidths.length; --i >= 0;) {
			out.writeShort(frameWidths[i]);
			out.writeShort(height);
			out.writeShort(0);
			out.writeShort(0);
		}
		// Pixel rows follow in forward frame order, one palette index byte per pixel, every one
		// index 1.
		for (int i = 0; i < frameWidths.length; i++) {
			byte[] row = new byte[frameWidths[i]];
			java.util.Arrays.fill(row, (byte) 1);
			for (int r = 0; r < height; r++) {
				out.write(row);
			}
		}
		return bos.toByteArray();
	}

	/**
	 * Every frame gets the full width.
	 */
	static byte[] sprite(int colour, int width, int height, int frames) throws IOException {
		int[] widths = new int[frames];
		java.util.Arrays.fill(widths, width);
		return sprite(colour, width, height, widths);
	}

	static void writeSplash() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The splash is a bare sprite record, not a pak.
		bos.write(sprite(DARK, 160, 120, 1));
		save("sp0.bin", bos);
	}

	/** Entry 0: the cheat hint picture (kind 0) and the menu arrow (kind 1024). */
	static void writeMenuPak() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Both sprites go into the one entry back to back, so they are read in this order.
		bos.write(sprite(MAGENTA, 120, 40, 1));
		bos.write(sprite(YELLOW, 8, 12, 1));
		savePak("menu.pak", new int[] { 0 }, new byte[][] { bos.toByteArray() });
	}

	/** Every sprite: ids 800-809 for the HUD, then the objects and the tile sets. */
	static void writeGraphics() throws IOException {
		// Paired with sprites by position, 34 ids for 34 sprites; an addition must go into both
		// arrays at the same place.
		int[] ids = { 800, 801, 802, 803, 804, 805, 806, 807, 808, 809, 900, 901, 902, 903, 1100,
				1101, 1102, 1103, 700, 701, 702, 703, 704, 705, 710, 711, 712, 713, 714, 720, 721,
				730, 731, 732 };
		// The lives strip is sized for width 20, though its widest frame is 16.
		byte[][] sprites = { sprite(DARK, 176, 16, 1),
				// lives: frame n shows n pips
				sprite(RED, 20, 10, new int[] { 1, 4, 8, 12, 16 }),
				sprite(CYAN, 16, 16, 1), sprite(GREEN, 16, 16, 1), sprite(YELLOW, 16, 16, 1),
				sprite(ORANGE, 16, 16, 1), sprite(MAGENTA, 16, 16, 1),
				sprite(GREY, 4, 8, 1), sprite(CYAN, 8, 8, 1), sprite(GREEN, 16, 8, 4),
				sprite(DARK, TILE, TILE, 1), sprite(BLUE, TILE, TILE, 1),
				sprite(BROWN, TILE, TILE, 2), sprite(GREEN, TILE, TILE, 1),
				sprite(WHITE, 36, 43, 4), sprite(RED, 24, 32, 2), sprite(ORANGE, 24, 32, 2),
				sprite(YELLOW, 8, 4, 1), sprite(RED, 6, 6, 1), sprite(BROWN, 8, 8, 1),
				sprite(CYAN, 4, 12, 1), sprite(MAGENTA, 6, 6, 1), sprite(YELLOW, 4, 4, 1),
				sprite(BROWN, 4, 4, 1), sprite(GREY, 32, 8, 1), sprite(GREY, 32, 8, 1),
				sprite(BROWN, 32, 8, 3), sprite(GREY, 32, 32, 1), sprite(WHITE, 16, 8, 1),
				sprite(YELLOW, 12, 12, 1), sprite(GREEN, 12, 12, 1), sprite(DARK, 16, 16, 1),
				sprite(ORANGE, 8, 16, 2), sprite(GREEN, 16, 16, 3) };
		savePak("gr.pak", ids, sprites);
	}

	/** The type list of every level; a type comes after the types that it names. */
	static final int[] TYPES = { SPARKS, BLAST, FALL, HOMING, SHOT, ENEMY_SHOT, ROCK, LASER,
			FRAGMENT, FRAGMENT + 1, FRAGMENT + 2, FRAGMENT + 3, FRAGMENT + 4, FRAGMENT + 5,
			FRAGMENT + 6, FRAGMENT + 7, HERO, SHOOTER, GUARD, BREAKABLE, LIFT, SLIDER, PICKUP, HEAL,
			POWER, POWER + 1, POWER + 2, POWER + 3, POWER + 4, SPAWNER, SWITCH, CHAIN, SPIKES,
			SCENERY };

	static void writeObjects() throws IOException {
		// Each record is keyed by its hash. With groups of 32, FRAGMENT + 7 = 63 still falls in
		// group 1 and POWER + 4 = 230 in group 7.
		byte[][] entries = new byte[TYPES.length][];
		for (int i = 0; i < TYPES.length; i++) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			writeType(data(bos), TYPES[i]);
			entries[i] = bos.toByteArray();
		}
		savePak("obj.pak", TYPES, entries);
	}

	/** A burst list (group 0): a count byte, then sprite ids. */
	static void burst(DataOutputStream out, int spriteId, int count) throws IOException {
		// Only the low 8 bits of the count are kept.
		out.writeByte(count);
		while (--count >= 0) {
			out.writeShort(spriteId);
		}
	}

	/** A list of frame orders, as Game.readIntArray reads each. */
	static void orders(DataOutputStream out, int[][] orders) throws IOException {
		// A short count, then per order a short length and 4-byte frame indices.
		out.writeShort(orders.length);
		for (int j = 0; j < orders.length; j++) {
			out.writeShort(orders[j].length);
			for (int k = 0; k < orders[j].length; k++) {
				out.writeInt(orders[j][k]);
			}
		}
	}

	/** The sprite id and the two unused fields that every non-burst record starts with. */
	static void head(DataOutputStream out, int spriteId) throws IOException {
		out.writeShort(spriteId);
		out.writeShort(0);
		out.writeShort(0);
	}

	/**
	 * A projectile (group 1): sprite, the burst when it stops, its delay, then velX, velY and
	 * damage.
	 */
	static void projectile(DataOutputStream out, int spriteId, int burst, int delay, int velX,
			int velY, int damage) throws IOException {
		// Ids of 1024 and above show frame 1 in the second order; the others show frame 0 in both.
		orders(out, spriteId >= 1024 ? new int[][] { { 0 }, { 1 } } : new int[][] { { 0 }, { 0 } });
		head(out, spriteId);
		out.writeShort(burst);
		out.writeShort(delay);
		// Each is one signed byte, so values must lie in -128 to 127; -6 is stored as 0xFA.
		out.write(new byte[] { (byte) velX, (byte) velY, (byte) damage });
	}

	/**
	 * Frame orders for a sprite of n frames mirrored into n more: the right-facing orders, then
	 * the same orders on the mirrored frames.
	 */
	static int[][] mirrored(int[][] right, int n) {
		// right = {{0, 1}} with n = 2 gives {{0, 1}, {2, 3}}. The right-facing arrays are shared,
		// not copied.
		int[][] all = new int[right.length * 2][];
		for (int j = 0; j < right.length; j++) {
			all[j] = right[j];
			all[right.length + j] = new int[right[j].length];
			for (int k = 0; k < right[j].length; k++) {
				all[right.length + j][k] = right[j][k] + n;
			}
		}
		return all;
	}

	static void writeType(DataOutputStream out, int hash) throws IOException {
		switch (hash) {
		case SPARKS:
			burst(out, 704, 2);
			return;
		case BLAST:
			burst(out, 704, 6);
			return;
		case FALL:
			burst(out, 705, 4);
			return;
		case HOMING:
			burst(out, 703, 6);
			return;
		case SHOT:
			projectile(out, 1103, SPARKS, 30, 8, 0, 1);
			return;
		case ENEMY_SHOT:
			projectile(out, 700, SPARKS, 40, 6, 0, 14);
			return;
		case ROCK:
			projectile(out, 701, SPARKS, 60, 0, 0, 5);
			return;
		case LASER:
			projectile(out, 702, SPARKS, 30, 0, 12, 4);
			return;
		case HERO:
			// walk, idle, attack, five powers, turn, turn back, jump start, land, die, in the air
			orders(out, mirrored(new int[][] { { 0, 1, 2, 1 }, { 0 }, { 2, 3 }, { 3, 3, 3 },
					{ 3, 3, 3 }, { 3, 3, 3 }, { 3, 3, 3 }, { 3, 3, 3 }, { 1 }, { 1 }, { 1 }, { 1 },
					{ 3, 3, 3, 3, 3, 3 }, { 0, 1, 2 } }, 4));
			// Fourteen orders mirrored over 4 frames make 28.
			head(out, 1100);
			// The type the hero fires, which comes before HERO in TYPES.
			out.writeShort(SHOT);
			// The energy of 42 in the bytes below is the full bar the tests expect.
			out.writeShort(30);
			// energy, then the shot's y offset and x offsets facing right and left
			out.write(new byte[] { 42, 18, 30, -2 });
			return;
		case SHOOTER:
		case GUARD:
			// walk, idle, attack, five stunned, turn, turn back
			orders(out, mirrored(new int[][] { { 0, 1 }, { 0 }, { 1, 1, 1 }, { 0 }, { 0 }, { 0 },
					{ 0 }, { 0 }, { 0 }, { 0 } }, 2));
			// GUARD fires nothing (type 0) and has speed 0, which fits its fixed range in the
			// level.
			head(out, hash == SHOOTER ? 1101 : 1102);
			out.writeShort(hash == SHOOTER ? ENEMY_SHOT : 0);
			out.writeShort(BLAST);
			out.writeShort(100);
			out.writeShort(hash == SHOOTER ? 800 : 600);
			// the shot's y offset and x offsets, then speed and energy
			out.write(new byte[] { 12, 24, -6, (byte) (hash == SHOOTER ? 2 : 0), 2 });
			return;
		case BREAKABLE:
			// An empty frame-order list: the same short count that orders writes, here zero.
			out.writeShort(0);
			head(out, 712);
			out.writeShort(FALL);
			out.writeShort(900);
			out.write(new byte[] { 0, 0 });
			return;
		case LIFT:
		case SLIDER:
			out.writeShort(0);
			head(out, hash == LIFT ? 711 : 710);
			out.write(new byte[] { 2, 0, 0 });
			return;
		case SPAWNER:
			out.writeShort(0);
			head(out, 730);
			out.writeShort(ROCK);
			out.writeShort(2000);
			out.writeShort(500);
			out.write(new byte[] { 0, 16, 4 });
			return;
		case SWITCH:
		case SCENERY:
			out.writeShort(0);
			head(out, hash == SWITCH ? 731 : 732);
			return;
		case CHAIN:
			out.writeShort(0);
			head(out, 713);
			out.write(new byte[] { 2, 1 });
			return;
		case SPIKES:
			out.writeShort(0);
			head(out, 714);
			out.write(new byte[] { 0, 0, 0 });
			return;
		}
		// Index 0 flies at (8, 0) and each next one turns 45 degrees; a diagonal (6, 6) has length
		// about 8.5, close to the straight 8.
		if (hash >= FRAGMENT && hash < FRAGMENT + 8) {
			int[] dx = { 8, 6, 0, -6, -8, -6, 0, 6 };
			int[] dy = { 0, 6, 8, 6, 0, -6, -8, -6 };
			projectile(out, 703, SPARKS, 40, dx[hash - FRAGMENT], dy[hash - FRAGMENT], 4);
			return;
		}
		// pickups: velY 0 counts, above 0 heals, below 0 is a power bit
		out.writeShort(0);
		// POWER + p uses HUD sprite 802 + p, so 802 to 806.
		head(out, hash == PICKUP ? 720 : hash == HEAL ? 721 : 802 + hash - POWER);
		// Power bit p is stored as -(1 << p); POWER + 4 gives -16, byte 0xF0.
		out.writeByte(hash == PICKUP ? 0 : hash == HEAL ? 10 : -(1 << (hash - POWER)));
	}

	static void layer(DataOutputStream out, int cols, int rows, int tileSet, byte[] tiles)
			throws IOException {
		// tiles must hold cols * rows bytes, row by row at index r * cols + c.
		out.writeShort(cols);
		out.writeShort(rows);
		out.writeShort(tileSet);
		// Tile width and height, 16 each, as single bytes.
		out.writeByte(TILE);
		out.writeByte(TILE);
		out.write(tiles);
		out.writeShort(0);
		out.writeShort(0);
	}

	/** kind, x and y, as Monster.read starts every unit. */
	static void unit(DataOutputStream out, int kind, int x, int y) throws IOException {
		out.writeShort(kind);
		out.writeShort(x);
		out.writeShort(y);
	}

	/** A platform, lift or hazard: its range and where it starts in it. */
	static void mover(DataOutputStream out, int kind, int x, int y, int min, int max, int pos)
			throws IOException {
		unit(out, kind, x, y);
		out.writeShort(min);
		out.writeShort(max);
		out.writeShort(pos);
	}

	static byte[] level() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = data(bos);
		// no sprite ids to skip
		out.writeShort(0);
		out.writeShort(TYPES.length);
		for (int i = 0; i < TYPES.length; i++) {
			out.writeShort(TYPES[i]);
		}
		// Four layers follow: far, back, world and front.
		out.writeByte(4);
		byte[] far = new byte[20 * 14];
		for (int i = 0; i < far.length; i++) {
			// Tile 1 wherever column plus row is a multiple of 5, which makes diagonal stripes.
			far[i] = (byte) ((i % 20 + i / 20) % 5 == 0 ? 1 : 0);
		}
		layer(out, 20, 14, 900, far);
		byte[] back = new byte[COLS * ROWS];
		byte[] world = new byte[COLS * ROWS];
		byte[] front = new byte[COLS * ROWS];
		for (int c = 0; c < COLS; c++) {
			for (int r = 0; r < ROWS; r++) {
				// ground from row 20 down, walls at both ends and a low wall near the start
				if (r >= GROUND || c == 4 && r == GROUND - 1) {
					world[r * COLS + c] = 1;
				} else if (c < 2 || c >= COLS - 2) {
					world[r * COLS + c] = 2;
				} else if (c % 8 == 4 && r >= 14) {
					back[r * COLS + c] = 1;
				}
			}
			// One front tile on row 19 every 16 columns: 8, 24, 40, 56, 72.
			if (c % 16 == 8) {
				front[(GROUND - 1) * COLS + c] = 1;
			}
		}
		layer(out, COLS, ROWS, 901, back);
		layer(out, COLS, ROWS, 902, world);
		layer(out, COLS, ROWS, 903, front);
		// 20 rows of 16 pixels put the ground top at y 320; the hero starts at y 275.
		int floor = GROUND * TILE;
		unit(out, HERO, 96, floor - 45);
		out.writeBoolean(false);
		// type 5: enemies
		out.writeShort(2);
		// The order within a type is the unit index: the shooter is unit 0 and the guard unit 1,
		// as the tests look them up.
		mover(out, SHOOTER, 950, floor - 32, 930, 970, 950);
		out.writeBoolean(true);
		mover(out, GUARD, 350, floor - 32, 350, 350, 350);
		out.writeBoolean(true);
		// type 6: platforms, lifts and hazards; the switch names the first one, and the spikes lie
		// behind the low wall
		out.writeShort(5);
		mover(out, SLIDER, 550, floor - 14, 550, 670, 550);
		mover(out, LIFT, 730, floor - 14, floor - 70, floor - 14, floor - 14);
		mover(out, BREAKABLE, 766, floor - 14, 766, 766, 766);
		mover(out, CHAIN, 850, 150, 150, 230, 150);
		// x 40 lies between the left wall (x 0 to 31) and the low wall.
		mover(out, SPIKES, 40, floor - 8, floor - 8, floor - 8, floor - 8);
		// type 4: the switch, on, linked to unit 0 of type 6
		out.writeShort(1);
		unit(out, SWITCH, 500, floor - 16);
		// 1 marks the switch on; the short after it is the index of the linked unit.
		out.writeByte(1);
		out.writeShort(0);
		// type 3: pickups
		out.writeShort(7);
		unit(out, PICKUP, 150, floor - 12);
		unit(out, HEAL, 174, floor - 12);
		for (int p = 0; p < 5; p++) {
			unit(out, POWER + p, 200 + 20 * p, floor - 12);
		}
		// type 2: the spawner
		out.writeShort(1);
		unit(out, SPAWNER, 450, 180);
		// overlays
		out.writeShort(1);
		unit(out, SCENERY, 300, 200);
		// checkpoints, the last one the finish
		out.writeShort(3);
		// Three boxes of four shorts; the finish at x 1200 to 1216 lies before the right wall,
		// which starts at x 1248.
		short[] boxes = { 390, 200, 400, (short) floor, 1080, 200, 1090, (short) floor, 1200, 200,
				1216, (short) floor };
		for (int i = 0; i < boxes.length; i++) {
			out.writeShort(boxes[i]);
		}
		out.writeInt(0x102040);
		return bos.toByteArray();
	}

	static void writeLevels() throws IOException {
		int[] ids = new int[11];
		byte[][] levels = new byte[11][];
		// Built once; all eleven entries hold this array, and the pak writes its bytes once for
		// each.
		byte[] level = level();
		for (int i = 0; i < 11; i++) {
			ids[i] = i;
			levels[i] = level;
		}
		savePak("lev.pak", ids, levels);
	}

	static void strings(DataOutputStream out, String[] strings) throws IOException {
		out.writeShort(strings.length);
		for (int k = 0; k < strings.length; k++) {
			// writeUTF adds a two-byte length, so each string must encode to at most 65535 bytes.
			out.writeUTF(strings[k]);
		}
	}

	/** The four colours and the font that OptionList is built with. */
	static void style(DataOutputStream out) throws IOException {
		out.writeInt(0x6070A0);
		out.writeInt(WHITE);
		out.writeInt(0x90A0D0);
		out.writeInt(0xFFFF80);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(8);
	}

	static void menu(DataOutputStream out, String[] items, int type, int flags) throws IOException {
		strings(out, items);
		out.writeInt(type);
		out.writeInt(flags);
	}

	static void writeMenus() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = data(bos);
		// ACE to DAN reappear on the starting high-score list that the tests read.
		strings(out, new String[] { "Title", "Names", "ACE", "BOB", "CAT", "DAN" });
		style(out);
		menu(out, new String[] { "Continue", "Play", "Settings", "Help", "High scores", "About",
				"Exit" }, 5, 64);
		// Eleven levels plus a last entry.
		String[] levels = new String[12];
		for (int i = 0; i < 11; i++) {
			levels[i] = "Level " + (i + 1);
		}
		levels[11] = "More levels";
		// boxed (128, 256), centred (8, 16), soft key labels (32), text left (1) or centred (2)
		menu(out, levels, 0, 441);
		menu(out, new String[] { "Music", "Sound effects", "Hints" }, 1, 441);
		menu(out, new String[] { "Arrows or 4 6: walk", "Up or 2: jump", "1 3: jump left, right",
				"8: look down", "Fire or 5: shoot", "7: use a power", "Left soft key: pause" }, 2,
				441);
		// Written empty; the tests find the high-score rows in this fifth menu.
		menu(out, new String[0], 2, 442);
		menu(out, new String[] { "A side-scrolling", "action game", "Version 1.0" }, 2, 442);
		save("mn.bin", bos);
	}

	static void writeGameText() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = data(bos);
		style(out);
		strings(out, new String[] { "Paused", "Your name", "Quit", "Resume", "Restart" });
		strings(out, new String[] { "Level clear!", "Well done", "Killed ", "Time ", "-",
				"The end", "All eleven", "levels are", "cleared!", "Press a key" });
		save("gm.bin", bos);
	}

	/** A count byte, then each sound as a two-byte length and its bytes. */
	static void writeSounds() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = data(bos);
		// Eight sounds, of which the tests play 0 to 6; each is four bytes, differing only in the
		// last, 64 to 71.
		out.writeByte(8);
		for (int i = 0; i < 8; i++) {
			out.writeShort(4);
			out.write(new byte[] { 2, 74, 58, (byte) (64 + i) });
		}
		save("snd.bin", bos);
	}
}

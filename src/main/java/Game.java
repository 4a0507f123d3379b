/*
 * Loads packed resource files into memory at startup and hands their records to the game as
 * DataInputStreams. It also handles the MIDlet lifecycle, record-store saving and small shared
 * helpers. loadPak fills four hashtables keyed by resource path with payload bytes, ids, sizes and
 * payload-relative offsets. openEntry reads any record directly. A sequential pass runs selectPak,
 * then advanceEntry or nextRecord, then closeStream. That pass shares one static stream and
 * cursor, so only one can run at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {
	static byte[] entryData;
	static int entryOffset;
	static int entryIndex;
	static short[] entryIds;
	static DataInputStream dis;
	static Game g;
	static GameScreen gs;
	/**
	 * Cursor of the sequential pass: recordIndex indexes recordIds and recordSizes, and recordId
	 * caches the id at that index.
	 */
	static int recordIndex;
	static Hashtable pakData;
	static Hashtable pakIds = new Hashtable();
	static Hashtable pakOffsets = new Hashtable();
	static Hashtable pakSizes = new Hashtable();
	static String currentPak;
	static short recordId;
	static short[] recordIds;
	static int[] recordSizes;

	/**
	 * g is assigned first because loadPak reads resources through g.getClass(). The three graphics
	 * paks share one try, so if /gr0.pak fails, /gr1.pak and /gr2.pak are not attempted and the
	 * game starts without them.
	 */
	public Game() throws Exception {
		g = this;
		pakData = new Hashtable();
		loadPak("/lev.pak");
		loadPak("/obj.pak");
		loadPak("/menu.pak");
		try {
			loadPak("/gr0.pak");
			loadPak("/gr1.pak");
			loadPak("/gr2.pak");
		} catch (Exception e) {
		}
		gs = new GameScreen();
		Display.getDisplay(this).setCurrent(gs);
		gs.start();
	}

	/**
	 * If saving throws, the state change to 10 is skipped and the exception is swallowed.
	 */
	public void destroyApp(boolean s) {
		try {
			GameScreen.saveSettings();
			GameScreen.state = 10;
		} catch (Exception e) {
		}
	}

	/**
	 * Nulls every slot so the elements can be collected, first calling each element's own release
	 * method for type 1 (sprites), 2 (monsters) and 3 (option lists). A null array or an unknown
	 * type code does nothing.
	 */
	static void releaseArray(Object o, int type) {
		if (o == null) {
			return;
		}
		switch (type) {
		case 0:
			String[] strings = (String[]) o;
			int stringCount = strings.length;
			while (--stringCount >= 0) {
				strings[stringCount] = null;
			}
			break;
		case 1:
			Sprite[] sprites = (Sprite[]) o;
			int spriteCount = sprites.length;
			while (--spriteCount >= 0) {
				if (sprites[spriteCount] != null) {
					sprites[spriteCount].releaseFrames();
				}
				sprites[spriteCount] = null;
			}
			break;
		case 2:
			Monster[] monsters = (Monster[]) o;
			int monsterCount = monsters.length;
			while (--monsterCount >= 0) {
				if (monsters[monsterCount] != null) {
					monsters[monsterCount].release();
				}
				monsters[monsterCount] = null;
			}
			break;
		case 3:
			OptionList[] lists = (OptionList[]) o;
			int listCount = lists.length;
			while (--listCount >= 0) {
				if (lists[listCount] != null) {
					lists[listCount].dispose();
				}
				lists[listCount] = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Strict comparisons mean boxes that only share an edge do not overlap: (0,0)-(10,10) against
	 * (10,0)-(20,10) fails at 10 < 10.
	 */
	static boolean rectOverlap(int x1, int y1, int x2, int y2, int x3, int y3,
			int x4, int y4) {
		return x3 < x2 && y3 < y2 && x4 > x1 && y4 > y1;
	}

	/**
	 * The stream starts at payload byte 0, which is the first record because loadPak stored the
	 * payload without its header. The pak must be loaded and hold at least one record.
	 */
	static void selectPak(String s) throws Exception {
		Game.currentPak = s;
		recordIds = (short[]) pakIds.get(s);
		recordSizes = (int[]) pakSizes.get(s);
		recordIndex = 0;
		recordId = recordIds[recordIndex];
		dis = new DataInputStream(new ByteArrayInputStream(
				(byte[]) pakData.get(s)));
	}

	/**
	 * After dropping the stream and cursor arrays, it requests garbage collection and pauses 50
	 * ms.
	 */
	static void closeStream() throws Exception {
		dis.close();
		dis = null;
		recordIds = null;
		recordSizes = null;
		System.gc();
		Thread.sleep(50L);
	}

	/**
	 * Moves the cursor without skipping bytes, so the caller must already have read the current
	 * record to its end. Past the last record recordId keeps its last value and the same stream is
	 * returned.
	 */
	static DataInputStream nextRecord() throws Exception {
		if (++recordIndex < recordIds.length) {
			recordId = recordIds[recordIndex];
		}
		return dis;
	}

	/**
	 * Opens a stream from the first matching record's offset to the end of the payload. The id
	 * must be listed; otherwise entryIndex stays -1 and the offset lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static DataInputStream openEntry(String pakName, int id) throws Exception {
		DataInputStream dataInputStream = null;
		entryIds = (short[]) pakIds.get(pakName);
		entryIndex = -1;
		entryOffset = 0;
		while (entryOffset < entryIds.length) {
			if (id == entryIds[entryOffset]) {
				entryIndex = entryOffset;
				break;
			}
			entryOffset++;
		}
		entryOffset = ((int[]) pakOffsets.get(pakName))[entryIndex];
		entryData = (byte[]) pakData.get(pakName);
		dataInputStream = new DataInputStream(new ByteArrayInputStream(
				entryData, entryOffset, entryData.length - entryOffset));
		return dataInputStream;
	}

	/**
	 * Header: an int count, then per record an int id (kept as a short), an int size and an int
	 * offset. The payload that follows is the sum of the sizes. With count 2 the header is 28
	 * bytes, so a stored offset of 28 becomes 0.
	 */
	static void loadPak(String s) throws Exception {
		DataInputStream in = new DataInputStream(g.getClass()
				.getResourceAsStream(s));
		int count = in.readInt();
		short[] ids = new short[count];
		int[] offsets = new int[count];
		int[] sizes = new int[count];
		int total = 0;
		for (int k = 0; k < count; k++) {
			ids[k] = (short) in.readInt();
			total += sizes[k] = in.readInt();
			offsets[k] = in.readInt();
		}
		byte[] data = new byte[total];
		readFully(in, data, 0, total);
		// stored offsets count from the file start; the header is 4 bytes
		// plus 12 per entry
		int headerSize = 12 * count + 4;
		for (int k = 0; k < count; k++) {
			offsets[k] -= headerSize;
		}
		pakData.put(s, data);
		pakIds.put(s, ids);
		pakOffsets.put(s, offsets);
		pakSizes.put(s, sizes);
		in.close();
	}

	/**
	 * Skips the whole current record, so none of it may have been read, then moves on. Running
	 * past the end makes the lookup throw, and the catch closes this pak and chains /gr0.pak to
	 * /gr1.pak to /gr2.pak. After any other pak the pass ends with no stream.
	 */
	static void advanceEntry() throws Exception {
		try {
			dis.skip(recordSizes[recordIndex]);
			recordIndex++;
			recordId = recordIds[recordIndex];
		} catch (ArrayIndexOutOfBoundsException e) {
			closeStream();
			if (currentPak.equals("/gr0.pak"))
				selectPak("/gr1.pak");
			else if (currentPak.equals("/gr1.pak"))
				selectPak("/gr2.pak");
		}
	}

	static void unloadPak(String s) throws Exception {
		pakIds.remove(s);
		pakOffsets.remove(s);
		pakSizes.remove(s);
		pakData.remove(s);
		System.gc();
		Thread.sleep(50L);
	}

	public void pauseApp() {
	}

	static void exitGame() {
		GameCanvas.stopSound(0);
		g.destroyApp(true);
		g.notifyDestroyed();
		g = null;
	}

	static void readFully(DataInputStream in, byte[] buf, int off, int len)
			throws Exception {
		in.readFully(buf, off, len);
	}

	/**
	 * A count of zero or less yields null rather than an empty array.
	 */
	static int[] readIntArray(DataInputStream in) throws Exception {
		int[] values = null;
		int count = in.readShort();
		if (count > 0) {
			values = new int[count];
			for (int k = 0; k < count; k++) {
				values[k] = in.readInt();
			}
		}
		return values;
	}

	/**
	 * Unlike readIntArray, a zero count yields an empty array.
	 */
	static String[] readStringArray(DataInputStream in) throws Exception {
		String[] strings = null;
		int count = in.readShort();
		strings = new String[count];
		for (int k = 0; k < count; k++) {
			strings[k] = in.readUTF();
		}
		return strings;
	}

	/**
	 * Returns only the first enumerated record; the store must already exist, since it is opened
	 * without creation.
	 */
	static DataInputStream readRecordStream(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, false);
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(re
				.nextRecord()));
		re.destroy();
		rs.closeRecordStore();
		return dis;
	}

	/**
	 * Overwrites the first enumerated record if there is one. On an empty store nextRecordId
	 * throws and the catch adds a new record instead; the store is closed either way.
	 */
	static void writeRecord(String name, ByteArrayOutputStream baos)
			throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		int id = 0;
		try {
			id = re.nextRecordId();
			rs.setRecord(id, baos.toByteArray(), 0, baos.size());
		} catch (Exception ex) {
			rs.addRecord(baos.toByteArray(), 0, baos.size());
		} finally {
			re.destroy();
			rs.closeRecordStore();
		}
	}

	/**
	 * Resetting loadStep to 0 restarts loading; in menu mode the music state is brought in line
	 * first.
	 */
	static void startLoading(boolean menus) {
		GameScreen.menuMode = menus;
		if (menus) {
			GameScreen.ensureSoundState();
		}
		GameScreen.loadStep = 0;
	}

	public void startApp() {
	}
}

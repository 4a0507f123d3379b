/*
 * Turns a compact sprite stream into Images by writing whole PNG files into one shared static
 * buffer and passing them to Image.createImage. readSprite writes the header and palette once; per
 * frame, readImage rewrites the size fields and image data in place, and mirrorImage flips that
 * same image. The static pos, offset, stride, rowCount and dataSize fields carry state between
 * these calls, so they must run in that order and never concurrently.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

class SpriteLoader {
	short width;
	short height;
	Image[] frames;
	short[] offsetX;
	short[] offsetY;
	/**
	 * Standard CRC-32 lookup table built from the reflected polynomial 0xEDB88320.
	 */
	static int[] crcTable = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int crc = i;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 0x1) != 0) {
					crc = 0xEDB88320 ^ crc >>> 1;
				} else {
					crc >>>= 1;
				}
			}
			crcTable[i] = crc;
		}
	}
	static byte[] buffer = new byte[1];
	static int rowCount;
	static int pos;
	static int stride;
	// position in buffer where the image data chunk starts
	static int offset;
	static int dataSize;

	/**
	 * Adler-32: s1 starts at 1, both sums are reduced modulo 65521, and s2 forms the high half.
	 */
	static int adler32(byte[] data, int start, int len) {
		int s2 = 0;
		int s1 = 1;
		while (--len >= 0) {
			s1 += data[start++] & 0xFF;
			s1 %= 65521;
			s2 += s1;
			s2 %= 65521;
		}
		return (s2 << 16) + s1;
	}

	static void resetBuffer() {
		buffer = new byte[1];
	}

	/**
	 * Callers pass -1 as the start value; the final XOR with all ones completes the CRC-32.
	 */
	static int crc32(int crc, byte[] data, int start, int len) {
		while (--len >= 0) {
			crc = crcTable[(crc ^ data[start++]) & 0xFF] ^ crc >>> 8;
		}
		return crc ^ 0xFFFFFFFF;
	}

	// Builds a paletted PNG in buffer for every frame; kinds from 1024 on
	// also get horizontally mirrored copies of their frames.
	static SpriteLoader readSprite(short kind, DataInputStream dis)
			throws Exception {
		int chunkLen = dis.readInt();
		// The buffer only grows to each stream's declared size and is reused across sprites until
		// resetBuffer.
		if (chunkLen > buffer.length) {
			buffer = new byte[chunkLen];
		}
		pos = 0;
		// PNG signature and IHDR header; width and height are set per frame
		writeInt(-1991225785);
		writeInt(218765834);
		writeInt(13);
		writeInt(1229472850);
		pos += 8;
		writeInt(134414336);
		buffer[pos++] = 0;
		// Bytes 29 to 32 are left for the header CRC, which readImage writes once the size is
		// known; the palette chunk therefore starts at 33, with its type at 37.
		pos = 33;
		// palette chunk
		int len = dis.readShort() * 3;
		writeInt(len);
		writeInt(1347179589);
		Game.readFully(dis, buffer, pos, len);
		pos += len;
		writeInt(crc32(-1, buffer, 37, len + 4));
		if (dis.readBoolean()) {
			// transparency chunk making palette entry 0 transparent
			writeInt(1);
			writeInt(1951551059);
			buffer[pos++] = 0;
			writeInt(1088870502);
		}
		offset = pos;
		SpriteLoader sl = new SpriteLoader();
		sl.width = dis.readShort();
		sl.height = dis.readShort();
		short frameCount = dis.readShort();
		int imgCount = frameCount;
		if (kind >= 1024)
			imgCount <<= 1;
		sl.frames = new Image[imgCount];
		sl.offsetX = new short[imgCount];
		sl.offsetY = new short[imgCount];
		// Per-frame row count and stride are read in reverse frame order, so that frameSizes ends
		// up in forward order.
		short[] frameSizes = new short[frameCount << 1];
		int idx = frameCount << 1;
		int fi = frameCount;
		while (--fi >= 0) {
			// For each frame the stride is read first, into the odd slot, then the row count into
			// the even slot; the draw offsets are likewise filled from the last frame back.
			frameSizes[--idx] = dis.readShort();
			frameSizes[--idx] = dis.readShort();
			sl.offsetX[fi] = dis.readShort();
			sl.offsetY[fi] = dis.readShort();
		}
		int oi = 0;
		for (int i = 0; i < frameCount; i++) {
			rowCount = frameSizes[oi++];
			stride = frameSizes[oi++];
			sl.frames[i] = readImage(dis);
			// Mirrored copies go at frameCount + i, with offsetX reflected within the sprite
			// width: width 32, offsetX 4 and an image 10 wide give 18.
			if (kind >= 1024) {
				sl.offsetX[frameCount + i] = (short) (sl.width - sl.offsetX[i] - (sl.frames[frameCount
						+ i] = mirrorImage()).getWidth());
				sl.offsetY[frameCount + i] = sl.offsetY[i];
			}
		}
		return sl;
	}

	static Image readImage(DataInputStream dis) throws Exception {
		pos = 16;
		writeInt(stride);
		writeInt(rowCount);
		pos += 5;
		writeInt(crc32(-1, buffer, 12, 17));
		pos = offset;
		// Each row gets a leading filter byte of 0, so stride 8 and 4 rows give 36 bytes. The
		// chunk length adds 11: a 2-byte zlib header, a 5-byte block header and a 4-byte checksum.
		dataSize = (stride + 1) * rowCount;
		writeInt(dataSize + 11);
		writeInt(1229209940);
		// zlib header and a single stored block
		buffer[pos++] = 120;
		buffer[pos++] = -38;
		buffer[pos++] = 1;
		buffer[pos++] = (byte) dataSize;
		buffer[pos++] = (byte) (dataSize >> 8);
		// -(b + 1) equals the bitwise complement of b, so these two bytes hold the complement of
		// the little-endian length just written.
		buffer[pos++] = (byte) (-((buffer[pos - 3] & 0xFF) + 1));
		buffer[pos++] = (byte) (-((buffer[pos - 3] & 0xFF) + 1));
		int row = rowCount;
		while (--row >= 0) {
			buffer[pos++] = 0;
			Game.readFully(dis, buffer, pos, stride);
			pos += stride;
		}
		// The rows start 15 bytes after offset, past the chunk length, type, zlib header and block
		// header. The CRC covers dataSize + 15 bytes, from the type through the checksum.
		writeInt(adler32(buffer, offset + 15, dataSize));
		writeInt(crc32(-1, buffer, offset + 4, dataSize + 15));
		// IEND chunk
		writeInt(0);
		writeInt(1229278788);
		writeInt(-1371381630);
		return Image.createImage(buffer, 0, pos);
	}

	void clearFrames() {
		for (int i = 0; i < this.frames.length; i++) {
			this.frames[i] = null;
		}
		this.frames = null;
		this.offsetY = null;
		this.offsetX = null;
	}

	// Mirrors the rows of the last built image and refreshes its checksums.
	static Image mirrorImage() {
		// The data ends 20 bytes before pos, ahead of the checksum, CRC and 12-byte IEND chunk, so
		// base lands just after the first row's filter byte. Each row's pixels are swapped end to
		// end, and base then steps stride + 1 to the next row's first pixel. Moving pos back 20
		// rewrites both checksums in place; IEND is still in the buffer, hence pos + 12.
		int mirrorLen = stride >> 1;
		int stride2 = stride + 1;
		int slack = stride2 - mirrorLen;
		int base = pos - dataSize - 19;
		for (int row = 0; row < rowCount; row++) {
			int l = base;
			int r = base + stride2 - 2;
			int n = mirrorLen;
			while (--n >= 0) {
				byte tmp = buffer[l];
				buffer[l++] = buffer[r];
				buffer[r--] = tmp;
			}
			base = l + slack;
		}
		pos -= 20;
		writeInt(adler32(buffer, offset + 15, dataSize));
		writeInt(crc32(-1, buffer, offset + 4, dataSize + 15));
		return Image.createImage(buffer, 0, pos + 12);
	}

	Sprite toSprite() {
		return new Sprite(this, this.width, this.height);
	}

	/**
	 * Writes v big-endian at pos and advances pos by 4.
	 */
	static final void writeInt(int v) {
		buffer[pos++] = (byte) ((v >>> 24) & 0xFF);
		buffer[pos++] = (byte) ((v >>> 16) & 0xFF);
		buffer[pos++] = (byte) ((v >>> 8) & 0xFF);
		buffer[pos++] = (byte) ((v >>> 0) & 0xFF);
	}
}

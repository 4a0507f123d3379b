/*
 * Animated sprite that shares frame images and per-frame draw offsets with a SpriteLoader, placed
 * at x,y with a collision box relative to that position. Frames advance through a frameOrder
 * sequence when looping is true, or straight through all frames otherwise. Collisions are tested
 * box against box, or against nonzero tiles of a TileMap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
	int hitRow;
	int hitColumn;
	Image[] frames;
	short[] offsetX;
	short[] offsetY;
	int x;
	int y;
	int currentFrame;
	int frameIndex;
	int[] frameOrder;
	boolean looping;
	int frameCount;
	short width;
	short height;
	short boxX;
	short boxY;
	short boxWidth;
	short boxHeight;

	/**
	 * frameCount is at least 1, so plain cycling in nextFrame stays on frame 0 for a loader with
	 * no images.
	 */
	Sprite(SpriteLoader sl, short width, short height) {
		this.frames = sl.frames;
		this.offsetX = sl.offsetX;
		this.offsetY = sl.offsetY;
		this.width = width;
		this.height = height;
		this.frameCount = this.frames.length;
		if (this.frameCount == 0) {
			this.frameCount = 1;
		}
	}

	/**
	 * Each box becomes an absolute rectangle by adding its sprite's position to its box offset.
	 */
	final boolean intersectsSprite(Sprite other, boolean p) {
		int ox = other.x + other.boxX;
		int oy = other.y + other.boxY;
		int x1 = this.x + this.boxX;
		int y1 = this.y + this.boxY;
		return Game.rectOverlap(ox, oy, ox + other.boxWidth, oy
				+ other.boxHeight, x1, y1, x1 + this.boxWidth, y1
				+ this.boxHeight);
	}

	/**
	 * Returns false at once if the box misses the map's pixel rectangle. Where the box reaches
	 * past the map, the scan uses the first or last column or row. Otherwise the edge is divided
	 * by the tile size: with 16-pixel tiles, x=40 gives column 2. The first nonzero tile found row
	 * by row goes into hitRow and hitColumn.
	 */
	final boolean collidesMap(TileMap map, boolean p) {
		int mapX = map.offsetX;
		int mapY = map.offsetY;
		int mapX2 = mapX + map.pixelWidth;
		int mapY2 = mapY + map.pixelHeight;
		int tileW = map.tileWidth;
		int tileH = map.tileHeight;
		int spriteLeft = this.x + this.boxX;
		int spriteTop = this.y + this.boxY;
		int spriteRight = spriteLeft + this.boxWidth;
		int spriteBottom = spriteTop + this.boxHeight;
		if (!Game.rectOverlap(mapX, mapY, mapX2, mapY2, spriteLeft, spriteTop,
				spriteRight, spriteBottom)) {
			return false;
		}
		int leftCol = 0;
		int topRow = 0;
		int rightCol = map.mapColumns - 1;
		int bottomRow = map.mapRows - 1;
		if (spriteLeft > mapX) {
			leftCol = spriteLeft / tileW;
		}
		if (spriteTop > mapY) {
			topRow = spriteTop / tileH;
		}
		if (spriteRight < mapX2) {
			rightCol = spriteRight / tileW;
		}
		if (spriteBottom < mapY2) {
			bottomRow = spriteBottom / tileH;
		}
		int row = topRow;
		byte[] tiles = map.tiles;
		while (row <= bottomRow) {
			int base = row * map.mapColumns;
			int col = leftCol;
			while (col <= rightCol) {
				if (tiles[base + col] != 0) {
					this.hitColumn = col;
					this.hitRow = row;
					return true;
				}
				col++;
			}
			row++;
		}
		return false;
	}

	final void setBox(int x, int y, int w, int h) {
		this.boxX = (short) x;
		this.boxY = (short) y;
		this.boxWidth = (short) w;
		this.boxHeight = (short) h;
	}

	final void releaseFrames() {
		this.frameOrder = null;
		this.offsetY = null;
		this.offsetX = null;
		this.frames = null;
	}

	final int countFrames() {
		return this.frameOrder.length;
	}

	/**
	 * With frameOrder {3, 5}, frameIndex goes 0, 1, 0 and the frame shown 3, 5, 3. Without an
	 * order, currentFrame counts up and wraps at frameCount.
	 */
	final void nextFrame() {
		if (this.looping) {
			this.frameIndex++;
			if (this.frameIndex >= this.frameOrder.length) {
				this.frameIndex = 0;
			}
			this.currentFrame = this.frameOrder[this.frameIndex];
		} else {
			this.currentFrame += 1;
			if (this.currentFrame >= this.frameCount) {
				this.currentFrame = 0;
			}
		}
	}

	/**
	 * Each frame is drawn top-left anchored at the position plus that frame's own offset.
	 */
	void draw(Graphics g) {
		g.drawImage(this.frames[this.currentFrame], this.x
				+ this.offsetX[this.currentFrame], this.y
				+ this.offsetY[this.currentFrame], Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * In sequence mode idx is a position in frameOrder and is also stored as frameIndex; otherwise
	 * it is the frame number itself.
	 */
	final void setFrameIndex(int idx) throws IndexOutOfBoundsException {
		int resolved;
		if (this.looping) {
			resolved = this.frameOrder[this.frameIndex = idx];
		} else {
			resolved = idx;
		}
		this.currentFrame = resolved;
	}

	/**
	 * A null order switches back to plain cycling from frame 0.
	 */
	final void setFrameOrder(int[] order) {
		this.frameOrder = order;
		this.looping = true;
		this.frameIndex = 0;
		if (this.frameOrder == null) {
			this.looping = false;
			this.currentFrame = 0;
		} else {
			this.currentFrame = this.frameOrder[this.frameIndex];
		}
	}

	final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	final void setDelay(int d) {
	}
}

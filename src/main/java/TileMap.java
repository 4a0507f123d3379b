/*
 * Draws a grid of tiles, stored one byte per cell in row-major order, using the loader's frame
 * images and per-frame offsets. Only tiles overlapping a 176x192 view are drawn. That view is
 * found from the Graphics translation and offsetX/offsetY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
   int mapColumns;
   int mapRows;
   byte[] tiles;
   Image[] images;
   short[] imageX;
   short[] imageY;
   int tileWidth;
   int tileHeight;
   int pixelWidth;
   int pixelHeight;
   int offsetX;
   int offsetY;

   /**
    * Starts with every cell 0, so the map is empty until tiles is filled. The loader's arrays are
    * shared by reference.
    */
   public TileMap(int mapCols, int mapRows, SpriteLoader loader, int tileWidth, int tileHeight) {
      this.images = loader.frames;
      this.imageX = loader.offsetX;
      this.imageY = loader.offsetY;
      this.mapColumns = mapCols;
      this.mapRows = mapRows;
      this.tiles = new byte[this.mapColumns * this.mapRows];
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.pixelWidth = this.tileWidth * this.mapColumns;
      this.pixelHeight = this.tileHeight * this.mapRows;
   }

   public void dispose() {
      this.tiles = null;
      this.imageY = null;
      this.imageX = null;
      this.images = null;
   }

   public void paint(Graphics g) {
      // Negating the translation gives the view's position in map pixels; e.g. translate -40 with
      // 16-pixel tiles starts at column 2.
      int viewLeft = -g.getTranslateX() - this.offsetX;
      int viewTop = -g.getTranslateY() - this.offsetY;
      int viewRight = viewLeft + 176;
      int viewBottom = viewTop + 192;
      int firstCol;
      if (viewLeft > 0) {
         firstCol = viewLeft / this.tileWidth;
      } else {
         firstCol = 0;
      }

      int firstRow;
      if (viewTop > 0) {
         firstRow = viewTop / this.tileHeight;
      } else {
         firstRow = 0;
      }

      int lastCol;
      // Views reaching past the map edge are limited to the last column or row, so no index leaves
      // the array.
      if (viewRight > this.pixelWidth) {
         lastCol = this.mapColumns - 1;
      } else {
         // Uses viewRight-1 because viewRight is exclusive; e.g. 176 with 16-pixel tiles gives
         // column 10, not 11.
         lastCol = (viewRight - 1) / this.tileWidth;
      }

      int lastRow;
      if (viewBottom > this.pixelHeight) {
         lastRow = this.mapRows - 1;
      } else {
         lastRow = (viewBottom - 1) / this.tileHeight;
      }

      // Index of the first cell in firstRow; adding col gives the cell, and each row adds
      // mapColumns.
      int tileIndex = firstRow * this.mapColumns;
      int drawX = firstCol * this.tileWidth + this.offsetX;
      int drawY = firstRow * this.tileHeight + this.offsetY;

      for (int row = firstRow; row <= lastRow; ++row) {
         int x = drawX;

         for (int col = firstCol; col <= lastCol; ++col) {
            int tile;
            // tile values are 1-based; 0 means empty
            if ((tile = this.tiles[tileIndex + col]) != 0) {
               --tile;
               // Each frame is drawn shifted by its own offset from the loader, relative to the
               // cell's top-left corner.
               g.drawImage(this.images[tile], x + this.imageX[tile], drawY + this.imageY[tile], Graphics.TOP | Graphics.LEFT);
            }

            x += this.tileWidth;
         }

         tileIndex += this.mapColumns;
         drawY += this.tileHeight;
      }
   }
}

/*
 * Runs a small menu box on a 176x208 screen. Items are added with addItem up to the capacity set
 * by setCapacity, measure sizes the box from the font, and paint draws it and records in
 * visibleRows how many rows fit. keyPressed moves cursor and scrollOffset and reports choices to
 * listener as OK or BACK commands. Type 1 keeps a checked flag per item, type 3 edits items[0] by
 * multi-tap, and type 5 shows only the item at cursor between two frames of ticker. Bits of flags
 * choose centring, background, outlined text, rounded rows, border, soft-key labels, text
 * alignment and scroll direction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class OptionList {
	int type;
	int size;
	String[] items;
	Sprite ticker;
	String title;
	int x;
	int y;
	int width;
	int height;
	int flags;
	int highlightColor;
	CommandListener listener;
	int cursor;

	boolean[] checked;
	byte charIndex;
	boolean upperCase;
	int lastKey;
	int scrollOffset;
	int visibleRows;
	long blinkStart;
	Image background;

	int backColor;
	int textColor;
	int borderColor;
	Font font;
	long lastMoveTime;
	long lastTypeTime;

	/**
	 * Letters for each digit key, indexed by keyCode minus KEY_NUM0; multiTap reads it, so it must
	 * hold ten strings before digits are typed into a type 3 list.
	 */
	String[] keyTexts;

	/**
	 * type is stored before setCapacity runs, because setCapacity allocates checked only when type
	 * is 1.
	 */
	OptionList(int type, int capacity, String title, int flags, Font font, int backColor, int textColor, int borderColor, int highlightColor) {
		this.type = type;
		setCapacity(capacity);
		this.title = title;
		this.flags = flags;
		this.font = font;
		this.backColor = backColor;
		this.textColor = textColor;
		this.borderColor = borderColor;
		this.highlightColor = highlightColor;
	}


	/**
	 * Items past the capacity are dropped without any signal.
	 */
	void addItem(String item) {
		if(size==items.length) {
			return;
		}

		items[size] = item;
		size++;
	}

	/**
	 * Height is one row of font height plus 2 per item, matching paint's rowHeight; e.g. font
	 * height 12 and 3 items give 42, or 48 with flag 512. Width is the widest of the title and the
	 * items plus padding.
	 */
	void measure() {
		width = 0;
		height = size*(font.getHeight()+2)-2+2;
		if((flags&512) != 0) {
			height += size*2;
		}
		if(title.length()>0) {
			// paint gives the title a row of rowHeight, which flag 512 makes 2 taller
			height += font.getHeight()+4+((flags&512) != 0?2:0);
			width = font.stringWidth(title);
		}

		for(int i=0; i<size; i++) {
			if(font.stringWidth(items[i])>width) {
				width = font.stringWidth(items[i]);
			}
		}

		visibleRows = Integer.MAX_VALUE;
		switch(type) {
		case 0:
		case 3:
		default:
			width += 7;
			break;

		// Box height is the taller of the font and ticker, and width leaves room for a ticker
		// frame on each side.
		case 5:
			height = font.getHeight();
			height = ticker.height>height?ticker.height:height;
			width += 10 + (ticker.width<<1);
			break;

		case 1:
			// room for the check box plus the default padding
			width = 14 + 7 + width;
			break;
		}
	}

	/**
	 * Drops every reference, so the list can't be painted or used after this.
	 */
	void dispose() {
		Game.releaseArray(items, 0);
		Game.releaseArray(keyTexts, 0);
		keyTexts = null;
		items = null;
		checked = null;
		title = null;
		background = null;
		if(ticker != null)  {
			ticker.releaseFrames();
		}
		ticker = null;
		listener = null;
		font = null;
	}

	/**
	 * Codes 1 to 7 are handled next to the Canvas digit keys. The listener is also passed as the
	 * Displayable, so it must be one or the cast fails.
	 */
	void keyPressed(int keyCode) {
		if(type==3) {
			switch(keyCode) {
			case 1:
				listener.commandAction(new Command("", Command.OK, 1), (Displayable)listener);
				return;

			case 2:
				if(items[0].length()>0) {
					items[0] = items[0].substring(0, items[0].length()-1);
				}
				return;

			default:
				items[0] = multiTap(items[0], keyCode);
				return;
			}

		} else {
			switch(keyCode) {
			case 2:
				// Other types send BACK on code 2; type 3 uses that code to delete instead.
				listener.commandAction(new Command("", Command.BACK, 1), (Displayable)listener);
				break;

			case 5:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM4:
			case 3:
				cursor--;
				if(cursor < 0) {
					if(type==2) {
						cursor = 0;
					} else {
						cursor = size-1;
						// visibleRows is only set by paint, so before the first paint it is still
						// the large value from measure; the offset stays at 0 or more.
						scrollOffset = Math.max(0, size-visibleRows);
					}
				}
				lastMoveTime = GameCanvas.lastFrameTime;
				// Type 2 keeps the cursor as the top visible row; other types scroll back only
				// once the cursor goes above the first visible row.
				if(scrollOffset>cursor||type==2) {
					scrollOffset = cursor;
				}
				break;

			case 6:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM8:
			case 4:
				cursor++;
				// For type 2 the cursor stops where the last page begins; e.g. 10 items and 4
				// visible rows cap it at 6.
				if(type == 2) {
					if(cursor>size-visibleRows) {
						cursor = Math.max(0, size-visibleRows);
					}
					scrollOffset = cursor;
				} else if(cursor>=size) {
					scrollOffset = 0;
					cursor = 0;
				}
				lastMoveTime = GameCanvas.lastFrameTime;
				// When the cursor passes the last visible row, it becomes the bottom row; e.g. 4
				// visible rows, cursor 4, offset 0 gives offset 1.
				if(scrollOffset<=cursor-visibleRows&&size != 0) {
					scrollOffset = cursor-visibleRows+1;
				}
				break;

			case 7:
			case 1:
			case Canvas.KEY_NUM5:
				// The check state is flipped before the OK command, so the listener sees the new
				// value.
				if(type==1) {
					checked[cursor] = !checked[cursor];
				}
				listener.commandAction(new Command("", Command.OK, 1), (Displayable)listener);
				break;
			}

			return;
		}
	}

	void paint(Graphics g) {
		g.setFont(font);
		if(type==5) {
			ticker.setFrameIndex(1);
			ticker.setPosition(x, y);
			ticker.draw(g);
			// Text is centred between the two ticker frames and vertically within the ticker
			// height.
			int textX = x+(width/2);
			int textY = y+((ticker.height-font.getHeight())/2);
			// Flag 64 draws four black copies shifted one pixel diagonally, giving the text a dark
			// outline.
			if((flags&64) != 0) {
				g.setColor(0);
				g.drawString(items[cursor], textX-1, textY+1, Graphics.TOP|Graphics.HCENTER);
				g.drawString(items[cursor], textX+1, textY-1, Graphics.TOP|Graphics.HCENTER);
				g.drawString(items[cursor], textX-1, textY-1, Graphics.TOP|Graphics.HCENTER);
				g.drawString(items[cursor], textX+1, textY+1, Graphics.TOP|Graphics.HCENTER);
			}
			g.setColor(textColor);
			g.drawString(items[cursor], textX, textY, Graphics.TOP|Graphics.HCENTER);
			ticker.setFrameIndex(0);
			ticker.setPosition(x+width-ticker.width, y);
			ticker.draw(g);
			return;
		} else {
			// Set on the first paint so the text scroll delay counts from when the list is first
			// shown.
			if(lastMoveTime==0L) {
				lastMoveTime = GameCanvas.lastFrameTime;
			}

			// Flags 8 and 16 centre the box on the 176x208 screen, overriding x and y.
			if((flags&8) != 0) {
				x = (176-width)>>1;
			}
			if((flags&16) != 0) {
				y = (208-height)>>1;
			}

			if((flags&128) != 0) {
				if(background == null) {
					g.setColor(backColor);
					g.fillRect(x, y, width, height);
				} else {
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipWidth = g.getClipWidth();
					int clipHeight = g.getClipHeight();
					// The image is clipped to the box, and the previous clip is restored so later
					// drawing is not cut off.
					g.setClip(x, y, width, height);
					g.drawImage(background, x, y, 0);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
			}

			// remainHeight tracks the vertical space left for item rows after the title and its
			// divider.
			int remainHeight = height-2;
			int rowHeight = font.getHeight()+2;
			if((flags&512) != 0) {
				rowHeight += 2;
			}

			int contentX = x + 4;
			int rowY = y+1;
			int titleOffset = 0;
			if(title.length()>0) {
				int titleX = x + ((width-font.stringWidth(title))>>1);
				if((flags&64) != 0) {
					g.setColor(0);
					g.drawString(title, titleX-1, rowY+1, Graphics.TOP|Graphics.LEFT);
					g.drawString(title, titleX+1, rowY-1, Graphics.TOP|Graphics.LEFT);
					g.drawString(title, titleX-1, rowY-1, Graphics.TOP|Graphics.LEFT);
					g.drawString(title, titleX+1, rowY+1, Graphics.TOP|Graphics.LEFT);
				}

				g.setColor(textColor);
				g.drawString(title, titleX, rowY, Graphics.TOP|Graphics.LEFT);
				rowY += rowHeight;
				g.setColor(borderColor);
				g.drawLine(x+5, rowY, x+width-5-1, rowY);
				rowY += 2;
				remainHeight -= rowHeight+2;
			}

			// Rows that fit, capped by the items left after scrollOffset; e.g. height 42, no title
			// and rowHeight 14 give (40+2)/14 = 3.
			int visCount = (remainHeight+2)/rowHeight;
			if(visCount> (size - scrollOffset)) {
				visCount = size-scrollOffset;
			}

			this.visibleRows = visCount;
			// Spare height is split so half goes above the rows. This variable is reused below as
			// the horizontal alignment offset, which the type 3 caret relies on.
			int emptyHeight = remainHeight-(visCount*rowHeight);
			rowY += emptyHeight>>1;
			int scrollY = rowY;

			remainHeight -= emptyHeight;
			int scrollBarWidth = 0;
			// A 2-pixel scroll bar is reserved on the right only when some items are hidden.
			if(visCount<size) {
				scrollBarWidth = 2;
			}
			int scrollBarHeight = remainHeight;
			if((flags&512) != 0) {
				int currentY = rowY;
				for(int i = 0; i<visCount; i++) {
					g.setColor(0);
					// A black rounded rectangle shifted 2 pixels down-right acts as a shadow under
					// each row; the row itself is filled in the highlight colour for the cursor
					// row.
					g.fillRoundRect(x + 3, currentY + 3, width - 3 - scrollBarWidth, rowHeight - 2 - 2, 5, 5);
					g.setColor((i+scrollOffset != cursor? backColor: highlightColor));
					g.fillRoundRect(x + 1, currentY + 1, width - 3 - scrollBarWidth, rowHeight - 2 - 2, 5, 5);
					currentY += rowHeight;
				}
			}

			if((type==0||type==1)&&size != 0) {
				if((flags&512) == 0) {
					g.setColor(highlightColor);
					// The highlight band spans the full 176-pixel screen width, at the cursor's
					// position relative to scrollOffset.
					g.fillRect(0, rowY + (cursor - scrollOffset)*rowHeight, 176, rowHeight);
				}
			}

			if(type==1) {
				// Check boxes are centred in the row: an 8x8 white box inside a 10x10 black one,
				// with a 5x5 fill when checked; e.g. rowHeight 14 puts them 2 pixels down.
				int checkY = rowY + ((rowHeight-9)>>1);
				for(int i = 0; i<visCount; i++) {
					g.setColor(16777215);
					g.drawRect(contentX, checkY, 8, 8);
					g.setColor(0);
					g.drawRect(contentX-1, checkY-1, 10, 10);
					if(checked[scrollOffset+i]) {
						g.fillRect(contentX+2, checkY+2, 5, 5);
					}
					checkY += rowHeight;
				}
				contentX += 14;
			}

			int savedClipX = g.getClipX();
			int savedClipY = g.getClipY();
			int savedClipWidth = g.getClipWidth();
			int savedClipHeight = g.getClipHeight();
			int maxTextWidth = width-(contentX-x)-1-2-scrollBarWidth;
			// Text is clipped to the content area so long or scrolling text stays inside the box.
			g.setClip(contentX-1, rowY-1, maxTextWidth+2, visCount*rowHeight+2);
			int textWidth = 0;

			for(int i =0 ; i<visCount; i++) {
				int scroll = 0;
				textWidth = font.stringWidth(items[scrollOffset+i]);
				if(scrollOffset+i == cursor) {
					if(type ==0 ||type ==1) {
						// text wider than the row scrolls back and forth after a 2 s pause
						int overflow = textWidth - maxTextWidth;
						if(overflow>0) {
							// Elapsed time past the pause is counted in 100 ms steps, bouncing
							// between 0 and overflow; e.g. overflow 5 and 7 steps gives an odd
							// pass, so scroll is 5-2 = 3. Flag 4 reverses the direction.
							int elapsed = (int)(GameCanvas.lastFrameTime-lastMoveTime-2000);
							if((elapsed /= 100)>0) {
								scroll = ((elapsed/overflow&1) == 0)?elapsed%overflow:overflow-(elapsed%overflow);
							} else {
								scroll = 0;
							}
							if((flags&4) != 0) {
								scroll = -scroll;
							}
						}
					}
				}

				// Flag 1 aligns left with offset 0. Otherwise text is right-aligned, or centred
				// when flag 2 halves the offset; e.g. maxTextWidth 80 and text 50 give 30, or 15.
				emptyHeight = (flags&1) != 0?0:maxTextWidth-textWidth;
				if((flags&2) != 0) {
					emptyHeight >>= 1;
				}

				int textX = (contentX-scroll)+emptyHeight;

				if((flags&64) != 0) {
					g.setColor(0);
					g.drawString(items[scrollOffset+i], textX-1, rowY+1, Graphics.TOP|Graphics.LEFT);
					g.drawString(items[scrollOffset+i], textX+1, rowY-1, Graphics.TOP|Graphics.LEFT);
					g.drawString(items[scrollOffset+i], textX-1, rowY-1, Graphics.TOP|Graphics.LEFT);
					g.drawString(items[scrollOffset+i], textX+1, rowY+1, Graphics.TOP|Graphics.LEFT);
				}
				g.setColor(textColor);
				g.drawString(items[scrollOffset+i], textX, rowY, Graphics.TOP|Graphics.LEFT);

				rowY += rowHeight;
			}

			g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
			if(type==3) {
				// The caret is on for 500 ms and off for 500 ms from blinkStart. It sits after the
				// last drawn row's text, using that row's textWidth and offset.
				if(((GameCanvas.lastFrameTime-blinkStart)/500)%2 == 0) {
					g.setColor(highlightColor);
					g.drawLine(contentX + textWidth + emptyHeight - 1, rowY - rowHeight + 1, contentX + textWidth + emptyHeight - 1, rowY - 2);
				}

			}

			if(visCount<size) {
				g.setColor(12632304);
				g.fillRect(x+width-2, scrollY, 2, scrollBarHeight);
				// Thumb height and position are scaled to the shown part; e.g. bar 40, 3 of 10
				// visible, offset 2 gives a 12-pixel thumb 8 pixels down.
				textWidth = (scrollBarHeight*visCount)/size;
				g.setColor(6316128);
				g.fillRect(x+width-2, scrollY+(scrollBarHeight*scrollOffset)/size, 2, textWidth);
			}

			if((flags&256) != 0) {
				g.setColor(borderColor);
				g.drawRect(x, y, width-1, height-1);
			}

			if((flags&32) != 0) {
				String softKeyLeftText = "select";
				String softKeyRightText = "back";
				// Both label boxes use the width of "select" plus 4, and the right label is
				// centred in its box.
				textWidth = font.stringWidth(softKeyLeftText) + 4;
				scrollY = font.getHeight();
				g.setColor(16777215);
				g.fillRect(0, 208 - scrollY, textWidth, scrollY);
				g.fillRect(176 - textWidth, 208 - scrollY, textWidth, scrollY);
				g.setColor(0);
				g.drawString(softKeyLeftText, 2, 208 - scrollY, 0);
				g.drawString(softKeyRightText, 176 - textWidth + ((textWidth - font.stringWidth(softKeyRightText)) >> 1), 208 - scrollY, 0);
				g.drawRect(0, 208 - scrollY, textWidth - 1, scrollY - 1);
				g.drawRect(176 - textWidth, 208 - scrollY, textWidth - 1, scrollY - 1);
			}

			return;
		}
	}

	/**
	 * Replaces items with a new empty array; checked is only allocated for type 1, so type must
	 * already be set.
	 */
	void setCapacity(int maxItems) {
		Game.releaseArray(items, 0);
		items = new String[maxItems];
		if(type == 1) {
			checked = new boolean[maxItems];
		}
	}

	/**
	 * Returns the edited text. Each call times itself against the previous call through
	 * lastTypeTime, using GameCanvas.lastFrameTime.
	 */
	String multiTap(String text, int key) {
		String newText = "";
		String keyStr = null;
		long now = GameCanvas.lastFrameTime;
		long keyTime = now - lastTypeTime;
		lastTypeTime = now;
		if(key==Canvas.KEY_POUND) {
			// '#' toggles case, also of the last typed character when pressed quickly
			upperCase = !upperCase;

			if(text.length()>0&&keyTime<1000) {
				newText = text.substring(0, text.length()-1);
				if(upperCase) {
					text = newText.concat(String.valueOf(Character.toUpperCase(text.charAt(text.length() - 1))));
				} else {
					text = newText + Character.toLowerCase(text.charAt(text.length() - 1));
				}
			}
			// Recording the pound key makes the next digit start a fresh character.
			lastKey = key;

		} else {
			// Keys other than pound and digits leave the text unchanged.
			if(key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) {
				return text;
			}

			keyStr = keyTexts[key-Canvas.KEY_NUM0];
			if(upperCase) {
				keyStr = keyStr.toUpperCase();
			}

			// Pressing the same key again within 1 s cycles the last character through that key's
			// letters; e.g. "abc" gives a, b, c, then a again. After a pause, the same key appends
			// a new character.
			if(text.length() != 0&&lastKey == key) {
				if(keyTime >= 1000) {
					charIndex = 0;
					// The text never grows past 15 characters; further presses are ignored.
					text = text.length()<15?text.concat(keyStr.substring(0, 1)):text;
				} else {
					charIndex++;
					if(charIndex>=keyStr.length()) {
						charIndex = 0;
					}
					newText = text.substring(0, text.length()-1);
					text = newText.concat(keyStr.substring(charIndex, charIndex + 1));
				}

			} else {
				lastKey = key;
				charIndex = 0;
				newText = text.length()<15?text.concat(keyStr.substring(0, 1)):text;
				text = newText;
			}
		}

		return text;
	}
}

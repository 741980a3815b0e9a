/*
 * Draws and drives a popup box on the ChatCanvas. The box is either a selectable menu of Token
 * rows or, for types 20, 21, 22, 37 and 40, a block of centred text lines built by wrapText; type
 * 23 shows such lines plus an animated row of cells. Callers fill the items, then scrollUp and
 * scrollDown move the selection or the text window, and paint draws it. The scroll methods and the
 * two painters share the index window firstVisible..lastVisible and drawFlag, and each painter
 * rewrites one end of that window. start and stop run a thread that repaints the owner once a
 * second, and each paintPlain call for type 23 advances its animation one step.
 */
package bmir.browser;

import java.util.Vector;

import bmir.browser.com.projectgoth.Roshan.ChatCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuList implements Runnable {
	/**
	 * 0 selects top-down drawing from firstVisible through paintPlain, 1 selects bottom-up drawing
	 * from lastVisible in paint; text types set it in scrollDown and scrollUp, menu types in
	 * paint.
	 */
	private int drawFlag;
	/**
	 * Holds Token rows for menu types but plain Strings for text types and type 23, because those
	 * painters cast each element to String; setItems and wrapText add Strings, while addItem,
	 * insertItem and replaceItem add Tokens.
	 */
	private Vector items;
	
	/*Selected menu */
	private int selected;
	
	/* The first and the last visible menu item */
	private int firstVisible;
	/**
	 * Inclusive window of shown row indices; the bottom-up pass recomputes firstVisible and the
	 * top-down menu pass recomputes lastVisible.
	 */
	private int lastVisible;
	
	/* The menu type */
	public int type;
	
	/* The menu title */
	public String title;
	
	/* The menu's id */
	private int menuId;
	/**
	 * Animation state for type 23: pageIndex counts steps from 1, and forward says whether the run
	 * of sprite 6 cells grows from the left or starts at pageIndex and so shrinks from the left.
	 */
	private int pageIndex = 1;
	private boolean forward = true;

	/**
	 * Volatile so run sees the value written by start or stop; run keeps looping only while this
	 * field still refers to its own thread.
	 */
	private volatile Thread thread = null;
	
	/* The owner */
	private ChatCanvas owner;

	/* Width and height of a menu */
	public int itemWidth;
    public int height;
    
    /* The line height */
    private static int lineHeight;
    
    /* Separator height */
    private static int separatorHeight;
    
    /* height of a menu item */
    private static int rowHeight;
    
    /**
     * These sizes are static, so every constructor call resets them for all menus, and the font
     * measured last applies to every instance.
     */
    private static int padding;
    
	/**
	 * Creates an instance of the MenuList class.
	 * 
	 * @param owner The parent canvas.
	 * @param type  The menu type.
	 * @param title The title.
	 * @param id    The id of menu.
	 */
	public MenuList(ChatCanvas owner, int type, String title, int id) {
		drawFlag = 0;
		selected = 0;
		firstVisible = 0;
		lastVisible = 0;
		this.pageIndex = 1;
		this.forward = true;
		
		thread = null;

		padding = 4;
		separatorHeight = 3;
		
		this.owner    = owner;
		this.type     = type;
		this.title    = title;
		this.menuId   = id;
		// Each row is the measuring font's height plus 2 pixels; rowHeight drives the scroll and
		// fit tests, lineHeight drives drawing, and both start equal.
		lineHeight = rowHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
		// Divides before multiplying, so a 250-pixel screen width gives 250 / 8 * 7 = 217 and a
		// 320-pixel height gives 320 / 16 * 15 = 300.
		this.itemWidth  = ChatCanvas.screenWidth / 8 * 7;
		this.height = ChatCanvas.screenHeight / 16 * 15;
		this.items = new Vector();
	}

	/**
	 * Reset the menu.
	 */
	public final void resetScroll() {
		// Shrinking the window to 0..0 before moveSelection(0) keeps the selection inside it; for
		// menu types paintPlain then widens lastVisible to the rows that fit.
		synchronized (this) {
			this.firstVisible = 0;
			this.lastVisible = 0;
			this.moveSelection(0);
		}
	}

	/**
	 * Add items to the menu.
	 */
	public final void addItem(int id, String url, byte kind, String description, int type) {
		// Locks the item vector, the same monitor paint and the scroll methods hold, so a row is
		// not added in the middle of those passes.
		synchronized (this.items) {
			this.items.addElement(new Token(id, url, kind, description, type, null));
		}
	}
	
	/**
	 * Insert an item to the menu.
	 */
	public final void insertItem(int id, int index, String url, byte kind, String description) {
		synchronized (this.items) {
			// Inserting shifts later rows down by one but leaves selected and the window indices
			// unchanged.
			this.items.insertElementAt(new Token(-1, url, (byte) 1, "", -1, description), index);
		}
	}

	/**
	 * Get the text of a menu item.
	 */
	public final String getItemText(int index) {
		// A Token row's text is its url field; null text marks a separator, which the painters
		// draw as a thin grey line and the scroll methods step over.
		return ((Token) this.items.elementAt(index)).url;
	}

	/**
	 * Check if the menu item is marked.
	 */
	public final boolean isItemMarked(int index) {
		// Both painters draw kind 2 rows in grey.
		return (((Token)this.items.elementAt(index)).kind == 2);
	}

	/**
	 * Get the kind of a menu item.
	 */
	public final int getItemKind(int i) {
		return ((Token) this.items.elementAt(i)).position;
	}

	/**
	 * Get detail information of the menu.
	 */
	public final String getItemDetail(int i) {
		// Non-empty detail text is drawn right-aligned on the same row.
		return ((Token) this.items.elementAt(i)).value;
	}

	/**
	 * Set menu detail.
	 */
	public final void setItemDetail(int i, String d) {
		((Token) this.items.elementAt(i)).value = d;
	}

	/**
	 * Get the current selected menu.
	 */
	public final int getSelected() {
		return this.selected;
	}

	/**
	 * Get the menu value.
	 */
	public final String getItemValue(int i) {
		return ((Token) this.items.elementAt(i)).description;
	}

	/**
	 * Get the menu id.
	 */
	public final int getMenuId() {
		return this.menuId;
	}

	/**
	 * Set menu items.
	 */
	public final void setItems(String content) {
		synchronized (this.items) {
			// Clears all rows before wrapping, so the new text replaces the old one; wrapText also
			// resets the window.
			this.items.removeAllElements();
			this.wrapText(content);
		}
	}
	
	/**
	 * Move the selection.
	 */
	private void moveSelection(int currentSelection) {
		// scrollUp and scrollDown call this while holding the items lock, so the two locks are
		// taken in the order items, then this.
		synchronized (this) {
			// Moving past the bottom slides the window down one row and ends it at the new row
			// (window 0..4, move to 5 gives 1..5); moving above the top starts the window at the
			// new row and pulls its end up by one.
			if (currentSelection > this.lastVisible) {
				firstVisible++;
				lastVisible = currentSelection;
			} else if (currentSelection < this.firstVisible) {
				firstVisible = currentSelection;
				lastVisible--;
			}
			this.selected = currentSelection;
		}
	}
	
	/**
	 * Replace an item in the menu.
	 */
	public final void replaceItem(int index, int id, String url, byte kind, String description, int type, String value) {
		synchronized (this.items) {
			this.items.setElementAt(new Token(id, url, kind, description, type, value), index);
		}
	}

	/**
	 * Get the menu icon index.
	 */
	private int getItemIconIndex(int index) {
		return ((Token) this.items.elementAt(index)).id;
	}

	/**
	 * Get the count of items of the menu.
	 */
	public final int getItemCount() {
		return this.items.size();
	}
	
	/**
	 * Scroll down the item.
	 */
	public final void scrollDown() {
		synchronized (this.items) {
			// Type 23 ignores scrolling and returns before the repaint request.
			if (this.type == 23) {
				return;
			}
			if (this.type == 21 || this.type == 20 || this.type == 22 || this.type == 37 || this.type == 40) {
				// Text only scrolls when its rows plus the title row overflow the box: with height
				// 150 and rowHeight 15, 10 rows need 165 pixels, and 150 - 165 <= 0 allows
				// scrolling.
				if ((lastVisible <= (items.size()-1)) && ((height - (items.size() + 1) * rowHeight) <= 0)) {
					if (lastVisible != (items.size() - 1)) {
						lastVisible++;
						firstVisible++;
					}
					// The flag is set even when the last line is already shown, so paint keeps
					// anchoring that line at the bottom.
					drawFlag = 1;
				}
			} else if ((this.selected < (this.items.size() - 1)) && (this.selected < this.lastVisible)) {
				// With the selection inside the window, a menu type moves it down one row.
				this.moveSelection(this.selected + 1);
				
				/* Skip the null items of the menu. */
				if (getItemText(selected) == null) {
					// The selection steps once more to pass a single separator.
					this.moveSelection(this.selected + 1);
				}
				if (this.selected <= (this.items.size()-1) && this.selected > this.lastVisible) {
					this.lastVisible++;
				}
		    } else if ((this.selected < (this.items.size() - 1)) && (this.selected == this.lastVisible)) {
		    	// At the window's bottom edge lastVisible is raised first, so moveSelection sees
		    	// no overflow and leaves firstVisible for paint's bottom-up pass to recompute.
		    	moveSelection(++lastVisible);
		    	
		    	/* Skip the null items of the menu. */
		    	if (getItemText(this.selected) == null) {
		    		moveSelection(++lastVisible);
		    	}
		    } else { /* Scroll the menu to the first item if the selection is at last one. */	    
		    	// On the last row the selection wraps to row 0 with the window back at the top.
		    	firstVisible = 0;
		    	moveSelection(0);
		    }
		}
		((Canvas) owner).repaint();
	}
	
	/**
	 * Scroll up the item.
	 */
	public final void scrollUp() {
		synchronized (items) {
			if (type == 23) {
				return;
			}

			if (type == 21 || type == 20 || type == 22 || type == 37 || type == 40) {
				// Mirrors scrollDown: overflowing text moves up one line while firstVisible > 0,
				// and drawFlag 0 returns to top-down drawing from firstVisible.
				if (firstVisible >= 0 && (height - (items.size() + 1) * rowHeight) <= 0) {

					if (this.firstVisible > 0) {
						lastVisible--;
						firstVisible--;
					}
					drawFlag = 0;
				}
			} else if (selected > 0 && selected > firstVisible) {
				// Inside the window the selection moves up one row and steps once more over a
				// separator.
				this.moveSelection(selected - 1);

				/* Skip the null items of the menu. */
				if (getItemText(this.selected) == null) {
					this.moveSelection(this.selected - 1);
				}
				if ((this.selected >= 0) && (this.selected < this.firstVisible)) {
					this.firstVisible--;
				}
			} else if (selected > 0 && selected == firstVisible) {
				moveSelection(selected - 1);
				lastVisible--;
				if (getItemText(selected) == null) {
					moveSelection(selected - 1);
					lastVisible--;
				}
			} else { /* Scroll the menu to the last item if the selection is at first one.  */
				// From row 0 the selection wraps to the last row; paint then sees selected ==
				// lastVisible and picks bottom-up drawing when the rows overflow.
				moveSelection(items.size() - 1);
				lastVisible = items.size() - 1;
			}
		}
	}
	
	/**
	 * Wraps a piece of text into lines that fit the menu width, depending on the font size,
	 * and adds the lines to the items.
	 */
	public final void wrapText(String content) {
		synchronized (items) {
			int pos = 0;
			int old = 0;
			int words = 0;
			String line = "";

			// Counts words as spaces plus one: "a b c" moves pos to 2, then 4, then 0, giving 3
			// words; empty content gives 0 words and adds no rows.
			if (content.length() > 0) {
				do {
					words++;
				} while ((pos = content.indexOf(" ", pos) + 1) > 0);
			}

			old = 0;
			// Each word but the last ends at the next space; the last one runs to the end of the
			// text.
			for (int i = 0; i < words; i++) {
				String word = null;
				if (i < words - 1) {
					word = content.substring(old, content.indexOf(" ", old));
					old = content.indexOf(" ", old) + 1;
				} else {
					word = content.substring(old, content.length());
				}

				// Greedy fill: a word joins the line while the line stays within itemWidth - 4
				// pixels in the measuring font; otherwise the line is stored and the word starts a
				// new one, so an over-wide word is not split.
				if (line.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= itemWidth - 4) {
					line += (" " + word);
				} else if (line.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(word) <= itemWidth - 4) {
					line += word;
				} else {
					items.addElement(line);
					line = word;
				}
				// After the last word, the pending line is stored as well.
				if ((i + 1) == words) {
					items.addElement(line);
				}
			}

			// Counts the rows that fit below the title: height 150 and rowHeight 15 leave 135
			// pixels, room for 9 rows, so lastVisible becomes 8, or size - 1 with fewer rows, or
			// -1 with none.
			int space = height - rowHeight;
			int visible = 0;
			firstVisible = 0;
			for (int k = 0; space > 0 && k < items.size(); k++, space -= rowHeight) {
				visible++;
			}
			lastVisible = visible - 1;
		}
	}
	
	/**
	 * Paint the MenuList.
	 */
	public final void paint(Graphics g) {
		synchronized (items) {

			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			// The box is centred on the screen, then moved down by the top bar: a 240x320 screen
			// with a 210x300 box gives x = 15 and y = 10 plus the top bar height.
			int x = (ChatCanvas.screenWidth - itemWidth) / 2;
			int y = (ChatCanvas.screenHeight - height) / 2 + ChatCanvas.topBarHeight;

			if (this.type != 21 && this.type != 22 && this.type != 20 && this.type != 37 && this.type != 40) {

				if (this.type != 23) {
					// Menu types choose the anchoring from the selection; any other selection
					// keeps the previous drawFlag.
					if (selected == firstVisible) {
						drawFlag = 0;
						paintPlain(g, x, y);
					} else if (selected == lastVisible) {
						// Sums row heights from the last row upward, starting with one row for the
						// title, and switches to bottom-up drawing only when the total exceeds the
						// box.
						int rem = rowHeight;
						for (int i = (items.size() - 1); i >= 0 && rem <= height; i--) {
							rem += (getItemText(i) == null ? separatorHeight : rowHeight);
						}
						if (rem > height) {
							drawFlag = 1;
						} else {
							drawFlag = 0;
						}
					}
				} else {
					drawFlag = 0;
				}
			}

			if (drawFlag == 0) {
				paintPlain(g, x, y);
			} else {

				final int fontHeight = ChatCanvas.getFontLineHeight(g);

				g.setColor(0xFFFFFF);
				g.fillRect(x, y, itemWidth, height);

				/* Draw the content of the MenuList. */
				int base = height - 2;
				// Bottom-up pass: rows are drawn from lastVisible upward, with base tracking the
				// bottom edge of the next row.
				int i = lastVisible;
				g.setColor(0x000000);
				if (this.type == 21 || this.type == 20 || this.type == 22 || this.type == 37 || this.type == 40) {
					// Text lines may reach into the title band, but the title bar is filled
					// afterwards and covers them.
					for (int yy = base - lineHeight; yy > 0 && i >= 0; yy -= lineHeight) {
						g.drawString((String) items.elementAt(i), x + (itemWidth / 2), y + yy + (lineHeight / 2) - (fontHeight / 2), Graphics.HCENTER | Graphics.TOP);
						i--;
					}
				} else if (this.type != 23) {
					// Menu rows stop before the title band; separators take separatorHeight and
					// other rows take lineHeight.
					while (base > lineHeight && i >= 0) {
						if (i == selected) {
							// The highlight starts at x + 5 with padding 4, moves 12 pixels right
							// on icon rows, and is sized to the text width.
							int left    = x + padding + padding - 3;
							if ((getItemIconIndex(i) != -1) && (ChatCanvas.getSpritePixels(getItemIconIndex(i)) != null)) {
								left += 12;
							}
							g.setColor(0xf2f5fb);
							g.fillRect(left + 1, y + base + 2 - lineHeight, g.getFont().stringWidth(this.getItemText(i)) + 3, lineHeight - 3);
							g.setColor(0x335599);
							g.drawRect(left, y + base + 1 - lineHeight, g.getFont().stringWidth(this.getItemText(i)) + 4, lineHeight - 2);
						}
						g.setColor(0x000000);
						if ((getItemIconIndex(i) != -1) && (ChatCanvas.getSpritePixels(getItemIconIndex(i)) != null)) {
							base -= lineHeight;
							// Icons are 12x12 pixel arrays drawn with alpha and centred vertically
							// in the row.
							g.drawRGB(ChatCanvas.getSpritePixels(getItemIconIndex(i)), 0, 12, x + padding, y + base + ((lineHeight - 12) / 2), 12, 12, true);
							g.drawString(this.getItemText(i), x + padding + padding + 12, y + base + (lineHeight / 2) - (fontHeight / 2), Graphics.LEFT | Graphics.TOP);
							if (this.getItemDetail(i) != null && this.getItemDetail(i).length() > 0) {
								g.drawString(this.getItemDetail(i), x + this.itemWidth - 8, y + base + (lineHeight / 2) - (fontHeight / 2), Graphics.RIGHT | Graphics.TOP);
							}
						} else if (this.getItemText(i) == null) {
							g.setColor(0xa0a0a0);
							base -= separatorHeight;
							g.drawLine(x + 4, y + base + 1, x + itemWidth - 4, y + base + 1);
						} else {
							base -= lineHeight;
							if (this.isItemMarked(i)) {
								g.setColor(0xc0c0c0);
							}
							g.drawString(this.getItemText(i), x + padding + padding, y + base + (lineHeight / 2) - (fontHeight / 2), Graphics.LEFT | Graphics.TOP);
							if (this.getItemDetail(i) != null && this.getItemDetail(i).length() > 0) {
								g.drawString(this.getItemDetail(i), x + this.itemWidth - 8, y + base + (lineHeight / 2) - (fontHeight / 2), Graphics.RIGHT | Graphics.TOP);
							}
						}

						i--;
					}
				}

				// The window start becomes the topmost row that fitted, so in this mode the scroll
				// code only has to keep lastVisible right.
				firstVisible = i + 1;
				if (this.type == 21) {
					g.setColor(0xff8080);
				} else {
					g.setColor(0xaaccee);
				}

				/* Draw the menuList title */
				g.fillRect(x + 2, y + 2, itemWidth - 3, lineHeight - 2);
				g.setColor(0x000000);
				g.drawString(this.title, x + (itemWidth / 2), y + (lineHeight / 2) - (fontHeight / 2), Graphics.HCENTER | Graphics.TOP);

				/* Draw arrows for menu list */
				if (this.type != 23) {
					if (firstVisible >= 0) {
						ChatCanvas.drawUpArrow(g, x + itemWidth - 8, y + lineHeight + 3);
					}

					// The down arrow appears only when rows remain below the window.
					if (lastVisible < (items.size() - 1)) {
						ChatCanvas.drawDownArrow(g, x + itemWidth - 8, y + height - 7);
					}
				}

				g.setColor(0x000000);
				g.drawRect(x, y, itemWidth - 1, height - 1);
				g.drawRect(x, y, itemWidth, lineHeight);
			}
		}
	}
	
	/**
	 * Paint the plain style of MenuList.
	 */
	private void paintPlain(Graphics g, int x, int y) {
		// Cells are placed 16 pixels apart and each holds a 12-pixel sprite.
		final int CELL_SIZE = 16;
		final int fontHeight = ChatCanvas.getFontLineHeight(g);

		g.setColor(0xFFFFFF);
		g.fillRect(x, y, itemWidth, height);

		if (this.type == 21) {
			g.setColor(0xff8080);
		} else {
			g.setColor(0xaaccee);
		}
		g.fillRect(x + 2, y + 2, itemWidth - 3, lineHeight - 2);
		g.setColor(0x000000);
		g.drawString(this.title, x + (itemWidth / 2), y + (lineHeight / 2) - (fontHeight / 2), Graphics.HCENTER | Graphics.TOP);
		
		// The top-down pass starts under the title row, at firstVisible.
		int vstart = lineHeight;
		int i = this.firstVisible;
		if (this.type == 21 || this.type == 20 || this.type == 22 || this.type == 23 || this.type == 37 || this.type == 40) {
			for (; vstart < height && i <= this.items.size() - 1; vstart += lineHeight) {
				g.drawString((String) items.elementAt(i), x + (itemWidth / 2), y + vstart + (lineHeight / 2) - (fontHeight / 2), Graphics.HCENTER | Graphics.TOP);
				i++;
			}

			if (this.type == 23) {
				/* Animated progress row of cells */
				int cellCount = (itemWidth - 10) / CELL_SIZE;
				int startX = x + (itemWidth - (cellCount * CELL_SIZE)) / 2;
				int startY = y + height - 20;
				for (int j = 0; j < cellCount; j++) {
					if ((forward && j < pageIndex) || (!forward && j >= pageIndex)) {
						g.drawRGB(ChatCanvas.getSpritePixels(6), 0, 12, startX + CELL_SIZE * j, startY, 12, 12, true);
					} else {
						g.drawRGB(ChatCanvas.getSpritePixels(7), 0, 12, startX + CELL_SIZE * j, startY, 12, 12, true);
					}
				}
				// Each paint advances one step; after cellCount steps the direction flips and the
				// count restarts at 1, so the pattern repeats every 2 * cellCount paints.
				pageIndex++;
				if (pageIndex > cellCount) {
					forward = !forward;
					pageIndex = 1;
				}
			}
		} else {
			// A row is started only while its top is above the box bottom, so the last row drawn
			// may run past it, leaving vstart above height, which the down-arrow test relies on.
			for (; vstart < height && i <= this.items.size() - 1; i++) {
				if (i == selected) {
					int left    = x + padding + padding - 3;

					if ((getItemIconIndex(i) != -1) && (ChatCanvas.getSpritePixels(getItemIconIndex(i)) != null)) {
						left += 12;
					}
					g.setColor(0xf2f5fb);
					g.fillRect(left + 1, y + vstart + 2, g.getFont().stringWidth(this.getItemText(i)) + 3, lineHeight - 3);
					g.setColor(0x335599);
					g.drawRect(left, y + vstart + 1, g.getFont().stringWidth(this.getItemText(i)) + 4, lineHeight - 2);
				}
				g.setColor(0x000000);

				if (ChatCanvas.getSpritePixels(getItemIconIndex(i)) != null) {
					g.drawRGB(ChatCanvas.getSpritePixels(getItemIconIndex(i)), 0, 12, x + padding, y + vstart + ((lineHeight - 12) / 2), 12, 12, true);
					if (this.isItemMarked(i)) {
						g.setColor(0xc0c0c0);
					}
					g.drawString(this.getItemText(i), x + padding + padding + 12, y + vstart + (lineHeight / 2) - (fontHeight / 2), Graphics.LEFT | Graphics.TOP);
					if (this.getItemDetail(i) != null && this.getItemDetail(i).length() > 0) {
						g.drawString(this.getItemDetail(i), x + this.itemWidth - 8, y + vstart + (lineHeight / 2) - (fontHeight / 2), Graphics.RIGHT | Graphics.TOP);
					}
					vstart += lineHeight;
				} else if (this.getItemText(i) == null) {
					g.setColor(0xa0a0a0);
					g.drawLine(x + 4, y + vstart + 1, x + itemWidth - 4, y + vstart + 1);
					vstart += separatorHeight;
				} else {
					if (this.isItemMarked(i)) {
						g.setColor(0xc0c0c0);
					}
					g.drawString(this.getItemText(i), x + padding + padding, y + vstart + (lineHeight / 2) - (fontHeight / 2), Graphics.LEFT | Graphics.TOP);
					if (this.getItemDetail(i) != null && this.getItemDetail(i).length() > 0) {
						g.drawString(this.getItemDetail(i), x + this.itemWidth - 8, y + vstart + (lineHeight / 2) - (fontHeight / 2), Graphics.RIGHT | Graphics.TOP);
					}
					vstart += lineHeight;
				}
			}
			// lastVisible becomes the last row drawn, which scrollDown then uses as the window
			// bottom.
			this.lastVisible = i - 1;
		}

		/* Draw arrows for menu list */
		if (this.type != 23) {
			if (this.firstVisible > 0) {
				ChatCanvas.drawUpArrow(g, x + itemWidth - 8, y + lineHeight + 3);
			}
			// Draws the down arrow when the last row spills past the box and the window holds more
			// than one row.
			if (vstart > height && lastVisible <= (items.size() - 1) && lastVisible != firstVisible) {
				ChatCanvas.drawDownArrow(g, x + itemWidth - 11, y + height - 7);
			}
		}
		g.setColor(0x000000);
		g.drawRect(x, y, itemWidth - 1, height - 1);
		g.drawRect(x, y, itemWidth, lineHeight);
	}

	/**
	 * Each call starts a new repaint thread; replacing the field makes any earlier thread stop at
	 * its next check.
	 */
	public final synchronized void start() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Clearing the field ends run after its current sleep; no interrupt is sent.
	 */
	public final synchronized void stop() { 
		thread = null;
	}

	public final void run() {
		Thread me = Thread.currentThread();

		try {
			// Repaints about once a second while this thread is still the current one; any
			// exception, such as an interrupt during sleep, ends the loop.
			while (me == thread) {
				((Canvas) owner).repaint();
				Thread.sleep(1000L);
			}
		} catch (Exception e) {
		}
	}
}

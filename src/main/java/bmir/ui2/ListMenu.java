package bmir.ui2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.ui2.com.projectgoth.Roshan.MainCanvas;

/*
 * Represents a setting that opens a list of options to choose from (like a select
 * menu). Allows the user to navigate through the options using the up and down key events.
 */
final class ListMenu {

	/* The title of the option */
	String title;

	/* The list of items for the select menu */
	Vector items;

	/* The currently selected item in the select menu */
	int current;

	/* Indicates the width of the select menu */ 
	int width;
        
	/* Indexes of the first and last visible items */
	private int first;
	private int last;
	
	/* Cursor tracks the currently highlighted select menu option */
	int cursor; 

	
	ListMenu(String title, int path, int shift, int maxWidth, int width,Vector items) {
		this.cursor = 0;
		this.first = 0;
		this.last = 0;
		this.title = title;
		this.current = 0;
		this.items = items;
		this.width = width;
	}

	/* Paints the select menu option */
	public final void paint(Graphics g) {
		// The popup is visibleCount rows high and centred on the screen.
		int height = ImageUtil.visibleCount * ImageUtil.lineHeight;
		int x = ImageUtil.screenWidth / 2 - this.width / 2;
		int yOffset;
		int y;
		y = yOffset = ImageUtil.screenHeight / 2 - height / 2;
		g.setColor(255, 255, 255);
		g.fillRect(x, y, this.width, height);
		
		// Only the rows from first to last are drawn, first and last included.
		for (int i=this.first; i<=this.last; i++) {
			if (i == this.cursor) {
				g.setColor(226, 226, 226);
				g.fillRect(x, y, this.width, ImageUtil.lineHeight); 
			}
			g.setColor(0, 0, 0);
			
			// Room is left for the 12-pixel mark at the left of the text.
			String lab = MainCanvas.fitText(((Option)this.items.elementAt(i)).key, this.width - 4 -ImageUtil.lineHeight, g); 
			g.drawString(lab, x+4+12, y, Graphics.TOP|Graphics.LEFT);
			// The check mark shows the chosen value, which can differ from the highlighted cursor
			// row.
			if (i == this.current) {
				g.drawRGB(MainCanvas.getIconPixels(1), 0, 12,
						x+(ImageUtil.lineHeight/2) - 6, y+(ImageUtil.lineHeight-12) / 2, 12, 12, true);
			}
			y += ImageUtil.lineHeight;
		}
		g.setColor(0, 0, 0);
		g.drawRect(x, yOffset, this.width, height);
	}

	/* Moves the cursor down, wrapping to the top */
	public final void next() {
		if (this.cursor == this.last) {
			// At the last item the cursor wraps to the top and the window is rebuilt from index 0.
			if (this.last == this.items.size() - 1) {
				this.first = 0;
				this.cursor = 0;
				this.updateLast();
			} else {
				// When the cursor is on the bottom visible row, the window slides down by one.
				this.cursor++;
				this.last++;
				this.updateFirst();
			}
		} else {
			this.cursor++;
		}
	}

	/* Moves the cursor up, wrapping to the bottom */
	public final void previous() {
		if (this.cursor == this.first) {
			if (this.first == 0) {
				// At the first item the cursor wraps to the last item, and the window ends there.
				this.cursor = items.size() - 1;
				this.last = items.size() - 1;
				this.updateFirst();
		} else {
			this.cursor--;
			this.first--;
			this.updateLast();
		} }
		else
		{
			this.cursor--;
		}
	}
	
	/* Moves the cursor to the chosen item and scrolls it into view. current is the
	 * choice that is actually selected as the value for the option, whereas cursor
	 * is the highlighted row.
	 */
	public final void resetCursor() {
		this.cursor = this.current;
		// A choice within the first page keeps the window at the top; otherwise the choice becomes
		// the bottom row.
		if (this.cursor < ImageUtil.visibleCount) {
			this.first = 0;
			this.updateLast();
		}else {
			this.last = this.cursor;
			this.updateFirst();
		}
		
	}
	
	/* Computes the first visible item from the last one */
	private void updateFirst() {
		// For example, with last 9 and visibleCount 4, first becomes 6. A negative result is
		// clamped to 0.
		if (this.last - (ImageUtil.visibleCount - 1) <= 0) {
			this.first = 0;
		} else {
			this.first = this.last - (ImageUtil.visibleCount - 1);
		}
		
	}

	/* Computes the last visible item from the first one */
	private void updateLast() {
		// The last visible row is clamped to the final item when the list is shorter than a page.
		if (this.first + (ImageUtil.visibleCount - 1) >= this.items.size() - 1) {
			this.last = this.items.size() - 1;
		} else {
			this.last = this.first + (ImageUtil.visibleCount - 1);
		}
	}

}

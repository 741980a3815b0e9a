/*
 * Draws a bordered popup box centred on the MainCanvas screen, with a title bar and either a
 * selectable item list or a block of word-wrapped text, depending on kind. The items Vector holds
 * Header objects for list kinds and plain Strings, written by wrapText, for kinds 20, 21, 22, 23,
 * 37 and 40. moveUp and moveDown change selected and the inclusive window
 * firstVisible..lastVisible. paint uses that window and the clipped flag to choose top-down
 * drawing in paintHeader or bottom-up drawing in paintClipped, and both write the window back.
 * start runs a thread that repaints once a second until stop is called.
 */
package bmir.ui2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.ui2.com.projectgoth.Roshan.MainCanvas;

public final class ScrollMenu implements Runnable {
	/**
	 * 1 sends paint to paintClipped, which draws bottom-up with lastVisible at the lower edge; 0
	 * sends it to paintHeader, which draws top-down from firstVisible.
	 */
	private int clipped=0;
	/**
	 * Headers for list kinds and wrapped String lines for text kinds; a Header whose name is null
	 * is a separator. Guarded by synchronizing on this Vector.
	 */
	private Vector items; 
	private int selected = 0;
	/**
	 * Inclusive indexes of the rows on screen; each painter rewrites one end after drawing, so a
	 * value can be provisional until the next paint.
	 */
	private int firstVisible = 0;
	private int lastVisible = 0; 
	public int kind;
	public String title;
	private int tag; 
	/**
	 * Arrow animation state for kind 23: pageStep is how many slots take the leading icon, and
	 * pageForward flips at the end of each sweep.
	 */
	private int pageStep=1;
	private boolean pageForward=true;
	
	/**
	 * Volatile so that run sees the null written by stop, or the replacement made by start, and
	 * leaves its loop.
	 */
	private volatile Thread thread = null;
	private MainCanvas canvas; 
	
	public int width, height; 
	/**
	 * Static, so every instance shares these and each constructor overwrites headerHeight and
	 * itemHeight with the current font height.
	 */
	private static int headerHeight, gapHeight=3, itemHeight, padding=4;
	
	public ScrollMenu(MainCanvas c, int type, String titleStr, int tag) {
		this.canvas = c;
		this.kind = type; 
		this.title = titleStr;
		this.tag = tag;
		// A row is the font height plus 2 pixels, and the header uses the same height.
		headerHeight = itemHeight = MainCanvas.screenGraphics.getFont().getHeight()+2;
		// Integer division happens first: a 240x320 screen gives a 210x300 box.
		width = MainCanvas.screenWidth/8*7;
		height = MainCanvas.screenHeight/16*15;
		items = new Vector();
	}
	
	/**
	 * With the window at 0..0, setSelected(0) falls in range and only stores the index. This locks
	 * this rather than items.
	 */
	public final void reset() {
		synchronized (this) {
			this.firstVisible = 0;
			this.lastVisible = 0;
			this.setSelected(0);
		}
	}
	public final void addItem(int img, String text, byte type, String title, int index) {
		synchronized (this.items) {
			this.items.addElement(new Header(img, text, type, title, index, null));
		}
	}
	/**
	 * Inserts at pos and shifts later rows down; the window indexes are not adjusted.
	 */
	public final void insertItem(int img, int pos, String text, byte type, String title) {
		synchronized (this.items) {
			this.items.insertElementAt(new Header(-1, text, (byte)1, "", -1, title), pos);
		}
	}
	/**
	 * Casts to Header, so this is only valid on list content; a null result marks a separator.
	 */
	public final String getText(int index) {
		return ((Header)this.items.elementAt(index)).name;
	}
	/**
	* Returns true when the item at the given index is marked as disabled (type 2).
	*/ 
	public final boolean isDisabled(int index) {
		if(((Header)this.items.elementAt(index)).type == 2) {
			return true; 
		}
		return false; 
	}
	public final int getIconIndex(int index) {
		return ((Header)this.items.elementAt(index)).length;
	}
	public final String getSubtitle(int index) {
		return ((Header)this.items.elementAt(index)).title;
	}
	public final void setSubtitle(int index, String title) {
		((Header)this.items.elementAt(index)).title = title;
	}
	public final int getSelected() {
		return this.selected;
	}
	public final String getExtra(int index) {
		return ((Header)this.items.elementAt(index)).description;
	}
	public final int getTag() {
		return this.tag;
	}
	
	/**
	 * Afterwards items holds Strings, which only the text-kind paint paths read.
	 */
	public final void setText(String text) {
		synchronized (this.items) {
			this.items.removeAllElements();
			this.wrapText(text);
		}
	}

	/**
	 * Moves the window by at most one row: past the bottom, firstVisible rises by one and
	 * lastVisible becomes n; above the top, firstVisible becomes n and lastVisible drops by one.
	 * With window 3..8, n=9 gives 4..9.
	 */
	private void setSelected(int n) {
		synchronized (this) {
			if(n > this.lastVisible) {
				this.firstVisible ++;
				this.lastVisible = n;
			}
			else if(n < this.firstVisible) {
				this.firstVisible = n;
				this.lastVisible --;
			}
			this.selected = n;
		}
	}
	/**
	 * Overwrites the row in place; selection and window stay as they are.
	 */
	public final void replaceItem(int index, int img, String text, byte type, String title, int tab, String extra) {
		synchronized (this.items) {
			this.items.setElementAt(new Header(img, text, type, title, tab, extra), index);
		}
	}
	/**
	 * Painters treat -1 as a row without an icon.
	 */
	private int getImageId(int index) {
		return ((Header)this.items.elementAt(index)).code;
	}
	public final int getItemCount() {
		return this.items.size();
	}
	/**
	 * Text kinds scroll the whole window by one line; list kinds advance the selection, hop over
	 * one separator and wrap to row 0 after the last row. Repaints in every case except kind 23.
	 */
	public final void moveDown() {
		synchronized (this.items) {
			// Kind 23 neither scrolls nor repaints here.
			if(this.kind == 23) return;
			
			if (this.kind == 21 || this.kind == 20 || this.kind == 22 || this.kind == 37 || this.kind == 40) {
				if(this.lastVisible <= this.items.size()-1) {
					// Scrolls only when the header plus all lines exceed the box: height 300,
					// itemHeight 14 and 21 lines give 300-308 = -8. Setting clipped makes paint
					// anchor lastVisible at the bottom.
					if((this.height-(this.itemHeight*(this.items.size()+1)))<=0) {
						// text is taller than the box: we move the whole window
						if (this.lastVisible != this.items.size() - 1) {
							this.lastVisible++;
							this.firstVisible++;
						}
						this.clipped=1; 
					}
				}
			}
			else if((this.selected < this.items.size()-1) && (this.selected < this.lastVisible)) {
				this.setSelected(this.selected+1);
				if(this.getText(this.selected) == null) { // if separator => hop over
					this.setSelected(this.selected+1);
				}
				if ((this.selected <= this.items.size()-1) && (this.selected > this.lastVisible)) {
					this.lastVisible++;
				}
			}
			// at the bottom of the visible part: scroll one item down
			else if((this.selected < this.items.size()-1) && (this.selected == this.lastVisible)) {
				this.setSelected(++this.lastVisible);
				if(this.getText(this.selected) == null) { // if separator => hop over
					this.setSelected(++this.lastVisible);
				}
			}
			// select first when we are at the end
			else {
				this.firstVisible = 0;
				this.setSelected(0);
			}
		}
		((Canvas)this.canvas).repaint();
	}

	/**
	 * Mirrors moveDown: text kinds shift the window up one line and clear clipped so the next
	 * paint draws from firstVisible; list kinds step back, hop one separator and wrap to the last
	 * row. Leaves repainting to the caller.
	 */
	public final void moveUp() {
		synchronized (this.items) {
			if(this.kind == 23) return;
			
			if (this.kind == 21 || this.kind == 20 || this.kind == 22 || this.kind == 37 || this.kind == 40) {
				if(this.firstVisible >= 0) {
					if((this.height-(this.itemHeight*(this.items.size()+1)))<=0) {
						// text is taller than the box: we move the whole window
						if (this.firstVisible > 0) {
							this.lastVisible--;
							this.firstVisible--;
						}
						this.clipped=0; 
					}
				}
			}
			else if((this.selected > 0) && (this.selected > this.firstVisible)) {
				this.setSelected(this.selected-1);
				if(this.getText(this.selected) == null) { // if separator => hop over
					this.setSelected(this.selected-1);
				}
				if ((this.selected >= 0) && (this.selected < this.firstVisible)) {
					this.firstVisible--;
				}
			}
			// at the top of the visible part: scroll one item up
			else if((this.selected > 0) && (this.selected == this.firstVisible)){
				this.setSelected(this.selected-1);
				this.lastVisible--;
				if(this.getText(this.selected) == null) {
					this.setSelected(this.selected-1);
					this.lastVisible--;
				}
			}
			// select last when we are at the beginning
			else {
				this.setSelected(this.items.size()-1);
				this.lastVisible = this.items.size()-1;
			}
		}
	}
	
	public final void wrapText(String text) {
		synchronized (this.items) {
			int startPos=0, stringsNo=0;
			String wrapStr = "";
			// count the words
			if(text.length()>0) {
			    do {
				stringsNo ++; 
				startPos = text.indexOf(" ", startPos);
			    } while(++startPos>0);
			}
			// create substring from first to next space, try to add next strings as long as possible
			startPos=0; 
			for(int i=0 ; i<stringsNo ; i++) {
				String newString = ""; 
				// Every word but the last ends at the next space, and startPos moves just past it.
				if( (i+1) < stringsNo ) {
					String substring = text.substring(startPos, text.indexOf(" ", startPos));
					newString = substring;
					startPos = (text.indexOf(" ", startPos)+1);
				}
				// handle the last string 
				else {
					String substring = text.substring(startPos, text.length());
					newString = substring; 
				}
				// line already has words: append the word if it still fits
				if(wrapStr.length()>0 && MainCanvas.screenGraphics.getFont().stringWidth(wrapStr+" "+newString) <= this.width-padding) {
					wrapStr = wrapStr.concat(" "+newString);
				}
				// line is empty, test if there is enough space at all 
				else if(wrapStr.length()==0 && MainCanvas.screenGraphics.getFont().stringWidth(newString) <= this.width-padding) {
					wrapStr = wrapStr.concat(newString);
				}
				// if not, add current line and continue with next string 
				else {
					this.items.addElement(wrapStr);
					wrapStr = newString;
				}
				
				// add string since we are at the last loop 
				if((i+1) == stringsNo) {
					this.items.addElement(wrapStr);
				}
			}//for
			this.firstVisible = 0;
			// Counts the lines that fit below the header: height 300 and itemHeight 14 start at
			// 286 and allow 21 lines before spaceLeft reaches 0 or below, capped by the line
			// count.
			int spaceLeft=this.height-itemHeight, count=0;
			for(; spaceLeft>0 && count<this.items.size(); spaceLeft-=itemHeight, count++) {
			}
			// index of the last line that fits
			this.lastVisible = count - 1;
		}
	}

    /**
     * Centres the box horizontally, and vertically below topOffset. Holds the items lock for the
     * whole draw so that moves cannot change rows or the window midway.
     */
    public final void paint(Graphics g) {
		synchronized (this.items) {
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			int x = (MainCanvas.screenWidth-this.width)/2;
			int y = (MainCanvas.screenHeight-this.height)/2+MainCanvas.topOffset;
									
			if(this.kind == 21 || this.kind == 22 || this.kind == 20 || this.kind == 37 || this.kind == 40) { 
			}// text boxes keep the clipping set while scrolling
			else if(this.kind == 23) {
				this.clipped=0;
			}
			else if(this.selected == this.firstVisible) {
				this.clipped=0;
				this.paintHeader(g, x,  y); 
			}
			// selected is the last visible item: clip if the list doesn't fit
			else if(this.selected == this.lastVisible){
				// Sums heights from the last row upward, starting with the header and adding
				// itemHeight per row and gapHeight per separator, and stops once past height;
				// exceeding height means not all rows fit, so drawing goes bottom-up. Any other
				// selection keeps the previous clipped value.
				int selectedPos = this.itemHeight;
					
				int i = this.items.size()-1;
				for(;(i>=0) && (selectedPos<=this.height); i--) {
					selectedPos += (this.getText(i)==null) ? this.gapHeight : this.itemHeight;
				}
				if(selectedPos>this.height) this.clipped=1; 
				else this.clipped=0; 
			}
						
			if(this.clipped==0) this.paintHeader(g, x,  y); 
			else paintClipped(MainCanvas.getFontHeight(g), g, x, y, this);
		}	
    }
    
	/**
	 * Fills the box and draws the title bar, tinted red for kind 21, then draws rows from
	 * firstVisible while offset is below height. The last row may run past the border, leaving
	 * offset above height, and that is what shows the down arrow.
	 */
	private void paintHeader(Graphics g, int x, int y) {
		int smallFontMiddle = (MainCanvas.getFontHeight(g));
		g.setColor(255, 255, 255);
		g.fillRect(x, y, this.width, this.height);
		if(this.kind == 21) g.setColor(0xFF, 0x80, 0x80);
		else g.setColor(0xAA, 0xCC, 0xEE);
		g.fillRect(x+2, y+2, this.width-3, this.headerHeight-2);
		g.setColor(0, 0, 0);
		g.drawString(this.title, x+this.width/2, y+this.headerHeight/2 - smallFontMiddle/2, Graphics.HCENTER|Graphics.TOP);
				
		// start painting elements from first visible for this display, below the header
		int offset = this.headerHeight;

		int selectedIndex = this.selected; // index of the selected item
		int i=this.firstVisible;
		
		// Text kinds and kind 23 draw each String centred, one itemHeight per line.
		if (this.kind == 21 || this.kind == 20 || this.kind == 22 || this.kind == 23 || this.kind == 37 || this.kind == 40) {
			// this.items = elements to paint, i = index of paintable item
			for ( ; (offset<this.height) && (i<=this.items.size()-1); offset+=this.itemHeight, i++) {
				g.drawString((String)this.items.elementAt(i), x+this.width/2, y+offset+this.itemHeight/2 - smallFontMiddle/2, Graphics.HCENTER|Graphics.TOP);
			}
			if (this.kind == 23) {
				this.paintArrows(g, x, y);
			}
		}
		else {
			// Icon rows and text rows advance offset by itemHeight; separators, with a null name,
			// advance it by gapHeight.
			for ( ; (offset<this.height) && (i<=this.items.size()-1); i++) {
				if(i == selectedIndex) {
					// move text behind icon in case there is one, otherwise use normal left padding
					int text_x = x+(this.padding<<1)-3;
					if(getImageId(i) != -1 && (MainCanvas.getIcon(getImageId(i)) != null) ) text_x+=12; 
					g.setColor(242, 245, 251);
					// The highlight width follows the text's pixel width plus a few pixels.
					g.fillRect(text_x+1, y+offset+2, g.getFont().stringWidth(this.getText(i))+3, this.itemHeight-3);
					g.setColor(51, 85, 153);
					g.drawRect(text_x, y+offset+1, g.getFont().stringWidth(this.getText(i))+4, this.itemHeight-2);
				}
				g.setColor(0, 0, 0);
				// An icon row draws the 12x12 icon at the left padding and shifts its text 12
				// pixels right.
				if(MainCanvas.getIcon(getImageId(i)) != null) {
					g.drawRGB(MainCanvas.getIcon(getImageId(i)), 0, 12, x + this.padding, y+offset+(this.itemHeight-12)/2, 12, 12, true);
					if(this.isDisabled(i)) g.setColor(192,192,192);
					g.drawString(this.getText(i), x+(this.padding<<1)+12, y+offset+this.itemHeight/2 - smallFontMiddle/2, Graphics.LEFT|Graphics.TOP);
					if(this.getSubtitle(i)!=null && this.getSubtitle(i).length()>0) g.drawString(this.getSubtitle(i), x+this.width-8, y+offset+this.itemHeight/2 - smallFontMiddle/2, Graphics.RIGHT|Graphics.TOP);
					offset+=this.itemHeight;
				}
				else if(this.getText(i)==null) {
					g.setColor(160, 160, 160);
					g.drawLine(x+4, y+offset+1, x+this.width-4, y+offset+1);
					offset+=this.gapHeight;
				}
				else {
					if(this.isDisabled(i)) g.setColor(192,192,192);
					g.drawString(this.getText(i), x+(this.padding<<1), y+offset+this.itemHeight/2 - smallFontMiddle/2, Graphics.LEFT|Graphics.TOP);
					if((this.getSubtitle(i)!=null) && (this.getSubtitle(i).length()>0)) g.drawString(this.getSubtitle(i), x+this.width-8, y+offset+this.itemHeight/2 - smallFontMiddle/2, Graphics.RIGHT|Graphics.TOP);
					offset+=this.itemHeight;
				}
			}
			// Records the last row actually drawn, so that the next move compares against the real
			// bottom of the screen.
			this.lastVisible = i-1;
		}//else
		
		if (this.kind != 23) {
			// The up arrow appears whenever rows above firstVisible are hidden.
			if(this.firstVisible > 0) {
				MainCanvas.drawUpArrow(g, x+this.width-8, y+this.itemHeight+3);
			}
			// we decide when to paint the down arrow based on the painted height, not how many items are in the list, because it can be multiline text  
			if(offset > this.height && this.lastVisible <= this.items.size()-1 && this.lastVisible != this.firstVisible) {
				MainCanvas.drawDownArrow(g, x+this.width-8-3, y+this.height-7);
			}
		}
		g.setColor(0, 0, 0);
		g.drawRect(x, y, this.width-1, this.height-1);
		g.drawRect(x, y, this.width, this.headerHeight);
	}
	
    /**
     * Starts 2 pixels above the lower edge at lastVisible and walks upward until the header is
     * reached, then stores the first row that fit in firstVisible. Draws the title bar last so
     * that it covers any row spilling into it. Receives this as m, so m and this address the same
     * fields.
     */
    private void paintClipped(int smallFontMiddle, Graphics g, int x, int y, ScrollMenu m) {
		g.setColor(255, 255, 255);
		g.fillRect(x, y, m.width, m.height);
		// paint bottom-up, starting at the lower edge with the last visible element
		int selectedPos = m.height-2; // magic number -2 to correcly display last element
		int i = m.lastVisible;
		g.setColor(0, 0, 0);
		if (m.kind == 21 || m.kind == 20 || m.kind == 22 || m.kind == 37 || m.kind == 40) {
			// this.items = elements to paint, i = index of paintable item
			for ( ; ((selectedPos>this.itemHeight) && (i>=0)); i--) {
				g.drawString((String)this.items.elementAt(i), x+m.width/2, y+selectedPos-this.itemHeight+this.itemHeight/2 - smallFontMiddle/2, Graphics.HCENTER|Graphics.TOP);
				selectedPos -= this.itemHeight;
			}
		}
		else if (m.kind != 23) {
			// Each row subtracts its own height before drawing at the new position, and a
			// separator takes gapHeight; the highlight is placed relative to the row's lower edge
			// before that subtraction.
			for ( ; selectedPos>m.itemHeight && i>=0; i--) {
				if(i == m.selected) {
					// move text behind icon in case there is one, otherwise use normal left padding
					int x2 = x+(m.padding<<1)-3;
					if(getImageId(i) != -1 && (MainCanvas.getIcon(getImageId(i)) != null) ) x2+=12;  // icon
					g.setColor(242, 245, 251);
					g.fillRect(x2+1, y+selectedPos+2-this.itemHeight, g.getFont().stringWidth(this.getText(i))+3, this.itemHeight-3);
					g.setColor(51, 85, 153);
					g.drawRect(x2, y+selectedPos+1-this.itemHeight, g.getFont().stringWidth(this.getText(i))+4, this.itemHeight-2);
				}
				g.setColor(0, 0, 0);
				if(getImageId(i) != -1 && MainCanvas.getIcon(getImageId(i)) != null) {
					selectedPos -= this.itemHeight;
					g.drawRGB(MainCanvas.getIcon(getImageId(i)), 0, 12, x + this.padding, y+selectedPos+(this.itemHeight-12)/2, 12, 12, true);
					g.drawString(this.getText(i), x+(m.padding<<1)+12, y+selectedPos+this.itemHeight/2 - smallFontMiddle/2, Graphics.LEFT|Graphics.TOP);
					if(getSubtitle(i) != null && getSubtitle(i).length()>0) g.drawString(this.getSubtitle(i), x+m.width-8, y+selectedPos+this.itemHeight/2 - smallFontMiddle/2, Graphics.RIGHT|Graphics.TOP);
				}
				// separator
				else if(this.getText(i)==null) {
					g.setColor(160, 160, 160);
					selectedPos -= this.gapHeight;
					g.drawLine(x + 4, y+selectedPos+1, x+m.width-4, y+selectedPos+1);
				}
				// text
				else {
					selectedPos -= this.itemHeight;
					if(this.isDisabled(i)) g.setColor(192,192,192);						
					g.drawString(this.getText(i), x+(m.padding<<1), y+selectedPos+this.itemHeight/2 - smallFontMiddle/2, Graphics.LEFT|Graphics.TOP);
					if(getSubtitle(i) != null && getSubtitle(i).length()>0) g.drawString(this.getSubtitle(i), x+m.width-8, y+selectedPos+this.itemHeight/2 - smallFontMiddle/2, Graphics.RIGHT|Graphics.TOP);
				}
			}
		}//else 
			
		// i ends one above the topmost row drawn: lastVisible 20 with 18 rows fitting leaves i at
		// 2 and firstVisible at 3.
		m.firstVisible=i+1; // first element that fit
		// top
		if(m.kind == 21) {
			g.setColor(0xFF, 0x80, 0x80);
		}
		else g.setColor(0xAA, 0xCC, 0xEE);
		g.fillRect(x+2, y+2, m.width-3, m.itemHeight-2);
		g.setColor(0, 0, 0);
		g.drawString(m.title, x+m.width/2, y+m.itemHeight/2 - smallFontMiddle/2, Graphics.HCENTER|Graphics.TOP);
				
		if(m.kind != 23) {
			if(m.firstVisible >= 0) {
				MainCanvas.drawUpArrow(g, x+m.width-8, y+m.itemHeight+3);
			}
			// The down arrow appears only when rows exist below lastVisible.
			if(m.lastVisible < m.items.size()-1) {
				MainCanvas.drawDownArrow(g, x+m.width-8, y+m.height-7);
			}
		}
		g.setColor(0, 0, 0);
		g.drawRect(x, y, m.width-1, m.height-1);
		g.drawRect(x, y, m.width, m.itemHeight);
    }
	
	/**
	 * Draws a centred row of 12-pixel icons in 16-pixel slots, 20 pixels above the bottom edge:
	 * width 210 gives 12 slots, offset by 9 pixels. A forward sweep puts icon 6 in the first
	 * pageStep slots and icon 7 in the rest, and a backward sweep swaps them. Each call advances
	 * pageStep and flips direction after the last slot, so the repaints from run animate it.
	 */
	private void paintArrows(Graphics g, int x, int y) {
		int arrowsTotal = (this.width - 10) / 16;
		x = x + (this.width - (arrowsTotal << 4)) / 2;
		y = y+this.height - 12 - 8;
		for (int i = 0; i < arrowsTotal; i++) {
			
			if ((this.pageForward == true && i < this.pageStep) || (this.pageForward == false && i >= this.pageStep)) {
				g.drawRGB(MainCanvas.getIcon(6), 0, 12, x+16*i, y, 12, 12, true);
			}
			else {
				g.drawRGB(MainCanvas.getIcon(7), 0, 12, x+16*i, y, 12, 12, true);
			}
		}
		this.pageStep++;
		if (this.pageStep > arrowsTotal) {
			this.pageForward = !this.pageForward;
			this.pageStep = 1;
		}
	}
	
	/**
	 * Each call starts a new thread and replaces the reference, so any earlier run loop sees a
	 * different thread and exits.
	 */
	public final synchronized void start() {
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	/** Stops the thread that animates the image. */
	public final synchronized void stop() {
		// run checks this field after each sleep, so it stops within about a second.
		this.thread = null;
	}
	
	/**
	 * Repaints once a second while this thread is still the current one; an interrupt during the
	 * sleep ends the loop.
	 */
	public final void run() {
		Thread runThread = Thread.currentThread();		
		try {
			while (runThread == this.thread) {
				((Canvas)this.canvas).repaint();
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			return;
		}		
	}
}

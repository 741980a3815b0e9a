/*
 * Pop-up box drawn centred on the MainCanvas. It shows either a list of selectable entries, with
 * optional icons, subtext and separator rows, or lines of text, depending on mode. In list modes
 * the items vector holds entry objects; in the text modes (20, 21, 22, 23, 37, 40) it holds the
 * String lines built by wrapText. moveDown and moveUp change the selection and the visible window,
 * anchor to lastVisible. paint then uses the overflow flag to choose between drawing top-down from
 * anchor and drawing bottom-up from lastVisible, and the bottom-up pass recomputes anchor. A
 * worker thread started by start repaints the owner every second until stop.
 */
package bmir.chatui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.chatui.com.projectgoth.Roshan.MainCanvas;

public final class ScrollMenu implements Runnable
{
	/**
	 * 1 makes paint draw bottom-up so lastVisible sits on the bottom row; 0 draws top-down
	 * starting at anchor.
	 */
	private int overflow			= 0;
	public int mode;
	public String title;
	public int itemWidth;
	public int height;
	/**
	 * Structural changes and painting lock on this vector's monitor.
	 */
	private Vector items;

	/**
	 * selected is the highlighted index, anchor the first visible index and lastVisible the last;
	 * setCursor keeps them together and paint corrects them from what it actually drew.
	 */
	private int selected			= 0;
	private int anchor				= 0;
	private int lastVisible			= 0;
	private int index;
	/**
	 * Animation state for mode 23: frame counts the slots drawn with one image, and forward
	 * chooses which of the two images fills from the left.
	 */
	private int frame			= 1;
	private boolean forward			= true;
	
	/**
	 * run loops only while its own thread is still this value, so replacing or clearing it ends
	 * the loop.
	 */
	private volatile Thread worker = null;
	
	private MainCanvas owner;
	
	/**
	 * Shared by all instances and rewritten by every constructor from the canvas font.
	 */
	private static int headerHeight;
	private static int separatorHeight	= 3;
	private static int rowHeight;
	private static int padding			= 4;
	
	/**
	 * Class constructor
	 *
	 */
	public ScrollMenu(MainCanvas owner, int mode, String title, int index)
	{
		this.owner = owner;
		this.mode = mode;
		this.title = title;
		this.index = index;
		// A row is the font height plus two pixels, and the header uses the same height.
		rowHeight = MainCanvas.canvas.getFont().getHeight() + 2;
		headerHeight = rowHeight;
		// The division runs first, e.g. a 240-pixel wide screen gives 240/8*7 = 210 and a
		// 320-pixel tall one gives 320/16*15 = 300.
		itemWidth = MainCanvas.screenWidth / 8 * 7;
		height = MainCanvas.screenHeight / 16 * 15;
		items = new Vector();
	}
	
	public final void reset()
	{
		// Back to the top: setCursor(0) then only sets selected, since 0 is neither past
		// lastVisible nor above anchor.
		synchronized (this)
		{
			anchor = 0;
			lastVisible = 0;
			setCursor(0);
		}
	}
	
	public final void addItem(int code, String text, byte type, String subText, int value)
	{
		synchronized(items)
		{
			items.addElement(new MenuItem(code, text, type, subText, value, null));
		}
	}
	
	/**
	 * Inserts at position and shifts later entries down; the new entry takes label and detail,
	 * with code -1, type 1, empty subtext and value -1.
	 */
	public final void insertItem(int code, int position, String label, byte type, String detail)
	{
		synchronized(items)
		{
			items.insertElementAt(new MenuItem(-1, label, (byte) 1, "", -1, detail), position);
		}
	}
	
	/**
	 * Valid only while items holds entry objects; a String line from wrapText fails this cast. A
	 * null label marks a separator row.
	 */
	public final String getText(int position)
	{
		MenuItem item = (MenuItem)items.elementAt(position);
		return item.label;
	}
	
	/**
	 * Entries of kind 2 are drawn in light grey.
	 */
	public final boolean isDisabled(int position)
	{
		return ((MenuItem)items.elementAt(position)).kind == 2 ? true : false;
	}
	
	public final int getIconIndex(int position)
	{
		return ((MenuItem)items.elementAt(position)).value;
	}

	public final String getSubtext(int position)
	{
		return ((MenuItem)items.elementAt(position)).subtext;
	}
	
	public final void setSubtext(int position, String subtext)
	{
		((MenuItem)items.elementAt(position)).subtext = subtext;
	}
	
	public final int getSelected()
	{
		return this.selected;
	}
	
	public final String getDetail(int position)
	{
		return ((MenuItem)items.elementAt(position)).detail;
	}
	
	public final int getIndex()
	{
		return this.index;
	}
	
	public final void setText(String text)
	{
		synchronized (items)
		{
			items.removeAllElements();
			wrapText(text);
		}
	}
	
	/**
	 * Moves the selection and slides the window by at most one step. A position past lastVisible
	 * shifts anchor down one and becomes the last row, e.g. anchor 0, lastVisible 4, position 5
	 * gives anchor 1, lastVisible 5. A position above anchor becomes the anchor and pulls
	 * lastVisible up one.
	 */
	private void setCursor(int position)
	{
		synchronized (this) 
		{
			if (position > this.lastVisible)
			{
				this.anchor++;
				this.lastVisible = position;
			}
			else if (position < this.anchor)
			{
				this.anchor = position;
				this.lastVisible--;
			}
			this.selected = position;
		}
	}
	
	public final void replaceItem(int position, int code, String text, byte type, String subText, int value, String detail)
	{
		synchronized(items)
		{
			// The new entry keeps the supplied detail.
			items.setElementAt(new MenuItem(code, text, type, subText, value, detail), position);
		}
	}
	
	private int getImageId(int position)
	{
		return ((MenuItem)items.elementAt(position)).index;
	}
	
	public final int itemCount()
	{
		return items.size();
	}
	
	/**
	 * Down key: list modes step the selection and wrap to the top after the last entry, while text
	 * modes scroll one line. Mode 23 returns before the repaint.
	 */
	public final void moveDown()
	{
		synchronized (items)
		{
			if (mode == 23)
			{
				// Scrolling has no effect in this mode
				return;
			}
			
			// Modes 21, 20, 22, 37 and 40 show wrapped text instead of menu items
			if (mode != 21 && mode != 20 && mode != 22
				&& mode != 37 && mode != 40)
			{
				// Still inside the visible window, so this is a plain step down.
				if (selected < (items.size()-1) && selected < lastVisible)
				{
					setCursor(selected + 1);
					
					// A null label is a separator, so the cursor skips one more row.
					if (getText(selected) == null)
					{
						setCursor(selected + 1);
					}
					if (selected <= (items.size()-1) && selected > lastVisible)
					{
						lastVisible++;
					}
				}
				else
				{
					if (selected < (items.size()-1))
					{
						// On the window's bottom row, lastVisible grows first and setCursor then
						// only moves selected. anchor stays stale until paint sees selected ==
						// lastVisible and recomputes it bottom-up.
						if (selected == lastVisible)
						{
							setCursor(++lastVisible);
							if (getText(selected) == null)
							{
								setCursor(++lastVisible);
							}
						}
						else
						{
							anchor = 0;
							setCursor(0);
						}
					}
					else
					{
						// Last entry reached: wrap to the top, where paint finds selected ==
						// anchor and draws top-down.
						anchor = 0;
						setCursor(0);
					}
				}
			}
			else
			{
				if (this.lastVisible <= items.size()-1)
				{
					// Scrolls only when the lines plus the header row exceed the box. With height
					// 300 and rowHeight 14, 20 lines need 294 pixels and stay still, while 21
					// lines need 308 and scroll.
					if (height-(rowHeight*(items.size()+1)) <= 0)
					{
						if (lastVisible != items.size()-1)
						{
							lastVisible++;
							anchor++;
						}
						// Forces bottom-up drawing, which keeps lastVisible on the bottom row.
						overflow = 1;
					}				
				}
			}
		}
		owner.repaint();
	}

	/**
	 * Mirror of moveDown that wraps from the first entry to the last; unlike moveDown it requests
	 * no repaint itself.
	 */
	public final void moveUp()
	{
		synchronized (items)
		{
			if (mode != 23)
			{
				if (mode != 21 && mode != 20 && mode != 22
					&& mode != 37 && mode != 40)
				{
					if (selected > 0 && selected > anchor)
					{
						setCursor(selected - 1);
						
						if (getText(selected) == null)
						{
							setCursor(selected - 1);
						}
						if (selected >= 0 && selected < anchor)
						{
							anchor--;
						}
					}
					else
					{
						if (selected > 0)
						{
							// On the window's top row, setCursor moves anchor up together with the
							// selection.
							if (selected == anchor)
							{
								setCursor(selected - 1);
								lastVisible--;
								if (getText(selected) == null)
								{
									setCursor(selected - 1);
									lastVisible--;
								}
							}
							else
							{
								setCursor(items.size()-1);
								lastVisible = items.size()-1;
							}
						}
						else
						{
							// First entry: wrap to the last one; lastVisible equals selected, so
							// paint takes its bottom-row path.
							setCursor(items.size()-1);
							lastVisible = items.size()-1;
						}
					}
				}
				else
				{
					if (this.anchor >= 0)
					{
						// Text modes scroll up one line when the text overflows, and switch paint
						// back to top-down drawing from anchor.
						if (height-(rowHeight*(items.size()+1)) <= 0)
						{
							if (anchor > 0)
							{
								lastVisible--;
								anchor--;
							}
							overflow = 0;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Greedily packs space-separated words into lines no wider than itemWidth minus padding,
	 * appends each line as a String, then puts the window at the first line.
	 */
	public final void wrapText(String text)
	{
		synchronized(items)
		{
			int position = 0;
			int count = 0;
			int start = 0;
			String line = "";
			
			// Count words
			if (text.length() > 0 ) 
			{
				// Counts one word per space plus one. indexOf gives -1 after the last space, and
				// the pre-increment turns that into 0 to end the loop, e.g. "a b c" gives 3; empty
				// text gives 0 and adds no lines.
				do
				{
					count++;
					position = text.indexOf(" ", position);
				}
				while (++position > 0);
			}
			
			for ( int i = 0; i < count; i++ ) 
			{
				String word;
				// Every word except the last ends at the next space; the last runs to the end of
				// the text.
				if ( i < (count-1) ) 
				{
					word = text.substring(start, text.indexOf(" ", start));
					start = text.indexOf(" ", start) + 1;
				} 
				else 
				{
					word = text.substring(start, text.length());
				}
				if (line.length() > 0 && MainCanvas.canvas.getFont().stringWidth(line + " " + word) <= itemWidth - (padding))
				{
					line = line.concat(" " + word);
				}
				else if (line.length() == 0 && MainCanvas.canvas.getFont().stringWidth(word) <= itemWidth - (padding)) 
				{
					line = line.concat(word);
				}
				else 
				{
					// The word doesn't fit: the current line is closed and the word starts the
					// next one, unbroken even when wider than the box.
					items.addElement(line);
					line = word;
				}
				
				// If we've got any text left, write it out
				if (i + 1 == count) 
				{
					items.addElement(line);
				}
			}
			anchor = 0;
			// Counts rows below the header: height 300 and rowHeight 14 leave 286 pixels, which
			// allow 21 passes, so lastVisible is 20 unless there are fewer lines.
			position = height - rowHeight;
			for (count = 0; position > 0 && count < items.size(); count++)
			{
				position -= rowHeight;
			}
			lastVisible = count - 1;
		}
	}
	
	/**
	 * In list modes the overflow flag is recomputed only when the selection is on the window's
	 * first or last row; otherwise the previous drawing direction is kept.
	 */
	public final void paint(Graphics g)
	{
		synchronized (items)
		{
			int temp = 0, i = 0, offsetX = 0, offsetY = 0;
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			// Centred horizontally; vertically centred and then pushed down by the canvas title
			// height.
			offsetX = (MainCanvas.screenWidth - itemWidth) / 2;
			offsetY = (MainCanvas.screenHeight - height) / 2 + MainCanvas.titleHeight;
			
			if (mode != 21 && mode != 22 && mode != 20 && mode != 37 && mode != 40
				&& mode != 23)
			{
				if (selected == anchor)
				{
					// Selection on the first visible row always draws top-down from anchor.
					overflow = 0;
					paintContents(g, offsetX, offsetY);
				}
				else
				{
					if(selected == lastVisible)
					{
						temp = rowHeight;
						// Sums heights back from the final entry, starting with one row for the
						// header and counting 3 pixels per separator, to learn whether the whole
						// list is taller than the box.
						for(i = items.size() - 1; i >= 0 && temp <= height; i--)
						{
							if (getText(i) == null)
							{
								temp += separatorHeight;
							}
							else
							{
								// Normal item
								temp += rowHeight;
							}
						}
						
						if (temp > height)
						{
							overflow = 1;
						}
						else
						{
							overflow = 0;
						}
					}
				}
			}
			else if (mode == 23)
			{
				overflow = 0;
			}
			
			if (overflow == 0)
			{
				paintContents(g, offsetX, offsetY);
			}
			else
			{
				// Half the text offset, used to centre text vertically in a row
				int headerOffset = MainCanvas.textOffset(g) / 2;
				g.setColor(0xFF, 0xFF, 0xFF);
				g.fillRect(offsetX, offsetY, itemWidth, height);
				
				// Draw from the bottom up
				int currentPos = height-2;
				// Walks back from lastVisible; currentPos, measured from the box top, is the
				// bottom edge of the next row.
				int start = lastVisible;
				g.setColor(0x00, 0x00, 0x00);

				if (mode == 21 || mode == 20 || mode == 22 ||
					mode == 37 || mode == 40)
				{
					// Draw text menus
					// Account for scroll arrows
					currentPos = currentPos - rowHeight;
					// Text lines go upward one row at a time until the top is reached.
					while (currentPos > 0 && start >= 0)
					{
						g.drawString((String)items.elementAt(start),
								offsetX + (itemWidth / 2),
								offsetY + currentPos + rowHeight / 2 - headerOffset,
								Graphics.TOP | Graphics.HCENTER);
						currentPos = currentPos - rowHeight;
						start--;
					}
				}
				else if (mode != 23)
				{
					// Draw as many items as fit
					while (currentPos > rowHeight && start >= 0)
					{
						// The loop stops above the header row, and each row is drawn above
						// currentPos before it moves up by that row's height.
						if (start == selected) {
							// Draw selection
							int itemWidth = (offsetX + padding * 2) - 3;
							// move if it has icon
							if ((getImageId(start) != -1) && MainCanvas.getImage(getImageId(start)) != null)
							{
								// Icon rows move the highlight 12 pixels right; this block-local
								// itemWidth shadows the field.
								itemWidth += 12;
							}
							g.setColor(242, 245, 251);
							// The highlight fits the label's width on the row just above
							// currentPos.
							g.fillRect(itemWidth+1, offsetY + currentPos + 2 - rowHeight, g.getFont().stringWidth(getText(start))+3, rowHeight-3);
							g.setColor(51, 85, 153);
							g.drawRect(itemWidth, offsetY + currentPos + 1 - rowHeight, g.getFont().stringWidth(getText(start))+4, rowHeight-2);
						}
						g.setColor(0, 0, 0);
						if ((getImageId(start) != -1) && MainCanvas.getImage(getImageId(start)) != null)
						{
							currentPos = currentPos - rowHeight;
							g.drawRGB(MainCanvas.getImage(getImageId(start)), 0, 12, offsetX + padding, offsetY + currentPos + (rowHeight - 12)/2, 12, 12, true);
							g.drawString(getText(start), offsetX + padding * 2 + 12, offsetY + currentPos + rowHeight/2 - headerOffset, Graphics.TOP | Graphics.LEFT);
							if (getSubtext(start) != null && getSubtext(start).length() > 0)
							{
								g.drawString(getSubtext(start), offsetX + itemWidth - 8, offsetY + currentPos + rowHeight/2 - headerOffset, Graphics.TOP | Graphics.RIGHT);
							}
						}
						else
						{
							if (getText(start) == null)
							{
								g.setColor(0xA0, 0xA0, 0xA0);
								currentPos = currentPos - separatorHeight;
								g.drawLine(offsetX +4, offsetY + currentPos + 1, offsetX + itemWidth -4, offsetY + currentPos + 1);
							}
							else
							{
								currentPos = currentPos - rowHeight;
								if (isDisabled(start))
								{
									g.setColor(0xC0, 0xC0, 0xC0);
								}
								g.drawString(getText(start), offsetX + padding * 2, offsetY + currentPos + rowHeight/2 - headerOffset, Graphics.TOP | Graphics.LEFT);
								if (getSubtext(start) != null && getSubtext(start).length() > 0)
								{
									g.drawString(getSubtext(start), offsetX + itemWidth - 8, offsetY + currentPos + rowHeight/2 - headerOffset, Graphics.TOP | Graphics.RIGHT);
								}
							}
						}
						start--;
					}
				}
			
				// The topmost row drawn becomes the new anchor, so later moves start from what is
				// actually shown.
				anchor = start + 1;
				
				//draw selHeader Backgound
				if (mode == 21)
				{
					g.setColor(0xFF, 0x80, 0x80);
				}
				else
				{
					g.setColor(0xAA, 0xCC, 0xEE);
				}
				
				// The header is drawn after the rows so it covers any row reaching into it.
				g.fillRect(offsetX + 2, offsetY + 2, itemWidth-3, rowHeight-2);
				
				//display sel Header Text
				g.setColor(0x00, 0x00, 0x00);
				g.drawString(title,
						offsetX + itemWidth / 2,
						offsetY + rowHeight/2 - headerOffset, Graphics.TOP | Graphics.HCENTER);
			
				
				// Draw scroll arrows
				if (mode != 23)
				{
					if (anchor >= 0)
					{
						MainCanvas.drawUpArrow(g, offsetX + itemWidth - 8, offsetY + rowHeight + 3);
					}
					if (lastVisible < (items.size() - 1))
					{
						MainCanvas.drawDownArrow(g, offsetX + itemWidth - 8, offsetY + height - 7);
					}
				}
				
				g.setColor(0x00, 0x00, 0x00);
				g.drawRect(offsetX, offsetY, itemWidth-1, height-1);
				g.drawRect(offsetX, offsetY, itemWidth, rowHeight);
			}
		}
	}
	
	/**
	 * Top-down drawing: clears the box, draws the header, then draws rows from anchor until yPos
	 * passes the box height.
	 */
	private void paintContents(Graphics g, int offsetX, int offsetY)
	{
		// Half the text offset, used to centre text vertically in a row
		int headerOffset = MainCanvas.textOffset(g) / 2;
		g.setColor(0xFF, 0xFF, 0xFF);
		g.fillRect(offsetX, offsetY, itemWidth, height);
		
		// Header background
		if (mode == 21)
		{
			g.setColor(0xFF, 0x80, 0x80);
		}
		else
		{
			g.setColor(0xAA, 0xCC, 0xEE);
		}
		g.fillRect(offsetX + 2, offsetY + 2, itemWidth - 3, headerHeight - 2);
		g.setColor(0, 0, 0);
		g.drawString(title,
				offsetX + (itemWidth / 2),
				offsetY + (headerHeight/2) - headerOffset,
				Graphics.TOP | Graphics.HCENTER);

		// Draw menu items
		int yPos = headerHeight;
		int start = this.anchor;
		if (mode == 21 || mode == 20 || mode == 22 ||
			mode == 23 || mode == 37 || mode == 40)
		{
			// Draw text menus
			while ((yPos < height) && (start <= items.size() - 1) )
			{
				// Text modes cast each item to String, so the vector must come from wrapText.
				g.drawString((String)items.elementAt(start),
						offsetX + (itemWidth / 2),
						offsetY + yPos + (rowHeight / 2) - headerOffset,
						Graphics.TOP | Graphics.HCENTER);
				yPos += rowHeight;
				start++;
			}
			if (mode == 23)
			{
				// Animated row of icons along the bottom
				int totalFrame = (itemWidth - 10)/16;
				// Icons sit in 16-pixel slots, 12 wide plus a gap, centred: itemWidth 210 gives
				// 200/16 = 12 slots and a margin of (210-192)/2 = 9.
				int startX = offsetX + (itemWidth - (totalFrame<<4))/2;
				int startY = offsetY + height - 20;
				for (int i = 0; i < totalFrame; i++)
				{
					// Going forward, slots below frame use image 6 and the rest image 7; going
					// backward the two swap. E.g. 12 slots, frame 3, forward puts image 6 in slots
					// 0-2.
					if ((!forward || i >= frame) && (forward || i < frame))
					{
						g.drawRGB(MainCanvas.getImage(7), 0, 12, startX + 16 * i, startY, 12, 12, true);
					}
					else
					{
						g.drawRGB(MainCanvas.getImage(6), 0, 12, startX + 16 * i, startY, 12, 12, true);
					}
				}
				// One step per paint, so the run thread's one-second repaints drive it; past the
				// last slot the direction flips and frame restarts at 1.
				frame++;
				if (frame > totalFrame)
				{
					forward = !forward;
					frame = 1;
				}
			}
		}
		else 
		{
			// Draw menus
			int		scrollItemWidth;
			
			// Draw as many items as fit the area
			while( yPos < height && start <= items.size() -1 ) 
			{
				if (start == selected)
				{
					// Draw selection
					scrollItemWidth = (offsetX + padding * 2) - 3;
					// move if it has icon
					if ((getImageId(start) != -1) && MainCanvas.getImage(getImageId(start)) != null)
					{
						scrollItemWidth += 12;
					}
					g.setColor(242, 245, 251);
					g.fillRect(scrollItemWidth + 1, offsetY + yPos +2, g.getFont().stringWidth(getText(start))+3, rowHeight-3);
					g.setColor(51, 85, 153);
					g.drawRect(scrollItemWidth, offsetY + yPos+1, g.getFont().stringWidth(getText(start))+4, rowHeight-2);
				}
				
				
				g.setColor(0, 0, 0);
				// Rows with an image draw it 12 pixels square at the left and shift the label
				// right.
				if (MainCanvas.getImage(getImageId(start)) != null)
				{
					g.drawRGB(MainCanvas.getImage(getImageId(start)), 0, 12, offsetX + padding, offsetY + yPos + (rowHeight - 12)/2, 12, 12, true);
					if (isDisabled(start))
					{
						g.setColor(0xC0, 0xC0, 0xC0);
					}
					g.drawString(getText(start), offsetX + padding * 2 + 12, offsetY + yPos + rowHeight/2 - headerOffset, Graphics.TOP | Graphics.LEFT);
					if (getSubtext(start) != null && getSubtext(start).length() > 0)
					{
						g.drawString(getSubtext(start), offsetX + itemWidth - 8, offsetY + yPos + rowHeight/2 - headerOffset, Graphics.TOP | Graphics.RIGHT);
					}
					yPos += rowHeight;
				}
				else
				{
					// A null label draws a 3-pixel separator line instead of a text row.
					if (getText(start) == null)
					{
						g.setColor(0xA0, 0xA0, 0xA0);
						g.drawLine(offsetX +4, offsetY + yPos + 1, offsetX + itemWidth -4, offsetY + yPos + 1);
						yPos += separatorHeight;
					}
					else
					{
						// Normal item
						if (isDisabled(start))
						{
							g.setColor(0xC0, 0xC0, 0xC0);
						}
						g.drawString(getText(start),
								offsetX + (padding * 2),
								offsetY + yPos + (rowHeight / 2) - headerOffset,
								Graphics.TOP | Graphics.LEFT);
						if (getSubtext(start) != null && getSubtext(start).length() > 0)
						{
							g.drawString(getSubtext(start), offsetX + itemWidth - 8, offsetY + yPos + rowHeight/2 - headerOffset, Graphics.TOP | Graphics.RIGHT);
						}
						yPos += rowHeight;
					}
				}
			
				start++;
			}
			// The last row at least partly drawn; yPos can end past height, which the down-arrow
			// test relies on.
			lastVisible = start - 1;
		}

		if (mode != 23)
		{
			// Draw scroll arrows
			if (this.anchor > 0)
			{
				MainCanvas.drawUpArrow(g, offsetX + itemWidth - 8, offsetY + rowHeight + 3);
			}
			// The down arrow shows when rows ran past the box bottom and more than one row is
			// visible.
			if (yPos > height && lastVisible <= (items.size() - 1) && lastVisible != anchor)
			{
				MainCanvas.drawDownArrow(g, offsetX + itemWidth - 11, offsetY + height - 7);
			}
		}
		g.setColor(0x00, 0x00, 0x00);
		g.drawRect(offsetX, offsetY, itemWidth-1, height-1);
		g.drawRect(offsetX, offsetY, itemWidth, headerHeight);
	}
	
	/**
	 * Each call makes a new thread the worker; an older thread sees it is no longer worker and
	 * exits after its sleep.
	 */
	public final synchronized void start()
	{
		// start thread
		worker = new Thread(this);
		worker.start();
	}
	  
	/**
	 * Only clears worker, so the running thread stops at its next check, up to a second later.
	 */
	public final synchronized void stop()
	{
		worker = null;
	}
	
	public final void run()
	{
		Thread me = Thread.currentThread();
		try
		{
			// Repaints once a second; an interrupted sleep or any other exception ends the loop
			// silently.
			while (me == worker)
			{
				owner.repaint();
				Thread.sleep(1000);
			}
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}
}

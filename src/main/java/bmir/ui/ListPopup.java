/*
 * Draws a centred popup list of Choice entries and moves a focus through it. At most
 * FormCanvas.maxRows rows are shown, in a window from firstVisible to lastVisible. moveDown and
 * moveUp wrap around at the ends, and scrollToSelection brings the selected entry into view.
 * clampTop and clampBottom each recompute one end of the window from the other, clipped to the
 * list bounds.
 */
package bmir.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.ui.com.projectgoth.Roshan.MainCanvas;

final class ListPopup
{
	String caption;
	Vector entries;
	/**
	 * selected is the chosen entry, marked with an icon; focused is the highlighted row that the
	 * moves change.
	 */
	int selected = 0;
	int focused = 0;
	int width;
	private int firstVisible = 0, lastVisible = 0;

	ListPopup(String caption, int value, int isPage, int page, int width, Vector entries)
	{
		this.caption = caption;
		this.selected = 0;
		this.entries = null;
		this.width = width;
	}

	public final void paint(Graphics g)
	{
		int height = FormCanvas.maxRows * FormCanvas.rowHeight;
		int left = FormCanvas.screenWidth / 2 - width / 2;
		int top = FormCanvas.screenHeight / 2 - height / 2;
		int y = top;
		
		g.setColor(255, 255, 255);
		g.fillRect(left, top, width, height);
		
		for (int i = firstVisible; i <= lastVisible; ++i)
		{
			if (i == focused)
			{
				g.setColor(226, 226, 226);
				g.fillRect(left, y, width, FormCanvas.rowHeight);
			}
			
			g.setColor(0, 0, 0);
			// The label shown is the choice's key, cut to the popup width minus the icon column.
			g.drawString(MainCanvas.truncateText(((Choice)entries.elementAt(i)).key, width - 4 - FormCanvas.rowHeight, g), left + 4 + 12, y, Graphics.TOP | Graphics.LEFT);
			if (i == selected)
			{
				g.drawRGB(MainCanvas.loadEmoticon(1), 0, 12, left + FormCanvas.rowHeight / 2 - 6, y + (FormCanvas.rowHeight - 12) / 2, 12, 12, true);
			}
			y += FormCanvas.rowHeight;
		}
		
		g.setColor(0, 0, 0);
		g.drawRect(left, top, width, height);
	}
	
	public final void moveDown()
	{
		// Scrolls the window only when the focus is on its last row.
		if (focused == lastVisible)
		{
			if (lastVisible == entries.size() - 1)
			{
				// Wraps to the top. For example, with maxRows 5 and 8 entries, moving down from
				// entry 7 gives focus 0 and the window 0 to 4.
				firstVisible = 0;
				focused = 0;
				clampBottom();
			}
			else
			{
				++focused;
				++lastVisible;
				clampTop();
			}
		}
		else
			++focused;
	}
	
	public final void moveUp()
	{
		if (focused == firstVisible)
		{
			if (firstVisible == 0)
			{
				// Wraps to the last entry, with the window ending there.
				focused = entries.size() - 1;
				lastVisible = entries.size() - 1;
				clampTop();
			}
			else
			{
				--focused;
				--firstVisible;
				clampBottom();
			}
		}
		else
			--focused;
	}
	
	public final void scrollToSelection()
	{
		focused = selected;
		// A selection within the first page keeps the window at the top; otherwise the selection
		// becomes the window's last row.
		if (focused < FormCanvas.maxRows)
		{
			firstVisible = 0;
			clampBottom();
		}
		else
		{
			lastVisible = focused;
			clampTop();
		}
	}
	
	private void clampTop()
	{
		// firstVisible is lastVisible minus maxRows plus one, never below 0. For example,
		// lastVisible 9 with maxRows 5 gives 5.
		if (lastVisible - (FormCanvas.maxRows - 1) <= 0)
			firstVisible = 0;
		else
			firstVisible = lastVisible - (FormCanvas.maxRows - 1);
	}
	
	private void clampBottom()
	{
		if (firstVisible + (FormCanvas.maxRows - 1) >= entries.size() - 1)
			lastVisible = entries.size() - 1;
		else
			lastVisible = firstVisible + (FormCanvas.maxRows - 1);
	}
}

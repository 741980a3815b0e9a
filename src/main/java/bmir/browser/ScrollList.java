/*
 * Paints a popup list of Option2 keys centred on screen and tracks two cursors: highlighted moves
 * with the keys, and selectedIndex is the chosen entry, marked by an icon. The shown rows run from
 * firstVisible to lastVisible and hold at most HtmlRenderer.linesPerPage entries. selectNext and
 * selectPrevious wrap at both ends. When the cursor leaves the window, one window edge is moved,
 * and adjustFirst or adjustLast derives the other.
 */
package bmir.browser;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.browser.com.projectgoth.Roshan.ChatCanvas;

final class ScrollList {
	String title;
	Vector items;
	int selectedIndex = 0;
	int highlighted = 0;
	int width;
	private int firstVisible = 0;
	private int lastVisible = 0;

	ScrollList(String title, int extra, int width, int defaultIndex, int textWidth, Vector items) {
		this.title = title;
		selectedIndex = 0;
		this.items = null;
		this.width = textWidth;
	}

	public final void paint(Graphics g) {
		int displayHeight = HtmlRenderer.linesPerPage * HtmlRenderer.lineHeight;
		int x = HtmlRenderer.screenWidth / 2 - width / 2;
		int y = HtmlRenderer.screenHeight / 2 - displayHeight / 2;
		int startY = y;

		g.setColor(255, 255, 255);
		g.fillRect(x, y, width, displayHeight);

		// Only the window's rows are drawn, one lineHeight each, starting at the box top.
		for (int i = firstVisible; i <= lastVisible; i++) {
			if (i == highlighted) {
				g.setColor(226, 226, 226);
				g.fillRect(x, y, width, HtmlRenderer.lineHeight);
			}

			g.setColor(0, 0, 0);
			// The text starts 16 px in, after the icon column.
			g.drawString(ChatCanvas.truncateText(((Option2) items.elementAt(i)).key, width - 4 - HtmlRenderer.lineHeight, g), x + 4 + 12, y, 20);

			if (i == selectedIndex) {
				// The selection icon is centred in a square of lineHeight at the left.
				g.drawRGB(ChatCanvas.getSpritePixels(1), 0, 12, x + HtmlRenderer.lineHeight / 2 - 6, y + (HtmlRenderer.lineHeight - 12) / 2, 12, 12, true);
			}

			y += HtmlRenderer.lineHeight;
		}

		g.setColor(0, 0, 0);
		g.drawRect(x, startY, width, displayHeight);
	}

	public final void selectNext() {
		// Example: linesPerPage 5, 8 items, window 0 to 4 and cursor on 4. Next moves the cursor
		// to 5 and the window to 1 to 5. From item 7 it wraps to 0 with window 0 to 4.
		if (highlighted == lastVisible) {
			if (lastVisible == items.size() - 1) {
				firstVisible = 0;
				highlighted = 0;
				adjustLast();
			} else {
				highlighted++;
				lastVisible++;
				adjustFirst();
			}
		} else {
			highlighted++;
		}
	}

	public final void selectPrevious() {
		if (highlighted == firstVisible) {
			if (firstVisible == 0) {
				// Wrapping up jumps to the last item, and the window ends there.
				highlighted = items.size() - 1;
				lastVisible = items.size() - 1;
				adjustFirst();
			} else {
				highlighted--;
				firstVisible--;
				adjustLast();
			}
		} else {
			highlighted--;
		}
	}

	/**
	 * Moves the cursor to the chosen item. If it lies within the first page, the window starts at
	 * 0. Otherwise the window ends on it.
	 */
	public final void scrollToSelected() {
		highlighted = selectedIndex;
		if (highlighted < HtmlRenderer.linesPerPage) {
			firstVisible = 0;
			adjustLast();
		} else {
			lastVisible = highlighted;
			adjustFirst();
		}
	}
	
	private void adjustFirst() {
		// Counts back linesPerPage - 1 rows from the last visible row, clamped at 0.
		if (lastVisible - (HtmlRenderer.linesPerPage - 1) <= 0)
			firstVisible = 0;
		else
			firstVisible = lastVisible - (HtmlRenderer.linesPerPage - 1);
	}
	
	private void adjustLast() {
		// Counts forward from the first visible row, clamped at the last item. For example, 3
		// items with linesPerPage 5 give lastVisible 2.
		if (firstVisible + (HtmlRenderer.linesPerPage - 1) >= items.size() - 1)
			lastVisible = items.size() - 1;
		else
			lastVisible = firstVisible + (HtmlRenderer.linesPerPage - 1);
	}	
}

/*
 * Paints and moves a centered popup list of Options. The cursor moves inside a window
 * firstVisible..lastVisible of at most PageView.visibleLines rows, wrapping at either end, while
 * selectedIndex, marked with an icon, is the chosen entry. The two helpers derive one end of the
 * window from the other.
 */
package bmir.gif2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.gif2.com.projectgoth.Roshan.ChatCanvas;

final class ScrollList {
	
	Vector entries;
	int selectedIndex;
	
	private int firstVisible;
	private int lastVisible;
	
	int cursor;

	String title;

	int width;
	
	
	ScrollList(String _title, int _pref_width_percent, int _top_margin, int _focus_bg_color,
			int _pref_width, Vector _entries) {
		firstVisible = 0;
		lastVisible = 0;
		selectedIndex = 0;
		cursor = 0;
		title = _title;
		selectedIndex = 0;
		entries = null;
		// entries starts null whatever is passed, so it must be assigned before paint or any move.
		width = _pref_width;
	}
	
	
	// paint the form element
	public final void paint(Graphics g) {
		int height = PageView.visibleLines * PageView.rowHeight;
		int left = PageView.screenWidth / 2 - width / 2;
		int top, bottom;
		// bottom keeps the original top for the border, since top advances one row per entry.
		top = bottom = PageView.screenHeight / 2 - height / 2;
		// draw the background
		g.setColor(255, 255, 255);
		g.fillRect(left, top, width, height);

		for (int i = firstVisible; i <= lastVisible; ++i) {
			if (i == cursor) {
				g.setColor(0xe2, 0xe2, 0xe2);
				g.fillRect(left, top, width, PageView.rowHeight);
			}
			g.setColor(0, 0, 0);
			g.drawString(ChatCanvas.truncateText(
					
				 	((Option)entries.elementAt(i)).value,
					width - 4 - PageView.rowHeight, g),
					left + 4 + 12, top,	20 | Graphics.TOP);
			// if i == selected index, draw a ball beside the text
			if (i == selectedIndex) {
				g.drawRGB(ChatCanvas.getEmoticonPixels(1), 0, 12,
						left + PageView.rowHeight / 2 - 6,
						top + (PageView.rowHeight - 12) / 2,
						12, 12, true);
			}

			top += PageView.rowHeight;
		}

		// draw box
		g.setColor(0, 0, 0);
		g.drawRect(left, bottom,
				width, height);
	}

	
	// move the cursor down, wrapping around to the first entry
	public final void moveDown() {
		// At the window end, the last entry wraps to the first page; otherwise cursor and window
		// move down one, e.g. with 10 entries and 4 lines, window 6..9 and cursor 9 wrap to cursor
		// 0 and window 0..3.
		if (cursor == lastVisible) {
			if (lastVisible == entries.size() - 1) {
				firstVisible = 0;
				cursor = 0;

				updateWindowEnd();
			} else {
				++cursor;

				++lastVisible;

				updateWindowStart();
			}
		} else {
			++cursor;
		}
	}
	
	// move the cursor up, wrapping around to the last entry
	public final void moveUp() {
		if (cursor == firstVisible) {
			if (firstVisible == 0) {
				// Wrapping up shows the last page, e.g. 10 entries and 4 lines give window 6..9
				// with cursor 9.
				lastVisible = cursor = entries.size() - 1;

				updateWindowStart();
			} else {
				--cursor;

				--firstVisible;

				updateWindowEnd();
			}
		} else {
			--cursor;
		}
	}
	
	public final void scrollToSelected() {
		cursor = selectedIndex;
		
		// A selected index on the first page is shown from the top; otherwise it becomes the last
		// visible row, e.g. 4 lines and index 7 give window 4..7.
		if (cursor < PageView.visibleLines) {
			firstVisible = 0;
			updateWindowEnd();
		} else {
			lastVisible = cursor; updateWindowStart();
		}
	}
	
	private void updateWindowStart() {
		if (lastVisible - (PageView.visibleLines - 1) <= 0) {
			firstVisible = 0;
		} else {
			firstVisible = lastVisible - (PageView.visibleLines - 1);
		}
	}
	
	private void updateWindowEnd() {
		if (firstVisible + (PageView.visibleLines - 1) >= entries.size() - 1) {
			lastVisible = entries.size() - 1;
		} else {
			lastVisible = firstVisible + (PageView.visibleLines - 1);
		}
	}
}

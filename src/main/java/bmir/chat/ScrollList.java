/*
 * Draws a titled popup box, centred in the messenger canvas's content area, that shows either a
 * selectable menu of icon/label rows with separators or word-wrapped read-only text. Callers fill
 * it with addItem, insertItem or replaceItem, or with setText. They move through it with
 * scrollDown and scrollUp, and the canvas calls paint. The scroll methods and paint share the
 * window state (selected, firstVisible, lastVisible, paintMode): scrolling shifts the window by
 * one row, and paint then recomputes one end of it from how many rows actually fit. start launches
 * a thread that repaints once a second, which animates the slider of kind 23.
 */
package bmir.chat;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.chat.com.projectgoth.Roshan.MessengerCanvas;

public final class ScrollList implements Runnable {
	// 0: paint down from the first visible row, 1: paint up from the last one
	private int paintMode;

	/**
	 * Holds Command2 rows for menu kinds and plain String lines from layoutText for kinds 20, 21,
	 * 22, 23, 37 and 40; paint and the getters cast according to kind, so the two must not be
	 * mixed.
	 */
	private Vector items;
	private int selected = 0;
	/**
	 * The window of rows on screen; paint rewrites firstVisible after a bottom-up pass, and for
	 * menus rewrites lastVisible after a top-down pass.
	 */
	private int firstVisible = 0;
	private int lastVisible = 0;
	/**
	 * 20, 21, 22, 37 and 40 are scrollable wrapped text, 23 is unscrollable text with a slider,
	 * and any other value is a selectable menu; 21 also gets a reddish header.
	 */
	public int kind;
	public String title;
	private int group;

	private int sliderPos = 1;
	private boolean sliderForward = true;

	private volatile Thread thread = null;

	private MessengerCanvas canvas;

	public int width;
	public int height;
	/**
	 * Static, so each constructor resets them for every instance from the measuring font.
	 */
	private static int headerHeight;
	private static int separatorHeight = 3;
	private static int itemHeight;
	private static int padding = 4;

	public ScrollList(MessengerCanvas cnv, int type, String title, int group) {
		this.canvas = cnv;
		this.kind = type;
		this.title = title;
		this.group = group;

		// Header and rows share one height, the font height plus 2, so a 13-pixel font gives
		// 15-pixel rows.
		headerHeight = itemHeight = MessengerCanvas.measureGraphics.getFont()
				.getHeight() + 2;

		// Dividing first snaps the size to whole eighths and sixteenths: width 176 gives 176/8*7 =
		// 154, and content height 300 gives 300/16*15 = 270.
		this.width = MessengerCanvas.screenWidth / 8 * 7;
		this.height = MessengerCanvas.contentHeight / 16 * 15;

		this.items = new Vector();
	}

	/**
	 * For menus, selected then equals firstVisible, so the next paint draws top-down and
	 * recomputes lastVisible.
	 */
	public final void reset() {
		synchronized (this) {
			this.firstVisible = 0;
			this.lastVisible = 0;
			setSelection(0);
		}
	}

	public final void addItem(int code, String text, byte kind, String url,
			int width) {
		synchronized (this.items) {
			this.items.addElement(new Command2(code, text, kind, url, width, null));
		}
	}

	/**
	 * Later rows shift down by one, but selected, firstVisible and lastVisible keep their values
	 * and may now point at different rows.
	 */
	public final void insertItem(int code, int index, String text, byte kind,
			String hint) {
		synchronized (this.items) {
			this.items.insertElementAt(new Command2(-1, text, (byte) 1, "", -1,
					hint), index);
		}
	}

	public final String getLabel(int i) {
		return ((Command2) this.items.elementAt(i)).text;
	}

	public final boolean isDisabled(int i) {
		if (((Command2) this.items.elementAt(i)).kind == 2)
			return true;
		else
			return false;
	}

	public final int getItemId(int i) {
		return ((Command2) this.items.elementAt(i)).width;
	}

	public final String getSubtext(int i) {
		return ((Command2) this.items.elementAt(i)).url;
	}

	public final void setSubtext(int i, String v) {
		((Command2) this.items.elementAt(i)).url = v;
	}

	public final int getSelectedIndex() {
		return this.selected;
	}

	public final String getHint(int i) {
		return ((Command2) this.items.elementAt(i)).hint;
	}

	public final int getGroup() {
		return this.group;
	}

	/**
	 * Also moves the window back to the first line; selected is left unchanged.
	 */
	public final void setText(String text) {
		synchronized (this.items) {
			this.items.removeAllElements();
			this.layoutText(text);
		}
	}

	/**
	 * Nudges the window one step when index leaves it: past lastVisible both ends move down, with
	 * lastVisible jumping to index; above firstVisible, firstVisible becomes index and lastVisible
	 * drops by one. Scroll methods call it while holding the items lock, so the lock order is
	 * items, then this.
	 */
	private void setSelection(int index) {
		synchronized (this) {
			if (index > lastVisible) {
				this.firstVisible++;
				this.lastVisible = index;
			} else if (index < this.firstVisible) {
				this.firstVisible = index;
				this.lastVisible--;
			}
			this.selected = index;
		}
	}

	public final void replaceItem(int index, int code, String text, byte kind,
			String url, int width, String hint) {
		synchronized (this.items) {
			this.items.setElementAt(new Command2(code, text, kind, url, width,
					null), index);
		}
	}

	private int getIconIndex(int i) {
		return ((Command2) this.items.elementAt(i)).code;
	}

	public final int getCount() {
		return this.items.size();
	}

	public final void scrollDown() {
		synchronized (this.items) {
			if (kind == 23) {
				return;
			} else {
				if (kind == 21 || kind == 20 || kind == 22 || kind == 37
						|| kind == 40) {
					// these kinds hold wrapped text lines: scroll the view only
					if (lastVisible <= items.size() - 1) {
						// Text scrolls only when the header plus all lines overflow the box: with
						// height 270 and 15-pixel rows, 270 - 15*(n+1) <= 0 needs at least 17
						// lines.
						if (height - itemHeight * (items.size() + 1) <= 0) {
							if (lastVisible != items.size() - 1) {
								lastVisible++;
								firstVisible++;
							}
							paintMode = 1;
						}
					}
				} else
				// scroll in most lists
				if (selected < items.size() - 1 && selected < lastVisible) {
					setSelection(selected + 1);
					if (getLabel(selected) == null) // skip separators
						setSelection(selected + 1);
					if (selected <= items.size() - 1
							&& selected > lastVisible) {
						lastVisible++;
					}
				} else if (selected < items.size() - 1
						&& selected == lastVisible) {
					// Selection on the bottom visible row: lastVisible grows and is selected while
					// firstVisible stays put; paint then sees selected == lastVisible and, if the
					// list overflows, draws bottom-up and recomputes firstVisible.
					setSelection(++this.lastVisible);
					if (getLabel(selected) == null) // skip separators
						setSelection(++this.lastVisible);
				} else {
					// Past the last row the selection wraps, for example from row 4 of 5 back to
					// row 0.
					this.firstVisible = 0;
					setSelection(0);
				}
			}
		}

		((Canvas) this.canvas).repaint();
	}

	public final void scrollUp() {
		synchronized (this.items) {
			if (kind != 23) {
				if (kind == 21 || kind == 20 || kind == 22 || kind == 37
						|| kind == 40) {
					// these kinds hold wrapped text lines: scroll the view only
					if (firstVisible >= 0) {
						// Uses the same overflow test as scrollDown; the view moves up one line
						// while firstVisible > 0 and returns to top-down drawing.
						if (height - itemHeight * (items.size() + 1) <= 0) {
							if (firstVisible > 0) {
								lastVisible--;
								firstVisible--;
							}
							paintMode = 0;
						}
					}
				} else
				// scroll in most lists
				if (selected > 0 && selected > firstVisible) {
					setSelection(selected - 1);
					if (getLabel(selected) == null) // skip separators
						setSelection(selected - 1);
					if (selected >= 0 && selected < firstVisible) {
						firstVisible--;
					}
				} else if (selected > 0 && selected == firstVisible) {
					// setSelection pulls firstVisible up to the new row; because selected then
					// equals firstVisible, the next paint draws top-down and rebuilds lastVisible.
					setSelection(selected - 1);
					lastVisible--;
					if (getLabel(selected) == null) { // skip separators
						setSelection(selected - 1);
						lastVisible--;
					}
				} else {
					setSelection(items.size() - 1);
					lastVisible = items.size() - 1;
				}
			}
		}
	}

	/**
	 * Greedy word wrap that appends lines without clearing items; a line grows while its pixel
	 * width in the measuring font stays within width - 4.
	 */
	public final void layoutText(String text) {
		synchronized (this.items) {
			int i;

			// Break String to words

			int wordcount = 0;
			int pos = 0;
			int oldpos = 0;
			String word = "";
			String line = "";

			// Counts words as spaces plus one, so "a b" gives 2 and a double space yields an empty
			// word; empty text gives 0 words and adds no lines.
			if (text.length() > 0) {
				do {
					wordcount++;
					pos = text.indexOf(" ", oldpos);
					oldpos = pos + 1;
				} while (pos >= 0);
			}

			pos = 0;
			for (i = 0; i < wordcount; i++) {
				if (i < wordcount - 1) {
					word = text.substring(pos, text.indexOf(" ", pos));
					pos = text.indexOf(" ", pos) + 1;
				} else
					word = text.substring(pos, text.length());

				if (line.length() > 0
						&& MessengerCanvas.measureGraphics.getFont()
								.stringWidth(line + " " + word) <= width - 4) {
					line = line.concat(" " + word);
				} else if (line.length() == 0
						&& MessengerCanvas.measureGraphics.getFont()
								.stringWidth(word) <= width - 4) {
					line = line.concat(word);
				} else {
					// When the line is full it is stored and a new one starts with this word; a
					// word wider than the limit is never split.
					items.addElement(line);
					line = word;
				}

				if (i + 1 == wordcount)
					items.addElement(line);
			}

			// Counts lines that fit below the header: with height 150 and 15-pixel rows, h starts
			// at 135 and reaches 0 after 9 lines, so lastVisible is 8, or the last line if there
			// are fewer.
			int h = height - itemHeight;

			this.firstVisible = 0;
			for (i = 0; h > 0 && i < items.size(); i++) {
				h -= itemHeight;
			}

			this.lastVisible = i - 1;
		}
	}

	/**
	 * Menus choose top-down or bottom-up drawing from where the selection sits, and a selection
	 * strictly inside the window keeps the previous mode. Text kinds keep the mode set by
	 * scrolling, and kind 23 always draws top-down.
	 */
	public final void paint(Graphics g) {
		synchronized (items) {
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));

			int x = (MessengerCanvas.screenWidth - width) / 2;
			int y = (MessengerCanvas.contentHeight - height) / 2
					+ MessengerCanvas.contentTop;
			if (kind != 21 && kind != 22 && kind != 20 && kind != 37
					&& kind != 40) {
				if (kind == 23) {
					paintMode = 0;
				} else if (selected == firstVisible) { // selection at the top
					paintMode = 0;
					paintClosed(g, x, y);
				} else if (selected == lastVisible) { // selection at the bottom:
														// paint upwards if the
														// list overflows
					int b = itemHeight;
					// Adds row heights from the end, starting with the header, to test whether the
					// whole list overflows; if it does, drawing goes upward so the selected last
					// row stays at the box bottom.
					int i = items.size() - 1;
					while (i >= 0 && b <= height) {
						b += getLabel(i) != null ? itemHeight : separatorHeight;
						i--;
					}

					if (b > height) {
						paintMode = 1;
					} else
						paintMode = 0;
				}
			}

			if (paintMode == 0) {
				paintClosed(g, x, y);
			} else {
				int i, b;
				int fontHeight;

				fontHeight = MessengerCanvas.getFontHeight(g);

				g.setColor(255, 255, 255);
				g.fillRect(x, y, width, height);

				// b is the bottom edge of the next row, starting just above the box bottom; rows
				// are drawn from lastVisible upward until they would reach the header.
				b = height - 2;
				i = lastVisible;

				g.setColor(0, 0, 0);

				if (kind != 21 && kind != 20 && kind != 22 && kind != 37
						&& kind != 40) {
					if (kind != 23) {
						while (b > itemHeight && i >= 0) {
							if (i == selected) {
								int xpos = x + (padding << 1) - 3;
								if (getIconIndex(i) != -1
										&& MessengerCanvas
												.loadEmoticon(getIconIndex(i)) != null)
									xpos += 12;

								g.setColor(242, 245, 251);
								g
										.fillRect(xpos + 1, y + b + 2 - itemHeight,
												g.getFont().stringWidth(
														getLabel(i)) + 3,
												itemHeight - 3);
								g.setColor(51, 85, 153);
								g.drawRect(xpos, y + b + 1 - itemHeight, g
										.getFont().stringWidth(getLabel(i)) + 4,
										itemHeight - 2);
							}

							g.setColor(0, 0, 0);
							if (getIconIndex(i) != -1
									&& MessengerCanvas.loadEmoticon(getIconIndex(i)) != null) {
								b -= itemHeight;
								g.drawRGB(MessengerCanvas.loadEmoticon(
										getIconIndex(i)), 0, 12, x + padding, y
										+ b + (itemHeight - 12) / 2, 12, 12, true);
								g.drawString(getLabel(i), x + (padding << 1) + 12,
										y + b + itemHeight / 2 - fontHeight / 2,
										Graphics.TOP | Graphics.LEFT);
								if (getSubtext(i) != null
										&& getSubtext(i).length() > 0)
									g.drawString(getSubtext(i), x + width - 8, y
											+ b + itemHeight / 2 - fontHeight / 2,
											Graphics.TOP | Graphics.RIGHT);
							} else if (getLabel(i) == null) {
								g.setColor(160, 160, 160);
								b -= separatorHeight;
								g.drawLine(x + 4, y + b + 1, x + width - 4, y + b
										+ 1);
							} else {
								b -= itemHeight;

								if (isDisabled(i))
									g.setColor(192, 192, 192);
								g.drawString(getLabel(i), x + (padding << 1), y + b
										+ itemHeight / 2 - fontHeight / 2,
										Graphics.TOP | Graphics.LEFT);
								if (getSubtext(i) != null
										&& getSubtext(i).length() > 0)
									g.drawString(getSubtext(i), x + width - 8, y + b
											+ itemHeight / 2 - fontHeight / 2,
											Graphics.TOP | Graphics.RIGHT);
							}

							i--;
						}
					}
				} else {
					while (b > itemHeight && i >= 0) {
						g
								.drawString(
										(String) items.elementAt(i),
										x + width / 2,
										y + (b -= itemHeight) + itemHeight
												/ 2 - fontHeight / 2,
										Graphics.TOP | Graphics.HCENTER);
						i--;
					}
				}

				// The rows that fitted now fix the top of the window for later scrolls.
				firstVisible = i + 1;

				if (kind == 21)
					g.setColor(255, 128, 128);
				else
					g.setColor(170, 204, 238);
				g.fillRect(x + 2, y + 2, width - 3, itemHeight - 2);

				g.setColor(0, 0, 0);
				g.drawString(title, x + width / 2, y + itemHeight / 2
						- fontHeight / 2, Graphics.TOP | Graphics.HCENTER);

				if (kind != 23) {
					if (firstVisible >= 0)
						MessengerCanvas.drawArrowUp(g, x + width - 8, y
								+ itemHeight + 3);
					if (lastVisible < items.size() - 1)
						MessengerCanvas.drawArrowDown(g, x + width - 8, y
								+ height - 7);
				}

				g.setColor(0, 0, 0);
				g.drawRect(x, y, width - 1, height - 1);
				g.drawRect(x, y, width, itemHeight);
			}
		}
	}

	/**
	 * Draws top-down from firstVisible, starting under the header, for as long as a row's top edge
	 * is inside the box; for menus, lastVisible becomes the last row drawn, which may extend past
	 * the box bottom.
	 */
	private void paintClosed(Graphics g, int x, int y) {
		int fontHeight, b = headerHeight;

		fontHeight = MessengerCanvas.getFontHeight(g);

		g.setColor(255, 255, 255);
		g.fillRect(x, y, width, height);

		if (kind == 21)
			g.setColor(255, 128, 128);
		else
			g.setColor(170, 204, 238);
		g.fillRect(x + 2, y + 2, width - 3, headerHeight - 2);

		g.setColor(0, 0, 0);
		g.drawString(title, x + width / 2, y + headerHeight / 2 - fontHeight
				/ 2, Graphics.TOP | Graphics.HCENTER);

		int i = firstVisible;
		if (kind != 21 && kind != 20 && kind != 22 && kind != 23
				&& kind != 37 && kind != 40) {
			while (b < height && i <= items.size() - 1) {
				if (i == selected) {
					int xpos = x + (padding << 1) - 3;
					if (getIconIndex(i) != -1
							&& MessengerCanvas.loadEmoticon(getIconIndex(i)) != null)
						xpos += 12;

					g.setColor(242, 245, 251);
					g.fillRect(xpos + 1, y + b + 2,
							g.getFont().stringWidth(getLabel(i)) + 3,
							itemHeight - 3);
					g.setColor(51, 85, 153);
					g.drawRect(xpos, y + b + 1,
							g.getFont().stringWidth(getLabel(i)) + 4,
							itemHeight - 2);
				}

				g.setColor(0, 0, 0);
				if ((MessengerCanvas.loadEmoticon(getIconIndex(i))) != null) {
					g.drawRGB(MessengerCanvas.loadEmoticon(getIconIndex(i)), 0,
							12, x + padding, y + b + (itemHeight - 12) / 2, 12,
							12, true);
					if (isDisabled(i))
						g.setColor(192, 192, 192);
					g.drawString(getLabel(i), x + (padding << 1) + 12, y + b
							+ itemHeight / 2 - fontHeight / 2, Graphics.TOP
							| Graphics.LEFT);
					if (getSubtext(i) != null && getSubtext(i).length() > 0)
						g.drawString(getSubtext(i), x + width - 8, y + b
								+ itemHeight / 2 - fontHeight / 2,
								Graphics.TOP | Graphics.RIGHT);
					b += itemHeight;
				} else if (getLabel(i) == null) {
					g.setColor(160, 160, 160);
					g.drawLine(x + 4, y + b + 1, x + width - 4, y + b + 1);
					b += separatorHeight;
				} else {
					if (isDisabled(i))
						g.setColor(192, 192, 192);
					g.drawString(getLabel(i), x + (padding << 1), y + b
							+ itemHeight / 2 - fontHeight / 2, Graphics.TOP
							| Graphics.LEFT);
					if (getSubtext(i) != null && getSubtext(i).length() > 0)
						g.drawString(getSubtext(i), x + width - 8, y + b
								+ itemHeight / 2 - fontHeight / 2,
								Graphics.TOP | Graphics.RIGHT);
					b += itemHeight;
				}

				i++;
			}
			lastVisible = i - 1;
		} else {
			while (b < height && i <= items.size() - 1) {
				g.drawString((String) items.elementAt(i), x + width / 2, y + b
						+ itemHeight / 2 - fontHeight / 2, Graphics.TOP
						| Graphics.HCENTER);
				b += itemHeight;
				i++;
			}

			if (kind == 23) {
				// Cells sit 16 px apart, centred and 20 px above the bottom: width 154 gives (154
				// - 10) / 16 = 9 cells starting at x + (154 - 144) / 2 = x + 5.
				int count = (width - 10) / 16;
				int xpos = x + (width - (count << 4)) / 2;
				int ypos = y + height - 20;

				for (i = 0; i < count; i++) {
					// Going forward the first sliderPos cells use image 6; going backward they use
					// image 7 and the rest use 6, so the bar fills and then empties from the left.
					if (sliderForward && i < sliderPos || !sliderForward
							&& i >= sliderPos) {
						g.drawRGB(MessengerCanvas.loadEmoticon(6), 0, 12, xpos
								+ 16 * i, ypos, 12, 12, true);
					} else {
						g.drawRGB(MessengerCanvas.loadEmoticon(7), 0, 12, xpos
								+ 16 * i, ypos, 12, 12, true);
					}
				}

				// Advances one cell per paint and flips direction after count steps, restarting at
				// 1.
				sliderPos++;
				if (sliderPos > count) {
					sliderForward = !sliderForward;
					sliderPos = 1;
				}
			}
		}

		if (kind != 23) {
			if (firstVisible > 0)
				MessengerCanvas.drawArrowUp(g, x + width - 8, y + itemHeight
						+ 3);
			if (b > height && lastVisible <= items.size() - 1
					&& lastVisible != firstVisible)
				MessengerCanvas.drawArrowDown(g, x + width - 11, y + height - 7);
		}

		g.setColor(0, 0, 0);
		g.drawRect(x, y, width - 1, height - 1);
		g.drawRect(x, y, width, itemHeight);
	}

	/**
	 * Replacing the thread field makes any earlier thread's loop end, so repeated calls leave one
	 * repainting thread after the older one's sleep.
	 */
	public final synchronized void start() {
		thread = new Thread(this);
		thread.start();
	}

	public final synchronized void stop() {
		thread = null;
	}

	public final void run() {
		Thread thisThread = Thread.currentThread();
		try {
			// Stops once stop or a newer start changes thread, checked only between one-second
			// sleeps; any exception, including an interrupt, ends the loop silently.
			while (thisThread == thread) {
				((Canvas) canvas).repaint();
				Thread.sleep(1000);
			}
		} catch (Exception ex) {
		}
	}
}

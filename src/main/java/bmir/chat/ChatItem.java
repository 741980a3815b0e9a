/*
 * Keeps one chat window's text as word-wrapped lines, at most 50 after each add, and paints a
 * scrollable range of them with colours and emoticon images. addMessage wraps each message into
 * lines marked up with colour runs and emoticon codes, then either follows the newest line or, if
 * the view was scrolled back, keeps showing the same text. paint reads that markup back, drawing
 * from firstVisible downward or from lastVisible upward depending on scrollDirection. scrollUp and
 * scrollDown move the firstVisible/lastVisible range and switch that anchor. All of them share
 * these fields under the instance lock.
 */
package bmir.chat;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.chat.com.projectgoth.Roshan.MessengerCanvas;
import bmir.chat.com.projectgoth.Roshan.UiUtils;

public final class ChatItem {

	private static int padding = 2;
	/**
	 * Fixed once when the class loads, from MessengerCanvas's values at that moment, and shared by
	 * every instance.
	 */
	private static int contentHeight = MessengerCanvas.contentHeight - 2 * padding;
	private static int contentWidth = MessengerCanvas.screenWidth - 2 * padding;

	private Vector lines;
	private int lineHeight;

	/**
	 * Inclusive indices into lines of the first and last line in the painted range.
	 */
	private int firstVisible = 0;
	private int lastVisible = 0;

	private boolean paused = false;
	private int type = 0;
	private String text = null;
	private int state = 0;
	private Resource source = null;
	private static int idleCount = 0;

	/**
	 * A scrollDirection of 0 makes paint put firstVisible on the top row and draw downward;
	 * SCROLL_UP puts lastVisible on the bottom row and draws upward.
	 */
	private static int SCROLL_UP = 1;
	private int scrollDirection = 0;

	/**
	 * Wrap width for addMessage, measured in smallFont, the font paint draws with, so wrapped
	 * lines fit when drawn.
	 */
	private static final int lineWidth = contentWidth - 13;
	private static final int spaceWidth = MessengerCanvas.smallFont.stringWidth(" ");
	private MessengerCanvas resources;
	/**
	 * Static, so each constructor overwrites it for all instances; it is contentHeight /
	 * lineHeight rounded down, e.g. 125 / 12 = 10.
	 */
	private static int visibleLineCount;

	public ChatItem(Resource tp, int t, String m, int s, MessengerCanvas md) {
		source = tp;
		type = t;
		resources = md;
		text = m;
		state = s;
		lines = new Vector();
		lineHeight = MessengerCanvas.lineHeight;
		visibleLineCount = contentHeight / lineHeight;
	}

	// Stored lines mark colour runs with (char)164 and emoticon codes with (char)177.
	public final void paint(Graphics g) {
		int lineY;
		int val;
		int endx;

		// Holding the instance lock for the whole draw keeps addMessage and scrolling from
		// changing lines or the range part way through.
		synchronized (this) {
			if (lines.size() <= 0) {
				return;
			} else {
				g.setFont(MessengerCanvas.smallFont);
				val = (scrollDirection == 0) ? firstVisible : lastVisible;
				lineY = (scrollDirection == 0) ? MessengerCanvas.contentTop + padding : MessengerCanvas.contentTop + padding + contentHeight - lineHeight;
				boolean colorSet = false;
				// Palette entry 6 is the default text colour; color tracks the active colour so
				// the emoticon placeholder can restore it.
				g.setColor(UiUtils.getPaletteColor(6));
				int color = g.getColor();
								
				// Walks val from the anchor line toward the other end of the range, stopping after
				// lastVisible when drawing down or after firstVisible when drawing up.
				for (;;) {
					if (scrollDirection == 0) {
						if (val <= lastVisible) {
							// ok to continue
						} else {
							break;
						}
					} else {
						if (val >= firstVisible) {
							// ok to continue

						} else {
							break;
						}
					}					
					final String str = lines.elementAt(val).toString();
										
					endx = padding + 3;  					

					int start = 0;
					int nextItem;
					int nextItemBegin = str.indexOf(""+(char)164, start);
					int nextItemEnd = str.indexOf(""+(char)177, start);

					while (start < str.length()) {
						// nextItem picks whichever marker comes first: 0 for a colour marker, 1
						// for an emoticon marker, 2 for neither, meaning the rest is plain text.
						// The two indices never tie because they search for different characters.
						// Example: with a colour marker at index 2 and no emoticon marker,
						// nextItem is 0 and the text before index 2 is drawn first.
						if (nextItemBegin < 0) {
							nextItem = (nextItemEnd < 0) ? 2 : 1;
						} else {
							nextItem = (nextItemEnd < 0) ? 0 : ((nextItemBegin > nextItemEnd) ? 1 : ((nextItemEnd > nextItemBegin) ? 0 : 2));
						}
						int bound = (nextItem == 0) ? nextItemBegin :  ((nextItem == 1) ? nextItemEnd : str.length());
						final String item = str.substring(start, bound);
						

						g.drawString(item, endx, lineY, Graphics.TOP | Graphics.LEFT);
						endx += MessengerCanvas.smallFont.stringWidth(item);
						
						start = bound;

						// A colour marker toggles the colour. With a run open, it closes the run
						// and restores palette 6. Otherwise the decimal up to the next (char)164
						// becomes the RGB colour, so opening a run uses two markers and closing it
						// uses one. colorSet carries into the next line, so each stored line must
						// close any run it opens.
						if (nextItem == 0) {
							if (colorSet) {
								color = UiUtils.getPaletteColor(6);
								g.setColor(color);
								colorSet = false;
							} else {
								bound = str.indexOf(""+(char)164, nextItemBegin+1);
								color = Integer.parseInt(str.substring(nextItemBegin+1, bound));
								g.setColor(color);
								colorSet = true;
							}
							start = bound + 1;
						} else if (nextItem == 1) {
							// The code is the text up to the closing (char)177, and drawing
							// resumes after that marker.
							nextItemEnd = str.indexOf(""+(char)177, bound+1);
							final String msg = str.substring(bound+1, nextItemEnd);

							// A known code is drawn as an itemHeight-square ARGB image with alpha.
							// An unknown one gets a dotted grey box, the colour and solid stroke
							// are restored, and the code is passed to sendChatText on every paint
							// for as long as findEntry returns null.
							if (MessengerCanvas.emoticonsOn == 1) {
								final ItemData ild;
								if ((ild = EmoticonPicker.findEntry(msg)) != null) {
									g.drawRGB(ild.values, 0, MessengerCanvas.itemHeight, endx, lineY, MessengerCanvas.itemHeight, MessengerCanvas.itemHeight, true);
								} else {
									g.setColor(200,200,200);
									g.setStrokeStyle(Graphics.DOTTED);
									g.drawRect(endx, lineY, MessengerCanvas.itemHeight, MessengerCanvas.itemHeight);
									g.setColor(color);
									g.setStrokeStyle(Graphics.SOLID);
									resources.sendChatText(msg);
								}
								// itemHeight + 1 is the same width addMessage reserves for an
								// emoticon when wrapping.
								endx += MessengerCanvas.itemHeight + 1;

							} else {
								g.drawString(msg, endx, lineY, Graphics.TOP | Graphics.LEFT);
								endx += MessengerCanvas.smallFont.stringWidth(msg);
							}
							start = nextItemEnd + 1;					
						}

						// Both markers are searched again from the new start; reaching the end of
						// the string finishes this line.
						if (start < str.length()) {
							nextItemEnd = str.indexOf(""+(char)177, start);
							nextItemBegin = str.indexOf(""+(char)164, start);
						} else {
							break;
						}
					}

					if (scrollDirection == 0) {
						lineY += lineHeight;
						val++;
					} else {
						lineY -= lineHeight;
						val--;
					}
				}

				// The up arrow shows when lines exist above firstVisible, or when drawing upward
				// left lineY above the top edge, meaning the drawn rows overflow the top of the
				// area.
				if (firstVisible > 0 || (firstVisible == 0 && scrollDirection != 0 && lineY < MessengerCanvas.contentTop + padding)) {
					MessengerCanvas.drawArrowUp(g, padding + contentWidth - 6, MessengerCanvas.contentTop + padding + 4);
				}

				// The down arrow shows when lines exist below lastVisible, or when drawing
				// downward left lineY past the bottom edge.
				if (lastVisible < lines.size() - 1 || (lastVisible == lines.size() - 1 && scrollDirection != SCROLL_UP && lineY > MessengerCanvas.contentTop + contentHeight + padding)) {
					MessengerCanvas.drawArrowDown(g, padding + contentWidth - 6, MessengerCanvas.contentTop + padding + contentHeight - 4);
				}
			}
		}
	}

	/**
	 * Each source accessor returns null, or -1 for ints, without a source. getSourceId reads kind,
	 * getSourceKind reads index, getSourceChannel reads hint, getSourceTopic reads author,
	 * getSourceNick reads url, getSourceGroup reads text, and getSourceHost reads extra.
	 */
	public final String getSourceName() {
		return (source != null) ? source.title : null;
	}

	public final int getSourceId() {
		return (source != null) ? source.kind : -1;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int ns) {
		state = ns;
	}

	public final int getSourceKind() {
		return (source != null) ? source.index : -1;
	}

	public final String getSourceChannel() {
		return (source != null) ? source.hint : null;
	}

	public final String getSourceTopic() {
		return (source != null) ? source.author : null;
	}

	public final String getSourceNick() {
		return (source != null) ? source.url : null;
	}

	public final String getSourceGroup() {
		return (source != null) ? source.text : null;
	}
	
	public final String getSourceHost() {
		return (source != null) ? source.extra : null;
	}

	public final int getType() {
		return type;
	}

	public final void setType(int t) {
		type = t;
	}

	public final void setSource(Resource tp) {
		source = tp;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String s) {
		text = s;
	}

	/**
	 * paused is guarded by the instance lock, the same lock paint, scrolling and addMessage hold.
	 */
	public final synchronized boolean isPaused() {
		return paused;
	}

	public final synchronized void setPaused(boolean p) {
		paused = p;
	}

	/**
	 * Type 1 gives hint, 4 gives url, 5 gives author, 6 gives text and 8 gives extra; any other
	 * type, or no source, gives null.
	 */
	public final String getDisplayText() {
		switch (type) {
			case 1:
				return getSourceChannel();

			case 4:
				return getSourceNick();

			case 5:
				return getSourceTopic();

			case 6:
				return getSourceGroup();

			case 8:
				return getSourceHost();
		}
		return null;
	}

	/**
	 * Returns how many leading characters of str fit within len pixels in g's font, or -1 for
	 * null. When str is too wide, len / w is 0, so the search starts at 0 and grows until the
	 * width exceeds len. Example: six 6-pixel characters with len 20 give widths 6, 12, 18, 24, so
	 * it returns 3.
	 */
	private synchronized int fitLength(String str, int len, Graphics g) {
		if (str == null) {
			return -1;
		}

		int w = g.getFont().stringWidth(str);
		if (w <= len) {
			return str.length();
		} else {
			int count = (len / w) * str.length();
			w = g.getFont().stringWidth(str.substring(0, count));
			if (w <= len) {
				do {
					w = g.getFont().stringWidth(str.substring(0, ++count));
				} while (w <= len);
				count = (count == 0) ? 0 : count - 1;
				return count;
			} else {
				do {
					w = g.getFont().stringWidth(str.substring(0, --count));
				} while (w <= len);
				count = count + 1;
				return count;
			}
		}
	}

	/**
	 * Wraps one message into marked-up lines. bg, when given and p is not 6, becomes a prefix
	 * coloured fg, or palette entry normal when fg is -1. bgFg colours the body, except that p 6
	 * drops the prefix and defaults the colour to palette 5. mods lists space-separated emoticon
	 * codes.
	 */
	public final synchronized void addMessage(int normal, String bg, String message, String mods, short p, int fg, int bgFg) {
		synchronized (lines) {
			// With emoticons off, no codes are marked, so they stay plain text.
			if (MessengerCanvas.emoticonsOn == 0) {
				mods = null;
			}

			message = message.trim();
			final int limit = lines.size();
			int w = 0;
			int a = 0;
			int pre = 0;
			final Vector items = new Vector();
			int color = bgFg;

			// Marker characters in the incoming text become spaces, so only markers inserted here
			// reach paint.
			final String translated = message.replace((char)164, ' ');
			String str = translated.replace((char)177, ' ');
			if (p == 6) {
				color = (bgFg != -1) ? bgFg : UiUtils.getPaletteColor(5);
			} else if (bg != null) {
				// The prefix is cut to half the wrap width and wrapped in a colour run. pre counts
				// the characters added before the body, so matching and wrapping start there, and
				// w starts at the prefix's width. Example: a prefix of "ab: " with fg 255 adds 1 +
				// 3 + 1 + 4 + 1 = 10 characters.
				final String prefix = UiUtils.truncateWithEllipsis(bg, lineWidth / 2, MessengerCanvas.measureGraphics) + ": ";
				a = str.length(); // record unmarked length
				str = (char)164 + ((fg != -1) ? ""+fg : ""+UiUtils.getPaletteColor(normal)) + ((char)164) + prefix + (char)164 + str;
				pre = str.length() - a;
				w = MessengerCanvas.smallFont.stringWidth(prefix);
			}

			// mods is split on spaces; empty pieces from repeated spaces are skipped by the length
			// check below.
			if (mods != null && mods.length() > 0) {
				mods = mods.trim();
				int start = 0;

				for (int i; (i = mods.indexOf(" ", start)) > 0; start = i + 1) {
					items.addElement(mods.substring(start, i));
				}
				items.addElement(mods.substring(start, mods.length()));

				// At each position the first matching code in mods order wins and is wrapped in
				// (char)177 markers, so an earlier ":" shadows a later ":)". Advancing i past the
				// code keeps it from being matched again.
				for (int i = pre; i < str.length(); i++) {
					for (int j = 0; j < items.size(); j++) {
						final String item = items.elementAt(j).toString();
						if (item.length() > 0 && str.startsWith(item, i)) {
							str = str.substring(0, i) + (char)177 + item + (char)177 + str.substring(i+item.length(), str.length());
							i += item.length();
							break;
						}
					}
				}
			}

			// bound is where the pending line starts, x is the scan position, w is the pixels used
			// so far, and a is where the body's colour run begins in the pending line.
			a = pre;
			int bound = 0;
			int x = pre;
			int before = str.indexOf(" ", x);
			int after = str.indexOf(""+(char)177, x);

			// Same three-way choice as paint, with a space instead of a colour marker: bound2 is
			// the end of the current word.
			int nextItem = 0;
			while (x < str.length()) {
				if (before < 0) {
					nextItem = (after < 0) ? 2 : 1;
				} else {
					nextItem = (after < 0) ? 0 : ((before > after) ? 1 : ((after > before) ? 0 : 2));
				}
				int bound2 =  ((nextItem == 0) ? before : (nextItem == 1) ? after : str.length());

				if (x < bound2) {
					String cut = str.substring(x, bound2);
					int wide = MessengerCanvas.smallFont.stringWidth(cut);
					if (w + wide <= lineWidth) {
						x = bound2;
						w += wide;
					} else {
						// The word does not fit the remaining width but fits a line by itself, so
						// the pending line is emitted, trailing space included, and the word
						// starts the next line.
						if (wide <= lineWidth) {
							if (color != -1) {
								if (a == 0) {
									lines.addElement((char)164 + "" + color + ((char)164) + str.substring(bound, x) + ((char)164));
								} else {
									lines.addElement(str.substring(bound, a) + (char)164 + color + ((char)164) + str.substring(a, x) + ((char)164));
								}
								a = x;
							} else {
								lines.addElement(str.substring(bound, x));
							}
							bound = x;
							x = bound2;
							w = wide;
						} else {
							// The word is wider than a whole line, so it is cut with fitLength:
							// first to the width left, then to full lines, until the remainder
							// fits. Example: lineWidth 100, w 40 and a 250-pixel word give chunks
							// of about 60 and 100 pixels, then a remainder of about 90 that starts
							// the next line.
							do {
								int m = x + fitLength(str.substring(x, bound2), lineWidth - w, MessengerCanvas.measureGraphics);
								if (color != -1) {
									if (a == 0) {
										lines.addElement((char)164 + "" + color + ((char)164) + str.substring(bound, m) + ((char)164));
									} else {
										lines.addElement(str.substring(bound, a) + (char)164 + color + ((char)164) + str.substring(a, m) + ((char)164));
									}
									a = m;
								} else {
									lines.addElement(str.substring(bound, m));
								}
								bound = m;
								x = bound;
								w = 0;
							} while (MessengerCanvas.smallFont.stringWidth(str.substring(x, bound2)) > lineWidth);
							w = MessengerCanvas.smallFont.stringWidth(str.substring(x, bound2));
							bound = x;
							x = bound2;
						}
					}
				}

				// Only the icon width is counted, matching paint with emoticons on; with emoticons
				// off, mods was cleared, so no markers reach here. If the icon does not fit, the
				// line breaks before it.
				if (nextItem == 1) {
					if (w + MessengerCanvas.itemHeight + 1 < lineWidth) {
						w += MessengerCanvas.itemHeight + 1;
					} else {
						if (color != -1) {
							if (a == 0) {
								lines.addElement((char)164 + "" + color + ((char)164) + str.substring(bound, x) + ((char)164));
							} else {
								lines.addElement(str.substring(bound, a) + (char)164 + color + ((char)164) + str.substring(a, x) + ((char)164));
							}
							a = x;
						} else {
							lines.addElement(str.substring(bound, x));
						}
						w = MessengerCanvas.itemHeight + 1;
						bound = x;
					}
					x = str.indexOf(""+(char)177, bound2+1) + 1;
				} else if (nextItem == 0) {
					w += spaceWidth;
					x++;
				}

				// The remainder becomes the final line, inside the colour run when one is set.
				if (nextItem == 2 || x >= str.length()) {
					if (color != -1) {
						if (a == 0) {
							lines.addElement((char)164 + "" + color + ((char)164) + str.substring(bound, str.length()) + ((char)164));
						} else {
							lines.addElement(str.substring(bound, a) + (char)164 + color + ((char)164) + str.substring(a, str.length()) + ((char)164));
						}
						bound2 = str.length();
					} else {
						lines.addElement(str.substring(bound, str.length()));
					}
					break;
				}

				before = str.indexOf(" ", x);
				after = str.indexOf(""+(char)177, x);
			}

			// If the view was not on the last line before this message, the text in view is kept.
			// The oldest lines are dropped down to 50 and the range is shifted by the number
			// dropped, or reset to the top if it would go negative. Example: a 50-line view of
			// 20..30 plus 3 new lines drops 3 and becomes 17..27.
			if (lastVisible != limit - 1 && limit != 0) {
				if (lines.size() > 50) {
					int diff = lines.size() - 50;
					do {
						lines.removeElementAt(0);
					} while (lines.size() > 50);

					if (firstVisible - diff < 0) {
						firstVisible = 0;
						lastVisible = visibleLineCount;
						scrollDirection = 0;
					} else {
						lastVisible -= diff;
						firstVisible -= diff;
					}
				}
				return;
			} else {
				while (lines.size() > 50) {
					lines.removeElementAt(0);
				}
			}

			lastVisible = lines.size() - 1;
			firstVisible = lastVisible - visibleLineCount;
			if (firstVisible < 0) {
				firstVisible = 0;
				scrollDirection = 0;
				return;
			}

			scrollDirection = SCROLL_UP;
			return;
		}
	}

	/**
	 * The range moves up only when already drawing downward and not at the top. Every call
	 * switches to downward drawing, so from upward mode the first press only re-anchors the view
	 * on firstVisible. Returns false only when there are no lines.
	 */
	public final boolean scrollUp() {
		synchronized (this) {
			if (lines.size() > 0) {
				if (firstVisible > 0 && scrollDirection == 0) {
					firstVisible--;
					lastVisible--;
				}
				scrollDirection = 0;
				return true;
			} else {
				return false;
			}
		}
	}

	public final boolean scrollDown() {
		synchronized (this) {
			if (lines.size() > 0) {
				int h = 0;
				if (lastVisible < lines.size() - 1 && scrollDirection == SCROLL_UP) {
					firstVisible++;
					lastVisible++;
				}

				int count = firstVisible;
				do {
					h += lineHeight;
					count++;
				} while (count <= lastVisible);

				if (h >= contentHeight) {
					scrollDirection = SCROLL_UP;
				}
				return true;
			} else {
				return false;
			}
		}
	}
}

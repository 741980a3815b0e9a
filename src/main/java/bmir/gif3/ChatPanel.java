/*
 * Keeps a scrolling list of pre-wrapped chat lines, at most 50, and paints the part that fits the
 * panel. addMessage turns each message into marked-up text, wraps it to textWidth and appends the
 * pieces to lines. In the markup, ¤number¤ opens a color, a lone ¤ closes it, and ±name± marks an
 * icon. It then trims old lines and moves the firstVisible/lastVisible window. paint reads the
 * same markers to switch colors and draw icons or placeholders. scrollUp and scrollDown move that
 * window, and both they and paint lock the panel, as addMessage does.
 */
package bmir.gif3;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.gif3.com.projectgoth.Roshan.AppState;
import bmir.gif3.com.projectgoth.Roshan.UiHelper;

public final class ChatPanel  {
	private static int PADDING = 2;
	/**
	 * Computed once when the class loads, from whatever AppState holds at that moment.
	 */
	private static int visibleHeight = AppState.contentHeight - 2*PADDING;
	private static int innerWidth = AppState.screenWidth-2*PADDING;

	private Vector lines;
	private int lineHeight;
	
	/**
	 * Inclusive indices into lines of the rows being painted; addMessage and the scroll methods
	 * keep them in step.
	 */
	private int firstVisible = 0;
	private int lastVisible = 0;
	private boolean locked = false;
	private int  kind;
	private String title = null;	
	private int state = 0;
	private Buddy message  = null;
	
	private static int drawIndex = 0;
	/**
	 * UP paints top-down starting at firstVisible; DOWN paints bottom-up from lastVisible,
	 * anchored to the bottom row of the panel.
	 */
	private static int DIRECTION_UP = 0;
	private static int DIRECTION_DOWN = 1;
	private int direction = DIRECTION_UP;
	/**
	 * Wrap width used by addMessage; paint starts each line PADDING+3 pixels in and draws the
	 * scroll arrows near the right edge.
	 */
	private final static int textWidth = innerWidth -13;
	private final static int spaceWidth = AppState.font.stringWidth(" ");		

	private AppState imageLoader;
	/**
	 * Static, so every new panel recomputes it and all panels share the last value.
	 */
	private static int maxVisibleLines;
		
	public ChatPanel(Buddy message, int kind, String title, int state, AppState imageLoader) {
		this.message = message;;
		this.kind = kind;
		this.imageLoader = imageLoader;
		this.title = title;	
		this.state = state;
		this.lines = new Vector();
		lineHeight = AppState.lineHeight;
		// Number of whole rows that fit; for example, a height of 200 with 20-pixel rows gives 10.
		maxVisibleLines = visibleHeight/lineHeight;
		
	}

	public final void paint(Graphics g) {
		synchronized (this) {
            if (lines.size() <= 0) {
                return;
            }
			g.setFont(AppState.font);
			// Top-down painting starts at the title bar, and bottom-up painting starts on the last
			// row of the panel.
			int i = direction == DIRECTION_UP ? firstVisible : lastVisible;
			int h = direction == DIRECTION_UP ? AppState.titleBarHeight + PADDING :
				AppState.titleBarHeight + PADDING + visibleHeight - lineHeight;
			// Declared outside the per-line loop, so an opened color stays open into the next
			// line; lines built by addMessage always end with a closing ¤.
			boolean isCustomColor = false;
			int defaultColor = UiHelper.getColorByIndex(6);
            g.setColor(defaultColor);
            // the current color carries over from one line to the next
            int currentColor = g.getColor();
			// Walks rows in the current direction until it passes the other end of the window.
			while  ((direction == DIRECTION_UP && i <=lastVisible) ||
					(direction == DIRECTION_DOWN && i >= firstVisible)) {
				String line = lines.elementAt(i).toString();
				int from = 0;
				int offset = PADDING+3;

                int colorEnd = -1;
				int imageEnd = -1;

				// color escape, image escape
				int colorEscape = line.indexOf("¤", from);
				int imageEscape = line.indexOf("±", from);

				// iterate
				while (from < line.length()) {
					// (near)est look ahead character
					int nextEscape;
                    // 0 means a color marker comes next, 1 an icon marker, and 2 means neither
                    // remains, so the rest of the line is plain text.
                    if (colorEscape < 0) {
                        if (imageEscape >= 0) {
                             nextEscape = 1;
                        } else {
                            nextEscape = 2;
                        }
                    } else {
                        if (imageEscape < 0) {
                              nextEscape = 0;
                        } else {
                            if (colorEscape > imageEscape) {
                                  nextEscape = 1;
                            } else if (imageEscape > colorEscape) {
                                  nextEscape = 0;
                            } else {
                                 nextEscape = 2;
                            }
                        }
                    }

					// end of string slice
                    if (nextEscape == 0) {
                         imageEnd = colorEscape;
                    } else if (nextEscape == 1) {
                         imageEnd = imageEscape;
                    } else {
                         imageEnd = line.length();
                    }
					// Draws the plain text that precedes the next marker, then advances x by its
					// width.
					String chunk = line.substring(from, imageEnd);
					g.drawString(chunk, offset, h, Graphics.LEFT | Graphics.TOP);
					offset += AppState.font.stringWidth(chunk);

					from = imageEnd;
					// Color markers toggle: when no color is open, ¤digits¤ is parsed and applied;
					// when one is open, a single ¤ restores the default. For example, ¤255¤Al: ¤hi
					// draws Al: in color 255 and hi in the default.
					if (nextEscape == 0) {
						if (isCustomColor) {
							isCustomColor = false;
							colorEnd = colorEscape;
							currentColor = UiHelper.getColorByIndex(6);
							g.setColor(currentColor);
						} else {
							isCustomColor = true;
							// The digits between the two ¤ are parsed with parseInt; addMessage
							// replaces ¤ in user text, so only its own markers reach here.
							colorEnd = line.indexOf("¤", colorEscape + 1);
							String colorText = line.substring(colorEscape +1 , colorEnd);
							currentColor = Integer.parseInt(colorText);
							g.setColor(currentColor);
						}

						colorEscape = colorEnd;
						from = colorEscape+1;
					} else if (nextEscape == 1) {
						// The icon name is the text between this ± and the next one.
						int imageEnd1 = line.indexOf("±", imageEscape+1);
						String imageName = line.substring(imageEscape +1 , imageEnd1);
                        // In icon mode a known icon is drawn as RGB pixels with alpha; an unknown
                        // one gets a grey outline and its name is passed to setStatusText.
                        if (AppState.imageMode == 1) {
                            IconEntry entry = IconPicker.getEntry(imageName);
                            if (entry != null) {
                                g.drawRGB(entry.offsets, 0, AppState.iconSize, offset, h, AppState.iconSize, AppState.iconSize, true);
                            } else {
                                // placeholder box for an icon that is not available yet
                                g.setColor(200, 200, 200);
                                g.setStrokeStyle(1);
                                g.drawRect(offset, h, AppState.iconSize, AppState.iconSize);
                                g.setColor(currentColor);
                                g.setStrokeStyle(Graphics.SOLID);

                                imageLoader.setStatusText(imageName);
                            }
                            // Advances by the icon width plus a 1-pixel gap, the same amount
                            // addMessage reserves when wrapping.
                            offset += AppState.iconSize + 1;
                        } else {
                            // base mode text
                            g.drawString(imageName, offset, h, Graphics.LEFT | Graphics.TOP);
                            offset += AppState.font.stringWidth(imageName);
                        }

						imageEscape = imageEnd1;
						from = imageEscape+1;
					}

					if (from >= line.length()) {
						break;
					}
					// Both markers are searched again from the new position, because the ones
					// found earlier have been consumed.
					imageEscape = line.indexOf("±", from);
					colorEscape = line.indexOf("¤", from);
				}
                // Moves to the next row: down the screen for UP, up the screen for DOWN.
                if (direction == DIRECTION_UP) {
                    h += lineHeight;
                    i++;
                } else {
                    h -= lineHeight;
                    i--;
                }
			}

			// The up arrow shows when rows exist above the window, or when bottom-up painting ran
			// past the top of the panel.
			if ((firstVisible > 0) || (firstVisible == 0 && direction != DIRECTION_UP && h < AppState.titleBarHeight + PADDING)) {
				AppState.drawUpArrow(g, PADDING + innerWidth -6, AppState.titleBarHeight + PADDING+4);
			}

			// The down arrow shows when rows exist below the window, or when top-down painting ran
			// past the bottom of the panel.
			if ((lastVisible < lines.size() - 1) ||
                    (lastVisible == lines.size() - 1 && direction != DIRECTION_DOWN && h > AppState.titleBarHeight + PADDING + visibleHeight)) {
				AppState.drawDownArrow(g, PADDING + innerWidth -6, AppState.titleBarHeight + PADDING + visibleHeight -4);
			}
		} //end sync
	}

    public final String getText() {
        return this.message != null ? this.message.text : null;
    }

	public final int getMessageId() {
		return this.message != null ? this.message.messageId : -1;
	}

	public final int getState() {
		return this.state;
	}

	public final void resetState(int newState) {
		this.state = 2;
	}

	public final int getStatus() {
		return this.message != null ? this.message.status: -1;
	}

	public final String getTimestamp() {
		return this.message != null ? this.message.timestamp : null;
	}

	public final String getSubject() {
		return this.message != null ? this.message.subject : null;
	}
	
	public final String getAuthor() {
		return this.message != null ? this.message.author : null;
	}
	
	public final String getTarget() {
		return this.message !=null ? this.message.target :null;
	}
	
	public final String getContent() {
		return this.message != null ? this.message.content : null;
	}

	public final int getKind() {
		return kind;
	}

	public final void setKind(int kind) {
		this.kind = kind;
	}

	public final void setMessage(Buddy message) {
		this.message = message;
	}

	public final String getTitle() {
		return this.title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final synchronized boolean isLocked() {
		return locked;
	}

	public final synchronized void setLocked(boolean locked) {
		this.locked = locked;
	}	

	/**
	 * Maps the kind code to one field of the wrapped message: 1 timestamp, 4 author, 5 subject, 6
	 * target, 8 content; any other kind returns null.
	 */
	public final String getTextByKind() {
		switch (this.kind) {		
		case 1:
			return getTimestamp();
		case 4:
			return getAuthor();
		case 5:
			return getSubject();
		case 6:
			return getTarget();
		case 8:
			return getContent();
		default:
			return null;
		}
	}

	/**
	 * Returns how many leading characters of s fit in width pixels, or -1 for null. When s is too
	 * wide, width/charWidth is 0 in integer division, so counting starts at zero. With six
	 * 10-pixel characters and width 30 it stops at 4 and returns 3.
	 */
	private synchronized int measureFitChars(String s, int width, Graphics g) {
		if (s ==null) {
			return -1;
		}
		int charWidth = g.getFont().stringWidth(s);
		if (charWidth <= width) {
			return s.length();
		}

		int chars = width/charWidth * s.length();
		if (g.getFont().stringWidth(s.substring(0, chars)) <= width) {
			do {
				chars++;
			} while (g.getFont().stringWidth(s.substring(0, chars)) <= width);
			return chars -1;
		}
		do {
			chars--;
		} while (g.getFont().stringWidth(s.substring(0, chars)) <= width);
		return chars+1;
	}
	
	/**
	 * Builds the marked-up form of one message, wraps it into lines and updates the visible
	 * window. bgcolor is a palette index used when bgcolorCustom is -1. iconPattern is a
	 * space-separated list of icon tokens. A textColor of -1 leaves lines uncolored, except for
	 * contentType 6.
	 */
	public final synchronized void addMessage(int bgcolor, String author, String line, String iconPattern, short contentType, int bgcolorCustom, int textColor) {
		synchronized(this.lines) {
			if (AppState.imageMode == 0) {
				iconPattern = null;
			}

			line = line.trim();
			// The old size shows later whether the window was at the bottom before this message
			// was added.
			int size = lines.size();
			int width = 0;
			int from = 0;
			int offset = 0;
			Vector patterns = new Vector();

            int currentColor = textColor;
			int firstOffset = 0;
			int lineOffset = 0;

			// Both marker characters are blanked in user text, so paint reads only the markers
			// built here.
			line = line.replace('¤', ' ');
            line = line.replace('±', ' '); // remove conflicting icon indicator character from user message content if any

			if (contentType == 6) {				
				// For contentType 6 the text gets no author prefix and is colored with textColor,
				// or with palette color 5 when textColor is -1.
				currentColor = textColor != -1 ? textColor : UiHelper.getColorByIndex(5);
			} else if (author != null) {
                // The author, cut to half the wrap width, becomes a colored prefix ¤color¤author:
                // ¤. firstOffset is that prefix's length and width starts at its pixel width. For
                // example, Al with color 255 gives ¤255¤Al: ¤, 10 characters.
                author = UiHelper.truncateText(author, textWidth/2, AppState.graphics);
                author += ": ";
                int textLength = line.length();
                line = new StringBuilder()
                        .append("¤")
                        .append(bgcolorCustom != -1 ? bgcolorCustom : UiHelper.getColorByIndex(bgcolor))
                        .append("¤")
                        .append(author)
                        .append("¤")
                        .append(line).toString();
                firstOffset = line.length() - textLength;
                width = AppState.font.stringWidth(author);
			}

			if (iconPattern != null && iconPattern.length() > 0) {
				// precalc position of icon
				iconPattern = iconPattern.trim();
				// Splits the trimmed pattern list on single spaces; "smile wink" gives smile and
				// wink, and the last token is taken once no further space is found.
				while (true) {
					int fromIndex = iconPattern.indexOf(" ", from);
					if (fromIndex <= 0) { // add last element
						String pattern = iconPattern.substring(from, iconPattern.length());
						patterns.addElement(pattern);
						break;
					}
                    if (fromIndex > 0) {
                        patterns.addElement(iconPattern.substring(from, fromIndex));
                        from = fromIndex + 1;
                        continue;
                    }
                    break;
				}

				// patch icons
				for (int i=0; i < line.length(); i++) {
					for (int index = 0; index < patterns.size(); index++) {
						String pattern = patterns.elementAt(index).toString();
						if (line.startsWith(pattern, i)) {
							line = new StringBuilder().append(line.substring(0, i)).append("±").append(pattern).append("±").append(line.substring(i+pattern.length(), line.length())).toString();
							i+=pattern.length();
							break;
						}
					}
				}

			}
			// wrap line
			int wordEnd = 0;
			int wordStart = 0;
			offset = firstOffset;
			// colored text starts after the author prefix
			lineOffset = offset;
			int space = line.indexOf(" ", offset);
			int action = line.indexOf("±", offset);
			while (offset < line.length()) {
				int nextItem;

				// 0 means a space comes next, 1 an icon marker, and 2 means the text runs to the
				// end.
				if (space < 0) {
					nextItem = (action >= 0 ? 1:2);
				} else if (action < 0) {
					nextItem = 0;
				} else {
					nextItem = (space > action ? 1 : (action > space ? 0 : 2));
				}
                if (nextItem == 0) {
                     wordEnd = space;
                } else if (nextItem == 1) {
                     wordEnd = action;
                } else {
                     wordEnd = line.length();
                }
				if (offset < wordEnd) {
					String word = line.substring(offset, wordEnd);
					int wordWidth = AppState.font.stringWidth(word);
					// The word fits on the current line.
					if (width + wordWidth <= textWidth) {
						// ok
						width += wordWidth;
						offset = wordEnd;
					} else if (wordWidth <= textWidth) {
						if (currentColor != -1) {
							// With lineOffset 0 the whole line is wrapped in ¤color¤…¤. Otherwise
							// the text before lineOffset, the author prefix with its own markers,
							// is kept as is and only the rest is colored.
							if (lineOffset == 0) {
								String l = new StringBuilder().append("¤").append(currentColor).append("¤").append(line.substring(wordStart, offset)).append("¤").toString();
								this.lines.addElement(l);
							} else {
								String l = new StringBuilder().append(line.substring(wordStart, lineOffset)).append("¤").append(currentColor).append("¤").append(line.substring(lineOffset, offset)).append("¤").toString();
								this.lines.addElement(l);
							}
							lineOffset = offset;
						} else {
							this.lines.addElement(line.substring(wordStart, offset));
						}
						wordStart = offset;
						offset = wordEnd;
						width = wordWidth;
					} else {
						// new line
						do {
							int fitChars = measureFitChars(line.substring(offset, wordEnd), textWidth -width,AppState.graphics);
							if (currentColor != -1) {
								if (lineOffset == 0) {
									String l = new StringBuilder().append("¤").append(currentColor).append("¤").append(line.substring(wordStart, offset + fitChars)).append("¤").toString();
									this.lines.addElement(l);
								} else {
									String l = new StringBuilder().append(line.substring(wordStart, lineOffset)).append("¤").append(currentColor).append("¤").append(line.substring(lineOffset, offset + fitChars)).append("¤").toString();
									this.lines.addElement(l);
								}
								lineOffset = offset + fitChars;
							} else {
								this.lines.addElement(line.substring(wordStart, offset + fitChars));
							}
							wordStart = offset + fitChars;
							offset = wordStart;
							width = 0;
							if (AppState.font.stringWidth(line.substring(offset, wordEnd)) <= textWidth) {
								width = AppState.font.stringWidth(line.substring(offset, wordEnd));
								wordStart = offset;
								offset = wordEnd;
								break;
							}

						} while (true);
					}
				}

                // An icon costs iconSize+1 pixels; if that does not fit, the line is emitted and
                // the icon starts the next one. The scan then jumps past the closing ±.
                if (nextItem == 1) {
                    // add image width, or wrap when the icon does not fit
                    if (width + AppState.iconSize + 1 < textWidth) {
                        width += (AppState.iconSize + 1);
                    } else {
                        if (currentColor != -1) {
                            if (lineOffset == 0) {
                                String l = new StringBuilder().append("¤").append(currentColor).append("¤").append(line.substring(wordStart, offset)).append("¤").toString();
                                this.lines.addElement(l);
                            } else {
                                String l = new StringBuilder().append(line.substring(wordStart, lineOffset)).append("¤").append(currentColor).append("¤").append(line.substring(lineOffset, offset)).append("¤").toString();
                                this.lines.addElement(l);
                            }
                            lineOffset = offset;
                        } else {
                            this.lines.addElement(line.substring(wordStart, offset));
                        }
                        wordStart = offset;
                        width = AppState.iconSize + 1;
                    }
                    offset = line.indexOf("±", wordEnd + 1) + 1;
                } else if (nextItem == 0) {
                    // A space adds its width and is consumed, so it stays at the end of the
                    // current line.
                    width += spaceWidth;
                    offset++;
                }

				// When the end is reached, whatever remains from wordStart is emitted as the last
				// line, colored the same way.
				if (nextItem != 2 && offset < line.length()) {
					space = line.indexOf(" ", offset);
					action = line.indexOf("±", offset);
				} else {
					if (currentColor != -1) {
						if (lineOffset == 0) {
							String l = new StringBuilder().append("¤").append(currentColor).append("¤").append(line.substring(wordStart, line.length())).append("¤").toString();
							this.lines.addElement(l);
						} else {
							String l = new StringBuilder().append(line.substring(wordStart, lineOffset)).append("¤").append(currentColor).append("¤").append(line.substring(lineOffset, line.length())).append("¤").toString();
							this.lines.addElement(l);
						}
						lineOffset = line.length();
					} else {
						this.lines.addElement(line.substring(wordStart, line.length()));
					}
					break;
				}
			}
			// If the view was at the bottom or the panel was empty, old lines are dropped down to
			// 50 and the window follows the newest line. For example, 30 lines with 10 visible
			// gives lastVisible 29 and firstVisible 19, painted bottom-up.
			if (lastVisible == size -1 || size == 0) {
				while (lines.size() > 50) {
					this.lines.removeElementAt(0);
				}	
				lastVisible = this.lines.size() - 1;
				firstVisible = lastVisible - maxVisibleLines;
				if (firstVisible < 0) {
					firstVisible = 0;
					direction = DIRECTION_UP;
				} else {
					direction = DIRECTION_DOWN;
				}
			} else {
				// Otherwise the scroll position is kept, and both indices shift down by the number
				// of lines purged. For example, 55 lines with firstVisible 12 and lastVisible 22
				// become 7 and 17. If the window would go below zero, it resets to the top.
				if (this.lines.size() > 50) {
					int purged = lines.size() - 50;
					do {
						this.lines.removeElementAt(0);
					} while (lines.size() > 50);
					if (firstVisible - purged < 0) {
						firstVisible = 0;
						lastVisible = maxVisibleLines;
						direction = DIRECTION_UP;
					} else {
						lastVisible = lastVisible - purged;
						firstVisible = firstVisible - purged;
					}
				}
			}
		}
	}

	public final boolean scrollUp() {
		synchronized (this) {
			if (this.lines.size() > 0) {
				// The window moves only while painting top-down, so the first press from
				// bottom-anchored mode only switches direction; the result is true whenever lines
				// exist.
				if (firstVisible > 0 && direction == DIRECTION_UP) {
					firstVisible--;
					lastVisible--;
				}
				direction = DIRECTION_UP;
				return true;
			}
			return false;
		}
	}


	public final boolean scrollDown() {
		synchronized (this) {
			if (this.lines.size() > 0) {
				// The window moves only while painting bottom-up. Afterwards the rows
				// firstVisible..lastVisible are measured: 11 rows of 20 pixels give 220, at least
				// a 200-pixel panel, so painting switches to bottom-up.
				if ((lastVisible < lines.size() -1) && (direction == DIRECTION_DOWN)) {
					firstVisible++;
					lastVisible++;
				} // scroll down
				int visibleHeight = 0;
				int i = firstVisible;
				do {
					visibleHeight += lineHeight;
					i++;
				} while (i <= lastVisible);
				// The local visibleHeight hides the static field, so the static one is named
				// through the class.
				if (visibleHeight >= ChatPanel.visibleHeight) {
					direction = DIRECTION_DOWN;
				}
				return true;
			}
			return false;
		}
	}
	
	

}

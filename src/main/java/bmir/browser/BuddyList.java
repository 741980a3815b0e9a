/*
 * Keeps the open conversations as a Vector of ChatItem tabs and draws them as a tab strip, with a
 * two-tab window that slides over the list; index -1 stands for a fixed Friends tab.
 * receiveMessage and updatePresence find or create a tab and mark it unread through
 * host.acquireBusy when it is not the selected one. moveSelection and addOrUpdateContact clear
 * that flag again. selected, windowStart and windowEnd are shared by every method, and most paths
 * keep windowEnd == windowStart + 1 with selected inside that pair. Methods that lock both the
 * object and the Vector take the object first.
 */
package bmir.browser;

import java.util.Vector;

import alerts.AlertHelper;
import bmir.browser.com.projectgoth.Roshan.ChatCanvas;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BuddyList {
	/**
	 * Open conversation tabs in display order; a tab's position here is the index used by selected
	 * and the window bounds.
	 */
	private Vector entries;
	private ChatCanvas host;
	private Roster source;
	/**
	 * windowStart and windowEnd are the entry indices of the leftmost and rightmost visible tabs,
	 * where -1 is the Friends tab.
	 */
	private int windowStart;
	private int windowEnd;
	/**
	 * Index of the highlighted tab, or -1 when the Friends tab is selected.
	 */
	private int selected;
	/**
	 * Copied from ChatCanvas once when the class is initialised, so later changes to the canvas
	 * sizes are not seen here.
	 */
	private static int panelWidth = ChatCanvas.screenWidth;
	/**
	 * Height of the tab strip; tab slants, arrows and gradients are all sized from it.
	 */
	private static int rowHeight = ChatCanvas.topBarHeight;

	public BuddyList(ChatCanvas hostCanvas, Roster roster) {
		windowStart = -1;
		windowEnd = -1;
		selected = -1;
		this.host = hostCanvas;
		this.source = roster;
		this.entries = new Vector();
	}

	public final int getSelected() {
		return selected;
	}

	/**
	 * Returns to the empty state in which only the Friends tab exists, and also calls the static
	 * Roster.clear.
	 */
	public final void clear() {
		synchronized (this) {
			entries.removeAllElements();
			Roster.clear();
			windowStart = -1;
			windowEnd = -1;
			selected = -1;
		}
	}

	/**
	 * No bounds check: index -1 or an index past the end throws from the Vector.
	 */
	public final ChatItem getEntry(int index) {
		return (ChatItem) entries.elementAt(index);
	}

	/**
	 * Only reports a change. When the entry with this id has a status other than presenceCode, it
	 * posts an info line "<name> is ..." (1 online, 3 busy, 4 away, any other value offline). The
	 * new status is not stored here.
	 */
	public final void updatePresence(int userId, int presenceCode) {
		synchronized (entries) {
			int foundIndex = -1;
			for (int k = 0; k < entries.size(); k++) {
				// Entries with id -1 are skipped, so userId -1 never matches.
				if (((ChatItem) entries.elementAt(k)).getId() != -1
						&& ((ChatItem) entries.elementAt(k)).getId() == userId) {
					foundIndex = k;
					break;
				}
			}
			if (foundIndex != -1
					&& ((ChatItem) entries.elementAt(foundIndex)).getStatus() != presenceCode) {
				((ChatItem) entries.elementAt(foundIndex))
						.addMessage(
								3,
								"Info",
								(new StringBuffer())
										.append(
												((ChatItem) entries
														.elementAt(foundIndex))
														.getName())
										.append(
												presenceCode == 1 ? " is online"
														: presenceCode == 3 ? " is busy"
																: presenceCode == 4 ? " is away"
																		: " is offline")
										.toString().trim(), null, (short) 1,
								-1, -1);
				// An unselected tab is flagged unread only once. The host's busy count rises only
				// on the false-to-true change, which pairs with the single release when the flag
				// is cleared.
				if (selected != foundIndex
						&& !((ChatItem) entries.elementAt(foundIndex))
								.isUnread()) {
					((ChatItem) entries.elementAt(foundIndex)).setUnread(true);
					host.acquireBusy();
				}
				if (ChatCanvas.loadSetting(2) == 1) {
					AlertHelper.playAlert(AlertType.INFO, host.display);
				}
			}
		}
	}

	/**
	 * Deletes the selected tab and shifts selection and window left when the removed tab sat at a
	 * window edge. Example: entries A,B with window 0..1 and B selected; after removal the size is
	 * 1, so selected becomes 0 and the window -1..0, showing Friends and A. With Friends selected
	 * (-1), nothing is removed.
	 */
	public final void removeSelected() {
		synchronized (this) {
			synchronized (entries) {
				if (selected != -1) entries.removeElementAt(selected);
				if (selected != -1) {
					if (selected == windowEnd) {
						if ((entries.size() <= 0 || windowEnd != 0)
								&& windowEnd > entries.size() - 1) {
							// Removing the only tab: windowStart is already -1, so only selected
							// and windowEnd drop, both to -1.
							if (entries.size() == 0 && windowEnd == 0) {
								selected--;
								windowEnd--;
							} else {
								selected--;
								windowEnd--;
								windowStart--;
							}
						}
					} else if (selected == windowStart) {
						// The removed tab was the left visible one, so the window moves one left
						// and the tab before it becomes selected.
						selected--;
						windowStart--;
						windowEnd--;
					}
				}
			}
			// Mode 10 when the Friends tab ends up selected, 6 otherwise, the same split that
			// moveSelection uses.
			ChatCanvas.screenMode = selected == -1 ? 10 : 6;
		}
	}

	/**
	 * Opens a tab for a contact record. An existing tab matches when any one of title, hint, url,
	 * color or unit equals the record's; it takes the new record and count and becomes selected.
	 * Its unread flag is cleared by lowering host.busyCount directly, which clears repaintPending
	 * at zero. Otherwise a new tab is appended as the rightmost in the window. For example, with 3
	 * entries the window becomes 1..2 and selected becomes 2.
	 */
	public final void addOrUpdateContact(Record record, int screenState,
			int menuIndex) {
		synchronized (this) {
			int foundIndex = -1;
			synchronized (entries) {
				for (int i = 0; i < entries.size(); i++) {
					if ((((ChatItem) entries.elementAt(i)).getTitle() != null && ((ChatItem) entries
							.elementAt(i)).getTitle().equals(record.title))
							|| (((ChatItem) entries.elementAt(i)).getHint() != null && ((ChatItem) entries
									.elementAt(i)).getHint().equals(record.hint))
							|| (((ChatItem) entries.elementAt(i)).getUrl() != null && ((ChatItem) entries
									.elementAt(i)).getUrl().equals(record.url))
							|| (((ChatItem) entries.elementAt(i)).getColor() != null && ((ChatItem) entries
									.elementAt(i)).getColor().equals(record.color))
							|| (((ChatItem) entries.elementAt(i)).getUnit() != null && ((ChatItem) entries
									.elementAt(i)).getUnit().equals(record.unit))) {
						((ChatItem) entries.elementAt(i)).setRecord(record);
						foundIndex = i;
						break;
					}
				}
				if (foundIndex != -1) {
					((ChatItem) entries.elementAt(foundIndex))
							.setCount(screenState);
					selectIndex(foundIndex);
					if (((ChatItem) entries.elementAt(foundIndex)).isUnread()) {
						((ChatItem) entries.elementAt(foundIndex))
								.setUnread(false);
						host.busyCount--;
						if (host.busyCount <= 0) {
							ChatCanvas.repaintPending = false;
						}
					}
				} else {
					ChatItem newItem = new ChatItem(record, screenState, null, 1,
							host);
					entries.addElement(newItem);
					windowStart = entries.size() - 2;
					windowEnd = entries.size() - 1;
					selected = windowEnd;
				}
			}
			// Both paths end with host screen state 0 and mode 6.
			host.setScreenState(0);
			ChatCanvas.screenMode = 6;
		}
	}

	/**
	 * Targets the tab whose title equals title, or the selected tab when title is null. Nothing
	 * happens when no title matches, or when title is null while Friends is selected. The target
	 * also loses its record and gets status 2.
	 */
	public final void setLastMessage(String message, String title) {
		synchronized (this) {
			int targetIndex = -1;
			if (title != null) {
				for (int k = 0; k < entries.size(); k++) {
					if (title
							.equals(((ChatItem) entries.elementAt(k)).getTitle())) {
						targetIndex = k;
						break;
					}
				}
			} else {
				targetIndex = selected;
			}
			if (targetIndex != -1) {
				ChatItem target;
				(target = (ChatItem) entries.elementAt(targetIndex))
						.setLastMessage(message);
				target.setRecord((Record) null);
				target.setStatus(2);
			}
		}
	}

	/**
	 * Routes an incoming message to its tab, creating the tab when none matches. It then flags the
	 * tab unread unless it is selected, and may play an alert. msgType picks the field compared
	 * with sender: 1 title, 4 hint, 6 url, 5 color, 8 unit. Group chats (chatType 2 or 3) compare
	 * groupName instead.
	 */
	public final void receiveMessage(int messageKind, int recordOffset,
			String messageBody, int msgType, String sender, String senderName,
			int chatType, String groupName, String extraText, short flags,
			int firstValue, int secondValue) {
		synchronized (this) {
			synchronized (this.entries) {
				int foundIndex = -1;
				ChatItem item = null;

				// item keeps the last entry examined, which after a break is the matched one; the
				// not-found path does not read it.
				for (int k = 0; k < this.entries.size(); ++k) {
					item = (ChatItem) this.entries.elementAt(k);
					if (sender != null && msgType == 1
							&& item.getTitle() != null
							&& (item.getTitle()).equals(sender)) {
						foundIndex = k;
						break;
					}

					if (sender != null && msgType == 4 && item.getHint() != null
							&& (item.getHint()).equals(sender)) {
						foundIndex = k;
						break;
					}

					if (sender != null && msgType == 6 && item.getUrl() != null
							&& (item.getUrl()).equals(sender)) {
						foundIndex = k;
						break;
					}

					if (sender != null && msgType == 5 && item.getColor() != null
							&& (item.getColor()).equals(sender)) {
						foundIndex = k;
						break;
					}

					if (sender != null && msgType == 8 && item.getUnit() != null
							&& (item.getUnit()).equals(sender)) {
						foundIndex = k;
						break;
					}

					if ((chatType == 3 || chatType == 2)
							&& item.getGroupName() != null
							&& (item.getGroupName()).equals(groupName)) {
						foundIndex = k;
						break;
					}
				}

				if (foundIndex != -1) {
					if (chatType != 3 && chatType != 2) {
						// A senderName equal to the raw sender id is replaced by the tab's own
						// name as the label.
						if (sender.equals(senderName)) {
							senderName = item.getName();
						}

						((ChatItem) this.entries.elementAt(foundIndex)).addMessage(
								messageKind, senderName, messageBody.trim(), extraText, flags,
								firstValue, secondValue);
					} else {
						// A message whose sender is the group itself becomes kind 3, labelled
						// "Group Chat" when chatType is 2.
						if (groupName.equals(senderName)) {
							messageKind = 3;
						}

						((ChatItem) this.entries.elementAt(foundIndex)).addMessage(
								messageKind,
								messageKind == 3 && chatType == 2 ? "Group Chat" : senderName,
								messageBody.trim(), extraText, flags, firstValue, secondValue);
					}
				} else {
					ChatItem newItem;
					if (chatType != 3 && chatType != 2) {
						// recordOffset -1 means there is no roster record. Otherwise the roster is
						// searched first; failing that, a bare Record is built from sender, with
						// the extra attribute chosen by msgType.
						if (recordOffset != -1) {
							int rosterIndex;
							if ((rosterIndex = this.source.indexOf(recordOffset)) != -1) {
								newItem = new ChatItem(Roster.getRecord(
										this.source.indexOf(recordOffset)),
										msgType, (String) null,
										chatType, this.host);
							} else {
								Record record;
								(record = new Record(sender, -1, -1, 0))
										.setAttribute(57, sender);
								if (msgType == 4) {
									record.setAttribute(59, sender);
								}

								if (msgType == 6) {
									record.setAttribute(75, sender);
								}

								if (msgType == 8) {
									record.setAttribute(79, sender);
								}

								if (msgType == 5) {
									record.setAttribute(77, sender);
								}

								newItem = new ChatItem(record, msgType,
										(String) null, chatType, this.host);
							}
						} else {
							Record record;
							(record = new Record(sender, -1, -1, 0)).setAttribute(
									57, sender);
							newItem = new ChatItem(record, msgType, (String) null,
									chatType, this.host);
						}
					} else {
						newItem = new ChatItem((Record) null, msgType, groupName,
								chatType, this.host);
						if (groupName.equals(senderName)) {
							messageKind = 3;
						}
					}

					this.entries.addElement(newItem);
					foundIndex = this.entries.size() - 1;
					// Equal bounds occur in the empty state (both -1). Widening windowEnd shows
					// the first new tab next to Friends as window -1..0.
					if (this.windowEnd == this.windowStart) {
						this.windowEnd = foundIndex;
					}

					((ChatItem) this.entries.elementAt(foundIndex))
							.addMessage(
									messageKind,
									newItem.getName() != null ? newItem
											.getName()
											: messageKind == 3
													&& newItem
															.getType() == 2 ? "Group Chat"
													: senderName, messageBody.trim(),
									extraText, flags, firstValue, secondValue);
					// A chatType 3 tab is selected as soon as it is created, so the unread check
					// below skips it.
					if (chatType == 3) {
						this.selectIndex(foundIndex);
						ChatCanvas.screenMode = 6;
					}
				}

				if (this.selected != foundIndex
						&& !((ChatItem) this.entries.elementAt(foundIndex))
								.isUnread()) {
					((ChatItem) this.entries.elementAt(foundIndex)).setUnread(true);
					this.host.acquireBusy();
				}
			}

			// Plays for every message, matched or new, when setting 2 is 1; this happens after the
			// entries lock is released.
			if (ChatCanvas.loadSetting(2) == 1) {
				AlertHelper.playAlert(AlertType.INFO, this.host.display);
			}

		}
	}

	/**
	 * Draws the header gradient, then the scroll arrows when tabs lie outside the window, then the
	 * visible tabs.
	 */
	public final void paint(Graphics graphics) {
		synchronized (this) {
			synchronized (entries) {
				boolean unread = false;
				for (int k = 0; k < rowHeight - 1; k++) {
					int[] colors = interpolateColor(197, 218, 247, 243, 248,
							254, k, 0, rowHeight - 2);
					graphics.setColor(colors[0], colors[1], colors[2]);
					graphics.drawLine(0, k, panelWidth, k);
				}
				graphics.setColor(59, 97, 156);
				graphics.drawLine(0, rowHeight - 1, panelWidth, rowHeight - 1);
				// left arrow: more tabs before the visible window
				if (windowStart >= 0) {
					// Entries 0..windowStart-1 are checked. The arrow is marked orange only while
					// host.cursorVisible is set and one of them is unread.
					for (int k = 0; k < windowStart; k++) {
						if (((ChatItem) entries.elementAt(k)).isUnread()) {
							unread = true;
							break;
						}
					}
					int midY = (rowHeight / 2) + 3;
					graphics.setColor(0, 0, 0);
					graphics.drawLine(1, midY - 4, 5, midY - 8);
					graphics.drawLine(5, midY - 8, 5, midY);
					graphics.drawLine(5, midY, 1, midY - 4);
					if (unread && host.cursorVisible) {
						graphics.setColor(255, 128, 0);
						graphics.drawLine(2, midY - 4, 2, midY - 4);
						graphics.drawLine(3, midY - 5, 3, midY - 3);
						graphics.drawLine(4, midY - 6, 4, midY - 2);
					}
				}
				unread = false;
				// right arrow: more tabs after the visible window
				if (windowEnd < entries.size() - 1) {
					// Entries after windowEnd are scanned from the end for an unread tab, which
					// marks the right arrow the same way.
					for (int k = entries.size() - 1; k > windowEnd; k--) {
						if (((ChatItem) entries.elementAt(k)).isUnread()) {
							unread = true;
							break;
						}
					}
					int midY = (rowHeight / 2) + 3;
					graphics.setColor(0, 0, 0);
					graphics.drawLine(panelWidth - 2, midY - 4, panelWidth - 6,
							midY - 8);
					graphics.drawLine(panelWidth - 6, midY - 8, panelWidth - 6,
							midY);
					graphics.drawLine(panelWidth - 6, midY, panelWidth - 2,
							midY - 4);
					if (unread && host.cursorVisible) {
						graphics.setColor(255, 128, 0);
						graphics.drawLine(panelWidth - 5, midY - 6,
								panelWidth - 5, midY - 2);
						graphics.drawLine(panelWidth - 4, midY - 5,
								panelWidth - 4, midY - 3);
						graphics.drawLine(panelWidth - 3, midY - 4,
								panelWidth - 3, midY - 4);
					}
				}
				// tabs are drawn right to left; the selected tab is drawn last, on top
				int baseX = 8, selectedX = 8;
				// Tabs overlap by rowHeight/2 because of the slanted left edge, so each step is
				// the tab width minus that. Example: panelWidth 176 and rowHeight 20 give width 82
				// and step 72; window 0..1 puts tab 0 at x 8 and tab 1 at x 80. This loop moves
				// baseX to the rightmost tab.
				for (int k = windowStart; k < windowEnd; k++) {
					baseX += ((panelWidth - 12) / 2 - (rowHeight / 2));
				}
				for (int k = windowEnd; k >= windowStart; k--) {
					if (k == selected) {
						// The selected tab's slot is only reserved here, advancing by the same
						// step that paintTab's return would give.
						selectedX = baseX;
						baseX -= ((panelWidth - 12) / 2 - (rowHeight / 2));
					} else {
						baseX -= (paintTab(baseX, k, false, graphics) - (rowHeight / 2));
					}
				}
				// Index -1 draws the Friends tab; this also covers an empty list.
				paintTab(selectedX,
						(entries.size() == 0) ? -1 : selected, true, graphics);
			}
		}
	}

	/**
	 * Draws one tab whose slanted left edge starts at offset, and returns the tab width,
	 * (panelWidth - 12) / 2.
	 */
	private int paintTab(int offset, int tabIndex, boolean selected,
			Graphics graphics) {
		int width = (panelWidth - 12) / 2;
		graphics.setColor(59, 97, 156);
		graphics.drawLine(offset, rowHeight - 1, offset + rowHeight - 1, 0);
		graphics.drawLine(offset + rowHeight - 1, 0, offset + width, 0);
		graphics.drawLine(offset + width, 0, offset + width, rowHeight - 1);
		graphics.setColor(255, 255, 255);
		graphics.drawLine(offset + 2, rowHeight - 2, offset + rowHeight - 1, 1);
		graphics.drawLine(offset + rowHeight - 1, 1, offset + width - 1, 1);
		graphics.drawLine(offset + width - 1, 2, offset + width - 1, selected ? rowHeight - 1
						: rowHeight - 2);
		// Fill row k starts at offset + rowHeight + 1 - k, so lower rows reach further left along
		// the slant.
		for (int k = 2; k <= rowHeight - 2; k++) {
			int[] colors;
			if (selected) {
				colors = interpolateColor(213, 230, 251, 142, 179, 231, k, 3,
						rowHeight - 1);
			} else {
				// An unselected tab with unread messages is filled orange, but only while
				// cursorVisible is set; otherwise it gets the pale blue fill.
				boolean hasUnread = tabIndex != -1
						&& tabIndex < entries.size()
						&& ((ChatItem) entries.elementAt(tabIndex)).isUnread();
				if (!hasUnread || !host.cursorVisible) {
					colors = interpolateColor(228, 238, 252, 192, 216, 249, k,
							3, rowHeight - 2);
				} else {
					colors = interpolateColor(245, 194, 88, 255, 128, 0, k, 3,
							rowHeight - 2);
				}
			}
			graphics.setColor(colors[0], colors[1], colors[2]);
			graphics.drawLine((offset + rowHeight + 1) - k, k,
					(offset + width) - 2, k);
		}
		// The selected tab paints over the header's bottom border in its own fill colour, so no
		// border line runs under it.
		if (selected) {
			graphics.setColor(142, 179, 231);
			graphics.drawLine(offset + 2, rowHeight - 1, offset + width - 1, rowHeight - 1);
			graphics.setColor(255, 255, 255);
			graphics.drawLine(offset + 1, rowHeight - 1, offset + 1, rowHeight - 1);
			graphics.drawLine(offset + width - 1, rowHeight - 1, offset
					+ width - 1, rowHeight - 1);
		}
		// Face 64 is Font.FACE_PROPORTIONAL.
		graphics.setFont(Font
				.getFont(64, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
						Font.SIZE_SMALL));
		String tabName = "Friends";
		if (tabIndex != -1) {
			if (((ChatItem) entries.elementAt(tabIndex)).getType() == 2) {
				tabName = "Group Chat";
			} else if (((ChatItem) entries.elementAt(tabIndex)).getType() == 3) {
				tabName = ((ChatItem) entries.elementAt(tabIndex))
						.getGroupName();
			} else {
				tabName = ((ChatItem) entries.elementAt(tabIndex)).getName();
			}
		}
		// The label is truncated to the area right of the slant and centred in it; anchor 20 is
		// TOP|LEFT.
		String displayName = ChatCanvas.truncateText(tabName, width
				- rowHeight, graphics);
		graphics.setColor(0, 0, 0);
		graphics.drawString(displayName, offset + rowHeight
				+ ((width - rowHeight) / 2)
				- (graphics.getFont().stringWidth(displayName) / 2), 2, 20);
		return width;
	}

	/**
	 * Makes index the right tab of a two-tab window. For -1 the window is -1..0 when tabs exist
	 * (Friends beside the first tab), and -1..-1 when none do.
	 */
	public final void selectIndex(int index) {
		synchronized (this) {
			this.selected = index;
			windowStart = index != -1 ? index - 1 : -1;
			windowEnd = index != -1 ? index : (entries.size() > 0 ? index + 1
					: -1);
		}
	}

	/**
	 * Blends two RGB colours linearly: position == start gives the first colour and position ==
	 * end the second, with integer truncation. Example: red 197 to 243 over 0..18 at position 9
	 * gives (243*9 + 197*9)/18 = 220. start must differ from end.
	 */
	public static int[] interpolateColor(int r0, int g0, int b0, int r1, int g1,
			int b1, int position, int start, int end) {
		return (new int[] {
				(r1 * (position - start) + r0 * (end - position))
						/ (end - start),
				(g1 * (position - start) + g0 * (end - position))
						/ (end - start),
				(b1 * (position - start) + b0 * (end - position))
						/ (end - start) });
	}

	/**
	 * Direction 1 moves left and 2 moves right; other values only re-apply the mode and unread
	 * handling. Moving left stops at -1 (Friends) and moving right at the last tab. The window
	 * slides by one when the selection leaves it.
	 */
	public final void moveSelection(int direction) {
		synchronized (this) {
			if (direction == 1) {
				if (selected >= 0) {
					selected--;
					if (selected < windowStart) {
						windowStart--;
						windowEnd--;
					}
				}
			} else if (direction == 2) {
				if (selected < entries.size() - 1) {
					selected++;
					if (selected > windowEnd) {
						windowStart++;
						windowEnd++;
					}
				}
			}
			if (selected == -1) {
				ChatCanvas.screenMode = 10;
			} else {
				// The newly selected tab's unread flag is cleared with a matching
				// host.releaseBusy.
				if (((ChatItem) entries.elementAt(selected)).isUnread()) {
					((ChatItem) entries.elementAt(selected)).setUnread(false);
					host.releaseBusy();
				}
				ChatCanvas.screenMode = 6;
			}
		}
		// The repaint is requested after the lock is released.
		host.repaint();
	}
}

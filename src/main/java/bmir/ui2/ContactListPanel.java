package bmir.ui2;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import alert.AlertHelper;
import bmir.ui2.com.projectgoth.Roshan.MainCanvas;

/*
 * Keeps the list of open conversations and draws them as tabs
 */
public final class ContactListPanel {

	private MainCanvas owner;
	private static int panelWidth = MainCanvas.screenWidth; // Device screen width
	private static int rowHeight = MainCanvas.rowHeight; // Same as device row height
	private int topIndex = -1; // Top conversation index
	private int bottomIndex = -1; // Bottom conversation index
	private int selectedIndex = -1; // Selected conversation index
	private Vector items; // Conversations
	private ContactStore store;

	public ContactListPanel(MainCanvas canvas, ContactStore store) {
		
		owner = canvas;
		this.store = store;
		this.items = new Vector();
	}

    public final int getSelectedIndex() {
    	
        return selectedIndex;
    }

    public final void clear() {
    	
        synchronized (this) {
            items.removeAllElements();
            ContactStore.clear();
            topIndex = -1;
            bottomIndex = -1;
            selectedIndex = -1;
        }
    }

    public final ContactEntry getItem(int i) {
    	
        return (ContactEntry) items.elementAt(i);
    }

    /**
     * Update a conversation when a user's presence changes
     * @param userId unique ID for the user
     * @param presence 1 online, 3 busy, 4 away, otherwise offline
     */
    public final void updatePresence(int userId, int presence) {
    	
    	synchronized (items) {
    		int existingIndex = -1;
    		int i;
    		
    		for (i = 0; i < items.size(); i++) {
    			if (((ContactEntry) items.elementAt(i)).getUserId() != -1
    					&& ((ContactEntry) items.elementAt(i)).getUserId() == userId) {
    				existingIndex = i;
    				break;
    			}
    		}
    		
    		// Check if existing contact
    		if (existingIndex != -1) {
    			if (((ContactEntry) items.elementAt(existingIndex)).getPresence() != presence) {
    				// Message type 3 with text format 1
    				((ContactEntry) items.elementAt(existingIndex)).addMessage(3,
    						"Info",
    						(((ContactEntry) items.elementAt(existingIndex)).getDisplayName()
    						+ (presence == 1
    								? " is online"
    										: (presence == 3 ? " is busy" : (presence == 4
    												? " is away"
    														: " is offline")))).trim(),
    														null, 
    														(short) 1, 
    														-1, 
    														-1);
    				// A presence change counts as unread only for a conversation that is not
    				// selected and not already unread.
    				if (selectedIndex != existingIndex && !((ContactEntry) items.elementAt(existingIndex)).isUnread()) {
    					// Flag the new presence change event
    					((ContactEntry) items.elementAt(existingIndex)).setUnread(true);
    					owner.onNewMessage();
    				}
    				// Setting 2 equal to 1 turns on the alert for each event.
    				if (MainCanvas.getSetting(2) == 1)
    					AlertHelper.show(AlertType.INFO, owner.display);
    			}
    		}
    	}
    }

    /**
     * Deletes the currently selected conversation
     */
    public final void removeSelected() {
    	
        synchronized (this) {
            synchronized (items) {
                if (selectedIndex != -1) items.removeElementAt(selectedIndex);
                if (selectedIndex != -1) {
                    if (selectedIndex == bottomIndex) {
                        // After removal the window indexes are pulled back one step only when the
                        // bottom index now points past the end of the list.
                        if ((items.size() <= 0 || bottomIndex != 0) && bottomIndex > items.size() - 1) {
                            if (items.size() == 0 && bottomIndex == 0) {
                                selectedIndex--;
                                bottomIndex--;
                            } else {
                                selectedIndex--;
                                bottomIndex--;
                                topIndex--;
                            }
                        }
                    } else if (selectedIndex == topIndex) {
                        selectedIndex--;
                        topIndex--;
                        bottomIndex--;
                    }
                }
            }
            // Mode depends on whether a conversation is still selected
            MainCanvas.mode = selectedIndex != -1
            		? 6
            				: 10;
        }
    }

    /**
     * Update a conversation when a new user is added
     * @param field one of the fields used to define the new user
     * @param presence online, offline, busy, away
     */
    public final void addOrUpdateUser(FormField field, int presence, int i) {
    	
        synchronized (this) {
            synchronized (items) {
                int index = -1;
                for (int k = 0; k < items.size(); k++)  {
                    if ((((ContactEntry) items.elementAt(k)).getCaption() != null && ((ContactEntry) items.elementAt(k)).getCaption().equals(field.caption))
                        || (((ContactEntry) items.elementAt(k)).getHintText() != null && ((ContactEntry) items.elementAt(k)).getHintText().equals(field.hintText))
                        || (((ContactEntry) items.elementAt(k)).getExtra() != null && ((ContactEntry) items.elementAt(k)).getExtra().equals(field.extra))
                        || (((ContactEntry) items.elementAt(k)).getLink() != null && ((ContactEntry) items.elementAt(k)).getLink().equals(field.link))
                        || (((ContactEntry) items.elementAt(k)).getTitle() != null && ((ContactEntry) items.elementAt(k)).getTitle().equals(field.title))) {
                        ((ContactEntry) items.elementAt(k)).setFormField(field);
                        index = k;
                        break;
                    }
                }

                if (index != -1) {
                    ((ContactEntry) items.elementAt(index)).setPresence(presence);
                    setSelectedIndex(index);
                    if (((ContactEntry) items.elementAt(index)).isUnread()) {
                    	// No unread messages
                        ((ContactEntry) items.elementAt(index)).setUnread(false);
                        // The owner keeps a count of unread conversations; the global unread flag
                        // is cleared once it drops to zero or below.
                        --owner.unreadCount;
                        if (owner.unreadCount <= 0)
                            MainCanvas.hasUnread = false;
                    }
                } else {
                    ContactEntry entry = new ContactEntry(field, presence, null, 1, owner);
                    items.addElement(entry);
                    // A new conversation becomes the selected bottom tab, with the previous last
                    // item as the top tab; for the first item top becomes -1.
                    int j = items.size() - 2;
                    topIndex = j;
                    bottomIndex = ++j;
                    selectedIndex = j;
                }
            }
            owner.setFocusIndex(0);
            MainCanvas.mode = 6;
        }
    }

    /**
     * Set the text and state of a conversation
     * @param aFrom text to show
     * @param typing caption of the conversation's contact, or null for the selected conversation
     */
    public final void setTypingText(String aFrom, String typing) {
    	
        synchronized (this) {
        	int i = -1;
            if (typing != null) {
                for (int j = 0; j < items.size(); j++) {
                    if (typing.equals(((ContactEntry) items.elementAt(j)).getCaption())) {
                        i = j;
                        break;
                    }
                }
            } else {
                i = selectedIndex;
            }

            // Contact found, update chat typing
            if (i != -1) {
            	ContactEntry contactEntry = (ContactEntry) items.elementAt(i);
                contactEntry.setText(aFrom);
                contactEntry.setFormField((FormField) null);
                contactEntry.setState(2);
            }
        }
    }

    /**
     * Show a message in a conversation
     * @param messageType message type, 3 for info messages
     * @param userId contact id, or -1
     * @param message message body
     * @param idType which field idValue matches: 1 caption, 4 hint text, 6 extra, 5 link, 8 title
     * @param idValue field value based on idType
     * @param fallbackName fallback name for the conversation
     * @param convType conversation type, 2 and 3 are group conversations
     * @param groupName name of group conversation
     * @param time time stamp
     * @param TextFormat text format
     * @param textFormatExtra extra text format value
     * @param accentColorIndex accent color index
     */
    public final void addMessage(
    		int messageType, 
    		int userId, 
    		String message, 
    		int idType, 
    		String idValue, 
    		String fallbackName, 
    		int convType, 
    		String groupName, 
    		String time,
    		short TextFormat, 
    		int textFormatExtra, 
    		int accentColorIndex) {
    	
        synchronized (this) {
            synchronized (items) {
            	int i = -1;
            	ContactEntry contactEntry = null;
                FormField field;

                for (int k = 0; k < items.size(); k++)  {
                    contactEntry = (ContactEntry) items.elementAt(k);
                    // A null idValue never matches by field, but group conversations can still
                    // match by group name.
                    if (idValue != null && (idType == 1 && contactEntry.getCaption() != null && contactEntry.getCaption().equals(idValue)
                            || idType == 4 && contactEntry.getHintText() != null && contactEntry.getHintText().equals(idValue) || idType == 6 && contactEntry.getExtra() != null && contactEntry.getExtra().equals(idValue) || idType == 5 && contactEntry.getLink() != null && contactEntry.getLink().equals(idValue)
                            || idType == 8 && contactEntry.getTitle() != null && contactEntry.getTitle().equals(idValue))) {
                        i = k;
                        break;
                    }
                    if ((convType == 3 || convType == 2) && contactEntry.getGroupName() != null && contactEntry.getGroupName().equals(groupName)) {
                        i = k;
                        break;
                    }
                }

                // Contact exists, update the chat
                if (i != -1) {
                    if (convType == 3 || convType == 2) {
                    	
                    	// Group chat
                        if (groupName.equals(fallbackName)) {
                            messageType = 3;
                        }

                        ((ContactEntry) items.elementAt(i)).addMessage(
                        		messageType, 
                        		messageType == 3
                        			&& convType == 2 ? "Group Chat" : fallbackName, 
                        					message.trim(), time, TextFormat, textFormatExtra, accentColorIndex);
                    } else {
                    	
                    	// Single chat
                        if (idValue.equals(fallbackName)) {
                            fallbackName = ((ContactEntry) items.elementAt(i)).getDisplayName();
                        }
                        ((ContactEntry) items.elementAt(i)).addMessage(
                        		messageType, 
                        		fallbackName, 
                        		message.trim(), time, TextFormat, textFormatExtra, accentColorIndex);
                    }
                } else {
                	
                	// Insert new chat
                    if (convType == 3 || convType == 2) {
                        contactEntry = new ContactEntry(null, idType, groupName, convType, owner);
                        if (groupName.equals(fallbackName)) {
                        	// System message
                            messageType = 3;
                        }
                    } else {
                        if (userId != -1) {
                            int idx = store.indexOf(userId);
                            if (idx != -1) {
                                // The store position is looked up a second time here and used to
                                // fetch the stored field.
                                field = ContactStore.findById(store.indexOf(userId));
                                contactEntry = new ContactEntry(field, idType, null, convType, owner);
                            } else {
                            	// Add new contact
                                field = new FormField(idValue, -1, -1, 0);
                                // Property 57 always holds idValue; a second property is set
                                // according to idType.
                                field.setProperty(57, idValue);
                                if (idType == 4)
                                    field.setProperty(59, idValue);
                                if (idType == 6)
                                    field.setProperty(75, idValue);
                                if (idType == 8)
                                    field.setProperty(79, idValue);
                                if (idType == 5)
                                    field.setProperty(77, idValue);
                                contactEntry = new ContactEntry(field, idType, null, convType, owner);
                            }
                        } else {
                            field = new FormField(idValue, -1, -1, 0);
							field.setProperty(57, idValue);
                            contactEntry = new ContactEntry(field, idType, null, convType, owner);
                        }
                    }
                    items.addElement(contactEntry);
                    i = items.size() - 1;
                    // The visible window grows to the new item only while it shows a single tab.
                    if (bottomIndex == topIndex) {
                        bottomIndex = i;
                    }
                    ((ContactEntry) items.elementAt(i)).addMessage(
                    		messageType, 
                    		contactEntry.getDisplayName() != null
                            ? contactEntry.getDisplayName()
                            		: (messageType == 3
                            		&& contactEntry.getKind() == 2
                            		? "Group Chat" : fallbackName), 
                            						message.trim(), time, TextFormat, textFormatExtra, accentColorIndex);
                    if (convType == 3) {
                        setSelectedIndex(i);
                        MainCanvas.mode = 6;
                    }
                }
                // The unread flag is set only once per conversation, and only when it is not the
                // selected one, so the owner is notified once.
                if (selectedIndex != i && !((ContactEntry) items.elementAt(i)).isUnread()) {
                	// Flag a new message
                    ((ContactEntry) items.elementAt(i)).setUnread(true);
                    owner.onNewMessage();
                }
            }
            if (MainCanvas.getSetting(2) == 1)
                AlertHelper.show(AlertType.INFO, owner.display);
        }
    }

    /**
     * Paint the conversations panel
     * @param graphics
     */
    public final void paintPanel(Graphics graphics) {
    
        synchronized (this) {
            synchronized (items) {
                // Gradient background for the header strip, one line per pixel row, with the last
                // row left for the border line below.
                for (int i = 0; i < rowHeight - 1; i++) {
                    int ai[] = interpolateColor(197, 218, 247, 243, 248, 254, i, 0, rowHeight - 2);
                    graphics.setColor(ai[0], ai[1], ai[2]);
                    graphics.drawLine(0, i, panelWidth, i);
                }

                graphics.setColor(0x3b619c);
                graphics.drawLine(0, rowHeight - 1, panelWidth, rowHeight - 1);

                int y;
                boolean aSelected;
                
                // A left arrow appears only when conversations exist before the visible window; it
                // turns orange when one of them is unread and alerts are on.
                if (topIndex >= 0) {
                	aSelected = false;
                	
                    for (int i = 0; i < topIndex; i++) {
                        if (((ContactEntry) items.elementAt(i)).isUnread()) {
                        	aSelected = true;
                            break;
                        }
                    }
                    
                    y = rowHeight / 2 + 3; // Move cursor to the top of the panel
                    graphics.setColor(0x000000);
                    graphics.drawLine(1, y - 4, 5, y - 8);
                    graphics.drawLine(5, y - 8, 5, y);
                    graphics.drawLine(5, y, 1, y - 4);
                    if (aSelected && owner.alertsEnabled) {
                        graphics.setColor(0xff8000);
                        graphics.drawLine(2, y - 4, 2, y - 4);
                        graphics.drawLine(3, y - 5, 3, y - 3);
                        graphics.drawLine(4, y - 6, 4, y - 2);
                    }
                }
                
                aSelected = false;
                // A right arrow appears only when conversations exist past the bottom index, with
                // the same unread highlight.
                if (bottomIndex < items.size() - 1) {
                	
                    for (int j = items.size() - 1; j > bottomIndex; j--) {
                        if (((ContactEntry) items.elementAt(j)).isUnread()) {
                        	aSelected = true;
                            break;
                        }
                    }
                    
                    y = rowHeight / 2 + 3;
                    graphics.setColor(0x000000);
                    graphics.drawLine(panelWidth - 2, y - 4, panelWidth - 6, y - 8);
                    graphics.drawLine(panelWidth - 6, y - 8, panelWidth - 6, y);
                    graphics.drawLine(panelWidth - 6, y, panelWidth - 2, y - 4);
                    if (aSelected && owner.alertsEnabled) {
                        graphics.setColor(0xff8000);
                        graphics.drawLine(panelWidth - 5, y - 6, panelWidth - 5, y - 2);
                        graphics.drawLine(panelWidth - 4, y - 5, panelWidth - 4, y - 3);
                        graphics.drawLine(panelWidth - 3, y - 4, panelWidth - 3, y - 4);
                    }
                }
                int j1;
                int cursorX;
                
                int startIndex = topIndex;
                int boolRowSize = rowHeight;

                j1 = 8;
                cursorX = 8;

                for (int i = startIndex; i < bottomIndex; i++)
                    j1 += (panelWidth - 12) / 2 - boolRowSize / 2;

                // Tabs are drawn right to left so each tab on the left overlaps the one to its
                // right; the selected slot is skipped here and only its x is remembered.
                for (int j3 = bottomIndex; j3 >= startIndex; j3--) {
                    // The selected tab is drawn last, on top of the others
                    if (j3 == selectedIndex) {
                        cursorX = j1;
                        j1 -= (panelWidth - 12) / 2 - boolRowSize / 2;
                    } else {
                        j1 -= paintHeader(j1, j3, false, graphics) - boolRowSize / 2;
                    }
                }

                // With no conversations the selected header is drawn with index -1, which shows
                // the "Friends" caption.
                paintHeader(cursorX, items.size() == 0 ? -1 : selectedIndex, true, graphics);
            }
        }
    }

   private int paintHeader(int x, int k, boolean selected, Graphics graphics) {
    
	   int h = rowHeight;
	   int w = (panelWidth - 12) / 2;

       graphics.setColor(0x3b619c);
       graphics.drawLine(x, h - 1, x + h - 1, 0);
       graphics.drawLine(x + h - 1, 0, x + w, 0);
       graphics.drawLine(x + w, 0, x + w, h - 1);
       graphics.setColor(0xffffff);
       graphics.drawLine(x + 2, h - 2, x + h - 1, 1);
       graphics.drawLine(x + h - 1, 1, x + w - 1, 1);
       graphics.drawLine(x + w - 1, 2, x + w - 1, selected ? h - 1 : h - 2);
       
       int ai[];

       for (int i = 2; i <= h - 2; i++) {
           if (selected) {
               ai = interpolateColor(213, 230, 251, 142, 179, 231, i, 3, h - 1);
           } else if (k != -1 && k < items.size() && ((ContactEntry) items.elementAt(k)).isUnread() && owner.alertsEnabled) {
               ai = interpolateColor(245, 194, 88, 255, 128, 0, i, 3, h - 2);
           } else {
               ai = interpolateColor(228, 238, 252, 192, 216, 249, i, 3, h - 2);
           }
           graphics.setColor(ai[0], ai[1], ai[2]);
           graphics.drawLine(x + h + 1 - i, i, x + w - 2, i);
       }

       if (selected) {
           graphics.setColor(0x8eb3e7);
           graphics.drawLine(x + 2, h - 1, x + w - 1, h - 1);
           graphics.setColor(0xffffff);
           graphics.drawLine(x + 1, h - 1, x + 1, h - 1);
           graphics.drawLine(x + w - 1, h - 1, x + w - 1, h - 1);
       }
       
       Font font = Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
       
       graphics.setFont(font);
       
       String name;
       String text = "Friends";

       if (k != -1) {
           if (((ContactEntry) items.elementAt(k)).getKind() == 2) {
               text = "Group Chat";
           } else if (((ContactEntry) items.elementAt(k)).getKind() == 3) {
               text = ((ContactEntry) items.elementAt(k)).getGroupName();
           } else {
               text = ((ContactEntry) items.elementAt(k)).getDisplayName();
           }
       }

       name = MainCanvas.truncateText(text, w - h, graphics);

       graphics.setColor(0x000000);

       // The name is centred in the tab area to the right of the slanted edge, which is w - h
       // pixels wide.
       int startX = x + h + (w - h) / 2 - font.stringWidth(name) / 2;
       int startY = 2;

       graphics.drawString(name, startX, startY, 20);
       
       // Every tab has the same width, half the panel width less 12.
       return w;
   }

    /**
     * Select a conversation by index
     * @param idx index to select
     */
    public final void setSelectedIndex(int idx) {
    	
        synchronized (this) {
            selectedIndex = idx;
            if (idx != -1) {
                // The window is set so the chosen tab is the bottom one, with its predecessor as
                // the top one.
                topIndex = idx - 1;
                bottomIndex = idx;
            } else {
                topIndex = -1;
                // When nothing is selected the first conversation, if any, becomes the bottom of
                // the window.
                bottomIndex = items.size() > 0 ? 0 : -1;
            }
        }
    }

    /**
     * Linear blend from the first colour at start to the second at stop; with start 0, stop 10 and
     * y 5, red 197 and 243 give 220. Stop must differ from start or the division throws.
     */
    public static int[] interpolateColor(int r1, int g1, int b1, int r2, int g2, int b2, int y, int start, int stop) {
        return (new int[] {
        		(r2 * (y - start) + r1 * (stop - y)) / (stop - start),
                (g2 * (y - start) + g1 * (stop - y)) / (stop - start),
                (b2 * (y - start) + b1 * (stop - y)) / (stop - start)
            });
    }


    /**
     * Handle up/down key events
     * @param direction 1 up, 2 down
     */
    public final void moveSelection(int direction) {
    	
        synchronized (this) {
            if (direction == 1) {
            	
            	// Scroll up
                if (selectedIndex >= 0) {
                    // Moving up from index 0 leaves selectedIndex at -1, which deselects every
                    // conversation.
                    selectedIndex--;
                    if (selectedIndex < topIndex) {
                        topIndex--;
                        bottomIndex--;
                    }
                }
            } else if (direction == 2 && selectedIndex < items.size() - 1) {
            	// Scroll down
                selectedIndex++;
                if (selectedIndex > bottomIndex) {
                    topIndex++;
                    bottomIndex++;
                }
            }

            // Mode 10 is the state with no conversation selected and mode 6 is the state with one
            // selected, matching removeSelected.
            if (selectedIndex == -1) {
                MainCanvas.mode = 10;
            } else {
                // Selecting an unread conversation marks it read and tells the owner.
                if (((ContactEntry) items.elementAt(selectedIndex)).isUnread()) {
                    
                	// Read the message
                	((ContactEntry) items.elementAt(selectedIndex)).setUnread(false);
                    owner.onMessageRead();
                }
                MainCanvas.mode = 6;
            }
        }
        owner.repaint();
    }
}

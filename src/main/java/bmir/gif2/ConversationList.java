package bmir.gif2;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import support.AlertHelper;
import bmir.client.com.projectgoth.Roshan.ChatCanvas;

public final class ConversationList
{
    private ContactDirectory registry;
    
    private ChatCanvas owner;
    
    private Vector items;
    
    private int topIndex;
    
    private int bottomIndex;
    
    private int selectedIndex;
    
    private static int panelWidth;
    
    private static int panelHeight;
    
    public ConversationList(final ChatCanvas owner, final ContactDirectory registry) {
        this.topIndex = -1;
        this.bottomIndex = -1;
        this.selectedIndex = -1;
        this.owner = owner;
        this.registry = registry;
        this.items = new Vector();
    }
    
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    public final void clear() {
        synchronized (this) {
            this.items.removeAllElements();
            ContactDirectory.reset();
            this.selectedIndex = (this.topIndex = (this.bottomIndex = -1));
        }
    }
    
    public final ChatItem getItem(final int index) {
        return (ChatItem)this.items.elementAt(index);
    }
    
    public final void setPresence(final int contactId, final int presence) {
        synchronized (this.items) {
            int index = -1;
            for (int i = 0; i < this.items.size(); ++i) {
                if (((ChatItem)this.items.elementAt(i)).getContactId() != -1 && ((ChatItem)this.items.elementAt(i)).getContactId() == contactId) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                return;
            }
            if (((ChatItem)this.items.elementAt(index)).getPresence() != presence) {
                ((ChatItem)this.items.elementAt(index)).addMessage(3, "Info", new StringBuffer(String.valueOf(((ChatItem)this.items.elementAt(index)).getName())).append((presence == 1) ? " is online" : ((presence == 3) ? " is busy" : ((presence == 4) ? " is away" : " is offline"))).toString().trim(), null, (short)1, -1, -1);
                if (this.selectedIndex != index && !((ChatItem)this.items.elementAt(index)).hasUnread()) {
                    ((ChatItem)this.items.elementAt(index)).setUnread(true);
                    this.owner.onChatUnread();
                }
                if (ChatCanvas.readSetting(2) == 1) {
                    AlertHelper.playAlert(AlertType.INFO, this.owner.navigator);
                }
            }
        }
    }
    
    public final void removeSelected() {
        synchronized (this) {
            synchronized (this.items) {
                if (this.selectedIndex != -1) this.items.removeElementAt(this.selectedIndex);
                if (this.selectedIndex != -1) {
                    if (this.selectedIndex != this.bottomIndex) {
                        if (this.selectedIndex == this.topIndex) {
                            this.selectedIndex--;
                            this.topIndex--;
                            --this.bottomIndex;
                        }
                    }
                    else if ((this.items.size() <= 0 || this.bottomIndex != 0) && this.bottomIndex > this.items.size() - 1) {
                        if (this.items.size() == 0 && this.bottomIndex == 0) {
                            this.selectedIndex--;
                            --this.bottomIndex;
                        }
                        else {
                            this.selectedIndex--;
                            --this.bottomIndex;
                            --this.topIndex;
                        }
                    }
                }
            }
            ChatCanvas.screenState = ((this.selectedIndex == -1) ? 10 : 6);
        }
    }
    
    public final void addContact(final Attributes attributes, final int networkType, final int mode) {
        synchronized (this) {
            synchronized (this.items) {
                int index = -1;
                for (int i = 0; i < this.items.size(); ++i) {
                    if ((((ChatItem)this.items.elementAt(i)).getUrl() != null && ((ChatItem)this.items.elementAt(i)).getUrl().equals(attributes.url)) || (((ChatItem)this.items.elementAt(i)).getCaption() != null && ((ChatItem)this.items.elementAt(i)).getCaption().equals(attributes.caption)) || (((ChatItem)this.items.elementAt(i)).getHint() != null && ((ChatItem)this.items.elementAt(i)).getHint().equals(attributes.hint)) || (((ChatItem)this.items.elementAt(i)).getSource() != null && ((ChatItem)this.items.elementAt(i)).getSource().equals(attributes.source)) || (((ChatItem)this.items.elementAt(i)).getTarget() != null && ((ChatItem)this.items.elementAt(i)).getTarget().equals(attributes.target))) {
                        index = i;
                        ((ChatItem)this.items.elementAt(i)).setAttributes(attributes);
                        break;
                    }
                }
                if (index != -1) {
                    ((ChatItem)this.items.elementAt(index)).setNetworkType(networkType);
                    this.setSelection(index);
                    if (((ChatItem)this.items.elementAt(index)).hasUnread()) {
                        ((ChatItem)this.items.elementAt(index)).setUnread(false);
                        final ChatCanvas owner = this.owner;
                        --owner.unreadCount;
                        if (this.owner.unreadCount <= 0) {
                            ChatCanvas.unreadIndicator = false;
                        }
                    }
                }
                else {
                    this.items.addElement(new ChatItem(attributes, networkType, null, 1, this.owner));
                    this.topIndex = this.items.size() - 2;
                    this.bottomIndex = this.items.size() - 1;
                    this.selectedIndex = this.bottomIndex;
                }
            }
            this.owner.setView(0);
            ChatCanvas.screenState = 6;
        }
    }
    
    public final void appendMessage(final String groupName, final String url) {
        synchronized (this) {
            int selectedIndex = -1;
            if (url != null) {
                for (int i = 0; i < this.items.size(); ++i) {
                    if (url.equals(((ChatItem)this.items.elementAt(i)).getUrl())) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            else {
                selectedIndex = this.selectedIndex;
            }
            if (selectedIndex != -1) {
                final ChatItem chatItem = (ChatItem)this.items.elementAt(selectedIndex);
                chatItem.setGroupName(groupName);
                chatItem.setAttributes((Attributes)null);
                chatItem.setChatType(2);
            }
        }
    }
    
    public final void addMessage(int messageType, final int contactId, final String text, final int networkType, final String sourceId, String senderName, final int chatType, final String groupName, final String payload, final short flags, final int option, final int value) {
        synchronized (this) {
            synchronized (this.items) {
                int index = -1;
                ChatItem chatItem = null;
                for (int i = 0; i < this.items.size(); ++i) {
                    chatItem = (ChatItem)this.items.elementAt(i);
                    if (sourceId != null && networkType == 1 && chatItem.getUrl() != null && chatItem.getUrl().equals(sourceId)) {
                        index = i;
                        break;
                    }
                    if (sourceId != null && networkType == 4 && chatItem.getCaption() != null && chatItem.getCaption().equals(sourceId)) {
                        index = i;
                        break;
                    }
                    if (sourceId != null && networkType == 6 && chatItem.getHint() != null && chatItem.getHint().equals(sourceId)) {
                        index = i;
                        break;
                    }
                    if (sourceId != null && networkType == 5 && chatItem.getSource() != null && chatItem.getSource().equals(sourceId)) {
                        index = i;
                        break;
                    }
                    if (sourceId != null && networkType == 8 && chatItem.getTarget() != null && chatItem.getTarget().equals(sourceId)) {
                        index = i;
                        break;
                    }
                    if ((chatType == 3 || chatType == 2) && chatItem.getGroupName() != null && chatItem.getGroupName().equals(groupName)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    if (chatType == 3 || chatType == 2) {
                        if (groupName.equals(senderName)) {
                            messageType = 3;
                        }
                        ((ChatItem)this.items.elementAt(index)).addMessage(messageType, (messageType == 3) ? ((chatType == 2) ? "Group Chat" : senderName) : senderName, text.trim(), payload, flags, option, value);
                    }
                    else {
                        if (sourceId.equals(senderName)) {
                            senderName = chatItem.getName();
                        }
                        ((ChatItem)this.items.elementAt(index)).addMessage(messageType, senderName, text.trim(), payload, flags, option, value);
                    }
                }
                else {
                    ChatItem newItem;
                    if (chatType == 3 || chatType == 2) {
                        newItem = new ChatItem(null, networkType, groupName, chatType, this.owner);
                        if (groupName.equals(senderName)) {
                            messageType = 3;
                        }
                    }
                    else if (contactId != -1) {
                        if (this.registry.indexOfContact(contactId) != -1) {
                            newItem = new ChatItem(ContactDirectory.getContact(this.registry.indexOfContact(contactId)), networkType, null, chatType, this.owner);
                        }
                        else {
                            final Attributes attributes = new Attributes(sourceId, -1, -1, 0);
                            attributes.setAttribute(57, sourceId);
                            if (networkType == 4) {
                                attributes.setAttribute(59, sourceId);
                            }
                            if (networkType == 6) {
                                attributes.setAttribute(75, sourceId);
                            }
                            if (networkType == 8) {
                                attributes.setAttribute(79, sourceId);
                            }
                            if (networkType == 5) {
                                attributes.setAttribute(77, sourceId);
                            }
                            newItem = new ChatItem(attributes, networkType, null, chatType, this.owner);
                        }
                    }
                    else {
                        final Attributes attributes2 = new Attributes(sourceId, -1, -1, 0);
                        attributes2.setAttribute(57, sourceId);
                        newItem = new ChatItem(attributes2, networkType, null, chatType, this.owner);
                    }
                    this.items.addElement(newItem);
                    index = this.items.size() - 1;
                    if (this.bottomIndex == this.topIndex) {
                        this.bottomIndex = index;
                    }
                    ((ChatItem)this.items.elementAt(index)).addMessage(messageType, (newItem.getName() != null) ? newItem.getName() : ((messageType == 3 && newItem.getChatType() == 2) ? "Group Chat" : senderName), text.trim(), payload, flags, option, value);
                    if (chatType == 3) {
                        this.setSelection(index);
                        ChatCanvas.screenState = 6;
                    }
                }
                if (this.selectedIndex != index && !((ChatItem)this.items.elementAt(index)).hasUnread()) {
                    ((ChatItem)this.items.elementAt(index)).setUnread(true);
                    this.owner.onChatUnread();
                }
            }
            if (ChatCanvas.readSetting(2) == 1) {
                AlertHelper.playAlert(AlertType.INFO, this.owner.navigator);
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        synchronized (this) {
            synchronized (this.items) {
                for (int i = 0; i < ConversationList.panelHeight - 1; ++i) {
                    final int[] interpolateColor = interpolateColor(197, 218, 247, 243, 248, 254, i, 0, ConversationList.panelHeight - 2);
                    graphics.setColor(interpolateColor[0], interpolateColor[1], interpolateColor[2]);
                    graphics.drawLine(0, i, ConversationList.panelWidth, i);
                }
                graphics.setColor(59, 97, 156);
                graphics.drawLine(0, ConversationList.panelHeight - 1, ConversationList.panelWidth, ConversationList.panelHeight - 1);
                // Left arrow, highlighted when a hidden tab on that side has unread messages
                if (this.topIndex >= 0) {
                    boolean hasUnread = false;
                    for (int j = 0; j < this.topIndex; ++j) {
                        if (((ChatItem)this.items.elementAt(j)).hasUnread()) {
                            hasUnread = true;
                            break;
                        }
                    }
                    final int arrowY = ConversationList.panelHeight / 2 + 3;
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(1, arrowY - 4, 5, arrowY - 8);
                    graphics.drawLine(5, arrowY - 8, 5, arrowY);
                    graphics.drawLine(5, arrowY, 1, arrowY - 4);
                    if (hasUnread && this.owner.cursorVisible) {
                        graphics.setColor(255, 128, 0);
                        graphics.drawLine(2, arrowY - 4, 2, arrowY - 4);
                        graphics.drawLine(3, arrowY - 5, 3, arrowY - 3);
                        graphics.drawLine(4, arrowY - 6, 4, arrowY - 2);
                    }
                }
                // Right arrow, likewise for the tabs past the visible ones
                if (this.bottomIndex < this.items.size() - 1) {
                    boolean hasUnread = false;
                    for (int k = this.items.size() - 1; k > this.bottomIndex; --k) {
                        if (((ChatItem)this.items.elementAt(k)).hasUnread()) {
                            hasUnread = true;
                            break;
                        }
                    }
                    final int arrowY = ConversationList.panelHeight / 2 + 3;
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(ConversationList.panelWidth - 2, arrowY - 4, ConversationList.panelWidth - 6, arrowY - 8);
                    graphics.drawLine(ConversationList.panelWidth - 6, arrowY - 8, ConversationList.panelWidth - 6, arrowY);
                    graphics.drawLine(ConversationList.panelWidth - 6, arrowY, ConversationList.panelWidth - 2, arrowY - 4);
                    if (hasUnread && this.owner.cursorVisible) {
                        graphics.setColor(255, 128, 0);
                        graphics.drawLine(ConversationList.panelWidth - 5, arrowY - 6, ConversationList.panelWidth - 5, arrowY - 2);
                        graphics.drawLine(ConversationList.panelWidth - 4, arrowY - 5, ConversationList.panelWidth - 4, arrowY - 3);
                        graphics.drawLine(ConversationList.panelWidth - 3, arrowY - 4, ConversationList.panelWidth - 3, arrowY - 4);
                    }
                }
                // Tabs overlap and are drawn right to left; the selected one is drawn last, on top
                int tabX = 8;
                int selectedTabX = 8;
                for (int index = this.topIndex; index < this.bottomIndex; ++index) {
                    tabX += (ConversationList.panelWidth - 12) / 2 - ConversationList.panelHeight / 2;
                }
                for (int index = this.bottomIndex; index >= this.topIndex; --index) {
                    if (index == this.selectedIndex) {
                        selectedTabX = tabX;
                        tabX -= (ConversationList.panelWidth - 12) / 2 - ConversationList.panelHeight / 2;
                    }
                    else {
                        tabX -= this.drawTab(tabX, index, false, graphics) - ConversationList.panelHeight / 2;
                    }
                }
                this.drawTab(selectedTabX, (this.items.size() == 0) ? -1 : this.selectedIndex, true, graphics);
            }
        }
    }
    
    private int drawTab(final int x, final int index, final boolean selected, final Graphics graphics) {
        final int tabWidth = (ConversationList.panelWidth - 12) / 2;
        graphics.setColor(59, 97, 156);
        graphics.drawLine(x, ConversationList.panelHeight - 1, x + ConversationList.panelHeight - 1, 0);
        graphics.drawLine(x + ConversationList.panelHeight - 1, 0, x + tabWidth, 0);
        graphics.drawLine(x + tabWidth, 0, x + tabWidth, ConversationList.panelHeight - 1);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(x + 2, ConversationList.panelHeight - 2, x + ConversationList.panelHeight - 1, 1);
        graphics.drawLine(x + ConversationList.panelHeight - 1, 1, x + tabWidth - 1, 1);
        graphics.drawLine(x + tabWidth - 1, 2, x + tabWidth - 1, selected ? (ConversationList.panelHeight - 1) : (ConversationList.panelHeight - 2));
        for (int i = 2; i <= ConversationList.panelHeight - 2; ++i) {
            int[] interpolateColor;
            if (selected) {
                interpolateColor = interpolateColor(213, 230, 251, 142, 179, 231, i, 3, ConversationList.panelHeight - 1);
            }
            else if (index == -1 || index >= this.items.size() || !((ChatItem)this.items.elementAt(index)).hasUnread() || !this.owner.cursorVisible) {
                interpolateColor = interpolateColor(228, 238, 252, 192, 216, 249, i, 3, ConversationList.panelHeight - 2);
            }
            else {
                interpolateColor = interpolateColor(245, 194, 88, 255, 128, 0, i, 3, ConversationList.panelHeight - 2);
            }
            graphics.setColor(interpolateColor[0], interpolateColor[1], interpolateColor[2]);
            graphics.drawLine(x + ConversationList.panelHeight + 1 - i, i, x + tabWidth - 2, i);
        }
        if (selected) {
            graphics.setColor(142, 179, 231);
            graphics.drawLine(x + 2, ConversationList.panelHeight - 1, x + tabWidth - 1, ConversationList.panelHeight - 1);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(x + 1, ConversationList.panelHeight - 1, x + 1, ConversationList.panelHeight - 1);
            graphics.drawLine(x + tabWidth - 1, ConversationList.panelHeight - 1, x + tabWidth - 1, ConversationList.panelHeight - 1);
        }
        graphics.setFont(Font.getFont(64, selected ? 1 : 0, 8));
        String title = "Friends";
        if (index != -1) {
            if (((ChatItem)this.items.elementAt(index)).getChatType() == 2) {
                title = "Group Chat";
            }
            else if (((ChatItem)this.items.elementAt(index)).getChatType() == 3) {
                title = ((ChatItem)this.items.elementAt(index)).getGroupName();
            }
            else {
                title = ((ChatItem)this.items.elementAt(index)).getName();
            }
        }
        final String truncateText = ChatCanvas.truncateText(title, tabWidth - ConversationList.panelHeight, graphics);
        graphics.setColor(0, 0, 0);
        graphics.drawString(truncateText, x + ConversationList.panelHeight + (tabWidth - ConversationList.panelHeight) / 2 - graphics.getFont().stringWidth(truncateText) / 2, 2, 20);
        return tabWidth;
    }
    
    public final void setSelection(final int selectedIndex) {
        synchronized (this) {
            this.selectedIndex = selectedIndex;
            if (selectedIndex != -1) {
                this.bottomIndex = selectedIndex;
                this.topIndex = selectedIndex - 1;
            }
            else {
                this.topIndex = -1;
                this.bottomIndex = ((this.items.size() > 0) ? (selectedIndex + 1) : -1);
            }
        }
    }
    
    // Linear blend between two RGB colours at position within [start, end]
    public static int[] interpolateColor(final int fromRed, final int fromGreen, final int fromBlue, final int toRed, final int toGreen, final int toBlue, final int position, final int start, final int end) {
        final int[] array = new int[3];
        array[0] = (toRed * (position - start) + fromRed * (end - position)) / (end - start);
        array[1] = (toGreen * (position - start) + fromGreen * (end - position)) / (end - start);
        array[2] = (toBlue * (position - start) + fromBlue * (end - position)) / (end - start);
        return array;
    }
    
    public final void moveSelection(final int direction) {
        synchronized (this) {
            if (direction == 1) {
                if (this.selectedIndex >= 0) {
                    --this.selectedIndex;
                    if (this.selectedIndex < this.topIndex) {
                        --this.topIndex;
                        --this.bottomIndex;
                    }
                }
            }
            else if (direction == 2 && this.selectedIndex < this.items.size() - 1) {
                ++this.selectedIndex;
                if (this.selectedIndex > this.bottomIndex) {
                    ++this.topIndex;
                    ++this.bottomIndex;
                }
            }
            if (this.selectedIndex == -1) {
                ChatCanvas.screenState = 10;
            }
            else {
                if (((ChatItem)this.items.elementAt(this.selectedIndex)).hasUnread()) {
                    ((ChatItem)this.items.elementAt(this.selectedIndex)).setUnread(false);
                    this.owner.onChatRead();
                }
                ChatCanvas.screenState = 6;
            }
        }
        this.owner.repaint();
    }
    
    static {
        ConversationList.panelWidth = ChatCanvas.screenWidth;
        ConversationList.panelHeight = ChatCanvas.headerHeight;
    }
}

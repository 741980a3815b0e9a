package bmir.browser2;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import alerts.AlertHelper;
import bmir.browser2.com.projectgoth.Roshan.ChatCanvas;

/**
 * Horizontal tab strip over the title bar. Only the tabs from firstVisible to lastVisible are
 * drawn. selected is -1 when the leading "Friends" tab is active, which is screen 10; any other
 * index is screen 6.
 */
public final class ContactTabs{
	private static int screenWidth = ChatCanvas.screenWidth;
	private static int screenHeight = ChatCanvas.titleBarHeight;
	
	public ContactTabs(ChatCanvas canvas, Roster roster) {
		this.canvas=canvas;
		this.roster=roster;
		entries = new Vector();
	}

	public final int getSelected(){
		return this.selected;
	}
		
	// removes all tabs from the screen
	public final void clear(){
		synchronized (this) {
			entries.removeAllElements();
			Roster.reset();
			selected = -1;
			firstVisible = -1;
			lastVisible = -1;
		}
		
	}
	
	public final ChatItem getItem(int i){
		return (ChatItem) entries.elementAt(i);
	}
	
	/**
	 * Adds a status line to the user's tab only when the presence value actually changes, so
	 * repeated identical updates add nothing.
	 */
	public final void updatePresence(int userid, int presence){
		synchronized (entries) {
			int itemindex=-1;
			// find the tab of this user
			for (int i = 0; i < entries.size(); i++) {
				if (((ChatItem)entries.elementAt(i)).getContactId()!=-1 && ((ChatItem)entries.elementAt(i)).getContactId()==userid) {
					itemindex = i;
					break;
				}
			}
			if (itemindex != -1 && ((ChatItem)entries.elementAt(itemindex)).getPresence()!=presence){
				((ChatItem)entries.elementAt(itemindex)).addMessage(3, "Info", (((ChatItem)entries.elementAt(itemindex)).getName()+(presence==1?" is online":(presence==3?" is busy":(presence==4?" is away":" is offline")))).trim(), null, (short) 1, -1, -1);
				// The unread flag is set only once per tab. This keeps beginTask calls matched
				// with the endTask call made when the tab is later opened.
				if (selected!=itemindex && !((ChatItem)entries.elementAt(itemindex)).isUnread()){
					((ChatItem)entries.elementAt(itemindex)).setUnread(true);
					canvas.beginTask();
				}
				
				if (ChatCanvas.readSetting(2) == 1) {
					AlertHelper.play(AlertType.INFO, this.canvas.displayHost);
				}

			}
		}
	}
	
	/**
	 * Removes the selected tab and shifts the visible window left when the removed tab sat at its
	 * right or left edge. Either way the strip never points past the end of the list.
	 */
	public final void removeSelected(){
		synchronized (this) {
		synchronized (entries) {
			if (selected!=-1) entries.removeElementAt(selected);
		if (selected==-1){
		}
		else if (selected==lastVisible){
			if (entries.size()>0 && lastVisible==0){
			}
			else if (lastVisible>entries.size()-1){
				if (entries.size()==0 && lastVisible==0){
					selected--;
					lastVisible--;
				}
				else {
					selected--;
					lastVisible--;
					firstVisible--;
				}
			}
		}
		else if (selected==firstVisible){
			selected--;
			firstVisible--;
			lastVisible--;
		}
		}
		// Falls back to the Friends screen (10) once nothing is selected. Otherwise the chat
		// screen (6) stays.
		ChatCanvas.currentScreen=(selected==-1?10:6);
		}
	}

	/**
	 * An existing tab matches if any one of its five identifiers equals the buddy's. The first
	 * match wins and takes the new buddy data.
	 */
	public final void addOrUpdateContact(Buddy buddy, int contactrecid, int datarecid){
		synchronized (this) {
		synchronized (entries) {
			int itemindex=-1;
			for (int i = 0; i < entries.size(); i++) {
				if (
					(((ChatItem)entries.elementAt(i)).getDescription()!=null
					&& ((ChatItem)entries.elementAt(i)).getDescription().equals(buddy.description))
					||
					(((ChatItem)entries.elementAt(i)).getUrl()!=null
					&& ((ChatItem)entries.elementAt(i)).getUrl().equals(buddy.url))
					||
					(((ChatItem)entries.elementAt(i)).getUnit()!=null
					&& ((ChatItem)entries.elementAt(i)).getUnit().equals(buddy.unit))
					||
					(((ChatItem)entries.elementAt(i)).getPrefix()!=null
					&& ((ChatItem)entries.elementAt(i)).getPrefix().equals(buddy.prefix))
					||
					(((ChatItem)entries.elementAt(i)).getSuffix()!=null
					&& ((ChatItem)entries.elementAt(i)).getSuffix().equals(buddy.suffix))
				){
					((ChatItem)entries.elementAt(i)).setBuddy(buddy);
					itemindex=i;
					break;
				}
			}
			if (itemindex!=-1){
				((ChatItem)entries.elementAt(itemindex)).setContactRecId(contactrecid);
				setSelected(itemindex);
				// Opening an unread tab releases its pending task. The loading blink stops once no
				// tasks remain.
				if (((ChatItem)entries.elementAt(itemindex)).isUnread()){
					((ChatItem)entries.elementAt(itemindex)).setUnread(false);
					canvas.pendingTasks--;
					if (canvas.pendingTasks<=0)
						ChatCanvas.loadingBlink=false;
				}
			}
			else {
				// A new tab goes at the end and is selected. The window becomes the last two
				// entries, e.g. with 3 tabs it shows indices 1..2.
				ChatItem entry=new ChatItem(buddy,contactrecid,null,1, this.canvas);
				entries.addElement(entry);
				firstVisible=selected=lastVisible=entries.size()-1;
				firstVisible--;
			}
		}
		canvas.setSubState(0);
		ChatCanvas.currentScreen=6;
		}
	}

	/**
	 * A null id targets the selected tab. The item becomes type 2 and loses its buddy.
	 */
	public final void setItemText(String text, String id){
		synchronized (this) {
		int itemindex=-1;
		if (id!=null)
			for (int i = 0; i < entries.size(); i++) {
				if (id.equals(((ChatItem)entries.elementAt(i)).getDescription())){
					itemindex=i;
					break;
				}
			}
		else
			itemindex=selected;
		if (itemindex!=-1){
			ChatItem item;
			(item = (ChatItem)entries.elementAt(itemindex)).setText(text);
			item.setBuddy((Buddy)null);
			item.setType(2);
		}
		}
	}
	
	/**
	 * Finds the tab for an incoming message. The contact code picks the identifier to compare: 1
	 * description, 4 url, 6 unit, 5 prefix, 8 suffix. Groups 2 and 3 compare the group identifier
	 * instead. If no tab matches, a new one is created.
	 */
	public final void addMessage (int status, 
			int contactId,
			String text, 
			int contact, 
			String contactIdentifier, 
			String sender, 
			int group, 
			String groupIdentifier, 
			String senderIdentifier, 
			short dataid,
			int contactrecid,
			int datarecid){

		synchronized (this) {
		synchronized (this.entries) {
			int itemindex=-1;
			ChatItem item=null;
			for (int i = 0; i< this.entries.size(); i++) {
				item = (ChatItem)this.entries.elementAt(i);
				if (contactIdentifier!=null && contact==1 && item.getDescription()!=null
						&& item.getDescription().equals(contactIdentifier)){
					itemindex=i;
					break;
				}
				if (contactIdentifier!=null && contact==4 && item.getUrl()!=null
						&& item.getUrl().equals(contactIdentifier)){
					itemindex=i;
					break;
				}
				if (contactIdentifier!=null && contact==6 && item.getUnit()!=null
						&& item.getUnit().equals(contactIdentifier)){
					itemindex=i;
					break;
				}
				if (contactIdentifier!=null && contact==5 && item.getPrefix()!=null
						&& item.getPrefix().equals(contactIdentifier)){
					itemindex=i;
					break;
				}
				if (contactIdentifier!=null && contact==8 && item.getSuffix()!=null
						&& item.getSuffix().equals(contactIdentifier)){
					itemindex=i;
					break;
				}
				if ((group==3 || group==2) && item.getGroupIdentifier()!=null 
						&& item.getGroupIdentifier().equals(groupIdentifier)){
					itemindex=i;
					break;
				}
			}
			if (itemindex!=-1){
				// A group message whose sender equals the group identifier is shown as status 3.
				// In group 2 it is labelled "Group Chat".
				if  (group==3 || group==2){
					if (groupIdentifier.equals(sender))
						status=3;
					((ChatItem)this.entries.elementAt(itemindex)).addMessage(status, 
						status==3 && group==2?"Group Chat":sender, 
						text.trim(), 
						senderIdentifier, 
						dataid,
						contactrecid,
						datarecid);
				}
				else {
					// In a direct chat, a sender equal to the contact identifier is replaced by
					// the tab's display name.
					if (contactIdentifier.equals(sender))
						sender=(((ChatItem)this.entries.elementAt(itemindex)).getName());
					((ChatItem)this.entries.elementAt(itemindex)).addMessage(status, 
						sender, 
						text.trim(), 
						senderIdentifier, 
						dataid,
						contactrecid,
						datarecid
					);
				}
			}
			else {
				ChatItem citem;
				if  (group==3 || group==2){
					citem=new ChatItem(null, contact,groupIdentifier,group, this.canvas);
					if (groupIdentifier.equals(sender))
						status=3;
				}
				else {
					// A known roster contact reuses its Buddy. Otherwise a placeholder Buddy
					// carries the identifier, and an extra property is set according to the
					// contact code.
					if (contactId!=-1){
						if (roster.indexOf(contactId)!=-1)
							citem=new ChatItem(Roster.getBuddy(roster.indexOf(contactId)), contact, null, group, this.canvas);
						else {
							Buddy b=new Buddy(contactIdentifier, -1, -1, 0);
							b.setProperty(57, contactIdentifier);
							if (contact==4)
								b.setProperty(59, contactIdentifier);
							if (contact==6)
								b.setProperty(75, contactIdentifier);
							if (contact==8)
								b.setProperty(79, contactIdentifier);
							if (contact==5)
								b.setProperty(77, contactIdentifier);
							citem=new ChatItem(b, contact,null, group, this.canvas);
						}
					}
					else {
						Buddy b=new Buddy(contactIdentifier, -1, -1, 0);
						b.setProperty(57, contactIdentifier);
						citem=new ChatItem(b, contact,null, group, this.canvas);
					}
				}
				this.entries.addElement(citem);
				itemindex=this.entries.size()-1;
				// The window grows to include the new tab only when it currently spans a single
				// position.
				if (lastVisible==firstVisible)
					lastVisible=itemindex;

				((ChatItem)this.entries.elementAt(itemindex)).addMessage(
					status, 
					citem.getName()!=null?citem.getName():(status==3 && citem.getType()==2?"Group Chat":sender), 
					text.trim(), 
					senderIdentifier, 
					dataid, 
					contactrecid,
					datarecid
				);
				// Only group 3 switches straight to the new tab. Other new tabs just wait as
				// unread.
				if (group==3){
					setSelected(itemindex);
					ChatCanvas.currentScreen=6;
				}
			}
			// Marks the tab unread only if it is not the one on screen and not already unread, so
			// each tab holds at most one pending task.
			if (selected!=itemindex && !((ChatItem)this.entries.elementAt(itemindex)).isUnread()){
				((ChatItem)this.entries.elementAt(itemindex)).setUnread(true);
				canvas.beginTask();
			}
				
		}
		if (ChatCanvas.readSetting(2) == 1) {
			AlertHelper.play(AlertType.INFO, this.canvas.displayHost);
		}		
		}
	}

	/**
	 * Draws the strip background, scroll arrows and tabs. Both locks are held so the list and
	 * indices cannot change mid-paint.
	 */
	public final void paint(Graphics g){
		synchronized (this) {
		synchronized (entries) {
			
			// Draw tab background
			for (int i = 0; i < screenHeight-1; i++) {
				int[] coloursarray={ 0xc5, 0xda, 0xf7, 0xf3, 0xf8, 0xfe };
				int[] colors=interpolate(
						coloursarray[0], coloursarray[1], coloursarray[2], 
						coloursarray[3], coloursarray[4], coloursarray[5],
						i, 0, screenHeight-2
						);
				g.setColor(colors[0], colors[1], colors[2]);			
				g.drawLine(0, i, screenWidth, i);
			}

			g.setColor(0x3b, 0x61, 0x9c);
			g.drawLine(0, screenHeight-1, screenWidth, screenHeight-1);

			// Draw left/right arrows for scrolling
			boolean moreIM;
			
			// A left arrow appears when tabs are hidden to the left. It blinks orange if any of
			// them is unread.
			if (firstVisible>=0){
				moreIM=false;
				for (int i = 0; i < firstVisible; i++) {
					if (((ChatItem)entries.elementAt(i)).isUnread()){
						moreIM=true;
						break;
					}
				}				
				
				int y=screenHeight/2+3;

				g.setColor(0x00, 0x00, 0x00);
				g.drawLine(1, y-4, 5, y-8);
				g.drawLine(5, y-8, 5, y);
				g.drawLine(5,y,1,y-4);
				
				if (moreIM && canvas.blinkVisible) {
					g.setColor(0xff, 0x80, 0x00);
					g.drawLine(2,y-4,2,y-4);
					g.drawLine(3,y-5,3,y-3);
					g.drawLine(4,y-6,4,y-2);
				}

			}
			
			if (lastVisible<entries.size()-1){
				moreIM=false;
				for (int i = entries.size()-1; i > lastVisible; i--) {
					if (((ChatItem)entries.elementAt(i)).isUnread()){
						moreIM=true;
						break;
					}
				}				

				int y=screenHeight/2+3;

				g.setColor(0x00, 0x00, 0x00);
				g.drawLine(screenWidth-2, y-4, screenWidth-6, y-8);
				g.drawLine(screenWidth-6, y-8, screenWidth-6, y);
				g.drawLine(screenWidth-6,y,screenWidth-2,y-4);

				if (moreIM && canvas.blinkVisible) {
					g.setColor(0xff, 0x80, 0x00);
					g.drawLine(screenWidth-5,y-6,screenWidth-5,y-2);
					g.drawLine(screenWidth-4,y-5,screenWidth-4,y-3);
					g.drawLine(screenWidth-3,y-4,screenWidth-3,y-4);
				}

			}	

			// Draw tabs		
			int initpos, left;
			// Evaluates to 8, the left margin of the first tab.
			initpos=left=screenHeight-screenHeight+8;
			
			// start at the position of the rightmost visible tab
			for (int i = firstVisible; i < lastVisible; i++) 
				initpos+=(((screenWidth-12)/2)-(screenHeight/2));
			// draw tabs in order of their index - right to left
			for (int i = lastVisible; i >= firstVisible; i--) 
				if (i==selected) {
					// remember the selected tab's position, it is drawn last on top
					left=initpos;
					// The selected tab is skipped here and drawn last, so it sits on top of its
					// neighbours.
					initpos-=(((screenWidth-12)/2)-(screenHeight/2));
				}
				else 
					// draw normal tabs
					initpos-=(drawTab(initpos,i,false,g)-(screenHeight/2));
			// With no entries, -1 draws the lone "Friends" tab.
			drawTab(left,entries.size()==0?-1:selected,true,g);
		}
		}
	}
	
	/**
	 * Draws one slanted tab at offset and returns its length. The selected tab runs to the bottom
	 * line so it merges with the content below.
	 */
	private final int drawTab(int offset, int entry, boolean selected, Graphics g){
		
		int tablength=(screenWidth-12)/2;
		
		// draw edges
		g.setColor(0x3b, 0x61, 0x9c);
		g.drawLine((offset), screenHeight-1, offset+(screenHeight-1), 0);
		g.drawLine((offset+(screenHeight-1)), 0, offset+ tablength, 0);
		g.drawLine((offset+tablength), 0, offset+tablength, screenHeight-1);
		g.setColor(0xff, 0xff, 0xff);
		g.drawLine((offset+2), screenHeight-2, offset+ (screenHeight-1), 1);
		int x2=(offset+tablength-1);
		g.drawLine((offset+(screenHeight-1)), 1, x2, 1);
		g.drawLine(x2, 2, x2, selected?screenHeight-1:screenHeight-2);
		
		// draw body

		for (int j = 2; j <= screenHeight-2; j++) {
			int[] coloursarray;
			if (selected)
				coloursarray=new int[]{213, 230, 251, 142, 179, 231};
			else if (entry!=-1 && entry<entries.size() && 
					((ChatItem)entries.elementAt(entry)).isUnread() 
					&& canvas.blinkVisible)
				coloursarray=new int[]{245, 194, 88, 255, 128, 0};
			else
				coloursarray=new int[]{0xe4, 0xee, 0xfc, 0xc0, 0xd8, 0xf9};
			
			int[] colors=interpolate(
					coloursarray[0], coloursarray[1], coloursarray[2], 
					coloursarray[3], coloursarray[4], coloursarray[5],
					j, 3, selected?screenHeight-1:screenHeight-2
				);
			g.setColor(colors[0], colors[1], colors[2]);
			
			int x=(offset+screenHeight+1-j);
			int width=(offset+ tablength-1-1);
			g.drawLine(x, j, width, j);
		}
		
		if (selected){
			g.setColor(0x8e, 0xb3, 0xe7);
			int y=(screenHeight-1);
			g.drawLine((offset+2),y, (offset+tablength-1), y);
			g.setColor(0xff, 0xff, 0xff);
			g.drawLine((offset+1),y,offset+1,y);
			g.drawLine((offset+tablength-1),y,offset+ tablength-1,y);
		}
		
		int textwidth=tablength-screenHeight;
		Font font=Font.getFont(Font.FACE_PROPORTIONAL, selected?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		// Entry -1 is the Friends tab. Type 2 shows "Group Chat", and type 3 shows the group
		// identifier.
		String line="Friends";
		if (entry!=-1){
			if (((ChatItem)entries.elementAt(entry)).getType()==2)
				line="Group Chat";
			else if (((ChatItem)entries.elementAt(entry)).getType()==3)
				line=((ChatItem)entries.elementAt(entry)).getGroupIdentifier();
			else line=((ChatItem)entries.elementAt(entry)).getName();
		}
		
		String xline=ChatCanvas.truncateText(line, textwidth, g);
		g.setColor(0x00,0x00,0x00);
		g.drawString(
				xline, 
				offset+screenHeight+(textwidth/2)-(font.stringWidth(xline)/2), 
				2, 
				Graphics.LEFT | Graphics.TOP
				);
		
		return tablength;
	}

	/**
	 * Selecting index i shows the two tabs i-1 and i. Selecting -1 resets the window to the start.
	 */
	public final void setSelected(int index){
		synchronized (this) {
			selected=index;
			if (selected!=-1){
				firstVisible=index-1;
				lastVisible=index;
			}
			else {
				firstVisible=-1;
				lastVisible=(entries.size()>0?index+1:-1);
			}
		}
	}
	
	// linear blend between two RGB colours for a position between start and end
	public static int[] interpolate(int r, int gr, int b, int sr, int sg, int sb, int pos, int start, int end){
		int[] ret=new int[3];
		ret[0]=((r*(end-pos))+(sr*(pos-start)))/(end-start);
		ret[1]=((gr*(end-pos))+(sg*(pos-start)))/(end-start);
		ret[2]=((b*(end-pos))+(sb*(pos-start)))/(end-start);
		return ret;
	}
	
	/**
	 * Direction 1 moves left and can go down to -1 (Friends). Direction 2 moves right up to the
	 * last tab. The window scrolls one step when the selection leaves it.
	 */
	public final void moveSelection(int direction){
		synchronized (this) {
		if (direction==1){
			if (selected>=0){
				selected--;
				if (selected<firstVisible){
					firstVisible--;
					lastVisible--;
				}
			}
		}
		else if (direction==2) {
			if (selected < entries.size()-1){
				selected++;
				if (selected>lastVisible){
					firstVisible++;
					lastVisible++;
				}
			}
		}

		if (selected==-1)
			ChatCanvas.currentScreen=10;
		else {
			// Viewing an unread tab clears it and calls endTask, balancing the earlier beginTask.
			if (((ChatItem)entries.elementAt(selected)).isUnread()){
				((ChatItem)entries.elementAt(selected)).setUnread(false);
				canvas.endTask();
			}
			ChatCanvas.currentScreen=6;
		}
		}
		((Canvas)canvas).repaint();
	}

	private int firstVisible=-1;
	private int lastVisible=-1;
	private int selected=-1;

	private Vector entries;
	private ChatCanvas canvas;
	private Roster roster;
}

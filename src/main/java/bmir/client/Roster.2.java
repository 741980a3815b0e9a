/*
 * Keeps the buddy list as one flat, shared Vector of Buddy entries: group headers (kind 0), each
 * followed by its contact rows (kind 1), plus other header entries. It also tracks a visible
 * window of rows from topIndex to bottomIndex and a selected index. Insert and remove keep groups
 * ordered by name and contacts ordered by network type then label, and then shift the window
 * indices. Navigation steps over kind-1 rows whose lastInGroup is 1, and the page and window
 * counts also jump over the children of groups whose expanded flag is set. updateBottom recomputes
 * bottomIndex from topIndex after each change, and paint draws the window either top-down from
 * topIndex or bottom-up from bottomIndex. Most state is static and most methods lock the items
 * vector, so every instance shares one list.
 */
package bmir.client;

import java.util.Vector;

import bmir.client.com.projectgoth.Roshan.ChatCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Roster{
	/**
	 * Supplies lineHeight, selectedGroup and setNetworkFlag, and is repainted after navigation.
	 */
	private ChatCanvas canvas; 
	/**
	 * Pixel height of one row: the canvas line height plus 6, never below iconWidth + 1. It is set
	 * by the constructor and shared by all instances.
	 */
	private static int rowHeight;	
	private static int margin = 2; 
	private static int iconGap = 3; 
	/**
	 * Computed once at class load from the ChatCanvas values, so later changes to contentHeight
	 * are not picked up. With margin 2, a content height of 200 gives 196.
	 */
	private static int listHeight = ChatCanvas.contentHeight-2*margin;
	/**
	 * Same rule for width. The scroll arrows are drawn in its last 6 pixels.
	 */
	private static int listWidth = ChatCanvas.screenWidth-2*margin;
	private static int textGap = 4;

	/**
	 * Last row index of the visible window, recomputed by updateBottom from topIndex. Unlike
	 * topIndex, it is per instance.
	 */
	private int bottomIndex = 0;
	private static int topIndex = 0;
	/**
	 * Direction chosen by the last paint: 0 draws down from topIndex, 1 draws up from bottomIndex.
	 */
	private static int scrollMode = 0;
	
	private static int iconWidth = 12;	
	/**
	 * When set, the next paint draws top-down whatever the selection is, and paint clears the
	 * flag.
	 */
	private static boolean repaintPending = false;
	/**
	 * A group header is followed by its childCount contact rows. findIndex, markChildren and
	 * renameContact rely on those rows being contiguous.
	 */
	private static Vector items;
	private static int selected;
	/**
	 * Scratch value that paint fills for each contact row before handing it to drawNetworkContact.
	 */
	private String networkLabel = "mig33";
	/**
	 * Contact last matched by updateContactStatus, or null when none matched.
	 */
	private static Buddy updatedItem = null;
	/**
	 * Replaced with a new vector by each getGroups call.
	 */
	private static Vector groups = null;	
	/**
	 * Truncated label shared by the draw methods while they draw one row.
	 */
	private static String labelText = null;
	/**
	 * Static, so a value computed for one row carries over to the next call.
	 */
	private static int iconIndex = 0;
	
	/**
	 * Top-left corner of the list area, set at the start of each paint.
	 */
	private int listX = 0;
	private int listY = 0;
	
	/**********************************************************************************/
	public Roster(ChatCanvas chatcanvas){
		canvas = chatcanvas;		
		// Constructing a Roster replaces the shared items vector, so a second instance discards
		// the first one's rows.
		items = new Vector();
		selected = 0;
		// Example: a line height of 5 gives 11, which the check below raises to 13 so that a
		// 12-pixel icon fits.
		rowHeight = canvas.lineHeight + 6;
		if (rowHeight < iconWidth+1){
			rowHeight = iconWidth+1;
		}
		items.addElement(new Buddy());
		// reset rebuilds the same one or two starting entries.
		if (ChatCanvas.chatRooms != null){
			items.addElement(new Buddy((byte)0));
		}				
	}
	
	/**********************************************************************************/
	public static void setRepaintPending(boolean repaintpending){
		repaintPending = repaintpending;
	}

	/**********************************************************************************/
	public static int getItemCount(){
		return items.size();
	}
	
	/**********************************************************************************/
	public final void selectLast(){
		synchronized(items){
			// If the last row is a hidden contact (kind 1, lastInGroup 1), walk back past every
			// preceding contact row to the header before them. This assumes a non-contact row
			// exists above them.
			int end = items.size()-1;
			if ((getItem(end).kind == 1) && (getItem(end).lastInGroup == 1)){
				while (getItem(--end).kind == 1);
			}
			bottomIndex = end;			
			selected = end;	
			//find top item
			int offset = listHeight;
			int j = end;
	    	while((offset >= 0)&& (j >= 0)){
		    	// Same hidden-contact skip as above. The skipped rows use no height.
		    	if ((getItem(j).kind == 1) && (getItem(j).lastInGroup == 1)){
		    		while (getItem(--j).kind == 1);
				}
		    	offset = offset - rowHeight;
		    	j--;
	    	}		    	
			topIndex = j+1;
		}
		((Canvas) canvas).repaint();
	}
	
	/**********************************************************************************/
	public final void pageDown(){
		synchronized(items){
			// The first press only moves the selection to the bottom of the current window; a
			// second press turns the page.
			if (selected != bottomIndex){			
				selected = bottomIndex;
			}
			else{
				// The new page starts at the old bottom row, so that row stays on screen. Rows are
				// counted forward, jumping over the children of expanded groups.
				topIndex = bottomIndex;				
				int offset = 0;
				int j = bottomIndex;
				while((offset < listHeight)&& (j <= items.size()-1)){
					if ((getItem(j).kind == 0) && (getItem(j).expanded == true)){
						j = j + getItem(j).childCount;
					}
					j++;
					offset = offset + rowHeight;
				}			
				
				// The list ran out before a full page, so selectLast recomputes the window
				// backwards from the end.
				if (offset < listHeight){
					selectLast();					
				}
				else{
					// j is one past the last counted row.
					bottomIndex = j-1;
					selected = j-1;
				}		
			}
		}
		((Canvas) canvas).repaint();
	}
	
	/**********************************************************************************/
	public final void selectFirst(){
		synchronized(items){
			topIndex = 0;
			selected = 0;
			updateBottom(topIndex);
		}			
		((Canvas) canvas).repaint();
	}
	
	/**********************************************************************************/
	public final void pageUp(){
		synchronized(items){
			// Mirror of pageDown: the first press selects the top row, and the second pages up
			// with the old top row as the new bottom.
			if (selected != topIndex){			
				selected = topIndex;
			}
			else{				
				bottomIndex = topIndex;
				int offset = listHeight;
				int j = topIndex;
		    	while((offset >= 0)&& (j >= 0)){
		    		// Hidden contacts (kind 1, lastInGroup 1) are passed without using any height.
		    		if ((getItem(j).kind != 1) || (getItem(j).lastInGroup != 1)){
		    			offset = offset - rowHeight;
		    		}
		    		j--;
		    	}		    	
		    	// A non-negative offset means index 0 was passed before the page filled, so the
		    	// view jumps to the start instead.
		    	if (offset >= 0){
		    		selectFirst();
				}
				else{
					topIndex = j+1;
					selected = j+1;	
				}
			}
		}			
		((Canvas) canvas).repaint();
	}
	
	/**********************************************************************************/
	public final void selectNext(){
		synchronized(items){
			// At the bottom of the window, if no visible row follows (nextIndex returns its
			// argument), the selection wraps to the first row. Otherwise the window scrolls by one
			// visible row.
			if (selected >= bottomIndex){
				if (nextIndex(bottomIndex) == bottomIndex){
					selectFirst();
					return;
				}				
				else{
					topIndex = nextIndex(topIndex);
				}								
			}		
			// Unlike the other navigation methods, this one requests no canvas repaint itself.
			selected = nextIndex(selected);
			updateBottom(topIndex);
		}			
	}
	
	/**********************************************************************************/
	public final void selectPrevious(){		
		synchronized(items){
			// At index 0 the selection wraps to the last row through selectLast.
			if (selected > 0){								
				// With the selection on the top row, the window scrolls up one row and the next
				// paint is forced to draw top-down from it.
				if (selected == topIndex){
					topIndex = previousIndex(topIndex);					
					selected = topIndex;
					repaintPending = true;
				}
				else{
					selected = previousIndex(selected);					
				}
				updateBottom(topIndex);
			}
			else{
				selectLast();
			}
		}
		((Canvas) canvas).repaint();
	}
	
	/**********************************************************************************/
	private int previousIndex(int previous){
		synchronized(items){
			// An index past the end, such as size after a removal, just steps back by one without
			// reading items.
			if (previous > items.size()-1){
				return previous-1;
			}
			else{
				// When the row above is a contact, back over each consecutive hidden contact.
				// Example: with a header at 2, hidden contacts at 3 and 4 and previous 5, previous
				// drops to 3 and the method returns 2.
				if (getItem(previous-1).kind == 1){
					while ((getItem(previous-1).kind == 1) && (getItem(previous-1).lastInGroup == 1)){						
						--previous;
					}
				}else if(getItem(previous).kind == 3){
					return previous;
				}
				return --previous;
			}			
		}		
	}
	
	/**********************************************************************************/
	private int nextIndex(int next){
		synchronized(items){
			// At the last index the argument itself is returned.
			if (next+1 <= items.size()-1){			
				// Kept so the caller gets its own index back when only hidden contacts follow.
				int temp = next;
				// Skip hidden contacts, while a visible contact stops the loop at once. Example:
				// next 4 with hidden contacts at 5 and 6 returns 7 when size is 8. When size is 7
				// the skip reaches the end and 4 is returned.
				if (getItem(next+1).kind == 1){
					while ((next+1 <= items.size()-1) && (getItem(next+1).kind == 1) && (getItem(next+1).lastInGroup == 1)){
						++next;
					}
				}
				if (next+1 > items.size()-1){
					return temp;
				}
				return ++next;
			}		
			else{
				return next;
			}
		}		
	}
	
	/**********************************************************************************/
	private int clampIndex(int index){
		synchronized(items){			
			// An index at or past the last element goes through previousIndex. With 5 items, 5
			// becomes 4, and 4 becomes whatever previousIndex(4) gives.
			if (index >= items.size()-1){				
				return previousIndex(index);
			}
			else{
				return index;
			}
		}
	}	
	
	/**********************************************************************************/
	public final boolean removeItem(Buddy item){
		synchronized(items){			
			int index;
			// findIndex matches only group headers and contact rows, so entries of any other kind
			// are reported as absent.
			if ((index = findIndex(item)) == -1){
				return false;
			}
			else{			
				if (item.kind == 1){
					// Before a contact row goes, the entry findIndex returns for a probe Buddy
					// built from the contact's groupId gets setGroupState(1, 1).
					getItem(findIndex(new Buddy("", item.groupId, false, 0))).setGroupState(1, 1);					
				}
				items.removeElementAt(index);				
				// The window start moves up when the removed row lay above it, or when it was the
				// top row and also the last one.
				if ((index < topIndex) || ((index == topIndex) && (index == items.size()))){
		    		topIndex = previousIndex(topIndex);
				}
				// The selection moves up when the removed row lay above it, or under the same
				// top-and-last test. clampIndex then pulls it back from the end of the list.
				if ((index < selected) || ((index == topIndex) && (index == items.size()))){
					selected = previousIndex(selected);
				}
				selected = clampIndex(selected);
				updateBottom(topIndex);
				return true;
			}
		}
	}
	
	/**********************************************************************************/
	public final void insertItem(Buddy item, boolean single, boolean merge){
		synchronized(items){			
			// Entries of kinds other than 0 and 1 keep index 0, so they go to the head of the
			// list.
			int index = 0;
			// A group header stops at the first header whose lowercased name compares >= its own,
			// passing every non-header row on the way. Example: with headers Family and Work, a
			// new group friends passes Family and its contacts and lands just before Work.
			if (item.kind == 0){	
				while ((index < items.size()) && ((getItem(index).kind != 0) ||
						((getItem(index).kind == 0) && 
								(getItem(index).name.toLowerCase().compareTo(item.name.toLowerCase()) < 0)))){
					index++;
				}
			}						
			else if (item.kind == 1){
				// A contact needs its group's header. If no header has the groupId, index reaches
				// size and the contact is appended at the end.
				while (index < items.size()){
					if ((getItem(index).kind == 0) && (getItem(index).groupId == item.groupId)){						
						// childCount is read below, after this call.
						getItem(index).setGroupState(0, 1);
						// Without merge, the group's expanded flag is cleared and attribute 70 of
						// each of its contacts is set to 0.
						if (merge == false){
							getItem(index).expanded = false;							
						}
						// A childCount of 1 puts the contact directly after the header.
						if (getItem(index).childCount == 1){
							index++;
							break;
						}
						index++;
						if (merge == false){							
							markChildren(0, index);
						}
						// Contacts form two blocks: networkType other than 99 first, then 99, each
						// ordered by lowercased label. A new row goes before the first row in its
						// block whose label compares >= its own.
						if (item.networkType != 99){
							while ((index <= items.size()-1) && (getItem(index).kind == 1) && (getItem(index).networkType != 99)){
								if (getItem(index).label.toLowerCase().compareTo(item.label.toLowerCase()) < 0){
									index++;
								}
								else{
									// Only the row at the insertion point is compared by
									// contactId. If it matches, it is dropped so the insert below
									// takes its place.
									if (getItem(index).contactId == item.contactId){										
										items.removeElementAt(index);										
									}
									break;
								}
							}
						}
						else{
							// A networkType 99 contact first skips the whole non-99 block.
							while ((index <= items.size()-1) && (getItem(index).kind == 1) && (getItem(index).networkType != 99)){
								index++;
							}
							while ((index <= items.size()-1) && (getItem(index).kind == 1)){
								if (getItem(index).label.toLowerCase().compareTo(item.label.toLowerCase()) < 0){
									index++;
								}
								else{
									if (getItem(index).contactId == item.contactId){										
										items.removeElementAt(index);										
									}
									break;
								}
							}
						}																		
						break;
					}
					index++;
				}					
			}						
			items.insertElementAt(item, index);
			// Background insert: topIndex and selected move forward when the new row lands at or
			// before them, which keeps the same rows in view. If the selection then falls below
			// the recomputed bottom, the window scrolls one more row.
			if (single == false){
		    	if (index <= topIndex) {
		    		topIndex = nextIndex(topIndex); 
				}		    	
		    	if (index <= selected){
		    		selected = nextIndex(selected); 
		    	}
		    	updateBottom(topIndex);
		    	if (bottomIndex < selected){
		    		topIndex = nextIndex(topIndex); 
		    		updateBottom(topIndex);
		    	}		    	
			}
			else{				
				// Single insert: the new row becomes the top row and the selection, and the next
				// paint draws top-down from it.
				topIndex = index;				
				selected = index;
				updateBottom(topIndex);
				repaintPending = true;
			}	
		}			
	}
	
	/**********************************************************************************/
	public final void selectIndex(int index){
		synchronized(items){
			// Uses the same window placement as a single insert.
			topIndex = index;
			selected = index;
			updateBottom(topIndex);
			repaintPending = true;
		}	
	}
	
	/**********************************************************************************/
	private boolean updateBottom(int top){
		synchronized(items){			
			// Here offset is a row index and r is the pixel budget left. An expanded group with
			// children counts as one row, and its children are jumped over only while another row
			// still fits.
			int offset = top;
			int r = listHeight;
		    while((r > 0) && (offset <= items.size()-1)) {
		    	if ((getItem(offset).kind == 0) && (getItem(offset).childCount > 0) && (getItem(offset).expanded)){	    	
		    		// If the group's children run to the end of the list, the header is counted
		    		// and the loop stops, so the header becomes bottomIndex.
		    		if ((offset + getItem(offset).childCount) == items.size()-1){
		    			++offset;
		    			r = r - rowHeight;
		    			break;    			
		    		}
		    		else{
		    			if ((r - rowHeight) > 0){
		    				offset = offset + getItem(offset).childCount;
		    			}
		    		}
				}
		    	offset++; 
		    	r = r - rowHeight;		    	
	    	}
		    // offset is one past the last counted row. Example: with listHeight 100, rowHeight 20,
		    // top 0 and ten rows with no expanded group, five rows use the whole budget,
		    // bottomIndex is 4 and the method returns false. With three rows, bottomIndex is 2, r
		    // is 40 and it returns true.
		    bottomIndex = offset-1;       
	    	// Space left over means the list ended inside the window, so a top-down repaint is
	    	// flagged.
	    	if (r > 0){
	    		repaintPending = true;  	
	    		return true;
	    	}
	    	else{
	    		return false;
	    	}
		}
    }

	/**********************************************************************************/
	public final void renameContact(String newname){
		synchronized(items){			
			// insertItem orders groups by name, so after attribute 55 is set, the group and its
			// rows are removed and reinserted to find their place.
			canvas.selectedGroup.setAttribute(55, newname);
			int index = findIndex(canvas.selectedGroup);
			Vector temp = new Vector();
			// The group's contacts are the childCount rows directly after its header, and they are
			// copied first.
			if (canvas.selectedGroup.childCount > 0){
				for (int i = (index+1); i <= (index+canvas.selectedGroup.childCount); i++){
					temp.addElement(getItem(i));
				}
				
				// Rows are removed from the highest index down, so the indices still to be read
				// stay valid. Each removal also calls setGroupState(1, 1) on the group.
				for (int i = (index+canvas.selectedGroup.childCount); i > index; i--){
					removeItem(getItem(i));
				}							
			}
			removeItem(canvas.selectedGroup);
			// Reinserted with single true and merge equal to the group's expanded flag.
			// selectIndex then puts the group at the top of the window.
			insertItem(canvas.selectedGroup, true, canvas.selectedGroup.expanded);			
			for (int k = 0; k < temp.size(); k++){					
				insertItem((Buddy)temp.elementAt(k), true, canvas.selectedGroup.expanded);
			}
			selectIndex(findIndex(canvas.selectedGroup));				
		}			
	}
	
	/**********************************************************************************/	
	public final void updateContactStatus(int contactid, int statusmig33, int statusmsnaim, int museyes, int pictureset, int status){
		synchronized(items){	
			// Only the first contact row with this contactId is updated. A -1 argument leaves its
			// attribute untouched.
			updatedItem = null;
			int index = 0;
			while (index < items.size()){			
				if ((getItem(index).kind == 1) && (getItem(index).contactId == contactid)){					
					updatedItem = (Buddy)getItem(index);
					
					if (statusmig33 != -1){
						updatedItem.setAttribute(58, ""+statusmig33);							
					}
					if (statusmsnaim != -1){
						updatedItem.setAttribute(60, ""+statusmsnaim);	
					}
					if (museyes != -1){						
						updatedItem.setAttribute(76, ""+museyes);
					}
					if (pictureset != -1){
						updatedItem.setAttribute(78, ""+pictureset);	
					}
					if (status != -1){
						updatedItem.setAttribute(80, ""+status);	
					}
					//update status byte
					byte b = 99;						
					if ((updatedItem.mig33Value != null) && (updatedItem.mig33Mode != 99)){
						b = updatedItem.mig33Mode;						
					}		
					else if ((updatedItem.msnValue != null) && (updatedItem.msnMode != 99)){
						b = updatedItem.msnMode;						
					}
					else if ((updatedItem.yahooValue != null) && (updatedItem.yahooMode != 99)){
						b = updatedItem.yahooMode;						
					}
					else if ((updatedItem.gtalkValue != null) && (updatedItem.gtalkMode != 99)){
						b = updatedItem.gtalkMode;						
					}
					else if ((updatedItem.aimValue != null) && (updatedItem.aimMode != 99)){
						b = updatedItem.aimMode;						
					}
					else{
						if (updatedItem.mig33Value != null){
							b = updatedItem.mig33Mode;							
						}
						else if (updatedItem.msnValue != null){
							b = updatedItem.msnMode;							
						}
						else if (updatedItem.yahooValue != null){
							b = updatedItem.yahooMode;							
						}
						else if (updatedItem.gtalkValue != null){
							b = updatedItem.gtalkMode;							
						}
						else if (updatedItem.aimValue != null){
							b = updatedItem.aimMode;							
						}
					}			
	
					// The chosen value goes both to the canvas and to attribute 69 of the row.
					canvas.setNetworkFlag(contactid, b);
	
					updatedItem.setAttribute(69, ""+b);	
					boolean selectb = false;
					// A row that was selected is reinserted as a single insert, so it stays
					// selected at the top.
					if (index == selected){
						selectb = true;
					}									
					// A row with no pending text, no mig33 value and status 99, but with some
					// other network value, is removed and not reinserted unless offline mode is
					// on.
					if ((updatedItem.pendingText == null) &&
							(updatedItem.mig33Value == null) && 
							(b == 99) && ((updatedItem.msnValue != null) || 
									(updatedItem.yahooValue != null) || 
									(updatedItem.aimValue != null) || 
									(updatedItem.gtalkValue != null)) && (ChatCanvas.offlineMode == false)){						
						removeItem(getItem(index));
					}
					else{
						// Otherwise the row is removed and reinserted, so it is re-sorted by its
						// current networkType and label. merge follows lastInGroup, so a hidden
						// row does not reset its group.
						removeItem(getItem(index));
						insertItem(updatedItem, selectb, updatedItem.lastInGroup == 1);
					}
																		
					break;
				}
				index++;
			}							
		}	
	}
	
	/**********************************************************************************/
	public static void reset(){
		// items is null until a Roster has been built. topIndex, selected and bottomIndex are left
		// as they were.
		synchronized(items){
			items.removeAllElements();		
			items.addElement(new Buddy());
			if (ChatCanvas.chatRooms != null){
				items.addElement(new Buddy((byte)0));
			}
		}
	}
	
	/**********************************************************************************/
	private void markChildren(int state, int index){
		synchronized(items){		
			// Sets attribute 70 on the row at index and on each consecutive kind-1 row after it.
			// The first row is written even if it is not a contact, so index must be a valid
			// position.
			do{				
				getItem(index).setAttribute(70, ""+state);
				index++;
			}while((index <= items.size()-1)&& (getItem(index).kind == 1));
		}		
	}
	
	/**********************************************************************************/
	public final void reinsertByNetwork(int network){
		synchronized(items){
			// network values 1 to 4 select the MSN, Yahoo, AIM and Google Talk values, and any
			// other value collects nothing. Matches are gathered first, so removing and
			// reinserting them does not disturb this scan.
			Vector temp = new Vector();				
			for (int i = 0; i < items.size(); i++){						
				if (getItem(i).kind == 1){
					if (network == 1){
						if (getItem(i).msnValue != null){
							temp.addElement(getItem(i));
						}
					}						
					else if (network == 2){
						if (getItem(i).yahooValue != null){
							temp.addElement(getItem(i));
						}
					}						
					else if (network == 3){
						if (getItem(i).aimValue != null){
							temp.addElement(getItem(i));
						}
					}						
					else if (network == 4){
						if (getItem(i).gtalkValue != null){
							temp.addElement(getItem(i));
						}
					}						
				}					
			}
			boolean removeb = false;
			int paramnetwork = 0;
			for (int i = 0; i < temp.size(); i++){
				Buddy currentitem = (Buddy)temp.elementAt(i);
				removeb = false;
				// Each network has its own attribute id (60, 76, 78 or 80). These are the ids
				// updateContactStatus writes for its third to sixth arguments, and the chosen one
				// is set to 99 below. removeb marks a contact with none of the other three network
				// values.
				if (network == 1){
					paramnetwork = 60;
					if ((currentitem.aimValue == null) && (currentitem.yahooValue == null) && (currentitem.gtalkValue == null)){
						removeb = true;
					}
				}						
				else if (network == 2){
					paramnetwork = 76;
					if ((currentitem.aimValue == null) && (currentitem.msnValue == null) && (currentitem.gtalkValue == null)){
						removeb = true;
					}
				}						
				else if (network == 3){
					paramnetwork = 78;
					if ((currentitem.yahooValue == null) && (currentitem.msnValue == null) && (currentitem.gtalkValue == null)){
						removeb = true;
					}				
				}						
				else if (network == 4){
					paramnetwork = 80;
					if ((currentitem.yahooValue == null) && (currentitem.msnValue == null) && (currentitem.aimValue == null)){
						removeb = true;
					}
				}
				currentitem.setAttribute(paramnetwork, ""+99);
				// The contact is dropped for good when nothing else keeps it: no mig33 value, no
				// pending text and no other network.
				if ((currentitem.mig33Value == null) && (currentitem.pendingText == null) && (removeb == true)){
					removeItem(currentitem);
				}
				else{
					removeItem(currentitem);
					// Attribute 69 is reset to 99 and then overwritten in turn, so the last line
					// that applies wins. With mig33 and AIM values and networkType 99, the AIM
					// mode is kept. The non-mig33 modes apply only while networkType is 99.
					currentitem.setAttribute(69, ""+99);
					if (currentitem.mig33Value != null){
						currentitem.setAttribute(69, ""+currentitem.mig33Mode);	
					}
					if ((currentitem.msnValue != null) && (currentitem.networkType == 99)){
						currentitem.setAttribute(69, ""+currentitem.msnMode);	
					}
					if ((currentitem.yahooValue != null) && (currentitem.networkType == 99)){
						currentitem.setAttribute(69, ""+currentitem.yahooMode);	
					}
					if ((currentitem.gtalkValue != null) && (currentitem.networkType == 99)){
						currentitem.setAttribute(69, ""+currentitem.gtalkMode);	
					}
					if ((currentitem.aimValue != null) && (currentitem.networkType == 99)){
						currentitem.setAttribute(69, ""+currentitem.aimMode);	
					}
					// Each contact is reinserted as a background insert, and afterwards the view
					// returns to the top whether or not anything was collected.
					insertItem(currentitem, false, currentitem.lastInGroup == 1);
				}
			}
			
			topIndex = 0;
			selected = 0;
			updateBottom(0);				
		}	
	}
	
	/**********************************************************************************/
	public final int indexOfContact(int contactid){		
		synchronized(items){	
			// Linear scan for the first contact row with this id, or -1 when none is found.
			for (int i = 0; i < items.size(); i++){			
			    if ((getItem(i).kind == 1) && (getItem(i).contactId == contactid)){			      
			      return i;
			    }
			}
			return -1;	
		}
	}
	
	/**********************************************************************************/
	public final int indexOfGroup(int groupid){		
		synchronized(items){	
			for (int i = 0; i < items.size(); i++){			
				if ((getItem(i).kind == 0) && (getItem(i).groupId == groupid)){			      
				  return i;
				}
			}
			return -1;
		}
	}
	
	/**********************************************************************************/
	private int findIndex(Buddy item){
		synchronized(items){	
			// A contact is looked for only among the contiguous rows after a header with its
			// groupId, and a group header is matched by groupId. Any other kind gives -1.
			for (int index = 0; index < items.size(); index++){	
				if (getItem(index).kind == 0){
					if (item.kind == 1){
						if (getItem(index).groupId == item.groupId){
							// After the inner scan stops at the next non-contact row, the for
							// loop's own increment moves one past that row before testing again.
							index++;
							while ((index < items.size()) && (getItem(index).kind == 1)){
								if (getItem(index).contactId == item.contactId){
									return index;
								}
								index++;
							}
						}										
					}
					else{
						if (item.kind == 0){							
							if (getItem(index).groupId == item.groupId){							
								return index;
							}
						}						
					}
				}											
			}
			return -1;
		}
	}	
		
	/**********************************************************************************/
	public static int getSelectedIndex(){
		return selected;
	}
	
	/**********************************************************************************/
	public final Vector getGroups(){
		synchronized(items){
			// The scan starts at index 1, so the entry at index 0 is never included.
			groups = new Vector();
			for (int i = 1; i < items.size(); i++){
				if (getItem(i).kind == 0){
					groups.addElement(getItem(i));
				}
			}
			return groups;
		}
	}	

	/**********************************************************************************/
	public static Buddy getItem(int index){		
		// No lock and no range check: an index outside the vector makes elementAt throw
		// ArrayIndexOutOfBoundsException.
		return (Buddy)items.elementAt(index);
	}	
	
	/**********************************************************************************/
	public final void setExpanded(boolean expand, int index){		
		// Locks this Roster rather than items, and markChildren and updateBottom take the items
		// lock themselves. The flag is written on the selected row while children are marked from
		// index + 1, so index is expected to be the selected row.
		synchronized(this){	
			getItem(selected).expanded = expand;
			markChildren(expand?1:0, index+1);
			updateBottom(topIndex);
		}
	}
	
	/**********************************************************************************/
	public final void paint(Graphics g){		
		synchronized(items){		
			listX = margin;
			listY = ChatCanvas.headerHeight + margin + 2;
			// The logo (icon index 42) is centred vertically in the list and horizontally in the
			// list width less the 6-pixel arrow column.
			g.drawRGB(ChatCanvas.getEmoticonPixels(42), 0, ChatCanvas.logoWidth,
					listX + ((listWidth-6)/2) - (ChatCanvas.logoWidth/2) ,
					ChatCanvas.headerHeight + margin + (listHeight/2) - (ChatCanvas.logoHeight/2),
					ChatCanvas.logoWidth,ChatCanvas.logoHeight, true);
			
			int scroll = 0;
			// A pending repaint forces top-down drawing and is consumed here.
			if (repaintPending){
				repaintPending = false;
			}		
			else{	
				if (topIndex != bottomIndex){				
					// With the selection on the bottom row, rows from top to bottom are counted
					// with the expanded-group jump. If they fill listHeight, the window is drawn
					// upward from the bottom row.
					if (selected == bottomIndex){				
						int offset = 0;
						int j = topIndex;
						while((offset < listHeight) && (j <= bottomIndex)){
							if ((getItem(j).kind == 0) && (getItem(j).childCount > 0) && (getItem(j).expanded)){
								j = j + getItem(j).childCount;
							}
							j++;
							offset = offset + rowHeight;
						}
						
						if (offset >= listHeight){
							//rows up to the bottom item fill the list: draw upwards from the bottom
							scroll = 1;
						}			
					}			
					else if (selected != topIndex){
						// A selection strictly inside the window keeps the last paint's direction.
						// A selection on the top row, or a one-row window, draws top-down.
						scroll = (scrollMode == 0)? 0 : 1;
					}
				}
			}		
			scrollMode = scroll;
			
			// Top-down starts at pixel 0 with topIndex. Bottom-up starts at listHeight - margin -
			// 2 with bottomIndex, and each row is drawn one rowHeight above the current offset.
			// Example: a listHeight of 196 gives a start of 192.
			int offset = (scroll == 0)?0 : (listHeight-(margin)-2);
			int j = (scroll == 0)?topIndex : bottomIndex;
			
			if (scroll == 0){ 
				// Top-down drawing runs until the budget or the list runs out. A header with
				// childCount > 0 and the expanded flag has its contacts jumped over, while contact
				// rows are drawn whatever their lastInGroup.
				while ((offset < listHeight) && (j <= items.size()-1)){
					if (getItem(j).kind == 0){
						drawContact(listX, listY + offset, (j == selected), getItem(j).name, getItem(j).expanded, g);
						if ((getItem(j).childCount > 0) && (getItem(j).expanded)){
							j = j + getItem(j).childCount;
						}
					}
					else if (getItem(j).kind == 1){
						Buddy child = getItem(j);
						// Label priority matches the status choice in updateContactStatus: the
						// first network with a value and a mode other than 99, then the first with
						// a value, else mig33.
						networkLabel = "mig33";
						if ((child.mig33Value != null) && (child.mig33Mode != 99)){
							networkLabel = "mig33";
						}		
						else if ((child.msnValue != null) && (child.msnMode != 99)){
							networkLabel = "MSN";						
						}
						else if ((child.yahooValue != null) && (child.yahooMode != 99)){
							networkLabel = "Yahoo!";						
						}
						else if ((child.gtalkValue != null) && (child.gtalkMode != 99)){
							networkLabel = "Google Talk";						
						}
						else if ((child.aimValue != null) && (child.aimMode != 99)){
							networkLabel = "AIM";						
						}
						else{
							if (child.mig33Value != null){
								networkLabel = "mig33";							
							}
							else if (child.msnValue != null){
								networkLabel = "MSN";						
							}
							else if (child.yahooValue != null){
								networkLabel = "Yahoo!";						
							}
							else if (child.gtalkValue != null){
								networkLabel = "Google Talk";						
							}
							else if (child.aimValue != null){
								networkLabel = "AIM";						
							}						
						}
						drawNetworkContact(listX, listY + offset, (j == selected), child.label, child.networkType, g, networkLabel);						
					}
					else{
						drawHeader(listX, listY + offset, (j == selected), getItem(j).kind, g);
					}		
					offset = offset + rowHeight;
					j++;
				}	
				
				// An offset past listHeight means the last row was cut off at the bottom. Exactly
				// filling the list draws no down arrow.
				if (offset > listHeight){
					ChatCanvas.drawArrowDown(g, listX + listWidth - 6, listY + listHeight - 6);
				}	
				if (topIndex != 0){
					ChatCanvas.drawArrowUp(g, listX + listWidth - 6, listY + 2);
				}		
			}else{
				// Bottom-up drawing passes contacts whose lastInGroup is not 0 without using
				// space, and no childCount jump is made in this direction.
				while ((offset > 0) && (j >= 0)){
					if (getItem(j).kind == 0){
						drawContact(listX, listY + offset-rowHeight, (j == selected), getItem(j).name, getItem(j).expanded, g);
						offset = offset - rowHeight;
					}
					else if (getItem(j).kind == 1){
						Buddy child = getItem(j);
						networkLabel = "mig33";
						if ((child.mig33Value != null) && (child.mig33Mode != 99)){
							networkLabel = "mig33";
						}		
						else if ((child.msnValue != null) && (child.msnMode != 99)){
							networkLabel = "MSN";						
						}
						else if ((child.yahooValue != null) && (child.yahooMode != 99)){
							networkLabel = "Yahoo!";						
						}
						else if ((child.gtalkValue != null) && (child.gtalkMode != 99)){
							networkLabel = "Google Talk";						
						}	
						else if ((child.aimValue != null) && (child.aimMode != 99)){
							networkLabel = "AIM";						
						}
						else{
							if (child.mig33Value != null){
								networkLabel = "mig33";							
							}
							else if (child.msnValue != null){
								networkLabel = "MSN";						
							}
							else if (child.yahooValue != null){
								networkLabel = "Yahoo!";						
							}
							else if (child.gtalkValue != null){
								networkLabel = "Google Talk";						
							}
							else if (child.aimValue != null){
								networkLabel = "AIM";						
							}
						}					

						if (child.lastInGroup == 0){
							drawNetworkContact(listX, listY + offset-rowHeight, (j == selected), child.label, child.networkType, g, networkLabel);
							offset = offset - rowHeight;
						}
					}
					else{
						drawHeader(listX, listY + offset-rowHeight, (j == selected), getItem(j).kind, g);
						offset = offset - rowHeight;
					}					
					j--;
				}
				
				// An offset at or below 0 means rows filled the window up to its top.
				if (offset <= 0){
					ChatCanvas.drawArrowUp(g, listX + listWidth - 6, listY + 2);
				}
				// A down arrow needs a row after bottomIndex. It is drawn when that row is a
				// header or the bottom row is a contact. Otherwise it is drawn unless the bottom
				// row is expanded and its contacts run to the end of the list.
				if ((bottomIndex+1) <= items.size()-1){
					if (getItem(bottomIndex+1).kind == 0){
						ChatCanvas.drawArrowDown(g, listX + listWidth - 6, listY + listHeight - 6);
					}				
					else if (getItem(bottomIndex).kind == 1){
						ChatCanvas.drawArrowDown(g, listX + listWidth - 6, listY + listHeight - 6);
					}
					else{
						if (getItem(bottomIndex).expanded == false){
							ChatCanvas.drawArrowDown(g, listX + listWidth - 6, listY + listHeight - 6);
						}
						else{
							if ((bottomIndex + getItem(bottomIndex).childCount) != items.size() - 1){
								ChatCanvas.drawArrowDown(g, listX + listWidth - 6, listY + listHeight - 6);
							}
						}
					}
				}
			}		
		}	
	}

	/**********************************************************************************/
	private static void drawHeader(int startx, int starty, boolean select, int kind, Graphics g){
		// Bold marks the selected row. The label is truncated to the list width less 22 pixels:
		// two icon gaps, the icon and 4 more.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, select?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		// Kind 3 is labelled Chat Rooms, and every other kind shows the mail count.
		labelText = ChatCanvas.truncateText((kind == 3)?
				"Chat Rooms":("Mail ("+ChatCanvas.mailCount+")"),
				listWidth-(2*iconGap+iconWidth+4), g);
		// The selection box starts at x + 18 and runs 3 pixels past the label text, one pixel
		// inside the row on each side.
		if (select){
			g.setColor(0xf2, 0xf5, 0xfb);			
			g.fillRect(startx+2*iconGap+iconWidth, starty+1, g.getFont().stringWidth(labelText)+3, rowHeight-2);	
			
			g.setColor(0x33, 0x55, 0x99);						
			g.drawRect(startx+2*iconGap+iconWidth, starty+1, g.getFont().stringWidth(labelText)+3, rowHeight-2);
		}
		g.setColor(0, 0, 0);		
		g.drawString(labelText, startx+2*iconGap+iconWidth+2, starty+(rowHeight/2)-(ChatCanvas.fontHeight(g)/2), Graphics.LEFT|Graphics.TOP);
		
		// The 12x12 icon sits at x + 3, centred vertically. It is index 40 for kind 3, otherwise
		// 38 when mailCount is positive and 39 when it is not.
		g.drawRGB(ChatCanvas.getEmoticonPixels((kind == 3)?40:((ChatCanvas.mailCount>0)?38:39)), 0, 12, startx+iconGap, starty+(rowHeight/2)-(12/2), 12, 12, true);
	}

	/**********************************************************************************/
	private static void drawContact(int startx, int starty, boolean select, String label, boolean expanded, Graphics g){		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, select?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Non-null labels reserve 10 pixels beyond the icon area, null labels only 4.
		labelText = ChatCanvas.truncateText(label,
				listWidth-(2*iconGap+iconWidth+((label != null)?10:4)), g);

		if (select){
			g.setColor(0xf2, 0xf5, 0xfb);
			g.fillRect(startx+2*iconGap+iconWidth, starty+1, g.getFont().stringWidth(labelText)+3, rowHeight-2);
			g.setColor(0x33, 0x55, 0x99);
			g.drawRect(startx+2*iconGap+iconWidth, starty+1, g.getFont().stringWidth(labelText)+3, rowHeight-2);
		}
		// Group names use the selection border colour. The icon at index 5 shows the expanded flag
		// is set, and index 4 shows it is clear.
		g.setColor(0x33, 0x55, 0x99);
		g.drawString(labelText, startx+2*iconGap+iconWidth+2, starty+(rowHeight/2)-(ChatCanvas.fontHeight(g)/2), Graphics.LEFT|Graphics.TOP);			
		g.drawRGB(expanded?ChatCanvas.getEmoticonPixels(5):ChatCanvas.getEmoticonPixels(4), 0, 12, startx+iconGap, starty+(rowHeight/2)-(12/2), 12, 12, true);
	}
	
	/**********************************************************************************/
	private static void drawNetworkContact(int startx, int starty, boolean select, String label, int networktype, Graphics g, String networkLabel){
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, select?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));

		// The label width is the list width less 34 pixels (icon 12, three text gaps of 4, and
		// 10). The highlight starts at x + 24 and the text at x + 26.
		labelText = ChatCanvas.truncateText(label,
				listWidth-(iconWidth+3*textGap+10), g);
		if (select){
			g.setColor(0xf2, 0xf5, 0xfb);
			g.fillRect(startx+3*textGap+iconWidth, starty+1, g.getFont().stringWidth(labelText)+3, rowHeight-2);
						
			g.setColor(0x33, 0x55, 0x99);			
			g.drawRect(startx+3*textGap+iconWidth, starty+1, g.getFont().stringWidth(labelText)+3, rowHeight-2);
		}
		
		// an unmatched network label keeps the previous icon index
		if (networkLabel.equals("mig33")){
			iconIndex = 8;
		}
		else if(networkLabel.equals("MSN")){
			iconIndex = 12;
		}
		else if(networkLabel.equals("Yahoo!")){
			iconIndex = 20; 
		}
		else if(networkLabel.equals("AIM")){
			iconIndex = 24;
		}
		else if(networkLabel.equals("Google Talk")){
			iconIndex = 16;
		}	
		
		// The base index is shifted by networktype: +1 for 4, +2 for 3, +3 for 99, and not at all
		// otherwise. Example: an MSN row of networktype 99 uses icon 15, and a Yahoo! row of type
		// 4 uses 21.
		if (networktype == 4){
			iconIndex++;
		}
		else if (networktype == 3){
			iconIndex+=2;
		}
		else if ((networktype == 99)){
			iconIndex+=3;
		}
		// The icon sits at x + 8 (two text gaps), centred vertically in the row.
		g.drawRGB(ChatCanvas.getEmoticonPixels(iconIndex), 0, 12, startx+2*textGap, starty+(rowHeight/2)-(12/2), 12, 12, true);

		g.setColor(0,0,0);
		g.drawString(labelText, startx+3*textGap+iconWidth+2, starty+(rowHeight/2)-(ChatCanvas.fontHeight(g)/2), Graphics.LEFT|Graphics.TOP);					
	}
}

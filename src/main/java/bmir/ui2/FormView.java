/*
 * Builds one form screen as an ordered Vector of Setting items (captions, input, password and
 * choice fields, check rows, buttons, spacers and an image field), chosen by a form-type code in
 * the constructor, then moves focus, scrolls and draws it. The visible window is held in
 * scrollTop, lastVisible and bottomAligned. The select and scroll methods and setSelection update
 * these, and paint reads them to draw either top-down from scrollTop or bottom-up from
 * lastVisible. measureItem and the paint helpers use the same per-kind heights, held in static
 * fields shared by all instances and reset by each constructor.
 */
package bmir.ui2;

import bmir.ui2.com.projectgoth.Roshan.Main;
import bmir.ui2.com.projectgoth.Roshan.MainCanvas;
import bmir.ui2.com.projectgoth.Roshan.MatrixComm;
import bmir.ui2.com.projectgoth.Roshan.PacketDispatcher;
import bmir.ui2.com.projectgoth.Roshan.Util;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormView {

	/**
	 * Picks the layout built in the constructor; paint also checks it to draw the connection-type
	 * picture.
	 */
	public int type;
	public String title;

	/**
	 * Items in display order. Each is a Setting whose kind is one of the item constants below,
	 * whose hint is the label or button caption and whose text is the entered value.
	 */
	private Vector items = new Vector();
	/**
	 * Index into items of the focused entry; setSelection refuses to point it at a trailing TEXT
	 * or SPACER.
	 */
	private int selectedIndex = 0;
	/**
	 * Index of the first item drawn while bottomAligned is 0; paint shows an up arrow when it is
	 * above zero.
	 */
	private int scrollTop = 0;
	private int lastVisible = 0; // index of the last visible item
	/**
	 * 0 draws from scrollTop downward, 1 draws upward ending at lastVisible; selectNext and
	 * scrollDown can set it, scrollUp and selectPrevious clear it.
	 */
	private int bottomAligned = 0;
		
	/**
	 * Form type codes switched on in the constructor; the literal codes 35 and 36 are handled
	 * together with NOTICE.
	 */
	private static final int ABOUT = 1;
	private static final int SELECT_CONTACT_TYPE = 3;
	private static final int ADD_CONTACT = 4;
	private static final int AUTHORIZE_CONTACT = 8;
	private static final int INPUT_PROFILE = 9;
	private static final int NEW_GROUP = 11;
	private static final int NOTICE = 12;
	private static final int EDIT_SETTINGS = 13;
	private static final int FORGOT = 14;
	private static final int LOGIN = 15;
	private static final int CALL = 17;
	private static final int EXIT_CONFIRM = 18;
	private static final int IM_ACCOUNT = 22;
	private static final int RECOMMEND_FRIEND = 23;
	private static final int REGISTRATION = 30;
	private static final int SEARCH_CHATROOM = 34;
	private static final int CONFIRM_MOBILE = 40;
	private static final int PIN_HELP = 41;
	private static final int CONNECTION_TYPE = 42;
	private static final int CONNECTIONTEST_RESULT = 43;
	private static final int FIRST_LOGIN_MESSAGE = 49;

	/**
	 * Item kinds stored in Setting.kind. measureItem and paint branch on them, and only FIELD,
	 * PASSWORD, CHOICE, IMAGE, BUTTON and indented CHECK items can take focus.
	 */
	private static final int FIELD = 0;
	private static final int PASSWORD = 1;
	private static final int TEXT = 2;
	private static final int CHOICE = 3;
	private static final int SPACER = 4;
	private static final int BUTTON = 5;
	private static final int CHECK = 6;
	private static final int IMAGE = 16;

	/**
	 * These sizes are static, so every instance shares them, and the constructor recomputes the
	 * font-based ones each time a form is built.
	 */
	private static int contentTop;
	private static int buttonHeight;
	private static int spacerHeight = 3;
	private static int headerHeight;
	private static int fieldHeight;
	private static int checkHeight;
	private static int margin = 4;
	/**
	 * Computed once at class initialization from MainCanvas.screenWidth, so the screen width must
	 * be known before FormView is first loaded; a width of 176 gives wrapWidth 170 and inputWidth
	 * 150.
	 */
	private static int wrapWidth = MainCanvas.screenWidth - 6;
	private static int inputWidth = wrapWidth - 20;
	/**
	 * Stays 0 until a REGISTRATION form or paintImage decodes the resource image.
	 */
	private static int iconHeight;
	
    /**
     * Must be set before a REGISTRATION form is built or an IMAGE item is painted, since both read
     * records 1 and 3 from it.
     */
    public static Packet resources = null;
    
	/**
	 * initialValue means something different per type: the prefilled username for ADD_CONTACT, the
	 * requesting user for AUTHORIZE_CONTACT, the whole message for the NOTICE group, the account
	 * name for IM_ACCOUNT and the room name for SEARCH_CHATROOM. The NOTICE group and IM_ACCOUNT
	 * call methods on it, so it must not be null there.
	 */
	public FormView (String title, int type, String initialValue) {
	   this.title = title;
	   this.type = type;

		// Field, caption and check rows share one height of font height plus 2, so a 12-pixel font
		// gives 14; buttons get font height plus 4, which is 16.
		checkHeight = headerHeight = fieldHeight = MainCanvas.canvas.getFont().getHeight() + 2;
		// Content starts one header height down, leaving the title row that paint draws last.
		contentTop = headerHeight;
		buttonHeight = MainCanvas.canvas.getFont().getHeight() + 4;

		switch (this.type) {
			case ABOUT : addWrappedText("Ver: " + Main.version); 
			     addWrappedText("Web: www.chatapp.example"); 
			     addWrappedText("Wap: wap.chatapp.example"); 
			     items.addElement(new Setting(false,null , SPACER,null));
			     addWrappedText("Copyright 2006 Example Corp."); 
			     break;
			case SELECT_CONTACT_TYPE : 
				addWrappedText("Type of Contact:"); 
				items.addElement(new Setting(false,null,BUTTON, "mig33"));
				items.addElement(new Setting(false,null, SPACER,null));
				items.addElement(new Setting(false,null,BUTTON, "Mobile Number"));
				items.addElement(new Setting(false,null, SPACER,null));
				items.addElement(new Setting(false,null,BUTTON, "MSN"));
				items.addElement(new Setting(false,null, SPACER,null));
				items.addElement(new Setting(false,null,BUTTON, "Yahoo!"));	
				items.addElement(new Setting(false,null, SPACER,null));				
				items.addElement(new Setting(false,null,BUTTON, "Google Talk"));
				items.addElement(new Setting(false,null, SPACER,null));				
				items.addElement(new Setting(false,null,BUTTON, "AIM"));	
				break;
			case ADD_CONTACT :
			  addField("mig33 Username", initialValue);
			  addWrappedLink("Share my mobile number",false,"Share Mobile");
			  items.addElement(new Setting(false,null, SPACER, null));
			  items.addElement(new Setting(false,null, BUTTON, "Continue"));
			  break;
			case AUTHORIZE_CONTACT :
			    addWrappedText(initialValue + " has added you to his/her contact list.");
			    items.addElement(new Setting(false,null,SPACER, null));
				items.addElement(new Setting(false,null,BUTTON, "Allow"));
				items.addElement(new Setting(false,null,SPACER, null));
				items.addElement(new Setting(false,null,BUTTON, "Reject"));
				items.addElement(new Setting(false,null,SPACER, null));
				// Unlike the other buttons, View User carries the user name as its value, so
				// whoever handles the press can read which user it refers to.
				items.addElement(new Setting(false,initialValue,BUTTON, "View User"));
				items.addElement(new Setting(false,null,SPACER, null));
				items.addElement(new Setting(false,null,BUTTON, "Skip"));
				items.addElement(new Setting(false,null,SPACER, null));
				items.addElement(new Setting(false,null,BUTTON, "Skip All"));
				items.addElement(new Setting(false,null,SPACER, null));
				addWrappedLink("Add "+ initialValue + " to my contact list", true, "Add to Contact List");
				addWrappedLink("Share my mobile number with " + initialValue, false, "Share Mobile");
				break;
			case INPUT_PROFILE :
				addField("Display Name",null);
				addField("mig33 Username",null);
				addField("Mobile Number",null);
				addField("MSN Username",null); 
				addField("Yahoo! ID",null); 
				addField("Gtalk Username",null); 
                addField("AIM Username",null);
                items.addElement(new Setting(false,null,BUTTON, "Update"));
				break;
			case NEW_GROUP : 
				addField("New room name",null); 
				items.addElement(new Setting(false,null, BUTTON, "Create"));
				items.addElement(new Setting(false,null, BUTTON, "Help?"));
				break;
			case NOTICE :
			case EXIT_CONFIRM :
			case 35 :
			case 36 : {
				// every line is wrapped on its own, empty lines become spacers
				int lineEnd;
				// A trailing newline adds nothing: for "a\n" the first pass adds "a", start
				// becomes 2 and the loop ends. For "a\n\nb" the result is text a, then a spacer,
				// then text b.
				for (int start = 0; start < initialValue.length(); start = lineEnd + 1) {
					if ((lineEnd = initialValue.indexOf("\n", start)) == -1) {
						addWrappedText(initialValue.substring(start, initialValue.length()));
						break;
					}
					if (initialValue.substring(start, lineEnd) != null && initialValue.substring(start, lineEnd).length() != 0) {
						addWrappedText(initialValue.substring(start, lineEnd));
					} else {
						items.addElement(new Setting(false,null, SPACER, null));
					}
				}
				break;
			}
			case EDIT_SETTINGS	:
				addField("Server", MatrixComm.host); 
				addField("Port", MatrixComm.clientVersion); 
				items.addElement(new Setting(false,null, SPACER, null));
				items.addElement(new Setting(false,null, BUTTON, "Connect"));
				break;
			case FORGOT :
				addWrappedText("Your username and password will be sent by SMS to your mobile phone.");
				items.addElement(new Setting(false,null, SPACER, null));
				addField("Mobile Number", MainCanvas.mobileNumber);
				items.addElement(new Setting(false,null, BUTTON, "Continue"));
				break;
			case LOGIN :
				addField("Username",null);
				// The password uses a separate TEXT caption and a PASSWORD item instead of
				// addField, so its value is drawn masked.
				items.addElement(new Setting(false,null,TEXT,"Password"));
				items.addElement(new Setting(false,null,PASSWORD,"Password"));
				// Each check row starts marked when its stored setting equals 1.
				addWrappedLink("Save Password",MainCanvas.getSetting(1)==1,"Save Password");
				addWrappedLink("Sign in as Invisible",MainCanvas.getSetting(13)==1,"Sign in as Invisible");
				items.addElement(new Setting(false,null,SPACER,null));
				items.addElement(new Setting(false,null,BUTTON, "Login"));
				items.addElement(new Setting(false,null,SPACER,null));
				items.addElement(new Setting(false,null,BUTTON, "Register"));
			    items.addElement(new Setting(false,null,SPACER,null));
			    items.addElement(new Setting(false,null,BUTTON, "Forgot Details"));
			    items.addElement(new Setting(false,null,SPACER,null));
			    items.addElement(new Setting(false,null,BUTTON,"Connection Type"));
			    items.addElement(new Setting(false,null,SPACER,null));
			    addWrappedText("Connect to:");
			    addWrappedLink("MSN",MainCanvas.getSetting(4)==1,"MSN");
			    addWrappedLink("Yahoo!",MainCanvas.getSetting(5)==1,"Yahoo!");
			    addWrappedLink("Google Talk",MainCanvas.getSetting(3)==1,"Google Talk");
			    addWrappedLink("AIM",MainCanvas.getSetting(7)==1,"AIM");
			    items.addElement(new Setting(false,null,SPACER,null));
			    items.addElement(new Setting(false,null,SPACER,null));
			    addWrappedLink("Show offline contacts",MainCanvas.getSetting(6)==1,"Show offline contacts");
				break;
			case CALL	:
				items.addElement(new Setting(false,null, TEXT, "Destination Number"));
				items.addElement(new Setting(false,null, CHOICE, "Destination Number"));
				items.addElement(new Setting(false,null, SPACER, null));
				items.addElement(new Setting(false,null, TEXT, "Origin Number"));
				items.addElement(new Setting(false,null, CHOICE, "Origin Number"));
				items.addElement(new Setting(false,null, SPACER, null));
				// The Call-through row and the Compare Rates button appear only when
				// MainCanvas.callThroughAvailable is true; that row starts marked when setting 15
				// equals 2.
				if (MainCanvas.callThroughAvailable) {
					addWrappedLink("Call-through", MainCanvas.getSetting(15)==2, "Call-through");
					items.addElement(new Setting(false,null, SPACER, null));
				}
				items.addElement(new Setting(false,null, BUTTON, "Call now"));
				items.addElement(new Setting(false,null, SPACER, null));
				if (MainCanvas.callThroughAvailable) {
					items.addElement(new Setting(false,null, BUTTON, "Compare Rates"));
					items.addElement(new Setting(false,null, SPACER, null));
				}
				items.addElement(new Setting(false,null, BUTTON, "Help?"));
			    break;
			case IM_ACCOUNT : {
				items.addElement(new Setting(false,null,TEXT,"Username"));
				if (initialValue.equals("MSN")) {
					addWrappedText("(e.g. user@mail.com)");
				}
				items.addElement(new Setting(false,null,FIELD,"Username"));
				items.addElement(new Setting(false,null,SPACER,null));
				items.addElement(new Setting(false,null,TEXT,"Password"));
				items.addElement(new Setting(false,null,PASSWORD,"Password"));	
				items.addElement(new Setting(false,null,SPACER,null));
				items.addElement(new Setting(false,null,BUTTON, "Save"));
				break;
			}
			case RECOMMEND_FRIEND : 
				addWrappedText("Invite your friends to join mig33. Get bonus credit when they activate their account.");
				items.addElement(new Setting(false,null,SPACER, null));
				addField("Mobile Number",null);
				addField("Your name", PacketDispatcher.loginInfo[0]);
				items.addElement(new Setting(false,null, BUTTON, "Invite Friend"));
				break;
			case REGISTRATION:
				addField("Username",null);
				addField("Password",null);
				items.addElement(new Setting(false,null, TEXT,"Mobile Number"));
				items.addElement(new Setting(false,null, TEXT,"(Inc. Country Code)"));
				
				// This mobile number field is prefilled from resource record 1, not from
				// initialValue.
				items.addElement(new Setting(false,resources.getRecordString((short)1), FIELD, "Mobile Number"));
				items.addElement(new Setting(false,null, SPACER, null));
				
				items.addElement(new Setting(false,null, TEXT,"Enter Security Code"));
				items.addElement(new Setting(false,null, IMAGE,"Enter Security Code"));
				// Decoding the image here sets iconHeight before the measuring pass below, so the
				// IMAGE item is measured with its real height.
				Image icon = Image.createImage(resources.getRecordBytes((short)3), 0, resources.getRecordBytes((short)3).length);
				iconHeight = icon.getHeight();
				
				     items.addElement(new Setting(false,null,SPACER, null));
					 addWrappedLink("I agree to the terms and conditions (see www.chatapp.example)",true,"TC");	     
				     items.addElement(new Setting(false,null,SPACER, null));
				     items.addElement(new Setting(false,null, BUTTON, "Submit"));
				     items.addElement(new Setting(false,null, BUTTON, "Help?"));
				break;
			case SEARCH_CHATROOM : 
				addField("Room Name",initialValue); 
				items.addElement(new Setting(false,null, BUTTON, "Search"));
				items.addElement(new Setting(false,null, BUTTON, "Help?"));
				break;
			case CONFIRM_MOBILE :
				addWrappedText("This is your mobile number. Please change it if it is incorrect.");
				items.addElement(new Setting(false,null, SPACER, null));
				addField("Mobile Number", MainCanvas.mobileNumber);
			    items.addElement(new Setting(false,null, BUTTON, "Continue"));
				break;
			case PIN_HELP :
				addWrappedText("Enter your authentication code to make calls, send SMS and receive your free credit!");
				items.addElement(new Setting(false,null, SPACER, null));
				items.addElement(new Setting(false,null,BUTTON,"Enter Code"));
				items.addElement(new Setting(false,null, SPACER, null));
				items.addElement(new Setting(false,null,BUTTON,"Resend Code"));
				items.addElement(new Setting(false,null, SPACER, null));
				items.addElement(new Setting(false,null,BUTTON,"Remind me later"));
				break;
			case CONNECTION_TYPE			:
				addWrappedText("Please select your connection type below. If you are unsure, try TCP first.");
			    items.addElement(new Setting(false,null, BUTTON, "TCP"));
				items.addElement(new Setting(false,null, SPACER, null));
				items.addElement(new Setting(false,null, BUTTON, "HTTP"));
				items.addElement(new Setting(false,null, SPACER, null));
				items.addElement(new Setting(false,null, BUTTON, "Manual"));
				break;
			case CONNECTIONTEST_RESULT	:
				// Reports TCP when Main.state equals Main.ONLINE, and HTTP otherwise.
				addWrappedText("Connection test using " + ((Main.state == Main.ONLINE) ? "TCP" : "HTTP") + " is successful. Please select:");
				items.addElement(new Setting(false,null, BUTTON, "Login"));
				addWrappedText("Or");
				items.addElement(new Setting(false,null, BUTTON, "Registration"));
				items.addElement(new Setting(false,null, SPACER, null));
				break;
			case FIRST_LOGIN_MESSAGE	: addWrappedText("Starting mig33 for the first time. We are about to perform a few tests to ensure that the phone is configured correctly");break;
			default: break;
		}//switch

 	 scrollTop = 0;
 	 // Measures items from the top against the free height below the header. With height 160 and
 	 // contentTop 14 there are 146 pixels: a FIELD costs 16, TEXT 15, SPACER 3 and BUTTON 18. If
 	 // an item overflows, i stops on that partly visible item and it becomes lastVisible;
 	 // otherwise every item fits and lastVisible is the last index.
 	 int yLimit = MainCanvas.screenHeight - contentTop;

 	 int i = 0;
 	 while (i < items.size() && (yLimit = measureItem(i, yLimit))>=0) {i++;}
 	 lastVisible = (yLimit<0) ? i : i-1;
 	 
	 int startSelection = 0;
		 
	 // Chooses the first focus. Read-only message forms start at the top, LOGIN and CONFIRM_MOBILE
	 // skip their inputs to the first button, and the rest start at the first focusable item.
	 switch (this.type) {
		 case ABOUT:
		 case NOTICE:
		 case EXIT_CONFIRM:
		 case 35:
		 case 36:
		 case FIRST_LOGIN_MESSAGE:
			 startSelection = scrollTop;
			 break;
		 case LOGIN:
		 case CONFIRM_MOBILE:
			 // The loop ends because both of these forms add a button after their fields.
			 while (getItemType(startSelection) != BUTTON) {startSelection = startSelection + 1;}
			 break;
		 default:
			 // CHECK rows are passed over here, even though selectNext can focus indented ones.
			 while (getItemType(startSelection) != BUTTON && getItemType(startSelection) != FIELD && getItemType(startSelection) != PASSWORD && getItemType(startSelection) != IMAGE && getItemType(startSelection) != CHOICE && startSelection < items.size()) {
				 startSelection = startSelection + 1;
			 }//while
	 }//switch
 	 // If the chosen item lies beyond the measured window, setSelection also moves lastVisible and
 	 // scrollTop forward.
 	 setSelection(startSelection);
  }//FormView  
 
    /**
     * Replaces every FIELD or IMAGE item whose label equals label with a new Setting carrying
     * value as its text. A null label or value, or a label with no match, leaves the form
     * unchanged.
     */
    public final void setValue (String label, String value) {
    	if(label == null || value == null){
    		return;
    	}
    	for (int n = 0; n < getItemCount(); n++) {
			if (getItemType(n) == FIELD || getItemType(n) == IMAGE) {
				if ( getItemLabel(n).equals(label)) {
					items.setElementAt(new Setting(false,value,getItemType(n),label) , n);
				}
			}
		}//for
    }//setValue
    
    /**
     * Adds three items: a TEXT caption, the FIELD holding initialValue as text and label as hint,
     * and a SPACER. Focus lands only on the middle one.
     */
    private void addField (String label, String initialValue) {
        items.addElement(new Setting(false,null, TEXT, label));
        items.addElement(new Setting(false,(initialValue != null) ? initialValue :null, FIELD, label));
        items.addElement(new Setting(false,null, SPACER, null));
    }//addField
	
    
	/**
	 * Scrolls down one item when a rough estimate of the whole form, headerHeight+1 per item,
	 * exceeds the free height; for example, 10 items at 15 pixels need 150 of 146. The window
	 * advances only while lastVisible is not the last item, but bottomAligned is set either way,
	 * so paint anchors lastVisible to the bottom.
	 */
	public final void scrollDown() {
		synchronized (this) {
		   int yLimit;
	       if (lastVisible <= getItemCount()-1 && ((yLimit = MainCanvas.screenHeight-contentTop-((1+headerHeight)*getItemCount()))<0))
		   {
		    	if (lastVisible != getItemCount()-1)
			    {
			        lastVisible = lastVisible + 1;
			        scrollTop = scrollTop + 1;
			    }
	            bottomAligned=1;
		   }	
		}	  
	}	
	
	/**
	 * Moves focus to the next focusable item. When that item is at or beyond lastVisible, the
	 * window is rebuilt so that it ends there.
	 */
	public final void selectNext() {
		synchronized (this) {
			if (getSelectedIndex() >= getItemCount()-1) //i.e. last item is selected, so cannot select any more
			  return;
			
			int i = getSelectedIndex()+1;
			
			// Skips TEXT, SPACER and CHECK items whose isIndented is false; any other kind stops
			// the scan.
			while (i <= getItemCount()-1 && (getItemType(i)!= FIELD && getItemType(i) != PASSWORD && getItemType(i) != CHOICE && getItemType(i) != IMAGE) 
					&& (getItemType(i)!=BUTTON) 
					&& (getItemType(i) != CHECK || (getItemType(i) == CHECK && !isIndented(i)))) {
				i = i + 1;
			}//while
			
			// When no focusable item remains, the last index is used.
			if (i>getItemCount()-1) i = getItemCount()-1;
			if (i>getItemCount()-1) return;
			
			if (i>=lastVisible) {
				setSelection(i);
				
				// Following CHECK items that are not indented are pulled into view together with
				// the focused one, so lastVisible ends after them.
				if (getItemType(i)==CHECK) {
			      while (i+1 <= getItemCount()-1 
			    	     && (getItemType(i+1) == CHECK)
			             && !isIndented(i+1))
			      {
			    	  i = i + 1;
			      }//while
			    }
			    
				lastVisible = i;
				int yLimit = MainCanvas.screenHeight-contentTop;
				
				i = lastVisible;
				// Walks back from lastVisible, subtracting item heights, to find how far up the
				// window reaches.
				while (i >= 0 && (yLimit = measureItem(i, yLimit)) >= 0) {i = i - 1;}
				
				// A positive remainder means the walk passed index 0 with room to spare, so the
				// form fits from the top and is drawn top-down. Otherwise i is the item that
				// overflowed, it becomes scrollTop, and the form is drawn bottom-up from
				// lastVisible.
				if (yLimit > 0) {
					scrollTop = i+ 1;	
					bottomAligned=0;
				} else 
				{ 
					scrollTop = i;
					bottomAligned=1;
				}
				
			} else {
				setSelection(i);
			}
		}
		
	}//selectNext	
	
	/**
	 * Measures from item 0, not from scrollTop, to see whether the whole form is taller than the
	 * free area. Only then does the window step back one item, and drawing returns to top-down.
	 */
	public final void scrollUp() { 
		synchronized (this) {
		  if (scrollTop>=0) {
		   int yLimit = MainCanvas.screenHeight-contentTop;
		   int i = 0;
		   while (i < getItemCount() && (yLimit = measureItem(i, yLimit)) >= 0) {i++;}
			
		   if (yLimit<0) 
		   {
			   if (scrollTop > 0)
			   {
		           lastVisible = lastVisible - 1;
		           scrollTop = scrollTop - 1;
			   }
			   bottomAligned=0;
		   }
		  }	
		}  
	}
	
	/**
	 * Moves focus back, skipping SPACER, TEXT and non-indented CHECK items. The scan stops at
	 * index 0 and selects only when it ends above it, so this method never focuses item 0.
	 */
	public final void selectPrevious() {
		synchronized (this) {
			int i = getSelectedIndex();

			if (i > 0) {
				i = i - 1;		
				while (i > 0 && (getItemType(i) == SPACER || getItemType(i) == TEXT || (getItemType(i) == CHECK && !isIndented(i)))) {i--;}
				if (i>0) {
					setSelection(i);
				 	
					// Extends i back over the captions and spacers just above the focused item, so
					// its label scrolls into view with it.
					while (i-1 >= 0 && (getItemType(i-1) == SPACER || getItemType(i-1) == TEXT)) {i--;}
					// When that point is at or above scrollTop, the window restarts there and
					// lastVisible is remeasured downward. It ends on the first item that
					// overflows, or equals getItemCount() when everything fits.
					if (i<=scrollTop) {
						scrollTop = i;
						
						int yLimit = MainCanvas.screenHeight-contentTop;
						
						i = scrollTop;
						while (i < getItemCount() && (yLimit = measureItem(i, yLimit)) >= 0) {
							i = i + 1;
						}
						lastVisible = i;
						bottomAligned = 0;
					}
				} //if
			}//if
		} //synchronized
	}//selectPrevious
	
	/**
	 * Returns yLimit minus the height item i occupies, using the same amounts the paint helpers
	 * return; a BUTTON with buttonHeight 16 costs 18. A negative result means the item does not
	 * fully fit, and any unlisted kind returns 0 whatever yLimit is.
	 */
	private int measureItem(int i, int yLimit) {
		switch (getItemType(i)) {
		  case FIELD:
		  case PASSWORD:
		  case CHOICE: return yLimit-(fieldHeight+2);
		  case TEXT: return yLimit-(headerHeight+1);
		  case SPACER:return yLimit-spacerHeight;
		  case BUTTON: return yLimit-(buttonHeight+2);
		  case CHECK: return yLimit-(checkHeight+2);
		  case IMAGE: return yLimit-(fieldHeight+3+iconHeight);
		  default: return 0;
		}	
	}
  
    /**
     * Fills the items labelled Username and Password, rebuilding them as FIELD and PASSWORD, and
     * focuses the first one left empty. The empty index is recorded during the scan and applied at
     * each BUTTON met after it. For example, username "bob" with an empty password focuses the
     * password field once the Login button is reached; if both are filled, the selection is
     * unchanged.
     */
    public final synchronized void setCredentials (String username, String password) {
    	int passwordItem = -1;
	    for (int i = 0; i < getItemCount(); i++) {
	    	if (getItemType(i) == FIELD || getItemType(i) == PASSWORD) {
	    	    if (getItemLabel(i).equals("Username")) {
	    	    	items.setElementAt(new Setting(false,username,FIELD,"Username") , i);
	    	    	if (username == null || username.length()==0) {
	    	    		passwordItem = i;
	    	    	}
	    	    } else if (getItemLabel(i).equals("Password")) {
	    	    	items.setElementAt(new Setting(false,password,PASSWORD,"Password") , i);
	    	    	if ((password == null || password.length()==0) && passwordItem == -1) {
	    	    		passwordItem = i;
	    	    	}
	    	    }
	    	} else if (getItemType(i) == BUTTON && passwordItem != -1) {
	    		setSelection(passwordItem);
	    	}
	    	
	    }
    }
    
    public final synchronized int getItemCount () 
              { return items.size(); }

	public final synchronized int getSelectedIndex () 
              { return selectedIndex; }
	
	/**
	 * These accessors index straight into the Vector, so an index outside 0..getItemCount()-1
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public final synchronized int getItemType (int index) 
	          { return ((Setting) items.elementAt(index)).kind; }
	
	/**
	 * Reads the Setting's enabled flag; the selection methods treat CHECK items with this flag
	 * false as unfocusable.
	 */
	private synchronized boolean isIndented (int index) 
              { return ((Setting) items.elementAt(index)).enabled; }
		
	public final synchronized boolean isItemChecked (int index) 
              { return ((Setting) items.elementAt(index)).marked; }
	
	public final synchronized void setItemChecked (int index, boolean value) 
              { ((Setting)items.elementAt(index)).marked = value; }

	public final synchronized void setItemValue (int index, String value) 
	         {((Setting)items.elementAt(index)).text = value;}
            
	public final synchronized String getItemValue (int index) 
	        { return ((Setting)items.elementAt(index)).text; }
	
	public final synchronized String getItemLabel (int index) 
	        { return ((Setting)items.elementAt(index)).hint; }
   
    /**
     * Clears the screen to white and draws the items in the small proportional font, then draws
     * the title header and any scroll arrows over them.
     */
    public final synchronized void paint (Graphics graphics) {
		int printY = contentTop;
		
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			
		// The picture is centred horizontally within screenWidth-6 and vertically within the area
		// below the header.
		if (type == CONNECTION_TYPE)
		  {
	        graphics.drawRGB(MainCanvas.getRgbData(42), 0/*frame offset*/
	    	                    , MainCanvas.imageWidth, ((MainCanvas.screenWidth-6)/2) - MainCanvas.imageWidth/2
	    	                    		,  contentTop + (MainCanvas.screenHeight-contentTop)/2 - MainCanvas.imageHeight/2
	    	                             , MainCanvas.imageWidth, MainCanvas.imageHeight, true);		  
	      }
		
		if (bottomAligned==0)
		{
	    	// Top-down mode starts at scrollTop and adds each helper's returned height to printY.
	    	// It stops after the first item whose top lies below the screen bottom.
	    	for (int i = scrollTop; printY <= MainCanvas.screenHeight &&  i<= getItemCount()-1; i++) {
	    	    graphics.setStrokeStyle(Graphics.SOLID);
			    
	    		switch (((Setting) items.elementAt(i)).kind)
	    		  {
			    	  case CHECK  : 	
		    		  	printY += paintOption(graphics, ((Setting) items.elementAt(i)).hint, margin+2, printY, i == getSelectedIndex(), ((Setting) items.elementAt(i)).enabled, ((Setting) items.elementAt(i)).marked);
		    		  	break;
			     case IMAGE : 
					 printY += paintImage(graphics, ((Setting) items.elementAt(i)).text, printY, i == getSelectedIndex());
					  break;
			     case TEXT   : 
				      printY += paintHeader(graphics, ((Setting) items.elementAt(i)).hint, printY);
				      break;
			     case SPACER :
		    		  printY += spacerHeight; break;
			     case PASSWORD :
			     case CHOICE :
			     case FIELD : printY += paintField(graphics, ((Setting) items.elementAt(i)).kind, ((Setting) items.elementAt(i)).text, printY, i == getSelectedIndex());
		    		  break; 
			     case BUTTON   : printY += paintButton(graphics, ((Setting) items.elementAt(i)).hint, margin+2, printY, i == getSelectedIndex());
		    		  break; 
	          }//switch
        	}//for
	    	// Drawing the header after the items paints it over anything that reached the title
	    	// row.
	    	Util.drawHeader(graphics, title, contentTop, false);
	    	
		    if (scrollTop > 0) 
		    {
		      MainCanvas.drawUpArrow(graphics, MainCanvas.screenWidth-8, contentTop + 4);
		    }
	        // printY past the bottom means the last drawn item was cut off, so more content lies
	        // below.
	        if (printY > MainCanvas.screenHeight) 
		    {
		      MainCanvas.drawDownArrow(graphics, MainCanvas.screenWidth-8, MainCanvas.screenHeight-7);
		    }
	    }
	    else
	    {
	    	// Bottom-up mode draws lastVisible first, at buttonHeight+4 above the bottom, which is
	    	// 140 for height 160 and buttonHeight 16. Earlier items follow by subtracting their
	    	// heights until the position goes above 0 or index 0 has been drawn.
	    	int printYUp = MainCanvas.screenHeight - buttonHeight - 4;
	    	int i = lastVisible;
	    	while (printYUp >= 0 && i >= 0) 
	    	{
	    		switch (((Setting) items.elementAt(i)).kind)
	    		{
			    	// For IMAGE, the picture height is subtracted before drawing and the field
			    	// height after, so the whole item sits above the previous position.
			    	case IMAGE : 
			    		printYUp -= iconHeight;
						paintImage(graphics, ((Setting) items.elementAt(i)).text, printYUp, i == getSelectedIndex());
						printYUp -= fieldHeight;
						break;
			        case TEXT   : printYUp -= paintHeader(graphics, ((Setting) items.elementAt(i)).hint, printYUp);
			          break;
			        case SPACER :
			        	printYUp -= spacerHeight; break;
			        case PASSWORD :
			        case CHOICE :
			        case FIELD : printYUp -= paintField(graphics, ((Setting) items.elementAt(i)).kind, ((Setting) items.elementAt(i)).text, printYUp, i == getSelectedIndex());
		    		  break; 
			        case BUTTON : printYUp -= paintButton(graphics, ((Setting) items.elementAt(i)).hint, margin+2, printYUp, i == getSelectedIndex());
		    		  break; 
			        case CHECK  : printYUp -= paintOption(graphics, ((Setting) items.elementAt(i)).hint, margin+2, printYUp, i == getSelectedIndex(), ((Setting) items.elementAt(i)).enabled, ((Setting) items.elementAt(i)).marked);
		    		  break;
	    		} //switch			
	    		i = i - 1;
	    	} //while

	    	Util.drawHeader(graphics, title, contentTop, false);
	    	
		    // Arrows appear only when the upward pass ran off the top; the down arrow also needs
		    // items after lastVisible.
		    if (printYUp < 0) 
		    {
		    	if (scrollTop >= 0) 
		    	{
		    		MainCanvas.drawUpArrow(graphics, MainCanvas.screenWidth-8, contentTop+4);		    	
		    	}
		    	if (lastVisible != getItemCount()-1) MainCanvas.drawDownArrow(graphics, MainCanvas.screenWidth-8, MainCanvas.screenHeight-7);
		    }
	    	
			
	    }//else
  }//paint
  
  
  /**
   * Draws a check row. The 12x12 box bitmap is drawn only when enabled is true: frame 0 or 1 when
   * unfocused and 2 or 3 when focused, with the higher frame used when select is true. The text
   * follows at x+margin+12, vertically centred in checkHeight.
   */
  private static int paintOption (Graphics graphics, String text, int x, int y, boolean focus, boolean enabled, boolean select) {
	  graphics.setColor(0);
		  if (enabled)
		  {
			  if (focus)
			  {
			      graphics.drawRGB(MainCanvas.getRgbData((select?3:2)), 0/*frame offset*/
			 	                   , 12, x, y + 2, 12, 12, true);
			  }            
			  else
		  	  {
			      graphics.drawRGB(MainCanvas.getRgbData((select?1:0)), 0/*frame offset*/
		                , 12, x, y + 2, 12, 12, true);
		  	  }
		   }
		  graphics.drawString(text, x + margin + 12, y+checkHeight/2-MainCanvas.getFontHeight(graphics)/2, Graphics.LEFT|Graphics.TOP);
		  // Matches the height measureItem assigns to CHECK.
		  return checkHeight+2;
  }//paintOption	    
	    
  /**
   * Draws a caption at the left margin, vertically centred in headerHeight, and reports
   * headerHeight+1 as its height.
   */
  private static int paintHeader (Graphics graphics, String text, int y) {
    graphics.setColor(0);
	graphics.drawString(text, margin, y+headerHeight/2-MainCanvas.getFontHeight(graphics)/2, Graphics.LEFT|Graphics.TOP);
	return headerHeight+1;
  }//paintHeader
	    
  /**
   * Draws an input box inputWidth wide. The value is drawn only when it is non-empty, and a
   * PASSWORD value is replaced by one '*' per character.
   */
  private static int paintField (Graphics graphics, int kind, String value, int top, boolean focus) {
    Util.drawBevelBox(graphics, margin, margin+inputWidth, top, top+fieldHeight);
			
	// drop-down button with an arrow for choice fields
	if (kind == CHOICE) {
		// The drop button is a square fieldHeight-6 wide, inset 3 pixels from the right, so it is
		// 8 pixels for fieldHeight 14. Its right-pointing triangle has its tip (fieldHeight-6)/2
		// from the box edge.
		Util.drawGradientButton(graphics, margin + inputWidth - fieldHeight + 3, margin + inputWidth - 3, top + 3, top + fieldHeight - 3, 255, 255, 255, 188, 212, 246);
		graphics.setColor(0);
		graphics.fillTriangle(margin + inputWidth - (fieldHeight-6)/2, top + fieldHeight/2, margin + inputWidth - (fieldHeight-6)/2 - 5, top + fieldHeight/2 - 3, margin + inputWidth - (fieldHeight-6)/2 - 5, top + fieldHeight/2 + 3);
	}
			
	// highlight focus box
	if (focus) {
	  Util.drawTabHighlight(graphics, margin, margin+inputWidth, top, top+fieldHeight);
	}
			
	if (value != null && value.length() > 0) {
	  if (kind == PASSWORD) {
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<value.length(); i++) buffer.append('*');
    		value = buffer.toString();
	  }
			    
	  graphics.setColor(0);
	  // Choice text gets fieldHeight less width, so it stays clear of the drop button.
	  if (kind == CHOICE) {
		graphics.drawString(MainCanvas.fitText(value, inputWidth-fieldHeight-4, graphics), margin +4, top + fieldHeight/2-MainCanvas.getFontHeight(graphics)/2, Graphics.LEFT|Graphics.TOP);
	  } else {
		graphics.drawString(MainCanvas.fitText(value, inputWidth-6, graphics), margin +4, top + fieldHeight/2-MainCanvas.getFontHeight(graphics)/2, Graphics.LEFT|Graphics.TOP);
	  }
	}
			
	return fieldHeight+2;

  }


  /**
   * Decodes the image from resource record 3 on every call and refreshes iconHeight. It draws a
   * box from margin to (margin+inputWidth)/2 holding the entered value, with the picture 3 pixels
   * below it. The returned fieldHeight+iconHeight+3 matches measureItem for IMAGE.
   */
  private static int paintImage (Graphics graphics, String value, int top, boolean focus) 
  {
	Image icon = Image.createImage(resources.getRecordBytes((short)3), 0, resources.getRecordBytes((short)3).length);
	iconHeight = icon.getHeight();
    Util.drawBevelBox(graphics, margin, (margin+inputWidth)/2, top+1, top+1+fieldHeight);
			
	// highlight focus box
	if (focus) {
	  Util.drawTabHighlight(graphics, margin, (margin+inputWidth)/2, top+1, top+1+fieldHeight);
	}
			
	if (value != null && value.length() > 0) {
	  graphics.setColor(0);
 	  graphics.drawString(MainCanvas.fitText(value, inputWidth-4, graphics), margin +3, top + 2, Graphics.LEFT|Graphics.TOP);
	}
	graphics.drawImage(icon, margin, top + fieldHeight+3, Graphics.LEFT|Graphics.TOP);
		
	return fieldHeight+iconHeight+3;
  }
	    
  /**
   * The button width follows its caption: text width plus 10, with the caption inset 6 and
   * vertically centred. A 40-pixel caption at left 6 spans x 6 to 56.
   */
  private static int paintButton (Graphics graphics, String text, int left, int top, boolean focus) {
    int right = left + graphics.getFont().stringWidth(text) + 10;
	int bottom = top + buttonHeight;

	Util.drawBevelBox(graphics, left, right, top, bottom);
	Util.drawGradientButton(graphics, left, right, top, bottom, 255, 255, 255, 188, 212, 246);

    // highlight focus box
    if (focus) { Util.drawTabHighlight(graphics, left, right, top, bottom); }

    graphics.setColor(0);
    graphics.drawString(text, left + 6, top + (bottom-top-MainCanvas.getFontHeight(graphics))/2, Graphics.LEFT|Graphics.TOP);

    return buttonHeight+2;
  }

	    
  /**
   * Keeps the window around the new focus. Moving past lastVisible advances scrollTop by one and
   * makes index the new lastVisible; moving above scrollTop makes index the new top and pulls
   * lastVisible back by one. Both are single steps, with no remeasuring.
   */
  public final synchronized void setSelection(int index) {
		if (index > lastVisible) { 
		  scrollTop = scrollTop + 1;
		  lastVisible = index;
	    } else 
		if (index < scrollTop) { 
		  scrollTop = index;	
		  lastVisible=lastVisible-1;
		}

		if ((getItemType(index) == TEXT || getItemType(index) == SPACER) && index == getItemCount()-1) {
		  // a trailing label or spacer is never selected
		} else {
		  selectedIndex = index;  
		}
  }
	    
  /**
   * Splits text at spaces and packs words greedily into TEXT items no wider than wrapWidth in the
   * canvas font. A word that is too wide on its own gets a line to itself without being broken,
   * and empty text adds nothing.
   */
  private synchronized void addWrappedText (String text) {
	    	
	int charIndex = 0;
	int i = 0;
	String word;
	int len= 0;
	String part = "";
	    	
	// count the words
	if (text.length() > 0) {
	  // Counts words as spaces plus one. For "a b c", indexOf finds 1 and then 3, then -1, whose
	  // increment to 0 ends the loop with len 3. Two spaces in a row yield an empty word.
	  do {
		len = len + 1;
		charIndex = text.indexOf(" ", charIndex);
	  } while (++charIndex > 0);
	}
	    
	charIndex = 0;
	for (i = 0; i < len; i++) {
	  if (i < len - 1) {
		word = text.substring(charIndex, text.indexOf(" ", charIndex));
	    charIndex = text.indexOf(" ", charIndex) + 1;
	  } else {
	    word = text.substring(charIndex, text.length());
	  }

	  if (part.length() > 0 &&
		  MainCanvas.canvas.getFont().stringWidth(part + " " + word) <= wrapWidth) {
		part = part + " " + word;
				
	  } else if (part.length() == 0 && MainCanvas.canvas.getFont().stringWidth(word) <= wrapWidth) {
		part = part + word;	
	  } else {
		if (part != null && part.length() > 0) {
		  items.addElement(new Setting(false,null, TEXT, part));
		}
        part = word;
	  }

	  // The last word always flushes the pending line.
	  if (i + 1 == len) {
		items.addElement(new Setting(false,null, TEXT, part));
	  }
	}
  } // addWrappedText

	    
  /**
   * Packs words against wrapWidth-19-margin, which is 147 pixels when wrapWidth is 170 and margin
   * is 4, leaving room for the box. The packed line becomes a CHECK item carrying value and link
   * as given.
   */
  private synchronized void addWrappedLink (String text, boolean value, String link) {
	  	
		int charIndex = 0;
		int i, len = 0;
		String word;
		String part = "";
	    	
		// count the words
		if (text.length() > 0) {
		  do {
			len = len + 1;
			charIndex = text.indexOf(" ", charIndex);
		  } while (++charIndex > 0);
		}
	    
		// only the first line goes next to the check box, the rest follows as plain text
		charIndex = 0;
		for (i = 0; i < len; i++) {

		  if (i < len - 1) {
		    word = text.substring(charIndex, text.indexOf(" ", charIndex));
		    charIndex = text.indexOf(" ", charIndex) + 1;
		  } else {
		    word = text.substring(charIndex, text.length());
		  }

		  if (part.length() > 0 && MainCanvas.canvas.getFont().stringWidth(part + " " + word) <= wrapWidth - 19 - margin) {
		    part = part + " " + word;
		  } else if (part.length() == 0 && MainCanvas.canvas.getFont().stringWidth(word) <= wrapWidth - 19 - margin) {
			part = part + word;
		  } else {		
		    // The remainder is text.substring(part.length()), which keeps its leading space and is
		    // added as a single TEXT item however long it is. If the first word alone is too wide,
		    // part is empty here, so the CHECK caption is empty and the whole text follows as
		    // TEXT.
		    items.addElement(new Setting(true, value, link, CHECK, part));
		    if (!part.trim().equals(text.trim())) {
			  items.addElement(new Setting(false, null, TEXT, text.substring(part.length())));
			}
	  		return;
		  }

		  // When every word fits, part matches text and only the CHECK item is added.
		  if (i + 1 == len) {
		    items.addElement(new Setting(true, value, link, CHECK, part));
		    if (!part.trim().equals(text.trim())) {
			  items.addElement(new Setting(false, null, TEXT, text.substring(part.length())));
			  break;
		    }
		  }
		} // for
	} // addWrappedLink
}//FormView class

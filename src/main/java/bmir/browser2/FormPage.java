/*
 * Builds and draws a scrollable form for a phone screen, made of labels, text fields, buttons and
 * check boxes, and picks its items from the numeric form type given to the constructor. Each item
 * is an Option in a Vector; the constructor fills it through helpers that wrap long text into
 * several label lines, measures how many items fit below the title bar, and picks the first
 * focused item. Focus moves through selectNext and selectPrevious, and the visible window through
 * scrollDown and scrollUp. paint then draws either top-down from firstVisible or bottom-up from
 * lastVisible, chosen by scrollFlag. Item heights come from static sizes derived from the shared
 * measuring font, and layoutItem charges the heights the painters return, so the two must change
 * together.
 */
package bmir.browser2;

import bmir.browser2.com.projectgoth.Roshan.ChatCanvas;
import bmir.browser2.com.projectgoth.Roshan.GatewayConnection;
import bmir.browser2.com.projectgoth.Roshan.MessageListener;
import bmir.browser2.com.projectgoth.Roshan.Main;
import bmir.browser2.com.projectgoth.Roshan.RoshanUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Focus and scroll methods, the item accessors and paint all lock this instance, so a repaint does
 * not interleave with a change of the window.
 */
public final class FormPage {
	// Item kinds stored in Option.kind
	private static final int TYPE_TEXT_FIELD = 0;
	
	private static final int TYPE_PASSWORD = 1;
	
	private static final int TYPE_LABEL = 2;
	
	/**
	 * Field drawn with an arrow square at its right end; its text is truncated to stay clear of
	 * that square.
	 */
	private static final int TYPE_TEXT_BOX = 3;
	
	private static final int TYPE_SEPARATOR = 4;
	
	private static final int TYPE_BUTTON = 5;
	
	/**
	 * A check box takes focus and shows an icon only when its selected flag is set, which
	 * addWrappedSelectable does for the first line of each caption.
	 */
	private static final int TYPE_CHECK_BOX = 6;
	
	/**
	 * Text box with the resource-3 image drawn under it; layoutItem and paint charge imageHeight
	 * extra for it.
	 */
	private static final int TYPE_TEXT_BOX_P3 = 16;
	
	/**
	 * Height of the title bar, where top-down painting starts. Like the sizes below it is static,
	 * so building any FormPage resets it for every page from the measuring font.
	 */
	private static int topOffset;
	
	/**
	 * Button height: font height plus 4, two more than the text rows.
	 */
	private static int fieldHeight;
	
	private static int separatorHeight = 3;
	
	/**
	 * Row height of a label; each label takes one pixel more than this.
	 */
	private static int lineHeight;
	
	/**
	 * Height of text fields, password fields and text boxes, each followed by 2 pixels of spacing.
	 */
	private static int itemHeight;
	
	/**
	 * Row height of a check box line.
	 */
	private static int textHeight;
	
	private static int margin = 4;
	
	/**
	 * Widest a wrapped label line may be: the screen width less 3 pixels on each side. Check box
	 * lines get 19 + margin less.
	 */
	private static int wrapWidth;
	
	/**
	 * Frame width for fields, 20 pixels narrower than wrapWidth; the static block recomputes the
	 * same value. With a 176-pixel screen, wrapWidth is 170 and contentWidth is 150.
	 */
	private static int contentWidth = ChatCanvas.screenWidth - 3 * 2 - 20;
	
	/**
	 * Option items in display order; every index the navigation and paint methods use points into
	 * this Vector.
	 */
	private Vector items = new Vector();
	
	public String title;
	
	public int formType;
	
	/**
	 * Index of the focused item; setCurrentIndex refuses a trailing separator or label.
	 */
	private int selectedIndex = 0;
	
	/**
	 * First item of the visible window; drawn at the top when scrollFlag is 0.
	 */
	private int firstVisible = 0;
	
	/**
	 * Last item of the window; drawn at the bottom when scrollFlag is 1. It may be an item that
	 * only partly fits.
	 */
	private int lastVisible = 0;
	
	// 0: painted downwards from firstVisible, 1: painted upwards from lastVisible
	private int scrollFlag = 0;
	
	/**
	 * Height of the decoded resource-3 image. It is set when form 30 is built and again on each
	 * paint of an image box, and layoutItem charges it.
	 */
	private static int imageHeight;
	
	/**
	 * Must be assigned before a form of type 30 is built or painted, because both read strings and
	 * image bytes from it.
	 */
	public static ResourceStore resources = null;
	
	static {
		wrapWidth = ChatCanvas.screenWidth - 3 * 2;
		contentWidth = wrapWidth - 20;
	}
	
	/**
	 * Types 22, 12, 18, 35 and 36 dereference object, so it must not be null for them. Types 4, 8,
	 * 13, 34 and others use it, or shared settings, as prefilled values or as names inside
	 * captions.
	 */
	public FormPage(String title, int formType, String object) {
		this.title = title;
		this.formType = formType;
		// All text rows share one height: font height + 2. A 14-pixel font gives 16 here and 18
		// for fieldHeight.
		itemHeight = textHeight = lineHeight = topOffset = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
		fieldHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 4;
		switch(formType) {
		case 49:
			addWrappedText("Starting mig33 for the first time. We are about to perform a few tests to ensure that the phone is configured correctly");
			break;
		case 15:
			// Login
			addTextField("Username", null);
			// The password field is built by hand rather than with addTextField, so no separator
			// comes between it and the check boxes.
			items.addElement(new Option(false, (String)null, TYPE_LABEL, "Password"));
			items.addElement(new Option(false, (String)null, TYPE_PASSWORD, "Password"));
			// Each toggle starts checked when its stored setting equals 1.
			addWrappedSelectable("Save Password", ChatCanvas.readSetting(1) == 1, "Save Password");
			addWrappedSelectable("Sign in as Invisible", ChatCanvas.readSetting(13) == 1, "Sign in as Invisible");
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Login"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Register"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Forgot Details"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Connection Type"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			addWrappedText("Connect to:");
			addWrappedSelectable("MSN", ChatCanvas.readSetting(4) == 1, "MSN");
			addWrappedSelectable("Yahoo!", ChatCanvas.readSetting(5) == 1, "Yahoo!");
			addWrappedSelectable("Google Talk", ChatCanvas.readSetting(3) == 1, "Google Talk");
			addWrappedSelectable("AIM", ChatCanvas.readSetting(7) == 1, "AIM");
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			addWrappedSelectable("Show offline contacts", ChatCanvas.readSetting(6) == 1, "Show offline contacts");
			break;
		case 22:
			items.addElement(new Option(false, (String)null, TYPE_LABEL, "Username"));
			// Only for MSN is an example-address line added under the caption.
			if(object.equals("MSN"))
				addWrappedText("(e.g. user@mail.com)");
			items.addElement(new Option(false, (String)null, TYPE_TEXT_FIELD, "Username"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_LABEL, "Password"));
			items.addElement(new Option(false, (String)null, TYPE_PASSWORD, "Password"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Save"));
			break;
		case 4:
			addTextField("mig33 Username", object);
			addWrappedSelectable("Share my mobile number", false, "Share Mobile");
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Continue"));
			break;
		case 8:
			addWrappedText(object + " has added you to his/her contact list.");
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Allow"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Reject"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			// View User is the only button here that stores object as its value string.
			items.addElement(new Option(false, object, TYPE_BUTTON, "View User"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Skip"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Skip All"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			addWrappedSelectable("Add " + object + " to my contact list", true, "Add to Contact List");
			addWrappedSelectable("Share my mobile number with " + object, false, "Share Mobile");
			break;
		case 9:
			addTextField("Display Name", null);
			addTextField("mig33 Username", null);
			addTextField("Mobile Number", null);
			addTextField("MSN Username", null);
			addTextField("Yahoo! ID", null);
			addTextField("Gtalk Username", null);
			addTextField("AIM Username", null);
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Update"));
			break;
		case 3:
			addWrappedText("Type of Contact:");
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "mig33"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Mobile Number"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "MSN"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Yahoo!"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Google Talk"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "AIM"));
			break;
		case 43:
			// Main.state being online selects the TCP wording; any other state reports HTTP.
			addWrappedText("Connection test using " + (Main.state == Main.STATE_ONLINE ? "TCP" : "HTTP") + " is successful. Please select:");
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Login"));
			addWrappedText("Or");
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Registration"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			break;
		case 42:
			addWrappedText("Please select your connection type below. If you are unsure, try TCP first.");
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "TCP"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "HTTP"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Manual"));
			break;
		case 13:
			// Server and port fields are prefilled from the current gateway settings.
			addTextField("Server", GatewayConnection.host);
			addTextField("Port", GatewayConnection.port);
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Connect"));
			break;
		case 14:
			addWrappedText("Your username and password will be sent by SMS to your mobile phone.");
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			addTextField("Mobile Number", ChatCanvas.originNumber);
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Continue"));
			break;
		case 17:
			// Call
			items.addElement(new Option(false, (String)null, TYPE_LABEL, "Destination Number"));
			items.addElement(new Option(false, (String)null, TYPE_TEXT_BOX, "Destination Number"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_LABEL, "Origin Number"));
			items.addElement(new Option(false, (String)null, TYPE_TEXT_BOX, "Origin Number"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			
			if(ChatCanvas.callThroughEnabled) {
				// Call-through starts checked when setting 15 equals 2, unlike the other toggles,
				// which test for 1.
				addWrappedSelectable("Call-through", ChatCanvas.readSetting(15) == 2, "Call-through");
				items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			}
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Call now"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			if(ChatCanvas.callThroughEnabled) {
				items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Compare Rates"));
				items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			}
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Help?"));
			break;
		case 34:
			addTextField("Room Name", object);
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Search"));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Help?"));
			break;
		case 1:
			addWrappedText("Ver: " + Main.version);
			addWrappedText("Web: www.messenger.example");
			addWrappedText("Wap: wap.messenger.example");
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			addWrappedText("Copyright 2006 Northwind Labs");
			break;
		case 41:
			addWrappedText("Enter your authentication code to make calls, send SMS and receive your free credit!");
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Enter Code"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Resend Code"));
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Remind me later"));
			break;
		case 40:
			addWrappedText("This is your mobile number. Please change it if it is incorrect.");
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			addTextField("Mobile Number", ChatCanvas.originNumber);
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Continue"));
			break;
		case 23:
			addWrappedText("Invite your friends to join mig33. Get bonus credit when they activate their account.");
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			addTextField("Mobile Number", null);
			addTextField("Your name", MessageListener.loginCredentials[0]);
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Invite Friend"));
			break;
		case 36:
		case 35:
		case 18:
		case 12:
			// One wrapped block per line of text, blank lines become separators
			{
				// Splits object at newlines: each non-empty line is wrapped into labels and each
				// empty line becomes a separator. "Hi\n\nBye" gives label Hi, a separator, then
				// label Bye; after a final newline the loop simply ends.
				int index = 0, now = 0;	
				while(now < object.length()) {
					index = object.indexOf("\n", now);	
					if(index == -1) {
						addWrappedText(object.substring(now, object.length()));		
						break;	
					}	
					else {
						if(object.substring(now, index) == null || object.substring(now, index).length() == 0) {
							// Kind 4 is TYPE_SEPARATOR.
							items.addElement(new Option(false, (String)null, 4, null));
						}
						else {
							addWrappedText(object.substring(now, index));	
						}
					}	
					now = index + 1;		
				}
			}
			break;
		case 11:
			addTextField("New room name", null);
			items.addElement
			(new Option(false, (String)null, 
					TYPE_BUTTON, "Create"));
			items.addElement(new Option(false, (String)null, 
					TYPE_BUTTON, "Help?"));
			break;
			
		case 30:
			addTextField("Username", null);
			addTextField("Password", null);
			items.addElement
			(new Option(false, (String)null, 
					TYPE_LABEL, "Mobile Number"));
			items.addElement(new Option(false, (String)null, 
					TYPE_LABEL, "(Inc. Country Code)"));
			// The mobile number field is prefilled from resource string 1.
			items.addElement(new Option(false, resources.getString((short)0x1), 
					TYPE_TEXT_FIELD, "Mobile Number"));
			items.addElement(new Option(false, (String)null, 
					TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, 
					TYPE_LABEL, "Enter Security Code"));
			items.addElement(new Option(false, (String)null, 
					TYPE_TEXT_BOX_P3, "Enter Security Code"));
			// The image is decoded here only to learn its height, which layoutItem needs for the
			// security-code box before the constructor measures the window below.
			Image image = Image.createImage(resources.getBytes((short)3),0, resources.getBytes((short)3).length);
			imageHeight = image.getHeight();
			items.addElement(new Option(false, (String)null, 
					TYPE_SEPARATOR, null));
			addWrappedSelectable("I agree to the terms and conditions (see www.messenger.example)", true, "TC");
			items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
			items.addElement(new Option(false, (String)null, TYPE_BUTTON, "Submit"));
			items.addElement
			(new Option(false, (String)null, 
					TYPE_BUTTON, "Help?"));
			break;
			
		default:
			break;
		}
		
		firstVisible = 0;
		// Fits items below the title bar from index 0 until the space goes negative. If an item
		// overflowed, lastVisible is that partly shown item; if all fit, i equals the item count
		// and lastVisible is the last index.
		int sum = ChatCanvas.screenHeight - topOffset;
		int i = 0;
		while(i < items.size() && (sum = layoutItem(i, sum)) >= 0) 
			i++;
		if(sum < 0) 
			lastVisible = i;
		else
			lastVisible = i - 1;
		
		// Text-only forms focus item 0. The login and mobile-number forms skip their fields and
		// focus the first button: on login, with both check box captions on one line, that is
		// Login at index 8. Other forms focus the first button or input.
		int tempIndex = 0;
		switch(this.formType) {
		case 1:
		case 12:
		case 18:
		case 35:
		case 36:
		case 49:
			tempIndex = firstVisible;
			break;
			
		case 15:
		case 40:
			while(getItemType(tempIndex) != TYPE_BUTTON)
				tempIndex++;
			break;
			
		default:
			while(getItemType(tempIndex) != TYPE_BUTTON
					&& getItemType(tempIndex) != TYPE_TEXT_FIELD
					&& getItemType(tempIndex) != TYPE_PASSWORD
					&& getItemType(tempIndex) != TYPE_TEXT_BOX_P3
					&& getItemType(tempIndex) != TYPE_TEXT_BOX
					&& tempIndex < items.size())
				tempIndex++;
			break;
		}
		setCurrentIndex(tempIndex);
	}
	
	/**
	 * Replaces each text field or security-code box whose caption equals label with a new
	 * unflagged item of the same kind holding string. Other kinds with that caption, such as the
	 * label above the field, are left alone. A null label or string changes nothing.
	 */
	public final void setValueByLabel(String label, String string) {
		if(label == null || string == null) return;
		for(int i = 0; i < getCount(); i++) {
			if(getItemType(i) == TYPE_TEXT_FIELD 
					|| getItemType(i) == TYPE_TEXT_BOX_P3) {
				if(getItemLabel(i).equals(label)) {
					items.setElementAt(new Option(false, 
						string,
						getItemType(i),
						label), i);
				}
			}
		}
	}
	
	/** Adds a label, a text field and a separator. */
	private void addTextField(String name, String value) {
		items.addElement(new Option(false, (String)null, TYPE_LABEL, name));
		// The field also stores the caption, which is what setValueByLabel and setCredentials
		// match on.
		items.addElement(new Option(false, (value!=null?value:null), TYPE_TEXT_FIELD, name));
		items.addElement(new Option(false, (String)null, TYPE_SEPARATOR, null));
	}
	
	public final void scrollDown() {
		synchronized(this) {
			if(lastVisible <= getCount() - 1) {
				// Estimates the content height as if every item were a label, lineHeight + 1 each.
				// A 208-pixel screen with a 16-pixel title and lineHeight 16 leaves 192, so 12
				// items (204) scroll but 11 (187) do not.
				int sum = ChatCanvas.screenHeight - topOffset - getCount() * (lineHeight + 1);
				if(sum < 0) {
					// Once the last item is in the window, the window stays put, but painting
					// still switches to bottom-up so that item sits at the screen bottom.
					if(lastVisible != getCount() - 1) {
						lastVisible++;
						firstVisible++;
					}
					scrollFlag = 1;
				}
			}
		}
	}
	
	/**
	 * Moves focus to the next input, button, text box or flagged check box, skipping labels,
	 * separators and unflagged check boxes. When the target is at or past lastVisible, it also
	 * scrolls so the target is the last item drawn.
	 */
	public final void selectNext() {
		synchronized(this) {
			int temp = -1;
			if(getSelectedIndex() < getCount() - 1) {
				temp = getSelectedIndex() + 1;
				while(temp <= getCount() - 1 
						&& getItemType(temp) != TYPE_TEXT_FIELD
						&& getItemType(temp) != TYPE_PASSWORD
						&& getItemType(temp) != TYPE_TEXT_BOX_P3
						&& getItemType(temp) != TYPE_BUTTON
						&& getItemType(temp) != TYPE_TEXT_BOX
						&& ((getItemType(temp) != TYPE_CHECK_BOX
								|| getItemType(temp) == TYPE_CHECK_BOX
									&& !isItemFlagged(temp)))) {
					temp++;
				}
				// Past the end, the target is clamped to the last item; if that is a label or
				// separator, setCurrentIndex leaves the focus where it was.
				if(temp > getCount() - 1) {
					temp = getCount() - 1;
				}
				if(temp > getCount() - 1) {
					return;
				}
				// A target before lastVisible is already fully drawn, so the window does not move.
				if(temp < lastVisible) {
					setCurrentIndex(temp);
				}
				else {
					setCurrentIndex(temp);
					// Any run of unflagged check boxes right after the focused one is brought into
					// the window too.
					if(getItemType(temp) == TYPE_CHECK_BOX) {
						while(true) {
							if(temp + 1 <= getCount() - 1 
									&& getItemType(temp + 1) == TYPE_CHECK_BOX
									&& !isItemFlagged(temp + 1))
								temp++;
							else break;
						}	
					}
					lastVisible = temp;
					// Walks back from the new lastVisible, charging item heights. If everything
					// back to index 0 fits with space left, painting goes top-down from 0.
					// Otherwise firstVisible is the item that overflowed, and painting goes
					// bottom-up so the focused item sits at the bottom.
					int sum = ChatCanvas.screenHeight - topOffset;
					temp = lastVisible;
					int i = temp;
					while(i >= 0 && (sum = layoutItem(i, sum)) >= 0) 
						i--;
					if(sum > 0) {
						firstVisible = i + 1;
						scrollFlag = 0;
					}
					else {
						firstVisible = i;
						scrollFlag = 1;
					}
				}
			}
		}
	}
	
	/**
	 * Measures the whole form from index 0. Only when it overflows the screen and the window is
	 * not already at the top does the window move up one item; in either overflow case painting
	 * returns to top-down.
	 */
	public final void scrollUp() {
		synchronized(this) {
			if(firstVisible >= 0) {
				int sum = ChatCanvas.screenHeight - topOffset;
				int j = 0;
				while(j < getCount()
						&& (sum = layoutItem(j, sum)) >= 0) 
					j++;
				if(sum < 0) {
					if(firstVisible <= 0) {
					}
					else {
						lastVisible--;
						firstVisible--;
					}
					scrollFlag = 0;
				}
			}
		}
	}
	
	/**
	 * Moves focus back to the nearest input, button or flagged check box. The search stops at
	 * index 1 and a result of 0 is ignored, so item 0 is never focused from here; in every form
	 * the constructor fills, item 0 is a label or separator.
	 */
	public final void selectPrevious() {
		synchronized(this) {
			if(getSelectedIndex() > 0) {
				int temp = getSelectedIndex() - 1;
				while(temp > 0
						&& (getItemType(temp) == TYPE_SEPARATOR
						|| getItemType(temp) == TYPE_LABEL
						||getItemType(temp) == TYPE_CHECK_BOX
							&& !isItemFlagged(temp))) {
					temp--;
				}
				if(temp > 0) {
					setCurrentIndex(temp);
					// Extends back over the separators and labels just above, so a field's caption
					// scrolls into view with it. Focusing the login password field at 4 pulls temp
					// back over its label at 3 and the separator at 2.
					while((temp - 1) >= 0
							&& (getItemType(temp - 1) == TYPE_SEPARATOR
							|| getItemType(temp - 1) == TYPE_LABEL)) {
						temp--;
					}
					// If that reaches above the window, it becomes the new top and lastVisible is
					// recomputed forward: the first item that did not fit, or the item count when
					// the rest all fit.
					if(temp <= firstVisible) {
						firstVisible = temp;
						int sum = ChatCanvas.screenHeight - topOffset;
						int i = firstVisible;
						while(i < getCount() && (sum = layoutItem(i, sum)) >= 0) 
							i++;
						lastVisible = i;
						scrollFlag = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the space left after charging item i's height against sum; a negative result means
	 * the item does not fully fit. The heights for labels, fields, buttons, separators and the
	 * image box equal what their painters return.
	 */
	private int layoutItem(int i,int sum) {
		switch(getItemType(i)) {
		case TYPE_SEPARATOR:
			sum -= separatorHeight;
			break;
		case TYPE_LABEL:
			sum -= lineHeight + 1;
			break;
		case TYPE_TEXT_FIELD:
		case TYPE_PASSWORD:
			sum -= itemHeight + 2;
			break;
		case TYPE_TEXT_BOX_P3 :
			sum -= itemHeight + 3 + imageHeight;
			break;
		case TYPE_TEXT_BOX:
			sum -= itemHeight + 2;
			break;
		case TYPE_BUTTON:
			sum -= fieldHeight + 2;
			break;
		case TYPE_CHECK_BOX:
			sum -= textHeight;
			break;
		default:
			// A kind outside this list resets the remaining space to 0 rather than subtracting
			// from it.
			return 0;
		}
		return sum;
	}
	
	/**
	 * Writes uname into the Username field and sName into the Password field, matched by caption
	 * among text and password fields. The first empty one, username first, is remembered, and at a
	 * button after it focus moves there. With uname "bob" and an empty sName on the login form,
	 * the password field at 4 is focused when the loop meets Login at 8.
	 */
	public final synchronized void setCredentials(String uname, String sName) {
		int cIndex = -1;
		for(int i = 0; i < getCount(); i++) {
			if(getItemType(i) == TYPE_TEXT_FIELD
					|| getItemType(i) == TYPE_PASSWORD) {
				if(getItemLabel(i).equals("Username")) {
					// The username item is rebuilt as a plain text field and the password item as
					// a password field, whatever kind it had before.
					items.setElementAt(new Option(false, uname,
							TYPE_TEXT_FIELD,
							"Username"), i);
					if(uname == null || uname.length() == 0) cIndex = i;
				}
				else if(getItemLabel(i).equals("Password")) {
					items.setElementAt(new Option(false, sName,
							TYPE_PASSWORD,
							"Password"), i);
					if((sName == null || sName.length() == 0) && cIndex == -1) cIndex = i;
				}
			}
			else if(getItemType(i) == TYPE_BUTTON) {
				if(cIndex != -1) setCurrentIndex(cIndex);
			}
		}
	}
	
	public final synchronized int getCount() {
		return items.size();
	}
	
	public final synchronized int getSelectedIndex() {
		return selectedIndex;
	}
	
	public final synchronized int getItemType(int index) {
		return ((Option)items.elementAt(index)).kind;
	}
	
	/**
	 * True for check boxes made by addWrappedSelectable; every other item in this file is built
	 * with false.
	 */
	private synchronized boolean isItemFlagged(int index) {
		return ((Option)items.elementAt(index)).selected;
	}
	
	/**
	 * The checked state of a check box, changed through setItemChecked.
	 */
	public final synchronized boolean isItemChecked(int index) {
		return ((Option)items.elementAt(index)).enabled;
	}
	
	public final synchronized void setItemChecked(int index, boolean button) {
		((Option)items.elementAt(index)).enabled = button;
	}
	
	/**
	 * Writes the entered text that fields draw; the caption is separate and is read by
	 * getItemLabel.
	 */
	public final synchronized void setItemValue(int index, String value) {
		((Option)items.elementAt(index)).label = value;
	}
	
	public final synchronized String getItemValue(int index) {
		return ((Option)items.elementAt(index)).label;
	}
	
	/**
	 * Returns the caption the item was built with, not its entered text.
	 */
	public final synchronized String getItemLabel(int index) {
		return ((Option)items.elementAt(index)).value;
	}
	
	/**
	 * Clears the screen to white and draws the window in the direction scrollFlag chooses, then
	 * the title bar over it, then the scroll arrows.
	 */
	public final synchronized void paint(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
		
		// Form 42 shows a backgroundWidth by backgroundHeight picture. It is centred horizontally
		// in the screen width less 6 and vertically in the area below the title bar.
		if(formType == 42) {
			graphics.drawRGB(ChatCanvas.getEmoticonPixels(42), 0, 
					ChatCanvas.backgroundWidth,
					(ChatCanvas.screenWidth - 6) / 2 - ChatCanvas.backgroundWidth / 2,
					topOffset + (ChatCanvas.screenHeight - topOffset) / 2 
						- ChatCanvas.backgroundHeight / 2, 
					ChatCanvas.backgroundWidth,
					ChatCanvas.backgroundHeight,
					true);
		}
		
		// Top-down: each painter draws at the running y and returns the height it used. This goes
		// on until y passes the screen bottom or the items run out, so the last item drawn may be
		// cut off.
		if(scrollFlag == 0) {
			int _sum = topOffset;
			int i = firstVisible;
			final Graphics g = graphics;
			final FormPage page = this;
			while(_sum <= ChatCanvas.screenHeight && i <= page.getCount() - 1) {
				g.setStrokeStyle(Graphics.SOLID);
				switch(((Option)page.items.elementAt(i)).kind) {
					case TYPE_SEPARATOR:
						_sum += separatorHeight;
						break;
					case TYPE_LABEL:
						_sum += paintLabel(g, ((Option)page.items.elementAt(i)).value, _sum);
						break;
					case TYPE_TEXT_FIELD:
						_sum += paintTextField(g, TYPE_TEXT_FIELD, ((Option)page.items.elementAt(i)).label, _sum, i == page.getSelectedIndex());
						break;
					case TYPE_PASSWORD:
						_sum += paintTextField(g, TYPE_PASSWORD, ((Option)page.items.elementAt(i)).label, _sum, i == page.getSelectedIndex());
						break;
					case TYPE_TEXT_BOX:
						_sum += paintTextField(g, TYPE_TEXT_BOX, ((Option)page.items.elementAt(i)).label, _sum, i == page.getSelectedIndex());
						break;
					case TYPE_TEXT_BOX_P3:
						_sum += paintImageItem(g, ((Option)page.items.elementAt(i)).label, _sum, i == page.getSelectedIndex());
						break;
					case TYPE_BUTTON:
						_sum += paintButton(g, ((Option)page.items.elementAt(i)).value, margin + 2, _sum, i == page.getSelectedIndex());
						break;
					case TYPE_CHECK_BOX:
						_sum += paintCheckItem(g, ((Option)page.items.elementAt(i)).value, margin + 2, _sum, i == page.getSelectedIndex(), ((Option)page.items.elementAt(i)).selected, ((Option)page.items.elementAt(i)).enabled);
						break;
				}
				i++;
			}
			// The title bar is drawn after the items so it covers anything painted beneath it.
			RoshanUtils.drawTitleBar(g, page.title, topOffset, false);
			if(page.firstVisible > 0)
				ChatCanvas.drawArrowUp(g, (ChatCanvas.screenWidth - 8), topOffset + 4);
			// _sum past the bottom means at least one item was cut off, so a down arrow is shown.
			if(_sum > ChatCanvas.screenHeight)
				ChatCanvas.drawArrowDown(g, (ChatCanvas.screenWidth - 8), ChatCanvas.screenHeight - 7);
		}
		else {
			// Bottom-up: starts fieldHeight + 4 above the bottom (y 186 on a 208-pixel screen with
			// fieldHeight 18) and walks back from lastVisible. Each item is drawn at the running
			// y, which then moves up by the height it returned.
			int sum = ChatCanvas.screenHeight - fieldHeight - 4;
			int i = lastVisible;
			final Graphics g = graphics;
			final FormPage page = this;
			while(sum >= 0 && i >= 0) {
				switch(((Option)page.items.elementAt(i)).kind) {
					case TYPE_SEPARATOR:
						sum -= separatorHeight;
						break;
					case TYPE_LABEL:
						sum -= paintLabel(g, ((Option)page.items.elementAt(i)).value, sum);
						break;
					case TYPE_TEXT_FIELD:
						sum -= paintTextField(g, TYPE_TEXT_FIELD, ((Option)page.items.elementAt(i)).label, sum, i == page.getSelectedIndex());
						break;
					case TYPE_PASSWORD:
						sum -= paintTextField(g, TYPE_PASSWORD, ((Option)page.items.elementAt(i)).label, sum, i == page.getSelectedIndex());
						break;
					case TYPE_TEXT_BOX:
						sum -= paintTextField(g, TYPE_TEXT_BOX, ((Option)page.items.elementAt(i)).label, sum, i == page.getSelectedIndex());
						break;
					case TYPE_TEXT_BOX_P3:
						// The image box moves y up by imageHeight before drawing and by itemHeight
						// after, instead of using the painter's return value.
						sum -= imageHeight;
						paintImageItem(g, ((Option)page.items.elementAt(i)).label, sum, i == page.getSelectedIndex());
						sum -= itemHeight;
						break;
					case TYPE_BUTTON:
						sum -= paintButton(g, ((Option)page.items.elementAt(i)).value, margin + 2, sum, i == page.getSelectedIndex());
						break;
					case TYPE_CHECK_BOX:
						sum -= paintCheckItem(g, ((Option)page.items.elementAt(i)).value, margin + 2, sum, i == page.getSelectedIndex(), ((Option)page.items.elementAt(i)).selected, ((Option)page.items.elementAt(i)).enabled);
						break;
				}
				i--;
			}
			RoshanUtils.drawTitleBar(g, page.title, topOffset, false);
			// Arrows appear only when the walk ran above the top of the screen; the down arrow
			// also needs lastVisible to be short of the last item.
			if(sum < 0) {
				if(page.firstVisible >= 0) {
					ChatCanvas.drawArrowUp(g, (ChatCanvas.screenWidth - 8), topOffset + 4);
				}
				if(page.lastVisible != page.getCount() - 1)
					ChatCanvas.drawArrowDown(g, (ChatCanvas.screenWidth - 8), ChatCanvas.screenHeight - 7);
			}
		}
	}
	
	/**
	 * Only for flagged items, draws a 12-pixel icon at x, picked from four pixel sets by focus and
	 * checked state. The text goes 12 + margin to its right, vertically centred in textHeight.
	 * Returns textHeight + 2.
	 */
	private static int paintCheckItem(Graphics graphics, String value, int x, int y, boolean selected, boolean flagged, boolean enabled) {
		graphics.setColor(0, 0, 0);
		if(flagged) {
			if(selected) {
				graphics.drawRGB(ChatCanvas.getEmoticonPixels(enabled ? 3 : 2), 0, 
						12, x, y + 2, 12, 12, true);
			}
			else {
				graphics.drawRGB(ChatCanvas.getEmoticonPixels(enabled ? 1 : 0), 0, 
						12, x, y + 2, 12, 12, true);
			}
		}
		graphics.drawString(value, x + margin + 12, y + textHeight
				/ 2 - ChatCanvas.textLineHeight(graphics) / 2, 
				Graphics.LEFT | Graphics.TOP);
		return textHeight + 2;
	}
	
	/**
	 * Draws value at margin, centred in one lineHeight row, and returns lineHeight + 1, the height
	 * layoutItem charges.
	 */
	private static int paintLabel(Graphics graphics, String value,int y) {
		graphics.setColor(0, 0, 0);
		graphics.drawString(value, margin, y + lineHeight
				/ 2 - ChatCanvas.textLineHeight(graphics) / 2, 
				Graphics.LEFT | Graphics.TOP);
		return lineHeight + 1;
	}
	
	/**
	 * Draws a frame contentWidth wide at margin. A text box adds a gradient square at the right
	 * end holding a right-pointing triangle, 5 pixels long and 6 tall. The focus highlight goes
	 * over the frame before the text.
	 */
	private static int paintTextField(Graphics graphics, int type, String value, int y, boolean selected) {
		RoshanUtils.drawRaisedFrame(graphics, margin, contentWidth + margin, y, y + itemHeight);
		if(type == TYPE_TEXT_BOX) {
			RoshanUtils.drawGradientBox(graphics,
					margin + contentWidth - itemHeight + 3,
					margin + contentWidth - 3,
					y + 3,
					y + itemHeight - 3,
					255, 255, 255,
					188, 212, 246);
			graphics.setColor(0, 0, 0);
			graphics.fillTriangle(margin + contentWidth - (itemHeight - 6) / 2,
					y + itemHeight / 2,
					margin + contentWidth - (itemHeight - 6) / 2 - 5,
					y + itemHeight / 2 - 3,
					margin + contentWidth - (itemHeight - 6) / 2 - 5,
					y + itemHeight / 2 + 3);
		}
		if(selected) {
			RoshanUtils.drawTabHighlight(graphics, margin, contentWidth + margin, y, y + itemHeight);
		}
		
		if(value != null && value.length() > 0) {
			if(type == TYPE_PASSWORD) {
				// A password shows one asterisk per character, so its length is visible but not
				// its content.
				StringBuffer buffer = new StringBuffer();
				for(int j = 0; j < value.length(); j++) {
					buffer.append('*');
				}
				value = buffer.toString();
			}
			graphics.setColor(0, 0, 0);
			// A text box truncates to contentWidth - itemHeight - 4 so its text stays clear of the
			// arrow square; other fields truncate to contentWidth - 6.
			if(type == TYPE_TEXT_BOX) 
				graphics.drawString(ChatCanvas.truncateText(value, contentWidth - itemHeight - 4, graphics), 
						margin + 4, y + itemHeight / 2
						- ChatCanvas.textLineHeight(graphics) / 2, 
						Graphics.LEFT | Graphics.TOP);
			else 
				graphics.drawString(ChatCanvas.truncateText(value, contentWidth - 6, graphics), 
						margin + 4, y + itemHeight / 2
						- ChatCanvas.textLineHeight(graphics) / 2, 
						Graphics.LEFT | Graphics.TOP);
		}
		return itemHeight + 2;
	}
	
	/**
	 * Decodes the resource-3 image again on every paint and refreshes imageHeight. Draws a frame
	 * ending at (margin + contentWidth) / 2 with the entered text at its top and the image under
	 * it. Returns itemHeight + imageHeight + 3, matching layoutItem.
	 */
	private static int paintImageItem(Graphics graphics, String value, int y, boolean selected) {
		Image image = Image.createImage(resources.getBytes((short)3),0, resources.getBytes((short)3).length);
		imageHeight = image.getHeight();
		RoshanUtils.drawRaisedFrame(graphics, margin, (margin + contentWidth) / 2, y + 1, y + 1 + itemHeight);
		
		if(selected) {
			RoshanUtils.drawTabHighlight(graphics, margin, (margin + contentWidth) / 2, y + 1, y + itemHeight + 1);
		}
		if(value != null && value.length() > 0) {
			graphics.setColor(0, 0, 0);
			graphics.drawString(ChatCanvas.truncateText(value, contentWidth - 4, graphics),
					margin + 3, y + 2, Graphics.LEFT | Graphics.TOP);
		}
		graphics.drawImage(image, margin, y + itemHeight + 3, Graphics.LEFT | Graphics.TOP);
		return itemHeight + imageHeight + 3;
	}
	
	private static int paintButton(Graphics graphics, String value, int x, int y, boolean selected) {
		// Sizes the button to its caption: text width plus 10, so 40 pixels of text give a
		// 50-pixel button, fieldHeight tall. The caption starts 6 pixels in and is centred
		// vertically.
		int maxX = x + graphics.getFont().stringWidth(value) + 10;
		int maxY = y + fieldHeight;
		RoshanUtils.drawRaisedFrame(graphics, x, maxX, y, maxY);
		RoshanUtils.drawGradientBox(graphics, x, maxX, y, maxY, 255, 255, 255, 188, 212, 246);

		if(selected) {
			RoshanUtils.drawTabHighlight(graphics, x, maxX, y, maxY);
		}
		
		graphics.setColor(0, 0, 0);
		graphics.drawString(value, x + 6, y + (maxY - y - ChatCanvas.textLineHeight(graphics)) / 2, Graphics.LEFT | Graphics.TOP);
		
		return fieldHeight + 2;
	}
	
	/**
	 * Keeps the window loosely around index. Past lastVisible, the top moves down by one and index
	 * becomes the last item; before firstVisible, the top jumps to index and lastVisible drops by
	 * one. selectNext and selectPrevious recompute the window after this when the target sits at
	 * an edge.
	 */
	public final synchronized void setCurrentIndex(int index) {
		if(index > lastVisible) {
			firstVisible++;
			lastVisible = index;
		}
		else if(index < firstVisible) {
			firstVisible = index;
			lastVisible--;
		}
		// Focus is refused only for a separator or label that is the last item. One elsewhere
		// would be accepted, so callers filter kinds first.
		if((getItemType(index) != TYPE_SEPARATOR && getItemType(index) != TYPE_LABEL) 
				|| index != getCount() - 1) 
			selectedIndex = index;
	}
	
	/**
	 * Packs words greedily into label lines no wider than wrapWidth in the measuring font. A word
	 * wider than that gets a line of its own and is not broken. Empty input adds nothing.
	 */
	private synchronized void addWrappedText(String string) {
		int i = 0;
		int wordCount = 0;
		String temp = "";
		int j = 0;
		// Counts words as spaces + 1. indexOf returns -1 after the last space and ++i turns that
		// into 0, which ends the loop and leaves i at 0 for the word walk. "a b c" gives 3, and
		// two spaces in a row count an empty word.
		if(string.length() > 0)
			do {
				wordCount++;
				i = string.indexOf(" ", i);
			} while(++i > 0);
		while(j < wordCount) {
			String nextWord;
			if(j < wordCount - 1) {
				nextWord = string.substring(i,  string.indexOf(" ", i));
				i = string.indexOf(" ", i) + 1;
			}
			else
				nextWord = string.substring(i, string.length());
			if(temp.length() > 0 
					&&
					ChatCanvas.measureGraphics.getFont().stringWidth(temp + " " + nextWord) <= wrapWidth) {
				temp = temp.concat(" " + nextWord);
			}
			else if(temp.length() == 0
					&& ChatCanvas.measureGraphics.getFont().stringWidth(nextWord) <= wrapWidth) {
				temp = temp.concat(nextWord);
			}
			else {
				// The current line is full: it is emitted and a new line starts with this word.
				if(temp != null && temp.length() > 0)
					items.addElement(new Option(false, (String)null, TYPE_LABEL, temp));
				temp = nextWord;
			}
			// The last word always flushes the pending line.
			if(j + 1 == wordCount) {
				items.addElement(new Option(false, (String)null, TYPE_LABEL, temp));
			}
			j++;
		}
	}
	
	/**
	 * Makes string into one focusable check box holding as many leading words as fit in wrapWidth
	 * - 19 - margin, which leaves room for the icon: 147 pixels when wrapWidth is 170 and margin
	 * is 4. buttonOn is the starting checked state, and text is stored with the item apart from
	 * the caption.
	 */
	private synchronized void addWrappedSelectable(String string, boolean buttonOn, String text) {
		int i = 0;
		int wordCount = 0;
		String temp = "";
		int j = 0;
		if(string.length() > 0)
			do {
				wordCount++;
				i = string.indexOf(" ", i);
			} while(++i > 0);
		i = 0;
		while(j < wordCount) {
			String nextWord;
			if(j < wordCount - 1) {
				nextWord = string.substring(i,  string.indexOf(" ", i));
				i = string.indexOf(" ", i) + 1;
			}
			else
				nextWord = string.substring(i, string.length());
			if(temp.length() > 0 
					&&
					ChatCanvas.measureGraphics.getFont().stringWidth(temp + " " + nextWord)
					<= wrapWidth - 19 - margin) {
				temp = temp.concat(" " + nextWord);
			}
			else if(temp.length() == 0
					&& ChatCanvas.measureGraphics.getFont().stringWidth(nextWord)
					<= wrapWidth - 19 - margin) {
				temp = temp.concat(nextWord);
			}
			else {
				// Only the first line carries the check box, the rest becomes a label
				items.addElement(new Option(true, buttonOn, text, TYPE_CHECK_BOX, temp));
				// The remainder is cut at temp's length, so it starts with the separating space
				// and becomes one label with no further wrapping. If even the first word is too
				// wide, the check box gets an empty caption and the whole string becomes the
				// label.
				if(!temp.trim().equals(string.trim()))
					items.addElement(new Option(false, (String)null, TYPE_LABEL, string.substring(temp.length())));
				break;
			}
			// All words fit: the trimmed line equals the input, so no label follows.
			if(j + 1 == wordCount) {
				items.addElement(new Option(true, buttonOn, text, TYPE_CHECK_BOX, temp));
				if(!temp.trim().equals(string.trim()))
					items.addElement(new Option(false, (String)null, TYPE_LABEL, string.substring(temp.length())));
				break;
			}
			j++;
		}
	}
}

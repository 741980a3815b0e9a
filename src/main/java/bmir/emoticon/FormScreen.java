package bmir.emoticon;

import bmir.i.com.projectgoth.Roshan.Main;
import bmir.i.com.projectgoth.Roshan.MainCanvas;
import bmir.i.com.projectgoth.Roshan.NetworkThread;
import bmir.i.com.projectgoth.Roshan.ServerThread;
import bmir.i.com.projectgoth.Roshan.UiUtil;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Generic form screen. Consists of a title and a scrollable list of text lines, labelled fields, buttons and check links.
 * The height of each item is measured and the focus index is used to control traversal across the list of items.
 */
public final class FormScreen
{
	// item types
	private static final int TEXTFIELD = 0;
	private static final int PASSWORDFIELD = 1;
	private static final int TEXTLABEL = 2;
	private static final int PICKERFIELD = 3;
	private static final int SPACER = 4;
	private static final int BUTTON = 5;
	private static final int CHECKBOX = 6;
	private static final int IMAGE = 16;

	private static int contentTop = 0;
	private static int rowHeight = 0;
	private static int spacerHeight = 3;
	private static int lineHeight = 0;
	private static int fieldHeight = 0;
	private static int buttonHeight = 0;
	private static int margin = 4;
	/**
	 * This is computed once, at class load, from the canvas width at that moment. A 176-pixel
	 * canvas gives 170 for text and 150 for the field width below.
	 */
	private static int maxTextWidth = MainCanvas.canvasWidth - 6;
	private static int contentWidth = maxTextWidth - 20;
	private Vector items;
	public String title;
	public int screenType;
	private int focusIndex;
	private int scrollOffset;
	private int visibleEnd;
	private int scrollFlag;
	/**
	 * This must be set before a type 30 form is built or painted, because those read string 1 and
	 * image bytes 3 from it.
	 */
	public static Packet resources = null;
	/**
	 * The height of the decoded security image. It is shared by measuring and painting, and
	 * drawImageItem sets it again on every paint.
	 */
	private static int securityImageHeight = 0;	

	public FormScreen(final String aTitle, final int aSType, String aUpdateVal)
	{		
		items = new Vector();

		focusIndex = 0;
		scrollOffset = 0;
		visibleEnd = 0;
		scrollFlag = 0;

		this.title = aTitle;
		this.screenType = aSType;

		// reset the content height and form label height
		buttonHeight = (fieldHeight = (lineHeight = (contentTop = MainCanvas.measureGraphics.getFont().getHeight() + 2)));
		rowHeight = MainCanvas.measureGraphics.getFont().getHeight() + 4;
		switch (screenType)
		{
		case 1:
			// about
			addWrappedText("Ver: " + Main.version);
			addWrappedText("Web: www.mig33.com");
			addWrappedText("Wap: wap.mig33.com");
			items.addElement(new Dialog(false, null, SPACER, null));
			addWrappedText("Copyright 2006 Example Labs");
			break;
		case 3:
			// contact type filter
			addWrappedText("Type of Contact:");
			items.addElement(new Dialog(false, null, BUTTON, "mig33"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Mobile Number"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "MSN"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Yahoo!"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Google Talk"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "AIM"));
			break;
		case 4:
			// add mig33 section
			addLabeledField("mig33 Username", aUpdateVal);
			addWrappedLink("Share my mobile number", false, "Share Mobile");
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Continue"));
			break;
		case 8:
			// show info of request
			addWrappedText(aUpdateVal + " has added you to his/her contact list.");
			items.addElement(new Dialog(false, null, SPACER, null));
			//show options:
			// add allow cmd
			items.addElement(new Dialog(false, null, BUTTON, "Allow"));
			items.addElement(new Dialog(false, null, SPACER, null));
			// add reject cmd
			items.addElement(new Dialog(false, null, BUTTON, "Reject"));
			items.addElement(new Dialog(false, null, SPACER, null));
			//add profile option
			items.addElement(new Dialog(false, aUpdateVal, BUTTON, "View User"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Skip"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Skip All"));
			items.addElement(new Dialog(false, null, SPACER, null));
			addWrappedLink("Add " + aUpdateVal + " to my contact list", true, "Add to Contact List");

			// share mobile number directly to the user requesting
			addWrappedLink("Share my mobile number with " + aUpdateVal, false, "Share Mobile");
			break;
		case 9:
			// edit contact details
			addLabeledField("Display Name", null);
			addLabeledField("mig33 Username", null);
			addLabeledField("Mobile Number", null);
			addLabeledField("MSN Username", null);
			addLabeledField("Yahoo! ID", null);
			addLabeledField("Gtalk Username", null);
			addLabeledField("AIM Username", null);
			items.addElement(new Dialog(false, null, BUTTON, "Update"));
			break;
		case 11:
			// get room name to create
			addLabeledField("New room name", null);
			//show options:
			items.addElement(new Dialog(false, null, BUTTON, "Create"));
			items.addElement(new Dialog(false, null, BUTTON, "Help?"));
			break;
		case 12:
		case 18:
		case 35:
		case 36:
			// multi-line message, one block per line
			String sSeperator = "\n";
			int iEndIndex = 0;
			int iStartIndex = 0;
			// Types 12, 18, 35 and 36 need a non-null value. Each newline ends one block. A
			// trailing newline adds nothing, because the loop ends once the start reaches the
			// length.
			while (iStartIndex < aUpdateVal.length())
			{
				iEndIndex = aUpdateVal.indexOf(sSeperator, iStartIndex);
				if (iEndIndex == -1)
				{
					// already reached the end of string. add wrapped text
					addWrappedText(aUpdateVal.substring(iStartIndex, aUpdateVal.length()));
					break;
				}
				else
				{
					if (aUpdateVal.substring(iStartIndex, iEndIndex) == null || aUpdateVal.substring(iStartIndex, iEndIndex).length() == 0)
					{
						// an empty line becomes a spacer
						items.addElement(new Dialog(false, null, SPACER, null));

					}
					else
					{
						addWrappedText(aUpdateVal.substring(iStartIndex, iEndIndex));	
					}
				}
				iStartIndex = iEndIndex + 1;
			}
			break;
		case 13:
			// manual connection settings
			addLabeledField("Server", NetworkThread.serverHost);
			addLabeledField("Port", NetworkThread.serverPort);
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Connect"));
			break;
		case 14:
			addWrappedText("Your username and password will be sent by SMS to your mobile phone.");
			items.addElement(new Dialog(false, null, SPACER, null));
			addLabeledField("Mobile Number", MainCanvas.mobileNumber);
			items.addElement(new Dialog(false, null, BUTTON, "Continue"));
			break;
		case 15:
			// login
			addLabeledField("Username", null);
			// use a password field as well and hide text
			items.addElement(new Dialog(false, null, TEXTLABEL, "Password"));
			items.addElement(new Dialog(false, null, PASSWORDFIELD, "Password"));

			// add save password option
			addWrappedLink("Save Password", MainCanvas.readSetting(1) == 1, "Save Password");
			addWrappedLink("Sign in as Invisible", (MainCanvas.readSetting(13) == 1), "Sign in as Invisible");

			items.addElement(new Dialog(false, null, SPACER, null));
			// sign in button
			items.addElement(new Dialog(false, null, BUTTON, "Login"));
			items.addElement(new Dialog(false, null, SPACER, null));
			// register button
			items.addElement(new Dialog(false, null, BUTTON, "Register"));
			items.addElement(new Dialog(false, null, SPACER, null));
			// forget password button
			items.addElement(new Dialog(false, null, BUTTON, "Forgot Details"));
			items.addElement(new Dialog(false, null, SPACER, null));
			//connection type
			items.addElement(new Dialog(false, null, BUTTON, "Connection Type"));
			items.addElement(new Dialog(false, null, SPACER, null));
			// other options
			addWrappedText("Connect to:");			
			addWrappedLink("MSN", MainCanvas.readSetting(4) == 1, "MSN");
			addWrappedLink("Yahoo!", MainCanvas.readSetting(5) == 1, "Yahoo!");
			addWrappedLink("Google Talk", MainCanvas.readSetting(3) == 1, "Google Talk");
			addWrappedLink("AIM", MainCanvas.readSetting(7) == 1, "AIM");
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, SPACER, null));
			addWrappedLink("Show offline contacts", MainCanvas.readSetting(6) == 1, "Show offline contacts");
			break;
		case 17:

			// show two labelled number fields
			items.addElement(new Dialog(false, null, TEXTLABEL, "Destination Number"));
			items.addElement(new Dialog(false, null, PICKERFIELD, "Destination Number"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, TEXTLABEL, "Origin Number"));
			items.addElement(new Dialog(false, null, PICKERFIELD, "Origin Number"));
			items.addElement(new Dialog(false, null, SPACER, null));
			if (MainCanvas.callThroughEnabled)
			{
				addWrappedLink("Call-through", (MainCanvas.readSetting(15) == 2), "Call-through");
				items.addElement(new Dialog(false, null, SPACER, null));	
			}
			items.addElement(new Dialog(false, null, BUTTON, "Call now"));
			items.addElement(new Dialog(false, null, SPACER, null));	
			if (MainCanvas.callThroughEnabled)
			{
				items.addElement(new Dialog(false, null, BUTTON, "Compare Rates"));
				items.addElement(new Dialog(false, null, SPACER, null));	
			}
			items.addElement(new Dialog(false, null, BUTTON, "Help?"));
			break;
		case 22:
			// ask for user name and password
			items.addElement(new Dialog(false, null, TEXTLABEL, "Username"));
			// if msn then show an example
			if (aUpdateVal.equals("MSN"))
			{
				addWrappedText("(e.g. user@mail.com)");
			}
			items.addElement(new Dialog(false, null, TEXTFIELD, "Username"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, TEXTLABEL, "Password"));
			items.addElement(new Dialog(false, null, PASSWORDFIELD, "Password"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Save"));
			break;
		case 23:
			// invite a friend
			addWrappedText("Invite your friends to join mig33. Get bonus credit when they activate their account.");
			items.addElement(new Dialog(false, null, SPACER, null));
			addLabeledField("Mobile Number", null);
			addLabeledField("Your name", ServerThread.credentials[0]);
			items.addElement(new Dialog(false, null, BUTTON, "Invite Friend"));
			break;
		case 30:
			// registration
			addLabeledField("Username", null);
			addLabeledField("Password", null);

			// add mobile number for sending routing information
			items.addElement(new Dialog(false, null, TEXTLABEL, "Mobile Number"));
			items.addElement(new Dialog(false, null, TEXTLABEL, "(Inc. Country Code)"));
			// The field keeps the stored string as its typed value. The caption is "Mobile
			// Number".
			items.addElement(new Dialog(false, resources.getStringValue((short) 1), TEXTFIELD, "Mobile Number"));

			// add spacer
			items.addElement(new Dialog(false, null, SPACER, null));
			// add security word entry field
			items.addElement(new Dialog(false, null, TEXTLABEL, "Enter Security Code"));
			items.addElement(new Dialog(false, null, IMAGE, "Enter Security Code"));
			// The image is decoded here only to learn its height, so the layout can measure the
			// image item before the first paint.
			Image image = Image.createImage(resources.getBytes((short) 3), 0, resources.getBytes((short) 3).length);
			securityImageHeight = image.getHeight();

			// add spacer
			items.addElement(new Dialog(false, null, SPACER, null));

			// add terms & condition acceptance
			addWrappedLink("I agree to the terms and conditions (see www.mig33.com)", true, "TC");
			items.addElement(new Dialog(false, null, SPACER, null));

			items.addElement(new Dialog(false, null, BUTTON, "Submit"));
			items.addElement(new Dialog(false, null, BUTTON, "Help?"));

			break;
		case 34:
			// room search
			addLabeledField("Room Name", aUpdateVal);
			items.addElement(new Dialog(false, null, BUTTON, "Search"));
			items.addElement(new Dialog(false, null, BUTTON, "Help?"));
			break;
		case 40:
			// mobile number confirmation
			addWrappedText("This is your mobile number. Please change it if it is incorrect.");
			items.addElement(new Dialog(false, null, SPACER, null));
			addLabeledField("Mobile Number", MainCanvas.mobileNumber);
			items.addElement(new Dialog(false, null, BUTTON, "Continue"));
			break;
		case 41:
			addWrappedText("Enter your authentication code to make calls, send SMS and receive your free credit!");
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Enter Code"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Resend Code"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Remind me later"));
			break;
		case 42:
			addWrappedText("Please select your connection type below. If you are unsure, try TCP first.");
			items.addElement(new Dialog(false, null, BUTTON, "TCP"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "HTTP"));
			items.addElement(new Dialog(false, null, SPACER, null));
			items.addElement(new Dialog(false, null, BUTTON, "Manual"));
			break;
		case 43:
			// show the login/registration choice
			addWrappedText("Connection test using " + ((Main.state == Main.TWO) ? "TCP" : "HTTP") + " is successful. Please select:");
			items.addElement(new Dialog(false, null, BUTTON, "Login"));
			addWrappedText("Or");
			items.addElement(new Dialog(false, null, BUTTON, "Registration"));
			items.addElement(new Dialog(false, null, SPACER, null));
			break;
		case 49:
			addWrappedText("Starting mig33 for the first time. We are about to perform a few tests to ensure that the phone is configured correctly");
			break;
		default:
			break;
		}
		// find the last item that fits on the first page
		scrollOffset = 0;
		// Fill the first page from the top. The loop stops at the first item whose height drives
		// the remaining space below zero.
		int full = MainCanvas.canvasHeight - contentTop;
		int index = 0;
		while ((index < items.size()) && ((full = subtractItemHeight(index, full)) >= 0))
		{
			index++;
		}

		// If the space went negative, index is the first item that is only partly shown, and it
		// counts as the visible end. Otherwise every item fit, index equals the item count, and
		// the last item is the end.
		if (full < 0)
		{
			visibleEnd = index;
		}
		else
		{
			visibleEnd = index - 1;
		}
		int defaultFocus = 0;
		switch (screenType)
		{
		case 1:
		case 12:
		case 18:
		case 35:
		case 36:
		case 49:
			// text only screens keep the focus on the first visible item
			defaultFocus = scrollOffset;
			break;
		case 15:
		case 40:
			// This relies on type 15 and type 40 forms always holding a BUTTON. Both build one, so
			// the loop ends on the first button.
			while (!(getItemType(defaultFocus) == BUTTON))
			{
				defaultFocus++;
			}
			break;
		default:
			// make sure that it's not on a label or spacer
			while (!((getItemType(defaultFocus) == BUTTON) || getItemType(defaultFocus) == TEXTFIELD ||
					getItemType(defaultFocus) == PASSWORDFIELD || getItemType(defaultFocus) == IMAGE
					|| getItemType(defaultFocus) == PICKERFIELD) && (defaultFocus < items.size()))
			{
				defaultFocus++;
			}
			break;
		}
		setFocus(defaultFocus);
	}

	public final void updateValue(final String aItemTitle, final String aItemValue)
	{     
		// A null title or a null value leaves the form unchanged.
		if (aItemTitle == null || aItemValue == null)
		{
			return;
		}
		// update the value of every field with the given label
		for (int i = 0; i < getItemCount(); ++i)
		{
			// Only text fields and image fields are matched by caption. Password and picker fields
			// keep their values.
			if (((getItemType(i) == TEXTFIELD || getItemType(i) == IMAGE) 
					&& (getItemLabel(i)).equals(aItemTitle)))
			{
				// Dialog keeps the entered text in label and the caption in value. The item is
				// replaced, which clears any flags it carried.
				items.setElementAt(new Dialog(false, aItemValue, getItemType(i), aItemTitle), i);
			}
		}
	}

	private void addLabeledField(String aLabel, String aValue)
	{
		// add the label onto the items
		items.addElement(new Dialog(false, null, TEXTLABEL, aLabel));
		// add the edit box holding the value
		items.addElement(new Dialog(false, aValue != null ? aValue : null, TEXTFIELD, aLabel));
		// followed by a spacer
		items.addElement(new Dialog(false, null, SPACER, null));
	}

	public final void scrollDown()
	{
		synchronized(this)
		{
			// available space to continue ..
			if (visibleEnd <= getItemCount() - 1)
			{
				// get available size for screen
				int sizeAvailable = MainCanvas.canvasHeight - contentTop;
				// subtract at least the number of items
				sizeAvailable = sizeAvailable - (getItemCount() * (lineHeight + 1));

				if (sizeAvailable >= 0)
				{
					// everything fits, so stay put
				}
				else
				{
					// we continue as there is more to show
					if (visibleEnd != getItemCount() - 1)
					{
						// not reached end
						visibleEnd++;
						scrollOffset++;
					}
					scrollFlag = 1;
				}
			}
		}
	}

	public final void selectNext()
	{
		synchronized(this)
		{
			// find the next focusable item in the list
			if (getFocusIndex() < getItemCount() - 1)
			{
				int index = getFocusIndex() + 1;
				// A check link can take focus only on an item whose checked flag is set. Labels,
				// spacers and other CHECKBOX items are passed over.
				while (index <= getItemCount() - 1 && !(getItemType(index) == TEXTFIELD || getItemType(index) == PASSWORDFIELD || getItemType(index) == PICKERFIELD
						|| getItemType(index) == IMAGE || getItemType(index) == BUTTON  
						|| (getItemType(index) == CHECKBOX && isItemFlagged(index))))
				{
					index++;
				}

				// If nothing focusable follows, the focus lands on the last item.
				if (index > getItemCount() - 1)
				{
					index = getItemCount() - 1;
				}
				if (index > getItemCount() - 1)
				{
					return;
				}
				// check to see whether the focus is at a visible end
				if (index >= visibleEnd)
				{
					setFocus(index);
					// Move the visible end past the continuation lines of a link, so the whole
					// link shows.
					if (getItemType(index) == CHECKBOX)
					{
						// check for successive continuation lines of the link
						while (((index + 1) <= getItemCount() -1) && (getItemType(index + 1) == CHECKBOX) && !(isItemFlagged(index + 1)))
						{
							++index;
						}
					}
					visibleEnd = index;
					// walk back from the visible end until the screen is full
					int avSize = MainCanvas.canvasHeight - contentTop;
					int visStart = visibleEnd;
					// Walk back from the new end, taking away heights until the page overflows.
					// visStart ends on the first item that no longer fits.
					while (visStart >= 0 && (avSize = subtractItemHeight(visStart, avSize)) >= 0)
					{
						--visStart;
					}
					// If space is left over, the list fits from visStart + 1 and is painted from
					// the top. Otherwise it is painted bottom-up from visibleEnd with a partial
					// item at the top.
					if (avSize > 0)
					{
						scrollOffset = visStart + 1;
						scrollFlag = 0;
					}
					else
					{
						scrollOffset = visStart;
						scrollFlag = 1;
					}
				}
				else
				{
					// rest of the items are all visible
					setFocus(index);
				}

			}
		}

	}

	public final void scrollUp()
	{
		synchronized(this)
		{

			if (scrollOffset >= 0)
			{
				int sizeAvailable = MainCanvas.canvasHeight - contentTop;
				int index = 0;
				// check whether all items fit on the screen
				while ((index < getItemCount()) && ((sizeAvailable = subtractItemHeight(index, sizeAvailable)) >= 0))
				{
					++index;

				}

				if (sizeAvailable < 0)
				{
					// we continue as there is more to show
					if (scrollOffset > 0)
					{
						visibleEnd--;
						scrollOffset--;
					}
					scrollFlag = 0;
				}
			}

		}
	}

	public final void selectPrevious()
	{
		synchronized(this)
		{
			// check if there is an item behind the current focus
			if (getFocusIndex() > 0)
			{
				// there is an item behind
				int previousIndex = getFocusIndex() - 1;
				// find previous active item
				while (((getItemType(previousIndex) == SPACER) ||
						(getItemType(previousIndex) == TEXTLABEL)|| 
						(((getItemType(previousIndex) == CHECKBOX) && !(isItemFlagged(previousIndex)))))
						&& previousIndex > 0)
				{
					--previousIndex;
				}
				// The loop can stop at index 0, so item 0 never gets the focus from here.
				if (previousIndex > 0)
				{
					// set the focus on this newfound location
					setFocus(previousIndex);

					// make sure that the labels above the item are reachable by the user
					while (previousIndex - 1 >= 0 && ((getItemType(previousIndex - 1) == SPACER) || getItemType(previousIndex - 1) == TEXTLABEL))
					{
						--previousIndex;
					}

					if (previousIndex <= scrollOffset)
					{
						scrollOffset = previousIndex;
						// grow the visible until the available space is squashed

						int avSize = MainCanvas.canvasHeight - contentTop;
						// find the placing of the visibleEnd
						int visEnd = scrollOffset;
						// Grow the visible range downward from the new offset until the page is
						// full. visEnd ends on the first item that overflows, or on the item
						// count.
						while (visEnd < getItemCount() && ((avSize = subtractItemHeight(visEnd, avSize)) >= 0))
						{
							++visEnd;
						}

						visibleEnd = visEnd;
						scrollFlag = 0;
					}
				}
			}

		}
	}

	/**
	 * Returns the space left after item index. The amounts must match the heights the draw methods
	 * return, or scrolling and painting disagree. Types not listed return 0, not f1.
	 */
	private int subtractItemHeight(int index, int f1)
	{
		int focus = 0;
		switch (getItemType(index))
		{
		case TEXTFIELD:
		case PASSWORDFIELD:
		case PICKERFIELD:
			focus = f1 - (fieldHeight + 2);
			break;
		case TEXTLABEL:
			focus = f1 - (lineHeight + 1);
			break;
		case SPACER:
			focus = f1 - spacerHeight;
			break;
		case BUTTON:
			focus = f1 - (rowHeight + 2);
			break;
		case CHECKBOX:
			focus = f1 - (buttonHeight + 2);
			break;
		case IMAGE:
			// An image item is a field plus the security image plus 3 pixels of spacing, the same
			// as drawImageItem.
			focus = f1 - (fieldHeight + 3 + securityImageHeight);
			break;
		default:
			break;
		}
		return focus;
	}

	public final synchronized void setCredentials(final String handle, final String password)
	{
		// The focus goes to the first empty field: the username first, then the password. It is
		// applied only when a button is reached later in the list.
		int blankField = -1;
		for (int i = 0; i < getItemCount(); ++i)
		{
			if ((getItemType(i) == TEXTFIELD || getItemType(i) == PASSWORDFIELD))
			{
				if (getItemLabel(i).equals("Username"))
				{
					items.setElementAt(new Dialog(false, handle, TEXTFIELD, "Username"), i);
					if (handle == null || handle.length() == 0)
					{
						blankField = i;
					}
				}
				else if (getItemLabel(i).equals("Password"))
				{
					items.setElementAt(new Dialog(false, password, PASSWORDFIELD, "Password"), i);
					if ((password == null || password.length() == 0) && blankField == -1)
					{
						blankField = i;
					}
				}
			}
			else if (getItemType(i) == BUTTON)
			{
				if (blankField != -1)
				{
					setFocus(blankField);
				}
			}
		}
	}

	public final synchronized int getItemCount()
	{
		return items.size();
	}

	public final synchronized int getFocusIndex()
	{
		return focusIndex;
	}

	public final synchronized int getItemType(final int aIndex)
	{
		return ((Dialog)(items.elementAt(aIndex))).type;
	}

	private synchronized boolean isItemFlagged(final int aIndex)
	{
		return ((Dialog)(items.elementAt(aIndex))).checked;
	}

	public final synchronized boolean isItemChecked(final int aIndex)
	{
		return ((Dialog)(items.elementAt(aIndex))).hidden;
	}

	public final synchronized void setItemChecked(final int aIndex, final boolean aHidden)
	{
		((Dialog)(items.elementAt(aIndex))).hidden = aHidden;
	}

	public final synchronized void setItemText(final int aIndex, final String aText)
	{
		((Dialog)(items.elementAt(aIndex))).label = aText;
	}

	public final synchronized String getItemText(final int aIndex)
	{
		return ((Dialog)(items.elementAt(aIndex))).label;
	}

	public final synchronized String getItemLabel(final int aIndex)
	{
		return ((Dialog)(items.elementAt(aIndex))).value;
	}

	public final synchronized void paint(Graphics graphics)
	{
		// clear the background
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Paint a white background over the whole canvas before the items are drawn.
		graphics.setColor(0XFFFFFF);
		graphics.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
		if (screenType == 42)
		{
			// Type 42 draws icon 42 centred horizontally in the text width and vertically in the
			// area below the title.
			graphics.drawRGB(MainCanvas.getEmoticonPixels(42), 0, MainCanvas.iconWidth, ((MainCanvas.canvasWidth - 6) / 2) - MainCanvas.iconWidth / 2, (FormScreen.contentTop + ((MainCanvas.canvasHeight) - FormScreen.contentTop) / 2) - MainCanvas.iconHeight / 2, MainCanvas.iconWidth, MainCanvas.iconHeight, true);
		}


		// Flag 0 draws top-down from scrollOffset. Any other value draws bottom-up from
		// visibleEnd, so the last item sits just above the bottom edge.
		if (scrollFlag == 0)
		{
			// start from the top and display elements
			int ypos = FormScreen.contentTop;
			int index = this.scrollOffset;
			// loop through all items and display if not exceeding the screen limit
			while (ypos <= MainCanvas.canvasHeight && index <= getItemCount() - 1)
			{
				// draw item types
				graphics.setStrokeStyle(Graphics.SOLID);
				switch (((Dialog)(items.elementAt(index))).type)
				{
				case FormScreen.TEXTFIELD:
				case FormScreen.PASSWORDFIELD:
				case FormScreen.PICKERFIELD:
					ypos += drawFieldItem(graphics, (((Dialog)(items.elementAt(index))).type), ((Dialog)(items.elementAt(index))).label, ypos, index == this.getFocusIndex());
					break;
				case FormScreen.IMAGE:
					ypos += drawImageItem(graphics, ((Dialog)(items.elementAt(index))).label, ypos, index == this.getFocusIndex());
					break;
				case FormScreen.TEXTLABEL:
					ypos += drawTextLine(graphics, ((Dialog)(items.elementAt(index))).value, ypos);
					break;
				case FormScreen.SPACER:
					ypos += spacerHeight;
					break;
				case FormScreen.BUTTON:
					ypos += drawButtonItem(graphics, ((Dialog)(items.elementAt(index))).value, margin + 2, ypos, index == this.getFocusIndex());
					break;
				case FormScreen.CHECKBOX:
					ypos += drawTextItem(graphics, ((Dialog)(items.elementAt(index))).value, margin + 2, ypos, index == this.getFocusIndex(), ((Dialog)(items.elementAt(index))).checked, ((Dialog)(items.elementAt(index))).hidden);
					break;
				}
				++index;
			}
			// The title bar is drawn last, so it covers any item drawn under the top area.
			UiUtil.drawTitleBar(graphics, this.title, FormScreen.contentTop, false);

			if (scrollOffset > 0)
			{
				MainCanvas.drawArrowUp(graphics, MainCanvas.canvasWidth - 8, FormScreen.contentTop + 4);
			}
			if (ypos > MainCanvas.canvasHeight)
			{
				MainCanvas.drawArrowDown(graphics, MainCanvas.canvasWidth - 8, MainCanvas.canvasHeight - 7);
			}

		}
		else
		{
			// start from the last to first
			int ypos = MainCanvas.canvasHeight - rowHeight - 4;
			int index = this.visibleEnd;
			// loop through all items if there is space
			while (ypos >= 0 && index >= 0)
			{
				switch (((Dialog)(items.elementAt(index))).type)
				{
				case FormScreen.TEXTFIELD:
				case FormScreen.PASSWORDFIELD:
				case FormScreen.PICKERFIELD:
					ypos -= drawFieldItem(graphics, (((Dialog)(items.elementAt(index))).type), ((Dialog)(items.elementAt(index))).label, ypos, index == this.getFocusIndex());
					break;
				case FormScreen.IMAGE:					
					// The image item is drawn from its top edge, so the image height comes off
					// first, then the field height. The 3 spacing pixels are not counted in this
					// direction.
					ypos -= securityImageHeight;
					drawImageItem(graphics, ((Dialog)(items.elementAt(index))).label, ypos, index == this.getFocusIndex());
					ypos -= fieldHeight;
					break;
				case FormScreen.TEXTLABEL:
					ypos -= drawTextLine(graphics, ((Dialog)(items.elementAt(index))).value, ypos);
					break;
				case FormScreen.SPACER:
					ypos -= spacerHeight;
					break;
				case FormScreen.BUTTON:
					ypos -= drawButtonItem(graphics, ((Dialog)(items.elementAt(index))).value, margin + 2, ypos, index == this.getFocusIndex());
					break;
				case FormScreen.CHECKBOX:
					ypos -= drawTextItem(graphics, ((Dialog)(items.elementAt(index))).value, margin + 2, ypos, index == this.getFocusIndex(), ((Dialog)(items.elementAt(index))).checked, ((Dialog)(items.elementAt(index))).hidden);
					break;
				}

				--index;
			}
			UiUtil.drawTitleBar(graphics, this.title, FormScreen.contentTop, false);
			if (ypos < 0)
			{
				if (scrollOffset >= 0)
				{
					MainCanvas.drawArrowUp(graphics, MainCanvas.canvasWidth - 8, FormScreen.contentTop + 4);
				}
				if (visibleEnd != getItemCount() - 1)
				{
					// there is something beyond the last visible item
					MainCanvas.drawArrowDown(graphics, MainCanvas.canvasWidth - 8, MainCanvas.canvasHeight - 7);
				}

			}
		}
	}	

	private static int drawTextItem(Graphics gr, final String label, int x, int y, final boolean aFocused, final boolean hasBox, final boolean isChecked)
	{
		int yP = y;
		int xP = x;
		gr.setColor(0, 0, 0);
		if (hasBox)
		{
			// box images 0 to 3 in the strip: unchecked/checked, plain and focused
			if (aFocused)
			{
				// Pixel strips 2 and 3 are the focused boxes, and 0 and 1 are the plain boxes. The
				// checked state picks the odd one of each pair.
				gr.drawRGB(MainCanvas.getEmoticonPixels(isChecked ? 3 : 2), 0, 12, xP, yP + 2, 12, 12, true);
			}
			else
			{
				gr.drawRGB(MainCanvas.getEmoticonPixels(isChecked ? 1 : 0), 0, 12, xP, yP + 2, 12, 12, true);
			}
		}

		// The text starts after the 12-pixel box and the margin, and is centred in the link row.
		gr.drawString(label, xP + margin + 12, yP + (buttonHeight / 2) - (MainCanvas.fontHeight(gr) / 2), Graphics.TOP | Graphics.LEFT);
		return buttonHeight + 2;
	}

	private static int drawTextLine(Graphics gr, final String aContent, int y)
	{
		int yP = y;
		gr.setColor(0, 0, 0);
		gr.drawString(aContent, margin, yP + (lineHeight / 2) - (MainCanvas.fontHeight(gr) / 2), Graphics.TOP | Graphics.LEFT);
		return lineHeight + 1;

	}

	private static int drawFieldItem(Graphics gr, int type, final String label, int y, final boolean aFocused)
	{
		int yP = y;

		// let's draw the border first
		UiUtil.drawBevelBox(gr, margin, margin + contentWidth, yP, yP + fieldHeight);
		if (type == PICKERFIELD)
		{
			// drop-down arrow on the right side
			UiUtil.drawGradientBox(gr, margin + contentWidth - fieldHeight + 3, margin + contentWidth - 3, yP + 3, yP + fieldHeight - 3, 255, 255, 255, 188, 212, 246);
			gr.setColor(0, 0, 0);
			// The arrow points right. It is 5 pixels wide and 6 high, and is centred in the field
			// height.
			gr.fillTriangle(margin + contentWidth - ((fieldHeight - 6) / 2), yP + (fieldHeight / 2), margin + contentWidth - ((fieldHeight - 6) / 2) - 5, yP + (fieldHeight / 2) - 3, margin + contentWidth - ((fieldHeight - 6) / 2) - 5, yP + (fieldHeight / 2) + 3);
		}
		if (aFocused)
		{
			// draw selection
			UiUtil.drawHighlight(gr, margin, margin + contentWidth, yP, yP + fieldHeight);
		}
		// display value if any (truncated)
		if (label != null && label.length() > 0)
		{
			// mask the value of password fields
			String lbLabel = label;
			if (type == PASSWORDFIELD)
			{
				// The mask has one star for each character of the value.
				StringBuffer buf = new StringBuffer();
				int lth = label.length();
				for (int i = 0; i < lth; ++i)
				{
					buf.append('*');
				}
				lbLabel = buf.toString();
			}
			// display it
			gr.setColor(0, 0, 0);
			if (type == PICKERFIELD)
			{
				// leave room for the arrow
				gr.drawString(MainCanvas.truncateText(lbLabel, contentWidth - fieldHeight - 4, gr), margin + 4, yP + ((fieldHeight / 2) - (MainCanvas.fontHeight(gr) / 2)), Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				gr.drawString(MainCanvas.truncateText(lbLabel, contentWidth - 6, gr), margin + 4, yP + ((fieldHeight / 2) - (MainCanvas.fontHeight(gr) / 2)), Graphics.TOP | Graphics.LEFT);
			}
		}
		return fieldHeight + 2;
	}

	private static int drawImageItem(Graphics gr, final String label, int y, final boolean aFocused)
	{
		int yP = y;
		// The image is decoded again on every paint, and that resets the shared image height.
		Image image = Image.createImage(resources.getBytes((short) 3), 0, resources.getBytes((short) 3).length);
		securityImageHeight = image.getHeight();

		// let's draw the border first
		UiUtil.drawBevelBox(gr, margin, (margin + contentWidth) / 2, yP + 1, yP + 1 + fieldHeight);		

		if (aFocused)
		{
			// draw selection
			UiUtil.drawHighlight(gr, margin, (margin + contentWidth) / 2, yP + 1, yP + fieldHeight + 1);
		}
		// display value if any (truncated)
		if (label != null && label.length() > 0)
		{
			gr.setColor(0, 0, 0);
			gr.drawString(MainCanvas.truncateText(label, contentWidth - 4, gr), margin + 3, yP + 2, Graphics.TOP | Graphics.LEFT);
		}
		// security code image below the field
		gr.drawImage(image, margin, yP + fieldHeight + 2 + 1, Graphics.TOP | Graphics.LEFT);
		return fieldHeight + securityImageHeight + 3;
	}

	private static int drawButtonItem(Graphics gr, final String label, int x, int y, final boolean aFocused)
	{
		int yP = y;
		int xP = x;

		// The button width is the label width plus 10 pixels of padding, 5 on each side.
		int xend = xP + gr.getFont().stringWidth(label) + 5 + 5;
		int yend = yP + rowHeight;
		// let's draw the border first
		UiUtil.drawBevelBox(gr, xP, xend, yP, yend);
		UiUtil.drawGradientBox(gr, xP, xend, yP, yend, 255, 255, 255, 188, 212, 246);
		if (aFocused)
		{
			// draw selection
			UiUtil.drawHighlight(gr, xP, xend, yP, yend);
		}
		// display label
		gr.setColor(0, 0, 0);
		// The label is drawn 6 pixels in and centred vertically in the row height.
		gr.drawString(label, xP + 3 + 3, yP + ((yend - yP - MainCanvas.fontHeight(gr)) / 2), Graphics.TOP | Graphics.LEFT);
		return rowHeight + 2;
	}

	private synchronized void addWrappedText(final String aText)
	{
		// break the string into its words and build each line until
		// the width limit, then start another line
		int spaceIndex = 0;
		int count = 0;
		String line = "";
		// find the number of tokens
		if (aText.length() > 0)
		{
			// The token count is the number of spaces plus one: "a b c" gives 3. Two spaces in a
			// row give an empty token. Empty text gives no tokens and adds no item.
			do
			{
				++count;
			}
			while (
					// move beyond the next space; stops once no more space is found
					(spaceIndex = aText.indexOf(" ", spaceIndex) + 1) > 0
			);
		}

		int begIndex = 0;
		// build the String per token
		for (int i = 0; i < count; ++i)
		{
			// store token
			String word;
			if (i < count - 1)
			{
				word = aText.substring(begIndex, aText.indexOf(" ", begIndex));
				// make curPos beyond the space
				begIndex = aText.indexOf(" ", begIndex) + 1;
			}
			else
			{
				word = aText.substring(begIndex, aText.length());
			}

			// Add the word to the line while it still fits in maxTextWidth. A single word wider
			// than that still gets a line of its own and is not split.
			if (line.length() > 0
					&& MainCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= maxTextWidth)
			{
				// add the token to the existent string
				line = line.concat(" " + word);
			}
			else if (line.length() == 0 && MainCanvas.measureGraphics.getFont().stringWidth(word) <= maxTextWidth)
			{
				// add token
				line = line.concat(word);
			}
			else
			{
				// add the previous bits into a text
				if (line != null && line.length() > 0)
				{
					items.addElement(new Dialog(false, null, TEXTLABEL, line));
				}
				// start the next line with the current word
				line = word;
			}
			// The last token always sends out the line it is in, so every non-empty text ends with
			// at least one label.
			if ((i + 1) == count)
			{
				// add the remaining into items
				items.addElement(new Dialog(false, null, TEXTLABEL, line));
			}
		}
	}

	private synchronized void addWrappedLink(final String aText, final boolean isSelected, final String aValue)
	{

		// the first line that fits becomes the check link,
		// the rest of the text is added as a plain label
		int spaceIndex = 0;
		int count = 0;
		String line = "";
		// find the number of tokens
		if (aText.length() > 0)
		{
			do
			{
				++count;
			}
			while ( 
					// move beyond the next space; stops once no more space is found
					(spaceIndex = aText.indexOf(" ", spaceIndex) + 1) > 0
			);
		}

		int begIndex = 0;
		// build the String per token
		for (int i = 0; i < count; ++i)
		{
			// store token
			String word;
			if (i < count - 1)
			{
				word = aText.substring(begIndex, aText.indexOf(" ", begIndex));
				// make curPos beyond the space
				begIndex = aText.indexOf(" ", begIndex) + 1;
			}
			else
			{
				word = aText.substring(begIndex, aText.length());
			}

			// The width is reduced by 19 pixels for the box plus the margin. A 170-pixel text
			// width leaves 147.
			if (line.length() > 0 && MainCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= (maxTextWidth - 19 - margin))
			{
				// add the token to the existent string
				line = line.concat(" " + word);
			}
			else if (line.length() == 0 && MainCanvas.measureGraphics.getFont().stringWidth(word) <= (maxTextWidth - 19 - margin))
			{
				// if reached here, then the current line is not too long
				line = line.concat(word);
			}
			else
			{
				// add the previous bits into a text as a selectable string
				items.addElement(new Dialog(true, isSelected, aValue, CHECKBOX, line));				
				if (!(line.trim().equals(aText.trim())))
				{
					// remaining text as a plain label
					items.addElement(new Dialog(false, null, TEXTLABEL, aText.substring(line.length())));
				}
				return;
			}
			if ((i + 1) == count)
			{
				// add the remaining into items
				items.addElement(new Dialog(true, isSelected, aValue, CHECKBOX, line));				
				if (!(line.trim().equals(aText.trim())))
				{
					// remaining text as a plain label
					items.addElement(new Dialog(false, null, TEXTLABEL, aText.substring(line.length())));
				}
				return;
			}
		}
	}

	public final synchronized void setFocus(final int fFocus)
	{
		// keep the focused item inside the visible range
		if (fFocus > visibleEnd)
		{
			scrollOffset++;
			visibleEnd = fFocus;
		}
		else if (fFocus < scrollOffset)
		{
			scrollOffset = fFocus;
			visibleEnd--;
		}

		// a trailing label or spacer never takes the focus
		if ((getItemType(fFocus) == TEXTLABEL || getItemType(fFocus) == SPACER) && (fFocus == getItemCount() - 1))
		{
			return;
		}
		// otherwise set it
		focusIndex = fFocus;
	}
}

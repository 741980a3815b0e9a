/*
 * Builds and draws a scrollable form on the chat canvas, with navigation state that moves a
 * highlight through it. The constructor picks the form's rows from a screen type code, word-wraps
 * long text into label rows, and then runs a layout pass. The navigation methods keep four shared
 * indices in step: selectedIndex, topIndex, focusIndex and the scrolling mode. paint draws either
 * downward from topIndex or upward from focusIndex, and measureItem must report exactly the height
 * each draw helper returns. The layout sizes are static, so every instance shares them and each
 * new instance recomputes them.
 */
package bmir.gif;

import bmir.protocol.com.projectgoth.Roshan.ChatCanvas;
import bmir.protocol.com.projectgoth.Roshan.Main;
import bmir.protocol.com.projectgoth.Roshan.NetworkThread;
import bmir.protocol.com.projectgoth.Roshan.PacketSender;
import bmir.protocol.com.projectgoth.Roshan.Utils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A scrollable form made of labels, input fields, buttons and check options.
public final class FormScreen
{
	// Item kinds
	public static final int TYPE_INPUT = 0;
	public static final int TYPE_PASSWORD = 1,TYPE_LABEL = 2;
	public static final int TYPE_BROWSE = 3;
	public static final int TYPE_SPACE = 4,TYPE_BUTTON = 5,TYPE_OPTION_ITEM = 6,TYPE_IMAGE = 16;
	
	/**
	 * These sizes are shared by every instance; the constructor overwrites the font-based ones,
	 * while textWidth and fieldWidth are fixed from the screen width when the class first loads.
	 */
	private static int headerHeight, fieldHeight, separatorHeight = 0x03, lineHeight, inputHeight, rowHeight, margin = 0x04, textWidth = ChatCanvas.screenWidth - 6, fieldWidth = textWidth - 20;
	/**
	 * Rows in display order; several of them can make up one visual element, such as a caption
	 * label, its input field and a trailing space.
	 */
	private Vector items = new Vector();
	
	public String title;
	/**
	 * The type code chooses the rows built in the constructor and the rule for the initial
	 * selection; paint also checks it to add a background picture for type 42.
	 */
	public int type;
	// scrolling is 1 when the form is drawn upwards from focusIndex, else 0
	private int selectedIndex = 0, topIndex = 0, focusIndex = 0, scrolling = 0;
	
	/**
	 * Read by measureItem for image rows; set both when a type 30 form is built and on every
	 * drawImageItem call.
	 */
	private static int imageHeight;
	/**
	 * Must be assigned before a type 30 form is built or an image row is painted; record 1
	 * pre-fills the mobile number and record 3 holds the encoded image bytes.
	 */
	public static Packet resources = null;
	
	/**
	 * context carries per-screen data: a user name for type 8, the account kind for 22, multi-line
	 * text for 12/18/35/36, and a preset value for 4 and 34.
	 */
	public FormScreen(final String title, final int type, final String context)
	{
		this.title = title;
		this.type = type;
		// All label, input, option and header rows get the measuring font's height plus 2; with a
		// 12-pixel font that is 14, and buttons get 16.
		inputHeight = rowHeight = lineHeight = headerHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
		fieldHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 4; // Button height

		// Set up list of items for the screen
		switch (this.type)
		{
			case 1:
				addWrappedText("Ver: "+ Main.version);
				addWrappedText("Web: www.chatservice.example");
				addWrappedText("Wap: wap.chatservice.example");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				addWrappedText("Copyright 2006 Sample Software Ltd.");
				break;
				
			// The other user's name is put into the message, the option texts and the "View User"
			// button's value, so context must be non-null here.
			case 8:
				addWrappedText(context +" has added you to his/her contact list.");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Allow"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Reject"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,context,FormScreen.TYPE_BUTTON,"View User"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Skip"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Skip All"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				addWrappedOption("Add "+ context +" to my contact list",true,"Add to Contact List");
				addWrappedOption("Share my mobile number with "+ context,false,"Share Mobile");
				break;
			case 3:
				addWrappedText("Type of Contact:");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"mig33"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Mobile Number"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"MSN"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Yahoo!"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Google Talk"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"AIM"));
				break;
			case 22:
				// Determine the control by the context of the string 
				items.addElement(new FormItem(false,null,FormScreen.TYPE_LABEL,"Username"));
				// context must be non-null for this screen, because equals is called on it
				// directly.
				if (context.equals("MSN")) addWrappedText("(e.g. user@mail.com)");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_INPUT,"Username"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_LABEL,"Password"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_PASSWORD,"Password"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Save"));
				break;
			case 18:
			case 12:
			case 36:
			case 35:
				// Splits context on '\n': each non-empty line is wrapped into labels and each
				// empty line becomes a space row. For "Hi\n\nBye" that gives label "Hi", a space,
				// then label "Bye"; a trailing newline adds nothing.
				int index = 0,lastIndex = 0;
				while (index < context.length())
				{
					lastIndex = context.indexOf("\n",index);
					if (lastIndex == -1)
					{
						addWrappedText(context.substring(index,context.length()));
						break;
					}
					else
					{
						if ((context.substring(index,lastIndex) == null)||
							(context.substring(index,lastIndex).length() == 0))
							items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
						else addWrappedText(context.substring(index,lastIndex));
						// Skips past the newline itself so the next search starts on the following
						// line.
						index = lastIndex + 1;
					}
				}
				break;
			case 15:
				addField("Username",null);
				items.addElement(new FormItem(false,null,FormScreen.TYPE_LABEL,"Password"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_PASSWORD,"Password"));
				
				addWrappedOption("Save Password",ChatCanvas.getSetting(1) == 1,"Save Password");
				addWrappedOption("Sign in as Invisible",ChatCanvas.getSetting(13) == 1,"Sign in as Invisible");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Login"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Register"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Forgot Details"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Connection Type"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				
				addWrappedText("Connect to:");
				addWrappedOption("MSN",ChatCanvas.getSetting(4) == 1,"MSN");
				addWrappedOption("Yahoo!",ChatCanvas.getSetting(5) == 1,"Yahoo!");
				addWrappedOption("Google Talk",ChatCanvas.getSetting(3) == 1,"Google Talk");
				addWrappedOption("AIM",ChatCanvas.getSetting(7) == 1,"AIM");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				addWrappedOption("Show offline contacts",ChatCanvas.getSetting(6) == 1,"Show offline contacts");
				break;
			case 17:
				// Call out screen
				items.addElement(new FormItem(false,null,FormScreen.TYPE_LABEL,"Destination Number"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BROWSE,"Destination Number"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_LABEL,"Origin Number"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BROWSE,"Origin Number"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				if (ChatCanvas.callThroughAvailable)
				{
					addWrappedOption("Call-through",ChatCanvas.getSetting(15) == 2,"Call-through");
					items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				}
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Call now"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				if (ChatCanvas.callThroughAvailable)
				{
					items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Compare Rates"));
					items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				}
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Help?"));
				break;
			case 30:
				addField("Username",null);
				addField("Password",null);
				items.addElement(new FormItem(false,null,FormScreen.TYPE_LABEL,"Mobile Number"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_LABEL,"(Inc. Country Code)"));
				// The mobile number field starts with record 1 of resources.
				items.addElement(new FormItem(false,resources.getRecordString((short)1),FormScreen.TYPE_INPUT,"Mobile Number"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_LABEL,"Enter Security Code"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_IMAGE,"Enter Security Code"));
				// imageHeight has to be known now, because the layout pass below measures the
				// image row before anything is painted.
				imageHeight = Image.createImage(resources.getRecordBytes((short)3),0,resources.getRecordBytes((short)3).length).getHeight();
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				addWrappedOption("I agree to the terms and conditions (see www.chatservice.example)",true,"TC");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Submit"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Help?"));
				break;
			case 49:
				addWrappedText("Starting mig33 for the first time. We are about to perform a few tests to ensure that the phone is configured correctly");
				break;
			case 43:
				addWrappedText("Connection test using "+((Main.connectionMode == Main.SOCKET_MODE)?"TCP":"HTTP")+" is successful. Please select:");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Login"));
				addWrappedText("Or");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Registration"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				break;
			case 42:
				addWrappedText("Please select your connection type below. If you are unsure, try TCP first.");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"TCP"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"HTTP"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Manual"));
				break;
			case 41:
				addWrappedText("Enter your authentication code to make calls, send SMS and receive your free credit!");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Enter Code"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Resend Code"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Remind me later"));
				break;
			case 40:
				addWrappedText("This is your mobile number. Please change it if it is incorrect.");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				addField("Mobile Number",ChatCanvas.originNumber);
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Continue"));
				break;
			case 34:
				addField("Room Name",context);
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Search"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Help?"));
				break;
			case 11:
				addField("New room name",null);
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Create"));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Help?"));
				break;
			case 23:
				addWrappedText("Invite your friends to join mig33. Get bonus credit when they activate their account.");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				addField("Mobile Number",null);
				addField("Your name",PacketSender.signInCredentials[0]);
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Invite Friend"));
				break;
			case 9:
				addField("Display Name",null);
				addField("mig33 Username",null);
				addField("Mobile Number",null);
				addField("MSN Username",null);
				addField("Yahoo! ID",null);
				addField("Gtalk Username",null);
				addField("AIM Username",null);
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Update"));
				break;			
			case 13:
				addField("Server",NetworkThread.gatewayHost);
				addField("Port",NetworkThread.clientVersion);
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Connect"));
				break;
			case 4:
				addField("mig33 Username",context);
				addWrappedOption("Share my mobile number",false,"Share Mobile");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Continue"));
				break;
			case 14:
				addWrappedText("Your username and password will be sent by SMS to your mobile phone.");
				items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
				addField("Mobile Number",ChatCanvas.originNumber);
				items.addElement(new FormItem(false,null,FormScreen.TYPE_BUTTON,"Continue"));
		}

		// Layout pass: starting from the room below the header, each row's height is subtracted in
		// order until the room goes negative.
		topIndex = 0;		
		int y = ChatCanvas.screenHeight - headerHeight;
		int i;
		for (i = 0; i < items.size() && (y = measureItem(i, y)) >= 0; i++)
		{
		
		}
		// If a row overflowed, focusIndex is that partly visible row; otherwise it is the last
		// row. Example: 146 pixels of room and rows of 15, 16 and 3 leaves 112 after three rows,
		// so with only those rows focusIndex is 2.
		focusIndex = (y < 0)?i:i-1;
		
		// Select the first selectable item
		int selection = 0;
		// Text-only screens highlight the top row; the login and mobile number screens go straight
		// to their first button; all others start at the first button, input, password, image or
		// browse row.
		switch (this.type)
		{
			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49:
				selection = topIndex;
				break;
			case 15:
			case 40:
				selection = 0;
				while (getItemType(selection) != FormScreen.TYPE_BUTTON) selection++;
				break;
			default:
				// Option rows are not candidates here, so a form that begins with checkboxes still
				// starts on its first field or button.
				while ((getItemType(selection) != FormScreen.TYPE_BUTTON)&&
					(getItemType(selection) != FormScreen.TYPE_INPUT)&&
					(getItemType(selection) != FormScreen.TYPE_PASSWORD)&&
					(getItemType(selection) != FormScreen.TYPE_IMAGE)&&
					(getItemType(selection) != FormScreen.TYPE_BROWSE)&&
					(selection < items.size())) selection++;
				break;
		}
		// Goes through setFocus so topIndex and focusIndex can shift when the chosen row lies
		// below the first screenful.
		setFocus(selection);
	}
	
	/**
	 * Replaces the value of every input or image item whose label matches. Nothing is done when
	 * either argument is null.
	 */
	public final void setValueForLabel(final String label,final String value)
	{
		if ((label == null)||(value == null)) return;
		for (int i=0;i<getItemCount();i++)
		{
			// Password rows are not matched; the replacement keeps the old row's kind and label
			// and is stored in place of the old row object.
			if (((getItemType(i) == FormScreen.TYPE_INPUT)||
				(getItemType(i) == FormScreen.TYPE_IMAGE))&&
				(getItemLabel(i).equals(label)))
					items.setElementAt(new FormItem(false,value,getItemType(i),label),i); 
		}
	}
	
	/**
	 * Adds the three-row field pattern used across the forms: a caption label, the input holding
	 * value, and a space below.
	 */
	private void addField(final String label, final String value)
	{
		items.addElement(new FormItem(false,null,FormScreen.TYPE_LABEL,label));
		items.addElement(new FormItem(false,(value!=null)?value:null,FormScreen.TYPE_INPUT,label));
		items.addElement(new FormItem(false,null,FormScreen.TYPE_SPACE,null));
	}
	
	/**
	 * Moves the window down by one row and switches paint to bottom-up drawing anchored at
	 * focusIndex; the selection is left where it is.
	 */
	public final void scrollDown()
	{
	synchronized(this)
	{
		if (focusIndex <= getItemCount()-1)
		{
			// If there is place to show the thing, do not need to scroll down
			int y;
			// Rough fit test that counts every row as one label height plus 1. Example: 160
			// screen, 14 header and 14 line height give 146 of room, and 10 rows need 150, so the
			// form scrolls.
			if ((y = (ChatCanvas.screenHeight - headerHeight - (getItemCount()*(lineHeight+1)))) < 0)
			{
				// At the last row, only the drawing mode changes.
				if (focusIndex != (getItemCount() - 1))
				{
					focusIndex++;
					topIndex++;
				}
				scrolling = 1;
			}
		}
	}
	}

    /**
     * Moves the highlight to the next selectable row, scrolling when it lands at or below the
     * bottom visible row (focusIndex).
     */
    public final void selectNext()
    {
    synchronized(this)
    {
	if (getSelectedIndex() < getItemCount()-1)
	{
		int currentIndex = getSelectedIndex();
		
		// Determine the next selectable item
		currentIndex++;
		// Selectable rows are inputs, passwords, browse fields, images, buttons, and option rows
		// flagged breakable; labels and spaces are stepped over.
		while ((currentIndex <= getItemCount() - 1) &&
			(getItemType(currentIndex)!=FormScreen.TYPE_INPUT) && (getItemType(currentIndex)!=FormScreen.TYPE_PASSWORD) && (getItemType(currentIndex)!=FormScreen.TYPE_BROWSE) && (getItemType(currentIndex)!=FormScreen.TYPE_IMAGE) &&
			(getItemType(currentIndex)!=FormScreen.TYPE_BUTTON) && ((getItemType(currentIndex)!=FormScreen.TYPE_OPTION_ITEM) ||
			((getItemType(currentIndex)==FormScreen.TYPE_OPTION_ITEM) && (!isItemBreakable(currentIndex)))))
		{
			currentIndex++;
		}
		// When nothing selectable follows, the target becomes the last row, and setFocus then
		// decides whether it can really be selected.
		if (currentIndex > getItemCount() - 1) currentIndex = getItemCount() - 1;

		if (currentIndex > getItemCount() - 1) return;
		// A target at or below focusIndex needs the window to move; one above it is already
		// visible and only needs setFocus.
		if (currentIndex >= focusIndex)// Means is lower than the set focusIndex
		{
			setFocus(currentIndex);
			
			// Skip the following lines of the same option item
			if (getItemType(currentIndex) == FormScreen.TYPE_OPTION_ITEM)
			while ((currentIndex + 1 <= getItemCount() - 1) &&
				(getItemType(currentIndex + 1)==FormScreen.TYPE_OPTION_ITEM)&&
			((getItemType(currentIndex + 1)==FormScreen.TYPE_OPTION_ITEM) && (!isItemBreakable(currentIndex + 1))))
			{
				currentIndex++;
			}

			// Makes the chosen row, after any option continuation lines, the bottom anchor for
			// bottom-up drawing.
			focusIndex = currentIndex;

			// Determine if topIndex need to change
			int h = ChatCanvas.screenHeight - headerHeight;
			int i;
			// Walks upward from focusIndex, subtracting row heights until the room goes negative
			// or row 0 has been counted.
			for (i = focusIndex; i >= 0 && (h = measureItem(i, h)) >= 0; i--){}

			// Positive room left means every row up to focusIndex fits, so i is -1 and the form
			// draws top-down from row 0.
			if (h > 0)
			{
				topIndex = i + 1;
				scrolling = 0;
			}
			else
			{
				// Row i only partly fits at the top, so paint draws bottom-up from focusIndex and
				// clips that row under the title bar.
				topIndex = i;
				scrolling = 1;
			}
		}
		else
		{
			// The target is already on screen, so only the highlight changes.
			setFocus(currentIndex);
		}
	}
    }
    }

	/**
	 * Moves the window up by one row and switches to top-down drawing from topIndex; the selection
	 * is not changed.
	 */
	public final void scrollUp()
	{
	synchronized(this)
	{
		if (topIndex >= 0)
		{
			// If all items fit on the screen, do not need to scroll
			int y;
			y = ChatCanvas.screenHeight - headerHeight;
			int i;
			// Measures from row 0 to learn whether the whole form overflows one screen.
			for(i=0;(i<getItemCount())&&(y=measureItem(i,y))>=0;i++);
			if (y < 0)
			{
				// At topIndex 0 nothing moves, but scrolling is still reset to top-down drawing.
				if (topIndex > 0)
				{
					focusIndex--;
					topIndex--;
				}
				scrolling = 0;
			}
		}
	}
	}

    	/**
    	 * Moves the highlight to the previous selectable row and, if needed, scrolls so that row
    	 * and its caption are the first rows shown.
    	 */
    	public final void selectPrevious()
    	{
    	synchronized(this)
    	{
		if (getSelectedIndex() > 0)
		{
			int previousIndex = getSelectedIndex();
			
			// Determine the previous selectable item
			previousIndex--;
			// Steps back over spaces, labels and non-breakable option rows, but never to index 0.
			while ((previousIndex > 0) &&
				((getItemType(previousIndex)==FormScreen.TYPE_SPACE) ||
				(getItemType(previousIndex)==FormScreen.TYPE_LABEL) ||
				((getItemType(previousIndex)==FormScreen.TYPE_OPTION_ITEM) && !isItemBreakable(previousIndex))))
			{
				previousIndex--;
			}

			// Only a row above index 0 can be chosen, so row 0 is never selected by this method.
			if (previousIndex > 0)
			{
				setFocus(previousIndex);
				
				// Include the labels and spaces above it
				while ((previousIndex - 1 >= 0) &&
					((getItemType(previousIndex - 1)==FormScreen.TYPE_SPACE) ||
					(getItemType(previousIndex - 1)==FormScreen.TYPE_LABEL)))
					previousIndex--;
	
				// Labels and spaces just above the target are included so its caption stays
				// visible; the window moves only when that block starts at or above the current
				// top row.
				if (previousIndex <= topIndex)
				{
					topIndex = previousIndex;
					// Determine the last visible item
					int h = ChatCanvas.screenHeight - headerHeight;
					int i;
					// Finds the first row below the new top that no longer fits, or the row count
					// if all fit; that index becomes focusIndex.
					for(i=topIndex;(i<getItemCount())&&(h=measureItem(i,h))>=0;i++);
	
					focusIndex = i;
					scrolling = 0;
				}
			}
		}
    	}
    	}

	/**
	 * Returns the room left after row i is placed, using the same heights the draw helpers return.
	 * Changing a height in one place without the other puts layout and drawing out of step.
	 */
	private int measureItem(final int i, final int height)
	{
		final int overheadHeight;
		switch (getItemType(i))
		{
			case FormScreen.TYPE_SPACE:
				overheadHeight = separatorHeight;
				break;
			case FormScreen.TYPE_IMAGE:
				// Input field, image height and 3 for vertical padding
				overheadHeight = 3+inputHeight+imageHeight;
				break;
			case FormScreen.TYPE_BUTTON:
				// Only 2 for padding - vertical spacing
				overheadHeight = fieldHeight+2;
				break;
			case FormScreen.TYPE_OPTION_ITEM:
				overheadHeight = rowHeight + 2;
				break;
			case FormScreen.TYPE_LABEL:
				overheadHeight = lineHeight + 1;
				break;
			case FormScreen.TYPE_INPUT:
			case FormScreen.TYPE_BROWSE:
			case FormScreen.TYPE_PASSWORD:
				// Same overheads
				overheadHeight = inputHeight + 2;
				break;
			default:
				return 0;
		}
		// A negative result means row i does not fit fully in the given room; callers stop at the
		// first negative value.
		return height - overheadHeight;
	}

	/**
	 * Fills the rows labelled "Username" and "Password", then moves focus to the first of them
	 * left empty, checking Username before Password.
	 */
	public final synchronized void setLoginFields(final String username, final String password)
	{
		int setIndex = -1;
		for (int i = 0; i < getItemCount(); i++)
		{
			if ((getItemType(i) == FormScreen.TYPE_INPUT)||
				(getItemType(i) == FormScreen.TYPE_PASSWORD))
			{
				if (((FormItem)items.elementAt(i)).label.equals("Username"))
				{
					items.setElementAt(new FormItem(
						false,username,FormScreen.TYPE_INPUT,"Username"),i);
					// An empty or null username makes that row the focus target, even when the
					// password is empty as well.
					if ((username == null)||(username.length() == 0)) setIndex = i;
				}
				else if (((FormItem)items.elementAt(i)).label.equals("Password"))
				{
					items.setElementAt(new FormItem(
						false,password,FormScreen.TYPE_PASSWORD,"Password"),i);
					// The password row becomes the target only when the username was filled.
					if (((password == null)||
						(password.length() == 0))&&(setIndex == -1))
						setIndex = i;
				}
			}
			else if (getItemType(i) == FormScreen.TYPE_BUTTON)
			{
				// Focus moves only when a button appears after the fields; each later button
				// repeats the same setFocus call with the same index.
				if (setIndex != -1) setFocus(setIndex);
			}
		}
	}
	
	public final synchronized int getItemCount()
	{
		return items.size();
	}

	public final synchronized int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * Like the other index accessors, this throws ArrayIndexOutOfBoundsException from
	 * Vector.elementAt for an index outside 0 to count-1.
	 */
	public final synchronized int getItemType(final int i)
	{
		return ((FormItem) items.elementAt(i)).kind;
	}
	
	private synchronized boolean isItemBreakable(final int i)
	{
		return ((FormItem) items.elementAt(i)).breakable;
	}

	public final synchronized boolean isItemChecked(final int i)
	{
		return ((FormItem) items.elementAt(i)).checked;
	}
	
	/**
	 * Changes the stored row object itself, unlike setValueForLabel and setLoginFields, which
	 * store new row objects.
	 */
	public final synchronized void setItemChecked(final int i, final boolean checked)
	{
		((FormItem) items.elementAt(i)).checked = checked;
	}
	

	public final synchronized void setItemValue(final int i, final String value)
	{
		((FormItem) items.elementAt(i)).value = value;
	}
	

	public final synchronized String getItemValue(final int i)
	{
		return ((FormItem) items.elementAt(i)).value;
	}
	

	public final synchronized String getItemLabel(final int i)
	{
		return ((FormItem) items.elementAt(i)).label;
	}
	
	/**
	 * Clears the screen to white, draws the rows in the current scrolling mode, draws the title
	 * bar on top, and then adds scroll arrows.
	 */
	public final synchronized void paint(Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.setColor(0xffffff);
		g.fillRect(0,0,ChatCanvas.screenWidth,ChatCanvas.screenHeight);
		// The picture is centred horizontally in screenWidth-6 and vertically in the area below
		// the header.
		if ((type == 42) && (ChatCanvas.getEmoticonPixels(42) != null))// Connection type screen shows a background image
		{
			g.drawRGB(ChatCanvas.getEmoticonPixels(42),0,
				ChatCanvas.backgroundWidth,
					((ChatCanvas.screenWidth - 6) / 2) - (ChatCanvas.backgroundWidth / 2),headerHeight + ((ChatCanvas.screenHeight - headerHeight) / 2) - (ChatCanvas.backgroundHeight / 2),
					ChatCanvas.backgroundWidth,ChatCanvas.backgroundHeight,
					true);
		}
		
		// Mode 0 draws downward from topIndex; each draw helper returns its row height, which
		// moves the y position forward.
		if (scrolling == 0)
		{
			int yH = headerHeight;
			// Stops after the first row that starts past the bottom; that last row may run off the
			// screen.
			for (int i=topIndex;(yH <= ChatCanvas.screenHeight)&&(i<=getItemCount()-1);i++)
			{
				g.setStrokeStyle(Graphics.SOLID);
				switch (((FormItem)items.elementAt(i)).kind)
				{
					case FormScreen.TYPE_INPUT:
					case FormScreen.TYPE_PASSWORD:
					case FormScreen.TYPE_BROWSE:
						yH += drawInputField(g,
							((FormItem)items.elementAt(i)).kind,
							((FormItem)items.elementAt(i)).value,yH,
							(i == getSelectedIndex()));
						break;
					case FormScreen.TYPE_LABEL:
						yH += drawTextLine(g,((FormItem) items.elementAt(i)).label,yH); 
						break;
					case FormScreen.TYPE_SPACE:
						yH += separatorHeight;
						break;
					case FormScreen.TYPE_BUTTON:
						yH += drawButton(g,((FormItem) items.elementAt(i)).label,
							margin+2,yH,i == getSelectedIndex());
						break;
					case FormScreen.TYPE_OPTION_ITEM:
						// No border for option item
						yH += drawOptionItem(g,((FormItem) items.elementAt(i)).label,
							margin+2,yH,i == getSelectedIndex(),
							((FormItem) items.elementAt(i)).breakable,
							((FormItem) items.elementAt(i)).checked); 
						break;
					case FormScreen.TYPE_IMAGE:
						yH += drawImageItem(g,((FormItem) items.elementAt(i)).value,
							yH,(i == getSelectedIndex())); 
						break;
				}
			}
			// The title bar is drawn after the rows, so it covers any row content that reaches
			// into the header area.
			Utils.drawTitleBar(g, title, headerHeight, false);
			if (topIndex > 0)
				ChatCanvas.drawArrowUp(g,ChatCanvas.screenWidth-8,headerHeight+4);
			// A y position past the bottom means rows were cut off, so a down arrow is shown.
			if (yH > ChatCanvas.screenHeight)
				ChatCanvas.drawArrowDown(g,ChatCanvas.screenWidth-8,ChatCanvas.screenHeight-7);
		
		}
		else
		{
			// Bottom-up drawing from focusIndex, leaving 4 pixels below the first item. Each item's
			// height (as measureItem counts it) is subtracted before it is drawn, so it is placed
			// above the item below it.
			int yH = ChatCanvas.screenHeight - 4;
			// Draw from bottom to top
			for (int i=focusIndex;(yH >= 0)&&(i>=0);i--)
			{
				yH = measureItem(i, yH);
				switch (((FormItem)items.elementAt(i)).kind)
				{
					case FormScreen.TYPE_INPUT:
					case FormScreen.TYPE_PASSWORD:
					case FormScreen.TYPE_BROWSE:
						drawInputField(g,
							((FormItem)items.elementAt(i)).kind,
							((FormItem)items.elementAt(i)).value,yH,
							(i == getSelectedIndex()));
						break;
					case FormScreen.TYPE_LABEL:
						drawTextLine(g,((FormItem) items.elementAt(i)).label,yH); 
						break;
					case FormScreen.TYPE_BUTTON:
						drawButton(g,((FormItem) items.elementAt(i)).label,
							margin+2,yH,i == getSelectedIndex());
						break;
					case FormScreen.TYPE_OPTION_ITEM:
						// No border for option item
						drawOptionItem(g,((FormItem) items.elementAt(i)).label,
							margin+2,yH,i == getSelectedIndex(),
							((FormItem) items.elementAt(i)).breakable,
							((FormItem) items.elementAt(i)).checked); 
						break;
					case FormScreen.TYPE_IMAGE:
						drawImageItem(g,((FormItem) items.elementAt(i)).value,
							yH,(i == getSelectedIndex())); 
						break;
				}
			}
			// Rows drawn bottom-up can reach above the header; the title bar covers them.
			Utils.drawTitleBar(g, title, headerHeight, false);
			// Arrows are shown only when the upward walk ran past the top. Because topIndex is
			// never below 0 there, the up arrow always appears in that case, while the down arrow
			// appears only if rows exist below focusIndex.
			if (yH < 0)
			{
				if (topIndex >= 0)
					ChatCanvas.drawArrowUp(g,ChatCanvas.screenWidth-8,headerHeight+4);
				if (focusIndex != getItemCount()-1)
					ChatCanvas.drawArrowDown(g,ChatCanvas.screenWidth-8,ChatCanvas.screenHeight-7);
			}
		}
	}

	/**
	 * Draws one option row; only the first line of an option, flagged breakable, gets the 12x12
	 * check box, but every line's text is indented by margin plus 12.
	 */
	private static int drawOptionItem(final Graphics g, final String label, final int x, final int y, final boolean isSelected, final boolean isBreakable, final boolean isChecked)
	{
		g.setColor(0,0,0);
		
		if (isBreakable)
		{
			// Draw the check box
			if (isSelected)
			{
				// The box bitmap index comes from two flags: 0 and 1 unselected (unchecked,
				// checked), 2 and 3 selected (unchecked, checked).
				g.drawRGB(ChatCanvas.getEmoticonPixels((isChecked)?3:2),0,12,
					x,y+2,
					12,12,
					true);
			}
			else 
			{
				g.drawRGB(ChatCanvas.getEmoticonPixels((isChecked)?1:0),0,12,
					x,y+2,
					12,12,
					true);
			}
		}
		
		// Centres the text's line height inside rowHeight; with rowHeight 14 and a 12-pixel line,
		// the text starts 1 pixel below y.
		g.drawString(label,
			x + margin + 12, y + ((rowHeight / 2)) - (ChatCanvas.lineHeight(g) / 2),
			Graphics.TOP | Graphics.LEFT);
		return rowHeight + 2;
	}

	/**
	 * Draws one label line at the left margin, vertically centred in lineHeight, and returns
	 * lineHeight+1 to match measureItem.
	 */
	private static int drawTextLine(final Graphics g, final String string, final int y)
	{
		g.setColor(0,0,0);
		g.drawString(string,
			margin, y + (lineHeight / 2) - (ChatCanvas.lineHeight(g) / 2),
			Graphics.TOP | Graphics.LEFT);
		return lineHeight + 1;
	}

	/**
	 * Draws an input, password or browse box across fieldWidth with its text. The label parameter
	 * holds the row's value, not its caption.
	 */
	private static int drawInputField(final Graphics g,final int type,final String label, final int y, final boolean isSelected)
	{
		Utils.drawBevelBox(g,margin,margin+fieldWidth,y,y+inputHeight);
		if (type == FormScreen.TYPE_BROWSE)
		{
			// The browse button is a square inside the right end of the box, inset 3 pixels on
			// each side.
			Utils.drawGradientBox(g,margin+fieldWidth-inputHeight+3,margin+fieldWidth-3,y+3,y+inputHeight-3,255,255,255,188,212,246);
			g.setColor(0,0,0);
			// Right-pointing arrow: with inputHeight 14, (14-6)/2 is 4, so the tip sits 4 pixels
			// left of the box edge and the base 5 pixels further left, spanning 3 pixels above and
			// below the box's centre.
			g.fillTriangle(margin+fieldWidth-((inputHeight-6)/2),y+(inputHeight/2),margin+fieldWidth-((inputHeight-6)/2)-5,y+(inputHeight/2)-3,margin+fieldWidth-((inputHeight-6)/2)-5,y+(inputHeight/2)+3);
		}

		if (isSelected)
			Utils.drawTabFrame(g,margin,margin + fieldWidth,y,y+inputHeight);
		
		if ((label != null)&&(label.length() > 0))
		{
			String temp = label;
			// The password text is replaced by one '*' per character, so the real text is never
			// drawn.
			if (type == FormScreen.TYPE_PASSWORD)
			{
				// Translate the temp into *
				final StringBuffer dots = new StringBuffer();
				for (int i=0;i<temp.length();i++)
					dots.append('*');
				temp = dots.toString();
			} 
			g.setColor(0,0,0);
			if (type == FormScreen.TYPE_BROWSE)
			{
				// Browse text is cut shorter by the button width so it does not draw under the
				// arrow.
				g.drawString(ChatCanvas.truncateText(temp,fieldWidth-inputHeight-4,g),
					margin + 4, y+(inputHeight / 2)-(ChatCanvas.lineHeight(g) / 2),
					Graphics.TOP | Graphics.LEFT);
			}
			else g.drawString(ChatCanvas.truncateText(temp,fieldWidth-6,g),
				margin + 4, y+(inputHeight / 2)-(ChatCanvas.lineHeight(g) / 2),
				Graphics.TOP | Graphics.LEFT);
		}
	 	return inputHeight + 2;
	}

	/**
	 * Draws an input box half as wide as the normal field, with the image decoded from resources
	 * record 3 below it. Each call decodes the image again and updates imageHeight, which
	 * measureItem uses.
	 */
	private static int drawImageItem(final Graphics g,final String label, final int y, final boolean isSelected)
	{
		final Image imgCheck = Image.createImage(FormScreen.resources.getRecordBytes((short)3),0,FormScreen.resources.getRecordBytes((short)3).length);
		imageHeight = imgCheck.getHeight();
		
		// The right edge (margin+fieldWidth)/2 makes the box about half as wide as an input field.
		Utils.drawBevelBox(g,margin,(margin+fieldWidth)/2,y+1,y+1+inputHeight);
		if (isSelected)
			Utils.drawTabFrame(g,margin,(margin+fieldWidth)/2,y+1,y+inputHeight+1);
		
		if ((label != null)&&(label.length() > 0))
		{
			g.setColor(0,0,0);
			g.drawString(ChatCanvas.truncateText(label,fieldWidth-4,g),
				margin + 3, y+2,
				Graphics.TOP | Graphics.LEFT);
		}
		// The image is drawn below the input field
		g.drawImage(imgCheck,margin,y+inputHeight+3,Graphics.TOP | Graphics.LEFT);
		// The box, the 3-pixel gap and the image add up to the height measureItem reserves for
		// image rows.
		return inputHeight + imageHeight + 3;
	}

	/**
	 * Draws a button whose width follows its text, with a gradient fill and a frame when selected,
	 * and returns fieldHeight+2 to match measureItem.
	 */
	private static int drawButton(final Graphics g,final String label, final int x, final int y, final boolean isSelected)
	{
		// Example: at x 6 with text 30 pixels wide, the right edge is 46, leaving 6 pixels of
		// padding on the left and 4 on the right.
		final int bBox = x + g.getFont().stringWidth(label) + 10,// Right edge
			eBox = y + fieldHeight;// Bottom edge
		Utils.drawBevelBox(g,x,bBox,y,eBox);
		Utils.drawGradientBox(g,x,bBox,y,eBox,255,255,255,188,212,246);
		if (isSelected)
			Utils.drawTabFrame(g,x,bBox,y,eBox);
			
		g.setColor(0,0,0);
		g.drawString(label,
			x + 6, y + ((eBox - y - ChatCanvas.lineHeight(g)) / 2), Graphics.TOP | Graphics.LEFT);
		return fieldHeight + 2;
	}
	
	/**
	 * Sets the highlight and nudges the window: a row below focusIndex makes it the new bottom and
	 * shifts topIndex by one; a row above topIndex becomes the top and pulls focusIndex back by
	 * one. A label or space row is still selected unless it is the last row.
	 */
	public final synchronized void setFocus(final int currentItem)
	{
		// Determine if to change the window display depending on the item index (rather than selection index)
		if (currentItem > focusIndex)
		{
			topIndex++;
			focusIndex = currentItem;
		}
		else if (currentItem < topIndex)
		{
			topIndex = currentItem;
			focusIndex--;
		}
		
		// A label or space at the end of the form is not selected
		if (((getItemType(currentItem) != FormScreen.TYPE_LABEL)&&(getItemType(currentItem) != FormScreen.TYPE_SPACE))||
		(currentItem != getItemCount()-1))
			selectedIndex = currentItem;
	}
	
	/**
	 * Greedy word wrap that appends one label row per line, fitting as many words as possible
	 * within textWidth of the measuring font.
	 */
	private synchronized void addWrappedText(final String text)
	{
	
		int spaceIndex = 0,wordCount = 0;
		String current = "";
		if (text.length()>0) 
		{
			spaceIndex = 0;
			// Counts words as spaces plus one. For "a b", indexOf finds 1, then -1, and the
			// pre-increment turns -1 into 0, which ends the loop with 2 words; an empty text gives
			// 0 words and no rows.
			do
			{
				wordCount++;
				spaceIndex = text.indexOf(" ", spaceIndex);
			}
			while (++spaceIndex > 0);
		}

		int startIndex = 0;
		int currentWordIndex = 0;
		while (currentWordIndex<wordCount)
		{
			String word;
			if (currentWordIndex<wordCount-1)
			{
				// Each word except the last ends at the next space; two spaces in a row yield an
				// empty word.
				word = text.substring(startIndex,text.indexOf(" ",startIndex));
				startIndex = text.indexOf(" ",startIndex)+1; // Add 1 for the space
			}
			else word = text.substring(startIndex,text.length());

			// try to word wrap up to width - break if doesn't fit. 
			if ((current.length() > 0) &&
				(ChatCanvas.measureGraphics.getFont().stringWidth(current + " "+ word) <= textWidth))
			{
				current += " " + word;
			}
			else if ((current.length() == 0) &&
				(ChatCanvas.measureGraphics.getFont().stringWidth(word) <= textWidth))	
			{
				current += word;   // first word on the line and it fits
			}
			else
			{	
				// A word that does not fit finishes the current line and starts the next one; a
				// single word wider than textWidth still gets a line of its own.
				if ((current != null) && (current.length() > 0))
					items.addElement(new FormItem(
						false,null,FormScreen.TYPE_LABEL,current));
				
				// otherwise add the word to the next line
				current = word;
			}
			// The last word always finishes the line that is still open, so no text is lost.
			if (currentWordIndex + 1 == wordCount)
			{
				items.addElement(new FormItem(
					false,null,FormScreen.TYPE_LABEL,current));
			}
			++currentWordIndex; // get next word
		}
	}

	/**
	 * Adds a check box option: the first line that fits within textWidth minus 19 minus margin
	 * becomes the breakable option row, and any leftover text becomes a single label row.
	 */
	private synchronized void addWrappedOption(final String text, final boolean isChecked, final String label)
	{
		int spaceIndex = 0,wordCount = 0;
		String current = "";
		if (text.length()>0) 
		{
			spaceIndex = 0;
			do
			{
				wordCount++;
				spaceIndex = text.indexOf(" ", spaceIndex);
			}
			while (++spaceIndex > 0);
		}

		int startIndex = 0;
		for (int currentWordIndex = 0;currentWordIndex < wordCount;currentWordIndex++)
		{
			String word;
			if (currentWordIndex<wordCount-1)
			{
				word = text.substring(startIndex,text.indexOf(" ",startIndex));
				startIndex = text.indexOf(" ",startIndex)+1; // Add 1 for the space
			}
			else word = text.substring(startIndex,text.length());

			// try to word wrap up to width, leaving room for the check box
			if ((current.length() > 0) &&
				(ChatCanvas.measureGraphics.getFont().stringWidth(current + " "+ word) <= textWidth-19-margin))
			{
				current += " " + word;
			}
			else if ((current.length() == 0) &&
				(ChatCanvas.measureGraphics.getFont().stringWidth(word) <= textWidth-19-margin))	
			{
				current += word;   // first word on the line and it fits
			}
			else
			{	
				// Example: if "Share my mobile" fits but adding "number" does not, the option
				// reads "Share my mobile" and the label gets " number with ...", starting at the
				// space. If even the first word does not fit, the option row is empty and the
				// whole text becomes the label.
				items.addElement(new FormItem(true,isChecked,label,FormScreen.TYPE_OPTION_ITEM,current));
				// The rest of the text goes to a plain text line below
				if (!current.trim().equals(text.trim()))
					items.addElement(new FormItem(false,null,FormScreen.TYPE_LABEL,text.substring(current.length())));
				return;
			}
			// When every word fits, the line matches the text after trimming, so no extra label is
			// added.
			if (currentWordIndex + 1 == wordCount)
			{
				items.addElement(new FormItem(true,isChecked,label,FormScreen.TYPE_OPTION_ITEM,current));
				if (!current.trim().equals(text.trim()))
					items.addElement(new FormItem(false,null,FormScreen.TYPE_LABEL,text.substring(current.length())));
				return;
			}
		}
	}
}

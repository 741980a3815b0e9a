/*
 * Builds and draws a scrollable form for a small phone screen. The constructor picks a fixed list
 * of labels, inputs, buttons, checkboxes and separators from the form type. The navigation methods
 * then move the selection and a window of visible item indices, and paint draws that window. All
 * items live in one Vector, reached through synchronized accessors, so field text, check state and
 * credentials can be read or set while the form is shown. layoutItem subtracts the same heights
 * the field, label, separator, button and image-field painters return, which keeps the visibility
 * arithmetic in step with drawing.
 */
package bmir.ui;

import bmir.client.com.projectgoth.Roshan.Main;
import bmir.client.com.projectgoth.Roshan.MainCanvas;
import bmir.client.com.projectgoth.Roshan.ProtocolThread;
import bmir.client.com.projectgoth.Roshan.ServerConnection;
import bmir.client.com.projectgoth.Roshan.UiUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Item types: 0 text field, 1 password field, 2 text line, 3 number field with dropdown,
 * 4 separator, 5 button, 6 checkbox, 16 security code field with image.
 */
final public class FormScreen {
  /**
   * Title bar height and the y where top-down painting begins; every constructor sets it,
   * headerHeight, fieldHeight and lineHeight to the font height plus 2.
   */
  private static int topY;
  /**
   * Button height, font height plus 4; a button takes rowHeight + 2 in both layout and paint.
   */
  private static int rowHeight;
  /**
   * Pixels taken by a style 4 separator, both in layoutItem and in paint.
   */
  private static int separatorHeight = 3;
  private static int headerHeight;
  private static int fieldHeight;
  private static int lineHeight;
  /**
   * Left margin for labels and fields; buttons and checkboxes start at padding + 2.
   */
  private static int padding = 4;
  /**
   * Maximum pixel width of a wrapped text line, read from the screen width once when the class is
   * initialized.
   */
  private static int wrapWidth = MainCanvas.screenWidth - 6;
  /**
   * Width of input boxes, 20 px narrower than wrapWidth; on a 176 px screen wrapWidth is 170 and
   * contentWidth 150.
   */
  private static int contentWidth = wrapWidth - 20;
  /**
   * Form items in display order; selectedIndex, firstVisible and lastVisible are indices into this
   * Vector.
   */
  private Vector items = new Vector();
  public String title;
  public int type;
  /**
   * Index of the highlighted item; selectIndex refuses a trailing label or separator.
   */
  private int selectedIndex = 0;
  /**
   * firstVisible and lastVisible bound the window of items on screen; the navigation methods slide
   * it and paint reads it.
   */
  private int firstVisible = 0;
  private int lastVisible = 0;
  /**
   * 0 paints from firstVisible downward under the title bar, 1 paints from lastVisible upward from
   * the bottom edge.
   */
  private int scrollMode = 0;
  /**
   * Pixel height of the security code image, needed by layoutItem for style 16; set when a type 30
   * form is built and again on every paintImageItem call.
   */
  private static int imageHeight;
  /**
   * Shared packet read by type 30 forms: string 1 pre-fills the mobile number and bytes 3 are
   * decoded as the code image, so it must be non-null before such a form is built or painted.
   */
  public static Packet resources = null;

  /**
   * addItem means different things per type: a prefilled field value, a user name inserted into
   * text, or the body of an information screen. Types not listed get no items.
   */
  public FormScreen(final String title, int type, final String addItem) {
    this.title = title;
    this.type = type;

    // These heights are static, so the most recent constructor's measuring font decides layout for
    // every form instance.
    fieldHeight = headerHeight = topY = lineHeight = MainCanvas.measureGraphics.getFont().getHeight() + 2;
    rowHeight = MainCanvas.measureGraphics.getFont().getHeight() + 4;
    switch (this.type) {
    case 1:
      addTextLines(new StringBuffer("Ver: ").append(Main.version).toString());
      addTextLines("Web: www.chatservice.example");
      addTextLines("Wap: wap.chatservice.example");
      // Style 4 items are separators; each costs separatorHeight in layout and paint.
      items.addElement(new TextItem2(false, null, 4, null));
      addTextLines("Copyright 2006 Sample Software Ltd.");
      break;
    case 3: {
      addTextLines("Type of Contact:");
      items.addElement(new TextItem2(false, null, 5, "mig33"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Mobile Number"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "MSN"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Yahoo!"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Google Talk"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "AIM"));
    }
    break;
    case 4:
      addField("mig33 Username", addItem);
      addWrappedOption("Share my mobile number", false, "Share Mobile");
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Continue"));
      break;
    case 8: {
      addTextLines(new StringBuffer(String.valueOf(addItem)).append(" has added you to his/her contact list.").toString());
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Allow"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Reject"));
      items.addElement(new TextItem2(false, null, 4, null));
      // This button also carries addItem as its value, so the user name can be read back from the
      // item.
      items.addElement(new TextItem2(false, addItem, 5, "View User"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Skip"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Skip All"));
      items.addElement(new TextItem2(false, null, 4, null));
      // Adding the user back starts ticked, sharing the mobile number starts unticked.
      addWrappedOption(new StringBuffer("Add ").append(addItem).append(" to my contact list").toString(), true, "Add to Contact List");
      addWrappedOption(new StringBuffer("Share my mobile number with ").append(addItem).toString(), false, "Share Mobile");
    }
    break;
    case 9:
      addField("Display Name", null);
      addField("mig33 Username", null);
      addField("Mobile Number", null);
      addField("MSN Username", null);
      addField("Yahoo! ID", null);
      addField("Gtalk Username", null);
      addField("AIM Username", null);
      items.addElement(new TextItem2(false, null, 5, "Update"));
      break;
    case 11:
      addField("New room name", null);
      items.addElement(new TextItem2(false, null, 5, "Create"));
      items.addElement(new TextItem2(false, null, 5, "Help?"));
      break;
    case 12:
    case 18:
    case 35:
    case 36:
      // Splits addItem on newlines: each non-empty line is word-wrapped into labels and each empty
      // line becomes a separator. Example: "A\n\nB" gives label A, a separator, label B. A
      // trailing newline ends the loop with nothing extra added.
      for (int start = 0, newline; start < addItem.length(); start = newline + 1) {
        if ((newline = addItem.indexOf("\n", start)) == -1) {
          addTextLines(addItem.substring(start, addItem.length()));
          break;
        }
        if (addItem.substring(start, newline) != null && addItem.substring(start, newline).length() != 0) {
          addTextLines(addItem.substring(start, newline));
        } else {
          items.addElement(new TextItem2(false, null, 4, null));
        }
      }
      break;
    case 13:
      addField("Server", ServerConnection.gatewayHost);
      addField("Port", ServerConnection.protocolVersion);
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Connect"));
      break;
    case 14:
      addTextLines("Your username and password will be sent by SMS to your mobile phone.");
      items.addElement(new TextItem2(false, null, 4, null));
      addField("Mobile Number", MainCanvas.callerNumber);
      items.addElement(new TextItem2(false, null, 5, "Continue"));
      break;
    case 15: {
      addField("Username", null);
      // Built by hand rather than with addField so the input gets style 1, which paintField masks
      // with asterisks.
      items.addElement(new TextItem2(false, null, 2, "Password"));
      items.addElement(new TextItem2(false, null, 1, "Password"));
      // Checkbox states come from stored settings, where 1 means ticked.
      addWrappedOption("Save Password", MainCanvas.getSetting(1) == 1, "Save Password");
      addWrappedOption("Sign in as Invisible", MainCanvas.getSetting(13) == 1, "Sign in as Invisible");
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Login"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Register"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Forgot Details"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Connection Type"));
      items.addElement(new TextItem2(false, null, 4, null));
      addTextLines("Connect to:");
      addWrappedOption("MSN", MainCanvas.getSetting(4) == 1, "MSN");
      addWrappedOption("Yahoo!", MainCanvas.getSetting(5) == 1, "Yahoo!");
      addWrappedOption("Google Talk", MainCanvas.getSetting(3) == 1, "Google Talk");
      addWrappedOption("AIM", MainCanvas.getSetting(7) == 1, "AIM");

      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 4, null));
      addWrappedOption("Show offline contacts", MainCanvas.getSetting(6) == 1, "Show offline contacts");
    }
    break;
    case 17: {
      items.addElement(new TextItem2(false, null, 2, "Destination Number"));
      // Style 3 is a number field drawn with a dropdown marker at its right end.
      items.addElement(new TextItem2(false, null, 3, "Destination Number"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 2, "Origin Number"));
      items.addElement(new TextItem2(false, null, 3, "Origin Number"));
      items.addElement(new TextItem2(false, null, 4, null));
      // The Call-through checkbox and the Compare Rates button exist only when call-through is
      // enabled; the checkbox is ticked when setting 15 equals 2.
      if (MainCanvas.callThroughEnabled) {
        addWrappedOption("Call-through", MainCanvas.getSetting(15) == 2, "Call-through");
        items.addElement(new TextItem2(false, null, 4, null));
      }
      items.addElement(new TextItem2(false, null, 5, "Call now"));
      items.addElement(new TextItem2(false, null, 4, null));
      if (MainCanvas.callThroughEnabled) {
        items.addElement(new TextItem2(false, null, 5, "Compare Rates"));
        items.addElement(new TextItem2(false, null, 4, null));
      }
      items.addElement(new TextItem2(false, null, 5, "Help?"));
    }
    break;
    case 22:
      items.addElement(new TextItem2(false, null, 2, "Username"));
      // For MSN an example line sits between the label and the input.
      if (addItem.equals("MSN")) {
        addTextLines("(e.g. user@mail.com)");
      }
      items.addElement(new TextItem2(false, null, 0, "Username"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 2, "Password"));
      items.addElement(new TextItem2(false, null, 1, "Password"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Save"));
      break;
    case 23:
      addTextLines("Invite your friends to join mig33. Get bonus credit when they activate their account.");
      items.addElement(new TextItem2(false, null, 4, null));
      addField("Mobile Number", null);
      addField("Your name", ProtocolThread.credentials[0]);
      items.addElement(new TextItem2(false, null, 5, "Invite Friend"));
      break;
    case 30: {
      // Username and password
      addField("Username", null);
      addField("Password", null);
      items.addElement(new TextItem2(false, null, 2, "Mobile Number"));
      items.addElement(new TextItem2(false, null, 2, "(Inc. Country Code)"));

      // Pre-filled from string 1 of resources, which must be set by this point.
      items.addElement(new TextItem2(false, resources.getStringValue((short) 1), 0, "Mobile Number"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 2, "Enter Security Code"));
      items.addElement(new TextItem2(false, null, 16, "Enter Security Code"));
      // Decoded here to learn its height, which layoutItem needs for the style 16 row in the
      // visibility pass below.
      Image image = Image.createImage(resources.getBytesValue((short) 3), 0, resources.getBytesValue((short) 3).length);
      imageHeight = image.getHeight();
      items.addElement(new TextItem2(false, null, 4, null));
      addWrappedOption("I agree to the terms and conditions (see www.chatservice.example)", true, "TC");
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Submit"));

      items.addElement(new TextItem2(false, null, 5, "Help?"));
    }
    break;
    case 34:
      addField("Room Name", addItem);
      items.addElement(new TextItem2(false, null, 5, "Search"));
      items.addElement(new TextItem2(false, null, 5, "Help?"));
      break;
    case 40:
      addTextLines("This is your mobile number. Please change it if it is incorrect.");
      items.addElement(new TextItem2(false, null, 4, null));
      addField("Mobile Number", MainCanvas.callerNumber);
      items.addElement(new TextItem2(false, null, 5, "Continue"));
      break;
    case 41:
      addTextLines("Enter your authentication code to make calls, send SMS and receive your free credit!");
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Enter Code"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Resend Code"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Remind me later"));
      break;
    case 42:
      addTextLines("Please select your connection type below. If you are unsure, try TCP first.");
      items.addElement(new TextItem2(false, null, 5, "TCP"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "HTTP"));
      items.addElement(new TextItem2(false, null, 4, null));
      items.addElement(new TextItem2(false, null, 5, "Manual"));
      break;
    case 43:
      // Reports TCP when Main.mode equals Main.modeOnline, HTTP otherwise.
      addTextLines(new StringBuffer("Connection test using ").append(Main.mode == Main.modeOnline ? "TCP" : "HTTP").append(" is successful. Please select:").toString());
      items.addElement(new TextItem2(false, null, 5, "Login"));
      addTextLines("Or");
      items.addElement(new TextItem2(false, null, 5, "Registration"));
      items.addElement(new TextItem2(false, null, 4, null));
      break;
    case 49:
      addTextLines("Starting mig33 for the first time. We are about to perform a few tests to ensure that the phone is configured correctly");
      break;
    }

    /* Initialise visibility indices */
    firstVisible = 0;
    // Lays items out from the top of the free space until one overflows. Example: a 160 px screen
    // with a 12 px font gives topY 14 and 146 px free, and a label, field and separator together
    // cost 15 + 16 + 3 = 34 px.
    int y = 0, index = 0;
    y = (MainCanvas.screenHeight - topY);
    while (index < items.size() && (y = layoutItem(index, y)) >= 0) {
      ++index;
    }
    // If an item overflowed, lastVisible is that partly shown item; if everything fit, the loop
    // ran past the end and lastVisible is the last index.
    lastVisible = ((y < 0) ? index : index - 1);

    /* Select default button */
    int startIndex = 0;
    // Read-only information forms start on the first item. Forms 15 and 40 start on their first
    // button and rely on having one. All other forms start on the first input, number field, image
    // field or button.
    switch (this.type) {
    case 1:
    case 12:
    case 18:
    case 35:
    case 36:
    case 49:
      startIndex = firstVisible;
      break;
    case 15:
    case 40:
      while (getType(startIndex) != 5) {
        ++startIndex;
      }
      break;
    default:
      while (getType(startIndex) != 5 && getType(startIndex) != 0 && getType(startIndex) != 1 && getType(startIndex) != 16 && getType(startIndex) != 3 && startIndex < items.size()) {
        ++startIndex;
      }
      break;
    }
    // selectIndex also slides the window when startIndex lies below lastVisible.
    selectIndex(startIndex);
  }

  /**
   * Replaces every text or security code field whose hint equals hint with a new item holding
   * value, keeping its style. A null hint or value does nothing.
   */
  public final void setValueFor(final String hint, final String value) {
    if (hint == null || value == null) {
      return;
    }
    for (int i = 0; i < getItemCount(); ++i) {
      if ((getType(i) == 0 || getType(i) == 16) && getName(i).equals(hint)) {
        items.setElementAt(new TextItem2(false, value, getType(i), hint), i);
      }
    }
  }

  /**
   * Adds a labelled input as three items: a style 2 label, a style 0 input holding text (which may
   * be null) under the same hint, and a separator.
   */
  private void addField(String hint, String text) {
    items.addElement(new TextItem2(false, null, 2, hint));
    items.addElement(new TextItem2(false, ((text != null) ? text : null), 0, hint));
    items.addElement(new TextItem2(false, null, 4, null));
  }

  /**
   * Moves the window down one item. Whether scrolling is needed is estimated as if every item were
   * a label of headerHeight + 1. With 146 px free and 15 px labels, 9 items leave 11 and nothing
   * happens, while 10 items leave -4 and the window moves.
   */
  public final void scrollDown() {
    synchronized (this) {
      if (lastVisible <= getItemCount() - 1) {
        int remaining = ((MainCanvas.screenHeight - topY) - getItemCount() * (headerHeight + 1));
        if (remaining >= 0) {
          return;
        } else {
          // At the last item the window stays put, but scrollMode still becomes 1, so paint
          // anchors lastVisible at the bottom.
          if (lastVisible != getItemCount() - 1) {
            ++lastVisible;
            ++firstVisible;
          }
          scrollMode = 1;
        }
      } /* else already at bottom */
    }
  }

  /**
   * Moves the selection to the next input, number field, image field, button or enabled checkbox,
   * skipping labels, separators and disabled checkboxes.
   */
  public final void selectNext() {
    synchronized (this) {
      if (getSelectedIndex() < getItemCount() - 1) {
        int i = getSelectedIndex() + 1;
        while (i <= (getItemCount() - 1) && getType(i) != 0 && getType(i) != 1 && getType(i) != 3 && getType(i) != 16 && getType(i) != 5 && (getType(i) != 6 || getType(i) == 6 && !isFocusable(i))) {
          ++i;
        }
        // With no such item ahead, i is clamped to the last index; selectIndex then rejects it if
        // it is a label or separator.
        if (i > getItemCount() - 1) {
          i = getItemCount() - 1;
        }
        if (i > getItemCount() - 1) {
          return;
        }
        // The target is at or past the bottom edge: it becomes lastVisible, and a backward layout
        // finds how far up the screen reaches.
        if (i >= lastVisible) {
          selectIndex(i);
          // Following checkboxes that cannot be focused are pulled into view together with this
          // one.
          if (getType(i) == 6) {
            while (((i + 1) <= (getItemCount() - 1)) && getType(i + 1) == 6 && !isFocusable(i + 1)) {
              ++i;
            }
          }
          lastVisible = i;

          int y = 0;
          y = (MainCanvas.screenHeight - topY);
          int first = lastVisible;
          // Subtracts heights going backwards; first stops at the item that overflowed, or at -1
          // once all earlier items fit.
          while (first >= 0 && (y = layoutItem(first, y)) >= 0) {
            --first;
          }
          // If everything down to item 0 fits, the form is shown from the top. Otherwise the
          // overflowing item becomes firstVisible and paint anchors the list to the bottom, so the
          // selection stays fully visible.
          if (y > 0) {
            firstVisible = first + 1;
            scrollMode = 0;
          } else {
            firstVisible = first;
            scrollMode = 1;
          }
        } else {
          // The target is already above lastVisible, so only the selection moves, subject to
          // selectIndex's window step.
          selectIndex(i);
        }
      }
    }
  }

  /**
   * Moves the window up one item, but only when the whole form is taller than the free space; a
   * form that fits is left unchanged. scrollMode 0 then paints from firstVisible downward.
   */
  public final void scrollUp() {
    synchronized (this) {
      if (firstVisible >= 0) {
        int y = 0, i = 0;
        y = (MainCanvas.screenHeight - topY);
        while (i < getItemCount() && (y = layoutItem(i, y)) >= 0) {
          ++i;
        }
        if (y < 0) {
          if (firstVisible > 0) {
            --lastVisible;
            --firstVisible;
          }
          scrollMode = 0;
        }
      }
    }
  }

  /**
   * Moves the selection to the previous item that is not a label, separator or disabled checkbox.
   * If the search reaches index 0 the selection stays where it is. The forms built in the
   * constructor start with a non-selectable item there.
   */
  public final void selectPrevious() {
    synchronized (this) {
      if (getSelectedIndex() > 0) {
        int i = getSelectedIndex() - 1;
        while (i > 0 && (getType(i) == 4 || getType(i) == 2 || (getType(i) == 6 && !isFocusable(i)))) {
          --i;
        }
        if (i <= 0) {
          return;
        }

        selectIndex(i);

        /* join items for scrolling */
        while ((i - 1) >= 0 && (getType(i - 1) == 4 || getType(i - 1) == 2)) {
          --i;
        }

        // When that group starts at or above the top edge, it becomes firstVisible. The forward
        // layout then sets lastVisible to the first overflowing item, or to the item count when
        // the rest fits.
        if (i <= firstVisible) {
          firstVisible = i;
          int y = 0;
          y = (MainCanvas.screenHeight - topY);
          int first = firstVisible;
          while (first < getItemCount() && (y = layoutItem(first, y)) >= 0) {
            ++first;
          }
          lastVisible = first;
          scrollMode = 0;
        }
      }
    }
  }

  /**
   * Returns y minus the height item index takes, for callers that pass the remaining free space
   * and stop once it goes negative. A style not listed returns 0, whatever y was.
   */
  private int layoutItem(int index, final int y) {
    int newy = y;

    switch (getType(index)) {
    case 0:
    case 1:
    case 3:
      newy -= fieldHeight + 2;
      break;
    case 2:
      newy -= (headerHeight + 1);
      break;
    case 4:
      newy -= separatorHeight;
      break;
    case 5:
      newy -= rowHeight + 2;
      break;
    case 6:
      newy -= lineHeight;
      break;
    case 16:
      // Input box, its 1 px top offset, a 2 px gap and the image below, as paintImageItem draws
      // them.
      newy -= fieldHeight + 1 + 2 + imageHeight;
      break;
    default:
      return 0;
    }
    return newy;
  }

  /**
   * Writes the given values into the Username and Password fields, forcing style 0 and style 1
   * (masked). An empty Username field is remembered, and an empty Password field only if nothing
   * was remembered yet. When a button follows, that field is selected so focus lands where input
   * is still missing.
   */
  public final synchronized void updateCredentials(final String username, final String password) {
    int tryIndex = -1;

    for (int i = 0; i < getItemCount(); ++i) {
      if ((getType(i) == 0 || getType(i) == 1)) {
        if (getName(i).equals("Username")) {
          items.setElementAt(new TextItem2(false, username, 0, "Username"), i);
          if (username == null || username.length() == 0) {
            tryIndex = i;
          }
        } else if (getName(i).equals("Password")) {
          items.setElementAt(new TextItem2(false, password, 1, "Password"), i);
          if ((password == null || password.length() == 0) && tryIndex == -1) {
            tryIndex = i;
          }
        }
      } else if (getType(i) == 5) {
        if (tryIndex != -1) {
          selectIndex(tryIndex);
        }
      }
    }
  }

  public final synchronized int getItemCount() {
    return items.size();
  }

  public final synchronized int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * Style code of the item; an index outside the Vector makes elementAt throw.
   */
  public final synchronized int getType(int index) {
    return ((TextItem2) items.elementAt(index)).style;
  }

  /**
   * The item's enabled flag; for style 6 it decides both whether the checkbox can be selected and
   * whether its box is drawn.
   */
  private synchronized boolean isFocusable(int index) {
    return ((TextItem2) items.elementAt(index)).enabled;
  }

  public final synchronized boolean isChecked(int index) {
    return ((TextItem2) items.elementAt(index)).checked;
  }

  /**
   * Changes the item in place, so the state survives repaints and later reads through isChecked.
   */
  public final synchronized void setChecked(int index, boolean checked) {
    ((TextItem2) items.elementAt(index)).checked = checked;
  }

  /**
   * Changes the text in place by index, unlike setValueFor, which looks fields up by hint and
   * replaces the item.
   */
  public final synchronized void setText(int index, final String text) {
    ((TextItem2) items.elementAt(index)).text = text;
  }

  public final synchronized String getText(int index) {
    return ((TextItem2) items.elementAt(index)).text;
  }

  /**
   * For labels, buttons and checkboxes this hint is the string paint draws; for inputs it is the
   * label they were added under.
   */
  public final synchronized String getName(int index) {
    return ((TextItem2) items.elementAt(index)).hint;
  }

  /**
   * Clears to white and draws the visible items in the direction scrollMode chooses, then the
   * title bar and scroll arrows on top. Each painter returns the height it used, which moves y on.
   */
  public final synchronized void paint(final Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL));
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

    /* Draw connector symbol */
    if (type == 42) {
      // The connection-type form gets a loadEmoticon(42) icon centred below the title bar, drawn
      // before the items so they paint over it.
      g.drawRGB(MainCanvas.loadEmoticon(42), 0, MainCanvas.emoticonWidth, (MainCanvas.screenWidth - 6) / 2 - MainCanvas.emoticonWidth / 2, topY + ((MainCanvas.screenHeight - topY)) / 2 - MainCanvas.emoticonHeight / 2, MainCanvas.emoticonWidth, MainCanvas.emoticonHeight, true);
    }

    if (scrollMode == 0) {
      /* Lay out from the first visible item downwards */
      Graphics gfx = g;
      int y = topY, index = firstVisible;

      // Stops once y passes the bottom edge, so the last item drawn may be cut off.
      for (; y <= MainCanvas.screenHeight && index <= getItemCount() - 1; ++index) {
        gfx.setStrokeStyle(Graphics.SOLID);
        switch (((TextItem2) items.elementAt(index)).style) {
        case 0:
        case 1:
        case 3:
          y += paintField(gfx, ((TextItem2) items.elementAt(index)).style, ((TextItem2) items.elementAt(index)).text, y, (index == getSelectedIndex()));
          break;
        case 2:
          y += paintTextLine(gfx, ((TextItem2) items.elementAt(index)).hint, y);
          break;
        case 4:
          y += separatorHeight;
          break;
        case 5:
          y += paintButton(gfx, ((TextItem2) items.elementAt(index)).hint, (padding + 2), y, (index == getSelectedIndex()));
          break;
        case 6:
          y += paintOption(gfx, ((TextItem2) items.elementAt(index)).hint, (padding + 2), y, (index == getSelectedIndex()), ((TextItem2) items.elementAt(index)).enabled, ((TextItem2) items.elementAt(index)).checked);
          break;
        case 16:
          y += paintImageItem(gfx, ((TextItem2) items.elementAt(index)).text, y, index == getSelectedIndex());
          break;
        }
      }

      UiUtils.drawTitleBar(gfx, title, topY, false);
      // Up arrow when items above the window are hidden; down arrow when drawing ran past the
      // bottom edge.
      if (firstVisible > 0) {
        MainCanvas.drawArrowUp(gfx, MainCanvas.screenWidth - 8, topY + 4);
      }
      if (y > MainCanvas.screenHeight) {
        MainCanvas.drawArrowDown(gfx, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 7);
      }

    } else {
      /* Lay out from the last visible item upwards */
      Graphics gfx = g;
      // Starts one button height plus 4 above the bottom edge with lastVisible, then steps back
      // through earlier items, subtracting each painted height until y falls below 0.
      int y = MainCanvas.screenHeight - rowHeight - 4, index = lastVisible;

      while (y >= 0 && index >= 0) {
        switch (((TextItem2) items.elementAt(index)).style) {
        case 0:
        case 1:
        case 3:
          y -= paintField(gfx, ((TextItem2) items.elementAt(index)).style, ((TextItem2) items.elementAt(index)).text, y, (index == getSelectedIndex()));
          break;
        case 2:
          y -= paintTextLine(gfx, ((TextItem2) items.elementAt(index)).hint, y);
          break;
        case 4:
          y -= separatorHeight;
          break;
        case 5:
          y -= paintButton(gfx, ((TextItem2) items.elementAt(index)).hint, (padding + 2), y, (index == getSelectedIndex()));
          break;
        case 6:
          y -= paintOption(gfx, ((TextItem2) items.elementAt(index)).hint, (padding + 2), y, (index == getSelectedIndex()), ((TextItem2) items.elementAt(index)).enabled, ((TextItem2) items.elementAt(index)).checked);
          break;
        case 16:
          // For the image field, y moves up by imageHeight before drawing and by fieldHeight
          // after, instead of using paintImageItem's return value.
          y -= imageHeight;
          paintImageItem(gfx, ((TextItem2) items.elementAt(index)).text, y, index == getSelectedIndex());
          y -= fieldHeight;
          break;
        }
        --index;
      }

      // Drawn after the items, so anything that ran above topY is covered by the title bar.
      UiUtils.drawTitleBar(gfx, title, topY, false);
      // Arrows appear only when content reached above the top; the down arrow also needs
      // lastVisible to be short of the final item.
      if (y < 0) {
        if (firstVisible >= 0) {
          MainCanvas.drawArrowUp(gfx, MainCanvas.screenWidth - 8, topY + 4);
        }
        if (lastVisible != getItemCount() - 1) {
          MainCanvas.drawArrowDown(gfx, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 7);
        }
      }
    }
  }

  /**
   * Draws a checkbox at x with its text to the right. The icon index is 0 unticked, 1 ticked, 2
   * selected and unticked, 3 selected and ticked. A disabled item gets no box but keeps the 12 px
   * indent. Returns lineHeight + 2.
   */
  private static int paintOption(final Graphics g, final String text, final int x, final int y, boolean selected, boolean enabled, boolean checked) {
    int iy = y;
    int ix = x;

    g.setColor(0, 0, 0);
    if (enabled) {
      if (selected) {
        g.drawRGB(MainCanvas.loadEmoticon(checked ? 3 : 2), 0, 12, ix, iy + 2, 12, 12, true);
      } else {
        g.drawRGB(MainCanvas.loadEmoticon(checked ? 1 : 0), 0, 12, ix, iy + 2, 12, 12, true);
      }
    }
    ix += 12;

    /* Draw text */
    g.drawString(text, ix + padding, iy + (lineHeight / 2 - MainCanvas.fontLineHeight(g) / 2), Graphics.LEFT | Graphics.TOP);

    return lineHeight + 2;
  }

  /**
   * Draws one label at the left margin, vertically centred in headerHeight, and returns
   * headerHeight + 1, the same height layoutItem uses for style 2.
   */
  private static int paintTextLine(final Graphics g, final String text, final int y) {
    int iy = y;
    int ix = padding;

    /* Draw text */
    g.setColor(0, 0, 0);
    g.drawString(text, ix, iy + (headerHeight / 2 - MainCanvas.fontLineHeight(g) / 2), Graphics.LEFT | Graphics.TOP);
    return headerHeight + 1;
  }

  /**
   * Draws an input box contentWidth wide and fieldHeight tall at the left margin. Style 3 gets a
   * dropdown marker, a selected field gets a frame, and the text is truncated to fit. Returns
   * fieldHeight + 2.
   */
  private static int paintField(final Graphics g, final int type, final String t, final int y, boolean selected) {
    String text = t;
    int iy = y;
    int ix = padding;

    /* Draw box */
    UiUtils.drawInsetPanel(g, ix, ix + contentWidth, iy, (iy + fieldHeight));
    if (type == 3) {
      /* Draw dropdown */
      UiUtils.drawGradientPanel(g, ix + contentWidth - fieldHeight + 3, ix + contentWidth - 3, iy + 3, iy + (fieldHeight - 3), 0xff, 0xff, 0xff, 0xbc, 0xd4, 0xf6);
      g.setColor(0, 0, 0);
      g.fillTriangle(ix + contentWidth - (fieldHeight - 6) / 2, iy + fieldHeight / 2, ix + contentWidth - (fieldHeight - 6) / 2 - 5, iy + fieldHeight / 2 - 3,
                     ix + contentWidth - (fieldHeight - 6) / 2 - 5, iy + fieldHeight / 2 + 3);
    }

    if (selected) {
      UiUtils.drawButtonFrame(g, ix, ix + contentWidth, iy, iy + fieldHeight);
    }

    /* Draw text */
    if (text != null && text.length() > 0) {
      // Password fields show one asterisk per character; the stored text is left unchanged.
      if (type == 1) {
        StringBuffer pwd = new StringBuffer();
        for (int index = 0; index < text.length(); ++index) {
          pwd.append('*');
        }
        text = pwd.toString();
      }
      g.setColor(0, 0, 0);
      // Dropdown fields leave room for the marker: with contentWidth 150 and fieldHeight 14, text
      // may use 132 px, against 144 px for other fields.
      if (type == 3) {
        g.drawString(MainCanvas.truncateText(text, contentWidth - fieldHeight - 4, g), ix + 4, iy + (fieldHeight / 2 - MainCanvas.fontLineHeight(g) / 2), Graphics.LEFT | Graphics.TOP);
      } else {
        g.drawString(MainCanvas.truncateText(text, contentWidth - 6, g), ix + 4, iy + (fieldHeight / 2 - MainCanvas.fontLineHeight(g) / 2), Graphics.LEFT | Graphics.TOP);
      }
    }
    return fieldHeight + 2;
  }

  /**
   * Draws the security code input across the left part of the content area with the code image
   * underneath. With padding 4 and contentWidth 150 the box's right edge is at 77. The image is
   * decoded from resources on every call, which also refreshes imageHeight for layoutItem. Returns
   * fieldHeight + 3 + imageHeight.
   */
  private static int paintImageItem(final Graphics g, final String text, final int y, boolean selected) {
    int iy = y;
    int ix = padding;
    Image image = Image.createImage(resources.getBytesValue((short) 3), 0, resources.getBytesValue((short) 3).length);
    imageHeight = image.getHeight();

    /* Draw box */
    UiUtils.drawInsetPanel(g, ix, (ix + contentWidth) / 2, iy + 1, (iy + 1 + fieldHeight));
    if (selected) {
      UiUtils.drawButtonFrame(g, ix, (ix + contentWidth) / 2, iy + 1, iy + fieldHeight + 1);
    }

    /* Draw text */
    if (text != null && text.length() > 0) {
      g.setColor(0, 0, 0);
      g.drawString(MainCanvas.truncateText(text, contentWidth - 4, g), ix + 3, iy + 2, Graphics.LEFT | Graphics.TOP);
    }

    // The image starts 2 px below the box's bottom edge.
    g.drawImage(image, ix, iy + fieldHeight + 2 + 1, Graphics.LEFT | Graphics.TOP);

    return fieldHeight + 3 + imageHeight;
  }

  /**
   * Draws a button sized to its text: text width plus 10 px wide and rowHeight tall, with the same
   * gradient as the dropdown marker and a frame when selected. The text sits 6 px in and is
   * vertically centred. Returns rowHeight + 2.
   */
  private static int paintButton(Graphics g, final String text, final int x, final int y, boolean selected) {
    int ix = x;
    int iy = y;
    int ox = ix + g.getFont().stringWidth(text) + 10;
    int oy = y + rowHeight;

    /* Draw box */
    UiUtils.drawInsetPanel(g, ix, ox, iy, oy);
    UiUtils.drawGradientPanel(g, ix, ox, iy, oy, 0xff, 0xff, 0xff, 0xbc, 0xd4, 0xf6);
    if (selected) {
      UiUtils.drawButtonFrame(g, ix, ox, iy, oy);
    }

    /* Draw text */
    g.setColor(0, 0, 0);
    ix += 6;
    iy += (oy - iy - MainCanvas.fontLineHeight(g)) / 2;
    g.drawString(text, ix, iy, Graphics.LEFT | Graphics.TOP);

    return rowHeight + 2;
  }

  /**
   * Slides the window one step toward index. Past the bottom, firstVisible moves down one and
   * lastVisible jumps to index. Above the top, firstVisible jumps to index and lastVisible moves
   * up one. selectNext and selectPrevious then recompute the window themselves where needed.
   */
  public final synchronized void selectIndex(int index) {
    if (index > lastVisible) {
      ++firstVisible;
      lastVisible = index;
    } else if (index < firstVisible) {
      firstVisible = index;
      --lastVisible;
    }

    // A label or separator is never selected when it is the last item; any other index becomes the
    // selection, whatever its style.
    if (!((getType(index) == 2 || (getType(index) == 4)) && index == getItemCount() - 1)) {
      selectedIndex = index;
    }
  }

  /**
   * Greedily word-wraps addItem into style 2 labels no wider than wrapWidth, splitting on single
   * spaces. A word wider than wrapWidth gets a line of its own, unbroken. An empty string adds
   * nothing.
   */
  private synchronized void addTextLines(final String addItem) {

    int index = 0, pre = 0;
    int cntwrd = 0;
    String singleline = "";

    // Counts words as spaces plus one: each pass finds the next space, and the loop ends when
    // indexOf returns -1 so that ++index becomes 0. "Connect to:" gives 2; two spaces in a row
    // give an empty word.
    if (addItem.length() > 0) {
      do {
        ++cntwrd;
        index = addItem.indexOf(" ", index);
      } while (++index > 0);
    }
    String nextword = "";
    pre = 0;
    // Every word but the last ends at the next space; the last runs to the end of the string.
    for (int ridx = 0; ridx < cntwrd; ++ridx) {
      if (ridx < cntwrd - 1) {
        nextword = addItem.substring(pre, addItem.indexOf(" ", pre));
        pre = addItem.indexOf(" ", pre) + 1;
      } else {
        nextword = addItem.substring(pre, addItem.length());
      }

      // Appends the word while the joined line still fits; otherwise the current line is flushed
      // and a new one starts with the word.
      if (singleline.length() > 0 && MainCanvas.measureGraphics.getFont().stringWidth(new StringBuffer(singleline).append(" ").append(nextword).toString()) <= wrapWidth) {
        singleline = singleline.concat(new StringBuffer(" ").append(nextword).toString());
      } else if (singleline.length() == 0 && MainCanvas.measureGraphics.getFont().stringWidth(nextword) <= wrapWidth) {
        singleline = singleline.concat(nextword);
      } else {
        if (singleline != null && singleline.length() > 0)
          items.addElement(new TextItem2(false, null, 2, singleline));
        singleline = nextword;
      }
      // After the last word the pending line is flushed.
      if (ridx + 1 == cntwrd)
        items.addElement(new TextItem2(false, null, 2, singleline));
    }
  }

  /**
   * Adds an enabled style 6 checkbox holding as many leading words as fit in wrapWidth - 19 -
   * padding beside the box. From the first word that does not fit, everything goes into one style
   * 2 label below, not wrapped further. If only "Share my mobile number" fits of "Share my mobile
   * number with Bob", the label holds " with Bob", leading space included.
   */
  private synchronized void addWrappedOption(final String addItem, boolean checked, final String hint) {
    int index = 0, pre = 0;
    int cntwrd = 0;
    String singleline = "";

    if (addItem.length() > 0) {
      do {
        ++cntwrd;
        index = addItem.indexOf(" ", index);
      } while (++index > 0);
    }
    String nextword = "";
    pre = 0;
    for (int ridx = 0; ridx < cntwrd; ++ridx) {
      if (ridx < cntwrd - 1) {
        nextword = addItem.substring(pre, addItem.indexOf(" ", pre));
        pre = addItem.indexOf(" ", pre) + 1;
      } else {
        nextword = addItem.substring(pre, addItem.length());
      }
      if (singleline.length() > 0 && MainCanvas.measureGraphics.getFont().stringWidth(new StringBuffer(singleline).append(" ").append(nextword).toString()) <= wrapWidth - 19 - padding) {
        singleline = singleline.concat(new StringBuffer(" ").append(nextword).toString());
      } else if (singleline.length() == 0 && MainCanvas.measureGraphics.getFont().stringWidth(nextword) <= wrapWidth - 19 - padding) {
        singleline = singleline.concat(nextword);
      } else {
        items.addElement(new TextItem2(true, checked, hint, 6, singleline));
        // Cutting by the fitted line's length works because that line keeps the original single
        // spaces. If the first word already fails to fit, the checkbox text is empty and the label
        // holds the whole string.
        if (!singleline.trim().equals(addItem.trim())) {
          items.addElement(new TextItem2(false, null, 2, addItem.substring(singleline.length())));
        }
        return;
      }
      // All words fit: the checkbox gets the whole text, and since the trimmed texts match, no
      // label follows.
      if (ridx + 1 == cntwrd) {
        items.addElement(new TextItem2(true, checked, hint, 6, singleline));
        if (!singleline.trim().equals(addItem.trim())) {
          items.addElement(new TextItem2(false, null, 2, addItem.substring(singleline.length())));
        }
        return;
      }
    }
  }
}

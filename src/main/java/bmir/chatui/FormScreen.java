/*
 * Builds and draws a scrollable form of mixed items for a small-screen chat client: caption lines,
 * plain and masked fields, an arrow-box field, buttons, check items, gaps and an image field. The
 * constructor fills an item Vector according to the form type, then measures items top-down to set
 * the visible window and choose the first focus. Navigation methods move the focus and shift the
 * firstVisible/lastVisible window, switching between top and bottom anchoring, and paint draws
 * from whichever end the anchor names. Row heights are static and shared by all instances, reset
 * by each constructor from the canvas font, and measureItem must agree with the height each paint
 * helper returns.
 */
package bmir.chatui;

import bmir.chatui.com.projectgoth.Roshan.Main;
import bmir.chatui.com.projectgoth.Roshan.MainCanvas;
import bmir.chatui.com.projectgoth.Roshan.ProtocolThread;
import bmir.chatui.com.projectgoth.Roshan.ServerSettings;
import bmir.chatui.com.projectgoth.Roshan.UiUtil;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item kinds as this code treats them: 0 plain field, 1 field drawn as asterisks, 2 one line of
 * caption text, 3 field with an arrow box, 4 fixed gap, 5 button, 6 check item, 16 field with an
 * image below it; forward and backward navigation stop on 0, 1, 3, 5, 16 and on kind 6 items whose
 * enabled flag is set.
 */
public final class FormScreen {

   /**
    * Y where content starts below the title; it is set to one row height, and every layout pass
    * subtracts it from the screen height.
    */
   private static int topY;
   private static int fieldHeight;
   /**
    * Kind 4 items take exactly this many pixels, both in measureItem and in paint.
    */
   private static int gapHeight = 3;
   private static int lineHeight;
   private static int itemHeight;
   private static int textHeight;
   private Vector items;
   public String title;
   public int type;
   private int focusIndex;
   private int firstVisible;
   private int lastVisible;
   // 0: items are laid out downward from firstVisible, 1: upward from lastVisible
   private int anchorMode;
   private static int padding = 4;
   /**
    * Computed once when the class loads, so MainCanvas.screenWidth must already be set; for
    * example a width of 176 gives 170 here and 150 for fieldWidth.
    */
   private static int contentWidth = MainCanvas.screenWidth - 6;
   private static int fieldWidth = contentWidth - 20;
   /**
    * Set when the security image is decoded in the constructor and again on every image paint;
    * measureItem reads it to size kind 16 items.
    */
   private static int imageHeight;
   /**
    * Must be assigned before building a type 30 form or painting an image item, because both read
    * from it directly.
    */
   public static Packet assets = null;


   public FormScreen(String title, int type, String text) {
      this.items = new Vector();
      this.focusIndex = 0;
      this.firstVisible = 0;
      this.lastVisible = 0;
      this.anchorMode = 0;
      this.title = title;
      this.type = type;
      // One font height plus 2 pixels; for a 14 pixel font, caption, field and title rows are 16
      // pixels and buttons (fieldHeight) are 18.
      int rowHeight = MainCanvas.textCanvas.getFont().getHeight() + 2;
      textHeight = rowHeight;
      itemHeight = rowHeight;
      lineHeight = rowHeight;
      topY = rowHeight;
      fieldHeight = MainCanvas.textCanvas.getFont().getHeight() + 4;
      switch(this.type) {
      case 1:
         this.addWrappedText(new StringBuffer("Ver: ").append(Main.version).toString());
         this.addWrappedText("Web: www.chatservice.example");
         this.addWrappedText("Wap: wap.chatservice.example");
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.addWrappedText("Copyright 2006 Sample Apps Ltd.");
         break;
      case 3:
         this.addWrappedText("Type of Contact:");
         this.items.addElement(new MenuItem(false, (String)null, 5, "mig33"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Mobile Number"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "MSN"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Yahoo!"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Google Talk"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "AIM"));
         break;
      case 4:
         this.addTextField("mig33 Username", text);
         this.addWrappedItem("Share my mobile number", false, "Share Mobile");
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Continue"));
         break;
      case 8:
         this.addWrappedText(new StringBuffer(String.valueOf(text)).append(" has added you to his/her contact list.").toString());
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Allow"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Reject"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, text, 5, "View User"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Skip"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Skip All"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.addWrappedItem(new StringBuffer("Add ").append(text).append(" to my contact list").toString(), true, "Add to Contact List");
         this.addWrappedItem(new StringBuffer("Share my mobile number with ").append(text).toString(), false, "Share Mobile");
         break;
      case 9:
         this.addTextField("Display Name", (String)null);
         this.addTextField("mig33 Username", (String)null);
         this.addTextField("Mobile Number", (String)null);
         this.addTextField("MSN Username", (String)null);
         this.addTextField("Yahoo! ID", (String)null);
         this.addTextField("Gtalk Username", (String)null);
         this.addTextField("AIM Username", (String)null);
         this.items.addElement(new MenuItem(false, (String)null, 5, "Update"));
         break;
      case 11:
         this.addTextField("New room name", (String)null);
         this.items.addElement(new MenuItem(false, (String)null, 5, "Create"));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Help?"));
         break;
      case 12:
      case 18:
      case 35:
      case 36:
         // Splits the text at each newline: a non-empty line is word-wrapped into captions and an
         // empty line becomes a gap, so "a\n\nb" gives caption a, a gap, then caption b.
         int start = 0;

         while(true) {
            if(start >= text.length()) {
               break;
            }

            int lineEnd;
            if((lineEnd = text.indexOf("\n", start)) == -1) {
               this.addWrappedText(text.substring(start, text.length()));
               break;
            }

            if(text.substring(start, lineEnd) != null && text.substring(start, lineEnd).length() != 0) {
               this.addWrappedText(text.substring(start, lineEnd));
            } else {
               this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
            }

            start = lineEnd + 1;
         }
         break;
      case 13:
         this.addTextField("Server", ServerSettings.host);
         this.addTextField("Port", ServerSettings.port);
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Connect"));
         break;
      case 14:
         this.addWrappedText("Your username and password will be sent by SMS to your mobile phone.");
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.addTextField("Mobile Number", MainCanvas.mobileNumber);
         this.items.addElement(new MenuItem(false, (String)null, 5, "Continue"));
         break;
      case 15:
         this.addTextField("Username", (String)null);
         this.items.addElement(new MenuItem(false, (String)null, 2, "Password"));
         this.items.addElement(new MenuItem(false, (String)null, 1, "Password"));
         this.addWrappedItem("Save Password", MainCanvas.getSetting(1) == 1, "Save Password");
         this.addWrappedItem("Sign in as Invisible", MainCanvas.getSetting(13) == 1, "Sign in as Invisible");
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Login"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Register"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Forgot Details"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Connection Type"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.addWrappedText("Connect to:");
         this.addWrappedItem("MSN", MainCanvas.getSetting(4) == 1, "MSN");
         this.addWrappedItem("Yahoo!", MainCanvas.getSetting(5) == 1, "Yahoo!");
         this.addWrappedItem("Google Talk", MainCanvas.getSetting(3) == 1, "Google Talk");
         this.addWrappedItem("AIM", MainCanvas.getSetting(7) == 1, "AIM");
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.addWrappedItem("Show offline contacts", MainCanvas.getSetting(6) == 1, "Show offline contacts");
         break;
      case 17:
         this.items.addElement(new MenuItem(false, (String)null, 2, "Destination Number"));
         this.items.addElement(new MenuItem(false, (String)null, 3, "Destination Number"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 2, "Origin Number"));
         this.items.addElement(new MenuItem(false, (String)null, 3, "Origin Number"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         if(MainCanvas.callServicesEnabled) {
            this.addWrappedItem("Call-through", MainCanvas.getSetting(15) == 2, "Call-through");
            this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         }

         this.items.addElement(new MenuItem(false, (String)null, 5, "Call now"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         if(MainCanvas.callServicesEnabled) {
            this.items.addElement(new MenuItem(false, (String)null, 5, "Compare Rates"));
            this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         }

         this.items.addElement(new MenuItem(false, (String)null, 5, "Help?"));
         break;
      case 22:
         this.items.addElement(new MenuItem(false, (String)null, 2, "Username"));
         if(text.equals("MSN")) {
            this.addWrappedText("(e.g. user@mail.com)");
         }

         this.items.addElement(new MenuItem(false, (String)null, 0, "Username"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 2, "Password"));
         this.items.addElement(new MenuItem(false, (String)null, 1, "Password"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Save"));
         break;
      case 23:
         this.addWrappedText("Invite your friends to join mig33. Get bonus credit when they activate their account.");
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.addTextField("Mobile Number", (String)null);
         this.addTextField("Your name", ProtocolThread.credentials[0]);
         this.items.addElement(new MenuItem(false, (String)null, 5, "Invite Friend"));
         break;
      case 30:
         this.addTextField("Username", (String)null);
         this.addTextField("Password", (String)null);
         this.items.addElement(new MenuItem(false, (String)null, 2, "Mobile Number"));
         this.items.addElement(new MenuItem(false, (String)null, 2, "(Inc. Country Code)"));
         // The mobile number field is pre-filled from a string in assets.
         this.items.addElement(new MenuItem(false, assets.getString((short)1), 0, "Mobile Number"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 2, "Enter Security Code"));
         this.items.addElement(new MenuItem(false, (String)null, 16, "Enter Security Code"));
         // Decoded here so imageHeight is known before the layout pass below measures the kind 16
         // item.
         Image securityImage = Image.createImage(assets.getBytes((short)3), 0, assets.getBytes((short)3).length);
         imageHeight = securityImage.getHeight();
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.addWrappedItem("I agree to the terms and conditions (see www.chatservice.example)", true, "TC");
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Submit"));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Help?"));
         break;
      case 34:
         this.addTextField("Room Name", text);
         this.items.addElement(new MenuItem(false, (String)null, 5, "Search"));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Help?"));
         break;
      case 40:
         this.addWrappedText("This is your mobile number. Please change it if it is incorrect.");
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.addTextField("Mobile Number", MainCanvas.mobileNumber);
         this.items.addElement(new MenuItem(false, (String)null, 5, "Continue"));
         break;
      case 41:
         this.addWrappedText("Enter your authentication code to make calls, send SMS and receive your free credit!");
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Enter Code"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Resend Code"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Remind me later"));
         break;
      case 42:
         this.addWrappedText("Please select your connection type below. If you are unsure, try TCP first.");
         this.items.addElement(new MenuItem(false, (String)null, 5, "TCP"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "HTTP"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         this.items.addElement(new MenuItem(false, (String)null, 5, "Manual"));
         break;
      case 43:
         this.addWrappedText(new StringBuffer("Connection test using ").append(Main.connectionType == Main.tcpType?"TCP":"HTTP").append(" is successful. Please select:").toString());
         this.items.addElement(new MenuItem(false, (String)null, 5, "Login"));
         this.addWrappedText("Or");
         this.items.addElement(new MenuItem(false, (String)null, 5, "Registration"));
         this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
         break;
      case 49:
         this.addWrappedText("Starting mig33 for the first time. We are about to perform a few tests to ensure that the phone is configured correctly");
      }

      // Measures items from the top until the space below the title runs out, to find the last
      // item that is at least partly visible.
      this.firstVisible = 0;
      int remaining = MainCanvas.screenHeight - topY;

      int index;
      for(index = 0; index < this.items.size() && (remaining = this.measureItem(index, remaining)) >= 0; ++index) {
         ;
      }

      // If item k overflows, the loop stops with index k and lastVisible is k, the partly shown
      // item; if all items fit, index equals the count and lastVisible is the last item.
      this.lastVisible = remaining < 0?index:index - 1;
      index = 0;
      // Picks the first focus: text-only forms focus the top item, and types 15 and 40 skip
      // straight to the first button.
      switch(this.type) {
      case 1:
      case 12:
      case 18:
      case 35:
      case 36:
      case 49:
         index = this.firstVisible;
         break;
      case 15:
      case 40:
         // On the login form this passes over the Username field and lands on the Login button.
         while(this.getItemType(index) != 5) {
            ++index;
         }
         break;
      default:
         // Other forms advance to the first item that can hold focus: a field, image field or
         // button.
         while(this.getItemType(index) != 5 && this.getItemType(index) != 0 && this.getItemType(index) != 1 && this.getItemType(index) != 16 && this.getItemType(index) != 3 && index < this.items.size()) {
            ++index;
         }
      }

      this.setSelection(index);
   }

   /**
    * Replaces every plain field or image field whose name (getItemLabel) matches with a new item
    * holding the value; a null name or value leaves the form unchanged.
    */
   public final void setFieldValue(String name, String value) {
      if(name != null && value != null) {
         for(int i = 0; i < this.getItemCount(); ++i) {
            if(this.getItemType(i) == 0 || this.getItemType(i) == 16) {
               if(this.getItemLabel(i).equals(name)) {
                  this.items.setElementAt(new MenuItem(false, value, this.getItemType(i), name), i);
               }
            }
         }

      }
   }

   /**
    * Adds a caption, the field and a gap; caption and field carry the same name, which
    * setFieldValue and updateCredentials match on.
    */
   private void addTextField(String label, String value) {
      this.items.addElement(new MenuItem(false, (String)null, 2, label));
      this.items.addElement(new MenuItem(false, value == null?null:value, 0, label));
      this.items.addElement(new MenuItem(false, (String)null, 4, (String)null));
   }

   /**
    * Moves the window down one item and switches to bottom anchoring, but only if the form is
    * estimated to be taller than the screen.
    */
   public final void scrollDown() {
      synchronized(this) {
         if(this.lastVisible > this.getItemCount() - 1) {
            return;
         }

         // Estimates content height as if every item were one caption row; for a 208 pixel screen
         // with 16 pixel rows, 192 pixels remain and 12 items need 204, so the form counts as
         // overflowing.
         int overflow = MainCanvas.screenHeight - topY - this.getItemCount() * (lineHeight + 1);
         if(overflow < 0) {
            if(this.lastVisible != this.getItemCount() - 1) {
               ++this.lastVisible;
               ++this.firstVisible;
            }

            this.anchorMode = 1;
            return;
         }
      }

   }

   /**
    * Moves focus to the next focusable item and, when it reaches the bottom of the window,
    * recomputes the window so the new item is the last one drawn.
    */
   public final void selectNext() {
      synchronized(this) {
         if(this.getFocusIndex() >= this.getItemCount() - 1) {
            return;
         }

         int next;
         // Captions and gaps are skipped; a kind 6 item stops the walk only when it is enabled, so
         // disabled check items are stepped over like captions.
         for(next = this.getFocusIndex() + 1; next <= this.getItemCount() - 1 && this.getItemType(next) != 0 && this.getItemType(next) != 1 && this.getItemType(next) != 3 && this.getItemType(next) != 16 && this.getItemType(next) != 5; ++next) {
            if(this.getItemType(next) == 6) {
               if(this.getItemType(next) == 6 && !this.isItemHighlighted(next)) {
                  continue;
               }
               break;
            }
         }

         // If the walk runs past the end, focus goes to the last item whatever its kind.
         if(next > this.getItemCount() - 1) {
            next = this.getItemCount() - 1;
         }

         if(next > this.getItemCount() - 1) {
            return;
         }

         // At or past the bottom of the window, the window is rebuilt upward from the new item,
         // which keeps it at the bottom edge.
         if(next >= this.lastVisible) {
            this.setSelection(next);
            if(this.getItemType(next) == 6) {
               // Any disabled check items right after the focused one are included so they scroll
               // into view with it.
               while(next + 1 <= this.getItemCount() - 1 && this.getItemType(next + 1) == 6 && !this.isItemHighlighted(next + 1)) {
                  ++next;
               }
            }

            this.lastVisible = next;
            int remaining = MainCanvas.screenHeight - topY;

            int index;
            // Measures backward from the new last item to find how far up the screen can reach.
            for(index = this.lastVisible; index >= 0 && (remaining = this.measureItem(index, remaining)) >= 0; --index) {
               ;
            }

            // Space left over means every item from the top fits, so the loop ended below index 0
            // and the window starts at item 0 drawn from the top; otherwise the first item that
            // overflowed is drawn partly and the form is painted from the bottom.
            if(remaining > 0) {
               this.firstVisible = index + 1;
               this.anchorMode = 0;
               return;
            }

            this.firstVisible = index;
            this.anchorMode = 1;
            return;
         }

         // Within the window only the focus changes and nothing scrolls.
         this.setSelection(next);
      }

   }

   /**
    * Moves the window up one item and switches to top anchoring, but only if the whole list,
    * measured from item 0, is taller than the screen.
    */
   public final void scrollUp() {
      synchronized(this) {
         if(this.firstVisible < 0) {
            return;
         }

         int remaining = MainCanvas.screenHeight - topY;

         int index;
         for(index = 0; index < this.getItemCount() && (remaining = this.measureItem(index, remaining)) >= 0; ++index) {
            ;
         }

         if(remaining < 0) {
            if(this.firstVisible > 0) {
               --this.lastVisible;
               --this.firstVisible;
            }

            this.anchorMode = 0;
            return;
         }
      }

   }

   /**
    * Moves focus to the previous focusable item and scrolls so its captions above it come into
    * view.
    */
   public final void selectPrevious() {
      synchronized(this) {
         if(this.getFocusIndex() <= 0) {
            return;
         }

         int previous;
         // Gaps, captions and disabled check items are skipped; the walk stops at index 0 without
         // testing it.
         for(previous = this.getFocusIndex() - 1; previous > 0 && (this.getItemType(previous) == 4 || this.getItemType(previous) == 2 || this.getItemType(previous) == 6 && !this.isItemHighlighted(previous)); --previous) {
            ;
         }

         // Reaching index 0 leaves focus unchanged, so this method never moves focus onto the
         // first item.
         if(previous <= 0) {
            return;
         }

         this.setSelection(previous);
         // Extends back over captions and gaps just above the focused item, so a field's caption
         // scrolls in together with it.
         while(previous - 1 >= 0 && (this.getItemType(previous - 1) == 4 || this.getItemType(previous - 1) == 2)) {
            --previous;
         }

         // If that caption block already starts inside the window, no scrolling is needed.
         if(previous > this.firstVisible) {
            return;
         }

         this.firstVisible = previous;
         int remaining = MainCanvas.screenHeight - topY;

         int index;
         // Rebuilds the window downward from the new top item until the space runs out.
         for(index = this.firstVisible; index < this.getItemCount() && (remaining = this.measureItem(index, remaining)) >= 0; ++index) {
            ;
         }

         // lastVisible becomes the first item that did not fully fit, or the item count if
         // everything fit.
         this.lastVisible = index;
         this.anchorMode = 0;
         return;
      }

   }

   // Returns the space left after placing the item at the given index
   private int measureItem(int index, int remaining) {
      // Each height here must equal what the matching paint helper returns, or scrolling will
      // disagree with what is drawn; for example a field takes itemHeight plus 2.
      switch(this.getItemType(index)) {
      case 0:
      case 1:
      case 3:
         return remaining - (itemHeight + 2);
      case 2:
         return remaining - (lineHeight + 1);
      case 4:
         return remaining - gapHeight;
      case 5:
         return remaining - (fieldHeight + 2);
      case 6:
         return remaining - (textHeight + 2);
      case 16:
         return remaining - (itemHeight + 3 + imageHeight);
      // Unknown kinds return 0 regardless of the space passed in.
      default:
         return 0;
      }
   }

   /**
    * Writes new values into the fields named Username and Password, rebuilding them as a plain and
    * a masked field, and moves focus to the first one left empty.
    */
   public final synchronized void updateCredentials(String username, String password) {
      int emptyIndex = -1;

      for(int i = 0; i < this.getItemCount(); ++i) {
         if(this.getItemType(i) != 0 && this.getItemType(i) != 1) {
            // Focus moves only once a button is reached after the fields, so an empty field found
            // later than a button is not focused by that button.
            if(this.getItemType(i) == 5 && emptyIndex != -1) {
               this.setSelection(emptyIndex);
            }
         } else if(this.getItemLabel(i).equals("Username")) {
            this.items.setElementAt(new MenuItem(false, username, 0, "Username"), i);
            // An empty username always records its index, replacing any earlier one.
            if(username == null || username.length() == 0) {
               emptyIndex = i;
            }
         } else if(this.getItemLabel(i).equals("Password")) {
            this.items.setElementAt(new MenuItem(false, password, 1, "Password"), i);
            // An empty password is recorded only if no empty field was found first; on the login
            // form, username bob with no password focuses the password field.
            if((password == null || password.length() == 0) && emptyIndex == -1) {
               emptyIndex = i;
            }
         }
      }

   }

   public final synchronized int getItemCount() {
      return this.items.size();
   }

   public final synchronized int getFocusIndex() {
      return this.focusIndex;
   }

   /**
    * Returns the kind code listed for the class; an index outside the Vector throws.
    */
   public final synchronized int getItemType(int index) {
      return ((MenuItem)this.items.elementAt(index)).kind;
   }

   /**
    * Reads the item's enabled flag, which decides whether a check item shows its box and can take
    * focus.
    */
   private synchronized boolean isItemHighlighted(int index) {
      return ((MenuItem)this.items.elementAt(index)).enabled;
   }

   public final synchronized boolean isItemChecked(int index) {
      return ((MenuItem)this.items.elementAt(index)).checked;
   }

   public final synchronized void setItemChecked(int index, boolean checked) {
      MenuItem item = (MenuItem)this.items.elementAt(index);
      item.checked = checked;
   }

   public final synchronized void setItemText(int index, String text) {
      MenuItem item = (MenuItem)this.items.elementAt(index);
      item.label = text;
   }

   /**
    * Returns the label field, which paint draws as the contents of fields and image fields.
    */
   public final synchronized String getItemText(int index) {
      MenuItem item = (MenuItem)this.items.elementAt(index);
      return item.label;
   }

   /**
    * Returns the value field, which is the name fields are matched by and the text paint draws for
    * captions, buttons and check items.
    */
   public final synchronized String getItemLabel(int index) {
      MenuItem item = (MenuItem)this.items.elementAt(index);
      return item.value;
   }

   /**
    * Clears the screen, draws the items from the anchored end, then the title and any scroll
    * arrows over them.
    */
   public final synchronized void paint(Graphics graphics) {
      graphics.setFont(Font.getFont(64, 0, 8));
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      // The connection type form also draws an icon centered in the area below the title.
      if(this.type == 42) {
         graphics.drawRGB(MainCanvas.getIconPixels(42), 0, MainCanvas.iconWidth, (MainCanvas.screenWidth - 6) / 2 - MainCanvas.iconWidth / 2, topY + (MainCanvas.screenHeight - topY) / 2 - MainCanvas.iconHeight / 2, MainCanvas.iconWidth, MainCanvas.iconHeight, true);
      }

      int y;
      FormScreen form;
      // Top anchoring: items are stacked down from topY starting at firstVisible, each helper
      // returning the height it used.
      if(this.anchorMode == 0) {
         y = topY;
         form = this;

         // Stops once y passes the bottom of the screen, so the last item drawn may be cut off.
         for(int index = form.firstVisible; y <= MainCanvas.screenHeight && index <= form.getItemCount() - 1; ++index) {
            graphics.setStrokeStyle(0);
            switch(((MenuItem)form.items.elementAt(index)).kind) {
            case 0:
            case 1:
            case 3:
               y += paintFieldItem(graphics, ((MenuItem)form.items.elementAt(index)).kind, ((MenuItem)form.items.elementAt(index)).label, y, index == form.getFocusIndex());
               break;
            case 2:
               y += paintLabel(graphics, ((MenuItem)form.items.elementAt(index)).value, y);
               break;
            case 4:
               y += gapHeight;
               break;
            case 5:
               y += paintButton(graphics, ((MenuItem)form.items.elementAt(index)).value, padding + 2, y, index == form.getFocusIndex());
               break;
            case 6:
               y += paintCheckItem(graphics, ((MenuItem)form.items.elementAt(index)).value, padding + 2, y, index == form.getFocusIndex(), ((MenuItem)form.items.elementAt(index)).enabled, ((MenuItem)form.items.elementAt(index)).checked);
               break;
            case 16:
               y += paintImageItem(graphics, ((MenuItem)form.items.elementAt(index)).label, y, index == form.getFocusIndex());
            }
         }

         // The title is drawn after the items so it covers anything drawn at the top.
         UiUtil.drawTitle(graphics, form.title, topY, false);
         if(form.firstVisible > 0) {
            MainCanvas.drawScrollUpIcon(graphics, MainCanvas.screenWidth - 8, topY + 4);
         }

         // Drawing past the bottom means more items lie below, so the down arrow is shown.
         if(y > MainCanvas.screenHeight) {
            MainCanvas.drawScrollDownIcon(graphics, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 7);
            return;
         }
      } else {
         // Bottom anchoring starts one button height plus 4 pixels above the bottom and works up
         // from lastVisible, subtracting each item's height.
         y = MainCanvas.screenHeight - fieldHeight - 4;
         form = this;

         for(int index = form.lastVisible; y >= 0 && index >= 0; --index) {
            switch(((MenuItem)form.items.elementAt(index)).kind) {
            case 0:
            case 1:
            case 3:
               y -= paintFieldItem(graphics, ((MenuItem)form.items.elementAt(index)).kind, ((MenuItem)form.items.elementAt(index)).label, y, index == form.getFocusIndex());
               break;
            case 2:
               y -= paintLabel(graphics, ((MenuItem)form.items.elementAt(index)).value, y);
               break;
            case 4:
               y -= gapHeight;
               break;
            case 5:
               y -= paintButton(graphics, ((MenuItem)form.items.elementAt(index)).value, padding + 2, y, index == form.getFocusIndex());
               break;
            case 6:
               y -= paintCheckItem(graphics, ((MenuItem)form.items.elementAt(index)).value, padding + 2, y, index == form.getFocusIndex(), ((MenuItem)form.items.elementAt(index)).enabled, ((MenuItem)form.items.elementAt(index)).checked);
               break;
            case 16:
               // The image is placed above the current y and the text box above that, mirroring
               // the top-down layout of paintImageItem.
               int imageY = y - imageHeight;
               paintImageItem(graphics, ((MenuItem)form.items.elementAt(index)).label, imageY, index == form.getFocusIndex());
               y = imageY - itemHeight;
            }
         }

         // Drawn after the items so items scrolled under the title are hidden.
         UiUtil.drawTitle(graphics, form.title, topY, false);
         // Arrows appear only when drawing went above the top; the down arrow also needs items
         // after lastVisible.
         if(y < 0) {
            if(form.firstVisible >= 0) {
               MainCanvas.drawScrollUpIcon(graphics, MainCanvas.screenWidth - 8, topY + 4);
            }

            if(form.lastVisible != form.getItemCount() - 1) {
               MainCanvas.drawScrollDownIcon(graphics, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 7);
               return;
            }
         }
      }

   }

   /**
    * Draws a check item: a 12 pixel box icon when hasBox is set, then the text to its right,
    * centered in a textHeight row.
    */
   private static int paintCheckItem(Graphics graphics, String text, int x, int y, boolean focused, boolean hasBox, boolean checked) {
      graphics.setColor(0, 0, 0);
      // Icon indices 0 and 1 are unfocused unchecked and checked, 2 and 3 the focused versions.
      if(hasBox) {
         if(focused) {
            graphics.drawRGB(MainCanvas.getIconPixels(checked?3:2), 0, 12, x, y + 2, 12, 12, true);
         } else {
            graphics.drawRGB(MainCanvas.getIconPixels(checked?1:0), 0, 12, x, y + 2, 12, 12, true);
         }
      }

      // The text starts after the 12 pixel box plus padding even when no box is drawn.
      graphics.drawString(text, x + padding + 12, y + textHeight / 2 - MainCanvas.getFontHeight(graphics) / 2, 20);
      return textHeight + 2;
   }

   private static int paintLabel(Graphics graphics, String text, int y) {
      graphics.setColor(0, 0, 0);
      graphics.drawString(text, padding, y + lineHeight / 2 - MainCanvas.getFontHeight(graphics) / 2, 20);
      return lineHeight + 1;
   }

   /**
    * Draws a field box fieldWidth wide and itemHeight tall, with optional arrow box, focus border
    * and the text clipped to fit.
    */
   private static int paintFieldItem(Graphics graphics, int kind, String text, int y, boolean focused) {
      UiUtil.fillBox(graphics, padding, padding + fieldWidth, y, y + itemHeight);
      // Kind 3 adds a square gradient box at the right end with a small triangle pointing right, 5
      // pixels long and 6 high.
      if(kind == 3) {
         UiUtil.fillGradientBox(graphics, padding + fieldWidth - itemHeight + 3, padding + fieldWidth - 3, y + 3, y + itemHeight - 3, 255, 255, 255, 188, 212, 246);
         graphics.setColor(0, 0, 0);
         graphics.fillTriangle(padding + fieldWidth - (itemHeight - 6) / 2, y + itemHeight / 2, padding + fieldWidth - (itemHeight - 6) / 2 - 5, y + itemHeight / 2 - 3, padding + fieldWidth - (itemHeight - 6) / 2 - 5, y + itemHeight / 2 + 3);
      }

      if(focused) {
         UiUtil.drawFocusBorder(graphics, padding, padding + fieldWidth, y, y + itemHeight);
      }

      if(text != null && text.length() > 0) {
         // Masked fields show one asterisk per character, so the length of the secret stays
         // visible but not its letters.
         if(kind == 1) {
            StringBuffer masked = new StringBuffer();

            for(int i = 0; i < text.length(); ++i) {
               masked.append('*');
            }

            text = masked.toString();
         }

         graphics.setColor(0, 0, 0);
         // The arrow box takes itemHeight from the usable width, so kind 3 text is cut shorter
         // than other fields.
         if(kind == 3) {
            graphics.drawString(MainCanvas.truncate(text, fieldWidth - itemHeight - 4, graphics), padding + 4, y + itemHeight / 2 - MainCanvas.getFontHeight(graphics) / 2, 20);
         } else {
            graphics.drawString(MainCanvas.truncate(text, fieldWidth - 6, graphics), padding + 4, y + itemHeight / 2 - MainCanvas.getFontHeight(graphics) / 2, 20);
         }
      }

      // Always returns itemHeight plus 2 whether or not there is text.
      return itemHeight + 2;
   }

   /**
    * Decodes the image from assets on every call and refreshes imageHeight, then draws a
    * half-width text box with the image below it.
    */
   private static int paintImageItem(Graphics graphics, String text, int y, boolean focused) {
      Image image = Image.createImage(assets.getBytes((short)3), 0, assets.getBytes((short)3).length);
      imageHeight = image.getHeight();
      // The box's right edge is half of padding plus fieldWidth; with padding 4 and fieldWidth 150
      // it ends at x 77.
      UiUtil.fillBox(graphics, padding, (padding + fieldWidth) / 2, y + 1, y + 1 + itemHeight);
      if(focused) {
         UiUtil.drawFocusBorder(graphics, padding, (padding + fieldWidth) / 2, y + 1, y + itemHeight + 1);
      }

      if(text != null && text.length() > 0) {
         graphics.setColor(0, 0, 0);
         graphics.drawString(MainCanvas.truncate(text, fieldWidth - 4, graphics), padding + 3, y + 2, 20);
      }

      // The image sits 3 pixels below the text box, which starts 1 pixel below y.
      graphics.drawImage(image, padding, y + itemHeight + 3, 20);
      return itemHeight + imageHeight + 3;
   }

   /**
    * The button is as wide as its text plus 10 pixels; text of width 40 at x 6 gives a right edge
    * of 56, with the text inset 6 pixels and centered vertically.
    */
   private static int paintButton(Graphics graphics, String text, int x, int y, boolean focused) {
      int right = x + graphics.getFont().stringWidth(text) + 10;
      int bottom = y + fieldHeight;
      UiUtil.fillBox(graphics, x, right, y, bottom);
      UiUtil.fillGradientBox(graphics, x, right, y, bottom, 255, 255, 255, 188, 212, 246);
      if(focused) {
         UiUtil.drawFocusBorder(graphics, x, right, y, bottom);
      }

      graphics.setColor(0, 0, 0);
      graphics.drawString(text, x + 6, y + (bottom - y - MainCanvas.getFontHeight(graphics)) / 2, 20);
      return fieldHeight + 2;
   }

   /**
    * Shifts the window when the index lies outside it and then moves focus, keeping firstVisible
    * and lastVisible roughly in step.
    */
   public final synchronized void setSelection(int index) {
      if(index > this.lastVisible) {
         ++this.firstVisible;
         this.lastVisible = index;
      } else if(index < this.firstVisible) {
         this.firstVisible = index;
         --this.lastVisible;
      }

      // Focus moves unless the target is a caption or gap that is also the last item.
      if(this.getItemType(index) != 2 && this.getItemType(index) != 4 || index != this.getItemCount() - 1) {
         this.focusIndex = index;
      }

   }

   // Splits the text into label items that fit the content width
   private synchronized void addWrappedText(String text) {
      int pos = 0;
      int wordCount = 0;
      String line = "";
      if(text.length() > 0) {
         // Counts words as spaces plus one: each found space advances pos past it, and when
         // indexOf returns -1 the increment makes pos 0 and ends the loop, so "a b c" counts 3 and
         // an empty string counts none.
         do {
            ++wordCount;
            pos = text.indexOf(" ", pos);
         } while(++pos > 0);
      }

      int wordStart = 0;

      // Greedily packs words into lines no wider than contentWidth, emitting a caption item
      // whenever the next word would not fit.
      for(int i = 0; i < wordCount; ++i) {
         String word;
         if(i < wordCount - 1) {
            word = text.substring(wordStart, text.indexOf(" ", wordStart));
            wordStart = text.indexOf(" ", wordStart) + 1;
         } else {
            word = text.substring(wordStart, text.length());
         }

         // Consecutive spaces yield empty words, which are joined with an extra space.
         if(line.length() > 0 && MainCanvas.textCanvas.getFont().stringWidth(new StringBuffer(String.valueOf(line)).append(" ").append(word).toString()) <= contentWidth) {
            line = line.concat(new StringBuffer(" ").append(word).toString());
         } else if(line.length() == 0 && MainCanvas.textCanvas.getFont().stringWidth(word) <= contentWidth) {
            line = line.concat(word);
         } else {
            if(line != null && line.length() > 0) {
               this.items.addElement(new MenuItem(false, (String)null, 2, line));
            }

            line = word;
         }

         // The line still being built is emitted after the last word.
         if(i + 1 == wordCount) {
            this.items.addElement(new MenuItem(false, (String)null, 2, line));
         }
      }

   }

   // Adds a checkbox item with the first line of the text and a label item with the rest
   private synchronized void addWrappedItem(String text, boolean checked, String key) {
      // Fills the first line up to contentWidth less room for the box, then emits a check item
      // followed by the rest of the text as a single unwrapped caption.
      int pos = 0;
      int wordCount = 0;
      String line = "";
      if(text.length() > 0) {
         do {
            ++wordCount;
            pos = text.indexOf(" ", pos);
         } while(++pos > 0);
      }

      int wordStart = 0;

      for(int i = 0; i < wordCount; ++i) {
         String word;
         if(i < wordCount - 1) {
            word = text.substring(wordStart, text.indexOf(" ", wordStart));
            wordStart = text.indexOf(" ", wordStart) + 1;
         } else {
            word = text.substring(wordStart, text.length());
         }

         // The limit leaves room for the box icon and its spacing drawn by paintCheckItem.
         if(line.length() > 0 && MainCanvas.textCanvas.getFont().stringWidth(new StringBuffer(String.valueOf(line)).append(" ").append(word).toString()) <= contentWidth - 19 - padding) {
            line = line.concat(new StringBuffer(" ").append(word).toString());
         } else if(line.length() != 0 || MainCanvas.textCanvas.getFont().stringWidth(word) > contentWidth - 19 - padding) {
            this.items.addElement(new MenuItem(true, checked, key, 6, line));
            if(line.trim().equals(text.trim())) {
               return;
            }

            // The remainder is cut at the first line's length, so it begins with the space that
            // ended that line.
            this.items.addElement(new MenuItem(false, (String)null, 2, text.substring(line.length())));
            return;
         } else {
            line = line.concat(word);
         }

         // When every word fits on the first line, only the check item is added.
         if(i + 1 == wordCount) {
            this.items.addElement(new MenuItem(true, checked, key, 6, line));
            if(line.trim().equals(text.trim())) {
               break;
            }

            this.items.addElement(new MenuItem(false, (String)null, 2, text.substring(line.length())));
            return;
         }
      }

   }
}

/*
 * Runs a background thread that browses the device file system and loads a chosen GIF or JPEG for
 * preview. Key handlers run under the object's lock and change the selection or the scroll
 * offsets; select() also sets pendingPath and a task code, then calls notify. run() loops forever.
 * Task 0 lists the roots, task 1 lists the folder in pendingPath, and task 2 reads the file into
 * imageData and image; each task ends with task = -1 and a host repaint. Because task starts at 0,
 * starting the thread lists the roots first. mode 0 paints the file list and mode 1 paints the
 * preview.
 */
package bmir.chat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bmir.chat.com.projectgoth.Roshan.MessengerCanvas;
import bmir.chat.com.projectgoth.Roshan.UiUtils;

 public final class ImagePicker extends Thread {
  private MessengerCanvas host;
  private Vector files = new Vector();
  private static String rootUrl = "file:///";
  /**
   * Folders entered, innermost last. select() pushes an entry when a folder is opened and pops one
   * on "...". run() uses the stack size to decide whether "..." leads back to the roots or to a
   * parent folder.
   */
  private Vector pathStack = new Vector();
  /**
   * Index into files of the highlighted entry; run() resets it to 0 whenever it lists a folder.
   */
  private int selected = 0;
  /**
   * fontHeight is both the title-bar height and the spacing of the non-selected list rows.
   */
  private int fontHeight;
  private int rowHeight;
  /**
   * contentWidth is the screen width minus fontHeight, which leaves a strip on the right for the
   * scroll arrows.
   */
  private int contentWidth;
  private int margin;
  /**
   * Preview offsets in pixels; run() resets them to 0 after each load attempt.
   */
  private int scrollY;
  private int scrollX;
  
  /**
   * 0 shows the file list, 1 shows the image preview or statusText.
   */
  public int mode;
  /**
   * Work code for run(): 0 list roots, 1 list pendingPath, 2 load pendingPath; -1 means idle.
   */
  public int task;
  private String pendingPath;
  /**
   * Raw bytes of the previewed file. It is null before a load and after a failed one, and paint
   * uses it to choose between the image and statusText.
   */
  public byte[] imageData;
  private Image image;
  /**
   * Shown in preview mode while imageData is null: "Processing..." until a load fails, then the
   * failure message.
   */
  public String statusText = "Processing...";

  public ImagePicker(MessengerCanvas host) {
    this.host = host;
    fontHeight = MessengerCanvas.measureGraphics.getFont().getHeight();
    rowHeight = MessengerCanvas.largeFont.getHeight() + 4;
    contentWidth = MessengerCanvas.screenWidth - fontHeight;
    margin = 4;
    mode = 0;
  }

  /**
   * Reads the whole file at rootUrl plus fileName one byte at a time into memory.
   */
  private static byte[] loadFile(String fileName) throws Exception {
    FileConnection fc = null;
    InputStream fis = null;
    ByteArrayOutputStream bos = null;

    try {
      fc = (FileConnection) Connector.open(rootUrl + fileName, Connector.READ);

      int fileSize = (int) fc.fileSize();
      // The size check runs before anything is read, so a file over 153600 bytes fails without
      // being loaded.
      if (fileSize > 150 * 1024) {
        throw new Exception("File size too large.");
      }

      fis = fc.openInputStream();
      bos = new ByteArrayOutputStream();

      int b;
      while ((b = fis.read()) != -1) {
        bos.write(b);
      }

      return bos.toByteArray();
    } catch (Exception e) {
      // Every failure, including the size check, is rethrown as a plain Exception that carries
      // only the message; run() then shows that message as statusText.
      throw new Exception(e.getMessage());
    } finally {
      if (fc != null) {
        try {
          fc.close();
        } catch (Exception ign) {
        }
      }
      if (bos != null) {
        try {
          bos.close();
        } catch (Exception ign) {
        }
      }
    }
  }

  /**
   * In list mode the selected entry sits in a raised panel at mid-screen in the large font.
   * Earlier entries stack upward and later ones downward at fontHeight spacing until a screen
   * edge, and arrows mark that more entries exist on that side.
   */
  public final void paint(Graphics g) {
    UiUtils.clearScreen(g, MessengerCanvas.screenWidth, MessengerCanvas.screenHeight);
    if (mode == 0) {
      int startY = 0;
      int y;
      // Room for a label after both margins and the 12-pixel icon; contentWidth 160 and margin 4
      // give 140.
      int maxLabelWidth = contentWidth - margin * 2 - 12;

      if (files.size() > 0) {
        y = MessengerCanvas.screenHeight / 2 - rowHeight / 2;
        startY = y;
        UiUtils.drawRaisedPanel(g, margin - 2, contentWidth + 2, y, y + rowHeight);
        
        // The 12x12 icon is the pixel array loadEmoticon returns for the entry's kind, drawn at
        // the left margin.
        g.drawRGB(MessengerCanvas.loadEmoticon(((FileEntry) files.elementAt(selected)).kind), 0, 12, margin, MessengerCanvas.screenHeight / 2 - 6, 12, 12, true);
        g.setFont(MessengerCanvas.largeFont);
        int textY = MessengerCanvas.screenHeight / 2 - g.getFont().getHeight() / 2;
        int textX = margin * 2 + 12;
        g.drawString(MessengerCanvas.truncateText(((FileEntry) files.elementAt(selected)).label, maxLabelWidth, g), textX, textY, Graphics.TOP | Graphics.LEFT);
        g.setFont(MessengerCanvas.measureGraphics.getFont());

        if (selected > 0) {
          // draw above
          y = MessengerCanvas.screenHeight / 2 - rowHeight / 2;
          // Each row moves up before it is drawn. The loop stops after drawing a row at or above
          // fontHeight, so at most one row runs under the title bar.
          for (int i = selected - 1; i >= 0; i--) {
            y -= fontHeight;
            g.drawRGB(MessengerCanvas.loadEmoticon(((FileEntry) files.elementAt(i)).kind), 0, 12, margin, y, 12, 12, true);
            g.drawString(MessengerCanvas.truncateText(((FileEntry) files.elementAt(i)).label, maxLabelWidth, g), textX, y, Graphics.TOP | Graphics.LEFT);
            if (y <= fontHeight)
              break;
          }
          MessengerCanvas.drawArrowUp(g, MessengerCanvas.screenWidth - fontHeight / 2 - margin, startY - 4);
        }

        // Rows below start right under the selected panel.
        y = MessengerCanvas.screenHeight / 2 + rowHeight / 2;
        if (selected < files.size() - 1) {
          // draw below
          for (int i = selected + 1; i < files.size(); i++) {
            g.drawRGB(MessengerCanvas.loadEmoticon(((FileEntry) files.elementAt(i)).kind), 0, 12, margin, y, 12, 12, true);
            g.drawString(MessengerCanvas.truncateText(((FileEntry) files.elementAt(i)).label, maxLabelWidth, g), textX, y, Graphics.TOP | Graphics.LEFT);
            // A row is drawn first, then the loop stops once that row reached the bottom
            // fontHeight band.
            if (y >= MessengerCanvas.screenHeight - fontHeight)
              break;
            y += fontHeight;
          }

          MessengerCanvas.drawArrowDown(g, MessengerCanvas.screenWidth - fontHeight / 2 - margin, MessengerCanvas.screenHeight / 2 + rowHeight / 2 + 4);
        }

        // The title bar is drawn after the rows, so it covers any row that reached the top.
        UiUtils.drawTitleBar(g, "Select File", fontHeight, true);
      }
    } else if (mode == 1) {
      // The image starts fontHeight down to clear the title bar and is shifted left and up by the
      // scroll offsets.
      if (imageData != null) {
        // imageData and image are set together when a load succeeds and cleared together when
        // it fails; the preview relies on both being set together.
        g.drawImage(image, -scrollX, fontHeight - scrollY, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setColor(0, 0, 0);
        g.drawString(statusText, MessengerCanvas.screenWidth / 2, MessengerCanvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
      }
      UiUtils.drawTitleBar(g, "Confirm", fontHeight, true);
      if (imageData != null) {
        if (scrollY != 0) {
          MessengerCanvas.drawArrowUp(g, contentWidth + fontHeight / 2, fontHeight + 4);
        }
        // The visible height is the screen height minus two fontHeight rows. With a 320-pixel
        // screen and fontHeight 20 that is 280 rows, so the down arrow shows while scrollY + 280
        // is less than the image height.
        if (scrollY + MessengerCanvas.screenHeight - fontHeight * 2 < image.getHeight()) {
          MessengerCanvas.drawArrowDown(g, MessengerCanvas.screenWidth - fontHeight / 2, MessengerCanvas.screenHeight - fontHeight * 2);
        }
        if (scrollX > 0) {
          MessengerCanvas.drawArrowLeft(g, 2, MessengerCanvas.screenHeight - fontHeight * 2 + 6);
        }
        // The right arrow shows while part of the image lies beyond scrollX plus contentWidth.
        if (scrollX + contentWidth < image.getWidth()) {
          MessengerCanvas.drawArrowRight(g, contentWidth, MessengerCanvas.screenHeight - fontHeight * 2 + 6);
        }
      }
    }
  }

  /**
   * In list mode the selection moves down and stops at the last entry. In preview mode the view
   * scrolls 20 pixels, or only as far as the image bottom: with 12 pixels left, scrollY grows by
   * 12.
   */
  public final void moveDown() {
    synchronized (this) {
      if (mode == 0) {
        if (selected < files.size() - 1) {
          selected++;
        }
      } else if (mode == 1 && image != null) {
        // startY is the image row at the bottom edge of the view.
        int startY = scrollY + MessengerCanvas.screenHeight - fontHeight * 2;
        if (image.getHeight() > startY) {
          if (image.getHeight() - startY < 5 * 4) {
            scrollY += image.getHeight() - startY;
          } else {
            scrollY += 5 * 4; 
          }
        }
      }
    }
    // The repaint is requested after the lock is released.
    host.repaint();
  }

  /**
   * In list mode the selection moves up and stops at 0. In preview mode the view scrolls up 20
   * pixels, clamped at 0.
   */
  public final void moveUp() {
    synchronized (this) {
      if (mode == 0) {
        if (selected > 0) {
          selected--;
        }
      } else if (mode == 1) {
        if (scrollY > 0) {
          if (scrollY > 5 * 4) {
            scrollY -= 5 * 4;
          } else {
            scrollY = 0;
          }
        }
      }
    }
    host.repaint();
  }
  /**
   * Returns whether the view moved, which happens only in preview mode with scrollX above 0. The
   * method does not repaint.
   */
  public final boolean scrollLeft() {
    synchronized (this) {
      if (mode == 1) {
        if (scrollX > 0) {
          if (scrollX > 5 * 4) {
            scrollX -= 5 * 4;
          } else {
            scrollX = 0;
          }
          return true;
        }
      }
    }
    return false;
  }
  /**
   * Moves 20 pixels right, or only far enough that the view's right edge meets the image edge, and
   * returns whether it moved. The method does not repaint.
   */
  public final boolean scrollRight() {
    synchronized (this) {
      if (mode == 1) {
        if (image != null && scrollX + contentWidth < image.getWidth()) {
          if (image.getWidth() - (scrollX + contentWidth) > 5 * 4) {
            scrollX += 5 * 4;
          } else {
            scrollX += image.getWidth() - (scrollX + contentWidth);
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * With an empty list it only shows a message. Otherwise it acts on the highlighted entry and
   * wakes run(). A folder is pushed and queued for listing. "..." either queues the roots (null
   * path) or returns to the parent folder. An image switches to preview mode and queues the load.
   * Any other kind sets no task, so the woken thread only repaints.
   */
  public final void select() {
    synchronized (this) {
      if (files.size() == 0) {
        host.showMessage("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", 43, "Info", 0, MessengerCanvas.currentScreen, 20);
        host.repaint();
        return;
      }

      int type = ((FileEntry) files.elementAt(selected)).kind;

      // 32: directory, 36: "..." entry, 33: image
      if (type == 32) {
        pendingPath = ((FileEntry) files.elementAt(selected)).path;
        pathStack.addElement(pendingPath);
        task = 1;
      } else if (type == 36) {
        if (((FileEntry) files.elementAt(selected)).path == null) {
          task = 0; // load roots
        } else {
          // Pops the current folder and reads the parent from the new top. A non-null "..." path
          // is only created when pathStack held more than one entry, so an entry remains.
          pathStack.removeElementAt(pathStack.size() - 1);
          pendingPath = pathStack.elementAt(pathStack.size() - 1).toString();
          task = 1;
        }
      } else if (type == 33) {
        mode = 1;
        task = 2;
        pendingPath = ((FileEntry) files.elementAt(selected)).path;
      }

      try {
        // notify needs the object's lock, which this synchronized block holds; it wakes the wait
        // in run().
        notify();
      } catch (Exception ign) {
      }
    }
  }

  /**
   * Tasks run outside the lock, so the thread is only blocked while it waits.
   */
  public final void run() {
    String rootItem;
    Enumeration e;
    Connection fcon = null;
    FileConnection fc;
    String fileName;

    while (true) {
      // load root file list
      if (task == 0) {
        // Clearing the stack makes the next folder entered depth 1, so its "..." entry gets a null
        // path back to the roots.
        pathStack.removeAllElements();
        try {
          e = FileSystemRegistry.listRoots();
          files.removeAllElements();
          while (e.hasMoreElements()) {
            rootItem = (String) e.nextElement();
            // Only root names shorter than 5 characters are listed.
            if (rootItem.length() < 5) {
              files.addElement(new FileEntry(32, 0, rootItem, rootItem));
            }
          }
        } catch (SecurityException ignore) {
          host.showMessage("MIDlet needs to be signed to be able to retrieve photos from the storage.", MessengerCanvas.returnState, "Error", 0, MessengerCanvas.currentScreen, 21);
        } catch (Exception ex) {
          host.showMessage("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", MessengerCanvas.returnState, "Error", 0, MessengerCanvas.currentScreen, 21);
        }
        task = -1;

      } else if (task == 1) { // load directory content
        // The selection is reset before the new listing replaces files.
        selected = 0;
        String path = pendingPath;
        fcon = null;
        try {
          fcon = Connector.open(rootUrl + path, Connector.READ);
          fc = (FileConnection) fcon;

          e = fc.list();
          files.removeAllElements();
          // The "..." entry always comes first. At depth 1 its null path sends select() back to
          // the roots; deeper, its path is the current folder, which select() pops.
          if (pathStack.size() == 1) {
            files.addElement(new FileEntry(36, 0, null, "..."));
          } else {
            files.addElement(new FileEntry(36, 0, pathStack.elementAt(pathStack.size() - 1).toString(), "..."));
          }

          while (e.hasMoreElements()) {
            fileName = (String) e.nextElement();

            // 32: directory, 34: mp3, 33: image, 36: "..." entry, 35: other file
            String ext = fileName.toLowerCase();
            // The kind is decided from the lower-cased name, with a trailing "/" checked first.
            // The path is the folder path plus the name, for example "root/" + "pic.jpg".
            files.addElement(new FileEntry(
              ext.endsWith("/") ? 32 :
                ext.endsWith(".mp3") ? 34 :
                  !(ext.endsWith(".gif") || ext.endsWith(".jpeg") || ext.endsWith(".jpg")) ?
                    (ext.endsWith("...") ? 36 : 35) : 33,
                    0, path + fileName, fileName));
          }
        } catch (Exception ex) {
          host.showMessage(ex.toString(), MessengerCanvas.returnState, "Error", 0, MessengerCanvas.currentScreen, 21);
        } finally {
          if (fcon != null) {
            try {
              fcon.close();
            } catch (Exception ignore) {
            }
          }
        }

        task = -1;

      } else if (task == 2) { // open file and show preview
        try {
          // An image decode failure after a successful read also lands in the catch below, which
          // clears both fields.
          imageData = loadFile(pendingPath);
          image = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e2) {
          imageData = null;
          image = null;
          statusText = e2.getMessage();
        }
        task = -1;
        // Each preview starts at the top-left corner, whether or not the load succeeded.
        scrollY = scrollX = 0;

      } else {
        synchronized (this) {
          try {
            // Idle waits last at most 30 seconds; a timeout just falls through to a repaint and
            // the loop checks task again.
            wait(30000);
          } catch (Exception ign) {
          }
        }
      }

      // Runs after every pass, including each wait wakeup or timeout.
      host.repaint();
    }
  }
 }

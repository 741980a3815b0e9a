/*
 * Browses the device file system through the FileConnection API and previews a chosen image. It
 * runs as its own thread: activate sets pendingPath and state and calls notify, and run performs
 * the job named by state (0 lists roots, 1 lists a directory, 2 loads an image), sets state back
 * to -1 and waits up to 30 seconds. mode selects the view: 0 is the entry list centred on the
 * selection, 1 is the confirm screen that scrolls the loaded image. pathStack records the
 * directories entered so the back entry can return.
 */
package bmir.emoticon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bmir.emoticon.com.projectgoth.Roshan.MainCanvas;
import bmir.emoticon.com.projectgoth.Roshan.UiUtil;

public final class FilePicker
extends Thread {
    private MainCanvas canvas;
    /**
     * FileEntry objects of the current listing; kind picks the icon and the action in activate: 32
     * directory, 33 image, 34 .mp3, 35 other file, 36 back entry.
     */
    private Vector items = new Vector();
    private static String rootUrl = "file:///";
    /**
     * Directory paths entered, the top being the one listed; the back entry pops it and reopens
     * the new top.
     */
    private Vector pathStack = new Vector();
    /**
     * Index into items, reset to 0 on each new listing.
     */
    private int selected = 0;
    private int fontHeight;
    private int rowHeight;
    private int textWidth;
    private int margin;
    /**
     * Offsets of the previewed image in mode 1; the scroll methods keep them within the image, and
     * each load resets them to 0.
     */
    private int scrollY;
    private int scrollX;
    public int mode;
    /**
     * Job for run: -1 idle, 0 list roots, 1 list pendingPath, 2 load pendingPath as an image. Its
     * default of 0 makes the thread list the roots as soon as it starts.
     */
    public int state;
    private String pendingPath;
    /**
     * Non-null only while image holds a decoded preview; paint shows the image or statusText
     * depending on it.
     */
    public byte[] imageData;
    private Image image;
    public String statusText = "Processing...";

    /**
     * List rows are one measuring-font height apart; the centred row is the large font height plus
     * 4; text gets the canvas width minus one small row height.
     */
    public FilePicker(MainCanvas mainCanvas) {
        this.canvas = mainCanvas;
        this.fontHeight = MainCanvas.measureGraphics.getFont().getHeight();
        this.rowHeight = MainCanvas.largeFont.getHeight() + 4;
        this.textWidth = MainCanvas.canvasWidth - this.fontHeight;
        this.margin = 4;
        this.mode = 0;
    }

    private static byte[] readFile(String path) throws Exception {
        FileConnection fileConnection = null;
        ByteArrayOutputStream buffer = null;
        try {
            fileConnection = (FileConnection)Connector.open(String.valueOf(rootUrl) + path, 1);
            int fileSize = (int)fileConnection.fileSize();
            if (fileSize > 153600) {
                throw new Exception("File size too large.");
            }
            InputStream in = fileConnection.openInputStream();
            buffer = new ByteArrayOutputStream();
            int i;
            while ((i = in.read()) != -1) {
                buffer.write(i);
            }
            byte[] arrby = buffer.toByteArray();
            return arrby;
        }
        catch (Exception exception) {
            throw new Exception(exception.getMessage());
        }
        finally {
            if (fileConnection != null) {
                try {
                    ((Connection)fileConnection).close();
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
            if (buffer != null) {
                try {
                    buffer.close();
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Mode 0 draws the selected entry in a bevelled box at mid-height, then earlier entries upward
     * and later ones downward, one small row apart, until they reach the title bar or the bottom,
     * with arrows where more entries exist. Mode 1 draws the image offset by the scroll, or
     * statusText centred when nothing is loaded, then arrows for each direction still scrollable.
     */
    public final void paint(Graphics g) {
        UiUtil.clearArea(g, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        if (this.mode == 0 && this.items.size() > 0) {
            // Example: canvasHeight 320 and rowHeight 20 give a selected box from y 150 to 170.
            int top = MainCanvas.canvasHeight / 2 - this.rowHeight / 2;
            int topY = top;
            UiUtil.drawBevelBox(g, this.margin - 2, this.textWidth + 2, top, top + this.rowHeight);
            // Each entry's 12x12 icon is looked up by its kind.
            g.drawRGB(MainCanvas.getEmoticonPixels(((FileEntry)this.items.elementAt(this.selected)).kind), 0, 12, this.margin, MainCanvas.canvasHeight / 2 - 6, 12, 12, true);
            g.setFont(MainCanvas.largeFont);
            g.drawString(MainCanvas.truncateText(((FileEntry)this.items.elementAt(this.selected)).name, this.textWidth - 2 * this.margin - 12, g), 2 * this.margin + 12, MainCanvas.canvasHeight / 2 - g.getFont().getHeight() / 2, 20);
            g.setFont(MainCanvas.measureGraphics.getFont());
            if (this.selected > 0) {
                for (int i = this.selected - 1; i >= 0; --i) {
                    topY -= this.fontHeight;
                    g.drawRGB(MainCanvas.getEmoticonPixels(((FileEntry)this.items.elementAt(i)).kind), 0, 12, this.margin, topY, 12, 12, true);
                    g.drawString(MainCanvas.truncateText(((FileEntry)this.items.elementAt(i)).name, this.textWidth - 2 * this.margin - 12, g), 2 * this.margin + 12, topY, 20);
                    // The row is drawn before this check, so drawing stops once a row reaches
                    // within one small row of the top.
                    if (topY <= this.fontHeight) break;
                }
                MainCanvas.drawArrowUp(g, MainCanvas.canvasWidth - this.fontHeight / 2 - this.margin, top - 4);
            }
            int bottomY = MainCanvas.canvasHeight / 2 + this.rowHeight / 2;
            if (this.selected < this.items.size() - 1) {
                for (int i2 = this.selected + 1; i2 < this.items.size(); ++i2) {
                    g.drawRGB(MainCanvas.getEmoticonPixels(((FileEntry)this.items.elementAt(i2)).kind), 0, 12, this.margin, bottomY, 12, 12, true);
                    g.drawString(MainCanvas.truncateText(((FileEntry)this.items.elementAt(i2)).name, this.textWidth - 2 * this.margin - 12, g), 2 * this.margin + 12, bottomY, 20);
                    // Checked before advancing, so the last row drawn starts no lower than
                    // canvasHeight minus one small row.
                    if (bottomY >= MainCanvas.canvasHeight - this.fontHeight) break;
                    bottomY += this.fontHeight;
                }
                MainCanvas.drawArrowDown(g, MainCanvas.canvasWidth - this.fontHeight / 2 - this.margin, MainCanvas.canvasHeight / 2 + this.rowHeight / 2 + 4);
            }
            UiUtil.drawTitleBar(g, "Select File", this.fontHeight, true);
        } else if (this.mode == 1) {
            if (this.imageData != null) {
                // The image starts one small row down, below the title bar, and shifts against the
                // scroll offsets.
                g.drawImage(this.image, -this.scrollX, this.fontHeight - this.scrollY, 20);
            } else {
                g.setColor(0, 0, 0);
                g.drawString(this.statusText, MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight / 2 - (g.getFont().getHeight() + 4) / 2, 17);
            }
            UiUtil.drawTitleBar(g, "Confirm", this.fontHeight, true);
            if (this.imageData != null) {
                if (this.scrollY != 0) {
                    MainCanvas.drawArrowUp(g, this.textWidth + this.fontHeight / 2, this.fontHeight + 4);
                }
                // The visible image height is canvasHeight minus two small rows; the down arrow
                // shows while the image extends below scrollY plus that height.
                if (this.scrollY + MainCanvas.canvasHeight - 2 * this.fontHeight < this.image.getHeight()) {
                    MainCanvas.drawArrowDown(g, MainCanvas.canvasWidth - this.fontHeight / 2, MainCanvas.canvasHeight - 2 * this.fontHeight);
                }
                if (this.scrollX > 0) {
                    MainCanvas.drawArrowLeft(g, 2, MainCanvas.canvasHeight - 2 * this.fontHeight + 6);
                }
                if (this.scrollX + this.textWidth < this.image.getWidth()) {
                    MainCanvas.drawArrowRight(g, this.textWidth, MainCanvas.canvasHeight - 2 * this.fontHeight + 6);
                }
            }
        }
    }

    /**
     * In mode 0 moves the selection down, stopping at the last entry; in mode 1 scrolls by 20
     * pixels, or by the remainder if less. Example: canvasHeight 320, fontHeight 20, image height
     * 300 and scrollY 10 give viewBottom 290, so scrollY moves by 10 to 20 and the image's bottom
     * edge meets the view.
     */
    public final void scrollDown() {
        synchronized (this) {
            if (this.mode == 0) {
                if (this.selected < this.items.size() - 1) {
                    ++this.selected;
                }
            } else if (this.mode == 1 && this.image != null) {
                int viewBottom = this.scrollY + MainCanvas.canvasHeight - 2 * this.fontHeight;
                if (this.image.getHeight() > viewBottom) {
                    if (this.image.getHeight() - viewBottom < 20) {
                        this.scrollY += this.image.getHeight() - viewBottom;
                    } else {
                        this.scrollY += 20;
                    }
                }
            }
        }
        ((Canvas)this.canvas).repaint();
    }

    public final void scrollUp() {
        synchronized (this) {
            if (this.mode == 0) {
                if (this.selected > 0) {
                    --this.selected;
                }
            } else if (this.mode == 1 && this.scrollY > 0) {
                // Steps up 20 pixels and clamps at 0, e.g. 15 becomes 0.
                this.scrollY = this.scrollY > 20 ? (this.scrollY -= 20) : 0;
            }
        }
        ((Canvas)this.canvas).repaint();
    }

    /**
     * Returns true only when the image was scrolled.
     */
    public final boolean scrollLeft() {
        synchronized (this) {
            if (this.mode == 1 && this.scrollX > 0) {
                this.scrollX = this.scrollX > 20 ? (this.scrollX -= 20) : 0;
                return true;
            }
            return false;
        }
    }

    public final boolean scrollRight() {
        synchronized (this) {
            if (this.mode == 1 && this.image != null && this.scrollX + this.textWidth < this.image.getWidth()) {
                // Example: image width 400, textWidth 220 and scrollX 170 leave 10, so scrollX
                // becomes 180 and the right edge meets the view.
                this.scrollX = this.image.getWidth() - this.scrollX - this.textWidth > 20 ? (this.scrollX += 20) : (this.scrollX += this.image.getWidth() - this.scrollX - this.textWidth);
                return true;
            }
            return false;
        }
    }

    /**
     * Acts on the selected entry under the lock, then wakes run with notify. A directory is pushed
     * on pathStack and listed (state 1). The back entry returns to the roots (state 0) when its
     * path is null; otherwise it pops the current directory and lists the new top. An image
     * switches to the confirm view and loads (state 2). Other kinds set no state, so run wakes,
     * finds state -1 and waits again.
     */
    public final void activate() {
        synchronized (this) {
            if (this.items.size() == 0) {
                // An empty list, such as after listing the roots failed, leads to an info message
                // instead.
                this.canvas.showInfo("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", 43, "Info", 0, MainCanvas.screenState, 20);
                ((Canvas)this.canvas).repaint();
            } else {
                int kind = ((FileEntry)this.items.elementAt(this.selected)).kind;
                if (kind == 32) {
                    this.pendingPath = ((FileEntry)this.items.elementAt(this.selected)).path;
                    this.pathStack.addElement(this.pendingPath);
                    this.state = 1;
                } else if (kind == 36) {
                    if (((FileEntry)this.items.elementAt(this.selected)).path == null) {
                        this.state = 0;
                    } else {
                        // Back entries with a path are created only while pathStack holds more
                        // than one entry, so a parent remains after the pop.
                        this.pathStack.removeElementAt(this.pathStack.size() - 1);
                        this.pendingPath = this.pathStack.elementAt(this.pathStack.size() - 1).toString();
                        this.state = 1;
                    }
                } else if (kind == 33) {
                    this.mode = 1;
                    this.state = 2;
                    this.pendingPath = ((FileEntry)this.items.elementAt(this.selected)).path;
                }
                try {
                    // Called while holding this object's lock, which notify requires.
                    this.notify();
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
            return;
        }
    }

    /**
     * Loops forever: runs the job named by state, sets state to -1 and repaints. When idle it
     * waits on this object for a notify or 30 seconds. Listing errors go to showInfo; load errors
     * go to statusText.
     */
    public final void run() {
        while (true) {
            if (this.state == 0) {
                this.pathStack.removeAllElements();
                try {
                    Enumeration rootEnum = FileSystemRegistry.listRoots();
                    this.items.removeAllElements();
                    while (rootEnum.hasMoreElements()) {
                        String root = (String)rootEnum.nextElement();
                        // Roots of five or more characters are skipped; e.g. "C:/" (3 characters)
                        // is kept.
                        if (root.length() >= 5) continue;
                        // Roots are listed as directory entries whose path is the root name
                        // itself.
                        this.items.addElement(new FileEntry(32, 0, root, root));
                    }
                }
                catch (SecurityException exception) {
                    this.canvas.showInfo("MIDlet needs to be signed to be able to retrieve photos from the storage.", MainCanvas.pendingAction, "Error", 0, MainCanvas.screenState, 21);
                }
                catch (Exception exception) {
                    this.canvas.showInfo("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", MainCanvas.pendingAction, "Error", 0, MainCanvas.screenState, 21);
                }
                // Reset even after a failure, so nothing is retried until activate sets a new
                // state.
                this.state = -1;
            } else if (this.state == 1) {
                String curPath = this.pendingPath;
                this.selected = 0;
                Connection connection = null;
                try {
                    FileConnection fileConnection = (FileConnection)Connector.open(String.valueOf(rootUrl) + curPath, 1);
                    connection = fileConnection;
                    Enumeration e = fileConnection.list();
                    this.items.removeAllElements();
                    // In a top-level directory the back entry gets a null path, which activate
                    // treats as a return to the roots. activate only tests this path for null and
                    // takes its target from pathStack.
                    if (this.pathStack.size() == 1) {
                        this.items.addElement(new FileEntry(36, 0, null, "..."));
                    } else {
                        this.items.addElement(new FileEntry(36, 0, this.pathStack.elementAt(this.pathStack.size() - 1).toString(), "..."));
                    }
                    while (e.hasMoreElements()) {
                        String path = (String)e.nextElement();
                        String npath = path.toLowerCase();
                        // Classified by lower-cased suffix: a trailing '/' is a directory (32),
                        // .mp3 gives 34, .gif/.jpeg/.jpg give 33, a name ending in '...' gives 36,
                        // anything else 35. list() returns directory names ending in '/', so the
                        // concatenation yields a nested path.
                        this.items.addElement(new FileEntry(npath.endsWith("/") ? 32 : (npath.endsWith(".mp3") ? 34 : (npath.endsWith(".gif") || npath.endsWith(".jpeg") || npath.endsWith(".jpg") ? 33 : (npath.endsWith("...") ? 36 : 35))), 0, String.valueOf(curPath) + path, path));
                    }
                }
                catch (Exception exception) {
                    // The listing error is reported with the exception's toString.
                    this.canvas.showInfo(exception.toString(), MainCanvas.pendingAction, "Error", 0, MainCanvas.screenState, 21);
                }
                finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                    }
                }
                this.state = -1;
            } else if (this.state == 2) {
                try {
                    // Clearing both first makes paint show statusText rather than an old preview
                    // during the load.
                    this.imageData = null;
                    this.image = null;
                    byte[] data = FilePicker.readFile(this.pendingPath);
                    // If reading or decoding fails, paint() shows the exception message in place
                    // of the image. imageData is set only after decoding succeeds.
                    this.image = Image.createImage(data, 0, data.length);
                    this.imageData = data;
                }
                catch (Exception exception) {
                    // getMessage may be null, so toString is the fallback.
                    this.statusText = exception.getMessage() != null ? exception.getMessage() : exception.toString();
                }
                this.state = -1;
                this.scrollY = 0;
                this.scrollX = 0;
            } else {
                synchronized (this) {
                    try {
                        // A timeout simply reruns the loop, which repaints.
                        this.wait(30000L);
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                }
            }
            ((Canvas)this.canvas).repaint();
        }
    }
}

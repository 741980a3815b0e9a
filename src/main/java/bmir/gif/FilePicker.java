/*
 * Browses the device file system on its own thread and loads a chosen image file for preview. The
 * UI thread calls select, the scroll and pan methods and paint, while run performs the slow work
 * named by task: 0 lists the storage roots, 1 lists currentPath, and 2 reads and decodes
 * currentPath as an image. After each job run sets task to -1 and waits on this object's monitor
 * until select calls notify or 30 seconds pass. mode picks what paint shows: 0 is the centred file
 * list and 1 is the image preview with scroll arrows.
 */
package bmir.gif;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bmir.protocol.com.projectgoth.Roshan.ChatCanvas;
import bmir.protocol.com.projectgoth.Roshan.Utils;

public final class FilePicker
extends Thread {

    /**
     * Host screen; it supplies repaint and the showMessage pop-ups used for errors.
     */
    private ChatCanvas canvas;

    /**
     * MenuItem rows of the current listing. run rebuilds it for tasks 0 and 1, and paint and
     * select read it through selected.
     */
    private Vector items = new Vector();

    private static String rootUrl = "file:///";

    /**
     * Directories entered, with the current one on top. A size of 1 means the current directory is
     * a root, so its "..." row leads back to the root list.
     */
    private Vector pathStack = new Vector();

    /**
     * Index into items of the highlighted row; run resets it to 0 on every directory listing.
     */
    private int selected = 0;

    /**
     * Height of the default font. It is used as the row step, the title bar height and the top
     * inset of the preview image.
     */
    private int lineHeight;

    private int itemHeight;

    /**
     * Screen width less one lineHeight, which leaves a column for the scroll arrows; it is also
     * the visible image width used by panning.
     */
    private int listWidth;

    private int margin;

    /**
     * Pixels of the image scrolled off the top (Y) and off the left (X); run resets both to 0
     * after each load attempt.
     */
    private int imageOffsetY;

    private int imageOffsetX;

    /**
     * 0 shows the list and 1 shows the image preview; select sets it to 1 when an image row is
     * chosen.
     */
    public int mode;

    /**
     * Job for run: 0 roots, 1 list currentPath, 2 load currentPath; any other value idles. It
     * starts at 0, so the first pass of run lists the roots.
     */
    public int task;

    /**
     * Path after rootUrl that tasks 1 and 2 act on.
     */
    private String currentPath;

    public byte[] imageData;

    private Image image;

    /**
     * Shown in mode 1 while no image is loaded; a failed load replaces it with the error text.
     */
    public String statusText = "Processing...";

    public FilePicker(ChatCanvas canvas) {
        this.canvas = canvas;
        this.lineHeight = ChatCanvas.measureGraphics.getFont().getHeight();
        this.itemHeight = ChatCanvas.largeFont.getHeight() + 4;
        this.listWidth = ChatCanvas.screenWidth - this.lineHeight;
        this.margin = 4;
        this.mode = 0;
    }

    /**
     * Opens the file read-only (Connector.READ is 1) and copies it byte by byte into memory. Files
     * over 153600 bytes (150 × 1024) are refused. Any failure is rethrown as a plain Exception
     * that carries only the message, and all three streams are closed in finally whether or not
     * the read succeeded.
     */
    private static byte[] readFile(String s) throws Exception {
        FileConnection fc = null;
        ByteArrayOutputStream bis = null;
        InputStream is = null;
        byte[] contents;
        try {
            try {
                fc = (FileConnection)Connector.open(rootUrl + s, 1);
                // fileSize is cast to int before the size limit is compared.
                if ((int)fc.fileSize() > 153600) {
                    throw new Exception("File size too large.");
                }
                is = fc.openInputStream();
                bis = new ByteArrayOutputStream();
                int i;
                while ((i = is.read()) != -1) {
                    bis.write(i);
                }
                contents = bis.toByteArray();
            }
            catch (Exception e) {
                // Only the message survives, and run shows it as statusText.
                throw new Exception(e.getMessage());
            }
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception exception) {}
            }
            if (fc != null) {
                try {
                    fc.close();
                }
                catch (Exception exception) {}
            }
            if (bis != null) {
                try {
                    bis.close();
                }
                catch (Exception exception) {}
            }
        }
        return contents;
    }

    /**
     * In mode 0 the selected row is drawn centred in a bevel box in the large font. Rows above it
     * are drawn upward from the box and rows below it downward, each run stopping near a screen
     * edge, and an arrow marks each side that has more rows. In mode 1 the image or statusText is
     * drawn under a "Confirm" title bar.
     */
    public final void paint(Graphics g) {
        Utils.clearBackground(g, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
        if (this.mode == 0 && this.items.size() > 0) {
            int i;
            // Top of the centred highlight box, e.g. screenHeight 320 and itemHeight 20 give 150.
            int top = ChatCanvas.screenHeight / 2 - this.itemHeight / 2;
            int y = top;
            Utils.drawBevelBox(g, this.margin - 2, this.listWidth + 2, top, top + this.itemHeight);
            // A 12×12 icon picked by the item type, at the left margin and centred on the screen's
            // middle line.
            g.drawRGB(ChatCanvas.getEmoticonPixels(((MenuItem)this.items.elementAt(this.selected)).type), 0, 12, this.margin, ChatCanvas.screenHeight / 2 - 6, 12, 12, true);
            g.setFont(ChatCanvas.largeFont);
            g.drawString(ChatCanvas.truncateText(((MenuItem)this.items.elementAt(this.selected)).name, this.listWidth - 2 * this.margin - 12, g), 2 * this.margin + 12, ChatCanvas.screenHeight / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            g.setFont(ChatCanvas.measureGraphics.getFont());
            if (this.selected > 0) {
                for (i = this.selected - 1; i >= 0; --i) {
                    // y is decreased before drawing, so the first row above sits one lineHeight
                    // above the box.
                    g.drawRGB(ChatCanvas.getEmoticonPixels(((MenuItem)this.items.elementAt(i)).type), 0, 12, this.margin, y -= this.lineHeight, 12, 12, true);
                    g.drawString(ChatCanvas.truncateText(((MenuItem)this.items.elementAt(i)).name, this.listWidth - 2 * this.margin - 12, g), 2 * this.margin + 12, y, Graphics.TOP | Graphics.LEFT);
                    // Stops once a row reaches the title bar band.
                    if (y <= this.lineHeight) {
                        break;
                    }
                }
                ChatCanvas.drawArrowUp(g, ChatCanvas.screenWidth - this.lineHeight / 2 - this.margin, top - 4);
            }
            // Rows below start at the lower edge of the highlight box.
            y = ChatCanvas.screenHeight / 2 + this.itemHeight / 2;
            if (this.selected < this.items.size() - 1) {
                for (i = this.selected + 1; i < this.items.size(); ++i) {
                    g.drawRGB(ChatCanvas.getEmoticonPixels(((MenuItem)this.items.elementAt(i)).type), 0, 12, this.margin, y, 12, 12, true);
                    g.drawString(ChatCanvas.truncateText(((MenuItem)this.items.elementAt(i)).name, this.listWidth - 2 * this.margin - 12, g), 2 * this.margin + 12, y, Graphics.TOP | Graphics.LEFT);
                    if (y >= ChatCanvas.screenHeight - this.lineHeight) {
                        break;
                    }
                    y += this.lineHeight;
                }
                ChatCanvas.drawArrowDown(g, ChatCanvas.screenWidth - this.lineHeight / 2 - this.margin, ChatCanvas.screenHeight / 2 + this.itemHeight / 2 + 4);
            }
            // The title bar is drawn last so that it covers any row drawn under it.
            Utils.drawTitleBar(g, "Select File", this.lineHeight, true);
        } else if (this.mode == 1) {
            if (this.imageData != null) {
                // imageData is set only together with a decoded image; a failed load clears both.
                g.drawImage(this.image, - this.imageOffsetX, this.lineHeight - this.imageOffsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0, 0, 0);
                g.drawString(this.statusText, ChatCanvas.screenWidth / 2, ChatCanvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
            }
            Utils.drawTitleBar(g, "Confirm", this.lineHeight, true);
            if (this.imageData != null) {
                // The up arrow shows only after the image has been scrolled down.
                if (this.imageOffsetY != 0) {
                    ChatCanvas.drawArrowUp(g, this.listWidth + this.lineHeight / 2, this.lineHeight + 4);
                }
                // The visible image height is screenHeight - 2*lineHeight, so the down arrow shows
                // while part of the image lies below that.
                if (this.imageOffsetY + ChatCanvas.screenHeight - 2 * this.lineHeight < this.image.getHeight()) {
                    ChatCanvas.drawArrowDown(g, ChatCanvas.screenWidth - this.lineHeight / 2, ChatCanvas.screenHeight - 2 * this.lineHeight);
                }
                if (this.imageOffsetX > 0) {
                    ChatCanvas.drawArrowLeft(g, 2, ChatCanvas.screenHeight - 2 * this.lineHeight + 6);
                }
                if (this.imageOffsetX + this.listWidth < this.image.getWidth()) {
                    ChatCanvas.drawArrowRight(g, this.listWidth, ChatCanvas.screenHeight - 2 * this.lineHeight + 6);
                }
            }
        }
    }

    /**
     * In mode 0 this moves the selection down without wrapping. In mode 1 it scrolls the image by
     * up to 20 px, stopping where the image bottom meets the visible bottom. Example: image 300
     * high, screen 240 and lineHeight 20 give a visible height of 200; at offset 90, bottomY is
     * 290, only 10 is left, so the offset becomes 100. Repaint happens after the lock is released.
     */
    public final void scrollDown() {
        synchronized (this) {
            if (this.mode == 0) {
                if (this.selected < this.items.size() - 1) {
                    ++this.selected;
                }
            } else if (this.mode == 1 && this.image != null) {
                int bottomY = this.imageOffsetY + ChatCanvas.screenHeight - 2 * this.lineHeight;
                if (this.image.getHeight() > bottomY) {
                    this.imageOffsetY = this.image.getHeight() - bottomY < 20 ? (this.imageOffsetY += this.image.getHeight() - bottomY) : (this.imageOffsetY += 20);
                }
            }
        }
        ((Canvas)this.canvas).repaint();
    }

    /**
     * Scrolls the selection up, or the image up by 20 px with a floor of 0, e.g. offset 15 becomes
     * 0.
     */
    public final void scrollUp() {
        synchronized (this) {
            if (this.mode == 0) {
                if (this.selected > 0) {
                    --this.selected;
                }
            } else if (this.mode == 1 && this.imageOffsetY > 0) {
                this.imageOffsetY = this.imageOffsetY > 20 ? (this.imageOffsetY -= 20) : 0;
            }
        }
        ((Canvas)this.canvas).repaint();
    }

    /**
     * Returns whether the image moved; unlike the scroll methods it does not repaint.
     */
    public final boolean panLeft() {
        synchronized (this) {
            if (this.mode == 1 && this.imageOffsetX > 0) {
                this.imageOffsetX = this.imageOffsetX > 20 ? (this.imageOffsetX -= 20) : 0;
                return true;
            }
            return false;
        }
    }

    /**
     * Pans right by 20 px or by whatever width is left, e.g. image width 250, listWidth 220 and
     * offset 20 leave 10, so the offset becomes 30.
     */
    public final boolean panRight() {
        synchronized (this) {
            if (this.mode == 1 && this.image != null && this.imageOffsetX + this.listWidth < this.image.getWidth()) {
                this.imageOffsetX = this.image.getWidth() - this.imageOffsetX - this.listWidth > 20 ? (this.imageOffsetX += 20) : (this.imageOffsetX += this.image.getWidth() - this.imageOffsetX - this.listWidth);
                return true;
            }
            return false;
        }
    }

    /**
     * Acts on the type of the highlighted row. Type 32 (folder) pushes its path and lists it. Type
     * 36 ("...") either returns to the roots (null path) or pops to the parent. Type 33 (image)
     * switches to preview and loads it. Other types leave task as it is, and in every case the
     * method then wakes run.
     */
    public final void select() {
        synchronized (this) {
            if (this.items.size() == 0) {
                this.canvas.showMessage("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", 43, "Info", 0, ChatCanvas.screenState, 20);
                ((Canvas)this.canvas).repaint();
                return;
            }
            int caret = ((MenuItem)this.items.elementAt(this.selected)).type;
            if (caret == 32) {
                this.currentPath = ((MenuItem)this.items.elementAt(this.selected)).path;
                this.pathStack.addElement(this.currentPath);
                this.task = 1;
            } else if (caret == 36) {
                if (((MenuItem)this.items.elementAt(this.selected)).path == null) {
                    this.task = 0;
                } else {
                    // Pops the current directory so the new top is the parent; a non-null "..."
                    // path exists only when the stack holds more than one entry.
                    this.pathStack.removeElementAt(this.pathStack.size() - 1);
                    this.currentPath = this.pathStack.elementAt(this.pathStack.size() - 1).toString();
                    this.task = 1;
                }
            } else if (caret == 33) {
                this.mode = 1;
                this.task = 2;
                this.currentPath = ((MenuItem)this.items.elementAt(this.selected)).path;
            }
            try {
                // Legal because the monitor is held here; it ends the wait(30000) in run.
                this.notify();
            }
            catch (Exception exception) {}
            return;
        }
    }

    /**
     * Loops forever. Each pass performs the current task, sets task to -1, and repaints the
     * canvas, idle wake-ups included.
     */
    public final void run() {
        while (true) {
            if (this.task == 0) {
                // Clearing the stack makes the next folder entered the only element, which marks
                // it as a root.
                this.pathStack.removeAllElements();
                try {
                    Enumeration enumeration = FileSystemRegistry.listRoots();
                    this.items.removeAllElements();
                    while (enumeration.hasMoreElements()) {
                        String fileName;
                        // Only root names shorter than 5 characters are listed.
                        if ((fileName = (String)enumeration.nextElement()).length() >= 5) continue;
                        // A root becomes a folder row whose path is its own name.
                        this.items.addElement(new MenuItem(32, 0, fileName, fileName));
                        continue;
                    }
                }
                catch (SecurityException securityException) {
                    this.canvas.showMessage("MIDlet needs to be signed to be able to retrieve photos from the storage.", ChatCanvas.pendingState, "Error", 0, ChatCanvas.screenState, 21);
                }
                catch (Exception exception) {
                    this.canvas.showMessage("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", ChatCanvas.pendingState, "Error", 0, ChatCanvas.screenState, 21);
                }
                // Set even after a failure, so the loop waits rather than retrying.
                this.task = -1;
            } else if (this.task == 1) {
                String currPath = this.currentPath;
                this.selected = 0;
                FileConnection fc = null;
                try {
                    fc = (FileConnection)Connector.open(rootUrl + currPath, 1);
                    Enumeration fileEnum = fc.list();
                    this.items.removeAllElements();
                    // At a root, "..." gets a null path, which select reads as a return to the
                    // roots. Otherwise its path only has to be non-null, because select takes the
                    // parent from pathStack.
                    if (this.pathStack.size() == 1) {
                        this.items.addElement(new MenuItem(36, 0, null, "..."));
                    } else {
                        this.items.addElement(new MenuItem(36, 0, this.pathStack.elementAt(this.pathStack.size() - 1).toString(), "..."));
                    }
                    while (fileEnum.hasMoreElements()) {
                        Object object;
                        int type;
                        String fileName;
                        // Lower-cased only for the extension tests; the original name is kept for
                        // display and for the path.
                        String fileNameCL = (fileName = (String)fileEnum.nextElement()).toLowerCase();
                        // 32 folder, 33 image, 34 mp3, 35 other file, 36 parent entry
                        if (fileNameCL.endsWith("/")) {
                            type = 32;
                        } else if (fileNameCL.endsWith(".mp3")) {
                            type = 34;
                        } else if (!fileNameCL.endsWith(".gif") && !fileNameCL.endsWith(".jpeg") && !fileNameCL.endsWith(".jpg")) {
                            if (fileNameCL.endsWith("...")) {
                                type = 36;
                            } else {
                                type = 35;
                            }
                        } else {
                            type = 33;
                        }
                        Vector v = this.items;
                        // Directory names end in "/", so concatenation builds nested paths, e.g.
                        // "E:/" + "Images/" gives "E:/Images/".
                        object = new MenuItem(type, 0, currPath + fileName, fileName);
                        v.addElement(object);
                    }
                }
                catch (Exception exception) {
                    this.canvas.showMessage(exception.toString(), ChatCanvas.pendingState, "Error", 0, ChatCanvas.screenState, 21);
                }
                finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        }
                        catch (Exception exception) {}
                    }
                }
                this.task = -1;
            } else if (this.task == 2) {
                try {
                    // imageData is assigned only after createImage succeeds, so it is non-null
                    // only when an image was decoded.
                    byte[] data = FilePicker.readFile(this.currentPath);
                    this.image = Image.createImage(data, 0, data.length);
                    this.imageData = data;
                }
                catch (Exception e) {
                    this.imageData = null;
                    this.image = null;
                    this.statusText = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                this.task = -1;
                // Each newly loaded image is shown from its top-left corner.
                this.imageOffsetY = 0;
                this.imageOffsetX = 0;
            } else {
                // wait needs the monitor held. The 30000 ms timeout wakes the loop every 30
                // seconds even when no notify comes, and a repaint follows.
                synchronized (this) {
                    try {
                        this.wait(30000);
                    }
                    catch (Exception exception) {}
                }
            }
            ((Canvas)this.canvas).repaint();
        }
    }
}

/*
 * Runs one camera snapshot for the owning ChatCanvas. The constructor opens and starts a capture
 * player, places its video view on the owner's cameraForm and picks a snapshot size from setting
 * 8. Starting the thread then calls run(), which takes the snapshot, builds a scaled preview,
 * moves state from 1 to 2, closes the player and hands the display back to the owner. paint()
 * draws the progress text or the preview, depending on state, while snapshot stays public so the
 * owner can read the raw bytes.
 */
package bmir.gif2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import bmir.client.com.projectgoth.Roshan.ChatCanvas;
import bmir.client.com.projectgoth.Roshan.UiUtil;

public final class PhotoCapture extends Thread
{
    private ChatCanvas owner;
    
    private Player player;
    
    private VideoControl videoControl;
    
    /**
     * Encoded bytes returned by the camera; null until run() succeeds.
     */
    public byte[] snapshot;
    
    private String sizeQuery;
    
    private int contentY;
    
    private int previewWidth;
    
    private int previewHeight;
    
    /**
     * 1 while capturing and 2 once previewImage is ready; paint() branches on it, and a failed
     * run() leaves it at 1.
     */
    public int state;
    
    private Image previewImage;
    
    private int imageWidth;
    
    private int imageHeight;
    
    public PhotoCapture(final ChatCanvas owner) {
        this.snapshot = null;
        this.previewHeight = -1;
        this.state = 1;
        this.previewImage = null;
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.owner = owner;
        // Content starts 6 pixels below the owner's header offset; the value is passed to the
        // title bar drawing in paint().
        this.contentY = owner.headerOffset + 6;
        // Setting 8 selects the size appended to the encoding string in run(). Any value outside 0
        // to 8 leaves sizeQuery null, as does case 0 outside camera mode 0, so run() then asks for
        // the device's default snapshot format.
        switch (ChatCanvas.readSetting(8)) {
            case 0: {
                if (ChatCanvas.cameraMode == 0) {
                    this.sizeQuery = "&width=320&height=240";
                    break;
                }
                this.sizeQuery = null;
                break;
            }
            case 1: {
                this.sizeQuery = "&width=120&height=160";
                break;
            }
            case 2: {
                this.sizeQuery = "&width=240&height=320";
                break;
            }
            case 3: {
                this.sizeQuery = "&width=288&height=352";
                break;
            }
            case 4: {
                this.sizeQuery = "&width=480&height=640";
                break;
            }
            case 5: {
                this.sizeQuery = "&width=160&height=120";
                break;
            }
            case 6: {
                this.sizeQuery = "&width=320&height=240";
                break;
            }
            case 7: {
                this.sizeQuery = "&width=352&height=288";
                break;
            }
            case 8: {
                this.sizeQuery = "&width=640&height=480";
                break;
            }
        }
        try {
            // These handsets are opened with the still-image capture locator
            if (ChatCanvas.platform.indexOf("Nokia5300") != -1 || ChatCanvas.platform.indexOf("Nokia6233") != -1 || ChatCanvas.platform.indexOf("Nokia6085") != -1 || ChatCanvas.platform.indexOf("Nokia6131") != -1) {
                this.player = Manager.createPlayer("capture://image");
            }
            else {
                this.player = Manager.createPlayer("capture://video");
            }
            // The player must be realized before getControl can return its VideoControl.
            this.player.realize();
            this.videoControl = (VideoControl)((Controllable)this.player).getControl("VideoControl");
            // Mode 0 is USE_GUI_PRIMITIVE, which yields an LCDUI Item that can be appended to the
            // form.
            owner.cameraForm.append((Item)this.videoControl.initDisplayMode(0, null));
            if (ChatCanvas.cameraMode == 1) {
                if (ChatCanvas.platform.indexOf("EricssonW300c") >= 0) {
                    this.videoControl.setDisplaySize(116, 108);
                }
                else {
                    this.videoControl.setDisplaySize(120, 160);
                }
            }
            // Starts the live camera view that run() later snapshots.
            this.player.start();
        }
        catch (Exception ex) {
            // Releases the camera first, then fails with a new checked Exception that carries only
            // the original message.
            this.closePlayer();
            throw PhotoCapture.<RuntimeException>rethrow(new Exception(ex.getMessage()));
        }
    }
    
    // Scales the snapshot so its longer side spans three fifths of the screen
    private Image scaleImage(final Image image) {
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        // Landscape images are fitted by width and all others, including square ones, by height,
        // with the other side keeping the aspect ratio. For a 320x240 snapshot on a 240-wide
        // screen this gives 144 by 144*240/320 = 108.
        if (this.imageWidth > this.imageHeight) {
            this.previewWidth = 3 * ChatCanvas.screenWidth / 5;
            this.previewHeight = this.previewWidth * this.imageHeight / this.imageWidth;
        }
        else {
            this.previewHeight = 3 * ChatCanvas.screenHeight / 5;
            this.previewWidth = this.previewHeight * this.imageWidth / this.imageHeight;
        }
        final Image scaled = Image.createImage(this.previewWidth, this.previewHeight);
        final Graphics graphics = scaled.getGraphics();
        for (int i = 0; i < this.previewHeight; ++i) {
            for (int j = 0; j < this.previewWidth; ++j) {
                // Nearest-neighbour resampling: the clip limits drawing to pixel (j, i), and the
                // image is offset so that source pixel (j*imageWidth/previewWidth,
                // i*imageHeight/previewHeight) lands there. In the 144-wide example, j = 10 draws
                // source column 3200/144 = 22 at offset -12. Anchor 20 is TOP|LEFT.
                graphics.setClip(j, i, 1, 1);
                graphics.drawImage(image, j - j * this.imageWidth / this.previewWidth, i - i * this.imageHeight / this.previewHeight, 20);
            }
        }
        // Returns an immutable copy of the mutable drawing buffer.
        return Image.createImage(scaled);
    }
    
    public final void run() {
        synchronized (this) {
            try {
                if (this.sizeQuery == null) {
                    this.snapshot = this.videoControl.getSnapshot(null);
                }
                else {
                    this.snapshot = this.videoControl.getSnapshot(new StringBuffer("encoding=jpeg").append(this.sizeQuery).toString());
                }
                // Decodes the whole byte array into an Image before scaling it for the preview.
                this.previewImage = this.scaleImage(Image.createImage(this.snapshot, 0, this.snapshot.length));
                // Set only after the preview exists, so paint() never draws a null image in state
                // 2.
                this.state = 2;
            }
            catch (SecurityException ex) {
                this.owner.showInfo("You need to allow the application to access the mobile phone Camera. ", 43, "Error", 0, ChatCanvas.screenState, 20);
            }
            catch (MediaException ex2) {
                this.owner.showInfo(ex2.toString(), ChatCanvas.returnState, "Error", this.owner.getNextState(), ChatCanvas.screenState, 21);
            }
            finally {
                // Runs after success and after every error, caught or not, so the camera is
                // released and the owner is shown again in all cases.
                this.closePlayer();
                this.owner.navigator.setCurrent(this.owner);
            }
            // Reached only if no uncaught exception escaped; shows the preview, or the unchanged
            // progress text after a caught failure.
            this.owner.repaint();
        }
    }
    
    /**
     * Can be called more than once: a null player is skipped, and any exception from close is
     * swallowed.
     */
    public final void closePlayer() {
        try {
            if (this.player != null) {
                this.player.close();
            }
            this.videoControl = null;
            this.player = null;
        }
        catch (Exception ex) {}
    }
    
    public final void paint(final Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
        UiUtil.drawTitleBar(graphics, "Send Photo", this.contentY, false);
        // State 1 shows progress text centred horizontally (anchor 17, HCENTER|TOP) and lifted by
        // half a line. State 2 centres the preview on screen (anchor 3). Any other state shows
        // only the background and title.
        if (this.state == 1) {
            graphics.setColor(0, 0, 0);
            graphics.drawString("Processing...", ChatCanvas.screenWidth / 2, ChatCanvas.screenHeight / 2 - (graphics.getFont().getHeight() + 4) / 2, 17);
        }
        else if (this.state == 2) {
            graphics.drawImage(this.previewImage, ChatCanvas.screenWidth / 2, ChatCanvas.screenHeight / 2, 3);
        }
    }
    
    // Throws a checked exception from the constructor, which declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // Erasure makes this cast unchecked at run time, so the checked exception propagates even
        // though callers see T as RuntimeException. The return type exists only so callers can
        // write throw.
        throw (T) thrown;
    }
}

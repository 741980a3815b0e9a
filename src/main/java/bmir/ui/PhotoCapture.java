/*
 * Opens the device camera with a viewfinder on the canvas's camera form, then on its own thread
 * takes one snapshot, keeping the raw bytes in snapshot and a scaled preview for paint. The
 * constructor builds and starts the player and picks snapshot size parameters from setting 8. run
 * must follow it, since run uses the video control and closes the player when done. state moves
 * from 1, drawn as Processing..., to 2 once the preview exists.
 */
package bmir.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import bmir.client.com.projectgoth.Roshan.MainCanvas;
import bmir.client.com.projectgoth.Roshan.UiUtils;

public final class PhotoCapture extends Thread {
    private bmir.client.com.projectgoth.Roshan.MainCanvas owner;

    private VideoControl videoControl;

    private Player player;

    /**
     * Raw captured bytes, null until run succeeds.
     */
    public byte[] snapshot;

    private int scaledWidth;

    private int scaledHeight;

    private int titleHeight;

    /**
     * 1 while capturing and 2 once the preview is ready; a failed run leaves it at 1.
     */
    public int state;

    private Image preview;

    /**
     * Suffix added after encoding=jpeg; null makes run ask getSnapshot for the device default.
     */
    private String sizeParams;

    private int sourceWidth;

    private int sourceHeight;

    public PhotoCapture(bmir.client.com.projectgoth.Roshan.MainCanvas mainCanvas) {
        this.snapshot = null;
        this.scaledHeight = -1;
        this.state = 1;
        this.preview = null;
        this.sourceWidth = 0;
        this.sourceHeight = 0;
        this.owner = mainCanvas;
        this.titleHeight = mainCanvas.baselineHeight + 6;
        // Setting 8 picks the snapshot size. Value 0 asks for 320x240 only when cameraResize is 0,
        // and any value outside 0..8 leaves sizeParams null.
        switch (MainCanvas.getSetting(8)) {
        case 0: {
            if (MainCanvas.cameraResize == 0) {
                this.sizeParams = "&width=320&height=240";
            } else {
                this.sizeParams = null;
            }
            break;
        }
        case 1: {
            this.sizeParams = "&width=120&height=160";
            break;
        }
        case 2: {
            this.sizeParams = "&width=240&height=320";
            break;
        }
        case 3: {
            this.sizeParams = "&width=288&height=352";
            break;
        }
        case 4: {
            this.sizeParams = "&width=480&height=640";
            break;
        }
        case 5: {
            this.sizeParams = "&width=160&height=120";
            break;
        }
        case 6: {
            this.sizeParams = "&width=320&height=240";
            break;
        }
        case 7: {
            this.sizeParams = "&width=352&height=288";
            break;
        }
        case 8: {
            this.sizeParams = "&width=640&height=480";
            break;
        }
        default: {
            break;
        }
        }
        try {
            try {
                if (MainCanvas.deviceModel.indexOf("Nokia5300") != -1 || MainCanvas.deviceModel.indexOf("Nokia6233") != -1 || MainCanvas.deviceModel.indexOf("Nokia6085") != -1 || MainCanvas.deviceModel.indexOf("Nokia6131") != -1) {
                    this.player = Manager.createPlayer("capture://image");
                } else {
                    this.player = Manager.createPlayer("capture://video");
                }
                this.player.realize();
                this.videoControl = (VideoControl) ((Controllable) this.player).getControl("VideoControl");
                // initDisplayMode 0 is USE_GUI_PRIMITIVE, which returns an Item showing the
                // viewfinder inside the camera form.
                mainCanvas.cameraForm.append((Item) this.videoControl.initDisplayMode(0, (Object) null));
                // With cameraResize 1 the viewfinder is shrunk: one model gets 116x108 and the
                // rest 120x160.
                if (MainCanvas.cameraResize == 1) {
                    if (MainCanvas.deviceModel.indexOf("EricssonW300c") >= 0) {
                        this.videoControl.setDisplaySize(116, 108);
                    } else {
                        this.videoControl.setDisplaySize(120, 160);
                    }
                }
                this.player.start();
            } catch (Exception ex) {
                // A failure closes the player first and is rethrown as a plain Exception carrying
                // only the message. rethrowUnchecked then lets that checked exception leave the
                // constructor undeclared.
                this.closePlayer();
                throw new Exception(ex.getMessage());
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // scales the image to 3/5 of the screen by copying it pixel by pixel through a 1x1 clip
    private Image scaleImage(Image image) {
        this.sourceWidth = image.getWidth();
        this.sourceHeight = image.getHeight();
        // The longer side is fitted to 3/5 of the matching screen size and the other keeps the
        // aspect ratio, e.g. 320x240 on a 240-wide screen gives 144x108.
        if (this.sourceWidth > this.sourceHeight) {
            this.scaledWidth = 3 * MainCanvas.screenWidth / 5;
            this.scaledHeight = this.scaledWidth * this.sourceHeight / this.sourceWidth;
        } else {
            this.scaledHeight = 3 * MainCanvas.screenHeight / 5;
            this.scaledWidth = this.scaledHeight * this.sourceWidth / this.sourceHeight;
        }
        final Image scaled = Image.createImage(this.scaledWidth, this.scaledHeight);
        final Graphics graphics = scaled.getGraphics();
        for (int y = 0; y < this.scaledHeight; ++y) {
            for (int x = 0; x < this.scaledWidth; ++x) {
                // The 1x1 clip keeps only pixel (x,y), and the source is offset so that its pixel
                // (x*sourceWidth/scaledWidth, y*sourceHeight/scaledHeight) lands there. This costs
                // one drawImage per target pixel.
                graphics.setClip(x, y, 1, 1);
                graphics.drawImage(image, x - x * this.sourceWidth / this.scaledWidth, y - y * this.sourceHeight / this.scaledHeight, 20);
            }
        }
        // Returns an immutable copy of the mutable drawing buffer.
        return Image.createImage(scaled);
    }

    public final void run() {
        synchronized (this) {
            try {
                if (this.sizeParams == null) {
                    // A null type lets the device choose the snapshot encoding.
                    this.snapshot = this.videoControl.getSnapshot((String) null);
                } else {
                    this.snapshot = this.videoControl.getSnapshot("encoding=jpeg" + this.sizeParams);
                }
                this.preview = scaleImage(Image.createImage(this.snapshot, 0, this.snapshot.length));
                this.state = 2;
            } catch (SecurityException ex) {
                this.owner.showDialog("You need to allow the application to access the mobile phone Camera. ", 43, "Error", 0, MainCanvas.currentScreen, 20);
            } catch (MediaException ex) {
                this.owner.showDialog(ex.toString(), MainCanvas.pendingMode, "Error", this.owner.getActivePopup(), MainCanvas.currentScreen, 21);
            } finally {
                // On every outcome the player is released and the owner canvas is made current
                // again.
                this.closePlayer();
                this.owner.display.setCurrent(this.owner);
            }
            // Reached only when run ends without an uncaught exception.
            this.owner.repaint();
        }
    }

    public final void closePlayer() {
        // Can be called repeatedly: a null player is skipped and exceptions from close are
        // ignored.
        try {
            if (this.player != null) {
                this.player.close();
            }
            this.player = null;
            this.videoControl = null;
        } catch (Exception ex) {
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        UiUtils.drawTitleBar(graphics, "Send Photo", this.titleHeight, false);
        if (this.state == 1) {
            graphics.setColor(0, 0, 0);
            // Anchor 17 is TOP|HCENTER; the text is raised by half a line height plus 2 so it sits
            // near the centre.
            graphics.drawString("Processing...", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - (graphics.getFont().getHeight() + 4) / 2, 17);
            return;
        }
        if (this.state == 2) {
            // Anchor 3 (HCENTER|VCENTER) centres the preview. Any state other than 1 or 2 draws
            // only the background and title.
            graphics.drawImage(this.preview, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 3);
            return;
        }
    }

    // throws a checked exception from the constructor without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original Throwable is thrown unchanged; the
        // return type only lets the caller write throw at the call site.
        throw (T) thrown;
    }
}

/*
 * Runs one camera capture. The constructor opens a capture Player, puts its viewfinder Item on the
 * owner's cameraForm and starts it. The thread's run then takes a single snapshot, decodes and
 * scales it, closes the player and returns the display to the owner canvas. state starts at 1,
 * while paint shows "Processing...", and becomes 2 once the scaled image is ready, which paint
 * then centres under a "Send Photo" title bar. The raw bytes stay in the public snapshot field,
 * and run depends on the VideoControl the constructor set up.
 */
package bmir.chat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import bmir.chat.com.projectgoth.Roshan.MessengerCanvas;
import bmir.chat.com.projectgoth.Roshan.UiUtils;

public final class PhotoCapture extends Thread {

    private MessengerCanvas owner;
    private VideoControl videoControl;
    private Player player;
    public byte[] snapshot = null;
    private int scaledWidth;
    private int scaledHeight;
    private int titleHeight;
    /**
     * Stays 1 while capturing or after a failure, and becomes 2 once snapshotImage holds the
     * scaled picture.
     */
    public int state = 1;
    private Image snapshotImage = null;
    /**
     * Query suffix appended to "encoding=jpeg" for getSnapshot; null takes the device's default
     * snapshot instead.
     */
    private String sizeParams;
    private int imageWidth = 0;
    private int imageHeight = 0;

    public PhotoCapture(MessengerCanvas owner) {
        this.owner = owner;
        titleHeight = this.owner.fontHeight + 6;
        // Setting 8 picks the snapshot size; 0 means 320x240 unless cameraSizeFlag is non-zero,
        // and any value outside 0..8 leaves sizeParams null.
        switch (MessengerCanvas.readSetting(8)) {
            default:
                break;
            case 0:
                if (MessengerCanvas.cameraSizeFlag == 0) {
                    sizeParams = "&width=320&height=240";
                } else {
                    sizeParams = null;
                }
                break;
            case 1:
                sizeParams = "&width=120&height=160";
                break;
            case 2:
                sizeParams = "&width=240&height=320";
                break;
            case 3:
                sizeParams = "&width=288&height=352";
                break;
            case 4:
                sizeParams = "&width=480&height=640";
                break;
            case 5:
                sizeParams = "&width=160&height=120";
                break;
            case 6:
                sizeParams = "&width=320&height=240";
                break;
            case 7:
                sizeParams = "&width=352&height=288";
                break;
            case 8:
                sizeParams = "&width=640&height=480";
                break;
        }
        try {
            // A few device models matched by name open the still-image capture locator, and all
            // others open the video locator.
            if (MessengerCanvas.deviceModel.indexOf("Nokia5300") != -1 || (MessengerCanvas.deviceModel.indexOf("Nokia6233") != -1 || (MessengerCanvas.deviceModel.indexOf("Nokia6085") != -1 || MessengerCanvas.deviceModel.indexOf("Nokia6131") != -1))) {
                player = Manager.createPlayer("capture://image");
            } else {
                player = Manager.createPlayer("capture://video");
            }
            player.realize();
            videoControl = (VideoControl) (((Controllable) player).getControl("VideoControl"));
            // Mode 0 is VideoControl.USE_GUI_PRIMITIVE, which with a null second argument returns
            // an LCDUI Item that can be appended to the form.
            this.owner.cameraForm.append((Item) (videoControl.initDisplayMode(0, null)));
            // cameraSizeFlag 1 shrinks the viewfinder, to 116x108 on one model and 120x160 on the
            // rest.
            if (MessengerCanvas.cameraSizeFlag == 1) {
                if (MessengerCanvas.deviceModel.indexOf("EricssonW300c") >= 0) {
                    videoControl.setDisplaySize(116, 108);
                } else {
                    videoControl.setDisplaySize(120, 160);
                }
            }
            player.start();
        } catch (Exception ex) {
            closePlayer();
            throw sneakyThrow(new Exception(ex.getMessage()));
        }
    }

    /**
     * Fits the longer side to three fifths of the matching screen side and keeps the aspect ratio;
     * a 640x480 image on a 240-wide screen becomes 144x108.
     */
    private Image scaleImage(Image srcImage) {
        imageWidth = srcImage.getWidth();
        imageHeight = srcImage.getHeight();
        if (imageWidth > imageHeight) {
            scaledWidth = 3 * MessengerCanvas.screenWidth / 5;
            scaledHeight = scaledWidth * imageHeight / imageWidth;
        } else {
            scaledHeight = 3 * MessengerCanvas.screenHeight / 5;
            scaledWidth = scaledHeight * imageWidth / imageHeight;
        }
        Image tImage = Image.createImage(scaledWidth, scaledHeight);
        Graphics g = tImage.getGraphics();
        for (int j = 0; j < scaledHeight; ++j) {
            for (int i = 0; i < scaledWidth; ++i) {
                g.setClip(i, j, 1, 1);
                // Nearest-neighbour copy: clipping to one pixel and offsetting the source draws
                // source pixel i*imageWidth/scaledWidth at i, so i 10 gives 10*640/144 = 44 and dx
                // -34. This costs one drawImage per output pixel.
                int dx = i - i * imageWidth / scaledWidth;
                int dy = j - j * imageHeight / scaledHeight;
                g.drawImage(srcImage, dx, dy, 4 | 16);
            }
        }
        // Returns an immutable copy of the mutable drawing buffer.
        return Image.createImage(tImage);
    }

    /**
     * A SecurityException or MediaException shows an error and leaves state at 1; the finally
     * block closes the player and puts the owner back on screen in every case.
     */
    public final void run() {
        synchronized (this) {
            try {
                if (sizeParams == null) {
                    snapshot = videoControl.getSnapshot(null);
                } else {
                    snapshot = videoControl.getSnapshot("encoding=jpeg" + sizeParams);
                }
                snapshotImage = scaleImage(Image.createImage(snapshot, 0, snapshot.length));
                state = 2;
            } catch (SecurityException se) {
                owner.showMessage("You need to allow the application to access the mobile phone Camera. ", 43, "Error", 0, MessengerCanvas.currentScreen, 20);
            } catch (MediaException me) {
                owner.showMessage(me.toString(), MessengerCanvas.returnState, "Error", owner.getState(), MessengerCanvas.currentScreen, 21);
            } finally {
                closePlayer();
                owner.displayManager.setCurrent(owner);
            }
            ((Canvas) owner).repaint();
        }
    }

    /**
     * Can run more than once: a null player is skipped, and errors from close are ignored.
     */
    public final void closePlayer() {
        try {
            if (player != null) {
                player.close();
            }
            player = null;
            videoControl = null;
        } catch (Exception ce) {
        }
    }

    /**
     * The anchors are 16|1 (TOP|HCENTER) for the text and 1|2 (HCENTER|VCENTER) for the image,
     * which is centred on the screen.
     */
    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, MessengerCanvas.screenWidth, MessengerCanvas.screenHeight);
        UiUtils.drawTitleBar(g, "Send Photo", titleHeight, false);
        if (state == 1) {
            g.setColor(0, 0, 0);
            g.drawString("Processing...", MessengerCanvas.screenWidth / 2, MessengerCanvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, 16 | 1);
        } else if (state == 2) {
            g.drawImage(snapshotImage, MessengerCanvas.screenWidth / 2, MessengerCanvas.screenHeight / 2, 1 | 2);
        }
    }

    // Throws a checked exception without declaring it on the constructor
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // checked exception passes through unchecked; the declared return type only lets callers
        // write throw before the call.
        throw (T) thrown;
    }
}

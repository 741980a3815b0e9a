/*
 * Runs the camera for one photo. The constructor opens a capture player, puts its viewfinder on
 * the canvas form and starts it. run, executed on this thread, takes a JPEG snapshot, scales it
 * for the screen and releases the camera. state moves from 1 to 2 once the scaled image is ready,
 * and paint shows a waiting message until then. snapshotData keeps the raw bytes for the caller.
 */
package bmir.chatui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoCapture extends Thread {
    private bmir.chatui.com.projectgoth.Roshan.MainCanvas canvas;
    private VideoControl videoControl;
    private Player player;
    /**
     * Raw bytes from getSnapshot; they stay null when the snapshot fails.
     */
    public byte[] snapshotData = null;
    private int scaledWidth;
    private int scaledHeight = -1;
    private int titleY;
    /**
     * 1 while waiting, 2 once snapshot holds the scaled image; a failed snapshot leaves it at 1.
     */
    public int state = 1;
    private Image snapshot = null;
    /**
     * Query appended to the JPEG encoding string; null asks the camera for its default snapshot
     * format.
     */
    private String sizeParams;
    private int imageWidth = 0;
    private int imageHeight = 0;

    public PhotoCapture(bmir.chatui.com.projectgoth.Roshan.MainCanvas canvas) {
        this.canvas = canvas;
        titleY = this.canvas.titleHeight + 6;
        // Setting 8 picks the snapshot size. Value 0 means 320 by 240 only for camera type 0; with
        // another camera type, or any value outside 0 to 8, the device chooses.
        switch (bmir.chatui.com.projectgoth.Roshan.MainCanvas.getSetting(8)) {
            case 0:
                if (bmir.chatui.com.projectgoth.Roshan.MainCanvas.cameraType == 0) {
                    sizeParams = "&width=320&height=240";
                    break;
                }
                sizeParams = null;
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
            // These device models open the image capture locator, and all others open the video
            // one.
            if (bmir.chatui.com.projectgoth.Roshan.MainCanvas.deviceModel.indexOf("Nokia5300") != -1 || bmir.chatui.com.projectgoth.Roshan.MainCanvas.deviceModel.indexOf("Nokia6233") != -1 || bmir.chatui.com.projectgoth.Roshan.MainCanvas.deviceModel.indexOf("Nokia6085") != -1 || bmir.chatui.com.projectgoth.Roshan.MainCanvas.deviceModel.indexOf("Nokia6131") != -1) {
                player = Manager.createPlayer("capture://image");
            } else {
                player = Manager.createPlayer("capture://video");
            }
            player.realize();
            videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
            // Display mode 0 is the GUI-primitive mode, whose result is an Item that can be
            // appended to the form as the viewfinder.
            this.canvas.form.append((Item) videoControl.initDisplayMode(0, null));
            // Camera type 1 gets a fixed viewfinder size, smaller on one model.
            if (bmir.chatui.com.projectgoth.Roshan.MainCanvas.cameraType == 1) {
                if (bmir.chatui.com.projectgoth.Roshan.MainCanvas.deviceModel.indexOf("EricssonW300c") >= 0) {
                    videoControl.setDisplaySize(116, 108);
                } else {
                    videoControl.setDisplaySize(120, 160);
                }
            }
            player.start();
        } catch (Exception e) {
            // Closing the player before rethrowing frees the camera. Only the message of the
            // caught exception is carried into the new one.
            release();
            throw sneakyThrow(new Exception(e.getMessage()));
        }
    }

    /**
     * Fits the image to three fifths of the screen along its longer side and keeps the aspect
     * ratio, storing the sizes in the fields. For example, a 320 by 240 snapshot on a
     * 240-pixel-wide screen becomes 144 by 108.
     */
    private Image scaleImage(Image source) {
        imageWidth = source.getWidth();
        imageHeight = source.getHeight();

        if (imageWidth > imageHeight) {
            scaledWidth = (3 * bmir.chatui.com.projectgoth.Roshan.MainCanvas.screenWidth) / 5;
            scaledHeight = scaledWidth * imageHeight / imageWidth;
        } else {
            scaledHeight = (3 * bmir.chatui.com.projectgoth.Roshan.MainCanvas.screenHeight) / 5;
            scaledWidth = scaledHeight * imageWidth / imageHeight;
        }

        Image target;
        Graphics g = (target = Image.createImage(scaledWidth, scaledHeight)).getGraphics();

        for (int y = 0; y < scaledHeight; ++y) {
            for (int x = 0; x < scaledWidth; ++x) {
                // Each target pixel is drawn through a 1 by 1 clip, with the source shifted so
                // that source pixel x*imageWidth/scaledWidth lands on x. For x 10 in the example
                // that is source pixel 22, drawn at -12.
                g.setClip(x, y, 1, 1);
                g.drawImage(source, x - (x * imageWidth) / scaledWidth, y - (y * imageHeight) / scaledHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Returns an immutable copy of the mutable drawing buffer.
        return Image.createImage(target);
    }

    /**
     * Holds this object's lock for the whole capture. Security and media failures raise an alert
     * and leave state at 1. The finally block always releases the camera and puts the canvas back
     * on screen.
     */
    @Override
    public final void run() {
        synchronized (this) {
            try {
                if (sizeParams == null) {
                    snapshotData = videoControl.getSnapshot(null);
                } else {
                    snapshotData = videoControl.getSnapshot(new StringBuffer("encoding=jpeg").append(sizeParams).toString());
                }

                snapshot = scaleImage(Image.createImage(snapshotData, 0, snapshotData.length));
                state = 2;
            } catch (SecurityException e) {
                canvas.showAlert("You need to allow the application to access the mobile phone Camera. ", 43, "Error", 0, bmir.chatui.com.projectgoth.Roshan.MainCanvas.softKeyState, 20);
            } catch (MediaException e) {
                canvas.showAlert(e.toString(), bmir.chatui.com.projectgoth.Roshan.MainCanvas.errorCode, "Error", canvas.getAlertType(), bmir.chatui.com.projectgoth.Roshan.MainCanvas.softKeyState, 21);
            } finally {
                release();
                canvas.display.setCurrent(canvas);
            }

            ((Canvas) canvas).repaint();
        }
    }

    /**
     * Closes the player if one is open and drops both references, discarding any exception from
     * close. A second call finds player null and only clears the fields.
     */
    public final void release() {
        try {
            if (player != null) {
                player.close();
            }

            player = null;
            videoControl = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the screen white under a title bar. It then shows the waiting text while state is 1,
     * or the scaled photo centred once state is 2.
     */
    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, bmir.chatui.com.projectgoth.Roshan.MainCanvas.screenWidth, bmir.chatui.com.projectgoth.Roshan.MainCanvas.screenHeight);
        bmir.chatui.com.projectgoth.Roshan.UiUtil.drawTitleBar(g, "Send Photo", titleY, false);
        if (state == 1) {
            g.setColor(0, 0, 0);
            g.drawString("Processing...", bmir.chatui.com.projectgoth.Roshan.MainCanvas.screenWidth / 2, bmir.chatui.com.projectgoth.Roshan.MainCanvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (state == 2) {
            g.drawImage(snapshot, bmir.chatui.com.projectgoth.Roshan.MainCanvas.screenWidth / 2, bmir.chatui.com.projectgoth.Roshan.MainCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Rethrows a checked exception from the constructor without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package bmir.gif3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import bmir.gif3.com.projectgoth.Roshan.AppState;
import bmir.gif3.com.projectgoth.Roshan.UiHelper;

/**Takes a photo with the phone camera and shows its preview*/
public final class PhotoCapture extends Thread {

    /**Canvas to display captured photo*/
    private AppState owner;

    /**Video controller*/
    private VideoControl videoControl;

    /**Video player*/
    private Player player;

    /**Snapshot data*/
    public byte[] snapshotData = null;

    /**Width of the thumbnail image*/
    private int thumbWidth;

    /**Height of the thumbnail image*/
    private int thumbHeight = -1;

    /**Y-axis value to draw header*/
    private int titleY;

    /**Processing state*/
    public int state = 1;

    /**
     * Scaled preview of the captured photo
     */
    private Image thumbnail = null;

    /**
     * Query parameter to be set
     */
    private String queryParams;

    /**Source image width*/
    private int srcWidth = 0;

    /**Source image height*/
    private int srcHeight = 0;

    /**Constructor*/
    public PhotoCapture(AppState canvas) {
        // Any setup failure leaves through rethrow unchanged, after the inner catch has closed the
        // player, so a failed constructor never keeps the camera open.
        try {

            /*Initialize variables*/
            owner = canvas;
            titleY = owner.contentTop + 6;

            /*Set resolution for photo*/
            switch (AppState.getSetting(8)) {
                // Setting 8 picks the snapshot size; a null queryParams, from case 0 with
                // cameraSize not 0 or an unknown setting, lets the device choose. Each string
                // starts with & because it is appended to encoding=jpeg.
                case 0:
                    /*If set to lowest resolution*/
                    if (AppState.cameraSize == 0) {
                        queryParams = "&width=320&height=240";
                    } else {
                        queryParams = null;
                    }
                    break;
                case 1:
                    queryParams = "&width=120&height=160";
                    break;
                case 2:
                    queryParams = "&width=240&height=320";
                    break;
                case 3:
                    queryParams = "&width=288&height=352";
                    break;
                case 4:
                    queryParams = "&width=480&height=640";
                    break;
                case 5:
                    queryParams = "&width=160&height=120";
                    break;
                case 6:
                    queryParams = "&width=320&height=240";
                    break;
                case 7:
                    queryParams = "&width=352&height=288";
                    break;
                case 8:
                    queryParams = "&width=640&height=480";
                    break;
                default:
                    break;
            }

            try {
                // The listed models use the image capture locator; all others use the video one.
                if ((AppState.deviceModel.indexOf("Nokia5300") != -1) || (AppState.deviceModel.indexOf("Nokia6233") != -1) || (AppState.deviceModel.indexOf("Nokia6085") != -1) || (AppState.deviceModel.indexOf("Nokia6131") != -1)) {
                    /*These models capture through the image locator*/
                    player = Manager.createPlayer("capture://image");
                } else {
                    player = Manager.createPlayer("capture://video");
                }
                /*Realize it*/
                player.realize();
                /*Get camera attributes*/
                videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
                // initDisplayMode must run before setDisplaySize, which MMAPI rejects otherwise;
                // the viewfinder is shown as an Item on cameraForm.
                owner.cameraForm.append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
                /*Set the display size*/
                if (AppState.cameraSize == 1) {
                    // With cameraSize 1, one model gets 116 x 108 and all others 120 x 160.
                    if (AppState.deviceModel.indexOf("EricssonW300c") >= 0) {
                        videoControl.setDisplaySize(116, 108);
                    } else {
                        videoControl.setDisplaySize(120, 160);
                    }
                }
                /*Start the player*/
                player.start();
            } catch (Exception ex) {
                release();
                throw new Exception(ex.getMessage());
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**Scale the image to a thumbnail
     * @param source source image
     * @return thumbnail image*/
    private Image scale(Image source) {
        /*Store the source*/
        srcWidth = source.getWidth();
        srcHeight = source.getHeight();
        /*If the image's with is more than height*/
        if (srcWidth > srcHeight) {
            /*Convert the image to 3/5 of the screen width with same ratio*/
            thumbWidth = (AppState.screenWidth * 3) / 5;
            // Landscape: width is 3/5 of the screen and height keeps the ratio; a 176 wide screen
            // and a 640 x 480 shot give 105 x 78.
            thumbHeight = (srcHeight * thumbWidth) / srcWidth;
        }
        /*If the image's width is less than height*/
        else {
            /*Convert the image to 3/5 of the screen height with same ratio*/
            thumbHeight = (AppState.screenHeight * 3) / 5;
            // Square or portrait: height is 3/5 of the screen; a 208 high screen and a 240 x 320
            // shot give 93 x 124.
            thumbWidth = (srcWidth * thumbHeight) / srcHeight;
        }

        /*Copy the image for thumb*/
        Image dest = Image.createImage(thumbWidth, thumbHeight);
        /*Get the graphics*/
        Graphics graphics = dest.getGraphics();
        // Nearest-neighbour scaling: for each 1 x 1 clip the source is offset so its pixel
        // (x*srcWidth/thumbWidth, y*srcHeight/thumbHeight) lands on (x, y), one draw per thumbnail
        // pixel.
        for (int y = 0; y < thumbHeight; y++) {
            for (int x = 0; x < thumbWidth; x++) {
                /*Set clip*/
                graphics.setClip(x, y, 1, 1);
                /*Scale the image*/
                int dx = x - (x * srcWidth / thumbWidth);
                int dy = y - (y * srcHeight / thumbHeight);
                graphics.drawImage(source, dx, dy, Graphics.LEFT | Graphics.TOP);
            }
        }


        // Returns an immutable copy of the drawing buffer.
        return Image.createImage(dest);
    }

    /**Start of the thread execution*/
    public final void run() {
        /*Lock the photo capture object*/
        synchronized (this) {
            try {
                // Null asks for the device's default snapshot format.
                if (queryParams == null) {
                    snapshotData = videoControl.getSnapshot(null);
                } else {
                    snapshotData = videoControl.getSnapshot("encoding=jpeg" + queryParams);
                }
                /*Extract the snapshot from the camera*/
                Image sourceImage = Image.createImage(snapshotData, 0, snapshotData.length);
                thumbnail = scale(sourceImage);
                /*Change the state*/
                state = 2;
            } catch (SecurityException ex) {
                // Denied camera permission ends here; state stays 1, so paint keeps showing
                // Processing.
                owner.showErrorAlert("You need to allow the application to access the mobile phone Camera. ", 43, "Error", 0, AppState.commandSet, 20);
            } catch (MediaException ex) {
                owner.showErrorAlert(ex.toString(), AppState.errorCode, "Error", owner.getState(), AppState.commandSet, 21);
            } finally {
                /*Release the player*/
                release();
                /*Set current*/
                owner.display.setCurrent(owner);
            }
            owner.repaint();
        }
    }

    /**Release the player resources*/
    public final void release() {
        // Called from the constructor's catch and run's finally; once player is null a later call
        // only clears fields.
        try {
            /*Close the player*/
            if (player != null) {
                player.close();
            }
            /*Clear up the variables*/
            player = null;
            videoControl = null;
        } catch (Exception ex) {
        }
    }

    /**Paint the capture screen
     * @param g graphics context*/
    public final void paint(Graphics g) {
        /*Clear the screen*/
        g.setColor(0xff, 0xff, 0xff);
        g.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
        /*Draw titlebar header*/
        UiHelper.drawTitleBar(g, "Send Photo", titleY, false);

        // State 1 shows Processing, 2 the centred thumbnail; any other value only the title bar.
        if (state == 1) {
            /*Set the color*/
            g.setColor(0x00, 0x00, 0x00);
            /*As image is still process, show message*/
            g.drawString("Processing...", AppState.screenWidth / 2, (AppState.screenHeight / 2) - ((g.getFont().getHeight() + 4) / 2), Graphics.HCENTER | Graphics.TOP);
        } else if (state == 2) {
            g.drawImage(thumbnail, AppState.screenWidth / 2, AppState.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**Throws a checked exception without declaring it*/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

}

package bmir.gif;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import bmir.protocol.com.projectgoth.Roshan.ChatCanvas;
import bmir.protocol.com.projectgoth.Roshan.Utils;

/**
 * Captures a photo from the phone camera and shows a scaled preview.
 */
public final class CameraCapture extends Thread
{
    private ChatCanvas owner;

    private VideoControl videoControl;

    private Player player;

    public byte[] photoData = null;

    /**
     * previewHeight starts at -1 until a photo has been scaled; previewWidth starts at 0.
     */
    private int previewWidth, previewHeight = -1, menuY;

    /**
     * 1 is processing, 2 is preview ready; paint draws nothing else for any other value.
     */
    public int state = 1;

    private Image photo = null;

    private String sizeParam;

    private int imageWidth = 0, imageHeight = 0;

    public CameraCapture(ChatCanvas canvas)
    {
        owner = canvas;
        menuY = owner.baselineOffset + 6;

        // Construct the capture JPEG request string for snapshot
        switch (ChatCanvas.getSetting(8)) {
        // Setting 0 in camera mode 0 fixes 320x240; in other modes sizeParam stays null, so the
        // snapshot uses the device default size.
        case 0: // default (WYSIWYG unless in picture mode)
            if (ChatCanvas.cameraMode == 0)
            {
                sizeParam = "&width=320&height=240";
            }
            else
            {
                sizeParam = null;
            }
            break;
        case 1:
            sizeParam = "&width=120&height=160";
            break;
        case 2:
            sizeParam = "&width=240&height=320";
            break;
        case 3:
            sizeParam = "&width=288&height=352";
            break;
        case 4:
            sizeParam = "&width=480&height=640";
            break;
        case 5:
            sizeParam = "&width=160&height=120";
            break;
        case 6:
            sizeParam = "&width=320&height=240";
            break;
        case 7:
            sizeParam = "&width=352&height=288";
            break;
        case 8:
            sizeParam = "&width=640&height=480";
            break;
        }

        // Check if camera is available
        try
        {
            // ensure cleanup
            try
            {
                // These four Nokia models open the camera with the image locator; all others use
                // the video locator.
                if (ChatCanvas.deviceModel.indexOf("Nokia5300") == -1 &&
                    ChatCanvas.deviceModel.indexOf("Nokia6233") == -1 &&
                    ChatCanvas.deviceModel.indexOf("Nokia6085") == -1 &&
                    ChatCanvas.deviceModel.indexOf("Nokia6131") == -1)
                {
                    player = Manager.createPlayer("capture://video");
                }
                else
                { // these Nokia models capture through the image locator
                    player = Manager.createPlayer("capture://image");
                }

                player.realize();

                // Grab the video control and set it to the current display
                videoControl = (VideoControl) ((Controllable) player)
                    .getControl("VideoControl");

                // The viewfinder is shown as an item on the owner's camera form, so it needs that
                // form and not the canvas.
                owner.cameraForm.append( (Item) videoControl.initDisplayMode(VideoControl
                    .USE_GUI_PRIMITIVE, null));

                // Camera mode 1 sets a fixed portrait viewfinder; the W300c needs a slightly
                // smaller size.
                if (ChatCanvas.cameraMode == 1)
                {
                    if (ChatCanvas.deviceModel.indexOf("EricssonW300c") >= 0)
                    {
                        videoControl.setDisplaySize( (116), (108));
                    }
                    else
                    {
                        videoControl.setDisplaySize( (120), (160));
                    }
                }

                player.start();
            } /* ensure player is cleaned up in case of exception */
            catch (Exception e)
            {
                // Releases the camera before passing the failure on, so a half-built player never
                // stays open. The new exception keeps only the message.
                closePlayer();
                throw new Exception(e.getMessage());
            }
        }
        catch (Throwable failure)
        { // pass the exception on unchanged without declaring it
            // The constructor rethrows any failure, including checked MediaException, without
            // declaring it; callers must catch Throwable to notice it.
            throw sneakyThrow(failure);
        }
    }

    /**
     * Scales to 3/5 of the screen along the longer side and keeps the aspect ratio. Example:
     * 640x480 on a 240-wide screen gives 144x108. Each pixel is copied by clipping and shifting
     * the source image.
     */
    private Image scaleImage(Image srcImage)
    {
        imageWidth = srcImage.getWidth();
        imageHeight = srcImage.getHeight();
        if (imageWidth > imageHeight)
        {
            previewWidth = 3 * ChatCanvas.screenWidth / 5;
            previewHeight =
                (previewWidth * imageHeight) / imageWidth;
        }
        else
        {
            previewHeight = 3 * ChatCanvas.screenHeight / 5;
            previewWidth =
                (previewHeight * imageWidth) / imageHeight;
        }
        Image srcBack = Image.createImage(previewWidth, previewHeight);
        int srcx, srcy;
        Graphics g1 = srcBack.getGraphics();

        for (int ii = 0; ii < previewHeight; ii++)
        {
            for (int jj = 0; jj < previewWidth; jj++)
            {
                int c, r;
                c = ii * imageHeight;
                r = jj * imageWidth;
                // Offset that moves source column jj*imageWidth/previewWidth under target column
                // jj.
                srcx = jj - (r / previewWidth);
                srcy = ii - (c / previewHeight);
                g1.setClip(jj, ii, 1, 1);
                g1.drawImage(srcImage, srcx, srcy, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Returns an immutable copy of the drawn buffer.
        return Image.createImage(srcBack);
    }

    public final void run()
    { /* This method wraps the actual video frame capture in an MMAPI snapshot */
        synchronized(this)
        {
            // Capture the image
            try
            {
                if (sizeParam == null)
                { // fallback to WYSIWYG
                    // A null type lets the device choose the snapshot format and size.
                    photoData = videoControl.getSnapshot(null);
                }
                else
                { // use the configured capture size
                    photoData = videoControl.getSnapshot("encoding=jpeg" + sizeParam);
                }

                // Shrink it to the display dimensions and to fit and Image object
                photo = scaleImage(Image.createImage(photoData, 0, photoData.length));
                // Only a successful capture and scale sets the preview state, so paint does not
                // draw a photo that was never made.
                state = 2; // set to display preview state

            }
            catch (SecurityException se)
            { // user did not grant security dialog prompt
                owner
                    .showMessage(
                    "You need to allow the application to access the mobile phone Camera. ",
                    43, "Error",
                    0, ChatCanvas.screenState, 20);
            }
            catch (MediaException me)
            { // capture operation failed
                owner
                    .showMessage(me.toString(), ChatCanvas.pendingState,
                    "Error", owner.getCurrentMode(),
                    ChatCanvas.screenState, 21);
            }
            finally
            { // switch app UI to show preview or camera form error
                // Runs on success and failure alike, so the camera is always freed and the canvas
                // shown again.
                closePlayer();
                owner.display.setCurrent(owner);
            } // finally
            ((Canvas) owner).repaint();
        } // synchronized
    } // run()

    /**
     * Close failures are ignored; the fields may stay set when close throws.
     */
    public final void closePlayer() // close camera
    {
        try
        {
            if (player != null)
            {
                player.close();
            }
            player = null;
            videoControl = null;
        }
        catch (Exception e)
        { // cleanup any resources allocated by player
        }
    }

    public final void paint(Graphics gc)
    // paint the capture screen
    {
        gc.setColor(255, 255, 255);
        gc.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
        Utils.drawTitleBar(gc, "Send Photo", menuY, false);
        if (state == 1)
        {
            // display alert help text
            gc.setColor(0, 0, 0);
            gc.drawString("Processing...", ChatCanvas.screenWidth / 2, ChatCanvas.screenHeight /
                2 - ( (gc.getFont().getHeight() + 4) / 2), Graphics.TOP | Graphics.HCENTER);
        }
        else if (state == 2)
        {
            gc.drawImage(photo, ChatCanvas.screenWidth / 2, ChatCanvas.screenHeight / 2,
                         Graphics.VCENTER | Graphics.HCENTER);
        }
    } // paint()

    /**
     * The unchecked cast lets a checked exception leave a method that does not declare it; the
     * return type exists only so callers can write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}

/*
 * Captures one still photo from the phone camera through the Mobile Media API and shows it scaled
 * on the canvas. The constructor opens and starts a camera player and adds its viewfinder item to
 * the owner's camera form. run, on this thread, takes the snapshot, keeps the encoded bytes in
 * snapshotData, builds a thumbnail and moves state from 1 to 2. run always closes the player
 * afterwards, so each instance takes a single photo, while paint shows either a waiting text or
 * the thumbnail.
 */
package bmir.emoticon;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;

import bmir.emoticon.com.projectgoth.Roshan.MainCanvas;
import bmir.emoticon.com.projectgoth.Roshan.UiUtil;

public final class PhotoCapture extends Thread {
    private VideoControl videoControl;
    /**
     * Encoded bytes exactly as getSnapshot returned them; stays null until a snapshot succeeds.
     */
    public byte[] snapshotData = null;
    /**
     * 1 until run succeeds, then 2; paint chooses what to draw by it.
     */
    public int state = 1;
    private MainCanvas owner;
    private Player player;
    /**
     * Suffix appended to encoding=jpeg; null asks the camera for its default snapshot format.
     */
    private String sizeParams;
    private int imageHeight;
    private int imageWidth;
    private int thumbWidth;
    private int thumbHeight = -1;
    private Image snapshot = null;
    private int titleY;


    public PhotoCapture(MainCanvas owner) throws Exception {
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.owner = owner;
        titleY = owner.fontBaseline + 6;

        // Setting 8 picks the snapshot size. Values outside 0..8 leave sizeParams null, as does 0
        // when the camera type is not 0.
        int i = MainCanvas.readSetting(8);
        switch (i) {
            case 0: {
                if (MainCanvas.cameraType == 0) {
                    sizeParams = "&width=320&height=240";
                }
                else {
                    sizeParams = null;
                }
                break;
            }
            case 1: {
                sizeParams = "&width=120&height=160";
                break;
            }
            case 2: {
                sizeParams = "&width=240&height=320";
                break;
            }
            case 3: {
                sizeParams = "&width=288&height=352";
                break;
            }
            case 4: {
                sizeParams = "&width=480&height=640";
                break;
            }
            case 5: {
                sizeParams = "&width=160&height=120";
                break;
            }
            case 6: {
                sizeParams = "&width=320&height=240";
                break;
            }
            case 7: {
                sizeParams = "&width=352&height=288";
                break;
            }
            case 8: {
                sizeParams = "&width=640&height=480";
                break;
            }
        }

        try {
            // Four device models named here get the image capture locator; every other model gets
            // the video one.
            if (MainCanvas.deviceModel.indexOf("Nokia5300") == -1 && MainCanvas.deviceModel.indexOf("Nokia6233") == -1 && MainCanvas.deviceModel.indexOf("Nokia6085") == -1 && MainCanvas.deviceModel.indexOf("Nokia6131") == -1) {
                this.player = Manager.createPlayer("capture://video");
            }
            else {
                this.player = Manager.createPlayer("capture://image");
            }
            this.player.realize();
            this.videoControl = (VideoControl) ((Controllable) this.player).getControl("VideoControl");
            // The viewfinder is placed on the owner's camera form as a GUI item, so that form must
            // already exist.
            this.owner.cameraForm.append((Item) this.videoControl.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null));
            // Camera type 1 gets a fixed viewfinder size, smaller on one listed model.
            if (MainCanvas.cameraType == 1) {
                if (MainCanvas.deviceModel.indexOf("EricssonW300c") >= 0) {
                    this.videoControl.setDisplaySize(116, 108);
                }
                else {
                    this.videoControl.setDisplaySize(120, 160);
                }
            }
            this.player.start();
            return;
        }
        catch (Exception e) {
            // On any failure the player is closed before rethrowing; the new Exception keeps only
            // the message, not the type or stack trace.
            this.release();
            throw new Exception(e.getMessage());
        }
    }


    /**
     * Fits the longer side to 3/5 of the canvas: a 320x240 shot on a 240-wide canvas becomes 144
     * by 144*240/320 = 108. Scaling is nearest neighbour, with one drawImage per target pixel.
     */
    private Image scaleImage(Image rawimage) {
        imageWidth = rawimage.getWidth();
        imageHeight = rawimage.getHeight();
        if (imageWidth > imageHeight) {
            thumbWidth = 3 * MainCanvas.canvasWidth / 5;
            thumbHeight = thumbWidth * imageHeight / imageWidth;
        }
        else {
            thumbHeight = 3 * MainCanvas.canvasHeight / 5;
            thumbWidth = thumbHeight * imageWidth / imageHeight;
        }

        Image op = null;
        Graphics gp;
        gp = (op = Image.createImage(thumbWidth, thumbHeight)).getGraphics();
        for (int clp = 0; clp < thumbHeight; ++clp) {
            for (int x = 0; x < thumbWidth; ++x) {
                // Clipping to one pixel and offsetting the source by (x-oxp, clp-oyp) copies
                // source pixel (oxp, oyp) to (x, clp).
                gp.setClip(x, clp, 1, 1);
                int oxp = x * imageWidth / thumbWidth;
                int oyp = clp * imageHeight / thumbHeight;
                gp.drawImage(rawimage, x - oxp, clp - oyp, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Returns an immutable copy of the mutable drawing buffer.
        return Image.createImage(op);
    }
  /**
   * Runs on this thread after start. Security and media errors become an info screen and leave
   * state at 1. Other exceptions still pass through finally, which closes the player and brings
   * the owner canvas back.
   */
  public final void run()  {
        synchronized(this){
        try {
            if (this.sizeParams == null) {
                snapshotData = videoControl.getSnapshot(null);
            } else {
                snapshotData = videoControl.getSnapshot(new StringBuffer().append("encoding=jpeg").append(sizeParams).toString());
            }
            Image rawimage = Image.createImage(snapshotData, 0, snapshotData.length);
            snapshot = this.scaleImage(rawimage);
            state = 2;
        } catch (SecurityException e) {
            owner.showInfo("You need to allow the application to access the mobile phone Camera. ", 43, "Error", 0, MainCanvas.screenState, 20);
        } catch (MediaException e) {
            owner.showInfo(e.toString(), MainCanvas.errorType, "Error", owner.getPanelState(), MainCanvas.screenState, 21);
        } finally {
            this.release();
            owner.display.setCurrent(owner);
        }
        // Repaints to show the result; not reached when an uncaught exception leaves run.
        this.owner.repaint();
        }
    }
   /**
    * Closes the player and drops both references, ignoring any exception on close; calls after the
    * first only reset the nulls.
    */
   public final void release() {
       try {
           if (player != null) {
               player.close();
           }
           player = null;
           videoControl = null;
       } catch (Exception e) {
       }
   }

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        UiUtil.drawTitleBar(g, "Send Photo", titleY, false);
       // Any state other than 1 or 2 leaves just the title bar.
       if(state==1){
           g.setColor(0, 0, 0);
           g.drawString("Processing...", MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
       }else  if(state==2){
           g.drawImage(snapshot,MainCanvas.canvasWidth / 2,MainCanvas.canvasHeight / 2,Graphics.VCENTER | Graphics.HCENTER);
       }
    }


}

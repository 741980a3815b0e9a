/*
 * Shows a camera viewfinder on the owner's cameraForm and, when run as a thread, takes one
 * snapshot, scales it for preview and paints it. The constructor opens and starts the capture
 * player. run stores the picture in imageData and moves state from 1 (processing) to 2 (ready); it
 * then releases the player and hands the display back to the owner canvas. paint reads state and
 * photo to show either a progress message or the centred preview.
 */
package bmir.browser;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import bmir.browser.com.projectgoth.Roshan.ChatCanvas;
import bmir.browser.com.projectgoth.Roshan.Utils;

public final class PhotoCapture extends Thread {
	private ChatCanvas owner;
	private VideoControl videoControl;
	private Player player;
	public byte[] imageData;
	private int targetWidth;
	private int targetHeight;
	private int contentTop;
	public int state;
	private Image photo;
	private String sizeParam;
	private int imageWidth;
	private int imageHeight;

	public PhotoCapture(ChatCanvas canvas) throws Exception {
		targetHeight = -1;
		state = 1;
		imageData = null;
		photo = null;
		imageWidth = 0;
		imageHeight = 0;
		owner = canvas;
		contentTop = owner.fontLineHeight + 6;
		// Setting 8 chooses the snapshot size. Case 0 requests 320x240 only when cameraType is 0;
		// values outside 0..8 leave sizeParam null, so no size is requested.
		switch (ChatCanvas.loadSetting(8)) {
			case 0 :
				if (ChatCanvas.cameraType == 0) {
					sizeParam = "&width=320&height=240";
				} else {
					sizeParam = null;
				}
				break;
			case 1 :
				sizeParam = "&width=120&height=160";
				break;
			case 2 :
				sizeParam = "&width=240&height=320";
				break;
			case 3 :
				sizeParam = "&width=288&height=352";
				break;
			case 4 :
				sizeParam = "&width=480&height=640";
				break;
			case 5 :
				sizeParam = "&width=160&height=120";
				break;
			case 6 :
				sizeParam = "&width=320&height=240";
				break;
			case 7 :
				sizeParam = "&width=352&height=288";
				break;
			case 8 :
				sizeParam = "&width=640&height=480";
				break;
		}
		try {
            if (ChatCanvas.deviceModel.indexOf("Nokia5300") == -1 && ChatCanvas.deviceModel.indexOf("Nokia6233") == -1 && ChatCanvas.deviceModel.indexOf("Nokia6085") == -1 && ChatCanvas.deviceModel.indexOf("Nokia6131") == -1) {
                player = Manager.createPlayer("capture://video");
            } else {
                player = Manager.createPlayer("capture://image");
            }
			player.realize();
			videoControl = (VideoControl) ((Controllable) player)
					.getControl("VideoControl");
			owner.cameraForm.append((Item) videoControl.initDisplayMode(
					VideoControl.USE_GUI_PRIMITIVE, null));
			// cameraType 1 shrinks the viewfinder, with a different size for one device model.
			if (ChatCanvas.cameraType == 1) {
				if (ChatCanvas.deviceModel.indexOf("EricssonW300c") >= 0) {
					videoControl.setDisplaySize(116, 108);
				} else {
					videoControl.setDisplaySize(120, 160);
				}
			}
			player.start();
		} catch (Exception e) {
			release();
			throw new Exception(e.getMessage());
		}
	}

	// Nearest-neighbour scale to three fifths of the screen, keeping the aspect ratio
	private Image scaleImage(Image source) {
		// Example: a 320x240 shot on a 176-wide screen gives a 105x78 target (3*176/5 = 105,
		// 105*240/320 = 78).
		this.imageWidth = source.getWidth();
		this.imageHeight = source.getHeight();
		if (this.imageWidth > this.imageHeight) {
			this.targetWidth = 3 * ChatCanvas.screenWidth / 5;
			this.targetHeight = this.targetWidth * this.imageHeight / this.imageWidth;
		} else {
			this.targetHeight = 3 * ChatCanvas.screenHeight / 5;
			this.targetWidth = this.targetHeight * this.imageWidth / this.imageHeight;
		}

		Image scaled = Image.createImage(this.targetWidth, this.targetHeight);
		Graphics graphics = scaled.getGraphics();

		for (int y = 0; y < this.targetHeight; ++y) {
			for (int x = 0; x < this.targetWidth; ++x) {
				// Each target pixel is a 1x1 clip, and the source is offset so that source pixel
				// (x*iw/tw, y*ih/th) lands on it.
				graphics.setClip(x, y, 1, 1);
				graphics.drawImage(source, x - x * this.imageWidth / this.targetWidth, y - y * this.imageHeight / this.targetHeight, 20);
			}
		}

		// createImage(Image) returns an immutable copy of the mutable buffer.
		return Image.createImage(scaled);
	}

	public final void run() {
		synchronized (this) {
			try {
				// With no size requested, the camera's default snapshot format is used.
				if (sizeParam == null) {
					imageData = videoControl.getSnapshot(null);
				} else {
					imageData = videoControl.getSnapshot("encoding=jpeg" + sizeParam);
				}
				photo = scaleImage(Image.createImage(imageData, 0, imageData.length));
				state = 2;
			} catch (SecurityException e) {
				owner.showAlert("You need to allow the application to access the mobile phone Camera. ", 43, "Error", 0, ChatCanvas.screenMode, 20);
			} catch (MediaException e) {
				owner.showAlert(e.toString(), ChatCanvas.pendingAction, "Error", owner.getScreenState(), ChatCanvas.screenMode, 21);
			} finally {
				// The player is released and the display handed back whether or not capture
				// succeeded; on failure state stays 1.
				release();
				owner.display.setCurrent(owner);
			}
			owner.repaint();
		}
	}

	/**
	 * Errors on closing are ignored. After the first call player is null, so later calls close
	 * nothing.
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

	public final void paint(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
		Utils.drawTitleBar(graphics, "Send Photo", contentTop, false);
		if (state == 1) {
			graphics.setColor(0, 0, 0);
			graphics.drawString("Processing...", ChatCanvas.screenWidth / 2, ChatCanvas.screenHeight / 2 - (graphics.getFont().getHeight() + 4) / 2, 17);
		} else if (state == 2) {
			// Anchor 3 (HCENTER|VCENTER) centres the preview on the middle of the screen.
			graphics.drawImage(photo, ChatCanvas.screenWidth / 2, ChatCanvas.screenHeight / 2, 3);
		}
	}
}

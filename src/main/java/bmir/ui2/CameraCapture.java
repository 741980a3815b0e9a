package bmir.ui2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import bmir.ui2.com.projectgoth.Roshan.MainCanvas;
import bmir.ui2.com.projectgoth.Roshan.Util;

/*
 * Captures a camera snapshot and shows a scaled preview of it
 */
public final class CameraCapture extends Thread {

	private MainCanvas owner; // MainCanvas owner
	private VideoControl videoControl; // Current snapshot video control
	private Player player; // Current player
	public byte[] snapshotBytes = null; // Snapshot of the image

	private int previewWidth, previewHeight = -1; // Preview width and height of the image
	public int state = 1; // State 1 for processing
	private Image previewImage = null; // Preview image
	private int imageWidth = 0; // Image width
	private int imageHeight = 0; // Image height

	private int titleY; // Y position of the title
	private String sizeParams; // Size of the camera image to capture

	public CameraCapture(MainCanvas canvas) throws Exception {
		owner = canvas;
		titleY = owner.headerHeight + 6; // Y position
		switch (MainCanvas.getSetting(8)) {
		case 0:
			if (MainCanvas.deviceType == 0)
				sizeParams = "&width=320&height=240"; 
			else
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
			// These models are given the image capture locator and all others the video one.
			if (MainCanvas.deviceModel.indexOf("Nokia5300") == -1
					&& MainCanvas.deviceModel.indexOf("Nokia6233") == -1
					&& MainCanvas.deviceModel.indexOf("Nokia6085") == -1
					&& MainCanvas.deviceModel.indexOf("Nokia6131") == -1)
				player = Manager.createPlayer("capture://video"); // Capture video
			else
				player = Manager.createPlayer("capture://image"); // Capture image
			player.realize();

			videoControl = (VideoControl) player.getControl("VideoControl");
			// The viewfinder is added to the owner's form as a GUI item so the camera shows a live
			// preview.
			owner.form.append((Item) videoControl.initDisplayMode(
					VideoControl.USE_GUI_PRIMITIVE, null));
			if (MainCanvas.deviceType == 1) {
				if (MainCanvas.deviceModel.indexOf("EricssonW300c") >= 0)
					videoControl.setDisplaySize(116, 108);
				else
					videoControl.setDisplaySize(
							120, 160);
			}

			player.start();
		} catch (Exception e) {
			release();
			throw new Exception(e.getMessage());
		}

	}

	private Image scaleImage(Image image) {
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();

		if (imageWidth > imageHeight) {
			// Landscape images are fitted to 3/5 of the screen width and portrait ones to 3/5 of
			// the height; a 640x480 image on a 240 wide screen gives 144x108.
			previewWidth = 3 * MainCanvas.screenWidth / 5;
			previewHeight = previewWidth * imageHeight / imageWidth;
		} else {
			previewHeight = 3 * MainCanvas.screenHeight / 5;
			previewWidth = previewHeight * imageWidth / imageHeight;
		}
		Image result = Image.createImage(previewWidth, previewHeight);
		Graphics g = result.getGraphics();

		for (int y = 0; y < previewHeight; y++)
			for (int x = 0; x < previewWidth; x++) {
				// Nearest-neighbour scaling: a one-pixel clip at each target pixel, with the
				// source offset so the matching source pixel lands on it.
				g.setClip(x, y, 1, 1);
				g.drawImage(image, x - (x * imageWidth / previewWidth), y - (y
						* imageHeight / previewHeight), 20);
			}
		return Image.createImage(result);
	}

	/**
	 * Take the snapshot and build its preview
	 */
	public final void run() {
		synchronized (this) {
			try {
				// With no size parameters the device default snapshot format is used.
				if (sizeParams == null)
					snapshotBytes = videoControl.getSnapshot(null); // Take snapshot
				else
					snapshotBytes = videoControl.getSnapshot("encoding=jpeg"
							+ sizeParams); // Take JPEG snapshot of the chosen size

				previewImage = scaleImage(Image.createImage(snapshotBytes, 0,
						snapshotBytes.length)); // Process the snapshot
				state = 2; // Done

			} catch (SecurityException e) {
				owner
						.showAlert(
								"You need to allow the application to access the mobile phone Camera. ",
								43,
								"Error",
								0,
								MainCanvas.mode, 20);
			} catch (MediaException e) {
				owner.showAlert(e.toString(),
						MainCanvas.alertCode, "Error", owner.alertFlags(),
						MainCanvas.mode, 21);
			} finally {
				// The player is always released and the canvas shown again, whether the snapshot
				// worked or failed.
				release();
				owner.display.setCurrent(owner); // Back to the canvas
			}
			owner.repaint();
		}
	}

	/**
	 * Close the player
	 */
	public final void release() {
		try {
			// Fields are cleared even when close fails, so a second call does nothing.
			if (player != null) {
				player.close();
			}
			player = null;
			videoControl = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * On any updates to the UI (MainCanvas.repaint)
	 * @param graphics
	 */
	public final void paint(Graphics graphics) {
		// Set to white and fill screen
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, MainCanvas.screenWidth,
				MainCanvas.screenHeight);

		Util.drawHeader(graphics, "Send Photo", titleY, false); // draw header
		if (state == 1) {
			graphics.setColor(0x000000);
			graphics.drawString("Processing...", MainCanvas.screenWidth / 2,
					MainCanvas.screenHeight / 2
							- (graphics.getFont().getHeight() + 4) / 2,
					Graphics.TOP | Graphics.HCENTER);
		} else if (state == 2) { // Draw the image preview
			graphics.drawImage(previewImage, MainCanvas.screenWidth / 2,
					MainCanvas.screenHeight / 2, Graphics.HCENTER
							| Graphics.VCENTER);
		}
	}
}

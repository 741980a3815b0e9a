/*
 * Opens the camera, shows its viewfinder in the canvas's camera form and, when run as a thread,
 * takes one snapshot. The constructor picks a snapshot size from setting 8, then creates, realizes
 * and starts the player. run takes the snapshot, builds a thumbnail scaled to three fifths of the
 * screen, sets state to 2 and closes the player. paint shows "Processing..." while state is 1 and
 * the thumbnail once it is 2.
 */
package bmir.browser2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import bmir.browser2.com.projectgoth.Roshan.ChatCanvas;
import bmir.browser2.com.projectgoth.Roshan.RoshanUtils;

public final class PhotoCapture extends Thread{
	
	public PhotoCapture(ChatCanvas canvas){
		this.canvas=canvas;
		this.titleY=this.canvas.fontMetric+6;

		// Setting 8 picks the snapshot width and height. In case 0 a nonzero cameraFixedSize
		// leaves sizeParam null, and so does any unlisted value, so run asks for the default
		// snapshot.
		switch(ChatCanvas.readSetting(8)){
		case 0:
			if (ChatCanvas.cameraFixedSize==0)
				this.sizeParam="&width=320&height=240";
			else
				this.sizeParam=null;
			break;
		case 1:
			this.sizeParam="&width=120&height=160";
			break;
		case 2:
			this.sizeParam="&width=240&height=320";
			break;
		case 3:
			this.sizeParam="&width=288&height=352";
			break;
		case 4:
			this.sizeParam="&width=480&height=640";
			break;
		case 5:
			this.sizeParam="&width=160&height=120";
			break;
		case 6:
			this.sizeParam="&width=320&height=240";
			break;
		case 7:
			this.sizeParam="&width=352&height=288";
			break;
		case 8:
			this.sizeParam="&width=640&height=480";
			break;
		}

		try {
			// The four listed models open the image capture locator; every other model uses video
			// capture.
			if (ChatCanvas.deviceModel.indexOf("Nokia5300")==-1
					&& ChatCanvas.deviceModel.indexOf("Nokia6233")==-1
					&& ChatCanvas.deviceModel.indexOf("Nokia6085")==-1
					&& ChatCanvas.deviceModel.indexOf("Nokia6131")==-1
				){
				player=Manager.createPlayer("capture://video");
			}
			else {
				player=Manager.createPlayer("capture://image");
			}
			player.realize();
			videoControl = (VideoControl) ((Controllable)player).getControl("VideoControl");
			this.canvas.cameraForm.append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
			// With cameraFixedSize 1 the viewfinder is fixed at 120x160, or 116x108 on the one
			// matched model.
			if (ChatCanvas.cameraFixedSize==1){
				if (ChatCanvas.deviceModel.indexOf("EricssonW300c")>=0)
					videoControl.setDisplaySize(116, 108);
				else
					videoControl.setDisplaySize(120, 160);
			}
			player.start();
		} catch (Exception e){
			// The camera is released before the failure leaves the constructor; the new exception
			// carries only the original message.
			this.close();
			throw rethrow(new Exception(e.getMessage()));
		}
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	private Image scaleImage(Image image){
		imageWidth=image.getWidth();
		imageHeight=image.getHeight();
		
		// Landscape images take 3/5 of the screen width and portrait ones 3/5 of its height,
		// keeping the aspect ratio: 640x480 on a 240-wide screen gives 144x108.
		if (imageWidth>imageHeight){
			thumbWidth=(3*ChatCanvas.screenWidth)/5;
			thumbHeight=(thumbWidth*imageHeight)/imageWidth;
		}
		else {
			thumbHeight=(3*ChatCanvas.screenHeight)/5;
			thumbWidth=(thumbHeight*imageWidth)/imageHeight;
		}
		Image ret=Image.createImage(thumbWidth, thumbHeight);
		Graphics g=ret.getGraphics();
		// Nearest-neighbour scaling: each 1x1 clip is offset so that source pixel
		// (i*imageWidth/thumbWidth, j*imageHeight/thumbHeight) lands on (i,j), at one drawImage
		// per pixel.
		for (int j=0; j<thumbHeight; j++){
			for (int i=0; i<thumbWidth; i++){
				g.setClip(i,j,1,1);
				g.drawImage(image, i-((i*imageWidth)/thumbWidth), j-((j*imageHeight)/thumbHeight), Graphics.LEFT|Graphics.TOP);
			}
		}
		// Copies the mutable drawing buffer into an immutable image.
		Image retu = Image.createImage(ret);
		return retu;
	}

	public final void run(){
		synchronized (this) {
		try {
			if (sizeParam==null)
				photoData = videoControl.getSnapshot(null);
			else {
				photoData = videoControl.getSnapshot( "encoding=jpeg"+sizeParam );
			}
			
			// photoData keeps the full encoded snapshot for callers, while the thumbnail is only
			// for paint.
			thumbnail=scaleImage(Image.createImage(photoData,0,photoData.length));
			state=2;
		} catch(SecurityException e){
			this.canvas.showDialog("You need to allow the application to access the mobile phone Camera. ", 43, "Error", 0, ChatCanvas.currentScreen, 20);
		}catch (MediaException e) {
			this.canvas.showDialog(e.toString(), ChatCanvas.returnAction, "Error", this.canvas.getDialogMode(), ChatCanvas.currentScreen, 21);
		} finally{
			// Runs on success and on failure, so the camera is always released and the canvas
			// shown again; after a failure state stays 1.
			this.close();
			this.canvas.displayHost.setCurrent(this.canvas);
		}
		((Canvas)canvas).repaint();
		}
	}

	public final void close(){
		// Nulling both references lets close be called again, and any error from closing is
		// ignored.
		try { if (player!=null) player.close(); player=null; videoControl=null; } catch (Exception e) {}
	}
	
	public final void paint(Graphics g){
		g.setColor(0xff,0xff,0xff);
		g.fillRect(0,0,ChatCanvas.screenWidth,ChatCanvas.screenHeight);
		
		RoshanUtils.drawTitleBar(g, "Send Photo", titleY, false);
		
		if (state==1){
			g.setColor(0x00,0x00,0x00);
			g.drawString("Processing...", 
				ChatCanvas.screenWidth/2,
				(ChatCanvas.screenHeight/2)-(g.getFont().getHeight()+4)/2,
				Graphics.TOP | Graphics.HCENTER);			
		}
		else if (state==2){
			g.drawImage(thumbnail, ChatCanvas.screenWidth/2, ChatCanvas.screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	public byte[] photoData=null;
	private ChatCanvas canvas;
	private VideoControl videoControl;
	private Player player;
	
	/**
	 * 1 while the snapshot is being processed, 2 once the thumbnail is ready.
	 */
	public int state=1;	
	private Image thumbnail=null;
	private String sizeParam;
	private int imageWidth=0;
	private int imageHeight=0;
	private int thumbWidth;
	private int thumbHeight=-1;
	private int titleY;
}

/*
 * Builds the application at startup: reads the version attribute, switches the shared mode to idle
 * when saved setting 10 holds that value, then shows a new MainCanvas through the alert helper.
 */
package bmir.client.com.projectgoth.Roshan;

import app.AlertHelper;
import app.BaseMidlet;

public class Main extends BaseMidlet {
	
	public static int modeIdle = 1;
	public static int modeOnline  = 2;
	
	/**
	 * Defaults to online; ServerConnection reads it to choose between socket and HTTP transport.
	 */
	public static int mode = 2;
	
	public static String version;
	
	public Main(){
		super(57,2);
		 version = getAttribute("MIDlet-Version",57,2);

		 int savedMode  = bmir.client.com.projectgoth.Roshan.MainCanvas.getSetting(10);
		 if(savedMode == modeIdle)
			 mode = modeIdle;
		 
		 bmir.client.com.projectgoth.Roshan.MainCanvas canvas = new bmir.client.com.projectgoth.Roshan.MainCanvas(this);
		 AlertHelper ah = AlertHelper.getInstance(this);
		 ah.setCurrent(canvas);
	} 
	
	protected void startApp() { }
	protected void pauseApp() { }
	protected void destroyApp(boolean unconditional) { }
	public void exit(){ notifyDestroyed(); }
}

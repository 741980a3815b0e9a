/*
 * Starts the app: it reads the version, switches to offline when stored setting 10 equals
 * STATE_OFFLINE, then shows a MainCanvas; the lifecycle callbacks do nothing, and exitApp ends the
 * MIDlet.
 */
package bmir.ui2.com.projectgoth.Roshan;

import midlet.AlertHelper;
import midlet.BaseMidlet;

// Main midlet class
public class Main extends BaseMidlet {

	public static int STATE_OFFLINE = 1;
	public static int STATE_ONLINE = 2;
	public static int state = 2;
	public static String version;
	
	public Main() {
		super(57, 4);
		version = getAppProperty("MIDlet-Version", 57, 4);
		int mode = MainCanvas.getSetting(10);
		if ( mode == STATE_OFFLINE )
			state = STATE_OFFLINE;
		MainCanvas c = new MainCanvas(this);		
		AlertHelper helper = AlertHelper.getInstance(this);
		helper.setCurrent(c);
	}
	
	protected void startApp() {		
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(boolean unconditional) {
	}
	
	public void exitApp() {
		notifyDestroyed();
	}

}

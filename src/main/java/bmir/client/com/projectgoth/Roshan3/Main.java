/*
 * Builds the application's entry point: it reads the version property, switches the shared state
 * to local mode when stored setting 10 equals STATE_LOCAL, then creates the chat canvas and makes
 * it the current screen.
 */
package bmir.client.com.projectgoth.Roshan3;

import midlet.AlertHelper;
import midlet.BaseMidlet;

public class Main extends BaseMidlet {
	public static int STATE_LOCAL = 1;
	public static int STATE_ONLINE = 2;
	public static int state = STATE_ONLINE;
	
	public static String version;
	
	public Main() {
		super(57, 6);
		
		version = getAppProperty("MIDlet-Version", 57, 6);

		int network;
		// Any other stored value keeps the online default.
		if ((network = ChatCanvas.loadSetting(10)) == STATE_LOCAL) {
			state = STATE_LOCAL;
		}

		ChatCanvas canvas = new ChatCanvas(this);
		
		AlertHelper display;
		(display = AlertHelper.getInstance(this)).setCurrent(canvas);
	}

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean arg0) {
	}
	
	public void exit() {
		notifyDestroyed();
	}
}

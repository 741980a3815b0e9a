/*
 * Starts the application: it reads the MIDlet-Version property into appVersion and switches the
 * shared connection state to offline when MainCanvas.getSetting(10) equals STATE_OFFLINE. It then
 * shows a new MainCanvas; the lifecycle callbacks do nothing, and exit ends the MIDlet.
 */
package bmir.h.com.projectgoth.Roshan;

import midlet.AlertHelper;
import midlet.BaseMidlet;

public class Main extends BaseMidlet {
	public static String appVersion;

	public static int STATE_ONLINE = 2;
	public static int STATE_OFFLINE = 1;

	public static int connectionState = STATE_ONLINE;

	public Main() {
		super(57, 7);

		Main.appVersion = readProperty("MIDlet-Version", 57, 7);

		if (MainCanvas.getSetting(10) == Main.STATE_OFFLINE) {
			Main.connectionState = Main.STATE_OFFLINE;
		}

		MainCanvas mainCanvas = new MainCanvas(this);
		AlertHelper alertHelper = AlertHelper.get(this);

		alertHelper.setCurrent(mainCanvas);
	}

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		notifyDestroyed();
	}
}

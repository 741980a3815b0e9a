/*
 * Starts the application by reading the MIDlet version, choosing the connection mode and showing a
 * MainCanvas as the current screen.
 */
package bmir.emoticon.com.projectgoth.Roshan;

import midlet.AlertHelper;
import midlet.BaseMidlet;

public class Main extends BaseMidlet {

	public static String version;

	public static int ONE = 1;
	public static int TWO = 2;
	public static int state = TWO;

	public Main() {
		super(57, 8);

		version = readAppProperty("MIDlet-Version", 57, 8);
		int disableChat;
		// The mode stays TWO (socket) unless stored setting 10 reads ONE, which puts NetworkThread
		// into HTTP mode.
		if ((disableChat = MainCanvas.readSetting(10)) == ONE) state = disableChat;
		MainCanvas canvas = new MainCanvas(this);
		AlertHelper display;
		(display = AlertHelper.getDisplay(this)).setCurrent(canvas);
	}

	protected void startApp() {
	}

	protected void pauseApp() {}
	protected void destroyApp(boolean unconditional) {}

	public void exit() {
		notifyDestroyed();
	}
}

/*
 * Builds the application's starting state: it reads the app version, switches the shared
 * connection mode from connected to ok when stored setting 10 equals statusOk, and shows the
 * AppState screen.
 */
package bmir.gif3.com.projectgoth.Roshan;

import midlet.AlertHelper;
import midlet.BaseMidlet;

public class Main extends BaseMidlet
{
	public static int statusOk = 1;
	public static int statusConnected = 2;

	public static int connectionState = statusConnected;

	public static String version;

	public Main()
	{
		super (57, 5);

		version = readAppProperty ("MIDlet-Version", 57, 5);

		int status = AppState.readSetting (10);

		if (status == Main.statusOk)
			Main.connectionState = Main.statusOk;

		AppState appState = new AppState (this);
		AlertHelper display = AlertHelper.getDisplay (this);
		display.setCurrent (appState);
	}

	protected void startApp()
	{

	}

	protected void pauseApp()
	{

	}

	protected void destroyApp (boolean unconditional)
	{

	}

	public void exitApp()
	{
		notifyDestroyed();
	}
}

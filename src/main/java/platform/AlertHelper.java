package platform;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/*
 * Wraps the Display of the MIDlet: the screen shown now, and the alert sound.
 */
public class AlertHelper
{
	private final Display display;

	private AlertHelper(MIDlet midlet)
	{
		display = Display.getDisplay(midlet);
	}

	public static AlertHelper create(MIDlet midlet)
	{
		return new AlertHelper(midlet);
	}

	public static AlertHelper getInstance(MIDlet midlet)
	{
		// Not a singleton: each call builds a new helper, but all wrap the MIDlet's one Display.
		return new AlertHelper(midlet);
	}

	public void setCurrent(Displayable screen)
	{
		display.setCurrent(screen);
	}

	public Displayable getCurrent()
	{
		return display.getCurrent();
	}

	//plays the sound of the alert type on the display
	public static void playAlert(AlertType type, AlertHelper helper)
	{
		// playSound returns whether a sound was played; that result is dropped here.
		type.playSound(helper.display);
	}
}

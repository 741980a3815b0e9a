package platform;

import javax.microedition.lcdui.Canvas;

/*
 * The canvas base of the messenger's main screen. Key presses are handed on to the canvas's own
 * key handler.
 */
public abstract class BaseCanvas extends Canvas
{
	protected void keyPressed(int keyCode)
	{
		// Only presses are forwarded, each key code unchanged.
		handleKeyPress(keyCode);
	}

	public abstract void handleKeyPress(int keyCode);
}

package platform;

import javax.microedition.lcdui.Canvas;

/*
 * The canvas base of the messenger's main screen.
 */
public abstract class BaseCanvas extends Canvas
{
}

/*
 * Groups a position and size (x, y, width, height) with several object references and two int
 * fields, frame and flags; it has no behaviour.
 */
package bmir.gif2;

import javax.microedition.lcdui.Image;

final class ViewHolder
{
	int x;
	int y;
	int width;
	int height;
	public ScrollList avatar;
	public Image icon;
	public BubbleInfo bubble;
	public LabeledFlag background;
	public TextCell cell;
	public Button layout;
	public TextStyle style;
	int frame;
	int flags;
}

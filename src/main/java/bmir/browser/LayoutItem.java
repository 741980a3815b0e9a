/*
 * Plain holder for a position, size, index and flags, plus references to an image and several
 * other objects, all zero or null until assigned.
 */
package bmir.browser;

import javax.microedition.lcdui.Image;

final class LayoutItem
{
    int left;
    int top;
    int width;
    int height;
    int index;
	int flags;
    public Image icon;
    public TextRun style;
    public TextField avatar;
    public Button badge;
	public ScrollList background;
	public MessageBox emoticon;
	public Option thumbnail;
}

package bmir.chat;

import javax.microedition.lcdui.Image;

/**
 * Plain holder of bounds, spacing and rendering references, with no behaviour.
 */
final class RenderItem {
	int left;
	int top;
	int right;
	int bottom;
	int padding;
	int spacing;
	public Image icon;
	public TextRun fontState;
	public TextInputField theme;
	public Button avatar;
	public ScrollList2 emoticon;
	public MessageBox background;
	public Option border;
}

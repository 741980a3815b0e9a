package bmir.chat;

import javax.microedition.lcdui.Image;

/**
 * Plain holder of bounds, type, form index and rendering references, with no behaviour.
 */
final class RenderItem {
	int left;
	int top;
	int right;
	int bottom;
	int type;
	int index;
	public Image image;
	public TextRun text;
	public TextInputField input;
	public Button button;
	public ScrollList2 select;
	public MessageBox box;
	public Option option;
}

/*
 * Plain record of integer offsets, spans and counts plus optional image and component references,
 * with no behaviour of its own.
 */
package bmir.emoticon;

import javax.microedition.lcdui.Image;

final class LayoutItem {
	int offsetX;
	int offsetY;
	int spanX;
	int spanY;
	int count;
	int total;
	public Image image;
	public TextRun textStyle;
	public PasswordField animation;
	public Button sound;
	public PopupMenu shape;
	public WrappedTextBox overlay;
	public TextOption badge;
}

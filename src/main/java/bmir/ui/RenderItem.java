package bmir.ui;

import javax.microedition.lcdui.Image;

/**
 * Plain layout box with attached components. It has no behaviour.
 */
final class RenderItem {
    int left;
    int top;
    int width;
    int height;
    int padding;
    int flags;
    public Image icon;
    public TextRun textStyle;
    public TextInputField avatar;
    public SoftButton bubble;
    public ListPopup frame;
    public TextBubble background;
    public TextItem border;
}

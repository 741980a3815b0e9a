package bmir.gif;

import javax.microedition.lcdui.Image;

/**
 * A box's edges, its kind and its form index, plus one field per kind of content it can carry.
 */
final class RenderItem {

    int left;
    int top;
    int right;
    int bottom;
    int kind;
    int index;

    /* RenderItem variations */
    public Image image;
    public TextRun textRun;
    public TextField field;
    public SoftButton button;
    public ListView listView;
    public TextPanel textPanel;
    public Choice checkbox;
}

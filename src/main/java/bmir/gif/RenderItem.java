package bmir.gif;

import javax.microedition.lcdui.Image;

/**
 * A box's edges and size, plus one field per kind of content it can carry.
 */
final class RenderItem {

    int left;
    int top;
    int right;
    int bottom;
    int width;
    int height;

    /* RenderItem variations */
    public Image icon;
    public TextRun style;
    public TextField avatar;
    public SoftButton frame;
    public ListView effect;
    public TextPanel background;
    public Choice border;
}

/*
 * Holds x1, y1, x2 and y2 coordinates, a kind and an index, plus one field per renderable element
 * type; with no constructor, each field starts at its default value.
 */
package bmir.ui;

import javax.microedition.lcdui.Image;

final class RenderItem {
    int x1;
    int y1;
    int x2;
    int y2;
    int kind;
    int index;
    public Image image;
    public TextRun textRun;
    public TextInputField inputField;
    public SoftButton button;
    public ListPopup popup;
    public TextBubble bubble;
    public TextItem checkBox;
}

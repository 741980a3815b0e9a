/*
 * Holds one piece of text and whether it is selected.
 */
package bmir.ui;

final class TextItem {

	public String text;
	public boolean selected = false;

	TextItem(String nText, boolean sel) {
		text = nText;
		selected = sel;
	}

}

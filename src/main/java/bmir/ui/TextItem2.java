/*
 * Holds a text item's text, style, hint and two flags. The five-argument constructor always
 * enables the item, fixes style at 6 and stores its enabled argument in checked.
 */
package bmir.ui;

public final class TextItem2
{
	public String text;
	public boolean enabled = false;
	public boolean checked;
	public int style;
	public String hint;
	
	public TextItem2(boolean enabled, String text, int style, String hint)
	{
		this.enabled = enabled;
		this.text = text;
		this.style = style;
		this.hint = hint;
	}
	
	public TextItem2(boolean isLink, boolean enabled, String text, int style, String hint)
	{
		this.enabled = true;
		this.text = text;
		this.style = 6;
		this.hint = hint;
		this.checked = enabled;
	}
}

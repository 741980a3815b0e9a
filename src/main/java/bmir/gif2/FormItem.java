/*
 * Holds one form entry: a kind code, label, value, selection flag and enabled flag; the second
 * constructor always sets kind 6 and enabled, ignoring the kind and enabled arguments passed to
 * it.
 */
package bmir.gif2;

public final class FormItem
{
	public int kind;
	public String label;
    public String value;
	
    public boolean selectedFlag;
	public boolean enabled = false;

	
	// form item constructor
	public FormItem(boolean _enabled, String _label, int _itemType, String _value) {
		this.enabled = _enabled;
		this.label = _label;
		this.kind = _itemType;
		this.value = _value;
	}

	
	// constructor for an enabled item of kind 6
	public FormItem(boolean _enabled, boolean _selectedItem, String _label, int _itemType, String _value) {
		this.label = _label;
		this.kind = 6;
		this.value = _value;
		this.selectedFlag = _selectedItem;
		enabled = true;
	}	
}

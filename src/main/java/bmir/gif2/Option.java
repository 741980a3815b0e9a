package bmir.gif2;

public final class Option {

	public String value;
	public String label;
	
	Option(String _value, String _name) {
		// The display value is always null, whatever is passed; only the label is kept.
		value = null;
		this.label = _name;
	}
}

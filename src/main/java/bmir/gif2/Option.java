/*
 * Pairs a value and label; ScrollList displays value, QueryBuilder submits label.
 */
package bmir.gif2;

public final class Option {

	public String value;
	public String label;
	
	Option(String _value, String _name) {
		value = _value;
		this.label = _name;
	}
}

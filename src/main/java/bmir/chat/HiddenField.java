/*
 * Pairs a string key with a string value, both set at construction.
 */
package bmir.chat;

final class HiddenField {
	public String key;
	public String value;
	
	HiddenField(final String k, final String v) {
		key = k;
		value = v;	
	}
}

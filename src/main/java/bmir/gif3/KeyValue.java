/*
 * Pairs a key with a value: ListPopup shows the keys, and RequestBuilder sends the values.
 */
package bmir.gif3;

// key/value pair
public final class KeyValue
{	public String key=null, value;
	KeyValue(String key, String value)
	{	this.key=key;
		this.value=value;
	}
}

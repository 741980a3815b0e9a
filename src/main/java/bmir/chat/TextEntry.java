/*
 * Stores a code, name and value; the constructor ignores its second argument.
 */
package bmir.chat;

public final class TextEntry {
	public int code;
	public String name;
	public String value;
	
	public TextEntry(final int c, final int j, final String n, final String x) {
		code = c;
		name = n;
		value = x;
	}
}

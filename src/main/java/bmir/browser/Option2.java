/*
 * Pairs a list choice's shown key with the value that is submitted.
 */
package bmir.browser;

public final class Option2 {
	public String key = null;
	public String value;

	Option2(String key, String val) {
		this.value = val;
	}
}

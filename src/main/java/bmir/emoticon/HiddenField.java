/*
 * Holds one key string and one value string, set by the package-only constructor.
 */
package bmir.emoticon;

final class HiddenField {
	public String key;
	public String value;

	HiddenField(String key, String value) {
		this.key = key;
		this.value = value;
	}
}

/*
 * Holds a key string and a value string, both set by the constructor.
 */
package bmir.gif3;

final class HiddenInput {
		public String key;
		public String value;

		HiddenInput(String key, String value) {
			this.key = key;
			this.value = value;
		}
}

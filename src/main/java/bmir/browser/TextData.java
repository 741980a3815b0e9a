/*
 * Holds one chat line's display name, message, account and colour array in public fields, set
 * directly or by the constructor.
 */
package bmir.browser;

public final class TextData {
	public String displayName;
	public int[] colors;
	public String account;
	public String message;

	public TextData() {
	}

	public TextData(String displayName, String message, String account,
			int[] colors) {
		this.displayName = displayName;
		this.message = message;
		this.account = account;
		this.colors = colors;
	}
}

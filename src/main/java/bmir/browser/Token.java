package bmir.browser;

/**
 * Holds constructor arguments under other field names: type goes to id, value to type, description
 * to value, keyCode to position, and log to description.
 */
public final class Token {
	public int id;
	public String url;
	public byte type;
	public String value;
	public int position;
	public String description;

	public Token(int type, String url, byte value, String description, int keyCode, String log) {
		id = type;
		this.url = url;
		this.type = value;
		this.value = description;
		position = keyCode;
		this.description = log;
	}
}

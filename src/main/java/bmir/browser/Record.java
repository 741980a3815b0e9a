/*
 * Holds one record whose kind code is set by the constructor used (1, 0, 4 or 3), with other
 * fields filled in later by numeric attribute ids.
 */
package bmir.browser;

public final class Record {
	/**
	 * -1 until attribute 53 sets it.
	 */
	public int index = -1;
	public int size;
	public String name;
	public String text;
	public String title;
	public byte align;
	public String hint;
	public String url;
	public String color;
	public String unit;
	public byte style;
	public byte layout;
	public byte weight;
	public byte spacing;
	public byte mode;
	public byte visible;
	public int kind;
	public String label;
	public boolean flagged;
	public int depth;

	public Record(String url, int mode, int type, int unit) {
		kind = 1;
		name = url;
		size = type;
		this.mode = (byte) mode;
		visible = 0;
	}

	public Record(String label, int kind, boolean second, int depth) {
		this.kind = 0;
		this.label = label;
		flagged = false;
		size = kind;
		this.depth = 0;
	}

	public Record(byte kind) {
		this.kind = 4;
	}

	public Record() {
		this.kind = 3;
	}

	/**
	 * Maps an attribute id to a field and ignores unknown ids. Numeric ids go through
	 * Integer.parseInt, which throws on non-numeric text. Byte fields keep only the low 8 bits, so
	 * "300" becomes 44.
	 */
	public final void setAttribute(int id, String key) {
		switch (id) {
		case 1:
			text = key;
			break;
		case 53:
			index = Integer.parseInt(key);
			break;
		case 4:
			name = key;
			break;
		case 54:
			size = Integer.parseInt(key);
			break;
		case 55:
			label = key;
			break;
		case 57:
			title = key;
			break;
		case 58:
			align = (byte) Integer.parseInt(key);
			break;
		case 59:
			hint = key;
			break;
		case 75:
			url = key;
			break;
		case 60:
			style = (byte) Integer.parseInt(key);
			break;
		case 76:
			layout = (byte) Integer.parseInt(key);
			break;
		case 77:
			color = key;
			break;
		case 78:
			weight = (byte) Integer.parseInt(key);
			break;
		case 79:
			unit = key;
			break;
		case 80:
			spacing = (byte) Integer.parseInt(key);
			break;
		case 69:
			mode = (byte) Integer.parseInt(key);
			break;
		case 70:
			visible = (byte) Integer.parseInt(key);
			break;
		}
	}

	/**
	 * Direction 0 raises depth by one, and any other value lowers it by one.
	 */
	public final void adjustDepth(int direction, int row) {
		if (direction == 0)
			depth++;
		else
			depth--;
	}
}

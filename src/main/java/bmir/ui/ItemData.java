/*
 * Holds the fields of one display item. Four constructors set type to 1, 0, 4 or 3, and
 * setAttribute fills the remaining fields from numeric keys and string values.
 */
package bmir.ui;

public final class ItemData
{
	public String title;
	public int type;
	public byte kind;
	public String hintText;
	public String url;
	public String name;
	public String tag;
	public String value;
	public boolean selected;
	/**
	 * Stays -1 until key 53 sets it.
	 */
	public int index = -1;
	public int height;
	public byte style;
	public byte align;
	public byte flags;
	public byte fontSize;
	public byte colorIndex;
	public String label;
	public byte mode;
	public String extra;
	public int depth;
	
	/**
	 * The type argument is stored in kind, while type itself is fixed at 1.
	 */
	public ItemData(String label, int type, int height, int align)
	{
		this.type = 1;
		this.title = label;
		this.height = height;
		this.kind = (byte)type;
		this.mode = 0;
	}
	
	public ItemData(String name, int height, boolean selected, int value)
	{
		this.type = 0;
		this.name = name;
		this.selected = false;
		this.height = height;
        this.depth = 0;
	}
	
	public ItemData(byte kind)
	{
		this.type = 4;
	}
	
	public ItemData()
	{
		this.type = 3;
	}
	
	/**
	 * Maps each numeric key to one field and ignores unknown keys. Numeric fields use
	 * Integer.parseInt, which throws NumberFormatException on non-numeric text. Byte fields keep
	 * only the low 8 bits, so "300" becomes 44.
	 */
	public final void setAttribute(int key, String value)
	{
		switch (key)
		{
			
		case 53:
			index = Integer.parseInt(value); break;
		case 69:
			kind = (byte)Integer.parseInt(value); break;
		case 55:
			name = value; break;
		case 59:
			tag = value; break;
		case 58:
			style = (byte)Integer.parseInt(value); break;
		case 80:
			colorIndex = (byte)Integer.parseInt(value); break;
		case 78:
			fontSize = (byte)Integer.parseInt(value); break;
		case 54:
			height = Integer.parseInt(value); break;
		case 75:
			this.value = value; break;
		case 79:
			extra = value; break;		
		case 1:
			hintText = value; break;
		case 76:
			flags = (byte)Integer.parseInt(value); break;
		case 4:
			title = value; break;
		case 77:
			label = value; break;
		case 57:
			url = value; break;
		case 60:
			align = (byte)Integer.parseInt(value); break;
		case 70:
			mode = (byte)Integer.parseInt(value); break;
		}
	}

	// direction 0 expands one level, anything else collapses one
	public final void adjustDepth(int direction, int step)
	{
		if (direction == 0)
			depth++;
		else
			depth--;
	}
}

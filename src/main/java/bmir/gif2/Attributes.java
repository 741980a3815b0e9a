/*
 * Holds the attributes of one parsed element: each constructor tags the object with an elementKind
 * code (1, 0, 4 or 3) and fills a few fields. setAttribute then stores values looked up by numeric
 * key, and changeDepth tracks nesting by counting opening and closing tags.
 */
package bmir.gif2;

public final class Attributes
{
	public int count;
	public int elementKind;
	
	public boolean locked;
	
	public int depth;
	
	public String text;
	/**
	 * Stays -1 until key 53 supplies a value.
	 */
	public int number = -1;
	public String caption;
	public String title;
	
	public byte align;

	public String name;
	public byte mode;
	public byte weight;
	public String url;
	public byte sizeCode;
	public String hint;
	public byte priority;
	public byte typeCode;
	public String source;
	public byte style;
	public String target;

	
	/**
	 * Keeps the title, the version in count and the low 8 bits of the flags in mode.
	 */
	public Attributes(String _title, int _flags, int _version, int _min_version) {
		this.elementKind = 1;
		this.title = _title;
		this.count = _version;
		this.mode = (byte)_flags;
		this.priority = 0;
	}
	
	
	public Attributes(String _name, int _t1, boolean _flag, int _t2) {
		this.elementKind = 0;
		this.name = _name;
		this.locked = false;
		this.count = _t1;
		this.depth = 0;
	}


	public Attributes(byte _version_minor) {
		this.elementKind = 4;
	}
	
	
	public Attributes() {
		this.elementKind = 3;
	}

	
	// stores an attribute value by its numeric key; unknown keys are ignored
	public final void setAttribute(int nameKey, String nameValue) {
		// Numeric keys go through Integer.parseInt, which throws NumberFormatException on null or
		// non-numeric text; byte fields keep only the low 8 bits, so "300" stores 44.
		switch (nameKey) {

			case 54:   this.count = Integer.parseInt(nameValue);
					   break;
			case 53:   this.number = Integer.parseInt(nameValue);
					   break;
			case 70:   this.priority = (byte)Integer.parseInt(nameValue);
					   break;
			case 78:   this.typeCode = (byte)Integer.parseInt(nameValue);
					   break;
			case 58:   this.align = (byte)Integer.parseInt(nameValue);
					   break;
			
			case 57:   this.caption = nameValue;
					   break;
			case 4:    this.title = nameValue;
					   break;
			case 59:   this.url = nameValue;
					   break;
			case 55:   this.name = nameValue;
					   break;
			
			case 80:   this.style = (byte)Integer.parseInt( nameValue);
					   break;
			case 1:    this.text = nameValue;
			      	   break;
			case 69:   this.mode = (byte)Integer.parseInt( nameValue);
					   break;
			case 75:   this.hint = nameValue;
			  		   break;
			case 60:   this.weight = (byte)Integer.parseInt(nameValue);
			  		   break;
			case 76:   this.sizeCode = (byte)Integer.parseInt(nameValue);
		  			   break;
			case 77:   this.source = nameValue;
		  			   break;
			case 79:   this.target = nameValue;
		  			   break;
		}
	}
	
	
	/**
	 * Only startTag decides the direction: 0 adds one level and any other value removes one, so
	 * unmatched closes push depth below zero.
	 */
	public final void changeDepth(int startTag, int tagName) {
		if (startTag == 0) {
			++this.depth;
		} else {
			--this.depth;
		}
	}
}

package bmir.ui2;

/**
 * A form element parsed from page markup.
 *
 */
public final class FormField {

	//the element kind
	public int kind;

	//the field name
	public String name;

	//the field caption, if any
	public String caption;

	//the value of the field, if any
	public String value;

	//the link associated with the field
	public String link;

	//the title of the field
	public String title;

	//the text of a text element
	public String text;

	//extra text
	public String extra;

	//the hint, if exist
	public String hintText;

	public int index = -1;
	public int width;
	public boolean visible;
	public int depth;
	public byte flags;
	public byte align;
	public byte type;
	public byte weight;
	public byte style;
	public byte sizeCode;
	public byte colorCode;
	
	//Creates a text element (kind 0).
	public FormField(String text, int colorCode, boolean privateFlag, int size){

		this.kind = 0;
		this.text = text;
		this.visible = false;
		// The colour code argument is stored in width; privateFlag and size are not used.
		this.width = colorCode;
		this.depth =0;

	}

	// Creates an input field (kind 1) of the given type and length.
	public FormField(String fieldName,int fieldType,int fieldSize,int lengthType){

		this.kind = 1;

		this.name = fieldName;
		this.type = (byte)fieldType;

		this.width = fieldSize;

		this.flags = 0;

	}

	// Creates an element of kind 3 that carries no data of its own
	public FormField() {
		this.kind = 3;
	}

	// Creates an element of kind 4 that carries no data of its own
	public FormField(byte b) {
		// The byte argument only selects this constructor and is not stored.
		this.kind = 4;
	}

	// Sets the property identified by key from its string form; unknown keys are ignored
	public final void setProperty(int key, String value) {
        switch (key) {
        case 1:
                this.value = value;
                return;
        case 4:
                this.name = value;
                return;
        case 53:
                // Numeric keys are parsed with Integer.parseInt, which throws
                // NumberFormatException for text that is not a number.
                this.index = Integer.parseInt(value);
                return;
        case 54:
                this.width = Integer.parseInt(value);
                return;
        case 55:
                this.text = value;
                return;
        case 57:
                this.hintText = value;
                return;
        case 58:
                // Byte fields keep only the low 8 bits of the parsed value, so 200 is stored as
                // -56.
                this.align = (byte) Integer.parseInt(value);
                return;
        case 59:
                this.link = value;
                return;
        case 60:
                this.sizeCode = (byte) Integer.parseInt(value);
                return;
        case 69:
                this.type = (byte) Integer.parseInt(value);
                return;
        case 70:
                this.flags = (byte) Integer.parseInt(value);
                break;
        case 75:
                this.caption = value;
                return;
        case 76:
                this.colorCode = (byte) Integer.parseInt(value);
                return;
        case 77:
                this.title = value;
                return;
        case 78:
                this.weight = (byte) Integer.parseInt(value);
                return;
        case 79:
                this.extra = value;
                return;
        case 80:
                this.style = (byte) Integer.parseInt(value);
                return;
        }
	}

	// Increments the depth when mode is 0, otherwise decrements it
	public final void adjustDepth(int mode, int depth) {
		if (mode == 0) {
			this.depth++;
		} else {
			this.depth--;
		}
	}

}

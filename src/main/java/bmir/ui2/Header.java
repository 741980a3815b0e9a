package bmir.ui2;

//Holds a header record: code, name, type, title, length and description.
public final class Header {

	public int code;

	public String name;

	public byte type;

	public String title;

	public int length;
        
	public String description;

	// Constructor for header information
	public Header(int code, String name, byte type, String fieldValue,int length,String description) {
		this.code = code;
		this.name = name;
		this.type = type;
		// The fieldValue argument is stored as title.
		this.title = fieldValue;
		this.length = length;
		this.description = description;
	}
}

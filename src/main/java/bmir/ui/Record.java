/*
 * Plain holder for six values set once by the constructor: a code, label, kind, path, size and
 * extra text.
 */
package bmir.ui;

public final class Record
{
	public int code;
	public String label;
	public String path;
	public byte kind;
	public int size;
	public String extra;
	
	public Record(int code, String label, byte kind, String path, int size, String extra)
	{
		this.code = code;
		this.label = label;
		this.kind = kind;
		this.path = path;
		this.size = size;
		this.extra = extra;
	}
}

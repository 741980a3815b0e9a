/*
 * Holds one page element's attributes. Each constructor sets a kind code and a few fields, and
 * set() fills the others by numeric attribute id.
 */
package bmir.gif3;

public final class Record
{	public int kind; // 0, 1, 3 or 4, set by the constructor used
	public String action,method,enctype,target,value,name,text,format;
	public boolean checked;
	public byte maxLength,rows,cols,wrap,layout,flags,align;
	public int width,id=-1;
	public int depth;

	public Record(String name,int layout,int maxLength,int size)
	{	kind=1;
		this.name=name;
		this.width=maxLength;
		this.layout=(byte)layout;
		wrap=(byte)0;
	}
	/**
	 * The checked and depth arguments go unused, so checked starts false and depth starts 0.
	 */
	public Record(String text,int size,boolean checked,int depth)
	{	kind=0;
		this.text=text;
		this.checked=false;
		this.width=size;
		this.depth=0;
	}
	public Record(byte b)
	{	kind=4;
	}	
	public Record()
	{	kind=3;
	}
	
	// set the attribute with the given key
	public final void set(int id, String val)
	{	switch(id)
		{	case 1: value=val;break;
			// Ids not listed here are ignored. Integer.parseInt throws NumberFormatException on
			// text that is not a decimal int.
			case 4: name=val;break;
			case 53: this.id=Integer.parseInt(val);break;
			case 58: align=(byte)Integer.parseInt(val);break;
			case 54: width=Integer.parseInt(val);break;
			case 55: text=val;break;
			case 60: rows=(byte)Integer.parseInt(val);break;
			case 76: cols=(byte)Integer.parseInt(val);break;
			case 70: wrap=(byte)Integer.parseInt(val);break;
			case 57: target=val;break;
			case 59: action=val;break;
			case 75: method=val;break;
			case 69: layout=(byte)Integer.parseInt(val);break;
			case 78: flags=(byte)Integer.parseInt(val);break;
			// Byte fields keep only the low 8 bits, so 200 becomes -56.
			case 80: maxLength=(byte)Integer.parseInt(val);break;
			case 77: format=val;break;
			case 79: enctype=val;
		}
	}
	/**
	 * When adj is 0 the depth is incremented, and any other value decrements it; the depth
	 * argument is unused.
	 */
	public final void adjustDepth(int adj,int depth)
	{	if(adj==0) ++this.depth;
		else --this.depth;
	}
}

package bmir.gif3;

// option entry, optionally checkable
public final class Option
{	public int type;
	/**
	 * Only the second constructor sets checkable; the boolean t of the first one is ignored.
	 */
	public String text,value;
	public boolean selected; // if option is currently selected
	public boolean checkable;
	public Option(boolean t, String d,int type, String value)
	{	checkable=false;
		this.text=d;
		this.type=type;
		this.value=value;
	}
	public Option(boolean _checkable, boolean t, String d,int type, String value)
	{	checkable=true;
		this.text=d;
		// The type argument is ignored here.
		this.type=6; // checkable options always get type 6
		this.value=value;
		selected=t;
	}
}

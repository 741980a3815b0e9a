/*
 * Holds an index, default -1, plus start and end set by the constructor; count and length start at
 * zero.
 */
package bmir.gif2;

public final class Range
{
	public int index = -1;
	public int count;
	public int start;
	public int end;
	public int length;	
	
	Range(int index, int start, int end)
	{
		this.index = index;
		this.start = start;
		this.end = end;
	}
}

/*
 * Holds a cursor starting at 0 and a Vector of items; no methods.
 */
package bmir.gif2;

import java.util.Vector;

final class History
{
	private int cursor = 0;
	private Vector items = new Vector(1);
}

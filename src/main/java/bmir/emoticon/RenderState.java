/*
 * Holds a private item Vector, created with capacity one, and an integer offset starting at zero.
 */
package bmir.emoticon;

import java.util.Vector;

final class RenderState {
	private Vector items = new Vector(1);
	private int offset = 0;
}

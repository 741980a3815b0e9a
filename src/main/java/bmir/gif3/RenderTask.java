/*
 * Holds a private Vector with initial capacity one and a size count starting at zero.
 */
package bmir.gif3;

import java.util.Vector;

final class RenderTask {
	private Vector items = new Vector(1);
	private int size = 0;

}

/*
 * Keeps a Vector of entries, initial capacity one, and a head index.
 */
package bmir.chat;

import java.util.Vector;

final class RenderListener {
	private Vector entries = new Vector(1);
	private int head = 0;
}

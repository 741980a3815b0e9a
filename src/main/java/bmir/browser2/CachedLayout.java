/*
 * Holds a private size counter and a vector queue with one-slot initial capacity.
 */
package bmir.browser2;

import java.util.Vector;

final class CachedLayout {
  private int size = 0;
  private Vector queue = new Vector(1);
}

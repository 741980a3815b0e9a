/*
 * Holds a Vector of items and a head index, with no methods.
 */
package bmir.chatui;

import java.util.Vector;

final class FocusState {

  private Vector items = new Vector(1);
  private int head = 0;
}

/*
 * Keeps a private Vector of entries, initial capacity one, and a count starting at zero.
 */
package bmir.gif;

import java.util.Vector;

final class FormControl {

    private Vector entries = new Vector(1);
    private int count = 0;
}

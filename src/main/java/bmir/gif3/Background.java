/*
 * Holds a slot index together with a start and end index; the constructor leaves length and count
 * at zero.
 */
package bmir.gif3;

public final class Background {

         public int startIndex;
         public int endIndex;
         public int length;
         public int count;
         public int slotIndex = -1;

         Background(final int slotIndex, final int startIndex, final int endIndex) {
			   this.slotIndex = slotIndex;
               this.startIndex = startIndex;
               this.endIndex = endIndex;
         }
}

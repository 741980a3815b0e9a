package bmir.ui;

/**
 * Helper class which stores a row and column position together with an
 * optional label, tag and count.
 * 
 */

public final class Slot {
    public int row;

    public int column;

    public String label;

    public int count = 0;

    public String tag;

    /**
     * Costructor.
     * 
     * @param row
     *            Row on which this slot is placed.
     * @param column
     *            Column on which this slot is placed.
     */
    Slot(int row, int column) {
        // count starts at 0 and tag and label at null; only the position is set here.
        this.row = row;
        this.column = column;
    }
}

/*
 * Mutable data holder of three public strings and an int array, filled field by field or through
 * the four-argument constructor.
 */
package bmir.gif2;

public final class ContactRecord
{
    public String name;
    
    public String address;
    
    public int[] values;
    
    public String label;
    
    public ContactRecord() {
    }
    
    public ContactRecord(final String name, final String label, final String address, final int[] values) {
        this.name = name;
        this.label = label;
        this.address = address;
        this.values = values;
    }
}

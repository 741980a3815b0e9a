/*
 * Simple record pairing a numeric id with a label string and a value string.
 */
package bmir.ui2;

public final class FileEntry {
    
    public int id;
        
    public String label;
    
    public String value;
    
    public FileEntry(int id, int style, String label, String value) {
        
        this.id = id;
        this.label = label;
        this.value = value;
    }
    
}

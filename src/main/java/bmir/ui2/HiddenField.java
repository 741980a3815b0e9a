/*
 * Key and value string pair set by a package-private constructor.
 */
package bmir.ui2;

final class HiddenField  {
    public String key;
    
    public String value;
    
    HiddenField(String key, String value) {
        this.key = key;
        this.value = value;
    }
}

/*
 * Plain holder of a key, label, detail and an int array of bounds, set by the four-argument
 * constructor or otherwise left null.
 */
package bmir.emoticon;

public final class UserProfile {
    public String key;
    public String label;
    public String detail;
    public int[] bounds;

    public UserProfile() {
    }

    public UserProfile(String label,String detail, String key, int[]bounds) {
        this.label = label;
        this.detail = detail;
        this.key = key;
        this.bounds = bounds;
    }
}

/*
 * Plain record of an id with its display text and value strings.
 */
package bmir.browser2;

public final class FileEntry{
  public String text;
  public String value;
  public int id;

  public FileEntry(int i, int i2, String p, String vP) {
    id = i;
    text = p;
    value = vP;
  }
}

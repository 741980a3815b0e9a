/*
 * Plain holder for an id, a name string and a value string.
 */
package bmir.chatui;

public final class Tag {

  public int id;
  public String name;
  public String value;

  public Tag(int id, int size, String name, String value) {
    this.id = id;
    this.name = name;
    this.value = value;
  }
}

/*
 * Holds one select-list option: the key is what ScrollList2 shows, and the value is what
 * QueryBuilder submits.
 */
package bmir.chat;

 public final class Choice {
  public String key = null;
  public String value;

  Choice(String key, String value) {
    this.key = key;
    this.value = value;
  }
}

/*
 * Plain holder for a key string and a value string.
 */
package bmir.chatui;

final class HiddenInput {

  public String key;
  public String value;

  HiddenInput(String key, String value) {
    this.key = key;
    this.value = value;
  }
}

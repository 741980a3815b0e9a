/*
 * Pairs a key string with a value string, both set at construction.
 */
package bmir.browser2;

final class HiddenInput {

  public String key;
  public String value;

  HiddenInput(String k, String v) {
    key = k;
    value = v;
  }
}

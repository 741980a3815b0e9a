/*
 * Builds the request for a form submission. params holds fixed key/value pairs, read as
 * HiddenField and added first; paramRefs holds indexes into HtmlPageView.items, whose current
 * values are read at build time. Pairs are joined with "&", and empty values are skipped. The
 * returned array holds "1", then the URL, and for any method other than "get" the query as a body.
 */
package bmir.chat;

import java.util.Vector;

import bmir.chat.com.projectgoth.Roshan.UiUtils;

final class QueryBuilder {
  private String method;
  private String action;
  private Vector paramRefs = new Vector(1);
  public Vector params = new Vector(1);

  QueryBuilder(String method, String action) {
    this.method = method;
    this.action = action;
  }

  /**
   * Only the index is stored; the item is looked up in buildRequest, so edits made after this call
   * are included.
   */
  public final void addParamRef(int itemIndex) {
    paramRefs.addElement(new Integer(itemIndex));
  }

  /**
   * By item type: 4 sends a text field, 6 the chosen list option, 3 a checkbox as label=on when
   * selected, 8 a message box, and 2 a button as name=label. Only text-field and message-box
   * values pass through escapeValue.
   */
  public final String[] buildRequest() {
    String[] result = new String[3];
    String query = "";
    HiddenField hidden;
    RenderItem item;
    TextInputField textField;
    Choice choice;
    ScrollList2 list;
    Option option;
    MessageBox messageBox;
    Button button;
    int itemIndex;
    int type;

    for (int i = 0; i < params.size(); i++) {
      hidden = (HiddenField) params.elementAt(i);
      if (hidden.value != null && hidden.value.length() > 0) {
        if (query.length() != 0) {
          query = query + "&";
        }
        query = query + hidden.key + "=" + hidden.value;
      }
    }

    for (int i = 0; i < paramRefs.size(); i++) {
      itemIndex = ((Integer) paramRefs.elementAt(i)).intValue();
      item = (RenderItem) HtmlPageView.items.elementAt(itemIndex);
      type = item.type;

      if (type == 4) {
        textField = item.input;
        if (textField.value != null && textField.value.length() > 0) {
          if (query.length() != 0) {
            query = query + "&";
          }
          query = query + textField.name + "=" + escapeValue(textField.value);
        }
      } else if (type == 6) {
        list = item.select;
        // The submitted option is the one at selectedIndex, not at the list cursor, and the list
        // title is used as the key.
        choice = (Choice) list.items.elementAt(list.selectedIndex);
        if (choice.value != null && choice.value.length() > 0) {
          if (query.length() != 0) {
            query = query + "&";
          }
          query = query + list.title + "=" + choice.value;
        }
      } else if (type == 3) {
        option = item.option;
        if (option.selected) {
          if (query.length() != 0) {
            query = query + "&";
          }
          query = query + option.label + "=on";
        }
      } else if (type == 8) {
        messageBox = item.box;
        if (messageBox.text != null && messageBox.text.length() > 0) {
          if (query.length() != 0) {
            query = query + "&";
          }
          query = query + messageBox.title + "=" + escapeValue(messageBox.text);
        }
      } else if (type == 2) {
        button = item.button;
        if (button.name != null && button.name.length() > 0 && button.label != null && button.label.length() > 0) {
          if (query.length() != 0) {
            query = query + "&";
          }
          query = query + button.name + "=" + button.label;
        }
      }
    }

    // Spaces are escaped here; '%', '&' and '=' in typed values were escaped above.
    query = UiUtils.replaceAll(query, " ", "%20");
    result[0] = "1";
    // The comparison is case-sensitive. For "get", action "/s" and query "a=1&b=2" give
    // "/s?a=1&b=2" and result[2] stays null.
    if (method.equals("get")) {
      result[1] = action + "?" + query;
    } else {
      result[1] = action;
      result[2] = query;
    }
    return result;
  }

  /**
   * Escapes only the query separators and the escape character itself, so "a=b&c" becomes
   * "a%3Db%26c". Spaces are handled later across the whole query.
   */
  private static String escapeValue(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '%') {
        sb.append("%25");
      } else if (c == '&') {
        sb.append("%26");
      } else if (c == '=') {
        sb.append("%3D");
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}

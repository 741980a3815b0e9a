/*
 * Turns a form's hidden fields and its input items into a query string and returns a three-slot
 * request. Hidden fields come first, then the items named by addParameter in the order added, and
 * pairs with empty values are skipped. Slot 0 is always "1". For "get" slot 1 is the URL with "?"
 * and the query; otherwise slot 1 is the URL and slot 2 holds the query as the body.
 */
package bmir.gif;

import java.util.Vector;

import bmir.protocol.com.projectgoth.Roshan.Utils;

final class RequestBuilder {

    /**
     * Compared with "get" exactly; any other value, including "GET", takes the body path.
     */
    private String method;

    private String url;

    /**
     * Integer indexes into HtmlRenderer.items; their order sets the order of the query pairs.
     */
    private Vector parameterIndexes = new Vector(1);

    public Vector fields = new Vector(1);

    RequestBuilder(String formMethod, String actionUrl) {
        this.method = formMethod;
        this.url = actionUrl;
    }

    public final void addParameter(int fieldIndex) {
        this.parameterIndexes.addElement(new Integer(fieldIndex));
    }

    /**
     * Item kinds map as follows: 4 text field name=encoded value, 6 list label=chosen value, 3
     * checkbox label=on when selected, 8 text panel title=encoded text, 2 button key=label. Other
     * kinds add nothing. "&" is inserted only between pairs, e.g. "a=1&b=on".
     */
    public final String[] buildRequest() {
        String[] requestParts = new String[3];
        String query = "";
        for (int i = 0; i < this.fields.size(); ++i) {
            HiddenField hf;
            if ((hf = (HiddenField)this.fields.elementAt(i)).value == null || hf.value.length() <= 0) continue;
            if (query.length() != 0) {
                query = query + "&";
            }
            query = query + hf.key + "=" + hf.value;
        }
        for (int i = 0; i < this.parameterIndexes.size(); ++i) {
            int idx = (Integer)this.parameterIndexes.elementAt(i);
            RenderItem item = (RenderItem)HtmlRenderer.items.elementAt(idx);
            int caret;
            if ((caret = item.kind) == 4) {
                TextField tf;
                if ((tf = item.field).value == null || tf.value.length() <= 0) continue;
                if (query.length() != 0) {
                    query = query + "&";
                }
                query = query + tf.name + "=" + RequestBuilder.encodeValue(tf.value);
                continue;
            }
            if (caret == 6) {
                ListView lv = item.listView;
                // The submitted option is the chosen entry (current), not the cursor row.
                ListOption c = (ListOption)lv.entries.elementAt(lv.current);
                if (c.value == null || c.value.length() <= 0) continue;
                if (query.length() != 0) {
                    query = query + "&";
                }
                query = query + lv.label + "=" + c.value;
                continue;
            }
            if (caret == 3) {
                Choice checkbox;
                if (!(checkbox = item.checkbox).selected) continue;
                if (query.length() != 0) {
                    query = query + "&";
                }
                query = query + checkbox.label + "=" + "on";
                continue;
            }
            if (caret == 8) {
                TextPanel tp = item.textPanel;
                if (tp.text == null || tp.text.length() <= 0) continue;
                if (query.length() != 0) {
                    query = query + "&";
                }
                query = query + tp.title + "=" + RequestBuilder.encodeValue(tp.text);
                continue;
            }
            if (caret != 2) continue;
            SoftButton sb = item.button;
            if (sb.key == null || sb.key.length() <= 0 || sb.label == null || sb.label.length() <= 0) continue;
            if (query.length() != 0) {
                query = query + "&";
            }
            query = query + sb.key + "=" + sb.label;
        }
        // Text typed by the user is percent-encoded; elsewhere only spaces are escaped, as %20.
        String special = Utils.replaceAll(query, " ", "%20");
        requestParts[0] = "1";
        if (this.method.equals("get")) {
            // For get, slot 2 stays null.
            requestParts[1] = this.url + "?" + special;
        } else {
            requestParts[1] = this.url;
            requestParts[2] = special;
        }
        return requestParts;
    }

    /**
     * Keeps ASCII letters, digits, "-", "_", ".", "*" and every char of 128 or above as they are;
     * anything else becomes "%" plus two hex digits, e.g. "a b&" gives "a%20b%26".
     */
    private static String encodeValue(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c >= 128 || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append(c);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt((c >> 4) & 15));
                sb.append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
}

/*
 * Collects a form submission: fields holds HiddenField name-value pairs, and itemRefs holds
 * indices into ImageUtil.items for the form's controls. buildQuery joins each non-empty pair with
 * '&', replaces spaces with %20 and returns a three-element array: for get, the URL with the query
 * appended; otherwise the URL and the query as a separate body.
 */
package bmir.emoticon;

import java.util.Vector;

import bmir.emoticon.com.projectgoth.Roshan.UiUtil;

final class Request {
    private String method;
    private String url;
    private Vector itemRefs = new Vector(1);
    public Vector fields = new Vector(1);

    Request(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /**
     * The index is read from the shared ImageUtil.items only when buildQuery runs, so that vector
     * must still hold it then.
     */
    public final void addItemRef(int index) {
        this.itemRefs.addElement(new Integer(index));
    }

    /**
     * Hidden fields come first in insertion order, then referenced items by kind: 4 password
     * name=value, 6 popup title=selected value, 3 option text=on when enabled, 8 label=text, 2
     * button action=label. Other kinds and empty values are skipped. Example: hidden a=1 and an
     * enabled option x give "a=1&x=on".
     */
    public final String[] buildQuery() {
        int i;
        String query = "";
        for (i = 0; i < this.fields.size(); ++i) {
            HiddenField hiddenField = (HiddenField)this.fields.elementAt(i);
            if (hiddenField.value == null || hiddenField.value.length() <= 0) continue;
            if (query.length() != 0) {
                query = String.valueOf(query) + "&";
            }
            query = String.valueOf(query) + hiddenField.name + "=" + hiddenField.value;
        }
        for (i = 0; i < this.itemRefs.size(); ++i) {
            int ref = (Integer)this.itemRefs.elementAt(i);
            LayoutItem layoutItem = (LayoutItem)ImageUtil.items.elementAt(ref);
            int kind = layoutItem.kind;
            if (kind == 4) {
                PasswordField passwordField = layoutItem.passwordField;
                if (passwordField.value == null || passwordField.value.length() <= 0) continue;
                if (query.length() != 0) {
                    query = String.valueOf(query) + "&";
                }
                query = String.valueOf(query) + passwordField.name + "=" + passwordField.value;
                continue;
            }
            if (kind == 6) {
                PopupMenu popupMenu = layoutItem.popup;
                // Requires the popup's rows to be set and selectedIndex to lie within them.
                Param param = (Param)popupMenu.rows.elementAt(popupMenu.selectedIndex);
                if (param.value == null || param.value.length() <= 0) continue;
                if (query.length() != 0) {
                    query = String.valueOf(query) + "&";
                }
                query = String.valueOf(query) + popupMenu.title + "=" + param.value;
                continue;
            }
            if (kind == 3) {
                TextOption textOption = layoutItem.textOption;
                if (!textOption.enabled) continue;
                if (query.length() != 0) {
                    query = String.valueOf(query) + "&";
                }
                query = String.valueOf(query) + textOption.text + "=on";
                continue;
            }
            if (kind == 8) {
                WrappedTextBox wrappedTextBox = layoutItem.wrappedBox;
                if (wrappedTextBox.text == null || wrappedTextBox.text.length() <= 0) continue;
                if (query.length() != 0) {
                    query = String.valueOf(query) + "&";
                }
                query = String.valueOf(query) + wrappedTextBox.label + "=" + wrappedTextBox.text;
                continue;
            }
            if (kind != 2) continue;
            Button button = layoutItem.button;
            if (button.action == null || button.action.length() <= 0 || button.label == null || button.label.length() <= 0) continue;
            if (query.length() != 0) {
                query = String.valueOf(query) + "&";
            }
            query = String.valueOf(query) + button.action + "=" + button.label;
        }
        // Only spaces are rewritten, e.g. "a b" becomes "a%20b".
        String encoded = UiUtil.replaceAll(query, " ", "%20");
        String[] result = new String[]{"1", null, null};
        // The comparison is case-sensitive, so anything but exactly "get" takes the body form,
        // with result[2] holding the query.
        if (this.method.equals("get")) {
            result[1] = String.valueOf(this.url) + "?" + encoded;
        } else {
            result[1] = this.url;
            result[2] = encoded;
        }
        return result;
    }
}

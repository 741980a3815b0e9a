/*
 * Builds a form request from hidden pairs added to params and from form controls referenced by
 * index in HtmlRenderer.items. The controls are read only when buildRequest runs, so their current
 * values are sent. The result is a three-slot array. The first slot is "1". For "get", the second
 * slot is the URL with the query appended. For any other method, the URL goes in the second slot
 * and the query string in the third.
 */
package bmir.browser;

import java.util.Vector;

import bmir.browser.com.projectgoth.Roshan.Utils;

final class RequestBuilder {
	private String method;
	private String baseUrl;
	private Vector optionIndexes = new Vector(1);
	public Vector params = new Vector(1);

	RequestBuilder(String method, String baseUrl) {
		this.method = method;
		this.baseUrl = baseUrl;
	}

	public final void addOptionIndex(int optionIndex) {
		optionIndexes.addElement(new Integer(optionIndex));
	}

	/**
	 * Percent-encodes ASCII characters other than letters, digits and -_.~*, and leaves characters
	 * from 128 up unchanged. For example, '&' (0x26) becomes %26 and a space becomes %20. c >> 4
	 * stays within 0 to 7 because only c < 128 is encoded.
	 */
	private static String encode(String s) {
		String hex = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 128 && !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~*".indexOf(c) >= 0)) {
				sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 15));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public final String[] buildRequest() {
		String[] request = new String[3];

		String paramsString = "";

		// Hidden pairs come first. Empty or null values are skipped, and '&' goes only between
		// pairs that are kept.
		for (int i = 0; i < params.size(); i++) {
			HiddenField pair;
			if ((pair = (HiddenField) params.elementAt(i)).value != null && pair.value.length() > 0) {
				if (paramsString.length() != 0)
					paramsString = paramsString + "&";
				paramsString = paramsString + pair.name + "=" + pair.value;
			}
		}

		for (int i = 0; i < optionIndexes.size(); i++) {
			int optionIndex = ((Integer)optionIndexes.elementAt(i)).intValue();
			LayoutItem item;
			int type;
			// Type 4 is a text field, and its value is encoded.
			if ((type = (item = (LayoutItem)HtmlRenderer.items.elementAt(optionIndex)).type) == 4) {
				TextField field;
				if ((field = item.textField).value != null && field.value.length() > 0) {
					if (paramsString.length() != 0)
						paramsString = paramsString + "&";
					paramsString = paramsString + field.name + "=" + encode(field.value);
				}
			} else if (type == 6) {
				ScrollList list;
				Option2 option;
				if ((option = (Option2) (list = item.list).items.elementAt(list.selectedIndex)).value != null && option.value.length() > 0) {
					if (paramsString.length() != 0)
						paramsString = paramsString + "&";
					paramsString = paramsString + list.title + "=" + option.value;
				}
			} else if (type == 3) {
				Option option;
				if ((option = item.option).selected) {
					if (paramsString.length() != 0)
						paramsString = paramsString + "&";
					paramsString = paramsString + option.label + "=" + "on";
				}
			} else if (type == 8) {
				MessageBox box;
				if ((box = item.messageBox).text != null && box.text.length() > 0) {
					if (paramsString.length() != 0)
						paramsString = paramsString + "&";
					paramsString = paramsString + box.title + "=" + encode(box.text);
				}
			} else {
				Button button;
				// Type 2 sends name=label only when both are non-empty. Any other type adds
				// nothing.
				if (type == 2 && (button = item.button).name != null && button.name.length() > 0 && button.label != null && button.label.length() > 0) {
					if (paramsString.length() != 0)
						paramsString = paramsString + "&";
					paramsString = paramsString + button.name + "=" + button.label;
				}
			}
		}

		// Text typed by the user is escaped as it is added; elsewhere only spaces are escaped.
		paramsString = Utils.replaceAll(paramsString, " ", "%20");

		request[0] = "1";
		// For example, base "/s" with a text field q = "a b" yields "/s?q=a%20b". With no pairs,
		// the URL ends in a bare "?".
		if (method.equals("get")) {
			request[1] = baseUrl + "?" + paramsString;
		} else {
			request[1] = baseUrl;
			request[2] = paramsString;
		}

		return request;
	}
}

/*
 * Builds a form submission. The query joins name=value pairs from params and then from the form
 * elements whose PageView.items indices were added through addParamRef, separated by "&" and
 * skipping empty values, and spaces become %20. buildRequest returns "1", the target and, for
 * methods other than "get", the query as a separate body.
 */
package bmir.gif2;

import java.util.Vector;

import bmir.gif2.com.projectgoth.Roshan.UiUtil;

final class QueryBuilder
{
	private String method;
	private String action;
	/**
	 * Indices into PageView.items, read at build time so the current field values are sent.
	 */
	private Vector numericParams = new Vector(1);
	
	public Vector params;
	
	
	QueryBuilder(String _method, String _action) {
		this.params = new Vector(1);
		this.method = _method;
		this.action = _action;
	}

	public final void addParamRef(int _idx) {
		numericParams.addElement(new Integer(_idx));
	}
	
	public final String[] buildRequest() {
		String[] result = new String[3];
		String queryString1 = "";
		for (int i = 0; i < this.params.size(); i++) {
			NamedValue param = (NamedValue)this.params.elementAt(i);

			// if the parameter has a value
			if (param.value != null && param.value.length() > 0) {
				// adjust the query string based on the param name and value
				if (queryString1.length() != 0) {
					queryString1 = queryString1 + "&";
				}
				queryString1 = queryString1 + param.name + "=" + param.value;
			}
		}
		
		// build the parameter string
		for (int i = 0; i < this.numericParams.size(); i++) {
			int idx = ((Integer)this.numericParams.elementAt(i)).intValue();
			FormElement fe = (FormElement)PageView.items.elementAt(idx);
			// Kind 4 and 8 values are escaped, kind 6 sends the list title and chosen option
			// label, kind 3 sends label=on only when checked, and kind 2 sends title=caption;
			// other kinds add nothing.
			if(fe.kind == 4) {
				InputField param = fe.textParam;
				if (param.value != null && param.value.length() > 0) {
					if (queryString1.length() != 0) {
						queryString1 = queryString1 + "&";
					}
					queryString1 = queryString1 + param.name + "=" + encodeValue(param.value);
				}
			} else if(fe.kind == 6) {
				ScrollList list = fe.list;
				// selectedIndex must lie inside entries, or elementAt throws.
				Option option = (Option)list.entries.elementAt(list.selectedIndex);
				
				if (option.label != null && option.label.length() > 0) {
					// adjust the query string based on the param name and value
					if (queryString1.length() != 0) {
						queryString1 = queryString1 + "&";
					}
					queryString1 = queryString1 + list.title + "=" + option.label;
				}
			} else if(fe.kind == 3) {
				LabeledFlag checkBox = fe.labeledFlag;
				if (checkBox.flag) {
					if (queryString1.length() != 0) {
						queryString1 = queryString1 + "&";
					}
					queryString1 = queryString1 + checkBox.label + "=on";
				}
			} else if(fe.kind == 8) {
				TextCell textbox = fe.textCell;
				if (textbox.text != null && textbox.text.length() > 0) {
					if (queryString1.length() != 0) {
						queryString1 = queryString1 + "&";
					}
					queryString1 = queryString1 + textbox.title + "=" + encodeValue(textbox.text);
				}
			} else if(fe.kind == 2) {
				Button button = fe.button;
				if (button.title != null && button.title.length() > 0 &&
						button.caption != null && button.caption.length() > 0) {
					if (queryString1.length() != 0) {
						queryString1 = queryString1 + "&";
					}
					queryString1 = queryString1 + button.title + "=" + button.caption;
				}
			}
		}
		
		// substitute spaces with %20
		String queryString2 = UiUtil.replaceAll(queryString1, " ", "%20");
		
		result[0] = "1";

		// The match is case-sensitive, so "GET" takes the body path; with "get", action "/s" and
		// query "q=a%20b" give "/s?q=a%20b" and result[2] stays null.
		if (this.method.equals("get")) {
			result[1] = this.action + "?" + queryString2;
		} else {
			result[1] = this.action;
			result[2] = queryString2;
		}

		return result;
	}

	private static String encodeValue(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only these five characters are escaped, as % plus upper-case hex, e.g. '&' becomes
			// %26 and '#' becomes %23; all others pass unchanged.
			if (c == '&' || c == '=' || c == '%' || c == '+' || c == '#') {
				sb.append('%').append(Integer.toHexString(c).toUpperCase());
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

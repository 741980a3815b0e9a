/*
 * Assembles a form submission from two sources: hidden name/value pairs in params, and indexes
 * into the shared ImageUtil.elements list recorded by addParamRef. buildRequest reads both when it
 * is called, so element values are whatever the user has entered by then. Pairs are joined with
 * "&" and spaces become "%20". The method decides whether the joined string goes into the URL or
 * into a separate slot.
 */
package bmir.ui2;

import java.util.Vector;

import bmir.ui2.com.projectgoth.Roshan.Util;

// A HTTP Request sent to the server
final class HttpRequest {

	// HTTP method; "get" puts the parameters into the URL
	private String method;
	
	// HTTP address
	private String url;
    
	// Indexes of the page elements whose values are sent
	private Vector paramRefs;

	// Hidden name/value parameters
	public Vector params;

	HttpRequest(String method, String url) {
		this.paramRefs = new Vector(1);
		this.params = new Vector(1);
		this.method = method;
		this.url = url;
	}
        
	/**
	 * Only the index is kept; it is looked up in ImageUtil.elements at build time, so it must
	 * still be a valid position then.
	 */
	public final void addParamRef(int index) {
		this.paramRefs.addElement(new Integer(index));
	}

	// Builds the request: element 0 is "1", element 1 the URL (with the query for "get"),
	// element 2 the parameters otherwise. Empty values are skipped.
	public final String[] buildRequest() {
		String buffer = "";
		String[] output = new String[3];
		
		HiddenField param;
		// Hidden parameters are written first, ahead of any element values.
		for (int i = 0; i < this.params.size(); i++) {
			param = (HiddenField)this.params.elementAt(i);
			if (param.value != null && param.value.length() > 0) {
				if (buffer.length() != 0) {
					buffer = new StringBuffer(String.valueOf(buffer)).append("&").toString();
					}
				buffer = new StringBuffer(String.valueOf(buffer)).append(param.name).append("=").append(param.value).toString();
			}
		}
		
		for (int i = 0; i < this.paramRefs.size(); i++) {
			int index = ((Integer)this.paramRefs.elementAt(i)).intValue();
			Element element = (Element)ImageUtil.elements.elementAt(index);
			
			int value = element.kind;
			// Kinds 4, 8 and 2 send name=value pairs from their field or button, 6 sends the menu
			// title with the chosen option's value, 3 sends "on" when ticked; any other kind adds
			// nothing.
			if (value == 4) {
				TextField textfield = element.textField;
				if (textfield.value != null && textfield.value.length() > 0) {
					if (buffer.length() != 0) {
						buffer = new StringBuffer(String.valueOf(buffer)).append("&").toString();
						}
					buffer = new StringBuffer(String.valueOf(buffer)).append(textfield.name).append("=").append(textfield.value).toString();
				}
			} else if (value == 6) {
				ListMenu listMenu = element.listMenu;
				Option option;
				// Uses current, the chosen option, not the highlighted cursor row.
				option = (Option)listMenu.items.elementAt(listMenu.current);
				if (option.value != null && option.value.length() > 0) {
					if (buffer.length() != 0) {
						buffer = new StringBuffer(String.valueOf(buffer)).append("&").toString();
					}
					buffer = new StringBuffer(String.valueOf(buffer)).append(listMenu.title).append("=").append(option.value).toString();
				}
				} else if(value==3){
					ListItem item = element.listItem;
					// A ticked item is sent even when its text is empty.
					if (item.selected) {
						if (buffer.length() != 0) {
							buffer = new StringBuffer(String.valueOf(buffer)).append("&").toString();
						}
						buffer = new StringBuffer(String.valueOf(buffer)).append(item.text).append("=").append("on").toString();
					}
				} else if (value == 8) {
					ValueField field = element.valueField;
					if (field.value != null && field.value.length() > 0) {
						if (buffer.length() != 0) {
							buffer = new StringBuffer(String.valueOf(buffer)).append("&").toString();
						}
						buffer = new StringBuffer(String.valueOf(buffer)).append(field.name).append("=").append(field.value).toString();
					}
				}
				else if (value == 2) {
				SoftKey key = element.softKey;
				if (key.command != null && key.command.length() > 0 && key.label != null && key.label.length() > 0) {
					if (buffer.length() != 0) {
						buffer = new StringBuffer(String.valueOf(buffer)).append("&").toString();
					}
					buffer = new StringBuffer(String.valueOf(buffer)).append(key.command).append("=").append(key.label).toString();
				}
				}
			
		}

		// Only spaces are replaced, e.g. "q=a b" becomes "q=a%20b"; other characters pass through
		// as they are.
		buffer = Util.replaceAll(buffer, " ", "%20");
		
		output[0] = "1";
		
		// The comparison is case-sensitive, so "GET" takes the else branch. For "get" with url "u"
		// and buffer "a=1" the URL is "u?a=1", and output[2] stays null.
		if (this.method.equals("get"))  {
			output[1] = new StringBuffer(String.valueOf(url)).append("?").append(buffer).toString();
		}
		else {
			output[1] = url;
			output[2] = buffer;
		}
		
		return output;
	}
	
	
}

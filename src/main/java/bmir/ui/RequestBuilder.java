/*
 * Builds a form request from fixed name and value pairs plus the form items at the recorded
 * indexes of FormCanvas.items. Each non-empty value adds one name=value pair, and pairs are joined
 * with "&". The result array holds "1" first. For "get", the second slot holds the URL with the
 * query appended; otherwise the URL goes in the second slot and the pairs in the third.
 */
package bmir.ui;

import java.util.Vector;

import bmir.ui.com.projectgoth.Roshan.UiUtils;

final class RequestBuilder
{
	private String method, url;
	private Vector indexes = new Vector(1);
	public Vector params = new Vector(1);
	
	RequestBuilder(String method, String url)
	{
		this.method = method;
		this.url = url;
	}
	
	public final void addIndex(int index)
	{
		// Indexes must be valid positions in FormCanvas.items when buildRequest runs.
		indexes.addElement(new Integer(index));
	}
	
	private static String encodeValue(String value)
	{
		// Escapes "&" and "=" so typed text cannot split or start a pair; "a=b&c" becomes
		// "a%3Db%26c".
		value = UiUtils.replaceAll(value, "&", "%26");
		return UiUtils.replaceAll(value, "=", "%3D");
	}
	
	public final String[] buildRequest()
	{
		String request[] = new String[3];
		String params = "";
		FormParam pair;
		RenderItem item;
		int index;
		
		for (int i = 0; i < this.params.size(); ++i)
		{
			pair = (FormParam)this.params.elementAt(i);
			if (pair.value != null && pair.value.length() > 0)
			{
				if (params.length() != 0)
					params = params + "&";
				// Fixed pairs are added without escaping.
				params += pair.name + "=" + pair.value;
			}
		}
		
		for (int i = 0; i < indexes.size(); ++i)
		{
			index = ((Integer)(indexes.elementAt(i))).intValue();
			item = (RenderItem)(FormCanvas.items.elementAt(index));
			
			if (item.kind == 4) // text box
			{
				TextInputField field = item.inputField;
				if (field.value != null && field.value.length() > 0)
				{
					if (params.length() != 0)
						params = params + "&";
					params += field.name + "=" + encodeValue(field.value);
				}
			}
			else if (item.kind == 6) // popup
			{
				ListPopup popup = ((ListPopup)(item.popup));
				// The selected choice's value is sent under the popup caption.
				Choice choice = (Choice)popup.entries.elementAt(popup.selected);
				if (choice.value != null && choice.value.length() > 0)
				{
					if (params.length() != 0)
						params = params + "&";
					params += popup.caption + "=" + choice.value;
				}
			}
			else if (item.kind == 3) // check box
			{
				TextItem checkBox = item.checkBox;
				if (checkBox.selected)
				{
					if (params.length() != 0)
						params = params + "&";
					// A check box adds a pair only when selected, always with the value "on".
					params += checkBox.text + "=on";
				}
			}
			else if (item.kind == 8) // text area
			{
				TextBubble area = (TextBubble)(item.bubble);
				if (area.caption != null && area.caption.length() > 0)
				{
					if (params.length() != 0)
						params = params + "&";
					params += area.title + "=" + encodeValue(area.caption);
				}
			}
			else if (item.kind == 2) // button
			{
				SoftButton button = (SoftButton)(item.button);
				if (button.name != null && button.name.length() > 0)
				{
					if (button.caption != null && button.caption.length() > 0)
					{
						if (params.length() != 0)
							params = params + "&";
						params += button.name + "=" + button.caption;
					}
				}
			}
		}

		// Spaces are escaped here; '&' and '=' inside typed text were escaped when it was added.
		params = UiUtils.replaceAll(params, " ", "%20");
		
		request[0] = "1";
		// The comparison is case-sensitive, so any other method string, including "GET", puts the
		// pairs in the third slot. For "get" the third slot stays null, and with no pairs the URL
		// ends in a bare "?".
		if (this.method.equals("get"))
			request[1] = this.url + "?" + params;
		else
		{
			request[1] = this.url;
			request[2] = params;
		}
		
		return request;
	}
}

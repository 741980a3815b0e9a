/*
 * Builds a request from a form's values. Name=value pairs come first from the FormValue objects in
 * mParams, then from the controls in HtmlView.mItems whose indexes were given to addParamRef, in
 * insertion order and joined with "&". Empty values are skipped. The result is a three-slot array;
 * depending on the method, the joined data goes into the URL or into the body slot.
 */
package bmir.chatui;

import java.util.Vector;

import bmir.chatui.com.projectgoth.Roshan.UiUtil;

/**
 * The Class RequestBuilder.
 */
final class RequestBuilder
{

	private String mMethod, mUrl;
	/**
	 * Indexes into HtmlView.mItems of the form controls to send.
	 */
	private Vector mLinksI = new Vector(1);

	/**
	 * Filled directly by the caller; the values are appended without encoding, apart from the
	 * space replacement.
	 */
	public Vector mParams = new Vector(1);

	/**
	 * Instantiates a new request builder.
	 */
	RequestBuilder(final String method, final String url)
	{
		super();
		mMethod = method;
		mUrl = url;
	}

	/**
	 * Adds a reference to a form control.
	 * 
	 * @param n
	 *            Index of the control in HtmlView.mItems.
	 */
	public final void addParamRef(final int n)
	{
		mLinksI.addElement(new Integer(n));
	}

	/**
	 * Builds the request.
	 * 
	 * @return "1", the URL and, for non-GET methods, the form data.
	 */
	public final String[] buildRequest()
	{
		String params[] = new String[3];
		String data = "";
		int n;
		FormValue param;
		for (n = 0; n < mParams.size(); n++)
		{
			param = (FormValue) mParams.elementAt(n);
			if (param.mValue != null && param.mValue.length() > 0)
			{
				if (data.length() != 0)
					data += "&";
				data += param.mName + "=" + param.mValue;
			}
		}
		RenderItem ro;
		ScrollList msl;
		int r;
		for (n = 0; n < mLinksI.size(); n++)
		{
			r = ((Integer) mLinksI.elementAt(n)).intValue();
			ro = (RenderItem) HtmlView.mItems.elementAt(r);
			// Kinds handled: 4 text field, 6 scroll list, 3 checkbox, 8 text area, 2 button; any
			// other kind adds nothing.
			if ((r = ro.kind) == 4)
			{
				TextField o = ro.textField;
				if (o.mValue != null && o.mValue.length() > 0)
				{
					if (data.length() != 0)
						data += "&";
					data += o.mName + "=" + encode(o.mValue);
				}
			}
			else if (r == 6)
			{
				msl = ro.list;
				// Sends the list title as the name and the value of the Param at mSelected.
				Param ms = (Param) msl.mItems.elementAt(msl.mSelected);
				if (ms.mValue != null && ms.mValue.length() > 0)
				{
					if (data.length() != 0)
						data += "&";
					data += msl.mTitle + "=" + ms.mValue;
				}
			}
			else if (r == 3)
			{
				Checkbox cb = (Checkbox) ro.checkbox;
				if (cb.mChecked)
				{
					if (data.length() != 0)
						data += "&";
					// A checked box sends "on" and an unchecked one sends nothing, so a text field
					// "a" of "x y" plus a checked box "c" gives "a=x%20y&c=on".
					data += cb.mName + "=" + "on";
				}
			}
			else if (r == 8)
			{
				TextArea oc = (TextArea) ro.textArea;
				if (oc.mValue != null && oc.mValue.length() > 0)
				{
					if (data.length() != 0)
						data += "&";
					data += oc.mName + "=" + encode(oc.mValue);
				}
			}
			else if (r == 2)
			{
				Button btn = ro.button;
				if (btn.mName != null && btn.mName.length() > 0
						&& btn.mText != null && btn.mText.length() > 0)
				{
					if (data.length() != 0)
						data += "&";
					data += btn.mName + "=" + btn.mText;
				}
			}
		}
		// Typed text values are fully encoded above; elsewhere only spaces are encoded.
		data = UiUtil.replace(data, " ", "%20");
		params[0] = "1";
		// Only lower-case "get" puts the data in the query string, leaving params[2] null; any
		// other method string sends the URL alone with the data in params[2].
		if (mMethod.equals("get"))
			params[1] = mUrl + "?" + data;
		else
		{
			params[1] = mUrl;
			params[2] = data;
		}
		return params;
	}

	/**
	 * Percent-encodes the UTF-8 bytes, falling back to the platform default encoding if UTF-8 is
	 * unsupported. Letters, digits and - _ . * pass through, and each other byte becomes %XX, so a
	 * space gives "%20" and "é" gives "%C3%A9". The & 0xFF turns negative byte values into the
	 * range 0 to 255.
	 */
	private static String encode(final String s)
	{
		byte[] b;
		try
		{
			b = s.getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			b = s.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
		{
			int c = b[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '*')
				sb.append((char) c);
			else
			{
				sb.append('%');
				sb.append("0123456789ABCDEF".charAt(c >> 4));
				sb.append("0123456789ABCDEF".charAt(c & 0xF));
			}
		}
		return sb.toString();
	}

}

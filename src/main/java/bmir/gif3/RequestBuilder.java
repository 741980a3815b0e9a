package bmir.gif3;

import java.util.Vector;

import bmir.gif3.com.projectgoth.Roshan.UiHelper;

// builds request url and parameters from form values
final class RequestBuilder
{	private String method,url;
	private Vector indices=new Vector(1);
	public Vector params=new Vector(1);
	RequestBuilder(String method,String url)
	{	this.method=method;
		this.url=url;
	}
	
	// indices to render items (controls) on page
	public final void addIndex(int index)
	{	indices.addElement(new Integer(index));
	}

	/**
	 * Returns {"1", url, body}; for get the query is joined to the url and the body slot stays
	 * null.
	 */
	public final String[] build()
	{	String[] houtput=new String[3];
		int j;
		RenderItem ri;
		String params="";
		for(j=0; j<this.params.size(); ++j) // plain params
		{	FormParam fp=(FormParam)this.params.elementAt(j);
			// Empty or null values are left out of the query.
			if(fp.value!=null && fp.value.length()>0)
			{	if(params.length()!=0)params+="&";
				params+=fp.name+"="+fp.value;
			}
		}

		// compile indices to query
		for(j=0;j<indices.size();++j)
		{	int index=((Integer)indices.elementAt(j)).intValue();
			// indices point into HtmlPageView.renderItems, so they must stay valid for the current
			// page.
			ri=(RenderItem)HtmlPageView.renderItems.elementAt(index);
			int type=ri.type;
			if(type==4) // add this param to querystring
			{	TextInput ti=ri.textInput;
				if(ti.value!=null && ti.value.length()>0)
				{	if(params.length()!=0)params+="&";
					params+=ti.name+"="+esc(ti.value);
				}
			}
			else if(type==6)
			{	ListPopup lp=ri.listPopup;
				// Sends the value of the committed entry, not the cursor row.
				KeyValue kv=(KeyValue)lp.items.elementAt(lp.selected);
				if(kv.value!=null && kv.value.length()>0)
				{	if(params.length()!=0) params+="&";
					params+=lp.title+"="+kv.value;
				}
			}
			else if(type==3)
			{	TextOption ch=ri.option;
				if(ch.selected)
				{	if(params.length()!=0) params+="&";
					// Checked boxes send name=on; unchecked ones are omitted.
					params+=ch.text+"=on";
				}
			}
			else if(type==8)
			{	TextPanel ta=ri.textPanel;
				if(ta.text!=null && ta.text.length()>0)
				{	if(params.length()!=0) params+="&";
					params+=ta.title+"="+esc(ta.text);
				}
			}
			else if(type==2)
			{	ButtonWidget bw=ri.button;
				// get name and value of button
				if(bw.name!=null && bw.name.length()>0 && bw.value!=null && bw.value.length()>0)
				{	if(params.length()!=0) params+="&";
					params+=bw.name+"="+bw.value;
				}
			}
		}
		// Spaces are encoded here; %, & and = in typed text were encoded above.
		params=UiHelper.replaceAll(params, " ", "%20"); // guarantee this character replacement
		houtput[0]="1";
		// Any method other than exactly "get" is treated as post.
		if(method.equals("get"))
		{	houtput[1]=url+"?"+params; // append ? and ATTRS to url, for get method
		}
		else // post method
		{	houtput[1]=url; // remains unaltered, for post method
			houtput[2]=params;
		}
		return houtput;
	} // build

	private static String esc(String s)
	{	s=UiHelper.replaceAll(s, "%", "%25");
		s=UiHelper.replaceAll(s, "&", "%26");
		return UiHelper.replaceAll(s, "=", "%3D");
	}
} // end of RequestBuilder class

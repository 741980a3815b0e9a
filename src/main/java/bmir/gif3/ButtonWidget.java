/*
 * Paints a form button sized to its label: a raised frame, a per-row colour fill from
 * ColorUtil.gradient, a focus highlight plus "Go!" status text when focused, then the label;
 * RequestBuilder later sends name=value.
 */
package bmir.gif3;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.gif3.com.projectgoth.Roshan.UiHelper;

// button with a gradient background
final class ButtonWidget
{	String name,value;
	ButtonWidget(String name,String value)
	{	this.name=name;
		this.value=value;
	}
	public final void paint(Graphics g, int x,int y,int y1,boolean focused)
	{	g.setColor(0,0,0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		// The button is the label width plus 10 pixels, and the text starts 6 pixels in, leaving 4
		// on the right; a 40-pixel label gives a 50-pixel button.
		int width=g.getFont().stringWidth(value)+10;
		int x1=x+width;
		UiHelper.drawRaisedFrame(g, x, x1, y, y1);
		// Only rows y+2 through y1-2 are filled, inside the frame, and each row gets its own
		// colour from row i within y+1..y1-1.
		for(int i=y+2;i<=y1-2;++i)
		{	int[] colors=ColorUtil.gradient( 255, 255, 255, 188, 212, 246 ,   i  ,   y+1,y1-1);
			g.setColor( colors[ 0 ], colors[ 1 ], colors[ 2 ] );
			g.drawLine(x+1,i,x1-1,i);
		}
		if(focused) 
		{	UiHelper.drawOrangeHeader(g,x,x1,y,y1);
			HtmlPageView.statusText="Go!";
		}
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.setColor(0,0,0);
		g.drawString(value,x+6,y+1,g.TOP|g.LEFT);
	}
}

/*
 * Draws a centred popup of KeyValue items and moves a cursor with wrap-around, keeping a window
 * firstVisible..lastVisible of at most HtmlPageView.visibleLines rows. The selected field marks
 * the entry whose value RequestBuilder sends, while cursor is only the grey highlight. The
 * constructor leaves items null and lastVisible 0, so items must be set and focusSelected called
 * before painting or moving.
 */
package bmir.gif3;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.gif3.com.projectgoth.Roshan.AppState;

// scrollable popup list with a selected entry
final class ListPopup
{	String title;
	int selected=0;
	int width;
	Vector items;
	int cursor=0;
	private int firstVisible=0,lastVisible=0;
	ListPopup(String action,int startx, int starty,int colWidth1,int colWidth2, Vector items)
	{	this.title=action;
		selected=0;
		this.items=null;
		this.width=colWidth2;
	}

	public final void paint(Graphics g)
	{	int h=HtmlPageView.visibleLines*HtmlPageView.rowHeight;
		int x=HtmlPageView.screenWidth/2-width/2;
		int y=HtmlPageView.screenHeight/2-h/2;
		int yy=y;
		g.setColor(255,255,255);
		g.fillRect(x,yy,width,h);
		for(int i=firstVisible;i<=lastVisible;++i)
		{	if(i==cursor)
			{	g.setColor(226,226,226);
				g.fillRect(x,yy,width,HtmlPageView.rowHeight);
			}
			g.setColor(0,0,0);
			g.drawString(AppState.truncateText(((KeyValue)items.elementAt(i)).key,width-4-HtmlPageView.rowHeight,g),
				x+4+12,yy,g.TOP|g.LEFT);
			if(i==selected)
			{
				g.drawRGB(AppState.getIconPixels(1),0,12,
					x+HtmlPageView.rowHeight/2-6,yy+(HtmlPageView.rowHeight-12)/2,12,12,true);
			}
			yy+=HtmlPageView.rowHeight;
		}
		g.setColor(0,0,0);
		g.drawRect(x,y,width,h);
	}

	/**
	 * At the window's last row the cursor wraps to the top if that row is the final item;
	 * otherwise the window slides one row. For example, with 5 visible lines and lastVisible 6,
	 * the cursor and lastVisible become 7 and firstVisible becomes 3.
	 */
	public final void moveDown()
	{	if(cursor==lastVisible) // only scroll if possible
		{	if(lastVisible==items.size()-1) // scroll to top
			{	firstVisible=0;
				cursor=0;
				alignLastToFirst();
			}
			else
			{	// scroll only one row
				++cursor;
				++lastVisible;
				alignFirstToLast();
			}
		}
		else ++cursor;
	}

	/**
	 * The mirror of moveDown: at the top of the list the cursor wraps to the last item, and the
	 * window then ends there.
	 */
	public final void moveUp()
	{	if(cursor==firstVisible) // only scroll if possible
		{	if(firstVisible==0) // scroll to bottom
			{	cursor=items.size()-1;
				lastVisible=items.size()-1;
				alignFirstToLast();
			}
			else
			{	// scroll only one row up
				--cursor;
				--firstVisible;
				alignLastToFirst();
			}
		}
		else --cursor;
	}
	/**
	 * Puts selected on the first page if it fits there, or else on the bottom row of the window.
	 */
	public final void focusSelected()
	{	cursor=selected;
		if(cursor<HtmlPageView.visibleLines)
		{	firstVisible=0;
			alignLastToFirst();
		}
		else
		{	lastVisible=cursor;
			alignFirstToLast();
		}
	}
	/**
	 * Starts the window a full page above lastVisible, clamped at 0.
	 */
	private void alignFirstToLast()
	{	if(lastVisible-(HtmlPageView.visibleLines-1)<=0) firstVisible=0;
		else firstVisible=lastVisible-(HtmlPageView.visibleLines-1);
	}
	/**
	 * Ends the window a full page below firstVisible, clamped to the final item.
	 */
	private void alignLastToFirst()
	{	if(firstVisible+(HtmlPageView.visibleLines-1)>=items.size()-1)
			lastVisible=items.size()-1;
		else lastVisible=firstVisible+(HtmlPageView.visibleLines-1);
	}
}

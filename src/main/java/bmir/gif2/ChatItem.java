package bmir.gif2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import bmir.client.com.projectgoth.Roshan.ChatCanvas;
import bmir.client.com.projectgoth.Roshan.UiUtil;

public final class ChatItem
{
	/**
	 * Display lines, oldest first, each a markup string built by addMessage.
	 */
	private Vector lines;
	private int state;
	private int kind;
	/**
	 * Inclusive index range of the lines shown; paint walks it from one end or the other depending
	 * on reqDirection.
	 */
	private int firstVisible = 0;
	private int lastVisible = 0;
	private boolean paused = false;
	private int lineHeight;
	private Buddy entry = null;
	private String title = null;
	private static int padding = 2;
	/**
	 * Text area inside the canvas content area after padding on both sides; static, so computed
	 * once from the canvas size when the class is initialised.
	 */
	private static int viewHeight = ChatCanvas.contentHeight - 2 * ChatItem.padding;
	private static int viewWidth = ChatCanvas.screenWidth - 2 * ChatItem.padding;
	
	/**
	 * 0 (scrollMode) draws downward from firstVisible at the top edge; 1 (scrollUpMode) draws
	 * upward from lastVisible at the bottom edge, so the last line stays on screen when the window
	 * holds more than fits.
	 */
	private int reqDirection = 0;
	
	private static int scrollMode = 0;
	private static int scrollUpMode = 1;
	
	/**
	 * Wrap width for message text, 13 pixels narrower than the view.
	 */
	private static final int maxTextWidth = ChatItem.viewWidth - 13;
	private static final int spaceWidth = ChatCanvas.smallFont.stringWidth(" ");
	
	private ChatCanvas resources;
	
	/**
	 * Shared by every instance and recomputed by each constructor as the number of whole rows that
	 * fit in viewHeight.
	 */
	private static int maxLines;
	
	public ChatItem(Buddy entry, int kind, String title, int initState, ChatCanvas res)
	{
		this.entry = entry;
		this.kind = kind;
		this.resources = res;
		this.title = title;
		this.state = initState;
		lines = new Vector();
		this.lineHeight = ChatCanvas.rowSpacing;
		// Example: a 120-pixel view with 15-pixel rows gives maxLines 8.
		maxLines = ChatItem.viewHeight / this.lineHeight;
	}
	
	public final void paint(Graphics g)
	{
		synchronized (this)
		{
			if (lines.size() > 0)
			{														
				int yStart;
				int xStart = ChatItem.padding + 3;
				int i;		
				g.setFont(ChatCanvas.smallFont);		
				// Top-down mode starts at the view's top; bottom-up mode starts one row above the
				// bottom edge and steps upward.
				if (reqDirection == scrollMode)
				{
					i = firstVisible;
					yStart = ChatCanvas.headerHeight + ChatItem.padding;
				}
				else
				{
					i = lastVisible;
					yStart = ChatCanvas.headerHeight + ChatItem.padding + ChatItem.viewHeight - lineHeight;
				}
				// non-zero while a custom colour run is open
				int textMode = 0;
				g.setColor(UiUtil.colorFor(6));
				int lastColor = g.getColor();
				// textMode is declared outside this loop, so a colour run still open at the end of
				// one line carries into the next line drawn.
				while (reqDirection == scrollMode ? i <= lastVisible : i >= firstVisible)								 
				{
					String line = lines.elementAt(i).toString();
					int pos = 0;
					int pic = line.indexOf("\u00a4", pos);
					int chr = line.indexOf("\u00b1", pos);	
							
					while (pos < line.length())
					{
						// 0: colour mark comes next, 1: emoticon mark comes next, 2: plain text to the end
						int nextFiller = 0;
						if (pic < 0)
						{
							if (chr >= 0)
							{
								nextFiller = 1;
							}
							else
							{
								nextFiller = 2;
							}
						}
						else if (chr < 0)
						{
							nextFiller = 0;
						}	
						else if (pic > chr)
						{
							nextFiller = 1;
						}
						else if (chr > pic)
						{
							nextFiller = 0;
						}
						else
						{
							nextFiller = 2;
						}
						
						int substrend = line.length();
						if (nextFiller == 0)
						{
							substrend = pic;
						}
						else if (nextFiller == 1)
						{
							substrend = chr;
						}			    				
					
						String tmpstr = line.substring(pos, substrend);						
						g.drawString(tmpstr, xStart, yStart, Graphics.LEFT|Graphics.TOP);
						xStart += ChatCanvas.smallFont.stringWidth(tmpstr);	
						pos = substrend;
					
						if (nextFiller == 0)
						{
							if (textMode != 0)
							{	
								lastColor = UiUtil.colorFor(6);
								g.setColor(lastColor);
								textMode = 0;
							}							
							else
							{
								substrend = line.indexOf("\u00a4", pos + 1);
								lastColor = Integer.parseInt(line.substring(pos + 1, substrend));
								g.setColor(lastColor);
								textMode = 1;										
							}
							
							pos = substrend + 1;
						}
						else if (nextFiller == 1)
						{
							substrend = line.indexOf("\u00b1", pos + 1);			    				
							tmpstr = line.substring(pos + 1, substrend);
							// emoticonsEnabled is checked again here, so keys already bracketed in
							// stored lines are drawn as plain text while emoticons are off.
							if (ChatCanvas.emoticonsEnabled == 1)
							{							
								ContactRecord emot = GridPager.getEntry(tmpstr);
								if (emot != null)
								{		
									g.drawRGB(emot.values, 0, ChatCanvas.iconSize, xStart, yStart, ChatCanvas.iconSize, ChatCanvas.iconSize, true);
								}								
								else
								{	
									g.setColor(200, 200, 200);
									g.setStrokeStyle(Graphics.DOTTED);
									g.drawRect(xStart, yStart, ChatCanvas.iconSize, ChatCanvas.iconSize);
									g.setColor(lastColor);
									g.setStrokeStyle(Graphics.SOLID);
									// For a key with no icon, the placeholder is drawn and the key
									// is passed to resources.setInputText.
									resources.setInputText(tmpstr);	
								}							
								xStart += ChatCanvas.iconSize + 1;
							}
							else
							{		
								g.drawString(tmpstr, xStart, yStart, Graphics.LEFT|Graphics.TOP);
								xStart += ChatCanvas.smallFont.stringWidth(tmpstr);
							}
							pos = substrend + 1;
						}				
												
						if (pos >= line.length())
						{
							break;
						}	
										
						chr = line.indexOf("\u00b1", pos);
						pic = line.indexOf("\u00a4", pos);	
					}
				
					xStart = ChatItem.padding + 3;
					if (reqDirection == scrollMode)
					{						
						yStart = yStart + lineHeight;
						i++;
					}
					else
					{
						yStart = yStart - lineHeight;
						i--;
					}
				}
				
				if (firstVisible > 0 || (firstVisible == 0 && reqDirection != 0 && yStart < (ChatCanvas.headerHeight + ChatItem.padding)))
				{
					ChatCanvas.drawArrowUp(g, ChatItem.padding + ChatItem.viewWidth - 6, ChatCanvas.headerHeight + ChatItem.padding + 4);
				}
		
				// The down arrow shows when later lines exist, or when top-down drawing ended with
				// its next row position below the view's bottom edge.
				if (lastVisible < lines.size() - 1 || (lastVisible == lines.size() - 1 && reqDirection != ChatItem.scrollUpMode && yStart > (ChatCanvas.headerHeight + ChatItem.viewHeight + ChatItem.padding)))
				{
					ChatCanvas.drawArrowDown(g, ChatItem.padding + ChatItem.viewWidth - 6, ChatCanvas.headerHeight + ChatItem.padding + ChatItem.viewHeight - 4);
				} 				
			}
		}
	}
	
	public final String getText()
	{
		if (entry != null)
		{
			return entry.text;
		}	
		return null;	 
	}
	
	public final int getEntryId()
	{
		if (entry != null)
		{
			return entry.id;
		}	
		return -1;	 
	}
	
	public final int getState()
	{
		return this.state;
	}
	
	/**
	 * The type argument is ignored; state always becomes 2.
	 */
	public final void markRead(int type)
	{
		this.state = 2;	
	}
	
	public final int getEntryType()
	{
		if (entry != null)
		{
			return entry.entryType;
		}	
		return -1;	 
	}	 
	
	public final String getSender()
	{
		if (entry != null)
		{		
			return entry.sender;
		}	
		return null;
	}
	
	public final String getLink()
	{
		if (entry != null)
		{
			return entry.link;
		}	
		return null;	 
	}
	
	public final String getPhotoUrl()
	{
		if (entry != null)
		{
			return entry.photoUrl;
		}	
		return null;	 
	}	
	
	public final String getIconUrl()
	{
		if (entry != null)
		{
			return entry.iconUrl;
		}	
		return null;	 
	} 
	
	public final String getThumbUrl()
	{
		if (entry != null)
		{
			return entry.thumbUrl;
		}	
		return null;	 
	} 
	
	public final int getKind()
	{
		return this.kind;
	}
	
	public final void setKind(int kind)
	{
		this.kind = kind;
	}
	
	public final void setEntry(Buddy entry)
	{
		this.entry = entry;
	}
	
	public final String getTitle()
	{
		return this.title;
	}
	
	public final void setTitle(String title)
	{
		this.title = title;
	}
	
	public final synchronized boolean isPaused()
	{
		return this.paused;
	}
	
	public final synchronized void setPaused(boolean paused)
	{
		this.paused = paused;
	}	
	
	/**
	 * Maps kind to an entry field: 1 sender, 4 photo URL, 5 link, 6 icon URL, 8 thumbnail URL; any
	 * other kind gives null.
	 */
	public final String getContentForKind()
	{
		switch (kind)
		{
			case 1 :
			{
				return getSender();
			}
			case 4 :
			{
				return getPhotoUrl();
			}
			case 5 :
			{
				return getLink();
			}
			case 6 :
			{
				return getIconUrl();
			}
			case 8 :
			{
				return getThumbUrl();
			}			
		}
		return null;
	}
	
	/**
	 * Returns how many leading characters of str fit within width pixels in g's font, the whole
	 * length if all fit, or -1 for null.
	 */
	private synchronized int measureFit(String str, int width, Graphics g)
	{
		if (str == null) 
		{
			return -1;
		}		
		int fontwidth = g.getFont().stringWidth(str);
		if (fontwidth <= width)
		{
			return str.length();
		}
		else
		{
			int max = str.length();
			// This branch runs only when fontwidth exceeds width, so the integer division gives 0.
			// The search grows from the empty prefix, stops at the first prefix wider than width
			// and steps back one. Example: prefix widths 6, 12, 18, 24 with width 20 give 3.
			int count = (width / fontwidth) * max;
			int	counter = count;	
			if (g.getFont().stringWidth(str.substring(0, counter)) <= width)	
			{		
				while(g.getFont().stringWidth(str.substring(0, counter)) <= width)
				{	
					counter++;
				}						
				counter--;
			}
			else
			{
				do
				{
					counter--;
				}
				while(g.getFont().stringWidth(str.substring(0, counter)) <= width);
				counter++;
			}
			return counter;
		}
    }
	
	/**
	 * Appends one message as wrapped display lines, then caps the list at 50 and moves the visible
	 * window. Tokens (words and emoticons) are walked while count tracks the pixel width of the
	 * pending line. Whenever the next token would overflow maxTextWidth, the pending line is
	 * emitted. When colorPos is not -1, each emitted line's text is wrapped in its own colour run.
	 */
	public final synchronized void addMessage(int textType, String sender, String message, String mask, short type, int timestamp, int updateGUI)
	{		
		synchronized (lines)
		{
			// With emoticons off no keys are bracketed, so they stay plain words.
			if (ChatCanvas.emoticonsEnabled == 0)
			{
				mask = null;
			}
			message = message.trim();
			int oldCount = lines.size();			
			int count = 0;
			String tmpstr = null;
			int offset = 0;
			int sInt = 0;
			Vector vMask = new Vector();
			int colorPos = updateGUI;
			
			tmpstr = message.replace('\u00a4', ' ');
			String str = tmpstr.replace('\u00b1', ' ');
						
			// For type 6 the colour is updateGUI, or colorFor(5) when that is -1. Other types keep
			// updateGUI as given, where -1 means uncoloured lines.
			if (type == 6)
			{
				if (updateGUI != -1)
				{
					colorPos = updateGUI;
				}	
				else
				{
					colorPos = UiUtil.colorFor(5);
				}
			}	
			else if (sender != null)
			{
				sender = UiUtil.truncateText(sender, maxTextWidth / 2, ChatCanvas.measureGraphics);
				sender = sender + ": ";
				String senderStr = "\u00a4";
				if (timestamp != -1)
				{
					senderStr += timestamp;
				}
				else
				{
					senderStr += UiUtil.colorFor(textType);
				}
				senderStr += "\u00a4" + sender + "\u00a4" + str;
			    sInt = str.length();
			    str = senderStr;			    
			    sInt = str.length() - sInt;			    			    
			    count = ChatCanvas.smallFont.stringWidth(sender);
			}
			
			if (mask != null && mask.length() > 0)
			{
				mask = mask.trim();
								
				while (true)
				{		
					// mask is a space-separated list of emoticon keys; each piece, including the
					// text after the last space, becomes one vMask entry.
					int pos = mask.indexOf(" ", offset);		
				
					if (pos > 0)
					{					
						vMask.addElement(mask.substring(offset, pos));	
						offset = pos + 1;
					}	
					else
					{
						vMask.addElement(mask.substring(offset, mask.length())); 
						break;
					}										
				}		
				for (int i = sInt; i < str.length(); i++)
				{
					for (int x = 0; x < vMask.size(); x++)
					{	
						tmpstr = vMask.elementAt(x).toString();	
						if (str.startsWith(tmpstr, i))
						{
							str = str.substring(0, i) + "\u00b1" + tmpstr + "\u00b1" + str.substring(i + tmpstr.length(), str.length());							
							i = i + tmpstr.length();							
							break;
						}					
					}						
				}							
			}
			offset = 0;
			// offset is where the pending output line starts and lastFit is where its colour run
			// opens.
			int nextSpeceff = str.indexOf(" ", sInt);			
			int nextImpCharacter = str.indexOf("\u00b1", sInt);						
			int nPos = 0;
			int lastFit = sInt;
			while (sInt < str.length())
			{
				// 0: a space comes next, 1: an emoticon mark comes next, 2: end of the text
				int nextFiller = 0;
				if (nextSpeceff < 0)
				{
					if (nextImpCharacter >= 0) 
					{
						nextFiller = 1;						
					}	
					else
					{
						nextFiller = 2;
					}		
				}
				else if (nextImpCharacter < 0)
				{
					nextFiller = 0;					
				}		
				else if (nextSpeceff > nextImpCharacter) 
				{
					nextFiller = 1;										
				}
				else if (nextImpCharacter > nextSpeceff)
				{
					nextFiller = 0;
				}
				else
				{
					nextFiller = 2;					
				}					
			
				// The token runs from sInt to the next space, the next emoticon mark, or the end.
				int substrend = nextFiller == 0 ? nextSpeceff : nextFiller == 1 ? nextImpCharacter : str.length();
				if (sInt < substrend)
				{
					tmpstr = str.substring(sInt, substrend);									
					int fontwidth = ChatCanvas.smallFont.stringWidth(tmpstr);	
														
					// A token that fits joins the pending line. One that fits a fresh line flushes
					// the pending line and starts the next. A token wider than a whole line is cut
					// by measureFit into chunks until the remainder fits.
					if (count + fontwidth <= maxTextWidth)
					{					
						count += fontwidth;
						sInt = substrend;
					}
					else if (fontwidth <= maxTextWidth) 
					{
						if (colorPos != -1)
						{
							if (lastFit == 0)
							{		
								lines.addElement("\u00a4" + colorPos + "\u00a4" + str.substring(offset, sInt) + "\u00a4");
							}
							else
							{					
								lines.addElement(str.substring(offset, lastFit) + "\u00a4" + colorPos + "\u00a4" + str.substring(lastFit, sInt) + "\u00a4");
							}								
							lastFit = sInt;
						}	
						else
						{	
							lines.addElement(str.substring(offset, sInt));
						}
						offset = sInt;
						sInt = substrend;
						count = fontwidth;							
					}					
					else
					{
						do 
						{	
							nPos = measureFit(str.substring(sInt, substrend), Math.max(0, maxTextWidth - count), ChatCanvas.measureGraphics) + sInt;	
							if (colorPos != -1)
							{
								if (lastFit == 0)
								{									
									lines.addElement("\u00a4" + colorPos + "\u00a4" + str.substring(offset, nPos) + "\u00a4");
								}
								else
								{
									lines.addElement(str.substring(offset, lastFit) + "\u00a4" + colorPos + "\u00a4" + str.substring(lastFit, nPos) + "\u00a4");
								}						
								lastFit = nPos;	
							}	
							else
							{	
								lines.addElement(str.substring(offset, nPos));
							}
							offset = nPos;
							sInt = nPos;
							count = 0;
						} while (ChatCanvas.smallFont.stringWidth(str.substring(sInt, substrend)) > maxTextWidth);
						
						count = ChatCanvas.smallFont.stringWidth(str.substring(sInt, substrend));
						offset = sInt;
						sInt = substrend;
					}		
				}
								
				if (nextFiller == 1)
				{	
					// An emoticon takes iconSize plus one pixel; if it does not fit, the pending
					// line is flushed and the icon begins the next one.
					if (count + ChatCanvas.iconSize + 1 < maxTextWidth)
					{										
						count += ChatCanvas.iconSize + 1;						
					}
					else
					{						
						if (colorPos != -1)
						{
							if (lastFit == 0)
							{
								lines.addElement("\u00a4" + colorPos + "\u00a4" + str.substring(offset, sInt) + "\u00a4");
							}
							else
							{
								lines.addElement(str.substring(offset, lastFit) + "\u00a4" + colorPos + "\u00a4" + str.substring(lastFit, sInt) + "\u00a4");
							}						
							lastFit = sInt;
						}
						else
						{
							lines.addElement(str.substring(offset, sInt));
						}							
						offset = sInt;
						count = ChatCanvas.iconSize + 1;
					}					
					// substrend is the opening mark, so this jumps past the closing mark.
					sInt = str.indexOf("\u00b1", substrend + 1) + 1;					
				}		
				else if (nextFiller == 0)
				{
					// A space adds its width and is consumed, staying in the line text.
					count += spaceWidth;					
					sInt++;
				}
							
				if (nextFiller != 2 && sInt < str.length())
				{
					nextSpeceff = str.indexOf(" ", sInt);	
					nextImpCharacter = str.indexOf("\u00b1", sInt);
				}
				else
				{
					// At the end of the text the pending line is flushed in the same format.
					if (colorPos != -1)
					{
						if (lastFit == 0)
						{ 
							lines.addElement("\u00a4" + colorPos + "\u00a4" + str.substring(offset, str.length()) + "\u00a4");
						}
						else
						{
							lines.addElement(str.substring(offset, lastFit) + "\u00a4" + colorPos + "\u00a4" + str.substring(lastFit, str.length()) + "\u00a4");
						}					
					}	
					else
					{
						lines.addElement(str.substring(offset, str.length()));
					}		
					break;
				}
			}				
									
			// When the view showed the last line or the list was empty, the window follows the new
			// tail. Example: 20 lines with maxLines 8 give lastVisible 19, firstVisible 11 and
			// bottom-up drawing; 5 lines give firstVisible 0 and top-down drawing.
			if (lastVisible == oldCount - 1 || oldCount == 0)
			{
				while (lines.size() > 50)
				{
					lines.removeElementAt(0);
				}	
				lastVisible = lines.size() - 1;
				firstVisible = lastVisible - maxLines;
				if (firstVisible < 0)
				{
					firstVisible = 0;
					reqDirection = scrollMode;
				}
				else
				{
					reqDirection = ChatItem.scrollUpMode;
				}					
			}
			else
			{
				// When the view has been scrolled back, both ends shift down by the number of
				// lines dropped so the same text stays shown, or the window resets to the top when
				// its first line was removed.
				if (lines.size() > 50)
				{								
					int toRemove = lines.size() - 50;
					while (lines.size() > 50)
					{
						lines.removeElementAt(0);
					}	
					if (firstVisible - toRemove < 0)
					{
						firstVisible = 0;
						lastVisible = maxLines;	
						reqDirection = scrollMode;													
					}
					else
					{				
						lastVisible -= toRemove;
						firstVisible -= toRemove;						
					}	
				}	
			}
		}		
	}
	
	/**
	 * Moves the window one line earlier only when already drawing top-down; otherwise it only
	 * switches to top-down, aligning firstVisible with the top edge. Returns false only for an
	 * empty list.
	 */
	public final boolean scrollUp()
	{
		synchronized (this)
		{
			if (lines.size() > 0)
			{
				if (firstVisible > 0 && reqDirection == scrollMode)
				{								
					firstVisible = firstVisible - 1;
					lastVisible = lastVisible - 1;					
				}		
				reqDirection = scrollMode;
				return true;
			}
			return false;
		}	
	}
	
	public final boolean scrollDown()
	{
		synchronized (this)
		{
			if (lines.size() > 0)
			{
				if (lastVisible < lines.size() - 1 && reqDirection == scrollUpMode)
				{
					firstVisible = firstVisible + 1;
					lastVisible = lastVisible + 1;
				}
				int height = 0;
				int i = firstVisible;
				do
				{
					height += lineHeight;
					i++;
				}
				while (i <= lastVisible);
				if (height >= ChatItem.viewHeight)
				{
					reqDirection = ChatItem.scrollUpMode;
				}	
				return true;
			}
			return false;
		}	
	}
}

/*
 * Lays out chat messages as display lines and draws a scrollable window of them. `addMessage`
 * word-wraps each message to `maxTextWidth` and appends the resulting lines. Inline colour values
 * and emoticon codes are embedded in those lines between marker characters. The list is trimmed to
 * the newest 50 lines. `firstVisible` and `lastVisible` bound the shown lines, and `direction`
 * says whether drawing is anchored at the top or the bottom of the area. The scroll methods move
 * that window, and `paint` parses the markers line by line and draws text, colours and icons.
 */
package bmir.emoticon;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.emoticon.com.projectgoth.Roshan.MainCanvas;
import bmir.emoticon.com.projectgoth.Roshan.UiUtil;

public final class ChatItem {
	private static int pad=2;
	/**
	 * Static sizes are computed once, when the class loads, from the canvas dimensions.
	 */
	private static int areaWidth=MainCanvas.canvasWidth-2*pad;
	private static int areaHeight=MainCanvas.contentHeight-2*pad;
	/**
	 * Static, so it is shared by every instance and recomputed by each constructor.
	 */
	private static int visibleLines;
	private Vector lines;
	private int lineHeight;
	/**
	 * Inclusive indexes into lines; paint draws every line between them.
	 */
	private int firstVisible=0;
	private int lastVisible=0;
	private boolean frozen=false;

	private int type;
	private String title=null;
	private int mode=0;
	private Buddy message=null;
	private static int dirUp=0;
	private static int dirDown=1;
	/**
	 * dirUp draws from firstVisible downward starting at the top; dirDown draws from lastVisible
	 * upward starting at the bottom row.
	 */
	private int direction=dirUp;

	private static final int maxTextWidth=areaWidth-13;
	private static final int spaceWidth=MainCanvas.smallFont.stringWidth(" ");
	private MainCanvas screen;

	public ChatItem(Buddy message,int type,String title,int mode,MainCanvas screen) {
		this.message=message;
		this.type=type;
		this.screen=screen;
		this.title=title;
		this.mode=mode;
		lines=new Vector();
		lineHeight=MainCanvas.lineHeight;
		// E.g. areaHeight 100 with lineHeight 12 gives 8 whole lines.
		visibleLines=((areaHeight )/lineHeight);
	}

	public final void paint(Graphics g) {
		synchronized(this) {
			if (lines.size()>0) {
				g.setFont(MainCanvas.smallFont);
				int pos=direction==dirUp?firstVisible:lastVisible;
				// Top-anchored drawing starts below the bar; bottom-anchored starts one lineHeight
				// above the area's bottom edge.
				int y=direction==dirUp?MainCanvas.barHeight+pad:MainCanvas.barHeight+pad+areaHeight-lineHeight;
				int colored=0;
				g.setColor(UiUtil.getColor(6));
				int color=g.getColor();
				while (direction==dirUp?pos<=lastVisible:pos>=firstVisible) {
					String line=lines.elementAt(pos).toString();
					int x=pad+3;
					int pindex=0;
					// a line holds plain text, color values between color markers and emoticon codes between emoticon markers
					int Scolor=line.indexOf("\u00a4",0);
					int Sicon=line.indexOf("\u00b1",0);
					while (pindex<line.length()) {
						// 0 means the next marker is a colour marker, 1 an emoticon marker, 2 no
						// marker left, so the rest of the line is plain text.
						int index;
						if (Scolor<0) {
							if (Sicon>=0) index=1;
							else index=2;
						} else if (Sicon<0) index=0;
						else if (Scolor>Sicon) index=1;
						else if (Sicon>Scolor) index=0;
						else index=2;
						int length=index==0?Scolor:(index==1?Sicon:line.length());
						String text=line.substring(pindex,length);
						g.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);
						x=x+MainCanvas.smallFont.stringWidth(text);
						pindex=length;
						// Colour markers toggle: while coloured, a single marker resets to the
						// default colour; otherwise the digits up to the next marker are parsed,
						// e.g. "¤255¤" sets colour 255.
						if (index==0) {
							if (colored!=0) {
								color=UiUtil.getColor(6);
								g.setColor(color);
								colored=0;
							} else {
								length=line.indexOf("\u00a4",Scolor+1);
								color=Integer.parseInt(line.substring(Scolor+1,length));
								g.setColor(color);
								colored=1;
							}
							// In the reset case length still equals Scolor, so this skips just the
							// one marker.
							pindex=length+1;
						} else if (index==1) {
							int end=line.indexOf("\u00b1",length+1);
							String code=line.substring(length+1,end);
							// With emoticons on, a known code draws a lineSpacing-square pixel
							// block; an unknown one gets a dotted box and is passed to
							// setAnnouncement.
							if (MainCanvas.EMOTICONS_ON==1) {
								UserProfile bdata;

								if ((bdata=EmoticonGrid.getIcon(code))!=null) {
									g.drawRGB(bdata.bounds,0,MainCanvas.lineSpacing,x,y,MainCanvas.lineSpacing,MainCanvas.lineSpacing,true);
								} else {
									g.setColor(200,200,200);
									g.setStrokeStyle(Graphics.DOTTED);
									g.drawRect(x,y,MainCanvas.lineSpacing,MainCanvas.lineSpacing);
									g.setColor(color);
									g.setStrokeStyle(Graphics.SOLID);
									screen.setAnnouncement(code);
								}
								// Icons advance x by lineSpacing+1, the same width addMessage
								// reserves for them.
								x=x+MainCanvas.lineSpacing+1;
							} else {
								g.drawString(code,x,y,Graphics.TOP|Graphics.LEFT);
								x=x+MainCanvas.smallFont.stringWidth(code);
							}
							pindex=end+1;
						}
						if (pindex>=line.length()) break;
						// Markers are searched again from the new position, since the old indexes
						// are behind it.
						Sicon=line.indexOf("\u00b1",pindex);
						Scolor=line.indexOf("\u00a4",pindex);
					}
					if (direction==dirUp) {
						pos++;
						y=y+lineHeight;
					} else {
						pos--;
						y=y-lineHeight;
					}
				}
				// Shows the up arrow when lines lie above firstVisible, or when bottom-anchored
				// drawing ran past the top.
				if (firstVisible>0||(firstVisible==0&&direction!=dirUp&&y<MainCanvas.barHeight+pad)) MainCanvas.drawArrowUp(g, pad+areaWidth-6,MainCanvas.barHeight+pad+4);
				// Shows the down arrow when lines lie below lastVisible, or when top-anchored
				// drawing ran past the bottom.
				if (lastVisible<lines.size()-1||(lastVisible==lines.size()-1&&direction!=dirDown&&y>MainCanvas.barHeight+areaHeight+pad)) MainCanvas.drawArrowDown(g,pad+areaWidth-6,MainCanvas.barHeight+pad+areaHeight-4);
			}
		}
	}

	/**
	 * Message accessors return null, or -1 for ints, when no message is set.
	 */
	public final String getText() {if (message!=null) return message.text; else return null;}
	public final int getId() {if (message!=null) return message.id; else return -1;}
	public final int getMode() {return mode;}
	public final void setMode(int mode) {this.mode=2;}
	public final int getKind() {if (message!=null) return message.kind; else return -1;}
	public final String getSender() {if (message!=null) return message.sender; else return null;}
	public final String getBody() {if (message!=null) return message.body; else return null;}
	public final String getAuthor() {if (message!=null) return message.author; else return null;}
	public final String getTarget() {if (message!=null) return message.target; else return null;}
	public final String getExtra() {if (message!=null) return message.extra; else return null;}
	public final int getType() {return type;}
	public final void setType(int type) {this.type=type;}
	public final void setMessage(Buddy message) {this.message=message;}
	public final String getTitle() {return title ;}
	public final void setTitle(String title) {this.title=title;}
	public final synchronized boolean isFrozen(){return frozen;}
	public final synchronized void setFrozen(boolean frozen){this.frozen=frozen;}

	/**
	 * Chooses the field shown for this item's type: 1 sender, 4 author, 5 body, 6 target, 8 extra;
	 * other types give null.
	 */
	public final String getDisplayText() {
		switch (type) {
			case 1 : return getSender();
			case 4 : return getAuthor();
			case 5 : return getBody();
			case 6 : return getTarget();
			case 8 : return getExtra();
			default: return null;
		}
	}

	/**
	 * Returns the longest prefix length of text that fits fitWidth, or -1 for null. Beyond the
	 * whole-text check, width exceeds fitWidth, so integer division makes the first estimate 0.
	 * The search then counts up from the empty prefix and steps back one past the first prefix
	 * that overflows.
	 */
	private synchronized int fitLength(String text,int fitWidth, Graphics g) {
		if (text==null) return -1;
		int len=text.length();
		int width;
		if ((width=g.getFont().stringWidth(text))<=fitWidth) return len;
		int i=((fitWidth/width)*len);
		if (g.getFont().stringWidth(text.substring(0,i))<=fitWidth) {
			do {
				i++;
			} while (g.getFont().stringWidth(text.substring(0,i))<=fitWidth);
			i--;
			return i;
		}
		do {
			i--;
		} while (g.getFont().stringWidth(text.substring(0,i))<=fitWidth);
		i++;
		return i;

	}

	/**
	 * The optional prepend is shown in front of the text as a truncated "name: " prefix, in colour
	 * ncolor or the colour for colorIn. dcolor colours the body, and -1 leaves it uncoloured.
	 * sflag 6 drops the prefix. matchStr lists space-separated emoticon codes.
	 */
	public final synchronized void addMessage(int colorIn,String prepend,String text, String matchStr,short sflag,int ncolor,int dcolor) {
		synchronized(lines) {
			// With emoticons off, no codes are wrapped in markers, so the text wraps as plain
			// words.
			if (MainCanvas.EMOTICONS_ON==0) matchStr=null;

			text=text.trim();
			int tempLines=lines.size();

			int plen=0;
			int wordStart=0;
			int pindex=0;
			Vector sm = new Vector();
			int color=dcolor;
			// Marker characters already in the message become spaces so paint never reads them as
			// markup.
			String parsed=text.replace('\u00a4',' ');
			parsed=parsed.replace('\u00b1',' ');

			if (sflag==6) {
				if (dcolor!=-1) color=dcolor;
				else color=UiUtil.getColor(5);
			} else {
				if (prepend!=null) {
					String sshort=UiUtil.truncateText(prepend,maxTextWidth/2,MainCanvas.measureGraphics)+": ";
					int textLength=parsed.length();
					// E.g. prepend "bob" with text "hi" gives "¤C¤bob: ¤hi"; pindex then points at
					// "hi", and plen starts at the prefix width.
					parsed="\u00a4"+(ncolor!=-1?ncolor:UiUtil.getColor(colorIn))+"\u00a4"+sshort+"\u00a4"+parsed;
					pindex=parsed.length()-textLength;
					plen=MainCanvas.smallFont.stringWidth(sshort);
				}
			}

			if (matchStr!=null&&matchStr.length()>0) {
				int head=0;
				matchStr=matchStr.trim();
				// Splits matchStr on single spaces into sm, taking the text after the last space
				// when no more are found.
				do {
					head=matchStr.indexOf(" ",wordStart);
					if (head<=0) {
						sm.addElement(matchStr.substring(wordStart,matchStr.length()));
						break;
					}
					sm.addElement(matchStr.substring(wordStart,head));
					wordStart=head+1;
				} while (head>0);

				String subject;
				// At each position the first listed code that matches is wrapped in emoticon
				// markers, and the scan jumps past it, so earlier codes in matchStr win.
				for (int i=0;i<parsed.length();i++) {
					for (int j=0;j<sm.size();j++) {
						subject=sm.elementAt(j).toString();
						if (parsed.startsWith(subject,i)) {
							parsed=parsed.substring(0,i)+"\u00b1"+subject+"\u00b1"+parsed.substring(i+subject.length(),parsed.length());
							i=i+subject.length();
							break;
						}
					}
				}
			}

			// index is the scan position, proc the start of the line not yet emitted, and plen
			// that line's pixel width; eindex and sindex are the next space and the next emoticon
			// marker.
			int index=pindex;
			int proc=0;
			int eindex=parsed.indexOf(" ",index);
			int sindex=parsed.indexOf("\u00b1",index);
			while (index<parsed.length()) {
				int state;
				if (eindex<0) {
					if (sindex>=0) state=1;
					else state=2;
				} else if (sindex<0) state=0;
				else if (eindex>sindex) state=1;
				else if (sindex>eindex) state=0;
				else state=2;
				int pscrap=state==0?eindex:(state==1?sindex:parsed.length());
				if (index<pscrap) {
					String scrap=parsed.substring(index,pscrap);
					int slen= MainCanvas.smallFont.stringWidth(scrap);
					// A word that fits extends the line; one that fits alone starts a new line; a
					// longer word is hard-broken below.
					if (plen+slen<=maxTextWidth) {
						plen=plen+slen;
						index=pscrap;
					} else if (slen<=maxTextWidth) {
						if (color!=-1) {
							// Body text is wrapped in colour markers; the first emitted line keeps
							// its prefix uncoloured. Because pindex is then set equal to the next
							// line's proc, later lines are coloured whole.
							if (pindex==0) lines.addElement("\u00a4"+color+"\u00a4"+parsed.substring(proc,index)+"\u00a4");
							else lines.addElement(parsed.substring(proc,pindex)+"\u00a4"+color+"\u00a4"+parsed.substring(pindex,index)+"\u00a4");
							pindex=index;
						} else lines.addElement(parsed.substring(proc,index));
						proc=index;
						index=pscrap;
						plen=slen;
					} else {
						do {
							// Emits the widest prefix that fits the remaining width, repeating
							// until what is left fits on a full line; Math.max keeps the width
							// from going negative.
							index=index+fitLength(parsed.substring(index,pscrap),Math.max(0,maxTextWidth-plen),MainCanvas.measureGraphics);
							if (color!=-1) {
								if (pindex==0) lines.addElement("\u00a4"+color+"\u00a4"+parsed.substring(proc,index)+"\u00a4");
								else lines.addElement(parsed.substring(proc,pindex)+"\u00a4"+color+"\u00a4"+parsed.substring(pindex,index)+"\u00a4");
								pindex=index;
							} else lines.addElement(parsed.substring(proc,index));
							proc=index;
							plen=0;
						} while (MainCanvas.smallFont.stringWidth(parsed.substring(index,pscrap))>maxTextWidth);
						plen=MainCanvas.smallFont.stringWidth(parsed.substring(index,pscrap));
						proc=index;
						index=pscrap;
					}
				}
				if (state==1) {
					// An emoticon needs lineSpacing+1 pixels; if that would reach maxTextWidth,
					// the line breaks before it.
					if ((plen+MainCanvas.lineSpacing+1)<maxTextWidth) plen=plen+MainCanvas.lineSpacing+1;
					else {
						if (color!=-1) {
							if (pindex==0) lines.addElement("\u00a4"+color+"\u00a4"+parsed.substring(proc,index)+"\u00a4");
							else lines.addElement(parsed.substring(proc,pindex)+"\u00a4"+color+"\u00a4"+parsed.substring(pindex,index)+"\u00a4");
							pindex=index;
						} else lines.addElement(parsed.substring(proc,index));
						proc=index;
						plen=MainCanvas.lineSpacing+1;
					}
					// Skips past the closing emoticon marker.
					index=parsed.indexOf("\u00b1",pscrap+1)+1;
				} else if (state==0) {
					plen=plen+spaceWidth;
					index=index+1;
				}
				// At the end of the text, or with no space or marker left, the remainder is
				// emitted as the final line.
				if (state!=2&&index<parsed.length()) {
					sindex=parsed.indexOf("\u00b1",index);
					eindex=parsed.indexOf(" ",index);
				} else {
					if (color!=-1) {
						if (pindex==0) lines.addElement("\u00a4"+color+"\u00a4"+parsed.substring(proc,parsed.length())+"\u00a4");
						else lines.addElement(parsed.substring(proc,pindex)+"\u00a4"+color+"\u00a4"+parsed.substring(pindex,parsed.length())+"\u00a4");
						pindex=parsed.length();
					} else lines.addElement(parsed.substring(proc,parsed.length()));
					break;
				}
			}

			// If the last line was visible, or the list was empty, the view follows new text. E.g.
			// 60 lines with visibleLines 8 are trimmed to 50, leaving lastVisible 49 and
			// firstVisible 41, anchored at the bottom.
			if (lastVisible==tempLines-1||tempLines==0) {
				while (lines.size()>50) lines.removeElementAt(0);
				lastVisible=lines.size()-1;
				firstVisible=lastVisible-visibleLines;
				if (firstVisible<0) {
					firstVisible=0;
					direction=dirUp;
					return;
				}
				direction=dirDown;
				return;
			} else {
				if (lines.size()>50) {
					int diff=lines.size()-50;
					do lines.removeElementAt(0); while (lines.size()>50);
					if (firstVisible-diff<0) {
						firstVisible=0;
						lastVisible=visibleLines;
						direction=dirUp;
						return;
					}
					lastVisible=lastVisible-diff;
					firstVisible=firstVisible-diff;
				}
			}
		}
	}

	/**
	 * Moves the window up only when already top-anchored; a first press while bottom-anchored just
	 * switches the anchor. Returns false only when there are no lines.
	 */
	public final boolean scrollUp(){
		synchronized(this) {
			if (lines.size()>0) {
				if (firstVisible>0 && direction==dirUp) {
					firstVisible--;
					lastVisible--;
				}
				direction=dirUp;
				return true;
			}
			return false;
		}
	}

	/**
	 * Moves the window down only when already bottom-anchored. It switches to bottom anchoring
	 * only when the window's lines fill areaHeight.
	 */
	public final boolean scrollDown(){
		synchronized(this) {
			if (lines.size()>0) {
				if (lastVisible<lines.size()-1&&direction==dirDown) {
					firstVisible++;
					lastVisible++;
				}
				int h=0;
				int i=firstVisible;
				do {
					h=h+lineHeight;
					i++;
				} while (i<=lastVisible);
				if (h>=areaHeight) {
					direction=dirDown;
					return true;
				}
				return true;
			}
			return false;
		}
	}
}

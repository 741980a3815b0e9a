/*
 * Turns a list of pre-split HTML lines into positioned page elements, then paints, scrolls and
 * navigates them on an MIDP canvas. layoutHtml walks htmlLines once while tracking font, color,
 * cursor position, floating images, links and form state. It fills items with Elements, focusItems
 * with Cells that span item index ranges, highlights with div background strips, forms with
 * HttpRequests and imageRequests with fetch packets. Images are fetched one at a time: layoutHtml
 * sends the first query through the PacketDispatcher and each loadImage call stores a result and
 * asks for the next. paint, the move, page and scroll methods and activateFocused all act on the
 * items, focusItems, scroll window and focusIndex left by the latest layout, while a thread
 * started by start animates a loading spinner until stop.
 */
package bmir.ui2;

import java.util.Vector;

import bmir.ui2.com.projectgoth.Roshan.MainCanvas;
import bmir.ui2.com.projectgoth.Roshan.PacketDispatcher;
import bmir.ui2.com.projectgoth.Roshan.Util;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// HTML Page Viewer class
public final class HtmlPageView implements Runnable
{
	/**
	 * Width of the widest image seen in the last layout plus twice its hspace, set whenever an
	 * image is wider than the current value; when it exceeds contentWidth the page scrolls
	 * sideways, scrollBottom keeps an extra row free and paint shows left and right arrows.
	 */
	private static int widestContentWidth;
	/**
	 * Laid-out Elements in creation order; their positions are the indexes held by Cells, form
	 * parameter refs and image requests, so the order must stay fixed after layout.
	 */
	public static Vector items;
	private MainCanvas canvas;
	private PacketDispatcher listener;
	/**
	 * Input for layoutHtml, one tag or one run of text per entry, matched either whole (such as
	 * "<b>") or by prefix (such as "<img"); layoutHtml sets each entry to null as it reads it, so
	 * one pass consumes the content.
	 */
	public static Vector htmlLines;
	/**
	 * Forms closed by "</form>", in page order; a submit or reset element's index field points
	 * into this vector.
	 */
	private static Vector forms;
	/**
	 * Background strips for text inside a div that set a background color, each running from the
	 * text's start to the right edge of the screen; paint draws them before the items.
	 */
	private static Vector highlights;
	/**
	 * The Cells are added as links, tags and form controls are laid out, and focusIndex indexes
	 * this vector.
	 */
	private static Vector focusItems;									// current focus items
	public static int screenWidth = MainCanvas.screenWidth;				// canvas width
	public static int screenHeight = MainCanvas.screenHeight;			// canvas height
	public static int visibleLineCount;									// visible number of text lines in view at once

	private static int contentWidth;									// usable width of page (not including page margins)
	/**
	 * One font row plus 2 pixels; it shifts every item down below the title bar and reserves rows
	 * at the top and bottom in the scroll and page arithmetic.
	 */
	private int padding;												// page margins on canvas

	/**
	 * Top of the visible window in content pixels; scrollBottom is its bottom edge, and the scroll
	 * methods move both together.
	 */
	private int scrollY = 0;
	/**
	 * Bottom of the laid-out content, raised as layoutHtml ends rows, paragraphs and form
	 * controls; downward scrolling stops when scrollBottom reaches it.
	 */
	private int contentHeight = 0;
	private int scrollBottom = 0;
	/**
	 * Horizontal offset subtracted from every x coordinate when painting; scrollLeft keeps it at 0
	 * or more and scrollRight stops it at widestContentWidth minus contentWidth.
	 */
	private int scrollX = 0;
	/**
	 * One page step: the screen height less a padding row at the top and at the bottom.
	 */
	private static int viewHeight;

	/**
	 * Page fill color, reset to white by every layout and replaced by a body bgcolor attribute.
	 */
	private int backgroundColor = 0xffffff;
	private Image backgroundImage;
	/**
	 * Set by a bare "stretched" attribute on the body tag; paint then scales the background image
	 * to the whole screen instead of centering it.
	 */
	private boolean stretchBackground = false;
	/**
	 * One Packet per image, with record 1 holding the URL and record 2 the index in items of the
	 * image element, or -1 for the body background; loadImage works through it in order.
	 */
	private Vector imageRequests;

	/**
	 * Besides setting padding and lineSpacing, this font is what the long-word splitter in
	 * layoutHtml measures with, whatever font is set on the Graphics at that moment.
	 */
	private static Font font = MainCanvas.fontSource.getFont();			// default paging font
	/**
	 * Set from the text between the title tags and drawn in the title bar by paint.
	 */
	private static String pageTitle = "";
	/**
	 * Message drawn along the bottom edge; paint sets it while a link, image or hinted text field
	 * is focused, and moveDown and moveUp clear it.
	 */
	public static String statusText;
	private static int pageStepUp;										// focus threshold below the top when moving up
	private static int pageStepDown;									// focus threshold below the top when moving down
	/**
	 * -1 means nothing has focus; layoutHtml sets it to 0 whenever the page has at least one focus
	 * item.
	 */
	private static int focusIndex;										// focused interactive item on page
	public static int lineSpacing;										// spacing between baselines of rows

	private static PageState tempState;
	/**
	 * Visited URLs with the newest last; pushHistory skips a URL equal to the newest entry.
	 */
	public static Vector history = new Vector();														// browsing history
	/**
	 * Base that Util.resolveUrl applies to anchor hrefs and form actions; img sources and tag
	 * hrefs are used as written.
	 */
	public static String baseUrl;
	
	// thread control variables
    private volatile Thread thread = null;
    /**
     * Icon index of the current spinner frame; run cycles it through 28, 29, 30 and 31.
     */
    private int spinnerFrame = 28;
    /**
     * Set by start and cleared by stop; paint draws the spinner only while it is set and picks the
     * placeholder icon for images still missing.
     */
    private boolean loading = false;
    
	/**
	 * Resets the static page state shared by all instances and derives layout metrics from the
	 * screen size and default font. Example: a 240 by 320 screen with a 14 pixel font gives
	 * padding 16, contentWidth 240 - 13 = 227, viewHeight 320 - 32 = 288, lineSpacing 16,
	 * pageStepDown 288/5*3 = 171, pageStepUp (288/5)<<1 = 114 and visibleLineCount (320 - 48)/16 =
	 * 17.
	 */
	public HtmlPageView (MainCanvas canvas, PacketDispatcher listener)
	{
		this.canvas = canvas;
		this.listener = listener;
		
		// initialize collections
		htmlLines = new Vector();
		focusItems = new Vector();
		highlights = new Vector();
		imageRequests = new Vector();

		// measure font height to determine spacing
		padding = font.getHeight() + 2;

		// initialize state variables
		tempState = null;
		focusIndex = -1;
		currentForm = null;
		forms = new Vector();
		items = new Vector();
		contentWidth = (screenWidth - (11 + 2));
		viewHeight = screenHeight - 2 * padding;
		lineSpacing = font.getHeight() + 2;
		pageStepDown = (screenHeight - 2 * padding) / 5 * 3;
		pageStepUp = (screenHeight - 2 * padding) / 5 << 1;
		visibleLineCount = (screenHeight - padding * 3)/lineSpacing;
		pageTitle = "";
	}

	/**
	 * Installs a new empty vector rather than emptying the old one, so a reference obtained
	 * earlier still holds the old entries.
	 */
	public static void clearHistory ()
	{
		history = new Vector();
	}
	
	// high-level parsing of an HTML tag into Vector of attributes
	private static Vector splitAttributes (String line)
	{
	   // Splits a single tag line into attribute strings, joining words while a quoted value is
	   // still open. Example: <input type="text" value="a b"> becomes input type="text" value="a
	   // b", then words input, type="text", value="a and b; the quote count stays odd after
	   // value="a, so b is joined and the result is input, type="text", value="a b". The first
	   // entry is always the tag name.
	   Vector attributes = new Vector(1);
	   String data = Util.replaceAll(line, "= ", "=");	       // remove space between attribute & equal sign
	   data = Util.replaceAll(data, "<", "");	    			   // remove open bracket
	   data = Util.replaceAll(data, "/>", ">");    			   // remove closing tag
	   data = Util.replaceAll(data, ">", "");	    			   // remove close bracket
	   
	   String attribute = "";
	   int quoteCount = 0;
	   // Words are taken by position, starting at 1 and counting up, until Util.getWordAt returns
	   // null.
	   String word = Util.getWordAt(data, 1,' ',true);
	   int pos = 1;

	   while (word != null)
	   {
  	   	   // quoteCount runs over the whole tag, so an entry is closed only when every quote
  	   	   // opened so far has been closed.
  	   	   quoteCount += Util.countQuotes(word);
	   	   if (attribute.length() > 0)
	   	   {
	   	   	   attribute += " " + word;
	   	   }
	   	   else
	   	   {
	   	   	   attribute = word;
	   	   }

		   // a quoted value may contain spaces, so join words until the quotes are balanced
		   if (quoteCount % 2 == 0)
		   {
			   attributes.addElement(attribute);
			   attribute = "";
		   }
		   word = Util.getWordAt(data, ++pos, ' ',true);
	   }
	   return attributes;
	}
	
	// format HTML into a page layout for the UI
	public final void layoutHtml (Graphics g)
	{
		// Holds the lock of the items vector present on entry, then the view's own lock, while the
		// whole page is rebuilt. Each line is either a tag that changes state (font, color,
		// center, link, form, list menu, div, paragraph) or text that is split into words and
		// wrapped into text items. Text wraps at contentWidth, indented beside a floating image
		// until cursorY passes its bottom. Afterwards focus and the scroll window are set and the
		// first image fetch is sent.
		synchronized (items) {
		backgroundColor = 0xffffff;
		// Both counters are set again from imageRequests once layout is done.
		MainCanvas.imageCount = 0;
		MainCanvas.imageIndex = 0;

		// clear older items
		items = new Vector();
		focusIndex = -1;

		// cursorX is where the next word would begin on the current row and lineX where the
		// pending text run will be drawn; 2 is the left margin.
		int cursorX = 2;
		int lineX = 2;

		// style properties
		int textColor = 0x000000;
		int spanColor = 0x000000;
		// -1 means the enclosing div gave no text color or no background color.
		int divColor = -1;
		int divBgColor = -1;

		int cursorY = 0;
		// Tallest content on the current row; cursorY grows by it when the row ends.
		int maxLineH = 0;
		int inCenter = 0;

		// image attributes
		int imageHeight = 0;
		int imageWidth = 0;
		int imageShiftDown = 0;		// bottom of the current floating image
		int indentX = 0;			// line indent beside a floating image

		String linkUrl = null;
		String tagId = null;
		int tagType = 0;
		int inListMenu = 0;
		int inLink = 0;
		int inDiv = 0;

		// find widest line first
		widestContentWidth = 0;
		// Text starts in the small plain proportional font; style tags switch the Graphics font,
		// and each text item is measured with the font in effect when it is created.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));

		synchronized (this) {
		String line;
		int inHead = 0;
		int inTitle = 0;
		String plainText = "";
		String text = null;
		Cell cell = null;
		Highlight highlight = null;

		// reset form
		currentForm = null;

		// form elements
		ListMenu listMenu = null;
		Option option = null;
		TextBubble textArea = null;

		// Each pass handles one line; the chain of branches below checks exact tags first, then
		// closing tags, then opening tags by prefix, and treats anything left as text.
		for (int i=0; i< htmlLines.size(); i++)
		{
			// get next line and clean up extra white space
			line = (String)htmlLines.elementAt(i);
			// The entry is released as soon as it is read, which is why htmlLines serves a single
			// layout.
			htmlLines.setElementAt(null, i);
			line = line.trim();

			// skip empty lines
			if (line.length() == 0)
				continue;

			// look for head and title tags
			if (line.endsWith("</html>") || line.equals("</head>") || line.equals("</body>"))
			{
				// Closing html, head and body tags and the opening html tag only set inHead, which
				// makes the next line not matched by an earlier branch be skipped.
				inHead = 0;
				continue;
			}
			else if (line.equals("<html>"))
			{
				inHead = 1;
				continue;
			}
			else if (line.equals("<title>"))
			{
				inTitle = 1;
				continue;
			}
			else if (line.equals("</title>"))
			{
				// The title is the last text line seen while inTitle was set, since each such line
				// replaces text.
				pageTitle = text;
				text = null;
				inTitle = 0;
				continue;
			}
			else if (line.equals("</textarea>"))
			{
				// add text area item
				textArea.body = text;
				text = null;
				inTitle = 0;
				if (textArea.caption == null)
					textArea.caption = textArea.title;
				// The text captured while inTitle was set is the body; the element is maxLines
				// rows tall and its right edge comes from the cols-based padding, so rows="3" with
				// lineSpacing 16 moves cursorY down 48 pixels.
				Element bubbleElement = new Element();
				bubbleElement.bubble = textArea;
				bubbleElement.type = 8;
				bubbleElement.left = 2;
				bubbleElement.top = cursorY;
				bubbleElement.right = textArea.padding + 2;
				bubbleElement.bottom = cursorY + textArea.maxLines * lineSpacing;
				items.addElement(bubbleElement);
				cursorY += textArea.maxLines * lineSpacing;
				textArea = null;
				continue;
			}
			else if (line.equals("<b>") || line.equals("<strong>") || line.equals("<em>"))
			{
				// Bold, strong and em all map to the same small bold font; big uses a large bold
				// font.
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				continue;
			}
			else if (line.equals("<big>"))
			{
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
				continue;
			}
			else if (line.equals("<u>"))
			{
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
				continue;
			}
			else if (line.equals("</u>") || line.equals("</i>") || line.equals("</b>")
					|| line.equals("</big>") || line.equals("</small>") || line.equals("<small>")
					|| line.equals("</strong>") || line.equals("</em>"))
			{
				// restore color if we were styled by a DIV tag
				if (inDiv != 0 && divColor != -1) {
					// Closing any style tag, and also an opening small tag, returns to the small
					// plain font and the div's color when one is active, otherwise the paragraph
					// color.
					g.setColor(divColor);
				} else {
					g.setColor(textColor);
				}
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				continue;
			}
			else if (line.equals("<i>"))
			{
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
				continue;
			}
			else if (line.equals("<center>")) {
				inCenter = 1;
				continue;
			}
			else if (line.equals("</center>"))
			{
				// Centering shifts every text or link item on the current row (same top as
				// cursorY) right by half the space left. Example: contentWidth 227 and cursorX 127
				// move each item 50 pixels.
				int k = items.size() - 1;
				// search for newest text items present on same line
				while(inCenter != 0 && k >=0 && (((Element)items.elementAt(k)).type == 1 || ((Element)items.elementAt(k)).type == 7)
						&& ((Element)items.elementAt(k)).top == cursorY)
				{
					Element thisElement = (Element)items.elementAt(k);
					k--;
					int indent = (contentWidth - cursorX)/2;
					thisElement.left += indent;
				}
				inCenter = 0;
				continue;
			}
			else if (line.equals("</form>"))
			{
				// Submit and reset buttons recorded forms.size() as their index while this form
				// was open, which is exactly the position it takes here.
				forms.addElement(currentForm);
				currentForm = null;
				continue;
			}
			else if (line.equals("</div>"))
			{
				// Leaving a div stops highlight strips and the div color restore used by the
				// closing style tags.
				inDiv = 0;
				divBgColor = -1;
				divColor = -1;
				g.setColor(textColor);
				continue;
			}
			else if (line.equals("</p>"))
			{
				// a floating image that reaches below the line holds the paragraph's height
				lineX = 2;
				cursorX = 2;
				// Example: cursorY 100 and maxLineH 16 give 116, but an image whose bottom is at
				// 150 pushes the next paragraph to 150; the floating image state is then cleared.
				int _cursorY = cursorY + maxLineH;

				if (imageShiftDown > _cursorY)
					cursorY = imageShiftDown;
				else
					cursorY = _cursorY;
				contentHeight = cursorY;
				maxLineH = g.getFont().getHeight();
				imageHeight = 0;
				imageShiftDown = 0;
				// Every paragraph end returns the drawing color to black, whatever the body or
				// paragraph color was.
				g.setColor(0x000000);
				continue;
			}
			else if (line.equals("</a>"))
			{
				// The link's Cell now covers every item added since its opening tag and joins the
				// focus list; the font keeps its size but drops underline and bold.
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
				g.setColor(textColor);
				cell.endPos = items.size() - 1;
				focusItems.addElement(cell);
				cell = null;
				linkUrl = null;
				inLink = 0;
				continue;
			}
			else if (line.equals("</span>"))
			{
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
				if (inDiv != 0 && divColor != -1) {
					g.setColor(divColor);
				} else {
					g.setColor(textColor);
				}
				continue;
			}
			else if (line.equals("</tag>"))
			{
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
				g.setColor(textColor);
				// Same as the anchor close, and the tag's id and type are cleared so the next tag
				// starts fresh.
				cell.endPos = items.size() - 1;
				focusItems.addElement(cell);
				cell = null;
				tagId = null;
				tagType = 0;
				inLink = 0;
				linkUrl = null;
				continue;
			}
			else if (inHead != 0)
			{
				// Consumes one line after inHead was set.
				inHead = 0;
				continue;
			}
			else if (inTitle != 0)
			{
				// While inTitle is set, whether for a title or a textarea, each text line replaces
				// the captured text.
				text = line;
				continue;
			}
			// <br> character
			else if (line.equals("<br>"))
			{
				// next to a floating image, keep the indent
				int _cursorY = cursorY + maxLineH;
				// Example: cursorY 40, maxLineH 16 and an image bottom at 80 put the next row at
				// 56, still beside the image, so it starts at indentX instead of the margin.
				if (_cursorY < imageShiftDown)
				{
					lineX = indentX;
					cursorX = indentX;
				}
				else
				{
					lineX = 2;
					cursorX = 2;
				}
				// The row advances by its tallest content, then the next row starts at the current
				// font height.
				cursorY += maxLineH;
				maxLineH = g.getFont().getHeight();
				contentHeight = cursorY;
				continue;
			}
			// other closing tags are a no-op except for listMenu
			else if (line.startsWith("</"))
			{
				if (line.equals("</option>"))
				{
					// The option's key was filled from the text line between its tags.
					listMenu.items.addElement(option);
					option = null;
				}
				else if (line.equals("</select>"))
				{
					// The focus Cell, the form ref and the element all use items.size() before the
					// add, so they point to this list menu element, which is one row high and the
					// menu's width wide.
					inListMenu = 0;
					// reset current selection cursor
					listMenu.resetCursor();
					// startPos equals endPos because a list menu is a single element.
					cell = new Cell(items.size(),items.size());
					focusItems.addElement(cell);
					if (currentForm != null)
						currentForm.addParamRef(items.size());
					Element menuElement = new Element();
					menuElement.listMenu = listMenu;
					menuElement.type = 6;
					menuElement.left = lineX;
					menuElement.top = cursorY;
					menuElement.right = lineX + listMenu.width;
					menuElement.bottom = cursorY + lineSpacing;
					items.addElement(menuElement);
					listMenu = null;
					cursorX = 2;
					lineX = 0;
					cursorY += lineSpacing;
					contentHeight = cursorY;
					maxLineH = g.getFont().getHeight();
					imageHeight = 0;
					imageShiftDown = 0;
				}
				continue;
			}
			// handle opening tags...parse for attributes
			else if (line.startsWith("<"))
			{
				// split out into attributes
				Vector attributes = splitAttributes(line);
				// The element itself is added at the closing tag, so the Cell and form ref take
				// items.size() now, which matches it as long as no item is added in between;
				// inTitle is set so the next text line becomes the body. Values are cut past the
				// attribute name, equals sign and opening quote and before the closing quote, so
				// rows="4" gives substring(6, 7) = "4".
				if (line.startsWith("<textarea"))
				{
					 textArea = new TextBubble();
					 inTitle = 1;
					 String attribute;
					 for (int j = 0; j < attributes.size(); j++)
					 {
						 attribute = (String)attributes.elementAt(j);
						 // extract attributes values
						 if (attribute.toLowerCase().startsWith("name="))
							 textArea.title = attribute.substring(6,attribute.length()-1);
						 else if (attribute.toLowerCase().startsWith("rows="))
							 textArea.maxLines = Integer.parseInt(attribute.substring(6,attribute.length()-1));
						 else if (attribute.toLowerCase().startsWith("cols="))
						 {
							int cols = Integer.parseInt(attribute.substring(6,attribute.length()-1));
							// Only cols values 5, 7 and 10 change the width: with contentWidth 227
							// they give 113, 168 and 223.
							if (cols == 5)
								textArea.padding = contentWidth/2;
							else if (cols == 7)
								textArea.padding = contentWidth/4 * 3;
							else if (cols == 10)
								textArea.padding = contentWidth - 4;
						 }
						 else if (attribute.toLowerCase().startsWith("alt="))
							 textArea.caption = attribute.substring(5,attribute.length()-1);
						 else if (attribute.toLowerCase().startsWith("size="))
							 textArea.width = Integer.parseInt(attribute.substring(6,attribute.length()-1));
					 }
					 if (currentForm != null)
						 currentForm.addParamRef(items.size());
					cell = new Cell(items.size(),items.size());
					focusItems.addElement(cell);
					continue;
				}
				else if (line.startsWith("<div"))
				{
					// Each style attribute is read one declaration at a time: "style=\"" is
					// dropped, then each pass takes the text up to ";" and keeps the rest. The
					// last declaration has no ";", so its closing quote is cut with length()-1;
					// style="color:A;background-color:B" yields A and then B. Unknown declarations
					// are skipped up to their ";".
					for (int j = 0; j < attributes.size(); j++)
					{
						// extract attributes values
						String style = (String)attributes.elementAt(j);
						int comma = 0;
						if (style.toLowerCase().startsWith("style=\""))
						{
							style = style.substring(7);
							do
							{
								style = style.trim();
								if (style.startsWith("color:"))
								{
									if ((comma = style.indexOf(";")) != -1)
									{
										divColor = Util.parseColor(style.substring(6, comma));
										style = style.substring(comma+1,style.length());
									}
									else
										divColor = Util.parseColor(style.substring(6,style.length()-1));
								}
								else if (style.startsWith("background-color:"))
								{
									if ((comma = style.indexOf(";")) != -1)
									{
										divBgColor = Util.parseColor(style.substring(17, comma));
										style = style.substring(comma+1,style.length());
									}
									else
										divBgColor = Util.parseColor(style.substring(17,style.length()-1));
								}
								else if (style.startsWith("display:"))
								{
									String display;
									if ((comma = style.indexOf(";")) != -1)
									{
										display = style.substring(8,comma);
										style = style.substring(comma+1,style.length());
									}
									else
										display = style.substring(8,style.length()-1);
									display.equals("block");
								}
								else
								{
									// skip unsupported declaration
									if ((comma = style.indexOf(";")) != -1)
										style = style.substring(comma+1,style.length());
								}
				                try
				                {
				                    Thread.sleep(200);
				                }
				                catch (Exception e) {}
							}
							while (comma != -1);
						}
					}
					// set color for any text after div tag
					// if this is a background element we flag highlighting
					if (divColor != -1) {
						g.setColor(divColor);
					} else {
						g.setColor(textColor);
					}
					if (divBgColor != -1) {
						// Only a background color turns on inDiv, which drives highlight strips
						// and color restores.
						inDiv = 1;
					}
					continue;
				}
				else if (line.startsWith("<body"))
				{
					// The body tag sets the base text color to black; bgcolor takes the page color
					// and background queues a fetch with item index -1, which loadImage keeps as
					// backgroundImage.
					inHead = 0;
					textColor = 0;
					for (int j = 0; j < attributes.size(); j++)
					{
						String attribute = (String)attributes.elementAt(j);
						// extract attributes values
						if (attribute.toLowerCase().startsWith("bgcolor="))
							backgroundColor = Util.parseColor(attribute.substring(9,attribute.length()-1));
						else if (attribute.toLowerCase().startsWith("background="))
						{
							// add to image requests to fetch
							Packet images = new Packet((short) 999);
							images.addRecord(new Attribute((short) 1,attribute.substring(12,attribute.length()-1)));
							images.addRecord(new Attribute((short) 2,-1));
							imageRequests.addElement(images);
							MainCanvas.imageCount++;
						}
						else if (attribute.toLowerCase().equals("stretched"))
							stretchBackground = true;
					}
					continue;
				}
				else if (line.startsWith("<p"))
				{
					// default color
				    textColor = 0x000000;
					// Each paragraph opens in black unless it has a style="color: value; the
					// prefix test also catches any other tag starting with "<p".
					for (int j = 0; j < attributes.size(); j++)
					{
						String attribute = (String)attributes.elementAt(j);
						// extract color attribute for paragraph
						if (attribute.toLowerCase().startsWith("style=\"color:"))
							textColor = Util.parseColor(attribute.substring(13,attribute.length()-1));
					}
					g.setColor(textColor);
					continue;
				}
				else if (line.startsWith("<span"))
				{
					// spanColor is only replaced by a span that has a color, so a plain span
					// reuses the last span color.
					for (int j = 0; j < attributes.size(); j++)
					{
						String attribute = (String)attributes.elementAt(j);
						// extract color attribute for span
						if (attribute.toLowerCase().startsWith("style=\"color:"))
							spanColor = Util.parseColor(attribute.substring(13,attribute.length()-1));
					}
					g.setColor(spanColor);
					continue;
				}
				else if (line.startsWith("<a"))
				{
					// Link text is drawn blue and underlined at the current font size; the Cell
					// starts at the next item's index, and its label holds the resolved URL, or
					// null without an href.
					inLink = 1;
					g.setColor(0,0,255);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
					for (int j = 0; j < attributes.size(); j++)
					{
						String attribute = (String)attributes.elementAt(j);
						// extract attributes values
						if (attribute.toLowerCase().startsWith("href="))
						{
							  linkUrl = attribute.substring(6,attribute.length()-1);
							  linkUrl = Util.resolveUrl(linkUrl,baseUrl);
						}
					}
					cell = new Cell(items.size(),items.size());
					cell.label = linkUrl;
					continue;
				}
				else if (line.startsWith("<tag"))
				{
					// Like an anchor, but the id goes into the Cell's tooltip, the numeric type
					// into its level and the href unresolved into its label; activateFocused reads
					// them back.
					inLink = 1;
					g.setColor(0,0,255);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
					for (int j = 0; j < attributes.size(); j++)
					{
						String attribute = (String)attributes.elementAt(j);
						// extract attributes values
						if (attribute.toLowerCase().startsWith("id="))
							  tagId = attribute.substring(4,attribute.length()-1);
						else if (attribute.toLowerCase().startsWith("type="))
							  tagType = Integer.parseInt(attribute.substring(6,attribute.length()-1));
						else if (attribute.toLowerCase().startsWith("href="))
							  linkUrl = attribute.substring(6,attribute.length()-1);
					}
					cell = new Cell(items.size(),items.size());
					cell.level = tagType;
					cell.tooltip = tagId;
					cell.label = linkUrl;
					continue;
				}
				else if (line.startsWith("<img"))
				{
					// Image attributes are read, a fetch is queued, and the element is laid out in
					// one of three ways depending on width.
					String imageUrl = "";
					int align = 0;
					int floating = 0;
					int vspace = 0;
					int floatingPaddingX = 0;
					// The row height restarts at 0, so the next text sets it again.
					maxLineH = 0;
					for (int j = 0; j < attributes.size(); j++)
					{
						String attribute = (String)attributes.elementAt(j);
						// extract attributes values
						if (attribute.toLowerCase().startsWith("src="))
							imageUrl = attribute.substring(5,attribute.length()-1);
						else if (inCenter == 0 && attribute.toLowerCase().startsWith("style=\"float:"))
						{
							floating = 1;
							if (attribute.toLowerCase().indexOf("right") != -1)
								align = 2;
						}
						else if (attribute.toLowerCase().startsWith("hspace="))
							floatingPaddingX = Integer.parseInt(attribute.substring(8,attribute.length()-1));
						else if (attribute.toLowerCase().startsWith("vspace="))
							vspace = Integer.parseInt(attribute.substring(8,attribute.length()-1));
						else if (attribute.toLowerCase().startsWith("width="))
							imageWidth = Integer.parseInt(attribute.substring(7,attribute.length()-1));
						else if (attribute.toLowerCase().startsWith("height="))
							imageHeight = Integer.parseInt(attribute.substring(8,attribute.length()-1));
					}
					// Only images wider than the current maximum update it.
					if (imageWidth > widestContentWidth)
						widestContentWidth = imageWidth + floatingPaddingX * 2;
					// add to image requests to fetch
					Packet images = new Packet((short) 999);
					// Record 2 is items.size() before the add below, the index this image element
					// will have.
					images.addRecord(new Attribute((short) 1,imageUrl));
					images.addRecord(new Attribute((short) 2,items.size()));
					imageRequests.addElement(images);
					// if image is too large to fit on a single line - use block format
					if (imageWidth > contentWidth)
					{
						// Too wide for the page: placed as a block at x = hspace, moving cursorY
						// past its height plus vspace above and below.
						items.addElement(createImageItem(null, floatingPaddingX, cursorY + vspace, 0,imageWidth, imageHeight));
						cursorY += imageHeight + vspace * 2;
					}
					// if image fits within half a line, we can float it. otherwise treat as block element
					else if (imageWidth <= contentWidth/2 && inCenter == 0)
					{
						// Up to half the width and not centered: with style float it stays beside
						// the text, setting imageShiftDown to its bottom and indenting rows by
						// width plus twice hspace. Example: contentWidth 227, width 100, hspace 4
						// gives indent 108; otherwise it is a block.
						items.addElement(createImageItem(null, floatingPaddingX, cursorY + vspace,inCenter != 0 ? 1 : align, imageWidth, imageHeight));
						if (floating != 0)
						{
							imageShiftDown = cursorY + imageHeight + vspace * 2;
							lineX = indentX = imageWidth + floatingPaddingX * 2;
							cursorX = indentX;
						}
						else 
							cursorY += imageHeight + vspace * 2;
					}
					else
					{
						// Wider than half the page, or inside a center: placed as a block,
						// centered when inCenter is set.
						items.addElement(createImageItem(null, floatingPaddingX, cursorY + vspace,inCenter != 0 ? 1 : align, imageWidth, imageHeight));
						cursorY += imageHeight + vspace * 2;
					}
					MainCanvas.imageCount++;
					continue;
				}
				else if (line.startsWith("<form"))
				{
					// A form defaults to method get; the action is resolved against baseUrl, and
					// currentForm collects fields until the closing tag.
					String method = "get";
					String action = "";
					for (int j = 0; j < attributes.size(); j++)
					{
						String attribute = (String)attributes.elementAt(j);
						// extract attributes values
						if (attribute.toLowerCase().startsWith("method="))
							method = attribute.substring(8,attribute.length()-1).toLowerCase();
						else if (attribute.toLowerCase().startsWith("action="))
						{
							action = attribute.substring(8,attribute.length()-1);
							action = Util.resolveUrl(action,baseUrl);
						}
					}
					currentForm = new HttpRequest(method,action);
					continue;
				}
				else if (line.startsWith("<input"))
				{
					// Inputs without a size get width rule 5, half the page; a missing type means
					// a text field.
					String type = "";
					String name = "";
					String value = "";
					String inputTitle = "";
					int inputSize = 5;
					boolean checked = false;
					
					for (int j=0; j < attributes.size(); j++)
					{
						String attribute = (String)attributes.elementAt(j);
						// extract attributes values
						if (attribute.toLowerCase().startsWith("type="))
							type = attribute.substring(6,attribute.length()-1);
						else if (attribute.toLowerCase().startsWith("name="))
							name = attribute.substring(6,attribute.length()-1);
						else if (attribute.toLowerCase().startsWith("value="))
							value = attribute.substring(7,attribute.length()-1);
						else if (attribute.toLowerCase().equals("checked"))
							checked = true;
						else if (attribute.toLowerCase().startsWith("alt="))
							inputTitle = attribute.substring(5,attribute.length()-1);
						else if (attribute.toLowerCase().startsWith("size="))
							inputSize = Integer.parseInt(attribute.substring(6,attribute.length()-1));
							
					}
					// if no TYPE given, default to a text field
					if (type.length() == 0)
						type = "text";
					// Hidden inputs inside a form become parameters directly with no element;
					// outside a form they fall to the last branch and are ignored.
					if (type.equals("hidden") && currentForm != null)
					{
						currentForm.params.addElement(new HiddenField(name,value));
						continue;
					}
					else if (type.equals("text") || type.equals("password"))
					{
						// determine if password field
						boolean password = false;
						if (type.equals("password"))
							password = true;
						// set content width
						int inputWidth;
						// Same size rule as textarea cols and select: 5 is half the page, 7 three
						// quarters, anything else almost the full width.
						if (inputSize == 5)
							inputWidth = contentWidth/2;
						else if (inputSize == 7)
							inputWidth = contentWidth/4 * 3;
						else
							inputWidth = contentWidth - 4;
						// add text field to focus list (password or text)
						cell = new Cell(items.size(),items.size());
						// Focus Cell, form ref and element all share items.size(), the index of
						// the element added below.
						focusItems.addElement(cell);
						if (currentForm != null)
							currentForm.addParamRef(items.size());
						Element fieldElement = new Element();
						fieldElement.textField = new TextField(name,value,inputTitle,password);
						fieldElement.type = 4;
						fieldElement.left = lineX;
						fieldElement.top = cursorY;
						fieldElement.right = lineX + inputWidth;
						fieldElement.bottom = cursorY + lineSpacing;
						items.addElement(fieldElement);
					}
					else if (type.equals("submit") || type.equals("reset"))
					{
						cell = new Cell(items.size(),items.size());
						focusItems.addElement(cell);
						if (currentForm != null)
							currentForm.addParamRef(items.size());
						// The button is as wide as its value text in the current font.
						int keyWidth = g.getFont().stringWidth(value);
						Element keyElement = new Element();
						keyElement.softKey = new SoftKey(name, value);
						keyElement.type = 2;
						// forms.size() is the index the open form will take when it closes.
						keyElement.index = forms.size();
						keyElement.left = lineX;
						keyElement.top = cursorY;
						keyElement.right = lineX + keyWidth;
						keyElement.bottom = cursorY + lineSpacing;
						items.addElement(keyElement);
					}
					else
					{
						if (type.equals("checkbox"))
						{
							// A checkbox is a 12 pixel box at lineX + 2; lineX and cursorX move to
							// 18 so the label text follows on the same row, and the row is at
							// least 12 pixels tall.
							cell = new Cell(items.size(),items.size());
							focusItems.addElement(cell);
							if (currentForm != null)
								currentForm.addParamRef(items.size());
							Element boxElement = new Element();
							boxElement.listItem = new ListItem(name,checked);
							boxElement.type = 3;
							boxElement.left = lineX + 2;
							boxElement.top = cursorY;
							boxElement.right = lineX + 2 + 12;
							boxElement.bottom = cursorY + lineSpacing;
							items.addElement(boxElement);
							indentX = 18;
							lineX = 18;
							cursorX = 18;
							maxLineH = g.getFont().getHeight() > 12 ? g.getFont().getHeight() : 12;
						}
						continue;
					}
					// Text fields and buttons take a full row, so the next content starts on a new
					// row at the margin.
					lineX = 2;
					cursorX = 2;
					cursorY += lineSpacing;
					contentHeight = cursorY;
					maxLineH = g.getFont().getHeight();
					continue;
				}
				else if (line.startsWith("<select"))
				{
					// Until the closing select, text lines fill option keys instead of becoming
					// text.
					inListMenu = 1;
					int listSize = 5;
					String name = "";
					for (int j=0; j<attributes.size(); j++)
					{
						String attribute = (String)attributes.elementAt(j);
						// extract attributes values
						if (attribute.toLowerCase().startsWith("name="))
							name = attribute.substring(6,attribute.length()-1);
						else if (attribute.toLowerCase().startsWith("size="))
							listSize = Integer.parseInt(attribute.substring(6,attribute.length()-1));
					}
					int listWidth;
					if (listSize == 5)
						listWidth = contentWidth/2;
					else if (listSize == 7)
						listWidth = contentWidth/4 * 3;
					else
						listWidth = contentWidth - 4;
					// The menu is placed at the current row and starts with an empty option list.
					listMenu = new ListMenu(name,lineX,cursorY,0,listWidth,null);
					listMenu.items = new Vector();
					continue;					
				}
				else if (line.startsWith("<option"))
				{
					// "selected" sets current to items.size(), the index the option gets when it
					// is closed.
					String value = "";
					for (int j=0; j<attributes.size(); j++)
					{
						String attribute = (String)attributes.elementAt(j);
						// extract attributes values
						if (attribute.toLowerCase().startsWith("value="))
							value = attribute.substring(7,attribute.length()-1);
						// preselected option
						else if (attribute.toLowerCase().equals("selected"))
							listMenu.current = listMenu.items.size();
					}
					option = new Option(null,value);
				}
				continue;
			}
			else if (inListMenu != 0)
			{
				// Text between option tags becomes the option's key, which paint shows for the
				// current selection.
				option.key = line;
				continue;
			}
			else
			{
				// replace any HTML encoding of Unicode characters, amps, spaces, copyrights
		        // removing such encoding to prevent false positives in word-wrapping
                if (line.indexOf('&') >= 0)
                {
                    // get rid of special & encoding

                	int ix1;
                    // Each numeric "&#...;" reference becomes a single "*": "a &#233; b" becomes
                    // "a * b"; if no ";" follows, the loop stops and the rest is left as is. Named
                    // entities are replaced after that.
                    while ((ix1 = line.indexOf("&#")) != -1)
                    {
                        int ix2 = ix1;
                        int chLen = line.length();
                        int i1 = ix1;
                        while (i1 < chLen)
                        {
                            char ch = line.charAt(i1);
                            if (ch == ';')
                            {
                                ix2 = i1;
                                break;
                            }
                            i1++;
                        }
                        if (ix2 == ix1)
                            break;
                        String str1 = line.substring(0,ix1);
                        String str2 = line.substring(ix2+1);
                        line = str1 + "*" + str2;
                    }
                    line = Util.replaceAll(line, "&copy;", "(c)");
                    line = Util.replaceAll(line, "&amp;", "&");
                    line = Util.replaceAll(line, "&lt;", "<");
                    line = Util.replaceAll(line, "&gt;", ">");
                    line = Util.replaceAll(line, "&nbsp;", " ");
                }
			}

			// create collection of line's words
			Vector words = new Vector();
			// The line is cut at every space: "hello big world" gives hello, big, world, and two
			// spaces in a row give an empty word between them.
			int pos = 0;
			int len = line.length();
			while(true)
			{
				int ix = line.indexOf(" ", pos);
				if (ix > 0)
					words.addElement(line.substring(pos, ix));
				else if (ix == 0)
				{
					// leading space is kept as a word of its own
					words.addElement(" ");
				}
				else
				{
					if (ix == -1 && pos >= 0)
						words.addElement(line.substring(pos, len));
					break; // no more spaces in this line
				}
				pos = ix + 1;
			}
			// The row is at least as tall as the current font, even after an image reset maxLineH
			// to 0.
			maxLineH = maxLineH > g.getFont().getHeight() ? maxLineH : g.getFont().getHeight();
			
			if (inDiv != 0)
	    	{
				// A new strip starts at cursorX, or at 0 when the row starts at the left margin.
				highlight = new Highlight(divBgColor,cursorX==2?0:cursorX,cursorY);
	    	}
			// iterate through words in line to print in GUI layout
			for (int j=0; j<words.size(); j++)
			{
				// check for word length fitting on current line
				int wLen = g.getFont().stringWidth(words.elementAt(j).toString());
				// A word that fits after a space joins the pending run. Example: contentWidth 227,
				// cursorX 200, space width 3 and word width 20 need 23 of the 27 pixels left.
				if (plainText.length() > 0 && g.getFont().stringWidth(" ") + wLen <= contentWidth - cursorX)
				{
					plainText = plainText.concat(" " + words.elementAt(j));
					cursorX += g.getFont().stringWidth(" ") + wLen;
				}
				// word starts the current line
				else if (plainText.length() == 0 && g.getFont().stringWidth(words.elementAt(j).toString()) <= contentWidth - cursorX)
				{
					// The first word of a run needs no leading space.
					plainText = words.elementAt(j).toString();
					cursorX += wLen;
				}
				// word is wider than a whole line - split it into chunks
				else if (g.getFont().stringWidth(words.elementAt(j).toString()) > contentWidth - indentX)
				{
					// A word too wide even for a whole row is cut into chunks that fill rows one
					// at a time; the last chunk starts the next pending run.
					String remainder = words.elementAt(j).toString();

					do
					{
						// determine largest subset of word that can fit on line (without overflow)
						int sub = 0;
						// sub grows one character at a time while the pending run plus the prefix
						// still fits in contentWidth minus indentX.
						while (remainder.length() >= sub + 1)
						{
							 // add word length plus a space for calculations
							 if (plainText.length() > 0 && font.stringWidth(plainText + " " + remainder.substring(0,sub + 1)) <= contentWidth - indentX)
								sub++;
							 // word fits exactly on current line
							 else if (plainText.length() == 0 && font.stringWidth(remainder.substring(0,sub + 1)) <= contentWidth - indentX)
								sub++;
							 // done looking for sub-word that can fit
							 else
								 break;
						}
						String printed;

						// The pending run and the chunk are emitted together as one item, a link
						// item when inside a link.
						if (plainText.length() > 0)
							printed = plainText + " " + remainder.substring(0, sub);
						else
							printed = remainder.substring(0, sub);
						// add sub-word that can fit on line, as a link or just a simple text item
						items.addElement(createTextItem(printed,g,lineX,cursorY,g.getFont().getSize(), inLink != 0 ? 7 : 1));
						plainText = "";
						// store remainder of long word that could not fit
						remainder = remainder.substring(sub, remainder.length());
						// The finished row closes its highlight strip at the screen's right edge.
						if (inDiv != 0)
						{
							highlight.right = MainCanvas.screenWidth;
							highlight.bottom = cursorY + maxLineH;
							highlights.addElement(highlight);
						}
						// Next row: it stays beside a floating image while cursorY is above the
						// image bottom, otherwise it returns to the margin and clears the indent.
						cursorY += maxLineH;
						maxLineH = g.getFont().getHeight();
						if (cursorY < imageShiftDown)
						{
							lineX = indentX;
							cursorX = wLen + indentX;

							if (inDiv != 0)
						    {
								highlight = new Highlight(divBgColor,indentX,cursorY);
						    }
						}
						else
						{
							lineX = 2;
							cursorX = wLen + 2;
							indentX = 0;
							imageHeight = 0;
							if (inDiv != 0)
						    {
								highlight = new Highlight(divBgColor,0,cursorY);
						    }
						}
				   }
				   while (font.stringWidth(remainder) > contentWidth - indentX);
				   // now the last chunk of the word continues as part of plain text flow
				   plainText = remainder;
			   }
			   else
			   {
					// At j 0 nothing is pending, so only the row advances; otherwise the pending
					// run is emitted before wrapping.
					if (j != 0)
					{
						// add examined text to GUI
						items.addElement(createTextItem(plainText,g,lineX,cursorY,g.getFont().getSize(), inLink != 0 ? 7 : 1));
						if (inDiv != 0)
					    {
							highlight.right = MainCanvas.screenWidth;
							highlight.bottom = cursorY + g.getFont().getHeight();
							highlights.addElement(highlight);
					    }
						// find element's ending position for linked items (for reflowing)
						if (linkUrl != null)
							cell.endPos = items.size() - 1;
					}

					// need to flush current line
					int j2 = items.size() - 1;
					// search for newest text items present on same line
					while(inCenter != 0 && j2 >= 0 && (((Element)items.elementAt(j2)).type == 1  || ((Element)items.elementAt(j2)).type == 7)
							&& ((Element)items.elementAt(j2)).top == cursorY)
					{
						// Centered rows are shifted as each row is flushed, the same way the
						// closing center tag does it.
						Element thisElement = (Element)items.elementAt(j2);
						j2--;
						thisElement.left += (contentWidth - cursorX)/2;
					}

					// The word that did not fit begins the new row's pending run.
					plainText = words.elementAt(j).toString();
					cursorY += maxLineH;
					maxLineH = g.getFont().getHeight();
					if (cursorY < imageShiftDown)
					{
						lineX = indentX;
						cursorX = wLen + indentX;	
						if (inDiv != 0)
						    {
								highlight = new Highlight(divBgColor,indentX,cursorY);
						    }
					}
					else
					{
						lineX = 2;
						cursorX = wLen + 2;
						indentX = 0;
						imageHeight = 0;
						if (inDiv != 0)
					    {
							highlight = new Highlight(divBgColor,0,cursorY);
					    }
					}
				}
				// if we have last word, make sure to print it
				if (plainText != null && plainText.length() > 0 && j == words.size() - 1)
				{
					// The last word of a line is always emitted; cursorX moves one space on and
					// lineX follows, so the next text run continues on the same row.
					items.addElement(createTextItem(plainText,g,lineX,cursorY,g.getFont().getSize(), inLink != 0 ? 7 : 1));
					cursorX += g.getFont().stringWidth(" ");
					lineX = cursorX;
					plainText = "";
					// find element's ending position for linked items (for reflowing)
					if (linkUrl != null)
						cell.endPos = items.size() - 1;
					if (inDiv != 0)
				    {
						highlight.right = MainCanvas.screenWidth;
						highlight.bottom = cursorY + maxLineH;
						highlights.addElement(highlight);
				    }
				}
			}
		}

		// A page wider than the screen gives up one more padding row, where paint draws the left
		// and right arrows.
		if (widestContentWidth > contentWidth)
			scrollBottom = screenHeight - 3 * padding;
		else
			scrollBottom = screenHeight - 2 * padding;
		if (focusItems.size() > 0)
			focusIndex = 0;
		// fetch images
		if (imageRequests.size() > 0)
		{
			// imageIndex counts from 1; loadImage advances it after each image.
			MainCanvas.imageCount = imageRequests.size();
			MainCanvas.imageIndex = 1; // point to first image
		}

		// Only the first request is sent here; each loadImage call sends the next one.
		if (imageRequests.size() > 0)
			listener.sendQuery(((Packet)imageRequests.elementAt(MainCanvas.imageIndex - 1)).getRecordString((short) 1),((Packet)imageRequests.elementAt(MainCanvas.imageIndex - 1)).getRecordInt((short) 2).intValue());

		}//end synchronized
	}//end synchronized
	}
	
	private static Element createTextItem (String text, Graphics g, int x, int y, int size, int type)
	{
		// Bounds come from the font set on g when the item is made: right is x plus the text width
		// and bottom is y plus the font height.
		Element element = new Element();
		element.type = type;
		element.textRun = new TextRun2(g,text);
		element.left = x;
		element.top = y;
		element.right = x + g.getFont().stringWidth(text);
		element.bottom = y + g.getFont().getHeight();
		return element;
	}

	private static Element createImageItem (Image image, int x, int y, int align, int w,int h)
	{
		// The image stays null until loadImage fills in the element; paint draws a placeholder
		// icon at its center meanwhile.
		Element element = new Element();
		element.type = 5;
		// align 1 centers the left edge within contentWidth; right is still computed from x.
		if (align == 1)
			element.left = (contentWidth)/2 - w/2;
		else
			element.left = x;
		element.top = y;
		element.right = x + w;
		element.bottom = y + h;
		element.image = null;
		return element;
	}

	public final void loadImage (byte[] imageData, int index, int type)
	{
		// Stores one fetched image, then goes on to the next request: requests whose URL matches
		// an earlier request reuse that image, and the first one with nothing to reuse is sent to
		// the listener before returning. The chain ends once imageIndex passes imageCount. type 1
		// goes through decodeImage, any other through Image.createImage; null data stores nothing
		// but still advances.
		if (imageRequests.size() > 0)
		{
			synchronized (items) {
			Image img = null;
			if (imageData != null)
			{
				if (type == 1)
					img = decodeImage(imageData);
				else
					img = Image.createImage(imageData,0,imageData.length);
				// index -1 marks the page background image
				if (index != -1)
					((Element)items.elementAt(index)).image = img;
				else
					backgroundImage = img;
			}
			// The request just served is done, so the next one is considered.
			MainCanvas.imageIndex++;
			String filename = "";
			int itemIndex;
			img = null;
			// get image from cache if its already there
			while (MainCanvas.imageIndex <= MainCanvas.imageCount) {
				filename = ((Packet) imageRequests.elementAt(MainCanvas.imageIndex - 1)).getRecordString((short) 1);
				itemIndex = ((Packet) imageRequests.elementAt(MainCanvas.imageIndex - 1)).getRecordInt((short) 2).intValue();
				// lookup in cache
				for (int i = 0; i <= MainCanvas.imageIndex - 1; i++)
				{
					// The search includes the current request itself, which matches when no
					// earlier one does; its element is still empty, so img is null and a fetch
					// follows.
					if (((Packet) imageRequests.elementAt(i)).getRecordString((short) 1).equals(filename))
					{
						int alignIndex = ((Packet) imageRequests.elementAt(i)).getRecordInt((short) 2).intValue();
						// found cached image, stop lookup
						if (alignIndex != -1)
							img = ((Element)items.elementAt(alignIndex)).image;
						else
							img = backgroundImage;
						break;
					}
				}
				// if cached image found, use it and continue
				if (img != null)
				{
					((Element)items.elementAt(itemIndex)).image = img;
					// A reused image needs no query, so the loop goes on to the next request.
					MainCanvas.imageIndex++;
					continue;
				}
				// no cached image, so fetch the image data
				else
				{
					// Only one query is outstanding at a time; its reply comes back through
					// another loadImage call.
					listener.sendQuery(((Packet)imageRequests.elementAt(MainCanvas.imageIndex - 1)).getRecordString((short) 1),((Packet)imageRequests.elementAt(MainCanvas.imageIndex - 1)).getRecordInt((short) 2).intValue());
					return;
				}
			}
			}//end synchronized
		}
	}
	
	public static Image decodeImage (byte[] imageData)
	{
		// Reads frames while data remains and keeps the last one that decoded; a decoding
		// exception stops the loop with the frame read before it. The decoder is released in
		// either case, and the result is null if no frame decoded.
		GifDecoder d = new GifDecoder (imageData);
		Image img = null;
		while (d.hasEnoughData())
		{
			try
			{
				img = d.getFrame();
			}
			catch (Exception e)
			{
				break;
			}
			d.advance();
		}
		d.release();
		return img;
	}
	
	

	// draw contents of page view
	public final boolean paint(Graphics g)
	{
		// Draws the page for the current scroll window and returns true if any item in the focused
		// Cell's range is reached before drawing stops at the first item below scrollBottom, even
		// one above scrollY. Both loops rely on items and highlights being in top-to-bottom order
		// for that early stop.
		boolean hasFocus = false;
		int startPos = -1;
		int endPos = -1;
		// The background fill covers the whole screen before any content.
		g.setColor(backgroundColor);
		g.fillRect(0,0,screenWidth, screenHeight);

		// draw background image
		if (backgroundImage != null)
		{
			// A stretched background is scaled on every paint; otherwise it is centered at half of
			// contentWidth and half the screen height.
			if (stretchBackground)
			{
				Image scaledImage = Util.scaleImage(backgroundImage, screenWidth, screenHeight);
				g.drawImage(scaledImage,0,0,Graphics.LEFT|Graphics.TOP);
			}
			else
				g.drawImage(backgroundImage, contentWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);
		}
		if (focusIndex != -1)
		{
			startPos = ((Cell)focusItems.elementAt(focusIndex)).startPos;
			endPos = ((Cell)focusItems.elementAt(focusIndex)).endPos;
		}
		if(highlights.size() > 0)
		{
			for(int i=0; i<=highlights.size()-1; i++)
			{
				Highlight thisHighlight = (Highlight)highlights.elementAt(i);
				// Strips are placed with MainCanvas.headerOffset + 2 rather than padding.
				if(thisHighlight.top>scrollBottom) break;
				if(thisHighlight.bottom>=scrollY)
				{
			  	   int _x = - scrollX;
				   int _y = (MainCanvas.headerOffset + 2) - scrollY;
				   if (thisHighlight.color != -1)
				   {
					   g.setColor(thisHighlight.color);
					   g.fillRect(thisHighlight.left + _x, thisHighlight.top + _y, thisHighlight.right - thisHighlight.left,thisHighlight.bottom-thisHighlight.top);
				   }
			   }
			}
		}

		// draw all of display items
		for (int i=0; i<=items.size()-1; i++)
		{
			Element thisElement = (Element)items.elementAt(i);
			// Items below the window end the loop; items above it are skipped but still checked
			// for focus.
			if (thisElement.top>scrollBottom) break;
			boolean containsCursor = false;
			if (focusIndex != -1)
			{
				if (i >= startPos && i <= endPos)
				{
					containsCursor = true;
					hasFocus = true;
				}
			}
			if (thisElement.bottom>=scrollY)
			{
				// text or link
				if (thisElement.type == 1 || thisElement.type == 7)
				{
					TextRun2 text = thisElement.textRun;
	    		   	int _x = thisElement.left - scrollX;
					// Content y maps to the screen as top - scrollY + padding, leaving the title
					// bar row free.
					int _y = (thisElement.top - scrollY) + padding;
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, text.style, text.size));
					// Focused text gets a light fill and a dotted frame sized to its string in the
					// run's own font.
					if (containsCursor)
					{
						g.setColor(0xD5E3FA);
						g.fillRect(_x, _y, g.getFont().stringWidth(text.text), g.getFont().getHeight());
						g.setColor(0, 0, 0);
						g.setStrokeStyle(Graphics.DOTTED);
						g.drawRect(_x, _y, g.getFont().stringWidth(text.text), g.getFont().getHeight());
						statusText = "Open link";
						g.setStrokeStyle(Graphics.SOLID);
					}
					g.setColor(text.color);
					g.drawString(text.text, _x, _y, Graphics.LEFT | Graphics.TOP);
				}
				// image
				else if (thisElement.type == 5)
				{
					if (thisElement.image != null)
					{
						g.drawImage(thisElement.image, thisElement.left - scrollX, (thisElement.top - scrollY) + padding, Graphics.LEFT|Graphics.TOP);
						if (containsCursor)
						{
							g.setColor(251,202,106);
							g.drawRect(thisElement.left - scrollX, ((thisElement.top - scrollY) + padding +1), (thisElement.right - thisElement.left) - scrollX, thisElement.bottom - thisElement.top - 2);
							statusText = "Go!";
						}
					} else {
						// Images not loaded yet show an icon at their center, chosen by whether
						// loading is set.
						int iconIndex = loading ? 33 : 37;
						g.drawRGB(MainCanvas.getIcon(iconIndex), 0, 12, thisElement.left + (thisElement.right - thisElement.left)/2 - scrollX, thisElement.top + (thisElement.bottom - thisElement.top)/2 - scrollY + padding, 12, 12, true);
					}
				}
				// text field
				else if (thisElement.type == 4)
				{
					TextField textField = thisElement.textField;
    		   		int _left = thisElement.left - scrollX;
					int _top = (thisElement.top - scrollY) + padding;
					int _right = thisElement.right - scrollX;
					int _bottom = (thisElement.bottom - scrollY) + padding;
					// draw border and fill
					Util.drawBevelBox(g, _left, _right, _top, _bottom);
					if (containsCursor)
					{
						Util.drawHighlightFrame(g, _left, _right, _top, _bottom);
						if (textField.hint != null)
							statusText = textField.hint;
					}
					// draw text in field with clipping
					g.setColor(0, 0, 0);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
					String tfValue = "";
					// Password fields show one "*" per character of the value.
					if (textField.password)
					{
						for (int j=0; j < textField.value.length(); j++)
							tfValue = tfValue + "*";
					}
					else
						tfValue = textField.value;
					g.setColor(0x00000000);
					// The value is clipped to the field width less 10 pixels.
					String fittedText = MainCanvas.fitText(tfValue,_right - _left - 10, g);
					g.drawString(fittedText, _left + 2, _top + 1, Graphics.LEFT | Graphics.TOP);
				}
				// submit / reset button
				else if (thisElement.type == 2)
				{
					SoftKey softKey = thisElement.softKey;
    		   		softKey.paint(g, thisElement.left - scrollX, (thisElement.top - scrollY) + padding, (thisElement.bottom - scrollY) + padding, containsCursor);
				}
				// list menu
				else if (thisElement.type == 6)
				{
					ListMenu listMenu = thisElement.listMenu;
    		   		int _left = thisElement.left - scrollX;
					int _top = (thisElement.top - scrollY) + padding;
					int _right = thisElement.right - scrollX;
					int _bottom = (thisElement.bottom - scrollY) + padding;
					// draw border and fill
					Util.drawBevelBox(g, _left, _right, _top, _bottom);
					if (containsCursor)
						Util.drawTabHighlight(g, _left, _right, _top, _bottom);
					// draw text in field with clipping
					g.setColor(0, 0, 0);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
					// draw dropdown arrow
					MainCanvas.drawDownArrow(g,_right - 10, _top + lineSpacing/2);
					// The box shows the key of the current option, which must exist at index
					// current.
					String fittedText = MainCanvas.fitText(((Option)listMenu.items.elementAt(listMenu.current)).key, _right - _left - 10, g);
					g.drawString(fittedText, _left + 2, _top + 1, Graphics.LEFT | Graphics.TOP);
				}
				// text area
				else if (thisElement.type == 8)
				{
					TextBubble textArea = thisElement.bubble;
					textArea.paint(g, thisElement.left - scrollX, (thisElement.top - scrollY) + padding, thisElement.right - scrollX, (thisElement.bottom - scrollY) + padding, containsCursor);
				}
				// checkbox
				else if (thisElement.type == 3)
				{
					ListItem listItem = thisElement.listItem;
    		   		int _x = thisElement.left - scrollX;
					int _y = (thisElement.top - scrollY) + padding;
					// draw highlight graphics for box if on cursor
					if (containsCursor)
					{
						g.drawRGB(MainCanvas.getIcon(listItem.selected ? 3 : 2), 0, 12, _x ,_y + 1, 12, 12, true);
					}
					else
					{
						g.drawRGB(MainCanvas.getIcon(listItem.selected ? 1 : 0), 0, 12, _x ,_y + 1, 12, 12, true);
					}
				}
			 }
		}
		
		// draw loading spinner (if necessary)
		if (loading)
		{
			// The spinner sits at x contentWidth, two padding rows above the bottom, the area run
			// repaints.
			g.drawRGB(MainCanvas.getIcon(spinnerFrame), 0, 12, contentWidth, MainCanvas.screenHeight - 2*padding, 12, 12, true);
		}

		// print title bar and options
		Util.clearBackground(g,pageTitle,padding,true);
		
		// add status text at the bottom
		if (statusText != null)
		{
			// The status text is fitted to the screen width less one padding.
			g.drawString(MainCanvas.fitText(statusText,screenWidth - padding,g), 2, screenHeight - padding, Graphics.LEFT | Graphics.TOP);
		}

		// An open menu is drawn last, on top of the page, from the focused element's list menu.
		if (MainCanvas.menuOpen)
		{
			((Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex)).startPos)).listMenu.paint(g);
		}

		// scroll up indicator
		if (scrollY > 0)
			MainCanvas.drawUpArrow(g,screenWidth - padding/2,padding + 4);
		// scroll down indicator
		if (scrollBottom < contentHeight)
			MainCanvas.drawDownArrow(g,screenWidth - padding/2,screenHeight - 2 * padding);
		// scroll left indicator
		if (scrollX > 0)
			MainCanvas.drawLeftArrow(g,2,screenHeight - 2 * padding + 6);
		// scroll right indicator
		if (widestContentWidth > contentWidth && (widestContentWidth - scrollX) - contentWidth > 0)
			MainCanvas.drawRightArrow(g,screenWidth - padding,screenHeight - 2 * padding + 6);

		return hasFocus;
	}
	
	// active item currently in focus
	public final String[] activateFocused ()
	{
		// Performs the action of the focused element; focusIndex must point to a Cell. For a link,
		// or an image that starts a link's range, it returns the Cell's level with its label for
		// levels 0 and 4, "2" with the tooltip for level 2, and the level alone otherwise. A
		// submit or reset button returns its form's request; list menus, checkboxes, text fields
		// and text areas act in place and return null.
		synchronized (this) {
		Element activeElement = (Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex)).startPos);
		// link or image
		if (activeElement.type == 7 || activeElement.type == 5)
		{
			int linkType = ((Cell)focusItems.elementAt(focusIndex)).level;
			String[] params = new String[3];
			if (linkType == 0 || linkType == 4)
			{
				// params has 3 slots; the unused ones stay null.
				params[0] = Integer.toString(linkType);
				params[1] = ((Cell)focusItems.elementAt(focusIndex)).label;
			}
			else if (linkType == 2)
			{
				params[0] = "2";
				params[1] = ((Cell)focusItems.elementAt(focusIndex)).tooltip;
			}
			else
				params[0] = Integer.toString(((Cell)focusItems.elementAt(focusIndex)).level);
			return params;
		}
		else if (activeElement.type == 2)
		{
			// determine type of GET/POST request
			HttpRequest form = (HttpRequest)forms.elementAt(activeElement.index);
			// activeElement.index was set to the form's position in forms during layout.
			return form.buildRequest();
		}
		else if (activeElement.type == 6)
		{
			// Opening the menu switches paint, moveDown and moveUp over to the menu.
			MainCanvas.menuOpen = true;
		}
		else if (activeElement.type == 3)
		{
			// A checkbox toggles in place; the page shows the change on the next paint.
			activeElement.listItem.selected = !activeElement.listItem.selected;
		} else if (activeElement.type == 4)
		{
			// open textfield editor
			canvas.openInput(activeElement.textField.hint,activeElement.textField.value,320,0,47);
		} else if (activeElement.type == 8)
		{
			// open textarea editor
			canvas.openInput(activeElement.bubble.caption,activeElement.bubble.body, activeElement.bubble.width,0,47);
		}
		// Every branch other than links, images and buttons returns null.
		return null;
		}
	}
	
	// apply the list menu's cursor as its current selection
	public final void applyListSelection ()
	{
		// Copies the list menu's cursor into its current selection; any other focused element is
		// left alone. The menu's own lock is held for the copy.
		synchronized (this) {
		Element activeElement = (Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex)).startPos);
		if (activeElement.type == 6)
		{
			ListMenu listMenu = activeElement.listMenu;
			synchronized (listMenu) {
			listMenu.current = listMenu.cursor;
			}
		}
		}//end synchronized
	}
	
	// sets value of active interactive element
	public final void setFocusedValue (String value)
	{
		// Stores edited text in the focused element, as the value of a text field or the body of a
		// text area; other element types ignore it.
		synchronized (this) {
		Element activeElement = (Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex)).startPos);
		if (activeElement.type == 4)
		{
			activeElement.textField.value = value;
		}
		else if (activeElement.type == 8)
		{
			activeElement.bubble.body = value;
		}
		}//end synchronized
	}
	
	// move one page up ("Page up")
	public final void pageUp()
	{
		synchronized (this) {
		// Moves the window up by one viewHeight and moves focus into it. Example: viewHeight 288
		// and scrollY 400 give scrollY 112 and scrollBottom 400; from scrollY 200 the window snaps
		// to 0 with scrollBottom the smaller of viewHeight and contentHeight. Nothing happens
		// while a menu is open or at the top.
		if (!MainCanvas.menuOpen)
		{
			// avoid situation when there is nothing to scroll
			if (scrollY == 0)
				return;
		    if (scrollY - viewHeight > 0)
		    {
			   scrollBottom = scrollY;
			   scrollY -= viewHeight;
		    }
			else
			{
			   scrollY = 0;
			   scrollBottom = contentHeight > viewHeight ? viewHeight : contentHeight;
			}
			// Focus goes to the first item after index 0 whose top lies strictly inside the
			// window; with none, to the last item at or above scrollY, or to 0; with no items at
			// all it becomes -1.
			boolean success = false;
			int i = 0;
			int lastKnownSafe = 0;
			while(true)
	        {
	          if(i+1>focusItems.size()-1)	break;
	          lastKnownSafe = i;
	          int realTop = ((Element)items.elementAt(((Cell)focusItems.elementAt(i+1)).startPos)).top;
	          if(realTop<=scrollY){i++;continue;}
	          if(realTop<scrollBottom) {i++; success=true;}
	          break;
	        }
			if (success)
				focusIndex = i;
			else if (focusItems.size() > 0)
				focusIndex = lastKnownSafe;
			else
				focusIndex = -1;
		}
		}
		((Canvas) canvas).repaint();
	}
	
	// move one page down ("Page down")
	public final void pageDown()
	{
		// Moves the window down by one viewHeight, or to the end of the content. Example:
		// contentHeight 1000, scrollBottom 800 and viewHeight 288 exceed the end, so scrollBottom
		// becomes 1000 and scrollY 712. Focus is then chosen the same way as in pageUp.
		synchronized (this) {
		if (!MainCanvas.menuOpen)
		{
			// already at the end
			if (scrollBottom == contentHeight)
				return;
			// Without a full page left, the window is pinned to the end, or to 0 for content
			// shorter than one page.
			if (scrollBottom + viewHeight <= contentHeight)
		    {
			   scrollY = scrollBottom;
			   scrollBottom += viewHeight;
		    }
			else
			{
			   scrollBottom = contentHeight;
			   scrollY = contentHeight <= viewHeight ? 0 : contentHeight - viewHeight;
			}
			boolean success = false;
			int i = 0;
			int lastKnownSafe = 0;
			while (true)
			{
	          if (i+1>focusItems.size()-1) break;
	          lastKnownSafe = i;
	          int realTop = ((Element)items.elementAt(((Cell)focusItems.elementAt(i+1)).startPos)).top;
	          if (realTop<=scrollY){i++;continue;}
	          if (realTop<scrollBottom) {i++; success=true;}
	          break;
	        }
			if (success)
			    focusIndex = i;
			else if (focusItems.size() > 0)
				focusIndex = lastKnownSafe;
			else
				focusIndex = -1;
		}
		}
		((Canvas) canvas).repaint();
	}
	
	// move focus or scroll down
	public final void moveDown()
	{
		// Moves focus to the next row of focus items when that row starts above scrollY +
		// pageStepDown, and repaints without scrolling. Otherwise the view scrolls down 20 pixels,
		// or by what remains. Example: scrollY 0 and pageStepDown 171: a next row at 150 only
		// moves focus, a row at 200 scrolls the view. At the end of the content focus moves
		// however far down the row is.
		synchronized (this) {
		if (MainCanvas.menuOpen)
		{
			((Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex)).startPos)).listMenu.next();
		}
		else
		{
			// Items sharing a top are on one row, so the scan skips them and stops at the first
			// different top.
			if (focusIndex != -1 && focusIndex < focusItems.size() - 1)
			{
				int j2 = focusIndex;
				int topMost = ((Element)items.elementAt(((Cell)focusItems.elementAt(j2)).startPos)).top;
				int realTop = 0;
				boolean foundLineBelow = false;
				while (true)
				{
				  if (j2+1>focusItems.size()-1) break;
				  realTop = ((Element)items.elementAt(((Cell)focusItems.elementAt(j2+1)).startPos)).top;
				  if (realTop!=topMost)
				  {
					foundLineBelow = true;
					j2++; break;
				  }
				  else  j2++;
				}
				if (foundLineBelow)
				{
					if (scrollBottom >= contentHeight || realTop < scrollY + pageStepDown)
						focusIndex = j2;
					if (realTop < scrollY + pageStepDown)
					{
						canvas.repaint();
						return;
					}
				}
			}
			if (scrollBottom < contentHeight)
			{
				// Scrolling is in steps of 20 pixels, and the last step stops exactly at
				// contentHeight.
				if (contentHeight - scrollBottom > 20)
				{
					 scrollY += 20;
					 scrollBottom += 20;
				}
				else
				{
					scrollY += contentHeight - scrollBottom;
				    scrollBottom = contentHeight;
				}
			}
			// With nothing focused, the first focus item takes focus once it comes above the
			// threshold.
			if (focusIndex == -1)
			{
				if (focusItems.size() > 0)
				{
					if (((Element)items.elementAt(((Cell)focusItems.elementAt(0)).startPos)).top < scrollY + pageStepDown)
						focusIndex = 0;
				}
			}
			// Clearing the status lets paint set it again from whatever is focused after the move.
			statusText = null;
		}
		}//end synchronized
		canvas.repaint();
	}
	
	// move focus or scroll up
	public final void moveUp()
	{
		synchronized (this) {
		// Mirror of moveDown: focus moves to the previous row when it starts below scrollY +
		// pageStepUp or the view is already at the top, and only in the first case the method
		// returns without scrolling. Otherwise the view scrolls up 20 pixels, or to 0. Example:
		// scrollY 300 and pageStepUp 114: a previous row at 450 only takes focus, a row at 400
		// scrolls to 280.
		if (MainCanvas.menuOpen)
		{
			((Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex)).startPos)).listMenu.previous();
		}
		else
		{
			if (focusIndex > 0)
			{
				int j2 = focusIndex;
				int topMost = ((Element)items.elementAt(((Cell)focusItems.elementAt(j2)).startPos)).top;
				int realTop = 0;
				boolean foundLineAbove = false;
				while (true)
				{
                    if (j2-1<0) break;
                    realTop = ((Element)items.elementAt(((Cell)focusItems.elementAt(j2-1)).startPos)).top;
                    if (realTop!=topMost){j2--;foundLineAbove=true;break;}
                	else j2--;
                }
				if (foundLineAbove && (scrollY == 0 || realTop > scrollY + pageStepUp))
				{
					focusIndex = j2;
					if (realTop > scrollY + pageStepUp)
						return;
				}
			}
			// already at the top
			if (scrollY == 0)
				return;
			// scrollBottom moves by the same amount as scrollY, keeping the window height
			// unchanged.
			if (scrollY > 20)
			{
				scrollY -= 20;
				scrollBottom -= 20;
			}
			else
			{
				scrollBottom -= scrollY;
				scrollY = 0;
			}
			statusText = null;
		}
		}//end synchronized
	}
	
	/**
	 * Appends a URL unless it equals the newest entry, so reloading the same page does not add
	 * history.
	 */
	public static void pushHistory (String url)
	{
		if (history.size() == 0)
		{
			history.addElement(url);
			return;
		}
		// only add it if it is a different url
		if (!history.lastElement().toString().equals(url))
			history.addElement(url);
	}
	
	/**
	 * Drops the newest entry and returns the one before it; with fewer than two entries it returns
	 * null and leaves the history as it is.
	 */
	public static String popHistory ()
	{
		if (history.size() < 2)
			return null;
		history.removeElementAt(history.size() - 1);
		return history.lastElement().toString();
	}

	// scroll left
	public final boolean scrollLeft()
	{
		// Returns false without scrolling when the previous focus item is on another row.
		// Otherwise focus moves to that previous item if scrollX is left of its left edge, and the
		// view scrolls 20 pixels left, stopping at 0. While a menu is open it returns true and
		// changes nothing.
		synchronized (this) {
		if (MainCanvas.menuOpen)
			return true;
		if (focusIndex > 0)
		{
			int j = ((Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex)).startPos)).top;
			// previous item is not on the same line
			if (((Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex - 1)).startPos)).top != j)
			{
				 return false;
			}
			// cursor beyond left-most region of prev element, so move to prev element
			else
			{
				if (scrollX < ((Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex - 1)).startPos)).left)
					focusIndex--;
			}
		}
		if (scrollX > 0)
		{
			if (scrollX - 20 > 0)
				scrollX -= 20;
			else
				scrollX = 0;
		}
		}//end synchronized
		return true;
	}
	
	// scroll right
	public final boolean scrollRight()
	{
		// Returns false when the next focus item is on another row, or when the view is already at
		// the right end. Focus moves to the next item once the view's right edge passes that
		// item's last element. Example: widestContentWidth 400, contentWidth 227 and scrollX 160
		// leave 13 pixels, so scrollX becomes 173 and the next call returns false.
		synchronized (this) {
		if (MainCanvas.menuOpen)
			return true;
		// next item is not on the same line
		if (focusIndex < focusItems.size() - 1)
		{
			 int j = ((Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex)).startPos)).top;
			 if (((Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex + 1)).startPos)).top != j)
			 {
				 return false;
			 }
			 else
			 {
				 // view reaches past the right end of the next element, so move to it
				 if (scrollX + contentWidth > ((Element)items.elementAt(((Cell)focusItems.elementAt(focusIndex + 1)).endPos)).right)
					 focusIndex++;
			 }
		 }
		 if (widestContentWidth > contentWidth)
		 {
			 int deltaPixelsRight = (widestContentWidth - scrollX) - contentWidth;
			 if (20 < deltaPixelsRight)
				 scrollX += 20;
			 else if (deltaPixelsRight != 0)
				 scrollX += deltaPixelsRight;
			 else
				 return false;
		 }
		 }//end synchronized
		 return true;
	}

	// start loading spinner
	public final synchronized void start ()
	{
		// Sets loading before starting the thread so paint shows the spinner at once; run keeps
		// going while the thread field refers to its own thread.
		loading = true;
		thread = new Thread(this);
	    thread.start();
	}
	
	// cancel loading spinner
	public final synchronized void stop ()
	{
		// Clearing thread ends run after its current sleep; the volatile field makes the change
		// visible to that thread.
		loading = false;
		thread = null;
	}
	
	// loading spinner rendering thread
	public final void run()
	{
	        // Advances the spinner once a second, wrapping from frame 31 back to 28, and repaints
	        // only the spinner area; the loop exits when stop or a later start replaces thread,
	        // and an interrupt ends it silently.
	        Thread thisThread = Thread.currentThread();
	        try {
	            while (thisThread == thread)
	            {
	                if (spinnerFrame == 31) {
	                	spinnerFrame = 28;
	                } else {
	                	spinnerFrame++;
	                }	
					((Canvas)canvas).repaint(contentWidth,MainCanvas.screenHeight - 2*padding,contentWidth+12,MainCanvas.screenHeight - 2*padding+12);
	                Thread.sleep(1000);
	            }
	        } catch (Exception e) {}
	}
	
	// active form submission container
	private static HttpRequest currentForm;

}

/*
 * Lays out a page given as lines of HTML in htmlLines, where layoutPage treats each line as either
 * one tag or one run of text, into positioned RenderItems and paints them on a small screen with
 * vertical and horizontal scrolling and keyboard focus. layoutPage must run after htmlLines is
 * filled: it builds items, anchors (focusable ranges of item indexes), forms, the background color
 * blocks in links and the image request queue imageSources, then sends the first image request
 * through pageLoader. Each onImageLoaded call stores one result and requests the next, so images
 * arrive one at a time. paint reads this shared state, and the navigation methods move scrollY,
 * scrollX and focusIndex, which indexes anchors. activateFocused, setInputText and resetSelect act
 * on the item under focus, and startCursor runs a thread that animates a corner indicator until
 * stopCursor.
 */
package bmir.gif;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bmir.protocol.com.projectgoth.Roshan.ChatCanvas;
import bmir.protocol.com.projectgoth.Roshan.PacketSender;
import bmir.protocol.com.projectgoth.Roshan.Utils;

/**
 * Most layout state is static, so one page's items, anchors and forms exist at a time, and a new
 * instance replaces them. The Runnable side only drives the corner indicator animation.
 */
public final class HtmlRenderer implements Runnable {
	// RenderItem -- array of all rendered objects
	public static Vector items;
	/**
	 * Form under construction between a form tag and its closing tag; null outside a form, in
	 * which case inputs are drawn but not registered as parameters.
	 */
	private static RequestBuilder currentForm;
	/**
	 * Completed forms in closing order; a submit button records forms.size() when it is laid out,
	 * which is the index its enclosing form receives when its closing tag appends it.
	 */
	private static Vector forms;
	/**
	 * Despite its name, holds ColorBlock rectangles for text lines inside a div that has a
	 * background color; paint fills them beneath the text.
	 */
	private static Vector links;
	/**
	 * Copied once when the class is initialised, so later changes to ChatCanvas sizes are not seen
	 * here.
	 */
	public static int screenWidth = ChatCanvas.screenWidth;
	public static int screenHeight = ChatCanvas.screenHeight;
	/**
	 * Widest image width seen, plus horizontal padding, during layout; when it exceeds
	 * contentWidth, horizontal scrolling and the right arrow become active.
	 */
	private static int maxLineWidth;

	/**
	 * Font height plus 2; the height of the title row and the status row, and paint shifts content
	 * down by one rowHeight to sit below the title.
	 */
	public static int rowHeight;
	/**
	 * Usable width for text wrapping: the screen width minus 13 pixels, e.g. a 176 px screen gives
	 * 163.
	 */
	private static int contentWidth;
	private static int viewHeight; // initial height of viewable screen area
									// minus two rows (upper, lower)
	public static int linesPerPage;
    
    /**
     * Replaced by the last text line captured between title tags; paint draws it in the title bar.
     */
    private static String pageTitle = "";
    
	/**
	 * Text shown in the bottom row; paint overwrites it when a focused item supplies a hint or
	 * label, and focusNext and focusPrevious clear it after scrolling.
	 */
	public static String statusText;
	private int scrollY = 0; // Y-coordinate of viewable area upper border
	private int visibleBottom = 0; // how much lower we can see, if
									// contentHeight < viewHeight then
									// visibleBottom == contentHeight
	private int scrollX = 0; // How much items too wide to fit should move to the
								// left
	public static Vector htmlLines;
	/**
	 * Each ListEntry's startPos and endPos are indexes into items; focus navigation orders anchors
	 * by their position in this vector.
	 */
	private static Vector anchors; // ListEntries of all anchors in initial HTML
	private int contentHeight = 0; // calculated sum height of all RenderItems

	/**
	 * Fill color for the whole screen, set from the body bgcolor attribute and reset to white at
	 * the start of each layout.
	 */
	private int backgroundColor = 0xFFFFFF;

	/**
	 * Set by onImageLoaded for the queue entry whose item index is -1, which only the body
	 * background attribute creates.
	 */
	private Image backgroundImage;

	/**
	 * Set by a bare "stretched" body attribute; paint then scales the background to the full
	 * screen instead of centering it.
	 */
	private boolean backgroundStretched = false;

	/**
	 * Request queue of Packets: record 1 holds the image source, record 2 the index of the image
	 * item to fill, or -1 for the page background.
	 */
	private Vector imageSources;
	/**
	 * Font used for row heights and for measuring pieces in the word splitter, independent of
	 * whatever font the layout Graphics carries.
	 */
	private static Font font = ChatCanvas.measureGraphics.getFont();
	/**
	 * Focus thresholds measured from scrollY: focusNext moves to an anchor only above 3/5 of the
	 * view, focusPrevious only below 2/5; with a 178 px view these are 105 and 70.
	 */
	private static int backScrollLimit;
	private static int forwardScrollLimit;
	/**
	 * Index into anchors of the focused control or link, or -1 when nothing is focused.
	 */
	private static int focusIndex;

	/**
	 * Height of one form-control row and the step used for text areas, selects and fields.
	 */
	public static int lineStep;
	private static FormControl activeControl;

	/**
	 * Used for repaint requests and to open the text entry box for fields.
	 */
	private ChatCanvas canvas;
	/**
	 * Sends one image request at a time as (source, item index); the answer is expected back
	 * through onImageLoaded.
	 */
	private PacketSender pageLoader;

	/**
	 * The cursor thread keeps running only while this still refers to it, so stopCursor ends it by
	 * clearing the reference.
	 */
	private volatile Thread cursorThread = null;
	/**
	 * Frame number cycled 28, 29, 30, 31 by run and passed to ChatCanvas.getEmoticonPixels when
	 * drawing the indicator.
	 */
	private int cursorFrame = 28;
	private boolean cursorBlinking = false;
	/**
	 * Base against which link hrefs and form actions are resolved; tag hrefs are used as written.
	 */
	public static String baseUrl;

	/**
	 * Stack of visited URLs; the last element is the current page.
	 */
	public static Vector history = new Vector();

	/**
	 * Replaces the vector rather than clearing it, so any reference held to the old history is
	 * left untouched.
	 */
	public static void clearHistory() {
		history = new Vector();
	}

	/**
	 * Splits a tag line into attribute strings such as name="x", keeping quoted values that
	 * contain spaces in one piece.
	 */
	private static Vector parseAttributes(String line) {
		Vector vec = new Vector(1);
		// Joins "name= value" into "name=value" so the pair survives the split on spaces.
		line = Utils.replaceAll(line, "= ", "=");
		line = Utils.replaceAll(line, "<", "");
		// Self-closing "/>" becomes ">" so the following step removes it like any closing bracket.
		line = Utils.replaceAll(line, "/>", ">");
		line = Utils.replaceAll(line, ">", "");
		String part = "";
		String word = "";
		int quotesCount = 0;
		// Words are gathered into part until the running quote count is even, so the words href="a
		// and b" with one quote each join to href="a b" as a single attribute.
		for (int i = 1; (word = Utils.getWord(line, i, ' ', true)) != null; i++) {
			quotesCount += Utils.countQuotes(word);
			if (part.length() > 0) {
				part = part + " " + word;
			} else {
				part = word;
			}
			if (quotesCount % 2 == 0) {
				vec.addElement(part);
				part = "";
			}

		}
		return vec;
	}

	/**
	 * Resets all shared layout state for a new page; anchors, links, forms and imageSources are
	 * emptied only here, since layoutPage appends to them.
	 */
	public HtmlRenderer(ChatCanvas canvas, PacketSender pageLoader) {
		this.canvas = canvas;
		this.pageLoader= pageLoader;
		htmlLines = new Vector();
		anchors = new Vector();
		links = new Vector();
		imageSources = new Vector();
		// With a 13 px font, rowHeight and lineStep are both 15.
		rowHeight = (font.getHeight() + 2);
		activeControl = null;
		focusIndex = -1;
		currentForm = null;
		forms = new Vector();
		items = new Vector();
		// 11 px on the right plus 2 px margin are kept free of content.
		contentWidth = screenWidth - 11 - 2;
		viewHeight = screenHeight - 2 * rowHeight;
		lineStep = font.getHeight() + 2;
		// Forward focus limit is three fifths of the view between title and status rows, e.g. (208
		// - 30) / 5 * 3 = 35 * 3 = 105.
		forwardScrollLimit = (screenHeight - 2 * rowHeight) / 5 * 3;
		// Back focus limit is two fifths, computed as the fifth shifted left by one: 35 << 1 = 70.
		backScrollLimit = ((screenHeight - 2 * rowHeight) / 5) << 1;
		linesPerPage = ((screenHeight - 3 * rowHeight) / (lineStep));
		pageTitle = "";
	}

	/**
	 * Builds a text item of the given kind (1 for plain text, 7 inside a link) whose bounds come
	 * from the Graphics font; paint later draws it with the style, size and color held in its
	 * TextRun.
	 */
	private static RenderItem createTextItem(String text, Graphics graphics,
			int left, int top, int scroll, int type) {
		RenderItem htmlItem = new RenderItem();
		htmlItem.kind = type;
		htmlItem.textRun = new TextRun(graphics, text);
		htmlItem.left = left;
		htmlItem.top = top;
		// Width and height are taken from the current font, so the font must already be set for
		// the text's style.
		htmlItem.right = left + graphics.getFont().stringWidth(text);
		htmlItem.bottom = top + (graphics.getFont().getHeight());
		return htmlItem;
	}

	// right == 1 centers the image in the content area
	private static RenderItem createImageItem(Image img, int left, int top, int right, int width, int height) {
		RenderItem htmlItem = new RenderItem();
		htmlItem.kind = 5;
		if (right == 1) {
			// Centering uses half the content width minus half the image width, e.g. 163 / 2 - 40
			// / 2 = 81 - 20 = 61.
			htmlItem.left = (contentWidth / 2)	- width / 2;
		} else {
			htmlItem.left = left;
		}
		htmlItem.top = top;
		htmlItem.right = left + width;
		htmlItem.bottom = top + height;
		htmlItem.image = null;
		return htmlItem;
	}

	/**
	 * Walks htmlLines once, keeping a pen position (verticalOffset for the row, lineLeftPos and
	 * lineUsedWidth across it) and the pending row text lineText. Tag lines change the Graphics
	 * font or color or switch state flags; text lines are word-wrapped into text items; form tags
	 * create controls with anchors. Afterwards it sets visibleBottom and focus and starts image
	 * loading.
	 */
	public final void layoutPage(Graphics gc) {

		synchronized (this) {
			// default text values
			int verticalOffset = 0;

			// lineLeftPos is where the next item starts; lineUsedWidth is how much of the row is
			// taken, margin included, and wrapping compares it with contentWidth.
			int lineLeftPos = 2;// 2px from the left
			int lineUsedWidth = 2;
			int textColor = 0x000000;
			int spanColor = 0x000000;
			// -1 means no div color or background color is in effect.
			int divColor = -1;
			int divBgColor = -1;
			int lineFloatBottom = 0; // shows where the floating objects end
			int floatIndent = 0;// the actual left margin of the current floating
							// object

			int lineHeight = 0;
			
			// The high byte is zero, so this is plain white for fillRect.
			backgroundColor = 0x00FFFFFF;
			int imageHeight = 0;
			// Image counters start over; onImageLoaded relies on them to walk imageSources.
			ChatCanvas.imagesTotal = 0;
			ChatCanvas.imagesLoaded = 0;

			items = new Vector();
			focusIndex = -1;
			String url = null;
			String id = null;
			int type = 0;
			boolean isSelect = false;
			boolean isLink = false;
			int divOpened = 0;
			maxLineWidth = 0;

			// Start Processing HTML
			gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// 1 while inside a center element; it also disables image floating.
			int centered = 0;
			// Declared outside the loop, so an image tag without a width attribute reuses the
			// previous image's width.
			int lineImageWidth = 0;
			synchronized (this) {
				int i;
				// Set by the html tag; the first later line that no earlier branch handles is then
				// skipped.
				boolean parsingHtml = false;
				// While set, text lines are stored in titleText instead of being laid out; used
				// for both title and textarea content.
				boolean pageTitleMode = false;
				String lineText = "";
				String titleText = null;
				ListEntry newAnchor = null;
				// to provide floating effect and indent text paragraph by the image
				// size normal margin.
				ColorBlock colorBlock = null;
				currentForm = null;
				ListView list = null;
				ListOption list2Item = null;
				TextPanel textArea = null;
				String line;
				for (i = 0; i < htmlLines.size(); i++) {
					// parse the string here
					line = (String) htmlLines.elementAt(i);
					// Each slot is released as it is consumed.
					htmlLines.setElementAt(null, i);
					line = line.trim();
					if (line.length() == 0)
						continue;
					// Closing html, head and body lines only clear parsingHtml.
					if (line.endsWith("</html>") || line.equals("</head>") || line.equals("</body>") ) {
						parsingHtml = false;
						continue;
					} else if (line.equals("<html>")) {
						parsingHtml = true;
						continue;
					} else if (line.equals("<title>")) {
						pageTitleMode = true;
						continue;
					} else if (line.equals("</title>")) {
						// Each captured text line overwrites titleText, so only the last line
						// before the closing tag becomes the title.
						pageTitle = titleText;
						titleText = null;
						pageTitleMode = false;
						continue;
					}  
					else if ((line.equals("</textarea>"))) {
						// A textarea item of kind 8 is as tall as its rows times lineStep, e.g. 3
						// rows at 15 px take 45 px; the pen then moves below it.
						textArea.text = titleText;
						titleText = null;
						pageTitleMode = false;
						if (textArea.hint == null)
							textArea.hint = textArea.title;
						int area_right = textArea.lineWidth;
						int area_bottom = verticalOffset
								+ textArea.maxLines * lineStep;
						int area_top = verticalOffset;
						RenderItem htmlItem = new RenderItem();
						htmlItem.textPanel = textArea;
						htmlItem.kind = 8;
						htmlItem.left = 2;
						htmlItem.top = area_top;
						htmlItem.right = area_right + 2;
						htmlItem.bottom = area_bottom;
						RenderItem item = htmlItem;
						items.addElement(item);
						verticalOffset += (textArea.maxLines * lineStep);
						textArea = null;
						continue;
					} else if (line.equals("<b>") || line.equals("<strong>")
							   || line.equals("<em>")) {
						// Font changes do not nest: any of the closing tags below returns to the
						// plain small font.
						gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
						continue;
					} else if (line.equals("<big>")) {
						gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
						continue;
					} else if (line.equals("<u>")) {
						gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
						continue;
					} else if (line.equals("</u>") || line.equals("</i>")
							   || line.equals("</b>") || line.equals("</big>")
							   || line.equals("</small>") || line.equals("<small>")
							   || line.equals("</strong>") || line.equals("</em>")) {
						// Inside a div with both a background and a text color, that color is
						// restored instead of the paragraph color.
						if (divOpened == 1 && divColor != -1) {
							gc.setColor(divColor);
						} else
							gc.setColor(textColor);
						gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						continue;
					} else if (line.equals("<i>")) {
						gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
						continue;
					} else if (line.equals("<center>")) {
						centered = 1;
						continue;
					} else if (line.equals("</center>")) {
						// Shifts every text item on the current row right by half the free width,
						// stopping at the first item that is not text or sits on another row; e.g.
						// contentWidth 163 and lineUsedWidth 63 move each by 50.
						for (int k = items.size() - 1; (centered != 0) 
								&& k >= 0
								&& (((RenderItem) items.elementAt(k)).kind == 1
										|| ((RenderItem) items.elementAt(k)).kind == 7)
								&& ((RenderItem) items.elementAt(k)).top == verticalOffset;
								k--) {

							RenderItem item = (RenderItem) items.elementAt(k);
							item.left += (contentWidth - lineUsedWidth) / 2;
						}

						centered = 0;
						continue;
					} else if (line.equals("</form>")) {
						// form ended, put form object to the list
						forms.addElement(currentForm);
						currentForm = null;
						continue;
					} else if (line.equals("</div>")) {
						
						divOpened = 0;
						divBgColor = -1;
						divColor = -1;

						gc.setColor(textColor);
						continue;
					} else if (line.equals("</p>")) {

						// A paragraph end starts a new row at the margin and drops below any
						// floating image still beside the text.
						lineLeftPos = 2;
						lineUsedWidth = 2;
						// E.g. float bottom 80 with offset 30 and row height 15: 80 exceeds 45, so
						// the next row starts at 80.
						if (lineFloatBottom > 0 && lineFloatBottom>verticalOffset+lineHeight) { // image was in the flow
							verticalOffset = lineFloatBottom;
						} else {
							verticalOffset += lineHeight;
						}
						contentHeight = verticalOffset;
						lineHeight = gc.getFont().getHeight();
						imageHeight = 0;
						lineFloatBottom = 0;
						gc.setColor(0x0);
						continue;
					} else if (line.equals("</a>")) {

						// style end
						gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, gc.getFont().getSize()));
						gc.setColor(textColor);
						// The link covers every item added since its opening tag, so newAnchor
						// must have been created by that tag.
						newAnchor.endPos = items.size() - 1;
						anchors.addElement(newAnchor);
						newAnchor = null;
						url = null;
						isLink = false;
						continue;
					} else if (line.equals("</span>")) {

						// style end
						gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,	gc.getFont().getSize()));
						if (divOpened == 1 && divColor != -1) {
							gc.setColor(divColor);
						} else
							gc.setColor(textColor);
						continue;
					} else if (line.equals("</tag>")) {
						// style end
						gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, gc.getFont().getSize()));
						gc.setColor(textColor);
						// Closes a custom tag the same way as a link, also clearing its id and
						// type.
						newAnchor.endPos = items.size() - 1;
						anchors.addElement(newAnchor);
						newAnchor = null;
						id = null;
						type = 0;
						isLink = false;
						url = null;
						continue;
					} else if ((parsingHtml == true)) {
						parsingHtml = false;
						continue;
					} else if ((pageTitleMode == true)) {
						// save page title or text area content
						titleText = line;
						continue;
					} else if (line.equals("<br>")) {
						// If the next row still lies beside a float, it starts at the float indent
						// instead of the margin.
						if ((((verticalOffset + lineHeight) < lineFloatBottom))) {
							lineLeftPos = floatIndent;
							lineUsedWidth = floatIndent;
						} else {
							lineLeftPos = 2;
							lineUsedWidth = 2;
						}

						// line finished
						verticalOffset += lineHeight;
						lineHeight = gc.getFont().getHeight();
						contentHeight = verticalOffset;
						continue;
					} else if (line.startsWith("</")) {
						// Closing tags other than option and select are ignored.
						if (line.equals("</option>")) {
							// The option was created by its opening tag and labeled by the
							// following text line.
							list.entries.addElement(list2Item);
							list2Item = null;
						} else if (line.equals("</select>")) {
							isSelect = false;
							list.focusCurrent();
							// The anchor and form parameter use items.size(), which is the index
							// of the select item added just below.
							newAnchor = new ListEntry(items.size(), items.size());
							anchors.addElement(newAnchor);
							if (currentForm != null)
								currentForm.addParameter(items.size());

							// A select takes a full lineStep row as a kind 6 item, and the pen
							// moves below it.
							RenderItem htmlItem = new RenderItem();
							htmlItem.listView = list;
							htmlItem.kind = 6;
							htmlItem.left = lineLeftPos;
							htmlItem.top = verticalOffset;
							htmlItem.right = lineLeftPos + list.width;
							htmlItem.bottom = verticalOffset + lineStep;
							RenderItem item = htmlItem;
							items.addElement(item);
							list = null;
							lineUsedWidth = 2;
							lineLeftPos = 0;
							verticalOffset += lineStep;
							contentHeight = verticalOffset;
							lineHeight = gc.getFont().getHeight();
							imageHeight = 0;
							lineFloatBottom = 0;

						}
						continue;
					}

					else if (line.startsWith("<")) { // a tag "<xxx sss=ddd>"
						// Attribute values are read below with substring(prefix + 1, length - 1),
						// which strips the prefix, opening quote and closing quote, e.g. name="q"
						// gives q; values are expected to be quoted.
						Vector v = parseAttributes(line);
						if (line.startsWith("<textarea")) {
							textArea = new TextPanel();
							// Text lines until the closing textarea tag become its content.
							pageTitleMode = true;

							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);
								if (line1.toLowerCase().startsWith("name="))
									textArea.title = line1.substring(6, line1.length() - 1);
								else if (line1.toLowerCase().startsWith("rows="))
									textArea.maxLines = Integer.parseInt(line1.substring(6, line1.length() - 1));
								else if (line1.toLowerCase().startsWith("cols=")) {
									int size = Integer.parseInt(line1.substring(6, line1.length() - 1));

									// Only cols 5, 7 and 10 set a width: with contentWidth 163
									// these give 81, 120 and 159; any other value leaves the
									// panel's own default.
									if (size == 5)
										textArea.lineWidth = contentWidth / 2;
									else if (size == 7)
										textArea.lineWidth = (contentWidth / 4) * 3;
									else if (size == 10)
										textArea.lineWidth = contentWidth - 4;
								} else if (line1.toLowerCase().startsWith("alt="))
									textArea.hint = line1.substring(5, line1.length() - 1);
								else if (line1.toLowerCase().startsWith("size="))
									textArea.width = Integer.parseInt(line1.substring(6, line1.length() - 1));
							}
							// Records the index the textarea item will have; text lines in between
							// go to titleText and add no items, so the index stays valid.
							if (currentForm != null)
								currentForm.addParameter(items.size());
							newAnchor = new ListEntry(items.size(), items.size());
							anchors.addElement(newAnchor);
							continue;
						} else if (line.startsWith("<div")) {
							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);
								int position = 0;
								// Peels one style property at a time up to each semicolon; the
								// loop ends once a property has no following semicolon.
								if (line1.toLowerCase().startsWith("style=\"")) {
									line1 = line1.substring(7);
									do {
										line1 = line1.trim();
										if (line1.startsWith("color:")) {
											if ((position = line1.indexOf(";")) != -1) {
												divColor = Utils.parseColor(line1.substring(6, position));
												line1 = line1.substring(position + 1, line1.length());
											} else {
												// Without a semicolon this is the last property, so
												// length - 1 drops the closing quote.
												divColor = Utils.parseColor(line1.substring(6, line1.length() - 1));
											}
										} else if (line1.startsWith("background-color:")) {
											if ((position = line1.indexOf(";")) != -1){
												divBgColor = Utils.parseColor(line1.substring(17, position));
												line1 = line1.substring(position + 1, line1.length());
											} else {
												divBgColor = Utils.parseColor(line1.substring(17, line1.length() - 1));
											}
										}
										else if (line1.startsWith("display:")) {
											String display;
											if ((position = line1.indexOf(";")) != -1){
												display = line1.substring(8, position);
												line1 = line1.substring(position + 1, line1.length());
											} else {
												display = line1.substring(8, line1.length() - 1);
											}
											display.equals("block");
										} else if ((position = line1.indexOf(";")) != -1) {
											// skip unsupported style property
											line1 = line1.substring(position + 1, line1.length());
										}
										try {
											Thread.sleep(200);
										} catch (Exception e) {
										}
									} while (position != -1);
								}
							}
							// The text color applies either way, but divOpened is set only when a
							// background color was given, which enables color blocks.
							if (divColor != -1) {
								gc.setColor(divColor);
							} else
								gc.setColor(textColor);
							if (divBgColor != -1)
								divOpened = 1;
							continue;
						} else if (line.startsWith("<body")) {

							// <body> processing
							parsingHtml = false;
							// Body resets the paragraph color to black and reads background
							// settings.
							textColor = 0;
							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);

								if (line1.toLowerCase().startsWith("bgcolor=")) {
									backgroundColor = Utils.parseColor(line1.substring(9, line1.length() - 1));
								}
								else if (line1.toLowerCase().startsWith("background=")) {
									Packet packet;
									// The background image is queued with item index -1 so
									// onImageLoaded stores it as the page background.
									packet = new Packet((short) 999);
									packet.addRecord(new Attribute((short) 1, line1.substring(12, line1.length() - 1)));
									packet.addRecord(new Attribute((short) 2, -1));
									imageSources.addElement(packet);
									ChatCanvas.imagesTotal++;
								}
								else if (line1.toLowerCase().equals("stretched")) {
									backgroundStretched = true;
								}
							}
							continue;
						} else if (line.startsWith("<p")) {
							// <p></p> processing
							textColor = 0;
							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);
								if (line1.toLowerCase().startsWith("style=\"color:")) {
									textColor =Utils.parseColor(line1.substring(13, line1.length() - 1));
								}
							}
							gc.setColor(textColor);
							continue;
						} else if (line.startsWith("<span")) {
							// <SPAN> processing
							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);
								if (line1.toLowerCase().startsWith("style=\"color:")) {
									spanColor = Utils.parseColor(line1.substring(13,	line1.length() - 1));
								}
							}
							gc.setColor(spanColor);
							continue;
						} else if (line.startsWith("<a")) {
							// <A> processing
							isLink = true;
							// Links are drawn blue and underlined; the anchor starts at the next
							// item's index but joins anchors only when the link closes.
							gc.setColor(0x000000FF);
							gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, gc.getFont().getSize()));
							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);
								if (line1.toLowerCase().startsWith("href=")) {
									line1 = line1.substring(6, line1.length() - 1);
									url = Utils.resolveUrl(line1, baseUrl);
								}
							}
							newAnchor = new ListEntry(items.size(), items.size());
							newAnchor.text = url;
							continue;
						} else if (line.startsWith("<tag")) {
							// <tag> processing
							isLink = true;
							gc.setColor(0x000000FF);
							gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
									Font.STYLE_UNDERLINED, gc.getFont().getSize()));
							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);
								if (line1.toLowerCase().startsWith("id=")) {
									id = line1.substring(4, line1.length() - 1);
								}
								else if (line1.toLowerCase().startsWith("type=")) {
									line1 = line1.substring(6, line1.length() - 1);
									type = Integer.parseInt(line1);
								} else 
									if (line1.toLowerCase().startsWith("href=")) {
									url = line1.substring(6, line1.length() - 1);
								}
							}
							newAnchor = new ListEntry(items.size(), items.size());
							newAnchor.flags = type;
							newAnchor.label = id;
							newAnchor.text = url;
							continue;
						} else if (line.startsWith("<img")) {
							// <IMG> processing
							String source = "";
							// Floating is honoured only outside a center element; the right side
							// sets floatSide to 2.
							int floatSide = 0; // 2 if floating right
							boolean floating = false;
							int vspace = 0;
							int hspace = 0;
							lineHeight = 0;
							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);
								if (line1.toLowerCase().startsWith("src=")) {
									source = line1.substring(5, line1.length() - 1);
								} else if ((centered == 0) && line1.toLowerCase().startsWith("style=\"float:")) {
									floating = true;
									if (line1.toLowerCase().indexOf("right") != -1) {
										floatSide = 2;
									}
								}

								else if (line1.toLowerCase().startsWith("hspace=")) {
									line1 = line1.substring(8, line1.length() - 1);
									hspace = Integer.parseInt(line1);
								} else if (line1.toLowerCase().startsWith("vspace=")) {
									line1 = line1.substring(8, line1.length() - 1);
									vspace = Integer.parseInt(line1);
								} else if (line1.toLowerCase().startsWith("width=")) {
									line1 = line1.substring(7, line1.length() - 1);
									try {
										lineImageWidth = Integer.parseInt(line1);
									} catch (NumberFormatException e) {
									}
								} else if (line1.toLowerCase().startsWith("height=")) {
									line1 = line1.substring(8, line1.length() - 1);
									try {
										imageHeight = Integer.parseInt(line1);
									} catch (NumberFormatException e) {
									}
								}
							}
							// The stored width includes both horizontal paddings, e.g. width 180
							// with hspace 5 gives 190.
							if (lineImageWidth > maxLineWidth)
								maxLineWidth = lineImageWidth + hspace * 2;

							Packet packet;
							packet = new Packet((short) 999);
							// Record 2 is items.size(), the index of the image item created just
							// below.
							packet.addRecord(new Attribute((short) 1, source));
							packet.addRecord(new Attribute((short) 2, items.size()));
							imageSources.addElement(packet);

							// An image wider than the content is placed at its hspace offset; one
							// at most half the content width outside a center may float with text
							// beside it; any other image is a block, e.g. with contentWidth 163
							// widths 200, 60 and 100 take these paths in turn.
							if (lineImageWidth > contentWidth) {
								RenderItem item = createImageItem(null, hspace,
										verticalOffset + vspace, 0,
										lineImageWidth, imageHeight);
								items.addElement(item);
								verticalOffset = verticalOffset + imageHeight + vspace * 2;
							} else if (lineImageWidth <= contentWidth / 2
									&& centered == 0) {

								RenderItem item = createImageItem(null, hspace,
										verticalOffset + vspace, (centered!=0)? 1: floatSide,
										lineImageWidth, imageHeight);
								items.addElement(item);

								if (floating) {
									// text flows beside the image until its bottom
									lineFloatBottom = verticalOffset + imageHeight + vspace * 2;
									floatIndent = lineImageWidth + hspace * 2;
									lineLeftPos = floatIndent;
									lineUsedWidth = floatIndent;
								} else {
									verticalOffset = verticalOffset + imageHeight + vspace * 2;
								}

							} else {
								RenderItem item = createImageItem(null, hspace,
										verticalOffset + vspace, (centered!=0)? 1: floatSide,
										lineImageWidth, imageHeight);
								items.addElement(item);
								verticalOffset = verticalOffset + imageHeight + vspace * 2;

							}
							// Counts every queued image; layoutPage later sets the total from
							// imageSources.
							ChatCanvas.imagesTotal++;
							continue;
						} else if (line.startsWith("<form")) {
							// <FORM> processing
							String method = "get";
							String action = "";

							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);
								if (line1.toLowerCase().startsWith("method=")) {
									method = line1.substring(8, line1.length() - 1).toLowerCase();
								} else if (line1.toLowerCase().startsWith("action=")) {
									line1 = line1.substring(8, line1.length() - 1);
									action = Utils.resolveUrl(line1, baseUrl);
								}
							}
							// Inputs up to the closing form tag register with this form.
							currentForm = new RequestBuilder(method, action);
							continue;
						} else if (line.startsWith("<input")) {
							// <INPUT> processing
							String inputType = "";
							String name = "";
							String value = "";
							String hint = "";
							// Without a size attribute, fields and selects get half the content
							// width.
							int size = 5;
							boolean selected = false;
							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);
								if (line1.toLowerCase().startsWith("type=")) {
									inputType = line1.substring(6, line1.length() - 1);
								} else if (line1.toLowerCase().startsWith("name=")) {
									name = line1.substring(6, line1.length() - 1);
								} else if (line1.toLowerCase().startsWith("value=")) {
									value = line1.substring(7, line1.length() - 1);
								} else if (line1.toLowerCase().equals("checked")) {
									selected = true;
								} else if (line1.toLowerCase().startsWith("alt=")) {
									hint = line1.substring(5, line1.length() - 1);
								} else if (line1.toLowerCase().startsWith("size=")) {
									line1 = line1.substring(6, line1.length() - 1);
									size = Integer.parseInt(line1);
								}
							}
							if (inputType.length() == 0)
								inputType = "text";

							// Hidden inputs produce no item or anchor and are kept only inside a
							// form.
							if (inputType.equals("hidden")) {
								if (currentForm != null) {
									HiddenField field = new HiddenField(name, value);
									currentForm.fields.addElement(field);
								}
								continue;
							}
							if (inputType.equals("text") || inputType.equals("password")) {
								boolean isPassword = false;
								if (inputType.equals("password")) {
									isPassword = true;
								}
								int width;
								// Size 5 gives half the content width, size 7 three quarters, any
								// other value the full width less 4.
								if (size == 5)
									width = contentWidth / 2;
								else if (size == 7)
									width = (contentWidth / 4) * 3;
								else
									width = contentWidth - 4;

								// The anchor and parameter index equal the index of the field item
								// added below.
								newAnchor = new ListEntry(items.size(), items.size());
								anchors.addElement(newAnchor)
								;
								if (currentForm != null)
									currentForm.addParameter(items.size());

								RenderItem htmlItem = new RenderItem();
								htmlItem.field = new TextField(name, value, hint, isPassword);
								htmlItem.kind = 4;
								htmlItem.left = lineLeftPos;
								htmlItem.top = verticalOffset;
								htmlItem.right = lineLeftPos + width;
								htmlItem.bottom = verticalOffset + lineStep;
								RenderItem item = htmlItem;
								items.addElement(item);
							} else if (inputType.equals("submit") || inputType.equals("reset")) {
								newAnchor = new ListEntry(items.size(), items.size());
								anchors.addElement(newAnchor);
								if (currentForm != null)
									currentForm.addParameter(items.size());
								RenderItem htmlItem = new RenderItem();
								htmlItem.button = new SoftButton(name, value);
								htmlItem.kind = 2;
								// Points at the position this button's form will take in forms
								// once its closing tag is reached.
								htmlItem.index = forms.size();
								htmlItem.left = lineLeftPos;
								htmlItem.top = verticalOffset;
								htmlItem.right = lineLeftPos + gc.getFont().stringWidth(value);
								htmlItem.bottom = verticalOffset + lineStep;
								RenderItem item = htmlItem;
								items.addElement(item);
							} else {
								// A checkbox is a 12 px box that stays on the current row; text
								// after it is indented to 18 px and the row is at least 12 px
								// high. Any other input type adds nothing.
								if (inputType.equals("checkbox")) {
									newAnchor = new ListEntry(items.size(), items.size());
									anchors.addElement(newAnchor);
									if (currentForm != null)
										currentForm.addParameter(items.size());
									RenderItem htmlItem = new RenderItem();
									htmlItem.checkbox = new Choice(name, selected);
									htmlItem.kind = 3;
									htmlItem.left = lineLeftPos + 2;
									htmlItem.top = verticalOffset;
									htmlItem.right = htmlItem.left + 12;
									htmlItem.bottom = verticalOffset + lineStep;
									RenderItem item = htmlItem;
									items.addElement(item);
									floatIndent = 18;
									lineLeftPos = 18;
									lineUsedWidth = 18;
									lineHeight = (gc.getFont().getHeight()>12)?gc.getFont().getHeight():12;

								}
								continue;
							}
							// text fields and buttons take a whole line
							lineLeftPos = 2;
							lineUsedWidth = 2;
							verticalOffset += lineStep;
							contentHeight = verticalOffset;
							lineHeight = gc.getFont().getHeight();
							continue;
						} else if (line.startsWith("<select")) {
							// <SELECT> processing
							isSelect = true;
							int size = 5;
							String name = "";
							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);
								if (line1.toLowerCase().startsWith("name=")) {
									name = line1.substring(6, line1.length() - 1);
								} else if (line1.toLowerCase().startsWith("size=")) {
									line1 = line1.substring(6, line1.length() - 1);
									size = Integer.parseInt(line1);
								}
							}
							int width;
							if (size == 5)
								width = contentWidth / 2;
							else if (size == 7)
								width = (contentWidth / 4) * 3;
							else
								width = contentWidth - 4;
							list = new ListView(name, lineLeftPos, verticalOffset, 0, width, null);
							list.entries = new Vector();
							continue;
						} else if (line.startsWith("<option")) {
							// <OPTION> processing
							String value = "";
							for (int j = 0; j < v.size(); j++) {
								String line1 = (String) v.elementAt(j);
								if (line1.toLowerCase().startsWith("value=")) {
									value = line1.substring(7, line1.length() - 1);
								} else if (line1.toLowerCase().equals("selected")) {
									// The option will be appended at the current entry count, so
									// that count becomes its index.
									list.current = list.entries.size();
								}
							}
							// The label is filled in by the next text line.
							list2Item = new ListOption(null, value);
							continue;
						}
						// Unrecognised tags are dropped.
						continue;
					}

					// no tags in the line
					if (isSelect) {
						// Requires a preceding option tag inside the select.
						list2Item.label = line;
					} else {
						// Numeric entities become "*", e.g. a&#233;b becomes a*b; replacement
						// stops at the first "&#" with no following semicolon.
						if (line.indexOf('&') >= 0) {
							// clean from { &#xxx }
							while (true) {
								int position = line.indexOf("&#");
								if (position == -1)
									break;
								int k, len = line.length();
								int end = position;
								for (k = position; k < len; k++) {
									if (line.charAt(k) == ';') {
										end = k;
										break;
									}
								}
								if (end == position)
									break;
								line = line.substring(0, position) + "*"
										+ line.substring(end + 1);
							}
							// Named entities are replaced after the numeric pass.
							line = Utils.replaceAll(line, "&copy;", "(c)");
							line = Utils.replaceAll(line, "&amp;", "&");
							line = Utils.replaceAll(line, "&lt;", "<");
							line = Utils.replaceAll(line, "&gt;", ">");
							line = Utils.replaceAll(line, "&nbsp;", " ");
						}
						// split to words
						Vector words = new Vector();
						// Splits on single spaces, e.g. "ab cd" gives ab and cd; two spaces in a
						// row yield an empty word.
						int index = 0;
						while (true) {
							int position = line.indexOf(" ", index);
							if (position > 0) {
								words.addElement(line.substring(index, position));
							} else if (position == 0) {
								words.addElement(" ");
							} else {
								words.addElement(line.substring(index, line.length()));
								break;
							}
							index = position + 1;
						}

						// The row grows to the tallest font used on it.
						lineHeight = ((lineHeight > gc.getFont().getHeight())? lineHeight: gc.getFont().getHeight());
						if (divOpened == 1) {
							// At the row start the block begins at x 0 so the color covers the
							// margin.
							colorBlock = new ColorBlock(divBgColor, (lineUsedWidth == 2) ? 0 : lineUsedWidth, verticalOffset);
						}
						for (int j = 0; j < words.size(); j++) {							
							int strWidth = gc.getFont().stringWidth(words.elementAt(j).toString());
							// A word joins the row after a space if both fit, e.g. 3 px space plus
							// 50 px word fit when contentWidth 163 minus lineUsedWidth 100 leaves
							// 63.
							if (lineText.length() > 0 && gc.getFont().stringWidth(" ") + strWidth <= contentWidth - lineUsedWidth) {
								// text fits in the middle
								lineText = lineText.concat(" " + words.elementAt(j));
								lineUsedWidth += gc.getFont().stringWidth(" ")+ strWidth;
							} else if (lineText.length() == 0 && gc.getFont().stringWidth(words.elementAt(j).toString()) <= contentWidth - lineUsedWidth) {
								lineText = words.elementAt(j).toString();
								lineUsedWidth += strWidth;
							} else { //not fit
								// A word that fits on a fresh row ends the current row and starts
								// the next one.
								if (gc.getFont().stringWidth(words.elementAt(j).toString()) <= (contentWidth - floatIndent)) {
									// At the first word the previous text line was already emitted
									// when it ended, so nothing is pending to flush.
									if (j != 0) { 
										RenderItem item = createTextItem(lineText, gc, lineLeftPos, verticalOffset, 0, (isLink)? 7 : 1);
										items.addElement(item);

										if (divOpened == 1) {
											colorBlock.right = ChatCanvas.screenWidth;
											colorBlock.bottom = verticalOffset + (gc.getFont().getHeight());
											links.addElement(colorBlock);
										}
										// Extends the open link to cover the item just added.
										if (url != null) {
											newAnchor.endPos = items.size() - 1;
										}
									}
									// item moving when centered
									for ( int k = items.size() - 1; (centered!=0) 
											&& k >= 0
											&& (((RenderItem) items.elementAt(k)).kind == 1
													|| ((RenderItem) items.elementAt(k)).kind == 7)
											&& ((RenderItem) items.elementAt(k)).top == verticalOffset;
											k--) {

										RenderItem item = (RenderItem) items.elementAt(k);
										item.left += (contentWidth - lineUsedWidth) / 2;
									}
									lineText = words.elementAt(j).toString();

									// new line
									verticalOffset += lineHeight;
									lineHeight = (gc.getFont().getHeight());
									// Rows still beside a float start at the float indent;
									// lineUsedWidth already counts the word moved onto the row.
									if (verticalOffset < lineFloatBottom) {
										lineLeftPos = floatIndent;
										lineUsedWidth = floatIndent + strWidth;
										if (divOpened == 1) {
											colorBlock = new ColorBlock(divBgColor, floatIndent,
													verticalOffset);
										}
									} else {
										// Past the float the row starts at the margin and the
										// float indent is dropped.
										lineLeftPos = 2;
										lineUsedWidth = 2 + strWidth;
										floatIndent = 0;
										imageHeight = 0;
										if (divOpened == 1) {
											colorBlock = new ColorBlock(divBgColor, 0,
													verticalOffset);
										}
									}
								} else { // word splitter
									// A word too wide even for an empty row is cut into the
									// longest prefixes that fit, each on its own row, measured
									// with the static font rather than the Graphics font.
									String wordText = words.elementAt(j).toString();
									do { // one word is bigger than the free space						                                    										
										int k = 0;
										// k grows while the first k + 1 characters, after the
										// pending text and a space, still fit; with 10 px
										// characters and 163 px free, an empty row takes 16
										// characters.
										while (wordText.length()>=k+1) {
											if (lineText.length() > 0 && font.stringWidth(lineText + " "+ wordText.substring(0, k + 1)) <= contentWidth - floatIndent) {
												k++;
											} else if (lineText.length() == 0 && font.stringWidth(wordText.substring(0, k + 1)) <= contentWidth - floatIndent) {
												k++;
											} else
												break;

										}// while
										RenderItem item = createTextItem((lineText.length() > 0)? lineText + " " + wordText.substring(0, k): wordText.substring(0, k), gc, lineLeftPos, verticalOffset, 0, (isLink)? 7 : 1);
										items.addElement(item);

										lineText = "";
										wordText = wordText.substring(k, wordText.length());
										if (divOpened == 1) {
											colorBlock.right = ChatCanvas.screenWidth;
											colorBlock.bottom = verticalOffset + lineHeight;
											links.addElement(colorBlock);
										}

										verticalOffset += lineHeight;
										lineHeight = (gc.getFont().getHeight());

										if (verticalOffset < lineFloatBottom) {
											lineLeftPos = floatIndent;
											lineUsedWidth = strWidth + floatIndent;
											if (divOpened == 1) {
												colorBlock = new ColorBlock(divBgColor, floatIndent, verticalOffset);
											}
										} else {
										lineLeftPos = 2;
										lineUsedWidth = 2 + strWidth;
										    floatIndent = 0;
										    imageHeight = 0;
										    if (divOpened == 1) {
											    colorBlock = new ColorBlock(divBgColor, 0, verticalOffset);
										    }	
										}
										
									} while (font.stringWidth(wordText) > contentWidth - floatIndent);
									lineText = wordText;

								}
							}
							// After the last word the pending text is emitted, and the next text
							// line continues on the same row one space further, e.g. lineUsedWidth
							// 80 plus a 3 px space starts it at 83.
							if (lineText != null && lineText.length() > 0 && j == (words.size() - 1)) {
								RenderItem item = createTextItem(lineText, gc, lineLeftPos, verticalOffset, 0, (isLink)? 7 : 1);
								items.addElement(item);
								lineUsedWidth += gc.getFont().stringWidth(" ");
								lineLeftPos = lineUsedWidth;							
								lineText = "";
								if (url != null) {
									newAnchor.endPos = items.size() - 1;
								}
								if (divOpened == 1) {
									colorBlock.right = ChatCanvas.screenWidth;
									colorBlock.bottom = verticalOffset + ( lineHeight);
									links.addElement(colorBlock);
								}
							}
						}
					}
				}

				// When content is wider than the screen one more row is reserved for the
				// horizontal scroll arrows.
				if (maxLineWidth > contentWidth) {
					visibleBottom = screenHeight - 3 * rowHeight;
				} else {
					visibleBottom = screenHeight - 2 * rowHeight;
				}
				if (anchors.size() > 0)
					focusIndex = 0;

				if (imageSources.size() > 0) {
					// imagesLoaded is the 1-based position in imageSources of the request in
					// flight, so 1 means the first entry.
					ChatCanvas.imagesTotal = imageSources.size();
					ChatCanvas.imagesLoaded = 1;
				}
				if (imageSources.size() > 0) {
					// request the first image, the rest follow in onImageLoaded
					pageLoader.sendNumberedText(((Packet) imageSources.elementAt(ChatCanvas.imagesLoaded - 1)).getRecordString((short) 1),
							((Packet) imageSources.elementAt(ChatCanvas.imagesLoaded - 1)).getRecordInt((short) 2)
							.intValue());
				}
			}
		}


	}

	/**
	 * Handles the reply to the pending image request: mime type 1 goes through the GIF decoder,
	 * anything else through the platform decoder, and index -1 targets the background. It then
	 * advances through the queue, reusing an already loaded image for a repeated source and
	 * sending a request for the first entry that has none, so only one request is outstanding at a
	 * time.
	 */
	public final void onImageLoaded(byte[] data, int index,int mime_type) {
		// Nothing is done when the page queued no images.
		if (imageSources.size() > 0)
			synchronized (this) {
				int result = 0;
				Image theImage;
				theImage = null;
				// A null reply stores nothing, and the queue still advances.
				if (data != null) {
					if (mime_type == 1){
						theImage = decodeImage(data);
					}
					else{
						theImage = Image.createImage(data, 0,data.length);
					}

					if (index != -1) {
						((RenderItem) items.elementAt(index)).image = theImage;
					} else { // output background image
						backgroundImage = theImage;
					}

				}
				// Moves to the next entry, e.g. with 3 images queued the first reply makes this 2,
				// which is entry index 1.
				ChatCanvas.imagesLoaded++;
				theImage = null;
				while (ChatCanvas.imagesLoaded <= ChatCanvas.imagesTotal) {
					String URL = ((Packet) imageSources
							.elementAt(ChatCanvas.imagesLoaded - 1))
							.getRecordString((short) 1);
					int itemIndex = ((Packet) imageSources
							.elementAt(ChatCanvas.imagesLoaded - 1))
							.getRecordInt((short) 2).intValue();
					// reuse an already loaded image with the same source
					for (int m = 0; m <= (ChatCanvas.imagesLoaded - 1); m++) {
						if (((Packet) imageSources.elementAt(m)).getRecordString(
								(short) 1).equals(
								URL)) {
							result = ((Packet) imageSources.elementAt(m)).getRecordInt(
									(short) 2).intValue();

							if (result != -1) {
								theImage = ((RenderItem) items.elementAt(result)).image;

							} else {
								theImage = backgroundImage;
							}
							break;
						}
					}
					if (theImage == null) { 

						pageLoader.sendNumberedText(((Packet) imageSources
								.elementAt(ChatCanvas.imagesLoaded - 1))
								.getRecordString((short) 1),
								((Packet) imageSources
								.elementAt(ChatCanvas.imagesLoaded - 1))
								.getRecordInt((short) 2).intValue());
						// Further entries are handled when this request's reply arrives.
						return;
					} else {
						((RenderItem) items.elementAt(itemIndex)).image = theImage;
						// A reused image counts as loaded without a request, and the loop
						// continues with the next entry.
						ChatCanvas.imagesLoaded++;
					}

				}

			}

	}

	/**
	 * Decodes every frame of a GIF onto its logical screen and returns that image; a decode error
	 * keeps what was drawn before it, or null.
	 */
	public static Image decodeImage(byte data[]) {
		Image theImage = null;
		GifDecoder gifDecoder = new GifDecoder(data);

		// On a decode error the loop stops, and the last frame returned before it is kept.
		while (gifDecoder.hasMoreData()) {
			try {
				theImage = gifDecoder.nextFrame();
			} catch (Exception e) {
				break;
			}
			gifDecoder.addFrame();
		}
		// The decoder is released on both the normal and the error exit.
		gifDecoder.release();
		return theImage;
	}

	/**
	 * Draws the background, the div color blocks and each item from the first until one starts
	 * below visibleBottom, then overlays the cursor, title, status text, an open select list and
	 * scroll arrows. Items are placed at top - scrollY + rowHeight, below the title bar. Returns
	 * true when any item of the focused anchor was reached.
	 */
	public final boolean paint(Graphics graphics) {
		boolean linkSelected = false;

		int fromLink = -1;
		int toLink = -1;
		// draw background image
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (backgroundImage != null) { 

			if (backgroundStretched) {
				graphics.drawImage( Utils.scaleImage(backgroundImage, screenWidth, screenHeight) , 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage( backgroundImage, contentWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			}

		}
		// The focused anchor's item index range; items inside it are drawn as selected.
		if (focusIndex != (-1)) {
			fromLink = ((ListEntry) anchors.elementAt(focusIndex)).startPos;
			toLink = ((ListEntry) anchors.elementAt(focusIndex)).endPos;
		}
		if (links.size() > 0) {
			int l = 0;
			while (true) {
				if (l > links.size() - 1)
					break;
				ColorBlock colorBlock = (ColorBlock) links.elementAt(l);
				// Blocks are in layout order, so the first one below the view ends the loop.
				if (colorBlock.top > visibleBottom)
					break;
				if (colorBlock.bottom < scrollY) {
					l++;
					continue;
				}

				int offsetX = -scrollX;
				// Blocks are offset by ChatCanvas.contentTop + 2 rather than rowHeight.
				int offsetY = ChatCanvas.contentTop + 2 - scrollY;
				if (colorBlock.color != -1) {
					graphics.setColor(colorBlock.color);
					graphics.fillRect(colorBlock.left + offsetX, colorBlock.top	+ offsetY, colorBlock.right - colorBlock.left,
							colorBlock.bottom - colorBlock.top);
				}
				l++;
			}
		}

		int i = 0;
		while (true) {
			if (i > items.size() - 1)
				break;
			RenderItem item = (RenderItem) items.elementAt(i);
			boolean selected;
			// Items are appended in top order, so the first one below the view ends drawing.
			if (item.top > visibleBottom)
				break;
			if (focusIndex != -1 && i >= fromLink && i <= toLink) {
				selected = true;
			} else {
				selected = false;
			}
			if (selected)
				linkSelected = true;

			// Items ending above scrollY are skipped but still counted for selection.
			if (item.bottom >= scrollY) {

				if (item.kind != 1
						&& item.kind != 7) { 


					if (item.kind == 5) { 

						if (item.image != null) {
							graphics.drawImage(item.image, item.left - scrollX,
									item.top - scrollY + rowHeight, Graphics.TOP | Graphics.LEFT);
							// A focused image gets a border and sets the status text.
							if (selected) {
								graphics.setColor(0xFBCA6A);
								graphics.drawRect(item.left - scrollX,
										item.top - scrollY + rowHeight + 1,
										item.right - item.left - scrollX,
										item.bottom - item.top - 2);
								statusText = "Go!";
							}
						} else { 
							// image not loaded yet, draw an indicator in its center
							int[] indicator = ChatCanvas.getEmoticonPixels(cursorBlinking ? 33 : 37);
							graphics.drawRGB(indicator, 0, 12,
									item.left + (item.right - item.left) / 2	- scrollX,
									item.top + (item.bottom - item.top) / 2 -scrollY+ rowHeight, 12, 12, true);
							
						}
					} else if (item.kind == 4) {
						Utils.drawBevelBox(graphics, item.left - scrollX,
								item.right - scrollX, item.top - scrollY
										+ rowHeight, item.bottom - scrollY
										+ rowHeight);
						if (selected) {
							Utils.drawHighlightBorder(graphics, item.left
									- scrollX, item.right - scrollX, item.top
									- scrollY + rowHeight, item.bottom
									- scrollY + rowHeight);
							if (item.field.hint != null)
								statusText = item.field.hint;
						}
						graphics.setColor(0x0);
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_PLAIN, Font.SIZE_SMALL));
						String mask = "";
						// Passwords are masked with one "*" per character, e.g. "abc" shows "***";
						// the value is cut to the box width less 10.
						if (item.field.password) {
							for (int j = 0; j < item.field.value.length(); j++) {
								mask += "*";
							}
						} else {
							mask = item.field.value;
						}
						graphics.setColor(0x0);
						graphics.drawString(ChatCanvas.truncateText(mask, (item.right - scrollX) - (item.left - scrollX) - 10, graphics),
										(item.left - scrollX + 2),
										(item.top - scrollY + rowHeight + 1), Graphics.TOP | Graphics.LEFT);
					} else if (item.kind == 2) {

						item.button.paint(graphics, item.left - scrollX, item.top - scrollY + rowHeight,
										   item.bottom - scrollY + rowHeight, selected);
					} else if (item.kind == 6) {
						// A select shows its current option's label with a down arrow at the right
						// edge.
						Utils.drawBevelBox(graphics, item.left - scrollX,
								item.right - scrollX, item.top - scrollY
										+ rowHeight, item.bottom - scrollY
										+ rowHeight);
						if (selected) {
							Utils.drawTabFrame(graphics, item.left - scrollX,
									item.right - scrollX, item.top - scrollY
											+ rowHeight, item.bottom - scrollY
											+ rowHeight);

						}
						graphics.setColor(0x0);
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_PLAIN, Font.SIZE_SMALL));

						ChatCanvas.drawArrowDown(graphics, item.right - scrollX - 10, item.top - scrollY + rowHeight + lineStep / 2);

						graphics.drawString(ChatCanvas.truncateText(
								((ListOption) item.listView.entries.elementAt(item.listView.current)).label, (item.right - scrollX) - (item.left - scrollX) - 10,
								graphics),
								(item.left - scrollX + 2),
								(item.top - scrollY + rowHeight + 1), Graphics.TOP | Graphics.LEFT);

					} else if (item.kind == 8) {
						item.textPanel.paint(graphics, item.left - scrollX,
								item.top - scrollY + rowHeight, item.right
										- scrollX, item.bottom - scrollY
										+ rowHeight, selected);
					} else if (item.kind == 3) {
						// The frame index combines focus and checked state: unfocused 0 or 1,
						// focused 2 or 3, e.g. focused and checked gives 3.
						int src = 0;
						if (selected) {
							if (item.checkbox.selected) {
								src = 3;
							} else {
								src = 2;
							}
						} else {
							if (item.checkbox.selected) {
								src = 1;
							} else {
								src = 0;
							}
						}
						graphics.drawRGB(ChatCanvas.getEmoticonPixels(src), 0, 12, item.left - scrollX,	item.top - scrollY + rowHeight + 1, 12,	12, true);
					}
				} else {

					TextRun textRun = item.textRun;
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
							textRun.style, textRun.fontSize));
					// Focused link text gets a light fill, a dotted outline and the status "Open
					// link".
					if (selected) {
						graphics.setColor(0xD5E3FA);
						graphics.fillRect(item.left - scrollX, item.top
								- scrollY + rowHeight, graphics.getFont()
								.stringWidth(textRun.text), graphics.getFont()
								.getHeight());
						graphics.setColor(0x0);
						graphics.setStrokeStyle(graphics.DOTTED);
						graphics.drawRect(item.left - scrollX, item.top
								- scrollY + rowHeight, graphics.getFont()
								.stringWidth(textRun.text), graphics.getFont()
								.getHeight());
						statusText = "Open link";
						graphics.setStrokeStyle(graphics.SOLID);
					}
					graphics.setColor(textRun.color);
					graphics.drawString(textRun.text, item.left - scrollX, item.top - scrollY + rowHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
			i++;
		}// endwhile

		// The indicator sits at the right of the content just above the status rows and uses the
		// frame advanced by run.
		if (cursorBlinking) {
			int atX = contentWidth;
			int atY = ChatCanvas.screenHeight - 2 * rowHeight;
			graphics.drawRGB(ChatCanvas.getEmoticonPixels(cursorFrame), 0, 12,atX, atY, 12, 12, true);
		}

		Utils.drawTitleBar(graphics, pageTitle, rowHeight, true);

		if (statusText != null)
			graphics.drawString(ChatCanvas.truncateText(statusText, screenWidth
					- rowHeight, graphics), 2, screenHeight - rowHeight, Graphics.TOP | Graphics.LEFT);

		// While a select list is open (set by activateFocused), the focused select's list is drawn
		// over the page.
		if (ChatCanvas.cancelRequested) {
			int itemIndex = ((ListEntry) anchors.elementAt(focusIndex)).startPos;
			((RenderItem) items.elementAt(itemIndex)).listView.paint(graphics);
		}
		if (scrollY > 0) {
			ChatCanvas.drawArrowUp(graphics, screenWidth - rowHeight / 2, rowHeight + 4);
		}
		// A down arrow shows while content extends below the visible area.
		if (visibleBottom < contentHeight) {
			ChatCanvas.drawArrowDown(graphics, screenWidth - rowHeight / 2, screenHeight - 2 * rowHeight);
		}
		if (scrollX > 0) {
			ChatCanvas.drawArrowLeft(graphics, 2, screenHeight - 2 * rowHeight + 6);
		}
		// The right arrow shows while content extends past the scrolled view, e.g. maxLineWidth
		// 200, contentWidth 163 and scrollX 20 leave 17.
		if (maxLineWidth > contentWidth	&& (maxLineWidth - scrollX - contentWidth > 0)) {
			ChatCanvas.drawArrowRight(graphics, screenWidth	- rowHeight, screenHeight - 2 * rowHeight + 6);
		}

		return linkSelected;
	}

	/**
	 * Requires a focused anchor. Links and images return an array whose first element is the link
	 * type as text: types 0 and 4 add the URL, type 2 adds the id, others carry only the type.
	 * Buttons return their form's built request; selects, checkboxes and fields act in place and
	 * return null, as do plain text items.
	 */
	public final String[] activateFocused() {
		synchronized (this) {
			String[] values = null;
			RenderItem item = (RenderItem) items.elementAt(((ListEntry) anchors
					.elementAt(focusIndex)).startPos);
			if (item.kind == 7
					|| item.kind == 5) {
				values = new String[3];
				int linkType = ((ListEntry) anchors.elementAt(focusIndex)).flags;
				if (linkType == 0 || linkType == 4) {
					values[0] = linkType + ""; // string
					values[1] = ((ListEntry) anchors.elementAt(focusIndex)).text;
				} else if (linkType == 2) {
					values[0] = "2";
					values[1] = ((ListEntry) anchors.elementAt(focusIndex)).label;
				} else {
					values[0] = ((ListEntry) anchors.elementAt(focusIndex)).flags
							+ "";
				}
			} else if (item.kind == 2) {
				// The button's index was set to its form's position in forms during layout.
				RequestBuilder form = (RequestBuilder) forms
						.elementAt(item.index);
				
				values = form.buildRequest();
			} else if (item.kind == 6) {
				// Opens the select list overlay; navigation keys then move within the list until
				// it is closed.
				ChatCanvas.cancelRequested = true;
			} else if (item.kind == 3) {
				item.checkbox.selected = !item.checkbox.selected;
			} else if (item.kind == 4) {
				// Opens the text entry box with the field's hint and value; setInputText writes
				// the result into whatever item is focused then, so focus must not move in
				// between.
				canvas.openTextBox(item.field.hint, item.field.value, 320, 0, 47);
			} else if (item.kind == 8) {
				canvas.openTextBox(item.textPanel.hint, item.textPanel.text,
						item.textPanel.width, 0, 47);
			}
			return values;
		}
	}

	/**
	 * Commits the select list's cursor as its current choice, under the list's own monitor, when
	 * the focused item is a select.
	 */
	public final void resetSelect() {
		synchronized (this) {
			RenderItem item = (RenderItem) items.elementAt(((ListEntry) anchors
					.elementAt(focusIndex)).startPos);
			if (item.kind == 6) {
				synchronized (item.listView) {
					item.listView.current = item.listView.cursor;
				}
			}
		}
	}

	/**
	 * Writes text into the focused field or textarea; other kinds are left untouched.
	 */
	public final void setInputText(String inputValue) {
		synchronized (this) {
			RenderItem item = (RenderItem) items.elementAt(((ListEntry) anchors
					.elementAt(focusIndex)).startPos);
			if (item.kind == 4) {
				item.field.value = inputValue;
			} else if (item.kind == 8) {
				item.textPanel.text = inputValue;
			}
		}
	}

	/**
	 * Moves the view up one viewHeight, clamped at the top, then focuses the first anchor after
	 * anchor 0 whose top lies strictly inside the new view, or else the last anchor checked before
	 * the search stopped. E.g. scrollY 300 with viewHeight 178 gives scrollY 122 and visibleBottom
	 * 300; anchor tops 50, 130, 250 then focus anchor 1. Ignored while a select list is open, and
	 * at the top it returns without repainting.
	 */
	public final void pageUp() {
		synchronized (this) {
			if (!ChatCanvas.cancelRequested) {
				if (scrollY == 0)
					return;

				if ((scrollY - viewHeight) > 0) {
					visibleBottom = scrollY;
					scrollY -= (viewHeight);
				} else {
					scrollY = 0;
					visibleBottom = (contentHeight > viewHeight) ? viewHeight
							: contentHeight;
				}
				boolean p = false;
				// representative of the focus position
				int i, j = 0;
				for (i = 0, j = 0; i + 1 <= anchors.size() - 1; i++) {
					j = i; // demarcation point
					int item = ((RenderItem) items
							.elementAt(((ListEntry) anchors.elementAt(i + 1)).startPos)).top;
					if (item <= scrollY) {
						continue;
					} else if (item < visibleBottom) {
						p = true;
						i = i + 1;
						break;
					} else {
						break;
					}
				}
				if (p)
					focusIndex = i;
				else
					focusIndex = (anchors.size() > 0) ? j : -1;
			}
		}

		((Canvas) canvas).repaint();
	}

	/**
	 * Moves the view down one viewHeight, clamped so visibleBottom equals contentHeight, and picks
	 * focus as pageUp does. E.g. with contentHeight 500 and viewHeight 178, visibleBottom 178
	 * becomes 356, then 534 would pass 500, so it stops at 500 with scrollY 322. At the bottom it
	 * returns without repainting.
	 */
	public final void pageDown() {
		synchronized (this) {
			if (!ChatCanvas.cancelRequested) {
				if (visibleBottom == contentHeight)
					return;

				if ((visibleBottom + viewHeight) <= contentHeight) {
					scrollY = visibleBottom;
					visibleBottom += viewHeight;
				} else {
					visibleBottom = contentHeight;
					scrollY = (contentHeight <= viewHeight) ? 0 : (contentHeight - viewHeight);
				}
				boolean p = false;
				// representative of the focus position
				int i, j = 0;
				for (i = 0, j = 0; i + 1 <= anchors.size() - 1; i++) {
					j = i; // demarcation point
					int item = ((RenderItem) items
							.elementAt(((ListEntry) anchors.elementAt(i + 1)).startPos)).top;
					if (item <= scrollY) {
						continue;
					} else if (item < visibleBottom) {
						p = true;
						i = i + 1;
						break;
					} else {
						break;
					}
				}
				if (p)
					focusIndex = i;
				else
					focusIndex = (anchors.size() > 0) ? j : -1;
			}
		}

		((Canvas) canvas).repaint();
	}

	/**
	 * With a select list open, moves its cursor down. Otherwise it skips anchors on the current
	 * row and focuses the next row's anchor if it lies above scrollY + forwardScrollLimit, or if
	 * the view is already at the bottom; in the first case it returns without scrolling. Else the
	 * view scrolls down 20 px or the remainder. E.g. with scrollY 0 and limit 105 an anchor at 90
	 * gets focus, while one at 150 causes a 20 px scroll.
	 */
	public final void focusNext() {
		synchronized (this) {
			if (ChatCanvas.cancelRequested) {
				int itemIndex = ((ListEntry) anchors.elementAt(focusIndex)).startPos;
				((RenderItem) items.elementAt(itemIndex)).listView.moveDown();
			} else {
				if (focusIndex != -1 && (focusIndex < anchors.size() - 1)) {
					int i = focusIndex;
					int item = ((RenderItem) items
							.elementAt(((ListEntry) anchors.elementAt(i)).startPos)).top;
					int item2 = 0;
					boolean p = false;
					for (int j = i; j + 1 <= anchors.size() - 1; j++) {
						item2 = ((RenderItem) items
								.elementAt(((ListEntry) anchors
										.elementAt(j + 1)).startPos)).top;
						if (item2 == item) {
							continue;
						} else {
							i = j + 1;
							p = true;
							break;
						}
					}
					if (p) {
						if (visibleBottom >= contentHeight	|| (item2 < (forwardScrollLimit + scrollY))) {
							focusIndex = i;
						}

						if (item2 < (forwardScrollLimit + scrollY)) {
							((Canvas) canvas).repaint();
							return;
						}

					}
				}

				if (visibleBottom < contentHeight) {
					if ((contentHeight - visibleBottom) > 20) {
						scrollY += 20;
						visibleBottom += 20;
					} else {
						scrollY += (contentHeight - visibleBottom);
						visibleBottom = contentHeight;
					}
				}

				// With no focus yet, anchor 0 gains focus once its top comes within the forward
				// limit.
				if (focusIndex == -1 && anchors.size() > 0
						&& ((RenderItem) items.elementAt(((ListEntry) anchors.elementAt(0)).startPos)).top < scrollY + forwardScrollLimit) {
					focusIndex = 0;
				}
				statusText = null;
			}
		}
		((Canvas) canvas).repaint();
	}

	/**
	 * Mirrors focusNext upward using backScrollLimit and requests no repaint here. E.g. with
	 * scrollY 100 and limit 70 an anchor on an earlier row at 200 gets focus without scrolling,
	 * while one at 150 leaves focus and scrolls up 20 px.
	 */
	public final void focusPrevious() {
		synchronized (this) {
			if (ChatCanvas.cancelRequested) {
				int itemIndex = ((ListEntry) anchors.elementAt(focusIndex)).startPos;
				((RenderItem) items.elementAt(itemIndex)).listView.moveUp();
			} else {
				if (focusIndex > 0) {
					int i = focusIndex;
					int item = ((RenderItem) items
							.elementAt(((ListEntry) anchors.elementAt(i)).startPos)).top;
					int item2 = 0;
					boolean p = false;
					for (int j = i; j - 1 >= 0; j--) {
						item2 = ((RenderItem) items
								.elementAt(((ListEntry) anchors
										.elementAt(j - 1)).startPos)).top;
						if (item2 == item) {
							continue;
						} else {
							i = j - 1;
							p = true;
							break;
						}
					}
					if (p && ((scrollY == 0)
							|| (item2 > (backScrollLimit + scrollY)))) {
						focusIndex = i;

						if (item2 > (backScrollLimit + scrollY)) {
							return;
						}

					}
				}

				if (scrollY == 0)
					return;
				if (scrollY > 20) {
					scrollY -= 20;
					visibleBottom -= 20;
				} else {
					visibleBottom -= scrollY;
					scrollY = 0;
				}
				statusText = null;
			}
		}

	}

	/**
	 * Adds the URL unless it equals the current last entry, so loading the same page twice leaves
	 * one entry.
	 */
	public static void pushHistory(String url) {
		if (history.size() == 0)
			history.addElement(url);
		else if (!history.lastElement().toString().equals(url))
			history.addElement(url);
	}

	/**
	 * Drops the current page and returns the one before; returns null, leaving history unchanged,
	 * when it holds fewer than two entries.
	 */
	public static String popHistory() {
		if (history.size() < 2)
			return null;
		history.removeElementAt(history.size() - 1);
		return history.lastElement().toString();
	}

	/**
	 * Returns false when the previous anchor sits on another row, leaving vertical navigation to
	 * the caller. On the same row, focus moves back when that anchor's left edge is still right of
	 * scrollX; the view then shifts left 20 px, clamped at 0, e.g. 30 becomes 10, then 0. Returns
	 * true while a select list is open.
	 */
	public final boolean scrollLeft() {
		synchronized (this) {
			if (ChatCanvas.cancelRequested)
				return true;
			if (focusIndex > 0) {
				int item = ((RenderItem) items
						.elementAt(((ListEntry) anchors.elementAt(focusIndex)).startPos)).top;
				int item2 = ((RenderItem) items
						.elementAt(((ListEntry) anchors
								.elementAt(focusIndex - 1)).startPos)).top;
				if (item2 != item)
					return false;

				if (scrollX < ((RenderItem) items
								.elementAt(((ListEntry) anchors.elementAt(focusIndex - 1)).startPos)).left) {
					focusIndex--;
				}

			}
			if (scrollX > 0) {
				if (scrollX - 20 > 0)
					scrollX -= 20;
				else
					scrollX = 0;
			}
			return true;
		}

	}

	/**
	 * Returns false when the next anchor sits on another row or the view is already at the right
	 * edge. Focus moves to the next anchor on the same row when its last item ends inside the
	 * view; the view then shifts right 20 px or the remainder, e.g. maxLineWidth 200 and
	 * contentWidth 163 move scrollX 0 to 20, then 37.
	 */
	public final boolean scrollRight() {
		synchronized (this) {
			if (ChatCanvas.cancelRequested)
				return true;
			if (focusIndex < anchors.size() - 1) {
				int top = ((RenderItem) items
						.elementAt(((ListEntry) anchors.elementAt(focusIndex)).startPos)).top;
				int top2 = ((RenderItem) items
						.elementAt(((ListEntry) anchors
								.elementAt(focusIndex + 1)).startPos)).top;
				if (top2 != top)
					return false;

				if ((scrollX + contentWidth) > ((RenderItem) items
								.elementAt(((ListEntry) anchors.elementAt(focusIndex + 1)).endPos)).right) {
					focusIndex++;
				}

			}
			if (maxLineWidth > contentWidth) {
				int delta = maxLineWidth - scrollX - contentWidth;
				if (20 < delta) {
					scrollX += 20;
				} else if (delta == 0) {
					return false;
				} else
					scrollX += delta;
			}
			return true;
		}
	}

	/**
	 * A repeated start replaces cursorThread, so the older thread exits at its next check.
	 */
	public final synchronized void startCursor() {
		cursorBlinking = true;
		cursorThread = new Thread(this);
		cursorThread.start();
	}

	public final synchronized void stopCursor() {
		cursorBlinking = false;
		cursorThread = null;
	}

	/**
	 * Once a second, advances the frame through 28 to 31 and repaints the indicator region until
	 * cursorThread no longer refers to this thread; any exception, including an interrupted sleep,
	 * ends the loop silently.
	 */
	public final void run() {
		Thread myThread = Thread.currentThread();
		try {
			while (myThread == cursorThread) {
				if (cursorFrame == 31) {
					cursorFrame = 28;
				} else {
					cursorFrame++;
				}
				((Canvas) canvas).repaint(contentWidth, ChatCanvas.screenHeight
						- 2 * rowHeight, contentWidth + 12,
						ChatCanvas.screenHeight - 2 * rowHeight + 12);
				Thread.sleep(1000);
			}
		} catch (Exception e) {
		}
	}
}

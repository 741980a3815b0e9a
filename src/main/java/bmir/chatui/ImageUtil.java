/*
 * Turns a page that has already been split into `lines`, one tag or one text run per entry, into
 * positioned render items such as text runs, images and form controls, then paints them with
 * scrolling and link focus. layoutPage reads `lines` and builds renderItems, links, colorRegions,
 * forms and the image request queue, then asks the protocol for the first image. Each call to
 * setImage stores one arrived image and requests the next, so images load one at a time in queue
 * order. The scroll and page methods move scrollY, viewBottom and scrollX and choose selectedLink.
 * activateSelected, setInputText and cancelListSelection act on the item at the selected link's
 * start index. Most containers are static, so constructing an instance resets state that every
 * instance shares.
 */
package bmir.chatui;

import java.util.Vector;

import bmir.chatui.com.projectgoth.Roshan.MainCanvas;
import bmir.chatui.com.projectgoth.Roshan.ProtocolThread;
import bmir.chatui.com.projectgoth.Roshan.UiUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a class that does a live parsing of a string and displays it on the
 * screen.
 */
public final class ImageUtil implements Runnable {
	/**
	 * Positioned items built by layoutPage. Their indexes are stored in MenuInfo start and level,
	 * in the image queue and in form parameter refs, so the vector is only replaced as a whole at
	 * the start of layout. layoutPage and setImage lock on it.
	 */
	public static Vector renderItems;
	/**
	 * The form being filled between <form> and </form>. It is null outside a form, so controls
	 * laid out there are given no parameter ref.
	 */
	private static RequestBuilder currentForm;
	/**
	 * Completed forms in document order. A button's formIndex is forms.size() when the button is
	 * laid out, which is the index its enclosing form gets when </form> appends it.
	 */
	private static Vector forms;
	/**
	 * Background rectangles for div text that has a background color, in layout coordinates. paint
	 * fills them before drawing any item.
	 */
	private static Vector colorRegions;
	/**
	 * Sizes are copied from MainCanvas once, at class initialization.
	 */
	public static int viewWidth = MainCanvas.screenWidth;
	public static int viewHeight = MainCanvas.screenHeight;
	/**
	 * Widest image seen during layout, including twice its hspace. Horizontal scrolling and the
	 * right arrow are enabled only while this exceeds textWidth.
	 */
	private static int maxLineWidth;
	/**
	 * Height of both the title band at the top and the status band at the bottom. Item y values
	 * are shifted down by this amount when painted.
	 */
	private int topPad;
	private static int textWidth;
	/**
	 * Height between the two bands. It is the distance pageUp and pageDown move.
	 */
	private static int visibleHeight;
	public static int visibleLines;
	private static String title = "";
	public static String statusText;
	/**
	 * Layout y shown at the top of the content area. It is 0 when the page is scrolled to its top.
	 */
	private int scrollY = 0;// Used for scrolling in Y axis
	/**
	 * Layout y of the bottom of the view. paint stops at the first item or region whose top passes
	 * it, and pageDown stops once it equals contentHeight.
	 */
	private int viewBottom = 0;
	private int scrollX = 0;// Used for scrolling in X axis.
	public static Vector lines;
	private static Vector links;
	/**
	 * Layout y reached by the last line advance. It is the limit for every downward scroll.
	 */
	private int contentHeight = 0;
	private int backgroundColor = 0xFFFFFF;// White by default.
	private Image backgroundImage;// for background image attribute
	private boolean stretchedBackground = false;// a field that indicates if to
												// stretch the background image
												// to fit the entire screen.
	private Vector imagePackets;// vector containing packets with image URL src &
								// render vector position
	private static Font defaultFont = MainCanvas.fontProvider.getFont();
	/**
	 * Thresholds for scrollDown and scrollUp: a link row within this distance of scrollY takes
	 * focus without the page scrolling.
	 */
	private static int pageUpStep;
	private static int pageDownStep;
	/**
	 * Index into links, or -1 when no link is focused. Most navigation methods index links with it
	 * directly.
	 */
	private static int selectedLink;
	public static int lineHeight;
	private static FocusState focus;
	private MainCanvas canvas;
	private ProtocolThread protocol;
	/**
	 * Volatile so that run sees the null written by stopAnimation, or the new thread written by
	 * startAnimation, and exits.
	 */
	private volatile Thread animationThread = null;
	/**
	 * Icon index cycled through 28 to 31 by run and drawn by paint while animating.
	 */
	private int caretFrame = 28;
	private boolean animating = false;
	/**
	 * Relative href and form action values are resolved against this value during layout.
	 */
	public static String baseUrl;
	/**
	 * Stack of visited URLs: pushHistory adds to the end and popHistory removes from the end.
	 */
	public static Vector history = new Vector();

	/**
	 * The constructor
	 * 
	 * @param canvas
	 *            The canvas object
	 * @param protocol
	 *            The protocol object
	 */
	public ImageUtil(MainCanvas canvas, ProtocolThread protocol) {
		this.canvas = canvas;
		this.protocol = protocol;

		// The static containers are replaced here, so any state left by an earlier instance is
		// discarded.
		lines = new Vector();// Text lines container
		links = new Vector();
		colorRegions = new Vector();
		imagePackets = new Vector();

		topPad = defaultFont.getHeight() + 2;// The space needed for the header is
										// calculated.

		focus = null;
		selectedLink = -1;
		currentForm = null;
		forms = new Vector();
		renderItems = new Vector();

		// The text width is the view width minus 13 pixels; for example, a width of 176 gives 163.
		textWidth = viewWidth - 11 - 2;
		visibleHeight = viewHeight - 2 * topPad;
		lineHeight = defaultFont.getHeight() + 2;
		// For example, with viewHeight 208 and topPad 14 the area is 180, so pageDownStep is 36*3
		// = 108 and pageUpStep is 36*2 = 72.
		pageDownStep = (((viewHeight - 2 * topPad) / 5) * 3);// 3/5
		pageUpStep = (((viewHeight - 2 * topPad) / 5) * 2);// 2/5
		// Lines that fit once three bands are taken away; for example, (208 - 42) / 14 = 11.
		visibleLines = (viewHeight - 3 * topPad) / lineHeight;
		title="";
	}

	/**
	 * Clears the history.
	 */
	public static void clearHistory() {
		history = new Vector();
	}

	// Splits a tag into its attribute tokens; space separated parts are joined
	// until the quote marks are balanced.
	private static Vector parseTagAttributes(String tag) {
		// The tag is normalized first: "= " is joined to "=", and "<", "/>" and ">" are removed.
		// Tokens are then read from index 1 until getToken returns null. A token is added only
		// when the running weight is even. An odd weight keeps joining the following tokens with a
		// single space, and text still pending at the end is dropped. Callers strip the attribute
		// name and the surrounding quotes with substring; for example, name="q" gives substring(6,
		// 7), which is "q".
		Vector col = new Vector(1);
		tag = UiUtil.replaceAll(tag, "= ", "=");
		tag = UiUtil.replaceAll(tag, "<", "");
		tag = UiUtil.replaceAll(tag, "/>", ">");
		tag = UiUtil.replaceAll(tag, ">", "");
		String name_value = "";
		int weight = 0;
		String parameters;
		for (int name_value_index = 1; (parameters = UiUtil.getToken(tag, name_value_index, ' ', true)) != null; name_value_index++) {
			weight += UiUtil.tokenWeight(parameters);
			if (name_value.length() > 0)
				name_value = name_value + " " + parameters;
			else
				name_value = parameters;
			if (weight % 2 == 0) {
				col.addElement(name_value);
				name_value = ""; // reset
			}
		}
		return col;
	}

	/**
	 * Lays out the content lines into render items.
	 * 
	 * @param g
	 *            The graphics used for measuring the text
	 */
	public final void layoutPage(Graphics g) {
		// Layout holds the renderItems lock, and then the instance lock, for its whole run, so
		// setImage and the navigation methods wait until it finishes.
		synchronized (renderItems) {
			backgroundColor = 0xFFFFFF;// white by default
			MainCanvas.imageCount = 0;
			MainCanvas.imageIndex = 0;
			renderItems = new Vector(); // Rendering Items container
			selectedLink = -1; // no link focus yet
			// Text starts 2 pixels from the left. end_x is where the next word would go, and
			// start_x is the left of the run being built.
			int end_x = 2; // current x position on the line
			int start_x = 2; // x position where the current line starts
			int defaultcolor = 0;
			int spancolor = 0;
			// -1 means that no div color or div background is active.
			int divcolor = -1; // used for DIV color
			int divbgcolor = -1; // used for DIV background color
			int ytag = 0; // current y position
			int lineheight = 0;
			boolean center = false;
			int imageheight = 0;
			int imagewidth = 0;
			// When a floating image is placed, below_layer holds its bottom and float_indent holds
			// the x where text beside it starts. Line breaks above below_layer indent by
			// float_indent.
			int below_layer = 0; // bottom of a floating image
			int float_indent = 0; // x indent next to a floating image
			String linkHref = null;
			String id = null;
			int tagType = 0;
			boolean combo = false;
			boolean linkstag = false;
			boolean outstyle = false;
			maxLineWidth = 0;
			// Layout starts in the small plain font. Each TextRun is built from g, and paint reads
			// style, size and color back from the run, so the font and color set on g here decide
			// how each run is drawn.
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			synchronized (this) {
				boolean head = false;
				boolean isTitle = false;
				String wordBuffer = "";
				String captured = null;
				MenuInfo link = null; // Contains info about the link
				ColorRegion region = null; // Contains info about the background
											// color region
				currentForm = null;
				ScrollList lst = null; // Temporary holder of the incoming list
										// item (combo-box)
				Param opt = null; // Temporary holder of the incoming list item's
									// child (combo-box's item)
				TextArea ta = null; // Temporary holder of the incoming text area
									// item
				for (int i = 0; i < lines.size(); i++) {
					// Each entry is nulled as soon as it is read, so `lines` must be filled again
					// before the next layout; a nulled entry would fail at trim.
					String origin_line = (String) lines.elementAt(i);
					lines.setElementAt(null, i);
					String line;
					if ((line = origin_line.trim()).length() == 0)
						continue;
					if (line.endsWith("</html>") || line.equals("</head>")
							|| line.equals("</body>")) {
						head = false;
					} else if (line.equals("<html>")) {
						// While head is set, the next line that no earlier branch handles is
						// skipped and head is cleared.
						head = true;
					} else if (line.equals("<title>")) {
						isTitle = true;
					} else if (line.equals("</title>")) {
						// captured holds only the last text line seen since <title>, because each
						// new line overwrites it.
						title = captured;
						captured = null;
						isTitle = false;
					} else if (line.equals("</textarea>")) {
						// This relies on ta having been created by a preceding <textarea>. The
						// area takes rows lines of height; for example, 3 rows at a lineHeight of
						// 14 occupy 42 pixels.
						ta.text = captured;
						captured = null;
						isTitle = false;
						// without an alt text the name is used as the label
						if (ta.label == null)
							ta.label = ta.name;
						RenderItem item = new RenderItem();
						item.textArea = ta;
						item.kind = 8;
						item.left = 2;
						item.top = ytag;
						item.right = ta.width + 2;
						item.bottom = ytag + ta.rows * lineHeight;
						renderItems.addElement(item);
						ytag += ta.rows * lineHeight;
						ta = null;
					} else if (line.equals("<b>") || line.equals("<strong>")
							|| line.equals("<em>")) {
						// Only the font on g changes here. Runs laid out from now on are measured
						// and stored with it until a closing tag restores the small plain font.
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_BOLD, Font.SIZE_SMALL));
					} else if (line.equals("<big>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_BOLD, Font.SIZE_LARGE));
					} else if (line.equals("<u>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					} else if (line.equals("</u>") || line.equals("</i>")
							|| line.equals("</b>") || line.equals("</big>")
							|| line.equals("</small>") || line.equals("<small>")
							|| line.equals("</strong>") || line.equals("</em>")) {
						// back to the normal font and the current color
						if (outstyle && divcolor != -1)
							g.setColor(divcolor);
						else
							g.setColor(defaultcolor);
						// Closing style tags, and also <small>, restore the small plain font and
						// the div color or paragraph color.
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_PLAIN, Font.SIZE_SMALL));
					} else if (line.equals("<i>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_ITALIC, Font.SIZE_SMALL));
					} else if (line.equals("<center>")) {
						// On </center>, and also whenever a line wraps while centering is on, the
						// text items (kinds 1 and 7) whose top is the current ytag are shifted
						// right by (textWidth - end_x) / 2. For example, with textWidth 163 and
						// end_x 63 each item moves right by 50.
						center = true;
					} else if (line.equals("</center>")) {
						// shift the text items of the last line to the middle
						for (int x = renderItems.size() - 1; center
								&& x >= 0
								&& (((RenderItem) renderItems.elementAt(x)).kind == 1 || ((RenderItem) renderItems
										.elementAt(x)).kind == 7)
								&& ((RenderItem) renderItems.elementAt(x)).top == ytag; x--) {
							((RenderItem) renderItems.elementAt(x)).left += (textWidth - end_x) / 2;
						}
						center = false;
					} else if (line.equals("</form>")) {
						forms.addElement(currentForm); // Completion of a form
						currentForm = null;// Reset the form holder
					} else if (line.equals("</div>")) {
						outstyle = false;
						divbgcolor = -1;
						divcolor = -1;
						g.setColor(defaultcolor);
					} else if (line.equals("</p>")) { // force a new line
						start_x = 2;
						end_x = 2;
						// The next line starts below a floating image when that image reaches
						// further down. For example, with ytag 40, lineheight 14 and below_layer
						// 80 the new ytag is 80, not 54.
						ytag = (below_layer > 0 && below_layer > ytag
								+ lineheight) ? below_layer : ytag + lineheight;
						contentHeight = ytag;
						lineheight = g.getFont().getHeight();
						imageheight = 0;
						below_layer = 0;
						g.setColor(0, 0, 0); // default black
					} else if (line.equals("</a>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_PLAIN, g.getFont().getSize()));
						g.setColor(defaultcolor);
						// The link spans render items from its start index, set at <a>, to the
						// last item added, which is this level. This needs a preceding <a>,
						// because link is used here without a check.
						link.level = renderItems.size() - 1;
						links.addElement(link); // Link is completed so it's
												// pushed to the container
						link = null;// Reset the link holder
						linkHref = null;
						linkstag = false;
					} else if (line.equals("</span>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_PLAIN, g.getFont().getSize()));
						// inside a DIV the div's color becomes the current color
						if (outstyle && divcolor != -1)
							g.setColor(divcolor);
						else
							g.setColor(defaultcolor);
					} else if (line.equals("</tag>")) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								Font.STYLE_PLAIN, g.getFont().getSize()));
						g.setColor(defaultcolor);
						// This works like </a>, and also clears the id and type taken from <tag>.
						link.level = renderItems.size() - 1;
						links.addElement(link);
						link = null; // Reset the link holder
						id = null; // Reset the link ID holder.
						tagType = 0; // Reset the link type.
						linkstag = false;
						linkHref = null;
					} else if (head) {
						head = false;
					} else if (isTitle) {
						captured = line;
					} else if (line.equals("<br>")) {
						// For example, with ytag 20, lineheight 14 and below_layer 60, the next
						// line at 34 is still beside the image, so it starts at float_indent.
						if (ytag + lineheight < below_layer) {
							start_x = float_indent;
							end_x = float_indent;
						} else {
							start_x = 2;
							end_x = 2;
						}
						ytag += lineheight;
						lineheight = g.getFont().getHeight();
						contentHeight = ytag;
					} else if (line.startsWith("</")) {
						if (line.equals("</option>")) {
							lst.items.addElement(opt);
							opt = null;
						} else if (line.equals("</select>")) { // Completion
							// of a list
							combo = false;
							// The list becomes one kind 6 render item that is a full line high.
							// Its link and its form parameter ref both use the index the item is
							// about to take.
							lst.reset();
							link = new MenuInfo(renderItems.size(), renderItems
									.size());
							links.addElement(link);
							if (currentForm != null)
								currentForm.addParamRef(renderItems.size());
							RenderItem item = new RenderItem();
							item.list = lst;
							item.kind = 6;
							item.left = start_x;
							item.top = ytag;
							item.right = start_x + lst.width;
							item.bottom = ytag + lineHeight;
							renderItems.addElement(item);
							lst = null;
							end_x = 2;
							start_x = 0;
							ytag += lineHeight;
							contentHeight = ytag;
							lineheight = g.getFont().getHeight();
							imageheight = 0;
							below_layer = 0;
						}
					} else if (line.startsWith("<")) { // Attributed tags
						// Every tag with attributes is split into name="value" tokens once, and
						// the branches below read those tokens.
						Vector tokens = parseTagAttributes(line);
						if (line.startsWith("<textarea")) {
							// Setting isTitle sends the following text lines into captured instead
							// of laying them out, so no render item is added before </textarea>.
							// This keeps the link index registered below equal to the index of the
							// area item.
							ta = new TextArea();
							isTitle = true;// the text up to </textarea> is
											// its content
							for (int k = 0; k < tokens.size(); k++) {
								String value;
								if ((value = (String) tokens.elementAt(k)).toLowerCase()
										.startsWith("name=")) {
									ta.name = value.substring(6,
											value.length() - 1);
								} else if (value.toLowerCase().startsWith(
										"rows=")) {
									ta.rows = Integer.parseInt(value.substring(
											6, value.length() - 1));
								} else if (value.toLowerCase().startsWith(
										"cols=")) {
									int size;
									// Only 5, 7 and 10 columns map to half, three quarters and
									// nearly all of textWidth. Any other value leaves the width as
									// TextArea sets it.
									if ((size = Integer.parseInt(value
											.substring(6, value.length() - 1))) == 5)
										ta.width = textWidth / 2;
									else if (size == 7)
										ta.width = (textWidth / 4) * 3;
									else if (size == 10)
										ta.width = textWidth - 4;
								} else if (value.toLowerCase().startsWith(
										"alt=")) {
									ta.label = value.substring(5,
											value.length() - 1);
								} else if (value.toLowerCase().startsWith(
										"size=")) {
									ta.size = Integer.parseInt(value.substring(
											6, value.length() - 1));
								}
							}
							if (currentForm != null)
								currentForm.addParamRef(renderItems.size());
							link = new MenuInfo(renderItems.size(), renderItems
									.size());
							links.addElement(link);
							continue;
						}
						if (line.startsWith("<div")) {
							// style attributes: color, background-color and
							// display, separated by semicolons
							for (int j = 0; j < tokens.size(); j++) {
								String value = (String) tokens.elementAt(j);
								int l = 0;
								if (value.toLowerCase().startsWith("style=\"")) {
									// Declarations are taken off the front one at a time, up to
									// each ';'. For example,
									// style="color:#f00;background-color:#fff" first leaves
									// color:#f00;... and sets divcolor from "#f00". The remaining
									// declaration has no ';', so substring(17, length - 1) drops
									// the closing quote, gives "#fff", and l = -1 ends the loop.
									String temp_val = value.substring(7);
									do {
										if ((temp_val = temp_val.trim()).startsWith("color:")) {
											if ((l = temp_val.indexOf(";")) != -1) {
												divcolor = UiUtil.parseColor(temp_val
														.substring(6, l));
												temp_val = temp_val.substring(
														l + 1, temp_val.length());
											} else {
												divcolor = UiUtil.parseColor(temp_val
														.substring(6, temp_val.length() - 1));
											}
										} else if (temp_val
												.startsWith("background-color:")) {
											if ((l = temp_val.indexOf(";")) != -1) {
												divbgcolor = UiUtil.parseColor(temp_val
														.substring(17, l));
												temp_val = temp_val.substring(
														l + 1, temp_val.length());
											} else {
												divbgcolor = UiUtil.parseColor(temp_val
														.substring(17, temp_val.length() - 1));
											}
										} else if (temp_val
												.startsWith("display:")) {
											String dis;
											if ((l = temp_val.indexOf(";")) != -1) {
												dis = temp_val.substring(8, l);
												temp_val = temp_val.substring(
														l + 1, temp_val.length());
											} else {
												dis = temp_val.substring(8,
														temp_val.length() - 1);
											}
										} else {
											if ((l = temp_val.indexOf(";")) != -1) {
												temp_val = temp_val.substring(
														l + 1, temp_val.length());
											}
										}
										// Each declaration pauses the layout thread for 200 ms.
										try {
											Thread.sleep(200L);
										} catch (Exception e) {
										}
									} while (l != -1);
								}
							}
							if (divcolor != -1)
								g.setColor(divcolor);
							else
								g.setColor(defaultcolor);
							// a background region is needed
							if (divbgcolor != -1) {
								// Background regions are recorded only while outstyle is set, so a
								// div with only a text color gets no region.
								outstyle = true;
							}
							continue;
						}
						if (line.startsWith("<body")) {
							head = false;
							defaultcolor = 0;
							for (int j = 0; j < tokens.size(); j++) {
								String value;
								if ((value = (String) tokens.elementAt(j)).toLowerCase()
										.startsWith("bgcolor=")) {
									backgroundColor = UiUtil.parseColor(value
											.substring(9, value.length() - 1));
								} else if (value.toLowerCase().startsWith(
										"background=")) {
									// queue the background image, -1 marks
									// the page background
									Packet imgPack = new Packet((short) 999);
									// Target -1 marks the page background, so setImage stores this
									// image in backgroundImage instead of in a render item.
									imgPack.addEntry(new ElementAttribute(
											(short) 1, value.substring(12,
													value.length() - 1)));
									imgPack.addEntry(new ElementAttribute(
											(short) 2, -1));
									imagePackets.addElement(imgPack);
									MainCanvas.imageCount++;
								} else if (value.toLowerCase().equals(
										"stretched")) {
									// The bare attribute "stretched" makes paint scale the
									// background image to the whole view.
									stretchedBackground = true;
								}
							}
							continue;
						}
						if (line.startsWith("<p")) {
							// Each paragraph resets the text color to black unless it has its own
							// style="color:...".
							defaultcolor = 0;
							for (int j = 0; j < tokens.size(); j++) {
								String value;
								if ((value = (String) tokens.elementAt(j)).toLowerCase()
										.startsWith("style=\"color:")) {
									defaultcolor = UiUtil.parseColor(value.substring(
											13, value.length() - 1));
								}
							}
							g.setColor(defaultcolor);
							continue;
						}
						if (line.startsWith("<span")) {
							for (int j = 0; j < tokens.size(); j++) {
								String value;
								if ((value = (String) tokens.elementAt(j)).toLowerCase()
										.startsWith("style=\"color:")) {
									spancolor = UiUtil.parseColor(value
											.substring(13, value.length() - 1));
								}
							}
							g.setColor(spancolor);
							continue;
						}
						if (line.startsWith("<a")) {
							linkstag = true;
							// The link's start is the current item count, so it begins at the
							// first text run laid out after this tag. It is added to links only at
							// </a>.
							g.setColor(0, 0, 255); // links are blue
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
									Font.STYLE_UNDERLINED,
									g.getFont().getSize()));
							for (int j = 0; j < tokens.size(); j++) {
								String value;
								if ((value = (String) tokens.elementAt(j)).toLowerCase()
										.startsWith("href=")) {
									String href = value.substring(6, value
											.length() - 1);
									linkHref = UiUtil.resolveUrl(href, baseUrl);// resolve
																				// URL
																				// to
																				// absolute
								}
							}
							link = new MenuInfo(renderItems.size(), renderItems
									.size());
							link.label = linkHref;
							continue;
						}
						if (line.startsWith("<tag")) {
							// This works like <a>, but it stores the type in flags and the id in
							// tip, and it keeps href as written without resolving it against
							// baseUrl.
							linkstag = true;
							g.setColor(0, 0, 255); // links are blue
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
									Font.STYLE_UNDERLINED,
									g.getFont().getSize()));
							for (int j = 0; j < tokens.size(); j++) {
								String value;
								if ((value = (String) tokens.elementAt(j)).toLowerCase()
										.startsWith("id=")) {
									id = value.substring(4, value.length() - 1);
								} else if (value.toLowerCase().startsWith(
										"type=")) {
									tagType = Integer.parseInt(value.substring(
											6, value.length() - 1));
								} else if (value.toLowerCase().startsWith(
										"href=")) {
									linkHref = value.substring(6,
											value.length() - 1);
								}
							}
							link = new MenuInfo(renderItems.size(), renderItems
									.size());
							link.flags = tagType;
							link.tip = id;
							link.label = linkHref;
							continue;
						}
						if (line.startsWith("<img")) {
							String src = "";// Stores the 'src' attribute of the
											// image.
							int alignment = 0;
							boolean floating = false;
							int v_space = 0;
							int h_space = 0;
							lineheight = 0;
							for (int j = 0; j < tokens.size(); j++) {
								String value;
								if ((value = (String) tokens.elementAt(j)).toLowerCase()
										.startsWith("src=")) {
									src = value.substring(5, value.length() - 1);
								} else if (!center
										&& value.toLowerCase().startsWith(
												"style=\"float:")) {
									floating = true;
									if (value.toLowerCase().indexOf("right") != -1) {
										alignment = 2;
									}
								} else if (value.toLowerCase().startsWith(
										"hspace=")) {
									h_space = Integer.parseInt(value.substring(
											8, value.length() - 1));
								} else if (value.toLowerCase().startsWith(
										"vspace=")) {
									v_space = Integer.parseInt(value.substring(
											8, value.length() - 1));
								} else if (value.toLowerCase().startsWith(
										"width=")) {
									imagewidth = Integer.parseInt(value
											.substring(7, value.length() - 1));
								} else if (value.toLowerCase().startsWith(
										"height=")) {
									imageheight = Integer.parseInt(value
											.substring(8, value.length() - 1));
								}
							}
							// maxLineWidth is raised only when the image width alone exceeds the
							// current maximum; the hspace is added after that comparison.
							if (imagewidth > maxLineWidth)
								maxLineWidth = imagewidth + (h_space * 2);
							// the image URL and its render item index
							Packet imgPack = new Packet((short) 999);
							// Queue entry 1 holds the source and entry 2 holds the index of the
							// image item added just below.
							imgPack.addEntry(new ElementAttribute((short) 1, src));
							imgPack.addEntry(new ElementAttribute((short) 2,
									renderItems.size()));
							imagePackets.addElement(imgPack);
							// An image wider than the text area starts a block of its own. One at
							// most half as wide, outside centering, can float. Any other image is
							// placed as a block, centered when <center> is active.
							if (imagewidth > textWidth) {
								renderItems.addElement(createImageItem(null,
										h_space, ytag + v_space, 0, imagewidth,
										imageheight));
								ytag += imageheight + (v_space * 2);
							} else if (imagewidth <= textWidth / 2 && !center) {
								renderItems.addElement(createImageItem(null,
										h_space, ytag + v_space,
										center ? 1 : alignment,
										imagewidth, imageheight));
								if (floating) {
									// the following text flows beside the image
									below_layer = ytag + imageheight
											+ (v_space * 2);
									// For example, with ytag 30, height 40 and vspace 2,
									// below_layer is 74; with width 50 and hspace 4, the text
									// beside the image starts at x 58.
									start_x = float_indent = imagewidth + h_space * 2;
									end_x = float_indent;
								} else {
									ytag += imageheight + (v_space * 2);
								}
							} else {
								renderItems.addElement(createImageItem(null,
										h_space, ytag + v_space,
										center ? 1 : alignment,
										imagewidth, imageheight));
								ytag += imageheight + (v_space * 2);
							}
							MainCanvas.imageCount++;
							continue;
						}
						if (line.startsWith("<form")) {
							String method = "get"; // These are default
													// values
							String action = "";
							for (int j = 0; j < tokens.size(); j++) {
								String value;
								if ((value = (String) tokens.elementAt(j)).toLowerCase()
										.startsWith("method=")) {
									method = value.substring(8,
											value.length() - 1).toLowerCase();
								} else if (value.toLowerCase().startsWith(
										"action=")) {
									action = value.substring(8,
											value.length() - 1);
									// The action is resolved against baseUrl. Without a method
									// attribute the form uses "get".
									action = UiUtil.resolveUrl(action, baseUrl);
								}
							}
							// Prepare the form to receive inputs
							currentForm = new RequestBuilder(method, action);
							continue;
						}
						if (line.startsWith("<input")) {
							String type = "";
							String name = "";
							String value = "";
							String alt = "";
							int size = 5;
							boolean checked = false;
							for (int j = 0; j < tokens.size(); j++) {
								String token;
								if ((token = (String) tokens.elementAt(j)).toLowerCase()
										.startsWith("type=")) {
									type = token.substring(6, token.length() - 1);
								} else if (token.toLowerCase().startsWith(
										"name=")) {
									name = token.substring(6,
											token.length() - 1);
								} else if (token.toLowerCase().startsWith(
										"value=")) {
									value = token
											.substring(7, token.length() - 1);
								} else if (token.toLowerCase().equals("checked")) {
									checked = true;
								} else if (token.toLowerCase().startsWith(
										"alt=")) {
									alt = token.substring(5, token.length() - 1);
								} else if (token.toLowerCase().startsWith(
										"size=")) {
									size = Integer.parseInt(token.substring(6,
											token.length() - 1));
								}
							}
							// For example, <input name="q"> is laid out as a text box that is half
							// of textWidth wide, because size defaults to 5.
							if (type.length() == 0)// If type is not found, then
													// input tag is a text box
								type = "text";
							// Hidden inputs go straight into the form's parameters and get no
							// render item. Outside a form they add nothing.
							if (type.equals("hidden") && currentForm != null) {
								currentForm.params.addElement(new HiddenInput(
										name, value));
								continue;
							}
							if (!type.equals("text") && !type.equals("password")) {
								if (!type.equals("submit") && !type.equals("reset")) {
									// Checkboxes do not end the line. The box is 12 pixels wide,
									// the text after it starts at x 18, and the line is at least
									// 12 pixels high. Any other type falls through and adds
									// nothing.
									if (type.equals("checkbox")) {
										link = new MenuInfo(renderItems.size(),
												renderItems.size());
										links.addElement(link);
										if (currentForm != null)
											currentForm.addParamRef(renderItems.size());
										RenderItem item = new RenderItem();
										item.checkbox = new Checkbox(name, checked);
										item.kind = 3;
										item.left = start_x + 2;
										item.top = ytag;
										item.right = start_x + 2 + 12;
										item.bottom = ytag + lineHeight;
										renderItems.addElement(item);
										float_indent = 18;
										start_x = 18;
										end_x = 18;
										lineheight = g.getFont().getHeight() > 12 ? g
												.getFont().getHeight() : 12;
									}
									continue;
								}
								// submit and reset buttons
								link = new MenuInfo(renderItems.size(),
										renderItems.size());
								links.addElement(link);
								if (currentForm != null)
									currentForm.addParamRef(renderItems.size());
								int buttonWidth = g.getFont().stringWidth(value);
								RenderItem item = new RenderItem();
								item.button = new Button(name, value);
								item.kind = 2;
								// Buttons are sized from the width of their value text in the
								// current font.
								item.formIndex = forms.size();
								item.left = start_x;
								item.top = ytag;
								item.right = start_x + buttonWidth;
								item.bottom = ytag + lineHeight;
								renderItems.addElement(item);
							} else {
								boolean password = false;
								if (type.equals("password")) {
									password = true;
								}
								// For example, with a textWidth of 163, size 5 gives 81, size 7
								// gives 40*3 = 120, and any other size gives 159.
								int fieldWidth;
								if (size == 5)
									fieldWidth = textWidth / 2;
								else if (size == 7)
									fieldWidth = (textWidth / 4) * 3;
								else
									fieldWidth = textWidth - 4;
								link = new MenuInfo(renderItems.size(),
										renderItems.size());
								links.addElement(link);
								if (currentForm != null)
									currentForm.addParamRef(renderItems.size());
								RenderItem item = new RenderItem();
								item.textField = new TextField(name, value, alt,
										password);
								item.kind = 4;
								item.left = start_x;
								item.top = ytag;
								item.right = start_x + fieldWidth;
								item.bottom = ytag + lineHeight;
								renderItems.addElement(item);
							}
							// Text fields, password fields and buttons always end the line and
							// advance it by one lineHeight.
							start_x = 2;
							end_x = 2;
							ytag += lineHeight;
							contentHeight = ytag;
							lineheight = g.getFont().getHeight();
							continue;
						}
						if (line.startsWith("<select")) {
							// While combo is set, text lines become the label of the current
							// option instead of being laid out.
							combo = true;
							int size = 5;
							String name = "";
							for (int j = 0; j < tokens.size(); j++) {
								String value;
								if ((value = (String) tokens.elementAt(j)).toLowerCase()
										.startsWith("name=")) {
									name = value.substring(6, value.length() - 1);
								} else if (value.toLowerCase().startsWith(
										"size=")) {
									size = Integer.parseInt(value.substring(6,
											value.length() - 1));
								}
							}
							int listWidth;
							if (size == 5)
								listWidth = textWidth / 2;
							else if (size == 7)
								listWidth = (textWidth / 4) * 3;
							else
								listWidth = textWidth - 4;
							lst = new ScrollList(name, start_x, ytag, 0,
									listWidth, null);
							lst.items = new Vector();
							continue;
						}
						if (line.startsWith("<option")) {
							String value = "";
							for (int k = 0; k < tokens.size(); k++) {
								String token;
								if ((token = (String) tokens.elementAt(k)).toLowerCase()
										.startsWith("value=")) {
									value = token.substring(7, token.length() - 1);
								} else if (token.toLowerCase().equals("selected")) {
									// The selected index is the option's future position, because
									// </option> appends it after this point.
									lst.selected = lst.items.size();
								}
							}
							opt = new Param(null, value);
						}
					} else {
						// Outside a select, text is decoded and wrapped into runs. Inside one, the
						// line becomes the label of the pending option.
						if (!combo) {
							// replace numeric entities by '*' and decode the
							// named ones
							if (line.indexOf('&') >= 0) {
								int h;
								// Each numeric entity becomes one '*'; for example, A&#233;B
								// becomes A*B. An "&#" with no ';' after it stops the loop and is
								// left unchanged.
								while ((h = line.indexOf("&#")) != -1) {
									int e = h;
									int len = line.length();
									for (int y = h; y < len; y++) {
										if (line.charAt(y) == ';') {
											e = y;
											break;
										}
									}
									if (e == h)
										break;
									line = line.substring(0, h) + "*" + line.substring(e + 1);
								}
								line = UiUtil.replaceAll(line, "&copy;", "(c)");
								// &amp; is decoded after the others are handled, so "&amp;lt;"
								// becomes "&lt;" and not "<".
								line = UiUtil.replaceAll(line, "&amp;", "&");
								line = UiUtil.replaceAll(line, "&lt;", "<");
								line = UiUtil.replaceAll(line, "&gt;", ">");
								line = UiUtil.replaceAll(line, "&nbsp;", " ");
							}
							// Words are split on single spaces. For example, a line that starts
							// with a space after &nbsp; decoding yields " " as its first word, and
							// two spaces in a row yield an empty word.
							Vector words = new Vector();
							int wordStart = 0;
							while (true) {
								int pos = line.indexOf(" ", wordStart);
								if (pos > 0) {
									words.addElement(line.substring(wordStart,
											pos));
								} else if (pos == 0) {
									words.addElement(" ");
								} else {
									words.addElement(line.substring(wordStart,
											line.length()));
									break;
								}
								wordStart = pos + 1;
							}
							// The line height grows to the tallest font used on the current line.
							lineheight = (lineheight > g.getFont().getHeight()) ? lineheight
									: g.getFont().getHeight();
							// The background region starts at the left edge of the screen when the
							// text begins a line, and otherwise at end_x.
							if (outstyle) {
								region = new ColorRegion(divbgcolor,
										(end_x == 2) ? 0 : end_x, ytag);
							}
							for (int j = 0; j < words.size(); j++) {
								int wordWidth = g.getFont().stringWidth(
										words.elementAt(j).toString());
								// There are four cases: the word joins the buffer after a space;
								// the word starts an empty buffer; the word is wider than a whole
								// line and is broken into pieces; or the buffer is emitted and the
								// word starts the next line.
								if (wordBuffer.length() > 0
										&& g.getFont().stringWidth(" ") + wordWidth <= textWidth
												- end_x) {
									// the word fits on the current line
									wordBuffer = wordBuffer.concat(" "
											+ words.elementAt(j));
									end_x += g.getFont().stringWidth(" ") + wordWidth;
								} else if (wordBuffer.length() == 0
										&& g.getFont().stringWidth(words
												.elementAt(j).toString()) <= textWidth
												- end_x) {
									wordBuffer = words.elementAt(j).toString();
									end_x += wordWidth;
								} else if (g.getFont().stringWidth(words.elementAt(j).toString()) > textWidth
										- float_indent) {
									// the word is wider than a line, so it is
									// broken into pieces
									String temp_str = words.elementAt(j).toString();
									do {
										int counter = 0;
										// counter ends as the number of characters that fit. With
										// text already in the buffer, the break comes at the first
										// character that would not fit after it.
										while (temp_str.length() >= counter + 1) {
											if (wordBuffer.length() > 0
													&& defaultFont.stringWidth(wordBuffer
															+ " "
															+ temp_str.substring(0, counter + 1)) <= textWidth
															- float_indent) {
												counter++;
												continue;
											}
											if (wordBuffer.length() != 0
													|| defaultFont.stringWidth(temp_str
															.substring(0, counter + 1)) > textWidth
															- float_indent) {
												break;
											}
											counter++;
										}
										if (wordBuffer.length() > 0) {
											renderItems.addElement(createTextItem(
													wordBuffer + " " + temp_str.substring(0, counter),
													g, start_x, ytag, 0,
													linkstag ? 7 : 1));
										} else {
											renderItems.addElement(createTextItem(
													temp_str.substring(0, counter),
													g, start_x, ytag, 0,
													linkstag ? 7 : 1));
										}
										wordBuffer = "";
										temp_str = temp_str.substring(counter,
												temp_str.length());
										if (outstyle) {
											region.right = MainCanvas.screenWidth;
											region.bottom = ytag + lineheight;
											colorRegions.addElement(region);
										}
										ytag += lineheight;
										lineheight = g.getFont().getHeight();
										// Lines that are still above a floating image's bottom
										// keep the float indent. Once below it, the indent and the
										// image height are reset.
										if (ytag < below_layer) {
											start_x = float_indent;
											end_x = wordWidth + float_indent;
											if (outstyle) {
												region = new ColorRegion(divbgcolor,
														float_indent, ytag);
											}
										} else {
											start_x = 2;
											end_x = wordWidth + 2;
											float_indent = 0;
											imageheight = 0;
											if (outstyle) {
												region = new ColorRegion(divbgcolor,
														0, ytag);
											}
										}
									} while (defaultFont.stringWidth(temp_str) > textWidth
											- float_indent);
									wordBuffer = temp_str;
								} else {// Else we create a new line
										// and set writing position to the left
										// corner again.
									if (j != 0) {
										// On the first word the buffer is empty, so there is
										// nothing to emit; the line simply advances.
										renderItems.addElement(createTextItem(
												wordBuffer, g, start_x, ytag, 0,
												linkstag ? 7 : 1));
										if (outstyle) {
											region.right = MainCanvas.screenWidth;
											region.bottom = ytag
													+ g.getFont().getHeight();
											colorRegions.addElement(region);
										}
										if (linkHref != null)
											link.level = renderItems.size() - 1;
									}
									for (int x = renderItems.size() - 1; center
											&& x >= 0
											&& (((RenderItem) renderItems.elementAt(x)).kind == 1 || ((RenderItem) renderItems
													.elementAt(x)).kind == 7)
											&& ((RenderItem) renderItems.elementAt(x)).top == ytag; x--) {
										((RenderItem) renderItems.elementAt(x)).left += (textWidth - end_x) / 2;
									}
									// The word that did not fit becomes the start of the new line,
									// and end_x is set to its width after the line's left edge.
									wordBuffer = words.elementAt(j).toString();
									ytag += lineheight;
									lineheight = g.getFont().getHeight();
									if (ytag < below_layer) {
										start_x = float_indent;
										end_x = wordWidth + float_indent;
										if (outstyle) {
											region = new ColorRegion(divbgcolor,
													float_indent, ytag);
										}
									} else {
										start_x = 2;
										end_x = wordWidth + 2;
										float_indent = 0;
										imageheight = 0;
										if (outstyle) {
											region = new ColorRegion(divbgcolor,
													0, ytag);
										}
									}
								}
								if (wordBuffer != null && wordBuffer.length() > 0
										&& j == words.size() - 1) {
									renderItems.addElement(createTextItem(
											wordBuffer, g, start_x, ytag, 0,
											linkstag ? 7 : 1));
									// The run ends here but the line stays open: the next run, for
									// example text after </b>, continues on the same row one space
									// width further on. For example, end_x 60 plus a space of 3
									// makes both start_x and end_x 63.
									start_x = end_x += g.getFont()
											.stringWidth(" ");/* a separation space is between each two words */
									wordBuffer = "";
									if (linkHref != null)
										link.level = renderItems.size() - 1;
									if (outstyle) {
										region.right = MainCanvas.screenWidth;
										region.bottom = ytag + lineheight;
										colorRegions.addElement(region);
									}
								}
							}
							continue;
						}
						// inside a select the text is the option's label
						opt.label = line;
					}
				}
				// One more band is kept free for the horizontal scroll arrows. For example, with
				// viewHeight 208 and topPad 14, viewBottom is 166 instead of 180.
				if (maxLineWidth > textWidth) { // a horizontal scroll line is
												// needed
					viewBottom = viewHeight - 3 * topPad;
				} else {
					viewBottom = viewHeight - 2 * topPad;
				}
				// first link selected by default
				if (links.size() > 0) {
					selectedLink = 0;
				}
				// imageIndex is 1-based: packet imageIndex - 1 is the one being loaded, and
				// setImage moves on from it.
				if (imagePackets.size() > 0) {
					MainCanvas.imageCount = imagePackets.size();
					MainCanvas.imageIndex = 1;
				}
				// Only the first image is requested here. Each reply to setImage requests the
				// next, so image requests never overlap.
				if (imagePackets.size() > 0)
					protocol.sendIntRequest(((Packet) imagePackets.elementAt(MainCanvas.imageIndex - 1))
							.getString((short) 1),
							((Packet) imagePackets.elementAt(MainCanvas.imageIndex - 1))
									.getInt((short) 2).intValue());
			}
		}
	}

	/**
	 * The run's box is measured with the font on g at the time of the call, so the box matches the
	 * style that was current when the run was laid out.
	 */
	private static RenderItem createTextItem(String text, Graphics g, int left,
			int top, int reserved, int kind) {
		RenderItem item = new RenderItem();
		item.kind = kind;
		item.textRun = new TextRun(g, text);
		item.left = left;
		item.top = top;
		item.right = left + g.getFont().stringWidth(text);
		item.bottom = top + g.getFont().getHeight();
		return item;
	}

	/**
	 * For alignment 1 the left edge is centered in the text area; for example, (163 / 2) - (50 /
	 * 2) = 56. The image is left null until setImage fills it.
	 */
	private static RenderItem createImageItem(Image image, int left, int top,
			int alignment, int width, int height) {
		RenderItem item = new RenderItem();
		item.kind = 5;
		if (alignment == 1) {
			item.left = textWidth / 2 - width / 2;
		} else {
			item.left = left;
		}
		item.top = top;
		item.right = left + width;
		item.bottom = top + height;
		item.image = null;
		return item;
	}

	/**
	 * Stores a loaded image and requests the next one that is not loaded yet.
	 */
	public final void setImage(byte[] data, int itemIndex, int format) {
		// Nothing happens unless layout queued images. All updates hold the renderItems lock, so
		// they cannot interleave with a layout that is replacing the items.
		if (imagePackets.size() > 0) {
			synchronized (renderItems) {
				if (data != null) {
					Image image;
					// Format 1 data goes through decodeImage frame by frame; any other data is
					// decoded as a single image. A target of -1 sets the page background.
					if (format == 1) {
						image = decodeImage(data);
					} else {
						image = Image.createImage(data, 0, data.length);
					}
					if (itemIndex != -1) {
						((RenderItem) renderItems.elementAt(itemIndex)).image = image;
					} else {
						backgroundImage = image;
					}
				}
				// The queue advances even when data is null, so an image that failed to load is
				// skipped rather than retried.
				MainCanvas.imageIndex++;
				Image image = null;
				while (MainCanvas.imageIndex <= MainCanvas.imageCount) {
					String src = ((Packet) imagePackets.elementAt(MainCanvas.imageIndex - 1)).getString((short) 1);
					int target = ((Packet) imagePackets.elementAt(MainCanvas.imageIndex - 1)).getInt((short) 2).intValue();
					// reuse an image with the same source if it was loaded
					int earlier = 0;
					// The search runs up to and including the current packet, so it always finds a
					// match. image stays null unless an earlier packet with the same source
					// already has its image. For example, with the queue [a→3, b→5, a→8], once a
					// and b have arrived, item 8 gets the image of item 3 and no request is sent.
					while (earlier <= MainCanvas.imageIndex - 1) {
						if (!((Packet) imagePackets.elementAt(earlier)).getString((short) 1).equals(src)) {
							earlier++;
							continue;
						}
						int earlierTarget;
						if ((earlierTarget = ((Packet) imagePackets.elementAt(earlier)).getInt((short) 2).intValue()) != -1) {
							image = ((RenderItem) renderItems.elementAt(earlierTarget)).image;
						} else {
							image = backgroundImage;
						}
						break;
					}
					// A request is sent for the first packet whose image is not yet available, and
					// this method returns until that reply arrives.
					if (image == null) {
						protocol.sendIntRequest(((Packet) imagePackets.elementAt(MainCanvas.imageIndex - 1)).getString((short) 1),
								((Packet) imagePackets.elementAt(MainCanvas.imageIndex - 1)).getInt((short) 2).intValue());
						return;
					}
					((RenderItem) renderItems.elementAt(target)).image = image;
					MainCanvas.imageIndex++;
				}
				return;
			}
		}
	}

	/**
	 * Frames are read until none are left or reading throws. The image from the last successful
	 * read is returned, or null if no frame could be read.
	 */
	public static Image decodeImage(byte[] data) {
		FrameReader reader = new FrameReader(data);
		Image image = null;
		while (reader.hasNext()) {
			try {
				image = reader.readImage();
			} catch (Exception e) {
				break;
			}
			reader.next();
		}
		reader.close();
		return image;
	}

	/**
	 * Paints the page; returns whether a focused item was drawn.
	 */
	public final boolean paint(Graphics graphics) {
		int firstItem = -1;
		int lastItem = -1;
		boolean linkVisible = false;
		// The whole view is cleared with the page color first, so everything drawn after it is
		// layered on top.
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		if (backgroundImage != null) {
			if (this.stretchedBackground) {
				graphics.drawImage(UiUtil.scaleImage(backgroundImage, viewWidth, viewHeight), 0, 0,
						Graphics.TOP | Graphics.LEFT);
			} else {
				// An unstretched background is centered horizontally on the text area, not on the
				// full view width.
				graphics.drawImage(backgroundImage, textWidth / 2, viewHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		// A focused link highlights every render item from its start index to its level index,
		// inclusive.
		if (selectedLink != -1) {
			firstItem = ((MenuInfo) links.elementAt(selectedLink)).start;
			lastItem = ((MenuInfo) links.elementAt(selectedLink)).level;
		}
		if (colorRegions.size() > 0) {
			ColorRegion region;
			for (int r = 0; r <= colorRegions.size() - 1
					&& (region = (ColorRegion) colorRegions.elementAt(r)).top <= viewBottom; r++) {
				// Regions are offset by the header height from MainCanvas, while items below are
				// offset by topPad.
				if (region.bottom >= scrollY) {
					int offsetX = -scrollX;
					int offsetY = MainCanvas.headerHeight + 2 - scrollY;
					if (region.color != -1) {
						graphics.setColor(region.color);
						graphics.fillRect(region.left + offsetX, region.top + offsetY,
								region.right - region.left, region.bottom - region.top);
					}
				}
			}
		}
		RenderItem item;
		// Both loops stop at the first entry whose top passes viewBottom, so they rely on items
		// being in layout order. Entries whose bottom is above scrollY are skipped.
		for (int index = 0; index <= renderItems.size() - 1
				&& (item = (RenderItem) renderItems.elementAt(index)).top <= viewBottom; index++) {
			// linkVisible is set for any focused item the loop reaches, including one whose bottom
			// is above scrollY.
			boolean focused = selectedLink != -1 && index >= firstItem && index <= lastItem;
			if (focused) {
				linkVisible = true;
			}
			if (item.bottom >= scrollY) {
				if (item.kind != 1 && item.kind != 7) {
					if (item.kind == 5) {
						// An image that has not arrived yet is drawn as a 12 by 12 icon at the
						// center of its box; which icon depends on animating.
						if (item.image != null) {
							graphics.drawImage(item.image, item.left - scrollX, item.top - scrollY + topPad,
									Graphics.TOP | Graphics.LEFT);
							if (focused) {
								graphics.setColor(251, 202, 106);
								graphics.drawRect(item.left - scrollX, item.top - scrollY + topPad + 1,
										item.right - item.left - scrollX, item.bottom - item.top - 2);
								statusText = "Go!";
							}
						} else {
							// placeholder while the image is loading
							graphics.drawRGB(animating ? MainCanvas.getIcon(33) : MainCanvas.getIcon(37), 0, 12,
									item.left + (item.right - item.left) / 2 - scrollX,
									item.top + (item.bottom - item.top) / 2 - scrollY + topPad, 12, 12, true);
						}
					} else if (item.kind == 4) {
						TextField field = item.textField;
						int x1 = item.left - scrollX;
						int y1 = item.top - scrollY + topPad;
						int x2 = item.right - scrollX;
						int y2 = item.bottom - scrollY + topPad;
						UiUtil.drawInputBox(graphics, x1, x2, y1, y2);
						if (focused) {
							UiUtil.drawInputFocus(graphics, x1, x2, y1, y2);
							if (field.label != null) {
								statusText = field.label;
							}
						}
						graphics.setColor(0, 0, 0);
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						String shown = "";
						// Password text is shown as one '*' per character; for example, "abc"
						// shows as "***".
						if (field.password) {
							for (int c = 0; c < field.text.length(); c++) {
								shown = shown + "*";
							}
						} else {
							shown = field.text;
						}
						graphics.setColor(0, 0, 0);
						graphics.drawString(MainCanvas.fitText(shown, x2 - x1 - 10, graphics), x1 + 2, y1 + 1,
								Graphics.TOP | Graphics.LEFT);
					} else if (item.kind == 2) {
						item.button.paint(graphics, item.left - scrollX, item.top - scrollY + topPad,
								item.bottom - scrollY + topPad, focused);
					} else if (item.kind == 6) {
						ScrollList list = item.list;
						int x1 = item.left - scrollX;
						int y1 = item.top - scrollY + topPad;
						int x2 = item.right - scrollX;
						int y2 = item.bottom - scrollY + topPad;
						UiUtil.drawInputBox(graphics, x1, x2, y1, y2);
						if (focused) {
							UiUtil.drawListFocus(graphics, x1, x2, y1, y2);
						}
						graphics.setColor(0, 0, 0);
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						MainCanvas.drawDownArrow(graphics, x2 - 10, y1 + lineHeight / 2);
						// The list shows only its selected item's label, so it needs at least one
						// item and a valid selected index.
						graphics.drawString(MainCanvas.fitText(((Param) list.items.elementAt(list.selected)).label,
								x2 - x1 - 10, graphics), x1 + 2, y1 + 1, Graphics.TOP | Graphics.LEFT);
					} else if (item.kind == 8) {
						item.textArea.paint(graphics, item.left - scrollX, item.top - scrollY + topPad,
								item.right - scrollX, item.bottom - scrollY + topPad, focused);
					} else if (item.kind == 3) {
						Checkbox checkbox = item.checkbox;
						int x = item.left - scrollX;
						int y = item.top - scrollY + topPad;
						if (focused) {
							// The checkbox icon is chosen from two pairs, one for focused and one
							// for unfocused, each split by checked state.
							graphics.drawRGB(MainCanvas.getIcon(checkbox.checked ? 3 : 2), 0, 12, x, y + 1, 12,
									12, true);
						} else {
							graphics.drawRGB(MainCanvas.getIcon(checkbox.checked ? 1 : 0), 0, 12, x, y + 1, 12,
									12, true);
						}
					}
				} else {
					TextRun run = item.textRun;
					int x = item.left - scrollX;
					int y = item.top - scrollY + topPad;
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, run.style, run.size));
					// A focused text run gets a filled box and a dotted outline sized to its text.
					// The stroke style is restored so later drawing stays solid.
					if (focused) {
						graphics.setColor(14017530);
						graphics.fillRect(x, y, graphics.getFont().stringWidth(run.text),
								graphics.getFont().getHeight());
						graphics.setColor(0, 0, 0);
						graphics.setStrokeStyle(Graphics.DOTTED);
						graphics.drawRect(x, y, graphics.getFont().stringWidth(run.text),
								graphics.getFont().getHeight());
						statusText = "Open link";
						graphics.setStrokeStyle(Graphics.SOLID);
					}
					graphics.setColor(run.color);
					graphics.drawString(run.text, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (animating) {
			graphics.drawRGB(MainCanvas.getIcon(caretFrame), 0, 12, textWidth, MainCanvas.screenHeight - 2 * topPad,
					12, 12, true);
		}
		UiUtil.drawTitleBar(graphics, title, topPad, true);
		// statusText is static and is not cleared here, so the last focused item's hint stays
		// until a scroll method clears it.
		if (statusText != null) {
			graphics.drawString(MainCanvas.fitText(statusText, viewWidth - topPad, graphics), 2, viewHeight - topPad,
					Graphics.TOP | Graphics.LEFT);
		}
		// The open list's popup is drawn after the page so it covers the items, but before the
		// scroll arrows.
		if (MainCanvas.listOpen) {
			((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink)).start)).list.paintPopup(graphics);
		}
		if (scrollY > 0) {
			MainCanvas.drawUpArrow(graphics, viewWidth - topPad / 2, topPad + 4);
		}
		if (viewBottom < contentHeight) {
			MainCanvas.drawDownArrow(graphics, viewWidth - topPad / 2, viewHeight - 2 * topPad);
		}
		if (scrollX > 0) {
			MainCanvas.drawLeftArrow(graphics, 2, viewHeight - 2 * topPad + 6);
		}
		// For example, with maxLineWidth 300, textWidth 163 and scrollX 120, 17 pixels remain, so
		// the right arrow is shown.
		if (maxLineWidth > textWidth && maxLineWidth - scrollX - textWidth > 0) {
			MainCanvas.drawRightArrow(graphics, viewWidth - topPad, viewHeight - 2 * topPad + 6);
		}
		return linkVisible;
	}

	/**
	 * Activates the selected item; for links and form submits the request
	 * data is returned.
	 */
	public final String[] activateSelected() {
		// This needs a selected link; with selectedLink at -1 the lookup in links fails.
		synchronized (this) {
			RenderItem item;
			if ((item = (RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink)).start)).kind == 7
					|| item.kind == 5) {
				String[] result = new String[3];
				int type;
				// For link text and images: flags 0 or 4 return the type and the resolved href;
				// type 2 returns "2" and the tag id; other types return only the type. The third
				// slot is never filled.
				if ((type = ((MenuInfo) links.elementAt(selectedLink)).flags) != 0 && type != 4) {
					if (type == 2) {
						result[0] = "2";
						result[1] = ((MenuInfo) links.elementAt(selectedLink)).tip;
					} else {
						result[0] = String.valueOf(((MenuInfo) links.elementAt(selectedLink)).flags);
					}
				} else {
					result[0] = String.valueOf(type);
					result[1] = ((MenuInfo) links.elementAt(selectedLink)).label;
				}
				return result;
			}
			// A button returns the request built by its form, found by the formIndex recorded at
			// layout.
			if (item.kind == 2) {
				RequestBuilder form;
				return (form = (RequestBuilder) forms.elementAt(item.formIndex)).build();
			}
			// Lists, checkboxes and input fields are changed in place or handed to the canvas
			// editor, and null is returned. Text fields are edited with a limit of 320, text areas
			// with their own size.
			if (item.kind == 6) {
				MainCanvas.listOpen = true;
			} else if (item.kind == 3) {
				item.checkbox.checked = !item.checkbox.checked;
			} else if (item.kind == 4) {
				canvas.openTextEditor(item.textField.label, item.textField.text, 320, 0, 47);
			} else if (item.kind == 8) {
				canvas.openTextEditor(item.textArea.label, item.textArea.text, item.textArea.size, 0, 47);
			}
			return null;
		}
	}

	/**
	 * Restores the saved selection of the selected list.
	 */
	public final void cancelListSelection() {
		synchronized (this) {
			RenderItem item;
			// This only acts when the selected link starts at a list; the list is locked while its
			// selection is restored.
			if ((item = (RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink)).start)).kind == 6) {
				ScrollList list = item.list;
				synchronized (list) {
					list.selected = list.savedSelection;
				}
			}
		}
	}

	/**
	 * Sets the text of the selected text field or text area.
	 */
	public final void setInputText(String text) {
		synchronized (this) {
			RenderItem item;
			// The text goes to whichever field or area the selected link starts at; any other kind
			// is left unchanged.
			if ((item = (RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink)).start)).kind == 4) {
				item.textField.text = text;
			} else if (item.kind == 8) {
				item.textArea.text = text;
			}
		}
	}

	public final void pageUp() {
		synchronized (this) {
			if (!MainCanvas.listOpen) {
				if (scrollY == 0) {
					return;
				}
				// For example, with scrollY 300 and visibleHeight 180, the view becomes 120 to
				// 300. Near the top it snaps to 0.
				if (scrollY - visibleHeight > 0) {
					viewBottom = scrollY;
					scrollY -= visibleHeight;
				} else {
					scrollY = 0;
					viewBottom = contentHeight > visibleHeight ? visibleHeight : contentHeight;
				}
				// select the first link inside the new view
				boolean found = false;
				// The loop moves past links whose first item is at or above scrollY. The first
				// later link that starts above viewBottom is selected; if none does, the last link
				// passed is kept. For example, with link tops 10, 150 and 320 and a view from 120
				// to 300, link 1 is selected.
				int next = 0;
				int last = 0;
				while (next + 1 <= links.size() - 1) {
					last = next;
					int top;
					if ((top = ((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(next + 1)).start)).top) <= scrollY) {
						next++;
						continue;
					}
					if (top < viewBottom) {
						next++;
						found = true;
					}
					break;
				}
				if (found) {
					selectedLink = next;
				} else {
					selectedLink = last;
				}
			}
		}
		((Canvas) canvas).repaint();
	}

	public final void pageDown() {
		synchronized (this) {
			if (!MainCanvas.listOpen) {
				// Paging down at the end does nothing and does not repaint.
				if (viewBottom == contentHeight) {
					return;
				}
				// The last page is aligned to the end; for example, with contentHeight 500,
				// viewBottom 400 and a page of 180, the view becomes 320 to 500.
				if (viewBottom + visibleHeight <= contentHeight) {
					scrollY = viewBottom;
					viewBottom += visibleHeight;
				} else {
					viewBottom = contentHeight;
					scrollY = contentHeight <= visibleHeight ? 0 : contentHeight - visibleHeight;
				}
				// select the first link inside the new view
				boolean found = false;
				int next = 0;
				int last = 0;
				while (next + 1 <= links.size() - 1) {
					last = next;
					int top;
					if ((top = ((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(next + 1)).start)).top) <= scrollY) {
						next++;
						continue;
					}
					if (top < viewBottom) {
						next++;
						found = true;
					}
					break;
				}
				if (found) {
					selectedLink = next;
				} else {
					selectedLink = last;
				}
			}
		}
		((Canvas) canvas).repaint();
	}

	public final void scrollDown() {
		synchronized (this) {
			if (MainCanvas.listOpen) {
				((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink)).start)).list.selectNext();
			} else {
				if (selectedLink != -1 && selectedLink < links.size() - 1) {
					int candidate = selectedLink;
					int currentTop = ((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(candidate)).start)).top;
					int nextTop = 0;
					boolean found = false;
					// This finds the next link whose first item is on a different row from the
					// current one. Links on the same row are reached with scrollRight instead.
					for (; candidate + 1 <= links.size() - 1; candidate++) {
						if ((nextTop = ((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(candidate + 1)).start)).top) != currentTop) {
							candidate++;
							found = true;
							break;
						}
					}
					// For example, with scrollY 100 and pageDownStep 108, a row at 190 takes focus
					// without scrolling, while a row at 250 is left for later and the page
					// scrolls.
					if (found) {
						if (viewBottom >= contentHeight || nextTop < pageDownStep + scrollY) {
							selectedLink = candidate;
						}
						if (nextTop < pageDownStep + scrollY) {
							((Canvas) canvas).repaint();
							return;
						}
					}
				}
				// The page scrolls by 20 pixels, or by whatever is left when that is less.
				if (viewBottom < contentHeight) {
					if (contentHeight - viewBottom > 20) {
						scrollY += 20;
						viewBottom += 20;
					} else {
						scrollY += contentHeight - viewBottom;
						viewBottom = contentHeight;
					}
				}
				// If no link was focused, link 0 gets focus once its top comes within pageDownStep
				// of the view.
				if (selectedLink == -1 && links.size() > 0
						&& ((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(0)).start)).top < scrollY + pageDownStep) {
					selectedLink = 0;
				}
				statusText = null;
			}
		}
		((Canvas) canvas).repaint();
	}

	public final void scrollUp() {
		synchronized (this) {
			if (MainCanvas.listOpen) {
				((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink)).start)).list.selectPrevious();
			} else {
				if (selectedLink > 0) {
					int candidate = selectedLink;
					int currentTop = ((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(candidate)).start)).top;
					int previousTop = 0;
					boolean found = false;
					// This mirrors scrollDown: it finds the nearest earlier link on a different
					// row.
					for (; candidate - 1 >= 0; candidate--) {
						if ((previousTop = ((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(candidate - 1)).start)).top) != currentTop) {
							candidate--;
							found = true;
							break;
						}
					}
					// A previous row below pageUpStep + scrollY takes focus without scrolling. At
					// the top of the page the previous row always takes focus.
					if (found && (scrollY == 0 || previousTop > pageUpStep + scrollY)) {
						selectedLink = candidate;
						if (previousTop > pageUpStep + scrollY) {
							return;
						}
					}
				}
				if (scrollY == 0) {
					return;
				}
				// The page scrolls back by 20 pixels, stopping at the top.
				if (scrollY > 20) {
					scrollY -= 20;
					viewBottom -= 20;
				} else {
					viewBottom -= scrollY;
					scrollY = 0;
				}
				statusText = null;
			}
			return;
		}
	}

	public static void pushHistory(String url) {
		// Only a URL that differs from the last entry is added; for example, [a, b] stays the same
		// on push b, and becomes [a, b, a] on push a.
		if (history.size() == 0) {
			history.addElement(url);
			return;
		}
		if (!history.lastElement().toString().equals(url)) {
			history.addElement(url);
		}
	}

	public static String popHistory() {
		if (history.size() == 0) {
			return null;
		}
		// The current page is dropped and the one before it is returned. With a single entry,
		// null is returned.
		history.removeElementAt(history.size() - 1);
		if (history.size() == 0) {
			return null;
		}
		return history.lastElement().toString();
	}

	public final boolean scrollLeft() {
		synchronized (this) {
			if (!MainCanvas.listOpen) {
				// Focus moves only between links on the same row. A previous link on another row
				// returns false without scrolling. The focus moves to the previous link when its
				// left edge is right of scrollX.
				if (selectedLink > 0) {
					int currentTop = ((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink)).start)).top;
					if (((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink - 1)).start)).top != currentTop) {
						return false;
					}
					if (scrollX < ((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink - 1)).start)).left) {
						selectedLink--;
					}
				}
				// The page scrolls left by 20 pixels, stopping at 0. true is returned even when
				// nothing moved.
				if (scrollX > 0) {
					if (scrollX - 20 > 0) {
						scrollX -= 20;
					} else {
						scrollX = 0;
					}
				}
			}
			return true;
		}
	}

	public final boolean scrollRight() {
		synchronized (this) {
			if (!MainCanvas.listOpen) {
				// Focus moves to the next link on the same row once that link's last item ends
				// inside the view. A next link on another row returns false.
				if (selectedLink < links.size() - 1) {
					int currentTop = ((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink)).start)).top;
					if (((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink + 1)).start)).top != currentTop) {
						return false;
					}
					if (scrollX + textWidth > ((RenderItem) renderItems.elementAt(((MenuInfo) links.elementAt(selectedLink + 1)).level)).right) {
						selectedLink++;
					}
				}
				// For example, with maxLineWidth 300, textWidth 163 and scrollX 120, the 17
				// remaining pixels are scrolled. The following call finds 0 remaining and returns
				// false.
				if (maxLineWidth > textWidth) {
					int remaining = maxLineWidth - scrollX - textWidth;
					if (20 < remaining) {
						scrollX += 20;
					} else {
						if (remaining == 0) {
							return false;
						}
						scrollX += remaining;
					}
				}
			}
			return true;
		}
	}

	/**
	 * A new thread replaces any running one; the old thread sees the change at its next check and
	 * exits.
	 */
	public final synchronized void startAnimation() {
		animating = true;
		animationThread = new Thread(this);
		animationThread.start();
	}

	public final synchronized void stopAnimation() {
		animating = false;
		animationThread = null;
	}

	/**
	 * The thread runs only while animationThread still refers to it. It steps the icon once a
	 * second and repaints the area around the icon.
	 */
	public final void run() {
		Thread thread = Thread.currentThread();
		try {
			while (thread == animationThread) {
				// Frames cycle 28, 29, 30, 31 and then back to 28.
				if (caretFrame == 31) {
					caretFrame = 28;
				} else {
					caretFrame++;
				}
				((Canvas) canvas).repaint(textWidth, MainCanvas.screenHeight - 2 * topPad, textWidth + 12,
						MainCanvas.screenHeight - 2 * topPad + 12);
				Thread.sleep(1000L);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}
}

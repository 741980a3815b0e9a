/*
 * Lays out a page held as one tag or one text run per line into positioned RenderItems and draws
 * them on a MIDP canvas with vertical and horizontal scrolling and keyboard focus. layoutPage
 * consumes htmlLines once, tracking font, colour, pen position and floating images, and appends
 * items, focus Slots, form RequestBuilders and ColorBlocks to static vectors; it then asks the
 * resource loader for the first queued image. onImageLoaded stores each arriving image and
 * requests the next, reusing images already fetched from the same source. paint draws whatever
 * lies between scrollY and viewBottom, the move and scroll methods change those offsets and
 * focusIndex, and activate, resetOption and setInputText act on the focused control. Most state is
 * static, so constructing a view resets it for the page about to be laid out.
 */
package bmir.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bmir.client.com.projectgoth.Roshan.MainCanvas;
import bmir.client.com.projectgoth.Roshan.ProtocolThread;
import bmir.client.com.projectgoth.Roshan.UiUtils;

/**
 * Parses HTML lines into positioned RenderItems and renders them with scrolling.
 */
public final class HtmlPageView implements Runnable {
	/**
	 * Laid-out items in the order they were created; paint stops at the first whose y1 passes
	 * viewBottom, and focus Slots, image requests and form controls all refer to items by their
	 * index here. layoutPage and onImageLoaded lock on this vector while they change it.
	 */
	public static Vector items;
	/**
	 * Form whose controls are being parsed; each control inside it registers its item index, and
	 * it is null outside a form.
	 */
	private static RequestBuilder currentForm;
	/**
	 * Finished forms in the order their </form> was read; a submit button records forms.size() at
	 * parse time, which is the index its form takes when the enclosing </form> arrives.
	 */
	private static Vector forms;
	/**
	 * Background rectangles for text inside a div with a background colour, in content
	 * coordinates; paint offsets them by the scroll position.
	 */
	private static Vector colorBlocks;
	public static int screenWidth = MainCanvas.screenWidth;
	public static int screenHeight = MainCanvas.screenHeight;
	/**
	 * Widest image (plus margins) seen during layout; once it exceeds columnWidth, horizontal
	 * scrolling and the right arrow are enabled and viewBottom loses a row.
	 */
	private static int contentWidth;
	private int rowHeight;
	/**
	 * Width available to text and images: the screen width less a 13 pixel margin.
	 */
	private static int columnWidth;
	/**
	 * Height of one page jump for scrollUp and scrollDown: the screen less the title and status
	 * rows.
	 */
	private static int viewHeight;
	public static int linesPerPage;
	private static String pageTitle = "";
	/**
	 * Text for the bottom row; paint sets it from the focused item, and moveDown and moveUp clear
	 * it.
	 */
	public static String statusText;
	/**
	 * Content y shown at the top of the view; viewBottom is the content y at the bottom, and
	 * scrollX the horizontal offset.
	 */
	private int scrollY = 0;
	private int viewBottom = 0;
	private int scrollX = 0;
	/**
	 * Input lines for layoutPage; each one is set to null once read, so the vector cannot be laid
	 * out a second time.
	 */
	public static Vector htmlLines;
	/**
	 * Focus Slots in document order; a Slot's row is the first item index of the focusable and its
	 * column the last, and paint highlights every item in that range.
	 */
	private static Vector focusables;
	/**
	 * y of the last completed line, used as the limit for scrolling down and for the down arrow.
	 */
	private int contentHeight = 0;
	/**
	 * Page background colour, 0xFFFFFF (white) until a body bgcolor attribute replaces it.
	 */
	private int backgroundColor = 16777215;
	private Image backgroundImage;
	private boolean backgroundStretched = false;
	/**
	 * Image requests queued during layout; field 1 holds the source and field 2 the target item
	 * index, or -1 for the page background. MainCanvas.uploadCount is a cursor into this vector
	 * starting at 1.
	 */
	private Vector imageRequests;
	private static Font font = MainCanvas.canvasGraphics.getFont();
	private static int smallStep;
	private static int pageStep;
	/**
	 * Index into focusables of the focused control, or -1 when the page has none.
	 */
	private static int focusIndex;
	public static int lineHeight;
	private static TextEditor editor;
	private MainCanvas host;
	private ProtocolThread resourceLoader;
	/**
	 * The blink loop in run keeps going only while this still names its own thread, so
	 * stopCursorBlink ends it by setting null.
	 */
	private volatile Thread cursorThread = null;
	/**
	 * Animation frame passed to MainCanvas.loadEmoticon; run cycles it 28, 29, 30, 31 and back to
	 * 28.
	 */
	private int cursorFrame = 28;
	private boolean cursorBlinking = false;
	public static String baseUrl;
	/**
	 * Stack of visited addresses managed by pushHistory and popHistory.
	 */
	public static Vector history = new Vector<>();

	/**
	 * Resets all shared page state and derives the metrics from the font and screen. Example with
	 * font height 12 and a 320 pixel screen: rowHeight and lineHeight are 14, viewHeight 292,
	 * pageStep 292/5*3 = 174, smallStep (292/5)<<1 = 116, and linesPerPage (320 - 42)/14 = 19.
	 */
	public HtmlPageView(MainCanvas host, ProtocolThread resourceLoader) {
		this.host = host;
		this.resourceLoader = resourceLoader;
		HtmlPageView.htmlLines = new Vector<>();
		HtmlPageView.focusables = new Vector<>();
		HtmlPageView.colorBlocks = new Vector<>();
		this.imageRequests = new Vector<>();
		this.rowHeight = HtmlPageView.font.getHeight() + 2;
		HtmlPageView.editor = null;
		HtmlPageView.focusIndex = -1;
		HtmlPageView.currentForm = null;
		HtmlPageView.forms = new Vector<>();
		HtmlPageView.items = new Vector<>();
		HtmlPageView.columnWidth = HtmlPageView.screenWidth - 11 - 2;
		HtmlPageView.viewHeight = HtmlPageView.screenHeight - 2 * this.rowHeight;
		HtmlPageView.lineHeight = HtmlPageView.font.getHeight() + 2;
		// Three fifths of the view height, the band moveDown checks before moving focus instead of
		// scrolling.
		HtmlPageView.pageStep = (HtmlPageView.screenHeight - 2 * this.rowHeight) / 5 * 3;
		// Two fifths of the view height (the shift doubles one fifth), the band moveUp checks.
		HtmlPageView.smallStep = (HtmlPageView.screenHeight - 2 * this.rowHeight) / 5 << 1;
		HtmlPageView.linesPerPage = (HtmlPageView.screenHeight - 3 * this.rowHeight) / HtmlPageView.lineHeight;
		HtmlPageView.pageTitle = "";
	}

	/**
	 * Replaces the history with an empty stack instead of clearing the shared vector in place.
	 */
	public static void clearHistory() {
		HtmlPageView.history = new Vector<>();
	}

	/**
	 * Splits a tag line into attribute strings that keep their quotes, which is why callers cut
	 * values with substring(prefix length + 1, length - 1). The brackets are removed and "= " is
	 * folded into "=", then words are joined until the running quote count is even. Example: <a
	 * href="x y" id="z"> yields "a", "href=\"x y\"", "id=\"z\""; the tag name comes first and
	 * matches no attribute prefix, and trailing words with unbalanced quotes are never added.
	 */
	private static Vector parseAttributes(String s) {
		final Vector vector = new Vector<>(1);
		final String stripped = UiUtils.replaceAll(UiUtils.replaceAll(UiUtils.replaceAll(UiUtils.replaceAll(s,
				"= ", "="), "<", ""), "/>", ">"), ">", "");
		String attribute = "";
		int quotes = 0;
		String word;
		// Words are fetched by position starting at 1 until nthWord returns null; the quote count
		// is cumulative across the words of one attribute.
		for (int i = 1; (word = UiUtils.nthWord(stripped, i, ' ', true)) != null; ++i) {
			quotes += UiUtils.countQuotes(word);
			attribute = ((attribute.length() > 0) ? (attribute + " " + word) : word);
			// an attribute is complete once its quotes are balanced
			if (quotes % 2 == 0) {
				vector.addElement(attribute);
				attribute = "";
			}
		}
		return vector;
	}

	/**
	 * Lays out htmlLines in a single pass. cursorY is the top of the current line,
	 * currentLineHeight its tallest element, cursorX the pen position and runX where the current
	 * text run starts; both start at the 2 pixel margin. Known tags switch the font or colour on
	 * graphics, text lines are word-wrapped into text items, and controls add items plus focus
	 * Slots; afterwards the scroll window is set and the first image is requested.
	 */
	public final void layoutPage(final Graphics graphics) {
		synchronized (HtmlPageView.items) {
			this.backgroundColor = 16777215;
			MainCanvas.uploadTotal = 0;
			MainCanvas.uploadCount = 0;
			// A new vector for this layout; every index stored below in Slots, forms and
			// imageRequests refers to positions in it.
			HtmlPageView.items = new Vector<>();
			HtmlPageView.focusIndex = -1;
			int cursorX = 2;
			int runX = 2;
			int textColor = 0;
			int spanColor = 0;
			// -1 marks that no div text colour or background colour is in effect.
			int divColor = -1;
			int divBackground = -1;
			int cursorY = 0;
			int currentLineHeight = 0;
			int centered = 0;
			int imageHeight = 0;
			int imageWidth = 0;
			int floatBottom = 0;
			int floatIndent = 0;
			String linkHref = null;
			String tagId = null;
			int tagType = 0;
			int inSelect = 0;
			int inLink = 0;
			int inColoredDiv = 0;
			HtmlPageView.contentWidth = 0;
			// FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL: the base font every closing style tag
			// returns to.
			graphics.setFont(Font.getFont(64, 0, 8));
			synchronized (this) {
				// Set by <html> so that the next line not matched by an earlier branch is skipped
				// without output.
				int afterHtml = 0;
				// When set, the next plain line is kept in pendingText for the following </title>
				// or </textarea> instead of being laid out.
				int capturing = 0;
				String lineText = "";
				String pendingText = null;
				// Focus Slot of the link, tag or control being built; </a> and </tag> read it, so
				// they expect a matching opening tag before them.
				Slot slot = null;
				ColorBlock colorBlock = null;
				HtmlPageView.currentForm = null;
				ListPopup select = null;
				Choice choice = null;
				TextBubble textBubble = null;
				lines:
				for (int lineIndex = 0; lineIndex < HtmlPageView.htmlLines.size(); ++lineIndex) {
					String str = (String) HtmlPageView.htmlLines.elementAt(lineIndex);
					// Releases each input line as soon as it is read.
					HtmlPageView.htmlLines.setElementAt(null, lineIndex);
					if ((str = str.trim()).length() == 0) {
						continue;
					}
					// Any of these closing lines cancels a pending skip from <html>.
					if (str.endsWith("</html>") || str.equals("</head>") || str.equals("</body>")) {
						afterHtml = 0;
					} else if (str.equals("<html>")) {
						afterHtml = 1;
					} else if (str.equals("<title>")) {
						capturing = 1;
					} else if (str.equals("</title>")) {
						HtmlPageView.pageTitle = pendingText;
						pendingText = null;
						capturing = 0;
					} else if (str.equals("</textarea>")) {
						textBubble.caption = pendingText;
						pendingText = null;
						capturing = 0;
						if (textBubble.subtitle == null) {
							textBubble.subtitle = textBubble.title;
						}
						final RenderItem renderItem = new RenderItem();
						renderItem.bubble = textBubble;
						renderItem.kind = 8;
						renderItem.x1 = 2;
						renderItem.y1 = cursorY;
						renderItem.x2 = textBubble.maxWidth + 2;
						renderItem.y2 = cursorY + textBubble.maxLines * HtmlPageView.lineHeight;
						HtmlPageView.items.addElement(renderItem);
						cursorY += textBubble.maxLines * HtmlPageView.lineHeight;
						textBubble = null;
					} else if (str.equals("<b>") || str.equals("<strong>") || str.equals("<em>")) {
						// STYLE_BOLD at SIZE_SMALL; <big> below uses SIZE_LARGE and <u>
						// STYLE_UNDERLINED.
						graphics.setFont(Font.getFont(64, 1, 8));
					} else if (str.equals("<big>")) {
						graphics.setFont(Font.getFont(64, 1, 16));
					} else if (str.equals("<u>")) {
						graphics.setFont(Font.getFont(64, 4, 8));
					} else if (str.equals("</u>") || str.equals("</i>") || str.equals("</b>") || str.equals("</big>") || str.equals("</small>") || str
							.equals("<small>") || str.equals("</strong>") || str.equals("</em>")) {
						// Closing a style tag restores the div text colour inside a coloured div
						// and the paragraph colour otherwise.
						if (inColoredDiv != 0 && divColor != -1) {
							graphics.setColor(divColor);
						} else {
							graphics.setColor(textColor);
						}
						graphics.setFont(Font.getFont(64, 0, 8));
					} else if (str.equals("<i>")) {
						graphics.setFont(Font.getFont(64, 2, 8));
					} else if (str.equals("<center>")) {
						centered = 1;
					} else if (str.equals("</center>")) {
						// Walks back over the text items on the current line and shifts each right
						// by half the unused width; with columnWidth 227 and cursorX 127 every
						// item moves by 50.
						for (int index = HtmlPageView.items.size() - 1; centered != 0 && index >= 0 && (((RenderItem) HtmlPageView.items
								.elementAt(index)).kind == 1 || ((RenderItem) HtmlPageView.items.elementAt(
								index)).kind == 7) && ((RenderItem) HtmlPageView.items.elementAt(index)).y1 == cursorY; --index) {
							HtmlPageView.items.elementAt(index);
							((RenderItem) HtmlPageView.items.elementAt(index)).x1 += (HtmlPageView.columnWidth - cursorX) / 2;
						}
						centered = 0;
					} else if (str.equals("</form>")) {
						// Stores the form even if no <form> opened it, keeping submit-button
						// indexes aligned with the order of </form> lines.
						HtmlPageView.forms.addElement(HtmlPageView.currentForm);
						HtmlPageView.currentForm = null;
					} else if (str.equals("</div>")) {
						inColoredDiv = 0;
						divBackground = -1;
						divColor = -1;
						graphics.setColor(textColor);
					} else if (str.equals("</p>")) {
						runX = 2;
						cursorX = 2;
						// Starts the next line below the taller of the current line and a floating
						// image still beside it; with cursorY 100, currentLineHeight 14 and
						// floatBottom 150 the next line starts at 150.
						cursorY = ((floatBottom > 0 && floatBottom > cursorY + currentLineHeight) ? floatBottom : (cursorY + currentLineHeight));
						this.contentHeight = cursorY;
						currentLineHeight = graphics.getFont().getHeight();
						imageHeight = 0;
						floatBottom = 0;
						graphics.setColor(0, 0, 0);
					} else if (str.equals("</a>")) {
						graphics.setFont(Font.getFont(64, 0, graphics.getFont().getSize()));
						graphics.setColor(textColor);
						// The link range ends at the last item created since <a>, so a wrapped
						// link covers every text item it produced; the Slot joins the focus order
						// only now, at its end.
						slot.column = HtmlPageView.items.size() - 1;
						HtmlPageView.focusables.addElement(slot);
						slot = null;
						linkHref = null;
						inLink = 0;
					} else if (str.equals("</span>")) {
						graphics.setFont(Font.getFont(64, 0, graphics.getFont().getSize()));
						if (inColoredDiv != 0 && divColor != -1) {
							graphics.setColor(divColor);
						} else {
							graphics.setColor(textColor);
						}
					} else if (str.equals("</tag>")) {
						graphics.setFont(Font.getFont(64, 0, graphics.getFont().getSize()));
						graphics.setColor(textColor);
						// Same as </a>, and also clears the id and type collected by <tag>.
						slot.column = HtmlPageView.items.size() - 1;
						HtmlPageView.focusables.addElement(slot);
						slot = null;
						tagId = null;
						tagType = 0;
						inLink = 0;
						linkHref = null;
					} else if (afterHtml != 0) {
						afterHtml = 0;
					} else if (capturing != 0) {
						pendingText = str;
					} else if (str.equals("<br>")) {
						// A line break that still lands beside a floating image starts at the
						// image's indent instead of the margin.
						if (cursorY + currentLineHeight < floatBottom) {
							runX = floatIndent;
							cursorX = floatIndent;
						} else {
							runX = 2;
							cursorX = 2;
						}
						cursorY += currentLineHeight;
						// The new line's height starts from the current font and grows as taller
						// content is added.
						currentLineHeight = graphics.getFont().getHeight();
						this.contentHeight = cursorY;
					} else if (str.startsWith("</")) {
						if (str.equals("</option>")) {
							// An option is added to the list only at its closing tag, after its
							// label text has filled choice.key.
							select.entries.addElement(choice);
							choice = null;
						} else if (str.equals("</select>")) {
							// Turns the collected options into a one-line popup item, gives it a
							// single-item focus Slot and form entry, and starts a new line below
							// it.
							inSelect = 0;
							select.finishOptions();
							slot = new Slot(HtmlPageView.items.size(), HtmlPageView.items.size());
							HtmlPageView.focusables.addElement(slot);
							if (HtmlPageView.currentForm != null) {
								HtmlPageView.currentForm.addControl(HtmlPageView.items.size());
							}
							final RenderItem renderItem = new RenderItem();
							renderItem.popup = select;
							renderItem.kind = 6;
							renderItem.x1 = runX;
							renderItem.y1 = cursorY;
							renderItem.x2 = runX + select.width;
							renderItem.y2 = cursorY + HtmlPageView.lineHeight;
							HtmlPageView.items.addElement(renderItem);
							select = null;
							cursorX = 2;
							runX = 0;
							cursorY += HtmlPageView.lineHeight;
							this.contentHeight = cursorY;
							currentLineHeight = graphics.getFont().getHeight();
							imageHeight = 0;
							floatBottom = 0;
						}
					} else if (str.startsWith("<")) {
						final Vector attributes = parseAttributes(str);
						// The Slot and form entry are registered now with items.size(), the index
						// the bubble item takes when </textarea> adds it.
						if (str.startsWith("<textarea")) {
							textBubble = new TextBubble();
							capturing = 1;
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr;
								if ((attr = (String) attributes.elementAt(k)).toLowerCase()
										.startsWith("name=")) {
									textBubble.title = attr.substring(6, attr.length() - 1);
								} else if (attr.toLowerCase().startsWith("rows=")) {
									textBubble.maxLines = Integer.parseInt(attr.substring(6, attr.length() - 1));
								} else if (attr.toLowerCase().startsWith("cols=")) {
									final int cols;
									// cols 5, 7 and 10 map to half, three quarters and the full
									// column less 4; with columnWidth 227 that is 113, 168 and
									// 223, and any other value leaves maxWidth as TextBubble sets
									// it.
									if ((cols = Integer.parseInt(attr.substring(6, attr.length() - 1))) == 5) {
										textBubble.maxWidth = HtmlPageView.columnWidth / 2;
									} else if (cols == 7) {
										textBubble.maxWidth = HtmlPageView.columnWidth / 4 * 3;
									} else if (cols == 10) {
										textBubble.maxWidth = HtmlPageView.columnWidth - 4;
									}
								} else if (attr.toLowerCase().startsWith("alt=")) {
									textBubble.subtitle = attr.substring(5, attr.length() - 1);
								} else if (attr.toLowerCase().startsWith("size=")) {
									textBubble.bubbleWidth = Integer.parseInt(attr.substring(6, attr.length() - 1));
								}
							}
							if (HtmlPageView.currentForm != null) {
								HtmlPageView.currentForm.addControl(HtmlPageView.items.size());
							}
							slot = new Slot(HtmlPageView.items.size(), HtmlPageView.items.size());
							HtmlPageView.focusables.addElement(slot);
						} else if (str.startsWith("<div")) {
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr = (String) attributes.elementAt(k);
								int end = 0;
								// The style value is consumed one declaration at a time; each
								// recognised property cuts off up to its ';' and the loop ends at
								// the first declaration without one. Example:
								// color:#f00;background-color:#fff" takes "#f00" from before the
								// ';', then "#fff" from before the closing quote.
								if (attr.toLowerCase().startsWith("style=\"")) {
									String style = attr.substring(7);
									do {
										if ((style = style.trim()).startsWith("color:")) {
											if ((end = style.indexOf(";")) != -1) {
												divColor = UiUtils.parseColor(style.substring(6, end));
												style = style.substring(end + 1, style.length());
											} else {
												divColor = UiUtils.parseColor(style.substring(6, style.length() - 1));
											}
										} else if (style.startsWith("background-color:")) {
											if ((end = style.indexOf(";")) != -1) {
												divBackground = UiUtils.parseColor(style.substring(17, end));
												style = style.substring(end + 1, style.length());
											} else {
												divBackground = UiUtils.parseColor(style.substring(17, style.length() - 1));
											}
										} else if (style.startsWith("display:")) {
											String display;
											if ((end = style.indexOf(";")) != -1) {
												display = style.substring(8, end);
												style = style.substring(end + 1, style.length());
											} else {
												display = style.substring(8, style.length() - 1);
											}
											display.equals("block");
										} else {
											// an unknown property or the closing quote ends the style
											end = -1;
										}
										try {
											Thread.sleep(200L);
										} catch (Exception ex) {
										}
									} while (end != -1);
								}
							}
							// Text after the div uses its colour; a background colour makes the
							// text below record ColorBlocks.
							if (divColor != -1) {
								graphics.setColor(divColor);
							} else {
								graphics.setColor(textColor);
							}
							if (divBackground != -1) {
								inColoredDiv = 1;
							}
						} else if (str.startsWith("<body")) {
							afterHtml = 0;
							textColor = 0;
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr;
								if ((attr = (String) attributes.elementAt(k)).toLowerCase()
										.startsWith("bgcolor=")) {
									// bgcolor="..." gives the colour text between the quotes,
									// starting after its 9 leading characters.
									this.backgroundColor = UiUtils.parseColor(attr.substring(9, attr.length() - 1));
								} else if (attr.toLowerCase().startsWith("background=")) {
									// Target -1 queues the page background image rather than an
									// item's image.
									final Packet packet = new Packet((short) 999);
									packet.addField(new AccountField((short) 1, attr.substring(12, attr.length() - 1)));
									packet.addField(new AccountField((short) 2, -1));
									this.imageRequests.addElement(packet);
									++MainCanvas.uploadTotal;
								} else if (attr.toLowerCase().equals("stretched")) {
									this.backgroundStretched = true;
								}
							}
						} else if (str.startsWith("<p")) {
							// Each paragraph starts from black; style="color:red" gives
							// substring(13, length - 1) = "red".
							textColor = 0;
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr;
								if ((attr = (String) attributes.elementAt(k)).toLowerCase()
										.startsWith("style=\"color:")) {
									textColor = UiUtils.parseColor(attr.substring(13, attr.length() - 1));
								}
							}
							graphics.setColor(textColor);
						} else if (str.startsWith("<span")) {
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr;
								if ((attr = (String) attributes.elementAt(k)).toLowerCase()
										.startsWith("style=\"color:")) {
									spanColor = UiUtils.parseColor(attr.substring(13, attr.length() - 1));
								}
							}
							// The span colour persists between spans until another span sets it.
							graphics.setColor(spanColor);
						} else if (str.startsWith("<a")) {
							// Links are drawn blue and underlined at the current size; the Slot's
							// row is the index of the next item, the first text of the link.
							inLink = 1;
							graphics.setColor(0, 0, 255);
							graphics.setFont(Font.getFont(64, 4, graphics.getFont().getSize()));
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr;
								if ((attr = (String) attributes.elementAt(k)).toLowerCase()
										.startsWith("href=")) {
									// Link targets are made absolute against baseUrl here, while
									// <tag> below keeps its href as written.
									linkHref = UiUtils.resolveUrl(attr.substring(6, attr.length() - 1), HtmlPageView.baseUrl);
								}
							}
							(slot = new Slot(HtmlPageView.items.size(), HtmlPageView.items.size())).label = linkHref;
						} else if (str.startsWith("<tag")) {
							inLink = 1;
							graphics.setColor(0, 0, 255);
							graphics.setFont(Font.getFont(64, 4, graphics.getFont().getSize()));
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr;
								if ((attr = (String) attributes.elementAt(k)).toLowerCase()
										.startsWith("id=")) {
									tagId = attr.substring(4, attr.length() - 1);
								} else if (attr.toLowerCase().startsWith("type=")) {
									tagType = Integer.parseInt(attr.substring(6, attr.length() - 1));
								} else if (attr.toLowerCase().startsWith("href=")) {
									linkHref = attr.substring(6, attr.length() - 1);
								}
							}
							(slot = new Slot(HtmlPageView.items.size(), HtmlPageView.items.size())).count = tagType;
							slot.tag = tagId;
							slot.label = linkHref;
						} else if (str.startsWith("<img")) {
							String source = "";
							int align = 0;
							int floating = 0;
							int vspace = 0;
							int hspace = 0;
							// An image resets the running line height; the image's own height
							// moves cursorY below.
							currentLineHeight = 0;
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr;
								if ((attr = (String) attributes.elementAt(k)).toLowerCase()
										.startsWith("src=")) {
									source = attr.substring(5, attr.length() - 1);
								} else if (centered == 0 && attr.toLowerCase().startsWith("style=\"float:")) {
									floating = 1;
									if (attr.toLowerCase().indexOf("right") != -1) {
										align = 2;
									}
								} else if (attr.toLowerCase().startsWith("hspace=")) {
									hspace = Integer.parseInt(attr.substring(8, attr.length() - 1));
								} else if (attr.toLowerCase().startsWith("vspace=")) {
									vspace = Integer.parseInt(attr.substring(8, attr.length() - 1));
								} else if (attr.toLowerCase().startsWith("width=")) {
									imageWidth = Integer.parseInt(attr.substring(7, attr.length() - 1));
								} else if (attr.toLowerCase().startsWith("height=")) {
									imageHeight = Integer.parseInt(attr.substring(8, attr.length() - 1));
								}
							}
							// Widening contentWidth past columnWidth is what enables horizontal
							// scrolling for this page.
							if (imageWidth > HtmlPageView.contentWidth) {
								HtmlPageView.contentWidth = imageWidth + hspace * 2;
							}
							final Packet packet = new Packet((short) 999);
							packet.addField(new AccountField((short) 1, source));
							// The target is items.size(), the index of the image item added just
							// below.
							packet.addField(new AccountField((short) 2, HtmlPageView.items.size()));
							this.imageRequests.addElement(packet);
							// Three placements: wider than the column at hspace and below; up to
							// half the column and not centred, either floating with text beside it
							// or as a block; anything else as a block, centred inside a <center>.
							if (imageWidth > HtmlPageView.columnWidth) {
								HtmlPageView.items.addElement(createImageItem(null, hspace, cursorY + vspace, 0, imageWidth, imageHeight));
								cursorY += imageHeight + vspace * 2;
							} else if (imageWidth <= HtmlPageView.columnWidth / 2 && centered == 0) {
								HtmlPageView.items.addElement(createImageItem(null, hspace, cursorY + vspace, (centered != 0) ? 1 : align, imageWidth, imageHeight));
								if (floating != 0) {
									// text flows beside a floating image until its bottom
									floatBottom = cursorY + imageHeight + vspace * 2;
									// Text beside a float starts after the image and its margins;
									// with width 100 and hspace 5 the indent is 110, kept until
									// cursorY passes floatBottom.
									runX = floatIndent = imageWidth + hspace * 2;
									cursorX = floatIndent;
								} else {
									cursorY += imageHeight + vspace * 2;
								}
							} else {
								HtmlPageView.items.addElement(createImageItem(null, hspace, cursorY + vspace, (centered != 0) ? 1 : align, imageWidth, imageHeight));
								cursorY += imageHeight + vspace * 2;
							}
							++MainCanvas.uploadTotal;
						} else if (str.startsWith("<form")) {
							// Forms default to the get method, and the action is made absolute
							// against baseUrl.
							String method = "get";
							String action = "";
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr;
								if ((attr = (String) attributes.elementAt(k)).toLowerCase()
										.startsWith("method=")) {
									method = attr.substring(8, attr.length() - 1).toLowerCase();
								} else if (attr.toLowerCase().startsWith("action=")) {
									action = UiUtils.resolveUrl(attr.substring(8, attr.length() - 1), HtmlPageView.baseUrl);
								}
							}
							HtmlPageView.currentForm = new RequestBuilder(method, action);
						} else if (str.startsWith("<input")) {
							String type = "";
							String name = "";
							String value = "";
							String alt = "";
							// size 5 maps to half the column, 7 to three quarters and any other
							// value to the full column less 4.
							int size = 5;
							boolean checked = false;
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr;
								if ((attr = (String) attributes.elementAt(k)).toLowerCase()
										.startsWith("type=")) {
									type = attr.substring(6, attr.length() - 1);
								} else if (attr.toLowerCase().startsWith("name=")) {
									name = attr.substring(6, attr.length() - 1);
								} else if (attr.toLowerCase().startsWith("value=")) {
									value = attr.substring(7, attr.length() - 1);
								} else if (attr.toLowerCase().equals("checked")) {
									checked = true;
								} else if (attr.toLowerCase().startsWith("alt=")) {
									alt = attr.substring(5, attr.length() - 1);
								} else if (attr.toLowerCase().startsWith("size=")) {
									size = Integer.parseInt(attr.substring(6, attr.length() - 1));
								}
							}
							if (type.length() == 0) {
								type = "text";
							}
							// Hidden inputs only add a parameter to the form and create no item;
							// outside a form they reach the last branch below and are dropped too.
							if (type.equals("hidden") && HtmlPageView.currentForm != null) {
								HtmlPageView.currentForm.params.addElement(new HiddenField(name, value));
								continue;
							}
							if (type.equals("text") || type.equals("password")) {
								boolean password = false;
								if (type.equals("password")) {
									password = true;
								}
								int width;
								if (size == 5) {
									width = HtmlPageView.columnWidth / 2;
								} else if (size == 7) {
									width = HtmlPageView.columnWidth / 4 * 3;
								} else {
									width = HtmlPageView.columnWidth - 4;
								}
								slot = new Slot(HtmlPageView.items.size(), HtmlPageView.items.size());
								HtmlPageView.focusables.addElement(slot);
								if (HtmlPageView.currentForm != null) {
									HtmlPageView.currentForm.addControl(HtmlPageView.items.size());
								}
								final RenderItem renderItem = new RenderItem();
								renderItem.inputField = new TextInputField(name, value, alt, password);
								renderItem.kind = 4;
								renderItem.x1 = runX;
								renderItem.y1 = cursorY;
								renderItem.x2 = runX + width;
								renderItem.y2 = cursorY + HtmlPageView.lineHeight;
								HtmlPageView.items.addElement(renderItem);
							} else if (type.equals("submit") || type.equals("reset")) {
								slot = new Slot(HtmlPageView.items.size(), HtmlPageView.items.size());
								HtmlPageView.focusables.addElement(slot);
								if (HtmlPageView.currentForm != null) {
									HtmlPageView.currentForm.addControl(HtmlPageView.items.size());
								}
								// A button is as wide as its label in the current font, and its
								// index points at the form that the next </form> will store.
								final int stringWidth = graphics.getFont().stringWidth(value);
								final RenderItem renderItem = new RenderItem();
								renderItem.button = new SoftButton(name, value);
								renderItem.kind = 2;
								renderItem.index = HtmlPageView.forms.size();
								renderItem.x1 = runX;
								renderItem.y1 = cursorY;
								renderItem.x2 = runX + stringWidth;
								renderItem.y2 = cursorY + HtmlPageView.lineHeight;
								HtmlPageView.items.addElement(renderItem);
							} else {
								// A checkbox is a 12 pixel box followed on the same line by its
								// label text at x 18, and the line is at least 12 pixels tall for
								// the box; other input types add nothing.
								if (type.equals("checkbox")) {
									slot = new Slot(HtmlPageView.items.size(), HtmlPageView.items.size());
									HtmlPageView.focusables.addElement(slot);
									if (HtmlPageView.currentForm != null) {
										HtmlPageView.currentForm.addControl(HtmlPageView.items.size());
									}
									final int left = runX + 2;
									final RenderItem renderItem = new RenderItem();
									renderItem.checkBox = new TextItem(name, checked);
									renderItem.kind = 3;
									renderItem.x1 = left;
									renderItem.y1 = cursorY;
									renderItem.x2 = left + 12;
									renderItem.y2 = cursorY + HtmlPageView.lineHeight;
									HtmlPageView.items.addElement(renderItem);
									floatIndent = 18;
									runX = 18;
									cursorX = 18;
									currentLineHeight = ((graphics.getFont().getHeight() > 12) ? graphics.getFont().getHeight() : 12);
								}
								continue;
							}
							// Text fields and buttons each take a whole line, so the layout
							// continues at the margin one line lower.
							runX = 2;
							cursorX = 2;
							cursorY += HtmlPageView.lineHeight;
							this.contentHeight = cursorY;
							currentLineHeight = graphics.getFont().getHeight();
						} else if (str.startsWith("<select")) {
							inSelect = 1;
							int size = 5;
							String name = "";
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr;
								if ((attr = (String) attributes.elementAt(k)).toLowerCase()
										.startsWith("name=")) {
									name = attr.substring(6, attr.length() - 1);
								} else if (attr.toLowerCase().startsWith("size=")) {
									size = Integer.parseInt(attr.substring(6, attr.length() - 1));
								}
							}
							int width;
							if (size == 5) {
								width = HtmlPageView.columnWidth / 2;
							} else if (size == 7) {
								width = HtmlPageView.columnWidth / 4 * 3;
							} else {
								width = HtmlPageView.columnWidth - 4;
							}
							(select = new ListPopup(name, runX, cursorY, 0, width, null)).entries = new Vector<>();
						} else if (str.startsWith("<option")) {
							String value = "";
							for (int k = 0; k < attributes.size(); ++k) {
								final String attr;
								if ((attr = (String) attributes.elementAt(k)).toLowerCase()
										.startsWith("value=")) {
									value = attr.substring(7, attr.length() - 1);
								} else if (attr.toLowerCase().equals("selected")) {
									// "selected" records the count of earlier options, which is
									// the position this option takes when its </option> adds it.
									select.selected = select.entries.size();
								}
							}
							// The key is filled from the option's text line below.
							choice = new Choice(null, value);
						}
					} else {
						// Text inside a select becomes the current option's label; any other text
						// is decoded and word-wrapped.
						if (inSelect == 0) {
							if (str.indexOf('&') >= 0) {
								// numeric entities are shown as a single '*'
								int entityStart;
								int entityEnd;
								// Each "&#...;" sequence is cut out and replaced, so "a&#123;b"
								// becomes "a*b"; a "&#" with no following ';' ends the loop and
								// stays as written.
								for (; (entityStart = str.indexOf("&#")) != -1; str = str.substring(0, entityStart) + "*" + str.substring(entityEnd + 1)) {
									entityEnd = entityStart;
									final int length = str.length();
									for (int pos = entityStart; pos < length; pos++) {
										if (str.charAt(pos) == ';') {
											entityEnd = pos;
											break;
										}
									}
									if (entityEnd == entityStart) {
										break;
									}
								}
								// Named entities are replaced only after the numeric pass, and
								// "&nbsp;" becomes a plain space.
								str = UiUtils.replaceAll(UiUtils.replaceAll(UiUtils.replaceAll(UiUtils.replaceAll(
										UiUtils.replaceAll(str, "&copy;", "(c)"), "&amp;", "&"), "&lt;", "<"), "&gt;", ">"), "&nbsp;", " ");
							}
							// Splits on single spaces: "ab cd" gives "ab" and "cd", two spaces in
							// a row give an empty word, and a space at index 0 becomes a " " word.
							// When no space is left the last word is added and the whole line is
							// laid out.
							final Vector words = new Vector<>();
							int start = 0;
							while (true) {
								int space;
								if ((space = str.indexOf(" ", start)) > 0) {
									words.addElement(str.substring(start, space));
								} else {
									if (space != 0) {
										if (space == -1 && start >= 0) {
											words.addElement(str.substring(start, str.length()));
										}
										currentLineHeight = ((currentLineHeight > graphics.getFont().getHeight()) ? currentLineHeight : graphics
												.getFont().getHeight());
										if (inColoredDiv != 0) {
											// A coloured block starts at the left edge when the
											// text starts a line and at the pen position
											// otherwise.
											colorBlock = new ColorBlock(divBackground, (cursorX == 2) ? 0 : cursorX, cursorY);
										}
										// Each word either joins the line after a space, starts an
										// empty line, is split because it is wider than the
										// column, or forces the current line out and starts the
										// next line.
										for (int w = 0; w < words.size(); ++w) {
											final int stringWidth = graphics.getFont().stringWidth(words.elementAt(w).toString());
											if (lineText.length() > 0 && graphics.getFont().stringWidth(" ")
													+ stringWidth <= HtmlPageView.columnWidth - cursorX) {
												lineText = lineText.concat(" " + words.elementAt(w));
												cursorX += graphics.getFont().stringWidth(" ") + stringWidth;
											} else if (lineText.length() == 0 && graphics.getFont()
													.stringWidth(words.elementAt(w).toString()) <= HtmlPageView.columnWidth - cursorX) {
												lineText = words.elementAt(w).toString();
												cursorX += stringWidth;
											} else if (graphics.getFont()
													.stringWidth(words.elementAt(w).toString()) > HtmlPageView.columnWidth - floatIndent) {
												// a word wider than the column is split over several lines
												String rest = words.elementAt(w).toString();
												do {
													// Finds the longest prefix of the remaining word
													// that fits after the current line text (or alone on
													// an empty line), measured with the view's default
													// font. With 100 pixels free, 10 pixel characters
													// and a 25 character word, two 10 character pieces
													// are emitted and the last 5 characters carry on as
													// lineText.
													int fit = 0;
													while (rest.length() >= fit + 1) {
														if (lineText.length() > 0
																&& HtmlPageView.font.stringWidth(lineText + " " + rest.substring(0, fit + 1)) <= HtmlPageView.columnWidth - floatIndent) {
															fit++;
															continue;
														}
														if (lineText.length() != 0
																|| HtmlPageView.font.stringWidth(rest.substring(0, fit + 1)) > HtmlPageView.columnWidth - floatIndent) {
															break;
														}
														fit++;
													}
													if (lineText.length() > 0) {
														final String text = lineText + " " + rest.substring(0, fit);
														graphics.getFont().getSize();
														HtmlPageView.items.addElement(createTextItem(text, graphics, runX, cursorY, 0,
																(inLink != 0) ? 7 : 1));
													} else {
														final String text = rest.substring(0, fit);
														graphics.getFont().getSize();
														HtmlPageView.items.addElement(createTextItem(text, graphics, runX, cursorY, 0,
																(inLink != 0) ? 7 : 1));
													}
													// Each emitted piece closes the current colour block
													// and moves down one line, indented while still
													// beside a float.
													lineText = "";
													rest = rest.substring(fit, rest.length());
													if (inColoredDiv != 0) {
														colorBlock.right = MainCanvas.screenWidth;
														colorBlock.bottom = cursorY + currentLineHeight;
														HtmlPageView.colorBlocks.addElement(colorBlock);
													}
													cursorY += currentLineHeight;
													currentLineHeight = graphics.getFont().getHeight();
													if (cursorY < floatBottom) {
														runX = floatIndent;
														cursorX = stringWidth + floatIndent;
														if (inColoredDiv != 0) {
															colorBlock = new ColorBlock(divBackground, floatIndent, cursorY);
														}
													} else {
														runX = 2;
														cursorX = stringWidth + 2;
														floatIndent = 0;
														imageHeight = 0;
														if (inColoredDiv != 0) {
															colorBlock = new ColorBlock(divBackground, 0, cursorY);
														}
													}
												} while (HtmlPageView.font.stringWidth(rest) > HtmlPageView.columnWidth - floatIndent);
												lineText = rest;
											} else {
												// The pending line is flushed only if an earlier
												// word of this text line sits on it; when the first
												// word already overflows, the word just moves to the
												// next line.
												if (w != 0) {
													graphics.getFont().getSize();
													HtmlPageView.items.addElement(createTextItem(lineText, graphics, runX, cursorY, 0,
															(inLink != 0) ? 7 : 1));
													if (inColoredDiv != 0) {
														colorBlock.right = MainCanvas.screenWidth;
														colorBlock.bottom = cursorY + graphics.getFont().getHeight();
														HtmlPageView.colorBlocks.addElement(colorBlock);
													}
													// Extends the open link's range to include the text
													// item just flushed.
													if (linkHref != null) {
														slot.column = HtmlPageView.items.size() - 1;
													}
												}
												// Centres the finished line the same way as
												// </center>, using the width it actually filled.
												for (int index = HtmlPageView.items.size() - 1; centered != 0 && index >= 0
														&& (((RenderItem) HtmlPageView.items.elementAt(index)).kind == 1
														|| ((RenderItem) HtmlPageView.items.elementAt(index)).kind == 7)
														&& ((RenderItem) HtmlPageView.items.elementAt(index)).y1 == cursorY; --index) {
													HtmlPageView.items.elementAt(index);
													((RenderItem) HtmlPageView.items.elementAt(index)).x1 += (HtmlPageView.columnWidth - cursorX) / 2;
												}
												// The overflowing word starts the new line, and
												// cursorX already includes its width.
												lineText = words.elementAt(w).toString();
												cursorY += currentLineHeight;
												currentLineHeight = graphics.getFont().getHeight();
												if (cursorY < floatBottom) {
													runX = floatIndent;
													cursorX = stringWidth + floatIndent;
													if (inColoredDiv != 0) {
														colorBlock = new ColorBlock(divBackground, floatIndent, cursorY);
													}
												} else {
													runX = 2;
													cursorX = stringWidth + 2;
													floatIndent = 0;
													imageHeight = 0;
													if (inColoredDiv != 0) {
														colorBlock = new ColorBlock(divBackground, 0, cursorY);
													}
												}
											}
											// After the last word the rest is emitted, and runX
											// moves past it plus a space so the next text line,
											// for example after <b>, continues on the same line.
											// Example: "Hello" then <b> then "world" puts the bold
											// word right after "Hello ".
											if (lineText != null && lineText.length() > 0 && w == words.size() - 1) {
												graphics.getFont().getSize();
												HtmlPageView.items.addElement(createTextItem(lineText, graphics, runX, cursorY, 0,
														(inLink != 0) ? 7 : 1));
												runX = cursorX += graphics.getFont().stringWidth(" ");
												lineText = "";
												if (linkHref != null) {
													slot.column = HtmlPageView.items.size() - 1;
												}
												if (inColoredDiv != 0) {
													colorBlock.right = MainCanvas.screenWidth;
													colorBlock.bottom = cursorY + currentLineHeight;
													HtmlPageView.colorBlocks.addElement(colorBlock);
												}
											}
										}
										// Layout of this text line is finished, so the loop moves
										// on to the next input line.
										continue lines;
									}
									words.addElement(" ");
								}
								space++;
								start = space;
							}
						}
						// Text inside a select is the label of the option being built.
						choice.key = str;
					}
				}
				// Wide pages keep one more row free at the bottom for the horizontal arrows; with
				// a 320 pixel screen and 14 pixel rows viewBottom is 278 instead of 292.
				if (HtmlPageView.contentWidth > HtmlPageView.columnWidth) {
					this.viewBottom = HtmlPageView.screenHeight - 3 * this.rowHeight;
				} else {
					this.viewBottom = HtmlPageView.screenHeight - 2 * this.rowHeight;
				}
				// The first focusable, if any, gets the focus.
				if (HtmlPageView.focusables.size() > 0) {
					HtmlPageView.focusIndex = 0;
				}
				// uploadCount is the 1-based position of the request in flight, so the first
				// request sent is element 0.
				if (this.imageRequests.size() > 0) {
					MainCanvas.uploadTotal = this.imageRequests.size();
					MainCanvas.uploadCount = 1;
				}
				if (this.imageRequests.size() > 0) {
					this.resourceLoader.sendCounterRequest(
							((Packet) this.imageRequests.elementAt(MainCanvas.uploadCount - 1)).getStringValue((short) 1),
							((Packet) this.imageRequests.elementAt(MainCanvas.uploadCount - 1)).getIntValue((short) 2).intValue());
				}
			}
		}
	}

	/**
	 * Builds a text item whose box comes from the metrics of the font currently set on graphics.
	 * paint draws it with the TextRun's own style, size and colour, not with whatever graphics
	 * holds at paint time.
	 */
	private static RenderItem createTextItem(final String s, final Graphics graphics, final int x1, final int y1,
			final int unused, final int kind) {
		final RenderItem renderItem = new RenderItem();
		renderItem.kind = kind;
		renderItem.textRun = new TextRun(graphics, s);
		renderItem.x1 = x1;
		renderItem.y1 = y1;
		renderItem.x2 = x1 + graphics.getFont().stringWidth(s);
		renderItem.y2 = y1 + graphics.getFont().getHeight();
		return renderItem;
	}

	/**
	 * Builds an image item with no image yet; onImageLoaded fills it later. align 1 centres x1 in
	 * the column (width 100 in a 227 column gives 63), and any other value keeps the given x1.
	 */
	private static RenderItem createImageItem(final Image image, final int x1, final int y1, final int align, final int width,
			final int height) {
		final RenderItem renderItem = new RenderItem();
		renderItem.kind = 5;
		if (align == 1) {
			renderItem.x1 = HtmlPageView.columnWidth / 2 - width / 2;
		} else {
			renderItem.x1 = x1;
		}
		renderItem.y1 = y1;
		renderItem.x2 = x1 + width;
		renderItem.y2 = y1 + height;
		renderItem.image = null;
		return renderItem;
	}

	/**
	 * Handles one finished image fetch. A non-null payload is decoded as GIF when kind is 1 and
	 * with Image.createImage otherwise, then stored in its item or as the background. The cursor
	 * then advances and each later request takes any image already stored for an earlier request
	 * with the same source; the first one still lacking an image is sent and the method returns to
	 * wait for its callback. Example: requests a→3, b→5, a→9: after a arrives, b is sent; after b
	 * arrives, item 9 gets item 3's image and loading is done.
	 */
	public final void onImageLoaded(final byte[] data, final int index, final int kind) {
		if (this.imageRequests.size() > 0) {
			synchronized (HtmlPageView.items) {
				if (data != null) {
					Image image;
					if (kind == 1) {
						image = decodeImage(data);
					} else {
						image = Image.createImage(data, 0, data.length);
					}
					if (index != -1) {
						((RenderItem) HtmlPageView.items.elementAt(index)).image = image;
					} else {
						this.backgroundImage = image;
					}
				}
				// The cursor advances even when data is null, so a failed fetch does not stop the
				// remaining requests.
				++MainCanvas.uploadCount;
				Image image = null;
				while (MainCanvas.uploadCount <= MainCanvas.uploadTotal) {
					final String source = ((Packet) this.imageRequests.elementAt(MainCanvas.uploadCount - 1)).getStringValue((short) 1);
					final int target = ((Packet) this.imageRequests.elementAt(MainCanvas.uploadCount - 1)).getIntValue((short) 2).intValue();
					// reuse an image already requested from the same source
					int request = 0;
					// The scan includes the current request itself, so a source not seen before
					// yields no image and is sent.
					while (request <= MainCanvas.uploadCount - 1) {
						if (!((Packet) this.imageRequests.elementAt(request)).getStringValue((short) 1).equals(source)) {
							request++;
							continue;
						}
						final int loadedIndex;
						if ((loadedIndex = ((Packet) this.imageRequests.elementAt(request)).getIntValue((short) 2).intValue()) != -1) {
							image = ((RenderItem) HtmlPageView.items.elementAt(loadedIndex)).image;
						} else {
							image = this.backgroundImage;
						}
						break;
					}
					if (image == null) {
						this.resourceLoader.sendCounterRequest(((Packet) this.imageRequests.elementAt(MainCanvas.uploadCount - 1)).getStringValue((short) 1),
								((Packet) this.imageRequests.elementAt(MainCanvas.uploadCount - 1)).getIntValue((short) 2).intValue());
						return;
					}
					((RenderItem) HtmlPageView.items.elementAt(target)).image = image;
					++MainCanvas.uploadCount;
				}
				return;
			}
		}
	}

	/**
	 * Reads GIF frames while the decoder reports enough bytes and returns the last frame decoded;
	 * a frame that throws stops the loop, and null is returned if none was decoded.
	 */
	public static Image decodeImage(final byte[] array) {
		final GifDecoder gifDecoder = new GifDecoder(array);
		Image image = null;
		while (gifDecoder.hasMinimumBytes()) {
			try {
				image = gifDecoder.nextFrame();
			} catch (Exception ex) {
				break;
			}
			gifDecoder.incrementFrameCount();
		}
		// The decoder is released after the loop, whether it ended normally or on a failing frame.
		gifDecoder.release();
		return image;
	}

	/**
	 * Draws the whole screen: background, coloured blocks, the visible items, the indicator, title
	 * and status rows, an open popup list and the scroll arrows. Items are drawn rowHeight lower
	 * than their content y, below the title bar. Returns true when any item in the focused range
	 * was reached.
	 */
	public final boolean paint(final Graphics graphics) {
		int firstFocused = -1;
		int lastFocused = -1;
		boolean anyFocused = false;
		graphics.setColor(this.backgroundColor);
		graphics.fillRect(0, 0, HtmlPageView.screenWidth, HtmlPageView.screenHeight);
		if (this.backgroundImage != null) {
			if (this.backgroundStretched) {
				// A stretched background is scaled to the full screen and drawn from the top left
				// (anchor TOP|LEFT); otherwise it is drawn centred on the column
				// (HCENTER|VCENTER).
				graphics.drawImage(UiUtils.scaleImage(this.backgroundImage, HtmlPageView.screenWidth, HtmlPageView.screenHeight), 0, 0, 20);
			} else {
				graphics.drawImage(this.backgroundImage, HtmlPageView.columnWidth / 2, HtmlPageView.screenHeight / 2, 3);
			}
		}
		// The focused Slot's row and column give the item range to highlight.
		if (HtmlPageView.focusIndex != -1) {
			firstFocused = ((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).row;
			lastFocused = ((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).column;
		}
		if (HtmlPageView.colorBlocks.size() > 0) {
			ColorBlock colorBlock;
			// Blocks are checked in order and the walk stops at the first that starts below
			// viewBottom; blocks ending above scrollY are skipped.
			for (int n = 0; n <= HtmlPageView.colorBlocks.size() - 1
					&& (colorBlock = (ColorBlock) HtmlPageView.colorBlocks.elementAt(n)).top <= this.viewBottom; ++n) {
				if (colorBlock.bottom >= this.scrollY) {
					final int dx = -this.scrollX;
					final int dy = MainCanvas.titleBarHeight + 2 - this.scrollY;
					if (colorBlock.color != -1) {
						graphics.setColor(colorBlock.color);
						graphics.fillRect(colorBlock.left + dx, colorBlock.top + dy, colorBlock.right - colorBlock.left,
								colorBlock.bottom - colorBlock.top);
					}
				}
			}
		}
		RenderItem renderItem;
		// Drawing stops at the first item starting below viewBottom, which relies on items being
		// appended top to bottom.
		for (int n = 0; n <= HtmlPageView.items.size() - 1
				&& (renderItem = (RenderItem) HtmlPageView.items.elementAt(n)).y1 <= this.viewBottom; ++n) {
			boolean focused;
			// An item counts as focused before the visibility check, so a focused item above the
			// view still makes paint return true.
			if (focused = HtmlPageView.focusIndex != -1 && n >= firstFocused && n <= lastFocused) {
				anyFocused = true;
			}
			if (renderItem.y2 < this.scrollY) {
				continue;
			}
			if (renderItem.kind == 1 || renderItem.kind == 7) {
				final TextRun textRun = renderItem.textRun;
				final int left = renderItem.x1 - this.scrollX;
				final int top = renderItem.y1 - this.scrollY + this.rowHeight;
				// Text is drawn with the run's own style and size at FACE_PROPORTIONAL; a focused
				// run gets a filled, outlined box behind it.
				graphics.setFont(Font.getFont(64, textRun.style, textRun.size));
				if (focused) {
					graphics.setColor(14017530);
					graphics.fillRect(left, top, graphics.getFont().stringWidth(textRun.text), graphics.getFont().getHeight());
					graphics.setColor(0, 0, 0);
					graphics.setStrokeStyle(1);
					graphics.drawRect(left, top, graphics.getFont().stringWidth(textRun.text), graphics.getFont().getHeight());
					HtmlPageView.statusText = "Open link";
					graphics.setStrokeStyle(0);
				}
				graphics.setColor(textRun.color);
				graphics.drawString(textRun.text, left, top, 20);
			} else if (renderItem.kind == 5) {
				if (renderItem.image != null) {
					graphics.drawImage(renderItem.image, renderItem.x1 - this.scrollX, renderItem.y1 - this.scrollY + this.rowHeight, 20);
					if (focused) {
						graphics.setColor(251, 202, 106);
						graphics.drawRect(renderItem.x1 - this.scrollX, renderItem.y1 - this.scrollY + this.rowHeight + 1,
								renderItem.x2 - renderItem.x1 - this.scrollX, renderItem.y2 - renderItem.y1 - 2);
						HtmlPageView.statusText = "Go!";
					}
				} else {
					// While an image is still missing, a 12 by 12 placeholder is drawn in the
					// middle of its box, with the frame chosen by cursorBlinking.
					graphics.drawRGB(this.cursorBlinking ? MainCanvas.loadEmoticon(33) : MainCanvas.loadEmoticon(37), 0, 12,
							renderItem.x1 + (renderItem.x2 - renderItem.x1) / 2 - this.scrollX,
							renderItem.y1 + (renderItem.y2 - renderItem.y1) / 2 - this.scrollY + this.rowHeight, 12, 12, true);
				}
			} else if (renderItem.kind == 4) {
				final TextInputField inputField = renderItem.inputField;
				final int left = renderItem.x1 - this.scrollX;
				final int top = renderItem.y1 - this.scrollY + this.rowHeight;
				final int right = renderItem.x2 - this.scrollX;
				final int bottom = renderItem.y2 - this.scrollY + this.rowHeight;
				UiUtils.drawInsetPanel(graphics, left, right, top, bottom);
				if (focused) {
					UiUtils.drawHighlightBorder(graphics, left, right, top, bottom);
					if (inputField.hint != null) {
						HtmlPageView.statusText = inputField.hint;
					}
				}
				graphics.setColor(0, 0, 0);
				graphics.setFont(Font.getFont(64, 0, 8));
				String s = "";
				// Password fields show one '*' per character of the value.
				if (inputField.password) {
					for (int i = 0; i < inputField.value.length(); ++i) {
						s = s + "*";
					}
				} else {
					s = inputField.value;
				}
				graphics.setColor(0, 0, 0);
				graphics.drawString(MainCanvas.truncateText(s, right - left - 10, graphics), left + 2, top + 1, 20);
			} else if (renderItem.kind == 2) {
				renderItem.button.drawButton(graphics, renderItem.x1 - this.scrollX, renderItem.y1 - this.scrollY + this.rowHeight,
						renderItem.y2 - this.scrollY + this.rowHeight, focused);
			} else if (renderItem.kind == 6) {
				final ListPopup popup = renderItem.popup;
				final int left = renderItem.x1 - this.scrollX;
				final int top = renderItem.y1 - this.scrollY + this.rowHeight;
				final int right = renderItem.x2 - this.scrollX;
				final int bottom = renderItem.y2 - this.scrollY + this.rowHeight;
				UiUtils.drawInsetPanel(graphics, left, right, top, bottom);
				if (focused) {
					UiUtils.drawButtonFrame(graphics, left, right, top, bottom);
				}
				graphics.setColor(0, 0, 0);
				graphics.setFont(Font.getFont(64, 0, 8));
				MainCanvas.drawArrowDown(graphics, right - 10, top + HtmlPageView.lineHeight / 2);
				// The box shows the selected option's label, truncated to leave room for the
				// arrow.
				graphics.drawString(MainCanvas.truncateText(((Choice) popup.entries.elementAt(popup.selected)).key,
						right - left - 10, graphics), left + 2, top + 1, 20);
			} else if (renderItem.kind == 8) {
				renderItem.bubble.drawBubble(graphics, renderItem.x1 - this.scrollX, renderItem.y1 - this.scrollY + this.rowHeight,
						renderItem.x2 - this.scrollX, renderItem.y2 - this.scrollY + this.rowHeight, focused);
			} else if (renderItem.kind == 3) {
				final TextItem checkBox = renderItem.checkBox;
				final int left = renderItem.x1 - this.scrollX;
				final int top = renderItem.y1 - this.scrollY + this.rowHeight;
				if (focused) {
					// Four checkbox pictures cover checked or unchecked, each with and without
					// focus.
					graphics.drawRGB(MainCanvas.loadEmoticon(checkBox.selected ? 3 : 2), 0, 12, left, top + 1, 12, 12, true);
				} else {
					graphics.drawRGB(MainCanvas.loadEmoticon(checkBox.selected ? 1 : 0), 0, 12, left, top + 1, 12, 12, true);
				}
			}
		}
		if (this.cursorBlinking) {
			// The animated indicator sits at the bottom right of the column and uses the frame run
			// advances.
			graphics.drawRGB(MainCanvas.loadEmoticon(this.cursorFrame), 0, 12, HtmlPageView.columnWidth, MainCanvas.screenHeight - 2 * this.rowHeight, 12, 12, true);
		}
		UiUtils.drawTitleBar(graphics, HtmlPageView.pageTitle, this.rowHeight, true);
		if (HtmlPageView.statusText != null) {
			graphics.drawString(MainCanvas.truncateText(HtmlPageView.statusText, HtmlPageView.screenWidth - this.rowHeight, graphics), 2, HtmlPageView.screenHeight - this.rowHeight, 20);
		}
		// This flag is set by activate on a select item; while it is set the focused popup's list
		// is drawn over the page and moveDown and moveUp move through its options.
		if (MainCanvas.cancelRequested) {
			((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).row)).popup.paintList(graphics);
		}
		if (this.scrollY > 0) {
			MainCanvas.drawArrowUp(graphics, HtmlPageView.screenWidth - this.rowHeight / 2, this.rowHeight + 4);
		}
		// The down arrow shows while content remains below the view, the left arrow while scrolled
		// right, and the right arrow while wide content extends past the column.
		if (this.viewBottom < this.contentHeight) {
			MainCanvas.drawArrowDown(graphics, HtmlPageView.screenWidth - this.rowHeight / 2, HtmlPageView.screenHeight - 2 * this.rowHeight);
		}
		if (this.scrollX > 0) {
			MainCanvas.drawArrowLeft(graphics, 2, HtmlPageView.screenHeight - 2 * this.rowHeight + 6);
		}
		if (HtmlPageView.contentWidth > HtmlPageView.columnWidth && HtmlPageView.contentWidth - this.scrollX - HtmlPageView.columnWidth > 0) {
			MainCanvas.drawArrowRight(graphics, HtmlPageView.screenWidth - this.rowHeight, HtmlPageView.screenHeight - 2 * this.rowHeight + 6);
		}
		return anyFocused;
	}

	/**
	 * Acts on the focused control. For text (kind 7) or image (kind 5) items it returns a
	 * three-element array led by the Slot's count: counts 0 and 4 add the label, count 2 adds the
	 * tag id, and other counts carry only the number, so <tag id="x" type="2"> gives {"2", "x",
	 * null}. A button returns its form's request; every other kind changes state here and returns
	 * null.
	 */
	public final String[] activate() {
		synchronized (this) {
			final RenderItem renderItem = (RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).row);
			if (renderItem.kind == 7 || renderItem.kind == 5) {
				final String[] array = new String[3];
				final int count = ((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).count;
				if (count == 0 || count == 4) {
					array[0] = new StringBuffer().append(count).toString();
					array[1] = ((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).label;
				} else if (count == 2) {
					array[0] = "2";
					array[1] = ((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).tag;
				} else {
					array[0] = new StringBuffer().append(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).count).toString();
				}
				return array;
			}
			if (renderItem.kind == 2) {
				final RequestBuilder requestBuilder;
				return (requestBuilder = (RequestBuilder) HtmlPageView.forms.elementAt(renderItem.index)).buildRequest();
			}
			if (renderItem.kind == 6) {
				// Opens the option list; paint draws it and moveDown and moveUp then move through
				// its options.
				MainCanvas.cancelRequested = true;
			} else if (renderItem.kind == 3) {
				final TextItem checkBox = renderItem.checkBox;
				checkBox.selected = !checkBox.selected;
			} else if (renderItem.kind == 4) {
				// Opens the host's text input with the field's hint and current value;
				// setInputText later stores what was typed.
				this.host.openTextInput(renderItem.inputField.hint, renderItem.inputField.value, 320, 0, 47);
			} else if (renderItem.kind == 8) {
				this.host.openTextInput(renderItem.bubble.subtitle, renderItem.bubble.caption, renderItem.bubble.bubbleWidth, 0, 47);
			}
			return null;
		}
	}

	/**
	 * Makes the option highlighted in the open list the selected one of the focused popup, holding
	 * the popup's lock while copying.
	 */
	public final void resetOption() {
		synchronized (this) {
			final RenderItem renderItem;
			if ((renderItem = (RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).row)).kind == 6) {
				final ListPopup popup = renderItem.popup;
				synchronized (popup) {
					popup.selected = popup.focused;
				}
			}
		}
	}

	/**
	 * Stores text typed for the focused control into a text field's value or a text area's
	 * caption; other kinds are left unchanged.
	 */
	public final void setInputText(final String value) {
		synchronized (this) {
			final RenderItem renderItem;
			if ((renderItem = (RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).row)).kind == 4) {
				renderItem.inputField.value = value;
			} else if (renderItem.kind == 8) {
				renderItem.bubble.caption = value;
			}
		}
	}

	/**
	 * Scrolls up one view height, or to the top when less than that remains. Example with
	 * viewHeight 292: scrollY 300 becomes 8 with viewBottom 300, while scrollY 200 becomes 0 with
	 * viewBottom the smaller of contentHeight and 292. Focus then moves to the first focusable
	 * after the first one that starts inside the new view, or else to the one before it.
	 */
	public final void scrollUp() {
		synchronized (this) {
			if (!MainCanvas.cancelRequested) {
				if (this.scrollY == 0) {
					return;
				}
				if (this.scrollY - HtmlPageView.viewHeight > 0) {
					this.viewBottom = this.scrollY;
					this.scrollY -= HtmlPageView.viewHeight;
				} else {
					this.scrollY = 0;
					this.viewBottom = ((this.contentHeight > HtmlPageView.viewHeight) ? HtmlPageView.viewHeight : this.contentHeight);
				}
				int lastIndex = 0;
				int found = 0;
				int nextIndex = 0;
				// Slot 0 is never picked as found; it is only reached as the fallback when the
				// loop ends at i 0.
				for (int i = 0; i + 1 <= HtmlPageView.focusables.size() - 1; ++i) {
					lastIndex = i;
					final int y1 = ((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(i + 1)).row)).y1;
					if (y1 <= this.scrollY) {
						continue;
					}
					if (y1 < this.viewBottom) {
						found = 1;
						nextIndex = i + 1;
					}
					break;
				}
				if (found != 0) {
					HtmlPageView.focusIndex = nextIndex;
				} else {
					HtmlPageView.focusIndex = lastIndex;
				}
			}
		}
		((Canvas) this.host).repaint();
	}

	/**
	 * Scrolls down one view height, stopping at the end of the content. Example with viewHeight
	 * 292 and contentHeight 500: viewBottom 292 becomes 500 and scrollY 208. Focus is then chosen
	 * as in scrollUp.
	 */
	public final void scrollDown() {
		synchronized (this) {
			if (!MainCanvas.cancelRequested) {
				if (this.viewBottom == this.contentHeight) {
					return;
				}
				if (this.viewBottom + HtmlPageView.viewHeight <= this.contentHeight) {
					this.scrollY = this.viewBottom;
					this.viewBottom += HtmlPageView.viewHeight;
				} else {
					this.viewBottom = this.contentHeight;
					this.scrollY = ((this.contentHeight <= HtmlPageView.viewHeight) ? 0 : (this.contentHeight - HtmlPageView.viewHeight));
				}
				int lastIndex = 0;
				int found = 0;
				int nextIndex = 0;
				for (int i = 0; i + 1 <= HtmlPageView.focusables.size() - 1; ++i) {
					lastIndex = i;
					final int y1 = ((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(i + 1)).row)).y1;
					if (y1 <= this.scrollY) {
						continue;
					}
					if (y1 < this.viewBottom) {
						found = 1;
						nextIndex = i + 1;
					}
					break;
				}
				if (found != 0) {
					HtmlPageView.focusIndex = nextIndex;
				} else {
					HtmlPageView.focusIndex = lastIndex;
				}
			}
		}
		((Canvas) this.host).repaint();
	}

	/**
	 * With a popup list open, moves to the next option. Otherwise looks for the next focusable on
	 * a different line and focuses it when it lies above scrollY + pageStep or the page is already
	 * at its end; only in the first case does it return without scrolling. Else the view scrolls
	 * down 20 pixels or whatever remains. Example with pageStep 174 at scrollY 0: a control at y
	 * 150 takes focus, one at y 200 makes the page scroll instead.
	 */
	public final void moveDown() {
		synchronized (this) {
			if (MainCanvas.cancelRequested) {
				((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).row)).popup.selectNext();
			} else {
				if (HtmlPageView.focusIndex != -1 && HtmlPageView.focusIndex < HtmlPageView.focusables.size() - 1) {
					int next = HtmlPageView.focusIndex;
					final int y1 = ((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(next)).row)).y1;
					int y2 = 0;
					boolean found = false;
					for (int i = HtmlPageView.focusIndex; i + 1 <= HtmlPageView.focusables.size() - 1; ++i) {
						if ((y2 = ((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(i + 1)).row)).y1) != y1) {
							next = i + 1;
							found = true;
							break;
						}
					}
					if (found) {
						if (this.viewBottom >= this.contentHeight || y2 < HtmlPageView.pageStep + this.scrollY) {
							HtmlPageView.focusIndex = next;
						}
						if (y2 < HtmlPageView.pageStep + this.scrollY) {
							((Canvas) this.host).repaint();
							return;
						}
					}
				}
				if (this.viewBottom < this.contentHeight) {
					if (this.contentHeight - this.viewBottom > 20) {
						this.scrollY += 20;
						this.viewBottom += 20;
					} else {
						this.scrollY += this.contentHeight - this.viewBottom;
						this.viewBottom = this.contentHeight;
					}
				}
				// A page with nothing focused yet gives focus to its first focusable once it
				// enters the upper band.
				if (HtmlPageView.focusIndex == -1 && HtmlPageView.focusables.size() > 0 && ((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables
						.elementAt(0)).row)).y1 < this.scrollY + HtmlPageView.pageStep) {
					HtmlPageView.focusIndex = 0;
				}
				HtmlPageView.statusText = null;
			}
		}
		((Canvas) this.host).repaint();
	}

	/**
	 * With a popup list open, moves to the previous option. Otherwise focuses the previous
	 * focusable on a different line when it lies below scrollY + smallStep or the page is at the
	 * top, and scrolls up 20 pixels (or to 0) when focus did not move into that band. Example with
	 * smallStep 116 at scrollY 100: a control at y 250 takes focus, one at y 180 makes the page
	 * scroll to 80.
	 */
	public final void moveUp() {
		synchronized (this) {
			if (MainCanvas.cancelRequested) {
				((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).row)).popup.selectPrevious();
			} else {
				if (HtmlPageView.focusIndex > 0) {
					int previous = HtmlPageView.focusIndex;
					final int y1 = ((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(previous)).row)).y1;
					int y2 = 0;
					boolean found = false;
					for (int i = HtmlPageView.focusIndex; i - 1 >= 0; --i) {
						if ((y2 = ((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(i - 1)).row)).y1) != y1) {
							previous = i - 1;
							found = true;
							break;
						}
					}
					if (found && (this.scrollY == 0 || y2 > HtmlPageView.smallStep + this.scrollY)) {
						HtmlPageView.focusIndex = previous;
						if (y2 > HtmlPageView.smallStep + this.scrollY) {
							return;
						}
					}
				}
				if (this.scrollY == 0) {
					return;
				}
				if (this.scrollY > 20) {
					this.scrollY -= 20;
					this.viewBottom -= 20;
				} else {
					this.viewBottom -= this.scrollY;
					this.scrollY = 0;
				}
				HtmlPageView.statusText = null;
			}
			return;
		}
	}

	/**
	 * Adds an address unless it equals the current top, so reloading the same page leaves one
	 * entry.
	 */
	public static void pushHistory(final String s) {
		if (HtmlPageView.history.size() == 0) {
			HtmlPageView.history.addElement(s);
		} else if (!HtmlPageView.history.lastElement().toString().equals(s)) {
			HtmlPageView.history.addElement(s);
		}
	}

	/**
	 * Drops the current page and returns the one before it, or null when none remains; [a, b, c]
	 * returns b and leaves [a, b].
	 */
	public static String popHistory() {
		String string = null;
		if (HtmlPageView.history.size() == 0) {
			string = null;
		} else {
			HtmlPageView.history.removeElementAt(HtmlPageView.history.size() - 1);
			string = (HtmlPageView.history.size() == 0) ? null : HtmlPageView.history.lastElement().toString();
		}
		return string;
	}

	/**
	 * Moves focus to the previous focusable when it is on the same line and starts right of
	 * scrollX, then scrolls left 20 pixels or to 0. Returns false without scrolling when the
	 * previous focusable is on another line, true otherwise.
	 */
	public final boolean scrollLeft() {
		synchronized (this) {
			if (!MainCanvas.cancelRequested) {
				if (HtmlPageView.focusIndex > 0) {
					final int y1 = ((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).row)).y1;
					if (((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex - 1)).row)).y1 != y1) {
						return false;
					}
					if (this.scrollX < ((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex - 1)).row)).x1) {
						--HtmlPageView.focusIndex;
					}
				}
				if (this.scrollX > 0) {
					if (this.scrollX - 20 > 0) {
						this.scrollX -= 20;
					} else {
						this.scrollX = 0;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Moves focus to the next focusable when it is on the same line and ends inside the visible
	 * column, then scrolls right 20 pixels or by what remains. Returns false when the next
	 * focusable is on another line or the view is already at the right edge. Example: contentWidth
	 * 400, columnWidth 227, scrollX 160 gives remaining 13 and scrollX 173, and the next call
	 * returns false.
	 */
	public final boolean scrollRight() {
		synchronized (this) {
			if (!MainCanvas.cancelRequested) {
				if (HtmlPageView.focusIndex < HtmlPageView.focusables.size() - 1) {
					final int y1 = ((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).row)).y1;
					if (((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex + 1)).row)).y1 != y1) {
						return false;
					}
					if (this.scrollX + HtmlPageView.columnWidth > ((RenderItem) HtmlPageView.items.elementAt(((Slot) HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex + 1)).column)).x2) {
						++HtmlPageView.focusIndex;
					}
				}
				if (HtmlPageView.contentWidth > HtmlPageView.columnWidth) {
					final int remaining = HtmlPageView.contentWidth - this.scrollX - HtmlPageView.columnWidth;
					if (20 < remaining) {
						this.scrollX += 20;
					} else {
						if (remaining == 0) {
							return false;
						}
						this.scrollX += remaining;
					}
				}
			}
			return true;
		}
	}

	public final synchronized void startCursorBlink() {
		// Each call starts a new blink thread; the previous one stops because its loop compares
		// itself with cursorThread.
		this.cursorBlinking = true;
		(this.cursorThread = new Thread(this)).start();
	}

	/**
	 * Clearing cursorThread ends the running loop after its current sleep, and paint stops drawing
	 * the indicator.
	 */
	public final synchronized void stopCursorBlink() {
		this.cursorBlinking = false;
		this.cursorThread = null;
	}

	@Override
	public final void run() {
		// Runs once per second while this thread is still the current blink thread, cycling the
		// indicator frame and repainting only the 12 pixel area at the bottom right of the column;
		// any exception, an interrupt included, ends the loop.
		final Thread currentThread = Thread.currentThread();
		try {
			while (currentThread == this.cursorThread) {
				if (this.cursorFrame == 31) {
					this.cursorFrame = 28;
				} else {
					++this.cursorFrame;
				}
				((Canvas) this.host).repaint(HtmlPageView.columnWidth, MainCanvas.screenHeight - 2 * this.rowHeight, HtmlPageView.columnWidth + 12, MainCanvas.screenHeight - 2 * this.rowHeight + 12);
				Thread.sleep(1000L);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}
}

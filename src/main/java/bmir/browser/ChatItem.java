package bmir.browser;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.browser.com.projectgoth.Roshan.ChatCanvas;
import bmir.browser.com.projectgoth.Roshan.Utils;

public final class ChatItem
{
    ///////////////////////////////////////
    //// member vars
    private static int margin = 2;
    /**
     * These sizes are computed once, when the class is initialized, from ChatCanvas.contentHeight
     * and ChatCanvas.screenWidth, so those must already hold their final values by then; margin is
     * taken off both edges.
     */
    private static int viewHeight = ChatCanvas.contentHeight - (margin * 2);
    private static int viewWidth = ChatCanvas.screenWidth - (margin * 2);
    /**
     * Display lines built by addMessage, each a string that may hold color and icon markers;
     * capped at 50 entries, with the oldest dropped first.
     */
    private Vector lines;
    /**
     * firstVisible and lastVisible are inclusive indices into lines that bound the window paint
     * draws; addMessage and the scroll methods keep them in step.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;
    private boolean highlighted = false;
    private int kind;
    private String label = null;
    private int state = 0;
    private Record entry = null;
    /**
     * direction picks the anchor for paint: DIR_DOWN puts firstVisible at the top edge and draws
     * downward, DIR_UP puts lastVisible at the bottom edge and draws upward, so the end that is
     * not anchored may be clipped.
     */
    private static int DIR_DOWN = 0;
    private static int DIR_UP = 1;
    private int direction = DIR_DOWN;
    /**
     * With paint's 3-pixel indent, a wrapped line ends by viewWidth - 10, left of the scroll
     * arrows drawn at viewWidth - 6.
     */
    private static final int wrapWidth = viewWidth - 13;
    /**
     * Width of one space in the small font, added for each space during wrapping.
     */
    private static final int spaceWidth = ChatCanvas.smallFont.stringWidth(" ");
    private int lineHeight;
    private ChatCanvas callback;
    /**
     * Shared by all instances and recomputed by every constructor as viewHeight / lineHeight; for
     * example 100 / 12 gives 8.
     */
    private static int maxVisibleLines;

    ///////////////////////////////////////
    //// constructors
    public ChatItem(Record e, int k, String l, int s, ChatCanvas cb)
    {
        super();
        entry = e;
        kind = k;
        callback = cb;
        label = l;
        state = s;
        lines = new Vector();
        lineHeight = ChatCanvas.textLineHeight;
        // Writes the static field, so the most recently constructed item sets the visible line
        // count for all items.
        maxVisibleLines = viewHeight / lineHeight;
    }

    //////////////////////////////////////
    //// paint
    public final void paint(Graphics g)
    {
        // Takes the same lock as addMessage and the scroll methods, so lines and the visible
        // indices cannot change partway through a paint.
        synchronized (this)
        {
            if (lines.size() > 0)
            {
                g.setFont(ChatCanvas.smallFont);
                int yPos;
                int startSeq;
                int nextSeq;
                String currentLine;
                int xPos;
                if (direction == DIR_DOWN)
                {
                    startSeq = firstVisible;
                    yPos = ChatCanvas.topBarHeight + margin;
                } else
                {
                    //// draw upwards from the last visible line
                    startSeq = lastVisible;
                    // The first row drawn upward starts lineHeight above the view's bottom edge,
                    // so that line ends exactly at the bottom.
                    yPos = ChatCanvas.topBarHeight + margin + viewHeight - lineHeight;
                }

                // fc mirrors the current foreground color, starting at Utils.getColor(6), so the
                // placeholder box below can restore it; isColored records whether a color marker
                // pair is open.
                boolean isColored = false;
                g.setColor(Utils.getColor(6));
                int fc = g.getColor();
                // Walks from the anchored end toward the other end, with indices rising when
                // drawing down and falling when drawing up, covering firstVisible..lastVisible
                // inclusive.
                while ((((direction == DIR_DOWN) && (startSeq <= lastVisible)) || ((direction == DIR_UP) && (startSeq >= firstVisible))))
                {
                    currentLine = lines.elementAt(startSeq).toString();
                    xPos = margin + 3;
                    int charPos = 0;
                    int colorTokenPos = currentLine.indexOf("\u00a4", 0);
                    int iconTokenPos = currentLine.indexOf("\u00b1", 0);
                    while (charPos < currentLine.length())
                    {
                        // Picks whichever marker comes first: 0 for color, 1 for icon, 2 when
                        // neither remains, in which case the rest of the line is one plain run.
                        // The two positions can only be equal when both are -1, which the first
                        // branch already handles.
                        if (colorTokenPos < 0)
                        {
                            if (iconTokenPos >= 0)
                            {
                                nextSeq = 1;  //// icon
                            } else
                            {
                                nextSeq = 2;  //// end of token
                            }
                        } else if (iconTokenPos < 0)
                        {
                            nextSeq = 0;  //// color
                        } else if (colorTokenPos > iconTokenPos)
                        {
                            nextSeq = 1;  //// icon
                        } else if (iconTokenPos > colorTokenPos)
                        {
                            nextSeq = 0;  //// color
                        } else
                        {
                            nextSeq = 2;  //// end of token
                        }

                        int endPos = currentLine.length();
                        if (nextSeq == 0)  //// color
                        {
                            endPos = colorTokenPos;
                        } else if (nextSeq == 1)  //// icon
                        {
                            endPos = iconTokenPos;
                        }

                        String portion = currentLine.substring(charPos, endPos);
                        g.drawString(portion, xPos, yPos, Graphics.LEFT | Graphics.TOP);
                        xPos += ChatCanvas.smallFont.stringWidth(portion);
                        charPos = endPos;
                        if (nextSeq == 0)	 //// color token
                        {
                            if (isColored)
                            {
                                fc = Utils.getColor(6);
                                g.setColor(fc);
                                isColored = false;
                            } else
                            {
                                endPos = currentLine.indexOf("\u00a4", colorTokenPos + 1);
                                String colorString = currentLine.substring(colorTokenPos + 1, endPos);
                                fc = Integer.parseInt(colorString);
                                g.setColor(fc);
                                isColored = true;
                            }

                            charPos = endPos + 1;
                        } else if (nextSeq == 1)	 //// icon token
                        {
                            endPos = currentLine.indexOf("\u00b1", iconTokenPos + 1);
                            String iconString = currentLine.substring(iconTokenPos + 1, endPos);
                            if (ChatCanvas.displayMode == 1)
                            {
                                TextData emoton = null;
                                if ((emoton = IconGrid.getEntry(iconString)) != null)
                                {
                                    g.drawRGB(emoton.colors, 0, ChatCanvas.listItemPadding, xPos, yPos, ChatCanvas.listItemPadding, ChatCanvas.listItemPadding, true);
                                } else
                                {
                                    // With no image available a dotted grey square marks the spot,
                                    // then the saved fc and a solid stroke are restored;
                                    // sendStatusText is called on every paint for as long as the
                                    // entry is missing.
                                    g.setColor(200, 200, 200);
                                    g.setStrokeStyle(Graphics.DOTTED);
                                    g.drawRect(xPos, yPos, ChatCanvas.listItemPadding, ChatCanvas.listItemPadding);
                                    g.setColor(fc);
                                    g.setStrokeStyle(Graphics.SOLID);

                                    //// request the missing emoticon
                                    callback.sendStatusText(iconString);
                                }

                                //// next emoticon
                                xPos += ChatCanvas.listItemPadding + 1;
                            } else
                            {
                                g.drawString(iconString, xPos, yPos, Graphics.LEFT | Graphics.TOP);
                                xPos += ChatCanvas.smallFont.stringWidth(iconString);
                            }

                            charPos = endPos + 1;
                        }

                        if (charPos >= currentLine.length())
                        {
                            break;
                        }

                        //// find tokens inside string
                        iconTokenPos = currentLine.indexOf("\u00b1", charPos);
                        colorTokenPos = currentLine.indexOf("\u00a4", charPos);
                    }

                    // After the loop, yPos is one row past the last line drawn, and the arrow
                    // checks below use it to see whether a line spilled past the view.
                    if (direction == DIR_DOWN)
                    {
                        yPos += lineHeight;
                        startSeq++;
                    } else
                    {
                        yPos -= lineHeight;
                        startSeq--;
                    }
                }

                // The up arrow shows when lines exist above the window, or when drawing upward
                // reached index 0 but that line starts above the view top. Example: with
                // viewHeight 100 and lineHeight 12, nine lines drawn upward leave yPos 20 pixels
                // above the top, so the arrow shows.
                if (((firstVisible > 0) || ((firstVisible == 0) && (direction != DIR_DOWN) && (yPos < ChatCanvas.topBarHeight + margin))))
                {
                    ChatCanvas.drawUpArrow(g, margin + viewWidth - 6, ChatCanvas.topBarHeight + margin + 4);
                }

                // The down arrow is the mirror case: lines exist below lastVisible, or drawing
                // down reached the last line and it overflows the bottom. Example: nine 12-pixel
                // rows from the top end 108 pixels down, past the 100-pixel view.
                if ((lastVisible < (lines.size() - 1)) || ((lastVisible == (lines.size() - 1)) && (direction != DIR_UP) && (yPos > ChatCanvas.topBarHeight + viewHeight + margin)))
                {
                    ChatCanvas.drawDownArrow(g, margin + viewWidth - 6, ChatCanvas.topBarHeight + margin + viewHeight - 4);
                }
            }
        }
    }

    /**
     * Each record getter returns one field of the attached Record and returns null when none is
     * attached; this one reads entry.name.
     */
    public final String getEntryText()
    {
        String value = null;
        if (entry != null)
        {
            value = entry.name;
        }

        return value;
    }

    /**
     * Returns entry.mode. A result of -1 also stands for no attached record, so it cannot be told
     * apart from a record whose mode is -1.
     */
    public final int getEntryId()
    {
        int value = -1;
        if (entry != null)
        {
            value = entry.mode;
        }

        return value;
    }

    public final int getState()
    {
        return state;
    }

    public final void setState(int s)
    {
        state = s;
    }

    /**
     * Returns entry.index, with the same -1 default when no record is attached.
     */
    public final int getEntryType()
    {
        int value = -1;
        if (entry != null)
        {
            value = entry.index;
        }

        return value;
    }

    public final String getEntryAuthor()
    {
        String value = null;
        if (entry != null)
        {
            value = entry.title;
        }

        return value;
    }

    public final String getEntryLink()
    {
        String value = null;
        if (entry != null)
        {
            value = entry.color;
        }

        return value;
    }

    public final String getEntrySubject()
    {
        String value = null;
        if (entry != null)
        {
            value = entry.hint;
        }

        return value;
    }

    public final String getEntryBody()
    {
        String value = null;
        if (entry != null)
        {
            value = entry.url;
        }

        return value;
    }

    public final String getEntryTimestamp()
    {
        String value = null;
        if (entry != null)
        {
            value = entry.unit;
        }

        return value;
    }

    /////////////////////////////////////////
    //// accessor/helper methods
    public final int getKind()
    {
        return kind;
    }

    public final void setKind(int k)
    {
        kind = k;
    }

    public final void setEntry(Record e)
    {
        entry = e;
    }

    public final String getLabel()
    {
        return label;
    }

    public final void setLabel(String l)
    {
        label = l;
    }

    /**
     * The highlight flag is read and written under this item's lock, like the state that paint and
     * the scroll methods use.
     */
    public final synchronized boolean isHighlighted()
    {
        return highlighted;
    }

    public final synchronized void setHighlighted(boolean h)
    {
        highlighted = h;
    }

    /**
     * Maps kind to one record field: 1 gives title, 4 hint, 8 unit, 5 color and 6 url; any other
     * kind, or no attached record, gives null.
     */
    public final String getKindText()
    {
        String value = null;
        switch (kind)
        {
            case 1 :
            {
                value = getEntryAuthor();
                break;
            }
            case 4 :
            {
                value = getEntrySubject();
                break;
            }
            case 8 :
            {
                value = getEntryTimestamp();
                break;
            }
            case 5 :
            {
                value = getEntryLink();
                break;
            }
            case 6 :
            {
                value = getEntryBody();
                break;
            }
        }

        return value;
    }

    /**
     * Null text gives -1 and text that already fits gives its full length; otherwise a prefix
     * length is found one character at a time by measuring with g's font.
     */
    private synchronized int measureFit(String text, int fitWidth, Graphics g)
    {
        ////// returns the length of text substring which fits fitWidth pixels
        if (text == null)
        {
            return -1;
        }

        int textWidth = 0;
        if ((textWidth = g.getFont().stringWidth(text)) <= fitWidth)
        {
            return text.length();
        }

        int testLength = (int)((((float)((fitWidth) / textWidth))) * text.length());
        if (g.getFont().stringWidth(text.substring(0, testLength)) <= fitWidth)
        {
            // Example: if ab fits and abc does not, the loop exits at length 3 and the decrement
            // leaves 2. Because the whole text is known to be too wide, this upward walk stops
            // before running past its end.
            while (g.getFont().stringWidth(text.substring(0, ++testLength)) <= fitWidth)
            {
            }

            testLength -= 1;
        } else
        {
            while (g.getFont().stringWidth(text.substring(0, --testLength)) <= fitWidth)
            {
            }

            testLength += 1;
        }

        return testLength;
    }

    ///// text layout
    public final synchronized void addMessage(int sc, String f, String t, String k, short teamState, int colorFrom, int colorText)
    {
        // Holds both this item's lock and the lines lock while adding, so paint and the scroll
        // methods never see a half-added message. sc picks the sender's default color, f is the
        // sender, t the text and k the space-separated keywords to mark; teamState 6 drops the
        // sender prefix, and colorFrom and colorText override colors unless they are -1.
        synchronized (lines)
        {
            String from = f;
            // Without keywords no icon markers are inserted into the text.
            if (ChatCanvas.displayMode == 0)
            {
                k = null;
            }

            String nextString;
            int tokenPos, spacePos, iconPos;
            int nextSeq;
            String temp = t.trim();
            int oldSize = lines.size();
            String workPara = temp;
            int lineLength = 0;
            int segmentStart = 0;
            int prevTokenEndPos = 0;
            int elementLength = 0;
            Vector textWords = new Vector();
            int colorToken = colorText;
            // Any marker characters already in the text become spaces, so paint reads only the
            // markers added here as color or icon markers.
            workPara = temp.replace('\u00a4', ' ');
            workPara = workPara.replace('\u00b1', ' ');
            // teamState 6 colors the whole message with colorText, or with Utils.getColor(5) when
            // that is -1; other states color the body with colorText and leave it uncolored when
            // it is -1.
            if (teamState == 6)
            {
                if (colorText != -1)
                {
                    colorToken = colorText;
                } else
                {
                    colorToken = Utils.getColor(5);
                }
            } else
            {
                if (f != null)
                {
                    from = Utils.truncateText(f, wrapWidth / 2, ChatCanvas.measureGraphics) + ": ";
                    int workParaLen = workPara.length();
                    elementLength = (workPara = ("\u00a4" + ((colorFrom != -1) ? colorFrom : Utils.getColor(sc)) + "\u00a4" + from + "\u00a4" + workPara)).length() - workParaLen;
                    lineLength = ChatCanvas.smallFont.stringWidth(from);
                }
            }

            // Keywords are split on single spaces; empty words from repeated spaces are skipped by
            // the length check in the match loop.
            if ((k != null) && (k.length() > 0))
            {
                temp = k.trim();
                tokenPos = 0;
                spacePos = 0;
                do
                {
                    spacePos = temp.indexOf(" ", tokenPos);
                    if (spacePos <= 0)
                    {
                        textWords.addElement(temp.substring(tokenPos, temp.length()));
                        break;
                    } else
                    {
                        textWords.addElement(temp.substring(tokenPos, spacePos));
                        tokenPos = spacePos + 1;
                    }
                } while (spacePos > 0);
                for (int i = 0; i < workPara.length(); i++)
                {
                    for (int sp = 0; sp < textWords.size(); sp++)
                    {
                        String kw = textWords.elementAt(sp).toString();
                        if ((kw.length() > 0) && workPara.startsWith(kw, i))
                        {
                            workPara = workPara.substring(0, i) + "\u00b1" + kw + "\u00b1" + workPara.substring(i + kw.length(), workPara.length());
                            i += kw.length();
                            break;
                        }
                    }
                }
            }

            int terminatorPos = 0;
            int terminatorWidth = 0;
            //// layout starts after the sender prefix
            tokenPos = elementLength;
            spacePos = workPara.indexOf(" ", tokenPos);
            iconPos = workPara.indexOf("\u00b1", tokenPos);
            prevTokenEndPos = tokenPos;
            while (tokenPos < workPara.length())
            {
                // The next boundary is 0 for a space, 1 for an icon marker, or 2 when neither
                // remains. terminatorWidth is the pixel width that boundary takes: one space, a
                // listItemPadding icon, or nothing.
                if (spacePos < 0)
                {
                    if (iconPos >= 0)
                    {
                        nextSeq = 1;  //// icon
                    } else
                    {
                        nextSeq = 2;  //// end of token
                    }
                } else if (iconPos < 0)
                {
                    nextSeq = 0;  //// space
                } else if (spacePos > iconPos)
                {
                    nextSeq = 1;  //// icon
                } else if (spacePos < iconPos)
                {
                    nextSeq = 0;  //// space
                } else
                {
                    nextSeq = 2;  //// end token
                }

                terminatorPos = workPara.length();
                if (nextSeq == 0)  //// space
                {
                    terminatorPos = spacePos;
                    terminatorWidth = spaceWidth;
                } else if (nextSeq == 1)  //// token
                {
                    terminatorPos = iconPos;
                    terminatorWidth = ChatCanvas.listItemPadding;
                } else if (nextSeq == 2)  //// end token
                {
                    terminatorPos = workPara.length();
                    terminatorWidth = 0;
                }

                if (tokenPos < terminatorPos)
                {
                    nextString = workPara.substring(tokenPos, terminatorPos);
                    elementLength = ChatCanvas.smallFont.stringWidth(nextString);
                    if ((lineLength + elementLength) <= wrapWidth)
                    {
                        lineLength += elementLength;
                        tokenPos = terminatorPos;
                    } else
                    {
                        if ((elementLength <= wrapWidth))
                        {
                            if (colorToken != -1)
                            {
                                if (prevTokenEndPos == 0)
                                {
                                    lines.addElement("\u00a4" + colorToken + "\u00a4" + workPara.substring(segmentStart, tokenPos) + "\u00a4");
                                } else
                                {
                                    lines.addElement(workPara.substring(segmentStart, prevTokenEndPos) + "\u00a4" + colorToken + "\u00a4" + workPara.substring(prevTokenEndPos, tokenPos) + "\u00a4");
                                }

                                prevTokenEndPos = tokenPos;
                            } else
                            {
                                lines.addElement(workPara.substring(segmentStart, tokenPos));
                            }

                            segmentStart = tokenPos;
                            tokenPos = terminatorPos;
                            lineLength = elementLength;
                        } else
                        {
                            //// element longer than wrapWidth - break it between segmentStart, tokenPos
                            while (true)
                            {
                                elementLength = measureFit(workPara.substring(tokenPos, terminatorPos), Math.max(0, wrapWidth - lineLength), ChatCanvas.measureGraphics);
                                tokenPos += elementLength;
                                if (colorToken != -1)
                                {
                                    if (prevTokenEndPos == 0)
                                    {
                                        lines.addElement("\u00a4" + colorToken + "\u00a4" + workPara.substring(segmentStart, tokenPos) + "\u00a4");
                                    } else
                                    {
                                        lines.addElement(workPara.substring(segmentStart, prevTokenEndPos) + "\u00a4" + colorToken + "\u00a4" + workPara.substring(prevTokenEndPos, tokenPos) + "\u00a4");
                                    }

                                    prevTokenEndPos = tokenPos;
                                } else
                                {
                                    lines.addElement(workPara.substring(segmentStart, tokenPos));
                                }

                                segmentStart = tokenPos;
                                lineLength = 0;
                                if (ChatCanvas.smallFont.stringWidth(workPara.substring(tokenPos, terminatorPos)) <= wrapWidth)
                                {
                                    lineLength = ChatCanvas.smallFont.stringWidth(workPara.substring(tokenPos, terminatorPos));
                                    segmentStart = tokenPos;
                                    tokenPos = terminatorPos;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (nextSeq == 1)  //// icon token
                {
                    if ((lineLength + terminatorWidth + 1) < wrapWidth)
                    {
                        //// icon will fit, continue
                        lineLength += terminatorWidth + 1;
                    } else
                    {
                        if (colorToken != -1)
                        {
                            if (prevTokenEndPos == 0)
                            {
                                lines.addElement("\u00a4" + colorToken + "\u00a4" + workPara.substring(segmentStart, terminatorPos) + "\u00a4");
                            } else
                            {
                                lines.addElement(workPara.substring(segmentStart, prevTokenEndPos) + "\u00a4" + colorToken + "\u00a4" + workPara.substring(prevTokenEndPos, terminatorPos) + "\u00a4");
                            }

                            prevTokenEndPos = terminatorPos;
                        } else
                        {
                            lines.addElement(workPara.substring(segmentStart, terminatorPos));
                        }

                        segmentStart = terminatorPos;
                        lineLength = ChatCanvas.listItemPadding + 1;
                    }

                    tokenPos = workPara.indexOf("\u00b1", terminatorPos + 1) + 1;
                } else
                {
                    // A space adds spaceWidth and is stepped over, but it stays in the line's
                    // text.
                    if (nextSeq == 0)
                    {
                        lineLength += spaceWidth;
                        tokenPos++;
                    }
                }

                // At the end, or after the last word, the rest from segmentStart is emitted as the
                // final line with the same color wrap and the loop ends. An empty body adds no
                // lines even when a sender is given, because tokenPos already starts at the end.
                if ((nextSeq != 2) && tokenPos < workPara.length())
                {
                    spacePos = workPara.indexOf(" ", tokenPos);
                    iconPos = workPara.indexOf("\u00b1", tokenPos);
                } else
                {
                    if (colorToken != -1)
                    {
                        if (prevTokenEndPos == 0)
                        {
                            lines.addElement("\u00a4" + colorToken + "\u00a4" + workPara.substring(segmentStart, workPara.length()) + "\u00a4");
                        } else
                        {
                            lines.addElement(workPara.substring(segmentStart, prevTokenEndPos) + "\u00a4" + colorToken + "\u00a4" + workPara.substring(prevTokenEndPos, workPara.length()) + "\u00a4");
                        }
                    } else
                    {
                        lines.addElement(workPara.substring(segmentStart, workPara.length()));
                    }

                    break;
                }
            }

            // Example: with maxVisibleLines 8, twenty lines give lastVisible 19 and firstVisible
            // 11, so nine lines are drawn upward from the bottom; with 8 or fewer lines
            // firstVisible would go negative, so the view resets to the top and draws downward.
            if ((lastVisible == (oldSize - 1)) || (oldSize == 0))
            {
                //// view is on last item - keep it at the bottom
                while (lines.size() > 50)
                {
                    lines.removeElementAt(0);
                }

                lastVisible = lines.size() - 1;
                firstVisible = lastVisible - maxVisibleLines;
                if (firstVisible < 0)
                {
                    firstVisible = 0;
                    direction = DIR_DOWN;
                } else
                {
                    direction = DIR_UP;
                }
            } else
            {
                //// view is in middle, don't disturb
                int num;
                if (lines.size() > 50)
                {
                    num = lines.size() - 50;
                    do
                    {
                        lines.removeElementAt(0);
                    } while (lines.size() > 50);
                    if ((firstVisible - num) < 0)
                    {
                        firstVisible = 0;
                        lastVisible = maxVisibleLines;
                        direction = DIR_DOWN;
                    } else
                    {
                        lastVisible -= num;
                        firstVisible -= num;
                    }
                }
            }
        }
    }

    ////// scroll hooks
    public final boolean scrollUp()
    {
        // Returns false only when there are no lines. The window moves up one line only when it is
        // already drawing down and not at the top; from DIR_UP the first press only switches to
        // DIR_DOWN, placing the same firstVisible at the top edge.
        synchronized (this)
        {
            if (lines.size() > 0)
            {
                if ((firstVisible > 0) && (direction == DIR_DOWN))
                {
                    firstVisible--;
                    lastVisible--;
                }

                direction = DIR_DOWN;
                return true;
            } else
            {
                return false;
            }
        }
    }

    public final boolean scrollDown()
    {
        // Mirrors scrollUp: the window moves down one line only in DIR_UP with lines below it. The
        // rows from firstVisible to lastVisible are then totalled, and if they fill viewHeight the
        // view anchors at the bottom so the last line is not clipped. Example: nine 12-pixel rows
        // total 108, which fills a 100-pixel view, so direction becomes DIR_UP.
        synchronized (this)
        {
            if (lines.size() > 0)
            {
                if ((lastVisible < (lines.size() - 1)) && (direction == DIR_UP))
                {
                    firstVisible++;
                    lastVisible++;
                }

                int ycount = 0;
                int i = firstVisible;
                do
                {
                    ycount += lineHeight;
                    i++;
                } while (i <= lastVisible);

                if (ycount >= viewHeight)
                {
                    direction = DIR_UP;
                }

                return true;
            } else
            {
                return false;
            }
        }
    }
}

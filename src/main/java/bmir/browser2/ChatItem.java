/*
 * Wraps chat messages into at most 50 display lines carrying inline markup, and paints a
 * scrollable window of them. addMessage turns the message's own marker characters into spaces,
 * optionally prefixes a colored user name, wraps search words in ± pairs, then breaks the text by
 * pixel width at spaces and ± sections, adding ¤color¤ segments where a line color applies. paint
 * either walks down from firstVisible or up from lastVisible, depending on direction, switching
 * color at ¤ pairs and drawing emoticon images or names at ± pairs. firstVisible, lastVisible and
 * direction are shared by addMessage, paint, scrollUp and scrollDown, which all lock this
 * instance. The remaining getters expose fields of the attached Tag.
 */
package bmir.browser2;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.browser2.com.projectgoth.Roshan.ChatCanvas;
import bmir.browser2.com.projectgoth.Roshan.RoshanUtils;

public final class ChatItem
{
  /**
   * The view area is inset by margin on every side; these statics are computed once at class load
   * from ChatCanvas sizes, so ChatCanvas must be sized first and later size changes are not seen
   * (for example contentHeight 200 gives viewHeight 196).
   */
  private static int margin = 2;
  private static int viewHeight = ChatCanvas.contentHeight-2*margin;
  private static int viewWidth = ChatCanvas.screenWidth-2*margin;

  /**
   * Display lines as Strings that may hold ¤color¤ and ±name± markup; addMessage trims the list to
   * the newest 50.
   */
  private Vector lines;
  /**
   * Inclusive indices of the painted window; paint iterates between them in the order chosen by
   * direction.
   */
  private int firstVisible = 0;
  private int lastVisible = 0;
  private int lineHeight;

  private boolean suspended = false;

  private int kind;
  private String title = null;

  private int state = 0;
  private Tag item = null;

  /**
   * Direction values: defaultIndex paints from firstVisible downward from the top, directionDown
   * paints from lastVisible upward from the bottom edge.
   */
  private static int defaultIndex = 0;
  private static int directionDown = 1;
  //0 scroll from top, 1 scroll from bottom
  private int direction = defaultIndex;
  
  /**
   * Wrapped text stays 13 pixels short of the view width, which keeps it clear of the scroll
   * arrows drawn at viewWidth-6.
   */
  private static final int lineWidth = viewWidth-13;

  /**
   * Width of one space, added to the running line width each time the wrapper consumes a space.
   */
  private static final int spaceWidth = ChatCanvas.smallFont.stringWidth(" ");

  private ChatCanvas listener;

  /**
   * Shared by all instances and overwritten by each constructor; for example a viewHeight of 196
   * with a lineHeight of 14 gives 14.
   */
  private static int visibleLines;

  public ChatItem(Tag item, int kind, String title, int initialState, ChatCanvas nw)
  {
    this.item = item;
    this.kind = kind;
    listener = nw;
    this.title = title;
    state = initialState;
    lines = new Vector();
    lineHeight = ChatCanvas.lineHeight;
    visibleLines = (viewHeight/lineHeight);
  }

  public final void paint(Graphics g)
  {
    synchronized(this)
    {
      if (lines.size() > 0)
      {
        g.setFont(ChatCanvas.smallFont);
        // In bottom mode drawing starts at the last row's top,
        // titleBarHeight+margin+viewHeight-lineHeight, and y then moves upward.
        int startLine = (direction == defaultIndex ? firstVisible:lastVisible);
        int y = (direction == defaultIndex ? ChatCanvas.titleBarHeight+margin: ChatCanvas.titleBarHeight+margin+viewHeight-lineHeight);
        

        int currentColor;
        boolean colorTag = false;
        // getColor(6) is the default text color; currentColor remembers the active color so the
        // emoticon placeholder can restore it.
        g.setColor(RoshanUtils.getColor(6));
        currentColor = g.getColor();
        
        // The loop stops after lastVisible in top mode or after firstVisible in bottom mode; i is
        // stepped at the end of the body.
        for (int i = startLine; (direction == defaultIndex ? i <= lastVisible : i >= firstVisible) ; )
        {
          String tmpLine = lines.elementAt(i).toString();
          
          // default text color is used unless a color tag occurs
          int x = margin+3;
          int startPos = 0;
          
          int indexColor = tmpLine.indexOf("¤",0);
          int indexEmot = tmpLine.indexOf("±",0);
          
          while (startPos < tmpLine.length())
          {
            int nextSection;
            // Whichever marker comes first decides the section: 0 for a color marker, 1 for an
            // emoticon marker, 2 when neither remains, e.g. "ab¤255¤cd" gives 0 at index 2.
            if ((indexColor >= 0) && (indexEmot >= 0))
            {
              nextSection = (indexColor > indexEmot ? 1 : (indexEmot > indexColor ? 0 : 2) );
            }
            else if (indexColor >= 0)
            {
              nextSection = 0;
            }
            else if (indexEmot >= 0)
            {
              nextSection = 1;
            }
            else
            {
              nextSection = 2;
            }
            
            
            // Plain text runs from startPos up to the chosen marker, or to the end of the line
            // when no marker is left.
            int endPos = (nextSection == 0 ? indexColor:(nextSection == 1 ? indexEmot:tmpLine.length()));
            
            String tmp = tmpLine.substring(startPos,endPos);
            g.drawString(tmp,x,y,g.TOP | g.LEFT);
            x += ChatCanvas.smallFont.stringWidth(tmp);
            startPos = endPos;
            
            // A ¤ toggles color: with no section open it parses the number up to the next ¤ and
            // opens one, otherwise it closes the section and restores the default; in "¤255¤Al:
            // ¤hi" only "Al: " is drawn in 255.
            if (nextSection == 0)
            {
              if (colorTag) //colorTag is true while a color section is open
              {
                currentColor = RoshanUtils.getColor(6);
                g.setColor(currentColor);
                colorTag = false;
              }
              else
              {
                endPos = tmpLine.indexOf("¤", indexColor+1);
                currentColor = Integer.parseInt(tmpLine.substring(indexColor+1, endPos));
                g.setColor(currentColor);
                colorTag = true;
              }
              // Skips past the closing ¤ of a color number, or past the single ¤ that closes a
              // section.
              startPos = endPos+1;
            }
            else if (nextSection == 1)
            {
              // The name between this ± and the next is looked up as an emoticon.
              endPos = tmpLine.indexOf("±",indexEmot+1);
              tmp = tmpLine.substring(indexEmot+1,endPos);
              if (ChatCanvas.emoticonsOn == 1)
              {
                MessageData emot = PagedImageGrid.getEntry(tmp);

                if (emot != null) //image found in data
                {
                  int[] rgb = emot.colors;
                  // Draws the stored pixels as an emoticonSize square with alpha processing
                  // enabled.
                  g.drawRGB(rgb,0,ChatCanvas.emoticonSize,x,y,ChatCanvas.emoticonSize,ChatCanvas.emoticonSize, true);
                }
                else //image not found yet (or unrecognizable emoticon)
                {
                  // When the image is missing, a dotted gray box stands in, color and stroke are
                  // restored, and the name goes to listener.sendChatInput, which repeats on each
                  // paint while the lookup stays null.
                  g.setColor(200,200,200);
                  g.setStrokeStyle(g.DOTTED);
                  g.drawRect(x,y,ChatCanvas.emoticonSize,ChatCanvas.emoticonSize);
                  g.setColor(currentColor);
                  g.setStrokeStyle(g.SOLID);

                  listener.sendChatInput(tmp);
                }
                // Advances by emoticonSize+1, the same width addMessage reserves for an emoticon.
                x+=ChatCanvas.emoticonSize+1;
              }
              else //emoticons are turned off
              {
                // With emoticons off, the name is drawn as plain text without its ± markers.
                g.drawString(tmp,x,y,g.TOP|g.LEFT);
                x+= ChatCanvas.smallFont.stringWidth(tmp);
              }
              startPos = endPos+1;
            }
            if (startPos >= tmpLine.length())
            {
              break;
            }
            // Rescans from startPos, since the earlier indices now lie behind the consumed
            // section.
            indexColor = tmpLine.indexOf("¤",startPos);
            indexEmot = tmpLine.indexOf("±",startPos);
          }
          if (direction == defaultIndex)
          {
            y+=lineHeight;
            i++;
          }
          else
          {
            y-=lineHeight;
            i--;
          }
        }

        //now, draw the in-range arrows
        if ((firstVisible > 0) || ((firstVisible == 0) && (direction != defaultIndex) && (y < ChatCanvas.titleBarHeight+margin)))
        {
          ChatCanvas.drawArrowUp(g,margin+viewWidth-6,ChatCanvas.titleBarHeight+margin+4);
        }

        // The down arrow shows when lines follow lastVisible, or, in top mode ending at the last
        // line, when the final y has passed the bottom of the view.
        if (  (lastVisible < lines.size()-1) ||
              ((lastVisible == lines.size()-1) && (direction != directionDown) && (y > ChatCanvas.titleBarHeight+viewHeight+margin)))
        {
          ChatCanvas.drawArrowDown(g,margin+viewWidth-6,ChatCanvas.titleBarHeight+margin+viewHeight-4);
        }
      }
    }
  }

  /**
   * Each Tag getter reads one Tag field and returns null (or -1 for ints) when no Tag is attached.
   */
  public final String getText()
  {
    return (item != null ? item.name : null);
  }

  public final int getItemId()
  {
    return (item != null ? item.shape : -1);
  }

  public final int getState()
  {
    return state;
  }

  public final void setState(int i)
  {
    state = i;
  }

  public final int getItemKind()
  {
    return (item != null ? item.index : -1);
  }

  public final String getItemLabel()
  {
    return (item != null ? item.description : null);
  }

  public final String getItemLink()
  {
    return (item != null ? item.prefix : null);
  }

  public final String getItemSummary()
  {
    return (item != null ? item.url : null);
  }

  public final String getItemNote()
  {
    return (item != null ? item.unit : null);
  }

  public final String getItemFooter()
  {
    return (item != null ? item.suffix : null);
  }

  public final int getKind()
  {
    return kind;
  }

  public final void setKind(int newKind)
  {
    kind = newKind;
  }

  public final void setItem(Tag newItem)
  {
    item = newItem;
  }

  public final String getTitle()
  {
    return title;
  }

  public final void setTitle(String newTitle)
  {
    title = newTitle;
  }

  public final synchronized boolean isSuspended()
  {
    return suspended;
  }

  public final synchronized void setSuspended(boolean suspend)
  {
    suspended = suspend;
  }

  /**
   * kind picks the Tag field to show, e.g. kind 4 returns getItemSummary; any other kind returns
   * null.
   */
  public final String getKindText()
  {
    switch (kind)
    {
      case 1:
        return getItemLabel();
      case 4:
        return getItemSummary();
      case 5:
        return getItemLink();
      case 6:
        return getItemNote();
      case 8:
        return getItemFooter();
    }
    return null;
  }

  /**
   * Returns how many leading characters of line fit within width pixels in the Graphics' current
   * font, or -1 for null; since initialSize exceeds width here, the integer division makes the
   * first guess 0, and the loop grows the prefix until it overflows and then steps back one.
   */
  private synchronized int fitLength(String line, int width, Graphics g)
  {
    if (line == null)
    {
      return -1;
    }
    int length = line.length();
    int initialSize = g.getFont().stringWidth(line);
    if (initialSize <= width)
    {
      return length;
    }
    else
    {
      int i = (initialSize > width ? (width/initialSize)*length : length);
      int iteration = g.getFont().stringWidth(line.substring(0,i));
      if (iteration <= width)
      {
        do
        {
          i++;
        } while (g.getFont().stringWidth(line.substring(0,i)) <= width);
        i--;
      }
      else
      {
        do
        {
          i--;
        } while (g.getFont().stringWidth(line.substring(0,i)) <= width);
        i++;
      }
      return i;
    }
  }

  /**
   * station picks the name color when face is -1; type 6 marks a message without a name, colored
   * by textFont or, if that is -1, getColor(5); a textFont other than -1 also colors the lines of
   * named messages.
   */
  public final synchronized void addMessage(int station, String userName, String text, String search, short type, int face, int textFont)
  {
    synchronized(lines)
    {
      //search word
      if (ChatCanvas.emoticonsOn == 0)
      {
        // With emoticons off no search words are wrapped in ± pairs, so no emoticon sections are
        // created.
        search = null;
      }

      // oldSize is kept to decide at the end whether the view was showing the newest line.
      int oldSize = lines.size();
      // mostRecent is the text index where the line being built begins.
      int mostRecent = 0;

      // Replacing both marker characters with spaces keeps message text from opening color or
      // emoticon sections.
      String orig = text.trim().replace('¤', ' ');
      orig = orig.replace('±',' ');
      text = orig;

      // color wrapped around every line of this message, -1 for none
      int oldColor = textFont;

      // startAt is where the message text begins after any name prefix; highlighting and wrapping
      // start there, while the first line still includes the prefix.
      int startAt = 0;
      int currentLineLength = 0;
      
      if (type == 6)
      {
        if (textFont != -1)
        {
          oldColor = textFont;
        }
        else
        {
          oldColor = RoshanUtils.getColor(5);
        }
      }
      else if (userName != null)
      {
        // The name is cut to half a line width before ": " is added.
        userName = RoshanUtils.truncateText(userName,lineWidth/2,ChatCanvas.measureGraphics);
        userName += ": "; //adds a colon and a space to the username

        // Builds "¤c¤name: ¤text": the first pair sets the name color and the third ¤ closes it in
        // paint; with color 255 and name "Al" the prefix "¤255¤Al: ¤" is 10 characters, so startAt
        // is 10.
        text = "¤" + (face != -1 ? face : RoshanUtils.getColor(station)) + "¤" + userName + "¤" + text;

        startAt = text.length() - orig.length();
        // The name's width is already used on the first line.
        currentLineLength += ChatCanvas.smallFont.stringWidth(userName);
      }

      Vector wordList = new Vector();
      boolean highlight = (search != null && search.length() > 0);
      if (highlight)
      {
        search = search.trim();
        int wordStart = 0;
        int curIndex = 0;

        // Splits the trimmed search on single spaces, e.g. "cat dog" gives "cat" and "dog".
        do
        {
          curIndex = search.indexOf(" ",wordStart);
          if (curIndex > 0)
          {
            wordList.addElement(search.substring(wordStart,curIndex));
            wordStart = curIndex+1;
          }
          else
          {
            wordList.addElement(search.substring(wordStart,search.length()));
            break;
          }
        }
        while (curIndex > 0);

        // At each position the first matching word is wrapped in ±, e.g. "a cat" becomes "a
        // ±cat±", and i moves past the inserted word so it is not matched again.
        for (int i = startAt; i < text.length(); i++)
        {
          for (int n = 0; n < wordList.size(); n++)
          {
            String s = wordList.elementAt(n).toString();
            if (s.length() > 0 && text.startsWith(s,i))
            {
              text = text.substring(0,i) + "±" + s + "±" + text.substring(i+s.length(),text.length()); //word to highlight surrounded by ±
              i+=s.length();
              break;
            }
          }
        }
      }
      
      // wrap the text into lines; lastStart marks where the line color tag is inserted
      int i = startAt;
      // localSectionEnd is the next space and indexEmot the next ±; lastStart is where a line's
      // color tag is inserted, so an uncolored name prefix stays ahead of it.
      int localSectionEnd = text.indexOf(" ",i);
      int indexEmot = text.indexOf("±",i);
      int lastStart = i;
      
      // When i already equals the text length, as with an empty message, the body never runs and
      // no line is added, even when a name prefix exists.
      while (i < text.length())
      {
        int nextSection;
        if ((localSectionEnd < 0) && (indexEmot < 0))
        {
          nextSection = 2; //done since no more spaces or emoticons could be found after the current index
        }
        else if (localSectionEnd < 0)
        {
          nextSection = 1; //only more emoticons versus spaces to process
        }
        else if (indexEmot < 0)
        {
          nextSection = 0; //only more spaces versus emoticons to process
        }
        else
        {
          // Section 0 runs up to a space, section 1 runs up to an emoticon, and section 2 takes
          // the rest of the text.
          nextSection = (localSectionEnd > indexEmot ? 1 : (indexEmot > localSectionEnd ? 0 : 2));
        }

        int sectionEnd = (nextSection == 0 ? localSectionEnd : (nextSection == 1 ? indexEmot : text.length()));

        // The run either fits on the current line, fits on a fresh line, or is wider than a whole
        // line and must be split.
        if (i < sectionEnd)
        {
          String tmp = text.substring(i,sectionEnd);
          int tmpLength = ChatCanvas.smallFont.stringWidth(tmp);
          if (currentLineLength + tmpLength <= lineWidth)
          {
            currentLineLength += tmpLength;
            i = sectionEnd;
          }
          else if (tmpLength <= lineWidth) //word fits on a new line
          {
            // With a line color, the finished line is wrapped as "¤color¤…¤"; if lastStart is past
            // mostRecent, the text before lastStart (the name prefix) stays outside the tag, and
            // later lines are colored from their start.
            if (oldColor != -1)
            {
              if (lastStart == 0)
              {
                lines.addElement("¤"+oldColor+"¤"+text.substring(mostRecent,i)+"¤");
              }
              else
              {
                lines.addElement(text.substring(mostRecent,lastStart)+"¤"+oldColor+"¤"+text.substring(lastStart,i)+"¤");
              }
              lastStart = i;
            }
            else
            {
              lines.addElement(text.substring(mostRecent,i));
            }
            // The fresh line begins at this run, so its width is the run's width.
            mostRecent = i;
            i = sectionEnd;
            currentLineLength = tmpLength;
          }
          else //word is wider than a line, so it has to be split up
          {
            do
            {
              // fitLength gives how many characters fit in the space left on the line; each pass
              // emits one full line and continues while the remainder is still wider than a line.
              int endPos = fitLength(text.substring(i,sectionEnd),Math.max(0,lineWidth-currentLineLength),ChatCanvas.measureGraphics)+i;
              if (oldColor != -1)
              {
                if (lastStart == 0)
                {
                  lines.addElement("¤"+oldColor+"¤"+text.substring(mostRecent,endPos)+"¤");
                }
                else
                {
                  lines.addElement(text.substring(mostRecent,lastStart)+"¤"+oldColor+"¤"+text.substring(lastStart,endPos)+"¤");
                }
                lastStart = endPos;
              }
              else
              {
                lines.addElement(text.substring(mostRecent,endPos));
              }
              
              mostRecent = endPos;
              i = endPos;
              currentLineLength = 0;
            } while (ChatCanvas.smallFont.stringWidth(text.substring(i,sectionEnd)) > lineWidth);
            
            // The remainder that fits begins the current line.
            currentLineLength = ChatCanvas.smallFont.stringWidth(text.substring(i,sectionEnd));
            mostRecent = i;
            i = sectionEnd;
          }
        }

        if (nextSection == 1)
        {
          // An emoticon needs emoticonSize+1 pixels, strictly less than the remaining width, or it
          // starts a new line that ends just before its ±.
          if (currentLineLength + ChatCanvas.emoticonSize + 1 < lineWidth)
          {
            currentLineLength += ChatCanvas.emoticonSize+1;
          }
          else //emoticon does not fit, so it starts a new line
          {
            if (oldColor != -1)
            {
              if (lastStart == 0)
              {
                lines.addElement("¤"+oldColor+"¤"+text.substring(mostRecent,i)+"¤");
              }
              else
              {
                lines.addElement(text.substring(mostRecent,lastStart)+"¤"+oldColor+"¤"+text.substring(lastStart,i)+"¤");
              }
              lastStart = i;
            }
            else
            {
              lines.addElement(text.substring(mostRecent,i));
            }
            mostRecent = i;
            currentLineLength = ChatCanvas.emoticonSize+1;
          }
          // Jumps past the closing ± of the emoticon name.
          i = text.indexOf("±",sectionEnd+1)+1;
        }
        else if (nextSection == 0)
        {
          currentLineLength += spaceWidth;
          i ++;
        }
        
        // More text remains, so the next space and ± are found and wrapping continues.
        if ((nextSection != 2) && (i < text.length()))
        {
          localSectionEnd = text.indexOf(" ",i);
          indexEmot = text.indexOf("±",i);
          continue;
        }

        //end of text reached, add the remaining line
        if (oldColor != -1)
        {
          if (lastStart == 0)
          {
            lines.addElement("¤"+oldColor+"¤"+text.substring(mostRecent,text.length())+"¤");
          }
          else
          {
            lines.addElement(text.substring(mostRecent,lastStart)+"¤"+oldColor+"¤"+text.substring(lastStart,text.length())+"¤");
          }
          lastStart = text.length();
        }
        else
        {
          lines.addElement(text.substring(mostRecent,text.length()));
        }
        break;
      }

      // If the view was at the newest line or empty, it follows new text: the list is trimmed to
      // 50 and anchored at the bottom, e.g. 30 lines with visibleLines 14 give lastVisible 29,
      // firstVisible 15 and bottom mode.
      if ((lastVisible == oldSize-1) || (oldSize == 0))
      {
        while (lines.size() > 50) //remove lines from beginning
        {
          lines.removeElementAt(0);
        }
        lastVisible = lines.size()-1;
        firstVisible = lastVisible - visibleLines;
        if (firstVisible < 0)
        {
          firstVisible = 0;
          direction = defaultIndex;
        }
        else
        {
          direction = directionDown;
        }
      }
      else //so user can view older data without being shifted to new data
      {
        // Otherwise the window stays on older lines: both indices shift down by the number of
        // trimmed lines (53 lines remove 3, so firstVisible 10 becomes 7), or the window snaps to
        // the top when its start was trimmed away.
        if (lines.size() > 50) //remove lines from beginning
        {
          int removed = lines.size()-50;
          while (lines.size() > 50)
          {
            lines.removeElementAt(0);
          }
          if ((firstVisible-removed) < 0)
          {
            firstVisible = 0;
            direction = defaultIndex;
            lastVisible = visibleLines;
          }
          else
          {
            lastVisible -= removed;
            firstVisible -= removed;
          }
        }
      }
    }
  }

  /**
   * In top mode this moves the window up one line; in bottom mode the first call only switches to
   * top mode so drawing starts at firstVisible; returns false when there are no lines.
   */
  public final boolean scrollUp()
  {
    synchronized(this)
    {
      if (lines.size() > 0)
      {
        if ((firstVisible > 0) && (direction == defaultIndex))
        {
          firstVisible--;
          lastVisible--;
        }
        direction = defaultIndex;
        return true;
      }
      return false;
    }
  }

  /**
   * In bottom mode this moves the window down one line, then adds up the rows' heights (at least
   * one row) and switches to bottom mode once they fill the view, e.g. rows 15..29 at 14 pixels
   * give 210, which is at least 196.
   */
  public final boolean scrollDown()
  {
    synchronized(this)
    {
      if (lines.size() > 0)
      {
        if ((lastVisible < lines.size()-1) && (direction == directionDown))
        {
          firstVisible++;
          lastVisible++;
        }
        int totalHeight = 0;
        int i = firstVisible;
        do //estimate height of text at current settings
        {
          totalHeight += lineHeight;
          i++;
        } while (i <= lastVisible);

        if (totalHeight >= viewHeight)
        {
          direction = directionDown;
        }
        return true;
      }
      return false;
    }
  }
}

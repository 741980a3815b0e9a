/*
 * Draws a pop-up list of Param items centred in the HtmlView area, a window of at most
 * HtmlView.visibleLines rows from mFirstVisible to mLastVisible. mCursor is the highlighted row,
 * which next and previous move with wrap-around, and mSelected is the row marked with an icon.
 * clampFirst and clampLast rebuild one end of the window from the other. Until reset or a
 * navigation call runs, mLastVisible stays 0, so paint draws only the first item.
 */
package bmir.chatui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.chatui.com.projectgoth.Roshan.MainCanvas;

/**
 * The Class ScrollList.
 */
final class ScrollList
{

	String mTitle;

	Vector mItems;

	int mSelected = 0;

	int mCursor = 0;

	int mWidth;
	/**
	 * Inclusive bounds of the rows drawn; the window spans visibleLines rows, or fewer when the
	 * list is shorter.
	 */
	private int mFirstVisible = 0;
	private int mLastVisible = 0;

	/**
	 * Instantiates a new scroll list.
	 */
	ScrollList(final String title, final int s, final int x, final int y,
			final int width, final Vector items)
	{
		super();
		mTitle = title;
		mSelected = 0;
		// The items argument is kept in mItems; paint and
		// navigation need it set.
		mItems = items;
		mWidth = width;
	}

	/**
	 * Paint.
	 * 
	 * @param g
	 *            The graphics to draw on.
	 */
	public final void paint(final Graphics g)
	{
		// The box is always visibleLines rows tall, even when fewer items are listed.
		int ch = HtmlView.visibleLines * HtmlView.fontLineHeight;
		int x = HtmlView.mViewWidth / 2 - mWidth / 2;
		int y = HtmlView.mViewHeight / 2 - ch / 2;
		int n = y;
		g.setColor(255, 255, 255);
		g.fillRect(x, y, mWidth, ch);
		for (int l = mFirstVisible; l <= mLastVisible; l++)
		{
			if (l == mCursor)
			{
				g.setColor(226, 226, 226);
				g.fillRect(x, y, mWidth, HtmlView.fontLineHeight);
			}
			g.setColor(0, 0, 0);
			// Labels start 16 pixels right of the box edge, leaving a column for the 12-pixel
			// selection icon.
			g
					.drawString(MainCanvas.truncateText(
							((Param) mItems.elementAt(l)).mName, mWidth - 4 - HtmlView.fontLineHeight, g),
							(x + 4) + 12, y,
									Graphics.LEFT | Graphics.TOP);
			if (l == mSelected)
				g.drawRGB(MainCanvas.getIconPixels(1), 0, 12,
						x + HtmlView.fontLineHeight / 2 - 6, y + (HtmlView.fontLineHeight - 12)
								/ 2, 12, 12, true);
			y += HtmlView.fontLineHeight;
		}
		g.setColor(0, 0, 0);
		g.drawRect(x, n, mWidth, ch);
	}

	/**
	 * Next.
	 */
	public final void next()
	{
		// With 12 items and 5 visible lines: the cursor at 4 on the last row moves to 5 and the
		// window to 1..5. The cursor at 11 wraps to 0 with the window 0..4.
		if (mCursor == mLastVisible)
		{
			if (mLastVisible == mItems.size() - 1)
			{
				mFirstVisible = 0;
				mCursor = 0;
				clampLast();
				return;
			}
			mCursor++;
			mLastVisible++;
			clampFirst();
		}
		else
			mCursor++;
	}

	/**
	 * Previous.
	 */
	public final void previous()
	{
		// At the very top, the cursor wraps to the last item: with 12 items and 5 lines, it goes
		// to 11 with the window 7..11.
		if (mCursor == mFirstVisible)
		{
			if (mFirstVisible == 0)
			{
				mCursor = mItems.size() - 1;
				mLastVisible = mItems.size() - 1;
				clampFirst();
				return;
			}
			mCursor--;
			mFirstVisible--;
			clampLast();
		}
		else
			mCursor--;
	}

	/**
	 * Reset.
	 */
	public final void reset()
	{
		// Brings the cursor back to the chosen item. With 5 lines, mSelected 2 shows 0..4 and
		// mSelected 7 shows 3..7.
		mCursor = mSelected;
		if (mCursor < HtmlView.visibleLines)
		{
			mFirstVisible = 0;
			clampLast();
		}
		else
		{
			mLastVisible = mCursor;
			clampFirst();
		}
	}

	/**
	 * Clamp first.
	 */
	private void clampFirst()
	{
		// Places the window so that it ends at mLastVisible, clamped so that it never starts below
		// 0.
		if (mLastVisible - (HtmlView.visibleLines - 1) <= 0)
			mFirstVisible = 0;
		else
			mFirstVisible = mLastVisible - (HtmlView.visibleLines - 1);
	}

	/**
	 * Clamp last.
	 */
	private void clampLast()
	{
		// Places the window so that it starts at mFirstVisible, clamped to the last item: with 3
		// items and 5 lines, mLastVisible is 2.
		if (mFirstVisible + (HtmlView.visibleLines - 1) >= mItems
				.size() - 1)
			mLastVisible = mItems.size() - 1;
		else
			mLastVisible = mFirstVisible + (HtmlView.visibleLines - 1);
	}

}

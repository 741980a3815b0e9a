package bmir.gif3;

import javax.microedition.lcdui.Image;

/**
 * Plain holder of bounds, counters and optional widget references, with no behaviour.
 */
final class RenderItem {		
		int left;
		int top;
		int width;
		int height;
		int index;
		int count;

		public Image icon;
		public TextRun textStyle;
		public TextInput extra;
		public ButtonWidget nodes;
		public ListPopup imageData;
		public TextPanel cursor;
		public TextOption border;
 }

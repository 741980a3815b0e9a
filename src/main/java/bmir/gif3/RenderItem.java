package bmir.gif3;

import javax.microedition.lcdui.Image;

/**
 * Plain holder of edges, kind, form index and optional widget references, with no behaviour.
 */
final class RenderItem {		
		int left;
		int top;
		int right;
		int bottom;
		int type;
		int formIndex;

		public Image image;
		public TextRun textRun;
		public TextInput textInput;
		public ButtonWidget button;
		public ListPopup listPopup;
		public TextPanel textPanel;
		public TextOption option;
 }

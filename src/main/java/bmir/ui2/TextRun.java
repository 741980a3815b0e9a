package bmir.ui2;

/*
 * Holds a piece of text together with its label, hint and offsets
 */
public final class TextRun {
	
	public String text;
	public String hint;
	public int[] offsets;
	public String label;

	/**
	 * An empty run whose fields are set later.
	 */
	public TextRun(){}

	public TextRun(String text, String label, String hint, int[] offsets) {
		
		this.text = text;
		this.label = label;
		this.hint = hint;
		this.offsets = offsets;
	}
}

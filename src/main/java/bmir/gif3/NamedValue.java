package bmir.gif3;

/**
 * Holds a label/detail pair with a code. The constructor ignores its second argument.
 */
public final class NamedValue {

	/** key value pair */
	public String label;
	public String detail;
	public int code;
	/**
	 * Constructor
	 *
	 * @param code code
	 * @param dummy not used
	 * @param label key
	 * @param detail value
	 */
	public NamedValue(final int code, final int dummy, final String label, final String detail) {
		this.code = code;
		this.label = label;
		this.detail = detail;
	}

}

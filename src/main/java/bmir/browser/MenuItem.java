package bmir.browser;

/**
 * Holds one menu entry: label, value, kind code and enabled and checked flags. The five-argument
 * form makes an enabled item of kind 6.
 */
public final class MenuItem {
	public boolean enabled = false;
	public boolean checked;
	public String label;
	public String value;
	public int kind;

	public MenuItem(boolean enabled, String label, int menu, String value) {
		this.label = label;
		this.kind = menu;
		this.value = value;
	}

	public MenuItem(boolean group, boolean checked, String label, int menu, String value) {
		enabled = true;
		this.label = label;
		kind = 6;
		this.value = value;
		this.checked = checked;
	}
}

package bmir.ui2;

//Defines a single instance of an option for a list of preference settings. 
public final class Setting {

	// Name of the settings
	public String text;
    
	// When checked, this shows the preference is enabled
	public boolean marked; 
	
	//the hint displayed while navigating through the settings
	public String hint;
    
	// True for options that can be toggled
	public boolean enabled;

	// Type of setting
	public int kind; 
        
	// Creates a plain option of the given kind.
	public Setting(boolean visible,String text,int fieldType,String hint) {
		// This constructor makes an option that cannot be toggled. The visible argument is not
		// used and marked stays false.
		this.enabled = false; 
		this.text = text;
		this.kind = fieldType;
		this.hint = hint;
	}

	// Creates a toggle option (kind 6) with its initial mark.
	public Setting(boolean addSelection,boolean selected,String text,int fieldType,String hint) {
		this.enabled = true;
		this.text = text;
		// The fieldType and addSelection arguments are ignored here; toggle options always get
		// kind 6.
		this.kind = 6;
        this.hint = hint;
        this.marked = selected;
        
	}
}

package bmir.chatui;

/**
 * The Class Param.
 */
public final class Param
{

		public String mName = null;
		public String mValue;

		/**
		* Instantiates a new param; the name is left unset.
		*/
		Param(String t,String v)
		{
			// The name argument is not stored, so mName stays null.
			super();
		    mValue = v;
		}
	}

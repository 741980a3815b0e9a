/*
 * Plain record of six values, each set once by the constructor from the matching argument and left
 * public for callers.
 */
package bmir.gif2;

public final class Choice {

	public int code;
	public String name;
	public byte flags;
	public String path;
	public int size;
	public String mimeType;

	public Choice(int _canvasCode, String _nextState, byte _update,
			String _linkName, int _alarmMark, String _soundName) {
		
		this.code = _canvasCode;
		this.name = _nextState;
		this.flags = _update;
		this.path = _linkName;
		this.size = _alarmMark;
		this.mimeType = _soundName;
	}
}

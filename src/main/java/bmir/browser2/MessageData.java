/*
 * Holds a chat message's sender, target, colors and text; the constructor stores sendername in
 * target and message in text.
 */
package bmir.browser2;

public final class MessageData {
	public String sender;
	public String target;
	public int[] colors;
	public String text;
	
	public MessageData(){
	}
	
	public MessageData(String sender,String message,String sendername,int colors[]) {
		this.sender=sender;
		this.text=message;
		this.target=sendername;
		this.colors=colors;
	}

}

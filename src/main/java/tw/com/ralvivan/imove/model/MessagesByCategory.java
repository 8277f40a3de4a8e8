package tw.com.ralvivan.imove.model;

import java.util.List;

/**
 * next is the next page number, "-1" on the last page.
 */
public class MessagesByCategory extends Basic {
	private List<Message> messages;
	/**
	 * Compare this with "-1" as a string to detect the last page.
	 */
	private String next;

	public List<Message> getMessages() {
		return messages;
	}

	public String getNext() {
		return next;
	}
}

/*
 * One comment with id, author name, text and date; isMyComment is a string flag, not a boolean.
 */
package tw.com.ralvivan.imove.model;

public class Comment {
	private String id;
	private String name;
	private String comment;
	private String date;
	private String isMyComment;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	public String getDate() {
		return date;
	}

	public String getIsMyComment() {
		return isMyComment;
	}
}

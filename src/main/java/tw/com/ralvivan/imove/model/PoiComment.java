/*
 * Holds a comment list and its total count, kept as a string, on top of whatever Basic carries;
 * the list has no setter.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class PoiComment extends Basic {
	private String totalCount;
	private List<Comment> comments;

	public String getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public List<Comment> getComments() {
		return comments;
	}
}

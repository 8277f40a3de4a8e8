/*
 * A news category name paired with its RSS feed URL.
 */
package tw.com.ralvivan.imove.model;

public class NewsCategory {
	private String cateName;
	private String rssUrl;

	public String getCateName() {
		return cateName;
	}

	public String getRssUrl() {
		return rssUrl;
	}
}

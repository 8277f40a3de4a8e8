/*
 * Reply with Basic's status fields plus a list of NewsCategory entries.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class NewsCategories extends Basic {
	private List<NewsCategory> categories;

	public List<NewsCategory> getCategories() {
		return categories;
	}
}

/*
 * Reply with Basic's status fields plus a list of Category entries.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class MyEcoCardCategory extends Basic {
	private List<Category> categories;

	public List<Category> getCategories() {
		return categories;
	}
}

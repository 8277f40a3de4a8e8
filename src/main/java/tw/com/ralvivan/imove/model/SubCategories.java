package tw.com.ralvivan.imove.model;

import java.util.List;

/**
 * Wraps a list of Name entries under Basic; the list is readable only through its getter.
 */
public class SubCategories extends Basic {
	private List<Name> subCategories;

	public List<Name> getSubCategories() {
		return subCategories;
	}
}

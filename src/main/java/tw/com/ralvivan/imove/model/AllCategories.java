/*
 * Carries a list of NameWithCategory entries alongside whatever Basic holds, stored and handed
 * back as the same reference.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AllCategories extends Basic {
    private List<NameWithCategory> categories;

    public List<NameWithCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<NameWithCategory> categories) {
        this.categories = categories;
    }
}

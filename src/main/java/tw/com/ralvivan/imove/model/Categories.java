/*
 * Holds a categories list of Name entries, whereas AllCategories uses NameWithCategory.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class Categories extends Basic {
    private List<Name> categories;

    public void setCategories(List<Name> categories) {
        this.categories = categories;
    }

    public List<Name> getCategories() {
        return categories;
    }
}

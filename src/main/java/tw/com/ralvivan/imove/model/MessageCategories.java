/*
 * Gson fills categories from the JSON key msgCats, giving a list of Name entries that is returned
 * by reference.
 */
package tw.com.ralvivan.imove.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageCategories extends Basic {
    @SerializedName("msgCats")
	private List<Name> categories;

    public List<Name> getCategories() {
        return categories;
    }

    public void setCategories(List<Name> categories) {
        this.categories = categories;
    }

}

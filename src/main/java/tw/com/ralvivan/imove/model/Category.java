/*
 * A category entry with id, title and image, all read-only strings.
 */
package tw.com.ralvivan.imove.model;

public class Category {
	private String id;
	private String title;
	private String image;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}
}

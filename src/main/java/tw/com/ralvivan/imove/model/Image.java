/*
 * One image entry with a full image, a thumbnail and a url, all strings.
 */
package tw.com.ralvivan.imove.model;

public class Image {
	private String img;
	private String thumb;
	private String url;

	public String getImg() {
		return img;
	}

	public String getThumb() {
		return thumb;
	}

	public String getUrl() {
		return url;
	}
}

/*
 * Holds a single tip title, readable only through its getter.
 */
package tw.com.ralvivan.imove.model;

public class EcoTip {
	private String title;

	public String getTitle() {
		return title;
	}
}

/*
 * An MRT line's id and name, both read-only strings.
 */
package tw.com.ralvivan.imove.model;

public class MRTLine {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

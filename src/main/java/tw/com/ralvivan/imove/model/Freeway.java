/*
 * A freeway entry with id, name and type, all read-only strings.
 */
package tw.com.ralvivan.imove.model;

public class Freeway {
	private String id;
	private String name;
	private String type;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}

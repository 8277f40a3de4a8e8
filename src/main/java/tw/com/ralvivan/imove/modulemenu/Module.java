package tw.com.ralvivan.imove.modulemenu;

/**
 * One menu module. Its id is the id of its icon drawable; normal is the image shown.
 */
public class Module {
	private int id;
	private int normal;

	/**
	 * Leaves id and normal at 0 until the setters are called.
	 */
	public Module() {
	}

	public Module(int id, int normal) {
		this.id = id;
		this.normal = normal;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNormal() {
		return normal;
	}

	public void setNormal(int normal) {
		this.normal = normal;
	}
}

/*
 * Reply with Basic's status fields plus a plain list of car strings.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class MyCars extends Basic {
	private List<String> cars;

	public List<String> getCars() {
		return cars;
	}
}

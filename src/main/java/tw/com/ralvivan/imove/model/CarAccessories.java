/*
 * Reply with Basic's status fields plus a list of car accessories.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class CarAccessories extends Basic {
	private List<CarAccessory> accessories;

	public List<CarAccessory> getAccessories() {
		return accessories;
	}
}

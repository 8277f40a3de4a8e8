/*
 * One accessory entry with id, title, car type, intro and image; because it extends Basic, it also
 * carries status fields.
 */
package tw.com.ralvivan.imove.model;

public class CarAccessory extends Basic {
	private String id;
	private String title;
	private String carType;
	private String intro;
	private String image;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCarType() {
		return carType;
	}

	public String getIntro() {
		return intro;
	}

	public String getImage() {
		return image;
	}
}

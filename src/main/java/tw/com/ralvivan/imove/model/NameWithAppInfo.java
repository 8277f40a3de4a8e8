/*
 * Adds an app's type, company name, price, profile image and rating to the id and name of Name;
 * price and rating stay strings.
 */
package tw.com.ralvivan.imove.model;

public class NameWithAppInfo extends Name {
	private String type;
	private String companyName;
	private String price;
	private String profileImg;
	private String rating;

	public String getType() {
		return type;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getPrice() {
		return price;
	}

	public String getProfileImg() {
		return profileImg;
	}

	public String getRating() {
		return rating;
	}
}

package tw.com.ralvivan.imove.model;

/**
 * Read-only record of one weather entry: name, date, day, a desc text, an image URL, and current,
 * low and high temperatures, all kept as strings, so callers parse any numbers themselves.
 */
public class Weathers {
	private String name;
	private String date;
	private String day;
	private String desc;
	private String imageUrl;
	private String curTemp;
	private String tempL;
	private String tempH;

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public String getDay() {
		return day;
	}

	public String getDesc() {
		return desc;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getCurTemp() {
		return curTemp;
	}

	public String getTempL() {
		return tempL;
	}

	public String getTempH() {
		return tempH;
	}
}

/*
 * Reply with the full details of a place on top of Basic's status fields. It holds the address,
 * phone, url, intro and description, position, parking, credit, reserve, weather with low and high
 * temperature, several has-flags, ezfly and an image list. Every value but the list is a string
 * and there are no setters. Flags such as hasArt and hasDiscount must therefore be compared as
 * text, and tempL or tempH must be parsed before any arithmetic.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

/**
 * The details of one place; lat and lng are microdegree strings.
 */
public class Poi extends Basic {
	private String id;
	private String name;
	private String categoryId;
	private String addr;
	private String phone;
	private String url;
	private String intro;
	private String desc;
	private String lat;
	private String lng;
	private String parking;
	private String credit;
	private String reserve;
	private String weather;
	private String tempL;
	private String tempH;
	private String hasArt;
	private String hasDiscount;
	private String hasLuxgenDiscount;
	private String ezfly;
	/**
	 * Nothing in this class gives the list a default value, so it may be null.
	 */
	private List<Image> imgList;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getAddr() {
		return addr;
	}

	public String getPhone() {
		return phone;
	}

	public String getUrl() {
		return url;
	}

	public String getIntro() {
		return intro;
	}

	public String getDesc() {
		return desc;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getParking() {
		return parking;
	}

	public String getCredit() {
		return credit;
	}

	public String getReserve() {
		return reserve;
	}

	public String getWeather() {
		return weather;
	}

	public String getTempL() {
		return tempL;
	}

	public String getTempH() {
		return tempH;
	}

	public String getHasArt() {
		return hasArt;
	}

	public String getHasDiscount() {
		return hasDiscount;
	}

	public String getHasLuxgenDiscount() {
		return hasLuxgenDiscount;
	}

	public String getEzfly() {
		return ezfly;
	}

	public List<Image> getImgList() {
		return imgList;
	}
}

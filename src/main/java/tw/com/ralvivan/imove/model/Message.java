/*
 * Holder for one posted message. It keeps ids for category, sub-category, group, place and trip,
 * the sender's id and image, send date and time, title, content, position, a notDisplay flag and
 * an image list, all but the list as strings. Most fields have setters so a caller can fill them.
 * groupId, poiName, senderImg, lat, lng and imgList have getters only.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class Message {
	private String id;
	private String catId;
	private String subCatId;
	private String groupId;
	private String poiId;
	private String poiName;
	private String tripId;
	private String senderId;
	private String senderImg;
	private String sendDate;
	private String sendTime;
	private String title;
	private String content;
	/**
	 * lat and lng have no setters, so a message filled only through setters leaves them null.
	 */
	private String lat;
	private String lng;
	/**
	 * A string flag, so test its text rather than treating it as true or false.
	 */
	private String notDisplay;
	private List<Image> imgList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getSubCatId() {
		return subCatId;
	}

	public void setSubCatId(String subCatId) {
		this.subCatId = subCatId;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getPoiId() {
		return poiId;
	}

	public void setPoiId(String poiId) {
		this.poiId = poiId;
	}

	public String getPoiName() {
		return poiName;
	}

	public String getTripId() {
		return tripId;
	}

	public void setTripId(String tripId) {
		this.tripId = tripId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderImg() {
		return senderImg;
	}

	public String getSendDate() {
		return sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getNotDisplay() {
		return notDisplay;
	}

	public void setNotDisplay(String notDisplay) {
		this.notDisplay = notDisplay;
	}

	public List<Image> getImgList() {
		return imgList;
	}
}

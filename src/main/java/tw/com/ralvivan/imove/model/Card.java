package tw.com.ralvivan.imove.model;

/**
 * showInfo is not sent by the server: CardItemAdapter keeps there which side of the card is shown.
 */
public class Card {
	private String title;
	private String image;
	private String rank;
	private String receiveDate;
	/**
	 * The server does not send this, so it is false until set; flipping it switches the shown
	 * side.
	 */
	private boolean showInfo;

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public String getRank() {
		return rank;
	}

	public String getReceiveDate() {
		return receiveDate;
	}

	public boolean isShowInfo() {
		return showInfo;
	}

	public void setShowInfo(boolean showInfo) {
		this.showInfo = showInfo;
	}
}

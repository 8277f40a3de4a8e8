package tw.com.ralvivan.imove.model;

/**
 * The fields every server reply carries: status ("success" or "error"), statusCode, message and
 * the isExpired flag. Replies with nothing more are read as BasicInstance.
 */
public abstract class Basic {
	/**
	 * status is compared with "success" or "error" as text.
	 */
	private String status;
	private String statusCode;
	private String message;
	private boolean isExpired;

	public String getStatus() {
		return status;
	}

	/**
	 * status and message can be set locally, while statusCode and isExpired have no setters.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isExpired() {
		return isExpired;
	}
}

/*
 * Carries an update notice as two strings: a major-update flag and a URL, neither parsed here.
 */
package tw.com.ralvivan.imove.model;

public class UpdateInfo extends Basic {

	String isMajor;
	String url;
		
	public String getIsMajor() {
		return isMajor;
	}

	public void setIsMajor(String isMajor) {
		this.isMajor = isMajor;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

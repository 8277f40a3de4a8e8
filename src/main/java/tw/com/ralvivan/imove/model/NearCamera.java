/*
 * Reply listing Camera entries with nextPageNo, kept as an int unlike the string fields elsewhere.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class NearCamera extends Basic {
	private List<Camera> cameras;
	private int nextPageNo;

	public List<Camera> getCameras() {
		return cameras;
	}

	public int getNextPageNo() {
		return nextPageNo;
	}
}

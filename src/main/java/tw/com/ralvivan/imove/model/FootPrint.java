/*
 * Pairs an id with a record time; the constructor sets both, and nothing in the class changes them
 * afterwards.
 */
package tw.com.ralvivan.imove.model;

public class FootPrint {
	private String id;
	private String recordTime;

	public FootPrint(String id, String recordTime) {
		this.id = id;
		this.recordTime = recordTime;
	}

	public String getId() {
		return id;
	}

	public String getRecordTime() {
		return recordTime;
	}
}

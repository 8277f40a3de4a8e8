/*
 * Reply whose only extra field is a count, kept as a string.
 */
package tw.com.ralvivan.imove.model;

public class GoodCount extends Basic {
	private String count;

	public String getCount() {
		return count;
	}
}

/*
 * Reply whose only extra field is a group id.
 */
package tw.com.ralvivan.imove.model;

public class Group extends Basic {
	private String groupId;

	public String getGroupId() {
		return groupId;
	}
}

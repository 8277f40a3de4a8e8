/*
 * Reply that adds a group id and isJoin, a string flag rather than a boolean.
 */
package tw.com.ralvivan.imove.model;

public class GroupChecker extends Basic {
	private String isJoin;
	private String groupId;

	public String getIsJoin() {
		return isJoin;
	}

	public String getGroupId() {
		return groupId;
	}
}

/*
 * Reply with Basic's status fields plus a list of Friend entries.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class FriendList extends Basic {
	private List<Friend> friends;

	public List<Friend> getFriends() {
		return friends;
	}
}

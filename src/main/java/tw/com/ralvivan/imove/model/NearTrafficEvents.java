/*
 * A page of Event items together with the page number to request next, read through getters only.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class NearTrafficEvents extends Basic {
	private List<Event> events;
	private int nextPageNo;

	public List<Event> getEvents() {
		return events;
	}

	public int getNextPageNo() {
		return nextPageNo;
	}
}

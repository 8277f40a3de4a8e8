/*
 * Reply with Basic's status fields plus a list of AppBean entries.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class JsonAppBean extends Basic {
	private List<AppBean> apps;

	public List<AppBean> getApps() {
		return apps;
	}
}

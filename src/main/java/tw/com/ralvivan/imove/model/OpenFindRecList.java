package tw.com.ralvivan.imove.model;

import java.util.List;

/**
 * Field name starts with a capital, as the search server's keys do.
 */
public class OpenFindRecList {
	/**
	 * This reply does not extend Basic, so it carries no status fields.
	 */
	private List<NearPoi> Rec;

	public List<NearPoi> getRec() {
		return Rec;
	}
}

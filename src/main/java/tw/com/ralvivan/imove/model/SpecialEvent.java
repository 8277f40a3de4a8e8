package tw.com.ralvivan.imove.model;

/**
 * Read-only holder of four strings: an id, a desc text, and start and end dates, with no setters
 * and no parsing.
 */
public class SpecialEvent {
	private String id;
	private String desc;
	private String startDate;
	private String endDate;

	public String getId() {
		return id;
	}

	public String getDesc() {
		return desc;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}
}

package tw.com.ralvivan.imove.component.news;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One item of an RSS feed. Items sort newest first.
 */
public class RssItem implements Comparable<RssItem> {
	private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	private String title;
	private String link;
	private Date date;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title.trim();
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link.trim();
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Reads the feed's pubDate, in RFC 822 form, e.g. "Tue, 03 Jun 2014 08:30:00 GMT". A date
	 * that does not parse leaves the item without a date.
	 */
	public void setDate(String date) {
		try {
			synchronized (FORMATTER) {
				this.date = FORMATTER.parse(date.trim());
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int compareTo(RssItem another) {
		if (another.date == null)
			return (date == null) ? 0 : -1;
		if (date == null)
			return 1;
		return another.date.compareTo(date);
	}
}

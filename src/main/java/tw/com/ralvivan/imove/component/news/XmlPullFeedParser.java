package tw.com.ralvivan.imove.component.news;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the items of an RSS feed from its URL: title, link and pubDate of each item.
 */
public class XmlPullFeedParser {
	private static final String TAG = "XmlPullFeedParser";

	private static final String ITEM = "item";
	private static final String TITLE = "title";
	private static final String LINK = "link";
	private static final String PUB_DATE = "pubDate";

	private String mFeedUrl;

	public XmlPullFeedParser(String feedUrl) {
		mFeedUrl = feedUrl;
	}

	/**
	 * Never returns null: a feed that can't be read gives the items read up to that point.
	 */
	public List<RssItem> parse() {
		List<RssItem> items = new ArrayList<RssItem>();
		InputStream in = null;
		try {
			in = new URL(mFeedUrl).openConnection().getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			RssItem item = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equalsIgnoreCase(ITEM)) {
						item = new RssItem();
					} else if (item != null) {
						// The channel's own title and link, before the first item, are skipped.
						if (name.equalsIgnoreCase(TITLE))
							item.setTitle(parser.nextText());
						else if (name.equalsIgnoreCase(LINK))
							item.setLink(parser.nextText());
						else if (name.equalsIgnoreCase(PUB_DATE))
							item.setDate(parser.nextText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equalsIgnoreCase(ITEM) && item != null) {
						items.add(item);
						item = null;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "parse " + mFeedUrl, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return items;
	}
}

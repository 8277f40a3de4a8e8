// Stand-in for the app's backend server (/Mobile/<Method>): news categories; and for the news
// site's RSS feeds and articles.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * GetNewsCategory (model NewsCategories: cateName and rssUrl of each of the data file's
 * "newsCategories"; an error when the data has none). A category's feed is served at /news/rss?topic=, an RSS 2.0 channel of the
 * "newsItems" with that topic (title, link, pubDate in RFC 822 form, description), in the data's
 * order (an unknown topic answers a page that is no feed). An item's link, /news/article?id=,
 * serves a page of it.
 */
public class NewsMethods {

	public static final String NO_NEWS = "501";
	public static final String RSS_PATH = "/news/rss";
	public static final String ARTICLE_PATH = "/news/article";

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("GetNewsCategory", NewsMethods::categories);
		handlers.put(RSS_PATH, NewsMethods::feed);
		handlers.put(ARTICLE_PATH, NewsMethods::article);
	}

	static JsonObject categories(Request request) {
		if (!StubServer.data().has("newsCategories")) {
			return Reply.error(NO_NEWS, "目前無法取得新聞分類");
		}
		JsonArray categories = new JsonArray();
		for (JsonObject category : StubServer.list("newsCategories")) {
			JsonObject c = new JsonObject();
			c.addProperty("cateName", Lists.text(category, "cateName"));
			c.addProperty("rssUrl", StubServer.BASE_URL + RSS_PATH + "?topic=" + Lists.text(category, "topic"));
			categories.add(c);
		}
		return Reply.with("categories", categories);
	}

	static JsonObject feed(Request request) {
		String topic = request.param("topic");
		JsonObject category = Lists.find(StubServer.list("newsCategories"), "topic", topic);
		if (category == null) {
			return page("查無此新聞分類");
		}
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
		rss.append("<title>").append(xml("即時新聞 - " + Lists.text(category, "cateName"))).append("</title>\n");
		rss.append("<link>").append(StubServer.BASE_URL).append(RSS_PATH).append("?topic=").append(xml(topic)).append("</link>\n");
		rss.append("<language>zh-TW</language>\n");
		for (JsonObject item : Lists.where(StubServer.list("newsItems"), "topic", topic)) {
			rss.append("<item><title>").append(xml(Lists.text(item, "title"))).append("</title>");
			rss.append("<link>").append(StubServer.BASE_URL).append(ARTICLE_PATH).append("?id=").append(xml(Lists.text(item, "id"))).append("</link>");
			// pubDate is copied exactly as the data file holds it. RSS 2.0 expects an RFC 822
			// date, but this stub neither formats nor checks it.
			rss.append("<pubDate>").append(xml(Lists.text(item, "pubDate"))).append("</pubDate>");
			rss.append("<description>").append(xml(Lists.text(item, "description"))).append("</description></item>\n");
		}
		rss.append("</channel></rss>\n");
		return page(rss.toString());
	}

	static JsonObject article(Request request) {
		JsonObject item = Lists.find(StubServer.list("newsItems"), "id", request.param("id"));
		if (item == null) {
			return page("查無此新聞");
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + xml(Lists.text(item, "title"))
				+ "</title></head><body><h1>" + xml(Lists.text(item, "title")) + "</h1><p>" + xml(Lists.text(item, "pubDate"))
				+ "</p><p>" + xml(Lists.text(item, "description")) + "</p></body></html>";
		return page(html);
	}

	/** A reply that the server sends as the page itself. */
	static JsonObject page(String body) {
		JsonObject page = new JsonObject();
		page.addProperty(StubServer.PAGE, body);
		return page;
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

// Stand-in for the app's backend server (/Mobile/<Method>): daily and weekly horoscopes, and the
// LunarCalendar page.
package stubserver;

import android.icu.text.SimpleDateFormat;
import android.icu.util.ChineseCalendar;
import android.icu.util.ULocale;

import com.google.gson.JsonObject;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Map;

/**
 * GetHoroscopeByDay and GetHoroscopeByWeek (fields horoscopeId, 1 Capricorn to 12 Sagittarius,
 * and yyyymmdd) answer models Horoscope and WeeklyHoroscope from the data file's "horoscopes": a
 * sign's "daily" (title, jobIndex, socialIndex) titled with the date asked, and its "weekly"
 * (title, happyIndex, starWeekly, starWealth, starWork) titled with the Monday-to-Sunday week of
 * that date. LunarCalendar[?mmddyyyy=] answers the lunar calendar page of that date (today without
 * one): the data's "lunarCalendarPage" with {date}, {weekday} and {lunar} filled in, the
 * lunar date reckoned by the Chinese calendar.
 */
public class AlmanacMethods {

	public static final String NO_SIGN = "401";
	public static final String BAD_DATE = "402";

	private static final String[] WEEKDAYS = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("GetHoroscopeByDay", request -> horoscope(request, false));
		handlers.put("GetHoroscopeByWeek", request -> horoscope(request, true));
		handlers.put("LunarCalendar", AlmanacMethods::lunarPage);
	}

	static JsonObject horoscope(Request request, boolean weekly) {
		JsonObject sign = Lists.find(StubServer.list("horoscopes"), "id", request.param("horoscopeId").trim());
		if (sign == null || !sign.has(weekly ? "weekly" : "daily")) {
			return Reply.error(NO_SIGN, "查無此星座的運勢");
		}
		LocalDate date = parse(request.param("yyyymmdd"), "yyyyMMdd");
		if (date == null) {
			return Reply.error(BAD_DATE, "日期格式錯誤");
		}
		JsonObject reply = Reply.success();
		JsonObject entry = sign.getAsJsonObject(weekly ? "weekly" : "daily");
		if (weekly) {
			LocalDate monday = date.with(DayOfWeek.MONDAY);
			LocalDate sunday = monday.plusDays(6);
			reply.addProperty("weeklyTitle", monday.getMonthValue() + "/" + monday.getDayOfMonth() + "～"
					+ sunday.getMonthValue() + "/" + sunday.getDayOfMonth() + " " + Lists.text(entry, "title"));
			for (String key : new String[] { "happyIndex", "starWeekly", "starWealth", "starWork" }) {
				reply.addProperty(key, Lists.text(entry, key));
			}
		} else {
			reply.addProperty("dailyTitle", date.getYear() + "年" + date.getMonthValue() + "月" + date.getDayOfMonth() + "日 "
					+ Lists.text(entry, "title"));
			reply.addProperty("jobIndex", Lists.text(entry, "jobIndex"));
			reply.addProperty("socialIndex", Lists.text(entry, "socialIndex"));
		}
		return reply;
	}

	static JsonObject lunarPage(Request request) {
		String asked = request.param("mmddyyyy");
		LocalDate date = asked.isEmpty() ? LocalDate.now() : parse(asked, "MMddyyyy");
		if (date == null) {
			return NewsMethods.page("日期格式錯誤");
		}
		String html = StubServer.data().get("lunarCalendarPage").getAsString()
				.replace("{date}", date.getYear() + "年" + date.getMonthValue() + "月" + date.getDayOfMonth() + "日")
				.replace("{weekday}", WEEKDAYS[date.getDayOfWeek().getValue() - 1])
				.replace("{lunar}", lunar(date));
		return NewsMethods.page(html);
	}

	/** The date in the Chinese calendar, e.g. 2014-06-03 gives "甲午年五月初六". */
	static String lunar(LocalDate date) {
		Date noon = Date.from(date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
		SimpleDateFormat format = new SimpleDateFormat("U年MMMd", "d=hanidays", new ULocale("zh_TW@calendar=chinese"));
		format.setCalendar(new ChineseCalendar(noon));
		return format.format(noon);
	}

	private static LocalDate parse(String text, String pattern) {
		try {
			return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern(pattern));
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}

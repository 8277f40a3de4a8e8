/*
 * Maps server type codes to drawable resources for map markers, menu entries, weather images and
 * availability badges. The two type lookups know the same codes, 1 to 12 and 15, and fall back to
 * the cuisine icon for anything else. The weather setters leave the view unchanged for an unknown
 * string. Every lookup calls equals on its argument, so a null type or availability throws.
 */
package tw.com.ralvivan.imove.common;

import android.widget.ImageView;

import tw.com.ralvivan.imove.R;

public class IconUtils {
	/*	MapType
	 * 1 飲食
	 * 2 住宿
	 * 3 購物
	 * 4 休閒娛樂
	 * 5 停車場
	 * 6 加油站
	 * 7 充電站
	 * 8 Luxgen 優惠
	 * 9 Luxgen 專案優惠
	 * 10 藝文活動
	 * 11 事故資訊
	 */
	public static Integer getMapTypeIcon(String type) {
		// Codes are compared as exact strings, so "01" or " 1" falls through to the cuisine
		// default.
		if (type.equals("1")) {
			return R.drawable.ic_map_cuisine;
		}
		else if (type.equals("2")) {
			return R.drawable.ic_map_hotel;
		}
		else if (type.equals("3")) {
			return R.drawable.ic_map_shopping;
		}
		else if (type.equals("4")) {
			return R.drawable.ic_map_leisure;
		}
		else if (type.equals("5")) {
			return R.drawable.ic_map_parking;
		}
		else if (type.equals("6")) {
			return R.drawable.ic_map_gas_station;
		}
		else if (type.equals("7")) {
			return R.drawable.ic_map_recharge_station;
		}
		else if (type.equals("8")) {
			return R.drawable.ic_map_luxgen_special;
		}
		else if (type.equals("9")) {
			return R.drawable.ic_map_discount;
		}
		else if (type.equals("10")) {
			return R.drawable.ic_map_art_event;
		}
		else if (type.equals("11")) {
			return R.drawable.ic_map_accident;
		}
		else if (type.equals("12")) {
			// Codes 12 and 15 are handled even though the table above does not list them.
			return R.drawable.ic_map_camera;
		}
		else if (type.equals("15")) {
			return R.drawable.ic_map_repair_shop;
		}
		// 其他類型預設為飲食圖示
		return R.drawable.ic_map_cuisine;
	}
	
	/*
	 * 1 飲食
	 * 2 住宿
	 * 3 購物
	 * 4 休閒娛樂
	 * 5 停車場
	 * 6 加油站
	 * 7 充電站
	 * 8 Luxgen 優惠
	 * 9 Luxgen 專案優惠
	 * 10 藝文活動
	 * 11 事故資訊
	 */
	public static Integer getMenuTypeIcon(String type) {
		// Matches getMapTypeIcon code for code but returns the menu-sized drawables.
		if (type.equals("1")) {
			return R.drawable.ic_menu_cuisine;
		}
		else if (type.equals("2")) {
			return R.drawable.ic_menu_hotel;
		}
		else if (type.equals("3")) {
			return R.drawable.ic_menu_shopping;
		}
		else if (type.equals("4")) {
			return R.drawable.ic_menu_leisure;
		}
		else if (type.equals("5")) {
			return R.drawable.ic_menu_parking;
		}
		else if (type.equals("6")) {
			return R.drawable.ic_menu_gas_station;
		}
		else if (type.equals("7")) {
			return R.drawable.ic_menu_recharge_station;
		}
		else if (type.equals("8")) {
			return R.drawable.ic_menu_luxgen_special;
		}
		else if (type.equals("9")) {
			return R.drawable.ic_menu_discount;
		}
		else if (type.equals("10")) {
			return R.drawable.ic_menu_art_event;
		}
		else if (type.equals("11")) {
			return R.drawable.ic_menu_accident;
		}
		else if (type.equals("12")) {
			return R.drawable.ic_menu_camera;
		}
		else if (type.equals("15")) {
			return R.drawable.ic_menu_repair_shop;
		}
		// 其他類型預設為飲食圖示
		return R.drawable.ic_menu_cuisine;
	}
	
	/**
	 * Sets the background rather than the image source; an unknown type such as "rain" keeps
	 * whatever background the view already had.
	 */
	public static void changeWeatherIcon(ImageView img, String type) {
		if (type.equals("sunny")) {
			img.setBackgroundResource(R.drawable.ic_weather_sunny);
		}
		else if (type.equals("sunny_cloudy")) {
			img.setBackgroundResource(R.drawable.ic_weather_sunny_cloudy);
		}
		else if (type.equals("sunny_rain")) {
			img.setBackgroundResource(R.drawable.ic_weather_sunny_rain);
		}
		else if (type.equals("cloudy")) {
			img.setBackgroundResource(R.drawable.ic_weather_cloudy);
		}
		else if (type.equals("showers")) {
			// showers maps to the cloudy-rain drawable.
			img.setBackgroundResource(R.drawable.ic_weather_cloudy_rain);
		}
		else if (type.equals("snow")) {
			img.setBackgroundResource(R.drawable.ic_weather_snow);
		}
	}
	
	/**
	 * Uses the same strings as changeWeatherIcon, mapped to the big drawables.
	 */
	public static void changeLargeWeatherIcon(ImageView img, String type) {
		if (type.equals("sunny")) {
			img.setBackgroundResource(R.drawable.ic_weather_sunny_big);
		}
		else if (type.equals("sunny_cloudy")) {
			img.setBackgroundResource(R.drawable.ic_weather_sunny_cloudy_big);
		}
		else if (type.equals("sunny_rain")) {
			img.setBackgroundResource(R.drawable.ic_weather_sunny_rain_big);
		}
		else if (type.equals("cloudy")) {
			img.setBackgroundResource(R.drawable.ic_weather_cloudy_big);
		}
		else if (type.equals("showers")) {
			img.setBackgroundResource(R.drawable.ic_weather_cloudy_rain_big);
		}
		else if (type.equals("snow")) {
			img.setBackgroundResource(R.drawable.ic_weather_snow_big);
		}
	}
	
	/**
	 * Only the exact string "1" counts as available; "0", "" and "true" all show the not-available
	 * icon.
	 */
	public static void changeAvailableIcon(ImageView img, String available) {
		if (available.equals("1")) {
			img.setBackgroundResource(R.drawable.ic_available);
		}
		else {
			img.setBackgroundResource(R.drawable.ic_not_available);
		}
	}

}

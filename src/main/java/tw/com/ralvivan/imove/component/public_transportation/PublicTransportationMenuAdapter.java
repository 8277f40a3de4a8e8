package tw.com.ralvivan.imove.component.public_transportation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.model.AirportInfo;

/**
 * One adapter for the lists of the public transportation screen. chooseDataToBind picks which
 * list it shows: 1 the main menu, 2 the airports, 3 the train times, 4 the high speed rail times,
 * 5 high speed rail departure or arrival, 6 flight departure or arrival.
 */
public class PublicTransportationMenuAdapter extends BaseAdapter {
	/**
	 * These are the values passed to chooseDataToBind; any other value gives a list with no rows.
	 */
	private static final int MAIN_MENU = 1;
	private static final int AIRPORT_MENU = 2;
	private static final int TRAIN_TIME_TABLE = 3;
	private static final int THSR_TIME_TABLE = 4;
	private static final int THSR_ARR_OR_DEP = 5;
	private static final int AIRPLANE_ARR_OR_DEP = 6;

	/**
	 * The menu's order is the order its click listener reads: bus, train, high speed rail, MRT,
	 * airplane.
	 */
	private static final int[] MAIN_MENU_NAMES = {
		R.string.public_transportation_bus_title,
		R.string.public_transportation_train_title,
		R.string.public_transportation_high_speed_rail_title,
		R.string.public_transportation_mrt_title,
		R.string.public_transportation_airplane_title
	};

	/**
	 * Position 0 is sent as "1" (departure), 1 as "2" (arrival).
	 */
	private static final int[] THSR_ARR_OR_DEP_NAMES = {
		R.string.public_transportation_thsr_go_subtitle,
		R.string.public_transportation_thsr_arrive_subtitle
	};

	/**
	 * Position 0 is sent as "1" (out), 1 as "2" (in).
	 */
	private static final int[] AIRPLANE_ARR_OR_DEP_NAMES = {
		R.string.public_transportation_airplane_selection_out_subtitle,
		R.string.public_transportation_airplane_selection_in_subtitle
	};

	/**
	 * "HH:mm"; the caller drops the colon to send "HHmm".
	 */
	private static final String[] TRAIN_TIMES = {
		"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00",
		"08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00",
		"16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"
	};

	/**
	 * The high speed rail runs from six in the morning to midnight.
	 */
	private static final String[] THSR_TIMES = {
		"06:00", "07:00", "08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00",
		"15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"
	};

	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * The adapter starts on the main menu until chooseDataToBind is called.
	 */
	private int mDataType = MAIN_MENU;
	/**
	 * This stays null until setData runs, and the airport list shows no rows until then.
	 */
	private AirportInfo mAirports;

	public PublicTransportationMenuAdapter(Context c) {
		mContext = c;
		inflater = LayoutInflater.from(c);
	}

	/**
	 * This redraws at once. Callers must pick the matching position getter below for the list now
	 * shown.
	 */
	public void chooseDataToBind(int dataType) {
		mDataType = dataType;
		notifyDataSetChanged();
	}

	public void setData(AirportInfo airports) {
		mAirports = airports;
		notifyDataSetChanged();
	}

	/**
	 * Each getter indexes its own array whatever list is shown, so a position past that array's
	 * length throws.
	 */
	public int getMainMenuName(int position) {
		return MAIN_MENU_NAMES[position];
	}

	public int getThsrDepOrArriveTable(int position) {
		return THSR_ARR_OR_DEP_NAMES[position];
	}

	public int getImmigrationOrNot(int position) {
		return AIRPLANE_ARR_OR_DEP_NAMES[position];
	}

	public String getTrainTimeTable(int position) {
		return TRAIN_TIMES[position];
	}

	public String getThsrTimeTable(int position) {
		return THSR_TIMES[position];
	}

	@Override
	public int getCount() {
		switch (mDataType) {
		case MAIN_MENU:
			return MAIN_MENU_NAMES.length;
		case AIRPORT_MENU:
			// With no rows while mAirports is null, the list asks getItem for no airport before
			// setData.
			return (mAirports == null) ? 0 : mAirports.getAirportInfo().size();
		case TRAIN_TIME_TABLE:
			return TRAIN_TIMES.length;
		case THSR_TIME_TABLE:
			return THSR_TIMES.length;
		case THSR_ARR_OR_DEP:
			return THSR_ARR_OR_DEP_NAMES.length;
		case AIRPLANE_ARR_OR_DEP:
			return AIRPLANE_ARR_OR_DEP_NAMES.length;
		default:
			// Unknown types show no rows.
			return 0;
		}
	}

	@Override
	public String getItem(int position) {
		switch (mDataType) {
		case MAIN_MENU:
			return mContext.getString(MAIN_MENU_NAMES[position]);
		case AIRPORT_MENU:
			return mAirports.getAirportInfo().get(position).getName();
		case TRAIN_TIME_TABLE:
			return TRAIN_TIMES[position];
		case THSR_TIME_TABLE:
			return THSR_TIMES[position];
		case THSR_ARR_OR_DEP:
			return mContext.getString(THSR_ARR_OR_DEP_NAMES[position]);
		case AIRPLANE_ARR_OR_DEP:
			return mContext.getString(AIRPLANE_ARR_OR_DEP_NAMES[position]);
		default:
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list type changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The menus fill a screen's list; the choices fill the generic list dialog.
		if (mDataType == MAIN_MENU || mDataType == AIRPORT_MENU) {
			// The recycled view is ignored because after a type switch it may hold the other
			// layout, whose label id differs.
			view = inflater.inflate(R.layout.box_list_item, null);
			((TextView) view.findViewById(R.id.item_label)).setText(getItem(position));
		} else {
			view = inflater.inflate(R.layout.generic_list_dialog_item, null);
			((TextView) view.findViewById(R.id.generic_list_item_txt)).setText(getItem(position));
		}
		return view;
	}
}

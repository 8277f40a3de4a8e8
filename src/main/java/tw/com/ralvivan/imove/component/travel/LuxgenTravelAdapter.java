/*
 * Supplies list rows for a set of trips, each showing a thumbnail, the trip name and its
 * description. Count, item and id are read through getLuxgenTrips on every call, and each
 * thumbnail URL is handed to the ImageLoader together with the row's image view.
 */
package tw.com.ralvivan.imove.component.travel;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.model.LuxgenTrip;
import tw.com.ralvivan.imove.model.LuxgenTrips;
import tw.com.ralvivan.imove.utils.lazyloading.ImageLoader;

public class LuxgenTravelAdapter extends BaseAdapter {
	private Context mContext;
	private LuxgenTrips mLuxgenTrips;
	private LayoutInflater mInflater;
	private ImageLoader mLoader;

	public LuxgenTravelAdapter(Context c, LuxgenTrips luxgen_trips) {
		mContext = c;
		mLuxgenTrips = luxgen_trips;
		mInflater = LayoutInflater.from(c);
		mLoader = ImageLoader.getInstance(mContext);
	}

	public int getCount() {
		return mLuxgenTrips.getLuxgenTrips().size();
	}

	public Object getItem(int pos) {
		return mLuxgenTrips.getLuxgenTrips().get(pos);
	}

	public long getItemId(int pos) {
		// The trip id string must parse as a long, otherwise NumberFormatException is thrown.
		return Long.parseLong(((LuxgenTrip) mLuxgenTrips.getLuxgenTrips().get(pos)).getTripId());
	}

	public View getView(int pos, View view, ViewGroup parent) {
		LuxgenTrip item = (LuxgenTrip) mLuxgenTrips.getLuxgenTrips().get(pos);
		// A recycled row is reused and only refilled; a new one is inflated only when none is
		// passed in.
		if (view == null) {
			view = mInflater.inflate(R.layout.luxgen_travel_list_item, null);
		}
		// Casts the context to Activity, so the adapter must be built with an Activity or this
		// throws ClassCastException.
		mLoader.DisplayImage(item.getImg(), (Activity) mContext,
				(ImageView) view.findViewById(R.id.luxgen_travel_item_thumb_img));
		((TextView) view.findViewById(R.id.luxgen_travel_item_title_txt)).setText(item
				.getTripName());
		((TextView) view.findViewById(R.id.luxgen_travel_item_content_txt)).setText(item
				.getTripDesc());
		return view;
	}

}

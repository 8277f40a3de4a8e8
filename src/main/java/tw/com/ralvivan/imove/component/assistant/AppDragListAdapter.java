/*
 * Adapter over the trip list inside a Trips object, showing each trip's duration and name with a
 * drag icon. remove and insert edit that list in place so a drag can move a row: for example,
 * remove(2) followed by insert(item, 0) moves the third trip to the top.
 */
package tw.com.ralvivan.imove.component.assistant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.model.Trip;
import tw.com.ralvivan.imove.model.Trips;

public class AppDragListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Trips mTripList;

	public AppDragListAdapter(Trips tripList, Context c) {
		mInflater = LayoutInflater.from(c);
		mTripList = tripList;
	}

	@Override
	public int getCount() {
		return mTripList.getTrips().size();
	}

	@Override
	public Trip getItem(int position) {
		return mTripList.getTrips().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Trip ids are parsed as numbers, so a non-numeric id throws NumberFormatException.
		return Long.parseLong(mTripList.getTrips().get(position).getTripId());
	}

	/**
	 * Each call notifies on its own, so a move made of remove and insert refreshes twice; fetch
	 * the item with getItem before removing it.
	 */
	public void remove(int position) {
		mTripList.getTrips().remove(position);
		notifyDataSetChanged();
	}

	public void insert(Trip item, int position) {
		mTripList.getTrips().add(position, item);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null)
			v = mInflater.inflate(R.layout.luxgen_travel_recommend_list_item, null);
		/** 箭頭換成拖曳圖示 */
		ImageView arrow = (ImageView) v.findViewById(R.id.arrow_img);
		arrow.setImageResource(R.drawable.ic_drag);
		/** 設定路程資訊 */
		TextView duration = (TextView) v.findViewById(R.id.luxgen_travel_recommend_list_duration_txt);
		duration.setText(mTripList.getTrips().get(position).getDuration());
		TextView content = (TextView) v.findViewById(R.id.luxgen_travel_recommend_list_content_txt);
		content.setText(mTripList.getTrips().get(position).getTripName());
		return v;
	}

	public Trips getmTripList() {
		return mTripList;
	}

	/**
	 * Swapping the Trips object does not notify the list.
	 */
	public void setmTripList(Trips mTripList) {
		this.mTripList = mTripList;
	}

}

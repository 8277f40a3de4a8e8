/*
 * Shows trips with a drag icon, the trip's duration and its name. Reordering goes through remove
 * and insert, which change the given list in place and refresh the view. Row ids come from the
 * trip ids, so each trip id must parse as a number.
 */
package tw.com.ralvivan.imove.component.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.model.Trip;

public class TripDragListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Trip> mTripList;



    public TripDragListAdapter(List<Trip> tripList, Context c) {
        mInflater = LayoutInflater.from(c);
        mTripList = tripList;
    }

    @Override
    public int getCount() {
        return mTripList.size();
    }

    @Override
    public Trip getItem(int position) {
        return mTripList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Long.parseLong throws NumberFormatException for an empty or non-numeric trip id, while
        // "12" gives 12.
        return Long.parseLong(mTripList.get(position).getTripId());
    }

    public void remove(int position) {
        mTripList.remove(position);
        notifyDataSetChanged();
    }

    public void insert(Trip item, int position) {
        // Valid positions run from 0 to the list size, and the size itself appends.
        mTripList.add(position, item);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row already has this layout, so only its icon and texts are reset below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.luxgen_travel_recommend_list_item, null);
        }

        ImageView arrowImg = (ImageView) convertView.findViewById(R.id.arrow_img);
        arrowImg.setImageResource(R.drawable.ic_drag);

        TextView durationView = (TextView)convertView.findViewById(R.id.luxgen_travel_recommend_list_duration_txt);
        durationView.setText(mTripList.get(position).getDuration());

        TextView tripNameView = (TextView)convertView.findViewById(R.id.luxgen_travel_recommend_list_content_txt);
        tripNameView.setText(mTripList.get(position).getTripName());

        return convertView;
    }

    public List<Trip> getmTripList() {
        return mTripList;
    }

    public void setmTripList(List<Trip> mTripList) {
        // Does not refresh the view, so the caller must call notifyDataSetChanged afterwards.
        this.mTripList = mTripList;
    }
}

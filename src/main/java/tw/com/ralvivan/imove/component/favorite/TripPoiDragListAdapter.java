/*
 * Shows a trip's itinerary as a mix of day header rows and place rows, each place row with a
 * category icon, name, address and drag handle. The row layout is chosen per item from its day
 * flag. Every call inflates a new row rather than reusing the recycled one. remove, insert and
 * addItem change the given list in place and refresh the view.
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
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.model.NearPoi;

public class TripPoiDragListAdapter extends BaseAdapter {

    private List<NearPoi> mPoiList;
    private Context mContext;
    private LayoutInflater mInflater;

    public TripPoiDragListAdapter(List<NearPoi> poi, Context c) {
        mPoiList = poi;
        mInflater = LayoutInflater.from(c);
        mContext = c;
    }

    @Override
    public int getCount() {
        return mPoiList.size();
    }

    @Override
    public NearPoi getItem(int position) {
        return mPoiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void remove(int position) {
        mPoiList.remove(position);
        notifyDataSetChanged();
    }

    public void insert(NearPoi item, int position) {
        mPoiList.add(position, item);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View dayView = null;

        NearPoi item = mPoiList.get(position);
        // Only the exact string "true" marks a day header, and null or any other value draws a
        // place row.
        if (item.isDay() != null && item.isDay().equals("true")) {
            dayView = mInflater.inflate(R.layout.travel_detail_list_day_layout,null);
            TextView title = (TextView) dayView.findViewById(R.id.travel_detail_list_day_txt);
            title.setText(item.getName());

            return dayView;

        }
        else {

            // A new row is inflated even when convertView is given, since the recycled view may be
            // a day header with a different layout.
            convertView = mInflater.inflate(R.layout.trip_edit_scenery_list_item_layout, null);
            convertView.setBackgroundResource(R.drawable.message_separator_bkg);

            ImageView thumb = (ImageView) convertView.findViewById(R.id.trip_edit_scenery_list_item_category_img);
            // IconUtils maps the category id to a drawable resource, which is shown as the
            // thumbnail.
            thumb.setImageDrawable(mContext.getResources().getDrawable(IconUtils.getMenuTypeIcon(item.getCategoryId())));

            // Name of scenic place
            TextView title = (TextView) convertView.findViewById(R.id.trip_edit_scenery_list_item_title_txt);
            title.setText(item.getName());

            // Get the address of scenic place
            TextView addr = (TextView) convertView.findViewById(R.id.trip_edit_scenery_list_item_address_txt);
            // The address label text is joined directly to the raw address, with no separator
            // added.
            addr.setText(mContext.getResources().getString(R.string.address) + item.getAddr());

            ImageView arrowImg = (ImageView) convertView.findViewById(R.id.trip_edit_scenery_list_item_drag_img);
            arrowImg.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    public List<NearPoi> getmPoiList() {
        return mPoiList;
    }

    public void setmPoiList(List<NearPoi> mPoiList) {
        this.mPoiList = mPoiList;
    }

    public void addItem(NearPoi onItem, int position) {
        // Out-of-range positions append instead of throwing, so with 3 items, position 5 adds the
        // item at index 3.
        if (position < mPoiList.size()) {
            mPoiList.add(position, onItem);
        } else {
            mPoiList.add(onItem);
        }

        notifyDataSetChanged();
    }
}

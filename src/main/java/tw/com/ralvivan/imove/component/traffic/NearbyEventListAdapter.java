/*
 * Turns a list of Event items into rows that each show a fixed icon, the event's distance text and
 * its location. The list arrives through setItems, and rows are recycled when the list view passes
 * one back.
 */
package tw.com.ralvivan.imove.component.traffic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.model.Event;

public class NearbyEventListAdapter extends BaseAdapter {

    private static final String TAG = NearbyEventListAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private List<Event> data_list;
    private Context mContext;

    public NearbyEventListAdapter(Context c) {
        super();
        this.mContext = c;
        this.mInflater = LayoutInflater.from(c);
        // Starts empty, so getCount is 0 until setItems supplies a list.
        this.data_list = Collections.emptyList();
    }

    @Override
    public int getCount() {
        return this.data_list.size();
    }

    @Override
    public Event getItem(int pos) {
        return this.data_list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0.
        return 0;
    }

    public void setItems(List<Event> data_list) {
        this.data_list = data_list;
        // The caller's list is kept as given, and the bound view redraws from it.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int pos, View view, ViewGroup group) {

        View itemView = view;

        Event item = data_list.get(pos);
        // The recycled row is reused and the layout is inflated only when none is passed in. Every
        // field is set again below, so no content from an earlier position carries over.
        if (itemView == null) {
            itemView = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_poi_list_item, null);
        }

        ImageView img = (ImageView) itemView.findViewById(R.id.map_left_panel_poi_list_item_thumb);
        // Every row gets the same icon, looked up with the fixed code "11".
        img.setBackgroundResource(IconUtils.getMenuTypeIcon("11"));

        TextView distance = (TextView) itemView.findViewById(R.id.map_left_panel_poi_list_item_distance_txt);
        distance.setText(item.getDistance());

        TextView title = (TextView) itemView.findViewById(R.id.map_left_panel_poi_list_item_title_txt);
        title.setText(item.getLocation());
        return itemView;

    }
}

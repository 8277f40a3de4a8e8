/*
 * Shows points of interest by name, each row with a drag icon. Callers reorder rows by calling
 * remove and then insert, and each call refreshes the list. The adapter works directly on the list
 * it was given, so these changes are visible to whoever else holds that list.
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
import tw.com.ralvivan.imove.model.NearPoi;

public class PoiDragListAdapter extends BaseAdapter {

    private List<NearPoi> mPoiList;
    private LayoutInflater mInflater;

    public PoiDragListAdapter(List<NearPoi> poi, Context c) {
        mPoiList = poi;
        mInflater = LayoutInflater.from(c);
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
        // position may equal the list size to append, while a larger one makes List.add throw
        // IndexOutOfBoundsException.
        mPoiList.add(position, item);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.box_list_item, null);
        }

        ImageView arrowImg = (ImageView) convertView.findViewById(R.id.arrow_img);
        arrowImg.setImageResource(R.drawable.ic_drag);

        TextView listItemTextView = (TextView) convertView.findViewById(R.id.item_label);
        listItemTextView.setText(mPoiList.get(position).getName());

        return convertView;
    }

    public List<NearPoi> getmPoiList() {
        return mPoiList;
    }

    public void setmPoiList(List<NearPoi> mPoiList) {
        // Swapping the list does not call notifyDataSetChanged, so the caller must refresh the
        // view afterwards.
        this.mPoiList = mPoiList;
    }
}

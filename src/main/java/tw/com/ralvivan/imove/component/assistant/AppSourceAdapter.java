/*
 * Adapter for apps that can still be chosen, showing an icon and a label with no remove button. It
 * is the counterpart of AppDestinationAdapter, whose removeItem calls this adapter's
 * single-argument addItem to return an app. Edits change the passed-in list and notify the view.
 */
package tw.com.ralvivan.imove.component.assistant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import tw.com.ralvivan.imove.R;

//組件小助手
//可選擇元件的adapter
public class AppSourceAdapter extends BaseAdapter implements ISourceAdapter<ExtendedMyApp> {
    private LayoutInflater mInflater;
    private List<ExtendedMyApp> mAppList;
    private Context mContext;

    /**
     * Instantiates a new App source adapter.
     *
     * @param context  the context
     * @param app_list the app list
     */
    public AppSourceAdapter(Context context, List<ExtendedMyApp> app_list) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mAppList = app_list;
    }

    @Override
    public int getCount() {
        return mAppList.size();
    }

    @Override
    public ExtendedMyApp getItem(int pos) {
        return mAppList.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = mInflater;
        // Recycled rows are fully rebound: the icon, falling back to the default icon when the
        // item has none, the label, and an emptied address line.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.trip_edit_scenery_list_item_layout, null);
        }
        ExtendedMyApp item = mAppList.get(position);
        ImageView thumb = (ImageView) view.findViewById(R.id.trip_edit_scenery_list_item_category_img);
        if (item.getIcon() != null) thumb.setImageDrawable(item.getIcon());
        else thumb.setImageResource(R.drawable.icon);
        TextView title = (TextView) view.findViewById(R.id.trip_edit_scenery_list_item_title_txt);
        title.setText(item.getLabel());
        TextView addr = (TextView) view.findViewById(R.id.trip_edit_scenery_list_item_address_txt);
        addr.setText("");
        return view;
    }

    @Override
    public void addItem(ExtendedMyApp onItem, int position) {
        // The positional insert keeps the given order and does not sort; positions at or past the
        // end append.
        if (position < mAppList.size()) mAppList.add(position, onItem);
        else mAppList.add(onItem);
        notifyDataSetChanged();
    }

    @Override
    public void addItem(ExtendedMyApp onItem) {
        // Appending and then sorting keeps the list in ExtendedMyApp's natural order, so an app
        // returned from the destination lands in its sorted place rather than at the end.
        mAppList.add(onItem);
        Collections.sort(mAppList);
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(int pos) {
        mAppList.remove(pos);
        notifyDataSetChanged();
    }

    public List<ExtendedMyApp> getList() {
        return mAppList;
    }

    /**
     * Replacing the list does not notify; call notifyDataSetChanged afterwards.
     */
    public void setList(List<ExtendedMyApp> mAppList) {
        this.mAppList = mAppList;
    }

}

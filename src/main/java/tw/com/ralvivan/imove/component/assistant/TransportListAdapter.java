/*
 * Backs a draggable list of ExtendedMyApp rows with a plain List. remove, insert and addItem
 * change the list and notify the view, while setList only swaps the list reference, so the caller
 * must call notifyDataSetChanged afterwards. Each row shows the app's icon and label, an empty
 * address line and a visible drag handle.
 */
package tw.com.ralvivan.imove.component.assistant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tw.com.ralvivan.imove.R;

public class TransportListAdapter extends BaseAdapter implements ITransportAdapter<ExtendedMyApp>{

	private List<ExtendedMyApp> mAppList;
    private LayoutInflater mInflater;
    private Context mContext;
    
    public TransportListAdapter(Context c, List<ExtendedMyApp> app) {
        mAppList = app;
        mInflater = LayoutInflater.from(c);
        this.mContext = c;
    }

    public int getCount() {
        return mAppList.size();
    }

    public ExtendedMyApp getItem(int position) {
        return mAppList.get(position);
    }

    public long getItemId(int id) {
        return 0;
    }
    
    /**
     * List.remove(int) removes by index and shifts later items down one.
     */
    public void remove(int position) {
    	mAppList.remove(position);
    	this.notifyDataSetChanged();
    }
    
    public void insert(ExtendedMyApp item, int position) {
    	mAppList.add(position, item);
    	this.notifyDataSetChanged();
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        final ExtendedMyApp item = mAppList.get(position);

        // A fresh row is inflated on every call and convertView is not reused.
        convertView = mInflater.inflate(R.layout.trip_edit_scenery_list_item_layout, null);
        convertView.setBackgroundResource(R.drawable.message_separator_bkg);
        
        ImageView thumb = (ImageView)convertView.findViewById(R.id.trip_edit_scenery_list_item_category_img);
        thumb.setImageDrawable(item.getIcon());
        
        TextView title = (TextView)convertView.findViewById(R.id.trip_edit_scenery_list_item_title_txt);
        title.setText(item.getLabel());

        TextView address = (TextView)convertView.findViewById(R.id.trip_edit_scenery_list_item_address_txt);
        // Cleared on every bind because the shared row layout has an address field that apps do
        // not use.
        address.setText("");
        ImageView dragImg = (ImageView)convertView.findViewById(R.id.trip_edit_scenery_list_item_drag_img);
        dragImg.setVisibility(View.VISIBLE);
        
        
        return convertView;
    }

	@Override
	public List<ExtendedMyApp> getList() {
		return mAppList;
	}

	@Override
	public void setList(List<ExtendedMyApp> mAppList) {
		// No notify here; DragDropComponent calls notifyDataSetChanged right after setList.
		this.mAppList = mAppList;
		
	}

	@Override
	public void addItem(ExtendedMyApp onItem, int position) {
		
		// Positions past the end append instead, so with 3 items, position 5 puts the new item at
		// index 3.
		if(position < mAppList.size())
		{
			mAppList.add(position, onItem);
		}
		else
		{
			mAppList.add(onItem);			
		}
		
		this.notifyDataSetChanged();
		

		
	}

    
}

/*
 * List adapter for apps already chosen, showing an icon, a label and a remove button. It works as
 * a pair with AppSourceAdapter, which takes back each removed item. Rows are disabled, so only the
 * remove button reacts to taps, and every change to the passed-in list notifies the view.
 */
package tw.com.ralvivan.imove.component.assistant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tw.com.ralvivan.imove.R;

//組件小助手
/**
 * 右邊有移除button的listadapter
 */
public class AppDestinationAdapter extends BaseAdapter implements IDestinationAdapter<ExtendedMyApp> {
	private LayoutInflater mInflater;
	private List<ExtendedMyApp> mAppList;
	private Context mContext;
	private AppSourceAdapter mItemAdapter;

	public AppDestinationAdapter(Context context, List<ExtendedMyApp> app_list, AppSourceAdapter itemAdapter) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mAppList = app_list;
		mItemAdapter=itemAdapter;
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
		return 0;
	}

	/**
	 * Returning false for every position means the list delivers no item clicks; the delete button
	 * still takes taps.
	 */
	@Override
	public boolean isEnabled(int position) {

		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = mInflater;
		View view = convertView;
		// Recycled views keep their old state, so the background, icon, texts and delete button
		// visibility are set again on every bind.
		if (view == null) {
			view = inflater.inflate(R.layout.trip_edit_scenery_delete_list_item_layout, null);
		}
		view.setBackgroundResource(R.drawable.message_separator_bkg);
		ImageView thumb = (ImageView) view.findViewById(R.id.trip_edit_scenery_list_item_category_img);
		ExtendedMyApp item = mAppList.get(position);
		if (item.getIcon() != null)
			thumb.setImageDrawable(item.getIcon());
		else
			thumb.setImageResource(R.drawable.icon);

		TextView title = (TextView) view.findViewById(R.id.trip_edit_scenery_list_item_title_txt);
		title.setText(item.getLabel());
		TextView addr = (TextView) view.findViewById(R.id.trip_edit_scenery_list_item_address_txt);
		addr.setText("");
		// The listener captures the position from this bind; rebinding the view replaces the
		// listener.
		if (item.getRemoveable()) {
			Button delete = (Button) view.findViewById(R.id.trip_edit_scenery_list_item_delete_btn);
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeItem(position);
				}
			});
		} else{// 不可移除的元件，隱藏刪除鈕
			Button delete = (Button) view.findViewById(R.id.trip_edit_scenery_list_item_delete_btn);
			delete.setVisibility(View.GONE);
		}
		// An empty package name hides the delete button even for removable items, overriding the
		// branch above.
		if(item.getPackageName().equals("")){
			Button delete = (Button) view.findViewById(R.id.trip_edit_scenery_list_item_delete_btn);
			delete.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void addItem(ExtendedMyApp onItem, int position) {
		// A position at or past the end appends, so adding at position 10 to a 3-item list puts
		// the item last.
		if (position < mAppList.size())
			mAppList.add(position, onItem);
		else
			mAppList.add(onItem);
		notifyDataSetChanged();
	}

	@Override
	public void addItem(ExtendedMyApp onItem) {
		mAppList.add(onItem);
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(int pos) {
		// The item is handed to the source adapter before removal so that get(pos) still sees it;
		// the source's single-argument addItem then re-sorts its own list.
		mItemAdapter.addItem(mAppList.get(pos));
		mItemAdapter.notifyDataSetChanged();
		mAppList.remove(pos);
		notifyDataSetChanged();
	}

	public List<ExtendedMyApp> getList() {
		return mAppList;
	}

	public void setList(List<ExtendedMyApp> mAppList) {
		this.mAppList = mAppList;
	}

}

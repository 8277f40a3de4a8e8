/*
 * Shows a list of NearPoi entries as rows with a category icon, a name and a labelled address. The
 * constructor copies the given entries into the adapter's own list. addItem and removeItem change
 * that list and then call notifyDataSetChanged so the attached view redraws. ReceiverAdapter holds
 * an instance and calls addItem on it to return entries that are deleted from its own list.
 */
package exp.mtparet.dragdrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.model.NearPoi;

/**
 * 建立景點資訊
 */

public class ItemAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<NearPoi> mPoiList;
	private Context mContext;

	public ItemAdapter(Context context, List<NearPoi> poi_list) {
		mContext = context;
		// A private ArrayList is filled from poi_list, so later inserts and removals here leave
		// the caller's list unchanged.
		mPoiList = new ArrayList<NearPoi>();
		mPoiList.addAll(poi_list);
		mInflater = LayoutInflater.from(context);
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
		// POI ids need not be numbers, so the row's position is its id.
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row is reused when one is passed in. All three fields are rewritten below, so
		// no values are left over from an earlier position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.trip_edit_scenery_list_item_layout, null);
		}
		NearPoi item = mPoiList.get(position);

		ImageView poiImg;
		TextView poiNameText;
		TextView poiAddrText;
		
		
		// 資料介紹圖片
		poiImg = (ImageView) convertView.findViewById(R.id.trip_edit_scenery_list_item_category_img);
		// The icon resource id comes from the entry's category id and is unboxed with intValue().
		poiImg.setImageDrawable(mContext.getResources().getDrawable(
				IconUtils.getMenuTypeIcon(item.getCategoryId()).intValue()));

		// 資料介紹
		poiNameText = (TextView) convertView.findViewById(R.id.trip_edit_scenery_list_item_title_txt);
		poiNameText.setText(item.getName());

		// 地址
		poiAddrText = (TextView) convertView.findViewById(R.id.trip_edit_scenery_list_item_address_txt);
		// The localized address label is prepended directly to the address text.
		poiAddrText.setText(mContext.getResources().getString(R.string.address)+ item.getAddr());

		return convertView;
	}
	
	public void addItem(NearPoi onItem,int position){
		// Any position at or past the end appends instead. For example, with size 3 and position 5
		// the item becomes the fourth row.
		if ( position < mPoiList.size() ){
			mPoiList.add(position,onItem);
		}else{			
			mPoiList.add(onItem); 
		}
		notifyDataSetChanged();		
	}
	
	public void addItem(NearPoi onItem){
		mPoiList.add(onItem);
		notifyDataSetChanged();	
	}
	
	/**
	 * Returns the adapter's live list rather than a copy, so edits made through it also need
	 * notifyDataSetChanged.
	 */
	public List<NearPoi> getmPoiList() {
		return mPoiList;
	}


	/**
	 * Swaps the list reference without notifying the view.
	 */
	public void setmPoiList(List<NearPoi> mPoiList) {
		this.mPoiList = mPoiList;
	}

	public void removeItem(int position){
		mPoiList.remove(position);
		notifyDataSetChanged();	
	}

}

/*
 * Shows the chosen list of NearPoi entries mixed with day-header rows, which are entries whose
 * isDay() equals the string "true". Day rows show only their name. POI rows add an icon, an
 * address and a delete button, and the button moves the entry back into the linked ItemAdapter
 * through removeItem. The constructor copies the given entries into the adapter's own list.
 * isItemEmpty reports whether any non-header entries are left.
 */
package exp.mtparet.dragdrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.model.NearPoi;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class ReceiverAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<NearPoi> mPoiList;
	private Context mContext;
	private ItemAdapter mItemAdapter;

	/**
	 * itemAdapter may be null. In that case delete clicks show an error toast instead of moving
	 * the entry.
	 */
	public ReceiverAdapter(Context context, List<NearPoi> poi_list, ItemAdapter itemAdapter) {
		mContext = context;
		mPoiList = new ArrayList<NearPoi>();
		mPoiList.addAll(poi_list);
		mInflater = LayoutInflater.from(context);
		mItemAdapter = itemAdapter;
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
		// Every row reports id 0.
		return 0;
	}

	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ImageView poiImg;
		TextView poiNameText;
		TextView poiAddrText;
		TextView poiDayText;		
		Button PoiDeleteBtn ;
		
		NearPoi item = mPoiList.get(position);
		
		// A null isDay() or any value other than "true" gives a POI row. A new row is inflated on
		// each call and convertView is never reused, so a recycled row from the other layout
		// cannot be filled with the wrong fields.
		if ( item.isDay()!=null && item.isDay().equals("true")){
			convertView = mInflater.inflate(R.layout.travel_detail_list_day_layout, null);
			poiDayText = (TextView) convertView.findViewById(R.id.travel_detail_list_day_txt);
			poiDayText.setText(item.getName());
		}else{
			convertView = mInflater.inflate(R.layout.trip_edit_scenery_delete_list_item_layout, null);		
			
			convertView.setBackgroundResource(R.drawable.message_separator_bkg);

			// 資料介紹圖片
			poiImg = (ImageView) convertView.findViewById(R.id.trip_edit_scenery_list_item_category_img);
			poiImg.setImageDrawable(mContext.getResources().getDrawable(
					IconUtils.getMenuTypeIcon(item.getCategoryId()).intValue()));

			// 資料介紹
			poiNameText = (TextView) convertView.findViewById(R.id.trip_edit_scenery_list_item_title_txt);
			poiNameText.setText(item.getName());

			// 地址
			poiAddrText = (TextView) convertView.findViewById(R.id.trip_edit_scenery_list_item_address_txt);
			poiAddrText.setText(mContext.getResources().getString(R.string.address)+ item.getAddr());

			//刪除
			PoiDeleteBtn = (Button) convertView.findViewById(R.id.trip_edit_scenery_list_item_delete_btn);
			PoiDeleteBtn.setVisibility(View.VISIBLE);
			// The listener keeps the position from this getView call. Each list change calls
			// notifyDataSetChanged, which makes the view rebind its rows with current positions.
			PoiDeleteBtn.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {				
					// Checking for null here prevents removeItem from dereferencing a missing
					// mItemAdapter.
					if ( mItemAdapter == null  ){
						PopupDialog.createCustomToast(mContext, mContext.getResources().getString(R.string.error), 
								mContext.getResources().getString(R.string.server_error));			
					}else{
						removeItem(position);					
					}
				}
			});
		}
		return convertView;
	}

	public void addItem(NearPoi onItem,int position){
		// Any position at or past the end appends instead of inserting.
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
	
	public List<NearPoi> getmPoiList() {
		return mPoiList;
	}

	public void setmPoiList(List<NearPoi> mPoiList) {
		this.mPoiList = mPoiList;
	}
	
	/**
	 * The entry is read and handed over before it is removed here, because removing first would
	 * shift a different entry into pos. For example, with [A, B, C] and pos 1, B is appended to
	 * the ItemAdapter list and then [A, C] remains.
	 */
	public void removeItem(int pos){
		mItemAdapter.addItem(mPoiList.get(pos));
		mItemAdapter.notifyDataSetChanged();	
		mPoiList.remove(pos);
		notifyDataSetChanged();	
	}		
	
	/**
	 * Returns true for a null list, an empty list or a list of only day headers. It returns false
	 * at the first non-header, so [day, POI] stops at index 1.
	 */
	public boolean isItemEmpty(){
		if ( mPoiList!=null ){
			for ( int i = 0 ; i < mPoiList.size() ; i++ ){
				if ( mPoiList.get(i).isDay()==null || !mPoiList.get(i).isDay().equals("true") ){
					return false;
				}
			}
		}else{
			return true;
		}
		return true;
	}

}

/*
 * Adapter for recommended apps that shows, for each NameWithAppInfo, its name, type, company,
 * price, an icon loaded through ImageLoader and a five-star rating row. Views are recycled through
 * a ViewHolder stored as the row tag. setItems replaces the whole list and refreshes the view.
 */
package tw.com.ralvivan.imove.component.assistant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.ImageLoader;
import tw.com.ralvivan.imove.model.NameWithAppInfo;

//組件小助手 字串內容重覆結構做成物件
/** appList */
public class AppRecommendAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<NameWithAppInfo> data_list;
	private Context mContext;
	private ImageLoader mImageLoader;

	public AppRecommendAdapter(Context c, List<NameWithAppInfo> data) {
		mContext = c;
		mInflater = LayoutInflater.from(c);
		data_list = data;
		mImageLoader = new ImageLoader(c);
	}

	@Override
	public int getCount() {
		return data_list.size();
	}

	@Override
	public NameWithAppInfo getItem(int position) {
		return data_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are parsed from the id string, which must be numeric or NumberFormatException
		// is thrown.
		return Long.parseLong(data_list.get(position).getId());
	}

	public void setItems(List<NameWithAppInfo> data_list) {
		this.data_list = data_list;
		notifyDataSetChanged();
	}

	/**
	 * The type Holder.
	 */
	public class ViewHolder {
	    TextView mName;
       TextView mType;
	    TextView mCompanyName;
	    TextView mPrice;
	    ImageView mIcon;
	   }

	   /**
	 * return view
	 **/
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		// A new row looks up its child views once and stores them in a ViewHolder tag; a recycled
		// row reads them back from that tag.
		if (convertView == null) {
			v = mInflater.inflate(R.layout.assistant_app_recommend_list_item, null);

			holder = new ViewHolder();
			holder.mName = (TextView) v.findViewById(R.id.app_name);
            holder.mType = (TextView) v.findViewById(R.id.type_name);
            holder.mCompanyName = (TextView) v.findViewById(R.id.company_name);
            holder.mPrice = (TextView) v.findViewById(R.id.price_type);
            holder.mIcon = (ImageView) v.findViewById(R.id.recommend_app_icon);
            v.setTag(holder);
        } else{
            holder = (ViewHolder)v.getTag();
		}

		holder.mName.setText(data_list.get(position).getName());
		holder.mType.setText(data_list.get(position).getType());
		holder.mCompanyName.setText(data_list.get(position).getCompanyName());
		holder.mPrice.setText(data_list.get(position).getPrice());

		// One specific profile image address is swapped for a second fixed address before loading;
		// every other address loads as given.
		if (data_list.get(position).getProfileImg()
				.equals("http://test.app-images.example/Mobile/GetImage?path=nvdata/public/STE/SImage/23.jpg"))
			mImageLoader.DisplayImage(
					"http://test.app-images.example/Mobile/GetImage?path=nvdata/public/STE/Image/23.jpg",
                   holder.mIcon);
		else
			mImageLoader.DisplayImage(data_list.get(position).getProfileImg(), holder.mIcon);

		countStarAndDisplay(position, v);
		return v;
	}

	/**
	 * Rebuilds the star row from the rating string. removeAllViews clears stars left over from a
	 * recycled row, then five new ImageViews are added, lit for indexes below the rating. Rating 3
	 * gives three lit stars and two unlit; 7 gives five lit; 0 or less gives five unlit; a
	 * non-numeric rating throws NumberFormatException.
	 */
	private void countStarAndDisplay(int position, View v) {
		LinearLayout starLayout = (LinearLayout) v.findViewById(R.id.star_rate_layout);
		String rating = data_list.get(position).getRating();
		starLayout.removeAllViews();
		for (int i = 0; i < 5; i++) {

			ImageView starImage = new ImageView(mContext);
			if (i < Integer.parseInt(rating))
				starImage.setImageResource(R.drawable.ic_collect_on);
			else
				starImage.setImageResource(R.drawable.ic_collect_off);
			starLayout.addView(starImage);

		}

	}

}

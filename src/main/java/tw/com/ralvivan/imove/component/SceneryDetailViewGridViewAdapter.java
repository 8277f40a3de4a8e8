package tw.com.ralvivan.imove.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.model.Image;

/**
 * A place's photos, small, in the detail page's grid; a tap opens the photo itself.
 */
public class SceneryDetailViewGridViewAdapter extends BaseAdapter {
	private Context mContext;
	private List<Image> mImgList;
	private ImageLoader mImageLoader;

	public SceneryDetailViewGridViewAdapter(Context c, List<Image> imgList) {
		mContext = c;
		mImgList = imgList;
		mImageLoader = ImageLoader.get(c);
	}

	@Override
	public int getCount() {
		return mImgList.size();
	}

	@Override
	public Image getItem(int position) {
		return mImgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ImageView img;
		if (view == null) {
			img = new ImageView(mContext);
			img.setLayoutParams(new AbsListView.LayoutParams(
					mContext.getResources().getDimensionPixelSize(R.dimen.scenery_detail_image_width),
					mContext.getResources().getDimensionPixelSize(R.dimen.scenery_detail_image_height)));
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else
			img = (ImageView) view;
		mImageLoader.bind(img, mImgList.get(position).getImg(), null);
		return img;
	}
}

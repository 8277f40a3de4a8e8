/*
 * Supplies one grid cell per ExtendedMyApp, showing its label and icon. The list comes from
 * setItems or the two-argument constructor, and each cell's layout is chosen by screen height,
 * read once in init. A progress dialog is created in init but not shown here.
 */
package tw.com.ralvivan.imove.component.assistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralvivan.imove.R;

/**
 * <p>
 * 負責讀取與顯示MyApp的圖片清單。
 */

public class NewAppGridAdapter extends BaseAdapter {

	private static final String TAG = "NewAppGridAdapter";

	private Context mContext;

	private ArrayList<ExtendedMyApp> data_list;
	private LayoutInflater inflater; // used to inflate layout xml for our uses
	private ExtendedMyApp appInfo;
	private PackageManager pm;

	private static ProgressDialog mProgressDialog;
	private int screenHeight;

	public NewAppGridAdapter(Context c) {
		init(c);
	}

	public NewAppGridAdapter(Context c, ArrayList<ExtendedMyApp> appList) {
		init(c);
		setPackage(pm);
		setItems(appList);
	}

	public void init(Context c) {

		mContext = c;
		inflater = LayoutInflater.from(mContext);

		// The context is cast to Activity, so a non-Activity context throws ClassCastException
		// here.
		Display display = ((Activity) c).getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();

		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(c.getString(R.string.loadingContent));

	}

	@Override
	public int getCount() {

		// data_list must have been set through setItems or the list constructor first, or this
		// throws NullPointerException.
		return data_list.size();
	}

	public void setPackage(PackageManager pm) {

		this.pm = pm;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	public void setItems(ArrayList<ExtendedMyApp> appList) {
		this.data_list = appList;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Each call overwrites the shared appInfo field with the row being bound.
		appInfo = data_list.get(position);

		if (convertView == null) {
			// A screen height of 720 or more selects the larger item layout, for example 1280x720
			// gives the _1280 variant and 800x480 the default one.
			if(screenHeight >= 720)
			{
				convertView = inflater.inflate(R.layout.assistant_app_item_1280, null);
			}
			else
			{
				convertView = inflater.inflate(R.layout.assistant_app_item, null);
			}

		}

		TextView tv_label = (TextView) convertView.findViewById(R.id.app_label);
		ImageView iv_icon = (ImageView) convertView.findViewById(R.id.app_icon);

		tv_label.setText(appInfo.getLabel());

		// Apps with no icon fall back to the platform's default application icon.
		if (appInfo.getIcon() == null) {
			iv_icon.setImageResource(android.R.drawable.sym_def_app_icon);
		} else {
			iv_icon.setImageDrawable(appInfo.getIcon());
		}

		return convertView;
	}

}

/*
 * Feeds freeway shield badges, one TextView per freeway, to an AbsListView. The items come either
 * from the constructor or from loadItems, whose task calls GetAllFreeways with retries and passes
 * the list to setItems. Each badge's icon and text colour depend on the freeway's type, and its
 * size depends on screen height. The id, label, colour and background are stored as view tags for
 * code that reads the clicked view. The Context passed in must be an Activity, because both
 * constructors cast it to read the display.
 */
package tw.com.ralvivan.imove.component.traffic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.AllFreeways;
import tw.com.ralvivan.imove.model.Freeway;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class FreewayImageAdapter extends BaseAdapter {
	private static final String TAG = "FreewayImageAdapter";

	private Context mContext;
	private LayoutInflater inflater;
	private Resources resource;
	private List<Freeway> data_list;
	private int screenHeight, mMarkerWidth;
	private String runFreeWayId;
	private String runFreeWayRouteId;
	private String runDirection;
	private FreewayImageAdapter adapter = this;
	private ProgressDialog mDialog;

	public FreewayImageAdapter(Context c) {
		mContext = c;
		inflater = LayoutInflater.from(c);
		resource = c.getResources();
		// Empty until loadItems succeeds, so getCount is 0 at first.
		data_list = Collections.emptyList();

		Display display = ((Activity) c).getWindowManager().getDefaultDisplay();
		// Height in pixels of the default display; it picks the badge size for every view.
		screenHeight = display.getHeight();

		// For example, a height of 800 uses the traffic_marker_width dimension; at 480,
		// mMarkerWidth stays 0 and getView uses 85 pixels instead.
		if (screenHeight >= 720) {
			mMarkerWidth = (int) mContext.getResources().getDimensionPixelSize(
					R.dimen.traffic_marker_width);
		}
	}

	public FreewayImageAdapter(Context c, List<Freeway> result,
			String runFreeWayId) {
		mContext = c;
		inflater = LayoutInflater.from(c);
		resource = c.getResources();
		this.runFreeWayId = runFreeWayId;

		// Uses the given list as is, so a null result would make getCount throw.
		data_list = result;

		Display display = ((Activity) c).getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();

		if (screenHeight >= 720) {
			mMarkerWidth = (int) mContext.getResources().getDimensionPixelSize(
					R.dimen.traffic_marker_width);
		}
	}

	@Override
	public int getCount() {
		return data_list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setItems(List<Freeway> data_list) {
		this.data_list = data_list;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Freeway data = data_list.get(position);
		String freeway_num_str = data.getName();
		// Type "1" gives the plum icon with black text; any other type gives the shield icon with
		// white text.
		boolean freeway_type_bool = data.getType().equals("1");

		// Size and padding are set only when a view is created; text, colour, background and tags
		// are refreshed on every call, because reused views carry an earlier item's values.
		if (convertView == null) {
			convertView = new TextView(mContext);

			if (screenHeight >= 720) {
				((TextView) convertView).setLayoutParams(new AbsListView.LayoutParams(
						mMarkerWidth, mMarkerWidth));
			} else {
				((TextView) convertView).setLayoutParams(new AbsListView.LayoutParams(
						85, 85));
			}

			convertView.setPadding(8, 8, 8, 8);
		}

		final int freeway_type_ic = (freeway_type_bool ? R.drawable.ic_traffic_plum
				: R.drawable.ic_traffic_shield);
		final int freeway_type_color = resource
				.getColor((freeway_type_bool ? R.color.black : R.color.white));

		((TextView) convertView).setText(freeway_num_str);
		((TextView) convertView).setTextColor(freeway_type_color);
		((TextView) convertView).setBackgroundResource(freeway_type_ic);
		((TextView) convertView).setGravity(Gravity.CENTER);

		// These tags let a click handler rebuild the badge from the view without going back to the
		// list.
		convertView.setTag(R.id.freeway_id, data.getId());
		convertView.setTag(R.id.btn_label, freeway_num_str);
		convertView.setTag(R.id.btn_text_color, freeway_type_color);
		convertView.setTag(R.id.btn_background, freeway_type_ic);

		Log.i("C2DMReceiver", runFreeWayId + "--runFreeWayId111");

		return convertView;
	}

	public void loadItems() {
		new LoadItemsTask().execute();
	}

	/**
	 * Dismiss progress dialog.
	 */
	public void dissMissDialog() {

		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Returns the freeway list, or null on failure; object stays on the task so onPostExecute can
	 * tell no response apart from an error status.
	 */
	private class LoadItemsTask extends AsyncTask<Void, Void, List<Freeway>> {
		private AllFreeways object;

		private boolean cancel = false;
		private int mRetry = 0;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mContext);
			mDialog.setTitle(mContext.getResources().getString(
					R.string.loadingTitle));
			mDialog.setMessage(mContext.getResources().getString(
					R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();

			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel = true;

				}
			});

		}

		@Override
		protected List<Freeway> doInBackground(Void... params) {
			List<BasicNameValuePair> http_params = APIUtils
					.setupAPIParams(mContext);
			List<Freeway> result = null;
			http_params.add(new BasicNameValuePair("sortKey", ""));

			// Calls the API until a response arrives or max_retry_number attempts are used; for
			// example, a limit of 3 allows three calls.
			while (object == null
					&& mRetry < mContext.getResources().getInteger(
							R.integer.max_retry_number)) {

				object = GsonObjectLoader.loadObject(
						AllFreeways.class, "GetAllFreeways", http_params);
				mRetry++;
			}

			// Both a missing response and an "error" status leave result null, so setItems is
			// skipped.
			if ((object == null) || object.getStatus().equals("error")) {
			} else {
				result = object.getFreeways();
			}

			return result;
		}

		@Override
		protected void onPostExecute(List<Freeway> result) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// Nothing is updated if the user cancelled the progress dialog.
			if (!cancel) {
				// A null response offers a retry dialog; an "error" status only shows a toast.
				if (object == null) {
					setupNoDataDialog();
				} else if (object.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(mContext);
				}

				if (result != null) {
					adapter.setItems(result);
				}
			}
		}

		/**
		 * Setup exit message dialog(for no data)
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(mContext,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			// Not cancelable, so the user must pick retry or confirm; the right button is hidden.
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt))
					.setText(R.string.network_error);
			CustomButton retryButton = (CustomButton) dialog
					.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Retry starts a fresh task because an AsyncTask instance runs only once.
					new LoadItemsTask().execute();
					dialog.dismiss();
				}
			});
			CustomButton cancelButton = (CustomButton) dialog
					.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			((CustomButton) dialog
					.findViewById(R.id.exit_warning_dialog_right_btn))
					.setVisibility(View.GONE);
			dialog.show();
		}
	}
}

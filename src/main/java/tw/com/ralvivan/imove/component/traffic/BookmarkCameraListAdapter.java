/*
 * Backs a list of the user's bookmarked cameras near the current location. loadItems builds
 * location parameters plus a distance, and LoadItemsTask calls GetMyCamera with retries, then
 * hands the cameras to setItems. On a left-button tap, a row opens the host activity's camera
 * dialog and records the chosen camera and IS_DISPLAY_CAMERA on that activity. When that dialog
 * closes, a camera it no longer reports as collected is removed from the list. On a right-button
 * tap, a row opens a rename dialog, passing its position and this adapter through view tags.
 * mDialog holds the latest loading dialog so dissMissDialog can close it from outside.
 */
package tw.com.ralvivan.imove.component.traffic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.model.Camera;
import tw.com.ralvivan.imove.model.NearCamera;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class BookmarkCameraListAdapter extends BaseAdapter {
	private static final String TAG = "BookmarkCameraListAdapter";

	private LayoutInflater inflater;
	private DefaultLayoutWithMapActivity mContext;
	private List<Camera> data_list;
	private BookmarkCameraListAdapter adapter = this;
	private ProgressDialog mDialog;
	private List<BasicNameValuePair> http_params;

	private GeoPoint point;

	// Guards against opening the camera dialog again while it is loading
	private boolean dialog_loading = false;

	public BookmarkCameraListAdapter(DefaultLayoutWithMapActivity c) {
		inflater = LayoutInflater.from(c);
		mContext = c;
		// Starts as an immutable empty list, so getCount is 0 before loading; remove only works
		// once setItems supplies a mutable list.
		data_list = Collections.emptyList();
	}

	@Override
	public int getCount() {
		return data_list.size();
	}

	@Override
	public Camera getItem(int pos) {
		return data_list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	public void setItems(List<Camera> data_list) {
		// Keeps the caller's list itself, so remove also changes that list.
		this.data_list = data_list;
		notifyDataSetChanged();
	}

	public void remove(int pos) {
		// Positions after pos shift down by one; notifyDataSetChanged rebuilds the rows so each
		// click handler gets its new position.
		data_list.remove(pos);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int pos, View view, ViewGroup group) {
		// A new row is inflated on every call; convertView is not reused.
		RelativeLayout rl = (RelativeLayout) inflater.inflate(
				R.layout.box_btn_list_item, null);
		((TextView) rl.findViewById(R.id.item_label)).setText(data_list.get(
				pos).getName());
		rl.setTag(R.id.camera_id, data_list.get(pos).getId());
		rl.setTag(R.id.camera_url, data_list.get(pos).getUrl());
		rl.setTag(R.id.camera_title, data_list.get(pos).getName());
		rl.setTag(R.id.camera_format, data_list.get(pos).getFormat());
		// True unless getIsMyCamera is exactly "NO"; for example "YES" gives true.
		rl.setTag(R.id.camera_collected, !data_list.get(pos).getIsMyCamera()
				.equals("NO"));

		Button leftBtn = (Button) rl.findViewById(R.id.box_btn_left_button);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Ignores taps while a dialog from an earlier tap is still being set up.
				if (!dialog_loading) {
					dialog_loading = true;
					mContext.mCameraDialog = PopupDialog
							.createTrafficCameraDialog(
									mContext,
									data_list.get(pos).getUrl(),
									data_list.get(pos).getId(),
									data_list.get(pos).getName(),
									data_list.get(pos).getFormat(),
									!data_list.get(pos).getIsMyCamera()
											.equals("NO"));
					mContext.mCameraItem = data_list.get(pos);
					mContext.IS_DISPLAY_CAMERA = true;

					Button btnClose = (Button) mContext.mCameraDialog
							.findViewById(R.id.real_time_traffic_dialog_close_btn);
					btnClose.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mContext.mCameraDialog.dismiss();
							mContext.IS_DISPLAY_CAMERA = false;

						}
					});

					mContext.mCameraDialog
							.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface di) {
									dialog_loading = false;
									// Reads the dialog's collected state at close time; if it is
									// false, the row at pos is removed from the list.
									if (!mContext.mCameraDialog.isCollected()) {
										Log.w(TAG, "not collected");
										adapter.remove(pos);
									} else {

										Log.w(TAG, "is collected");
									}
									Log.w(TAG, "dialog dismiss");
								}
							});

					// Only non-"web" formats are shown here; a "web" camera's dialog is created
					// but not shown by this code.
					if (!mContext.mCameraDialog.isShowing()
								&& !data_list.get(pos).getFormat()
										.equalsIgnoreCase("web")) {
						mContext.mCameraDialog.show();
					}
					if (data_list.get(pos).getFormat()
							.equalsIgnoreCase("web")) {
						dialog_loading = false;
					}
					dialog_loading = false;
				}

			}
		});
		Button rightBtn = (Button) rl.findViewById(R.id.box_btn_right_button);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The edit dialog receives the row position and this adapter only through these
				// tags on the clicked button.
				view.setTag(R.id.item_id, pos);
				view.setTag(R.id.item_label, adapter);
				PopupDialog.displayEditCameraTitleDialog(mContext, view,
						data_list.get(pos).getName(), data_list.get(pos)
								.getId());
			}
		});
		return rl;
	}

	/**
	 * Load Items.
	 */
	public void loadItems() {
		Log.d(TAG, "loadItems");
		http_params = APIUtils.setupAPIParamsWithLocation(mContext);
		// The location parameters get an extra "distance" of "10" before the request.
		http_params.add(new BasicNameValuePair("distance", "10"));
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

	private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
		private NearCamera object;
		/**
		 * Shadows the adapter's list and stays null unless the server returns a non-error result.
		 */
		private List<Camera> data_list;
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
		protected Void doInBackground(Void... params) {

			// Stops at the first non-null response; with max_retry_number 3, at most three calls
			// are made.
			while (object == null
					&& mRetry < mContext.getResources().getInteger(
							R.integer.max_retry_number)) {

				object = GsonObjectLoader.loadObject(
						NearCamera.class, "GetMyCamera", http_params);
				mRetry++;
			}

			if ((object == null) || object.getStatus().equals("error")) {
				return null;
			}
			data_list = object.getCameras();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// Cancelling the progress dialog only suppresses these UI updates; the request has
			// already run.
			if (!cancel) {
				// A null response after all retries offers a retry; an "error" status shows a
				// toast instead and leaves the list unchanged.
				if (object == null) {
					setupNoDataDialog();
				} else if (object.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(mContext);
				}
				if (data_list != null) {
					adapter.setItems(data_list);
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
			// Not cancelable, so the user must choose retry or confirm; the right button is hidden
			// below.
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt))
					.setText(R.string.network_error);
			CustomButton retryButton = (CustomButton) dialog
					.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A new task is created because an AsyncTask instance can only be executed
					// once.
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

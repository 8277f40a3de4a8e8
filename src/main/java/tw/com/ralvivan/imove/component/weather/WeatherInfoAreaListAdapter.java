/*
 * Lists county names in a list view, filled by a background fetch of "GetAllCounties". loadItems
 * starts a LoadItemsTask, which shows its own cancelable progress dialog and calls the API up to
 * max_retry_number times off the UI thread. Back on the UI thread it passes the counties to
 * setItems, which replaces the list and notifies the view. With no response at all, a full-screen
 * dialog offers a retry that starts a new task; an "error" status calls displayServerErrorToast
 * and leaves the list as it was.
 */
package tw.com.ralvivan.imove.component.weather;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.AllCounties;
import tw.com.ralvivan.imove.model.Name;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class WeatherInfoAreaListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Refers to the outer instance so the task can call setItems on it.
	 */
	private WeatherInfoAreaListAdapter adapter = this;
	private List<Name> data_list;
	private LayoutInflater inflater;

	public WeatherInfoAreaListAdapter(Context c) {
		inflater = LayoutInflater.from(c);
		mContext = c;
		// Starts as an empty list so getCount gives 0 before any load.
		data_list = Collections.emptyList();
	}

	@Override
	public int getCount() {
		return data_list.size();
	}

	@Override
	public Name getItem(int pos) {
		return data_list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The county id must parse as a long, otherwise NumberFormatException is thrown.
		return Long.parseLong(data_list.get(pos).getId());
	}

	/**
	 * Sets item and notify list view to update
	 * 
	 * @param data_list
	 */
	public void setItems(List<Name> data_list) {
		this.data_list = data_list;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int pos, View view, ViewGroup group) {
		// Inflates a fresh row on each call; the recycled view passed in is not reused.
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.box_list_item, null);
		((TextView) rl.findViewById(R.id.item_label)).setText(data_list.get(pos).getName());
		return rl;
	}

	public void loadItems(ProgressDialog mProgressDialog) {
		new LoadItemsTask(mProgressDialog).execute();
	}

	private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set by the progress dialog's cancel listener. The request still runs, but onPostExecute
		 * skips all UI work when this is true.
		 */
		private boolean cancel = false;
		private int mRetry = 0;
		private AllCounties response;
		/**
		 * Shadows the adapter's list and stays null unless a response arrived without an "error"
		 * status.
		 */
		private List<Name> data_list;
		private ProgressDialog mDialog;
		private ProgressDialog mProgressDialog;

		public LoadItemsTask(ProgressDialog mProgressDialog) {
			this.mProgressDialog = mProgressDialog;
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mContext);
			mDialog.setTitle(mContext.getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(mContext.getResources().getString(R.string.loadingContent));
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
			List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(mContext);

			// Stops at the first non-null response. With a limit of 3 there are at most 3 calls; a
			// limit of 0 makes none and leads to the no-data dialog.
			while (response == null && mRetry < mContext.getResources().getInteger(R.integer.max_retry_number)) {
				response = GsonObjectLoader.loadObject(AllCounties.class, "GetAllCounties", http_params);
				mRetry++;
			}
			if (response != null && !response.getStatus().equals("error"))
				data_list = response.getCounties();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, so setItems and its notifyDataSetChanged happen
			// there.
			mDialog.dismiss();
			if (!cancel) {
				if (response == null) {
					// server can't be reached -> set special dialog
					setupNoDataDialog();
				} else if (response.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(mContext);
				}
				if (data_list != null)
					adapter.setItems(data_list);
			}
		}

		private void setupNoDataDialog() {
			// Not cancelable, so the user must pick retry or confirm. The left button starts a new
			// task, since an AsyncTask instance can execute only once; the middle one just closes
			// the dialog, and the right one is hidden.
			final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			TextView body_txt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			body_txt.setText(R.string.network_error);
			CustomButton retry_btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retry_btn.setText(R.string.ecofootprint_upload_retry);
			retry_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new LoadItemsTask(mProgressDialog).execute();
					dialog.dismiss();
				}
			});
			CustomButton cancel_btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancel_btn.setText(R.string.btnConfirm);
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			CustomButton none_btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			none_btn.setVisibility(View.GONE);
			dialog.show();
		}

	}
}

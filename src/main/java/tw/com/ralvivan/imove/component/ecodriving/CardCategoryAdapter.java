/*
 * Shows eco-card categories as fixed-size image tiles. loadItems builds request parameters and
 * starts a background task that calls "GetMyEcoCardCategory" with retries, behind a progress
 * dialog the user can cancel. On success the task passes the category list to setItems, which
 * swaps the list and redraws. getView then inflates one tile per category with its image and title
 * and tags it with the category id. After every load that was not cancelled, the task sends
 * message 257 to the handler from setHandler, so setHandler must be called before loadItems.
 */
package tw.com.ralvivan.imove.component.ecodriving;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.Category;
import tw.com.ralvivan.imove.model.MyEcoCardCategory;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class CardCategoryAdapter extends BaseAdapter {
	/* static data */
	private final static String TAG = "CardCategoryAdapter";
		
	/* params */
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Points at this instance so the inner task can reach the adapter as adapter.setItems.
	 */
	private CardCategoryAdapter adapter = this;
	/**
	 * Starts as an empty list, so getCount is 0 until a load succeeds; setItems replaces the
	 * reference without copying the list.
	 */
	private List<Category> data_list;
    private ImageLoader mImageLoader;
	/**
	 * Static, so every new adapter replaces the dialog shared by all instances.
	 */
	private static ProgressDialog mProgressDialog;
	/**
	 * Built by loadItems and read by the task on its background thread; a retry from the no-data
	 * dialog reuses this same list.
	 */
	private List<BasicNameValuePair> http_params;
	private Handler handler;
		
	/* constructor */
	public CardCategoryAdapter(Context c) {
		inflater = (LayoutInflater) LayoutInflater.from(c);
		mContext = c;
		mImageLoader = ImageLoader.get(mContext);
		data_list = Collections.emptyList();
		
		mProgressDialog = new ProgressDialog(c);
		mProgressDialog.setMessage(c.getString(R.string.loadingContent));
	}

	/* override functions */
	@Override
	public int getCount() {
		return data_list.size();
	}

	@Override
	public Category getItem(int pos) {
		return data_list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every item id is 0; the category id travels in the view tag under R.id.item_id instead.
		return 0;
	}
	
	public void setItems(List<Category> data_list) {
		this.data_list = data_list;
		notifyDataSetChanged(); /* redraw screen */
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/* main view */
	@Override
	public View getView(int pos, View view, ViewGroup group) {
		Category category = data_list.get(pos);
		// A new tile is inflated on every call and the recycled view argument is ignored, so each
		// row costs one inflation.
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.ecodriving_cards_category_item_layout, null);
		// Fixed tile size of 278 by 216 pixels, whatever the parent's size.
		rl.setLayoutParams(new AbsListView.LayoutParams(278, 216));
		
		/* find image view and text view in layout */
		ImageView iv = (ImageView) rl.findViewById(R.id.ecodriving_cards_category_item_img);
		TextView tv = (TextView) rl.findViewById(R.id.ecodriving_cards_category_item_txt);
		
		/* set text and image */
		mImageLoader.bind(iv, category.getImage(), null);
		tv.setText(category.getTitle());
		
		/* store id in view's tag */
		rl.setTag(R.id.item_id, category.getId());
		// getItemId gives 0 for all rows, so the tag is what ties a tile back to its category.
		return rl;
	}
	
	/**
	 * Parameters are rebuilt on each call before the task starts, because doInBackground reads
	 * http_params.
	 */
	public void loadItems() {
		/* setup API params before loading data */
		http_params = APIUtils.setupAPIParams(mContext);
		(new LoadItemsTask()).execute();
	}

	/* load categories asynchronously */
	private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Shadows the adapter's list and stays null unless a response arrived without status
		 * "error"; onPostExecute tests it to tell success from failure.
		 */
		private List<Category> data_list;
		private MyEcoCardCategory object;
		private ProgressDialog mDialog;
		/**
		 * Set by the dialog's cancel listener; the request keeps running, and only its result is
		 * dropped in onPostExecute.
		 */
		private boolean cancel = false;
		/**
		 * Counts attempts; with max_retry_number at 3, the loader is called at most 3 times, fewer
		 * if an earlier call returns an object.
		 */
		private int mRetry = 0;
			
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mContext);
			mDialog.setTitle(mContext.getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(mContext.getResources().getString(R.string.loadingContent));
   		 	mDialog.setCanceledOnTouchOutside(false);
			// The back key can cancel the dialog, but a touch outside it cannot.
			mDialog.setCancelable(true);
   		 	mDialog.show();
			
   		 	/* tracks user cancel action */
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel = true;
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			/* retry until loaded or retry limit reached */
			while (object == null && mRetry < mContext.getResources().getInteger(R.integer.max_retry_number)) {
				/* request data from server */
				object = GsonObjectLoader.loadObject(MyEcoCardCategory.class, "GetMyEcoCardCategory", http_params);
				mRetry++;
			}
			
			// Example: a response with status "error" leaves data_list null while object is
			// non-null, so onPostExecute shows the server-error toast.
			if (object != null && !object.getStatus().equals("error")) {
				data_list = object.getCategories();			
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Dismissed in every case, cancelled or not.
			mDialog.dismiss();
			
			// A cancelled load changes nothing and sends no message.
			if (!cancel) {
				if (data_list != null)
					adapter.setItems(data_list);
				else {
					if (object == null) {
						/* nothing loaded after retries */
						setupNoDataDialog();
					} else if (object.getStatus().equals("error")) {
						PopupDialog.displayServerErrorToast(mContext);
					}
				}
				Message message = Message.obtain(); 
				message.what = 257; 
				// Sent after success, server error and no data alike, so the receiver cannot tell
				// the outcome from the message.
				handler.sendMessage(message);
			}
		}
		
		/**
		 * The retry button starts a fresh task with mRetry back at 0; the dialog ignores the back
		 * key, so one of the two visible buttons must close it.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			
			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					(new LoadItemsTask()).execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			
			dialog.show();
		}	
	}
}

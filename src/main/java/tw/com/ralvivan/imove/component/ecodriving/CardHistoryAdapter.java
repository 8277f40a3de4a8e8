/*
 * Lists the user's received eco cards as text cells showing each card's receive date. loadItems
 * builds request parameters and starts a background task that calls "GetMyEcoCard" with retries,
 * behind a progress dialog the user can cancel. On success the task hands the cards to setItems,
 * which replaces the list and redraws. After any load that was not cancelled, the task calls
 * callback.onSuccess, even when loading failed. setCallback must therefore be called before
 * loadItems.
 */
package tw.com.ralvivan.imove.component.ecodriving;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.MessageCallback;
import tw.com.ralvivan.imove.model.Card;
import tw.com.ralvivan.imove.model.EcoCard;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class CardHistoryAdapter extends BaseAdapter {
	/* static data */
	private final static String TAG = "CardHistoryAdapter";
		
	/* params */
	private Context mContext;
	private LayoutInflater inflater;
	private CardHistoryAdapter adapter = this;
	private List<Card> data_list;
	/**
	 * Static, so each new adapter replaces the dialog shared by every instance.
	 */
	private static ProgressDialog mProgressDialog;
	/**
	 * Called after every non-cancelled load, including the failure paths with the no-data dialog
	 * or the error toast.
	 */
	private MessageCallback callback;
	private Handler handler;
	private List<BasicNameValuePair> http_params;
		
	/* constructor */
	public CardHistoryAdapter(Context c) {
		inflater = (LayoutInflater) LayoutInflater.from(c);
		mContext = c;
		// Empty until a load succeeds, so getCount starts at 0.
		data_list = Collections.emptyList();
		
		mProgressDialog = new ProgressDialog(c);
		mProgressDialog.setMessage(c.getString(R.string.loadingContent));
	}
	
	public void setCallback(MessageCallback callback) {
	    this.callback = callback;
	}

	/* override functions */
	@Override
	public int getCount() {
		return data_list.size();
	}

	@Override
	public Card getItem(int pos) {
		return data_list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// All rows report id 0; a cell carries its card's data in its tags instead.
		return 0;
	}
	
	public void setItems(List<Card> data_list) {
		this.data_list = data_list;
		notifyDataSetChanged(); /* redraw screen */
	}

	/* main view */
	@Override
	public View getView(int pos, View view, ViewGroup group) {
		// A new TextView is built on every call and the recycled view is ignored.
		Card card = data_list.get(pos);
		  		
		/* not recycling */
		TextView tv = new TextView(mContext);
		
		// Splits on single spaces: "A B" shows A above B, "A B C" shows A above B and drops C, and
		// text with no space is shown unchanged.
		String[] date_arr = card.getReceiveDate().split(" ");
		/* put date and time on separate lines when both are present */
		if (date_arr.length == 1)
			tv.setText(card.getReceiveDate());
		else
			tv.setText(date_arr[0] + "\n" + date_arr[1]);
		// The card's image URL rides on the cell under R.id.image_url without being displayed.
		tv.setTag(R.id.image_url, card.getImage());
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(R.drawable.btn_left_panel_bkg);
		// Opaque white in ARGB form.
		tv.setTextColor(0xffffffff);
		
		/* keep card's rank in view's tag */
		tv.setTag(R.id.about, card.getRank());
		// The rank is stored under R.id.about so the cell carries it along with the image URL.
		return tv;
	}
	
	/**
	 * http_params must be set before the task runs, because doInBackground reads it.
	 */
	public void loadItems() {
		/* setup API params before loading data */
		http_params = APIUtils.setupAPIParams(mContext);
		(new LoadItemsTask()).execute();
	}

	/* load my cards asynchronously */
	private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays null unless the response came without status "error"; onPostExecute uses that to
		 * pick the success path.
		 */
		private List<Card> data_list;
		private EcoCard object;
		private ProgressDialog mDialog;
		/**
		 * Set from the cancel listener; the request still runs, but its result and the callback
		 * are skipped.
		 */
		private boolean cancel = false;
		/**
		 * Limits attempts to max_retry_number; the loop stops early once the loader returns an
		 * object.
		 */
		private int mRetry = 0;
			
		@Override
		protected void onPreExecute() {
		    mDialog = new ProgressDialog(mContext);
		    mDialog.setTitle(mContext.getResources().getString(R.string.loadingTitle));
		    mDialog.setMessage(mContext.getResources().getString(R.string.loadingContent));
		    mDialog.setCanceledOnTouchOutside(false);
		    // The back key cancels, but a touch outside the dialog does not.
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
				object = GsonObjectLoader.loadObject(EcoCard.class, "GetMyEcoCard", http_params);
				mRetry++;
			}
			
			// Example: a response with status "error" leaves data_list null and object non-null,
			// which leads to the server-error toast.
			if (object != null && !object.getStatus().equals("error")) {
			    data_list = object.getCards();
		    } 
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mDialog.dismiss();

			if (!cancel) {
                if (data_list != null) {
                    adapter.setItems(data_list);
                    adapter.notifyDataSetChanged();
                } else {
                    if (object == null) {
                        /* nothing loaded after retries */
                        setupNoDataDialog();
                    } else if (object.getStatus().equals("error")) {
                        PopupDialog.displayServerErrorToast(mContext);
                    }
                }
                // Reached for success, server error and no data alike.
                callback.onSuccess();
            }
		}

		/**
		 * Retry starts a new task with its own counter and cancel flag; the dialog ignores the
		 * back key.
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

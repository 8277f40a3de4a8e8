/*
 * Shows a paged list of server messages and builds the detail view for a message the user opens.
 * Three request paths share http_params, nextPageNo and lastPage. loadItems runs LoadItemsTask,
 * which replaces the whole list through setItems. loadNextItems and addItems run AddItemsTask,
 * which appends a page, and loadNextPage fetches a page synchronously on the calling thread. While
 * lastPage is false, getCount adds one footer row, and a click on that row requests the next page
 * with mCatId. Row clicks, delete requests and load completion go to the hosting screen as
 * android.os.Message objects on two Handlers, and handleCenterMessage wires the detail view's
 * action buttons from the message's category and subcategory codes.
 */
package tw.com.ralvivan.imove.component.message;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.C2DMDialog;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.component.favorite.SceneryCollectionActivity;
import tw.com.ralvivan.imove.component.group.GroupActivity;
import tw.com.ralvivan.imove.component.mycar.MyCarActivity;
import tw.com.ralvivan.imove.component.place.SearchPlaceActivity2;
import tw.com.ralvivan.imove.model.Expire;
import tw.com.ralvivan.imove.model.Image;
import tw.com.ralvivan.imove.model.Message;
import tw.com.ralvivan.imove.model.MessagesByCategory;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * Backs the list with data_list plus an optional trailing loading row; most work happens in the
 * inner tasks and click listeners, which read and write the outer fields directly.
 */
public class MessageListAdapter extends BaseAdapter {
	private static final String TAG = "MessageListAdapter";
	
	private Context mContext;
	private LayoutInflater inflater;
	
	private Bitmap mBitmap;	
	private ImageLoader mImageLoader;
	/**
	 * Lets inner classes and listeners pass or call the outer adapter, for example as the obj of
	 * the delete message.
	 */
	private MessageListAdapter adapter = this;
	/**
	 * Overwritten by getView and the browse listener; handleCenterMessage works on its own local
	 * copy taken from data_list.
	 */
	private Message message;
	
	/**
	 * setItems swaps in the caller's list reference, while addList, remove and clear change
	 * whichever list is current.
	 */
	private List<Message> data_list;
	/**
	 * Each request method rebuilds this before it starts a task, and the task reads the field when
	 * doInBackground runs, so the parameters must be in place before execute is called.
	 */
	private List<BasicNameValuePair> http_params;
	/**
	 * Selects GetMsgsByMsgCat when true and GetMsgs when false; the paging methods clear it when
	 * called without a category.
	 */
	private boolean byCategory = true; // default using msg category
	/**
	 * Set on every loadItems call: true sends GetMsgsByMsgId with a msgId parameter, false sends
	 * GetMsgs.
	 */
	private boolean byMsgId = true; // default using msg id
	/**
	 * Only addItems records this; the footer click passes it to loadNextItems so later pages stay
	 * in the same category.
	 */
	private String mCatId = ""; // category of the list being paged
	
	/**
	 * Keeps loadNextItems from starting a second AddItemsTask while one is running;
	 * AddItemsTask.onPostExecute clears it.
	 */
	private boolean loading = false;
	/**
	 * MSG_BROWSE goes to progressHandler when a load finishes and to buttonHandler with a detail
	 * view; MSG_DELETE and MSG_INTENT go to buttonHandler only.
	 */
	private static final int MSG_BROWSE = 257;
	private static final int MSG_DELETE = 258;
	private static final int MSG_INTENT = 259;
	/**
	 * Sent unchanged as arg1 of the browse message so the receiver knows which view order it came
	 * from.
	 */
	private int mViewOrder = 0; 
	
	/**
	 * The server's "next" value; "-1" is treated as no further page, and every failed or error
	 * response sets it to "-1".
	 */
	private String nextPageNo = "-1";
	/**
	 * Once true, getCount drops the footer row and getView hides any view asked for at that
	 * position.
	 */
	private boolean lastPage = false;
	private Handler progressHandler;
	private Handler buttonHandler;
	/**
	 * Only the four-argument constructor sets this; setItems makes it visible when a load returns
	 * an empty list.
	 */
	private TextView no_data_view;
	
	/**
	 * Leaves both handlers and the no-data view unset, so setHandler and setButtenHandler must be
	 * called before any load completes or any button is clicked.
	 */
	public MessageListAdapter(Context c) {
		setContext(c);
		init();
	}
	
	public MessageListAdapter(Context c, Handler progressHandler, Handler buttonHandler, TextView no_data) {
		setContext(c);
		init();
		setHandler(progressHandler);
		setButtenHandler(buttonHandler);
		no_data_view = no_data;
	}
	
	/**
	 * Signals the button handler with MSG_INTENT each time setItems runs, whether or not the list
	 * is empty.
	 */
	private void sendFinishMessage() {
		android.os.Message message = android.os.Message.obtain();
		message.what = MSG_INTENT;
		buttonHandler.sendMessage(message);		
	}
	
	/**
	 * Starts with an empty list, so getCount returns 1 (only the footer) until data arrives or
	 * lastPage is set.
	 */
	public void init() {
		data_list = new ArrayList<Message>();
	}
	
	/**
	 * The inflater and image loader come from this context. Dialogs and startActivity also use it,
	 * and the click listener classes cast it to Activity, so it must be an Activity for those
	 * paths.
	 */
	public void setContext(Context c) {
		inflater = LayoutInflater.from(c);
		mContext = c;
		mImageLoader = ImageLoader.get(c);
	}
	
	public void setViewOrder(int viewOrder) {
		mViewOrder = viewOrder;
	}
	
	public int getViewOrder() {
		return mViewOrder;
	}
	
	/**
	 * One extra slot holds the loading footer. For example, 10 messages with more pages gives 11,
	 * and the same 10 on the last page gives 10.
	 */
	public int getCount() {
		int size = data_list.size();
		return ((lastPage)? 0 : 1)+size;
	}
	
	/**
	 * Positions run only over data_list, so asking for the footer position throws
	 * IndexOutOfBoundsException.
	 */
	public Message getItem(int pos) {
		return data_list.get(pos);
	}
	
	public long getItemId(int i) {
		return 0;
	}
	
    /**
     * Notifies first so the list redraws with the new rows. The no-data view is shown on an empty
     * result but is not hidden again by this method.
     */
    public void setItems(List<Message> data_list) {
    	this.data_list = data_list;
    	notifyDataSetChanged();
    	if (data_list.size() == 0) {
    		no_data_view.setVisibility(View.VISIBLE);
    	}
    	sendFinishMessage();
    	Log.w(TAG, "sendFinishMessage called");
    }
    
	public void setHandler(Handler handler) {
		progressHandler = handler;
	}	
	
	public void setButtenHandler(Handler handler) {
		buttonHandler = handler;
	}
	
    /**
     * Later rows shift down one position; notifyDataSetChanged makes getView re-tag the buttons
     * with their new positions.
     */
    public void remove(int pos) {
    	data_list.remove(pos);
    	notifyDataSetChanged();    	
    }
    
    public int size() {
    	return data_list.size();
    }
    
    /**
     * Appends a message whose title, content and sender are built from i, with the other fields
     * fixed; it does not notify the list.
     */
    public void add(int i) {
    	Message msg = new Message();
    	msg.setSendDate("2011/11/11");
    	msg.setSendTime("10:10");
    	msg.setTitle("title "+i);
    	msg.setContent("content "+i);
    	msg.setSenderId("sender "+i);
    	msg.setPoiId("1");
    	msg.setTripId("2");
    	msg.setCatId("3");
    	msg.setSubCatId("4");
    	msg.setId("5");
    	data_list.add(msg);
    }
    
    /**
     * Appends without notifying; the callers call refresh or notifyDataSetChanged afterwards.
     */
    public void addList(List<Message> msg_list) {
    	data_list.addAll(msg_list);
    }
    
    public void clear() {
    	data_list.clear();
    }
    
    public String getNextPageNo() {
    	return nextPageNo;
    }
    public void refresh() {
    	notifyDataSetChanged();
    }
    /**
     * Positions below the list size are message rows, the position equal to the size is the footer
     * while more pages exist, and any other position gets a hidden footer view.
     */
    public View getView(int pos, View view, ViewGroup group) {
    	int data_list_size = data_list.size();
		if (data_list_size > 0 && pos < data_list_size) {
			message = data_list.get(pos);
			// A recycled view whose class is exactly FrameLayout is not reused as a message row; a
			// fresh row layout is inflated instead.
			if (view == null || view.getClass() == FrameLayout.class) {
				view = inflater.inflate(R.layout.message_center_list_item_layout, null);
			}
			TextView tv_date = (TextView) view.findViewById(R.id.message_center_list_item_date_txt); //date
			TextView tv_time = (TextView) view.findViewById(R.id.message_center_list_item_time_txt); //time
			TextView tv_content = (TextView) view.findViewById(R.id.message_center_list_item_content_txt); // title
			TextView tv_desc = (TextView) view.findViewById(R.id.message_center_list_item_description_txt); // content
			
			tv_date.setText(message.getSendDate());
			tv_time.setText(message.getSendTime());
			tv_content.setText(message.getTitle());
			// The preview shows the HTML content as plain text, with markup dropped by
			// Html.fromHtml.
			tv_desc.setText(Html.fromHtml(message.getContent()).toString());
			
			Button btn_browse = (Button) view.findViewById(R.id.message_center_list_item_edit_btn);
			// The row position goes in the tag so the shared listeners can look the message up in
			// data_list when clicked.
			btn_browse.setTag(R.id.item_id, pos);
			btn_browse.setOnClickListener(browseButtonLisitener);
			
			Button btn_delete = (Button) view.findViewById(R.id.message_center_list_item_delete_btn);
			btn_delete.setTag(R.id.item_id, pos);
			btn_delete.setOnClickListener(deleteButtonLisitener);
		} else if (!lastPage && pos == data_list_size) {
			// The footer is inflated fresh each time, so its loading text and icon start in their
			// layout defaults.
			view = inflater.inflate(R.layout.message_center_list_loading_layout, null);			
			view.setOnClickListener(loadingViewLisitener);			
		} else {
			view = inflater.inflate(R.layout.message_center_list_loading_layout, null);
			view.setVisibility(View.GONE);
		}

		return view;
	}
    
    /**
     * A non-empty msgId switches the request to GetMsgsByMsgId; the page number is always sent,
     * and LoadItemsTask replaces the list with the result.
     */
    public void loadItems(String catId, String pageNo, String msgId) {		
    	http_params = APIUtils.setupAPIParams(mContext);
		if (msgId != null && !msgId.equals("")) {
			http_params.add(new BasicNameValuePair("msgId", msgId));
			byMsgId = true;
		} else {
			byMsgId = false;
		}
		
		http_params.add(new BasicNameValuePair("pageNo", pageNo));
		Log.w("test", "-----讀取開始");
		
		new LoadItemsTask().execute();
    }	
    
    /**
     * Uses nextPageNo from the previous response rather than a caller-supplied page. Calls made
     * while loading is true are ignored.
     */
    public void loadNextItems(String catId) {
    	if (!loading) {
    		loading = true;    		
    		http_params = APIUtils.setupAPIParams(mContext);
    		if (catId != null && !catId.equals("")) {
    			http_params.add(new BasicNameValuePair("msgCatId", catId));
    		} else {
    			byCategory = false;
    		}
    		
    		http_params.add(new BasicNameValuePair("pageNo", nextPageNo));
    		new AddItemsTask().execute();         
    	}
    }
    
	/**
	 * Unlike loadNextItems, this has no loading guard, and it records catId for later
	 * footer-triggered pages.
	 */
	public void addItems(String catId, String pageNo) {
		mCatId = catId;
		http_params = APIUtils.setupAPIParams(mContext);
		if (catId != null && !catId.equals("")) {
			http_params.add(new BasicNameValuePair("msgCatId", catId));
		} else {
			byCategory = false;
		}
		
		http_params.add(new BasicNameValuePair("pageNo", pageNo));
		new AddItemsTask().execute();
	}
	
	/**
	 * Runs the whole fetch on the calling thread and appends the results without notifying the
	 * list. It shares nextPageNo and lastPage with the task-based paths.
	 */
	public void loadNextPage(String catId) {				
		http_params = APIUtils.setupAPIParams(mContext);
		if (catId != null && !catId.equals("")) {
			http_params.add(new BasicNameValuePair("msgCatId", catId));
		} else {
			byCategory = false;
		}
		
		http_params.add(new BasicNameValuePair("pageNo", nextPageNo));
		
		int mRetry = 0;
		String url = null;
		MessagesByCategory object = null;
		
		// Tries up to max_retry_number times and stops at the first non-null response; with a
		// limit of 3, three straight null results leave object null.
		while (object == null && (mRetry < mContext.getResources().getInteger(R.integer.max_retry_number))) {
			url = (byCategory)? "GetMsgsByMsgCat" : "GetMsgs";
			object = GsonObjectLoader.loadObject(MessagesByCategory.class, url, http_params);
			mRetry++;
		}		
		
		// A missing or error response is treated as the end of paging, so the footer disappears
		// instead of retrying later.
		if (object == null || object.getStatus().equals("error")) {    			    	
	    	nextPageNo = "-1";
		} else {
			addList(object.getMessages());   			
			nextPageNo = object.getNext();    			
		} 
		
		if (nextPageNo.equals("-1")) {
			lastPage = true;
		}		
	}
	
	/**
	 * Replaces the whole list; its own data_list field hides the adapter's and stays null unless a
	 * successful response arrives.
	 */
	private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
		private MessagesByCategory object;
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private List<Message> data_list;
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mContext);
			mDialog.setTitle(mContext.getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(mContext.getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			// Cancelling only stops onPostExecute from updating the UI; the background fetch still
			// finishes and still updates nextPageNo.
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel = true;
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String url = null;
			
			// The endpoint is chosen on each attempt from byMsgId as set by loadItems before this
			// task started.
			while (object == null && (mRetry < mContext.getResources().getInteger(R.integer.max_retry_number))) {
				url = (byMsgId)? "GetMsgsByMsgId" : "GetMsgs";
				object = GsonObjectLoader.loadObject(MessagesByCategory.class, url, http_params);
				mRetry++;
			}
	    	
			if (object == null || object.getStatus().equals("error")) {    			    	
		    	nextPageNo = "-1";
			} else {
				data_list = object.getMessages();
				nextPageNo = object.getNext();    			
			} 
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.w("test", "-----讀取結束");
			// An empty "next" also counts as the last page here, while AddItemsTask checks only
			// for "-1".
			if (nextPageNo.equals("-1") || nextPageNo.equals("")) {
				lastPage = true;
			}
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (cancel == false) {
				// The checks run in order. Any successful list, even an empty one, goes to
				// setItems. A null object means the network failed and opens the retry dialog, and
				// an error status shows a toast.
				if (data_list != null) {
					adapter.setItems(data_list);
				} else if (object == null) {
		    		setupNoDataDialog();
		    	} else if (object.getStatus().equals("error")) {
		    		PopupDialog.displayServerErrorToast(mContext);
		    	}
				// progressHandler gets MSG_BROWSE for every non-cancelled outcome, including
				// failures, so the host can stop its progress display.
				android.os.Message message = android.os.Message.obtain();
	    		message.what = MSG_BROWSE;
	    		progressHandler.sendMessage(message);
			}				
		}
		
		/**
		 * Full-screen dialog with retry and confirm buttons. Retry starts a new LoadItemsTask that
		 * reads whatever http_params holds at that moment.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView body_txt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			body_txt.setText(R.string.network_error);
			
			CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new LoadItemsTask().execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			exitButton.setVisibility(View.GONE);
			
			dialog.show();
		}
	}
	
	/**
	 * Appends one page. hasData records a successful response so onPostExecute knows whether to
	 * append.
	 */
	private class AddItemsTask extends AsyncTask<Void, Void, Void> {
		private MessagesByCategory object;
		private ProgressDialog mDialog;
		private boolean hasData = false;
		private boolean cancel = false;
		private int mRetry = 0;
		private List<Message> data_list;
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mContext);
			mDialog.setTitle(mContext.getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(mContext.getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel = true;
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String url = null;
			
			while (object == null && (mRetry < mContext.getResources().getInteger(R.integer.max_retry_number))) {
				url = (byCategory)? "GetMsgsByMsgCat" : "GetMsgs";
				object = GsonObjectLoader.loadObject(MessagesByCategory.class, url, http_params);
				mRetry++;
			}
			
			if (object == null || object.getStatus().equals("error")) {    			    	
		    	nextPageNo = "-1";
			} else {
				data_list = object.getMessages();
				nextPageNo = object.getNext();
				// Set only on a non-error response; getMessages itself could still be an empty
				// page.
				hasData = true;
			} 
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// loading is cleared before the cancel check, so a cancelled page request does not
			// block the next one.
			mDialog.dismiss();
			loading = false;
			// The page is appended and the list refreshed even when the dialog was cancelled;
			// cancel only suppresses the dialogs, toast and handler message below.
			if (hasData) {
				addList(data_list);
			}
			// For example, a response with next "3" keeps the footer, while "-1" or any failure
			// sets lastPage and hides it.
			if (nextPageNo.equals("-1")) {
				lastPage = true;
			}			
			refresh();
			if (cancel == false) {
				if (hasData) {
					refresh();
				} else if (object == null) {
		    		setupNoDataDialog();
		    	} else if (object.getStatus().equals("error")) {
		    		PopupDialog.displayServerErrorToast(mContext);
		    	}
				android.os.Message message = android.os.Message.obtain();
	    		message.what = MSG_BROWSE;
	    		progressHandler.sendMessage(message);	    		
	    		loading = false;
			}				
		}
		
		/**
		 * Same retry dialog as LoadItemsTask, but retry appends through a new AddItemsTask using
		 * the current http_params.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView body_txt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			body_txt.setText(R.string.network_error);
			
			CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new AddItemsTask().execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			exitButton.setVisibility(View.GONE);
			
			dialog.show();
		}
	}
	
	/**
	 * Swaps the footer's text for its loading image, then asks for the next page; repeated clicks
	 * are absorbed by the loading flag.
	 */
	private OnClickListener loadingViewLisitener = new OnClickListener() {
		public void onClick(View view) {
			TextView tv_loading = (TextView) view.findViewById(R.id.message_tv_loading);
			tv_loading.setVisibility(View.GONE);
			ImageView iv_loading = (ImageView) view.findViewById(R.id.message_iv_loading);
			iv_loading.setVisibility(View.VISIBLE);
			loadNextItems(mCatId);
		}
	};
	
	/**
	 * Builds a detail view for the tapped row and hands it to buttonHandler as obj, with the view
	 * order in arg1, for the host to display.
	 */
	private OnClickListener browseButtonLisitener = new OnClickListener() {
		
		public void onClick(View view) {			
			View detail_view = inflater.inflate(R.layout.message_center_detail_view_layout, null);
			message = data_list.get((Integer)view.getTag(R.id.item_id));
			Log.w("test", message.getTitle() + "----1");
			Log.w("test", message.getContent() + "----2");
			handleCenterMessage(detail_view, (Integer)view.getTag(R.id.item_id));
			android.os.Message message = android.os.Message.obtain();			
			message.what = MSG_BROWSE;
			message.arg1 = mViewOrder;
			message.obj = detail_view;
			buttonHandler.sendMessage(message);
		}
	};
	
	/**
	 * Does not remove the row itself. arg1 carries the message id parsed as an int, so a
	 * non-numeric id throws NumberFormatException; arg2 is the row position and obj is this
	 * adapter, so the receiver can call remove.
	 */
	private OnClickListener deleteButtonLisitener = new OnClickListener() {
		public void onClick(View view) {
			android.os.Message message = android.os.Message.obtain();			
			message.what = MSG_DELETE;
			Integer i = (Integer)view.getTag(R.id.item_id);
			System.out.println(i);
			System.out.println(data_list.get(i).getId());
			message.arg1 = Integer.parseInt(data_list.get(i).getId());
			message.arg2 = i;
			message.obj = adapter;
			buttonHandler.sendMessage(message);
		}
	};
	
	/**
	 * Routes link clicks back into the same WebView, then intercepts any page start whose URL
	 * contains "http" and hands it to an ACTION_VIEW intent instead.
	 */
	private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }        
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// Stopping the load keeps the detail WebView on the message; the external viewer opens
        	// the link.
        	if (url.contains("http")) {
        		view.stopLoading();
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        		mContext.startActivity(intent);
        	}
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }
	
	private boolean isEmpty(String str) {
		return (str == null || str.equals(""));
	}
	
	/**
	 * Both action buttons share one container, so showing either button also shows the container.
	 */
	private void setupButton(View view, Button btn, int res_id) {
		btn.setText(mContext.getString(res_id));
		view.setVisibility(View.VISIBLE);
		btn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fills the detail view from data_list at position and chooses the action buttons from catId,
	 * then subCatId. Buttons left unset keep the visibility set in the layout.
	 */
	private void handleCenterMessage(View content_view, final int position) {
		final Message message = data_list.get(position);
		
		TextView tv_sender = (TextView) content_view.findViewById(R.id.message_center_detail_view_sender_cotent_txt);
		TextView tv_title = (TextView) content_view.findViewById(R.id.message_center_detail_view_title_cotent_txt);
		WebView tv_content = (WebView) content_view.findViewById(R.id.message_center_detail_view_content_web);
		final Button btn_action = (Button) content_view.findViewById(R.id.message_center_detail_view_action_btn);
		final Button btn_action_2 = (Button) content_view.findViewById(R.id.message_center_detail_view_action_btn_2);
		View btn_layout = (View) content_view.findViewById(R.id.message_center_detail_view_action_layout);
		ImageView img_sender = (ImageView) content_view.findViewById(R.id.message_center_detail_view_thumb_img);
		
		mImageLoader.bind(img_sender, message.getSenderImg(), null);
		tv_sender.setText(message.getSenderId());
		tv_title.setText(message.getTitle());
		
		final WebSettings webSettings = tv_content.getSettings();
        // JavaScript is enabled because message content is placed straight into the page body
        // below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        tv_content.setVerticalScrollBarEnabled(false);
        tv_content.setWebViewClient(new MyWebViewClient());
        // A transparent background, together with the white text in the inline CSS, makes the
        // content show over the detail layout.
        tv_content.setBackgroundColor(0x00000000);
        
        String summary = "<html><head><style type=\"text/css\">body{color: #fff;font-size:24px;}</style></head><body>"
        					+ message.getContent() + "</body></html>";
        tv_content.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
        
        LinearLayout body = (LinearLayout)content_view.findViewById(R.id.message_center_detail_view_content_layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 10, 0, 10);
        
        // Goes from the last image to the first and inserts each at child index 2, which keeps the
        // list order. For images A and B, B goes in at 2, then A goes in at 2 and pushes B to 3.
        // The body must already have at least two children.
        for (int i = message.getImgList().size()-1; i >= 0; i--) {
        	final int img_position = i;
        	ImageView img = new ImageView(mContext);
        	img.setLayoutParams(params);
        	mImageLoader.bind(img, ((Image) message.getImgList().get(i)).getImg(), null);
        	img.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				// If no app can handle the image's link URL, the click does nothing.
    				try {
	    				Uri uri = Uri.parse(((Image) message.getImgList().get(img_position)).getUrl());
	    				Intent it = new Intent(Intent.ACTION_VIEW, uri);
	    				mContext.startActivity(it);
    				}
    				catch(ActivityNotFoundException anf) {
    					//do nothing
    				}
    			}
    		});
        	body.addView(img, 2);
        }

        final String poi_id = message.getPoiId();
        String trip_id = message.getTripId();
        final String group_id = message.getGroupId();   
        
        final Bundle bundle = new Bundle();
		final Bundle bundle2 = new Bundle();
		
		Log.w(TAG, "CHECK MESSAGE - catId: " + message.getCatId() + ", subCatId: " + message.getSubCatId() + ", groupId: " + message.getGroupId());
		
        // Category and subcategory codes are compared as strings, so getCatId and getSubCatId must
        // not return null on the paths that reach them.
        if (message.getCatId().equals("1")) {
        	setupButton(btn_layout, btn_action, R.string.message_to_nanny);
        	btn_action.setOnClickListener(new MessageExtraClickListener(MyCarActivity.class, "ACTION", "24H_ShortCut"));
        } else if (message.getCatId().equals("2")) {
        	Log.w(TAG, "--> catId 2");
        	// Subcategories 7 to 14 act only when the message carries a group id; without one, no
        	// action button is set up.
        	if (message.getSubCatId().equals("7") && !isEmpty(group_id)) {
        		Log.w(TAG, "--> subCatId 7");
				bundle.putString("ACTION", "INTENT_INVITE_ACCEPT");
				bundle.putString("GRP_ID", group_id);
				setupButton(btn_layout, btn_action, R.string.inviteAccept);
				
				btn_action.setOnClickListener(new MessageBundleClickListener(GroupActivity.class, bundle));		
				
				// Once RejectInviteTask succeeds it sets this flag to "1", so opening the same
				// message again leaves the reject button hidden.
				if (message.getNotDisplay().equals("1") || message.getNotDisplay().equalsIgnoreCase("Y")) {
					// reject button stays hidden
				} else {
					bundle2.putString("ACTION", "INTENT_INVITE_REJECT");
					bundle2.putString("GRP_ID", group_id);
					setupButton(btn_layout, btn_action_2, R.string.inviteReject);
					btn_action_2.setOnClickListener(new OnClickListener() {						
						public void onClick(View v) {
							// Unlike the other second buttons, reject calls the server directly
							// and stays on this screen rather than opening GroupActivity.
							new RejectInviteTask(group_id, btn_action_2, position).execute();
						}
					});
				}
			} else if (message.getSubCatId().equals("8") && !isEmpty(group_id)) {
				bundle.putString("ACTION", "INTENT_CONFIRM");
				bundle.putString("GRP_ID", group_id);
				setupButton(btn_layout, btn_action, R.string.viewFriendLocation);
				btn_action.setOnClickListener(new MessageBundleClickListener(GroupActivity.class, bundle));				
			} else if (message.getSubCatId().equals("9") && !isEmpty(group_id)) {
				bundle.putString("ACTION", "INTENT_CONFIRM");
				bundle.putString("GRP_ID", group_id);
				setupButton(btn_layout, btn_action, R.string.confirm);				
				btn_action.setOnClickListener(new MessageBundleClickListener(GroupActivity.class, bundle));
			} else if (message.getSubCatId().equals("10") && !isEmpty(group_id)) {
				bundle.putString("ACTION", "INTENT_CONFIRM");
				bundle.putString("GRP_ID", group_id);
				setupButton(btn_layout, btn_action, R.string.confirm);
				btn_action.setOnClickListener(new MessageBundleClickListener(GroupActivity.class, bundle));
			} else if (message.getSubCatId().equals("11") && !isEmpty(group_id)) {				
				bundle.putString("ACTION", "INTENT_EXTEND_ACCEPT");
				bundle.putString("GRP_ID", group_id);
				setupButton(btn_layout, btn_action, R.string.extendConfirm);				
				btn_action.setOnClickListener(new MessageBundleClickListener(GroupActivity.class, bundle));
				
				setupButton(btn_layout, btn_action_2, R.string.extendReject);
				bundle2.putString("ACTION", "INTENT_EXTEND_REJECT");
				bundle2.putString("GRP_ID", group_id);
				btn_action_2.setOnClickListener(new MessageBundleClickListener(GroupActivity.class, bundle2));
			} else if (message.getSubCatId().equals("12") && !isEmpty(group_id)) {				
				bundle.putString("ACTION", "INTENT_CONFIRM");
				bundle.putString("GRP_ID", group_id);
				setupButton(btn_layout, btn_action, R.string.confirm);
				btn_action.setOnClickListener(new MessageBundleClickListener(GroupActivity.class, bundle));
			} else if (message.getSubCatId().equals("13") && !isEmpty(group_id)) {				
				bundle.putString("ACTION", "INTENT_CONTINUE_ACCEPT");
				bundle.putString("GRP_ID", group_id);
				setupButton(btn_layout, btn_action, R.string.continueConfirm);				
				btn_action.setOnClickListener(new MessageBundleClickListener(GroupActivity.class, bundle));
				
				bundle2.putString("ACTION", "INTENT_CONTINUE_REJECT");
				bundle2.putString("GRP_ID", group_id);
				setupButton(btn_layout, btn_action_2, R.string.continueReject);
				btn_action_2.setOnClickListener(new MessageBundleClickListener(GroupActivity.class, bundle2));
			} else if (message.getSubCatId().equals("14") && !isEmpty(group_id)) {				
				bundle.putString("ACTION", "INTENT_CONFIRM");
				bundle.putString("GRP_ID", group_id);
				setupButton(btn_layout, btn_action, R.string.confirm);
				btn_action.setOnClickListener(new MessageBundleClickListener(GroupActivity.class, bundle));
			}
        } else if (message.getCatId().equals("3")) {
        	message.getSubCatId().equals("15");
        } else if (message.getCatId().equals("4")) {
        	setupButton(btn_layout, btn_action, R.string.message_to_nanny);
        	btn_action.setOnClickListener(new MessageExtraClickListener(MyCarActivity.class, "ACTION", "24H_ShortCut"));
        } else if (message.getCatId().equals("5")) {
        	setupButton(btn_layout, btn_action, R.string.message_to_nanny);
        	btn_action.setOnClickListener(new MessageExtraClickListener(MyCarActivity.class, "ACTION", "24H_ShortCut"));
        } else if (message.getCatId().equals("6")) {
        	// Subcategory 18 opens the place screen without finishing the current activity, while
        	// 20 goes through MessageExtraClickListener, which does finish it.
        	if (message.getSubCatId().equals("18") && !isEmpty(poi_id)) {
				bundle.putString("ACTION", "INTENT_INVITE_ACCEPT");				
				setupButton(btn_layout, btn_action, R.string.message_to_poi);
				btn_action.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {						
						Intent intent = new Intent((Activity)mContext, SearchPlaceActivity2.class);
						intent.putExtra("pid", poi_id);
						mContext.startActivity(intent);
					}
				});
			} else if (message.getSubCatId().equals("20") && !isEmpty(poi_id)) {
				bundle.putString("ACTION", "INTENT_INVITE_ACCEPT");						
				setupButton(btn_layout, btn_action, R.string.message_to_poi);
				btn_action.setOnClickListener(new MessageExtraClickListener(SceneryCollectionActivity.class, "pid", poi_id));				
			}
        } else if(message.getSubCatId().equals("22")){

			Handler reServ = new Handler();
	        // The launch is scheduled 5000 ms later on the current thread's looper and runs
	        // regardless of what the user has done in the meantime.
	        reServ.postDelayed( new Runnable() {
				@Override
				public void run() {
					PackageManager packageManager = mContext.getPackageManager();
	        	    String packageName = "com.caltazo.navi";
	                String className = "com.caltazo.navi.MainActivity";
					
	                // getLaunchIntentForPackage returns null when the package is not installed, so
	                // this serves as the installed check; the app is then started through an
	                // explicit class name.
	                final Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
					if (launchIntent != null) {
						Intent i = new Intent();
						i.setClassName(packageName, className);
						
						// shorten the coordinates to the length the navigation app accepts
						String lng = message.getLng();
						// Trimming drops characters from the end until fewer than 9 remain. For
						// example, "121.5654321" (11 chars) becomes "121.5654" (8), and latitude
						// is capped at 7 chars the same way, so "25.0330123" becomes "25.0330".
						while (lng.length() >= 9) {
							lng = lng.substring(0, lng.length() - 1);
						}
						String lat = message.getLat();
						while (lat.length() >= 8) {
							lat = lat.substring(0, lat.length() - 1);
						}
						
	        	        // The command joins the place name, longitude and latitude, each preceded
	        	        // by the "$_$" separator.
	        	        String cmdText = String.format("$_$%s$_$%s$_$%s", message.getPoiName(), lng, lat);
	                    Log.i("NAV", cmdText);  
	                    
	                    i.putExtra("NAVI_CMD", cmdText);
		                // FLAG_ACTIVITY_NEW_TASK allows the start even if mContext is not an
		                // Activity when the delayed run fires.
		                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                mContext.startActivity(i);
					} else {
						// When the navigation app is missing, C2DMDialog is opened with a bundle
						// that asks it to show a dialog naming the package.
						Intent i = new Intent();
			        	Bundle bundle2 = new Bundle();			        	
			        	bundle2.putString("ACTION", "OpenMessage");
			        	bundle2.putString("subAction", "show_dialog");
			        	bundle2.putString("packageName", packageName);
			        	bundle2.putString("Title", "");
			        	bundle2.putString("Description", "您無安裝導航APP");
			        	i.setClass(mContext, C2DMDialog.class);
			        	i.putExtras(bundle2);
			        	mContext.startActivity(i);
					}
				}
			}, 5000);
		}
	}
	
	/**
	 * Sends the reject operation for one group invite. On success it hides the reject button and
	 * marks the message so it is not offered again.
	 */
	private class RejectInviteTask extends AsyncTask<Void, Void, Expire>{
		private String mGroupId;
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private Button mBtn;
		private int mPosition;
		
		public RejectInviteTask(String group_id, Button btn, int position) {
			mGroupId = group_id;
			mBtn = btn;
			mPosition = position;
		}
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mContext);
			mDialog.setTitle(mContext.getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(mContext.getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel = true;
				}
			});
		}

		@Override
		protected Expire doInBackground(Void... params) {
			// Runs on the background thread and replaces the adapter's shared http_params, using
			// the setup overload that takes no context.
			http_params = APIUtils.setupAPIParams();
			http_params.add(new BasicNameValuePair("groupId", mGroupId));
	    	http_params.add(new BasicNameValuePair("operationType", "2")); // 2: Reject

	    	Expire object = null;
	    	String url = "GroupOperation";
			// Retries only on a null result; an "error" status is returned at once and reported as
			// a toast.
			while (object == null && (mRetry < mContext.getResources().getInteger(R.integer.max_retry_number))) {
				object = GsonObjectLoader.loadObject(Expire.class, url, http_params);
				mRetry++;
			}
			return object;
		}
		
		@Override
		protected void onPostExecute(Expire result) {
			mDialog.dismiss();
			if (cancel == false) {
				if (result == null) {
		    		setupNoDataDialog();
		    	} else if (result.getStatus().equals("error")) {
		    		PopupDialog.displayServerErrorToast(mContext);
		    	} else {
		    		// Only a successful response hides the button and sets the flag, so a failed
		    		// or cancelled reject can be retried from the same view.
		    		PopupDialog.createCustomToast(mContext, mContext.getString(R.string.success), mContext.getString(R.string.invite_rejected));
		    		mBtn.setVisibility(View.GONE);
		    		data_list.get(mPosition).setNotDisplay("1");
		    	}
			}
		}
		
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView body_txt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			body_txt.setText(R.string.network_error);
			
			CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Retry reuses the same group, button and position, so a success still hides
					// the original button and marks the original message.
					new RejectInviteTask(mGroupId, mBtn, mPosition).execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			exitButton.setVisibility(View.GONE);
			
			dialog.show();
			}
	}
	
	/**
	 * Opens the target activity with the prepared bundle and then finishes the hosting activity,
	 * so mContext must be an Activity.
	 */
	private class MessageBundleClickListener implements OnClickListener {
		private Class<?> clazz;
		private Bundle bundle;
		
		public MessageBundleClickListener(Class<?> clazz, Bundle bundle) {
			this.clazz = clazz;
			this.bundle = bundle;
		}
		
		public void onClick(View view) {
			Intent intent = new Intent(mContext, clazz);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
			((Activity)mContext).finish();
		}
	}
	
	/**
	 * Same as MessageBundleClickListener but passes a single string extra. It also finishes the
	 * hosting activity after starting the target.
	 */
	private class MessageExtraClickListener implements OnClickListener {
		private Class<?> clazz;
		private String extra_key;
		private String extra_value;
		
		public MessageExtraClickListener(Class<?> clazz, String extra_key, String extra_value) {
			this.clazz = clazz;
			this.extra_key = extra_key;
			this.extra_value = extra_value;
		}
		
		public void onClick(View view) {
			Intent intent = new Intent(mContext, clazz);
			intent.putExtra(extra_key, extra_value);
			mContext.startActivity(intent);
			((Activity)mContext).finish();
		}
	}
}

/*
 * Fetches the car accessories of one accessory type from the server and shows them as list rows
 * with an image, a title and a car type. loadItems builds the request parameters, adds type_id as
 * accType, and starts LoadItemsTask. The task retries the "GetCarAccsByType" request in the
 * background, then on the UI thread shows a network-error dialog, a server-error toast or the new
 * rows. setItems swaps in the new list. The type id has to be set, by constructor or setTypeId,
 * before loadItems is called.
 */
package tw.com.ralvivan.imove.component.mycar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.CarAccessories;
import tw.com.ralvivan.imove.model.CarAccessory;
import tw.com.ralvivan.imove.utils.lazyloading.ImageLoader;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * 我的愛車與售後服務
 * 的車用配件列表
 */
public class AccessoryAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "AccessoryAdapter";
	
	/**
	 * Lets the inner task reach this adapter to call setItems.
	 */
	private AccessoryAdapter adapter = this;
	
	private LayoutInflater	inflater;
	/**
	 * Starts as the shared empty list from init, so getCount is 0 before any load; setItems
	 * replaces it as a whole.
	 */
	private List<CarAccessory> data_list;
	private ImageLoader loader;
	
	private Context mContext;
	private boolean loading = false;
	private List<BasicNameValuePair> http_params;
	/**
	 * Never assigned here.
	 */
	private Handler progressHandler;
	private String type_id;
	

	/**
	 * setContext must run before init, because init passes mContext to ImageLoader.getInstance.
	 */
	public AccessoryAdapter(Context c, String type_id){
		setContext(c);
		this.type_id=type_id;
		init();
	}
	public AccessoryAdapter(Context c) {
		setContext(c);
		init();
	}
	public void setTypeId(String id){
		this.type_id=id;
	}
	
	/**
	 * Resets the rows to none and takes the shared ImageLoader for mContext, so it relies on
	 * setContext having run first.
	 */
	public void init() {
		data_list	=	Collections.emptyList();
		loader	= ImageLoader.getInstance(mContext);
    }
	
	public void setContext(Context c) {
		inflater= LayoutInflater.from(c);
		mContext = c;
	}
	
	@Override
	public int getCount() {
		return data_list.size();
	}

	@Override
	public CarAccessory getItem(int pos) {
		return data_list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, then asks attached views to redraw.
	 */
	public void setItems(List<CarAccessory> data_list) {
		this.data_list	= data_list;
		notifyDataSetChanged();
	}
	
	public int size() {
		return data_list.size();
	}
	
	public void clear() {
		data_list.clear();
	}
	
	@Override
	public View getView(int pos, View view, ViewGroup group) {
		CarAccessory item = getItem(pos);
		// Reuses a recycled row when one is passed in and inflates a new one only when none is
		// given.
		if(view == null) {
			view = inflater.inflate(R.layout.img_title_list_item, null);
		}
		
		ImageView iv_acc = (ImageView) view.findViewById(R.id.item_image);
		// The context is cast to Activity here, so an adapter built with any other kind of Context
		// fails when its first row is drawn.
		loader.DisplayImage(item.getImage(), (Activity)mContext, iv_acc);
	
		
		TextView tv_title = (TextView) view.findViewById(R.id.item_title);		
		tv_title.setText(item.getTitle());
		
		TextView tv_content = (TextView) view.findViewById(R.id.item_content);		
		tv_content.setText(item.getCarType());
		
		return view;
	}

	/**
	 * Builds a fresh parameter list on each call; the running task reads it through the field, so
	 * a later call replaces it for any retry.
	 */
	public void loadItems() {
		this.http_params	= APIUtils.setupAPIParams(mContext);
		http_params.add(new BasicNameValuePair("accType", type_id));
		(new LoadItemsTask()).execute();
	}
	
	private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
		
		private CarAccessories	object;
		private List<CarAccessory> data_list;
		/**
		 * Counts attempts: with max_retry_number set to 3, at most three requests are sent, and
		 * the loop stops at the first non-null result.
		 */
		private int	mRetry	= 0;

		@Override
		protected Void doInBackground(Void... params) {
			while(object == null && mRetry < mContext.getResources().getInteger(R.integer.max_retry_number)) {
				object	= GsonObjectLoader.loadObject(CarAccessories.class, "GetCarAccsByType", http_params, false);
				mRetry++;
			}
			// An "error" status leaves the task's list null, so the adapter keeps the rows it
			// already has.
			if((object != null) && !object.getStatus().equals("error")) {
				data_list = object.getAccessories();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread. A missing response opens the retry dialog, an error status
			// shows a toast, and in both cases no rows change.
			if(object == null)
				setupNoDataDialog();
			else if(object.getStatus().equals("error"))
				PopupDialog.displayServerErrorToast(mContext);
			
			if(data_list != null)
				adapter.setItems(data_list);
		}
		
		/**
		 * Shows a full-screen dialog that cannot be dismissed with the back key. The left button
		 * starts a new task that reuses the last http_params, the middle button only closes the
		 * dialog, and the right button is hidden.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView)dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			
			CustomButton retryButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					(new LoadItemsTask()).execute();
                	// The new task is started before the dialog closes, and it shows this dialog
                	// again if it also gets no response.
                	dialog.dismiss();
				}
			});
			CustomButton cancelButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                	dialog.dismiss();
				}
			});
			// 隱藏右側按鈕
			CustomButton continueButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			continueButton.setVisibility(View.GONE);
			
			dialog.show();
		}
	}
}

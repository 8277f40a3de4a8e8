/*
 * Fetches the user's cars from the server with "GetMyCars" and shows each one as a single text
 * row. loadItems builds the API parameters, adds type_id under the accType key, and starts
 * LoadItemsTask. The task retries in the background up to the max_retry_number resource. On the UI
 * thread it then opens a retry dialog when nothing came back, shows a toast on an error status, or
 * passes the returned strings to setItems. setItems replaces the list and asks attached views to
 * redraw.
 */
package tw.com.ralvivan.imove.component.mycar;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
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
import tw.com.ralvivan.imove.model.MyCars;
import tw.com.ralvivan.imove.utils.lazyloading.ImageLoader;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * 我的愛車列表
 */
public class CarListAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "CarListAdapter";
	
	/**
	 * Lets the inner task call setItems on this adapter.
	 */
	private CarListAdapter adapter = this;
	
	private LayoutInflater	inflater;
	/**
	 * Starts as the shared empty list so getCount is 0 before the first load; each row is one
	 * string from the server.
	 */
	private List<String> data_list;
	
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
	 * Context first, because init needs mContext to get the ImageLoader.
	 */
	public CarListAdapter(Context c, String type_id){
		setContext(c);
		this.type_id=type_id;
		init();
	}
	public CarListAdapter(Context c) {
		setContext(c);
		init();
	}
	public void setTypeId(String id){
		this.type_id=id;
	}
	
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
	public String getItem(int pos) {
		return data_list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Stores the caller's list itself, not a copy.
	 */
	public void setItems(List<String> data_list) {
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
		String item = getItem(pos);
		// Inflates a row only when no recycled view is given; otherwise only the label text is
		// replaced.
		if(view == null)
			view = inflater.inflate(R.layout.box_list_item, null);
		((TextView)view.findViewById(R.id.item_label)).setText(item);
		
		return view;
	}

	/**
	 * The type id is sent even if null, since it is added without a check; each call replaces the
	 * parameters the retry button will reuse.
	 */
	public void loadItems() {
		this.http_params	= APIUtils.setupAPIParams(mContext);
		http_params.add(new BasicNameValuePair("accType", type_id));
		(new LoadItemsTask()).execute();
	}
	
	private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
		
		private MyCars object;
		/**
		 * Attempt counter: the loop sends at most max_retry_number requests and stops at the first
		 * non-null response.
		 */
		private int	mRetry	= 0;
		private List<String> data_list;

		@Override
		protected Void doInBackground(Void... params) {
			while(object == null && mRetry < mContext.getResources().getInteger(R.integer.max_retry_number)) {
				object	= GsonObjectLoader.loadObject(MyCars.class, "GetMyCars", http_params, false);
				mRetry++;
			}
			// A response with "error" status leaves the list null, so onPostExecute keeps the
			// current rows.
			if((object != null) && !object.getStatus().equals("error")) {
				data_list = object.getCars();
			}
			return null;

		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Chosen in order on the UI thread: no response gives the retry dialog, an error
			// status gives a toast, and otherwise a non-null list becomes the new rows.
			if(object == null)
				setupNoDataDialog();
			else if(object.getStatus().equals("error"))
				PopupDialog.displayServerErrorToast(mContext);
			
			if(data_list != null)
				adapter.setItems(data_list);
		}
		
		/**
		 * The full-screen dialog is not cancelable, so the user must press retry, which starts a
		 * fresh task with the stored parameters, or confirm, which only closes it; the third
		 * button is hidden.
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

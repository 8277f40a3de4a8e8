/*
 * Adapter over a list of message categories that it fetches from the GetMsgCats API. loadItems
 * builds the request parameters and starts LoadItemsTask, which retries the call in the background
 * and then, on the UI thread, either replaces the list through setItems or reports a network or
 * server error. Every finished load, successful or not, sends a message with what 0x0101 to the
 * handler given by setHandler, so setHandler must be called before the first load ends. The list
 * stays empty until a load succeeds.
 */
package tw.com.ralvivan.imove.component.message;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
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
import tw.com.ralvivan.imove.model.MessageCategories;
import tw.com.ralvivan.imove.model.Name;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class MessageCategoryListAdapter extends BaseAdapter {
    
	private static final String TAG = "MessageCategoryListAdapter";
	
	private LayoutInflater inflater;
	private List<Name> data_list;
	private Context mContext; // activity側的context
	
	/**
	 * Kept in a field so that a retry from the error dialog resends the parameters of the last
	 * loadItems call.
	 */
	private List<BasicNameValuePair> http_params;
	
	/**
	 * Lets the inner task call setItems on this adapter.
	 */
	private MessageCategoryListAdapter adapter = this;
	private Name category;
	
	private Handler progressHandler;
	
	public MessageCategoryListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		// Starts as an empty immutable list, so getCount is 0 until setItems supplies data.
		data_list = Collections.emptyList();
	}
	
	public int getCount() {
        return data_list.size();
    }

    public Name getItem(int position) {
        return data_list.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Stores the given list reference and asks attached views to redraw.
     */
    public void setItems(List<Name> list) {
    	data_list = list;
        notifyDataSetChanged();
    }
    
    public void setHandler(Handler handler){
    	progressHandler = handler;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        // category holds the item of the row built most recently.
        category = data_list.get(position);
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.message_center_list_item_layout, null);
        }
        
		return convertView;
    }

    public void loadItems(String catId, String pageNo) {
    	
    	// 初始化API參數
    	http_params = APIUtils.setupAPIParams(mContext);
		// msgCatId is sent only for a non-empty catId: loadItems("", "1") sends just pageNo "1".
		if (catId != null && !catId.equals("")) {
			http_params.add(new BasicNameValuePair("msgCatId", catId));
		}
		http_params.add(new BasicNameValuePair("pageNo", pageNo));
		
	    // 非同步loading資料
		new LoadItemsTask().execute();
    }

    private class LoadItemsTask
            extends AsyncTask<Void, Void, Void> {
    	
    	private int mRetry;
    	private MessageCategories object;
    	/**
    	 * Shadows the adapter's data_list and stays null unless a reply with a non-"error" status
    	 * arrives, so a failed load keeps the current items.
    	 */
    	private List<Name> data_list = null;


        @Override
        protected Void doInBackground(Void... arg0) {
        	
        	// 初始化
        	mRetry = 0;
        	object = null;
        	
			// loading資料
        	while ((object == null) && (mRetry < mContext
					.getResources().getInteger(R.integer.max_retry_number)))
			{
				object = GsonObjectLoader.loadObject(
						MessageCategories.class,
						"GetMsgCats", http_params);
				// loading次數加1
				mRetry++;
			}
        	         
            // 取得的資料是否正確
        	if ((object != null)
					&& (!object.getStatus().equals("error")))
			{
				data_list = object.getCategories();
			}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	
        	// 顯示取得資料結果
        	if (object == null)
			{
				setupNoDataDialog();
			} else if (object.getStatus().equals("error"))
			{
				// 顯示server error訊息
				PopupDialog
						.displayServerErrorToast(mContext);
			}

            if (data_list != null) {
            	adapter.setItems(data_list);                
            }
            
            // Sent after every load, whatever its outcome; Message.obtain takes a message from the
            // shared pool.
            Message message = Message.obtain(); 
            message.what = 0x0101;
            progressHandler.sendMessage(message);
        }
        
        private void setupNoDataDialog()
        {
        	final Dialog dialog = new Dialog(mContext,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        	dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt))
					.setText(R.string.network_error);
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn))
					.setText(R.string.ecofootprint_upload_retry);
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn))
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
				        	// Runs a new task with the same stored http_params, since a finished
				        	// AsyncTask cannot be executed again.
				        	new LoadItemsTask().execute();
				        	dialog.dismiss();
						}
					});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn))
					.setText(R.string.btnConfirm);
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn))
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
				        	dialog.dismiss();
						}
					});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn))
					.setVisibility(View.GONE);

			dialog.show();
        }
    }
}

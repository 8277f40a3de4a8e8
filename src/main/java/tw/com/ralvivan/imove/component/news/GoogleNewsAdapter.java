/*
 * Shows RSS items as two-line rows, the title above the date formatted by Date.toLocaleString.
 * Rows usually arrive through setItems, which replaces the list and refreshes the view. loadItems
 * starts a task that shows the progress dialog and reads the text at url in the background. The
 * task hands that text and the current list to rssPraser, then shows a network-error toast if the
 * list is still null, or refreshes. setUrl must be called before loadItems.
 */
package tw.com.ralvivan.imove.component.news;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.JsonStringLoader;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class GoogleNewsAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "GoogleNewsAdapter";
	
	private GoogleNewsAdapter adapter = this;
	private Context mContext;
	/**
	 * Static, so every instance shares one dialog, and each new adapter replaces it with one built
	 * on its own context.
	 */
	private static ProgressDialog mProgressDialog;
	private LayoutInflater	inflater;
	private List<RssItem> data_list;
	private RssItem item;
	private String url;
	
	public GoogleNewsAdapter(Context c){
		mContext = c;
		inflater = LayoutInflater.from(c);
		mProgressDialog = new ProgressDialog(c);
		mProgressDialog.setMessage(c.getString(R.string.loadingContent));
	}
	
	@Override
	public int getCount() {
		return data_list.size();
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so rows are read from data_list directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void setItems(List<RssItem> data_list) {
		this.data_list	=	data_list;
		adapter.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Overwritten on each call, so the field only holds the row drawn last.
		item = data_list.get(position);
		
		if(convertView == null)
			convertView = inflater.inflate(R.layout.box_twoline_list_item, null);
		
		TextView tv_title = (TextView) convertView.findViewById(R.id.item_line1);
		TextView tv_date = (TextView) convertView.findViewById(R.id.item_line2);
		
		tv_title.setText(item.getTitle());
		tv_date.setText(item.getDate().toLocaleString());

		return convertView;
	}
	
	public void loadItems(){
		(new LoadItemsTask(this)).execute();
	}
	
	private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Hides the outer adapter field; loadItems passes this adapter in.
		 */
		private BaseAdapter adapter;
		
		public LoadItemsTask(BaseAdapter adapter){
			this.adapter = adapter;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// An IOException is only printed, which leaves data_list as it was.
				rssPraser(data_list,JsonStringLoader.stringOfUrl(url));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {	
			mProgressDialog.dismiss();
			// A null list after parsing is reported as a network error; any list, even an empty
			// one, is refreshed.
			if(data_list==null){
				PopupDialog.displayNetworkErrorToast(mContext);
			}else{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void rssPraser(List<RssItem> data_list, String xmlString) {
	}

}

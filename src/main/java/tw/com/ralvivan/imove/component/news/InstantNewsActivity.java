/*
 * Shows a grid of news categories and, when one is tapped, a list of that category's RSS items,
 * each opened through a VIEW intent when tapped. onCreate sets up helpers, the single menu tab and
 * the title stack. It starts LoadItemsTask to fetch the categories from "GetNewsCategory" with
 * location parameters, and installs the menu and back handler. A category tap parses its feed on a
 * plain thread, sorts the items, and posts back to the UI thread. There it builds a
 * GoogleNewsAdapter, swaps the list into the flipper and pushes the category name onto the title
 * stack. The back message pops that stack while more than one title remains.
 */
package tw.com.ralvivan.imove.component.news;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.model.NewsCategories;
import tw.com.ralvivan.imove.model.NewsCategory;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * 即時資訊：新聞分類選單，點選分類後顯示該分類的RSS新聞列表。
 */
public class InstantNewsActivity extends DefaultLayoutWithMapActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "InstantNewsActivity";
	
	private RelativeLayout mGridLayout;
	private LinearLayout mListLayout;
	private ProgressDialog mProgressDialog;
	private GridView gv_news_menu;
	private ListView lv_news;
	private NewsMenuAdapter menuAdapter;
	private GoogleNewsAdapter adapter;
	/**
	 * Starts as an empty list bound to the grid, then is replaced by the server's categories; grid
	 * positions index into it.
	 */
	private List<NewsCategory> news_list;
	/**
	 * Written by the parser thread and read by the row click listener to find each link.
	 */
	private List<RssItem> data_list;
	private Context mContext;
	private LayoutInflater	inflater;
	
	/**
	 * Created with the activity, so runnables posted from the parser thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initActivity must come first, because initNewsMenu uses the inflater and the task uses
		// mContext; initViewFlipper creates the title stack the handler reads.
		initActivity();
		initViewFlipper();
		initNewsMenu();
		initHandler();
	}
	
	private void initActivity() {
		inflater	= LayoutInflater.from(this);
		mContext = this;
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loadingContent));
	}
	
	private void initViewFlipper() {
		setRightMenuNum(1);
		String strTmp = getString(R.string.homeNews);
		setWindowTitle(strTmp);
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);
		mButtonMenuSecond.setVisibility(View.GONE);
		
		// The home title is the stack's bottom entry, and the back handler never pops it.
		firstWindowTitle = new Stack<String>();
		firstWindowTitle.push(getString(R.string.homeNews));
	}
	
	private void initNewsMenu() {
		mGridLayout = (RelativeLayout)inflater.inflate(R.layout.news_menu_grid_layout, null);
		menuAdapter = new NewsMenuAdapter(this);
		news_list	= new ArrayList<NewsCategory>();
		// The grid is bound to an empty list before the task runs, so it shows nothing until
		// onPostExecute supplies categories.
		menuAdapter.setItems(news_list);
		(new LoadItemsTask(menuAdapter)).execute();
		
		gv_news_menu = (GridView)mGridLayout.findViewById(R.id.app_grid);
		gv_news_menu.setAdapter(menuAdapter);
		gv_news_menu.setOnItemClickListener(menuItemClickListner);
		
		addViewToFlipper(mGridLayout, 0);
	}

	@Override
	public void resetPoiBackground() {
	}

	@Override
	public void scrollPoiList(int index) {
	}
	
	private void initHandler() {
		rightMenuHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	// Messages are keyed by the menu button ids; only the first tab restores a window
            	// title.
            	switch(msg.what) {
            	case R.id.menu_first_btn:
            		mCurrentSelectIndex = 0;
            		setWindowTitle(firstWindowTitle.peek());
            		break;
            	case R.id.menu_second_btn:
            		mCurrentSelectIndex = 1;
            		break;
            	case R.id.menu_third_btn:
            		mCurrentSelectIndex = 2;
            		break;
            	case R.id.menu_fourth_btn:
            		mCurrentSelectIndex = 3;
            		break;
            	case R.id.btn_back:
            		// Back only acts on the first tab with a pushed title, so with the stack
            		// [home, sports] it pops back to home and then stops.
            		if(mCurrentSelectIndex == 0 && firstWindowTitle.size() > 1) {
            			firstWindowTitle.pop();
            			setWindowTitle(firstWindowTitle.peek());
            		}
            		break;
            	}
            }
		};
	}
	
	private AdapterView.OnItemClickListener menuItemClickListner = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
            // A new list layout is inflated for every tap, and addViewAndDisplay places it at
            // index 0.
            mListLayout = (LinearLayout)inflater.inflate(R.layout.box_list_layout, null);
            lv_news = (ListView)mListLayout.findViewById(R.id.box_list_listview);
			// Shown on the UI thread before the parser thread starts; the posted runnable
			// dismisses it.
			mProgressDialog.show();
			new Thread(){
				public void run(){					
					// load xml from url
					XmlPullFeedParser parser = new XmlPullFeedParser(news_list.get(position).getRssUrl());
					data_list = parser.parse();
					// Sorting uses RssItem's natural ordering, so RssItem must be Comparable.
					Collections.sort(data_list);
					// Views may only be touched on the UI thread, so the adapter and list wiring
					// are posted back through the handler.
					handler.post(new Runnable(){
						public void run(){
							adapter = new GoogleNewsAdapter(mContext);
							adapter.setItems(data_list);
							lv_news.setAdapter(adapter);
							lv_news.setOnItemClickListener(itemClickListner);
							addViewAndDisplay(mListLayout, 0);
							mProgressDialog.dismiss();
							// The title is pushed only after the list is shown, so back on tab 0
							// then pops this category name.
							pushWindowTitle(news_list.get(position).getCateName(), 0);
						}
					});
				}
			}.start();
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListner = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent("android.intent.action.VIEW");
			// The tapped position indexes the items of the category that was loaded last.
			intent.setData(Uri.parse(data_list.get(position).getLink()));
			startActivity(intent);
		}
		
	};
	
/****************************************************************************************
 *  AsyncTask
 ***************************************************************************************/
	private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
		
		private NewsCategories	object;
		private ProgressDialog	mDialog;
		/**
		 * Set when the user cancels the progress dialog; it only stops the result from being
		 * applied, while the request itself keeps running.
		 */
		private boolean cancel = false;
		private int	mRetry	= 0;
		
		private NewsMenuAdapter	adapter;
		
		public LoadItemsTask(NewsMenuAdapter adapter) {
			this.adapter	= adapter;
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(InstantNewsActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			// The back key can cancel the dialog, but touching outside it cannot.
			mDialog.setCancelable(true);
			mDialog.show();
			
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
				    mLoading = false;
				    cancel = true;
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Marks loading from the background thread; onPostExecute and the cancel listener
			// clear it on the UI thread.
			mLoading	= true;
			List<BasicNameValuePair> http_params	= APIUtils.setupAPIParamsWithLocation(mContext);
			
			// Retries until a non-null response or max_retry_number attempts, so with a limit of 3
			// at most three requests are sent.
			while(object == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
				object	= GsonObjectLoader.loadObject(NewsCategories.class, "GetNewsCategory", http_params);
				mRetry++;
			}
			// news_list is replaced only on a non-error response, so the grid keeps indexing the
			// old list otherwise.
			if((object != null) && !object.getStatus().equals("error"))
				news_list = object.getCategories();

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mLoading = false;
			mDialog.dismiss();
			
			// After a cancel nothing is shown, not even an error; otherwise no response gives the
			// retry dialog, an error status gives a toast, and success hands the categories to the
			// grid.
			if(!cancel) {
				if(object == null)
					setupNoDataDialog();
				else if(object.getStatus().equals("error"))
					PopupDialog.displayServerErrorToast(mContext);
				else {
					adapter.setItems(news_list);
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		
		/**
		 * Same retry dialog as the adapters: it cannot be cancelled, retry starts a new task for
		 * the same grid adapter, and the right button is hidden.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(InstantNewsActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView)dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			
			CustomButton retryButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					(new LoadItemsTask(adapter)).execute();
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

/*
 * Shows the user's messages in a list sorted by time and lets each row open or delete its message
 * through buttonHandler. onCreate inflates the list layout and builds a MessageListAdapter that
 * gets both the progress handler and buttonHandler, then starts loading the first page, passing
 * any message id from the launching intent. It puts the list into the flipper at index 0. Row
 * actions reach buttonHandler as Messages: browse swaps the list for the message view and pushes a
 * title, delete calls the DeleteMsg API in the background, and the intent case can open the first
 * message. A title stack per tab drives the window title on tab and back presses, and onStart and
 * onStop broadcast resume and pause events.
 */
package tw.com.ralvivan.imove.component.message;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.component.EndlessAdapter;
import tw.com.ralvivan.imove.component.IDismissDialog;
import tw.com.ralvivan.imove.component.ProgressDialogHandler;
import tw.com.ralvivan.imove.model.BasicInstance;
import tw.com.ralvivan.imove.model.MessageCategories;
import tw.com.ralvivan.imove.model.Name;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class MessageActivity extends DefaultLayoutWithMapActivity
		implements IDismissDialog
{
	private static final String TAG = "MessageActivity";

	private ProgressDialogHandler handler = new ProgressDialogHandler();
	/**
	 * Static, so one dialog reference is shared by every instance of this activity;
	 * showLoadingDialog replaces it and dismissDialog closes it.
	 */
	private static ProgressDialog mProgressDialog = null;

	// 標準介面參數初始化
	private MessageListAdapter msgAdapter;
	private MessageListAdapter msgByCatAdapter;
	private ListView lv_by_time;
	private ListView lv_by_category;
	/**
	 * Kept parallel to itemIdList: index i of both lists describes the same category, filled
	 * together by loadMsgCategoryTask.
	 */
	private ArrayList<String> itemNameList = new ArrayList<String>();
	private ArrayList<Integer> itemIdList = new ArrayList<Integer>();
	private String msgId;

	private View mSortByTimeLayout;

	// Menu
	protected ToggleButton mLeftUpMenuFirst;
	protected ToggleButton mLeftUpMenuSecond;
	protected ToggleButton mLeftUpMenuThird;
	protected ToggleButton mLeftUpMenuFourth;

	/**
	 * A Handler built with no Looper binds to the thread that creates it, here the main thread
	 * building the activity, so every case below runs on the UI thread.
	 */
	private Handler buttonHandler = new Handler()
	{
		// What codes this handler accepts; a message with any other code is ignored.
		private final static int MSG_BROWSE = 0x0101;
		private final static int MSG_DELETE = 0x0102;
		private final static int MSG_INTENT = 0x0103;

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// msg.obj is the view to show and msg.arg1 the position it is added at.
			case MSG_BROWSE:
			{
				// 開啟該則訊息
				if (((ViewGroup) mSortByTimeLayout.getParent()) != null)
				{
					((ViewGroup) mSortByTimeLayout.getParent())
							.removeView(mSortByTimeLayout);
				}
				clearViewAndDisplay(0);
				addViewAndDisplay((View) msg.obj, msg.arg1);
				pushWindowTitle(getString(R.string.message_sort_content),
						mCurrentSelectIndex);
				break;
			}
			// The delete request runs in a background task, and the row is removed when it
			// succeeds. The row's message is kept, since the message is recycled on return, and
			// looked up again then, since an earlier delete may have moved its row.
			case MSG_DELETE:
			{

				// 刪除該則訊息
				final List<BasicNameValuePair> http_params = APIUtils
						.setupAPIParams(MessageActivity.this);
				// arg1 carries the message id and arg2 the row position in the adapter passed as
				// obj.
				http_params.add(new BasicNameValuePair("msgId", String
						.valueOf(msg.arg1)));
				final MessageListAdapter adapter = (MessageListAdapter) msg.obj;
				final tw.com.ralvivan.imove.model.Message item = adapter.getItem(msg.arg2);

				new AsyncTask<Void, Void, BasicInstance>()
				{
					@Override
					protected BasicInstance doInBackground(Void... arg0)
					{
						BasicInstance result = null;
						// Tries until a result arrives or the retry limit is reached; with a limit
						// of 3 and two null replies, the third call is the last one made.
						int mRetry = 0;

						// 如果超過次數則離開
						while ((result == null)
								&& (mRetry < getResources().getInteger(
										R.integer.max_retry_number)))
						{
							result = GsonObjectLoader
									.loadObject(BasicInstance.class,
											"DeleteMsg", http_params);
							// loading次數加1
							mRetry++;
						}
						return result;
					}

					@Override
					protected void onPostExecute(BasicInstance result)
					{
						// 有取得資料
						if ((result != null)
								&& (result.getStatus().equals("success")))
						{
							// 刪除成功
							for (int i = 0; i < adapter.size(); i++)
							{
								// Compares by reference, so the row holding this exact item is
								// removed even if its position has changed.
								if (adapter.getItem(i) == item)
								{
									adapter.remove(i);
									break;
								}
							}
						}
					}
				}.execute();
				break;
			}
			// MSG_INTENT reads the extras of the latest intent.
			case MSG_INTENT:
			{

				// 開啟該則訊息
				Bundle bundle = getIntent().getExtras();
				{
					processBundle(bundle);
				}
				break;
			}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setRightMenuNum(1);

		String strTmp = getString(R.string.message_by_time);

		setWindowTitle(getString(R.string.message_sort_by_time));

		// The same text is set for the on and off states, so toggling the button never changes its
		// label.
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);

		mSortByTimeLayout = LayoutInflater.from(this).inflate(
				R.layout.message_center_time_layout, null);
		lv_by_time = (ListView) mSortByTimeLayout
				.findViewById(R.id.message_center_time_list_view);

		// A cache colour hint of 0 is transparent, so the list background shows through while it
		// scrolls.
		lv_by_time.setCacheColorHint(0);
		lv_by_time.setPadding(3, 0, 3, 0);

		// 取得訊息id
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// msgId stays null when the intent carries no extras and is passed to loadItems as it
			// is.
			msgId = bundle.getString("msgId");
		}

		Log.i("NewIntent", new StringBuilder().append(msgId)
				.append("----------------------msgId444").toString());

		// 載入資料
		// handler—ProgressDialogHandler
		handler.setContext(this);
		msgAdapter = new MessageListAdapter(this, handler, buttonHandler,
				(TextView) mSortByTimeLayout
						.findViewById(R.id.message_center_time_no_data_txt));
		msgAdapter.setViewOrder(0);
		// Requests page "1" with an empty first argument and the msgId from the intent.
		msgAdapter.loadItems("", "1", msgId);

		// 設置adapter
		lv_by_time.setAdapter(msgAdapter);

		// 設置scrollListener
		lv_by_time.setOnScrollListener(scrollListener);

		addViewToFlipper(mSortByTimeLayout, 0);

		initHandler();

		// 初始化firstWindowTitle
		firstWindowTitle = new Stack<String>();
		firstWindowTitle.push(getString(R.string.message_sort_by_time));
	}

	@Override
	public void dismissDialog()
	{
		// Closes only a dialog that is still on screen; calling this with no dialog, or a closed
		// one, does nothing.
		if ((mProgressDialog != null) && (mProgressDialog.isShowing()))
		{
			mProgressDialog.dismiss();
		}
	}

	/**
	 * context must be an Activity because of the cast. The dialog is built on the UI thread, so
	 * this may be called from a background thread.
	 */
	public void showLoadingDialog(final Context context)
	{
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, "showLoadingDialog");
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setTitle(context.getResources().getString(
						R.string.loadingTitle));
				mProgressDialog.setMessage(context.getResources().getString(
						R.string.loadingContent));
				mProgressDialog.show();
			}
		});
	}

	@Override
	public void scrollPoiList(int poiViewIndex)
	{

	}

	@Override
	public void resetPoiBackground()
	{

	}

	private void initHandler()
	{
		// Selecting a tab records it in mCurrentSelectIndex and shows the top of that tab's title
		// stack.
		rightMenuHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{

				case R.id.menu_first_btn:
				{
					mCurrentSelectIndex = 0;
					setWindowTitle(firstWindowTitle.peek());
					break;
				}
				case R.id.menu_second_btn:
				{
					mCurrentSelectIndex = 1;
					setWindowTitle(secondWindowTitle.peek());
					break;
				}
				case R.id.btn_back:
				{
					// Back pops only while more than one title remains: with [by time, content] it
					// shows "by time", and a further press changes nothing.
					if ((mCurrentSelectIndex == 0)
							&& (firstWindowTitle.size() > 1))
					{
						firstWindowTitle.pop();
						setWindowTitle(firstWindowTitle.peek());
					}

					if ((mCurrentSelectIndex == 1)
							&& (secondWindowTitle.size() > 1))
					{
						secondWindowTitle.pop();
						setWindowTitle(secondWindowTitle.peek());
					}
					break;
				}
				}
			}
		};
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		Log.d("YourActivity", "onNewIntent is called!");

		super.onNewIntent(intent);
		// Stores the new intent so that later getIntent calls, such as the one in MSG_INTENT, read
		// its extras.
		setIntent(intent);
		// msgId becomes null when the new intent has no "msgId" extra.
		msgId = intent.getStringExtra("msgId");

		// 重新載入訊息
		msgAdapter.loadItems("", "1", msgId);
		msgAdapter.notifyDataSetChanged();
	}

	private void processBundle(Bundle bundle)
	{
		if (bundle != null)
		{
			String strCaller = bundle.getString("CALLER");
			final String strAction = bundle.getString("ACTION");

			Log.i("MSG_INTENT", "Bundle Caller=" + strCaller);
			Log.i("MSG_INTENT", "Bundle Action=" + strAction);

			if ((strAction != null) && (strAction.equals("OpenMessage")))
			{
				// The first message's row is built afresh, since the list's own rows are stale
				// while a message is shown. Nothing happens while the list has no messages.
				if (msgAdapter.size() > 0)
				{
					View firstChild = msgAdapter.getView(0, null, lv_by_time);
					View edit_message_btn = firstChild
							.findViewById(R.id.message_center_list_item_edit_btn);
					// Fires whatever click listener the adapter attached to the row's edit button.
					edit_message_btn.performClick();
				}
			}
		} else
		{
			Log.i("MSG_INTENT", "Bundle is null");
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// LifeGO+ 展開
		{
			// Sends the resume broadcast and counts this activity as started on every start.
			sendBroadcast(new Intent("com.caltazo.action.lifego_resume"));
			IMoveApplication.activityStarted();
		}
	}

	@Override
	protected void onStop()
	{
		// Counts this activity as stopped before asking whether the application is in the
		// background, so the check includes this stop.
		IMoveApplication.activityStopped();

		if (IMoveApplication.isApplicationOnBackground())
		{
			Log.i("MonitorApps", "LifeGO+ 已在背景");

			// LifeGO+ 暫停
			sendBroadcast(new Intent("com.caltazo.action.lifego_pause"));
		}

		super.onStop();
	}

	/**
	 * 訊息列表捲動監聽器
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{

			if ((firstVisibleItem + visibleItemCount >= totalItemCount)
					&& (msgAdapter.size() > 1)
							&& (!msgAdapter.getNextPageNo().equals("-1")))
			{
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
	};

	/**
	 * Wraps a MessageListAdapter for endless paging; a next page number of "-1" means no further
	 * page exists.
	 */
	class DemoAdapter extends EndlessAdapter
	{
		private RotateAnimation rotate = null;

		DemoAdapter(MessageListAdapter list)
		{
			super(list);

			// One full turn about the view's centre every 600 ms, restarting endlessly.
			rotate = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(600);
			rotate.setRepeatMode(Animation.RESTART);
			rotate.setRepeatCount(Animation.INFINITE);
		}

		@Override
		protected View getPendingView(ViewGroup parent)
		{
			TextView row = new TextView(MessageActivity.this);
			row.setText("loading...");
			return (row);
		}

		/**
		 * Reports whether another page remains to load, judged only by the wrapped adapter's next
		 * page number.
		 */
		@Override
		protected boolean cacheInBackground()
		{
			return !((MessageListAdapter) getWrappedAdapter())
					.getNextPageNo().equals("-1");
		}

		@Override
		protected void appendCachedData()
		{
			// Checks again before loading, so a last page reached meanwhile adds nothing.
			if (!((MessageListAdapter) getWrappedAdapter())
					.getNextPageNo().equals("-1"))
			{
				MessageListAdapter a = (MessageListAdapter) getWrappedAdapter();
				a.loadNextPage("1");
				a.refresh();
			}
		}

	}

	/**
	 * Fetches the message categories and fills lv_by_category; a null result offers a retry dialog
	 * and an "error" status shows a server error toast.
	 */
	private class loadMsgCategoryTask extends
			AsyncTask<Void, Void, MessageCategories>
	{
		private int mRetry;
		private MessageCategories object;

		@Override
		protected MessageCategories doInBackground(Void... arg0)
		{
			// 初始化
			mRetry = 0;
			object = null;

			List<BasicNameValuePair> http_params = APIUtils
					.setupAPIParams(MessageActivity.this);
			// Always asks for the first page of categories.
			http_params.add(new BasicNameValuePair("pageNo", "1"));

			// loading資料
			while ((object == null)
					&& (mRetry < getResources().getInteger(
							R.integer.max_retry_number)))
			{
				object = GsonObjectLoader.loadObject(
						MessageCategories.class, "GetMsgCats",
						http_params);
				// loading次數加1
				mRetry++;
			}
			return object;
		}

		@Override
		protected void onPostExecute(MessageCategories result)
		{
			// 顯示取得資料結果
			if ((result != null) && (!result.getStatus().equals("error")))
			{
				List<Name> data_list = result.getCategories();
				// Both lists are cleared first, so a repeated run replaces the categories instead
				// of appending them.
				itemNameList.clear();
				itemIdList.clear();
				for (Name category:data_list)
				{
					itemNameList.add(category.getName());
					itemIdList.add(Integer.valueOf(category.getId()));
				}
				String[] tmp = new String[itemNameList.size()];
				tmp = itemNameList.toArray(tmp);

				// The list adapter is replaced only when at least one category arrived; an empty
				// reply leaves the list as it was.
				if (itemNameList.size() > 0)
				{
					ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(
							MessageActivity.this,
							android.R.layout.simple_list_item_1, tmp);
					lv_by_category.setAdapter(catAdapter);
				}
			} else if (result == null)
			{
				setupNoDataDialog();
			} else if (result.getStatus().equals("error"))
			{
				// 顯示server error訊息
				PopupDialog
						.displayServerErrorToast(MessageActivity.this);
			}
		}

		private void setupNoDataDialog()
		{
			final Dialog dialog = new Dialog(MessageActivity.this,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			// Not cancelable, so the dialog closes only through its retry or confirm button.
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
							// A new task is created because an AsyncTask instance can be executed
							// only once.
							new loadMsgCategoryTask().execute();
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

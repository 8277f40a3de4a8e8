/*
 * Shows a paged list of recommended apps fetched from a remote service, with keyword search and a
 * detail page, beside the user's own app shortcuts kept in a local SQLite table. onCreate opens
 * the database and seeds default apps, builds the recommendation page and starts the first search,
 * then loads the saved apps and checks each against the installed packages. Search and detail
 * loads run as background tasks. Their results land in shared fields (mAppBriefInfo,
 * mAppDetailInfo, appActivities) that the paging, click and button handlers read later. Back, home
 * and key handling share one rule: while the edit page is open on the first tab, leaving asks for
 * confirmation first.
 */
package tw.com.ralvivan.imove.component.assistant;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.commonsware.cwac.tlv.TouchListView;
import com.google.android.imageloader.ImageLoader;

import exp.mtparet.dragdrop.ListViewDragDrop;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.dao.DaoMaster;
import tw.com.ralvivan.imove.dao.DaoSession;
import tw.com.ralvivan.imove.dao.MyApp;
import tw.com.ralvivan.imove.dao.MyAppDao;
import tw.com.ralvivan.imove.model.AppBriefInfo;
import tw.com.ralvivan.imove.model.AppDetailInfo;
import tw.com.ralvivan.imove.model.AppType;
import tw.com.ralvivan.imove.model.KeywordCorrection;
import tw.com.ralvivan.imove.widget.CustomAutoCompleteView;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class AppListActivity2 extends DefaultLayoutWithMapActivity {
	private static final String TAG = "AppListActivity";
	/**
	 * Message code handled by RefreshButtonHandler; onResume posts it to reload the open detail
	 * page after a return from the store.
	 */
	private static final int REFRESH_BUTTON_LAYOUT = 257;

	private static final String CURRENT_PACKAGE_NAME = "tw.com.ralvivan.imove";
	private static final String HTC_CAR_PACKAGE_NAME = "com.htc.AutoMotive";
	private static final String HTC_NAVI_PACKAGE_NAME = "com.caltazo.navi";

	private final int MESSAGE_APP_EDIT = 1;

	/**
	 * DEFAULT_APP_PACKAGE_NAME, DEFAULT_APP_ACTIVITY_NAME and DEFAULT_APP_LABEL are parallel
	 * arrays that initDB reads by index, so entry i of each describes one default app. All three
	 * must keep the length of DEFAULT_APP_LABEL, which sets TOTAL_APP_NUMBER.
	 */
	private final String DEFAULT_APP_PACKAGE_NAME[] = { "com.aupeo.AupeoNextGen",
			"com.htc.calendar", "com.htc.android.mail" };

	private final String DEFAULT_APP_ACTIVITY_NAME[] = {
			"com.aupeo.AupeoNextGen.activity.Splash",
			"com.htc.calendar.LaunchActivity",
			"com.htc.android.mail.MultipleActivitiesMain" };


	/**
	 * Bundled icons keyed by activity name; loadAppFromDB uses membership here to decide whether a
	 * saved app that is not installed is kept with a fallback icon or deleted from the table.
	 */
	private final HashMap<String, Integer> DEFAULT_HASH_APP_ICON = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 2637015592356880379L;
		{
			put("com.aupeo.AupeoNextGen.activity.Splash", R.drawable.ic_app_aupeo);
			put("com.htc.calendar.LaunchActivity", R.drawable.ic_app_calendar);
			put("com.htc.android.mail.MultipleActivitiesMain", R.drawable.ic_app_email);

		}
	};

	private final String DEFAULT_APP_LABEL[] = { "AUPEO", "行事曆", "電子郵件" };

	/**
	 * Fallback labels keyed by activity name; loadAppFromDB reads this map only after the icon map
	 * has matched the same key.
	 */
	private final HashMap<String, String> DEFAULT_HASH_APP_LABEL = new HashMap<String, String>() {
		private static final long serialVersionUID = -7121211671484734729L;
		{
			put("com.aupeo.AupeoNextGen.activity.Splash", "AUPEO");
			put("com.skysoft.kkbox.android.HomeActivity", "線上音樂");
			
			put("com.htc.calendar.LaunchActivity", "行事曆");
			put("com.htc.android.mail.MultipleActivitiesMain", "電子郵件");

		}
	};

	/**
	 * Number of default rows inserted into an empty table, 3 with the arrays above.
	 */
	private final int TOTAL_APP_NUMBER = DEFAULT_APP_LABEL.length;

	private LayoutInflater inflater;
	private PackageManager pm;
	private GridView gv_applist;

	private Cursor cursor;
	private RelativeLayout mAppGridLayout;

	private List<ResolveInfo> appActivities;

	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private MyAppDao myAppDao;

	private AppManager am;

	private NewAppGridAdapter testGridAdapter;
	/**
	 * Saved apps in table Id order, the source of the launcher grid and of the position lookup in
	 * appOnItemClickListener.
	 */
	private ArrayList<ExtendedMyApp> mStoredAppList;
	/**
	 * Destination list of the edit page; Finish copies it into mStoredAppList and rewrites the
	 * table from it.
	 */
	private ArrayList<ExtendedMyApp> mClonedStoredAppList;
	
	private HashSet<String> mStoredAppHash;
	/**
	 * Source list of the edit page, also given to the transport list as its first contents.
	 */
	private ArrayList<ExtendedMyApp> mCandidateAppList;

	private ListViewDragDrop mCandidateAppListView = null;
	private ListViewDragDrop mStoredAppListView = null;
	private TouchListView mTransportAppListView = null;

	private AppDestinationAdapter mStoredAppAdapter = null;
	private AppSourceAdapter mCandidateAppAdapter = null;
	private TransportListAdapter mTransportAppListAdapter = null;
	
	
	private Context mContext;
	private AppBriefInfo mAppBriefInfo;
	private RelativeLayout mRecommendAppList;
	private RelativeLayout mRecommendAppDetail;
	private AppRecommendAdapter mAppRecommendAdapter;
	private AppType mAppType;
	private AppDetailInfo mAppDetailInfo;
	private boolean first_load = true;
	/**
	 * True while the shown results come from a new search or a return to the first page;
	 * setupPageButtonOnListView uses it to choose which paging buttons appear.
	 */
	private boolean isDoNewSearch = false;
	private String paramsAppId;
	private String paramsAppTypeId;
	private CustomButton downloadButton;
	private CustomAutoCompleteView mKeywordAutoCompleteText;
	private ArrayAdapter<String> mAutoCompleteAdapter;
	private boolean isAutoCompleteDone;
	private String paramsTitle;
	private String paramsAppPageNo;
	/**
	 * One-based page number that the list shows; paramsAppPageNo holds the requested page and is
	 * null for the first page of a new search.
	 */
	private int currentPageNumber;
	private ImageLoader mImageLoader;
	
	/**
	 * While true on the first tab, the back and home buttons and both key paths open
	 * showRemindDialog instead of leaving.
	 */
	private boolean mAppInEditPage = false;
	
	/**
	 * Set by RefreshButtonHandler so that the next detail load only refreshes the buttons of the
	 * open detail page; cleared once that refresh runs.
	 */
	private boolean isBackFromMarket = false;
	

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initActivity supplies the inflater and AppManager that later steps use,
		// initInstalledAppList creates the list that loadAppFromDB fills, and initDB must open the
		// table before loadAppFromDB reads it.
		initDB();
		initActivity();
		initViewFlipper();
		initInstalledAppList();
		loadAppFromDB();
		initHandler();
		// Installs this activity's back and home click listeners, which replace any listener set
		// on those buttons before.
		reSetupBackKeyAndGoMainMenuKey();
	}

	private void initViewFlipper() {
		setRightMenuNum(1);
		String strTmp = getString(R.string.myAppLuxgenRecommend);
		setWindowTitle(getString(R.string.myAppRecommend));
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);

		// Starts on app type 1, page 1, as a new search; paramsTitle and paramsAppPageNo are still
		// null when the first task builds its parameters.
		paramsAppTypeId = "1";
		isDoNewSearch = true;
		currentPageNumber = 1;
		mRecommendAppList = (RelativeLayout) inflater.inflate(
				R.layout.assistant_app_recommend_main_layout, null, false);
		// mRecommendAppList is inflated above because onPostExecute fills it and adds it to the
		// flipper.
		new LoadAppByNameTask().execute();

		// Title stack for the first tab; the back handler in initHandler pops it only while more
		// than one entry remains, so the root title stays at the bottom.
		firstWindowTitle = new Stack<String>();
		firstWindowTitle.push(getString(R.string.myAppRecommend));
	}

	@Override
	public void resetPoiBackground() {

	}

	@Override
	public void scrollPoiList(int p_nCurrentPosition) {

	}

	private void initActivity() {
		inflater = LayoutInflater.from(this);
		pm = getPackageManager();
		am = AppManager.getInstance(pm);
		mContext = this;
	}

	/**
	 * Returns true when sqlite_master lists at least one entry whose tbl_name equals tableName; a
	 * null cursor counts as absent.
	 */
	public boolean isTableExists(SQLiteDatabase db, String tableName) {
		Cursor cursor = db.rawQuery(
				"select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
				new String[] { String.valueOf(tableName) });
		return cursor != null && cursor.getCount() >= 1;
	}

	private void initDB() {
		// Opens or creates the imove-db database; the writable handle is kept in db for the raw
		// query in loadAppFromDB and is closed in onDestroy.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "imove-db", null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		myAppDao = daoSession.getMyAppDao();

		// Seeds the defaults only on an empty table, so later edits survive restarts, and an empty
		// list saved by saveAppFromDB brings the defaults back on the next creation. Seeded rows
		// are marked default and not removable.
		if (myAppDao.count() == 0) {
			Log.d(TAG, "table is empty, insert default");
			MyApp entity;
			for (int i = 0; i < TOTAL_APP_NUMBER; i++) {
				entity = new MyApp();
				entity.setPackageName(DEFAULT_APP_PACKAGE_NAME[i]);
				entity.setActivityName(DEFAULT_APP_ACTIVITY_NAME[i]);
				entity.setLabel(DEFAULT_APP_LABEL[i]);
				entity.setDefaultApp(true);
				entity.setRemoveable(false);
				entity.setDate(new Date());
				myAppDao.insert(entity);
			}
		} else {
			Log.d(TAG, "table is not empty, do nothing");
		}
	}

	public void loadAppFromDB() {
		// Rows come back in ascending Id order, which sets the order of the grid.
		final String orderBy = MyAppDao.Properties.Id.columnName + " ASC";


		cursor = db.query(myAppDao.getTablename(), myAppDao.getAllColumns(),
				null, null, null, null, orderBy);

		// One MyApp is reused for every row, refilled by readEntity at column offset 0, and
		// wrapped in a new ExtendedMyApp each time.
		MyApp myApp = new MyApp();
		while (cursor.moveToNext()) {
			myAppDao.readEntity(cursor, myApp, 0);

			ExtendedMyApp extendedMyApp = new ExtendedMyApp(myApp);

			// A non-null ResolveInfo means the saved activity resolves on the device, so the live
			// icon and label replace the stored ones.
			ResolveInfo info = am.isAppInstalled(extendedMyApp);
			if (info != null) {
				extendedMyApp.setIcon(info.loadIcon(pm));
				extendedMyApp.setLabel(info.loadLabel(pm).toString());
			} else {
				// Not installed: keep only built-in defaults, using their bundled icon and label
				if (DEFAULT_HASH_APP_ICON.containsKey(extendedMyApp
						.getActivityName())) {
					extendedMyApp.setIcon(getResources().getDrawable(
							DEFAULT_HASH_APP_ICON.get(extendedMyApp
									.getActivityName())));
					extendedMyApp.setLabel(DEFAULT_HASH_APP_LABEL
							.get(extendedMyApp.getActivityName()));
				} else {
					// Rows that are neither installed nor among the bundled defaults are removed
					// from the table, and continue skips adding them.
					myAppDao.delete(extendedMyApp);
					continue;
				}

			}

			// An entry reaches the grid only when it is installed or flagged default. Example: a
			// row not flagged default and not installed, whose activity name is in the icon map,
			// keeps its row but is left out of the list.
			if (extendedMyApp.getDefaultApp() || info != null)
				mStoredAppList.add(extendedMyApp);
		}
	}
	
	public void saveAppFromDB(ArrayList<ExtendedMyApp> list) {
		// Rewrites the whole table from list: all rows are deleted first, then each app is
		// inserted in list order, so afterwards the table holds exactly the list's entries.
		myAppDao.deleteAll();
		for(ExtendedMyApp app : list)
			myAppDao.insert(app.toMyApp());
	}

	private void setupAppGrid() {
		// Binds the grid to mStoredAppList; the touch listener returns false, so touches still
		// reach the grid's own scrolling and click handling.
		gv_applist = (GridView) mAppGridLayout.findViewById(R.id.app_grid);
		testGridAdapter = new NewAppGridAdapter(this, mStoredAppList);

		gv_applist.setAdapter(testGridAdapter);
		gv_applist.setOnItemClickListener(appOnItemClickListener);
		gv_applist.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				return false;
			}
			
		});
	}

	private void initAppLists(View v) {
		// Wires the edit page inside view v: its three buttons first, then the drag lists.
		setupSelectAppFinishButton(v);
		setupSelectAppCancelButton(v);
		setupSelectAppOrderButton(v);
		setupSelectAppList(v);
	}

	private void setupSelectAppList(View v) {
		// Three list views share the edit data: the source showing the candidates, the destination
		// showing mClonedStoredAppList, and a reorderable transport list that replaces the
		// destination on screen while sorting.
		mCandidateAppAdapter = new AppSourceAdapter(this, mCandidateAppList);
		mCandidateAppListView = (ListViewDragDrop) v.findViewById(R.id.app_edit_all_scenery_list);
		mCandidateAppListView.setAdapter(mCandidateAppAdapter);

		mStoredAppAdapter = new AppDestinationAdapter(this, mClonedStoredAppList, mCandidateAppAdapter);
		mStoredAppListView = (ListViewDragDrop) v.findViewById(R.id.app_edit_receive_list);
		mStoredAppListView.setAdapter(mStoredAppAdapter);

		mTransportAppListAdapter = new TransportListAdapter(this, mCandidateAppList);
		mTransportAppListView = (TouchListView) v.findViewById(R.id.app_edit_scenery_drag_list);
		mTransportAppListView.setAdapter(mTransportAppListAdapter);

		// Registers the source, destination and transport view and adapter pairs with one
		// DragDropComponent, which handles drags between them.
		DragDropComponent<ExtendedMyApp> dragDropComponent = new DragDropComponent<ExtendedMyApp>(this);
		dragDropComponent.setSource(mCandidateAppListView, mCandidateAppAdapter);
		dragDropComponent.setDestination(mStoredAppListView, mStoredAppAdapter);
		dragDropComponent.setTransport(mTransportAppListView, mTransportAppListAdapter);
	}

	private void setupSelectAppFinishButton(View v) {
		Button finish = (Button)v.findViewById(R.id.app_edit_finish_btn);
		finish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Commits the edit in this order: the grid list takes the destination list's
				// contents, the grid redraws, and the table is rewritten.
				mStoredAppList.clear();
				mStoredAppList.addAll(mClonedStoredAppList);
				testGridAdapter.notifyDataSetChanged();
				saveAppFromDB(mStoredAppList);
				// Edit mode is cleared before the back click; otherwise the back listener would
				// open the unsaved-changes dialog instead of leaving the edit page.
				mAppInEditPage = false;
				
				// Rebuilt only when a detail page exists, since setupButtonsOnDetailPage looks up
				// its button inside mRecommendAppDetail.
				if (mRecommendAppDetail != null)
					setupButtonsOnDetailPage();
					
				mButtonBack.performClick();
			}
		});
	}

	private void setupSelectAppCancelButton(View v) {
		Button cancel = (Button)v.findViewById(R.id.app_edit_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Edit mode is still on here, so on the first tab this back click opens
				// showRemindDialog rather than dropping the edits directly.
				mButtonBack.performClick();
			}
		});
	}

	private void setupSelectAppOrderButton(View v) {
		final TextView change_position = (TextView)v.findViewById(R.id.app_edit_change_position_txt);
		final Button scenery_btn = (Button)v.findViewById(R.id.app_edit_chose_scenery_btn);
		scenery_btn.setOnClickListener(new View.OnClickListener()
		{
			// Toggle state for this one listener: false shows the destination list, true shows the
			// transport list for reordering.
			private boolean isSortClicked = false;
			public void onClick(View v) {
				if (isSortClicked)
				{
					change_position.setBackgroundResource(R.drawable.btn_top_standalone_off);
					mStoredAppListView.setVisibility(View.VISIBLE);
					mTransportAppListView.setVisibility(View.GONE);
					// Leaving sort mode hands the reordered transport list back to the destination
					// adapter and lets the source list drag again.
					mStoredAppAdapter.setList(mTransportAppListAdapter.getList());
					mStoredAppAdapter.notifyDataSetChanged();
					isSortClicked = false;
					mCandidateAppListView.setEnable(true);
					mCandidateAppListView.setDraggable(true);
				}
				else
				{
					change_position.setBackgroundResource(R.drawable.btn_top_standalone_on);
					mStoredAppListView.setVisibility(View.GONE);
					mTransportAppListView.setVisibility(View.VISIBLE);
					// Entering sort mode gives the transport list the destination's items and
					// blocks the source list, so nothing new is dropped during reordering.
					mTransportAppListAdapter.setList(mStoredAppAdapter.getList());
					mTransportAppListAdapter.notifyDataSetChanged();
					isSortClicked = true;
					mCandidateAppListView.setEnable(false);
					mCandidateAppListView.setDraggable(false);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the handle opened in initDB; the isOpen check skips a handle that is already
		// closed.
		if (db.isOpen()) {
			db.close();
		}
	}

	private void initInstalledAppList() {
		// Creates the empty lists and must run before loadAppFromDB adds to mStoredAppList.
		mStoredAppList = new ArrayList<ExtendedMyApp>();
		mClonedStoredAppList = new ArrayList<ExtendedMyApp>();
		mCandidateAppList = new ArrayList<ExtendedMyApp>();
		mStoredAppHash = new HashSet<String>();
	}
	
	private AdapterView.OnItemClickListener appOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes mStoredAppList directly, matching the grid adapter built from the
			// same list.
			ExtendedMyApp info = mStoredAppList.get(position);
			// The package's launch intent is retargeted to the saved activity name, so the stored
			// entry point opens; a null intent means the package cannot be launched.
			Intent intent = pm.getLaunchIntentForPackage(info.getPackageName());
	 		if (intent != null) {
				intent.setClassName(info.getPackageName(), info.getActivityName());
				// This one default package is started with a LANDSCAPE_MODE extra.
				if (info.getPackageName().equals("com.aupeo.AupeoNextGen")) {
					Log.d(TAG, "Click AupeoNextGen package");
					intent.putExtra("LANDSCAPE_MODE", true);
				}
				startActivity(intent);
			} else {
				// When this same package cannot be launched, a dialog offers a store link; any
				// other package only gets a not-installed toast.
				if (info.getPackageName().equals("com.aupeo.AupeoNextGen")) {
					final Dialog dialog = new Dialog(AppListActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					dialog.setContentView(R.layout.exit_warning_dialog_layout);
					dialog.setCancelable(false);
					TextView body_text = (TextView)dialog.findViewById(R.id.exit_warning_dialog_body_txt);
					body_text.setText(R.string.goDownload);
					CustomButton download_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
					download_btn.setText(R.string.yes);
					
					download_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the store's details page for the package through a market URI,
							// then closes the dialog.
							final String APP_MARKET_URL = "market://details?id=com.aupeo.AupeoNextGen";
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_MARKET_URL));
							startActivity(intent);
							dialog.dismiss();
						}
					});
					
					CustomButton cancel_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_left_btn);
					cancel_btn.setText(R.string.no);
					cancel_btn.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							dialog.dismiss();
						}
					});
					
					CustomButton gone_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_right_btn);
					gone_btn.setVisibility(View.GONE);
					
					dialog.show();
				} else {
					final String strContent = mContext.getResources().getString(R.string.appNotInstalled);
					PopupDialog.createCustomToast(mContext,"",strContent);	
				}	
			}
		}
	};

	private void initHandler() {
		// Receives the btn_back message that the back listener sends after changing pages, and
		// keeps the first tab's title in step with the page stack.
		rightMenuHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case R.id.btn_back:
					// Skipped in edit mode, where the back click only opened the remind dialog and
					// no page changed.
					if(!mAppInEditPage)
						if ( mCurrentSelectIndex == 0 )	{
							if(firstWindowTitle.size() > 1) {
								firstWindowTitle.pop();
								setWindowTitle(firstWindowTitle.peek());
							}	
						}
					break;
				default:
					break;
				}

			}
		};
	}

	private class LoadAppByNameTask extends AsyncTask<Void, Void, AppBriefInfo> {
		private ProgressDialog mDialog;
		/**
		 * Set when the user cancels the progress dialog; the request still runs to the end, but
		 * onPostExecute then ignores its result.
		 */
		private boolean cancel = false;
		private static final String RPC_METHOD = "SearchApp";
		/**
		 * Per-task attempt counter, so every new task, including a retry from the dialog, gets the
		 * full number of attempts.
		 */
		private int mRetry = 0;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(AppListActivity2.this);
			mDialog.setTitle(AppListActivity2.this.getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(AppListActivity2.this.getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			// Cancelling clears mLoading at once, which lets the search button start another
			// request.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					mLoading = false;	
					cancel = true;
				}
				
			});
		}

		@Override
		protected AppBriefInfo doInBackground(Void... param) {
			mLoading = true;
			// The parameters are read from the shared fields when the task runs, so callers set
			// paramsTitle, paramsAppTypeId and paramsAppPageNo before execute.
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(AppListActivity2.this);
			params.add(new BasicNameValuePair("title", paramsTitle));
			params.add(new BasicNameValuePair("appTypeId", paramsAppTypeId));
			params.add(new BasicNameValuePair("pageNo", paramsAppPageNo));

			// The result is handed to onPostExecute, which stores it in the shared field that the
			// paging and item click handlers read the latest page from.
			AppBriefInfo result = null;
			// Repeats the call while it returns null, up to max_retry_number attempts in total.
			// Example: with a limit of 3 and three null replies, the task returns null.
			while (result == null
					&& mRetry < AppListActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
				result = GsonObjectLoader.loadObject(AppBriefInfo.class, RPC_METHOD, params);
				mRetry++;
			}

			return result;
		}

		@Override
		protected void onPostExecute(AppBriefInfo mAppType) {
			mLoading = false;
			mDialog.dismiss();
			// Three outcomes: null after all retries opens the retry dialog, a status other than
			// success shows a server error toast, and success replaces mAppBriefInfo.
			if(!cancel) {
				if (mAppType == null)
					setupNoDataDialog();
				else if (!mAppType.getStatus().equals("success"))
					PopupDialog.displayServerErrorToast(AppListActivity2.this);
				else {
					mAppBriefInfo = mAppType;
					// An empty result swaps the list section for the empty-result section and puts
					// the page back into the flipper.
					if(mAppType.getApps().size() == 0) {
						((RelativeLayout)mRecommendAppList.findViewById(R.id.assistant_app_recommend_list_layout)).setVisibility(View.GONE);
						((RelativeLayout)mRecommendAppList.findViewById(R.id.assistant_app_recommend_null_layout)).setVisibility(View.VISIBLE);
						mRecommendAppList.invalidate();
						
						// With one page in the child flipper, the first page of the flipper's
						// first child is removed before mRecommendAppList is added again at index
						// 0.
						if(mChildViewFlipper.getChildCount() == 1)
							((ViewFlipper)mViewFlipper.getChildAt(0)).removeViewAt(0);
						addViewToFlipper(mRecommendAppList, 0);
					}
					else
						initRecommendAppLayout();
				}	
			}
			
		}
		
		/**
		 * Retry starts a new task with a fresh counter that reads the same search fields; confirm
		 * only closes the dialog.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(AppListActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			TextView body_txt = (TextView)dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			body_txt.setText(R.string.network_error);
			
			CustomButton cancel_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			cancel_btn.setText(R.string.ecofootprint_upload_retry);
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new LoadAppByNameTask().execute();
					dialog.dismiss();
				}
			});
			
			CustomButton ok_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			ok_btn.setText(R.string.btnConfirm);
			ok_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			CustomButton gone_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			gone_btn.setVisibility(View.GONE);
			
			dialog.show();
		}
	}

	private void initRecommendAppLayout() {
		// Each build inflates a new footer layout, which the paging and search handlers remove
		// again before the next load.
		final ListView appList = (ListView) mRecommendAppList.findViewById(R.id.box_list_listview);
		final LinearLayout buttonLayout = (LinearLayout) inflater.inflate(R.layout.assistant_app_recommend_list_item_button, null, false);
		
		setupPageButtonOnListView(appList, buttonLayout);
		// The adapter shows the apps of the latest page held in mAppBriefInfo.
		mAppRecommendAdapter = new AppRecommendAdapter(this, mAppBriefInfo.getApps());
		appList.setAdapter(mAppRecommendAdapter);
		appList.setOnItemClickListener(appRecommendItemClickListner);

		final CustomButton searchButton = (CustomButton) mRecommendAppList.findViewById(R.id.assistant_app_recommemd_keyword_search_btn);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayKeywordDialog(appList, buttonLayout);
			}
		});
		
		// Replaces the earlier page the same way as the empty-result path, but shows the list
		// section instead.
		if(mChildViewFlipper.getChildCount() == 1)
			((ViewFlipper)mViewFlipper.getChildAt(0)).removeViewAt(0);
		
		((RelativeLayout)mRecommendAppList.findViewById(R.id.assistant_app_recommend_list_layout)).setVisibility(View.VISIBLE);
		((RelativeLayout)mRecommendAppList.findViewById(R.id.assistant_app_recommend_null_layout)).setVisibility(View.GONE);
		addViewToFlipper(mRecommendAppList, 0);
	}
	
	private void setupPageButtonOnListView(final ListView appList, final LinearLayout buttonLayout) {
		// -1 marks a reply with no next page. Example: a first search whose reply has nextPageNo 2
		// hides only the previous button; a later page with no next page hides the next button; a
		// new search with no next page gets no footer at all.
		int pageNumber = -1;
		if (mAppBriefInfo.getNextPageNo() != null)
			pageNumber = Integer.parseInt(mAppBriefInfo.getNextPageNo());
		
		if (isDoNewSearch && pageNumber == -1)
			return;

		final Button nextButton = (Button) buttonLayout.findViewById(R.id.next_page_btn);
		final Button preButton = (Button) buttonLayout.findViewById(R.id.pre_page_btn);
		
		if(isDoNewSearch && pageNumber > 1)
			preButton.setVisibility(View.GONE);
		
		if(!isDoNewSearch && pageNumber == -1)
			nextButton.setVisibility(View.GONE);
		
		setupPageButtonListener(appList, buttonLayout, nextButton, preButton, pageNumber);
		appList.addFooterView(buttonLayout);
	}
	
	private void setupPageButtonListener(final ListView appList, final LinearLayout buttonLayout, 
			final Button nextButton, final Button preButton, final int page) {
		// Next uses the server's nextPageNo as the requested page and counts currentPageNumber up;
		// the footer is removed so the rebuilt list can add a fresh one.
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isDoNewSearch = false;
				currentPageNumber++;
				paramsAppPageNo = mAppBriefInfo.getNextPageNo();
				List<BasicNameValuePair> params = APIUtils.setupAPIParams(AppListActivity2.this);
				params.add(new BasicNameValuePair("title", paramsTitle));
				params.add(new BasicNameValuePair("appTypeId", paramsAppTypeId));
				params.add(new BasicNameValuePair("pageNo", paramsAppPageNo));
				appList.removeFooterView(buttonLayout);
				new LoadAppByNameTask().execute();
			}
		});
		
		preButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// page holds the next page number from the time the footer was built. A value of 3,
				// or -1 from page 2, counts as going back to the first page, which restores the
				// first-page button layout.
				if(page == 3 || (page == -1 && currentPageNumber <= 2))
					isDoNewSearch = true;
				else
					isDoNewSearch = false;
				
				// Example: on page 3, previous requests page 2 and currentPageNumber becomes 2.
				if(currentPageNumber > 1)
					paramsAppPageNo = String.valueOf(currentPageNumber - 1);
				currentPageNumber--;
				
				List<BasicNameValuePair> params = APIUtils.setupAPIParams(AppListActivity2.this);
				params.add(new BasicNameValuePair("title", paramsTitle));
				params.add(new BasicNameValuePair("appTypeId", paramsAppTypeId));
				params.add(new BasicNameValuePair("pageNo", paramsAppPageNo));
				appList.removeFooterView(buttonLayout);
				new LoadAppByNameTask().execute();
			}
		});
	}
	
	private AdapterView.OnItemClickListener appRecommendItemClickListner = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions at or past the app count belong to the paging footer row, so those taps
			// are ignored.
			if (position >= mAppBriefInfo.getApps().size())
				return;
			// LoadAppDetailsTask reads the chosen id from paramsAppId when it runs.
			paramsAppId = mAppBriefInfo.getApps().get(position).getId();
			new LoadAppDetailsTask().execute();
		}
	};
	
	private class LoadAppDetailsTask extends AsyncTask<Void, Void, AppDetailInfo> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private static final String RPC_METHOD = "GetAppDetail";
		private int mRetry = 0;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(AppListActivity2.this);
			mDialog.setTitle(AppListActivity2.this.getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(AppListActivity2.this.getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					mLoading = false;	
					cancel = true;
				}
				
			});
		}

		@Override
		protected AppDetailInfo doInBackground(Void... param) {
			mLoading = true;
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(AppListActivity2.this);
			params.add(new BasicNameValuePair("id", paramsAppId));

			// The outer mAppDetailInfo field is written from the background thread, retrying while
			// the reply is null up to max_retry_number attempts; onPostExecute's parameter of the
			// same name hides the field but holds the same object.
			mAppDetailInfo = null;
			while (mAppDetailInfo == null
					&& mRetry < AppListActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
				mAppDetailInfo = GsonObjectLoader.loadObject(AppDetailInfo.class, RPC_METHOD, params);
				mRetry++;
			}

			return mAppDetailInfo;
		}

		@Override
		protected void onPostExecute(AppDetailInfo mAppDetailInfo) {
			mLoading = false;
			mDialog.dismiss();
			if(!cancel) {
				if (mAppDetailInfo == null)
					setupNoDataDialog();
				else if (!mAppDetailInfo.getStatus().equals("success"))
					PopupDialog.displayServerErrorToast(AppListActivity2.this);
				else { 
					// The result is kept in appActivities, because setupButtonsOnDetailPage
					// decides from it whether to show the download button. Back from the store, the
					// app opens only when it was not installed before.
					boolean wasInstalled = isBackFromMarket && appActivities.size() > 0;
					// appActivities lists the package's installed activities. The && above reads
					// its old value only on a store return. Outside a store return, tapping an app
					// that is already installed opens it at once instead of showing the detail
					// page.
					appActivities = AppManager.getInstance(pm).isAppInstalled(mAppDetailInfo.getPackageName());
					if(appActivities.size() > 0 && !wasInstalled) {
						Intent intent = getPackageManager().getLaunchIntentForPackage(mAppDetailInfo.getPackageName());
						startActivity(intent);
					}
					else{
						// A normal load builds a new detail page; a store return only refreshes
						// the download button on the page already shown and then clears the flag.
						if(!isBackFromMarket)
							setupAppDetailPage();
						else {
							setupButtonsOnDetailPage();
							isBackFromMarket = false;
						}
					}
				}	
			}		
		}
		
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(AppListActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			TextView body_txt = (TextView)dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			body_txt.setText(R.string.network_error);
			
			CustomButton cancel_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			cancel_btn.setText(R.string.ecofootprint_upload_retry);
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new LoadAppDetailsTask().execute();
					dialog.dismiss();
				}
			});
			
			CustomButton ok_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			ok_btn.setText(R.string.btnConfirm);
			ok_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			CustomButton gone_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			gone_btn.setVisibility(View.GONE);
			
			dialog.show();
		}
	}
	
	private void setupAppDetailPage() {
		Display display = getWindowManager().getDefaultDisplay();
		// Screens at least 720 pixels tall get the larger detail layout.
		if(display.getHeight() >= 720)
			mRecommendAppDetail = (RelativeLayout) inflater.inflate(R.layout.assistant_app_recommend_detail_layout_1280, null);
		else
			mRecommendAppDetail = (RelativeLayout) inflater.inflate(R.layout.assistant_app_recommend_detail_layout, null);
		
		// setupButtonsOnDetailPage reads appActivities, which the detail task sets just before
		// calling this method.
		setupAppDetailsOnTextView();
		setupButtonsOnDetailPage();
		
		ImageView appIcon = (ImageView) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_detail_appIcon);
		loadHttpIcon(appIcon, mAppDetailInfo.getProfileImg());
		
		LinearLayout starRateLayout = (LinearLayout) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_detail_starRate_layout);
		countAndDrawStarRate(starRateLayout, mAppDetailInfo.getRating());
		
		LinearLayout imgListLayout = (LinearLayout) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_detail_imageList_layout);
		// Splits each image entry into full-size and thumbnail URL arrays of the same length.
		String[] imgUrl = new String[mAppDetailInfo.getImgList().size()];
		String[] thumbUrl = new String[mAppDetailInfo.getImgList().size()];
		for(int i = 0; i < mAppDetailInfo.getImgList().size(); i++) {
			imgUrl[i] = mAppDetailInfo.getImgList().get(i).getImg();
			thumbUrl[i] = mAppDetailInfo.getImgList().get(i).getThumb();
		}
		displayAppImageList(imgListLayout, imgUrl, thumbUrl);

		// The page goes on the first tab, and the detail title is pushed for the back handler to
		// pop later.
		addViewAndDisplay(mRecommendAppDetail, 0);
		pushWindowTitle(getString(R.string.myAppInfo), 0);
	}
	
	private void setupAppDetailsOnTextView() {
		((TextView) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_detail_appType)).setText(mAppDetailInfo.getType());
		((TextView) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_detail_appName)).setText(mAppDetailInfo.getName());
		((TextView) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_detail_companyName)).setText(mAppDetailInfo.getCompanyName());
		((TextView) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_detail_version)).setText(mAppDetailInfo.getVersion());
		((TextView) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_detail_appSize)).setText(mAppDetailInfo.getFileSize());
		((TextView) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_detail_description)).setText(mAppDetailInfo.getFullDesc());
	}
	
	private void setupButtonsOnDetailPage() {
		downloadButton = (CustomButton) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_download_btn);
		// No installed activity means the download button is shown and wired; otherwise it is
		// hidden.
		if (appActivities.size() == 0)
			setupDownloadButton();
		else
			downloadButton.setVisibility(View.GONE);
	}
	
	private void setupDownloadButton() {
		downloadButton.setVisibility(View.VISIBLE);
		downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The URI is built at click time from mAppDetailInfo, so it follows whichever
				// detail was loaded last.
				String APP_MARKET_URL = "market://details?id=";
				APP_MARKET_URL += mAppDetailInfo.getPackageName();

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_MARKET_URL));
				startActivity(intent);
			}
		});
	}
	
	public void countAndDrawStarRate(LinearLayout mLinearLayout, String rate) {
		// Always draws five stars, the first starRate of them lit. Example: rate "3" lights three
		// and leaves two dim, 7 lights all five, and 0 or less lights none; rate must parse as a
		// whole number.
		int starRate = Integer.parseInt(rate);
		mLinearLayout.removeAllViews();

		for (int i = 0; i < 5; i++) {
			ImageView starImage = new ImageView(this);
			if (i < starRate) 
				starImage.setImageResource(R.drawable.ic_collect_on);
			else
				starImage.setImageResource(R.drawable.ic_collect_off);
			
			mLinearLayout.addView(starImage);
		}
	}
	
	
	/**
	 * Both callbacks only log the URL.
	 */
	private com.google.android.imageloader.ImageLoader.Callback imageListLoadedCallback = new ImageLoader.Callback() {
		
		@Override
		public void onImageLoaded(ImageView imageView, String url) {
			Log.d("imageList onImageLoaded", "url: " + url);
		}
		
		@Override
		public void onImageError(ImageView imageView, String url, Throwable error) {
			Log.d("imageList onImageError", "url: " + url);
			
		}
	};

	public void displayAppImageList(LinearLayout mLinearLayout, String[] imgUrl, String[] thumbUrl) {
		// Rebuilds the row with one image per full-size URL, each stretched by FIT_XY to the width
		// and height from the dimension resources.
		mLinearLayout.removeAllViews();
		
		int imageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.app_detail_image_width);
		int imageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.app_detail_image_height);
		for(String url: imgUrl) {
			ImageView thumbImage = new ImageView(this);
			thumbImage.setScaleType(ImageView.ScaleType.FIT_XY);
			
			setHttpImages(thumbImage, url);
			
			mLinearLayout.addView(thumbImage, new ViewGroup.LayoutParams(imageWidth, imageHeight));
		}
	}
	
	private void setHttpImages(ImageView mImageView, String url) {
		// The shared loader is fetched on first use and reused afterwards.
		if(mImageLoader == null)
			mImageLoader = ImageLoader.get(mContext);
		mImageLoader.bind(mImageView, url, imageListLoadedCallback);
	}
	
	private View.OnKeyListener keywordDialogKeyListener =  new View.OnKeyListener() {
		public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
			boolean imm_done = false;
			// Key code 66 hides the soft keyboard and consumes the event; any other key returns
			// false, so default handling continues.
			if (arg1 == 66) {
				InputMethodManager mgr = (InputMethodManager) AppListActivity2.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(mKeywordAutoCompleteText.getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);
				imm_done = true;
			}
			return imm_done;
		}
	};
		
	private void loadHttpIcon(ImageView mImageView, String url) {
		// Icons use a separate lazy-loading loader rather than the mImageLoader used for the
		// screenshots.
		tw.com.ralvivan.imove.utils.lazyloading.ImageLoader iconLoader = tw.com.ralvivan.imove.utils.lazyloading.ImageLoader.getInstance(mContext);
		iconLoader.DisplayImage(url, this, mImageView);
	}
	
	private void displayKeywordDialog(final ListView appList, final LinearLayout buttonLayout) {
		final Dialog dialog = new Dialog(AppListActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.keyword_search_dialog_layout);
		dialog.setCancelable(true);
		
		// keyword and mKeywordAutoCompleteText are the same view, looked up twice by one id.
		final EditText keyword = (EditText) dialog.findViewById(R.id.keyword_search_dialog_content_txt);
		
		mKeywordAutoCompleteText = (CustomAutoCompleteView) dialog.findViewById(R.id.keyword_search_dialog_content_txt); 
		mKeywordAutoCompleteText.setThreshold(0);
		mKeywordAutoCompleteText.setOnKeyListener(keywordDialogKeyListener);
		
		// Prefill order: the current search title, then the keyword saved in the activity's
		// preferences, then empty; a saved keyword also becomes paramsTitle.
		if(paramsTitle == null) {
			paramsTitle = getPreferences(MODE_PRIVATE).getString("keyword", null);
			if(paramsTitle == null)
				keyword.setText("");
			else
				keyword.setText(paramsTitle);
		}
		else
			keyword.setText(paramsTitle);
		
		final InputMethodManager manager = (InputMethodManager) AppListActivity2.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mKeywordAutoCompleteText.addTextChangedListener(new TextWatcher(){
        	@Override
			public void afterTextChanged(Editable s) {
				Log.d( "seachScreen", "afterTextChanged: " + s.toString() );
				if (!manager.isActive() )
				Log.d("inputManager", "close"); 
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				Log.d( "seachScreen", "beforeTextChanged: " + s.toString() );
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				Log.d( "seachScreen", "onTextChanged:" + s.toString() );
				// Clearing the text resets isAutoCompleteDone so suggestions load again; otherwise
				// every change starts a task until one returns a non-empty list.
				if(s.toString().equals(""))
				{   isAutoCompleteDone = false;
				    Log.d( "seachScreen", "afterTextChanged, String is empty");
				} else if(!isAutoCompleteDone) {
		        			new LoadAutoCompleteTask(s.toString()).execute();
				}
			}
         });
		
		final CustomButton search_btn = (CustomButton) dialog.findViewById(R.id.keyword_search_dialog_search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignored while a load runs. Otherwise the keyword is saved to preferences, paging
				// resets to a new search on page 1, and the old footer is removed before loading.
				if(!mLoading) {
					paramsTitle = keyword.getText().toString();
					SharedPreferences myPref = getPreferences(MODE_PRIVATE);
					myPref.edit().putString("keyword", paramsTitle).commit();

					isDoNewSearch = true;
					currentPageNumber = 1;
					paramsAppPageNo = null;
					appList.removeFooterView(buttonLayout);
					new LoadAppByNameTask().execute();
					dialog.dismiss();
				}
			}
		});
		
		final Button close = (Button) dialog.findViewById(R.id.keyword_search_dialog_close_btn);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void reSetupBackKeyAndGoMainMenuKey() {
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In edit mode this only opens the remind dialog, but the btn_back message below
				// is still sent; the handler ignores it while mAppInEditPage is true.
				if(mCurrentSelectIndex == 0 && mAppInEditPage) {
					showRemindDialog(R.id.btn_back);
				}
				else {
					// With one page or none left, the task moves to the background and the
					// activity finishes, returning before the title message.
					if (mChildViewFlipper.getChildCount() <= 1) {
						moveTaskToBack(true);
						finish();	
						return;
					}
					else {
						// Otherwise the previous page is shown and the last page removed, so the
						// child flipper works as a page stack.
						mChildViewFlipper.showPrevious();
						mChildViewFlipper.removeViewAt(mChildViewFlipper.getChildCount() -1);
					}
				}
				
				if (rightMenuHandler != null) {
					Message msg = Message.obtain();
					msg.what = R.id.btn_back;
					rightMenuHandler.sendMessage(msg);
				}
			}
		});

		mButtonHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The home button asks first in edit mode; otherwise it finishes the activity.
				if(mCurrentSelectIndex == 0 && mAppInEditPage)
					showRemindDialog(R.id.btn_home);
				else 
					finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){ 
		// The home key either asks first or starts the launcher's home screen, and in both cases
		// then falls through to the default handler.
		if(keyCode == KeyEvent.KEYCODE_HOME){ 
			if(mCurrentSelectIndex == 0 && mAppInEditPage)
				showRemindDialog(keyCode);
			else {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
		}
		else if (mCurrentSelectIndex == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on the first tab goes through the back button's listener, so the key and the
			// button behave alike.
			if(mAppInEditPage)
				showRemindDialog(keyCode);
			else
				mButtonBack.performClick();
			return true;
		}
	
	  // Other keys go on to the default handler; back on the first tab is consumed above.
	  return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * keycode is either a KeyEvent code or a view id (R.id.btn_back or R.id.btn_home), and the
	 * abandon button acts on whichever it received.
	 */
	private void showRemindDialog(final int keycode) {
		final Dialog dialog = new Dialog(AppListActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.exit_warning_dialog_layout);
		dialog.setCancelable(false);
		TextView body_text = (TextView)dialog.findViewById(R.id.exit_warning_dialog_body_txt);
		body_text.setText(R.string.editNotComplete);
		
		CustomButton cancel_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
		cancel_btn.setText(R.string.abandon);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Edit mode is cleared before performClick so the back listener leaves the page
				// instead of reopening this dialog; the title stack is popped afterwards.
				if(keycode == KeyEvent.KEYCODE_BACK || keycode == R.id.btn_back) {
					mAppInEditPage = false;
					mButtonBack.performClick();
					firstWindowTitle.pop();
					setWindowTitle(firstWindowTitle.peek());
				}
					
				else if(keycode == KeyEvent.KEYCODE_HOME) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				}
				else if(keycode == R.id.btn_home)
					finish();
				
				dialog.dismiss();
			}
		});
		
		// Continue only closes the dialog, so edit mode stays on.
		CustomButton continue_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_left_btn);
		continue_btn.setText(R.string.backToEdit);
		continue_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
			}
		});
		
		CustomButton gone_btn = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_right_btn);
		gone_btn.setVisibility(View.GONE);
		
		dialog.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Back from the store on the detail page (two children on the only tab) reloads the
		// details, so the download button matches whether the app is now installed.
		if(mCurrentSelectIndex == 0 && mChildViewFlipper.getChildCount() == 2)  {
			// Posting through a Handler created here runs the reload on the main thread after
			// onResume returns.
			RefreshButtonHandler refreshHandler = new RefreshButtonHandler();
			Message msg = Message.obtain();
			msg.what = REFRESH_BUTTON_LAYOUT;
			refreshHandler.sendMessage(msg);
		}
	}

	private class RefreshButtonHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_BUTTON_LAYOUT: {
				// The flag makes LoadAppDetailsTask refresh the open detail page instead of
				// building a new one.
				isBackFromMarket = true;
				new LoadAppDetailsTask().execute();
				break;
			}
			}
		}
	}
	
	
	
    private class LoadAutoCompleteTask extends AsyncTask<Void, Void, KeywordCorrection>  {
    	private String mWord = null;
    	public LoadAutoCompleteTask(String word) {
    		mWord = word;
    	}
	    @Override
	   	protected KeywordCorrection doInBackground(Void... params) {
	       	final Class<KeywordCorrection> c = KeywordCorrection.class;
	       	// The typed word is URL-encoded into the suggestion server URL template from
	       	// resources.
	       	final String suggestion_url = getString(R.string.openFindSuggestServerUrl,URLEncoder.encode(mWord));
	    	final KeywordCorrection mCorrection = GsonObjectLoader.loadOpenFindObject(c, suggestion_url);
	       	return mCorrection;
	   	}
	    
	    @Override
		protected void onPostExecute(KeywordCorrection result) {
		    // A null reply or an empty keyword list leaves isAutoCompleteDone false, so the next
		    // text change asks again.
		    if (result != null) {
		    	String[] suggestions;
				suggestions =new String[result.getKeyword().size()];
				for(int i = 0; i < result.getKeyword().size() ; i++)
					suggestions[i] = result.getKeyword().get(i).getText();

		    	if(suggestions.length != 0) { 
					// A new adapter replaces the earlier suggestions on the dialog's auto-complete
					// view.
					mAutoCompleteAdapter = new ArrayAdapter<String>(AppListActivity2.this,R.layout.list_item,suggestions);
					mAutoCompleteAdapter.setNotifyOnChange(true);
					mKeywordAutoCompleteText.setAdapter(mAutoCompleteAdapter);
					mAutoCompleteAdapter.notifyDataSetChanged();	
					mKeywordAutoCompleteText.postInvalidate();
					
					isAutoCompleteDone = true;
				}
			}
		}
    }
    
    @Override
	public void onStart(){
		super.onStart();
    	// Sends a resume broadcast and registers this activity as started with the application.
    	Intent i = new Intent("com.caltazo.action.lifego_resume");
		sendBroadcast(i);
		IMoveApplication.activityStarted();
 	}
	
    @Override
	protected void onStop(){
    	// The stop is recorded before the background check, so that check counts this activity as
    	// stopped; only then is the pause broadcast sent.
    	IMoveApplication.activityStopped();
    	if(IMoveApplication.isApplicationOnBackground()){
			Intent i = new Intent("com.caltazo.action.lifego_pause");
			Log.i("MonitorApps", "LifeGO+ 已在背景");
			sendBroadcast(i);
    	}
		super.onStop();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
}

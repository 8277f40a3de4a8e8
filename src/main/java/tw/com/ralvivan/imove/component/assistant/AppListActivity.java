/*
 * Shows the user's chosen launcher entries in a grid on the first tab and app recommendations from
 * a server on the second tab, keeping the chosen entries in a SQLite table through the generated
 * DAO classes. onCreate seeds the table with three default rows when it is empty, loads the rows
 * into mStoredAppList (taking icons and labels from PackageManager) and binds that list to the
 * grid. The edit button builds a candidate list on a worker thread, then a Handler inflates a
 * drag-and-drop editor that works on a copy; mStoredAppList is replaced and written back to the
 * table only when the user finishes. The recommendation tab runs AsyncTasks that call the search
 * and detail APIs with retries, page through results with footer buttons, and add or remove a
 * recommended app's activities in the stored list. Back, home and key handling check
 * mAppInEditPage and the two title stacks, so leaving an unfinished edit asks the user first.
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
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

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
import tw.com.ralvivan.imove.widget.GenericListDialogAdapter;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * Relies on the superclass for the view flippers, the title helpers, mProgressDialog, mLoading,
 * the menu and back/home buttons, mCurrentSelectIndex and rightMenuHandler; the code here reads
 * and assigns these but never declares them.
 */
public class AppListActivity extends DefaultLayoutWithMapActivity {

	private static final String TAG = "AppListActivity";

	/**
	 * Message code that onResume posts to RefreshButtonHandler to reload the detail page's
	 * buttons.
	 */
	private static final int REFRESH_BUTTON_LAYOUT = 0x0101;

	/**
	 * These three package names are left out of the edit candidates in reloadInstallAppList,
	 * compared as exact package-name strings.
	 */
	private static final String CURRENT_PACKAGE_NAME = "tw.com.ralvivan.imove";
	private static final String HTC_CAR_PACKAGE_NAME = "com.htc.AutoMotive";
	private static final String HTC_NAVI_PACKAGE_NAME = "com.caltazo.navi";

	private Context mContext;
	private PackageManager pm;
	private AppManager am;
	private List<ResolveInfo> mInstalledAppList;
	private RelativeLayout mAppGridLayout;
	private GridView gv_applist;
	private RelativeLayout mRecommendAppList;

	private LayoutInflater inflater;
	
	private AppBriefInfo mAppBriefInfo;
	private AppRecommendAdapter mAppRecommendAdapter;
	
	/**
	 * True from the moment the edit Handler shows the editor until finish or an abandon choice
	 * clears it; back, home and onKeyDown read it to decide whether to show the reminder dialog
	 * instead of leaving.
	 */
	private boolean mAppInEditPage;
	
	/*******************Edit data storage********************/
	private ArrayList<ExtendedMyApp> mStoredAppList;
	/**
	 * Edit-time copy of mStoredAppList, refilled each time the editor opens; the destination list
	 * changes only this copy, and only the finish button copies it back, so cancelling leaves the
	 * grid's list as it was. addAll copies references, so both lists hold the same ExtendedMyApp
	 * objects.
	 */
	private ArrayList<ExtendedMyApp> mClonedStoredAppList;
	/**
	 * Installed activities not already stored, rebuilt and sorted by reloadInstallAppList on each
	 * edit click; the editor's source list shows it.
	 */
	private ArrayList<ExtendedMyApp> mCandidateAppList;
	/**
	 * Activity names of the stored entries, rebuilt before each candidate filter so the lookup per
	 * installed activity is a hash check rather than a list scan.
	 */
	private HashSet<String> mStoredAppHash;
	
	/**
	 * Sent from the edit worker thread so the editor views are built on the thread that owns the
	 * Handler.
	 */
	private final int MESSAGE_APP_EDIT = 1;
	private Button mEditBtn;
	
	/**
	 * Parallel to DEFAULT_APP_ACTIVITY_NAME and DEFAULT_APP_LABEL by index; initDB reads entry i
	 * from all three for i below TOTAL_APP_NUMBER, which comes from the label array, so the three
	 * arrays must keep the same length.
	 */
	private final String[] DEFAULT_APP_PACKAGE_NAME = new String[]{
			"com.aupeo.AupeoNextGen",
			"com.htc.calendar",
			"com.htc.android.mail"
	};

	private final String[] DEFAULT_APP_ACTIVITY_NAME = new String[]{
			"com.aupeo.AupeoNextGen.activity.Splash",
			"com.htc.calendar.LaunchActivity",
			"com.htc.android.mail.MultipleActivitiesMain"
	};
	
	/**
	 * Keyed by activity name. In loadAppFromDB, an uninstalled entry whose activity is a key here
	 * is kept and shown with this bundled icon; an uninstalled entry whose activity is not a key
	 * is deleted from the table.
	 */
	private final HashMap<String, Integer> DEFAULT_HASH_APP_ICON = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 2637015592356880379L;
		{
			put("com.aupeo.AupeoNextGen.activity.Splash", R.drawable.ic_app_aupeo);
			put("com.htc.calendar.LaunchActivity", R.drawable.ic_app_calendar);
			put("com.htc.android.mail.MultipleActivitiesMain", R.drawable.ic_app_email);
		}
	};
	
	private final String[] DEFAULT_APP_LABEL = new String[]{
			"AUPEO",
			"行事曆",
			"電子郵件"
	};
	
	/**
	 * Fallback labels for uninstalled default entries; loadAppFromDB looks one up only after the
	 * icon map has matched the same activity name, so it reads only keys that both maps share.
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
	 * Three with the arrays above; it bounds the seeding loop in initDB.
	 */
	private final int TOTAL_APP_NUMBER = DEFAULT_APP_LABEL.length;

	/*******************Edit UI setting************************/
	private ListViewDragDrop mCandidateAppListView = null;
	private ListViewDragDrop mStoredAppListView = null;
	private TouchListView mTransportAppListView = null;
	private AppDestinationAdapter mStoredAppAdapter = null;
	private AppSourceAdapter mCandidateAppAdapter = null;
	private TransportListAdapter mTransportAppListAdapter = null;
	/**
	 * Set false by the first edit click, which loads the installed activities once; later clicks
	 * reuse the cached mInstalledAppList.
	 */
	private boolean first_load = true;

	// Database
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private MyAppDao myAppDao;
	private SQLiteDatabase db;
	private Cursor cursor;

	private ImageView favorite;
	private AppType mAppType;
	private AppDetailInfo mAppDetailInfo;

	private ArrayAdapter<String> mAutoCompleteAdapter;
	private CustomAutoCompleteView mKeywordAutoCompleteText;
	private NewAppGridAdapter testGridAdapter;

	private String paramsTitle;
	private String paramsAppId;
	private String paramsAppTypeId;
	/**
	 * Page number sent with the search request; null for a first page, as a new keyword search
	 * sets it, otherwise the server's next page number or the page the previous button works out.
	 */
	private String paramsAppPageNo;
	/**
	 * Becomes true after a non-empty suggestion list has been applied, which stops further
	 * suggestion lookups until the search field is cleared.
	 */
	private boolean isAutoCompleteDone;
	/**
	 * Chooses the footer rules in setupPageButtonOnListView: true when the result being shown is
	 * treated as a first page.
	 */
	private boolean isDoNewSearch;
	/**
	 * One-based page the user is on; only the search start, the second-tab first load and the
	 * paging buttons change it.
	 */
	private int currentPageNumber;
	/**
	 * Activities that AppManager reports for the package of the detail being shown; set in
	 * LoadAppDetailsTask and read to pick download, add or delete.
	 */
	private List<ResolveInfo> appActivities;
	private CustomButton downloadButton;
	private CustomButton addButton;
	private CustomButton deleteButton;
	/**
	 * Set by RefreshButtonHandler so the next detail load refreshes only the buttons of the
	 * existing detail page instead of building a new one.
	 */
	private boolean isBackFromMarket;
	/**
	 * Created on first use in setHttpImages for the screenshot list; the app icon goes through a
	 * different, project-level lazy loader in loadHttpIcon.
	 */
	private ImageLoader mImageLoader;
	/**
	 * Null until a detail page has been built; the edit finish button checks it before refreshing
	 * that page's buttons.
	 */
	private RelativeLayout mRecommendAppDetail;

	/**
	 * The order matters: initActivity must set inflater before initViewFlipper inflates,
	 * initViewFlipper must find mEditBtn before setupEditButton wires it, and initInstalledAppList
	 * must create the lists before loadAppFromDB appends to mStoredAppList and setupAppGrid binds
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initDB();
		
		initActivity();

		initViewFlipper();
		
		setupEditButton();

		initInstalledAppList();
		
		loadAppFromDB();
		
		setupAppGrid();
		
		initHandler();
		
		// Runs last so its back and home listeners replace whatever the superclass installed on
		// those buttons.
		reSetupBackKeyAndGoMainMenuKey();
	}
	
	/**
	 * Sets up the two menu buttons and the first tab's grid page, and starts a title stack per
	 * tab.
	 */
	private void initViewFlipper(){
		//setup Assistant menu
		setRightMenuNum(2);
		
		String strTmp = getString(R.string.homeMyApp);
		setWindowTitle(strTmp);
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);
		
		strTmp = getString(R.string.myAppLuxgenRecommend);
		mButtonMenuSecond.setText(strTmp);
		mButtonMenuSecond.setTextOn(strTmp);
		mButtonMenuSecond.setTextOff(strTmp);
		
		Display display = getWindowManager().getDefaultDisplay();
		// Screens at least 720 pixels high get the larger grid layout; the edit handler and the
		// detail page use the same threshold.
		if (display.getHeight() >= 720) {
			mAppGridLayout = (RelativeLayout) inflater.inflate(R.layout.assistant_app_grid_layout_1280, null);
		} else {
			mAppGridLayout = (RelativeLayout) inflater.inflate(R.layout.assistant_app_grid_layout, null);
		}
		
		mEditBtn = (Button) mAppGridLayout.findViewById(R.id.btn_edit);
		addViewToFlipper(mAppGridLayout, 0);
		
		// One title stack per tab; rightMenuHandler shows the top of the selected tab's stack and
		// the back handling pops only while more than one title remains, so the title pushed here
		// stays at the bottom.
		firstWindowTitle = new Stack<String>();
		secondWindowTitle = new Stack<String>();
		firstWindowTitle.push(getString(R.string.homeMyApp));
		secondWindowTitle.push(getString(R.string.myAppRecommend));
		
	}

	@Override
	public void resetPoiBackground() {
	}

	@Override
	public void scrollPoiList(int position) {
	}

	/**
	 * Must run before any inflation; also fetches the shared AppManager that loadAppFromDB and
	 * addToMyApp use to test whether an activity is installed.
	 */
	private void initActivity() {
		inflater = LayoutInflater.from(this);

		pm = getPackageManager();
		am = AppManager.getInstance(pm);
		mContext = this;
	}

	/**
	 * Asks sqlite_master for a table with the given name, passed as a bound argument, and returns
	 * true when the query yields at least one row.
	 */
	public boolean isTableExists(SQLiteDatabase db, String tableName) {
		Cursor cursor = db
				.rawQuery(
						"select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
						new String[]{String.valueOf(tableName)});
		if (cursor != null) {
			if (cursor.getCount() >= 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens or creates the database named "imove-db" through the DAO's DevOpenHelper and keeps the
	 * writable handle in db, which loadAppFromDB queries directly and onDestroy closes.
	 */
	private void initDB() {
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "imove-db", null);

		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		myAppDao = daoSession.getMyAppDao();

		// if database is empty, insert default app
		if (myAppDao.count() == 0) {
			Log.d(TAG, "table is empty, insert default");
			for (int i = 0; i < TOTAL_APP_NUMBER; i++) {
				MyApp entity = new MyApp();
				entity.setPackageName(DEFAULT_APP_PACKAGE_NAME[i]);
				entity.setActivityName(DEFAULT_APP_ACTIVITY_NAME[i]);
				entity.setLabel(DEFAULT_APP_LABEL[i]);
				// Seeded rows are marked default and non-removable; loadAppFromDB keeps an entry
				// flagged default in the list even when its app is not installed.
				entity.setDefaultApp(true);
				entity.setRemoveable(false);
				entity.setDate(new Date());
				myAppDao.insert(entity);
			}
		} else {
			Log.d(TAG, "table is not empty, do nothing");
		}
	}
	
	/**
	 * Reads every row in ascending id order, resolves each through AppManager, and appends the
	 * rows that should be shown to mStoredAppList, which is also the grid adapter's data.
	 */
	public void loadAppFromDB() {
		String orderBy = MyAppDao.Properties.Id.columnName + " ASC";
		cursor = db.query(myAppDao.getTablename(), myAppDao.getAllColumns(), null, null, null, null, orderBy);
		MyApp myApp = new MyApp();
		while(cursor.moveToNext()) {
			// The same MyApp object is refilled for every row and wrapped in a new ExtendedMyApp
			// each time.
			myAppDao.readEntity(cursor, myApp, 0);
			ExtendedMyApp extendedMyApp = new ExtendedMyApp(myApp);
			ResolveInfo info = am.isAppInstalled(extendedMyApp);
			if (null != info) { //app installed on device
				extendedMyApp.setIcon(info.loadIcon(pm));
				extendedMyApp.setLabel(info.loadLabel(pm).toString());
			} else {
				// Uninstalled and not one of the bundled defaults: the row is dropped from the
				// table as well as from the list.
				if (!DEFAULT_HASH_APP_ICON.containsKey(extendedMyApp.getActivityName())) { //deleted recommend
					myAppDao.delete(extendedMyApp);
					continue; 
				} else {
					extendedMyApp.setIcon(getResources().getDrawable(DEFAULT_HASH_APP_ICON.get(extendedMyApp.getActivityName()))); //default app
					extendedMyApp.setLabel(DEFAULT_HASH_APP_LABEL.get(extendedMyApp.getActivityName()));
				}
			}
			// Example: an uninstalled seeded row matches the icon map and has the default flag, so
			// it is added with the bundled icon; an uninstalled row whose activity is in the map
			// but whose default flag is false gets an icon yet is not added and not deleted.
			if (extendedMyApp.getDefaultApp() || info != null) {
				mStoredAppList.add(extendedMyApp);
			}
		}
	}
	
	/**
	 * Replaces the whole table with the list's entries in list order, so the next loadAppFromDB
	 * reflects exactly what the list held; callers pass mStoredAppList after changing it.
	 */
	public void saveAppFromDB(ArrayList<ExtendedMyApp> list) {
		myAppDao.deleteAll();
		for (ExtendedMyApp app : list) {
			myAppDao.insert(app.toMyApp());
		}
	}
	
	/**
	 * Building the candidate list needs PackageManager label and icon loads per installed
	 * activity, so it runs on a worker thread while the progress dialog shows; the Handler
	 * dismisses the dialog when the editor is ready.
	 */
	private void setupEditButton() {
		mEditBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				mProgressDialog.show();

				// Build the candidate list off the UI thread
				Thread thread = new Thread() {
					@Override
					public void run() {
						if (first_load) {
							first_load = false;
							AppManager am = AppManager.getInstance(pm);
							mInstalledAppList = am.getInstalledAppList();
							Log.d(TAG, "mInstalledAppList size: " + mInstalledAppList.size());
						}
						
						// Rebuilds the candidates against the current stored list, so apps added
						// from the recommendation tab are not offered again.
						reloadInstallAppList();
						// Refreshes the edit copy from the live list so edits abandoned earlier do
						// not carry over.
						mClonedStoredAppList.clear();
						mClonedStoredAppList.addAll(mStoredAppList);

						// Views may only be touched on the UI thread, so the worker only posts a
						// message and the Handler inflates the editor.
						Message msg = Message.obtain();
						msg.what = MESSAGE_APP_EDIT;
						handler.sendMessage(msg);
					}
				};

				thread.start();
			}
		});
	}

	/**
	 * Also called again after a recommended app is added or removed, giving the grid a new adapter
	 * over mStoredAppList so it shows the changed list; the touch listener returns false so the
	 * grid still handles touches itself.
	 */
	private void setupAppGrid() {
		gv_applist = (GridView) mAppGridLayout.findViewById(R.id.app_grid);
		testGridAdapter = new NewAppGridAdapter(this, mStoredAppList);
		gv_applist.setAdapter(testGridAdapter);
		gv_applist.setOnItemClickListener(appOnItemClickListener);
		gv_applist.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	/**
	 * Created with the activity, so handleMessage runs on the UI thread; only MESSAGE_APP_EDIT is
	 * handled.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_APP_EDIT) {
				Log.d(TAG, "Get Message MESSAGE_APP_EDIT");

				RelativeLayout v;
				Display display = getWindowManager().getDefaultDisplay();
				int screenHeight = display.getHeight();
				
				// Three layout sizes by screen height: 1200 pixels picks the 1920 layout, 800
				// picks the 1280 layout, and 600 picks the base layout.
				if (screenHeight >= 1080) {
					v = (RelativeLayout) inflater
							.inflate(R.layout.app_edit_layout_1920, null, false);
				} else if (screenHeight >= 720) {
					v = (RelativeLayout) inflater
							.inflate(R.layout.app_edit_layout_1280, null, false);
				} else {
					v = (RelativeLayout) inflater
							.inflate(R.layout.app_edit_layout, null, false);
				}

				initAppLists(v);
				addViewAndDisplay(v, 0);
				mProgressDialog.dismiss();
				
				// From here on, back and home show the reminder dialog instead of leaving the
				// editor.
				mAppInEditPage = true;
				pushWindowTitle(getString(R.string.myAppEdit), 0);

			}
		}
	};

	/**
	 * Wires the finish, cancel and order buttons, then the three lists, all inside the freshly
	 * inflated editor view v.
	 */
	private void initAppLists(View v) {
		setupSelectAppFinishButton(v);
		setupSelectAppCancelButton(v);
		setupSelectAppOrderButton(v);
		setupSelectAppList(v);
	}

	private void setupSelectAppList(View v) {
		// candidate list setting
		mCandidateAppAdapter = new AppSourceAdapter(this, mCandidateAppList);
		// The source list shows the candidates built by reloadInstallAppList.
		mCandidateAppListView = (ListViewDragDrop) v
				.findViewById(R.id.app_edit_all_scenery_list);
		mCandidateAppListView.setAdapter(mCandidateAppAdapter);

		// stored list setting
		mStoredAppAdapter = new AppDestinationAdapter(this,
				mClonedStoredAppList, mCandidateAppAdapter);
		mStoredAppListView = (ListViewDragDrop) v
				.findViewById(R.id.app_edit_receive_list);
		// The destination list shows mClonedStoredAppList, not mStoredAppList, so drags change
		// only the copy.
		mStoredAppListView.setAdapter(mStoredAppAdapter);

		// transport list setting
		mTransportAppListAdapter = new TransportListAdapter(this,
				mCandidateAppList);
		// The transport list starts over the candidate list, but the order button replaces its
		// data with the destination's list before it is ever shown.
		mTransportAppListView = (TouchListView) v
				.findViewById(R.id.app_edit_scenery_drag_list);
		mTransportAppListView.setAdapter(mTransportAppListAdapter);

		// Links source, destination and transport lists with their adapters so dragged items move
		// between them.
		DragDropComponent<ExtendedMyApp> component = new DragDropComponent<ExtendedMyApp>(this);
		component.setSource(mCandidateAppListView, mCandidateAppAdapter);
		component.setDestination(mStoredAppListView, mStoredAppAdapter);
		component.setTransport(mTransportAppListView, mTransportAppListAdapter);
	}

	/**
	 * Commits the edit: copies the edited list into the grid's list, refreshes the grid, rewrites
	 * the table, then leaves the editor.
	 */
	private void setupSelectAppFinishButton(View v) {
		Button finish = (Button) v.findViewById(R.id.app_edit_finish_btn);
		finish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mStoredAppList.clear();
				mStoredAppList.addAll(mClonedStoredAppList);
				testGridAdapter.notifyDataSetChanged();
				saveAppFromDB(mStoredAppList);
				// Cleared before the simulated back click so the back listener pops the editor
				// page instead of showing the reminder dialog.
				mAppInEditPage = false;
				// A detail page built earlier may now show the wrong add or delete button because
				// the stored list changed.
				if (mRecommendAppDetail != null)
					setupButtonsOnDetailPage();
				mButtonBack.performClick();
			}
		});
	}
	
	/**
	 * Back is clicked while mAppInEditPage is still true, so the back listener shows the reminder
	 * dialog rather than discarding the edit at once.
	 */
	private void setupSelectAppCancelButton(View v) {
		Button cancel = (Button) v.findViewById(R.id.app_edit_cancel_btn);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mButtonBack.performClick();
			}
		});		
	}

	/**
	 * Toggles between drag mode, where candidates can be dropped on the stored list, and order
	 * mode, where the stored list is swapped for the reorderable transport list.
	 */
	private void setupSelectAppOrderButton(View v) {
		final TextView change_position = (TextView) v
				.findViewById(R.id.app_edit_change_position_txt);
		final Button scenery_btn = (Button) v
				.findViewById(R.id.app_edit_chose_scenery_btn);

		scenery_btn.setOnClickListener(new OnClickListener() {
			// Kept per listener, so each newly inflated editor starts in drag mode.
			private boolean isSortClicked = false;

			@Override
			public void onClick(View v) {
				if (isSortClicked) { // leave re-ordering, show the stored list again
					change_position
							.setBackgroundResource(R.drawable.btn_top_standalone_off);
					mStoredAppListView.setVisibility(View.VISIBLE);
					mTransportAppListView.setVisibility(View.GONE);
					// Leaving order mode hands the reordered list back to the destination adapter
					// so finish saves the new order.
					mStoredAppAdapter.setList(mTransportAppListAdapter.getList());
					mStoredAppAdapter.notifyDataSetChanged();
					isSortClicked = false;
					mCandidateAppListView.setEnable(true);
					mCandidateAppListView.setDraggable(true);
				} else { // re-order list
					change_position
							.setBackgroundResource(R.drawable.btn_top_standalone_on);
					mStoredAppListView.setVisibility(View.GONE);
					mTransportAppListView.setVisibility(View.VISIBLE);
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
		// Closes the handle opened in initDB only when it is still open.
		if (db.isOpen())
			db.close();
	}

	//Called by onCreate() only
	private void initInstalledAppList() {
		// Must run before loadAppFromDB, which appends to mStoredAppList.
		mStoredAppList = new ArrayList<ExtendedMyApp>();
		mClonedStoredAppList = new ArrayList<ExtendedMyApp>();
		mCandidateAppList = new ArrayList<ExtendedMyApp>();
		mStoredAppHash = new HashSet<String>();
	}

	/**
	 * Runs on the edit worker thread; builds candidates from the cached installed list minus the
	 * three excluded packages and any activity name already stored, each marked removable and not
	 * default, then sorts them with ExtendedMyApp's own ordering.
	 */
	private void reloadInstallAppList() {
		mStoredAppHash.clear();
		mCandidateAppList.clear();
		for (ExtendedMyApp app : mStoredAppList) {
			mStoredAppHash.add(app.getActivityName());
		}
		
		for (ResolveInfo info : mInstalledAppList) {
			// Matching is by activity name, so another activity of a stored package is still
			// offered.
			if (!info.activityInfo.packageName.equals(CURRENT_PACKAGE_NAME) && !info.activityInfo.packageName.equals(HTC_CAR_PACKAGE_NAME) && !info.activityInfo.packageName.equals(HTC_NAVI_PACKAGE_NAME) && !mStoredAppHash.contains(info.activityInfo.name)) {
				ExtendedMyApp tempApp = new ExtendedMyApp();
				tempApp.setActivityName(info.activityInfo.name);
				tempApp.setPackageName(info.activityInfo.packageName);
				tempApp.setLabel(info.loadLabel(pm).toString());
				tempApp.setIcon(info.loadIcon(pm));
				tempApp.setDefaultApp(false);
				tempApp.setRemoveable(true);
				mCandidateAppList.add(tempApp);
			}
		}
		Collections.sort(mCandidateAppList);
	}
	
	private OnItemClickListener appOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions index mStoredAppList directly because the grid adapter was built over that
			// same list.
			ExtendedMyApp info = mStoredAppList.get(position);
			// PackageManager returns null when the package has no launch intent, as for an app
			// that is not installed.
			Intent intent = pm.getLaunchIntentForPackage(info.getPackageName());
			if (intent != null) {
				// The stored activity replaces the launcher's default one, so packages with
				// several stored activities open the one tapped.
				intent.setClassName(info.getPackageName(), info.getActivityName());
				
				// Aupeo is launched in landscape mode
				if (info.getPackageName().equals("com.aupeo.AupeoNextGen")) {
					Log.d(TAG, "Click AupeoNextGen package");
					intent.putExtra("LANDSCAPE_MODE", true);
				}
				
				startActivity(intent);
			} else if (info.getPackageName().equals("com.aupeo.AupeoNextGen")) {
				// For the hard-coded package with no launch intent, a dialog offers its store
				// page; any other missing app only gets a toast.
				final Dialog dialog = new Dialog(AppListActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog.setContentView(R.layout.exit_warning_dialog_layout);
				dialog.setCancelable(false);

				TextView mMessage = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
				mMessage.setText(R.string.goDownload);

				CustomButton mOKBtn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
				mOKBtn.setText(R.string.yes);
				mOKBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The market scheme URI is resolved by the platform to the store page for
						// that package id.
						final String APP_MARKET_URL = "market://details?id=com.aupeo.AupeoNextGen";
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(APP_MARKET_URL));
						startActivity(intent);
						dialog.dismiss();
					}
				});

				CustomButton mCancelBtn = (CustomButton) dialog
						.findViewById(R.id.exit_warning_dialog_left_btn);
				mCancelBtn.setText(R.string.no);
				mCancelBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				CustomButton mNextBtn = (CustomButton) dialog
						.findViewById(R.id.exit_warning_dialog_right_btn);
				mNextBtn.setVisibility(View.GONE);
				dialog.show();
			} else {
				String strContent = mContext.getResources().getString(R.string.appNotInstalled);
				PopupDialog.createCustomToast(mContext, "", strContent);
			}

		}
	};

	/**
	 * Drives the titles and lazy loading for the tab menu and back messages; the back message is
	 * sent by the back button listener after it has changed the flipper.
	 */
	private void initHandler() {
		rightMenuHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case R.id.menu_first_btn:
					mCurrentSelectIndex = 0;
					setWindowTitle(firstWindowTitle.peek());

					break;

				case R.id.menu_second_btn:
					mCurrentSelectIndex = 1;
					
					// The first time the second tab is shown its flipper is empty, so a first
					// search starts with type id "1", page 1 and new-search footer rules; later
					// visits reuse the loaded page.
					if (mChildViewFlipper.getChildCount() == 0) {
						paramsAppTypeId = "1";
						isDoNewSearch = true;
						currentPageNumber = 1;
						
						mRecommendAppList = (RelativeLayout) inflater
								.inflate(
										R.layout.assistant_app_recommend_main_layout,
										null, false);
						new LoadAppByNameTask().execute();
						
					} 

					setWindowTitle(secondWindowTitle.peek());
					break;

				case R.id.btn_back:
					// Tab 0 pops its title only outside the editor; the editor's title is popped
					// in showRemindDialog, which handles leaving the editor.
					if (!mAppInEditPage && mCurrentSelectIndex == 0 && firstWindowTitle.size() > 1) { // in AppGrid page
						firstWindowTitle.pop();
						setWindowTitle(firstWindowTitle.peek());
					} 
					if (mCurrentSelectIndex == 1 && secondWindowTitle.size() > 1) { // in recommend page
						secondWindowTitle.pop();
						setWindowTitle(secondWindowTitle.peek());
					}
						
					break;
				}
			}
		};
	}

	/**
	 * Opens the detail for the tapped recommendation by loading it with LoadAppDetailsTask.
	 */
	private AdapterView.OnItemClickListener appRecommendItemClickListner = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Footer rows come after the data rows, so a tap on the paging footer has a position
			// past the app list and is ignored.
			if (position >= mAppBriefInfo.getApps().size())
				return;
			paramsAppId = mAppBriefInfo.getApps().get(position).getId();
			new LoadAppDetailsTask().execute();
		}
	};

	/**
	 * Binds the latest search result to the recommendation list, adds the paging footer and search
	 * button, and shows the page on the second tab.
	 */
	private void initRecommendAppLayout() {
		final ListView appList = (ListView) mRecommendAppList
				.findViewById(R.id.box_list_listview);
		final LinearLayout buttonLayout = (LinearLayout) inflater
				.inflate(R.layout.assistant_app_recommend_list_item_button,
						null, false);

		// Called before setAdapter, so any footer is added before the adapter is set.
		setupPageButtonOnListView(appList, buttonLayout);
		mAppRecommendAdapter = new AppRecommendAdapter(this,
				mAppBriefInfo.getApps());
		appList.setAdapter(mAppRecommendAdapter);
		appList.setOnItemClickListener(appRecommendItemClickListner);
		CustomButton searchButton = (CustomButton) mRecommendAppList
				.findViewById(R.id.assistant_app_recommemd_keyword_search_btn);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				displayKeywordDialog(appList, buttonLayout);
			}
		});

		// A page from an earlier search is removed first so each result replaces the shown page
		// instead of stacking on the second tab.
		if (mChildViewFlipper.getChildCount() == 1) {
			((ViewFlipper) mViewFlipper.getChildAt(1)).removeViewAt(0);
		}
		((RelativeLayout) mRecommendAppList
				.findViewById(R.id.assistant_app_recommend_list_layout))
				.setVisibility(View.VISIBLE);
		((RelativeLayout) mRecommendAppList
				.findViewById(R.id.assistant_app_recommend_null_layout))
				.setVisibility(View.GONE);
		
		// Undoes the empty-result state LoadAppByNameTask may have set on this same layout.
		addViewToFlipper(mRecommendAppList, 1);
	}
	
	/**
	 * Decides which paging buttons the footer shows from isDoNewSearch and the server's next page
	 * number, which must be a decimal integer string when present.
	 */
	private void setupPageButtonOnListView(final ListView appList, final LinearLayout buttonLayout) {	    
	    int pageNumber = -1;
		// pageNumber stays -1 when there is no next page.
		if (mAppBriefInfo.getNextPageNo() != null) {
			pageNumber = Integer.parseInt(mAppBriefInfo.getNextPageNo() );
	    }

		// Examples: new search with next "2" gives a footer with next only; page 2 of 3 (next "3",
		// not new) shows both; a last page (no next, not new) shows previous only; a new search
		// with no next page gets no footer.
		if (!isDoNewSearch || pageNumber != -1) {
			final Button nextButton = (Button)  buttonLayout.findViewById(R.id.next_page_btn);
			final Button preButton = (Button) buttonLayout.findViewById(R.id.pre_page_btn);
			
			if (isDoNewSearch && pageNumber > 1)
				preButton.setVisibility(View.GONE);
			if (!isDoNewSearch && pageNumber == -1)
				nextButton.setVisibility(View.GONE);
			
			setupPageButtonListener(appList, buttonLayout, nextButton, preButton, pageNumber);			
		    appList.addFooterView(buttonLayout);
		}	
	}

	/**
	 * Both buttons remove the footer before reloading because the reload adds a new footer to the
	 * same ListView, and keeping the old one would stack footers.
	 */
	private void setupPageButtonListener(final ListView appList, final LinearLayout buttonLayout, Button nextButton,
			Button preButton, final int page) {
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isDoNewSearch = false;
				// The counter is advanced before the request, so it already names the page being
				// loaded.
				currentPageNumber += 1;
				paramsAppPageNo = mAppBriefInfo.getNextPageNo();
				
				List<BasicNameValuePair> params = APIUtils
						.setupAPIParams(AppListActivity.this);
				params.add(new BasicNameValuePair("title", paramsTitle));
				params.add(new BasicNameValuePair("appTypeId", paramsAppTypeId));
				params.add(new BasicNameValuePair("pageNo", paramsAppPageNo));
				
				appList.removeFooterView(buttonLayout);
				
				new LoadAppByNameTask().execute();
				
			}
		});
		
		preButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A next page of 3, or none from page 2, marks the request as a new search so the
				// footer rules treat the result as a first page.
				if (page == 3 || (page == -1 && currentPageNumber <= 2))
					isDoNewSearch = true;
				else
					isDoNewSearch = false;
				
				// Example: on page 3 with currentPageNumber 3, the request asks for page "2" and
				// the counter drops to 2.
				if(currentPageNumber > 1)
					paramsAppPageNo = String.valueOf(currentPageNumber-1);
				
				currentPageNumber -= 1;
				
				List<BasicNameValuePair> params = APIUtils
						.setupAPIParams(AppListActivity.this);
				params.add(new BasicNameValuePair("title", paramsTitle));
				params.add(new BasicNameValuePair("appTypeId", paramsAppTypeId));
				params.add(new BasicNameValuePair("pageNo", paramsAppPageNo));
				
				appList.removeFooterView(buttonLayout);
				
				new LoadAppByNameTask().execute();
			}
		});
	}

	/**
	 * Runs the search API with the current title, type id and page number, retrying until a
	 * non-null result or the retry limit, then shows the list, an empty state, or an error.
	 */
	private class LoadAppByNameTask extends
			AsyncTask<Void, Void, AppBriefInfo> {

		private ProgressDialog mDialog;
		/**
		 * Set by cancelling the progress dialog; the request still runs, but its result is ignored
		 * in onPostExecute.
		 */
		private boolean cancel = false;
		private int mRetry = 0;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(AppListActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			// Cancelling clears the shared mLoading flag at once, so the search dialog accepts a
			// new search while this request may still be running.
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
		protected AppBriefInfo doInBackground(Void... param) {
			// Set here and cleared in onPostExecute or on cancel; the keyword dialog's search
			// button ignores clicks while it is true.
			mLoading = true;
			List<BasicNameValuePair> params = APIUtils
					.setupAPIParams(AppListActivity.this);
			params.add(new BasicNameValuePair("title", paramsTitle));
			params.add(new BasicNameValuePair("appTypeId", paramsAppTypeId));
			params.add(new BasicNameValuePair("pageNo", paramsAppPageNo));
			
			AppBriefInfo result = null;
			// Only a null result is retried; a reply with a failure status ends the loop at once.
			// Example: with a limit of 3 and three null replies, three calls are made and null is
			// returned.
			while (result == null
					&& mRetry < getResources().getInteger(
							R.integer.max_retry_number)) {
				result = GsonObjectLoader.loadObject(
						AppBriefInfo.class, "SearchApp", params);

				mRetry++;
			}
			return result;
		}

		@Override
		protected void onPostExecute(AppBriefInfo mAppType) {
			mLoading = false;
			mDialog.dismiss();

			if (!cancel) {
				// Null after all retries gives the retry dialog; a non-success status gives a
				// server error toast; an empty list shows the empty layout; otherwise the list is
				// rebuilt.
				if (mAppType == null) {
					setupNoDataDialog();
					
				} else if (!mAppType.getStatus().equals("success")) {
					PopupDialog.displayServerErrorToast(AppListActivity.this);
				} else if (mAppType.getApps().size() == 0) {
					// Stored even when empty so later paging and item taps read this result, not
					// an older one.
					mAppBriefInfo = mAppType;
					((RelativeLayout) mRecommendAppList.findViewById(R.id.assistant_app_recommend_list_layout)).setVisibility(View.GONE);
					((RelativeLayout) mRecommendAppList.findViewById(R.id.assistant_app_recommend_null_layout)).setVisibility(View.VISIBLE);			
					mRecommendAppList.invalidate();
				
					// Replaces an earlier page on the second tab, as initRecommendAppLayout does,
					// so the empty layout does not stack on it.
					if(mChildViewFlipper.getChildCount() == 1) {
						((ViewFlipper) mViewFlipper.getChildAt(1)).removeViewAt(0);
					}
					addViewToFlipper(mRecommendAppList, 1);
					
				}else {
					mAppBriefInfo = mAppType;
					initRecommendAppLayout();
				}
			}
		}
		
		/**
		 * Retry and confirm dialog shown after every attempt returned null.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(AppListActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);

			TextView mMessage = (TextView) dialog
					.findViewById(R.id.exit_warning_dialog_body_txt);
			mMessage.setText(R.string.network_error);

			/********************* retry button ******************************/
			CustomButton retryButton = (CustomButton) dialog
					.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A new task starts with its retry count at zero and reads the same title,
					// type and page fields.
					new LoadAppByNameTask().execute(new Void[0]);
					dialog.dismiss();
				}
			});

			/********************* OK button ******************************/
			CustomButton cancelButton = (CustomButton) dialog
					.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			CustomButton nextButton = (CustomButton) dialog
					.findViewById(R.id.exit_warning_dialog_right_btn);
			nextButton.setVisibility(View.GONE);
			dialog.show();
		}
	}

	/**
	 * Builds and shows the detail page for mAppDetailInfo; it needs appActivities to be set first,
	 * since the button choice depends on it.
	 */
	private void setupAppDetailPage() {
		Display display = getWindowManager().getDefaultDisplay();
		// Same 720-pixel threshold as the grid layout.
		if (display.getHeight() >= 720) {
			mRecommendAppDetail = (RelativeLayout) inflater.inflate(
					R.layout.assistant_app_recommend_detail_layout_1280, null);
		} else {
			mRecommendAppDetail = (RelativeLayout) inflater.inflate(
					R.layout.assistant_app_recommend_detail_layout, null);
		}

		setupAppDetailsOnTextView();
		setupButtonsOnDetailPage();

		ImageView appIcon = (ImageView) mRecommendAppDetail
				.findViewById(R.id.assistant_app_recommend_detail_appIcon);
		// The icon uses the project-level lazy loader, while the screenshots below go through the
		// other image loader.
		loadHttpIcon(appIcon, mAppDetailInfo.getProfileImg());

		LinearLayout starRateLayout = (LinearLayout) mRecommendAppDetail
				.findViewById(R.id.assistant_app_recommend_detail_starRate_layout);
		countAndDrawStarRate(starRateLayout, mAppDetailInfo.getRating());

		LinearLayout imgListLayout = (LinearLayout) mRecommendAppDetail
				.findViewById(R.id.assistant_app_recommend_detail_imageList_layout);

		String[] imgUrl = new String[mAppDetailInfo.getImgList().size()];
		String[] thumbUrl = new String[mAppDetailInfo.getImgList().size()];
		for (int i = 0; i < mAppDetailInfo.getImgList().size(); i++) {
			imgUrl[i] = mAppDetailInfo.getImgList().get(i).getImg();
			thumbUrl[i] = mAppDetailInfo.getImgList().get(i).getThumb();
		}
		
		// Only the full-size URLs are displayed; each becomes a fixed-size tile.
		displayAppImageList(imgListLayout, imgUrl, thumbUrl);

		// Pushed onto the second tab after the list, which onResume later detects as two children.
		addViewAndDisplay(mRecommendAppDetail, 1);
		pushWindowTitle(getString(R.string.myAppInfo), 1);
	}

	private void setupAppDetailsOnTextView() {
		TextView typeTxt = ((TextView) mRecommendAppDetail
				.findViewById(R.id.assistant_app_recommend_detail_appType));
		typeTxt.setText(mAppDetailInfo.getType());

		TextView appNameTxt = ((TextView) mRecommendAppDetail
				.findViewById(R.id.assistant_app_recommend_detail_appName));
		appNameTxt.setText(mAppDetailInfo.getName());

		TextView companyTxt = ((TextView) mRecommendAppDetail
				.findViewById(R.id.assistant_app_recommend_detail_companyName));
		companyTxt.setText(mAppDetailInfo.getCompanyName());

		TextView versionTxt = ((TextView) mRecommendAppDetail
				.findViewById(R.id.assistant_app_recommend_detail_version));
		versionTxt.setText(mAppDetailInfo.getVersion());

		TextView appSizeTxt = ((TextView) mRecommendAppDetail
				.findViewById(R.id.assistant_app_recommend_detail_appSize));
		appSizeTxt.setText(mAppDetailInfo.getFileSize());

		TextView appDescriptionTxt = ((TextView) mRecommendAppDetail
				.findViewById(R.id.assistant_app_recommend_detail_description));
		appDescriptionTxt.setText(mAppDetailInfo.getFullDesc());
	}

	/**
	 * Looks up the detail page's buttons again and makes exactly one of download, add or delete
	 * visible: download when AppManager reports no activities, otherwise add or delete depending
	 * on whether any stored entry has the package name.
	 */
	private void setupButtonsOnDetailPage() {
		downloadButton = (CustomButton) mRecommendAppDetail
				.findViewById(R.id.assistant_app_recommend_download_btn);
		addButton = (CustomButton) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_add_btn);
		deleteButton = (CustomButton) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_delete_btn);
		favorite = (ImageView) mRecommendAppDetail.findViewById(R.id.assistant_app_recommend_detail_favorite_img);
		
		if (appActivities == null || appActivities.size() == 0) {
			setupDownloadButton();
			favorite.setVisibility(View.GONE);
		} else {
			if (!isMyApp(mAppDetailInfo.getPackageName())) {
				setupAddButton();
				favorite.setImageResource(R.drawable.ic_collect_off);
				favorite.setVisibility(View.VISIBLE);
			} else {
				setupDeleteButton();
				favorite.setImageResource(R.drawable.ic_collect_on);
				favorite.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The store page is opened with the detail's package name appended to the market URI.
	 */
	private void setupDownloadButton() {
		downloadButton.setVisibility(View.VISIBLE);
		addButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		
		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String APP_MARKET_URL = "market://details?id=";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_MARKET_URL + mAppDetailInfo.getPackageName()));
				startActivity(intent);
			}
		});
	}

	private void setupAddButton() {
		downloadButton.setVisibility(View.GONE);
		addButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
		
		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addToMyApp();
				Log.d(TAG, "Add to myApp");
				// The button switches to delete only when every reported activity is now stored;
				// the grid is rebuilt so it shows the new entries.
				if (checkAppHadStored(mAppDetailInfo.getPackageName())) {
					setupDeleteButton();
					setupAppGrid();
					favorite.setImageResource(R.drawable.ic_collect_on);
					favorite.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	private void setupDeleteButton() {
		downloadButton.setVisibility(View.GONE);
		addButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
		
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRemindRemoveFavoriteDialog();
			}
		});

	}

	/**
	 * Appends one entry per activity that AppManager reports for the package, all carrying the
	 * detail's id parsed as a long, then rewrites the table.
	 */
	private void addToMyApp() {
		MyApp myApp = new MyApp();
		
		List<ResolveInfo> activities = AppManager.getInstance(pm).isAppInstalled(mAppDetailInfo.getPackageName());
		for (ResolveInfo act: activities) {
			myApp.setId(Long.parseLong(mAppDetailInfo.getId()));
			myApp.setPackageName(mAppDetailInfo.getPackageName());
			myApp.setActivityName(act.activityInfo.name);
			myApp.setLabel(mAppDetailInfo.getName());
			// The default flag is copied from the resolved activity, not forced on, so these
			// entries follow the installed rule in loadAppFromDB.
			myApp.setDefaultApp(act.isDefault);
			myApp.setRemoveable(true);
		
			ExtendedMyApp extendedMyApp = new ExtendedMyApp(myApp);
			ResolveInfo info = am.isAppInstalled(extendedMyApp);
			if (null != info) { //app installed on device
				extendedMyApp.setIcon(info.loadIcon(pm));
				extendedMyApp.setLabel(info.loadLabel(pm).toString());
			} 
			// Icons and labels come from the installed activity when AppManager resolves it;
			// otherwise the entry keeps the detail's name.
			mStoredAppList.add(extendedMyApp);
		}
		
		saveAppFromDB(mStoredAppList);
	}

	/**
	 * Removes every stored entry with the detail's package name, default entries included, then
	 * rewrites the table.
	 */
	private void deleteFromMyApp() {
		// The clone is iterated while the live list is cleared and refilled, so the loop never
		// walks the list it changes.
		List<ExtendedMyApp> temp = (List<ExtendedMyApp>) mStoredAppList.clone();
		mStoredAppList.clear();
		for (ExtendedMyApp extendApp : temp) {
			if (!extendApp.getPackageName()
					.equals(mAppDetailInfo.getPackageName())) {
				mStoredAppList.add(extendApp);
			}
		}
		Log.d(TAG, "xxxxx deleteFromMyApp:" + mAppDetailInfo.getPackageName() + " " + mAppDetailInfo.getProfileImg());
		saveAppFromDB(mStoredAppList);
	}
	
	/**
	 * Returns true once the count of stored entries matching the package's activities by name
	 * reaches the number of those activities; a package with no reported activities returns false.
	 */
	private boolean checkAppHadStored(String packageName) {
		List<ExtendedMyApp> temp = (List<ExtendedMyApp>) mStoredAppList.clone();
		int count = 0;
		int activityCount;
		List<ResolveInfo> activities = AppManager.getInstance(pm).isAppInstalled(packageName);
		activityCount = activities.size();
		for (ResolveInfo activity: activities) {
			for (ExtendedMyApp extendApp : temp) {
				if (extendApp.getActivityName().equals(activity.activityInfo.name)) {
					count++;
					// Example: two activities, both stored once, give matches 1 then 2, and 2
					// equals activityCount, so it returns true; if only one is stored the count
					// stops at 1 and it returns false.
					if (count == activityCount)
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Matches by package name only, so one stored activity is enough for the detail page to offer
	 * delete.
	 */
	private boolean isMyApp(String packageName) {
		for (ExtendedMyApp app : mStoredAppList) {
			if (app.getPackageName().equals(packageName))
				return true;
		}
		return false;
	}

	/**
	 * The rating must be an integer string; Integer.parseInt throws on a value such as "3.5".
	 */
	public void countAndDrawStarRate(LinearLayout mLinearLayout, String rate) {
		int starRate = Integer.parseInt(rate);
		ImageView starImage;
		mLinearLayout.removeAllViews();
		// Always draws five stars, the first starRate of them on. Example: "3" draws three on and
		// two off; values above 5 draw all on, 0 or less all off.
		for (int i = 0; i < 5; i++) {
			starImage = new ImageView(this);
			if (i < starRate)
				starImage.setImageResource(R.drawable.ic_collect_on);
			else
				starImage.setImageResource(R.drawable.ic_collect_off);
			mLinearLayout.addView(starImage);
		}
	}

	private void loadHttpIcon(ImageView mImageView, String url) {
		tw.com.ralvivan.imove.utils.lazyloading.ImageLoader mImageLoader = tw.com.ralvivan.imove.utils.lazyloading.ImageLoader
				.getInstance(mContext);
		mImageLoader.DisplayImage(url, this, mImageView);
	}

	/**
	 * Clears old tiles, then adds one FIT_XY tile per URL at the app_detail_image_width and height
	 * dimensions, loading each image asynchronously.
	 */
	public void displayAppImageList(LinearLayout mLinearLayout, String[] imgUrl, String[] thumbUrl) {
		ImageView thumbImage;
		mLinearLayout.removeAllViews();
		
		int imageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.app_detail_image_width);
		int imageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.app_detail_image_height);
		
		for (String url : imgUrl) {
			thumbImage = new ImageView(this);
			thumbImage.setScaleType(ImageView.ScaleType.FIT_XY);
			setHttpImages(thumbImage, url);
			mLinearLayout.addView(thumbImage, new ViewGroup.LayoutParams(imageWidth, imageHeight));
		}
	}
	 
	/**
	 * The loader is obtained once and reused; bind loads asynchronously and reports to
	 * imageListLoadedCallback.
	 */
	private void setHttpImages(ImageView thumbImage, String appUrl) {
		if(mImageLoader == null)
			mImageLoader = com.google.android.imageloader.ImageLoader.get(mContext);
		
		mImageLoader.bind(thumbImage, appUrl, imageListLoadedCallback);
	}
	
	//小圖imageView callback
	private com.google.android.imageloader.ImageLoader.Callback imageListLoadedCallback = new com.google.android.imageloader.ImageLoader.Callback() {
		// Both callbacks only log the URL.
		@Override
		public void onImageLoaded(ImageView imageView, String url) {
			Log.d("imageList onImageLoaded", "url: " + url);
		}

		@Override
		public void onImageError(ImageView imageView, String url, Throwable error) {
			Log.d("imageList onImageError", "url: " + url);
		}
	};
	
	/**
	 * Keyword search dialog: it prefills the last keyword, fetches suggestions as the user types,
	 * and on search starts a first-page request for the typed title.
	 */
	private void displayKeywordDialog(final ListView appList, final LinearLayout buttonLayout) {
		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.keyword_search_dialog_layout);
		dialog.setCancelable(true);

		final EditText keyword = (EditText) dialog
				.findViewById(R.id.keyword_search_dialog_content_txt);
		// Same view as keyword above, cast to the auto-complete type so suggestions and key
		// handling can be attached.
		mKeywordAutoCompleteText = (CustomAutoCompleteView) dialog
				.findViewById(R.id.keyword_search_dialog_content_txt);
		mKeywordAutoCompleteText.setThreshold(0);
		mKeywordAutoCompleteText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter only hides the soft keyboard and is consumed; the search starts from the
				// search button.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(
							mKeywordAutoCompleteText.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				} else {
					return false;
				}
			}
		});

		// Prefill order: the keyword used in this run, else the one saved in preferences, else
		// empty text.
		if (paramsTitle == null) {
			SharedPreferences myPref = getPreferences(Context.MODE_PRIVATE);
			paramsTitle = myPref.getString("keyword", null);
			if (paramsTitle == null) {
				keyword.setText("");
			} else {
				keyword.setText(paramsTitle);
			}
		}else {
			keyword.setText(paramsTitle);
		}

		final InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mKeywordAutoCompleteText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				Log.d("seachScreen", "afterTextChanged: " + s.toString());
				if (!manager.isActive()) {
					Log.d("inputManager", "close");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.d("seachScreen", "beforeTextChanged: " + s.toString());
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.d("seachScreen", "onTextChanged:" + s.toString());
				// Clearing the field resets isAutoCompleteDone so the next typed text fetches
				// suggestions again.
				if (s.toString().equals("")) {
					isAutoCompleteDone = false;
					Log.d("seachScreen", "afterTextChanged, String is empty");
				} else {
					// After one non-empty suggestion list has been applied, further typing makes
					// no requests until the field is cleared.
					if (!isAutoCompleteDone) {
						new LoadAutoCompleteTask(s.toString()).execute();
					}
				}
			}
		});

		final CustomButton search_btn = (CustomButton) dialog
				.findViewById(R.id.keyword_search_dialog_search_btn);
		search_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while a request sets mLoading, so two searches cannot run at once from
				// this dialog.
				if (!mLoading) {
					paramsTitle = keyword.getText().toString();
					SharedPreferences myPref = getPreferences(Context.MODE_PRIVATE);
					// The keyword is saved to preferences so the next dialog prefills it even
					// after a restart.
					myPref.edit().putString("keyword", paramsTitle).commit();

					isDoNewSearch = true;
					currentPageNumber = 1;
					// A null page number asks the server for the first page of the new keyword.
					paramsAppPageNo = null;
					
					// The footer of the current list is removed because the reload adds a new one
					// to the same ListView.
					appList.removeFooterView(buttonLayout);
					new LoadAppByNameTask().execute();
					
					dialog.dismiss();
				}
			}
		});
		Button close = (Button) dialog
				.findViewById(R.id.keyword_search_dialog_close_btn);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Builds parallel id and name arrays from the type list, one per type, and shows them in a
	 * generic list dialog.
	 */
	private void setupAppTypeSelectedButton(AppType mAppType) {
		String[] ids = new String[mAppType.getAppTypes().size()];
		String[] names = new String[mAppType.getAppTypes().size()];

		for (int i = 0; i < mAppType.getAppTypes().size(); i++) {
			ids[i] = mAppType.getAppTypes().get(i).getId();
			names[i] = mAppType.getAppTypes().get(i).getName();
		}

		Dialog dialog = PopupDialog
				.createGenericListDialog(
						this,
						getResources().getString(R.string.searchByGroup));
		dialog.show();

		ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
		listview.setAdapter(new GenericListDialogAdapter(this, ids, names));
	}

	/**
	 * Back and home replace the superclass handlers so an unfinished edit on the first tab prompts
	 * before anything is discarded.
	 */
	private void reSetupBackKeyAndGoMainMenuKey() {
		mButtonBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While editing, only the reminder is shown; the back message below is still sent,
				// but its tab 0 branch does not pop while mAppInEditPage is true.
				if (mCurrentSelectIndex == 0 && mAppInEditPage)
					showRemindDialog(R.id.btn_back);
				else {
					// With one page or none left, the activity goes to the background and
					// finishes, returning before the title message is sent.
					if (mChildViewFlipper.getChildCount() <= 1) {
						moveTaskToBack(true);
						finish();
						return;
					} else {
						mChildViewFlipper.showPrevious();
						// The page behind is shown first, then the last child, the one just left,
						// is removed.
						mChildViewFlipper.removeViewAt(mChildViewFlipper.getChildCount() -1);
					}
				}
				
				// The title stacks follow the flipper through this message, handled later on the
				// UI thread.
				if (rightMenuHandler != null) {
					Message msg = Message.obtain();
					msg.what = R.id.btn_back;
					rightMenuHandler.sendMessage(msg);
				}
			}
		});

		mButtonHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentSelectIndex == 0 && mAppInEditPage)
					showRemindDialog(R.id.btn_home);
				else
					finish();
			}
		});
	}

	/**
	 * Home opens the home screen unless editing, and the event still goes to the superclass; back
	 * on the first tab goes through the back button logic and is consumed; other keys, including
	 * back on the second tab, go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME)  { // home key
			if (mCurrentSelectIndex == 0 && mAppInEditPage)
				showRemindDialog(keyCode);
			else {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
		} else if (mCurrentSelectIndex == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
			if (mAppInEditPage)
				showRemindDialog(keyCode);
			else 
				mButtonBack.performClick();
			return true;
		} 
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The keycode argument holds either a KeyEvent code or a button view id, and the abandon
	 * button acts by which one it was.
	 */
	private void showRemindDialog(final int keycode) {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.exit_warning_dialog_layout);
		dialog.setCancelable(false);

		TextView mMessage = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
		mMessage.setText(R.string.editNotComplete);

		CustomButton mOKBtn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
		mOKBtn.setText(R.string.abandon);
		mOKBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Abandoning from back clears the edit flag, pops the editor page through the back
				// listener, then pops the title here; the back message that listener queued runs
				// afterwards and sees the reduced stack.
				if (keycode == KeyEvent.KEYCODE_BACK || keycode == R.id.btn_back) {
					mAppInEditPage = false;
					mButtonBack.performClick();
					firstWindowTitle.pop();
					setWindowTitle(firstWindowTitle.peek());
				}
				else if (keycode == KeyEvent.KEYCODE_HOME) {
					// Abandoning from the home key only opens the home screen; the editor and its
					// flag stay as they are.
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				}
				else if (keycode == R.id.btn_home)
					finish();
				dialog.dismiss();
			}
		});

		CustomButton mCancelBtn = (CustomButton) dialog
				.findViewById(R.id.exit_warning_dialog_left_btn);
		mCancelBtn.setText(R.string.backToEdit);
		mCancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		CustomButton mNextBtn = (CustomButton) dialog
				.findViewById(R.id.exit_warning_dialog_right_btn);
		mNextBtn.setVisibility(View.GONE);
		dialog.show();
	}

	/**
	 * Confirms removing the detail's package from the stored entries and switches the detail page
	 * back to add when it is no longer fully stored.
	 */
	private void showRemindRemoveFavoriteDialog() {
		final Dialog dialog = new Dialog(AppListActivity.this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.exit_warning_dialog_layout);
		dialog.setCancelable(false);

		TextView mMessage = (TextView) dialog
				.findViewById(R.id.exit_warning_dialog_body_txt);
		mMessage.setText(R.string.checkFavorite);

		/********************** OK button ********************/
		CustomButton mOKBtn = (CustomButton) dialog
				.findViewById(R.id.exit_warning_dialog_left_btn);
		mOKBtn.setText(R.string.btnOk);
		
		// Here confirm is on the left button and cancel on the middle one.
		mOKBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the package's entries and rewrites the table before the button state is
				// checked.
				deleteFromMyApp();
				Log.d(TAG, "Delete from myApp");
				if (!checkAppHadStored(mAppDetailInfo.getPackageName())) {
					setupAddButton();
					setupAppGrid();
					favorite.setImageResource(R.drawable.ic_collect_off);
					favorite.setVisibility(View.VISIBLE);
				}
				dialog.dismiss();
			}
		});

		/********************** cancel button ********************/
		CustomButton mCancelBtn = (CustomButton) dialog
				.findViewById(R.id.exit_warning_dialog_middle_btn);
		mCancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		CustomButton mNextBtn = (CustomButton) dialog
				.findViewById(R.id.exit_warning_dialog_right_btn);
		mNextBtn.setVisibility(View.GONE);
		dialog.show();
	}
	
	/**
	 * Loads the detail for paramsAppId with the same retry and cancel handling as the search task,
	 * then builds the detail page or, after a return from the store, refreshes its buttons.
	 */
	private class LoadAppDetailsTask extends AsyncTask<Void, Void, AppDetailInfo> {

		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(AppListActivity.this);
			mDialog.setTitle(getResources()
					.getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(
					R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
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
		protected AppDetailInfo doInBackground(Void... param) {
			mLoading = true;
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(AppListActivity.this);
			params.add(new BasicNameValuePair("id", paramsAppId));

			// The field is cleared and written directly from the background thread; the
			// onPostExecute parameter then receives the same object.
			mAppDetailInfo = null;
			
			while (mAppDetailInfo == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
				mAppDetailInfo = GsonObjectLoader.loadObject(AppDetailInfo.class, "GetAppDetail", params);
				mRetry++;
			}
			return mAppDetailInfo;
		}

		@Override
		protected void onPostExecute(AppDetailInfo mAppDetailInfo) {
			mLoading = false;
			mDialog.dismiss();

			if (!cancel) {
				if (mAppDetailInfo == null)
					setupNoDataDialog();
				else if (!mAppDetailInfo.getStatus().equals("success"))
					PopupDialog.displayServerErrorToast(AppListActivity.this);
				else {
					// Recomputed on every load, so after installing from the store the buttons
					// switch from download to add.
					appActivities = AppManager.getInstance(pm).isAppInstalled(mAppDetailInfo.getPackageName());
					// RefreshButtonHandler sets the flag; it is cleared after one use so the next
					// tap on a list item builds a fresh page.
					if (!isBackFromMarket) {
						setupAppDetailPage();
					} else {
						setupButtonsOnDetailPage();
						isBackFromMarket = false;
					}
				}
			}
		}

		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(AppListActivity.this,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);

			TextView mMessage = (TextView) dialog
					.findViewById(R.id.exit_warning_dialog_body_txt);
			mMessage.setText(R.string.network_error);

			CustomButton retryButton = (CustomButton) dialog
					.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					new LoadAppDetailsTask().execute(new Void[0]);
					dialog.dismiss();
				}
			});

			CustomButton cancelButton = (CustomButton) dialog
					.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			CustomButton nextButton = (CustomButton) dialog
					.findViewById(R.id.exit_warning_dialog_right_btn);
			nextButton.setVisibility(View.GONE);
			dialog.show();
		}
	}
	
	/**
	 * Loads the app type list with retries and shows it in a selection dialog; unlike the other
	 * tasks, a null result shows a network toast rather than a retry dialog.
	 */
	private class LoadAppTypeTask extends
			AsyncTask<Void, Void, AppType> {

		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(AppListActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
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
		protected AppType doInBackground(Void... param) {
			mLoading = true;
			List<BasicNameValuePair> params = APIUtils
					.setupAPIParams(AppListActivity.this);
			mAppType = null;

			while (mAppType == null
					&& mRetry < getResources().getInteger(
							R.integer.max_retry_number)) {
				mAppType = GsonObjectLoader.loadObject(
						AppType.class, "GetAppTypes", params);

				mRetry++;
			}
			return mAppType;
		}

		@Override
		protected void onPostExecute(AppType mAppType) {
			mLoading = false;
			mDialog.dismiss();

			if (!cancel) {
				if (mAppType == null) {
					PopupDialog.displayNetworkErrorToast(AppListActivity.this);
				} else if (!mAppType.getStatus().equals("success")) {
					PopupDialog.displayServerErrorToast(AppListActivity.this);
				} else {
					setupAppTypeSelectedButton(mAppType);
				}
			}
		}
	}

	/**
	 * Fetches keyword suggestions for one typed word and, when any come back, attaches them to the
	 * search field.
	 */
	private class LoadAutoCompleteTask extends
			AsyncTask<Void, Void, KeywordCorrection> {

		private String mWord = null;

		public LoadAutoCompleteTask(String word) {
			mWord = word;
		}

		@Override
		protected KeywordCorrection doInBackground(Void... params) {
			Class<KeywordCorrection> c = KeywordCorrection.class;
			// The word is URL-encoded and formatted into the suggestion server URL resource.
			String suggestion_url = getString(R.string.openFindSuggestServerUrl,
					URLEncoder.encode(mWord));
			KeywordCorrection mCorrection = GsonObjectLoader
					.loadOpenFindObject(c, suggestion_url);

			return mCorrection;
		}

		@Override
		protected void onPostExecute(KeywordCorrection result) {
			// Failed lookups are ignored, so isAutoCompleteDone stays false and the next keystroke
			// tries again.
			if (result == null) {
				return;
			}

			String[] suggestions = new String[result.getKeyword().size()];
			for (int i = 0; i < result.getKeyword().size(); i++) {
				suggestions[i] = result.getKeyword().get(i).getText();
			}
			
			// A new adapter is set only for a non-empty list, and only that marks auto-complete
			// done.
			if (suggestions.length != 0) {
				mAutoCompleteAdapter = new ArrayAdapter<String>(
						AppListActivity.this, R.layout.list_item, suggestions);
				mAutoCompleteAdapter.setNotifyOnChange(true);
				mKeywordAutoCompleteText.setAdapter(mAutoCompleteAdapter);
				mAutoCompleteAdapter.notifyDataSetChanged();
				mKeywordAutoCompleteText.postInvalidate();
				isAutoCompleteDone = true;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Two children on the second tab means a detail page is above the list, as when returning
		// from the store page, so its buttons are reloaded.
		if (mCurrentSelectIndex == 1 && mChildViewFlipper.getChildCount() == 2) {
			// A message is posted instead of loading here, so the reload runs after onResume
			// returns.
			RefreshButtonHandler refreshHandler = new RefreshButtonHandler();
			Message msg = Message.obtain();
			msg.what = REFRESH_BUTTON_LAYOUT;
			refreshHandler.sendMessage(msg);
		}
	}
	
	private class RefreshButtonHandler extends Handler { // reloads the app detail to refresh the detail page buttons
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case REFRESH_BUTTON_LAYOUT:
			{
				// Set before the task starts so its onPostExecute refreshes the buttons instead of
				// pushing another detail page.
				isBackFromMarket = true;
				new LoadAppDetailsTask().execute();
			}
			break;
			}
		}
	}
}

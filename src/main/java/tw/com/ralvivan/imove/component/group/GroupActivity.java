/*
 * Shows a group location-sharing screen with a friend list page and a map page, switched by two
 * right-menu buttons. Pressing the second button makes a worker thread ask the server whether the
 * user is in a group. groupStatusHandler then draws either that group's member markers, which also
 * starts the timer, or every shared location. Creating, leaving or disbanding a group changes the
 * shared groupId and groupOwner fields and starts or stops a Timer. Every 10 seconds that Timer
 * reports this device's location and fetches members' locations on the main thread. A separate
 * panel pages through saved points of interest, which can be shared into the current group.
 */
package tw.com.ralvivan.imove.component.group;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.model.AllLocations;
import tw.com.ralvivan.imove.model.Friend;
import tw.com.ralvivan.imove.model.Group;
import tw.com.ralvivan.imove.model.GroupChecker;
import tw.com.ralvivan.imove.model.Location;
import tw.com.ralvivan.imove.model.NearPoi;
import tw.com.ralvivan.imove.model.Pois;
import tw.com.ralvivan.imove.utils.lazyloading.ImageLoader;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class GroupActivity extends DefaultLayoutWithMapActivity implements BallonClick {
	private static final String TAG = "GroupActivity";
	/**
	 * Marker images are indexed by location type minus one in getMarkerResid. For example, type
	 * "1" picks ic_map_leader_location and type "4" picks ic_map_friend_target.
	 */
	private static final int [] LOCATION_MARKER_RESID = {R.drawable.ic_map_leader_location, 
														 R.drawable.ic_map_friend_location, 
														 R.drawable.ic_map_leader_target, 
														 R.drawable.ic_map_friend_target};
	/**
	 * These are the accepted values of the "ACTION" extra that handleIntentCall reads.
	 */
	public static final String INTENT_CONFIRM = "INTENT_CONFIRM";
	public static final String INTENT_INVITE_ACCEPT = "INTENT_INVITE_ACCEPT";
	public static final String INTENT_INVITE_REJECT = "INTENT_INVITE_REJECT";
	public static final String INTENT_EXTEND_ACCEPT = "INTENT_EXTEND_ACCEPT";
	public static final String INTENT_EXTEND_REJECT = "INTENT_EXTEND_REJECT";
	public static final String INTENT_CONTINUE_ACCEPT = "INTENT_CONTINUE_ACCEPT";
	public static final String INTENT_CONTINUE_REJECT = "INTENT_CONTINUE_REJECT";
	public static final String INTENT_VIEW_LOCATION = "INTENT_VIEW_LOCATION";
	
	protected ToggleButton mLeftUpMenuFirst;
	protected ToggleButton mLeftUpMenuFirst_2;
	protected ToggleButton mLeftUpMenuFourth;
	protected ToggleButton mLeftUpMenuFourth_2;
	protected ToggleButton mLeftUpMenuSecond;
	protected ToggleButton mLeftUpMenuSecond_2;
	protected ToggleButton mLeftUpMenuThird;
	protected ToggleButton mLeftUpMenuThird_2;
	private ViewFlipper mVFData;
	
	private LayoutInflater inflater;
	private Context mContext = this;
	private View mVFriendInfoList;
	private FriendInfoListAdapter infoAdapter;
	private View mVFrinedRequestList;

	private View mFrinedDetailInfo;
	private FriendRequestListAdapter requestAdapter;
	private Friend friend;
	private List<RelativeLayout> mItemLayouts;
	/**
	 * userId is the logged-in account. An empty groupId means the device is in no known group.
	 */
	private String userId = "";
	private String groupId = "";
	/**
	 * groupOwner is non-empty only after this device created the group in
	 * LoadCreateMobileGroupTask. The leave button uses it to choose between disbanding and
	 * leaving, and GroupTask clears it again.
	 */
	private String groupOwner = "";
	/**
	 * Page number sent as pageNo to GetMyPois. It is reset to 1 when the share panel opens and
	 * replaced by the server's next page number after each load. A value of -1 stops
	 * setupSceneryCollection from adding the "load more" footer.
	 */
	private int mPoiNextPageNo = 1;
	/**
	 * Period in milliseconds for both timer tasks, so with 10000 members are reported and fetched
	 * every 10 seconds.
	 */
	private final int sendFrequency = 10000;
	private Button btn_create_group;
	private Button btn_leave_group;
	private Button btn_share_location;
	
	// group location map stuff [
	private GroupMemberItemizedOverlay itemizedOverlay;
	private GeneralItemizedOverlay generalItemizedOverlay;
	private ReportLocationTimerTask reportLocationTimerTask;
	private FriendLocationTimerTask friendLocationTimerTask;
	private Drawable drawable;
	private ImageLoader imageLoader;
	private Timer timer;
	/**
	 * Built during field initialisation on the main thread, so this Handler is bound to the main
	 * looper. Timer callbacks post through it to reach the UI thread.
	 */
	private BundleHandler bundleHandler = new BundleHandler();
	// ]
	
	// share scenery collection stuff [
	private int mPoiIndex = 0;
	private boolean mRefreshPoiList = false;
	private RelativeLayout mSceneryCollectionLayout;
	private Pois mPoiCollection;
	
	
	// ]
	
	public void onCreate(Bundle savedInstanceState) {
		// The list views are set up before being added to the flipper. The buttons are created in
		// setupMap before the overlays. handleIntentCall runs only after both overlays exist,
		// because the group status check it starts draws onto them.
		super.onCreate(savedInstanceState);

		UserInfo mu = UserInfo.getUser(this);
		userId = mu.getAccount();
		
		inflater = LayoutInflater.from(this);
		imageLoader = ImageLoader.getInstance(mContext);
		
		// Two right-menu buttons are used, and the first two are labelled below.
		setRightMenuNum(2);
		
		String strTmp = getString(R.string.groupFriendList);
		setWindowTitle(strTmp);
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);

		strTmp = getString(R.string.groupShareLocation);
		mButtonMenuSecond.setText(strTmp);
		mButtonMenuSecond.setTextOn(strTmp);
		mButtonMenuSecond.setTextOff(strTmp);

		mVFriendInfoList = 
				inflater.inflate(R.layout.friend_share_list_layout, null);
		mVFrinedRequestList =
				inflater.inflate(R.layout.friend_share_list_layout, null);
		mSceneryCollectionLayout = 
				(RelativeLayout) inflater.inflate(R.layout.scenery_collection_list_layout, null);
		
		setupInfoList();
		setupRequestList();
		initHandler();

		addViewToFlipper(mVFriendInfoList, 0);
		
		setupMap();
		setupTask();
		mItemLayouts = new ArrayList<RelativeLayout>();
		
		// The friend-location drawable is the default marker for both overlays. Each group
		// member's own marker is picked later through getMarkerResid.
		drawable = getResources().getDrawable(R.drawable.ic_map_friend_location);
		// A second MapView fills the map layout at child index 1. The member overlay is bound to
		// it so that balloons can be shown for each member marker.
		MapView memberMapView = new MapView(this, null);
		mMapViewLayout.addView(memberMapView, 1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		itemizedOverlay = new GroupMemberItemizedOverlay(drawable, memberMapView);
		itemizedOverlay.setBallClick(this);
		generalItemizedOverlay = new GeneralItemizedOverlay(drawable);
		
		// handle the action passed in the intent extras
		handleIntentCall();
		
		firstWindowTitle = new Stack<String>();
		secondWindowTitle = new Stack<String>();
		
		firstWindowTitle.push(getString(R.string.groupFriendList));
		secondWindowTitle.push(getString(R.string.groupShareLocation));
	}
	
	/**
	 * Reads the ACTION and GRP_ID extras and turns accepted invitations or extensions into a group
	 * operation request. If any extras are present, ACTION must be among them, because equals is
	 * called on it directly. Accepting an invitation sends code "1", rejecting it sends "2", and
	 * accepting an extension sends "4". The immediate click shows the map page, and
	 * OpeningGroupTask clicks again once the request returns, so the group status is checked
	 * twice.
	 */
	private void handleIntentCall() {
		String handle_group_id;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String strAction = bundle.getString("ACTION");
			handle_group_id = bundle.getString("GRP_ID");
			
			if (strAction.equals(INTENT_CONFIRM)) {
				// show the group location page
				mButtonMenuSecond.performClick();
				
			} else if (strAction.equals(INTENT_INVITE_ACCEPT)) {
				new OpeningGroupTask().execute(handle_group_id, "1");
				mButtonMenuSecond.performClick();
				
			} else if (strAction.equals(INTENT_INVITE_REJECT)) {
				new OpeningGroupTask().execute(handle_group_id, "2");
				mButtonMenuSecond.performClick();
				
			} else if (strAction.equals(INTENT_EXTEND_ACCEPT)) {
				new OpeningGroupTask().execute(handle_group_id, "4");
				mButtonMenuSecond.performClick();
				
			} else if (strAction.equals(INTENT_EXTEND_REJECT)) {
				// ignore
				
			} else if (strAction.equals(INTENT_CONTINUE_ACCEPT)) {
				// ignore
				
			} else if (strAction.equals(INTENT_CONTINUE_REJECT)) {
				// ignore
				
			}
		}
	}
	
	/**
	 * A new pair of tasks is built each time, because a TimerTask that has been scheduled or
	 * cancelled cannot be scheduled again. startTimer relies on this to get tasks it can schedule.
	 */
	private void setupTask() {
		reportLocationTimerTask = new ReportLocationTimerTask();
		reportLocationTimerTask.setContext(this);
		friendLocationTimerTask = new FriendLocationTimerTask();
	}
	
	/**
	 * Prepares map page 1, hides the left menu and creates the three buttons. The buttons must
	 * exist before initMapButton styles them.
	 */
	private void setupMap() {
		super.setupMapView(1);
		
		mLeftmenu_layout.setVisibility(View.GONE);
		mLeftMenuBtnClose.setVisibility(View.GONE);

		btn_create_group = new Button(this);
		btn_leave_group = new Button(this);
		btn_share_location = new Button(this);
		
		mMapView.clear();
		initMapButton();
	}
	
	private void hideButton() {
		btn_create_group.setVisibility(View.GONE);
		btn_leave_group.setVisibility(View.GONE);
		btn_share_location.setVisibility(View.GONE);
	}
	
	/**
	 * The buttons are added hidden. Which ones appear is decided later by the group status: the
	 * create button when not in a group, and the share and leave buttons when in one.
	 */
	private void initMapButton() {
		addCreateGroupButton();
		addLevaeGroupButton();
		addShareTargetButton();
		hideButton();
		mMapViewLayout.addView(btn_create_group);
		mMapViewLayout.addView(btn_leave_group);
		mMapViewLayout.addView(btn_share_location);
	}
	
	/**
	 * Screens at least 1080 px tall get a 260x121 button with 12 sp text, and smaller screens get
	 * 180x70 with 14 sp text. A click opens the friend selection list on flipper page 1 and pushes
	 * its title, so back can pop it.
	 */
	private void addCreateGroupButton() {
		RelativeLayout.LayoutParams layout_params;
		if (mScreenHeight >= 1080) {
			layout_params = new RelativeLayout.LayoutParams(260, 121);
			btn_create_group.setTextSize(12.f);
		} else {
			layout_params = new RelativeLayout.LayoutParams(180, 70);
			btn_create_group.setTextSize(14.f);
		}
		layout_params.setMargins(50, 0, 50, 0);
		layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btn_create_group.setText(R.string.groupShareLocation);
		btn_create_group.setTextColor(Color.WHITE);
		btn_create_group.setBackgroundResource(R.drawable.map_desc_bg);
		btn_create_group.setGravity(Gravity.CENTER);
		btn_create_group.setLayoutParams(layout_params);
		btn_create_group.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				addViewAndDisplay(mVFrinedRequestList, 1);
				pushWindowTitle(getString(R.string.groupFriendSelect), 1);
			}
		});
	}

	/**
	 * Sizes come in three steps by screen height: 260x121 at 1080 or more, 195x91 at 720 or more,
	 * and 150x70 below that. A click does nothing without a group. With a group, it sends code "5"
	 * if this device created it and "3" otherwise.
	 */
	private void addLevaeGroupButton() {
		RelativeLayout.LayoutParams layout_params;
		if (mScreenHeight >= 1080) {
			layout_params = new RelativeLayout.LayoutParams(260, 121);
			btn_leave_group.setTextSize(12.f);
		} else if (mScreenHeight >= 720) {
			layout_params = new RelativeLayout.LayoutParams(195, 91);
			btn_leave_group.setTextSize(14.f);
		} else {
			layout_params = new RelativeLayout.LayoutParams(150, 70);
			btn_leave_group.setTextSize(14.f);
		}
		layout_params.setMargins(50, 0, 50, 0);
		layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btn_leave_group.setText(R.string.stopShare);
		btn_leave_group.setTextColor(Color.WHITE);
		btn_leave_group.setBackgroundResource(R.drawable.map_desc_bg);
		btn_leave_group.setGravity(Gravity.CENTER);
		btn_leave_group.setLayoutParams(layout_params);
		btn_leave_group.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				if (!groupId.equals("")) {
					if (!groupOwner.equals("")) {
						new GroupTask().execute(groupId, "5"); // disband
					} else {
						new GroupTask().execute(groupId, "3"); // LEAVE
					}
				}
			}
		});
	}

	/**
	 * A new Button replaces the one made in setupMap, and initMapButton adds this one to the
	 * layout because it runs after this call. The right margin puts the button just left of the
	 * leave button. At 1080 px the leave button covers 50 to 310 px from the right edge, and this
	 * one starts at 305. At 720 px the limits are 50+195=245 and 245, and below that 50+150=200
	 * and 200.
	 */
	private void addShareTargetButton() {
		btn_share_location = new Button(this);
		RelativeLayout.LayoutParams layout_params;
		if (mScreenHeight >= 1080) {
			layout_params = new RelativeLayout.LayoutParams(260, 121);
			layout_params.setMargins(50, 0, 305, 0);
			btn_share_location.setTextSize(12.f);
		} else if (mScreenHeight >= 720) {
			layout_params = new RelativeLayout.LayoutParams(195, 91);
			layout_params.setMargins(50, 0, 245, 0);
			btn_share_location.setTextSize(14.f);
		} else {
			layout_params = new RelativeLayout.LayoutParams(150, 70);
			layout_params.setMargins(50, 0, 200, 0);
			btn_share_location.setTextSize(14.f);
		}
		layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btn_share_location.setText(R.string.shareTarget);
		btn_share_location.setTextColor(Color.WHITE);
		btn_share_location.setBackgroundResource(R.drawable.map_desc_bg);
		btn_share_location.setGravity(Gravity.CENTER);
		btn_share_location.setLayoutParams(layout_params);
		btn_share_location.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				// Paging starts again from page 1 each time the share panel opens. Any collection
				// already loaded is dropped, and new pages are appended to a fresh one.
				mPoiNextPageNo = 1;
				mPoiCollection = null;
				
				addViewAndDisplay(mSceneryCollectionLayout, 1);
				new LoadSceneryCollectionTask().execute();
			}
		});
	}
	
	/**
	 * One detail view is inflated here and refilled on every friend click instead of being
	 * inflated again. The list's title bar is hidden on this page.
	 */
	private void setupInfoList() {
		mFrinedDetailInfo =
				inflater.inflate(R.layout.friend_share_detail_view_layout, null);
		
		mVFriendInfoList.findViewById(R.id.friend_share_list_title_layout).setVisibility(View.GONE);
		
		ListView lv = (ListView) mVFriendInfoList.findViewById(R.id.friend_share_body_list);
		infoAdapter = new FriendInfoListAdapter(this);
		infoAdapter.loadItems();
		lv.setAdapter(infoAdapter);
		lv.setOnItemClickListener(infoListListener);
	}
	
	private AdapterView.OnItemClickListener infoListListener = 
			new AdapterView.OnItemClickListener() {

		// The chosen friend is kept in a field, so the phone row's listener, replaced on each
		// click, always calls the friend now shown. Each text field, including the blog, album and
		// email buttons, is refilled. The avatar is loaded lazily, and the view is shown on
		// flipper page 0 with a title pushed for the back button to pop.
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			friend = infoAdapter.getItem(position);
			
			setTextViewLabel(mFrinedDetailInfo, R.id.friend_share_detail_view_experience_content_txt, 
							 friend.getExp());
			setTextViewLabel(mFrinedDetailInfo, R.id.friend_share_detail_view_phone_content_txt, 
					friend.getTel());
			setTextViewLabel(mFrinedDetailInfo, R.id.friend_share_detail_view_friend_count_content_txt, 
					friend.getFriendCount());
			setTextViewLabel(mFrinedDetailInfo, R.id.friend_share_detail_view_blog_content_btn, 
					friend.getBlog());
			setTextViewLabel(mFrinedDetailInfo, R.id.friend_share_detail_view_album_content_btn, 
					friend.getAlbum());
			setTextViewLabel(mFrinedDetailInfo, R.id.friend_share_detail_view_friend_sex_content_txt, 
					friend.getGender());
			setTextViewLabel(mFrinedDetailInfo, R.id.friend_share_detail_view_friend_birthday_content_txt, 
					friend.getBirthDate());
			setTextViewLabel(mFrinedDetailInfo, R.id.friend_share_detail_view_friend_favor_place_content_txt, 
					friend.getFavoriteArea());
			setTextViewLabel(mFrinedDetailInfo, R.id.friend_share_detail_view_email_content_btn, 
					friend.getEmail());
			
			LinearLayout mFriendDetialPhoneLayout = (LinearLayout) mFrinedDetailInfo.findViewById(R.id.friend_share_detail_view_phone_layout);
			mFriendDetialPhoneLayout.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// A call is started only when the friend has a non-empty phone number.
					if (!friend.getTel().equals("")) {
						startActivity(new Intent(Intent.ACTION_CALL, 
								Uri.parse("tel:"+friend.getTel())));
					}
				}
			});
			
			ImageView iv_avatar = (ImageView) mFrinedDetailInfo.findViewById(R.id.friend_share_detail_view_thumb_img);
			imageLoader.DisplayImage(friend.getImg(), 
					GroupActivity.this, 
					iv_avatar);
			
			addViewAndDisplay(mFrinedDetailInfo, 0);
			pushWindowTitle(getString(R.string.groupFriendInfo), 0);
		}
	};

	/**
	 * The id must name a TextView or a subclass of it inside the view. Buttons qualify, which lets
	 * the blog, album and email buttons be labelled here as well.
	 */
	private void setTextViewLabel(View view, int resId, 
			String label) {
		
		TextView lable = 
				(TextView) view.findViewById(resId);
		lable.setText(label);
	}

	/**
	 * The selection list reuses the same layout as the info list. Confirm sends the checked
	 * friends to the server through LoadCreateMobileGroupTask.
	 */
	private void setupRequestList() {
		// list
		ListView lv = (ListView) mVFrinedRequestList.findViewById(R.id.friend_share_body_list);
		requestAdapter = new FriendRequestListAdapter(this);
		requestAdapter.loadItems();
		lv.setAdapter(requestAdapter);
		lv.setOnItemClickListener(requestListListener);
		
		// button
		Button comfirmShareBtn = (Button) 
				mVFrinedRequestList.findViewById(R.id.friend_share_list_comfirm_btn);
		comfirmShareBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				new LoadCreateMobileGroupTask().execute();
			}
		});
	}
	
	private AdapterView.OnItemClickListener requestListListener = 
			new AdapterView.OnItemClickListener() {

		// A tap anywhere on the row flips that row's checkbox.
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			  
			CheckBox chkBox = (CheckBox) view.findViewById(R.id.friend_share_list_check_box);
			chkBox.setChecked(!chkBox.isChecked());
		}
	};
	
	/**
	 * Handles right-menu and back messages. Each menu message records which page is current in
	 * mCurrentSelectIndex. The second button also starts the group status check and shows that
	 * page's current title. Back pops the current page's title stack but always leaves its root
	 * title, because it pops only while more than one entry remains.
	 */
	private void initHandler() {
		rightMenuHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case R.id.menu_first_btn:
					mCurrentSelectIndex = 0;
					setWindowTitle(firstWindowTitle.peek());
					break;
				case R.id.menu_second_btn:
					mCurrentSelectIndex = 1;
					// call task to determine information
					new Thread(new Runnable() {
						
						public void run() {
							// The network call runs off the main thread and is retried until a
							// result arrives or max_retry_number attempts are used. The result,
							// which may be null, goes to groupStatusHandler under the item_content
							// id.
							List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(mContext);
							GroupChecker object = null;
							int mRetry = 0;
							
							while (object == null && 
								   mRetry < getResources().getInteger(R.integer.max_retry_number)) {
								object = GsonObjectLoader.loadObject(GroupChecker.class, "IsInGroupNow", http_params);
								mRetry++;
							}
							
							Message msg = Message.obtain();
							msg.what = R.id.item_content;
							msg.obj = object;
							groupStatusHandler.sendMessage(msg);
						}
					}).start();
					
					setWindowTitle(secondWindowTitle.peek());
					break;
				case R.id.menu_third_btn:
					mCurrentSelectIndex = 2;
					break;
				case R.id.menu_fourth_btn:
					mCurrentSelectIndex = 3;
					break;
					
				case R.id.btn_back:
					if (mCurrentSelectIndex == 0 && firstWindowTitle.size() >1 ) {
						firstWindowTitle.pop();
						setWindowTitle(firstWindowTitle.peek());
					}
					if (mCurrentSelectIndex == 1 && secondWindowTitle.size() >1 ) {
						secondWindowTitle.pop();
						setWindowTitle(secondWindowTitle.peek());
					}
					break;
				}
			}
			
		};
	}

	// create group task
	private class LoadCreateMobileGroupTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Creates a group from the checked friends and retries until a Group arrives or the retry
		 * limit is reached. Cancelling the dialog does not stop the loop; it only makes
		 * onPostExecute ignore the result. On success this device becomes the owner, the timer
		 * starts, the friend list is closed with back, only the share and leave buttons are shown,
		 * and the checked set is cleared.
		 */
		private List<BasicNameValuePair> http_params;
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private Group group;
		
		protected void onPreExecute() {
			// setup request
			http_params = APIUtils.setupAPIParams(mContext);
			// The checked friends are read on the main thread before the background work starts.
			http_params.add(new BasicNameValuePair("friends", requestAdapter.getCheckedUserList()));
			
			mDialog = new ProgressDialog(GroupActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();

			mDialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}
		
		protected Void doInBackground(Void... param) {
			mLoading = true;
			while (group == null && mRetry < 
					getResources().getInteger(R.integer.max_retry_number)) {
				group = 
						GsonObjectLoader.loadObject(
							Group.class, "CreateMobileGroup", http_params);
				mRetry++;
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			mLoading = false;
			mDialog.dismiss();

			if (cancel) {
			} else if ((group == null) ||
					group.getStatus().equals("error") ||
					group.getStatus().equals("error")) {
				Log.e(TAG, "create group fail");
				PopupDialog.createCustomToast(
						GroupActivity.this, 
						getString(R.string.error), 
						getString(R.string.position_share_fail_content));
			} else {
				Log.e(TAG, "create group success : " + group.getGroupId());
				groupId = group.getGroupId();
				// A non-empty groupOwner marks this device as the creator, so the leave button
				// will disband the group instead of leaving it.
				groupOwner = new String(userId);
				startTimer(groupId);
				mButtonBack.performClick();

				// change menu visibility
				hideButton();
				btn_share_location.setVisibility(View.VISIBLE);
				btn_leave_group.setVisibility(View.VISIBLE);
				requestAdapter.getCheckSet().clear();
			}
		}
	}
	
	// locate group members task
	private class LoadFriendLocationTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Fetches one group's member locations on each timer tick. The network loop runs in the
		 * background, and all overlay work is posted to bundleHandler so that it runs on the main
		 * thread. Results that are missing, marked error or expired leave the map unchanged. The
		 * button reset runs only when the two-argument constructor was given true; the timer uses
		 * the one-argument form, so it never runs from there.
		 */
		private AllLocations locations;
		private int mRetry = 0;
		private String groupId;
		List<BasicNameValuePair> http_params;
		private boolean doInitButton = false;
		
		public LoadFriendLocationTask(String groupId) {
			this.groupId = groupId;
			this.doInitButton = false;
		}
		public LoadFriendLocationTask(String groupId, boolean doInitButton) {
			this.groupId = groupId;
			this.doInitButton = doInitButton;
		}
		
		protected void onPreExecute() {
			http_params = APIUtils.setupAPIParams(GroupActivity.this);
			http_params.add(new BasicNameValuePair("groupId", groupId));
		}
		
		protected Void doInBackground(Void... param) {
			mLoading = true;
			while (locations == null &&
					mRetry < getResources().getInteger(R.integer.max_retry_number)) {
				locations = GsonObjectLoader.loadObject(AllLocations.class, "GetGroupLocations", http_params);
				mRetry++;
			}
			if ((locations == null) || locations.getStatus().equals("error") || locations.isExpired()){
			} else {
				final List<Location> location_list = locations.getLocations();
				bundleHandler.post(new Runnable() {
					
					public void run() {
						String itemName;
						itemizedOverlay.clear();
						generalItemizedOverlay.clear();
						for (Location loc : location_list) {
							
							// Types "3" and "4" are destination markers, so the destination text
							// is appended to the member's name.
							if (loc.getType().equals("3")||loc.getType().equals("4")) {
								itemName = loc.getName() + getString(R.string.friendDestination);
							} else {
								itemName = loc.getName();							
							}
							// Latitude and longitude arrive as integer strings and are passed to
							// GeoPoint, which takes microdegrees. The POI id becomes the item
							// snippet, and an empty id means a plain member position.
							OverlayItem overlayItem = 
								new OverlayItem(
									new GeoPoint(Integer.parseInt(loc.getLat()), Integer.parseInt(loc.getLng())), 
									itemName, 
									loc.getPoiId());
							Drawable marker = 
									getResources().getDrawable(getMarkerResid(loc.getType()));
							itemizedOverlay.addOverlay(overlayItem, marker);
						}
						// Balloons are shown in a second posted runnable, which runs only after
						// the current one has finished adding every marker, so size() counts all
						// of them.
						bundleHandler.post(new Runnable() {
							
							public void run() {
								int item_total = itemizedOverlay.size();
								for (int i = 0; i < item_total; i++) {
									itemizedOverlay.displayBallon(i);
								}
							}
						});
						if (doInitButton) {
							hideButton();
							btn_share_location.setVisibility(View.VISIBLE);
							btn_leave_group.setVisibility(View.VISIBLE);
							requestAdapter.getCheckSet().clear();
						}
					}
				});
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result) {
			mLoading = false;
		}
	}
	
	// render all locations
	private class RenderAllLocationTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Loads every shared location for the map when the user is in no group. Markers go on the
		 * general overlay without titles, and the member overlay is emptied. Any result except a
		 * cancel ends with only the create button shown, including a failed load after its dialog
		 * has opened. A cancel returns before the buttons change.
		 */
		private List<BasicNameValuePair> http_params;
		private ProgressDialog mDialog;
		private AllLocations locations;
		private boolean cancel = false;
		private int mRetry = 0;
		
		protected void onPreExecute() {
			http_params = APIUtils.setupAPIParams(mContext);
			
			mDialog = new ProgressDialog(GroupActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();

			mDialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}
		
		protected Void doInBackground(Void... param) {
			mLoading = true;
			while (locations == null && 
				   mRetry < getResources().getInteger(R.integer.max_retry_number)) {
				locations = GsonObjectLoader.loadObject(AllLocations.class, "GetAllLocations", http_params);
				mRetry++;
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			mLoading = false;
			mDialog.dismiss();

			if (cancel) {
				return;
			} else if (locations == null) {
				setupNoDataDialog();
			} else if (locations.getStatus().equals("error")) {
				PopupDialog.displayServerErrorToast(mContext);
			} else {
				List<Location> location_list = locations.getLocations();
				itemizedOverlay.clear();
				generalItemizedOverlay.clear();
				for (Location loc : location_list) {
					OverlayItem overlayItem = 
						new OverlayItem(new GeoPoint(Integer.parseInt(loc.getLat()), Integer.parseInt(loc.getLng())), "", "");
					generalItemizedOverlay.addOverlay(overlayItem);
				}
			}
			hideButton();
			btn_create_group.setVisibility(View.VISIBLE);
		}
		
		/**
		 * The retry button here runs this task again. The activity-level dialog of the same name
		 * resends the group status check instead.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(GroupActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
		
			TextView content = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			content.setText(R.string.network_error);
			
			CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			
			retryButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					new RenderAllLocationTask().execute();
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
		
			CustomButton thirdButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			thirdButton.setVisibility(View.GONE);
		
			dialog.show();
		}
	}
	
	// render a group's locations
	private class RenderGroupLocationTask extends AsyncTask<String, Void, Void> {
		
		/**
		 * Loads one group's member locations behind a dialog that cannot be cancelled, then draws
		 * typed markers and opens every balloon on the main thread. startTimer runs whatever the
		 * outcome, using the id from the request. It does nothing if a timer is already running.
		 */
		List<BasicNameValuePair> http_params;
		private ProgressDialog mDialog;
		AllLocations locations = null;
		String mGroupId = "";
		int mRetry = 0;
		
		protected void onPreExecute() {
			http_params = APIUtils.setupAPIParams(mContext);
			
			mDialog = new ProgressDialog(GroupActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(false);
			mDialog.show();
		}
		
		protected Void doInBackground(String... params) {
			mGroupId = params[0];
			// The group id is added here because it reaches the task only as the first execute
			// argument.
			http_params.add(new BasicNameValuePair("groupId", mGroupId));
			
			while (locations == null &&
					mRetry < getResources().getInteger(R.integer.max_retry_number)) {
				locations = GsonObjectLoader.loadObject(AllLocations.class, "GetGroupLocations", http_params);
				mRetry++;
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			mDialog.dismiss();
			if ((locations == null) || locations.getStatus().equals("error") || locations.isExpired()){
			} else {
				List<Location> location_list = locations.getLocations();
				String itemName;
				itemizedOverlay.clear();
				generalItemizedOverlay.clear();
				for (Location loc : location_list) {
					
					if (loc.getType().equals("3")||loc.getType().equals("4")) {
						itemName = loc.getName() + getString(R.string.friendDestination);
					} else {
						itemName = loc.getName();							
					}
					OverlayItem overlayItem = 
						new OverlayItem(
							new GeoPoint(Integer.parseInt(loc.getLat()), Integer.parseInt(loc.getLng())), 
							itemName, 
							loc.getPoiId());
					Drawable marker = 
							getResources().getDrawable(getMarkerResid(loc.getType()));
					itemizedOverlay.addOverlay(overlayItem, marker);
				}
				int item_total = itemizedOverlay.size();
				for (int i = 0; i < item_total; i++) {
					itemizedOverlay.displayBallon(i);
				}
				// change menu visibility
				hideButton();
				btn_share_location.setVisibility(View.VISIBLE);
				btn_leave_group.setVisibility(View.VISIBLE);
				requestAdapter.getCheckSet().clear();
			}
			
			startTimer(mGroupId);
		}
	}
	
	// leave or disband the current group
	private class GroupTask extends AsyncTask<String, Void, Void> {
		/**
		 * Sends a leave or disband request, with the group id and code as the two arguments.
		 * Afterwards it always clears the group on the timer tasks and in the fields, shows only
		 * the create button, stops the timer and redraws all locations.
		 */
		private ProgressDialog mDialog;
		
		protected void onPreExecute() {
			mDialog = new ProgressDialog(GroupActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(false);
			mDialog.show();
		}
		
		protected Void doInBackground(String... params) {
			GroupOperationConnector.request(params[0], params[1]);
			return null;
		}
		
		protected void onPostExecute(Void result) {
			reportLocationTimerTask.setGroupId("");
			friendLocationTimerTask.setGroupId("");
			groupId = "";
			groupOwner = "";	
			hideButton();
			btn_create_group.setVisibility(View.VISIBLE);
			stopTimer();
			renderAllLocation();
			mDialog.dismiss();
		}
	}
	
	/**
	 * Sends an answer to an invitation or extension. It then clicks the second menu button again,
	 * so the group status is fetched after the server has applied the answer.
	 */
	private class OpeningGroupTask extends AsyncTask<String, Void, Void> {
		private ProgressDialog mDialog;
		
		protected void onPreExecute() {
			mDialog = new ProgressDialog(GroupActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(false);
			mDialog.show();
		}
		
		protected Void doInBackground(String... params) {
			GroupOperationConnector.request(params[0], params[1]);
			return null;
		}
		
		protected void onPostExecute(Void result) {
			mButtonMenuSecond.performClick();
			mDialog.dismiss();
		}
	}
	
	/**
	 * Turns a location type string into a marker resource, so "2" maps to index 1. Types outside 1
	 * to 4 run past the array bounds, and text that is not a number fails in parseInt.
	 */
	private int getMarkerResid(String type_number) {
		return LOCATION_MARKER_RESID[Integer.parseInt(type_number) - 1]; 
	}
	
	/**
	 * Receives the result of the group status check on the main thread. A null result opens the
	 * retry dialog, and an error status shows a server error toast. A joined user with a non-empty
	 * group id gets that group drawn, and anyone else gets all locations. Boolean.valueOf is true
	 * only for the text "true" in any letter case. After this case the switch falls through to
	 * default, which only breaks.
	 */
	public Handler groupStatusHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			GroupChecker object;
			
			switch(msg.what) {
			case R.id.item_content:
				object = (GroupChecker) msg.obj;
				if ((object == null) || (object.getStatus().equals("error"))) {
					if (object == null) {
						setupNoDataDialog();
					} else if (object.getStatus().equals("error")) {
						PopupDialog.displayServerErrorToast(mContext);
					}
				} else {
					if (Boolean.valueOf(object.getIsJoin()) && !object.getGroupId().equals("")) {
						groupId = object.getGroupId();
						renderGroupLocation(groupId);
						// The leave button's label depends on whether this user is the recorded
						// creator.
						if (userId.equals(groupOwner)) {
							btn_leave_group.setText(R.string.blog);
						} else {
							btn_leave_group.setText(R.string.stopShare);
						}
					} else {
						renderAllLocation();
					}
				}
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs on the Timer's background thread and posts each tick to bundleHandler, so each
	 * LoadFriendLocationTask is created and started on the main thread. doRequestLocation lets
	 * onPause stop the fetching without cancelling the Timer. Because lastStatus starts false,
	 * calling restoreStatus before any saveStatus turns fetching off.
	 */
	private class FriendLocationTimerTask extends TimerTask {

		private String mGroupId = "";
		private boolean lastStatus = false;
		private boolean doRequestLocation = true;
		
		public void run() {
			bundleHandler.post(new Runnable() {
				
				public void run() {
					if (doRequestLocation) {
						new LoadFriendLocationTask(mGroupId).execute();
					}
				}
			});
		}
		
		public void setGroupId(String groupId) {
			this.mGroupId = groupId;
		}
		
		public void saveStatus() {
			this.lastStatus = this.doRequestLocation;
		}
		
		public void restoreStatus() {
			this.doRequestLocation = this.lastStatus;
		}
		
		public void setRequestLocation(boolean doRequest) {
			this.doRequestLocation = doRequest;
		}
	}

	/**
	 * A main-thread Handler that can carry a Bundle. The no-argument constructor, used for
	 * bundleHandler, leaves the bundle null.
	 */
	private class BundleHandler extends Handler {
		private Bundle bundle;
		
		public BundleHandler() {
			this(false);
		}
		
		public BundleHandler(boolean createBundle) {
			if (createBundle) {
				bundle = new Bundle();
			}
		}
		
		public Bundle getBundle() {
			return this.bundle;
		}
		
		public void setBundle(Bundle bundle) {
			this.bundle = bundle;
		}
	}
	
	/**
	 * A Runnable that carries a Bundle it can get and set.
	 */
	private interface IBundleRunnable extends Runnable {
		
		Bundle getBundle();
		void setBundle(Bundle bundle);
	}
	
	private void renderAllLocation() {
		new RenderAllLocationTask().execute();
	}
	
	private void renderGroupLocation(String groupId) {
		Log.w(TAG, "renderGroupLocation - groupId: " + groupId);
		new RenderGroupLocationTask().execute(groupId);
	}
	
	private void setShareSetting(boolean isShare) {
		reportLocationTimerTask.setSendLocation(isShare);
	}

	/**
	 * Does nothing while a timer is running, so calling it again for the same or another group
	 * keeps the existing schedule. New tasks are built because earlier ones cannot be scheduled
	 * again. Both tasks start with no delay and then repeat every sendFrequency ms on the Timer's
	 * single thread, so report and fetch happen at once and then every 10 seconds.
	 */
	private void startTimer(String groupId) {
		if (timer == null) {
			Log.w(TAG, "startTimer() - groupId: " + groupId);
			setupTask();
			
			// setup reporting
			reportLocationTimerTask.setGroupId(groupId);
			reportLocationTimerTask.setSendLocation(true);
			
			// setup requesting
			friendLocationTimerTask.setGroupId(groupId);
			
			timer = new Timer();
			timer.schedule(reportLocationTimerTask, 0, sendFrequency);
			timer.schedule(friendLocationTimerTask, 0, sendFrequency);
		}
	}
	
	/**
	 * cancel stops future runs and purge drops the cancelled tasks. Setting the fields to null
	 * makes the lifecycle methods skip the tasks and lets the next startTimer create a new Timer.
	 */
	private void stopTimer() {
		timer.cancel();
		timer.purge();
		reportLocationTimerTask = null;
		friendLocationTimerTask = null;
		timer = null;
	}
	
	/**
	 * Both tasks are created together in setupTask and cleared together in stopTimer, so checking
	 * one field covers both. Their current flags are saved and then turned off, while the Timer
	 * keeps ticking.
	 */
	public void onPause() {
		if (reportLocationTimerTask != null) {
			reportLocationTimerTask.saveStatus();
			reportLocationTimerTask.setSendLocation(false);
			friendLocationTimerTask.saveStatus();
			friendLocationTimerTask.setRequestLocation(false);
		}
		super.onPause();
	}
	
	/**
	 * Sets back the flags saved in onPause, so sharing and fetching resume only if they were on
	 * before the pause.
	 */
	public void onResume() {
		if (reportLocationTimerTask != null) {
			reportLocationTimerTask.restoreStatus();
		}
		if (friendLocationTimerTask != null) {
			friendLocationTimerTask.restoreStatus();
		}
		super.onResume();
	}
	
	/**
	 * Turning the flags off keeps any tick already queued from doing work. Cancelling ends the
	 * Timer thread.
	 */
	public void onDestroy() {
		if (reportLocationTimerTask != null) {
			reportLocationTimerTask.setSendLocation(false);
		}
		if (friendLocationTimerTask != null) {
			friendLocationTimerTask.setRequestLocation(false);
		}	
		
		if (timer != null) {
			timer.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Rebuilds every row of the saved-POI panel from mPoiCollection, which must not be null. A row
	 * click shares that POI with the group current at click time and goes back. Edit opens the
	 * scenery editor at the POI's integer coordinates. A "load more" footer is added unless the
	 * next page is -1, and it is ignored while a load is running.
	 */
	private void setupSceneryCollection() {
		final ScrollView mPoiScroll =
				(ScrollView) mSceneryCollectionLayout.findViewById(R.id.scenery_collection_scoll_view);
		final LinearLayout body =
				(LinearLayout) mSceneryCollectionLayout.findViewById(R.id.scenery_collection_body_layout);
		// Old rows and their layout references are cleared first, so repeated rebuilds after
		// paging or deleting never leave duplicates.
		body.removeAllViews();
		mItemLayouts.clear();
		LayoutInflater mInflater = LayoutInflater.from(this);
		
		for (int i=0; i < mPoiCollection.getPois().size(); i++) {
			
			final NearPoi item = mPoiCollection.getPois().get(i);

			RelativeLayout child = 
					(RelativeLayout) mInflater.inflate(R.layout.scenery_collection_list_item_layout, null);
			child.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					RequestHelper.getInstance().callSharePoi(groupId, item.getId());
					mButtonBack.performClick();
				}
			});
			
			// image
			final ImageView thumb = 
					(ImageView) child.findViewById(R.id.scenery_collection_list_item_category_img);
			thumb.setImageDrawable(
				getResources().getDrawable(
					IconUtils.getMenuTypeIcon(item.getCategoryId())));			
			
			
			// category
			final TextView categoryTitle =
				(TextView) child.findViewById(R.id.scenery_collection_list_item_category_txt);
			categoryTitle.setText(item.getCategoryName());

			
			
			// title
			final TextView title =
				(TextView) child.findViewById(R.id.scenery_collection_list_item_title_txt);
			title.setText(item.getName());
			
			// address
			final TextView addr =
				(TextView) child.findViewById(R.id.scenery_collection_list_item_address_txt);
			addr.setText(
				new StringBuilder(getResources().getString(R.string.address)).append(item.getAddr()).toString());
			
			// edit button
			final Button edit =
				(Button) child.findViewById(R.id.scenery_collection_list_item_edit_btn);
			edit.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					setupSceneryEdit(0, new GeoPoint(
											Integer.parseInt(item.getLat()),
											Integer.parseInt(item.getLng())), item);
				}
			});
			
			// delete button
			final Button delete =
				(Button) child.findViewById(R.id.scenery_collection_list_item_delete_btn);
			delete.setOnClickListener(new View.OnClickListener() {
				
				// The row's place is removed when the delete finishes, wherever earlier deletes
				// have moved it, and the view is rebuilt afterwards.
				public void onClick(View v) {
					new DeletePoiTask(item.getId()) {
						protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (result) {
							mPoiCollection.getPois().remove(item);
							setupSceneryCollection();
						}
						}
					}.execute();
				}
			});
			
			mItemLayouts.add(child);
			body.addView(child);
		}
		if (mPoiNextPageNo != -1) {
			TextView more = new TextView(this);
			more.setHeight(100);
			more.setBackgroundResource(R.drawable.message_separator_bkg);
			more.setGravity(Gravity.CENTER);
			more.setTextColor(Color.WHITE);
			more.setTextSize(22);
			more.setText(getResources().getString(R.string.loadMore));
			more.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (!mLoading) new LoadSceneryCollectionTask().execute();
				}
			});
			body.addView(more);
		}
		// Scrolling is posted so it runs after layout, when getTop has a value. The row at
		// mPoiPageIndex*10 is brought to the top; for example, 2 scrolls to child index 20.
		mPoiScroll.post(new Runnable() {
			
			public void run() {
				mPoiScroll.scrollTo(0, ((LinearLayout) mPoiScroll.getChildAt(0)).
										getChildAt(mPoiPageIndex*10).getTop());
				mPoiIndex++;
			}
		});
	}
	
	/**
	 * Balloon clicks with an empty POI id are ignored. Any other id opens that POI's detail view.
	 */
	public void onBallonClick(String poiId) {
		Log.d(TAG, "onBallonClick: " + poiId);
		if (!poiId.equals("")) {
			setupSceneryDetailInformation(poiId, 1, false);
		}
	}

	public void resetPoiBackground() {
	}

	public void scrollPoiList(int index) {
	}

	/**
	 * Loads one page of the user's saved POIs near the current location and merges it into
	 * mPoiCollection. The first non-empty page becomes the collection, and later pages are
	 * appended to its list. An empty page changes nothing, which leaves the footer and page number
	 * as they were.
	 */
	private class LoadSceneryCollectionTask extends AsyncTask<Void, Void, Void> {
		List<BasicNameValuePair> params;
		private ProgressDialog mDialog;
		private Pois mPois;
		private boolean cancel = false;
		private int mRetry = 0;
		
		protected void onPreExecute() {
			mDialog = new ProgressDialog(GroupActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();

			mDialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
			// Location parameters are gathered on the main thread, before doInBackground checks
			// them.
			params = APIUtils.setupAPIParamsWithLocation(GroupActivity.this);
		}
		
		/**
		 * Without a location no request goes out, and onPostExecute closes the dialog and shows
		 * nothing.
		 */
		protected Void doInBackground(Void... param) {
			// mLoading is shared by the tasks. It is set here, cleared in onPostExecute or on
			// cancel, and read by the "load more" footer to skip clicks while a load runs.
			mLoading = true;
			if (!APIUtils.checkLocation(params)) {
				cancel = true;
				return null;
			}
			// The page to fetch goes out as text, so page 1 is sent as "1".
			params.add(new BasicNameValuePair("pageNo", new StringBuilder(String.valueOf(mPoiNextPageNo)).toString()));
			while (mPois == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
				mPois = GsonObjectLoader.loadObject(Pois.class, "GetMyPois", params);
				mRetry++;
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			mLoading = false;
			mDialog.dismiss();

			if (cancel) {
			} else if (mPois == null) {
				setupNoDataDialog();
			} else if (mPois.getStatus().equals("error")) {
				PopupDialog.displayServerErrorToast(GroupActivity.this);
			} else {
				if (mPois.getPois().size() != 0) {
					if (mPoiCollection == null) {
						mPoiCollection = mPois;
					} else {
						mPoiCollection.getPois().addAll(mPois.getPois());
					}
					Button editBtn =(Button) mSceneryCollectionLayout.findViewById(R.id.scenery_collection_edit_btn);
					editBtn.setVisibility(View.GONE);
					// The server's next page number is stored before the rebuild, so
					// setupSceneryCollection can decide whether to show the footer from it.
					mPoiNextPageNo = mPois.getNextPageNo();
					setupSceneryCollection();
				}
			}
		}
		
		/**
		 * The retry button here loads the same page again, because mPoiNextPageNo has not changed
		 * after a failure.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(GroupActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
		
			TextView content = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			content.setText(R.string.network_error);
			
			CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			
			retryButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					new LoadSceneryCollectionTask().execute();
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
		
			CustomButton thirdButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			thirdButton.setVisibility(View.GONE);
		
			dialog.show();
		}
	}

	public void setupDisplayNearInfoBtn(Button btn) {
	}
	
	/**
	 * Shown when the group status check returns nothing. It cannot be dismissed by back, so the
	 * user must press a button. Retry resends the second menu message to rightMenuHandler, which
	 * runs the status check again and refreshes the title. Confirm only closes the dialog.
	 */
	private void setupNoDataDialog() {
		final Dialog dialog = new Dialog(GroupActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	
		dialog.setContentView(R.layout.exit_warning_dialog_layout);
		dialog.setCancelable(false);
	
		TextView content = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
		content.setText(R.string.network_error);
		
		CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
		retryButton.setText(R.string.ecofootprint_upload_retry);
		
		retryButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Message msg = Message.obtain();
				msg.what = R.id.menu_second_btn;

				rightMenuHandler.sendMessage(msg);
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
	
		CustomButton thirdButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
		thirdButton.setVisibility(View.GONE);
	
		dialog.show();
	}
}// end of class

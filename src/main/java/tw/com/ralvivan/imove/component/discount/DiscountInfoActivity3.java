/*
 * Shows discount points of interest on a map with a list in the left panel, in three modes held in
 * mClassify: 0 is discounts near the device, 2 is the result of a county/category search, and 3 is
 * discounts near a chosen scenery spot. onCreate builds the map and default panel, which starts
 * LoadDiscountTask. The search dialog fetches the county and category lists on plain threads and
 * then runs LoadCategoryDiscountTask. Each task merges its page into a Pois field and stores the
 * next page number, where -1 means no further page. The inherited mLoading flag blocks clicks
 * while a fetch or a detail dialog is active, and the right-menu handler restores the default
 * panel on back.
 */
package tw.com.ralvivan.imove.component.discount;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import java.util.List;
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.model.AllCounties;
import tw.com.ralvivan.imove.model.Categories;
import tw.com.ralvivan.imove.model.Name;
import tw.com.ralvivan.imove.model.NearPoi;
import tw.com.ralvivan.imove.model.Pois;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.GenericListDialogAdapter;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * Leans on state inherited from DefaultLayoutWithMapActivity, such as mLoading, mNearPois,
 * mPoiNextPageNo, mSceneryNearPois, mChildViewFlipper and the left panel layout, and overrides its
 * list-highlight and near-info button hooks.
 */
public class DiscountInfoActivity3 extends DefaultLayoutWithMapActivity {

	/**
	 * List container in the left panel that setupDiscountList clears and refills; it is reassigned
	 * whenever the panel is swapped, by setupSearchMap and by the back handler.
	 */
	private LinearLayout	mListLayout;
	/**
	 * Made visible only when setupDiscountList gets an empty list.
	 */
	private TextView		mNoInfo;
	/**
	 * ScrollView built by setupDiscountList and tagged "PoiScroll" so the back handler can find it
	 * again inside the saved default panel; scrollPoiList and resetPoiBackground read its first
	 * child.
	 */
	private ScrollView		mPoiScroll;

	/**
	 * Created once on first use and then only shown again, so the chosen county and category
	 * labels and their ids survive between openings.
	 */
	private Dialog			mSceneryCategorySearchDialog;
	/**
	 * Cached category list; it is fetched again only when null or when its status is "error".
	 */
	private Categories		mCategories;
	/** 縣市/類別搜尋的結果 */
	private Pois			mCategoryPois;

	/**
	 * Scenery spot in micro-degrees, set by the near-info button before setupSearchMap and the
	 * mode-3 fetch read it.
	 */
	private GeoPoint		mSceneryLocation;

	/** 縣市搜尋的ID */
	private String			mCountyId		= null;
	/** 類別搜尋的ID */
	private String			mCategoryId		= null;

	/** 紀錄從景點附近優惠切換左面板狀態時,是否需要重置mapview overlay */
	private boolean			RESET_MAP		= false;

	/**
	 * 分類左面板的功能<br>
	 * 0:附近的優惠資訊<br>
	 * 2:優惠搜索 的結果<br>
	 * 3:景點附近的優惠資訊<br>
	 */
	private int				mClassify		= 0;
	/** 縣市/類別搜尋的nextPageNo */
	private int				mCategoryNextPageNo		= 1;

	/**
	 * False when a new search starts, so setupSearchResultLayout pushes the "search result" title
	 * once; load-more sets it true so later pages do not push the title again.
	 */
	private boolean			isClickMore				= true;

	/**
	 * Default left panel, saved so the back handler can put it back after the scenery-near view
	 * replaced it.
	 */
	private View			mMapDefaultPanel;

	/**
	 * Ensures the mode-3 title is pushed only for the first page of each near-info session; the
	 * near-info button resets it.
	 */
	private boolean			isClickNearMore = false;
	
	/**
	 * Order matters: the map view must exist before setupDefaultMap finds buttons in it, and the
	 * default panel is read only after setupDefaultMap has added it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRightMenuNum(1);
		String strTmp=getString(R.string.nearDiscount);
		setWindowTitle(strTmp);
		// The same text is set for the plain, on and off states so the toggle keeps one label
		// whichever state it is in.
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);

		// 地圖初始化
		setupMapView(0);
		// 設定初始看的優惠頁面
		setupDefaultMap();

		initHandler();
		
		// Saved after setupDefaultMap so it holds the panel with the default discount list.
		mMapDefaultPanel = mLeftmenu_layout.getChildAt(0);
		// Seeded with the first title; the back handler pops only while more than one entry
		// remains, so this one is never removed.
		firstWindowTitle = new Stack<String>();
		firstWindowTitle.push(getString(R.string.nearDiscount));

	}

	/** mapview Default優惠搜尋頁面 */
	private void setupDefaultMap() {
		// Builds the mode-0 view: a fresh single-list panel, cleared overlays and a visible
		// category search button, then a near-discount fetch.
		resetPoiMap();

		// 設定單一列表切換按鈕
		addSingleLinearListMapPanel();
		mListLayout = (LinearLayout) mLeftmenu_layout.findViewById(R.id.left_panel_linear_single_list);
		mNoInfo = (TextView) mLeftmenu_layout.findViewById(R.id.left_panel_linear_single_list_no_data);

		resetOverlays();

		// Must be set before the task runs, because doInBackground and onPostExecute both branch
		// on mClassify.
		mClassify = 0;

		CustomButton category_btn = (CustomButton) mMapViewLayout.findViewById(R.id.map_category_search_btn);
		// Shown again here because setupSearchMap hides it.
		category_btn.setVisibility(View.VISIBLE);
		category_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayCategoryDialog();
			}
		});

		// 抓取優惠周邊資料
		new LoadDiscountTask().execute();
	}

	/** dialog 優惠搜尋頁面 */
	private void displayCategoryDialog() {
		// Reuses the dialog so the listeners and the picked labels stay; only the first call
		// builds it.
		if (mSceneryCategorySearchDialog != null) {
			mSceneryCategorySearchDialog.show();
		} else {
			// Create custom dialog object
			mSceneryCategorySearchDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

			mSceneryCategorySearchDialog.setContentView(R.layout.basic_category_search_dialog_layout);
			mSceneryCategorySearchDialog.setCancelable(true);

			// Set dialog title
			TextView title_txt = (TextView) mSceneryCategorySearchDialog.findViewById(R.id.basic_category_search_title_txt);
			title_txt.setText(getString(R.string.discountSearchTitle));

			// County picker; it uses the cached mCounties when valid, otherwise loads it on a
			// worker thread and then opens the list.
			ToggleButton top_btn = (ToggleButton) mSceneryCategorySearchDialog.findViewById(R.id.basic_category_search_top_btn);
			top_btn.setText(getString(R.string.category_city));
			top_btn.setTextOn(getString(R.string.category_city));
			top_btn.setTextOff(getString(R.string.category_city));
			
			top_btn.setOnClickListener(new View.OnClickListener() {
				// Set by the progress dialog's cancel listener so the callback shows nothing after
				// the user backs out; the worker thread still runs to the end.
				private boolean cancel = false;
				private int mRetry = 0;

				public void onClick(final View v) {
					// Ignores taps while another fetch is running.
					if (!mLoading) {
						// A list whose status is "error" counts as absent and is fetched again.
						if (mCounties != null && !mCounties.getStatus().equals("error")) {
							setupList();
						} else {
							// Cleared so the retry loop in the thread starts.
							mCounties = null;
							cancel = false;
							mRetry = 0;
							// show loading dialog
							final ProgressDialog mDialog = new ProgressDialog(DiscountInfoActivity3.this);
							mDialog.setTitle(getResources().getString(R.string.loadingTitle));
							mDialog.setMessage(getResources().getString(R.string.loadingContent));

							mDialog.setCanceledOnTouchOutside(false);
							mDialog.setCancelable(true);

							mDialog.show();

							mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									mLoading = false;
									cancel = true;
								}
							});

							// multi threads
							final Handler handler = new Handler();
							final Runnable callback = new Runnable() {
								@Override
								public void run() {
									mLoading = false;

									mDialog.dismiss();

									// Null after all retries means a network failure; status
									// "error" means the server answered with an error.
									if (!cancel) {
										if (mCounties == null) {
											PopupDialog.displayNetworkErrorToast(DiscountInfoActivity3.this);
										} else if (mCounties.getStatus().equals("error")) {
											PopupDialog.displayServerErrorToast(DiscountInfoActivity3.this);
										} else {
											// setup UI

											setupList();
										}
									}
								}
							};

							Thread thread = new Thread() {
								public void run() {
									// Set inside the worker thread, and cleared by the callback or
									// by cancelling the progress dialog.
									mLoading = true;

									List<BasicNameValuePair> params = APIUtils.setupAPIParams(DiscountInfoActivity3.this);

									// Retries happen only on null, up to max_retry_number. mRetry
									// belongs to this listener and is reset before each fetch.
									while (mCounties == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
										mCounties = GsonObjectLoader.loadObject(AllCounties.class, "GetAllCounties", params);

										mRetry++;
									}

									// Hands the result back to the UI thread whether or not the
									// fetch succeeded.
									handler.post(callback);
								}
							};

							thread.start();

						}
					}
				}

				// Copies the counties into parallel arrays so a list position maps directly to
				// both its id and its name.
				private void setupList() {
					final String ids[] = new String[mCounties.getCounties().size()];
					final String names[] = new String[mCounties.getCounties().size()];

					for (int i = 0; i < mCounties.getCounties().size(); i++) {
						ids[i] = mCounties.getCounties().get(i).getId();
						names[i] = mCounties.getCounties().get(i).getName();
					}

					final Dialog dialog = PopupDialog.createGenericListDialog(DiscountInfoActivity3.this, getResources().getString(R.string.category_city));
					dialog.show();
					ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
					listview.setAdapter(new GenericListDialogAdapter(DiscountInfoActivity3.this, ids, names));
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// The search button reads this id; the button label shows the chosen
							// name.
							mCountyId = ids[position];

							top_btn.setText(names[position]);
							top_btn.setTextOn(names[position]);
							top_btn.setTextOff(names[position]);

							dialog.dismiss();
						}
					});
				}
			});

			ToggleButton bottom_btn = (ToggleButton) mSceneryCategorySearchDialog.findViewById(R.id.basic_category_search_bottom_btn);
			bottom_btn.setText(getString(R.string.categoryDiscount));
			bottom_btn.setTextOn(getString(R.string.categoryDiscount));
			bottom_btn.setTextOff(getString(R.string.categoryDiscount));
			// Category picker, built the same way as the county picker but loading
			// "GetDiscountCategories" into mCategories.
			bottom_btn.setOnClickListener(new View.OnClickListener() {
				// Owned by this listener and reset before each fetch, like the county picker's own
				// fields.
				private boolean cancel = false;
				private int mRetry = 0;

				public void onClick(final View v) {
					if (!mLoading) {
						if (mCategories != null && !mCategories.getStatus().equals("error")) {
							setupList();
						} else {
							mCategories = null;
							cancel = false;
							mRetry = 0;
							// show loading dialog
							final ProgressDialog mDialog = new ProgressDialog(DiscountInfoActivity3.this);
							mDialog.setTitle(getResources().getString(R.string.loadingTitle));
							mDialog.setMessage(getResources().getString(R.string.loadingContent));

							mDialog.setCanceledOnTouchOutside(false);
							mDialog.setCancelable(true);

							mDialog.show();

							mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									mLoading = false;
									cancel = true;
								}
							});

							// multi threads
							final Handler handler = new Handler();
							final Runnable callback = new Runnable() {
								@Override
								public void run() {
									mLoading = false;

									mDialog.dismiss();

									if (!cancel) {
										if (mCategories == null) {
											PopupDialog.displayNetworkErrorToast(DiscountInfoActivity3.this);
										} else if (mCategories.getStatus().equals("error")) {
											PopupDialog.displayServerErrorToast(DiscountInfoActivity3.this);
										} else {
											// setup UI

											setupList();
										}
									}
								}
							};

							Thread thread = new Thread() {
								public void run() {
									mLoading = true;

									List<BasicNameValuePair> params = APIUtils.setupAPIParams(DiscountInfoActivity3.this);

									// Calls stop at the first non-null result; with
									// max_retry_number set to 3, at most three calls are made.
									while (mCategories == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
										mCategories = GsonObjectLoader.loadObject(Categories.class, "GetDiscountCategories", params);

										mRetry++;
									}

									handler.post(callback);
								}
							};

							thread.start();
						}
					}
				}

				private void setupList() {
					final String ids[] = new String[mCategories.getCategories().size()];
					final String names[] = new String[mCategories.getCategories().size()];

					for (int i = 0; i < mCategories.getCategories().size(); i++) {
						ids[i] = mCategories.getCategories().get(i).getId();
						names[i] = mCategories.getCategories().get(i).getName();
					}

					final Dialog dialog = PopupDialog.createGenericListDialog(DiscountInfoActivity3.this, getResources().getString(R.string.categoryDiscount));
					dialog.show();
					ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
					listview.setAdapter(new GenericListDialogAdapter(DiscountInfoActivity3.this, ids, names));
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// The search button reads this id; the button label shows the chosen
							// name.
							mCategoryId = ids[position];

							bottom_btn.setText(names[position]);
							bottom_btn.setTextOn(names[position]);
							bottom_btn.setTextOff(names[position]);

							dialog.dismiss();
						}
					});
				}
			});

			Button search_btn = (Button) mSceneryCategorySearchDialog.findViewById(R.id.basic_category_search_btn);
			search_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					if (!mLoading) {
						// At least one of county or category must be picked; either may be used
						// alone.
						if (mCountyId != null || mCategoryId != null) {
							// Starts a new search in mode 2 from page 1 with no earlier results,
							// so pages from an older search are not appended.
							mClassify = 2;
							mCategoryPois = null;
							mCategoryNextPageNo = 1;
							isClickMore = false;

							new LoadCategoryDiscountTask().execute();

							// Dismissed right after the task starts; the task's own progress
							// dialog covers the wait.
							mSceneryCategorySearchDialog.dismiss();
						} else {
							// display error
							PopupDialog.createCustomToast(DiscountInfoActivity3.this, getString(R.string.error), getString(R.string.artEventSearchTitle));
						}
					}
				}
			});

			Button close = (Button) mSceneryCategorySearchDialog.findViewById(R.id.basic_category_search_dialog_close_btn);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					mSceneryCategorySearchDialog.dismiss();
				}
			});

			mSceneryCategorySearchDialog.show();
		}
	}

	/**
	 * 設置優惠資訊<br>
	 * 優惠Task會呼叫
	 * 
	 * @param mPoiList
	 */
	private void setupDiscountList(List<NearPoi> mPoiList) {
		// Rebuilds the whole list from the merged list each time; for example, after two pages of
		// 10, all 20 rows are inflated again. An empty list only shows mNoInfo and leaves the
		// current views in place.
		if (mPoiList.size() != 0) {
			mListLayout.removeAllViews();

			LinearLayout body = new LinearLayout(DiscountInfoActivity3.this);
			body.setOrientation(LinearLayout.VERTICAL);

			mPoiScroll = new ScrollView(DiscountInfoActivity3.this);
			// The tag lets the back handler find this ScrollView inside the saved default panel.
			mPoiScroll.setTag("PoiScroll");
			
			LayoutInflater mInflater = LayoutInflater.from(this);

			for (int i = 0; i < mPoiList.size(); i++) {
				final NearPoi item = mPoiList.get(i);

				// Captured so the click handler can pass the same item to the scenery dialog.
				final int position = i;
				final RelativeLayout child = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_poi_list_item, null);

				// 設定圖示
				ImageView img = (ImageView) child.findViewById(R.id.map_left_panel_poi_list_item_thumb);
				img.setBackgroundResource(IconUtils.getMenuTypeIcon(item.getCategoryId()));

				// 設定距離
				TextView distance = (TextView) child.findViewById(R.id.map_left_panel_poi_list_item_distance_txt);
				distance.setText(item.getDistance());

				// 設定標題
				TextView title = (TextView) child.findViewById(R.id.map_left_panel_poi_list_item_title_txt);
				title.setSingleLine();
				title.setEllipsize(TextUtils.TruncateAt.END);
				title.setText(item.getName());

				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The flag stays true while the scenery dialog is open, and its close or
						// goto button clears it.
						if (!mLoading) {
							mLoading = true;

							resetPoiBackground();

							((RelativeLayout) v).setBackgroundResource(R.drawable.btn_left_panel_blue);

							// The item's lat and lng are integers in micro-degrees; dividing by
							// 1E6 gives degrees, so 25033000 becomes 25.033.
							GeoPoint tg = new GeoPoint(Integer.parseInt(item.getLat()), Integer.parseInt(item.getLng()));
							LatLng targetPoint = new LatLng(tg.getLatitudeE6() / 1E6, tg.getLongitudeE6() / 1E6);
							mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));

							// scenery dialog
							final Dialog dialog = PopupDialog.createSceneryDialog(DiscountInfoActivity3.this, (NearPoi) mPoiList.get(position));
							dialog.show();

							// set close button in scenery dialog
							Button btnClose = (Button) dialog.findViewById(R.id.scenery_dialog_close_btn);
							btnClose.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									mLoading = false;
								}
							});

							// set goto button in scenery dialog
							Button btnGoto = (Button) dialog.findViewById(R.id.scenery_dialog_btn);
							btnGoto.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Opens the detail view for this item's id, then closes the
									// dialog.
									setupSceneryDetailInformation(item.getId(), 0, false);
									dialog.dismiss();
									mLoading = false;
								}
							});
						}
					}
				});

				body.addView(child);
			}

			// Mode 3 pages with mSceneryPoiNextPageNo and all other modes with mPoiNextPageNo; -1
			// means the last page is loaded, so no load-more row is added.
			if ((mClassify == 3 ? mSceneryPoiNextPageNo : mPoiNextPageNo) != -1) {
				TextView more = new TextView(this);
				more.setBackgroundResource(R.drawable.btn_left_panel_bkg);
				more.setGravity(Gravity.CENTER);
				more.setTextColor(Color.WHITE);
				more.setTextSize(22);
				more.setText(getResources().getString(R.string.loadMore));
				more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!mLoading) {
							isClickMore = true;
							// RESET_MAP is true only in the scenery-near view, so the fetch
							// continues the right paging: mode 3 there, mode 0 otherwise.
							mClassify = RESET_MAP ? 3 : 0;
							new LoadDiscountTask().execute();
						}
					}
				});

				body.addView(more);
			}

			mPoiScroll.addView(body);
			// Posted so the scroll happens after the new content has been laid out.
			mPoiScroll.post(new Runnable() {
				@Override
				public void run() {
					mPoiScroll.scrollTo(0, 0);
				}
			});

			mListLayout.addView(mPoiScroll);

			// Passes the same merged list to loadPois after the rows are built.
			loadPois(mPoiList);
		} else {
			mNoInfo.setVisibility(View.VISIBLE);
			mNoInfo.setText(getString(R.string.no_poi_data));
		}
	}

	/** 景點附近優惠資訊 */
	private void setupSearchMap() {

		// Builds the mode-3 view: a new list panel, no search buttons, a scenery marker at
		// mSceneryLocation, then a fetch; the caller must have set mSceneryLocation and mClassify
		// to 3 first.
		addSingleLinearListMapPanel();

		resetOverlays();
		CustomButton keyword = (CustomButton) mMapViewLayout.findViewById(R.id.map_keyword_search_btn);
		keyword.setVisibility(View.GONE);
		CustomButton category = (CustomButton) mMapViewLayout.findViewById(R.id.map_category_search_btn);
		category.setVisibility(View.GONE);

		final LinearLayout list = (LinearLayout) mLeftmenu_layout.findViewById(R.id.left_panel_linear_single_list);
		mListLayout = list;

		// Micro-degrees divided by 1E6 give the degrees the map camera and marker expect.
		LatLng targetPoint = new LatLng(mSceneryLocation.getLatitudeE6() / 1E6, mSceneryLocation.getLongitudeE6() / 1E6);
		mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));
		MarkerOptions currentMarkerOpt = new MarkerOptions();
		currentMarkerOpt.position(targetPoint); 
		currentMarkerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_scenery_location));		
		
		mMapView.addMarker(currentMarkerOpt);
		displayView(0);
		mCurrentSelectIndex = 0;

		// Marks the scenery-near view so load-more picks mode 3 and the first menu button rebuilds
		// the default view.
		RESET_MAP = true;
		// 抓取景點周邊資料
		new LoadDiscountTask().execute();
	}

	/**
	 * Highlights the row at index and scrolls it to the top; index counts children of the list
	 * body, so it must point at a point-of-interest row.
	 */
	@Override
	public void scrollPoiList(int index) {
		final int i = index;
		final LinearLayout body = (LinearLayout) mPoiScroll.getChildAt(0);

		resetPoiBackground();

		((RelativeLayout) body.getChildAt(index)).setBackgroundResource(R.drawable.btn_left_panel_blue);

		// Posted so getTop reads the row's laid-out position.
		mPoiScroll.post(new Runnable() {
			@Override
			public void run() {
				mPoiScroll.scrollTo(0, body.getChildAt(i).getTop());
			}
		});
	}

	@Override
	public void resetPoiBackground() {
		// Resets every child of the list body to the black background, the load-more row included.
		LinearLayout body = (LinearLayout) mPoiScroll.getChildAt(0);

		for (int i = 0; i < body.getChildCount(); i++) {
			body.getChildAt(i).setBackgroundResource(R.drawable.btn_left_panel_black);
		}
	}
	
	/**
	 * Builds the mode-2 list in a new ScrollView and shows it in the view flipper at index; a null
	 * list shows a no-data text instead.
	 */
	private void setupSearchResultLayout(final int index, final List<NearPoi> poi_list, final int next_page_no) {
		if (poi_list != null) {
			final ScrollView scroll = new ScrollView(DiscountInfoActivity3.this);

			final LinearLayout body = new LinearLayout(DiscountInfoActivity3.this);

			scroll.setBackgroundResource(R.drawable.main_bg_left02_detail);

			body.setOrientation(LinearLayout.VERTICAL);

			LayoutInflater mInflater = LayoutInflater.from(this);

			for (int i = 0; i < poi_list.size(); i++) {
				final int position = i;

				final RelativeLayout child = (RelativeLayout) mInflater.inflate(R.layout.scenery_list_item, null);

				// set label name
				TextView label = (TextView) child.findViewById(R.id.item_label);
				label.setText(poi_list.get(i).getName());

				// set distance
				TextView distance = (TextView) child.findViewById(R.id.item_distance);
				distance.setText(poi_list.get(i).getDistance());
				child.setBackgroundResource(R.drawable.message_separator);

				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mLoading) {
							// Set and cleared around a call that runs on the UI thread, so it
							// blocks double taps during that call.
							mLoading = true;

							// Clears the old highlight before marking the tapped row.
							resetSearchResultListBackground(body);

							child.setBackgroundResource(R.drawable.message_separator_on);
							setupSceneryDetailInformation(poi_list.get(position).getId(), index, false);

							mLoading = false;
						}
					}
				});
				body.addView(child);
			}

			// mClassify is 2 here, so LoadDiscountTask takes its mode-2 branch, fetches
			// mCategoryNextPageNo and appends to mCategoryPois.
			if (next_page_no != -1) {
				final RelativeLayout load_more = (RelativeLayout) mInflater.inflate(R.layout.box_list_load_more_item, null);
				load_more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mLoading) {
							isClickMore = true;
							new LoadDiscountTask().execute();
						}
					}
				});
				body.addView(load_more);
			}

			scroll.post(new Runnable() {
				@Override
				public void run() {
					// move to previous position
					if (next_page_no != 0 && ((LinearLayout) scroll.getChildAt(0)).getChildCount() >= 20) {
						scroll.scrollTo(0, ((LinearLayout) scroll.getChildAt(0)).getChildAt(poi_list.size() - 20).getTop());

						mPoiPageIndex++;
					} else {
						scroll.scrollTo(0, 0);
					}
				}
			});
			scroll.addView(body);

			// Drops any earlier result page at position 1, so the flipper holds at most the map
			// plus this new list.
			if (mChildViewFlipper.getChildCount() > 1) {
				mChildViewFlipper.removeViewAt(1);
			}

			addViewAndDisplay(scroll, index);

			// Only a new search pushes the title; load-more pages reuse it.
			if(!isClickMore){
				pushWindowTitle(getString(R.string.search_result), 0);
			}
		} else {
			TextView no_info = new TextView(DiscountInfoActivity3.this);
			no_info.setBackgroundResource(R.drawable.main_bg_left02_detail);
			no_info.setText(getString(R.string.noPoiData));
			no_info.setTextColor(Color.WHITE);
			no_info.setGravity(Gravity.CENTER);

			addViewAndDisplay(no_info, index);
		}
	}

	protected void resetSearchResultListBackground(LinearLayout body) {

		for (int i = 0; i < body.getChildCount(); i++) {
			body.getChildAt(i).setBackgroundResource(R.drawable.message_separator);
		 
		}
	}

	/** 景點附近優惠btn listener */
	@Override
	public void setupDisplayNearInfoBtn(Button btn) {
		// On click it leaves the current detail view, sets the scenery location from the detail
		// item's micro-degree lat and lng, resets the scenery paging, and switches to mode 3
		// before building the search map.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				removeAndAddMap(mCurrentSelectIndex);

				// 設定附近景點位置
				mSceneryLocation = new GeoPoint(Integer.parseInt(mSceneryDetailItem.getLat()), Integer.parseInt(mSceneryDetailItem.getLng()));
				// 還原數值
				mSceneryPoiNextPageNo = 1;
				// Page counters restart so the first fetch asks for page 1 and nothing from an
				// earlier spot is merged.
				mPoiPageIndex = 0;
				mSceneryNearPois = null;
				// 設定left panel狀態為3,並開啟執行search map
				mClassify = 3;
				// Flag read by the base class; the back handler sets it false again.
				IS_NEAR_INFO_DISABLE = true;
				setupSearchMap();
				
				// Cleared after the task has started; onPostExecute runs later on the UI thread,
				// so it still sees false and pushes the title.
				isClickNearMore = false;
			}
		});
	}

	private void initHandler() {
		// Maps each right-menu button id to mCurrentSelectIndex; the first button and back also
		// restore the default view.
		rightMenuHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case R.id.menu_first_btn:
						// Rebuilds the mode-0 view only when leaving the scenery-near view on the
						// first tab with only the map in the flipper; the near list and its page
						// number are cleared so loading restarts at page 1.
						if (RESET_MAP && mCurrentSelectIndex == 0 && mChildViewFlipper.getChildCount() == 1) {
							mChildViewFlipper.removeAllViews();

							mNearPois = null;
							mPoiNextPageNo = 1;

							resetOverlays();

							setupMapView(0);
							// 設定預設優惠頁面
							setupDefaultMap();

							RESET_MAP = false;
						}

						mCurrentSelectIndex = 0;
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
						// When the current view is tagged "MapViewHolder", it puts back the saved
						// default panel and points mPoiScroll and mListLayout at its views, so
						// highlighting acts on the default list; markers are reloaded from
						// mNearPois.
						if (mChildViewFlipper.getChildCount() != 0) {
							if (mChildViewFlipper.getCurrentView().getTag() != null) {
								if (mChildViewFlipper.getCurrentView().getTag().equals("MapViewHolder")) {
									insertMapBack();

									resetOverlays();

									RESET_MAP = false;
									mClassify = 0;

									mPoiScroll = (ScrollView) mMapDefaultPanel.findViewWithTag("PoiScroll");
									mListLayout = (LinearLayout) mMapDefaultPanel.findViewById(R.id.left_panel_linear_single_list);
									
									
									mLeftmenu_layout.addView(mMapDefaultPanel);

									IS_NEAR_INFO_DISABLE = false;
									((CustomButton) mMapViewLayout.findViewById(R.id.map_category_search_btn)).setVisibility(View.VISIBLE);

									if (mNearPois != null) {
										loadPois(mNearPois.getPois());
									}
								}
							}

							// Pops only while more than one title remains, so the first title
							// always stays.
							if (firstWindowTitle.size() > 1) {
								firstWindowTitle.pop();

								setWindowTitle(firstWindowTitle.peek());
							}
						}

						break;
				}
			}
		};
	}

	/**
	 * 從下列搜尋中選定的分類資訊<br>
	 * 載入所有優惠資訊
	 */
	private class LoadCategoryDiscountTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs a county/category search page, the same request as the mode-2 branch of
		 * LoadDiscountTask; each instance has its own cancel flag and retry count, so a retry
		 * needs a new instance.
		 */
		private ProgressDialog				mDialog;
		private boolean						cancel	= false;
		private int							mRetry	= 0;
		private Pois						nearPois	= null;
		/**
		 * Built when the task is created, which is on the UI thread, and includes the device
		 * location.
		 */
		private List<BasicNameValuePair>	params = APIUtils.setupAPIParamsWithLocation(DiscountInfoActivity3.this);
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(DiscountInfoActivity3.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();

			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}


		@Override
		protected Void doInBackground(Void... arg0) {
			mLoading = true;
			// Only the ids that were picked are sent.
			if (mCountyId != null) {
				params.add(new BasicNameValuePair("countyId", mCountyId));
			}

			if (mCategoryId != null) {
				params.add(new BasicNameValuePair("categoryId", mCategoryId));
			}
			// The page asked for comes from mCategoryNextPageNo, which the search button resets to
			// 1.
			params.add(new BasicNameValuePair("pageNo", Integer.toString(mCategoryNextPageNo)));

			// 如果資料為空,則會重新索取,直到大到MAX_RETRY為止
			while (nearPois == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
				// 索取分類優惠資料
				nearPois = GsonObjectLoader.loadObject(Pois.class, "GetPoisByDiscountClassification", params);
				mRetry++;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared before the result is shown, whether or not the user cancelled.
			mLoading = false;
			mDialog.dismiss();
			if (!cancel) {
				// Null after all retries opens the network-error dialog with a retry; status
				// "error" shows a server-error toast.
				if (nearPois == null) {
					setupNoDataDialog();
				} else if (nearPois.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(DiscountInfoActivity3.this);
				} else {
					// A page with no items shows the no-data view instead of the list.
					if (nearPois.getPois().size() == 0) {
						setupSearchResultLayout(0, null, -1);
					} else {
						// The first page becomes the result, and each later page is appended to
						// it.
						if (mCategoryPois == null) {
							mCategoryPois = nearPois;
						} else {
							mCategoryPois.getPois().addAll(nearPois.getPois());
						}

						// The server's next page number drives the load-more row; -1 hides it.
						mCategoryNextPageNo = nearPois.getNextPageNo();

						setupSearchResultLayout(0, mCategoryPois.getPois(), mCategoryNextPageNo);
					}
				}
			}
		}

		/** 設定無資料Dialog */
		private void setupNoDataDialog() {
			// Create custom dialog object
			final Dialog dialog = new Dialog(DiscountInfoActivity3.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

			// Not cancelable, so the user has to pick retry or confirm; the third button is
			// hidden.
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);

			TextView body_txt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			body_txt.setText(R.string.network_error);

			CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// A new task is needed because an AsyncTask instance can run only once; the
					// new one starts with fresh retry and cancel state.
					new LoadCategoryDiscountTask().execute();
					dialog.dismiss();
				}
			});

			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					dialog.dismiss();
				}
			});

			CustomButton sendButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			sendButton.setVisibility(View.GONE);

			dialog.show();
		}
	}

	/** 抓取所有優惠資料 */
	private class LoadDiscountTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Loads one page for the mode held in mClassify and merges it into that mode's Pois field.
		 */
		private ProgressDialog				mDialog;
		private Pois						nearPois;
		private boolean						cancel	= false;
		private int							mRetry	= 0;
		/**
		 * Built when the task is created, with the device location; mode 3 ignores it and builds
		 * its own list.
		 */
		private List<BasicNameValuePair>	params	= APIUtils.setupAPIParamsWithLocation(DiscountInfoActivity3.this);

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(DiscountInfoActivity3.this);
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
		protected Void doInBackground(Void... param) {
			mLoading = true;
			// Mode 3 sends the scenery spot's micro-degree coordinates as strings in a new list,
			// so the device location check is skipped.
			if (mClassify == 3) {
				List<BasicNameValuePair> params = APIUtils.setupAPIParams(DiscountInfoActivity3.this);
				params.add(new BasicNameValuePair("lat", new StringBuilder(String.valueOf(mSceneryLocation.getLatitudeE6())).toString()));
				params.add(new BasicNameValuePair("lng", new StringBuilder(String.valueOf(mSceneryLocation.getLongitudeE6())).toString()));
				params.add(new BasicNameValuePair("pageNo", Integer.toString(mSceneryPoiNextPageNo)));

				// 如果資料為空,則會重新索取,直到大到MAX_RETRY為止
				while (nearPois == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
					// 索取景點附近優惠資料
					nearPois = GsonObjectLoader.loadObject(Pois.class, "GetNearPOIs", params);
					mRetry++;
				}

			}else if (!APIUtils.checkLocation(params)) {
				// 無法取得gps資料
				cancel = true;
			} else if (mClassify == 0) {
				// 取得gps資料成功
				params.add(new BasicNameValuePair("pageNo", Integer.toString(mPoiNextPageNo)));

				// 如果資料為空,則會重新索取,直到大到MAX_RETRY為止
				while (nearPois == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
					// 索取附近優惠資料
					nearPois = GsonObjectLoader.loadObject(Pois.class, "GetPoiByLookDiscount", params);
					mRetry++;
				}

			} else if (mClassify == 2) {
				if (mCountyId != null) {
					params.add(new BasicNameValuePair("countyId", mCountyId));
				}

				if (mCategoryId != null) {
					params.add(new BasicNameValuePair("categoryId", mCategoryId));
				}
				params.add(new BasicNameValuePair("pageNo", Integer.toString(mCategoryNextPageNo)));

				// 如果資料為空,則會重新索取,直到大到MAX_RETRY為止
				while (nearPois == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
					// 索取分類優惠資料
					nearPois = GsonObjectLoader.loadObject(Pois.class, "GetPoisByDiscountClassification", params);
					mRetry++;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared before the result is handled, whether or not the user cancelled.
			mLoading = false;
			mDialog.dismiss();
			if (!cancel) {
				if (nearPois == null) {
					setupNoDataDialog();
				} else if (nearPois.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(DiscountInfoActivity3.this);
				} else {
					// Mode 0 merges the page into mNearPois and rebuilds the whole list.
					if (mClassify == 0) {
						// 設定所有poi資料並將poi設定到addPOIs
						if (mNearPois == null) {
							mNearPois = nearPois;
						} else {
							mNearPois.getPois().addAll(nearPois.getPois());
						}
						mPoiNextPageNo = nearPois.getNextPageNo();

						setupDiscountList(mNearPois.getPois());
					} else if (mClassify == 3) {
						// Empty pages are not merged, so mSceneryNearPois stays null when the
						// first page is empty; the empty page is then passed on and the no-data
						// message shows.
						if (nearPois.getPois().size() != 0) {
							if (mSceneryNearPois == null) {
								mSceneryNearPois = nearPois;
							} else {
								mSceneryNearPois.getPois().addAll(nearPois.getPois());
							}
						}
						mSceneryPoiNextPageNo = nearPois.getNextPageNo();

						// 第一頁即無資料時顯示無資料訊息
						setupDiscountList(mSceneryNearPois != null ? mSceneryNearPois.getPois() : nearPois.getPois());
						// The title with the spot name is pushed only on the first page of a
						// near-info session.
						if(!isClickNearMore){
							pushWindowTitle(mSceneryDetailItem.getName() + " " + getString(R.string.homeSearch), 0);
							isClickNearMore = true;
						}
					} else if (mClassify == 2) {
						// Same handling as LoadCategoryDiscountTask: an empty page shows the
						// no-data view, and later pages are appended.
						if (nearPois.getPois().size() == 0) {
							setupSearchResultLayout(0, null, -1);
						} else {
							if (mCategoryPois == null) {
								mCategoryPois = nearPois;
							} else {
								mCategoryPois.getPois().addAll(nearPois.getPois());
							}

							mCategoryNextPageNo = nearPois.getNextPageNo();

							setupSearchResultLayout(0, mCategoryPois.getPois(), mCategoryNextPageNo);
						}

					}
				}
			}
		}

		/** 設定無資料Dialog */
		private void setupNoDataDialog() {
			// Create custom dialog object
			final Dialog dialog = new Dialog(DiscountInfoActivity3.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

			// Not cancelable, so the user has to pick retry or confirm; the third button is
			// hidden.
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);

			TextView body_txt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			body_txt.setText(R.string.network_error);

			CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// A new task runs with the current mClassify and page numbers, since an
					// AsyncTask instance runs only once.
					new LoadDiscountTask().execute();
					dialog.dismiss();
				}
			});

			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					dialog.dismiss();
				}
			});

			CustomButton sendButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			sendButton.setVisibility(View.GONE);

			dialog.show();
		}
	}
	
}

/*
 * Shows the user's saved places and saved trips on two flipper pages. AsyncTasks fetch each list
 * through GsonObjectLoader with a bounded retry loop, then rebuild the row views on the main
 * thread. Each tab can toggle row edit buttons and open a drag-to-reorder page whose new order is
 * posted back. The trips tab also has an editor where places are dragged into a day-grouped list
 * that is uploaded as schedule records. The mLoading flag makes taps ignored while a request runs,
 * and the refresh flags ask the back handler to reload a tab. Back navigation pops the flipper
 * page first, then posts R.id.btn_back to rightMenuHandler for reloads and title pops.
 */
package tw.com.ralvivan.imove.component.favorite;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.google.android.maps.GeoPoint;
import com.google.gson.Gson;

import exp.mtparet.dragdrop.ItemAdapter;
import exp.mtparet.dragdrop.ListViewDragDrop;
import exp.mtparet.dragdrop.ReceiverAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.component.place.SearchPlaceActivity2;
import tw.com.ralvivan.imove.model.BasicInstance;
import tw.com.ralvivan.imove.model.NearPoi;
import tw.com.ralvivan.imove.model.Pois;
import tw.com.ralvivan.imove.model.Trip;
import tw.com.ralvivan.imove.model.TripDetail;
import tw.com.ralvivan.imove.model.TripSchedule;
import tw.com.ralvivan.imove.model.Trips;
import tw.com.ralvivan.imove.model.UpdateTrip;
import tw.com.ralvivan.imove.model.UpdateTripItem;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * Page 0 holds the saved places and page 1 the saved trips, and mCurrentSelectIndex follows which
 * one is active. Most handlers branch on it to choose which edit flags, title stack and refresh
 * flag apply.
 */
public class SceneryCollectionActivity extends DefaultLayoutWithMapActivity
{
	//results to show
	private static final int SCENERY_NO_RESULT = 1;
	/**
	 * Flags passed to noResultToShow; the two values only need to differ so the method can tell
	 * which tab's empty-state text to show.
	 */
	private static final int TRIP_NO_RESULT = 2;
	
	/**
	 * Root view of the places page, added to the flipper at index 0; every places row, the edit
	 * buttons and the no-result text are looked up inside it.
	 */
	private RelativeLayout mSceneryCollectionLayout = null;
	
	//scenery collection list
	private int mPoiNextPageNo = 1;
	/**
	 * Bumped after each scroll-to-page post and reset to 0 together with mPoiNextPageNo when the
	 * back handler reloads the places list.
	 */
	private int mPoiIndex = 0;
	/**
	 * Holds every page loaded so far: the first response is kept as is and later pages are
	 * appended to its list. Null means nothing is loaded yet, which makes a tab switch start a
	 * load and is how the back handler forces a fresh load from page 1.
	 */
	private Pois mPoiCollection = null;
	/**
	 * One entry per row view currently in the places body, in list order; the edit toggle walks
	 * it, so it must be cleared whenever the body is emptied.
	 */
	private List<RelativeLayout> mPoiItemLayouts = null;
	private TextView mNoSceneryCollectionText;
	
	/**
	 * Row edit mode for the places tab. Rows built while it is true start with their edit and
	 * delete buttons visible, and the back, home and hardware keys ask for confirmation while it
	 * is set.
	 */
	private boolean mSceneryEditMode = false;
	/**
	 * Created fresh each time the reorder page opens, over a new list of the loaded places;
	 * SetMyPoiOrderTask reads its list to build the posted order.
	 */
	private PoiDragListAdapter mPoiListAdapter = null;
	private TouchListView mPoiListView = null;
	
	private RelativeLayout mTripCollectionLayout = null;
	
	//trip collection list
	private Trips mTripCollection = null;
	/**
	 * Parallel to mPoiItemLayouts for the trip rows; the trip edit toggle walks it to show or hide
	 * each row's buttons.
	 */
	private List<RelativeLayout> mTripItemLayouts = null;
	private TextView mNoTripCollectionText;
	
	/**
	 * Row edit mode for the trips tab. While true, row taps do nothing and the position button
	 * creates a new trip instead of opening the reorder page.
	 */
	private boolean mTripEditMode = false;
	/**
	 * Set after a trip is saved, reordered, or added to or removed from favorites; the back
	 * handler then nulls mTripCollection and reloads the trips when the trips tab is active.
	 */
	private boolean mRefreshTripList = false;
	private TripDragListAdapter mTripListAdapter = null;
	private TouchListView mTripListView = null;
	/**
	 * Window height read in onCreate; at 720 or more the _1280 variants of the list and reorder
	 * layouts are used, otherwise the default ones.
	 */
	private int screenHeight;
	
	/**
	 * Source list in the trip editor showing the saved places; drags start here, and dragging is
	 * switched off while the sort view is shown.
	 */
	private ListViewDragDrop mAllSceneryList = null;
	/**
	 * Receiving list in the trip editor; item events on it, handled by listenerReceivePicture,
	 * insert the selected place at that position.
	 */
	private ListViewDragDrop mSceneryList = null;
	private ItemAdapter mItemAdapter = null;
	private ReceiverAdapter mReceiveAdapter = null;
	/**
	 * Floating drag image placed in the window manager. It is fetched from mAllSceneryList on the
	 * first move of a drag and removed and nulled on release, so each drag gets a new one.
	 */
	private ImageView mImageDrag = null;
	/**
	 * Last place picked in the source list; listenerReceivePicture inserts it when the receiving
	 * list reports a drop.
	 */
	private NearPoi mSelectedItem = null;
	
	private TouchListView mTripPoiListView = null;
	/**
	 * Kept across editor openings; later openings reattach it and swap in the new list instead of
	 * building another adapter.
	 */
	private TripPoiDragListAdapter mTripPoiListAdapter = null;

	/**
	 * Makes back and home ask before leaving the trips tab. It is set only once an existing trip
	 * has loaded into the editor, and cleared by a successful save or reorder, the reorder page's
	 * cancel, or the abandon choice; while true the back handler also keeps the trips title.
	 */
	private boolean mTripInEditMode = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Both tab layouts are inflated before initNoResultText and addViewToFlipper, since those
		// look up and attach views inside them. The places load starts right away, while the trips
		// load waits until the trips tab is selected.
		super.onCreate(savedInstanceState);
		
		//initial poi list
		mPoiItemLayouts = new ArrayList<RelativeLayout>();
		mTripItemLayouts = new ArrayList<RelativeLayout>();
		//set right menu
		setRightMenuNum(2);
		
		String strTmp = getString(R.string.collectionScenery);
		setWindowTitle(strTmp);
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);
		
		strTmp = getString(R.string.collectionTravel);
		mButtonMenuSecond.setText(strTmp);
		mButtonMenuSecond.setTextOn(strTmp);
		mButtonMenuSecond.setTextOff(strTmp);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight=display.getHeight();
		// A 1280x720 screen in landscape reports a height of 720 and gets the _1280 variant, while
		// a height of 480 gets the default layout. The same stored value later picks the reorder
		// page layouts.
		if (screenHeight >= 720) {
			mSceneryCollectionLayout = (RelativeLayout) inflater.inflate(R.layout.scenery_collection_list_layout_1280, null);
			mTripCollectionLayout = (RelativeLayout) inflater.inflate(R.layout.scenery_collection_list_layout_1280, null);
		}else{
			mSceneryCollectionLayout = (RelativeLayout) inflater.inflate(R.layout.scenery_collection_list_layout, null);
			mTripCollectionLayout = (RelativeLayout) inflater.inflate(R.layout.scenery_collection_list_layout, null);
		}
		
		initNoResultText();
		
		//add view to flipper
		addViewToFlipper(mSceneryCollectionLayout, 0);
		addViewToFlipper(mTripCollectionLayout, 1);
		
		//set handler
		initHandler();
		
		//get personal poi
		new LoadSceneryCollectionTask().execute();
		
		// open the detail page of a poi passed in the intent
		String pid = getIntent().getStringExtra("pid");
		
		// A "pid" extra opens that place's detail straight away on the places page, on top of the
		// list that is still loading.
		if (pid != null)
		{
			setupSceneryDetailInformation(pid, 0, false);
		}
		// Replaces the back and home button listeners so that unfinished edits trigger a
		// confirmation first.
		reSetupBackKeyAndGoMainMenuKey();
		
		// Each tab keeps its own stack of window titles, seeded with the tab name. Pages push a
		// title when they open, and pops stop at one entry, so the tab name always stays at the
		// bottom.
		firstWindowTitle = new Stack<String>();
		secondWindowTitle = new Stack<String>();
		firstWindowTitle.push(getString(R.string.collectionScenery));
		secondWindowTitle.push(getString(R.string.collectionTravel));
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Announces the resume with a broadcast and marks this activity as started for the
		// application-wide background check done in onStop.
		sendBroadcast(new Intent("com.caltazo.action.lifego_resume"));
		IMoveApplication.activityStarted();
	}
	
	@Override
	protected void onStop()
	{
		// The stop is reported before asking isApplicationOnBackground, so the check already
		// treats this activity as stopped; the pause broadcast goes out only when that check says
		// the app is in the background.
		IMoveApplication.activityStopped();

		if (IMoveApplication.isApplicationOnBackground())
		{
			Log.i("MonitorApps", "LifeGO+ 已在背景");
			sendBroadcast(new Intent("com.caltazo.action.lifego_pause"));
		}
		super.onStop();
	}
	//scenery collection
	private void setupSceneryCollection()
	{
		// Rebuilds the whole places page from mPoiCollection on every call, both after each page
		// load and after a delete. Hiding the no-result text first covers a list that was empty
		// before.
		mNoSceneryCollectionText.setVisibility(View.GONE);
		
		Button topEditBtn = (Button) mSceneryCollectionLayout.findViewById(R.id.scenery_collection_edit_btn);
		topEditBtn.setVisibility(View.VISIBLE);
		// The toggle flips every row that exists now; rows built later read mSceneryEditMode
		// instead, so both paths must set the same view states.
		topEditBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mSceneryEditMode)
				{
					// Leaving edit mode makes the rows tappable again, hides the edit and delete
					// buttons and makes them unclickable, and shows the arrow again.
					for (int i = 0; i < mPoiItemLayouts.size(); i++)
					{
						mPoiItemLayouts.get(i).setClickable(true);
						RelativeLayout buttonLayout = (RelativeLayout) mPoiItemLayouts.get(i).findViewById(R.id.scenery_collection_list_item_modify_btn_layout);
						buttonLayout.setVisibility(View.GONE);
						Button edit = (Button) buttonLayout.findViewById(R.id.scenery_collection_list_item_edit_btn);
						edit.setClickable(false);
						Button delete = (Button) buttonLayout.findViewById(R.id.scenery_collection_list_item_delete_btn);
						delete.setClickable(false);
						ImageView arrow = (ImageView) mPoiItemLayouts.get(i).findViewById(R.id.scenery_collection_list_item_arrow);
						arrow.setVisibility(ImageView.VISIBLE);
					}
					
					mSceneryEditMode = false;
				}
				else
				{
					// Entering edit mode does the reverse, so a tap on a row cannot open a detail
					// page while its buttons are shown.
					for (int i = 0; i < mPoiItemLayouts.size(); i++)
					{
						mPoiItemLayouts.get(i).setClickable(false);
						RelativeLayout buttonLayout = (RelativeLayout) mPoiItemLayouts.get(i).findViewById(R.id.scenery_collection_list_item_modify_btn_layout);
						buttonLayout.setVisibility(View.VISIBLE);
						Button edit = (Button) buttonLayout.findViewById(R.id.scenery_collection_list_item_edit_btn);
						edit.setClickable(true);
						Button delete = (Button) buttonLayout.findViewById(R.id.scenery_collection_list_item_delete_btn);
						delete.setClickable(true);
						ImageView arrow = (ImageView) mPoiItemLayouts.get(i).findViewById(R.id.scenery_collection_list_item_arrow);
						arrow.setVisibility(ImageView.GONE);
					}
					
					mSceneryEditMode = true;
				}
			}
		});
		
		Button editPositionBtn = (Button) mSceneryCollectionLayout.findViewById(R.id.scenery_collection_change_position_btn);
		editPositionBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!mLoading)
				{
					// The reorder page gets a new list holding the loaded places, so drags and
					// removals there leave mPoiCollection untouched until a saved order triggers a
					// reload. Nothing opens when no places have loaded.
					List<NearPoi> array = new ArrayList<NearPoi>();
					if(mPoiCollection != null)
					{
						array.addAll(mPoiCollection.getPois());
						setupSceneryEditPosition(0,array);
					}
				}
			}
		});
		
		final ScrollView mPoiScroll = (ScrollView) mSceneryCollectionLayout.findViewById(R.id.scenery_collection_scoll_view);
		LinearLayout body = (LinearLayout) mSceneryCollectionLayout.findViewById(R.id.scenery_collection_body_layout);
		// Clearing both the body and mPoiItemLayouts keeps the two in step; without it a rebuild
		// would show each row twice and the edit toggle would touch stale views.
		body.removeAllViews();
		mPoiItemLayouts.clear();
		
		// With no collection or an empty one, the body stays empty and no footer is added.
		if (mPoiCollection != null && mPoiCollection.getPois().size() != 0)
		{
			RelativeLayout child;
			TextView title;
			TextView categoryTitle;
			TextView addr;
			ImageView thumb;
			Button edit;
			Button delete;
			LayoutInflater mInflater = LayoutInflater.from(this);
			
			for (int i = 0; i < mPoiCollection.getPois().size(); i++)
			{
				final NearPoi item = mPoiCollection.getPois().get(i);
				// The row's tap looks up the place by this index in mPoiCollection at tap time
				// rather than using the item captured here.
				final int position = i;
				
				child = (RelativeLayout) mInflater.inflate(R.layout.scenery_collection_list_item_layout, null);
				child.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!mLoading)
						{	
							setupSceneryDetailInformation(mPoiCollection.getPois().get(position).getId(), 0, false);
						}
					}
				});
				
				thumb = (ImageView) child.findViewById(R.id.scenery_collection_list_item_category_img);
				thumb.setImageDrawable(getResources().getDrawable(IconUtils.getMenuTypeIcon(item.getCategoryId())));
				
				categoryTitle = (TextView) child.findViewById(R.id.scenery_collection_list_item_category_txt);
				categoryTitle.setText(item.getCategoryName());
				
				title = (TextView) child.findViewById(R.id.scenery_collection_list_item_title_txt);
				title.setText(item.getName());
				
				addr = (TextView) child.findViewById(R.id.scenery_collection_list_item_address_txt);
				addr.setText(new StringBuilder(getResources().getString(R.string.address)).append(item.getAddr()).toString());
				
				edit = (Button) child.findViewById(R.id.scenery_collection_list_item_edit_btn);
				edit.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!mLoading)
						{
							// GeoPoint takes integer coordinates, so the place's lat and lng
							// strings are parsed as ints; a string that is not an integer throws
							// NumberFormatException here.
							setupSceneryEdit(0, new GeoPoint(Integer.parseInt(item.getLat()), Integer.parseInt(item.getLng())), item);
							// Setting mSceneryInEditPage makes back, home and the hardware keys
							// ask before leaving. The pushed title is popped by the abandon path
							// in showRemindDialog, not by the back handler.
							mSceneryInEditPage = true;
							pushWindowTitle(getString(R.string.EditScenery), mCurrentSelectIndex);
						}
					}
				});
				
				delete = (Button) child.findViewById(R.id.scenery_collection_list_item_delete_btn);
				delete.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!mLoading)
						{
							final Dialog dialog = new Dialog(SceneryCollectionActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							dialog.setContentView(R.layout.exit_warning_dialog_layout);
							dialog.setCancelable(false);
							
							TextView dialogTxt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
							dialogTxt.setText(R.string.comfirmDeletePoi);
							
							CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
							exitButton.setText(R.string.btnConfirm);
							exitButton.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// The delete runs as an anonymous DeletePoiTask whose
									// onPostExecute receives the Boolean result; the dialog closes
									// right away rather than waiting for it.
									new DeletePoiTask(item.getId()) {
										protected void onPostExecute(Boolean result) {
										super.onPostExecute(result);
										// Touches the list when the delete result arrives. The
										// local item is removed only when the server reports
										// success.
										if (result) {
											// remove from memory and refresh list
											mPoiCollection.getPois().remove(item);
											setupSceneryCollection();
										}
										}
									}.execute();
									dialog.dismiss();
								}
							});
							
							CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
							cancelButton.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									dialog.dismiss();
								}
							});
							
							CustomButton rightButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
							rightButton.setVisibility(View.GONE);
							
							dialog.show();
						}
					}
				});
				
				// Rows rebuilt while edit mode is on, for example after a delete, start in the
				// edit look so the page matches mSceneryEditMode. Unlike the toggle, this path
				// leaves the row itself clickable.
				if (mSceneryEditMode)
				{
					RelativeLayout buttonLayout = (RelativeLayout) child.findViewById(R.id.scenery_collection_list_item_modify_btn_layout);
					buttonLayout.setVisibility(View.VISIBLE);
					edit.setClickable(true);
					delete.setClickable(true);
					ImageView arrow = (ImageView) child.findViewById(R.id.scenery_collection_list_item_arrow);
					arrow.setVisibility(ImageView.GONE);
				}
				
				mPoiItemLayouts.add(child);
				body.addView(child);
			}
			
			// A next page number of -1 marks the last page; otherwise a "load more" footer is
			// added. Its task requests mPoiNextPageNo and appends the result, after which this
			// method rebuilds every row.
			if (mPoiNextPageNo != -1)
			{
				TextView more = new TextView(this);
				more.setHeight(100);
				more.setBackgroundResource(R.drawable.message_separator_bkg);
				more.setGravity(Gravity.CENTER);
				more.setTextColor(Color.WHITE);
				more.setTextSize(22);
				more.setText(getResources().getString(R.string.loadMore));
				more.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!mLoading)
						{
							new LoadSceneryCollectionTask().execute();
						}
					}
				});
				
				body.addView(more);
			}
			
			// Posting waits for layout so getTop has real values. The scroll lands on child
			// mPoiPageIndex * 10 of the body; with mPoiPageIndex at 2 that is child 20, the 21st
			// view.
			mPoiScroll.post(new Runnable()
			{
				public void run()
				{
					if (((LinearLayout) mPoiScroll.getChildAt(0)).getChildCount() != 0)
					{
						mPoiScroll.scrollTo(0, ((LinearLayout) mPoiScroll.getChildAt(0)).getChildAt(mPoiPageIndex * 10).getTop());
						mPoiIndex++;
					}
				}
			});
		}
	}
	
	/**
	 * Builds the places reorder page on top of the given tab. Cancel reuses the back button so the
	 * page is popped the normal way, and finish posts the order; only a successful response pops
	 * the page and triggers a reload.
	 */
	protected void setupSceneryEditPosition(int index,List<NearPoi> poi_list)
	{
		RelativeLayout editPositionLayout;
		if (screenHeight >= 720) {
			editPositionLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.scenery_drag_list_view_layout_1280, null);
		}else{
			editPositionLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.scenery_drag_list_view_layout, null);
		}
		
		Button cancel = (Button) editPositionLayout.findViewById(R.id.scenery_drag_list_view_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mButtonBack.performClick();
			}
		});
		
		Button finish = (Button) editPositionLayout.findViewById(R.id.scenery_drag_list_view_finish_btn);
		finish.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//sent new order sequences to server
				new SetMyPoiOrderTask().execute();
			}
		});
		
		mPoiListView = (TouchListView) editPositionLayout.findViewById(R.id.scenery_drag_list);
		
		mPoiListAdapter = new PoiDragListAdapter(poi_list, this);
		mPoiListView.setAdapter(mPoiListAdapter);

		// Drops reorder the adapter's list in place and removal gestures take an item out;
		// SetMyPoiOrderTask later sends whatever the adapter holds.
		mPoiListView.setDropListener(onPoiDrop);
		mPoiListView.setRemoveListener(onPoiRemove);
		
		addViewAndDisplay(editPositionLayout, index);
	}
	
	private TouchListView.DropListener onPoiDrop = new TouchListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			// A move is a remove followed by an insert at the target. With [A, B, C, D], a drop
			// from 0 to 2 removes A to give [B, C, D], then inserts it at 2 to give [B, C, A, D].
			NearPoi item = mPoiListAdapter.getItem(from);
			
			mPoiListAdapter.remove(from);
			mPoiListAdapter.insert(item, to);
		}
	};
	
	private TouchListView.RemoveListener onPoiRemove = new TouchListView.RemoveListener()
	{
		@Override
		public void remove(int which)
		{
			mPoiListAdapter.remove(which);
		}
	};
	
	//trip collection
	private void setupTripCollection()
	{
		// Builds the trips page from mTripCollection, which must be non-null here; it is called
		// only after a non-empty load or a successful delete. Every row is rebuilt on each call.
		mNoTripCollectionText.setVisibility(View.GONE);
		
		final Button editPositionBtn = (Button) mTripCollectionLayout.findViewById(R.id.scenery_collection_change_position_btn);
		// The position button has two roles tied to mTripEditMode. In edit mode it opens an empty
		// trip editor, otherwise the trips reorder page on tab index 1. The edit toggle switches
		// its label to match.
		editPositionBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mTripEditMode)
				{
					if (!mLoading)
					{
						setupTripEditLayout(null);
					}
				}
				else
				{
					if (!mLoading)
					{
						setupTripEditPosition(1);
					}
				}
			}
		});
		
		Button topEditBtn = (Button) mTripCollectionLayout.findViewById(R.id.scenery_collection_edit_btn);
		topEditBtn.setVisibility(View.VISIBLE);
		topEditBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same toggle as on the places page, but it also swaps the position button's
				// label, which must agree with the role chosen in that button's handler.
				if (mTripEditMode)
				{
					for (int i = 0; i < mTripItemLayouts.size(); i++)
					{
						mTripItemLayouts.get(i).setClickable(true);
						RelativeLayout buttonLayout = (RelativeLayout) mTripItemLayouts.get(i).findViewById(R.id.luxgen_travel_recommend_list_modify_btn_layout);
						buttonLayout.setVisibility(View.GONE);
						Button edit = (Button) buttonLayout.findViewById(R.id.luxgen_travel_recommend_list_edit_btn);
						edit.setClickable(false);
						Button delete = (Button) buttonLayout.findViewById(R.id.luxgen_travel_recommend_list_delete_btn);
						delete.setClickable(false);
						ImageView arrow = (ImageView) mTripItemLayouts.get(i).findViewById(R.id.arrow_img);
						arrow.setVisibility(ImageView.VISIBLE);
					}
					
					editPositionBtn.setText(getString(R.string.btnChangePosition));
					mTripEditMode = false;
				}
				else
				{
					for (int i = 0; i < mTripItemLayouts.size(); i++)
					{
						mTripItemLayouts.get(i).setClickable(false);
						RelativeLayout buttonLayout = (RelativeLayout) mTripItemLayouts.get(i).findViewById(R.id.luxgen_travel_recommend_list_modify_btn_layout);
						buttonLayout.setVisibility(View.VISIBLE);
						Button edit = (Button) buttonLayout.findViewById(R.id.luxgen_travel_recommend_list_edit_btn);
						edit.setClickable(true);
						Button delete = (Button) buttonLayout.findViewById(R.id.luxgen_travel_recommend_list_delete_btn);
						delete.setClickable(true);
						ImageView arrow = (ImageView) mTripItemLayouts.get(i).findViewById(R.id.arrow_img);
						arrow.setVisibility(ImageView.GONE);
					}
					
					editPositionBtn.setText(getString(R.string.createTrip));
					mTripEditMode = true;
				}
			}
		});
		
		LinearLayout body = (LinearLayout) mTripCollectionLayout.findViewById(R.id.scenery_collection_body_layout);
		body.removeAllViews();
		mTripItemLayouts.clear();
		
		RelativeLayout child;
		LayoutInflater mInflater = LayoutInflater.from(this);
		
		for (int i = 0; i < mTripCollection.getTrips().size(); i++)
		{
			final Trip item = mTripCollection.getTrips().get(i);
			
			child = (RelativeLayout) mInflater.inflate(R.layout.luxgen_travel_recommend_list_item, null);
			
			TextView duration = (TextView) child.findViewById(R.id.luxgen_travel_recommend_list_duration_txt);
			duration.setText(item.getDuration());
			
			TextView content = (TextView) child.findViewById(R.id.luxgen_travel_recommend_list_content_txt);
			content.setText(item.getTripName());
			
			child.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Row taps open the read-only detail (classify 0). They are ignored in edit
					// mode and while a request runs.
					if (!mTripEditMode && !mLoading)
					{
						new LoadTripDetailTask(item.getTripId(),0).execute();
					}
				}
			});
			
			Button edit = (Button) child.findViewById(R.id.luxgen_travel_recommend_list_edit_btn);
			edit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Loads the same trip with classify 1, so the trip editor opens instead of the
					// detail page.
					new LoadTripDetailTask(item.getTripId(),1).execute();
				}
			});
			
			Button delete = (Button) child.findViewById(R.id.luxgen_travel_recommend_list_delete_btn);
			delete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!mLoading)
					{
						final Dialog dialog = new Dialog(SceneryCollectionActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
						dialog.setContentView(R.layout.exit_warning_dialog_layout);
						dialog.setCancelable(false);
						
						TextView dialogTxt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
						dialogTxt.setText(R.string.comfirmDeleteTrip);
						
						CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
						exitButton.setText(R.string.btnConfirm);
						exitButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								new DeleteFromMyTripTask(item.getTripId()) {
									protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
									// Same as the POI delete: the trip is removed from memory only
									// after a successful delete, then all rows are rebuilt.
									if (result) {
										// remove from memory and refresh list
										mTripCollection.getTrips().remove(item);
										setupTripCollection();
									}
									}
								}.execute();
								
								dialog.dismiss();
							}
						});
						
						CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
						cancelButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();
							}
						});
						
						CustomButton rightButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
						rightButton.setVisibility(View.GONE);
						
						dialog.show();
					}
				}
			});
			
			// Rebuilt rows follow mTripEditMode the same way as the places rows.
			if (mTripEditMode)
			{
				RelativeLayout buttonLayout = (RelativeLayout) child.findViewById(R.id.luxgen_travel_recommend_list_modify_btn_layout);
				buttonLayout.setVisibility(View.VISIBLE);
				edit.setClickable(true);
				delete.setClickable(true);
				ImageView arrow = (ImageView) child.findViewById(R.id.arrow_img);
				arrow.setVisibility(ImageView.GONE);
			}
			
			mTripItemLayouts.add(child);
			body.addView(child);
		}
	}
	
	/**
	 * Opens the trip editor on tab index 1. The schedule is flattened into one list in which each
	 * day is a marker NearPoi (day flag "true", name from the day name, categoryId holding the day
	 * sequence) followed by that day's places. Two days with places a, b and c give [Day1, a, b,
	 * Day2, c], and a new trip (trip null) starts as a single first-day marker with sequence "1".
	 * convertPoiListToTrip later reverses this layout.
	 */
	private void setupTripEditLayout(final TripDetail trip)
	{
		
		List<NearPoi> trip_poi_list = new ArrayList<NearPoi>();
		if (trip != null)
		{
			for(int i = 0 ; i < trip.getTripSchedule().size() ; i ++)
			{	
				NearPoi day = new NearPoi();
				day.setName(trip.getTripSchedule().get(i).getDaySeqName());
				day.setCategoryId(trip.getTripSchedule().get(i).getDaySeq());
				day.setDay("true");
				trip_poi_list.add(day);
				trip_poi_list.addAll(trip.getTripSchedule().get(i).getPois());
			}
		}
		else{
			NearPoi day = new NearPoi();
			day.setName(getString(R.string.firstDay));
			day.setCategoryId("1");
			day.setDay("true");
			trip_poi_list.add(day);
			
		}
		
		
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		RelativeLayout body;
		Display display = getWindowManager().getDefaultDisplay();
		// The editor uses three tiers read from a local height: 1080 and up gets the _1920 layout,
		// 720 to 1079 the _1280 one, and anything lower the default.
		int screenHeight = display.getHeight();
		//setup layout
		if (screenHeight >= 1080) {
			body = (RelativeLayout) mInflater.inflate(R.layout.travel_edit_layout_1920, null);
		}else if (screenHeight >= 720) {
			body = (RelativeLayout) mInflater.inflate(R.layout.travel_edit_layout_1280, null);
		}else {
			body = (RelativeLayout) mInflater.inflate(R.layout.travel_edit_layout, null);
		}
		
		final EditText trip_title = (EditText) body.findViewById(R.id.travel_edit_name_txt);
		if(trip !=null)
		{
			trip_title.setText(trip.getTripName());
		}else{
			trip_title.setText("");
		}
			
		Button finish = (Button) body.findViewById(R.id.travel_edit_finish_btn);
		finish.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A blank title is checked before an empty receiving list, so only one error shows
				// at a time; the title is sent exactly as typed.
				if (trip_title.getText().toString().equals(""))
				{
					PopupDialog.createCustomToast(SceneryCollectionActivity.this, getString(R.string.error), getString(R.string.enterTitle));
				}
				else if(mReceiveAdapter.isItemEmpty())
				{
					PopupDialog.createCustomToast(SceneryCollectionActivity.this, getString(R.string.error), getString(R.string.no_dragged_poi_data));
				}
				else
				{
					// trip is null for a new trip; UpdateMyTripTask then builds a new TripDetail
					// and sends the id "null".
					new UpdateMyTripTask(trip, trip_title.getText().toString()).execute();
				}
			}
		});
		
		Button cancel = (Button) body.findViewById(R.id.travel_edit_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mButtonBack.performClick();
			}
		});
		
		final TextView change_position = (TextView) body.findViewById(R.id.travel_edit_change_position_txt);
		Button scenery_btn = (Button) body.findViewById(R.id.travel_edit_chose_scenery_btn);
		// Switches between two views of the same places: the receiving list for dragging in and
		// the sort list for reordering. Each switch hands the current list across and refreshes
		// the target view, and while sorting the source list cannot be dragged from. isSortClicked
		// lives in this listener, so every editor opening starts in the drag view.
		scenery_btn.setOnClickListener(new View.OnClickListener()
		{
			private boolean isSortClicked = false;
			@Override
			public void onClick(View v)
			{

				if(isSortClicked)
				{
					change_position.setBackgroundResource(R.drawable.btn_top_standalone_off);
					mSceneryList.setVisibility(View.VISIBLE);
					mTripPoiListView.setVisibility(View.GONE);
					mReceiveAdapter.setmPoiList(mTripPoiListAdapter.getmPoiList());
					mReceiveAdapter.notifyDataSetChanged();
					isSortClicked = false;
					
					mAllSceneryList.setEnable(true);
					mAllSceneryList.setDraggable(true);
				}
				else
				{
					change_position.setBackgroundResource(R.drawable.btn_top_standalone_on);
					mSceneryList.setVisibility(View.GONE);
					mTripPoiListView.setVisibility(View.VISIBLE);
					mTripPoiListAdapter.setmPoiList(mReceiveAdapter.getmPoiList());
					mTripPoiListAdapter.notifyDataSetChanged();
					isSortClicked = true;
					mAllSceneryList.setEnable(false);
					mAllSceneryList.setDraggable(false);
				}
			}
		});
		
		//Setup All Scenery List
		mAllSceneryList = (ListViewDragDrop) body.findViewById(R.id.travel_edit_all_scenery_list);
		mAllSceneryList.setmContext(this);
		// The source list gets a new adapter only when places have loaded, and that same
		// mItemAdapter is handed to the receiving adapter below.
		if(mPoiCollection != null)
		{
			mItemAdapter = new ItemAdapter(this, mPoiCollection.getPois());
			mAllSceneryList.setAdapter(mItemAdapter);
		}
		mAllSceneryList.setOnItemSelectedListener(mOnItemSelectedListener);
		mAllSceneryList.setOnItemMoveListener(mOnItemMoveListener);
		mAllSceneryList.setOnItemUpOutListener(mOnItemUpOutListener);
		
		//Setup Receive Poi List
		mSceneryList = (ListViewDragDrop) body.findViewById(R.id.travel_edit_receive_list);
		mSceneryList.setmContext(this);
		// The receiving adapter and the sort adapter both start from the same trip_poi_list.
		mReceiveAdapter = new ReceiverAdapter(this, trip_poi_list, mItemAdapter);
		mSceneryList.setAdapter(mReceiveAdapter);
		mSceneryList.setOnItemReceiverListener(listenerReceivePicture);
		
		mTripPoiListView = (TouchListView) body.findViewById(R.id.travel_edit_scenery_drag_list);
		mTripPoiListView.setmContext(this);
		
		if(mTripPoiListAdapter == null)
		{
			mTripPoiListAdapter = new TripPoiDragListAdapter(trip_poi_list, this);
			mTripPoiListView.setAdapter(mTripPoiListAdapter);
		}
		else
		{
			mTripPoiListView.setAdapter(mTripPoiListAdapter);
			mTripPoiListAdapter.setmPoiList(trip_poi_list);
			mTripPoiListAdapter.notifyDataSetChanged();
		}
		
		// Only drops are wired for this list; onTripPoiDrop refuses target 0 so the first entry,
		// the opening day marker, stays first.
		mTripPoiListView.setDropListener(onTripPoiDrop);
		
		
		addViewAndDisplay(body, 1);
		
		pushWindowTitle(getString(R.string.EditTravel), mCurrentSelectIndex);
	}
	
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
		{
			// Stores the picked place for listenerReceivePicture; nothing is inserted until the
			// receiving list reports a drop.
			mSelectedItem  = (NearPoi)arg0.getItemAtPosition(position);
			Log.i("ListViewDragDrop", position+"");
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0){}
	};
	
	private View.OnTouchListener mOnItemUpOutListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// The release is forwarded to the receiving list, and its return value tells the
			// caller whether the event was consumed.
			boolean upOut = mSceneryList.onUpReceive(event);
			Log.i("ListViewDragDrop", "UpOut = "+upOut);
			
			return upOut;
		}
	};
	
	private View.OnTouchListener mOnItemMoveListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Drives the floating drag image. Down shows it, the first move of a drag fetches it
			// from the source list and consumes the event, later moves reposition it, and up
			// removes it from the window.
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				mImageDrag.setVisibility(View.VISIBLE);
				mImageDrag.bringToFront();
			}
			else if(event.getAction()==MotionEvent.ACTION_MOVE)
			{
				if(mImageDrag != null)
				{
					WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mImageDrag.getLayoutParams();
					
					int x = (int) event.getX();
					int y = (int) event.getY();
					
					// The image is centered horizontally on the finger and shifted up by the
					// list's drag point offset; a touch at x 300 with a 120-pixel-wide image puts
					// its left edge at 240.
					layoutParams.x = x - (mImageDrag.getWidth() / 2);
					layoutParams.y = y - mAllSceneryList.mDragPointOffset;
					
					WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					mWindowManager.updateViewLayout(mImageDrag, layoutParams);
				}
				else
				{
					mImageDrag = mAllSceneryList.getImageAtPosition();
					return true;
				}
			}
			
			if(event.getAction()==MotionEvent.ACTION_UP)
			{
				if(mImageDrag != null)
				{
					mImageDrag.setVisibility(View.GONE);
					
					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					wm.removeView(mImageDrag);
					
					// Clearing the drawable and nulling the field makes the next drag fetch a new
					// image on its first move.
					mImageDrag.setImageDrawable(null);
					mImageDrag = null;
				}
			}
			return true;
		}
	};
	
	private AdapterView.OnItemClickListener listenerReceivePicture = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
		{
			// A receive does three things in order. It inserts the selected place at the reported
			// position, copies the receiving list into the sort adapter so both views agree, and
			// removes the dragged item from the source list by its drag start position. Nothing
			// happens if no place has been selected.
			if(mSelectedItem != null)
			{
				Log.i("ListViewDragDrop", "Received! at position = "+position);
				mReceiveAdapter.addItem(mSelectedItem, position);
				
				//Move to TouchListView
				mTripPoiListAdapter.setmPoiList(mReceiveAdapter.getmPoiList());
				mTripPoiListAdapter.notifyDataSetChanged();
				
				mItemAdapter.removeItem(mAllSceneryList.getmStartPosition());
			}
		}
	};
	
	private TouchListView.DropListener onTripPoiDrop = new TouchListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			
			// Target 0 is refused, so nothing can be dropped above the first entry;
			// convertPoiListToTrip drops places that come before any day marker.
			if(to != 0)
			{
				NearPoi item = mTripPoiListAdapter.getItem(from);
				mTripPoiListAdapter.remove(from);
				mTripPoiListAdapter.insert(item, to);
			}
		}
	};
	
	/**
	 * Rebuilds the schedule from the receiving list. On a day marker it starts a TripSchedule with
	 * that day's sequence and name, then gathers the following items until the next marker; the
	 * i-- undoes the extra step so the outer loop lands on that marker. With [D1, a, b, D2, c], D1
	 * gathers a and b and stops at index 3; i-- makes it 2, the loop moves to 3, and D2 gathers c.
	 * A new trip is marked as not a favorite, and an existing one has its message and status
	 * cleared.
	 */
	private TripDetail convertPoiListToTrip(TripDetail trip){
		
		List<NearPoi> list = mReceiveAdapter.getmPoiList();
		if(trip == null)
		{
			trip = new TripDetail();
			trip.setIsMyFavorite("false");
		}
		else{
			trip.setMessage(null);
			trip.setStatus(null);
		}

		ArrayList<TripSchedule> tripSchedule = new ArrayList<TripSchedule>();
		
		for(int i = 0 ; i <list.size() ; i++ ){
			
			// Items whose day flag is null are places and are skipped here unless a day marker has
			// gathered them, so any that sit before the first marker never reach a schedule.
			if(list.get(i).isDay() != null){
				if(list.get(i).isDay().equals("true"))
				{
					TripSchedule schedule = new TripSchedule();
					schedule.setDaySeq(list.get(i).getCategoryId());
					schedule.setDaySeqName(list.get(i).getName());
					ArrayList<NearPoi> poi_list = new ArrayList<NearPoi>();
					i++;
					while( i < list.size() && list.get(i).isDay() == null){
						
						poi_list.add(list.get(i));
						i++;
						
					}
					schedule.setPois(poi_list);
					tripSchedule.add(schedule);
					i--;
				}
			}
		}
		trip.setTripSchedule(tripSchedule);
		return trip;	
	}
	
	/**
	 * Builds the read-only trip page on the current tab: a favorite toggle, the title, and for
	 * each day a header row followed by one row per place, each opening that place's detail.
	 */
	public void setupTravelDetailInfo(final TripDetail item)
	{
		RelativeLayout child;
		TextView title;
		TextView categoryTitle;
		TextView addr;
		ImageView thumb;
		
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		//setup layout
		RelativeLayout body = (RelativeLayout) mInflater.inflate(R.layout.travel_detail_list_layout, null);
		
		//collect button
		Button collect_btn = (Button) body.findViewById(R.id.travel_detail_list_collect_btn);
		final ImageView collect_img = (ImageView)body.findViewById(R.id.travel_detail_list_collect_img);
		if(item.getIsMyFavorite().equals("true"))
		{
			collect_img.setImageResource(R.drawable.ic_collect_on);
		}
		collect_btn.setOnClickListener(new View.OnClickListener()
		{
			// The favorite state lives in this listener. It is seeded from the trip and flipped
			// only after a successful add or remove, so a failed request leaves both the icon and
			// the state unchanged.
			private boolean favorite = item.getIsMyFavorite().equals("true");
			@Override
			public void onClick(View v)
			{
				// add to favorites
				if(!favorite){
					new AddToMyTripTask(item.getTripId()) {
						protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (result) {
							// Any favorite change sets mRefreshTripList, so going back to the
							// trips list reloads it.
							mRefreshTripList = true;
							collect_img.setImageResource(R.drawable.ic_collect_on);
							favorite = true;
						}
						}
					}.execute();
				}
				
				// remove from favorites after confirmation
				else
				{
					final Dialog dialog = new Dialog(SceneryCollectionActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					dialog.setContentView(R.layout.exit_warning_dialog_layout);
					dialog.setCancelable(false);
					
					TextView dialogTxt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
					dialogTxt.setText(R.string.checkFavorite);
					
					CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
					exitButton.setText(R.string.btnOk);
					exitButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							new DeleteFromMyTripTask(item.getTripId()) {
								protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								if (result) {
									mRefreshTripList = true;
									collect_img.setImageResource(R.drawable.ic_collect_off);
									favorite = false;
									// The confirmation closes only once the removal succeeds; on
									// failure it stays open.
									dialog.dismiss();
								}
								}
							}.execute();
						
						}
					});
					
					CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
					cancelButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							
							dialog.dismiss();
						}
					});
					
					CustomButton rightButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
					rightButton.setVisibility(View.GONE);
					
					dialog.show();
				}
			}
		});
		//Trip Title
		TextView trip_title = (TextView) body.findViewById(R.id.travel_detail_list_title_txt);
		trip_title.setText(new StringBuilder(getString(R.string.travelTitle)).append(item.getTripName()).toString());
			
		LinearLayout list = (LinearLayout) body.findViewById(R.id.travel_detail_list_layout);
		
		for(int i = 0 ; i < item.getTripSchedule().size() ; i ++ )
		{
			RelativeLayout day = (RelativeLayout) mInflater.inflate(R.layout.travel_detail_list_day_layout, null);
			TextView txt = (TextView) day.findViewById(R.id.travel_detail_list_day_txt);
			txt.setText(item.getTripSchedule().get(i).getDaySeqName());
			
			list.addView(day);
			
			for(int j = 0 ; j < item.getTripSchedule().get(i).getPois().size() ; j++)
			{
				final NearPoi poi_item  = item.getTripSchedule().get(i).getPois().get(j);
				
				child = (RelativeLayout) mInflater.inflate(R.layout.scenery_collection_list_item_layout, null);
				child.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{	
						setupSceneryDetailInformation(poi_item.getId(), mCurrentSelectIndex, false);
					}
				});
				
				thumb = (ImageView) child.findViewById(R.id.scenery_collection_list_item_category_img);
				thumb.setImageDrawable(getResources().getDrawable(IconUtils.getMenuTypeIcon(poi_item.getCategoryId())));
				
				categoryTitle = (TextView) child.findViewById(R.id.scenery_collection_list_item_category_txt);
				categoryTitle.setText(poi_item.getCategoryName());
				
				title = (TextView) child.findViewById(R.id.scenery_collection_list_item_title_txt);
				title.setText(poi_item.getName());
				
				addr = (TextView) child.findViewById(R.id.scenery_collection_list_item_address_txt);
				addr.setText(new StringBuilder(getResources().getString(R.string.address)).append(poi_item.getAddr()).toString());
				
				list.addView(child);
			}
			
		}
		
		//Add To List
		addViewAndDisplay(body, mCurrentSelectIndex);
		
		pushWindowTitle(getString(R.string.TravelInfo), mCurrentSelectIndex);
	}
	
	/**
	 * Only wraps opening the place edit page in the shared progress dialog. The background step
	 * sets mLoading and does no other work, and onPostExecute clears it and opens the page.
	 */
	private class LoadSceneryEditPageTask extends AsyncTask<Void, Void, Void>
	{
		NearPoi item;
		
		public LoadSceneryEditPageTask(NearPoi item){
			this.item = item;
		}
		@Override
		protected void onPreExecute()
		{
			mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... param)
		{
			mLoading = true;
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			mLoading = false;
			setupSceneryEdit(0, new GeoPoint(Integer.parseInt(item.getLat()), Integer.parseInt(item.getLng())), item);
			mSceneryInEditPage = true;
			setWindowTitle(getString(R.string.EditScenery));
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Fetches one page of saved places with GetMyPois. Cancelling the progress dialog, like a
	 * failed location check, sets cancel so onPostExecute changes nothing.
	 */
	private class LoadSceneryCollectionTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog mDialog;
		
		private Pois mPois;
		List<BasicNameValuePair> params;
		
		private boolean cancel = false;
		private int mRetry = 0;
		
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(SceneryCollectionActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			// Back can cancel the dialog but a touch outside cannot. Cancelling only marks the
			// task, and the background request still runs to the end.
			mDialog.setCancelable(true);
			mDialog.show();
			
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					mLoading = false;
					cancel = true;
				}
			});
			
			// The parameter list is built on the main thread; the background step then adds pageNo
			// from mPoiNextPageNo, which is 1 on a first load and otherwise the value the last
			// response reported.
			params = APIUtils.setupAPIParamsWithLocation(SceneryCollectionActivity.this);
		}
		
		@Override
		protected Void doInBackground(Void... param)
		{
			mLoading = true;
			
			//check location
			if (!APIUtils.checkLocation(params))
			{
				// Without a usable location no request is sent, and the task ends quietly through
				// the cancel flag.
				cancel = true;
				return null;
			}
			
			//add info to param
			params.add(new BasicNameValuePair("pageNo", new StringBuilder(String.valueOf(mPoiNextPageNo)).toString()));
			
			//loading
			while ((mPois == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number)))
			{
				// Calls repeat until one returns non-null or max_retry_number calls have been
				// made. With a limit of 3 and two null responses, the third call's result is kept,
				// whatever it is.
				mPois = GsonObjectLoader.loadObject(Pois.class, "GetMyPois", params);
				mRetry++;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			mLoading = false;
			mDialog.dismiss();
			
			if (!cancel)
			{
				// Outcomes are checked in order: no response at all opens the retry dialog, an
				// "error" status shows the server error toast, an empty page shows the no-result
				// text, and anything else is merged and drawn.
				if (mPois == null)
				{
					setupNoDataDialog();
				}
				else if (mPois.getStatus().equals("error"))
				{
					PopupDialog.displayServerErrorToast(SceneryCollectionActivity.this);
				}
				else
				{
					if (mPois.getPois().size() == 0)
					{
						noResultToShow(SCENERY_NO_RESULT);
					}
					else
					{
						// The first page becomes the collection and later pages are appended to
						// it, so "load more" extends the same list.
						if (mPoiCollection == null)
						{
							mPoiCollection = mPois;
						}
						else
						{
							mPoiCollection.getPois().addAll(mPois.getPois());
						}
						
						// Stored before the rebuild, since setupSceneryCollection uses it to
						// decide whether to add the "load more" footer.
						mPoiNextPageNo = mPois.getNextPageNo();
						setupSceneryCollection();
					}
				}
			}
		}
		
		/**
		 * Retry starts a new task because an AsyncTask instance can run only once; the new task
		 * requests the same mPoiNextPageNo.
		 */
		private void setupNoDataDialog()
		{
			final Dialog dialog = new Dialog(SceneryCollectionActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView dialogTxt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			dialogTxt.setText(R.string.network_error);
			
			CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			exitButton.setText(R.string.ecofootprint_upload_retry);
			exitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					new LoadSceneryCollectionTask().execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			
			CustomButton rightButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			rightButton.setVisibility(View.GONE);
			
			dialog.show();
		}
	}

	//trip collection
	private class LoadTripCollectionTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Loads all saved trips with GetMyTrips. The cancel, retry and outcome rules match the
		 * places load, but there is no paging.
		 */
		private ProgressDialog mDialog;
		
		private Trips mTrips;
		List<BasicNameValuePair> params;
		
		private boolean cancel = false;
		private int mRetry = 0;
		
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(SceneryCollectionActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					mLoading = false;
					cancel = true;
				}
			});
			
			params = APIUtils.setupAPIParamsWithLocation(SceneryCollectionActivity.this);
		}
		
		@Override
		protected Void doInBackground(Void... param)
		{
			mLoading = true;
			
			//check location
			if (!APIUtils.checkLocation(params))
			{
				cancel = true;
				return null;
			}
			
			//loading
			while ((mTrips == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number)))
			{
				mTrips = GsonObjectLoader.loadObject(Trips.class, "GetMyTrips", params);
				mRetry++;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			mLoading = false;
			mDialog.dismiss();
			
			if (!cancel)
			{
				if (mTrips == null)
				{
					setupNoDataDialog();
				}
				else if (mTrips.getStatus().equals("error"))
				{
					PopupDialog.displayServerErrorToast(SceneryCollectionActivity.this);
				}
				else
				{
					if (mTrips.getTrips().size() == 0)
					{
						// A reload after the last trip left drops the rows still shown.
						((LinearLayout) mTripCollectionLayout.findViewById(R.id.scenery_collection_body_layout)).removeAllViews();
						mTripItemLayouts.clear();
						noResultToShow(TRIP_NO_RESULT);
					}
					else
					{
						// After a refresh the back handler has nulled mTripCollection, so the new
						// list replaces it; otherwise the new trips are appended.
						if (mTripCollection == null)
						{
							mTripCollection = mTrips;
						}
						else
						{
							mTripCollection.getTrips().addAll(mTrips.getTrips());
						}
						
						setupTripCollection();
					}
				}
			}
		}
		
		private void setupNoDataDialog()
		{
			final Dialog dialog = new Dialog(SceneryCollectionActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView dialogTxt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			dialogTxt.setText(R.string.network_error);
			
			CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			exitButton.setText(R.string.ecofootprint_upload_retry);
			exitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					new LoadTripCollectionTask().execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			
			CustomButton rightButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			rightButton.setVisibility(View.GONE);
			
			dialog.show();
		}
	}
	
	//load trip detail
	private class LoadTripDetailTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Loads one trip by id with GetTripDetail. mClassify picks what opens afterward: 0 for the
		 * detail page, 1 for the editor.
		 */
		private ProgressDialog mDialog;
		
		private String mId = null;
		/**
		 * Built when the task object is created, which happens in click handlers on the main
		 * thread.
		 */
		private List<BasicNameValuePair> params = APIUtils.setupAPIParamsWithLocation(SceneryCollectionActivity.this);
		private TripDetail tripDetail = null;
		private int mClassify = 0;
		
		private boolean cancel = false;
		private int mRetry = 0;
		
		public LoadTripDetailTask(String id, int classify)
		{
			mId = id;
			mClassify = classify;
		}
		
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(SceneryCollectionActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					mLoading = false;
					cancel = true;
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... param)
		{
			mLoading = true;
			
			//check location
			if (!APIUtils.checkLocation(params))
			{
				cancel = true;
			}
			else
			{
				//add info to param
				params.add(new BasicNameValuePair("tripId", mId));
				
				//loading
				while ((tripDetail == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number)))
				{
					tripDetail = GsonObjectLoader.loadObject(TripDetail.class, "GetTripDetail", params);
					mRetry++;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			mLoading = false;
			mDialog.dismiss();
			
			if (!cancel)
			{
				if (tripDetail == null)
				{
					setupNoDataDialog();
				}
				else if (tripDetail.getStatus().equals("error"))
				{
					PopupDialog.displayServerErrorToast(SceneryCollectionActivity.this);
				}
				else
				{
					// A trip with no days opens nothing and shows an error toast instead.
					if (tripDetail.getTripSchedule().size() == 0)
					{
						PopupDialog.createCustomToast(SceneryCollectionActivity.this, getString(R.string.error) , getString(R.string.no_travel_data));
					}
					else
					{
						if(mClassify == 0)
						{
							setupTravelDetailInfo(tripDetail);
						}
						else if (mClassify == 1)
						{
							setupTripEditLayout(tripDetail);
							// Edit mode starts once the editor opens, not when a trip fails to load.
							mTripInEditMode = true;
						}	
					}
				}
			}
		}
		
		private void setupNoDataDialog()
		{
			final Dialog dialog = new Dialog(SceneryCollectionActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView dialogTxt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			dialogTxt.setText(R.string.network_error);
			
			CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			exitButton.setText(R.string.ecofootprint_upload_retry);
			exitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The retry keeps the same trip id and classify, so it opens the same page the
					// first attempt would have.
					new LoadTripDetailTask(mId,mClassify).execute();	
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			
			CustomButton rightButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			rightButton.setVisibility(View.GONE);
			
			dialog.show();
		}
	}
	
	/**
	 * Uploads a created or edited trip with UpdateMyTrip. The background step reads the editor's
	 * receiving list through convertPoiListToTrip and flattens the result into records.
	 */
	private class UpdateMyTripTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog mDialog;
		
		private TripDetail mTrip;
		private String mTitle;
		private BasicInstance response;
		
		private boolean cancel = false;
		private int mRetry = 0;
		
		public UpdateMyTripTask(TripDetail trip, String title)
		{
			mTrip = trip;
			mTitle = title;
		}
		
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(SceneryCollectionActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					mLoading = false;
					cancel = true;
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... param)
		{
			mLoading = true;
			
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(SceneryCollectionActivity.this);
			Gson gson = new Gson();
			
			String id;
			if(mTrip == null){
				// A new trip is sent with the literal id "null"; the id is read before the
				// conversion replaces mTrip.
				id = "null";
			}else{
				id = mTrip.getTripId();
			}
			
			mTrip = convertPoiListToTrip(mTrip);
			
			UpdateTrip mUpdateTrip = convertTripDetailToUpdateTrip(mTrip);
			
			params.add(new BasicNameValuePair("tripId", id));
			params.add(new BasicNameValuePair("tripName", mTitle));
			
			// The records go out as one JSON string parameter, next to tripId and tripName.
			String record = gson.toJson(mUpdateTrip).toString();
			
			Log.i("UpdateTrip JSON", record);
			params.add(new BasicNameValuePair("records", record));
			
			//loading
			while ((response == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number)))
			{
				response = GsonObjectLoader.loadObject(BasicInstance.class, "UpdateMyTrip", params);
				mRetry++;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			mLoading = false;
			mDialog.dismiss();
			
			if (!cancel)
			{
				if (response == null)
				{
					setupNoDataDialog();
				}
				else if (response.getStatus().equals("error"))
				{
					PopupDialog.displayServerErrorToast(SceneryCollectionActivity.this);
				}
				else
				{
					PopupDialog.createCustomToast(SceneryCollectionActivity.this, getString(R.string.btnFinish) , getString(R.string.uploadComplete));
					// A successful save marks the trips list for reload, leaves edit mode and
					// presses back, which pops the editor and lets the handler start the reload.
					mRefreshTripList = true;
					mTripInEditMode = false;
					mButtonBack.performClick();
				}
			}
		}
		
		/**
		 * Emits one record per place, numbering places from 1 within each day. Days "1" with [a,
		 * b] and "2" with [c] give (1, a, 1), (1, b, 2) and (2, c, 1). Day markers produce no
		 * records.
		 */
		private UpdateTrip convertTripDetailToUpdateTrip(TripDetail tripDetail)
		{
			UpdateTrip updateTrip = new UpdateTrip();
			updateTrip.setRecords(new ArrayList<UpdateTripItem>());
			
			for(int i = 0; i < tripDetail.getTripSchedule().size(); i++)
			{
				TripSchedule schedule = tripDetail.getTripSchedule().get(i);
				for(int j = 0; j < schedule.getPois().size(); j++)
				{
					UpdateTripItem item = new UpdateTripItem();
					
					item.setDaySeq(schedule.getDaySeq());
					item.setPoiId(schedule.getPois().get(j).getId());
					item.setPoiSeq(Integer.toString((j+1)));
					updateTrip.getRecords().add(item);
				}
			}

			return updateTrip;
		}
		
		private void setupNoDataDialog()
		{
			final Dialog dialog = new Dialog(SceneryCollectionActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView dialogTxt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			dialogTxt.setText(R.string.network_error);
			
			CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			exitButton.setText(R.string.ecofootprint_upload_retry);
			exitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The retry reuses mTrip, which by now holds the converted trip, together with
					// the same title.
					new UpdateMyTripTask(mTrip, mTitle).execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			
			CustomButton rightButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			rightButton.setVisibility(View.GONE);
			
			dialog.show();
		}
	}
	
	//trip order editing
	protected void setupTripEditPosition(int index)
	{
		// Builds the trips reorder page on the given tab from a new list holding the loaded trips,
		// so drags leave mTripCollection alone until a saved order triggers a reload. The adapter
		// is reused across openings.
		RelativeLayout editPositionLayout;
		if (screenHeight >= 720) {
			editPositionLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.scenery_drag_list_view_layout_1280, null);
		}else{
			editPositionLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.scenery_drag_list_view_layout, null);
		}
		
		Button cancel = (Button) editPositionLayout.findViewById(R.id.scenery_drag_list_view_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing mTripInEditMode before pressing back lets the back listener pop the
				// page instead of asking for confirmation.
				mTripInEditMode = false;
				mButtonBack.performClick();
			}
		});
		
		Button finish = (Button) editPositionLayout.findViewById(R.id.scenery_drag_list_view_finish_btn);
		finish.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//sent new order sequences to server
				new SetMyTripOrderTask().execute();
			}
		});
		
		mTripListView = (TouchListView) editPositionLayout.findViewById(R.id.scenery_drag_list);
		
		Trips trips = new Trips();
		trips.setTrips(new ArrayList<Trip>());
		
		if (mTripCollection != null)
		{
			trips.getTrips().addAll(mTripCollection.getTrips());
		}
		
		if(mTripListAdapter == null)
		{
			mTripListAdapter = new TripDragListAdapter(trips.getTrips(), this);
			mTripListView.setAdapter(mTripListAdapter);
		}
		else
		{
			mTripListView.setAdapter(mTripListAdapter);
			mTripListAdapter.setmTripList(trips.getTrips());
			mTripListAdapter.notifyDataSetChanged();
		}

		mTripListView.setDropListener(onTripDrop);
		mTripListView.setRemoveListener(onTripRemove);
		
		addViewAndDisplay(editPositionLayout, index);
	}
	
	private TouchListView.DropListener onTripDrop = new TouchListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			// Same remove-then-insert move as the places reorder.
			Trip item = mTripListAdapter.getItem(from);
			
			mTripListAdapter.remove(from);
			mTripListAdapter.insert(item, to);
		}
	};
	
	private TouchListView.RemoveListener onTripRemove = new TouchListView.RemoveListener()
	{
		@Override
		public void remove(int which)
		{
			mTripListAdapter.remove(which);
		}
	};
	
	/**
	 * Posts the new place order with SetMyPoiOrder. On success it sets mRefreshPoiList and presses
	 * back, and the back handler then reloads the places from page 1.
	 */
	private class SetMyPoiOrderTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog mDialog;
		
		BasicInstance response;
		
		private boolean cancel = false;
		private int mRetry = 0;
		
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(SceneryCollectionActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					mLoading = false;
					cancel = true;
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... param)
		{
			mLoading = true;
		
			List<BasicNameValuePair> params = APIUtils.setupAPIParamsWithLocation(SceneryCollectionActivity.this);
			
			String ids = "";
			for(int i = 0 ; i < mPoiListAdapter.getmPoiList().size() ; i ++)
			{
				// Ids are joined with a trailing comma, so places with ids 7 and 3 give "7,3,". An
				// empty list sends an empty string.
				ids += (mPoiListAdapter.getmPoiList().get(i).getId() + ",");
			}
			
			params.add(new BasicNameValuePair("poiIds", ids));
			
			//loading
			while ((response == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number)))
			{
				response = GsonObjectLoader.loadObject(BasicInstance.class, "SetMyPoiOrder", params);
				mRetry++;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			mLoading = false;
			mDialog.dismiss();
			
			if (!cancel)
			{
				if (response == null)
				{
					setupNoDataDialog();
				}
				else if (response.getStatus().equals("error"))
				{
					PopupDialog.displayServerErrorToast(SceneryCollectionActivity.this);
				}
				else
				{
					// return and refresh the list
					mRefreshPoiList = true;
					mButtonBack.performClick();
				}
			}
		}
		
		private void setupNoDataDialog()
		{
			final Dialog dialog = new Dialog(SceneryCollectionActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView dialogTxt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			dialogTxt.setText(R.string.network_error);
			
			CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			exitButton.setText(R.string.ecofootprint_upload_retry);
			exitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					new SetMyPoiOrderTask().execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			
			CustomButton rightButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			rightButton.setVisibility(View.GONE);
			
			dialog.show();
		}
	}
	
	/**
	 * Same as the places order task, but for trips: it sends tripIds and also leaves trip edit
	 * mode on success.
	 */
	private class SetMyTripOrderTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog mDialog;
		
		BasicInstance response;
		
		private boolean cancel = false;
		private int mRetry = 0;
		
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(SceneryCollectionActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					mLoading = false;
					cancel = true;
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... param)
		{
			mLoading = true;
		
			List<BasicNameValuePair> params = APIUtils.setupAPIParamsWithLocation(SceneryCollectionActivity.this);
			
			String ids = "";
			for(int i = 0 ; i < mTripListAdapter.getmTripList().size() ; i ++)
			{
				ids += (mTripListAdapter.getmTripList().get(i).getTripId() + ",");
			}
			
			params.add(new BasicNameValuePair("tripIds", ids));

			//loading
			while ((response == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number)))
			{
				response = GsonObjectLoader.loadObject(BasicInstance.class, "SetMyTripOrder", params);
				mRetry++;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			mLoading = false;
			mDialog.dismiss();
			
			if (!cancel)
			{
				if (response == null)
				{
					setupNoDataDialog();
				}
				else if (response.getStatus().equals("error"))
				{
					PopupDialog.displayServerErrorToast(SceneryCollectionActivity.this);
				}
				else
				{
					// return and refresh the list
					mRefreshTripList = true;
					mTripInEditMode = false;
					mButtonBack.performClick();
				}
			}
		}
		
		private void setupNoDataDialog()
		{
			final Dialog dialog = new Dialog(SceneryCollectionActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView dialogTxt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			dialogTxt.setText(R.string.network_error);
			
			CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			exitButton.setText(R.string.ecofootprint_upload_retry);
			exitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					new SetMyTripOrderTask().execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			
			CustomButton rightButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			rightButton.setVisibility(View.GONE);
			
			dialog.show();
		}
	}
	
	/**
	 * Handles tab switches and the R.id.btn_back message posted after back navigation. A tab
	 * switch records the index, starts that tab's load if nothing is loaded yet, and shows the
	 * tab's top title.
	 */
	private void initHandler()
	{
		rightMenuHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case R.id.menu_first_btn:
						mCurrentSelectIndex = 0;
						
		    			if (mPoiCollection == null)
		    			{
		    				new LoadSceneryCollectionTask().execute();
		    			}
						
						// peek cannot fail here, since each stack always keeps at least its seed
						// title.
						setWindowTitle(firstWindowTitle.peek());
						break;
						
					case R.id.menu_second_btn:
						mCurrentSelectIndex = 1;
						
		    			if (mTripCollection == null)
		    			{
		    				new LoadTripCollectionTask().execute();
		    			}
						
						setWindowTitle(secondWindowTitle.peek());
						break;
						
					case R.id.menu_third_btn:
						mCurrentSelectIndex = 2;
						break;
						
					case R.id.menu_fourth_btn:
						mCurrentSelectIndex = 3;
						break;
						
					case R.id.btn_back:
						// A pending places refresh drops all loaded pages and restarts at page 1,
						// so the reload replaces the list rather than appending to it. It runs
						// only while the places tab is active; on the other tab the flag stays
						// set.
						if(mRefreshPoiList && mCurrentSelectIndex == 0)
						{
							mPoiCollection = null;
							mRefreshPoiList = false;
							
							mPoiNextPageNo = 1;
							mPoiIndex = 0;
							new LoadSceneryCollectionTask().execute();
						}
						
						if(mRefreshTripList && mCurrentSelectIndex == 1)
						{
							mTripCollection = null;
							mRefreshTripList = false;
							// Trips reload without paging, after the old list is dropped so the
							// result replaces it.
							new LoadTripCollectionTask().execute();
						}
						
						// The title is popped only when the page being left is not an edit page
						// and more than the tab name remains; an edit page's title is popped by
						// the abandon path instead.
						if (!mSceneryInEditPage && mCurrentSelectIndex == 0 && firstWindowTitle.size() > 1)
						{
							firstWindowTitle.pop();
							setWindowTitle(firstWindowTitle.peek());
						}
						
						if (!mTripInEditMode && mCurrentSelectIndex == 1 && secondWindowTitle.size() > 1)
						{
							secondWindowTitle.pop();
							setWindowTitle(secondWindowTitle.peek());
						}
						
						break;
				}
			}
		};
	}
	
	@Override
	public void resetPoiBackground()
	{
	}
	
	@Override
	public void setupDisplayNearInfoBtn(Button btn)
	{
		//InfoInTheNear Button
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				// Opens the nearby search for the place shown in detail, passing its coordinates
				// as two parsed ints and its name, then finishes this activity.
				Intent intent = new Intent(SceneryCollectionActivity.this, SearchPlaceActivity2.class);
				
				//intent information to search activity.
				int[] collection = {Integer.parseInt(mSceneryDetailItem.getLat()), Integer.parseInt(mSceneryDetailItem.getLng())};
				intent.putExtra("collect", collection);
				intent.putExtra("sceneryTitle", mSceneryDetailItem.getName());
				
				startActivity(intent);
				finish();
			}
		});
	}
	
	@Override
	public void scrollPoiList(int index)
	{
	}
	
	private void reSetupBackKeyAndGoMainMenuKey()
	{
		mButtonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back first asks for confirmation when the active tab has an unsaved edit.
				// Otherwise it pops the top flipper page, or, with only the root page left, sends
				// the task back and finishes without posting a message.
				if (mCurrentSelectIndex == 0 && (mSceneryInEditPage || (mSceneryEditMode && mChildViewFlipper.getChildCount() == 0)))
				{
					showRemindDialog(R.id.btn_back);
				}
				else if (mCurrentSelectIndex == 1 && (mTripInEditMode || (mTripEditMode && mChildViewFlipper.getChildCount() == 0)))
				{
					showRemindDialog(R.id.btn_back);
				}
				else if (mChildViewFlipper.getChildCount() > 1)
				{
					mChildViewFlipper.showPrevious();
					// showPrevious moves to the page below before the top page is removed, so the
					// page being shown is never the one removed.
					mChildViewFlipper.removeViewAt(mChildViewFlipper.getChildCount() - 1);
				}
				else
				{
					moveTaskToBack(true);
					SceneryCollectionActivity.this.finish();
					return;
				}
				
				// The message is posted after the page change, so the handler sees the popped
				// state when it decides about reloads and titles. The confirmation paths post it
				// as well.
				if (rightMenuHandler != null)
				{
					Message msg = Message.obtain();
					msg.what = R.id.btn_back;
					rightMenuHandler.sendMessage(msg);
				}
			}
		});
		
		mButtonHome.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Home asks only when the active tab is editing; otherwise it closes the activity.
				if (mCurrentSelectIndex == 0 && (mSceneryInEditPage || mSceneryEditMode))
				{	
					showRemindDialog(R.id.btn_home);
				}
				else if (mCurrentSelectIndex == 1 && (mTripInEditMode || mTripEditMode))
				{
					showRemindDialog(R.id.btn_home);
				}
				else
				{
					SceneryCollectionActivity.this.finish();
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Both keys follow the same confirmation rules as the on-screen buttons. The method
		// returns true for every key code, so the default key handling never runs for keys that
		// reach it.
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			if (!mSceneryInEditPage && !mTripInEditMode && !mSceneryEditMode && !mTripEditMode)
			{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    intent.addCategory(Intent.CATEGORY_HOME);
			    startActivity(intent);
			}
			else
			{	
				showRemindDialog(keyCode);
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{	
			if ((mCurrentSelectIndex == 0 && (mSceneryInEditPage || mSceneryEditMode)) ||
			   (mCurrentSelectIndex == 1 && (mTripInEditMode || mTripEditMode)))
			{
				showRemindDialog(keyCode);
			}
			else
			{
				mButtonBack.performClick();
			}
		}
		
		return true;
	}
	
	private void showRemindDialog(final int keycode)
	{
		// keycode is either a KeyEvent code or the id of the button that was pressed; the abandon
		// choice uses it to finish the matching action.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.exit_warning_dialog_layout);
		dialog.setCancelable(false);
		
		TextView dialogTxt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
		dialogTxt.setText(R.string.editNotComplete);
		
		// The middle button abandons the edit, while the left button only closes the dialog so
		// editing can continue.
		CustomButton exitButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
		exitButton.setText(R.string.abandon);
		exitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Editing directly on the root list page (one flipper child) closes the activity.
				// Otherwise the edit page's title is popped and its edit flag cleared before
				// navigating. The bottom title is never popped, since the reorder page pushes none.
				if ((mSceneryEditMode || mTripEditMode) && (mChildViewFlipper.getChildCount() == 1))
				{
					finish();
				}
				else
				{
					if (mCurrentSelectIndex == 0)
					{
						if (firstWindowTitle.size() > 1)
						{
							firstWindowTitle.pop();
						}
						setWindowTitle(firstWindowTitle.peek());
						mSceneryInEditPage = false;
					}
					else if (mCurrentSelectIndex == 1)
					{
						if (secondWindowTitle.size() > 1)
						{
							secondWindowTitle.pop();
						}
						setWindowTitle(secondWindowTitle.peek());
						mTripInEditMode = false;
					}
				}
				
				// Both back variants pop the top flipper page, the home key opens the launcher,
				// and the home button finishes the activity.
				if (keycode == KeyEvent.KEYCODE_BACK || keycode == R.id.btn_back)
				{
					mChildViewFlipper.showPrevious();
					mChildViewFlipper.removeViewAt(mChildViewFlipper.getChildCount() - 1);
				}
				else if(keycode == KeyEvent.KEYCODE_HOME)
				{
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    intent.addCategory(Intent.CATEGORY_HOME);
				    startActivity(intent);
				}
				else if(keycode == R.id.btn_home)
				{
					finish();
				}
				
				dialog.dismiss();
			}
		});
		
		CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
		cancelButton.setText(R.string.backToEdit);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				dialog.dismiss();
			}
		});		
		
		CustomButton rightButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
		rightButton.setVisibility(View.GONE);
		
		dialog.show();
	}
	
	private void initNoResultText()
	{
		// The two texts sit in the two tab layouts, so this must run after both layouts are
		// inflated.
		mNoSceneryCollectionText = (TextView)mSceneryCollectionLayout.findViewById(R.id.scenery_collection_no_result_txt);
		mNoTripCollectionText = (TextView)mTripCollectionLayout.findViewById(R.id.trip_collection_no_result_txt);
	}
	
	/**
	 * Shows the empty-state text for the given tab. For trips it also shows the add button, which
	 * opens an empty trip editor.
	 */
	private void noResultToShow(int flag)
	{
		if(flag == SCENERY_NO_RESULT)
		{
			mNoSceneryCollectionText.setText(R.string.collectionSceneryNoResult);
			mNoSceneryCollectionText.setVisibility(View.VISIBLE);
		}
		else if(flag == TRIP_NO_RESULT)
		{
			mNoTripCollectionText.setText(R.string.collectionTravelNoResult);
			mNoTripCollectionText.setVisibility(View.VISIBLE);
			Button editPositionBtn = (Button) mTripCollectionLayout.findViewById(R.id.trip_collection_add_new_trip_btn);
			editPositionBtn.setVisibility(View.VISIBLE);
			editPositionBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
						setupTripEditLayout(null);
				}
			});
		}
	}
	
}

/*
 * Holds map markers in mOverlays and a matching list of model objects in mObjectList, so the index
 * of a tapped marker picks its model object. The mType string decides what a tap does: "nearpoi"
 * opens a scenery dialog with close, detail and navigation buttons; "traffic" opens an event
 * dialog; "camera" builds a camera dialog that is stored on the activity. A static flag shared by
 * every instance stops a second dialog from opening until a close, go-to or dismiss listener
 * clears it. populate() runs after each change so the base class reads size() and createItem()
 * again.
 */
package tw.com.ralvivan.imove.widget;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.model.Camera;
import tw.com.ralvivan.imove.model.Event;
import tw.com.ralvivan.imove.model.NearPoi;

public class MapItemizedOverlay extends  ItemizedOverlay<OverlayItem>
{
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private DefaultLayoutWithMapActivity mActivity;
	private ArrayList<Object> mObjectList = new ArrayList<Object>();
	private int mIndex;
	private String mType;
	private Drawable mDefaultMarker;
	/**
	 * Shared by every instance, so a dialog open from one overlay blocks taps on all of them; it
	 * is set on tap and cleared only in the listeners below.
	 */
	private static boolean dialog_loading = false;
	
	/**
	 * mActivity and mType stay null here, so onTap only consumes taps.
	 */
	public MapItemizedOverlay(Drawable defaultMarker)
	{
		super(boundCenterBottom(defaultMarker));
		defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(), defaultMarker.getIntrinsicHeight());
		this.mDefaultMarker = defaultMarker;
		populate();
	}

	/**
	 * mType stays null, so taps on this overlay open no dialog.
	 */
	public MapItemizedOverlay(Drawable defaultMarker, DefaultLayoutWithMapActivity activity, int index)
	{
		super(boundCenterBottom(defaultMarker));
		defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(), defaultMarker.getIntrinsicHeight());
		this.mActivity = activity;
		this.mDefaultMarker = defaultMarker;
		populate();
	}

	public MapItemizedOverlay(Drawable defaultMarker, DefaultLayoutWithMapActivity activity, int index, String type)
	{
		super(boundCenterBottom(defaultMarker));
		defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(), defaultMarker.getIntrinsicHeight());
		this.mActivity = activity;
		populate();
		this.mType = type;
		this.mIndex = index;
		this.mDefaultMarker = defaultMarker;
	}

	/**
	 * onTap looks objects up by marker index, so they line up only while every marker added comes
	 * with a non-null object.
	 */
	public void addOverlay(OverlayItem overlay, Object object)
	{
	    mOverlays.add(overlay);
	    if (object != null) {
	    	mObjectList.add(object);
	    }
	    populate();
	}
	public void addOverlay(OverlayItem overlay, Drawable drawable, Object object)
	{
		// Bounds are set from the drawable's own size before it becomes the item's marker.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		overlay.setMarker(drawable);
	    mOverlays.add(overlay);
	    mObjectList.add(object);
	    populate();
	}
	@Override
	protected OverlayItem createItem(int i)
	{
		OverlayItem item = mOverlays.get(i);
		// Only a marker set on the item is rebounded so it anchors at its bottom center; with null
		// the overlay's default marker is used.
		Drawable marker = item.getMarker(0);
	    if (marker != null){
	    	final int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
	    	marker.setBounds(0, 0, w, h);
	    	item.setMarker(boundCenterBottom(marker));
	    }
	    return item;
	}

	@Override
	public int size()
	{
		return mOverlays.size();
	}	

	/**
	 * Calls populate so the base overlay's cached item count matches the emptied list.
	 */
	public void clear()
	{
		mOverlays.clear();
		mObjectList.clear();
		populate();
	}
	
	@Override
	protected boolean onTap(int index) {
		
		// While another dialog is open, the tap does nothing but is still consumed.
		if (mType != null && dialog_loading == false) {
			dialog_loading = true;

			if (mType.equals("nearpoi")) {
				
				final NearPoi item = (NearPoi) mObjectList.get(index);
				final Dialog dialog = PopupDialog.createSceneryDialog(
						this.mActivity, item);
				dialog.show();
				Button btnClose = (Button) dialog.findViewById(R.id.scenery_dialog_close_btn);
				btnClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						dialog_loading = false;
					}
				});
				Button btnGoto = (Button) dialog.findViewById(R.id.scenery_dialog_btn);
				btnGoto.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mActivity.resetPoiBackground();
						mActivity.setupSceneryDetailInformation(item.getId(), mIndex, false);
						dialog.dismiss();
						dialog_loading = false;
					}
				});
				
				Button btnNavigation = (Button) dialog.findViewById(R.id.scenery_dialog_navigation_btn);
				btnNavigation.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// If the navigation activity is not installed, the
						// ActivityNotFoundException is caught and the tap has no visible effect.
						try  
			            {  
				            Intent intent=new Intent();
				            String packageName="com.caltazo.navi";
				            String className="com.caltazo.navi.MainActivity";
				            intent.setClassName(packageName, className);
				            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            // The coordinate strings are parsed as ints and divided by 10 with
				            // integer division, e.g. "1215000005" becomes 121500000; a non-numeric
				            // value throws NumberFormatException, which the catch does not handle.
				            int intLng = (Integer.valueOf(item.getLng()).intValue()/10);
				            int intLat =(Integer.valueOf(item.getLat()).intValue()/10);
				           
				            // Builds the command as "$_$" + name + "$_$" + lng + "$_$" + lat, e.g.
				            // "$_$Park$_$121500000$_$25030000".
				            String strExtra = String.format("$_$%s$_$%d$_$%d", item.getName(),intLng,intLat);
				            Log.i("NAV",strExtra);
				            intent.putExtra("NAVI_CMD", strExtra); 
		
				            mActivity.startActivity(intent);
		
				        } catch (ActivityNotFoundException e)  
				        {   
						}
						
					}
				});
				// Scrolls the activity's list to the tapped marker's index, which relies on the
				// list and markers sharing order.
				mActivity.scrollPoiList(index);
				
			} else if (mType.equals("traffic")) {
				
				Event item = (Event) mObjectList.get(index);
				final Dialog dialog = PopupDialog.createTrafficEventDialog(
						mActivity, item.getLocation(), item.getType(), item
								.getDesc(), item.getUpdateTime());
				dialog.show();
				Button btnClose = (Button) dialog
						.findViewById(R.id.traffic_dialog_close_btn);
				btnClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						dialog_loading = false;
					}
				});
				mActivity.scrollTrafficList(index);
			} else if (mType.equals("camera")) {
				// The camera and its dialog are kept on the activity, and the dismiss listener
				// clears both the dialog field and IS_DISPLAY_CAMERA.
				mActivity.mCameraItem = (Camera) mObjectList.get(index);
				((DefaultLayoutWithMapActivity) this.mActivity).mCameraDialog = PopupDialog
						.createTrafficCameraDialog(this.mActivity,
								mActivity.mCameraItem.getUrl(),
								mActivity.mCameraItem.getId(),
								mActivity.mCameraItem.getLocation(),
								mActivity.mCameraItem.getFormat(),
								!mActivity.mCameraItem.getIsMyCamera().equals(
										"false"));
				((DefaultLayoutWithMapActivity) this.mActivity).mCameraDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								dialog_loading = false;
								((DefaultLayoutWithMapActivity) mActivity).mCameraDialog = null;
								mActivity.IS_DISPLAY_CAMERA = false;
							}
						});
				((DefaultLayoutWithMapActivity) this.mActivity).mCameraDialog
						.show();
				mActivity.IS_DISPLAY_CAMERA = true;
				mActivity.scrollTrafficList(index);
			}
		}
	    
		// Always true, so the map never treats the tap as unhandled.
		return true;
	}
	
	public Drawable getDefaultMarker() {
		return mDefaultMarker;
	}
	
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow argument is replaced with false, so marker shadows are never drawn.
		super.draw(canvas, mapView, false);
	}
}

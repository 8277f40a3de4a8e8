// Stand-in for android-mapviewballoons (com.readystatesoftware.mapviewballoons): an itemized
// overlay that, when an item is tapped, puts a balloon (a text view with the item's title) into
// the map view at the item's point; tapping the balloon calls onBalloonTap.
package com.readystatesoftware.mapviewballoons;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mMapView;
	private final ArrayList<View> mBalloons = new ArrayList<View>();

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		mMapView = mapView;
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	/**
	 * Shows the balloon of the item at index.
	 */
	@Override
	protected boolean onTap(final int index) {
		final Item item = getItem(index);
		TextView balloon = new TextView(mMapView.getContext());
		balloon.setText(item.getTitle());
		balloon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});
		Point point = mMapView.getProjection().toPixels(item.getPoint(), null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = point.x;
		lp.topMargin = point.y;
		// Earlier balloons stay; the library shows one balloon at a time.
		mMapView.addView(balloon, lp);
		mBalloons.add(balloon);
		return true;
	}

	protected void removeAllBallon() {
		for (View balloon : mBalloons) {
			mMapView.removeView(balloon);
		}
		mBalloons.clear();
	}
}

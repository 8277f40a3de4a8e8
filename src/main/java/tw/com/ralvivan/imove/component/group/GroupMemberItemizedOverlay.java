/*
 * Map overlay of group-member markers kept in its own list, with a balloon for the tapped item.
 * Each change to the list is followed by populate so the base overlay re-reads size and
 * createItem. A balloon tap hands the item's snippet to the registered BallonClick as a member id.
 */
package tw.com.ralvivan.imove.component.group;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

public class GroupMemberItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

    private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
    private BallonClick clicker;
    private Context c;
    private MapView mapView;
    public GroupMemberItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(boundCenter(defaultMarker), mapView);
        c = mapView.getContext();
        this.mapView = mapView;

        populate();
    }

    public void addOverlay(OverlayItem overlay) {
        m_overlays.add(overlay);
        populate();
    }

    // Centers the marker on the item's point before adding it.
    public void addOverlay(OverlayItem overlay, Drawable drawable) {
        // For example, a 40 by 60 marker gets bounds -20,-30 to 20,30.
        drawable.setBounds(-drawable.getIntrinsicWidth() / 2, -drawable
                .getIntrinsicHeight() / 2, drawable.getIntrinsicWidth() / 2,
                drawable.getIntrinsicHeight() / 2);
        overlay.setMarker(drawable);
        addOverlay(overlay);
    }

    @Override
    protected OverlayItem createItem(int i) {
        return m_overlays.get(i);
    }

    public void removeAllOverlays() {
        // Only clears balloons in the base class; the item list is emptied by clear.
        super.removeAllBallon();
    }

    @Override
    public int size() {
        return m_overlays.size();
    }

    public void clear() {
        removeAllOverlays();
        m_overlays.clear();
        populate();
    }

    @Override
    protected boolean onBalloonTap(int index, OverlayItem item) {
        // setBallClick must have been called before any balloon tap.
        clicker.onBallonClick(item.getSnippet());
        return true;
    }

    public void displayBallon(int position){
        // Opens the balloon of the item at position as if it had been tapped.
        super.onTap(position);
    }
    public void setBallClick(BallonClick clicker){
        this.clicker = clicker;
    }
}

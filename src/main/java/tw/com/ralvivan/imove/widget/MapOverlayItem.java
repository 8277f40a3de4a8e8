/*
 * Overlay item that always draws with its overlay's default marker. It applies the caller's state
 * bits to that shared drawable only when this item is the overlay's focused item, and otherwise
 * clears the state. It needs the two-argument constructor: with the three-argument one, overlay
 * stays null and getMarker throws a NullPointerException.
 */
package tw.com.ralvivan.imove.widget;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MapOverlayItem extends OverlayItem {
	
	MapItemizedOverlay overlay = null;

	public MapOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	public MapOverlayItem(GeoPoint point, MapItemizedOverlay ov) {
		super(point, null, null);
		overlay = ov;
	}
	
    public Drawable getMarker (int stateBitset)
    {
    	Drawable icon = overlay.getDefaultMarker();
       
       // State 0 leaves the drawable untouched; since the drawable is shared, state set here
       // affects every item using it.
       if ( stateBitset != 0 )
       {
          OverlayItem focusedItem = overlay.getFocus();
          if ( focusedItem == null )
             OverlayItem.setState(icon, 0);
          else
          {
             if ( focusedItem.equals(this) )
                OverlayItem.setState(icon, stateBitset);
             else
                OverlayItem.setState(icon, 0);
          }
       }
       return icon;
    }

}

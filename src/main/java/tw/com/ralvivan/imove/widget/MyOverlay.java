/*
 * Draws the same bitmap at each GeoPoint in the list, turning each point into screen pixels with
 * the map's current projection. The drawable must be a BitmapDrawable, or draw throws
 * ClassCastException. The list is kept by reference, not copied, so changes to it show up on the
 * next draw.
 */
package tw.com.ralvivan.imove.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

public class MyOverlay extends Overlay{


	private Drawable defaultDrawable;
	private List<GeoPoint> mGeoPoint;
	public MyOverlay(Drawable drawable,List<GeoPoint> point){
		this.defaultDrawable = drawable;
		this.mGeoPoint = point;
	}
	@Override   
	public void draw(Canvas canvas, MapView mapv, boolean shadow) 
	{  
	    super.draw(canvas, mapv, false);  
	    Projection projection = mapv.getProjection();  
	    // One Point is reused for every GeoPoint because toPixels overwrites its x and y.
	    Point screenPts = new Point();  
	    for(int i=0; i<mGeoPoint.size(); i++){
	    projection.toPixels( mGeoPoint.get(i), screenPts );  
	    Bitmap bmp = ((BitmapDrawable) defaultDrawable).getBitmap();  
	    // The bitmap's left edge sits 72 pixels left of the point and its top edge at the point,
	    // e.g. a point at (300, 200) draws from (228, 200).
	    canvas.drawBitmap(bmp, screenPts.x - 72, screenPts.y, null);
	    }
	}
}

/*
 * One-second animation that slides a view horizontally by rewriting its RelativeLayout left margin
 * on every frame. Expanding moves the margin from 10 up to targetleft plus 10, and collapsing
 * moves it back down to 10.
 */
package tw.com.ralvivan.imove.component;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class SpeedImgCollapseAnimation extends Animation{
	View view ;
	int targetleft;
	boolean expend;
	RelativeLayout.LayoutParams speed_lp;
	 public SpeedImgCollapseAnimation(View v, int right , boolean isexpend) {
	        view = v; 
	        targetleft = right;
	        expend = isexpend;
	        setDuration(1000);
	    }
	
	 @Override
	    protected void applyTransformation(float interTime, Transformation t) {
	        // With targetleft 200 at interTime 0.25, expanding gives 50 and collapsing gives 150,
	        // so the left margin becomes 60 or 160.
	        int newleft;
	        if(expend)
	        	newleft=(int)(targetleft* (interTime));
	        else
	         newleft = (int)(targetleft * (1 - interTime ));
	    	
	         // The view must hold RelativeLayout.LayoutParams; only the left margin changes, and
	         // requestLayout applies it.
	         speed_lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
			   speed_lp.setMargins(newleft+10 , speed_lp.topMargin , speed_lp.rightMargin, speed_lp.bottomMargin);
	        view.requestLayout();
	    }
	 
	    @Override
	    public void initialize(int width, int height, int parentWidth, int parentHeight) {
	        super.initialize(width, height, parentWidth, parentHeight);
	    }
	 
	    @Override
	    public boolean willChangeBounds() {
	        return(true);
	    }

}

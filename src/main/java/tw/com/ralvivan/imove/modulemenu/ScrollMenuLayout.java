/*
 * ScrollLayout subclass that reports page changes to a single OnDragScreenListener. Both
 * programmatic snaps and finger drags go through fireMenuChangeListner. That method keeps the last
 * reported screen in mCurrentScreen and calls the listener only when the screen differs, so many
 * move events over one page notify once.
 */
package tw.com.ralvivan.imove.modulemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class ScrollMenuLayout extends ScrollLayout {

	/**
	 * Starts at 0, so a first snap or drag to screen 0 reports nothing.
	 */
	private int mCurrentScreen;
    OnDragScreenListener onDragScreenListener;

	public ScrollMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    public void snapToScreen(int whichScreen) {
		Log.i("SnapToScreen", "Screen = "+whichScreen);
        super.snapToScreen(whichScreen);
        fireMenuChangeListner(whichScreen);
    }
	
	public void setOnDragScreenListener(OnDragScreenListener l){
		onDragScreenListener = l;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:{
            	int displayWidth = getWidth();
                // Picks the screen whose midpoint the scroll has passed: with width 480, scrollX
                // 300 gives (300 + 240) / 480 = 1, and scrollX 200 gives 0.
                int desScreen = (getScrollX() + displayWidth / 2) / displayWidth;
                
    			fireMenuChangeListner(desScreen);
            }break;
            default:
            	break;
        }
        // Every action still reaches ScrollLayout, which does the scrolling itself.
        return super.onTouchEvent(event);
    }

	public void fireMenuChangeListner(int toScreen) {
		int newCurrentScreen = toScreen;

		if (mCurrentScreen != newCurrentScreen) {
			mCurrentScreen = newCurrentScreen;
			Log.i("", "drag screen to:" + String.valueOf(mCurrentScreen));
			if(onDragScreenListener != null){
				onDragScreenListener.onDragOverOtherScreen(mCurrentScreen);
			}
		}
    }
	
	public interface OnDragScreenListener{
		public void onDragOverOtherScreen(int toScreen);
	}
}

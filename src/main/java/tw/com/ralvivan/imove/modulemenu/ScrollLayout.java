/*
 * Measures every child to the layout's own size, lays the children out left to right, and moves
 * between them only by changing its scroll offset. Touch handling runs in two stages:
 * onInterceptTouchEvent claims a gesture once it moves past the touch slop, and onTouchEvent then
 * scrolls with the finger and, on release, picks a screen from the fling velocity or the scroll
 * position. snapToScreen starts a Scroller animation that mScrollRunnable plays out frame by
 * frame. mCurScreen is the shared target: the fling rule steps from it, and onLayout re-applies it
 * whenever no animation is running.
 */
package tw.com.ralvivan.imove.modulemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each as wide as the layout, and pages between them: a
 * horizontal drag scrolls, and on release it snaps to the nearest screen, or to the next one
 * after a fling.
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Fling speed in pixels per second (the tracker is read with a 1000 ms unit) above which a
	 * release turns the page instead of snapping to the nearest screen.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Index of the screen last snapped to; it is set before the animation ends, so it already
	 * names the target while a snap runs.
	 */
	private int mCurScreen = 0;
	/**
	 * Pixels a horizontal move must exceed before the intercept takes the gesture away from a
	 * child.
	 */
	private int mTouchSlop;
	/**
	 * X of the last handled touch; each move scrolls by the difference, and the intercept and
	 * touch handlers share it.
	 */
	private float mLastMotionX;
	private boolean mIsBeingDragged = false;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly the layout's measured width and height, so each one fills a
		// page.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A gone child takes no slot, so the next visible child moves left into its place.
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
		// Only when no snap is running, so a relayout mid-animation does not jump the offset;
		// otherwise the scroll becomes mCurScreen times the current width, e.g. screen 2 at width
		// 480 gives 960.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * getWidth(), 0);
		}
	}

	/**
	 * Scrolls to the given screen; an index out of range goes to the first or the last one.
	 */
	public void snapToScreen(int whichScreen) {
		// Clamps to 0..childCount-1: with 3 children, 5 becomes 2 and -1 becomes 0; with no
		// children the min gives -1 and the max turns it into 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurScreen = whichScreen;
		// Pixels still to travel, e.g. screen 2 on a 480 px wide layout currently scrolled to 700
		// gives 960 - 700 = 260.
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration equals the distance, one millisecond per pixel, so 260 px takes 260 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
			// Drops any frame already queued so only one runnable drives the scroller.
			removeCallbacks(mScrollRunnable);
			postOnAnimation(mScrollRunnable);
		}
	}

	private void snapToDestination() {
		int screenWidth = getWidth();
		// Adding half a width rounds to the nearest screen: at width 480, scroll 700 gives (700 +
		// 240) / 480 = 1 and scroll 730 gives 2. A zero width, before layout, keeps the current
		// screen and avoids dividing by zero.
		snapToScreen(screenWidth == 0 ? mCurScreen : (getScrollX() + screenWidth / 2) / screenWidth);
	}

	/** Moves the scroll one animation frame at a time until the snap is done. */
	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// computeScrollOffset returns false once the animation has ended or been aborted,
			// which stops the reposting.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands while a snap is still running is taken at once, so the finger
			// catches the moving page.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal travel is checked, so vertical moves stay with the children.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mIsBeingDragged = true;
				// Moving the anchor here makes onTouchEvent's first scroll start from where the
				// drag was claimed, not from the down point.
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true sends this gesture's later events to onTouchEvent and cancels them for
		// the child.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker lives for one gesture: it is obtained on the first event and recycled on
		// release.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// Stops the snap where it is, so the finger takes over from the current offset and
				// the runnable stops at its next frame.
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta, which scrolls toward the next screen;
			// no bounds are applied while dragging.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity is a rightward fling and goes back one screen, e.g. 800 px/s on
			// screen 2 goes to 1. Flings at the first or last screen, or at 600 px/s or less, fall
			// through to the nearest screen.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// Recycled and cleared so the next event obtains a fresh tracker.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		}
		// Always consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}
}

package tw.com.ralvivan.imove.component;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens or closes the map's left panel by animating its width between 0 and the panel width.
 */
public class ExpandCollapseAnimation extends Animation {
	private View mView;
	private int mTargetWidth;
	private boolean mExpand;

	public ExpandCollapseAnimation(View view, int width, boolean expand) {
		mView = view;
		mTargetWidth = width;
		mExpand = expand;
		setDuration(1000);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		if (mExpand)
			lp.width = (int) (mTargetWidth * interpolatedTime);
		else
			lp.width = (int) (mTargetWidth * (1 - interpolatedTime));
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}

// Stand-in for CommonsWare's cwac-touchlist (com.commonsware.cwac.tlv): a list view whose rows
// the user drags to a new place or slides away. The drag itself is not drawn; its end is
// performDrop (from a row to a row), which calls the drop listener the app set. Slides are not
// simulated, so the remove listener is taken and never called.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private Context mContext;
	private DropListener mDropListener;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setmContext(Context context) {
		mContext = context;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
	}

	/**
	 * Ends a drag of row from at row to; rows outside the list drop nowhere.
	 */
	public void performDrop(int from, int to) {
		if (mDropListener != null && to >= 0 && to < getCount()) {
			mDropListener.drop(from, to);
		}
	}
}

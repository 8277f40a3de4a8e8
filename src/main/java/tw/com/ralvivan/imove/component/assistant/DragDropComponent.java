/*
 * Coordinates a drag of an item from a source list into a destination list, with a third
 * reorderable list that mirrors the destination's contents. Selecting a row in the source records
 * the selected item, moving a finger drags a floating image placed through the WindowManager, and
 * lifting outside the source hands the touch event to the destination list. A click on a
 * destination row inserts the recorded item there, copies the destination's list into the
 * transport adapter and removes the dragged row from the source. The listeners reference all three
 * adapters, so setSource, setDestination and setTransport must all run before any touch arrives.
 */
package tw.com.ralvivan.imove.component.assistant;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.commonsware.cwac.tlv.TouchListView;

import exp.mtparet.dragdrop.ListViewDragDrop;

public class DragDropComponent<T> {
	private static final String TAG = "DragDropComponent";

	/**
	 * Passed to each list through setmContext and used to fetch the WindowManager, so it must be
	 * set before the setters run.
	 */
	private Context mContext;

	private ImageView mImageDrag = null;

	private ListViewDragDrop mSourceList = null;
	private ListViewDragDrop mDestinationList = null;

	/**
	 * Written only by the source's selection listener and read when the destination receives a
	 * click; null means nothing has been selected yet.
	 */
	private T mSelectedItem = null;

	public DragDropComponent(Context activityContext) {
		this.mContext = activityContext;	
	}

	/**
	 * Replaces the context given to the constructor; lists already wired keep whatever context
	 * they were handed earlier.
	 */
	public void init(Context activityContext)
	{
		this.mContext = activityContext;
	}
	
	/**
	 * Wires the source list's selection, drag and lift-outside callbacks to this component's
	 * listeners.
	 */
	public void setSource(ListViewDragDrop sourceList, ISourceAdapter<T> sourceArrayAdapter) {

		this.mSourceList = sourceList;
		this.mSourceAdapter = sourceArrayAdapter;

		this.mSourceList.setmContext(this.mContext);
		this.mSourceList.setOnItemSelectedListener(this.mOnItemSelectedListener);

		this.mSourceList.setOnItemMoveListener(this.mOnItemMoveListener);
		this.mSourceList.setOnItemUpOutListener(this.mOnItemUpOutListener);

	}

	/**
	 * The destination reports a drop as an item click, which is routed to listenerReceivePicture.
	 */
	public void setDestination(ListViewDragDrop destinationList, IDestinationAdapter<T> destinationArrayAdapter) {

		this.mDestinationList = destinationList;
		this.mDestinationAdapter = destinationArrayAdapter;

		this.mDestinationList.setmContext(this.mContext);	
		
		this.mDestinationList.setOnItemReceiverListener(listenerReceivePicture);
		

	}
	
	/**
	 * Only the adapter is kept; the list view itself is wired to the reordering drop listener.
	 */
	public void setTransport(TouchListView transportList, ITransportAdapter<T> transportListAdapter) {

		this.mTempStoreListAdapter = transportListAdapter;		
		transportList.setmContext(this.mContext);
		transportList.setDropListener(onStoredListDrop);

	}

	/**
	 * The drag image is fetched lazily on the first ACTION_MOVE, and that move returns without
	 * repositioning it. ACTION_DOWN only touches mImageDrag when a view already exists at press
	 * time.
	 */
	private View.OnTouchListener mOnItemMoveListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN && mImageDrag != null) {
				mImageDrag.setVisibility(View.VISIBLE);
				mImageDrag.bringToFront();
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE) {

				if (mImageDrag == null) {

					mImageDrag = mSourceList.getImageAtPosition();

					return true;
				}

				// The drag image is assumed to sit in the window manager with
				// WindowManager.LayoutParams, which are edited in place and reapplied.
				WindowManager.LayoutParams mWindowParams = (WindowManager.LayoutParams) mImageDrag.getLayoutParams();

				// Centres the image horizontally on the finger, for example a touch at x=250 with
				// a 100-pixel-wide image puts its left edge at 200, while y keeps the offset at
				// which the row was grabbed.
				mWindowParams.x = (int) event.getX() - mImageDrag.getWidth() / 2;
				mWindowParams.y = (int) event.getY() - mSourceList.mDragPointOffset;

				WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				mWindowManager.updateViewLayout(mImageDrag, mWindowParams);
			}

			
			if (event.getAction() == MotionEvent.ACTION_UP) {

				// Removing the floating view and clearing the field makes the next drag fetch a
				// fresh image.
				if (mImageDrag != null) {

					mImageDrag.setVisibility(View.GONE);

					WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					wm.removeView(mImageDrag);

					mImageDrag.setImageDrawable(null);
					mImageDrag = null;

				}

			}
			
			return true;
			
		
		}

	};

	private AdapterView.OnItemClickListener listenerReceivePicture = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			if (mSelectedItem != null) {

				// position is the destination row under the drop, which becomes the insert index.
				Log.d(TAG, "Received! at position = " + position);

				mDestinationAdapter.addItem(mSelectedItem, position);
				
				/*Refresh TempStoreList*/
				mTempStoreListAdapter.setList(mDestinationAdapter.getList());
				mTempStoreListAdapter.notifyDataSetChanged();
				
				// Removes by the row where the drag started in the source, after the destination
				// and transport lists have been updated.
				mSourceAdapter.removeItem(mSourceList.getmStartPosition());

			}
		}
	};

	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

			// Unchecked cast; the source adapter's items must be of type T.
			mSelectedItem = (T) adapterView.getItemAtPosition(position);
			Log.d(TAG, position + "");

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};

	private View.OnTouchListener mOnItemUpOutListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// The destination decides whether the lift landed on it, and its answer becomes the
			// source's touch result.
			boolean result = mDestinationList.onUpReceive(event);

			Log.d(TAG, "UpOut = " + result);

			return result;

		}

	};

	private ISourceAdapter<T> mSourceAdapter;
	private IDestinationAdapter<T> mDestinationAdapter;
	private ITransportAdapter<T> mTempStoreListAdapter;

	private TouchListView.DropListener onStoredListDrop = new TouchListView.DropListener() {
		 @Override
		    public void drop(int from, int to) {
			 
			 // A drop onto index 0 is ignored, so no item can be moved into the first slot.
			 if(to == 0)
			 {
				 return;
			 }
			 
		      // The item is read before removal; for from=3 and to=1 it is taken out of index 3
		      // and reinserted at 1, and each step notifies the adapter.
		      T item = mTempStoreListAdapter.getItem(from);

		      mTempStoreListAdapter.remove(from);
		      mTempStoreListAdapter.insert(item, to);
		    };

	};

}

/*
 * Shows one menu slot: the module's drawable, with its label drawn on top, plus the hooks used for
 * drag-and-drop rearranging. The status field picks the image: normal and remove show the module's
 * drawable, box shows a blue placeholder, and empty shows the empty drawable. startDrag records
 * the screen origin and notifies registered listeners, isOver tests whether a dragged view's
 * centre lies on this slot, and endDrag notifies the listeners, shows the view stored in the tag
 * and hides this one.
 */
package tw.com.ralvivan.imove.modulemenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import tw.com.ralvivan.imove.R;

public class ModuleImageView extends ImageView {
	////////// status //////////
	public static final int STATUS_EMPTY = 0;
	public static final int STATUS_NORMAL = 1;
	public static final int STATUS_REMOVE = 2;
	public static final int STATUS_BOX = 3;

	///////////////////////////
	private Module module;
	/**
	 * Screen coordinates of the top-left corner, captured by startDrag.
	 */
	private int orgX, orgY;
	/**
	 * Starts as normal, so calling changeStatus(STATUS_NORMAL) on a new view has no effect.
	 */
	private int status = STATUS_NORMAL;
	
	protected List<OnDragListener> _onDragListeners;
	
	public ModuleImageView(Context context) {
		super(context);
	}

	public ModuleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ModuleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * moduleItem must be non-null, because changeModule reads its normal drawable.
	 */
	public ModuleImageView(Context context, Module moduleItem) {
		super(context);
		changeModule(moduleItem);
		if(module == null){
			this.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
		return;
	}
	
	public Module getModule() {
		return module;
	}

	/**
	 * Sets the image directly, because changeStatus skips all work when the status is already
	 * normal.
	 */
	public void changeModule(Module module) {
		this.module = module;
		setImageResource(module.getNormal());
		changeStatus(STATUS_NORMAL);
	}
	
	public int getStatus() {
		return status;
	}

	public int getOrgX() {
		return orgX;
	}

	public void setOrgX(int orgX) {
		this.orgX = orgX;
	}

	public int getOrgY() {
		return orgY;
	}

	public void setOrgY(int orgY) {
		this.orgY = orgY;
	}

	public boolean isOver(ImageView dragImageView) {
		// find the view who will swap to current view
		// should use drag view center
		int[] dragPos = new int[2];
		dragImageView.getLocationOnScreen(dragPos);
		// Uses the dragged view's centre: a view at (100, 200) of size 140 x 140 gives (170, 270),
		// which is then tested against this view's on-screen rectangle.
		int dargPosX = dragPos[0] + dragImageView.getWidth() / 2;
		int dargPosY = dragPos[1] + dragImageView.getHeight() / 2;
		
		// check is around

		int[] targetPos = new int[2];
		getLocationOnScreen(targetPos);
		
		Region myRegion = new Region(targetPos[0], targetPos[1], targetPos[0] + getWidth(), targetPos[1] + getHeight());  

		return myRegion.contains(dargPosX, dargPosY);
	}

	public boolean isEmpty() {
		// Compares ids against a fresh empty module; module must be set, or this throws
		// NullPointerException.
		return module.getId() == ModuleFunction.getEmptyModule().getId();
	}
	
	public void empty() {
		changeModule(ModuleFunction.getEmptyModule());
		// changeModule leaves the status at normal, so this second call moves it to empty.
		changeStatus(STATUS_EMPTY);
	}
	
	// change status: field, and useStatus
	public void changeStatus(int status) {
		// Setting the status it already has does nothing.
		if (this.status != status) {
			this.status = status;
			
			if (this.status == STATUS_NORMAL) { // return normal status
				setImageResource(module.getNormal());
				
			} else if (this.status == STATUS_REMOVE) { // detect for front end app list 
				setImageResource(module.getNormal());
				
			} else if (this.status == STATUS_BOX) { // change a box for changing position
				setImageResource(R.drawable.bg_blue);
				
			} else if (this.status == STATUS_EMPTY) {
				setImageResource(ModuleFunction.getEmptyModule().getNormal());
			}
		} // end if (this.status != status)
	} // end changeStatus
	
	/**
	 * Keeps a list of listeners instead of calling the platform setter, so the platform drag
	 * listener is never installed. Each listener must also be this package's OnDragListener, which
	 * startDrag and endDrag call.
	 */
	@Override
	public void setOnDragListener(OnDragListener onDragListener) {
		// The list is created on first use, and the same listener added twice is called twice.
		if (_onDragListeners == null) _onDragListeners = new ArrayList<OnDragListener>();
		_onDragListeners.add(onDragListener);
	}
	
	public List<OnDragListener> getOnDragListeners() {
		return _onDragListeners;
	}
	
	public void startDrag() {
		int[] location = new int[2];
		getLocationOnScreen(location);

		// Recorded before the listeners run, so they can read it through getOrgX and getOrgY.
		orgX = location[0];
		orgY = location[1];

		if (_onDragListeners != null) {
			for (OnDragListener onDragListener : _onDragListeners) {
				((tw.com.ralvivan.imove.modulemenu.OnDragListener) onDragListener).onDrag(this);
			}
		}
	}
	
	public void endDrag() {
		if (_onDragListeners != null) {
			for (OnDragListener onDragListener : _onDragListeners) {
				((tw.com.ralvivan.imove.modulemenu.OnDragListener) onDragListener).onEndDrag(this);
			}
		}
		
		// show the view kept in the tag again, if any
		if (getTag() != null) {
			((ModuleImageView) getTag()).setVisibility(View.VISIBLE);
		}
		
		// Hidden after the tag view is shown again; GONE also removes it from layout.
		this.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);

		if (module != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextSize(22);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextAlign(Paint.Align.CENTER);
			
			// The label is centred at a fixed x of 70 with its baseline at y 120 pixels,
			// independent of the view size.
			canvas.drawText(getResources().getString(ModuleFunction.getModulectionName(module.getId())), 70, 120, paint);
		}
	}
}

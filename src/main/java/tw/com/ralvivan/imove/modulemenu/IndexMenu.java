/*
 * Shows module icons in a grid, one ModuleImageView per id in items. A tap runs that module's
 * action. A long press hides the pressed icon and shows the shared drag view over its spot with a
 * shake. The grid itself is created disabled, and each icon carries its own click, touch and
 * long-click listeners. init makes every child visible again and hides drag, and each long press
 * calls it first, so only one icon is lifted at a time.
 */
package tw.com.ralvivan.imove.modulemenu;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import tw.com.ralvivan.imove.R;

public class IndexMenu extends GridView 
{		
	/**
	 * Module ids in display order; the adapter reads this list directly, so calling setAdapter()
	 * again makes the grid reread it.
	 */
	public List<Integer> items = new ArrayList<Integer>();
	public Context mContext;
	/**
	 * Floating icon shown during a long press; init skips it when it is null.
	 */
	private ModuleImageView drag;
	private ModuleImageView selectModuleImage;
	
	public IndexMenu(ModuleImageView drag, Context mContext, List<Integer> items, int numColumns)
	{
		super(mContext);
		this.mContext = mContext;
		this.drag = drag;
		this.setEnabled(false);
		this.setNumColumns(numColumns);
		this.items = items;
		this.setAdapter(new ItemAdapter(this));	
		this.setVerticalSpacing(25);
		this.setHorizontalSpacing(15);		
		this.setPadding(80, 15, 80, 0);	
		// Tone generator on the music stream at volume 70 on a 0–100 scale.
		tonePlayer = new ToneGenerator( AudioManager.STREAM_MUSIC, 70 ); 
	}

	public ModuleImageView getSelectModuleImage() {
		return selectModuleImage;
	}

	public void setSelectModuleImage(ModuleImageView selectModuleImage) {
		this.selectModuleImage = selectModuleImage;
	}

	public void init() 
	{
		for (int i = 0; i < this.getChildCount(); i++)
		{
			this.getChildAt(i).setVisibility(View.VISIBLE);
		}
		if (drag != null)
		{
			drag.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Installs a fresh ItemAdapter so the grid is rebuilt from the current items list.
	 */
	public void setAdapter()
	{
		this.setAdapter(new ItemAdapter(this));
	}
	
	private class ItemAdapter extends BaseAdapter {
						
		private IndexMenu indexMenu;
		
		public ItemAdapter(IndexMenu indexMenu)
		{
			this.indexMenu = indexMenu;
		}
				
		public int getCount() {
			return items.size();
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		/**
		 * The row id is the module id itself, while getItem always returns null.
		 */
		public long getItemId(int position) {
			return items.get(position);
		}
		
	    public View getView(final int position, View convertView, ViewGroup parent)
	    {
	    	int id = items.get(position);  			
			Module module = new Module();
			module.setId(items.get(position));

			// A new icon is built on every call; convertView is never reused.
			final ModuleImageView iv = new ModuleImageView(mContext, ModuleFunction.getModule(id));			
			AbsListView.LayoutParams p = new AbsListView.LayoutParams(140, 135);
						
	    	iv.setLayoutParams(p);  	    	
	    	iv.setBackgroundResource(R.xml.grid_selector);	    	
   	    	    	
	    	iv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Reads items when the click happens, so it acts on whatever id is at this
					// position then.
					ModuleFunction.action(mContext, items.get(position));
				}
			});	

			// On press, stores event.getX and the raw Y minus the view's top through setOrgX and
			// setOrgY. Returning false lets the click and long-click listeners still receive the
			// event.
			iv.setOnTouchListener(new OnTouchListener() {
				int[] temp=new int[2];
				public boolean onTouch(View v, MotionEvent event) {
					int eventAction = event.getAction();
					int X = (int) event.getRawY();
					switch (eventAction) {
					case MotionEvent.ACTION_DOWN:
						temp[0] = (int)event.getX();
						temp[1] = X - v.getTop();						
						iv.setOrgX(temp[0]);
						iv.setOrgY(temp[1]);
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					}
					return false;
				}
			});
			
			iv.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					final ModuleImageView view = (ModuleImageView) v;
					// Restores any icon lifted by an earlier long press before lifting this one.
					indexMenu.init();
					
					final Vibrator myVibrator = (Vibrator) getContext().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		            myVibrator.vibrate(100);
					
					view.setVisibility(View.GONE);
					// drag takes on the pressed icon's module, and its tag keeps a reference to
					// the hidden source icon.
					drag.changeModule(view.getModule());
					drag.setVisibility(View.VISIBLE);
					drag.setTag(view);
					
					int[] location = new int[2];
					// Margins come from the icon's screen coordinates, so drag lines up with the
					// icon when its RelativeLayout parent sits at the screen origin.
					view.getLocationOnScreen(location);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(139, 125);
					params.setMargins(location[0], location[1], 0, 0);						
					drag.setLayoutParams(params);	
					
					Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
					drag.startAnimation(shake);
										
					// Returning true consumes the long press, so the click listener does not also
					// run.
					return true;
				}
			});
									
			return iv;
	    }		
	}	
	ToneGenerator tonePlayer;
}

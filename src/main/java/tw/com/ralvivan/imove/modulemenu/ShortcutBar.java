/*
 * Shows a bar of module slots loaded from a comma-separated list of module ids kept in the
 * "system" preferences, and saves the list again after each change. Tapping a slot in status 1
 * runs its module through ModuleFunction.action. A long press on a non-empty slot enters remove
 * mode and overlays a close button; its dialog either empties the slot and saves, or cancels and
 * restores the slot. Drag listeners mark a hovered slot and, on drop, place the dragged module
 * there and save. The hasSTATUS_REMOVE flag is shared by all the handlers and blocks taps, new
 * long presses and drop marking while a removal is pending.
 */
package tw.com.ralvivan.imove.modulemenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.text.MessageFormat;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.SystemObj;

public class ShortcutBar extends RelativeLayout {
	/**
	 * Preference key holding the saved slot ids.
	 */
	final String CONST_MAIN_FUNCTION_MENU = "MAIN_FUNCTION_MENU";
	private ModuleImageView longClickedView;
	/**
	 * True from a long press until either dialog button is pressed; only one slot can be pending
	 * removal at a time.
	 */
	private boolean hasSTATUS_REMOVE = false;	
	/**
	 * Close button of the slot pending removal; the dialog handlers detach it through this field.
	 */
	private ImageButton btnClose;
	
	public ShortcutBar(Context context) {
		super(context);
	}
	
	public ShortcutBar(Context context, AttributeSet attr) {
		super(context, attr);		
	}
	
	public ShortcutBar(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
	}
	
	public ShortcutBar init() {
		return this.render();
	}
	
	/**
	 * A setting counts as absent when it is null, empty, or equal to ModuleFunction's empty
	 * string, so defaults are used.
	 */
	boolean isNoSetting(String strSetting) {
		String value = ModuleFunction.getEmptyString();
		return strSetting == null || strSetting.length() == 0 || strSetting.equals(value);
	}
	
	Integer[] loadSetting() {
		SharedPreferences share = SystemObj.getSharedPreferences("system", getContext());
		String strSetting = share.getString(CONST_MAIN_FUNCTION_MENU, "");
		Integer[] ret = {};
		// Example: a stored "3,7,1" gives {3, 7, 1}; a non-numeric item makes parseInt throw.
		if ( isNoSetting(strSetting) )
			ret = ModuleFunction.getDefaultFunctions();
		else {  //不是預設狀態
			String[] values = strSetting.split(",");
			ret = new Integer[values.length];			
			for (int i = 0; i < values.length; i++)				
				ret[i] = Integer.parseInt( values[i] );			
		}					
		return ret;
	}
	
	/**
	 * Writes child ids in child order, so a bar showing ids 3, 7 and 1 stores "3,7,1".
	 */
	public void saveSetting() {		
		StringBuffer settingValue = new StringBuffer();
		ModuleImageView view;		
		for (int i = 0; i < getChildCount(); i++) {
			// Every child is cast to ModuleImageView, so the close button must be detached before
			// this runs.
			view = (ModuleImageView)getChildAt(i);		               
			settingValue.append((i == 0) ? "" : ",").append( view.getModule().getId() );
		}		
		SharedPreferences share = SystemObj.getSharedPreferences("system", getContext());
		share.edit().putString(CONST_MAIN_FUNCTION_MENU, settingValue.toString()).commit();
	}
	
	/**
	 * Needs the bar to already hold at least as many ModuleImageView children as there are saved
	 * ids; slot index i takes id i.
	 */
	ShortcutBar render() {
		Integer[] setting = loadSetting();
		
		for (int index = 0; index < setting.length; index++) {
			final ModuleImageView view = (ModuleImageView)this.getChildAt(index);
			view.changeModule( ModuleFunction.getModule(setting[index]) );  //設定欄位value到module
			view.setBackgroundResource(R.drawable.ic_module_menu_empty_nolight);			
			view.setOnLongClickListener(new View.OnLongClickListener() {
           	  	public boolean onLongClick(View v) {        	  	       		
           	  		// Consuming the press with true stops a second slot from entering remove mode.
           	  		if (hasSTATUS_REMOVE) //如果刪除鈕是顯示的
           	  			return true;      //就不處理
	           		final ModuleImageView view = (ModuleImageView)v;
	           		longClickedView = view;  
	           	  		
	           		if (view.isEmpty()) //不允許刪除空的view
           	  			return true;
	           		if (view.isEmpty()) //不允許刪除空的view
           	  			return true;
           	  		           	  		
	           		// Status 2 is the state the click handler refuses to act on while removal is
	           		// pending.
	           		hasSTATUS_REMOVE = true;  
	  				view.changeStatus(2);           				
           	  				
           	  		//震動提供操作使用者回饋
           	  		Vibrator myVibrator = (Vibrator) getContext().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
           	  		myVibrator.vibrate(100); 
           	  		
		  			btnClose = new ImageButton(getContext());
		  			btnClose.setScaleType(ImageView.ScaleType.FIT_XY);
		  			btnClose.setBackgroundColor(Color.TRANSPARENT);
		  			btnClose.setImageResource(R.drawable.icon_module_delete);		
		  			btnClose.setOnClickListener(new View.OnClickListener() {  			
		  				public void onClick(View v) {  				
		  				    //顯示抽象到buildAlertDialog函式中
		  					AlertDialog alertDialog = buildAlertDialog(longClickedView);
		  					alertDialog.show();
		  				}
		  			});
		  			
		  			LayoutParams param;
		  			
        	  		int wightOfCloseButton = 80;
					//以view為底建立btnClose
		  			view.getLayoutParams();
		  			// The 80-pixel square close button sits 10 pixels above the bar and lines up
		  			// with the slot's left edge.
		  			param = new RelativeLayout.LayoutParams(wightOfCloseButton, wightOfCloseButton);
					param.topMargin   = -10;  //刪除按鈕的位置
					param.leftMargin  = view.getLeft();
		  			
					ViewGroup vg = (ViewGroup)view.getParent();
		  			// The parent is this bar, so the button becomes an extra child until a dialog
		  			// button removes it.
		  			vg.addView(btnClose, param); //btnClose在這裡進入view物件中					
        	  		return true;                		  	
           	  	}
           	});
		   			
	       view.setOnClickListener(new View.OnClickListener() {
	       	public void onClick(View v) {
	       		final ModuleImageView view = (ModuleImageView)v;

	       		// Taps are ignored on every slot while a removal is pending.
	       		if (hasSTATUS_REMOVE)        //在儲存格都為模組的情況下是不能改模組內容的
	       			return;
	       		if (view.getStatus() == 2)  //在要顯示刪除按鈕狀態下不允許使用該模組
	       			return;
	       		
	       		// Only a slot in status 1 launches its module; other statuses fall through
	       		// silently.
	       		if (view.getStatus() == 1) { //已經是操作備按按下模組   		
	       			int moduleId = view.getModule().getId();
	       			ModuleFunction.action(getContext(), moduleId);	
	       		}
           	}
           });         			

	   }		
	   return this;
	}
	  
	/**
	 * Gives the dragged view a slot listener for each child of the bar in turn.
	 */
	public void monitorDragOver(ModuleImageView target) {
        ModuleImageView view;

        for (int i = 0; i < getChildCount(); i++) { 
            view = (ModuleImageView)getChildAt(i);
            target.setOnDragListener(new SlotDragListener(view));
        }  		
	} 

	/**
	 * Marks its slot while the dragged module is over it, and on the drop puts the module in the
	 * marked slot and saves the bar. The drag view keeps its listeners as View.OnDragListener (what
	 * the simple name means inside a View), so this is one too; the platform never calls it.
	 */
	private class SlotDragListener implements View.OnDragListener, tw.com.ralvivan.imove.modulemenu.OnDragListener {
		private ModuleImageView slot;

		SlotDragListener(ModuleImageView slot) {
			this.slot = slot;
		}

		public boolean onDrag(View v, DragEvent event) {
			return false;
		}

		public void onDrag(ModuleImageView iv) {
			// A slot is marked only while no removal is pending and the dragged view is over it;
			// moving away reverts a marked slot to normal.
			if (!hasSTATUS_REMOVE && slot.isOver(iv))
				slot.changeStatus(ModuleImageView.STATUS_BOX);
			else if (slot.getStatus() == ModuleImageView.STATUS_BOX)
				slot.changeStatus(ModuleImageView.STATUS_NORMAL);
		}

		public void onEndDrag(ModuleImageView iv) {
			// Only a slot still marked when the drag ends takes the module, so a drop outside
			// every slot changes nothing.
			if (slot.getStatus() == ModuleImageView.STATUS_BOX) {
				slot.changeModule(iv.getModule());
				saveSetting();
			}
		}
	}


	/**
	 * The module's function name is formatted into the title and message resources.
	 */
	private AlertDialog buildAlertDialog(final ModuleImageView view) {
		final Context context = getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		String functionName = getResources().getString(ModuleFunction.getModulectionName(view.getModule().getId()));
		builder.setTitle(MessageFormat.format(context.getString(R.string.deleteTitle), functionName));
		builder.setMessage(MessageFormat.format(context.getString(R.string.deleteContent), functionName));
		builder.setPositiveButton(context.getString(R.string.btnRemove), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		hasSTATUS_REMOVE = false;           				
				view.empty();
				// The button is detached before saveSetting so the save only meets module slots.
				ViewGroup vg = (ViewGroup)btnClose.getParent();
				vg.removeView(btnClose);
		  		//save setting
				saveSetting();
        	}}
        );
		builder.setNegativeButton(context.getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		hasSTATUS_REMOVE = false;
				ViewGroup vg = (ViewGroup)btnClose.getParent();
				vg.removeView(btnClose);
				// Cancel keeps the module and returns the slot to status 1, so it can be tapped
				// again.
				view.changeStatus(1);
        	}}
        );
		return builder.create();
	}

}//end of ShortcutBar

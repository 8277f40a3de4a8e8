/*
 * Opens a map screen in scenery editing at the device's location and guards every way out of it.
 * While mSceneryInEditPage is true, the back and home buttons and the hardware back and home keys
 * open a reminder dialog instead of navigating. Abandoning a back action clears the flag and
 * replays the back click. That second pass pops one flipper page or, with one page left, sends the
 * task back and finishes.
 */
package tw.com.ralvivan.imove.component.footprint;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.widget.CustomButton;

public class FootPrintActivity extends DefaultLayoutWithMapActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        this.setRightMenuNum(1);
        
        String strTmp = getString(R.string.homeFootprint);
        setWindowTitle(strTmp);
        mButtonMenuFirst.setText(strTmp);
        mButtonMenuFirst.setTextOn(strTmp);
        mButtonMenuFirst.setTextOff(strTmp);
        mButtonMenuFirst.setVisibility(View.GONE);
        // Set before the handlers are installed, so the first back or home press reaches the
        // reminder dialog.
        mSceneryInEditPage = true;
        reSetupBackKeyAndGoMainMenuKey();
        
        setupSceneryEdit(0, SystemLocation.getInstance(getApplicationContext()).getLocation(), null);
        
	}
	
	@Override
	public void resetPoiBackground() {}
	
	@Override
	public void scrollPoiList(int viewFlipperChildIndex){}
	
	/**
	 * Replaces the click handlers of the inherited back and home buttons with ones that check the
	 * edit flag first.
	 */
	private void reSetupBackKeyAndGoMainMenuKey() {
   		mButtonBack.setOnClickListener(new View.OnClickListener() {
   			
	   		public void onClick(View v) {
	   			if(mSceneryInEditPage) {
	   				showRemindDialog(R.id.btn_back);
	   			}else {
	   				// With one page or none left, back leaves the screen; moveTaskToBack runs
	   				// before finish so the whole task goes to the background.
	   				if (mChildViewFlipper.getChildCount() <= 1) {
						FootPrintActivity.this.moveTaskToBack(true);
						FootPrintActivity.this.finish();
						return;
					}else {
						// Flips back before removing the last child, e.g. three pages showing the
						// third leave two pages showing the second.
						mChildViewFlipper.showPrevious();
						mChildViewFlipper.removeViewAt(mChildViewFlipper.getChildCount()-1);
					}
	   			}
				
				// Reached after the reminder dialog opens or a page is popped, but not after
				// finishing, because that branch returns first.
				if(rightMenuHandler != null) {
					Message msg = Message.obtain();
					msg.what = R.id.btn_back;
					rightMenuHandler.sendMessage(msg);
				}
   			}
   			
	   	});
        mButtonHome.setOnClickListener(new View.OnClickListener() {
        	
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				// Unlike the home key, this button only finishes the activity instead of opening
				// the launcher.
				if(mSceneryInEditPage) {
	   				showRemindDialog(R.id.btn_home);
	   			}else {
	   				FootPrintActivity.this.finish();
	   			}
				
			}
        	
		});
   	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed here, so the reminder or navigation decides; home still falls through to
    	// the superclass.
    	if(keyCode== KeyEvent.KEYCODE_HOME) {
    		if(mSceneryInEditPage) {
   				 showRemindDialog(keyCode);
   			}else {
	    		Intent intent = new Intent(Intent.ACTION_MAIN);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		intent.addCategory(Intent.CATEGORY_HOME);
	    		startActivity(intent);
   			}
    	}else if(keyCode == KeyEvent.KEYCODE_BACK) {
    		if(mSceneryInEditPage) {
    			showRemindDialog(keyCode);
    		}else {
	            mButtonBack.performClick();
    		}
    		return true;
        }
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Builds the abandon-or-keep-editing dialog; keycode may be a KeyEvent code or a button id,
     * and the abandon handler picks its action from that value.
     */
    private void showRemindDialog(int keycode) {
    	
        final Dialog dialog = new Dialog(FootPrintActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen); 
        final int commandId = keycode;
        dialog.setContentView(R.layout.exit_warning_dialog_layout);
        dialog.setCancelable(false);
        ((TextView)dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.editNotComplete);
        CustomButton btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
        btn.setText(R.string.abandon);
        btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(commandId == KeyEvent.KEYCODE_BACK || commandId == R.id.btn_back) {
					// The flag is cleared first so the replayed click takes the navigation branch
					// instead of reopening this dialog; it stays cleared afterwards.
					mSceneryInEditPage = false;
					mButtonBack.performClick();
				}else if(commandId == KeyEvent.KEYCODE_HOME) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		intent.addCategory(Intent.CATEGORY_HOME);
		    		startActivity(intent);
				}else if(commandId == R.id.btn_home) {
					FootPrintActivity.this.finish();
				}
				dialog.dismiss();
			}
		});
        btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
        btn.setText(R.string.backToEdit);
        btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
        btn.setVisibility(View.GONE);
        dialog.show();
    }
}

/*
 * Button that switches its background resource as its state changes, in the order disabled,
 * pressed, focused, then normal. Each resource id is read from the custom_button styled
 * attributes. An id of 0 leaves the background unchanged for that state, and in the normal state
 * it falls back to the background drawable the button had before those attributes were applied.
 * Only setDefaultBackground applies its resource at once; the other setters just store an id that
 * is used on the next state change.
 */
package tw.com.ralvivan.imove.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import tw.com.ralvivan.imove.R;

public class CustomButton  extends Button{
    private TypedArray mType = null;
    private Drawable mDefaultBackgroundDrawble = null;
    private int mDefaultBackground = 0;
    private int mFocusBackground = 0;
    private int mPressBackground = 0;
    private int mDisableBackground = 0;
    /**
     * This constructor skips initCustomButton, so all ids stay 0 and the saved drawable stays
     * null; the normal state then sets a null background.
     */
    public CustomButton(Context context){
    	super(context);
    }
    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initCustomButton(attrs);
    }
    public CustomButton(Context context, AttributeSet attrs, int defCustom){
        super(context, attrs, defCustom);
        initCustomButton(attrs);
    }
    private void initCustomButton(AttributeSet attrs)
    {
        // Attribute indexes follow the styleable: 0 default, 1 focus, 2 press, 3 disable, and 0 is
        // returned for any attribute left unset.
        mType = getContext().obtainStyledAttributes(attrs, R.styleable.custom_button);
        // Captured before the default resource is applied, so the fallback is the background from
        // XML or the theme.
        mDefaultBackgroundDrawble =  getBackground();
        mDefaultBackground = mType.getResourceId(0, 0);
        mFocusBackground = mType.getResourceId(1, 0);
        mPressBackground = mType.getResourceId(2, 0);
        mDisableBackground = mType.getResourceId(3, 0);
        if(mDefaultBackground != 0)
        	  setBackgroundResource(mDefaultBackground);
    }
    @Override
    protected void drawableStateChanged()
    {
    	super.drawableStateChanged();
    	// Branch order sets priority: a button that is disabled and focused at once gets the
    	// disable background, and a pressed, focused button gets the press background.
    	if(!isEnabled()){
    		Log.i("CustomButton Disable", getText().toString() + " " + Boolean.toString(!isEnabled()));
    		if(mDisableBackground != 0)
    			setBackgroundResource(mDisableBackground);
    	}else if(isPressed()){
    		Log.i("CustomButton Press", getText().toString() + " " + Boolean.toString(isPressed()));
    		if(mPressBackground != 0)
    			setBackgroundResource(mPressBackground);
    	}else if(isFocused()){
    		Log.i("CustomButton Focus", getText().toString() + " " + Boolean.toString(isFocused()));
    		if(mFocusBackground != 0)
    			setBackgroundResource(mFocusBackground);
    	}else{
    		if(mDefaultBackground != 0)
    			setBackgroundResource(mDefaultBackground);
    		else
    			setBackgroundDrawable(mDefaultBackgroundDrawble);
    	}
    }
    
    public int getDefaultBackground() {
    	return mDefaultBackground;
    }
    public void setDefaultBackground(int default_background) {
    	// Applied at once; passing 0 removes the background, because setBackgroundResource treats
    	// 0 as no resource.
    	this.mDefaultBackground = default_background;
    	setBackgroundResource(this.mDefaultBackground);
    }
    public int getFocusBackground() {
    	return mFocusBackground;
    }
    public void setFocusBackground(int focus_background) {
    	// Only stored; it shows up the next time the button gains focus and drawableStateChanged
    	// runs.
    	this.mFocusBackground = focus_background;
    }
    public int getPressBackground() {
    	return mPressBackground;
    }
    public void setPressBackground(int press_background) {
    	this.mPressBackground = press_background;
    }
    public int getDisableBackground() {
    	return mDisableBackground;
    }
    public void setDisableBackground(int disable_background) {
    	this.mDisableBackground = disable_background;
    }
}

/*
 * Toggle button that picks its background resource from its current state, checking in order:
 * disabled, checked, pressed, focused, then normal. It reads the same custom_button styled
 * attributes as the plain button and adds a checked resource at index 4. An id of 0 leaves the
 * background unchanged for that state, and in the normal state it falls back to the background
 * drawable the button had before those attributes were applied. Only setDefaultBackground applies
 * its resource at once; the other setters just store an id that is used on the next state change.
 */
package tw.com.ralvivan.imove.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ToggleButton;

import tw.com.ralvivan.imove.R;

public class CustomToggleButton extends ToggleButton {
    private TypedArray mType = null;
    private Drawable mDefaultBackgroundDrawble = null;
    private int mDefaultBackground = 0;
    private int mFocusBackground = 0;
    private int mCheckBackground = 0;
    private int mDisableBackground = 0;
    private int mPressBackground = 0;

    /**
     * Without initCustomToggleButton all ids stay 0, so the normal state ends by setting a null
     * background drawable.
     */
    public CustomToggleButton(Context context) {
        super(context);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCustomToggleButton(attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defCustom) {
        super(context, attrs, defCustom);
        initCustomToggleButton(attrs);
    }

    private void initCustomToggleButton(AttributeSet attrs) {
        mType = getContext().obtainStyledAttributes(attrs, R.styleable.custom_button);
        // Saved before the default resource replaces it, so the normal-state fallback is the XML
        // or theme background.
        mDefaultBackgroundDrawble = getBackground();
        mDefaultBackground = mType.getResourceId(0, 0);
        mFocusBackground = mType.getResourceId(1, 0);
        // Index 4 holds the checked background, which the plain button class does not read.
        mCheckBackground = mType.getResourceId(4, 0);
        mDisableBackground = mType.getResourceId(3, 0);
        mPressBackground = mType.getResourceId(2, 0);
        if (mDefaultBackground != 0)
            setBackgroundResource(mDefaultBackground);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Because checked is tested before pressed, pressing a checked toggle keeps the check
        // background, and a disabled checked toggle shows the disable background.
        if (!isEnabled()) {
            Log.i("CustomToggleButton Disable", getText().toString() + " " + Boolean.toString(!isEnabled()));
            if (mDisableBackground != 0)
                setBackgroundResource(mDisableBackground);
        }else if(isChecked()){
    		Log.i("CustomToggleButton check", getText().toString() + " " + Boolean.toString(isPressed()));
    		if(mCheckBackground != 0)
    			setBackgroundResource(mCheckBackground);
    	} else if (isPressed()) {
            Log.i("CustomToggleButton Press", getText().toString() + " " + Boolean.toString(isPressed()));
            if (mPressBackground != 0)
                setBackgroundResource(mPressBackground);
        } else if (isFocused()) {
            Log.i("CustomToggleButton Focus", getText().toString() + " " + Boolean.toString(isFocused()));
            if (mFocusBackground != 0)
                setBackgroundResource(mFocusBackground);
        } else {
            // Normal state: unchecked, enabled, not pressed and not focused; a default id of 0
            // restores the saved original drawable.
            if (mDefaultBackground != 0)
                setBackgroundResource(mDefaultBackground);
            else
                setBackgroundDrawable(mDefaultBackgroundDrawble);
        }
    }

    public int getDefaultBackground() {
        return mDefaultBackground;
    }

    public void setDefaultBackground(int default_background) {
        // Applied at once; 0 removes the background, because setBackgroundResource treats 0 as no
        // resource.
        this.mDefaultBackground = default_background;
        setBackgroundResource(this.mDefaultBackground);
    }

    public int getFocusBackground() {
        return mFocusBackground;
    }

    public void setFocusBackground(int focus_background) {
        this.mFocusBackground = focus_background;
    }

    public int getCheckBackground() {
        return mCheckBackground;
    }

    public void setCheckBackground(int check_background) {
        // Only stored; it is used the next time the toggle's state changes while checked.
        this.mCheckBackground = check_background;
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

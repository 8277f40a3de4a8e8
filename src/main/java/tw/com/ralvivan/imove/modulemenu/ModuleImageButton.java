package tw.com.ralvivan.imove.modulemenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageButton;

import tw.com.ralvivan.imove.R;

/**
 * Image button that draws the label string stringResId near its bottom edge. A value of 0 means no
 * label.
 */
public class ModuleImageButton extends ImageButton {
	private int stringResId=0;
	
	public ModuleImageButton(Context context) {
		super(context);
	}

	public ModuleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ModuleImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ModuleImageButton(Context context, Module moduleItem) {
		super(context);
		// stringResId is always 0 at this point, so this branch always runs and moduleItem is
		// never read. The colour resource is resolved to its colour value before it is applied.
		if(stringResId == 0){
			this.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
		return;
	}
	public int getModule(){
		return stringResId;
	}
	public void setModule(int module){
		stringResId =  module;
	}
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);

		if (stringResId != 0) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextSize(22);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextAlign(Paint.Align.CENTER);
			
			
			// The baseline sits 5 px above the bottom edge and the text is centred horizontally.
			// The size of 22 is in raw pixels, so it does not scale with screen density.
			canvas.drawText(getResources().getString(stringResId), getWidth() / 2, getHeight() - 5, paint);
		}
	}
}

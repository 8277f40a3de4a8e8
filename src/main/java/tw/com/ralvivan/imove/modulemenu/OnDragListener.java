/*
 * Declares two callbacks, each taking a ModuleImageView, plus a string action constant.
 */
package tw.com.ralvivan.imove.modulemenu;

public interface OnDragListener {
    public static final String ACTION = "develop.android.ui.OnTargetDragListener.onTargetDrag";

	public void onDrag(ModuleImageView iv);
	public void onEndDrag(ModuleImageView iv);
}

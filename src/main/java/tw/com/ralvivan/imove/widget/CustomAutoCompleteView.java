package tw.com.ralvivan.imove.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Keyword box whose suggestions come from the search server for the typed word. The adapter is
 * replaced with the server's list each time, so the list is shown as given, with no filtering of
 * its own.
 */
public class CustomAutoCompleteView extends AutoCompleteTextView {

	public CustomAutoCompleteView(Context context) {
		super(context);
	}

	public CustomAutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomAutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Called only once enough characters are typed. The text passed in plays no part in the
	 * filter.
	 */
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// An empty prefix keeps every suggestion the server sent.
		super.performFiltering("", 0);
	}
}

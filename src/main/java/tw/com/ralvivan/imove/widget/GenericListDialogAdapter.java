package tw.com.ralvivan.imove.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tw.com.ralvivan.imove.R;

/**
 * Rows of the generic list dialog: one name per row. The ids run parallel to the names; callers
 * read them by position themselves, and may pass null when they need only the names.
 */
public class GenericListDialogAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private String[] mNames;

	/**
	 * ids is not kept, so it may be null. names must not be null, since getCount reads its length.
	 */
	public GenericListDialogAdapter(Context c, String[] ids, String[] names) {
		inflater = LayoutInflater.from(c);
		mNames = names;
	}

	@Override
	public int getCount() {
		return mNames.length;
	}

	@Override
	public Object getItem(int position) {
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id; the ids array plays no part.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled rows are reused, and only their text is reset.
		if (view == null)
			view = inflater.inflate(R.layout.generic_list_dialog_item, null);
		TextView txt = (TextView) view.findViewById(R.id.generic_list_item_txt);
		txt.setText(mNames[position]);
		return view;
	}
}

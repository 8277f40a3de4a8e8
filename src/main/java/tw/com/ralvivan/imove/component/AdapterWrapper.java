package tw.com.ralvivan.imove.component;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Adapter that hands every call to the wrapped ListAdapter. Subclasses override what they change;
 * a change of the wrapped data is passed on to this adapter's observers.
 */
public class AdapterWrapper extends BaseAdapter {

	private ListAdapter wrapped;

	public AdapterWrapper(ListAdapter wrapped) {
		super();
		this.wrapped = wrapped;

		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return wrapped.getView(position, convertView, parent);
	}

	/**
	 * Returns the ListAdapter that is wrapped by the endless logic.
	 */
	protected ListAdapter getWrappedAdapter() {
		return wrapped;
	}
}

/*
 * Shows a list of Name objects as rows, one row per entry, with each row's label set to that
 * entry's name. The list passed to the constructor is kept by reference, so its size and contents
 * at draw time decide the rows.
 */
package tw.com.ralvivan.imove.component.public_transportation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.model.Name;

/**
 * The bus lines found, one name per row.
 */
public class PublicTransportationBusAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Name> data_list;

	public PublicTransportationBusAdapter(Context c, List<Name> buses) {
		inflater = LayoutInflater.from(c);
		data_list = buses;
	}

	@Override
	public int getCount() {
		return data_list.size();
	}

	@Override
	public Name getItem(int position) {
		return data_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an entry's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as is: only its label text is replaced.
		if (view == null)
			view = inflater.inflate(R.layout.box_list_item, null);
		((TextView) view.findViewById(R.id.item_label)).setText(data_list.get(position).getName());
		return view;
	}
}

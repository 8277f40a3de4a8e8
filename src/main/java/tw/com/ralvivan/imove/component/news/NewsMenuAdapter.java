package tw.com.ralvivan.imove.component.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.model.NewsCategory;

/**
 * Tiles of the news category grid, one per category, labelled with its name.
 */
public class NewsMenuAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<NewsCategory> data_list;

	public NewsMenuAdapter(Context c) {
		inflater = LayoutInflater.from(c);
	}

	/**
	 * Must be called before the grid asks for its count.
	 */
	public void setItems(List<NewsCategory> data_list) {
		this.data_list = data_list;
	}

	@Override
	public int getCount() {
		return data_list.size();
	}

	@Override
	public NewsCategory getItem(int position) {
		return data_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = inflater.inflate(R.layout.news_menu_item, null);
		((TextView) view.findViewById(R.id.label)).setText(data_list.get(position).getCateName());
		return view;
	}
}

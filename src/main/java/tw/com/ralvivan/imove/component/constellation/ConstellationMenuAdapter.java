package tw.com.ralvivan.imove.component.constellation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.ralvivan.imove.R;

/**
 * The twelve signs in the grid, from Capricorn to Sagittarius. A sign's position plus one is its
 * horoscopeId.
 */
public class ConstellationMenuAdapter extends BaseAdapter {
	private static final int[] IMG_RESOURCES = {
		R.drawable.ic_constellation_capricorn,
		R.drawable.ic_constellation_aquarius,
		R.drawable.ic_constellation_pisces,
		R.drawable.ic_constellation_aries,
		R.drawable.ic_constellation_taurus,
		R.drawable.ic_constellation_gemini,
		R.drawable.ic_constellation_cancer,
		R.drawable.ic_constellation_leo,
		R.drawable.ic_constellation_virgo,
		R.drawable.ic_constellation_libra,
		R.drawable.ic_constellation_scorpio,
		R.drawable.ic_constellation_sagittarius
	};

	private static final int[] NAME_RESOURCES = {
		R.string.constellation_capricorn,
		R.string.constellation_aquarius,
		R.string.constellation_pisces,
		R.string.constellation_aries,
		R.string.constellation_taurus,
		R.string.constellation_gemini,
		R.string.constellation_cancer,
		R.string.constellation_leo,
		R.string.constellation_virgo,
		R.string.constellation_libra,
		R.string.constellation_scorpio,
		R.string.constellation_sagittarius
	};

	private static final String[] DATES = {
		"12/22-1/19",
		"1/20-2/18",
		"2/19-3/20",
		"3/21-4/19",
		"4/20-5/20",
		"5/21-6/21",
		"6/22-7/22",
		"7/23-8/22",
		"8/23-9/22",
		"9/23-10/23",
		"10/24-11/22",
		"11/23-12/21"
	};

	private LayoutInflater inflater;

	public ConstellationMenuAdapter(Context c) {
		inflater = LayoutInflater.from(c);
	}

	public int getImgResource(int position) {
		return IMG_RESOURCES[position];
	}

	public int getNameResource(int position) {
		return NAME_RESOURCES[position];
	}

	public String getDateResource(int position) {
		return DATES[position];
	}

	@Override
	public int getCount() {
		return NAME_RESOURCES.length;
	}

	@Override
	public Object getItem(int position) {
		return NAME_RESOURCES[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = inflater.inflate(R.layout.constellation_gridview_item_layout, null);
		((ImageView) view.findViewById(R.id.constellation_icon_img)).setImageResource(IMG_RESOURCES[position]);
		((TextView) view.findViewById(R.id.constellation_name_txt)).setText(NAME_RESOURCES[position]);
		((TextView) view.findViewById(R.id.constellation_date_txt)).setText(DATES[position]);
		return view;
	}
}

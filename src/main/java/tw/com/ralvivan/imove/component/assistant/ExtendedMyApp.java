package tw.com.ralvivan.imove.component.assistant;

import android.graphics.drawable.Drawable;

import tw.com.ralvivan.imove.dao.MyApp;

/**
 * A stored or candidate app with the icon to show for it. The icon is not stored; toMyApp gives
 * the row to store. Apps sort by label.
 */
public class ExtendedMyApp extends MyApp implements Comparable<ExtendedMyApp> {
	private Drawable icon;

	public ExtendedMyApp() {
	}

	/**
	 * Copies the row's values, so the row may be refilled afterwards.
	 */
	public ExtendedMyApp(MyApp app) {
		setId(app.getId());
		setPackageName(app.getPackageName());
		setActivityName(app.getActivityName());
		setLabel(app.getLabel());
		setDefaultApp(app.getDefaultApp());
		setRemoveable(app.getRemoveable());
		setDate(app.getDate());
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * The row without its id, so that rows inserted in list order get ids in that order.
	 */
	public MyApp toMyApp() {
		MyApp app = new MyApp();
		app.setPackageName(getPackageName());
		app.setActivityName(getActivityName());
		app.setLabel(getLabel());
		app.setDefaultApp(getDefaultApp());
		app.setRemoveable(getRemoveable());
		app.setDate(getDate());
		return app;
	}

	@Override
	public int compareTo(ExtendedMyApp another) {
		String label = (getLabel() == null) ? "" : getLabel();
		String anotherLabel = (another.getLabel() == null) ? "" : another.getLabel();
		return label.compareTo(anotherLabel);
	}
}

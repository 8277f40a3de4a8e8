/*
 * Singleton wrapper around PackageManager that checks whether activities exist by resolving
 * intents, and returns the matches in several forms. Each query passes flag 0 to
 * queryIntentActivities. A package counts as installed when at least one activity resolves for an
 * intent limited to that package, and also to a class when an activity name is given.
 */
package tw.com.ralvivan.imove.component.assistant;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import tw.com.ralvivan.imove.dao.MyApp;

public class AppManager {
	private static final String TAG = "AppManager";
	private PackageManager pm;
	private static AppManager mAppManager = null;
	private static Intent intent;

	/**
	 * Only the PackageManager from the first call is kept; later arguments are ignored.
	 */
	public static AppManager getInstance(PackageManager pm) {
		if (mAppManager == null)
			mAppManager = new AppManager(pm);

		return mAppManager;
	}

	private AppManager(PackageManager pm) {
		this.pm = pm;
	}

	public boolean isInstalled(String packageName, String activityName, ResolveInfo info) {
		boolean installed = false;
		// The static intent field is shared, so isInstalled and getInstalledAppList overwrite each
		// other's intent.
		intent = new Intent();
		intent.setPackage(packageName);
		if (activityName != null)
			intent.setClassName(packageName, activityName);
		List<ResolveInfo> result = pm.queryIntentActivities(intent, 0);
		installed = result.size() == 0 ? false : true;
		// When a match exists, the first result's fields are copied into the caller's info object,
		// which serves as an output; passing a null info returns only the boolean.
		if (installed && info != null) {
			ResolveInfo r = result.get(0);
			info.activityInfo = r.activityInfo;
			info.filter = r.filter;
			info.priority = r.priority;
			info.preferredOrder = r.preferredOrder;
			info.match = r.match;
			info.specificIndex = r.specificIndex;
			info.isDefault = r.isDefault;
			info.labelRes = r.labelRes;
			info.nonLocalizedLabel = r.nonLocalizedLabel;
			info.icon = r.icon;
			info.resolvePackageName = r.resolvePackageName;
		}
		return installed;
	}

	/**
	 * Returns the package's launcher main activities, or an empty list when it has none.
	 */
	public List<ResolveInfo> isAppInstalled(String packageName) {
		Intent intent = new Intent();
		intent.setPackage(packageName);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setAction(Intent.ACTION_MAIN);
		List<ResolveInfo> result = pm.queryIntentActivities(intent, 0);

		return result;
	}

	public ResolveInfo isAppInstalled(String packageName, String activityName) {
		Intent intent = new Intent();
		intent.setPackage(packageName);
		if (activityName != null)
			intent.setClassName(packageName, activityName);
		List<ResolveInfo> result = pm.queryIntentActivities(intent, 0);
		// Null means nothing resolved; otherwise the first match is returned.
		if (result.size() == 0)
			return null;
		else
			return result.get(0);
	}

	public ResolveInfo isAppInstalled(MyApp app) {
		Intent intent = new Intent();
		intent.setPackage(app.getPackageName());
		if (app.getActivityName() != null)
			intent.setClassName(app.getPackageName(), app.getActivityName());
		List<ResolveInfo> result = pm.queryIntentActivities(intent, 0);
		if (result.size() == 0)
			return null;
		else
			return result.get(0);
	}

	/**
	 * Lists launcher activities from all packages, with no package filter.
	 */
	public List<ResolveInfo> getInstalledAppList() {
		intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> result = pm.queryIntentActivities(intent, 0);
		return result;
	}

}

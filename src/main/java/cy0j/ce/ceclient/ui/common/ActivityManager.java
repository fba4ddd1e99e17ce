package cy0j.ce.ceclient.ui.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities of the app that are alive (created and not yet destroyed). BaseActivity and
 * BaseFragmentActivity add themselves in onCreate and remove themselves in onDestroy. Used on the
 * main thread only.
 */
public class ActivityManager {

	private static ActivityManager sInstance;
	private List<Activity> mActivities = new ArrayList<Activity>();

	private ActivityManager() {
	}

	public static ActivityManager getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityManager();
		}
		return sInstance;
	}

	public void addActivity(Activity activity) {
		if (!mActivities.contains(activity)) {
			mActivities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/**
	 * 是否存在该类的未结束的Activity
	 */
	public boolean hasActivityInstance(Class<?> cls) {
		for (Activity activity : mActivities) {
			if (activity.getClass() == cls && !activity.isFinishing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 关闭该类的所有Activity
	 */
	public void closeActivity(Class<?> cls) {
		// A copy, since a finishing activity may remove itself while this runs.
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			if (activity.getClass() == cls) {
				if (!activity.isFinishing()) {
					activity.finish();
				}
				mActivities.remove(activity);
			}
		}
	}
}

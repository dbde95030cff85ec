/*
 * Keeps a process-wide registry of CustomAsyncTask objects grouped by the class of the activity
 * that started them, so a new instance of the same activity class can reattach to tasks begun by a
 * destroyed one. attach and detach point every task of a class at an activity or at null, while
 * addTask, removeTask and cancelAllTasks change the registry. While attach or detach iterates, the
 * lock flag makes any of those three mutators repost itself to the main looper instead of altering
 * a list mid-iteration.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JetScanApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null before the application is created.
	 */
	private static JetScanApplication sApplication;

	private Handler mHandler;

	private boolean mIsLocked;

	/**
	 * Keyed by activity class, not instance; a list is dropped once it becomes empty.
	 */
	private final Map<Class<?>, List<CustomAsyncTask<?, ?, ?>>> mActivityTaskMap =
			new HashMap<Class<?>, List<CustomAsyncTask<?, ?, ?>>>();

	public JetScanApplication() {
		mIsLocked = false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		sApplication = this;
		mHandler = new Handler(getMainLooper());
	}

	public static JetScanApplication getInstance() {
		return sApplication;
	}

	public void removeTask(final CustomAsyncTask<?, ?, ?> task) {
		if (!mIsLocked) {
			task.onActivityDetached();
			// Matches by identity. Once a list empties, its key is removed and the loop stops at
			// once, since continuing over the entry set after removing from the map would break
			// iteration.
			for (Map.Entry<Class<?>, List<CustomAsyncTask<?, ?, ?>>> entry : mActivityTaskMap.entrySet()) {
				final List<CustomAsyncTask<?, ?, ?>> tasks = entry.getValue();

				for (int i = 0; i < tasks.size(); i++) {
					if (tasks.get(i) == task) {
						tasks.remove(i);

						break;
					}
				}

				if (tasks.size() == 0) {
					mActivityTaskMap.remove(entry.getKey());
					break;
				}
			}
		} else {
			// Retries on the main thread; if still locked then, it reposts again.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					removeTask(task);
				}
			});
		}
	}

	public void addTask(final Activity activity, final CustomAsyncTask<?, ?, ?> task) {
		if (mIsLocked) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					addTask(activity, task);
				}
			});
		} else {
			final Class<?> clazz = activity.getClass();
			List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(clazz);

			if (tasks == null) {
				tasks = new ArrayList<CustomAsyncTask<?, ?, ?>>();

				mActivityTaskMap.put(clazz, tasks);
			}

			tasks.add(task);
			task.onActivityAttached();
		}
	}

	public void cancelAllTasks(final Activity activity) {
		if (mIsLocked) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					cancelAllTasks(activity);
				}
			});
		} else {
			// Tasks lose their activity reference before they are cancelled.
			detach(activity);

			final Class<?> clazz = activity.getClass();
			final List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(clazz);

			if (tasks != null) {
				for (CustomAsyncTask<?, ?, ?> task : tasks) {
					task.cancel(true);
				}

				mActivityTaskMap.remove(clazz);
			}
		}
	}

	public void detach(final Activity activity) {
		// The previous value is restored in finally, so a nested attach or detach doesn't unlock
		// an outer one early.
		final boolean wasLocked = mIsLocked;

		mIsLocked = true;

		try {
			final List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(activity.getClass());

			if (tasks != null) {
				for (final CustomAsyncTask<?, ?, ?> task : tasks) {
					task.setActivity(null);
				}
			}
		} finally {
			mIsLocked = wasLocked;
		}
	}

	public void attach(final Activity activity) {
		final boolean wasLocked = mIsLocked;

		mIsLocked = true;

		try {
			final List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(activity.getClass());

			if (tasks != null) {
				for (final CustomAsyncTask<?, ?, ?> task : tasks) {
					task.setActivity(activity);
				}
			}
		} finally {
			mIsLocked = wasLocked;
		}
	}
}

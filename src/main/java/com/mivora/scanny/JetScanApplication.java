/*
 * Keeps a registry of running tasks grouped by the class of the activity that started them, so a
 * task can be handed to the next instance of the same class. attach and detach walk the group for
 * an activity's class and point each task at that activity or at null. addTask, removeTask and
 * cancelAllTasks edit the registry. While attach or detach is iterating, mIsLocked is set, and any
 * edit is reposted to the main-thread handler to retry later instead of changing the list under
 * the loop.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JetScanApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static JetScanApplication sApplication;

    /**
     * Keyed by Class, not by instance, so a recreated activity of the same class finds the tasks
     * its predecessor registered.
     */
    private final Map<Class<?>, List<CustomAsyncTask<?, ?, ?>>> mActivityTaskMap = new HashMap<Class<?>, List<CustomAsyncTask<?, ?, ?>>>();

    /**
     * True while attach or detach iterates a task list; edits arriving in that window are deferred
     * through mHandler.
     */
    private boolean mIsLocked = false;

    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        // Bound to the main looper, so deferred edits run on the main thread after the current
        // message finishes.
        mHandler = new Handler(getMainLooper());
    }

    public static JetScanApplication getInstance() {
        return sApplication;
    }

    /**
     * Finds the task by identity in whichever class list holds it, removing at most one occurrence
     * per list.
     */
    public void removeTask(final CustomAsyncTask<?, ?, ?> task) {
        if (!mIsLocked) {
            task.onActivityDetached();

            for (Map.Entry<Class<?>, List<CustomAsyncTask<?, ?, ?>>> entry : mActivityTaskMap.entrySet()) {
                List<CustomAsyncTask<?, ?, ?>> tasks = entry.getValue();

                for (int i = 0; i < tasks.size(); i++) {
                    if (tasks.get(i) == task) {
                        tasks.remove(i);
                        break;
                    }
                }

                // Returning right after removing the key stops the entrySet loop, because
                // continuing a HashMap iteration after a structural change would throw
                // ConcurrentModificationException.
                if (tasks.size() == 0) {
                    mActivityTaskMap.remove(entry.getKey());
                    return;
                }
            }

        } else {
            // The reposted call rechecks the lock, so it keeps retrying until attach or detach has
            // finished.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeTask(task);
                }
            });
        }
    }

    /**
     * Creates the class list on first use; the task is told it is attached only after it is in the
     * list.
     */
    public void addTask(final Activity activity, final CustomAsyncTask<?, ?, ?> task) {
        if (mIsLocked) {
            // Retry once the map is unlocked.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    addTask(activity, task);
                }
            });

        } else {
            Class<?> clazz = activity.getClass();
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
            // Retry once the map is unlocked.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    cancelAllTasks(activity);
                }
            });

        } else {
            // Detach all tasks before cancelling them.
            detach(activity);

            Class<?> clazz = activity.getClass();
            List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(clazz);
            if (tasks != null) {
                for (CustomAsyncTask<?, ?, ?> task : tasks) {
                    // Each task gets cancel(true), and the whole class entry is then dropped, so a
                    // later attach for this class finds nothing.
                    task.cancel(true);
                }
                mActivityTaskMap.remove(clazz);
            }
        }
    }

    public void detach(Activity activity) {
        // Saving and restoring the previous value lets attach and detach nest without unlocking
        // early, and the finally block restores it even if setActivity throws.
        boolean wasLocked = mIsLocked;
        mIsLocked = true;
        try {
            List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(activity.getClass());

            if (tasks != null) {
                for (CustomAsyncTask<?, ?, ?> task : tasks) {
                    task.setActivity(null);
                }
            }
        } finally {
            mIsLocked = wasLocked;
        }
    }

    public void attach(Activity activity) {
        boolean wasLocked = mIsLocked;
        mIsLocked = true;
        try {
            // A class with no list has nothing registered, and the call does nothing.
            List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(activity.getClass());

            if (tasks != null) {
                for (CustomAsyncTask<?, ?, ?> task : tasks) {
                    task.setActivity(activity);
                }
            }
        } finally {
            mIsLocked = wasLocked;
        }
    }
}

/*
 * Base for background tasks that outlive their activity. onPreExecute registers the task with the
 * JetScanApplication and completion or cancellation unregisters it. A result that arrives while no
 * activity is attached is kept and delivered when setActivity attaches a new one. Subclasses use
 * the handle* and onActivity* hooks, since most framework callbacks are final.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.os.AsyncTask;

public abstract class CustomAsyncTask<TParams, TProgress, TResult> extends
        AsyncTask<TParams, TProgress, TResult> {

    private JetScanApplication mApplication;
    private Activity mActivity;
    private TResult mResult;

    public CustomAsyncTask(Activity activity) {
        mActivity = activity;
        // The cast requires the activity's application to be a JetScanApplication.
        mApplication = (JetScanApplication) mActivity.getApplication();
    }

    public JetScanApplication getApplication() {
        return mApplication;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        if (mActivity != activity) {
            mActivity = activity;

            if (mActivity == null) {
                onActivityDetached();

            } else {
                onActivityAttached();

                // Re-running onPostExecute with a non-null activity unregisters the task and hands
                // the stored result to handlePostExecute.
                if (getStatus() == Status.FINISHED) {
                    onPostExecute(mResult);
                }
            }
        }
    }

    protected void onActivityAttached() {
    }

    protected void onActivityDetached() {
    }

    protected void handlePreExecute() {
    }

    protected void handlePostExecute(TResult result) {
    }

    protected void handleCancelled(TResult result) {
        handleCancelled();
    }

    protected void handleCancelled() {
    }

    @Override
    protected final void onPreExecute() {
        mApplication.addTask(mActivity, this);
        handlePreExecute();
    }

    @Override
    protected final void onPostExecute(TResult result) {
        if (mActivity != null) {
            mApplication.removeTask(this);
            handlePostExecute(result);

        } else {
            // The task stays registered with the application until this result is delivered.
            mResult = result;
        }
    }

    @Override
    protected void onCancelled(TResult result) {
        mApplication.removeTask(this);
        handleCancelled(result);
    }

    @Override
    protected final void onCancelled() {
        mApplication.removeTask(this);
        handleCancelled();
    }
}

/*
 * An AsyncTask base that registers itself with the JetScanApplication when it starts and
 * unregisters when it finishes or is cancelled. The owning activity can be swapped through
 * setActivity. Subclasses extend it through the handle* and onActivity* hooks; every framework
 * callback except onCancelled(result) is final.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.os.AsyncTask;

public abstract class CustomAsyncTask<TParams, TProgress, TResult> extends AsyncTask<TParams, TProgress, TResult> {
    private JetScanApplication mApplication;
    private Activity mActivity;
    private TResult mResult;

    public CustomAsyncTask(Activity activity) {
        mActivity = activity;
        mApplication = (JetScanApplication) mActivity.getApplication();
    }

    public JetScanApplication getApplication() {
        return mApplication;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Passing null runs onActivityDetached. A different activity runs onActivityAttached and, if
     * the task has already finished, replays onPostExecute with mResult, so a result that arrived
     * while detached reaches the new activity.
     */
    public void setActivity(Activity activity) {
        if (mActivity != activity) {
            mActivity = activity;
            if (mActivity == null) {
                onActivityDetached();
            } else {
                onActivityAttached();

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

    /**
     * Forwards to the no-argument hook by default, so subclasses may override either form.
     */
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
        // With no activity attached, the result is parked in mResult and the task stays registered
        // until setActivity replays this call.
        if (mActivity != null) {
            mApplication.removeTask(this);
            handlePostExecute(result);
        } else {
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

/*
 * Adds a progress dialog to CustomAsyncTask that is shown when the task starts and dismissed when
 * it finishes. The dialog is dismissed if the activity detaches mid-run and rebuilt through
 * onCreateDialog when a new activity attaches. Cancelling the dialog cancels the task.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public abstract class DialogAsyncTask<TParam, TProgress, TResult> extends CustomAsyncTask<TParam, TProgress, TResult> {
    private Dialog mDialog;

    public DialogAsyncTask(Activity activity) {
        super(activity);
    }

    public final Dialog getDialog() {
        return mDialog;
    }

    @Override
    protected void onActivityAttached() {
        if (getStatus() == Status.RUNNING) {
            showProgressDialog();
        }
    }

    @Override
    protected void onActivityDetached() {
        if (getStatus() == Status.RUNNING) {
            dismissProgressDialog();
        }
    }

    @Override
    protected void handlePreExecute() {
        showProgressDialog();
    }

    @Override
    protected void handlePostExecute(TResult result) {
        dismissProgressDialog();
    }

    private void showProgressDialog() {
        // The null check stops a second dialog from being created. If onCreateDialog returns null,
        // nothing is shown and a later call tries again.
        if (mDialog == null) {
            mDialog = onCreateDialog();

            if (mDialog != null) {
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With true, cancel may interrupt the background thread.
                        cancel(true);
                    }
                });
                mDialog.show();
            }
        }
    }

    protected void dismissProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            // Clearing the field lets showProgressDialog build a fresh dialog on the next attach.
            mDialog = null;
        }
    }

    protected abstract Dialog onCreateDialog();
}

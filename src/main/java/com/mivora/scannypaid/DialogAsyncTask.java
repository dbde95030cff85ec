/*
 * Adds a progress dialog to CustomAsyncTask. The dialog is shown at pre-execute and dismissed at
 * post-execute. It is also dismissed when the activity detaches while running and recreated when
 * one attaches. Cancelling the dialog cancels the task with interruption. Subclasses build the
 * dialog in onCreateDialog, and null means no dialog.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public abstract class DialogAsyncTask<TParam, TProgress, TResult> extends
        CustomAsyncTask<TParam, TProgress, TResult> {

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
        // The null check prevents stacking a second dialog when one is already shown.
        if (mDialog == null) {
            mDialog = onCreateDialog();

            if (mDialog != null) {
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
            // Clearing the field lets showProgressDialog build a fresh dialog for the next
            // attached activity.
            mDialog = null;
        }
    }

    protected abstract Dialog onCreateDialog();
}

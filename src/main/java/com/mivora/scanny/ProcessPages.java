/*
 * Processes pages one after another on a worker thread while the progress dialog lives on the
 * constructing thread. The worker posts message codes to a Handler built in the constructor; that
 * Handler opens the dialog lazily, advances it, and at the end or on a cancel calls back through
 * OnProcessFinished. Two fields are shared between the threads: processed, which the dialog reads,
 * and cancelProcess, which a dialog cancel sets and the worker checks before each page.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Runs ProcessPage over each page on a background thread. The progress dialog and callbacks run
 * through a Handler on the constructing thread. A cancel calls onProcessPagesCanceled instead of
 * onProcessPagesFinished.
 */
public class ProcessPages implements OnCancelListener, OnDismissListener {
    /**
     * Message codes the worker sends and handleMessage switches on.
     */
    static final int REFRESH_PROGRESS = 0;
    static final int PROCESS_FINISHED = 1;
    static final int PROCESS_CANCELED = 2;
    ProgressDialog progress;
    int numToProcess;
    int processed;
    boolean cancelProcess;
    boolean isDismissed;

    public ProcessPages(final Activity activity, final ArrayList<Page> pages, final boolean autocrop, final int preset, final OnProcessFinished onProcessFinished) {
        // An empty list returns before any thread or dialog is made, so neither callback fires.
        if (pages.size() == 0)
            return;

        numToProcess = pages.size();
        processed = 0;
        cancelProcess = false;

        // A Handler made without a Looper argument binds to the constructing thread's Looper, so
        // the constructor must run on a thread that has one, such as the main thread.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REFRESH_PROGRESS:
                        // The first refresh creates the dialog, and later ones only update it; if
                        // showing failed earlier, progress is null and the dialog is tried again.
                        if (progress == null || !progress.isShowing()) {
                            startProgress(activity);
                        }
                        if (progress != null && numToProcess > 1) {
                            progress.setProgress(processed);
                        }
                        break;
                    case PROCESS_FINISHED:
                        // dismiss can throw once the activity is gone; that is ignored so the
                        // callback still runs.
                        if (progress != null) {
                            try {
                                progress.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        progress = null;
                        if (onProcessFinished != null)
                            onProcessFinished.onProcessPagesFinished();
                        break;
                    case PROCESS_CANCELED:
                        // A cancel has already closed the dialog, so only the reference is
                        // cleared.
                        progress = null;
                        if (onProcessFinished != null)
                            onProcessFinished.onProcessPagesCanceled();
                        break;
                }
            }
        };

        Thread thread = new Thread() {
            public void run() {
                for (int i = 0; i < numToProcess; i++) {
                    try {
                        // The flag is checked before each page, so a page already started always
                        // completes before the cancel is reported.
                        if (cancelProcess) {
                            handler.sendEmptyMessage(PROCESS_CANCELED);
                            return;
                        }
                        handler.sendEmptyMessage(REFRESH_PROGRESS);
                        Page page = pages.get(i);
                        ProcessPage pp = new ProcessPage(activity, page, autocrop, preset);
                        // Counted whether or not the page succeeded, so the bar reaches the total
                        // even when some pages fail.
                        processed++;
                        // Only a successful page leaves the project's to-process list, and the
                        // project is saved after each one, so a failed or never-reached page stays
                        // queued.
                        if (pp.isOK) {
                            Scanny.getProject().removePageToProcess(page);
                            Scanny.getProject().saveProject();
                        }
                    } catch (Exception e) {
                    }
                }
                handler.sendEmptyMessage(PROCESS_FINISHED);
            }
        };
        thread.start();
    }

    void startProgress(Activity activity) {
        try {
            progress = new ProgressDialog(activity);
            if (!progress.isShowing()) {
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setMessage(activity.getString(R.string.processing));
                // Only a run of more than one page shows a count and can be cancelled; a single
                // page gets an indeterminate dialog that the back key cannot close.
                if (numToProcess > 1) {
                    progress.setMax(numToProcess);
                    progress.setProgress(processed);
                    progress.setCancelable(true);
                    progress.setOnCancelListener(this);
                } else {
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                }
                progress.show();
            }
        } catch (Exception e) {
            // A failed show leaves progress null, so the next REFRESH_PROGRESS tries again.
            progress = null;
        }
    }

    /**
     * Rebuilds the dialog for a new activity, only when one was open; the count carries over
     * because startProgress reads processed.
     */
    void restore(Activity activity) {
        if (progress != null) {
            progress = null;
            startProgress(activity);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called on the UI thread; the worker sees the flag before its next page.
        cancelProcess = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isDismissed = true;
    }

    public interface OnProcessFinished {
        void onProcessPagesFinished();

        void onProcessPagesCanceled();
    }
}

/*
 * Runs a batch capture session that shoots pages one after another into a single project and gets
 * them processed. startBatch checks for a camera, locks the screen orientation, snapshots the
 * batch preferences and launches the first capture. Each finished shot comes back through
 * addBatchImage, which adds the page, marks it pending and starts the next capture. Stopping goes
 * through stopBatchThread, which shows the settings dialog, runs ProcessPages on the pending
 * pages, or tells the background worker to drain its queue. All state is static and shared, so
 * parent must be set by startBatch or restore first, and the worker queue is guarded by the
 * Batch.class monitor.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Batch {

    /**
     * True from a successful startBatch until the session stops or a shot fails; startBatchCamera
     * does nothing while it is false, which is what ends the capture loop.
     */
    private static boolean onBatch = false;
    /**
     * Shots added in this session: 0 makes the next shot create a new project, and the count
     * becomes the progress maximum when stopping.
     */
    private static int batchShoots = 0;
    static Activity parent;
    /**
     * When true, each page is processed right after capture and the next capture waits for that,
     * instead of starting straight away from addBatchImage.
     */
    static boolean noBatchThread = false;

    /**
     * FIFO of page indexes for the worker thread; only touched inside synchronized static methods,
     * so access is serialized on Batch.class.
     */
    static ArrayList<Integer> pagesToProcess = new ArrayList<>();
    /**
     * Tells getProcessPage not to wait on an empty queue, so the worker gets -1 and exits.
     */
    private static boolean stopBatchThread = false;
    private static int batchProcessed = 0;
    static Thread batchThread = null;

    static ProgressDialog batchProgress = null;

    static ProcessPages processPages = null;
    /**
     * Set once CameraActivity has been launched for this session so later calls do not launch it
     * again; startBatch resets it.
     */
    static boolean cameraStarted = false;
    /**
     * Path the pending capture is written to, set by startBatchCamera and read by the no-argument
     * addBatchImage.
     */
    private static String shotFileName;

    /**
     * Batch settings are copied from Prefs in startBatch, so pref changes made during the session
     * do not affect it.
     */
    private static boolean batchAutoCrop;
    private static int batchProcessAs;
    private static boolean batchSpyMode;

    /**
     * Returns true only if the image opens and a project exists; every failure, including a thrown
     * exception, shows a tooltip and returns false. The new page is queued as index getNumPages()
     * - 1.
     */
    private static boolean processBatchImage(String imageFile) {
        boolean ret = false;
        try {
            if (!Scanny.checkImage(parent, imageFile)) {
                ToolTip.show(parent, parent.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
            } else {
                if (batchShoots == 0) Scanny.newProject();
                if (Scanny.getProject() == null) {
                    ToolTip.show(parent, parent.getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
                } else {
                    Scanny.getProject().addPage(imageFile, false);
                    batchShoots++;
                    addPageToBatchThread(Scanny.getProject().getNumPages() - 1);
                    ret = true;
                }
            }
        } catch (Exception ex) {
            ToolTip.show(parent, parent.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
        }
        return ret;
    }

    /**
     * On failure the session is ended through stopBatchThread, so pages captured so far are still
     * handed on for processing.
     */
    public static void addBatchImage() {
        if (processBatchImage(shotFileName)) {
            // With noBatchThread set, addPageToBatchThread starts the next capture itself, after
            // any per-page processing.
            if (!noBatchThread) startBatchCamera();
        } else {
            onBatch = false;
            stopBatchThread();
        }
    }

    public static void addBatchImage(String imageFile) {
        if (processBatchImage(imageFile)) {
            if (!noBatchThread) startBatchCamera();
        } else {
            onBatch = false;
            stopBatchThread();
        }
    }

    public static void stopBatch() {
        if (onBatch) {
            onBatch = false;
            stopBatchThread();
        }
    }

    /**
     * The camera choice is re-read from Prefs for every shot. Any old file at the new shot path is
     * deleted first. If launching CameraActivity throws, the system camera is saved as the
     * preference and this call falls through to the capture intent with request code
     * BATCH_SHOT_PICTURE.
     */
    private static void startBatchCamera() {
        if (onBatch) {
            Scanny.useStandardCamera = Prefs.useSystemCamera(parent);
            File photo;
            try {
                shotFileName = Scanny.NewShotName();
                photo = new File(shotFileName);
                photo.delete();
            } catch (Exception ex) {
                ToolTip.show(parent, parent.getString(R.string.cantsdcard), 10000, true);
                onBatch = false;
                stopBatchThread();
                return;
            }
            Uri shotUri = Uri.fromFile(photo);

            if (!Scanny.useStandardCamera)
                try {
                    if (!cameraStarted) {
                        cameraStarted = true;
                        Intent intent = new Intent(parent, CameraActivity.class);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, shotUri);
                        intent.putExtra("BatchMode", true);
                        intent.putExtra("CreateNewDoc", true);

                        parent.startActivity(intent);
                    }
                    // Returns without firing the system intent whether or not a new activity was
                    // started on this call.
                    return;
                } catch (Exception ex) {
                    Scanny.useStandardCamera = true;
                    Prefs.setUseSystemCamera(parent, true);
                }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, shotUri);
            parent.startActivityForResult(intent, Scanny.BATCH_SHOT_PICTURE);
        }
    }

    @SuppressWarnings("deprecation")
    private static void lockScreenOrientation() {

        Configuration config = parent.getResources().getConfiguration();
        WindowManager window = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
        int rotation = window.getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_90:
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
                    parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); // reverse portrait
                else
                    parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
                    parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); // reverse portrait
                else
                    parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
                    parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
                    parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }

    }

    /**
     * Needs a rear or front camera feature. If a feature check throws, including
     * NoSuchMethodError, that flag stays false. With no camera, a tooltip is shown and onBatch
     * stays false.
     */
    static void startBatch(Activity context) {
        parent = context;

        boolean cameras = false;
        boolean rearcam=false;
        boolean frontcamera=false;

        try {
            rearcam = parent.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } catch (Exception ex) {
        } catch (NoSuchMethodError noex) {
        }

        try {
            frontcamera = parent.getPackageManager().hasSystemFeature("android.hardware.camera.front");
        } catch (Exception ex) {
        } catch (NoSuchMethodError noex) {
        }

        cameras = (rearcam || frontcamera);

        if (!cameras) {
            ToolTip.show(parent, parent.getString(R.string.cantcamera), 10000, true);
            onBatch = false;
            return;
        }

        onBatch = true;
        lockScreenOrientation();
        batchShoots = 0;
        batchAutoCrop = Prefs.getBatchAutoCrop(parent);
        batchProcessAs = Prefs.getBatchPreset(parent);
        batchSpyMode = Prefs.getBatchSpyMode(parent);
        cameraStarted = false;
        startBatchCamera();
    }

    /**
     * Runs while holding the Batch.class monitor, and wait() releases it. It waits at most once:
     * if the queue is still empty after a wake-up or an interrupt, it returns -1, which the worker
     * treats as the end of the session.
     */
    static synchronized int getProcessPage() {
        int pagenum = -1;
        if ((pagesToProcess.size() == 0) && !stopBatchThread) {
            try {
                Batch.class.wait();
            } catch (InterruptedException ex) {
                return pagenum;
            }
        }
        if (pagesToProcess.size() != 0) {
            pagenum = pagesToProcess.remove(0);
        }
        return pagenum;
    }

    /**
     * No worker is started in spy mode or when neither auto-crop nor a preset (preset 0) is set.
     * The handler runs on the looper of the thread that created it, where it dismisses progress,
     * clears batchThread, opens Pages when pages exist and unlocks orientation. Each page is
     * processed inside its own try, so one failing page does not end the loop.
     */
    private void startBatchThread() {

        if ((batchSpyMode) || (!batchAutoCrop && (batchProcessAs == 0))) return;

        stopBatchThread = false;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (batchProgress != null) batchProgress.dismiss();
                } catch (Exception ex) {
                }
                batchProgress = null;
                batchThread = null;
                if (Scanny.getNumPages() > 0) Pages.Start(parent, false);
                parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        };
        batchProcessed = 0;
        batchThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    int pagenum = getProcessPage();
                    if (pagenum == -1) {
                        synchronized (parent) {
                            handler.sendEmptyMessage(0);
                        }
                        return;
                    }
                    try {
                        sleep(100);
                        Page page = Scanny.getPage(pagenum);
                        ProcessPage pp = new ProcessPage(parent, page, batchAutoCrop, batchProcessAs);
                        batchProcessed++;
                        // Only successful pages leave the project's pending list; failed ones stay
                        // there for a later ProcessPages run.
                        if (pp.isOK) Scanny.getProject().removePageToProcess(page);
                        if (batchProgress != null) batchProgress.setProgress(batchProcessed);
                    } catch (Exception ex) {
                    }
                }
            }
        };
        batchThread.start();
    }

    /**
     * Shows a non-cancelable spinner and processes one page off the UI thread. The handler then
     * dismisses the spinner and starts the next capture, so each shot waits for the previous page.
     * The message is sent even if processing throws, so the capture loop continues.
     */
    static void singlePageBatchThread(Activity context, final Page page, final boolean crop, final int process) {

        batchProgress = ProgressDialog.show(parent, "", parent.getString(R.string.processing), true);
        batchProgress.setCancelable(false);
        batchProgress.setCanceledOnTouchOutside(false);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (batchProgress != null) batchProgress.dismiss();
                } catch (Exception ex) {
                }
                batchProgress = null;
                startBatchCamera();
            }
        };
        Thread bt = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(100);
                    ProcessPage pp = new ProcessPage(context, page, crop, process);
                    batchProcessed++;
                    if (pp.isOK) Scanny.getProject().removePageToProcess(page);
                } catch (Exception ex) {
                }
                handler.sendEmptyMessage(0);
            }
        };
        bt.start();
    }

    /**
     * In spy mode or with any processing configured, the page is recorded as pending and the
     * project is saved with the settings. That way it can still be processed if the session ends
     * first.
     */
    private static synchronized void addPageToBatchThread(int pagenum) {
        if (batchSpyMode || batchAutoCrop || (batchProcessAs > 0)) {
            Scanny.getProject().addPageToProcess(Scanny.getProject().getPage(pagenum));
            Scanny.getProject().processAs = batchProcessAs;
            Scanny.getProject().processAutoCrop = batchAutoCrop;
            Scanny.getProject().saveProject();
        }

        // With nothing to process per page (spy mode, or no crop and preset <= 0), the next
        // capture starts at once. In spy mode the pending pages are handled only when the session
        // stops.
        if (noBatchThread) {
            if (batchSpyMode || (!batchAutoCrop && (batchProcessAs <= 0))) {
                startBatchCamera();
            } else {
                singlePageBatchThread(parent, Scanny.getProject().getPage(pagenum), batchAutoCrop, batchProcessAs);
            }
        } else {
            // A page is only queued while a worker exists. Otherwise it stays in the project's
            // pending list, which stopBatchThread reads through getPagesToProcess.
            if (batchThread != null) {
                pagesToProcess.add(pagenum);
                if (batchThread.getState() == Thread.State.WAITING) {
                    Batch.class.notify();
                }
            }
        }
    }

    /**
     * In spy mode, 0 pending pages ends here, 1 opens EditPage, and 2 or more opens the settings
     * dialog. Orientation is unlocked here only below 2; otherwise the dialog or ProcessPages
     * callbacks do it. Without a worker, pending pages go to ProcessPages, or Pages opens if none
     * are pending. With a worker, the stop flag is set and the worker either is woken or is shown
     * progress, e.g. 2 of 5 shots done.
     */
    private static synchronized void stopBatchThread() {
        if (Scanny.getProject() == null) {
            parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return;
        }
        if (batchSpyMode) {
            ArrayList<Page> pages = new ArrayList<>();
            Scanny.getProject().getPagesToProcess(pages);
            if (pages.size() < 2)
                parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            switch (pages.size()) {
                case 0:
                    return;
                case 1:
                    Intent intent = new Intent(parent, EditPage.class);
                    parent.startActivity(intent);
                    return;
            }
            showBatchSettings(pages);
        } else if (batchThread == null) {
            ArrayList<Page> pages = new ArrayList<>();
            Scanny.getProject().getPagesToProcess(pages);
            if (pages.size() > 0) {
                processPages = new ProcessPages(parent, pages, batchAutoCrop, batchProcessAs, new Processed());
            } else {
                if ((Scanny.getProject()!=null)&&(Scanny.getNumPages() > 0)) Pages.Start(parent, false);
                parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            stopBatchThread = true;
            batchProgress = null;
            if (batchThread.getState() == Thread.State.WAITING) {
                Batch.class.notify();
            } else {
                // Raised so the remaining queue finishes sooner while the non-cancelable dialog
                // blocks the user.
                batchThread.setPriority(Thread.MAX_PRIORITY);
                batchProgress = new ProgressDialog(parent);
                batchProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                batchProgress.setMessage(parent.getString(R.string.processing));
                batchProgress.setMax(batchShoots);
                batchProgress.setProgress(batchProcessed);
                batchProgress.setCancelable(false);
                batchProgress.show();
            }
        }
    }

    /**
     * Prefilled from Prefs, not from the session snapshot. Process saves the choices back to Prefs
     * and runs ProcessPages with them. Later only unlocks orientation, which leaves the pages
     * pending in the saved project.
     */
    private static void showBatchSettings(final ArrayList<Page> pages) {
        AlertDialog.Builder builderPref = new AlertDialog.Builder(parent, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        final boolean crop = Prefs.getBatchAutoCrop(parent);
        final int process = Prefs.getBatchPreset(parent);

        final View view = LayoutInflater.from(builderPref.getContext()).inflate(R.layout.batchoptions, null);

        final Spinner spin = view.findViewById(R.id.processas_spinner);
        final CheckBox checkCrop = view.findViewById(R.id.autocrop);
        checkCrop.setChecked(crop);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                builderPref.getContext(), R.array.presets, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        spin.setSelection(process);

        final TextView note = view.findViewById(R.id.batchnote_text);
        note.setText("");

        // The slow note is shown only with fewer than 2 processors, and the listener clears it
        // when preset position 0 is chosen.
        if (pages.size() > 0 && Scanny.numProcessors < 2) note.setText(R.string.slow_note);

        spin.setOnItemSelectedListener(
                new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parentView, View view, int pos, long id) {
                        if (Scanny.numProcessors < 2) {
                            if (pos > 0) note.setText(R.string.slow_note);
                            else note.setText("");
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

        AlertDialog dialog = builderPref.setTitle(R.string.batchoptions)
                .setPositiveButton(R.string.label_process, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        boolean batchAutoCrop = checkCrop.isChecked();
                        Prefs.setBatchAutoCrop(parent, batchAutoCrop);
                        int batchProcessAs = spin.getSelectedItemPosition();
                        Prefs.setBatchPreset(parent, batchProcessAs);
                        processPages = new ProcessPages(parent, pages, batchAutoCrop, batchProcessAs, new Processed());
                    }
                })
                .setNegativeButton(R.string.label_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                })
                .setView(view)
                .create();

        dialog.show();
    }

    /**
     * Clearing processPages stops restore from reattaching a finished run.
     */
    public static void onProcessPagesFinished() {
        processPages = null;
        parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (Scanny.getProject()!=null&&Scanny.getProject().getNumPages() > 0) Pages.Start(parent, false);
    }

    public static void onProcessPagesCanceled() {
        processPages = null;
        parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Rebinds to a new activity instance. If a progress dialog was showing, a new indeterminate
     * one is shown on this activity, and any running ProcessPages is also reattached.
     */
    public static void restore(Activity context) {
        if (onBatch) {
            parent = context;
            if (batchProgress != null) {
                batchProgress = ProgressDialog.show(parent, "", parent.getString(R.string.processing), true);
                batchProgress.setCancelable(false);
                batchProgress.setCanceledOnTouchOutside(false);
            }
        }
        if (processPages != null) processPages.restore(parent);
    }

    public static int getShotNumber() {
        return batchShoots;
    }

    /**
     * Forwards ProcessPages completion and cancel callbacks to the static handlers above.
     */
    static class Processed implements ProcessPages.OnProcessFinished {
        @Override
        public void onProcessPagesFinished() {
            Batch.onProcessPagesFinished();
        }

        @Override
        public void onProcessPagesCanceled() {
            Batch.onProcessPagesCanceled();
        }
    }
}

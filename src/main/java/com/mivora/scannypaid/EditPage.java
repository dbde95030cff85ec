/*
 * Lets the user adjust the four crop corners of the current page's shot, then crops it, applies
 * the chosen preset, and writes the result to the page file. onCreate loads the page from Scanny
 * and seeds the view's corners, running automatic edge detection through CalculateTask when the
 * preference allows. The Done action in the action bar stores the corners and angle on the page
 * and runs CropTask, which on success calls done() to return to the parent screen. Both tasks go
 * through runTask, and their lifecycle is tied to JetScanApplication through attach, detach and
 * cancelAllTasks calls in onStart, onStop and onPause. resetState decides whether the menu offers
 * Calculate or Reset.
 */
package com.mivora.scannypaid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mivora.DocImageSDK.DocImageSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class EditPage extends Activity {
    /**
     * Extra key naming the page to edit; this class does not read it.
     */
    public static final String CUR_PAGE = "com.mivora.scannypaid.curpage";
    /**
     * Boolean intent extra; when true, onCreate skips the automatic corner detection on entry.
     */
    public static final String KEY_SKIP_EDGE_DETECTION = "skip_edge_detection";
    private static final int SHOT_PICTURE = 2;
    private static Uri mImageUri = null;
    private static String shotFileName;
    /**
     * Drives onPrepareOptionsMenu: CALCULATE shows only the calculate item, RESET shows only the
     * reset item.
     */
    RESET_STATE resetState;
    private EditPageView view;
    private Page page;

    /**
     * Calling invalidateOptionsMenu makes Android call onPrepareOptionsMenu again, so the visible
     * menu item matches the new state immediately.
     */
    public void setResetState(RESET_STATE resetState) {
        this.resetState = resetState;
        this.invalidateOptionsMenu();
    }

    /**
     * Shared setup for onCreate. A missing current page ends the activity. A shot that cannot be
     * loaded only shows a tooltip and leaves the view without a bitmap or parent.
     */
    private void start(boolean skipEdgeDetection) {
        page = Scanny.getCurPage();
        if (page == null) {
            finish();
        } else {
            view = (EditPageView) findViewById(R.id.image_view);
            Bitmap bm = page.GetShotBitmap();
            if (bm == null) {
                ToolTip.show(EditPage.this, getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
            } else {
                view.setParent(this);
                view.setImageBitmap(bm);
                final Point[] corners = new Point[4];
                page.getCorners(corners);
                // corners at the full 0..10000 range mean no selection has been made yet
                if ((corners[0].x == 0) && (corners[0].y == 0) &&
                        (corners[1].x == 10000) && (corners[1].y == 0) &&
                        (corners[2].x == 10000) && (corners[2].y == 10000) &&
                        (corners[3].x == 0) && (corners[3].y == 10000)) {
                    setResetState(RESET_STATE.CALCULATE);
                } else {
                    setResetState(RESET_STATE.RESET);
                }
                view.setCorners(corners);
                // Automatic selection runs only for a fresh entry, so a recreated activity keeps
                // the corners it already has.
                if (Prefs.getAutoSelect(this) && (bm != null) && (!skipEdgeDetection)) {
                    calculate();
                }
            }
        }
    }

    /**
     * Guard for every menu action that touches the image; when the view holds no bitmap it shows a
     * tooltip and returns false.
     */
    Boolean checkBitmap() {
        Boolean hasBitmap;
        if (view.getBitmap() == null) {
            ToolTip.show(EditPage.this, getString(R.string.imgnotloaded), Toast.LENGTH_SHORT, true);
            hasBitmap = false;
        } else hasBitmap = true;
        return hasBitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Scanny.setLanguage(this);
        setContentView(R.layout.editpage);
        setupActionBar();
        // A non-null savedInstanceState means the activity is being recreated, which is treated
        // the same as an explicit skip request.
        boolean skipEdgeDetection = (savedInstanceState != null) || (getIntent().getBooleanExtra(KEY_SKIP_EDGE_DETECTION, false));
        start(skipEdgeDetection);
        // The long-tap hint is shown at most once, because the static flag is cleared right after
        // it is checked.
        if (Scanny.showLongTapTooltip) {
            ToolTip.show(EditPage.this, getString(R.string.longtap), Toast.LENGTH_LONG, false);
        }
        Scanny.showLongTapTooltip = false;
    }

    /**
     * The Home icon is used as the Done button (handled as android.R.id.home), and the title area
     * becomes a drop-down list of enhancement presets.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.done);
        actionBar.setTitle(R.string.menu_done);
        Context wrapper = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault);
        final LayoutInflater inflater = LayoutInflater.from(wrapper);
        CharSequence[] presets = getResources().getTextArray(R.array.presets);
        SpinnerAdapter adapter = new ArrayAdapter<CharSequence>(EditPage.this, android.R.layout
                .simple_list_item_1, presets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.ab_two_line_list_item, parent, false);
                } else {
                    view = convertView;
                }

                ((TextView) view.findViewById(android.R.id.text1)).setText(R.string.preset_title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position));
                return view;
            }
        };

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                FlurryAgent.logEvent("Crop screen: Select preset");
                Prefs.setPreset(EditPage.this, itemPosition);
                return true;
            }
        });
        // Restores the saved preset as the current selection, so the list and Prefs start out in
        // agreement.
        actionBar.setSelectedNavigationItem(Prefs.getPreset(this));
    }

    /**
     * Applies one Enhance routine chosen by preset number 1 to 9. Any other value, including 0,
     * applies none and just returns Enhance's result pixels for the unchanged input.
     */
    private static int[] preset(Bitmap bm, int preset) {
        Enhance enhance = new Enhance(bm);
        switch (preset) {
            case 1:
                enhance.BlackWhiteDocuments();
                break;
            case 2:
                enhance.BlackWhiteDocumentsSW();
                break;
            case 3:
                enhance.ColorDocuments();
                break;
            case 4:
                enhance.LightTextsOnBlackBoard();
                break;
            case 5:
                enhance.SpyShot();
                break;
            case 6:
                enhance.BusinessCard();
                break;
            case 7:
                enhance.Receipt();
                break;
            case 8:
                enhance.ID();
                break;
            case 9:
                enhance.StreetShot();
                break;
        }

        return enhance.getResultPixels();
    }

    /**
     * Detaches the bitmap from the view before the background crop, so the view no longer draws an
     * image that CropTask may recycle. Width and height are read from the bitmap first and passed
     * along with it.
     */
    private void crop() {
        Bitmap bm = view.getBitmap();
        final int w = bm.getWidth();
        final int h = bm.getHeight();
        if (bm != null) {
            view.setImageBitmap(null);
        }
        runTask(new CropTask(this, bm, w, h));
    }

    /**
     * Runs only after CropTask has written the cropped file. It marks the page as processed, saves
     * the project, loads the page and navigates to the parent activity.
     */
    private void done() {
        Scanny.getProject().removePageToProcess(page);
        Scanny.save();
        Scanny.loadPage(this, false);
        NavUtils.navigateUpFromSameTask(this);
    }

    private void calculate() {
        runTask(new CalculateTask(this));
    }

    /**
     * Cancels any task already attached to this activity first, so calculate and crop never run at
     * the same time.
     */
    private void runTask(AsyncTask<?, ?, ?> asyncTask) {
        ((JetScanApplication) getApplication()).cancelAllTasks(EditPage.this);
        asyncTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {

        // Returning from settings refreshes the cached maximum image size. No other state is
        // reloaded.
        if (requestCode == Scanny.PREFERENCES) {
            Scanny.maxResolution = Prefs.getMaxImageSize(this);

        } else if ((resultCode == RESULT_OK) && (requestCode == SHOT_PICTURE)) {


            if (view != null) {
                Bitmap bm = view.getBitmap();
                view.setImageBitmap(null); //to be ensured that garbage holder is freed before re-loading
                if (bm != null) bm.recycle();
            }
            // Loads the new shot into the project and then finishes this screen instead of
            // refreshing it in place.
            Scanny.loadImageNoCopy(this, shotFileName, false);
            finish();
        }

    }

    /**
     * Every rotation branch computes the same comparison, so the result depends only on the
     * configuration's orientation.
     */
    boolean isPortrait() {
        Configuration cfg = getResources().getConfiguration();
        boolean isPortrait;
        switch (((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                isPortrait = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                isPortrait = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                isPortrait = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
                break;
            default:
                isPortrait = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
                break;
        }
        return isPortrait;
    }

    @Override
    protected void onDestroy() {
        // Clears the view before recycling, so it never draws a recycled bitmap.
        if (view != null) {
            Bitmap bm = view.getBitmap();
            view.setImageBitmap(null); //to be ensured that garbage holder is freed before re-loading
            if (bm != null) bm.recycle();
        }
        view = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back opens the page list without storing the edited corners on the page.
        Scanny.showPages(EditPage.this);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menueditpage, menu);
        return true;
    }

    /**
     * The dialog can be closed only through its buttons. Yes deletes the project's current page
     * and returns to the page list; No just closes the dialog.
     */
    private void delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.askdeletepage), strYes = getString(R.string.yes), strNo = getString(R.string.no);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Scanny.getProject().deletePage();
                        Scanny.showPages(EditPage.this);
                        finish();
                    }
                })
                .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.calculate_id).setVisible(resetState == RESET_STATE.CALCULATE);
        menu.findItem(R.id.reset_id).setVisible(resetState == RESET_STATE.RESET);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                FlurryAgent.logEvent("Crop screen: Press OK");
                if (checkBitmap()) {
                    Point[] corners = new Point[4];
                    view.getCorners(corners);
                    page.setCorners(corners);
                    // The view's extra rotation is added to the stored angle and reduced modulo
                    // 360; for example, a stored 270 plus a view angle of 180 gives 450 % 360 =
                    // 90.
                    page.setAngle((page.getAngle() + view.getAngle()) % 360);
                    // The project is saved before cropping, so the corners and angle are kept even
                    // if the crop later fails.
                    Scanny.save();
                    // Exceptions thrown while starting the crop are swallowed. Failures inside the
                    // task are reported by CropTask itself.
                    try {
                        crop();
                    } catch (Exception e) {
                    }
                }
                break;
            case R.id.delete:
                delete();
                break;
            case R.id.settings:
                Scanny.settings(this);
                break;
            case R.id.rotateccw_id:
                FlurryAgent.logEvent("Crop screen: Press rotate ccw");
                if (checkBitmap())
                    view.rotateccw();
                break;
            case R.id.rotatecw_id:
                FlurryAgent.logEvent("Crop screen: Press rotate");
                if (checkBitmap())
                    view.rotate();
                break;
            case R.id.calculate_id: {
                FlurryAgent.logEvent("Crop screen: Press calculate");
                if (checkBitmap())
                    calculate();
            }
            break;
            case R.id.reset_id: {
                FlurryAgent.logEvent("Crop screen: Press reset");
                // Reset puts the view's corners back, but resetState is not changed here.
                if (checkBitmap()) view.resetCorners();
            }
            break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts the analytics session that onStop ends, so every onStart is matched by one
        // onEndSession.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        ((JetScanApplication) getApplication()).attach(EditPage.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        // A finishing activity is not detached here; onPause has already cancelled its tasks.
        if (!isFinishing()) {
            ((JetScanApplication) getApplication()).detach(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling only when the activity is finishing lets tasks survive a configuration change
        // and report to the new instance.
        if (isFinishing()) {
            ((JetScanApplication) getApplication()).cancelAllTasks(EditPage.this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The corners must be read from the old view before setContentView replaces it; afterwards
        // the same coordinates are copied into the new view.
        Point[] corners = new Point[4];
        view.getCorners(corners);
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.editpage);
        view = (EditPageView) findViewById(R.id.image_view);
        // The shot bitmap is loaded again from the page, and no edge detection runs, so the user's
        // current corners are kept.
        Bitmap bm = page.GetShotBitmap();
        if (bm == null) {
            ToolTip.show(EditPage.this, getString(R.string.cantopen), Toast.LENGTH_SHORT, true);

        } else {
            view.setParent(this);
            view.setImageBitmap(bm);
            if ((corners[0].x == 0) && (corners[0].y == 0) &&
                    (corners[1].x == 10000) && (corners[1].y == 0) &&
                    (corners[2].x == 10000) && (corners[2].y == 10000) &&
                    (corners[3].x == 0) && (corners[3].y == 10000)) {
                setResetState(RESET_STATE.CALCULATE);
            } else {
                setResetState(RESET_STATE.RESET);
            }
            view.setCorners(corners);
        }


    }

    /**
     * Which one of the two corner actions the menu currently offers.
     */
    public enum RESET_STATE {
        CALCULATE, RESET
    }

    /**
     * Detects document edges in the view's bitmap in the background and, when it succeeds,
     * replaces the view's corners. The bitmap is taken in the constructor on the UI thread, before
     * execute.
     */
    private static class CalculateTask extends DialogAsyncTask<Object, Integer, Boolean> {
        /**
         * Filled by doInBackground and read in handlePostExecute.
         */
        private final Point[] mCorners = new Point[4];
        private final Bitmap mBitmap;

        public CalculateTask(EditPage activity) {
            super(activity);
            this.mBitmap = activity.view.getBitmap();
        }

        @Override
        protected Dialog onCreateDialog() {
            // The dialog is indeterminate and ignores outside touches, so the user waits until
            // detection ends.
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getActivity().getString(R.string.processing));
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            Boolean succeeded;
            try {
                final int imgWidth = mBitmap.getWidth();
                final int imgHeight = mBitmap.getHeight();
                final int[] corn = new int[8];
                // Runs the edge detection on the full bitmap; the SDK writes four x/y pixel pairs
                // into corn.
                DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
                sdk.DocumentSelection(mBitmap, corn, 1);
                // scale pixel coordinates to the 0..10000 page range
                mCorners[0] = new Point(corn[0] * 10000 / imgWidth, corn[1] * 10000 / imgHeight);
                mCorners[1] = new Point(corn[2] * 10000 / imgWidth, corn[3] * 10000 / imgHeight);
                // The third and fourth pairs from the SDK go into slots 3 and 2, swapped, to match
                // the corner order used by the full-range check in start.
                mCorners[3] = new Point(corn[4] * 10000 / imgWidth, corn[5] * 10000 / imgHeight);
                mCorners[2] = new Point(corn[6] * 10000 / imgWidth, corn[7] * 10000 / imgHeight);
                succeeded = true;
            } catch (Exception | java.lang.OutOfMemoryError e) {
                succeeded = false;
            }
            return succeeded;
        }

        @Override
        protected void handlePostExecute(Boolean result) {
            super.handlePostExecute(result);
            EditPage editPage = (EditPage) getActivity();
            if (result) {
                editPage.view.setCorners(mCorners);
                editPage.view.invalidate();
                editPage.setResetState(RESET_STATE.RESET);
            } else {
                ToolTip.show(editPage, editPage.getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
            }
        }
    }

    /**
     * Crops the detached bitmap to the selected corners in the background, optionally applies a
     * preset, adds a watermark and writes the image as JPEG to the page file.
     */
    private static class CropTask extends DialogAsyncTask<Object, Integer, Boolean> {
        private final Bitmap mBm;
        private final int mW;
        private final int mH;
        private final Point[] mCorners;
        private final String mPageFileName;
        /**
         * Defaults to the out-of-memory message; doInBackground replaces it with a more specific
         * one when it can.
         */
        private String mErrorString;


        /**
         * Copies the corners and the page file name on the UI thread, so the background work never
         * reads the activity's view or page.
         */
        private CropTask(EditPage activity, Bitmap bitmap, int width, int height) {
            super(activity);
            this.mBm = bitmap;
            this.mW = width;
            this.mH = height;
            this.mCorners = new Point[4];
            activity.view.getCorners(mCorners);
            this.mPageFileName = activity.page.getPageFileName();
            mErrorString = activity.getString(R.string.nomemory);
        }

        @Override
        protected Dialog onCreateDialog() {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getActivity().getString(R.string.processing));
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            OutputStream fOut = null;
            try {
                Croper croper = new Croper(mBm, mCorners);
                Bitmap bmOut = croper.getOutputBitmap();

                // A null result from Croper means either invalid corner parameters or lack of
                // memory; isBadParams tells the two apart for the user.
                if (bmOut == null) {
                    if (croper.isBadParams())
                        mErrorString = getApplication().getString(R.string.badparams);
                    else
                        mErrorString = getApplication().getString(R.string.nomemory);
                    return false;
                }
                // Requests collection of the source data before the memory-heavy preset and
                // compression steps.
                System.gc();
                System.runFinalization();
                System.gc();
                final int preset = Prefs.getPreset(getApplication());
                // Preset 0 means no enhancement, so preset() is not called.
                if (preset != 0) {
                    EditPage.preset(bmOut, preset);
                }
                final File file = new File(mPageFileName);
                fOut = new FileOutputStream(file);
                new Watermark(getApplication(), bmOut);
                // The JPEG quality comes from Prefs at the moment the task runs, not when it was
                // created.
                bmOut.compress(Bitmap.CompressFormat.JPEG, Prefs
                        .getQuality(getApplication()), fOut);
                fOut.flush();
                fOut.close();
                bmOut.recycle(); //free the memory
            } catch (Exception e) {
                mErrorString = getApplication().getString(R.string.nomemory);
                return false;
            } catch (java.lang.OutOfMemoryError e) {
                mErrorString = getApplication().getString(R.string.nomemory);
                return false;
            } finally {
                // Closes the stream if an error happened before the explicit close. Errors from
                // this close are ignored.
                try { if (fOut != null) fOut.close(); } catch (Exception e) {}
            }

            return true;
        }

        @Override
        protected void handlePostExecute(Boolean result) {
            super.handlePostExecute(result);
            EditPage editPage = (EditPage) getActivity();

            if (result) {
                editPage.done();
            } else {
                if ((mBm != null) && (!mBm.isRecycled())) mBm.recycle();
                // reload the original shot into the view
                System.gc();
                System.runFinalization();
                System.gc();
                // The shot is decoded again from the page, so the user can change the corners and
                // retry.
                Bitmap bitmap = editPage.page.GetShotBitmap();
                editPage.view.setImageBitmap(bitmap);
                ToolTip.show(editPage, mErrorString, Toast.LENGTH_LONG, true);
            }

        }
    }
}

/*
 * Lets the user adjust a scanned page's four crop corners on its shot image, then crops and saves
 * it. onCreate calls start, which loads the current page's bitmap and corners into an
 * EditPageView. Corners optionally come from automatic edge detection in CalculateTask. The Done
 * action copies corners and rotation to the page, then CropTask warps the bitmap, applies the
 * preset chosen in the action bar and writes a JPEG to the page file. Both tasks go through
 * runTask, which first cancels this activity's other tasks. Lifecycle hooks attach, detach or
 * cancel them with the application and free the view's bitmap.
 */
package com.mivora.scanny;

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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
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
     * Request code matched in onActivityResult for a finished camera shot.
     */
    private static final int SHOT_PICTURE = 2;
    public static final String CUR_PAGE = "com.mivora.Scanny.curpage";

    /**
     * Chooses which of the two corner menu items is visible: CALCULATE shows automatic detection,
     * RESET shows the reset-corners item.
     */
    public enum RESET_STATE {
        CALCULATE, RESET
    }

    private EditPageView view;
    private static Uri mImageUri;
    private static String shotFileName;
    private Page page;
    /**
     * Intent extra that suppresses the automatic edge detection start would otherwise run on
     * opening.
     */
    public static final String KEY_SKIP_EDGE_DETECTION = "skip_edge_detection";
    RESET_STATE resetState;

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, so the visible corner item
     * follows the new state.
     */
    public void setResetState(RESET_STATE resetState) {
        this.resetState = resetState;
        invalidateOptionsMenu();
    }

    /**
     * Finishes at once if there is no current page; if its shot bitmap can't be loaded, shows an
     * error and leaves the view empty.
     */
    private void start(boolean skipEdgeDetection) {
        page = Scanny.getCurPage();
        if (page == null) {
            finish();
        } else {
            view = (EditPageView) findViewById(R.id.image_view);
            Bitmap bm = page.GetShotBitmap();
            if (bm == null) {
                ToolTip.show(this, getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
            } else {
                view.setParent(this);
                view.setImageBitmap(bm);
                Point[] corners = new Point[4];
                page.getCorners(corners);
                // Corners are kept scaled to 0..10000 on each axis, in order top-left, top-right,
                // bottom-right, bottom-left. Exactly this full-frame square means the page has
                // never been cropped, so detection is offered; any other set is treated as user or
                // detected corners and reset is offered.
                if (corners[0].x == 0 && corners[0].y == 0
                        && corners[1].x == 10000 && corners[1].y == 0
                        && corners[2].x == 10000 && corners[2].y == 10000
                        && corners[3].x == 0 && corners[3].y == 10000) {
                    setResetState(RESET_STATE.CALCULATE);
                } else {
                    setResetState(RESET_STATE.RESET);
                }
                view.setCorners(corners);
                // Auto-detection runs only when the preference allows it and the caller didn't ask
                // to skip it; it overwrites the corners just set.
                if (Prefs.getAutoSelect(this) && bm != null
                        && !skipEdgeDetection)
                    calculate();
            }

        }
    }

    /**
     * Guard used before every editing action: the view's bitmap is null after a failed load or
     * while a crop runs, and the actions need it.
     */
    Boolean checkBitmap() {
        Boolean loaded = true;
        if (view.getBitmap() == null) {
            ToolTip.show(this, getString(R.string.imgnotloaded),
                    Toast.LENGTH_SHORT, true);
            loaded = false;
        }
        return loaded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Scanny.setLanguage(this);
        setContentView(R.layout.editpage);
        setupActionBar();
        // A non-null saved state means the activity is being recreated, so detection is skipped
        // and it doesn't run again on top of the restored corners.
        start(savedInstanceState != null
                || getIntent().getBooleanExtra(KEY_SKIP_EDGE_DETECTION, false));
        if (Scanny.showLongTapTooltip) {
            ToolTip.show(this, getString(R.string.longtap),
                    Toast.LENGTH_LONG, false);
        }
        // The long-tap hint is shown once per process: the static flag is cleared after the first
        // edit screen.
        Scanny.showLongTapTooltip = false;
    }

    private void setupActionBar() {
        final ActionBar actionBar = getActionBar();
        // The home button doubles as the Done action (handled as android.R.id.home in
        // onOptionsItemSelected), so it gets the done icon and title instead of an up arrow.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.done);
        actionBar.setTitle(R.string.menu_done);

        final Context themedContext = new ContextThemeWrapper(this,
                android.R.style.Theme_DeviceDefault);
        final LayoutInflater inflater = LayoutInflater.from(themedContext);

        // The action bar becomes a list navigation spinner of enhancement presets; the index
        // chosen here is the preset number CropTask later reads from Prefs.
        final CharSequence[] presets = getResources().getTextArray(
                R.array.presets);

        final SpinnerAdapter adapter = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_list_item_1, presets) {
            // Each collapsed spinner row shows a fixed title on the first line and the selected
            // preset's name on the second, reusing convertView when the adapter passes one.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.ab_two_line_list_item,
                            parent, false);
                } else {
                    view = convertView;
                }

                ((TextView) view.findViewById(android.R.id.text1))
                        .setText(R.string.preset_title);
                ((TextView) view.findViewById(android.R.id.text2))
                        .setText(getItem(position));

                return view;
            }
        };
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar
                .setListNavigationCallbacks(adapter,
                        new ActionBar.OnNavigationListener() {
                            public boolean onNavigationItemSelected(
                                    int itemPosition, long itemId) {
                                FlurryAgent.logEvent("Crop screen: Select preset");
                                // Only the preference is updated here; the preset takes effect
                                // when the page is cropped.
                                Prefs.setPreset(EditPage.this, itemPosition);
                                return true;
                            }
                        });
        // Restores the stored preset as the spinner selection so the bar matches what CropTask
        // will apply.
        actionBar.setSelectedNavigationItem(Prefs.getPreset(this));
    }

    /**
     * Maps a preset index to one Enhance operation; 0 or any index outside 1..9 leaves the
     * enhancer untouched, and the result pixels are returned either way.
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
            case 7://receipt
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
     * Crops the current image to the chosen quadrilateral off the UI thread and saves it. On
     * success it calls done; on failure it restores the shot image and shows the error text.
     */
    private static class CropTask extends DialogAsyncTask<Object, Integer,
            Boolean> {
        private final Bitmap mBm;
        private final int mW;
        private final int mH;
        private final Point[] mCorners;
        private final String mPageFileName;
        private String mErrorString;

        /**
         * Corners and the page file name are copied from the activity here, on the UI thread, so
         * doInBackground never reads the activity or its view.
         */
        private CropTask(EditPage activity, Bitmap bitmap, int width,
                int height) {
            super(activity);

            mBm = bitmap;
            mW = width;
            mH = height;
            mCorners = new Point[4];
            activity.view.getCorners(mCorners);
            mPageFileName = activity.page.getPageFileName();
            // Default error text; doInBackground replaces it with the bad-parameters message when
            // the cropper rejects the corners.
            mErrorString = activity.getString(R.string.nomemory);
        }

        @Override
        protected Dialog onCreateDialog() {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getActivity().getString(R.string.processing));
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            OutputStream fOut = null;
            try {
                Croper croper = new Croper(mBm, mCorners);

                // A null output means either the cropper judged the corners unusable or there was
                // no room for the result; isBadParams tells them apart so the user sees the right
                // message.
                Bitmap bmOut = croper.getOutputBitmap();
                if (null == bmOut) {
                    if (croper.isBadParams()) {
                        mErrorString = getApplication().getString(
                                R.string.badparams);

                    } else {
                        mErrorString = getApplication().getString(
                                R.string.nomemory);
                    }
                    return false;
                }

                // Collects garbage twice around finalization so memory from the crop can be
                // reclaimed before the preset allocates more.
                System.gc();
                System.runFinalization();
                System.gc();
                int preset = Prefs.getPreset(getApplication());
                // Preset 0 leaves the cropped bitmap unchanged.
                if (preset != 0) {
                    preset(bmOut, preset);

                }
                File file = new File(mPageFileName);
                fOut = new FileOutputStream(file);
                new Watermark(getApplication(),
                        bmOut);
                // The JPEG quality comes from preferences and overwrites the existing page file.
                bmOut.compress(Bitmap.CompressFormat.JPEG,
                        Prefs.getQuality(getApplication()), fOut);
                fOut.flush();
                fOut.close();
                bmOut.recycle();
                return true;

            } catch (Exception e) {

                // Any exception, including a failed file write, is reported with the out-of-memory
                // message.
                mErrorString = getApplication().getString(R.string.nomemory);
            } catch (OutOfMemoryError e) {
                mErrorString = getApplication().getString(R.string.nomemory);
            } finally {
                // Closes the stream on every exit path; close errors are swallowed so they can't
                // replace the result.
                try { if (fOut != null) fOut.close(); } catch (Exception e) {}
            }
            return false;
        }

        @Override
        protected void handlePostExecute(Boolean result) {
            super.handlePostExecute(result);
            final EditPage editPage = (EditPage) getActivity();
            if (result) {
                editPage.done();
            } else {
                // The source bitmap was already detached from the view by crop, so it is recycled
                // here and the page's shot is decoded again for display.
                if (mBm != null && !mBm.isRecycled())
                    mBm.recycle();
                System.gc();
                System.runFinalization();
                System.gc();
                Bitmap shot = editPage.page.GetShotBitmap();
                editPage.view.setImageBitmap(shot);
                ToolTip.show(editPage, mErrorString, Toast.LENGTH_LONG, true);
            }
        }
    }

    /**
     * The view's bitmap is cleared before the task starts so the view doesn't draw it while the
     * task works on it; CropTask then owns it and recycles it on failure.
     */
    private void crop() {
        Bitmap bm = view.getBitmap();
        int w = bm.getWidth();
        int h = bm.getHeight();
        // Release the bitmap from the view while the crop task runs
        if (bm != null)
            view.setImageBitmap(null);
        runTask(new CropTask(this, bm, w, h));
    }

    /**
     * Takes the page off the to-process list and saves the project before loading the page and
     * returning up to the parent screen.
     */
    private void done() {
        Scanny.getProject().removePageToProcess(page);
        Scanny.save();
        Scanny.loadPage(this, false);
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Runs automatic document detection on the displayed bitmap and, on success, replaces the
     * view's corners and switches the menu to reset.
     */
    private static class CalculateTask extends DialogAsyncTask<Object, Integer,
            Boolean> {
        private final Point[] mCorners = new Point[4];
        private final Bitmap mBitmap;

        public CalculateTask(EditPage activity) {
            super(activity);
            mBitmap = activity.view.getBitmap();
        }

        @Override
        protected Dialog onCreateDialog() {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getActivity().getString(R.string.processing));
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                int imgWidth = mBitmap.getWidth();
                int imgHeight = mBitmap.getHeight();
                int[] corn = new int[8];

                DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
                // DocumentSelection fills corn with four x,y pixel pairs.
                sdk.DocumentSelection(mBitmap, corn, 1);
                // Corners are stored scaled to 0..10000
                mCorners[0] = new Point(corn[0] * 10000 / imgWidth, corn[1]
                        * 10000 / imgHeight);
                // The SDK's third and fourth pairs are stored in slots 3 and 2, mapping its point
                // order onto top-left, top-right, bottom-right, bottom-left. Example: for a
                // 2000-pixel-wide image an x of 500 becomes 500 * 10000 / 2000 = 2500.
                mCorners[1] = new Point(corn[2] * 10000 / imgWidth, corn[3]
                        * 10000 / imgHeight);
                mCorners[3] = new Point(corn[4] * 10000 / imgWidth, corn[5]
                        * 10000 / imgHeight);
                mCorners[2] = new Point(corn[6] * 10000 / imgWidth, corn[7]
                        * 10000 / imgHeight);
                return true;
            } catch (Exception e) {
                return false;
            } catch (OutOfMemoryError e) {
                return false;
            }
        }

        @Override
        protected void handlePostExecute(Boolean result) {
            super.handlePostExecute(result);
            final EditPage editPage = (EditPage) getActivity();
            if (result) {
                editPage.view.setCorners(mCorners);
                editPage.view.invalidate();
                editPage.setResetState(RESET_STATE.RESET);
            } else {
                ToolTip.show(editPage, editPage.getString(R.string.nomemory),
                        Toast.LENGTH_SHORT, true);
            }
        }
    }

    private void calculate() {
        runTask(new CalculateTask(this));
    }

    /**
     * Asks the application to cancel this activity's tasks first, so a new crop or detection
     * doesn't run alongside an earlier one.
     */
    private void runTask(AsyncTask<?, ?, ?> asyncTask) {
        ((JetScanApplication) getApplication()).cancelAllTasks(this);
        asyncTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from settings re-reads the maximum image size for later loads.
        if (requestCode == Scanny.PREFERENCES) {
            Scanny.maxResolution = Prefs.getMaxImageSize(this);
        } else if (resultCode == RESULT_OK && requestCode == SHOT_PICTURE) {
            // The old shot bitmap is detached and recycled before the new camera file is loaded,
            // so both never need memory at once.
            if (view != null) {
                Bitmap bm = view.getBitmap();
                view.setImageBitmap(null);
                if (bm != null)
                    bm.recycle();
            }
            Scanny.loadImageNoCopy(this, shotFileName, false);
            finish();
        }
    }

    /**
     * All four rotation branches run the same test, so the result is true exactly when the
     * configuration orientation is portrait, whatever the display rotation.
     */
    boolean isPortrait() {
        boolean res = false;
        Configuration cfg = getResources().getConfiguration();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        int rotation = d.getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
                    res = true;
                break;
            case Surface.ROTATION_180:
                if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
                    res = true;
                break;
            case Surface.ROTATION_270:
                if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
                    res = true;
                break;
            default:
                if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
                    res = true;
                break;
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        // The bitmap is detached from the view before recycling so the view can't draw a recycled
        // bitmap.
        if (view != null) {
            Bitmap bm = view.getBitmap();
            view.setImageBitmap(null);
            if (bm != null)
                bm.recycle();
        }
        view = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the pages list and discards unsaved corner changes, since nothing is copied
        // to the page.
        Scanny.showPages(this);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menueditpage, menu);

        return true;
    }

    private void delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String str = getString(R.string.askdeletepage);
        String strYes = getString(R.string.yes);
        String strNo = getString(R.string.no);
        // The confirmation can't be dismissed without a choice; Yes deletes the project's current
        // page, opens the pages list and finishes.
        builder.setMessage(str)
                .setCancelable(false)
                .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
                    public void onClick(
                            @SuppressWarnings("unused") final DialogInterface dialog,
                            @SuppressWarnings("unused") final int id) {
                        Scanny.getProject().deletePage();
                        Scanny.showPages(EditPage.this);
                        finish();
                    }
                })
                .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
                    public void onClick(
                            @SuppressWarnings("unused") final DialogInterface dialog,
                            @SuppressWarnings("unused") final int id) {
                        // do nothing
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Exactly one of the calculate and reset items is visible, following resetState.
        menu.findItem(R.id.calculate_id).setVisible(
                resetState == RESET_STATE.CALCULATE);
        menu.findItem(R.id.reset_id).setVisible(
                resetState == RESET_STATE.RESET);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.settings:
                Scanny.settings(this);
                break;
            case android.R.id.home:
                FlurryAgent.logEvent("Crop screen: Press OK");
                if (checkBitmap()) {
                    Point[] corners = new Point[4];
                    view.getCorners(corners);
                    page.setCorners(corners);
                    // The view's rotation is added to the page's stored angle and kept below 360:
                    // 270 plus 180 gives 450, stored as 90.
                    page.setAngle((page.getAngle() + view.getAngle()) % 360);
                    // The project is saved with the new corners and angle before the crop starts,
                    // so they persist even if the crop fails.
                    Scanny.save();
                    try {
                        // Exceptions thrown while starting the crop are ignored, leaving the user
                        // on this screen.
                        crop();
                    } catch (Exception e) {

                    }
                }
                break;
            case R.id.rotateccw_id:
                FlurryAgent.logEvent("Crop screen: Press rotate ccw");
                if (checkBitmap()) {
                    view.rotateccw();
                }
                break;
            case R.id.rotatecw_id:
                FlurryAgent.logEvent("Crop screen: Press rotate");
                if (checkBitmap()) {
                    view.rotate();
                }
                break;
            case R.id.calculate_id:
                FlurryAgent.logEvent("Crop screen: Press calculate");
                if (checkBitmap()) {
                    calculate();
                }
                break;
            case R.id.reset_id:
                FlurryAgent.logEvent("Crop screen: Press reset");
                if (checkBitmap()) {
                    view.resetCorners();
                }
                break;
            case R.id.delete:
                delete();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaching to the application lets tasks started earlier report back to this activity
        // instance after it is recreated.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        ((JetScanApplication) getApplication()).attach(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        // Detaches only when the activity will come back; a finishing activity instead has its
        // tasks cancelled in onPause.
        if (!isFinishing()) {
            ((JetScanApplication) getApplication()).detach(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tasks are cancelled only when the activity is really going away, not on a temporary
        // pause.
        if (isFinishing()) {
            ((JetScanApplication) getApplication()).cancelAllTasks(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The corners are read from the old view before setContentView replaces it with a new,
        // empty EditPageView.
        Point[] corners = new Point[4];
        view.getCorners(corners);
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again for the new configuration and the shot bitmap is decoded
        // again from the page.
        setContentView(R.layout.editpage);
        view = (EditPageView) findViewById(R.id.image_view);
        Bitmap bm = page.GetShotBitmap();
        if (bm == null) {
            ToolTip.show(this, getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
        } else {
            view.setParent(this);
            view.setImageBitmap(bm);
            // The same full-frame test as in start picks the menu state from the preserved
            // corners.
            if (corners[0].x == 0 && corners[0].y == 0 && corners[1].x == 10000
                    && corners[1].y == 0 && corners[2].x == 10000
                    && corners[2].y == 10000 && corners[3].x == 0
                    && corners[3].y == 10000) {
                setResetState(RESET_STATE.CALCULATE);
            } else {
                setResetState(RESET_STATE.RESET);
            }
            view.setCorners(corners);

        }
    }


}

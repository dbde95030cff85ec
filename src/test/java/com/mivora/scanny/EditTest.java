/*
 * Exercises the crop screen and the page viewer end to end. Photos are written as JPEG files and
 * fed to the launcher's or the pages list's import as a gallery pick would be, and each next
 * screen is built from the intent the previous one started. Work the screens finish later is
 * awaited with until, which runs the main looper between checks. Results are judged from the
 * written page files, the saved project and sampled luminance, with corners in 0..10000 units.
 */
package com.mivora.scanny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivora.scanny.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

/** The crop screen (EditPage) and the viewer (EditImage). */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
	/** The page's corners in Host.photo, in the app's 0..10000 units, and the whole frame. */
	private static final int[] PAGE = {1250, 1000, 8750, 1667, 9000, 8333, 1000, 9000};
	/**
	 * Clockwise from the top left, the order getCorners uses, so index 3 is the bottom-left
	 * corner.
	 */
	private static final int[] FRAME = {0, 0, 10000, 0, 10000, 10000, 0, 10000};

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A new scan from the launcher's import: the crop screen opens on the photo. */
	private static EditPage crop(int mark) throws Exception {
		Host.device();
		return load(Robolectric.buildActivity(Projects.class, Host.launcher()).setup().get(), mark);
	}

	/** Picks a photo in the gallery (from the launcher or the pages list). */
	private static EditPage load(Activity from, int mark) throws Exception {
		// An 800×600 photo with the mark goes to the activity's cache folder, named after the
		// mark.
		File f = Host.photoFile(from.getCacheDir(), "p" + mark + ".jpg", 800, 600, mark);
		shadowOf(from).clickMenuItem(R.id.load_id);
		// Answers the chooser that the load item started with OK and the file's URI, as a picked
		// image would.
		shadowOf(from).receiveResult(started(Intent.ACTION_CHOOSER), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(f)));
		return open(started(EditPage.class.getName()));
	}

	private static EditPage open(Intent i) throws Exception {
		EditPage p = Robolectric.buildActivity(EditPage.class, i).setup().get();
		// With auto-select on and no request to skip detection, the corners arrive later; a
		// top-left x that leaves 0 marks their arrival.
		if (Prefs.getAutoSelect(p) && !i.hasExtra(EditPage.KEY_SKIP_EDGE_DETECTION))
			until(() -> corners(p)[0] != 0);
		return p;
	}

	/** The pages list that a screen started last (Back or Done on the viewer). */
	private static Pages pages() {
		return Robolectric.buildActivity(Pages.class, started(Pages.class.getName())).setup().get();
	}

	/** Pages made through the crop screen, each added from the pages list; the viewer shows the last. */
	private static EditImage viewer(int... marks) throws Exception {
		EditImage img = done(crop(marks[0]));
		for (int i = 1; i < marks.length; i++) {
			// Back from the viewer starts the pages list, from which the next photo is loaded.
			img.onBackPressed();
			img = done(load(pages(), marks[i]));
		}
		return img;
	}

	/** Taps Done (the ActionBar home item) on the crop screen: the screen started last is the viewer. */
	private static EditImage done(EditPage p) throws Exception {
		touch(home(p), 10, 10, 0, 0);
		// The crop screen finishes only once its work completes, so the wait is on isFinishing.
		until(() -> p.isFinishing());
		Intent last = shadowOf(p).getNextStartedActivity();
		// Drops the other intents the crop screen started, once the viewer's has been taken.
		shadowOf(p).clearNextStartedActivities();
		assertEquals(EditImage.class.getName(), last.getComponent().getClassName());
		return Robolectric.buildActivity(EditImage.class, last).setup().get();
	}

	private static View home(Activity a) {
		// The home icon's grandparent is the ActionBar view that receives the tap.
		return (View) a.findViewById(android.R.id.home).getParent().getParent();
	}

	/** The latest started activity of that class or action, dropping later ones. */
	private static Intent started(String what) {
		Intent i;
		// Pops intents until one matches by action or by class name; unmatched ones popped on the
		// way are lost, and null means none matched. The component is checked for null because
		// chooser intents carry an action but no component.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()))
				return i;
		return null;
	}

	private static void until(Callable<Boolean> c) throws Exception {
		// Checks first, then fails after 60 s of wall time; each round runs the main looper and
		// sleeps 5 ms, so results posted from other threads get delivered.
		for (long end = System.currentTimeMillis() + 60000; !c.call(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void touch(View v, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Move and up follow the down at 10 ms and 20 ms, in the view's own coordinates, and
		// queued work runs afterwards.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditPageView view(EditPage p) {
		return (EditPageView) p.findViewById(R.id.image_view);
	}

	private static int[] corners(EditPage p) {
		Point[] c = new Point[4];
		// getCorners fills the four points, which are flattened to x, y pairs in the same order.
		view(p).getCorners(c);
		return new int[] {c[0].x, c[0].y, c[1].x, c[1].y, c[2].x, c[2].y, c[3].x, c[3].y};
	}

	private static void near(int[] want, int[] got, int tolerance) {
		for (int i = 0; i < 8; i++)
			assertEquals(want[i], got[i], tolerance);
	}

	/** Drags corner i of the crop screen by dx, dy screen pixels. */
	private static void drag(EditPage p, int i, float dx, float dy) {
		EditPageView v = view(p);
		int[] c = corners(p);
		// Corner units become bitmap pixels (8750 of an 800-px width is 700), then the image
		// matrix maps them to the screen point to press.
		float[] pt = {c[2 * i] * v.getBitmap().getWidth() / 10000f, c[2 * i + 1] * v.getBitmap().getHeight() / 10000f};
		v.getImageMatrix().mapPoints(pt);
		touch(v, pt[0], pt[1], dx, dy);
	}

	/** Picks a menu item, then items of the list dialogs it opens, and waits for the work. */
	private static void pick(Activity a, int item, int... rows) throws Exception {
		shadowOf(a).clickMenuItem(item);
		// Each row is clicked in whichever list dialog is latest, so one row can open the next
		// dialog.
		for (int r : rows)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(r);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The wait on the last dialog closing covers the filter or share it started.
		until(() -> !d.isShowing());
	}

	/** Delete, confirmed: the saved scan keeps only its first page and the pages list opens. */
	private static void delete(Activity a) {
		// Read from storage before the delete, to check that the remaining page is the first one.
		String first = saved().getPage(0).getShotFileName();
		shadowOf(a).clickMenuItem(R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, saved().getNumPages());
		assertEquals(first, saved().getPage(0).getShotFileName());
		assertNotNull(started(Pages.class.getName()));
		assertTrue(a.isFinishing());
	}

	private static String tip() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	private static String counter(EditImage img) {
		return ((TextView) img.findViewById(R.id.view_page_number)).getText().toString();
	}

	private static Bitmap shown(EditImage img) {
		return ((EditImageView) img.findViewById(R.id.image_view)).getBitmap();
	}

	private static Bitmap pageFile() {
		return BitmapFactory.decodeFile(Scanny.getCurPage().getPageFileName());
	}

	/** The project as written to storage. */
	private static Project saved() {
		return new Project(Scanny.getProject().getFileName());
	}

	private static int px(Bitmap b, double fx, double fy) {
		// Fractions scale by width − 1 so that 1.0 is the last column: 0.5 on an 800-px page gives
		// x 399.
		return b.getPixel((int) (fx * (b.getWidth() - 1)), (int) (fy * (b.getHeight() - 1)));
	}

	private static int lum(Bitmap b, double fx, double fy) {
		int c = px(b, fx, fy);
		return (30 * Color.red(c) + 59 * Color.green(c) + 11 * Color.blue(c)) / 100;
	}

	@Test
	public void cornersDragCalculateReset() throws Exception {
		EditPage q = crop(Color.RED);
		// Detection must land within 200 units of each drawn corner.
		near(PAGE, corners(q), 200);
		shadowOf(q).clickMenuItem(R.id.reset_id);
		near(FRAME, corners(q), 0);
		shadowOf(q).clickMenuItem(R.id.calculate_id);
		until(() -> corners(q)[0] != 0);
		near(PAGE, corners(q), 200);
		shadowOf(q).clickMenuItem(R.id.reset_id);
		// Top-left dragged down 300 px: 500 image px at the 1.5 touch zoom of a 0.4 fit.
		drag(q, 0, 0, 300);
		assertEquals(0, corners(q)[0], 60);
		// 500 of the photo's 600 rows is 500/600 × 10000 = 8333 units.
		assertEquals(8333, corners(q)[1], 60);
		// Bottom-left dragged above it: no quadrilateral, Done refuses.
		drag(q, 3, 0, -200);
		touch(home(q), 10, 10, 0, 0);
		// The badparams tip shows and no viewer is started.
		until(() -> tip().equals(q.getString(R.string.badparams)));
		assertNull(started(EditImage.class.getName()));
	}

	/** A 5 MP photo is four times the budget of a 16 MB heap (1,228,800 pixels): it is shown halved. */
	@Test
	public void largePhotoIsShownAtTheBudget() throws Exception {
		Host.device();
		Activity from = Robolectric.buildActivity(Projects.class, Host.launcher()).setup().get();
		File f = Host.photoFile(from.getCacheDir(), "large.jpg", 2560, 1920, Color.RED);
		shadowOf(from).clickMenuItem(R.id.load_id);
		shadowOf(from).receiveResult(started(Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		EditPage p = open(started(EditPage.class.getName()));
		// 1280 × 960 is exactly 1,228,800 pixels, a quarter of the 2560 × 1920 photo.
		assertEquals(1280, view(p).getBitmap().getWidth());
	}

	@Test
	public void rotateBothWaysKeepsAngleOnReedit() throws Exception {
		EditPage p = crop(Color.RED);
		shadowOf(p).clickMenuItem(R.id.rotatecw_id);
		EditImage img = done(p);
		Bitmap b = pageFile();
		// A quarter turn clockwise: portrait, the mark (below the middle) now left of it.
		assertTrue(b.getHeight() > b.getWidth());
		assertTrue(lum(b, .3, .5) < 120 && lum(b, .7, .5) > 180);
		// One clockwise turn is saved as 90.
		assertEquals(90, saved().getPage(0).getAngle(), 0);
		shadowOf(img).clickMenuItem(R.id.editpage_id);
		p = open(started(EditPage.class.getName()));
		shadowOf(p).clickMenuItem(R.id.rotateccw_id);
		// Two counter-clockwise turns from 90 give −90, which is stored as 270, and the mark lands
		// right of the middle.
		shadowOf(p).clickMenuItem(R.id.rotateccw_id);
		done(p);
		b = pageFile();
		assertTrue(b.getHeight() > b.getWidth());
		assertTrue(lum(b, .7, .5) < 120 && lum(b, .3, .5) > 180);
		assertEquals(270, saved().getPage(0).getAngle(), 0);
		// The viewer asked to show it as a new page rebuilds it from the shot, turned the same way.
		Robolectric.buildActivity(EditImage.class, new Intent().putExtra(EditImage.NEW_PAGE, true)).setup();
		// The viewer built with only the new-page flag has rewritten the current page from its
		// shot, and it must come out turned as after the re-edit.
		b = pageFile();
		assertTrue(b.getHeight() > b.getWidth());
		assertTrue(lum(b, .7, .5) < 120 && lum(b, .3, .5) > 180);
	}

	/** The view's own crop (a public call): the cropped page is the new full image, so it turns whole. */
	@Test
	public void viewCropThenRotate() throws Exception {
		EditPage p = crop(Color.RED);
		view(p).crop();
		Bitmap b = view(p).getBitmap();
		// The crop drops the table, so the bitmap is narrower than the 800-px photo.
		assertTrue(b.getWidth() < 800);
		shadowOf(p).clickMenuItem(R.id.rotatecw_id);
		// Width and height swap, showing the turn applies to the cropped bitmap.
		assertEquals(b.getHeight(), view(p).getBitmap().getWidth());
		assertEquals(b.getWidth(), view(p).getBitmap().getHeight());
	}

	@Test
	public void presetChosenInListIsStoredAndUsed() throws Exception {
		EditPage p = crop(Color.RED);
		// The ActionBar's navigation spinner, found by the platform's own id.
		Spinner list = (Spinner) p.findViewById(Resources.getSystem().getIdentifier("action_bar_spinner", "id", "android"));
		// Position 1 is selected while nothing has been stored.
		assertEquals(1, list.getSelectedItemPosition());
		list.setSelection(6);
		// The chosen position is stored under "preset".
		until(() -> prefs().getInt("preset", -1) == 6);
		list.setSelection(0);
		until(() -> prefs().getInt("preset", -1) == 0);
		done(p);
		int mark = px(pageFile(), .5, .7);
		// With preset 0 the red mark keeps its colour, unlike the default, which greys it.
		assertTrue(Color.red(mark) - Color.green(mark) > 100);
	}

	@Test
	public void doneWritesUprightProcessedPageAndOpensViewer() throws Exception {
		EditPage p = crop(Color.RED);
		assertTrue(home(p).isEnabled());
		EditImage img = done(p);
		Bitmap b = pageFile();
		// Cropping brings the width below 800 while the page stays landscape.
		assertTrue(b.getWidth() > b.getHeight() && b.getWidth() < 800);
		// The page, not the table, fills the corners; its line of text runs across.
		for (double f : new double[] {.01, .99})
			assertTrue(lum(b, f, .01) > 180 && lum(b, f, .99) > 180);
		// The text line at 47% height is dark at both ends, and the blank area above it is light.
		assertTrue(lum(b, .35, .47) < 80 && lum(b, .65, .47) < 80 && lum(b, .5, .3) > 180);
		// The default preset (B/W document) greys the red mark.
		int mark = px(b, .5, .7);
		assertTrue(Math.abs(Color.red(mark) - Color.blue(mark)) < 30);
		int ink = 0;
		// Counts dark pixels in the bottom twelfth of the right half, where the watermark must
		// leave more than 10.
		for (int y = b.getHeight() * 11 / 12; y < b.getHeight(); y++)
			for (int x = b.getWidth() / 2; x < b.getWidth(); x++)
				ink += Color.red(b.getPixel(x, y)) < 100 ? 1 : 0;
		assertTrue("watermark", ink > 10);
		assertEquals("1/1", counter(img));
	}

	/** A new page whose shot cannot be loaded: the viewer closes and does not store the project. */
	@Test
	public void newPageThatCannotLoadIsNotStored() throws Exception {
		viewer(Color.RED).onBackPressed();
		// With the shot gone and the project file removed, a viewer asked for a new page has
		// nothing to load.
		assertTrue(new File(Scanny.getCurPage().getShotFileName()).delete());
		File project = new File(Scanny.getProject().getFileName());
		assertTrue(project.delete());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditImage.class).putExtra(EditImage.NEW_PAGE, true);
		EditImage img = Robolectric.buildActivity(EditImage.class, i).setup().get();
		assertTrue(img.isFinishing());
		assertEquals(img.getString(R.string.nomemory), tip());
		// The project file is not written again.
		assertTrue(!project.exists());
	}

	@Test
	public void deletePageOnCropScreen() throws Exception {
		viewer(Color.RED).onBackPressed();
		EditPage p = load(pages(), Color.BLUE);
		// Loading from the pages list stores the second page before Done.
		assertEquals(2, saved().getNumPages());
		delete(p);
	}

	@Test
	public void viewerCounterAndSwipes() throws Exception {
		EditImage img = viewer(Color.BLACK, Color.WHITE, Color.BLACK);
		assertEquals("3/3", counter(img));
		View v = img.findViewById(R.id.image_view);
		// A 30-px drag is too short to be a swipe, so the counter stays.
		touch(v, 250, 200, -30, 0);
		assertEquals("3/3", counter(img));
		// Rightward means previous, from 3/3 to 2/3, where the white mark shows light.
		touch(v, 50, 200, 200, 0);
		assertEquals("2/3", counter(img));
		assertTrue(lum(shown(img), .5, .7) > 180);
		touch(v, 250, 200, -200, 0);
		// Leftward means next: 2/3 goes to 3/3 and then wraps to 1/3.
		touch(v, 250, 200, -200, 0);
		assertEquals("1/3", counter(img));
		assertTrue(lum(shown(img), .5, .7) < 80);
	}

	/** A swipe to a page whose file cannot be opened leaves no image to enhance. */
	@Test
	public void swipeToUnreadablePageLeavesNothingToEnhance() throws Exception {
		EditImage img = viewer(Color.RED, Color.BLUE);
		// Page 0's file is removed, so the swipe back to it cannot open it.
		assertTrue(new File(Scanny.getPage(0).getPageFileName()).delete());
		touch(img.findViewById(R.id.image_view), 50, 200, 200, 0);
		assertEquals(img.getString(R.string.cantopen), tip());
		shadowOf(img).clickMenuItem(R.id.enhance_id);
		// Nothing was loaded, so enhance refuses.
		assertEquals(img.getString(R.string.imgnotloaded), tip());
	}

	@Test
	public void enhanceWithFilterAndPreset() throws Exception {
		// Preset 0 is stored first, so the page starts with the mark in colour.
		prefs().edit().putInt("preset", 0).commit();
		EditImage img = viewer(Color.RED);
		// Row 3 darkens the blank area at (.5, .3).
		pick(img, R.id.enhance_id, 3);
		assertTrue(lum(shown(img), .5, .3) < 80);
		pick(img, R.id.enhance_id, 9, 5);
		int mark = px(shown(img), .5, .7);
		// Two rows deep, the red mark ends light and near grey.
		assertTrue(Color.red(mark) > 150 && Math.abs(Color.red(mark) - Color.blue(mark)) < 30);
	}

	/** The Undo item's title as the ActionBar menu shows it once redrawn, or null while it is hidden. */
	private static String undoItem(EditImage img) {
		// Idling 100 ms lets the invalidated menu be rebuilt before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		MenuItem undo = shadowOf(img).getOptionsMenu().findItem(R.id.undo);
		return undo.isVisible() ? undo.getTitle().toString() : null;
	}

	@Test
	public void undoAndRedo() throws Exception {
		EditImage img = viewer(Color.RED, Color.RED);
		// No edit yet, so undo is hidden.
		assertNull(undoItem(img));
		pick(img, R.id.enhance_id, 3);
		// Sharing writes the enhanced page; the image that undo brings back is still written later.
		pick(img, R.id.share_id, 0);
		assertEquals(img.getString(R.string.undo), undoItem(img));
		shadowOf(img).clickMenuItem(R.id.undo);
		// Undo returns the blank area to light, and the item becomes redo.
		assertTrue(lum(shown(img), .5, .3) > 180);
		assertEquals(img.getString(R.string.redo), undoItem(img));
		shadowOf(img).clickMenuItem(R.id.undo);
		// Redo brings the darkened version back, and the item offers undo again.
		assertTrue(lum(shown(img), .5, .3) < 80);
		assertEquals(img.getString(R.string.undo), undoItem(img));
		// A third click undoes again, leaving the page light before the swipe.
		shadowOf(img).clickMenuItem(R.id.undo);
		// A swipe to the other page saves this one as shown and drops its undo copy.
		String page = Scanny.getCurPage().getPageFileName();
		touch(img.findViewById(R.id.image_view), 50, 200, 200, 0);
		assertEquals("1/2", counter(img));
		assertNull(undoItem(img));
		// The file of the page left behind holds the light, undone image.
		assertTrue(lum(BitmapFactory.decodeFile(page), .5, .3) > 180);
	}

	@Test
	public void reeditCropKeepsSavedCorners() throws Exception {
		EditPage p = crop(Color.RED);
		shadowOf(p).clickMenuItem(R.id.reset_id);
		EditImage img = done(p);
		// With the whole frame kept, the dark table fills the page's corner.
		assertTrue(lum(pageFile(), .01, .01) < 80);
		shadowOf(img).clickMenuItem(R.id.editpage_id);
		Intent i = started(EditPage.class.getName());
		// Re-editing asks to skip detection, so the saved corners are kept.
		assertTrue(i.getBooleanExtra(EditPage.KEY_SKIP_EDGE_DETECTION, false));
		EditPage q = open(i);
		shadowOf(Looper.getMainLooper()).idle();
		near(FRAME, corners(q), 0);
		shadowOf(q).clickMenuItem(R.id.calculate_id);
		until(() -> corners(q)[0] != 0);
		done(q);
		// After detection the corner shows page, not table.
		assertTrue(lum(pageFile(), .01, .01) > 180);
	}

	@Test
	public void shareJpegPdfZip() throws Exception {
		EditImage img = viewer(Color.RED, Color.BLUE);
		String[] types = {"image/jpeg", "application/pdf", "application/zip"};
		File[] files = new File[3];
		for (int k = 0; k < 3; k++) {
			pick(img, R.id.share_id, k);
			// The share goes through a chooser whose wrapped send intent holds the type and the
			// file stream.
			Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(types[k], send.getType());
			files[k] = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		}
		// The JPEG share is the current page file itself.
		assertEquals(Scanny.getCurPage().getPageFileName(), files[0].getPath());
		// The PDF holds two pages.
		assertTrue(new String(Files.readAllBytes(files[1].toPath()), "ISO-8859-1").contains("/Count 2"));
		// The ZIP holds one entry per page.
		assertEquals(2, new ZipFile(files[2]).size());
	}

	@Test
	public void deletePageInViewer() throws Exception {
		delete(viewer(Color.RED, Color.BLUE));
	}

	@Test
	public void doneAndBackSaveEditsAndShowPages() throws Exception {
		EditImage img = viewer(Color.RED);
		assertTrue(home(img).isEnabled());
		pick(img, R.id.enhance_id, 3);
		touch(home(img), 10, 10, 0, 0);
		Pages pages = pages();
		// Done saved the darkened page before the list opened.
		assertTrue(lum(pageFile(), .5, .3) < 80);
		((ListView) pages.findViewById(R.id.listview)).getChildAt(0).performClick();
		img = Robolectric.buildActivity(EditImage.class, started(EditImage.class.getName())).setup().get();
		// A second pass of row 3 on the darkened page brings the blank area back above 180.
		pick(img, R.id.enhance_id, 3);
		img.onBackPressed();
		assertNotNull(started(Pages.class.getName()));
		// Back writes that result as well.
		assertTrue(lum(pageFile(), .5, .3) > 180);
	}
}

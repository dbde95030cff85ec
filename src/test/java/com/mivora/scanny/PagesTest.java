/*
 * Robolectric tests of the Pages screen, which lists the pages of one project. open() builds a
 * device, fills a new project with generated photos, taps the project in the Projects grid and
 * follows the started intent into Pages. Background work is awaited by polling with until(), which
 * drains the main looper between checks. The tests cover row contents, thumbnails, opening a page,
 * drag reordering, renaming, sharing as PDF or ZIP, adding pages from the camera or a picker, and
 * the selection mode's re-edit, new-document and delete actions. Each test checks results on the
 * stored project files as well as on screen.
 */
package com.mivora.scanny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivora.scanny.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The pages of one project, on projects built from photos the test makes. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	/**
	 * One mark colour per photo index. open(n) indexes this array, so n can be at most 4.
	 */
	static final int[] MARKS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
	/**
	 * The Projects activity that open() starts. Tests follow intents from it and restart Pages
	 * through it.
	 */
	ActivityController<Projects> launcher;
	/** Page files of the project, in the order the pages were added. */
	List<String> files = new ArrayList<String>();

	/** A new project of n photos (300, 320.. by 400), opened from the launcher's grid. */
	Pages open(int n) throws Exception {
		// The order matters. The device shadows must be in place before the Projects activity is
		// set up, and the project is filled only after that.
		Host.device();
		launcher = Robolectric.buildActivity(Projects.class, Host.launcher()).setup();
		// Made once per process; each test has new storage.
		Scanny.tempManager = new TempManager("Scanny");
		Scanny.newProject();
		for (int i = 0; i < n; i++) {
			// Photo i is (300 + 20·i) x 400 with mark i, so photo 2 is 340x400 in blue. The page
			// file name is recorded because the tests compare stored files against it.
			Scanny.getProject().addPage(Host.photoFile(Environment.getExternalStorageDirectory(), i + ".jpg", 300 + 20 * i, 400, MARKS[i]).getPath(), false);
			files.add(Scanny.getPage(i).getPageFileName());
		}
		// The project was created after the grid was set up, so the grid is paused and resumed and
		// the looper drained before its first cell is tapped.
		launcher.pause().resume();
		ShadowLooper.idleMainLooper();
		((GridView) launcher.get().findViewById(R.id.listview)).getChildAt(0).performClick();
		return loaded(follow(launcher.get(), Pages.class));
	}

	/** Waits until every row shows its thumbnail, which the adapter's thread loads. */
	static Pages loaded(Pages pages) throws Exception {
		// Done only when every visible row has a real thumbnail and the row count equals the
		// number of pages. A partly filled list does not pass.
		ListView list = rows(pages);
		until(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (thumb(list.getChildAt(i)) == null)
					return false;
			return list.getChildCount() == Scanny.getNumPages();
		});
		return pages;
	}

	static ListView rows(Pages pages) {
		return (ListView) pages.findViewById(R.id.listview);
	}

	/**
	 * Returns null while a row still shows the placeholder icon, telling it apart only by the
	 * intrinsic width.
	 */
	static Bitmap thumb(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
		// Not the empty icon: the pages are portrait photos, so their thumbnails fill the width.
		return d.getIntrinsicWidth() == row.getResources().getDimensionPixelSize(R.dimen.thumbnail_width) ? ((BitmapDrawable) d).getBitmap() : null;
	}

	static <T extends Activity> T follow(Activity from, Class<T> c) {
		// getNextStartedActivity consumes the intent, so each call returns the next activity that
		// was started. setup() takes the new activity through create, start and resume.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static void until(Callable<Boolean> done) throws Exception {
		// The check fails with "timed out" after 30 seconds. Each round drains the main looper so
		// that results posted by background threads run, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	static View view(AlertDialog dialog, int id) {
		// The shadow returns the custom view that was set on the dialog, which holds the controls
		// looked up here.
		return shadowOf(dialog).getView().findViewById(id);
	}

	static void ok(AlertDialog dialog) {
		// Drains the looper so that the work the button posts has run before the test checks its
		// effects.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * File names in page order. Reading them from a freshly loaded Project shows what was saved,
	 * not what is held in memory.
	 */
	static List<String> names(Project project) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < project.getNumPages(); i++)
			names.add(project.getPage(i).getPageFileName());
		return names;
	}

	@Test
	public void list() throws Exception {
		ListView list = rows(open(3));
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals("Page " + (i + 1), text(row, R.id.title));
			// The date shown is the page file's modification time, formatted in the MEDIUM style
			// of the default locale.
			assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(new File(files.get(i)).lastModified())), text(row, R.id.description));
			// For i = 2 this matches a line such as "12.34KB, 340x400". The decimal separator may
			// be a dot or a comma, depending on the locale.
			assertTrue(text(row, R.id.size).matches("\\d+[.,]\\d\\dKB, " + (300 + 20 * i) + "x400"));
			// The size line is wholly on screen.
			TextView size = (TextView) row.findViewById(R.id.size);
			Rect shown = new Rect();
			// getLocalVisibleRect returns false if the view is fully clipped. The height check
			// also rejects a line that is only partly shown.
			assertTrue(size.getLocalVisibleRect(shown) && shown.height() >= size.getLineHeight());
			Bitmap thumb = thumb(row);
			// 65% of the height falls in the middle of the mark that photo() draws.
			int mark = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() * 65 / 100);
			// Shifts 0, 8 and 16 compare blue, green and red; alpha is skipped. The tolerance of
			// 60 covers JPEG loss and scaling.
			for (int shift = 0; shift < 24; shift += 8)
				assertEquals(MARKS[i] >> shift & 255, mark >> shift & 255, 60);
		}
	}

	/** A thumbnail cut short, as by an interrupted write, does not stop the thumbnails after it. */
	@Test
	public void cutShortThumbnail() throws Exception {
		open(3);
		// The thumbnail sits beside the page file with an "ico" extension. Opening in append mode
		// keeps its bytes, so truncate(100) leaves only the first 100.
		new FileOutputStream(files.get(1).replaceAll("jpg$", "ico"), true).getChannel().truncate(100).close();
		// Restarting the list makes it load the thumbnails again, including the damaged one.
		Pages.Start(launcher.get());
		ListView list = rows(follow(launcher.get(), Pages.class));
		until(() -> list.getChildCount() == 3 && thumb(list.getChildAt(2)) != null);
	}

	@Test
	public void openPage() throws Exception {
		Pages pages = open(3);
		rows(pages).getChildAt(1).performClick();
		EditImage viewer = follow(pages, EditImage.class);
		// Tapping row 1 selects page index 1 and finishes the list. The viewer counts pages from
		// 1, so it shows "2/3".
		assertEquals(1, Scanny.getProject().getCurPageIndex());
		assertTrue(pages.isFinishing());
		assertEquals("2/3", text(viewer.findViewById(android.R.id.content), R.id.view_page_number));
	}

	@Test
	public void reorder() throws Exception {
		ListView list = rows(open(3));
		// The last page waits for processing, as a batch leaves it; it still does once moved up.
		Scanny.getProject().addPageToProcess(Scanny.getPage(2));
		View grabber = list.getChildAt(0).findViewById(R.id.grabber);
		// The grabber's own bounds are moved into the list's coordinates, giving the point to
		// press.
		Rect r = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
		list.offsetDescendantRectToMyCoords(grabber, r);
		// The drop point is the vertical middle of the third row.
		float x = r.exactCenterX(), to = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2f;
		// All three events share a down time of 0, with event times 0, 100 and 200 ms, so they
		// form a single drag gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, r.exactCenterY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, to, 0));
		ShadowLooper.idleMainLooper();
		// Dragging the first page to the end gives the order 1, 2, 0, read back from the saved
		// project.
		assertEquals(Arrays.asList(files.get(1), files.get(2), files.get(0)), names(new Project(Scanny.getProject().getFileName())));
		ArrayList<Page> waiting = new ArrayList<Page>();
		Scanny.getProject().getPagesToProcess(waiting);
		assertEquals(1, waiting.size());
		assertEquals(files.get(2), waiting.get(0).getPageFileName());
		// The last row now shows the first photo, which is the only one that is 300 wide.
		assertTrue(text(list.getChildAt(2), R.id.size).endsWith(", 300x400"));
	}

	@Test
	public void rename() throws Exception {
		Pages pages = open(3);
		pages.getActionBar().getCustomView().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Receipts");
		ok(dialog);
		assertEquals("Receipts", pages.getTitle().toString());
		// The name is read back from storage, not from the open project.
		assertEquals("Receipts", Project.getProject(pages, Scanny.getProject().getFileName()).getProjectName());
	}

	@Test
	public void share() throws Exception {
		Pages pages = open(3);
		// ISO-8859-1 maps each byte to one char, so string lengths equal byte counts and the JPEG
		// bytes can be compared as text.
		String pdf = new String(Files.readAllBytes(shared(pages, 0, "application/pdf").toPath()), "ISO-8859-1");
		assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Count 3>>"));
		for (String key : new String[] {"/Type/Page/", "/Subtype/Image/"})
			assertEquals(3, pdf.split(Pattern.quote(key)).length - 1);
		int at = 0;
		for (int i = 0; i < 3; i++) {
			String jpeg = new String(bytes(files.get(i)), "ISO-8859-1");
			// For i = 1 the header reads "/Width 320/Height 400/Length N>>\r\nstream\r\n", where N
			// is the JPEG's byte count. Because the search starts at the previous hit, the images
			// must appear in page order, each followed directly by its unchanged JPEG bytes.
			String image = "/Width " + (300 + 20 * i) + "/Height 400/Length " + jpeg.length() + ">>\r\nstream\r\n";
			at = pdf.indexOf(image, at);
			assertTrue(at > 0 && pdf.startsWith(jpeg, at + image.length()));
		}
		// The archive entries must be in page order, with the same names and sizes as the page
		// files.
		List<? extends ZipEntry> entries = Collections.list(new ZipFile(shared(pages, 1, "application/zip")).entries());
		assertEquals(3, entries.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(new File(files.get(i)).getName(), entries.get(i).getName());
			assertEquals(new File(files.get(i)).length(), entries.get(i).getSize());
		}

		// No screen shows a project without pages: the list is started on one as Pages.Start can.
		Scanny.newProject();
		Pages.Start(launcher.get());
		Pages empty = follow(launcher.get(), Pages.class);
		shadowOf(empty).clickMenuItem(R.id.share_id);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Sharing an empty project starts no chooser; a toast is shown instead.
		assertNull(shadowOf(empty).getNextStartedActivity());
		assertEquals(empty.getString(R.string.scannopagesend), text(ShadowToast.getLatestToast().getView(), R.id.message));
	}

	/** Picks the item of the Share dialog (0 PDF, 1 ZIP); returns the file handed to the chooser. */
	static File shared(Pages pages, int item, String type) {
		shadowOf(pages).clickMenuItem(R.id.share_id);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(item);
		Intent chooser = shadowOf(pages).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		// The stream Uri's path is read as a plain file path.
		return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void addPage() throws Exception {
		Pages pages = open(3);
		shadowOf(pages).clickMenuItem(R.id.camera_id);
		// The camera in single mode; its shot is CameraCallsTest's.
		Intent intent = shadowOf(pages).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		// The default here is true, so the assertion passes only if the extra is present and
		// false.
		assertFalse(intent.getBooleanExtra("BatchMode", true));

		shadowOf(pages).clickMenuItem(R.id.load_id);
		intent = shadowOf(pages).getNextStartedActivityForResult().intent;
		// The picker request wraps an inner intent that asks for any image type.
		assertEquals("image/*", ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		File photo = Host.photoFile(Environment.getExternalStorageDirectory(), "gallery.jpg", 340, 420, Color.MAGENTA);
		// The picked photo is delivered as if the gallery had answered, with a file Uri.
		shadowOf(pages).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		follow(pages, EditPage.class);
		assertTrue(pages.isFinishing());
		assertEquals(4, Scanny.getNumPages());
		assertEquals(3, Scanny.getProject().getCurPageIndex());
		// The new page's shot file holds exactly the bytes of the picked photo.
		assertArrayEquals(bytes(photo.getPath()), bytes(Scanny.getCurPage().getShotFileName()));
	}

	@Test
	public void addPageFromProviderWithoutMediaPath() throws Exception {
		Pages pages = open(1);
		File photo = Host.photoFile(Environment.getExternalStorageDirectory(), "picked.jpg", 340, 420, Color.MAGENTA);
		// The project starts with one page, so the first pass gives 2 pages and the second gives
		// 3. Each pass registers its own provider.
		for (boolean dataColumn : new boolean[] {false, true}) {
			shadowOf(pages).clickMenuItem(R.id.load_id);
			shadowOf(pages).receiveResult(shadowOf(pages).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Host.fileManagerItem(photo, dataColumn)));
			follow(pages, EditPage.class);
			assertEquals(dataColumn ? 3 : 2, Scanny.getNumPages());
			assertArrayEquals(bytes(photo.getPath()), bytes(Scanny.getCurPage().getShotFileName()));
		}
	}

	@Test
	public void selection() throws Exception {
		Pages pages = open(4);
		String first = Scanny.getProject().getFileName();
		byte[] third = bytes(files.get(2));
		select(pages, 0, 1);
		act(pages, R.id.reedit_id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Checkable) view(dialog, R.id.autocrop)).setChecked(true);
		((Spinner) view(dialog, R.id.processas_spinner)).setSelection(2);
		ok(dialog);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The maximum equals the number of selected pages, 2.
		assertEquals(2, progress.getMax());
		until(() -> !progress.isShowing());
		for (int i = 0; i < 2; i++) {
			// Cropped to the page (no table in the corner), in greys.
			Bitmap page = BitmapFactory.decodeFile(files.get(i));
			// A width that differs from the source means the image was cropped. A red value above
			// 150 at (5, 5) means the light page, not the table (red 40), fills the corner.
			assertTrue(page.getWidth() != 300 + 20 * i && Color.red(page.getPixel(5, 5)) > 150);
			// Every 97th pixel is sampled. Grey requires the red and blue values to stay within 16
			// of green.
			for (int p = 0; p < page.getWidth() * page.getHeight(); p += 97) {
				int c = page.getPixel(p % page.getWidth(), p / page.getWidth());
				assertTrue(Math.abs(Color.red(c) - Color.green(c)) < 16 && Math.abs(Color.blue(c) - Color.green(c)) < 16);
			}
		}
		// The unselected third page stays byte-for-byte the same.
		assertArrayEquals(third, bytes(files.get(2)));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pages);
		// Re-edit stores its own settings and leaves the batch keys unwritten.
		assertTrue(Prefs.getReeditAutoCrop(pages) && Prefs.getReeditPreset(pages) == 2);
		assertFalse(prefs.contains("batchautocrop") || prefs.contains("batchpreset"));

		select(loaded(pages), 1, 2);
		act(pages, R.id.new_id);
		// Keeping the pages copies them: the first project is unchanged, and the copy holds pages
		// 1 and 2 with the same bytes.
		newDocument("Copy", true);
		assertEquals(files, names(new Project(first)));
		assertEquals(2, Scanny.getNumPages());
		for (int i = 0; i < 2; i++)
			assertArrayEquals(bytes(files.get(i + 1)), bytes(Scanny.getPage(i).getPageFileName()));
		String copy = Scanny.getPage(0).getPageFileName();
		// The page after the deleted one waits for processing, as a batch leaves it: it still does.
		Scanny.getProject().addPageToProcess(Scanny.getPage(1));
		// Deleting the first page of the copy leaves one page on disk. The waiting page stays
		// queued, and the deleted page's file is removed.
		select(loaded(pages), 0);
		act(pages, R.id.delete);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, new Project(Scanny.getProject().getFileName()).getNumPages());
		ArrayList<Page> waiting = new ArrayList<Page>();
		new Project(Scanny.getProject().getFileName()).getPagesToProcess(waiting);
		assertEquals(1, waiting.size());
		assertEquals(Scanny.getPage(0).getPageFileName(), waiting.get(0).getPageFileName());
		assertFalse(new File(copy).exists());

		// Back to the grid, a tap on the first project.
		pages.onBackPressed();
		Projects projects = follow(pages, Projects.class);
		ShadowLooper.idleMainLooper();
		((GridView) projects.findViewById(R.id.listview)).getChildAt(Projects.mFileList.indexOf(first)).performClick();
		pages = loaded(follow(projects, Pages.class));
		select(pages, 0, 2);
		act(pages, R.id.reedit_id);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The re-edit dialog starts from the settings stored by the earlier run.
		assertTrue(((Checkable) view(dialog, R.id.autocrop)).isChecked());
		assertEquals(2, ((Spinner) view(dialog, R.id.processas_spinner)).getSelectedItemPosition());
		// Cancelling closes the dialog but keeps the selection of rows 0 and 2, which the New
		// action then uses.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		act(pages, R.id.new_id);
		// Without keeping, the selected pages move: pages 0 and 2 go to the new project and the
		// first project keeps pages 1 and 3.
		newDocument("Moved", false);
		assertEquals(Arrays.asList(files.get(0), files.get(2)), names(Scanny.getProject()));
		assertEquals(Arrays.asList(files.get(1), files.get(3)), names(new Project(first)));

		String moved = Scanny.getProject().getFileName();
		select(loaded(pages), 0);
		act(pages, R.id.selectall);
		assertEquals(2, rows(pages).getCheckedItemCount());
		act(pages, R.id.delete);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// When every page is selected, the prompt asks to delete the whole project by its name.
		assertEquals(pages.getString(R.string.askdeleteonescan) + " Moved?", shadowOf(dialog).getMessage().toString());
		ok(dialog);
		assertTrue(pages.isFinishing());
		// The project file and its page files are all removed.
		assertFalse(new File(moved).exists() || new File(files.get(0)).exists() || new File(files.get(2)).exists());
	}

	/** Long-presses the rows, which opens the selection mode. */
	static void select(Pages pages, int... at) {
		// The first long press starts the list's selection mode.
		for (int row : at)
			rows(pages).getChildAt(row).performLongClick();
	}

	/** Taps an item of the list's selection mode (Select all, Delete, New, Re-edit). */
	static void act(Pages pages, int id) {
		((ActionMode) ReflectionHelpers.getField(rows(pages), "mChoiceActionMode")).getMenu().performIdentifierAction(id, 0);
	}

	/** Names the new document in its dialog, keeps the pages or not, and waits until it is shown. */
	static void newDocument(String name, boolean keep) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) view(dialog, R.id.view_document_name)).setText(name);
		((Checkable) view(dialog, R.id.view_keep_selected_pages)).setChecked(keep);
		ok(dialog);
		// The new document counts as shown once the current project's title equals the given name.
		until(() -> Scanny.getProjectTitle().equals(name));
	}
}

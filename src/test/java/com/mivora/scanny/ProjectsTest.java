/*
 * Drives the launcher's project grid and every flow it starts under Robolectric: opening,
 * selecting, deleting, merging and renaming saved projects, batch capture with the in-app and
 * system camera, imports from the gallery, file providers and share intents, and the settings
 * those screens read. Each test calls Host.device() first, directly or through start, then builds
 * Projects and checks results through the static state in Scanny, Projects and Batch. A screen a
 * test reaches is built from the intent the previous screen queued. The main looper is idled by
 * hand so that posted work runs before asserting. Pictures are checked by colour: each Host photo
 * carries a RED or BLUE mark, which marked looks for.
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
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivora.scanny.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/** The launcher's grid of saved projects. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
	/**
	 * The two marks differ mainly in red and blue, the only channels marked compares, so each is
	 * far outside the other's tolerance: RED has red 220 and blue 20, BLUE the reverse.
	 */
	private static final int RED = Color.rgb(220, 20, 20), BLUE = Color.rgb(20, 20, 220);
	/**
	 * Kept so a test can pause and resume the same launcher; projects is reassigned whenever a
	 * test opens a fresh launcher.
	 */
	private ActivityController<Projects> controller;
	private Projects projects;

	/** Launches the app, saves a project "Doc i" per mark through Project, comes back to the grid. */
	private void start(int... marks) throws Exception {
		Host.device();
		controller = Robolectric.buildActivity(Projects.class, Host.launcher()).setup();
		projects = controller.get();
		for (int i = 0; i < marks.length; i++) {
			// Each project starts from an empty file name and is saved by addPage and
			// setProjectName; the i-th mark goes to "Doc i", so start(RED, BLUE) gives a RED Doc 0
			// and a BLUE Doc 1.
			Project p = new Project("");
			p.addPage(photo("in" + i + ".jpg", marks[i]).getPath(), false);
			p.setProjectName("Doc " + i);
		}
		// The projects are saved after setup, so this pause and resume is what brings them into
		// the grid; tests repeat it after changing files on disk.
		controller.pause().resume();
	}

	private static File photo(String name, int mark) throws Exception {
		// Photos go under DCIM on external storage; mkdirs just returns false when an earlier call
		// already made the folder.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		return Host.photoFile(dir, name, 640, 480, mark);
	}

	/** A photo as the gallery holds it: an item of the media store. */
	private static Uri gallery(String name, int mark) throws Exception {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The insert yields a content Uri, so the app has to read the image through the resolver
		// rather than through a file path.
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		OutputStream out = resolver.openOutputStream(uri);
		// The JPEG bytes of a 640x480 Host photo are written into the media-store item before its
		// Uri is handed out.
		out.write(Host.photo(640, 480, mark));
		out.close();
		return uri;
	}

	private static void idle() {
		// Runs every task queued on the main looper, which in these tests advances only when idled
		// by hand.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Polls every 20 ms for up to 20 seconds, idling the main looper each round so results
		// posted by background work can land; past the deadline the test fails with "timed out".
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	private GridView grid() {
		return (GridView) projects.findViewById(R.id.listview);
	}

	private ProjectView tile(int i) {
		// Idles first so pending adapter and layout work has created the children; the index is a
		// child position in the grid, not an index into mFileList.
		idle();
		return (ProjectView) grid().getChildAt(i);
	}

	private String title(int i) {
		return tile(i).txtViewTitle.getText().toString();
	}

	private ActionMode mode() {
		// mChoiceActionMode is the grid's action mode for multiple choice; it is read by
		// reflection because the framework does not expose it.
		return ReflectionHelpers.getField(grid(), "mChoiceActionMode");
	}

	private void action(int id) {
		// Runs the menu item as a tap would, then idles so the dialogs and grid refresh it causes
		// appear.
		mode().getMenu().performIdentifierAction(id, 0);
		idle();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answer(String text) {
		// With null the dialog's prefilled text is kept; otherwise the dialog's view must be an
		// EditText, as the cast requires.
		if (text != null)
			((EditText) shadowOf(dialog()).getView()).setText(text);
		// Confirms with the positive button, then idles so the app's reaction runs before the
		// caller asserts.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Whether the mark of a Host photo shows in its colour in a picture made from it. */
	private static boolean marked(Bitmap bm, int mark) {
		// Samples one pixel in the middle column at 65% of the height, e.g. (320, 312) in a
		// 640x480 picture.
		int c = bm.getPixel(bm.getWidth() / 2, bm.getHeight() * 65 / 100);
		// Green is ignored; red and blue must each be within less than 50 of the mark, so for RED
		// a pixel needs red above 170 and blue below 70.
		return Math.abs(Color.red(c) - Color.red(mark)) < 50 && Math.abs(Color.blue(c) - Color.blue(mark)) < 50;
	}

	private static boolean marked(String jpeg, int mark) {
		return marked(BitmapFactory.decodeFile(jpeg), mark);
	}

	private boolean thumbnailShown(int i) {
		Object icon = tile(i).icon.getDrawable();
		// Grid order is not relied on, so the expected colour comes from the title: Doc 0 was
		// saved with RED, the other project with BLUE. Until the thumbnail has loaded, the
		// drawable is not a BitmapDrawable and this returns false.
		return icon instanceof BitmapDrawable && marked(((BitmapDrawable) icon).getBitmap(), title(i).equals("Doc 0") ? RED : BLUE);
	}

	private static String started(Activity a) {
		// peek leaves the intent queued, so this can be polled inside waitFor and the same intent
		// still taken later with getNextStartedActivity.
		Intent next = shadowOf(a).peekNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup runs create, start and resume, so the returned screen has already handled the
		// given intent.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static int rows(Pages pages) {
		return ((ListView) pages.findViewById(R.id.listview)).getCount();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Whether this process still holds a file open under the given path. */
	private static boolean heldOpen(String path) throws Exception {
		// Each entry under /proc/self/fd is a symbolic link to whatever the descriptor is open on;
		// if listFiles returns null, nothing counts as held open.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (File fd : fds != null ? fds : new File[0]) {
			try {
				// A descriptor can close between the listing and reading its link, so failures are
				// skipped.
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(path))
					return true;
			} catch (Exception gone) {
			}
		}
		return false;
	}

	@Test
	public void startShowsGridHintAndRatePrompt() throws Exception {
		// Set before launch so the rate prompt's conditions hold at start: six launches, and a
		// first launch four days earlier (4 × 86,400,000 ms).
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
		Scanny.showLongTapTooltip = true;
		start(RED, BLUE);
		assertEquals(string(R.string.longtap), toast());
		assertEquals(string(R.string.ratedlgtitle), shadowOf(dialog()).getTitle());
		assertEquals(2, grid().getCount());
		assertEquals(new HashSet<String>(Arrays.asList("Doc 0", "Doc 1")), new HashSet<String>(Arrays.asList(title(0), title(1))));
		// Thumbnails arrive after the grid shows, so the test waits for both.
		waitFor(() -> thumbnailShown(0) && thumbnailShown(1));
		for (int i = 0; i < 2; i++) {
			assertEquals("1", tile(i).txtPages.getText().toString());
			// Both projects were saved today, so each description is today's date in the medium
			// format.
			assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()), tile(i).txtViewDescription.getText().toString());
		}
	}

	@Test
	public void tapOpensThePagesOfTheProject() throws Exception {
		start(RED, BLUE);
		// The name is read before the click because grid order is not fixed; the expected page
		// colour below is chosen from it.
		String name = title(1);
		tile(1).performClick();
		Intent next = shadowOf(projects).getNextStartedActivity();
		assertEquals(Pages.class.getName(), next.getComponent().getClassName());
		assertEquals(1, rows(open(Pages.class, next)));
		// Opening a project from the grid makes it Scanny's current project.
		assertEquals(name, Scanny.getProject().getProjectName());
		assertTrue(marked(Scanny.getPage(0).getPageFileName(), name.equals("Doc 0") ? RED : BLUE));
	}

	/** Files cut short, as by an interrupted save: the grid still shows them and the pages list opens. */
	@Test
	public void cutShortProjectFilesStillOpen() throws Exception {
		start(RED, BLUE);
		// mFileList holds the saved project files in grid order. One file is cut down to a bare
		// header; the other first gets a second page through Project and is then cut inside that
		// page.
		String header = Projects.mFileList.get(0), pages = Projects.mFileList.get(1);
		Project two = new Project(pages);
		two.addPage(photo("in2.jpg", RED).getPath(), false);
		// One ends after its first int, the other inside its second page's record.
		new FileOutputStream(header, true).getChannel().truncate(4).close();
		// Drops the last 2 bytes, so the second page's record is left incomplete.
		new FileOutputStream(pages, true).getChannel().truncate(new File(pages).length() - 2).close();
		// Leaves an empty sort.dat in the projects folder, creating it if needed.
		new FileOutputStream(Scanny.GetProjectsFolder() + "sort.dat").close();
		controller.pause().resume();
		// Reading the empty sort.dat during the reload must not leave its file open.
		assertFalse(heldOpen(Scanny.GetProjectsFolder() + "sort.dat"));
		assertEquals(2, grid().getCount());
		// The reload may reorder the list, so the tile is found by the file's current index.
		tile(Projects.mFileList.indexOf(pages)).performClick();
		assertEquals(1, rows(open(Pages.class, shadowOf(projects).getNextStartedActivity())));
		// The first page, whose record is whole, is still read back intact.
		assertEquals(two.getPage(0).getPageFileName(), Scanny.getPage(0).getPageFileName());
	}

	@Test
	public void longPressSelectsAndSelectAllChecksAll() throws Exception {
		start(RED, BLUE);
		// The long press starts the grid's multiple-choice mode and checks the pressed tile.
		assertTrue(tile(0).performLongClick());
		assertTrue(tile(0).isChecked());
		// mSelected runs parallel to the grid, with one flag per project.
		assertEquals(Arrays.asList(true, false), Projects.mSelected);
		assertEquals("1 selected", mode().getTitle().toString());
		action(R.id.menu_select_all);
		assertEquals(Arrays.asList(true, true), Projects.mSelected);
		assertTrue(tile(0).isChecked() && tile(1).isChecked());
	}

	@Test
	public void deleteRemovesSelectedProjects() throws Exception {
		start(RED, BLUE);
		ArrayList<String> files = new ArrayList<String>(Projects.mFileList);
		// The page's path is read before deleting so the test can show that the page file goes
		// along with the project files.
		String page = new Project(files.get(0)).getPage(0).getPageFileName();
		tile(0).performLongClick();
		action(R.id.menu_select_all);
		action(R.id.menu_delete);
		assertEquals(string(R.string.askdeletescans), shadowOf(dialog()).getMessage());
		answer(null);
		assertFalse(new File(files.get(0)).exists() || new File(files.get(1)).exists() || new File(page).exists());
		assertEquals(0, grid().getCount());
	}

	@Test
	public void mergeJoinsSelectedProjects() throws Exception {
		start(RED, BLUE);
		tile(0).performLongClick();
		// Copied now because the merge replaces the entries of Projects.mFileList.
		ArrayList<String> files = new ArrayList<String>(Projects.mFileList);
		// The long press selected tile 0, and select-all then adds tile 1, so tile 1's project is
		// the last one selected. Its colour is read before the merge rebuilds the grid.
		int last = title(1).equals("Doc 0") ? RED : BLUE;
		action(R.id.menu_select_all);
		action(R.id.menu_merge);
		assertEquals(string(R.string.mergenewname), shadowOf(dialog()).getTitle());
		answer("Both");
		assertEquals(1, grid().getCount());
		assertEquals("Both", title(0));
		assertFalse(new File(files.get(0)).exists() || new File(files.get(1)).exists());
		// After the merge only the new project remains, at index 0.
		Project merged = new Project(Projects.mFileList.get(0));
		assertEquals(2, merged.getNumPages());
		// The last selected project comes first.
		assertTrue(marked(merged.getPage(0).getPageFileName(), last));
		assertTrue(marked(merged.getPage(1).getPageFileName(), last == RED ? BLUE : RED));
	}

	@Test
	public void renameChangesTheSelectedProjectsName() throws Exception {
		start(RED, BLUE);
		String old = title(0);
		tile(0).performLongClick();
		action(R.id.menu_rename);
		// The rename dialog opens with the current name filled in.
		assertEquals(old, ((EditText) shadowOf(dialog()).getView()).getText().toString());
		answer("Invoices");
		// The new name is checked in the saved file as well as on the tile.
		assertEquals("Invoices", Project.getProject(projects, Projects.mFileList.get(0)).getProjectName());
		assertEquals("Invoices", title(0));
	}

	/** The launcher's camera item, then a shot of the in-app camera per mark. */
	private CameraActivity batch(int... marks) {
		// The launcher's camera item queues CameraActivity, which is then built from that intent.
		shadowOf(projects).clickMenuItem(R.id.camera_id);
		CameraActivity cam = open(CameraActivity.class, shadowOf(projects).getNextStartedActivity());
		for (int mark : marks)
			cam.onPictureTaken(Host.photo(640, 480, mark), cam.camera);
		return cam;
	}

	/** Done (after shots) or Cancel (before any) on the camera. */
	private static void end(CameraActivity cam) {
		// One button does Done after shots and Cancel before any, so only the finishing of the
		// camera is checked here.
		cam.findViewById(R.id.done_cancel).performClick();
		assertTrue(cam.isFinishing());
	}

	/** The launcher no longer holds the orientation that the batch pinned. */
	private void released() {
		// UNSPECIFIED means the launcher leaves the choice of orientation to the system again.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, projects.getRequestedOrientation());
	}

	@Test
	public void batchCaptureWithInAppAndSystemCamera() throws Exception {
		// A new process has no document open; Cancel before any shot opens nothing and unlocks.
		ReflectionHelpers.setStaticField(Scanny.class, "project", null);
		start();
		end(batch());
		assertNull(shadowOf(projects).getNextStartedActivity());
		released();
		// Two shots, Done, the batch options saved as no crop and "none": the pages list of the shots.
		CameraActivity cam = batch(RED, BLUE);
		// The counter shows how many shots this batch has taken.
		assertEquals("2", ((TextView) cam.findViewById(R.id.view_photo_count)).getText().toString());
		end(cam);
		assertEquals(string(R.string.batchoptions), shadowOf(dialog()).getTitle());
		((CheckBox) shadowOf(dialog()).getView().findViewById(R.id.autocrop)).setChecked(false);
		((Spinner) shadowOf(dialog()).getView().findViewById(R.id.processas_spinner)).setSelection(0);
		// Saves the options and starts processing, which completes later; hence the wait for the
		// pages list.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> Pages.class.getName().equals(started(projects)));
		assertEquals(2, rows(open(Pages.class, shadowOf(projects).getNextStartedActivity())));
		for (int i = 0; i < 2; i++) {
			assertTrue(marked(Scanny.getPage(i).getPageFileName(), i == 0 ? RED : BLUE));
			// A width of 640 shows that the page keeps the shot's size, since no crop was asked
			// for.
			assertEquals(640, BitmapFactory.decodeFile(Scanny.getPage(i).getPageFileName()).getWidth());
		}
		released();
		// One shot: Done opens the crop screen on it, whatever options were saved.
		end(batch(BLUE));
		released();
		EditPage crop = open(EditPage.class, shadowOf(projects).getNextStartedActivity());
		// The crop screen works on the current page, whose shot is the BLUE one just taken.
		assertTrue(marked(Scanny.getCurPage().getShotFileName(), BLUE));
		// Finishing the crop saves the page before the next batch starts.
		cropDone(crop);
		// Cancel before any shot, after that cropped page: nothing opens.
		end(batch());
		assertNull(shadowOf(projects).getNextStartedActivity());
		released();
		// Two shots: the batch options again; Later.
		end(batch(RED, BLUE));
		assertEquals(string(R.string.batchoptions), shadowOf(dialog()).getTitle());
		// Later closes the options without processing the shots.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		released();
		// System camera: a good result adds the shot and asks for the next, a cancel ends the batch.
		Prefs.setUseSystemCamera(projects, true);
		shadowOf(projects).clickMenuItem(R.id.camera_id);
		for (int mark : new int[] {BLUE, RED}) {
			// Each round takes the capture request the launcher queued, first after the menu click
			// and then after each good result.
			IntentForResult capture = shadowOf(projects).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
			assertEquals(Scanny.BATCH_SHOT_PICTURE, capture.requestCode);
			// The system camera would write to the file named by EXTRA_OUTPUT, so the test writes
			// the JPEG there itself before returning RESULT_OK.
			FileOutputStream out = new FileOutputStream(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			out.write(Host.photo(640, 480, mark));
			out.close();
			shadowOf(projects).receiveResult(capture.intent, Activity.RESULT_OK, null);
		}
		// Cancelling the request that followed the second shot ends the batch with the two shots
		// taken.
		shadowOf(projects).receiveResult(shadowOf(projects).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, Scanny.getNumPages());
		assertTrue(marked(Scanny.getPage(0).getShotFileName(), BLUE) && marked(Scanny.getPage(1).getShotFileName(), RED));
		assertEquals(string(R.string.batchoptions), shadowOf(dialog()).getTitle());
	}

	@Test
	public void batchPageThatFailsStaysToProcessAndCancelOpensNothing() throws Exception {
		start();
		// The first page's file cannot be written: it is left to be processed, the other is done.
		end(batch(RED, BLUE));
		// The first page's output file is replaced by a directory of the same name, so writing
		// that page fails.
		File blocked = new File(Scanny.getPage(0).getPageFileName());
		blocked.delete();
		blocked.mkdirs();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> Pages.class.getName().equals(started(projects)));
		// Cleared so the final check sees only what the second run starts.
		shadowOf(projects).clearNextStartedActivities();
		ArrayList<Page> left = new ArrayList<Page>();
		// getPagesToProcess fills the list with the pages still waiting.
		Scanny.getProject().getPagesToProcess(left);
		assertEquals(Arrays.asList(Scanny.getPage(0)), left);
		// Back on the progress of five large pages, cropped and enhanced: the run ends, no list opens.
		CameraActivity cam = batch();
		for (int mark : new int[] {RED, BLUE, RED, BLUE, RED})
			cam.onPictureTaken(Host.photo(2400, 1800, mark), cam.camera);
		end(cam);
		((CheckBox) shadowOf(dialog()).getView().findViewById(R.id.autocrop)).setChecked(true);
		((Spinner) shadowOf(dialog()).getView().findViewById(R.id.processas_spinner)).setSelection(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
		// Batch.processPages is null once the run has ended.
		waitFor(() -> Batch.processPages == null);
		// The short sleep and the idle let any result the run posted arrive before the test checks
		// that nothing was started.
		Thread.sleep(200);
		idle();
		assertNull(started(projects));
	}

	@Test
	public void importFromGalleryOpensCropOnIt() throws Exception {
		start();
		shadowOf(projects).clickMenuItem(R.id.load_id);
		// The launcher starts a chooser, and its EXTRA_INTENT holds the GET_CONTENT request for
		// images.
		IntentForResult chooser = shadowOf(projects).getNextStartedActivityForResult();
		Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		// The result carries a media-store Uri made by gallery.
		shadowOf(projects).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(gallery("g.jpg", BLUE)));
		assertEquals(EditPage.class.getName(), started(projects));
		// The launcher finishes itself once it has started the crop screen.
		assertTrue(projects.isFinishing());
		assertEquals(1, Scanny.getNumPages());
		assertTrue(marked(Scanny.getCurPage().getShotFileName(), BLUE));
	}

	@Test
	public void importFromProviderWithoutMediaPathOpensCropOnUriPath() throws Exception {
		start();
		File photo = photo("picked.jpg", RED);
		// dataColumn is passed to Host.fileManagerItem, and both values must lead to the same
		// result.
		for (boolean dataColumn : new boolean[] {false, true}) {
			// A fresh launcher each round, since the previous one has already handed off to the
			// crop screen.
			projects = open(Projects.class, Host.launcher());
			shadowOf(projects).clickMenuItem(R.id.load_id);
			shadowOf(projects).receiveResult(shadowOf(projects).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Host.fileManagerItem(photo, dataColumn)));
			assertEquals(EditPage.class.getName(), started(projects));
			// The shot must be a byte-for-byte copy of the picked file.
			assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(Scanny.getCurPage().getShotFileName()).toPath()));
		}
	}

	@Test
	public void settingsAreHonouredByTheirUsers() throws Exception {
		start();
		Camera camera = Camera.open(0);
		// The device's camera takes pictures up to 8 MP, so every size limit is offered.
		camera.getParameters().set("picture-size-values", "3264x2448,1600x1200");
		camera.release();
		shadowOf(projects).clickMenuItem(R.id.settings);
		IntentForResult open = shadowOf(projects).getNextStartedActivityForResult();
		assertEquals(Scanny.PREFERENCES, open.requestCode);
		Prefs prefs = open(Prefs.class, open.intent);
		ListPreference size = (ListPreference) prefs.findPreference("imagesize");
		// Picks the "800" entry by its index among the entry values, so that value has to be
		// offered.
		size.setValueIndex(Arrays.asList(size.getEntryValues()).indexOf("800"));
		ListPreference quality = (ListPreference) prefs.findPreference("quality");
		// Quality "2" comes first; later the test sets "0" and expects a larger file.
		quality.setValue("2");
		((ListPreference) prefs.findPreference("papersize")).setValue("Letter");
		((CheckBoxPreference) prefs.findPreference("autoselect")).setChecked(false);
		((CheckBoxPreference) prefs.findPreference("vibration")).setChecked(true);
		// A fresh start, Settings never having come back: its in-app camera buzzes on a tap.
		projects = open(Projects.class, Host.launcher());
		CameraActivity cam = batch();
		// Any tap on the camera screen, here the flash button, should buzz now that vibration is
		// on.
		cam.findViewById(R.id.flash).performClick();
		assertTrue(shadowOf((Vibrator) cam.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// Back leaves the camera without any shot.
		cam.onBackPressed();
		// No automatic detection: the crop opens on the whole frame. Found edges are cropped to 800 px.
		File photo = Host.photoFile(projects.getCacheDir(), "big.jpg", 1600, 1200, RED);
		shadowOf(projects).clickMenuItem(R.id.load_id);
		shadowOf(projects).receiveResult(shadowOf(projects).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		EditPage crop = open(EditPage.class, shadowOf(projects).getNextStartedActivity());
		// With automatic selection off, no dialog appears when the crop screen opens.
		assertNull(ShadowDialog.getLatestDialog());
		Point[] corners = new Point[4];
		EditPageView view = (EditPageView) crop.findViewById(R.id.image_view);
		view.getCorners(corners);
		assertEquals(Arrays.asList(new Point(0, 0), new Point(10000, 0), new Point(10000, 10000), new Point(0, 10000)), Arrays.asList(corners));
		// Starts edge detection. The corners change only when detection has finished, so the first
		// x leaving 0 marks that point.
		shadowOf(crop).clickMenuItem(R.id.calculate_id);
		waitFor(() -> {
			view.getCorners(corners);
			return corners[0].x != 0;
		});
		EditImage viewer = cropDone(crop);
		Bitmap page = BitmapFactory.decodeFile(Scanny.getCurPage().getPageFileName());
		// The longer side is limited to the chosen 800 px.
		assertEquals(800, Math.max(page.getWidth(), page.getHeight()));
		// The size at quality "2", kept for comparison below.
		long low = new File(Scanny.getCurPage().getPageFileName()).length();
		// The PDF has Letter pages.
		shadowOf(viewer).clickMenuItem(R.id.share_id);
		// Takes the second item of the share dialog; the share goes out through a chooser whose
		// EXTRA_INTENT holds the send intent with the file in EXTRA_STREAM.
		shadowOf(dialog()).clickOnItem(1);
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text.
		String pdf = new String(Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()), "ISO-8859-1");
		// 612 by 792 points is 8.5 by 11 inches at 72 points per inch.
		assertTrue(pdf.contains("/MediaBox[0 0 612 792]"));
		// High quality: the same page saved again is larger.
		quality.setValue("0");
		// Reopens the crop from the viewer so the page is saved again with the new quality.
		shadowOf(viewer).clickMenuItem(R.id.editpage_id);
		cropDone(open(EditPage.class, shadowOf(viewer).getNextStartedActivity()));
		assertTrue(new File(Scanny.getCurPage().getPageFileName()).length() > low);
		// The system camera takes the launcher's shots.
		((CheckBoxPreference) prefs.findPreference("systemcamera")).setChecked(true);
		shadowOf(projects).clickMenuItem(R.id.camera_id);
		// The camera item now sends ACTION_IMAGE_CAPTURE instead of opening CameraActivity.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(projects).getNextStartedActivityForResult().intent.getAction());
		// Another interface language rebuilds the screen with each setting once.
		int groups = prefs.getPreferenceScreen().getPreferenceCount();
		PreferenceManager.getDefaultSharedPreferences(prefs).edit().putString("language", "de").commit();
		// Rebuilding after the language change must not add a second copy of any group.
		assertEquals(groups, prefs.getPreferenceScreen().getPreferenceCount());
	}

	/** Done on the crop screen; the screen started last, the viewer. */
	private static EditImage cropDone(EditPage crop) throws Exception {
		// The home item acts as Done on the crop screen.
		shadowOf(crop).clickMenuItem(android.R.id.home);
		// Saving finishes the screen only later, so the helper waits for it.
		waitFor(() -> crop.isFinishing());
		Intent last = shadowOf(crop).getNextStartedActivity();
		// Cleared so later checks on this screen do not see earlier intents.
		shadowOf(crop).clearNextStartedActivities();
		assertEquals(EditImage.class.getName(), last.getComponent().getClassName());
		return open(EditImage.class, last);
	}

	@Test
	public void sharedImagesOpenCropOrBecomeNewProject() throws Exception {
		Host.device();
		// A single image shared by ACTION_SEND with a file Uri opens the crop screen on that
		// image.
		Intent one = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo("shared.jpg", RED)));
		projects = open(Projects.class, one);
		assertEquals(EditPage.class.getName(), started(projects));
		assertTrue(marked(Scanny.getCurPage().getShotFileName(), RED));
		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(gallery("b.jpg", BLUE), gallery("r.jpg", RED)));
		// Several images shared by ACTION_SEND_MULTIPLE become one new project, with pages in the
		// order shared.
		Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		projects = open(Projects.class, many);
		Intent next = shadowOf(projects).getNextStartedActivity();
		assertEquals(Pages.class.getName(), next.getComponent().getClassName());
		assertEquals(2, rows(open(Pages.class, next)));
		// The count is read from the saved header, so the project must already be written to disk.
		assertEquals(2, Project.getProject(projects, Scanny.getProject().getFileName()).getNumPagesFromHeader());
		assertTrue(marked(Scanny.getPage(0).getShotFileName(), BLUE) && marked(Scanny.getPage(1).getShotFileName(), RED));
	}

	/** A shared image whose stream breaks partway, as a download that fails: its stream is closed. */
	@Test
	public void sharedImageThatBreaksOffHasItsStreamClosed() throws Exception {
		Host.device();
		// An array, so the anonymous stream can set the flag.
		final boolean[] closed = {false};
		Uri uri = Uri.parse("content://cloud/broken.jpg");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
				new FilterInputStream(new ByteArrayInputStream(Host.photo(640, 480, RED))) {
					public int read(byte[] b, int off, int len) throws IOException {
						// Throws once fewer than 1000 bytes remain, so the image breaks off near
						// its end after earlier reads succeed.
						if (in.available() < 1000)
							throw new IOException("connection lost");
						// Reads in steps of 1000 bytes, whatever len asks for.
						return super.read(b, off, 1000);
					}

					public void close() {
						// Only records the call; the wrapped stream is left alone.
						closed[0] = true;
					}
				});
		Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(uri, gallery("b.jpg", BLUE))));
		projects = open(Projects.class, many);
		// The app must have closed the broken stream itself.
		assertTrue(closed[0]);
		// Only the second, whole image becomes a page.
		assertEquals(1, rows(open(Pages.class, shadowOf(projects).getNextStartedActivity())));
	}
}

package com.mivora.scanny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/** Jobs 1-10: the launcher's grid of saved projects. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
	private static final int RED = Color.rgb(220, 20, 20), BLUE = Color.rgb(20, 20, 220);
	private ActivityController<Projects> controller;
	private Projects projects;

	/** Launches the app, saves a project "Doc i" per mark through Project, comes back to the grid. */
	private void start(int... marks) throws Exception {
		Host.device();
		controller = Robolectric.buildActivity(Projects.class, Host.launcher()).setup();
		projects = controller.get();
		for (int i = 0; i < marks.length; i++) {
			Project p = new Project("");
			p.addPage(photo("in" + i + ".jpg", marks[i]).getPath(), false);
			p.setProjectName("Doc " + i);
		}
		controller.pause().resume();
	}

	private static File photo(String name, int mark) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		return Host.photoFile(dir, name, 640, 480, mark);
	}

	/** A photo as the gallery holds it: an item of the media store. */
	private static Uri gallery(String name, int mark) throws Exception {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		OutputStream out = resolver.openOutputStream(uri);
		out.write(Host.photo(640, 480, mark));
		out.close();
		return uri;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	private GridView grid() {
		return (GridView) projects.findViewById(R.id.listview);
	}

	private ProjectView tile(int i) {
		idle();
		return (ProjectView) grid().getChildAt(i);
	}

	private String title(int i) {
		return tile(i).txtViewTitle.getText().toString();
	}

	private ActionMode mode() {
		return ReflectionHelpers.getField(grid(), "mChoiceActionMode");
	}

	private void action(int id) {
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
		if (text != null)
			((EditText) shadowOf(dialog()).getView()).setText(text);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Whether the mark of a Host photo shows in its colour in a picture made from it. */
	private static boolean marked(Bitmap bm, int mark) {
		int c = bm.getPixel(bm.getWidth() / 2, bm.getHeight() * 65 / 100);
		return Math.abs(Color.red(c) - Color.red(mark)) < 50 && Math.abs(Color.blue(c) - Color.blue(mark)) < 50;
	}

	private static boolean marked(String jpeg, int mark) {
		return marked(BitmapFactory.decodeFile(jpeg), mark);
	}

	private boolean thumbnailShown(int i) {
		Object icon = tile(i).icon.getDrawable();
		return icon instanceof BitmapDrawable && marked(((BitmapDrawable) icon).getBitmap(), title(i).equals("Doc 0") ? RED : BLUE);
	}

	private static String started(Activity a) {
		Intent next = shadowOf(a).peekNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static int rows(Pages pages) {
		return ((ListView) pages.findViewById(R.id.listview)).getCount();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void startShowsGridHintBannerAndRatePrompt() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
		Scanny.showLongTapTooltip = true;
		start(RED, BLUE);
		assertEquals(string(R.string.longtap), toast());
		assertEquals(string(R.string.ratedlgtitle), shadowOf(dialog()).getTitle());
		assertTrue(((ViewGroup) projects.findViewById(R.id.adsplace)).getChildAt(0) instanceof com.google.ads.AdView);
		assertEquals(2, grid().getCount());
		assertEquals(new HashSet<String>(Arrays.asList("Doc 0", "Doc 1")), new HashSet<String>(Arrays.asList(title(0), title(1))));
		waitFor(() -> thumbnailShown(0) && thumbnailShown(1));
		for (int i = 0; i < 2; i++) {
			assertEquals("1", tile(i).txtPages.getText().toString());
			assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()), tile(i).txtViewDescription.getText().toString());
		}
	}

	@Test
	public void tapOpensThePagesOfTheProject() throws Exception {
		start(RED, BLUE);
		String name = title(1);
		tile(1).performClick();
		Intent next = shadowOf(projects).getNextStartedActivity();
		assertEquals(Pages.class.getName(), next.getComponent().getClassName());
		assertEquals(1, rows(open(Pages.class, next)));
		assertEquals(name, Scanny.getProject().getProjectName());
		assertTrue(marked(Scanny.getPage(0).getPageFileName(), name.equals("Doc 0") ? RED : BLUE));
	}

	@Test
	public void longPressSelectsAndSelectAllChecksAll() throws Exception {
		start(RED, BLUE);
		assertTrue(tile(0).performLongClick());
		assertTrue(tile(0).isChecked());
		assertEquals(Arrays.asList(true, false), Projects.mSelected);
		assertEquals("1 selected", mode().getTitle().toString());
		action(R.id.menu_select_all);
		assertEquals(Arrays.asList(true, true), Projects.mSelected);
		assertTrue(tile(0).isChecked() && tile(1).isChecked());
	}

	@Test
	public void deleteRemovesSelectedProjectsOrSaysNoneSelected() throws Exception {
		start(RED, BLUE);
		tile(0).performLongClick();
		ActionMode mode = mode();
		// Unchecking the last tile ends the mode, so taps never reach Delete with nothing selected:
		// a Delete tap that comes after it is handed to the mode's listener.
		tile(0).performClick();
		AbsListView.MultiChoiceModeListener listener = ReflectionHelpers.getField(grid(), "mMultiChoiceModeCallback");
		listener.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_delete));
		assertEquals(string(R.string.projnotsel), toast());
		ArrayList<String> files = new ArrayList<String>(Projects.mFileList);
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
	public void mergeJoinsSelectedProjectsOrNeedsTwo() throws Exception {
		start(RED, BLUE);
		tile(0).performLongClick();
		action(R.id.menu_merge);
		assertEquals(string(R.string.cantmerge), toast());
		ArrayList<String> files = new ArrayList<String>(Projects.mFileList);
		int last = title(1).equals("Doc 0") ? RED : BLUE;
		action(R.id.menu_select_all);
		action(R.id.menu_merge);
		assertEquals(string(R.string.mergenewname), shadowOf(dialog()).getTitle());
		answer("Both");
		assertEquals(1, grid().getCount());
		assertEquals("Both", title(0));
		assertFalse(new File(files.get(0)).exists() || new File(files.get(1)).exists());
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
		assertEquals(old, ((EditText) shadowOf(dialog()).getView()).getText().toString());
		answer("Invoices");
		assertEquals("Invoices", Project.getProject(projects, Projects.mFileList.get(0)).getProjectName());
		assertEquals("Invoices", title(0));
	}

	@Test
	public void batchCaptureWithInAppAndSystemCamera() throws Exception {
		start();
		// In-app camera, two shots: Done, batch options, processing, the pages list.
		shadowOf(projects).clickMenuItem(R.id.camera_id);
		CameraActivity cam = open(CameraActivity.class, shadowOf(projects).getNextStartedActivity());
		cam.onPictureTaken(Host.photo(640, 480, RED), cam.camera);
		cam.onPictureTaken(Host.photo(640, 480, BLUE), cam.camera);
		assertEquals("2", ((TextView) cam.findViewById(R.id.view_photo_count)).getText().toString());
		cam.findViewById(R.id.done_cancel).performClick();
		assertTrue(cam.isFinishing());
		assertEquals(string(R.string.batchoptions), shadowOf(dialog()).getTitle());
		answer(null);
		waitFor(() -> Pages.class.getName().equals(started(projects)));
		assertEquals(2, rows(open(Pages.class, shadowOf(projects).getNextStartedActivity())));
		for (int i = 0; i < 2; i++) {
			assertTrue(marked(Scanny.getPage(i).getShotFileName(), i == 0 ? RED : BLUE));
			Bitmap page = BitmapFactory.decodeFile(Scanny.getPage(i).getPageFileName());
			int c = page.getPixel(page.getWidth() / 2, page.getHeight() * 65 / 100);
			// Cropped to the page and made black and white by the default preset.
			assertTrue(page.getWidth() < 640 && Math.abs(Color.red(c) - Color.blue(c)) < 40);
		}
		// One shot: Done opens the crop screen on it.
		shadowOf(projects).clickMenuItem(R.id.camera_id);
		cam = open(CameraActivity.class, shadowOf(projects).getNextStartedActivity());
		cam.onPictureTaken(Host.photo(640, 480, RED), cam.camera);
		cam.findViewById(R.id.done_cancel).performClick();
		assertEquals(EditPage.class.getName(), shadowOf(projects).getNextStartedActivity().getComponent().getClassName());
		// System camera: a good result adds the shot and asks for the next, a cancel ends the batch.
		Prefs.setUseSystemCamera(projects, true);
		shadowOf(projects).clickMenuItem(R.id.camera_id);
		for (int mark : new int[] {BLUE, RED}) {
			IntentForResult capture = shadowOf(projects).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
			assertEquals(Scanny.BATCH_SHOT_PICTURE, capture.requestCode);
			FileOutputStream out = new FileOutputStream(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			out.write(Host.photo(640, 480, mark));
			out.close();
			shadowOf(projects).receiveResult(capture.intent, Activity.RESULT_OK, null);
		}
		shadowOf(projects).receiveResult(shadowOf(projects).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, Scanny.getNumPages());
		assertTrue(marked(Scanny.getPage(0).getShotFileName(), BLUE) && marked(Scanny.getPage(1).getShotFileName(), RED));
		assertEquals(string(R.string.batchoptions), shadowOf(dialog()).getTitle());
	}

	@Test
	public void importFromGalleryOpensCropOnIt() throws Exception {
		start();
		shadowOf(projects).clickMenuItem(R.id.load_id);
		IntentForResult chooser = shadowOf(projects).getNextStartedActivityForResult();
		Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		shadowOf(projects).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(gallery("g.jpg", BLUE)));
		assertEquals(EditPage.class.getName(), started(projects));
		assertTrue(projects.isFinishing());
		assertEquals(1, Scanny.getNumPages());
		assertTrue(marked(Scanny.getCurPage().getShotFileName(), BLUE));
	}

	@Test
	public void settingsAreStoredAndReadByTheirUsers() throws Exception {
		start();
		Camera camera = Camera.open(0);
		// The device's camera takes pictures up to 8 MP, so every size limit is offered.
		camera.getParameters().set("picture-size-values", "3264x2448,1600x1200");
		camera.release();
		shadowOf(projects).clickMenuItem(R.id.settings);
		IntentForResult open = shadowOf(projects).getNextStartedActivityForResult();
		assertEquals(Prefs.class.getName(), open.intent.getComponent().getClassName());
		assertEquals(Scanny.PREFERENCES, open.requestCode);
		Prefs prefs = open(Prefs.class, open.intent);
		ListPreference size = (ListPreference) prefs.findPreference("imagesize");
		size.setValueIndex(Arrays.asList(size.getEntryValues()).indexOf("800"));
		((ListPreference) prefs.findPreference("quality")).setValue("1");
		((ListPreference) prefs.findPreference("papersize")).setValue("Letter");
		((CheckBoxPreference) prefs.findPreference("autoselect")).setChecked(false);
		((CheckBoxPreference) prefs.findPreference("vibration")).setChecked(true);
		((CheckBoxPreference) prefs.findPreference("systemcamera")).setChecked(true);
		assertEquals(50, Prefs.getQuality(projects));
		float[] paper = new float[2];
		Prefs.getPaperSize(projects, paper);
		assertTrue(paper[0] == 8.5f && paper[1] == 11f);
		assertFalse(Prefs.getAutoSelect(projects));
		assertTrue(Prefs.getVibration(projects) && Prefs.useSystemCamera(projects));
		// A fresh start honours the saved size limit without Settings coming back first.
		assertEquals(0, Scanny.maxResolution);
		Robolectric.buildActivity(Projects.class, Host.launcher()).setup();
		assertEquals(800, Scanny.maxResolution);
	}

	@Test
	public void sharedImagesOpenCropOrBecomeNewProject() throws Exception {
		Host.device();
		Intent one = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo("shared.jpg", RED)));
		projects = open(Projects.class, one);
		assertEquals(EditPage.class.getName(), started(projects));
		assertTrue(marked(Scanny.getCurPage().getShotFileName(), RED));
		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(gallery("b.jpg", BLUE), gallery("r.jpg", RED)));
		Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		projects = open(Projects.class, many);
		Intent next = shadowOf(projects).getNextStartedActivity();
		assertEquals(Pages.class.getName(), next.getComponent().getClassName());
		assertEquals(2, rows(open(Pages.class, next)));
		assertEquals(2, Project.getProject(projects, Scanny.getProject().getFileName()).getNumPagesFromHeader());
		assertTrue(marked(Scanny.getPage(0).getShotFileName(), BLUE) && marked(Scanny.getPage(1).getShotFileName(), RED));
	}
}

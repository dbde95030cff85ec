/*
 * Drives the app's screens under Robolectric. Each screen is built through a full lifecycle from
 * the intent the previous one started. The test then calls the camera callback or clicks menu
 * items and views, and reads results from toasts, shadows, preferences and the files written.
 * Saved scans are read back through new Project objects, to check what reached storage rather than
 * what is held in memory. Tests that change static settings (camera availability, the focus delay,
 * the licence flag, the default locale) put them back afterwards.
 */
package com.mivora.scanny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.mivora.scanny.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The camera screen, the public calls, the licence check and the banner. */
@RunWith(RobolectricTestRunner.class)
public class CameraCallsTest {
	private static Projects start(Intent intent) {
		Host.device();
		return Robolectric.buildActivity(Projects.class, intent).setup().get();
	}

	/** Projects receiving a share of photos, one per mark colour. */
	private static Projects share(int... marks) throws Exception {
		Host.device();
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// One 400×300 photo per mark goes to external storage as in<mark>.jpg, and its file URI
		// joins the list.
		for (int mark : marks)
			uris.add(Uri.fromFile(Host.photoFile(Environment.getExternalStorageDirectory(), "in" + mark + ".jpg", 400, 300, mark)));
		// A multiple-image share addressed to Projects, carrying the image list as EXTRA_STREAM.
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(RuntimeEnvironment.getApplication(), Projects.class)
				.setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		return start(intent);
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Pops the intent that from started and fails unless it targets cls, then brings that
		// activity through setup with the same intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String tip() {
		// The app's toasts use a custom view, so the text is read from its message view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	private static int icon(Activity activity, int id) {
		// Gives the drawable resource the button's image was created from, so a change of icon
		// shows as a different R.drawable id.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String flashPref() {
		// An empty string means no flash mode has been stored.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("flashmode", "");
	}

	private static void assertMark(String file, int mark) {
		Bitmap bitmap = BitmapFactory.decodeFile(file);
		// Samples the middle column at 65% of the height; each channel must be within 60 of the
		// mark, loose enough for a photo decoded from JPEG.
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() * 65 / 100);
		assertTrue(Math.abs(Color.red(pixel) - Color.red(mark)) < 60 && Math.abs(Color.green(pixel) - Color.green(mark)) < 60
				&& Math.abs(Color.blue(pixel) - Color.blue(mark)) < 60);
	}

	// Single mode (the pages list's camera item) opens the crop on the shot; batch mode adds and counts.
	@Test
	public void takesPictures() throws Exception {
		Projects projects = share(Color.RED);
		Pages pages = next(projects, Pages.class);
		shadowOf(pages).clickMenuItem(R.id.camera_id);
		CameraActivity camera = next(pages, CameraActivity.class);
		camera.onPictureTaken(Host.photo(400, 300, Color.GREEN), camera.camera);
		assertTrue(camera.isFinishing());
		next(camera, EditPage.class);
		// The shared photo plus the new shot make two pages in the current scan.
		assertEquals(2, Scanny.getNumPages());
		assertMark(Scanny.getCurPage().getShotFileName(), Color.GREEN);

		shadowOf(projects).clickMenuItem(R.id.camera_id);
		camera = next(projects, CameraActivity.class);
		camera.onPictureTaken(Host.photo(400, 300, Color.BLUE), camera.camera);
		assertEquals("1", ((TextView) camera.findViewById(R.id.view_photo_count)).getText().toString());
		assertFalse(camera.isFinishing());
		// A new Project read from its file shows what the batch actually stored.
		Project batch = new Project(Scanny.getProject().getFileName());
		assertEquals(1, batch.getNumPages());
		assertMark(batch.getPage(0).getPageFileName(), Color.BLUE);
	}

	// A shot that cannot be written (the storage is gone) is reported and not passed on; a batch goes on.
	@Test
	public void unwrittenShotIsNotPassedOn() throws Exception {
		Projects projects = share(Color.RED);
		Pages pages = next(projects, Pages.class);
		shadowOf(pages).clickMenuItem(R.id.camera_id);
		CameraActivity camera = next(pages, CameraActivity.class);
		File shots = new File(Scanny.GetShotsFolder());
		// The folder is emptied first, because deleting a directory that still holds files fails;
		// without the folder, the next shot cannot be written.
		for (File file : shots.listFiles())
			file.delete();
		shots.delete();
		camera.onPictureTaken(Host.photo(400, 300, Color.GREEN), camera.camera);
		assertEquals(camera.getString(R.string.cantsdcard), tip());
		assertTrue(camera.isFinishing());
		// A canceled result, nothing started and a page count still at 1 show that the failed shot
		// was neither added nor handed on.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		assertNull(shadowOf(camera).getNextStartedActivity());
		assertEquals(1, Scanny.getNumPages());

		shots.mkdirs();
		shadowOf(projects).clickMenuItem(R.id.camera_id);
		camera = next(projects, CameraActivity.class);
		// Removed again after the batch camera opened, so only the first shot fails; mkdirs before
		// the second lets that one through.
		shots.delete();
		camera.onPictureTaken(Host.photo(400, 300, Color.GREEN), camera.camera);
		assertEquals(camera.getString(R.string.cantsdcard), tip());
		shots.mkdirs();
		camera.onPictureTaken(Host.photo(400, 300, Color.BLUE), camera.camera);
		assertEquals("1", ((TextView) camera.findViewById(R.id.view_photo_count)).getText().toString());
		// Page 0 is the blue shot, so the failed green one left no page behind.
		assertMark(new Project(Scanny.getProject().getFileName()).getPage(0).getPageFileName(), Color.BLUE);
	}

	/** The device's camera while another app holds it: it cannot be opened. */
	@Implements(Camera.class)
	public static class HeldCamera extends ShadowCamera {
		/**
		 * Static so the test can switch it on before resume; it is cleared in finally.
		 */
		static boolean held;

		@Implementation
		protected static Camera open(int id) {
			// A RuntimeException is what the activity gets back from the open.
			if (held)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(id);
		}
	}

	// Leaving while a shot waits for focus ends it and brings the controls back; coming back while
	// another app holds the camera shows the message and closes the screen.
	@Test
	@Config(shadows = HeldCamera.class)
	public void leaveWhileFocusingThenCameraHeld() throws Exception {
		// A 50 ms focus wait keeps the polling below short; finally restores 15000 for the other
		// tests.
		ReflectionHelpers.setStaticField(CameraActivity.class, "AUTOFOCUS_DELAY", 50);
		try {
			Projects projects = start(Host.launcher());
			shadowOf(projects).clickMenuItem(R.id.camera_id);
			ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
					shadowOf(projects).getNextStartedActivity()).setup().pause().resume();
			CameraActivity camera = controller.get();
			View shoot = camera.findViewById(R.id.shoot);
			shoot.performClick();
			// The shoot button hides while the shot waits for focus.
			assertEquals(View.INVISIBLE, shoot.getVisibility());
			controller.pause();
			// Polls for up to 250 × 20 ms = 5 s, running queued main-thread work each round, until
			// the controls are visible again.
			for (int i = 0; i < 250 && shoot.getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertEquals(View.VISIBLE, shoot.getVisibility());
			HeldCamera.held = true;
			// Resuming has to reopen the camera, which the shadow now refuses.
			controller.resume();
			assertTrue(camera.isFinishing());
			assertEquals(camera.getString(R.string.cantcustomcamera), ShadowToast.getTextOfLatestToast());
			// The batch it was shooting for has ended: the launcher's orientation is free again.
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, projects.getRequestedOrientation());
		} finally {
			HeldCamera.held = false;
			ReflectionHelpers.setStaticField(CameraActivity.class, "AUTOFOCUS_DELAY", 15000);
		}
	}

	// Flash auto -> off -> on -> auto, stored and taken up by the next camera.
	@Test
	public void flashCyclesAndIsRemembered() {
		Projects projects = start(Host.launcher());
		// The same Parameters object is read after each click to see the mode the screen set;
		// torch is on offer, so the expected cycle shows it being skipped.
		Camera.Parameters params = Camera.open(0).getParameters();
		shadowOf(params).setSupportedFlashModes("auto", "off", "on", "torch");
		shadowOf(projects).clickMenuItem(R.id.camera_id);
		CameraActivity camera = next(projects, CameraActivity.class);
		assertEquals("auto", params.getFlashMode());
		// Five clicks from auto run off, on, auto, off, on, so the last stored mode is on.
		for (String mode : new String[] { "off", "on", "auto", "off", "on" }) {
			camera.findViewById(R.id.flash).performClick();
			assertEquals(mode, params.getFlashMode());
			assertEquals(mode, flashPref());
		}
		assertEquals(R.drawable.flash_on_rot_btn, icon(camera, R.id.flash));
		// Resetting to auto means the next screen can only show on by reading the stored
		// preference.
		params.setFlashMode("auto");
		shadowOf(projects).clickMenuItem(R.id.camera_id);
		camera = next(projects, CameraActivity.class);
		assertEquals("on", params.getFlashMode());
		assertEquals(R.drawable.flash_on_rot_btn, icon(camera, R.id.flash));
	}

	// With [off, torch] the flash stays off instead of switching to torch.
	@Test
	public void flashNeverTorch() {
		Projects projects = start(Host.launcher());
		Camera.Parameters params = Camera.open(0).getParameters();
		shadowOf(params).setSupportedFlashModes("off", "torch");
		// Starting from off, with only torch besides it, the click changes neither the mode nor
		// the stored preference.
		params.setFlashMode("off");
		shadowOf(projects).clickMenuItem(R.id.camera_id);
		CameraActivity camera = next(projects, CameraActivity.class);
		camera.findViewById(R.id.flash).performClick();
		assertEquals("off", params.getFlashMode());
		assertEquals("", flashPref());
	}

	// The orientation lock holds the controls; Cancel turns into Done after a shot.
	@Test
	public void orientationLockAndDoneCancel() {
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accel);
		Projects projects = start(Host.launcher());
		shadowOf(projects).clickMenuItem(R.id.camera_id);
		CameraActivity camera = next(projects, CameraActivity.class);
		View lock = camera.findViewById(R.id.orientation), flash = camera.findViewById(R.id.flash);
		lock.performClick();
		// Gravity along negative x arrives while the lock is on, and the flash control's rotation
		// must stay 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { -9.8f, 0, 0 }).build());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0f, flash.getRotation(), 0);
		lock.performClick();
		// After unlocking, the same reading turns the controls to −90° within a second of looper
		// time.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(-90f, flash.getRotation(), 0);

		assertEquals(R.drawable.camera_cancel_btn, icon(camera, R.id.done_cancel));
		camera.onPictureTaken(Host.photo(400, 300, Color.RED), camera.camera);
		// The first shot swaps the cancel icon for the done icon.
		assertEquals(R.drawable.camera_done_rot_btn, icon(camera, R.id.done_cancel));
	}

	@Test
	public void helpShowsAssetPage() throws Exception {
		Projects projects = start(Host.launcher());
		Scanny.help(projects, "index.html");
		HelpActivity help = next(projects, HelpActivity.class);
		WebView web = (WebView) help.findViewById(R.id.webview);
		// The web view must load the packaged help page, and that asset must hold at least one
		// byte.
		assertEquals("file:///android_asset/help/index.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(help.getAssets().open("help/index.html").read() != -1);
	}

	// No pages -> the message; two pages -> a named two-page PDF in the PDF folder.
	@Test
	public void savesScanAsPdf() throws Exception {
		Projects projects = start(Host.launcher());
		// A fresh, empty project makes the save refuse with a message instead of asking for a
		// name.
		Scanny.newProject();
		Scanny.saveScanAsPDF(projects);
		assertEquals(projects.getString(R.string.scannopagesave), tip());

		projects = share(Color.RED, Color.BLUE);
		// A device language with its own digits: the PDF's numbers stay ASCII.
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("ar"));
		Scanny.saveScanAsPDF(projects);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Receipts");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Restored only after the dialog's work has run, so the save itself ran under Arabic.
		Locale.setDefault(locale);
		File pdf = new File(Scanny.GetPDFFolder() + "Receipts.pdf");
		// ISO-8859-1 maps each byte to one char, so string indices equal byte offsets in the file.
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF"));
		// Splitting on the page marker gives three pieces for exactly two page objects.
		assertEquals(3, text.split("/Type/Page/").length);
		assertTrue(text.contains("/Count 2>>"));
		String[] end = text.split("startxref\r\n");
		// The line after startxref is the byte offset of the xref table; finding xref at that
		// offset shows the number is plain ASCII digits and correct.
		assertTrue(text.startsWith("xref", Integer.parseInt(end[1].split("\r\n")[0])));
		// The confirming tip ends with the PDF's path.
		assertTrue(tip().endsWith(pdf.getPath()));
	}

	// The app's tips in both styles, one after the other on one screen.
	@Test
	public void tipsInBothStyles() {
		Projects projects = start(Host.launcher());
		ToolTip.show(projects, "one", 0, false);
		ToolTip.showVertical(projects, "two", 0, false);
		// The vertical style puts an image, not text, in the message view, and that image must
		// have a drawable.
		assertTrue(((ImageView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getDrawable() != null);
		ToolTip.show(projects, "three", 0, true);
		// A later text-style tip replaces it and shows its own text.
		assertEquals("three", tip());
	}

	// Three saved projects; next walks through all and wraps, prev walks back.
	@Test
	public void nextAndPrevProject() throws Exception {
		share(Color.RED);
		// With a single saved project there is nowhere to move, so nextProject reports false.
		assertFalse(Scanny.nextProject());
		share(Color.GREEN);
		share(Color.BLUE);
		String[] seen = new String[4];
		seen[0] = Scanny.getProject().getFileName();
		for (int i = 1; i < 4; i++) {
			assertTrue(Scanny.nextProject());
			seen[i] = Scanny.getProject().getFileName();
			// Every project made by a share holds one page.
			assertEquals(1, Scanny.getNumPages());
		}
		assertEquals(seen[0], seen[3]);
		// Three steps over three projects return to the start after visiting each one once.
		assertEquals(3, new HashSet<String>(Arrays.asList(seen)).size());
		assertTrue(Scanny.prevProject());
		// Going back from seen[3], which is seen[0], lands on seen[2] and then seen[1].
		assertEquals(seen[2], Scanny.getProject().getFileName());
		assertTrue(Scanny.prevProject());
		assertEquals(seen[1], Scanny.getProject().getFileName());
	}

	@Test
	public void moresoftOpensStoreList() {
		Projects projects = start(Host.launcher());
		Scanny.moresoft(projects);
		Intent intent = shadowOf(projects).getNextStartedActivity();
		// The store search opens through a view intent.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=pub:mivora", intent.getDataString());
	}

	// No licence dialog as built; when asked, the stand-in refuses and the app closes.
	@Test
	public void licenceCheck() throws Exception {
		start(Host.launcher());
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Turns the licence check on; finally turns it off so other tests launch without it.
		Scanny.usePitLVL = true;
		try {
			Projects projects = start(Host.launcher());
			// Polls for up to 500 × 10 ms = 5 s, running main-thread work, until the dialog
			// appears.
			for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Authentification error!", shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			// Confirming the refusal closes the launcher.
			assertTrue(projects.isFinishing());
		} finally {
			Scanny.usePitLVL = false;
		}
	}

	private static void assertBanner(Activity activity) {
		LinearLayout place = (LinearLayout) activity.findViewById(R.id.adsplace);
		// Exactly one child, an AdView, so the banner is added once per screen.
		assertEquals(1, place.getChildCount());
		assertTrue(place.getChildAt(0) instanceof AdView);
	}

	@Test
	public void bannerInEachScreen() throws Exception {
		Projects projects = share(Color.RED);
		assertBanner(projects);
		Pages pages = next(projects, Pages.class);
		assertBanner(pages);
		ListView list = (ListView) pages.findViewById(R.id.listview);
		// Clicking the first row opens the viewer on that page.
		list.getChildAt(0).performClick();
		assertBanner(next(pages, EditImage.class));
	}
}

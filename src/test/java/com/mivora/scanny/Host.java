/*
 * Test fixtures that stand in for a device and its outside world: device() sets up the Robolectric
 * shadows so storage is mounted and one back camera exists, and launcher() gives the intent the
 * system would start the app with. fileManagerItem() registers a fake content provider and returns
 * a Uri served by it. photo() draws a synthetic camera shot, photoFile() stores one on disk, and
 * screenshot() saves an activity's window as a PNG. All methods are static and keep no state of
 * their own; what they set up lives in Robolectric's shadows.
 */
package com.mivora.scanny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Path;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part, as a device gives it: mounted storage and a back camera. Shared by the tests and
 * the start classes of both apps.
 */
public final class Host {
	/**
	 * No instances; only the static helpers are used.
	 */
	private Host() {
	}

	/**
	 * Call this before building an activity, because the storage state, the camera feature and the
	 * camera list are shadow state that the activity reads when it is created.
	 */
	public static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers the info under camera id 0, so the first camera that is opened faces back.
		ShadowCamera.addCameraInfo(0, info);
	}

	/** The launcher intent of the running app, as the system starts it. */
	public static Intent launcher() {
		// PackageManager returns null if the package declares no launcher activity.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return intent;
	}

	/**
	 * A file manager's item for the file: its Uri's path is the file's path, and its provider knows no
	 * media path: with dataColumn it has that column but no row, else only the name column.
	 */
	public static Uri fileManagerItem(final File file, final boolean dataColumn) {
		// The provider is registered under the authority "files", which matches the Uri built
		// below. Its query ignores every argument, so each Uri resolves the same way.
		ShadowContentResolver.registerProviderInternal("files", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// With dataColumn the cursor has a "_data" column but no rows, so a lookup finds
				// nothing. Otherwise it has only a "_display_name" column, holding one row with
				// the file's name.
				MatrixCursor cursor = new MatrixCursor(new String[] {dataColumn ? "_data" : "_display_name"});
				if (!dataColumn)
					cursor.addRow(new Object[] {file.getName()});
				return cursor;
			}

			// Reports JPEG for every Uri, whatever file it names.
			public String getType(Uri uri) {
				return "image/jpeg";
			}

			// The write operations do nothing; the item can only be read.
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		return Uri.parse("content://files" + file.getPath());
	}

	/** Draws the activity's window into a PNG under target/ and returns the file. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The decor view must already be laid out. A width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory. If "target" does not exist,
		// FileOutputStream throws FileNotFoundException.
		File file = new File("target", name + ".png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * A photo as a camera takes it: a light page, tilted, on a dark table, with a dark stripe of
	 * "text" and a corner mark of the given colour so that pages tell apart. Corners of the page:
	 * (w/8, h/10), (w*7/8, h/6), (w/10, h*9/10), (w*9/10, h*5/6).
	 */
	public static byte[] photo(int w, int h, int mark) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The dark "table" fills the whole frame first; later draws paint over it.
		canvas.drawColor(Color.rgb(40, 30, 25));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(235, 235, 225));
		Path page = new Path();
		// The corners are traced clockwise: top-left, top-right, bottom-right, bottom-left. For
		// 300x400 they are (37.5, 40), (262.5, 66.7), (270, 333.3) and (30, 360).
		page.moveTo(w / 8f, h / 10f);
		page.lineTo(w * 7 / 8f, h / 6f);
		page.lineTo(w * 9 / 10f, h * 5 / 6f);
		page.lineTo(w / 10f, h * 9 / 10f);
		page.close();
		canvas.drawPath(page, paint);
		paint.setColor(Color.rgb(20, 20, 20));
		// The text stripe spans 30% to 70% of the width and 45% to 50% of the height, so it lies
		// inside the page.
		canvas.drawRect(w * 0.3f, h * 0.45f, w * 0.7f, h * 0.5f, paint);
		paint.setColor(mark);
		// The mark spans 40–60% of the width and 60–70% of the height. Its centre, at 50% and 65%,
		// is the point PagesTest samples.
		canvas.drawRect(w * 0.4f, h * 0.6f, w * 0.6f, h * 0.7f, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90 is lossy, so readers must allow the colours to drift.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The photo written to a file. */
	public static File photoFile(File dir, String name, int w, int h, int mark) throws Exception {
		// An existing file of the same name is overwritten.
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(photo(w, h, mark));
		out.close();
		return file;
	}
}

/*
 * Opens one device camera, shows its live preview in a surface, and saves each captured JPEG to a
 * path from Scanny.NewShotName. createCamera chooses the camera and sets picture size, flash,
 * focus and JPEG quality; initCamera binds and starts the preview once the surface exists or the
 * activity resumes. A shot runs takePicture, then an optional autofocus guarded by a 15 s timer,
 * then camera.takePicture and onPictureTaken. Single mode then finishes, while batch mode restarts
 * the preview and updates counters. The pictureTaken flag allows one capture per attempt, and an
 * orientation listener rounds device tilt to 90° steps to rotate controls and set the JPEG
 * rotation.
 */
package com.mivora.scannypaid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.mivora.scanny.PreviewFrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own surface, preview, click, autofocus and picture callback, so all camera events
 * arrive on this instance and share its fields.
 */
@SuppressLint("NewApi")
public class CameraActivity extends Activity implements SurfaceHolder.Callback, PreviewCallback,
		OnClickListener, AutoFocusCallback, PictureCallback {

	private SurfaceView preview;
	private SurfaceHolder surfaceHolder;
	/**
	 * Null whenever no camera is open; onPause releases it and resets it to null so onResume
	 * reopens it.
	 */
	Camera camera = null;
	/**
	 * Written by findCamera; createCamera reads its own local copy of the returned id.
	 */
	private int cameraId;
	ImageButton shotBtn, flashBtn, done_cancelBtn;
	CompoundButton orientationBtn;
	private PreviewFrameLayout previewFrame;
	/**
	 * Kept at least 1, even when zoom is unsupported or the camera reports 0.
	 */
	int maxZoom;
	/**
	 * Cleared in createCamera; when true, capture switches focus to auto first and a batch shot
	 * restores continuous-picture focus.
	 */
	boolean isContiniousFocus;
	private CameraOrientationEventListener mOrientationEventListener;
	/**
	 * Intent extra keys read in onCreate; both default to false.
	 */
	static final String CREATE_NEW_DOC = "CreateNewDoc";
	static final String BATCH_MODE = "BatchMode";
	boolean batchMode;
	boolean createNewDoc;

	private Vibrator vibrator;

	private TextView photoCountView;
	/**
	 * The camera's supported flash modes, or null when none are reported; nextFlash and
	 * updateFlashIcons read it.
	 */
	List<String> flashModes;

	Timer autoFocusTimer = null;
	/**
	 * Milliseconds to wait for autofocus before stopAutoFocus shoots anyway.
	 */
	private static int AUTOFOCUS_DELAY = 15000; // 15 sec

	Timer takePictureTimer = null;
	/**
	 * Milliseconds to wait for onPictureTaken before takePictureTimeOut restores the controls.
	 */
	private static int TAKEPICTURE_DELAY = 15000; // 15 sec
	/**
	 * True only after setPreviewDisplay succeeded; onPause stops the preview only then, and
	 * takePicture refuses to shoot without it.
	 */
	private boolean previewSetted = false;
	/**
	 * Reset at the start of every takePicture; whichever path sets it first shoots, and any later
	 * path skips, so one attempt gives one capture.
	 */
	private boolean pictureTaken = false;

	boolean hasAutoFocus;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		batchMode = getIntent().getBooleanExtra(BATCH_MODE, false);
		createNewDoc = getIntent().getBooleanExtra(CREATE_NEW_DOC, false);
		mOrientationEventListener = new CameraOrientationEventListener();

		Scanny.setLanguage(this);

		setContentView(R.layout.camera);

		shotBtn = (ImageButton) findViewById(R.id.shoot);
		shotBtn.setOnClickListener(this);

		photoCountView = (TextView) findViewById(R.id.view_photo_count);
		FontUtils.setFont(photoCountView, FontUtils.Roboto.BOLD_CONDENSED);

		orientationBtn = (CompoundButton) findViewById(R.id.orientation);
		orientationBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mOrientationEventListener.setLocked(isChecked);
					}
				});

		done_cancelBtn = (ImageButton) findViewById(R.id.done_cancel);
		done_cancelBtn.setOnClickListener(this);

		flashBtn = (ImageButton) findViewById(R.id.flash);
		flashBtn.setOnClickListener(this);

		// Runs before any camera is opened, so flashModes is still null and the flash button is
		// hidden until updateFlashIcons runs again below.
		updateIcons();

		boolean hasFrontCamera = false;
		boolean hasBackCamera = false;
		// Each feature check is guarded separately; any exception or NoSuchMethodError leaves its
		// flag false.
		try {
			hasBackCamera = getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA);
		} catch (Exception e) {

		} catch (NoSuchMethodError e) {

		}
		try {
			hasFrontCamera = getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FRONT);
		} catch (Exception e) {

		} catch (NoSuchMethodError e) {

		}

		boolean hasCamera = hasFrontCamera || hasBackCamera;
		// With no camera only a toast is shown; the surface callback and vibrator are never set
		// up, so no preview starts.
		if (!hasCamera) {
			Toast.makeText(this,
					getString(R.string.cantcamera), Toast.LENGTH_LONG).show();
		} else {
			// createCamera may already have called finish if the camera would not open.
			createCamera();
			updateFlashIcons();

			preview = (SurfaceView) findViewById(R.id.preview);
			previewFrame = (PreviewFrameLayout) findViewById(R.id.id_camera);

			surfaceHolder = preview.getHolder();
			surfaceHolder.addCallback(this);
			// Push buffers lets the camera write preview frames directly into this surface.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Orientation tracking runs only while the activity is started.
		mOrientationEventListener.enable();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mOrientationEventListener.disable();
	}

	private int findCamera() {

		// -1 means no match; the first back-facing camera by index wins, otherwise the first
		// front-facing one.
		cameraId = -1;
		try {
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++) {
				CameraInfo info = new CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
					cameraId = i;
					break;
				}
			}
			if (cameraId == -1) {
				for (int i = 0; i < numberOfCameras; i++) {
					CameraInfo info = new CameraInfo();
					Camera.getCameraInfo(i, info);
					if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
						cameraId = i;
						break;
					}
				}
			}
		} catch (NoSuchMethodError e) {
			// On platforms lacking these camera APIs, -1 makes createCamera fall back to the
			// no-argument Camera.open().
			return -1;
		}

		return cameraId;
	}

	private void createCamera() {

		// Any preview binding belongs to the previous camera instance, so it is marked unset.
		previewSetted = false;
		camera = null;

		int cameraId = findCamera();
		try {
			if (cameraId == -1)
				camera = Camera.open(); // back
			else
				camera = Camera.open(cameraId);
		} catch (Exception e) {
			camera = null;
		}
		// Any exception from Camera.open is treated like a null result.
		if (camera == null) {
			Toast.makeText(this,
					getString(R.string.cantcustomcamera), Toast.LENGTH_LONG).show();
			finish();
			// A batch ends here as on Cancel, so the launcher's orientation is released.
			if (batchMode)
				Batch.stopBatch();
		} else {
			Parameters params = camera.getParameters();

			if (params.isZoomSupported())
				maxZoom = params.getMaxZoom();
			else
				maxZoom = 1;
			// Guards against a camera that reports zoom support with a maximum of 0.
			if (maxZoom == 0)
				maxZoom = 1;

			// Set picture resolution
			// Set optimal size picture
			Size oldSize = params.getPictureSize();
			List<Size> sizes = params.getSupportedPictureSizes();
			int sizeCount = 0;
			if (sizes != null)
				sizeCount = sizes.size();
			// 0 means "largest available"; otherwise the smallest size whose longer side still
			// exceeds maxsize is chosen. With longer sides 640, 1280, 2048 and 3264 and maxsize
			// 1600, only 2048 (diff 448) and 3264 (diff 1664) qualify, so 2048 wins.
			int maxsize = Prefs.getMaxImageSize(CameraActivity.this);
			// If no size exceeds maxsize, the last listed size is used; with a null or empty list
			// index is -1 and the size is left alone.
			int index = sizeCount - 1;
			int bestDiff;
			if (maxsize == 0)
				bestDiff = 0;
			else
				bestDiff = 1000000;
			for (int i = 0; i < sizeCount; i++) {

				// get the size that is closest to the size you need
				int h = sizes.get(i).height;
				int w = sizes.get(i).width;
				int maxDimension = Math.max(h, w);

				if (maxsize == 0) {
					if (maxDimension > bestDiff) {
						bestDiff = maxDimension;
						index = i;
					}
				} else if (maxDimension > maxsize) // do not use low
													// resolutions in
													// automodes
				{
					int diff = maxDimension - maxsize;
					if (diff < bestDiff) {
						bestDiff = diff;
						index = i;
					}
				}
			}
			if (index != -1) {
				Size res = sizes.get(index);
				try {
					params.setPictureSize(res.width, res.height);
					camera.setParameters(params);
				} catch (Exception e) {
					// Reverting the local params keeps the rejected size out of the later
					// setParameters calls that reuse this object.
					params.setPictureSize(oldSize.width, oldSize.height);
				}
			}

			// Set FlashMode
			flashModes = params.getSupportedFlashModes();
			// An empty saved mode means none was chosen yet, so auto flash is tried when
			// supported; otherwise the saved mode is applied and a rejection is ignored.
			String oldFlash = Prefs.getFlashMode(this);
			if (oldFlash.length() == 0) {
				// no saved mode: prefer auto flash if supported
				oldFlash = params.getFlashMode();
				if (flashModes != null
						&& flashModes.indexOf(Camera.Parameters.FLASH_MODE_AUTO) != -1) {
					try {
						params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						camera.setParameters(params);
					} catch (Exception e) {
						params.setFlashMode(oldFlash);
					}
				}
			} else {
				try {
					params.setFlashMode(oldFlash);
					camera.setParameters(params);
				} catch (Exception e) {
				}
			}
			// Set FocusMode
			List<String> modes = params.getSupportedFocusModes();
			hasAutoFocus = false;
			isContiniousFocus = false;
				// Only plain auto focus is enabled; hasAutoFocus then makes takePicture focus
				// before shooting.
				if (modes != null
						&& modes.indexOf(Camera.Parameters.FOCUS_MODE_AUTO) != -1) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					hasAutoFocus = true;
				}
			// Set save quality
			try
			{
				params.setPictureFormat(ImageFormat.JPEG);
				params.setJpegQuality(Prefs.getQuality(this));
				camera.setParameters(params);
			}
			catch(Exception e)
			{
				hasAutoFocus = false;
			}

		}
	}

	protected void onResume() {
		// On first resume the camera from onCreate is still open and the preview starts in
		// surfaceCreated; after onPause it is reopened and bound here.
		if (camera == null) {
			createCamera();
			// createCamera has finished the activity if the camera could not be opened.
			if (camera != null)
				initCamera();
		}
		super.onResume();
	}

	protected void onPause() {
		if (camera != null) {
			// Stops the preview only if one was bound, and clears the callback first so no frame
			// arrives during release.
			if (previewSetted) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
			}
			camera.release();
			previewSetted = false;
			camera = null;
		}
		super.onPause();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	private void initCamera() {
		if (camera == null)
			createCamera();
		// If binding the display fails, previewSetted stays false and takePicture refuses to
		// shoot, although startPreview is still called below.
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(this);
			previewSetted = true;
		} catch (IOException exception) {
		}

		Size previewSize = camera.getParameters().getPreviewSize();
		// The frame layout takes the preview's width-to-height ratio, e.g. 1280x720 gives about
		// 1.78, so the preview is not stretched.
		double aspect = (double) previewSize.width / previewSize.height;
		previewFrame.setAspectRatio(aspect);

		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		initCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera previewCamera) {
	}

	@Override
	public void onClick(View v) {
		// A 50 ms vibration on every button when the preference is on and a vibrator was obtained.
		if (Prefs.getVibration(CameraActivity.this)) {
			if (vibrator != null)
				vibrator.vibrate(50);
		}
		switch (v.getId()) {
		case R.id.shoot:
			takePicture();
			break;
		case R.id.done_cancel:
			// Ending the camera in batch mode also ends the batch.
			finish();
			if (batchMode) {
				Batch.stopBatch();
			}
			break;
		case R.id.flash:
			nextFlash();
			break;
		}
	}

	private void startTakePicture() {
		// The fallback timer is armed before focusing so a focus callback that never comes still
		// leads to a shot after 15 s.
		startWaitAutoFocus();
		camera.autoFocus(this);
	}

	// ================================================================
	// takePicture timer:
	synchronized void startWaitTakePicture() {
		takePictureTimer = new Timer(); // At this line a new Thread will be
										// created
		TimerTask task;
		// The Handler belongs to the thread that starts the wait, so the timeout runs there rather
		// than on the Timer's own thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				takePictureTimeOut();
			}
		};
		task = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0); // picture was not taken in time
			}
		};
		takePictureTimer.schedule(task, TAKEPICTURE_DELAY); // delay in
															// milliseconds
	}

	synchronized void stopWaitTakePicture() {
		if (takePictureTimer != null)
			takePictureTimer.cancel();
		// A null takePictureTimer also means no capture is pending, which onAutoFocus checks
		// before shooting.
		takePictureTimer = null;
	}

	synchronized void takePictureTimeOut() {
		ToolTip.show(this, getString(R.string.cantcustomcamera),
				Toast.LENGTH_SHORT, false);

		showProgress(false);
		updateDoneCancelBtn();

		takePictureTimer = null;
	}

	// ================================================================
	// main:
	private void takePicture() {
		pictureTaken = false;
		// Without a bound preview nothing is captured; only the tooltip appears and the controls
		// stay visible.
		if (!previewSetted) {
			ToolTip.show(this, getString(R.string.cantcustomcamera),
					Toast.LENGTH_SHORT, false);
		} else {
			if (batchMode) {

			}
			showProgress(true);

		// Without autofocus the rotation is set and the shot taken at once, with no capture
		// timeout armed.
		if (hasAutoFocus) {
			startTakePicture();
		} else {
				updateCameraRotation();
				
			if (!pictureTaken) {
				pictureTaken = true;
				shootSound();
				System.gc();
				camera.takePicture(null, null, this);
			}
		}
		}
	}

	public void shootSound() {
		// here when the picture is taken, play the default camera shoot sound

		int volume;
		AudioManager audioManager;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// A muted notification stream is treated as a silenced shutter; MediaPlayer.create returns
		// null if the sound cannot be loaded.
		volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		if (volume != 0) // shutter sound is enabled
		{
			MediaPlayer shootMP = MediaPlayer.create(this, Uri
					.parse("file:///system/media/audio/ui/camera_click.ogg"));
			if (shootMP != null)
				shootMP.start();
		}
	}

	// ================================================================
	// AutoFocus timer:
	synchronized void stopAutoFocus() {
		// If onPause has released the camera, the attempt ends as a failed focus does.
		if (autoFocusTimer != null && camera == null)
			onAutoFocus(false, camera);
		// A null timer means onAutoFocus already handled this attempt, so a timeout message that
		// still arrives does nothing.
		if (autoFocusTimer != null) {
			autoFocusTimer = null;

			updateCameraRotation();
			
			if (!pictureTaken) {
				pictureTaken = true;
				shootSound();
				System.gc();
				// The preview callback is removed before capture so no frames are delivered during
				// it.
				camera.setPreviewCallback(null);
				camera.takePicture(null, null, this);
				startWaitTakePicture();
			}
		}
	}

	synchronized void startWaitAutoFocus() {
		autoFocusTimer = new Timer(); // At this line a new Thread will be
										// created
		TimerTask task;
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				stopAutoFocus();
			}
		};
		task = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0); // autofocus did not finish in
				// time, take the picture anyway
			}
		};
		autoFocusTimer.schedule(task, AUTOFOCUS_DELAY); // delay in
														// milliseconds
	}

	synchronized void stopWaitAutoFocus() {
		if (autoFocusTimer != null)
			autoFocusTimer.cancel();
		autoFocusTimer = null;
	}

	public void onAutoFocus(boolean success, Camera camera) {
		if (success) {
			// A success is acted on only when no capture is pending, so a late focus result after
			// the timeout path shot does not shoot again.
			if (takePictureTimer == null) {
				stopWaitAutoFocus();
				
				updateCameraRotation();
				
				if (!pictureTaken) {
					if (isContiniousFocus) {
						Camera.Parameters params = camera.getParameters();
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						camera.setParameters(params);
					}
					pictureTaken = true;
					shootSound();
					System.gc();
					camera.takePicture(null, null, CameraActivity.this);
					startWaitTakePicture();
				}
			}
		} else {
			// A failed focus cancels the fallback timer and restores the controls without
			// shooting.
			stopWaitAutoFocus();

			showProgress(false);
			updateDoneCancelBtn();
		}
	}

	private void updateCameraRotation() {
		Parameters params = camera.getParameters();
		// Adds 90° to the rounded device orientation, e.g. 0 gives 90 and 270 gives 0, and passes
		// it as the JPEG rotation; a rejection is ignored.
		int degree = (mOrientationEventListener.getOrientation() + 90) % 360;
		params.setRotation(degree);
		try {
			camera.setParameters(params);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {

		// Cancels the capture timeout first so takePictureTimeOut cannot run after this shot.
		stopWaitTakePicture();

		String path = Scanny.NewShotName();

		// A write failure is shown and its partial file removed; no result is set and nothing is
		// passed on.
		boolean saved = false;
		try {
			File file = new File(path);
			FileOutputStream os = new FileOutputStream(file);
			try {
				os.write(data);
			} finally {
				os.close();
			}
			saved = true;
		} catch (Exception e) {
			new File(path).delete();
			ToolTip.show(this, getString(R.string.cantsdcard), Toast.LENGTH_SHORT, false);
		}

		// RESULT_OK with an empty intent is set only for a saved file; a failed write leaves the
		// result unset.
		Intent intent = new Intent();
		if (saved)
			setResult(RESULT_OK, intent);

		// Single mode opens the saved image and closes; batch mode counts it and stays open for
		// the next shot.
		if (!batchMode) {
			if (saved)
				Scanny.loadImageNoCopy(this, path, createNewDoc);
			finish();
		} else {
			if (saved)
				Batch.addBatchImage();

			showProgress(false);
			updateDoneCancelBtn();
			updatePhotoCounter();

			// The preview stops after a capture, so it is rebound and restarted for the next batch
			// shot; an IOException is ignored.
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.setPreviewCallback(this);
				camera.startPreview();
				if (isContiniousFocus) {
					Camera.Parameters params = camera.getParameters();
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					camera.setParameters(params);
				}
			} catch (IOException exception) {
			}
		}
	}

	void updateDoneCancelBtn() {
		if (batchMode) {
            // In batch mode, once at least one shot is counted the button turns into Done; before
            // that it shows Cancel.
            if (Batch.getShotNumber() > 0)
            {
				done_cancelBtn.setVisibility(View.VISIBLE);
                done_cancelBtn.setImageResource(R.drawable.camera_done_rot_btn);
            }
            else
                done_cancelBtn.setImageResource(R.drawable.camera_cancel_btn);
		} else {
            done_cancelBtn.setImageResource(R.drawable.camera_cancel_btn);
		}
	}

	private void updatePhotoCounter() {
		Project project = Scanny.getProject();
		// Shows the current project's page count, or an empty text when there is no project.
		photoCountView.setText(project == null ? "" : Integer.toString(project
				.getNumPages()));
	}

	void nextFlash() {
		if (flashModes != null && flashModes.size() != 0) {
			String mode = null;
			Camera.Parameters params = camera.getParameters();
			String oldFlash = params.getFlashMode();
			// Steps forward from the current mode, wrapping to 0, and stops at the first auto, off
			// or on mode. With modes [off, auto, on, torch] and current on, torch is skipped and
			// off is chosen.
			int index = flashModes.indexOf(oldFlash);
			int i = index;
			do {
				i++;
				if (i >= flashModes.size())
					i = 0;
				if (i == index)
					break;
				mode = flashModes.get(i);
				if (mode.equals(Camera.Parameters.FLASH_MODE_AUTO)
						|| mode.equals(Camera.Parameters.FLASH_MODE_OFF)
						|| mode.equals(Camera.Parameters.FLASH_MODE_ON))
					break;
				mode = null;
			} while (true);
			if (mode != null) {
				try {
					params.setFlashMode(mode);
					camera.setParameters(params);
					// The mode is saved only after the camera accepts it; on rejection the icon is
					// left unchanged.
					Prefs.setFlashMode(CameraActivity.this, mode);
				} catch (Exception e) {
					return;
				}
				updateFlashIcons();
			}
		}
	}

	void updateFlashIcons() {
		// the flash button is shown only for the auto, off and on modes
		if (flashModes == null
				|| (flashModes.indexOf(Camera.Parameters.FLASH_MODE_AUTO) == -1
						&& flashModes
								.indexOf(Camera.Parameters.FLASH_MODE_OFF) == -1 && flashModes
							.indexOf(Camera.Parameters.FLASH_MODE_ON) == -1)) {
			findViewById(R.id.flash).setVisibility(View.INVISIBLE);
		} else if (camera != null) {
			int icon = -1;
			Camera.Parameters params = camera.getParameters();
			String mode = params.getFlashMode();
			if (mode.equals(Camera.Parameters.FLASH_MODE_AUTO))
                icon = R.drawable.flash_auto_rot_btn;
			else if (mode.equals(Camera.Parameters.FLASH_MODE_OFF))
                icon = R.drawable.flash_off_rot_btn;
			else if (mode.equals(Camera.Parameters.FLASH_MODE_ON))
                icon = R.drawable.flash_on_rot_btn;
			// Any other current mode, such as torch, hides the button.
			if (icon == -1) {
				findViewById(R.id.flash).setVisibility(View.INVISIBLE);
			} else {
					flashBtn.setImageResource(icon);
				flashBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	void updateIcons() {
		updateFlashIcons();
		updateDoneCancelBtn();
	}

	private final class CameraOrientationEventListener extends
			OrientationEventListener {
		public CameraOrientationEventListener() {
			super(CameraActivity.this);
		}

		public static final int ORIENTATION_HYSTERESIS = 5;

		/**
		 * While locked, rotation updates are frozen, but the raw reading is still stored so
		 * unlocking applies the latest one at once.
		 */
		private boolean mIsLocked = false;
		private int mRawOrientation = 0;
		private int mOrientation = 0;

		public boolean isLocked() {
			return mIsLocked;
		}

		public void setLocked(boolean isLocked) {
			if (mIsLocked != isLocked) {
				mIsLocked = isLocked;
				if (!mIsLocked) {
					onOrientationChanged(mRawOrientation);
				}
			}
		}

		public int getOrientation() {
			return mOrientation;
		}

		@Override
		public void onOrientationChanged(int orientation) {
			mRawOrientation = orientation;
			// Unknown readings, such as a device lying flat, are ignored.
			if (!mIsLocked && (orientation != ORIENTATION_UNKNOWN)) {
				int newOrientation = roundOrientation(orientation, mOrientation);
				if (newOrientation != mOrientation) {
					mOrientation = newOrientation;
					updateRotation();
				}
			}
		}

		private void updateRotation() {
			startRotation(flashBtn);
			startRotation(orientationBtn);
			startRotation(done_cancelBtn);
			startRotation(shotBtn);
				startRotation(photoCountView, -90);
		}

		/**
		 * Rounds to the nearest 90° only after the reading moves at least 50° from the current
		 * value, measured around the circle. With history 0, a reading of 40 keeps 0, 60 gives
		 * (60+45)/90*90 = 90, and 310 gives 270.
		 */
		private int roundOrientation(int orientation, int orientationHistory) {
			boolean changeOrientation;
			if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
				changeOrientation = true;
			} else {
				int dist = Math.abs(orientation - orientationHistory);
				dist = Math.min(dist, 360 - dist);
				changeOrientation = (dist >= 50);
			}

			if (changeOrientation) {
				return ((orientation + 45) / 90 * 90) % 360;
			}
			return orientationHistory;
		}

		private void startRotation(final View view) {
			startRotation(view, 0);
		}

		private void startRotation(final View view, final int additionalRotation) {
			view.clearAnimation();

			int currentRotation = Math.round(view.getRotation());

			// Computes the turn to angle -mOrientation plus the extra offset and wraps it into
			// ±180 so views turn the short way. From 0 with orientation 270, -270 becomes +90.
			int deltaRotation = (-mOrientation + additionalRotation - currentRotation)
					% 360;
			if (Math.abs(deltaRotation) > 180) {
				deltaRotation += (deltaRotation > 0) ? -360 : 360;
			}

			final int rotation = currentRotation + deltaRotation;
			view.animate().rotation(rotation).withEndAction(new Runnable() {
				@Override
				public void run() {
					// Once the animation ends, the stored angle is reduced modulo 360 so repeated
					// turns do not make it grow without bound.
					view.setRotation(rotation % 360);
				}
			}).start();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by Back ends a batch just as the Cancel button does.
		if (batchMode) {
			Batch.stopBatch();
		}
	}

	void showProgress(boolean show) {
		// While a shot is in progress only the progress indicator shows, so no second shot can
		// start; restoring shows every control, and callers then call updateDoneCancelBtn to set
		// the button icon.
		if (show) {
			shotBtn.setVisibility(View.INVISIBLE);
			photoCountView.setVisibility(View.INVISIBLE);
			orientationBtn.setVisibility(View.INVISIBLE);
			done_cancelBtn.setVisibility(View.INVISIBLE);
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
		} else {
			shotBtn.setVisibility(View.VISIBLE);
			photoCountView.setVisibility(View.VISIBLE);
			orientationBtn.setVisibility(View.VISIBLE);
			done_cancelBtn.setVisibility(View.VISIBLE);
			findViewById(R.id.progress).setVisibility(View.GONE);
		}
	}
}

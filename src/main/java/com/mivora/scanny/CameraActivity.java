/*
 * Runs a photo-capture screen on the legacy android.hardware.Camera API. createCamera opens a back
 * camera, or else a front one, and sets its picture size, flash, focus and JPEG settings;
 * initCamera then shows the preview at the preview's aspect ratio. A shot runs takePicture, then
 * autofocus when the camera has it (with a timeout that shoots anyway), then camera.takePicture
 * with a second timeout, and onPictureTaken writes the JPEG. In single mode the image is passed on
 * and the activity finishes; in batch mode it is counted and the preview restarts. The timers post
 * back through Handlers, and the pictureTaken flag stops a second capture within one attempt.
 */
package com.mivora.scanny;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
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
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener, Camera.AutoFocusCallback, Camera.PictureCallback {
	/**
	 * Intent extra keys read in onCreate: batch mode keeps the screen open after each shot, and
	 * the new-document flag is passed to Scanny.loadImageNoCopy.
	 */
	static final String BATCH_MODE = "BatchMode";
	static final String CREATE_NEW_DOC = "CreateNewDoc";


	/**
	 * Null whenever no camera is open, including after onPause releases it; onResume and
	 * initCamera test this to reopen.
	 */
	Camera camera = null;

	boolean hasAutoFocus;
	boolean isContiniousFocus;
    private int cameraId;
	/**
	 * Set to 1 when zoom is unsupported or reports 0, so it is never 0.
	 */
	int maxZoom;
    /**
     * May be null when the camera reports no flash modes; nextFlash and updateFlashIcons check for
     * that.
     */
    List<String> flashModes;

    private TextView photoCountView;
    boolean batchMode;
	boolean createNewDoc;

	private SurfaceView preview;

	private PreviewFrameLayout previewFrame;

	private SurfaceHolder surfaceHolder;

	ImageButton shotBtn;
	CompoundButton orientationBtn;
	ImageButton done_cancelBtn;
	ImageButton flashBtn;

	private Vibrator vibrator;

	private CameraOrientationEventListener mOrientationEventListener;

	Timer autoFocusTimer = null;

	/**
	 * 1500 * 10 = 15000 ms to wait for an autofocus callback before stopAutoFocus shoots without
	 * it.
	 */
	private static int AUTOFOCUS_DELAY = 1500 * 10; 
	/**
	 * 15000 ms to wait for onPictureTaken before takePictureTimeOut restores the controls.
	 */
	private static int TAKEPICTURE_DELAY = 1500 * 10; 

	/**
	 * True only once the preview display and callback are attached; onPause stops the preview only
	 * then, and takePicture refuses to shoot while it is false.
	 */
	private boolean previewSetted = false;
	/**
	 * Reset at the start of each takePicture; every path that calls camera.takePicture sets it
	 * first, so one attempt can't capture twice.
	 */
	private boolean pictureTaken = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    this.batchMode = getIntent().getBooleanExtra(BATCH_MODE, false);
	    this.createNewDoc = getIntent().getBooleanExtra(CREATE_NEW_DOC, false);
	    mOrientationEventListener = new CameraOrientationEventListener();
	    Scanny.setLanguage(this);
		setContentView(R.layout.camera);
	    shotBtn = (ImageButton) findViewById(R.id.shoot);
	    shotBtn.setOnClickListener(this);
	    photoCountView = (TextView) findViewById(R.id.view_photo_count);
        FontUtils.setFont(photoCountView, FontUtils.Roboto.BOLD_CONDENSED);

        orientationBtn = (CompoundButton) findViewById(R.id.orientation);
        orientationBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While locked, button rotation and the JPEG rotation from updateCameraRotation
                // stay at the last orientation.
                mOrientationEventListener.setLocked(isChecked);
            }
        });

        done_cancelBtn = (ImageButton) findViewById(R.id.done_cancel);
	    done_cancelBtn.setOnClickListener(this);
	    flashBtn = (ImageButton) findViewById(R.id.flash);
	    flashBtn.setOnClickListener(this);
	    // The camera is not open yet, so flashModes is null and the flash button stays hidden
	    // until updateFlashIcons runs again after createCamera.
	    updateIcons();

    	// Each feature query sits in its own try, so an exception or a missing method just leaves
    	// that flag false; with neither flag set, only a message is shown and no preview is wired.
    	boolean hascam = false, hasFrontCam = false, hasRearCam = false;
        try {
        	hasRearCam = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	    } catch (Exception e) {
	    } catch (NoSuchMethodError e) {
	    }
        try {
        	hasFrontCam = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	    } catch (Exception e) {
	    } catch (NoSuchMethodError e) {
	    }
        hascam = hasFrontCam || hasRearCam;
        if (!hascam)
        {
        	Toast.makeText(this, getString(R.string.cantcamera), Toast.LENGTH_LONG).show();
        }
        else
        {
	        // createCamera may already have called finish(); the surface callback is still
	        // registered below.
	        createCamera();
	        updateFlashIcons();
			preview = (SurfaceView) findViewById(R.id.preview);
			previewFrame = (PreviewFrameLayout) findViewById(R.id.id_camera);
			surfaceHolder = preview.getHolder();
			surfaceHolder.addCallback(this);
			// Older platforms need push buffers for a surface that shows a camera preview.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		mOrientationEventListener.enable();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mOrientationEventListener.disable();
	};


    // Prefers a back-facing camera, falls back to a front-facing one; -1 if none found
    private int findCamera()
    {   try
	    {
	        cameraId = -1;
	        int numCams = 0;
	        int type = Camera.CameraInfo.CAMERA_FACING_BACK;

		    // If this API method is missing, the NoSuchMethodError catch returns -1 and
		    // createCamera falls back to Camera.open().
		    numCams = Camera.getNumberOfCameras();// Find the ID of the desired camera
        	type = Camera.CameraInfo.CAMERA_FACING_BACK;
        	for (int i = 0; i < numCams; i++) 
        	{
               	Camera.CameraInfo info = new Camera.CameraInfo();
               	Camera.getCameraInfo(i, info);
               	if (info.facing == type) {
               		cameraId = i;
               		break;
               	}
        	}
        	if (cameraId == -1)
        	{
            	type = Camera.CameraInfo.CAMERA_FACING_FRONT;
            	for (int i = 0; i < numCams; i++) 
            	{
                   	Camera.CameraInfo info = new Camera.CameraInfo();
                   	Camera.getCameraInfo(i, info);
                   	if (info.facing == type) {
                   		cameraId = i;
                   		break;
                   	}
            	}
        	}
        	return (cameraId);
	    }
	    catch (NoSuchMethodError e)
	    {
    		return(-1);
	    }
    }

	/**
	 * Opens the camera and applies each setting through its own setParameters call, so a rejected
	 * setting falls back without losing the ones before it. On failure it shows a message and
	 * finishes the activity.
	 */
	private void createCamera() 
	{
		previewSetted = false;
    	camera = null;
    	int camid = findCamera();
    	try 
    	{
	    	// The no-argument Camera.open() is used when findCamera found no camera by facing.
	    	if (camid == -1)
	    	{
	    		camera = Camera.open();
	    	}
	    	else
	    	{
	    		camera = Camera.open(camid);
	    	}
    	} 
    	catch (Exception e) 
    	{
    		camera = null;
    	}
    	if (camera == null) 
    	{
    		Toast.makeText(this, getString(R.string.cantcustomcamera), Toast.LENGTH_LONG).show();
    		finish();
    		// A batch ends here as on Cancel, so the launcher's orientation is released.
    		if (batchMode)
    			Batch.stopBatch();
    	}
     
        else
        {
        	int i;
        	Parameters params = camera.getParameters();
        	if (params.isZoomSupported())
        	{
        		maxZoom = params.getMaxZoom();
        	}
        	else
        	{
        		maxZoom = 1;
        	}
        	if (maxZoom == 0)
        	{
        		maxZoom = 1;
        	}
        	// Kept so the previous size can be put back into params if the chosen one is rejected.
        	Size oldSize = params.getPictureSize();
        	List<Size> sizes = params.getSupportedPictureSizes();
        	int sizeCount = 0;
        	if (sizes != null)
        	{
            	sizeCount = sizes.size();
        	}
        	int maxsize = Prefs.getMaxImageSize(this);
        	// ind starts at the last index, so when a limit is set and no size exceeds it, the
        	// last listed size is used; with no sizes at all, ind is -1 and the size is left
        	// alone.
        	int ind = sizeCount - 1;
        	int currdiff = 0;
    		if (maxsize == 0)
    		{
    			currdiff = 0;
    		}
    		else
    		{
    			currdiff = 1000000;
    		}
        	// Without a size limit pick the largest picture size, otherwise the smallest one above the limit
        	for (i=0; i < sizeCount; i++)
        	{
				// Example with a 2000 limit and sizes 2592x1944, 2048x1536, 1600x1200: s is 2592,
				// 2048 and 1600, the differences are 592 and 48, so 2048x1536 is chosen and 1600
				// is skipped.
				int s = Math.max(sizes.get(i).height, sizes.get(i).width);
        		if (maxsize == 0)
        		{
	        		if (s > currdiff)
	        		{
	        			currdiff = s;
	        			ind = i;
	        		}
        		}
        		else
        		{
        			if (s > maxsize)
        			{
        				if (s - maxsize < currdiff)
        				{
	        				currdiff = s - maxsize;
	        				ind = i;
        				}
        			}
        		}
        	}
        	if (ind != -1)
        	{
        		Size res = sizes.get(ind);
        		try
        		{
	        		// If the camera rejects the size, params gets the old size back, so the later
	        		// setParameters calls don't send the rejected value again.
	        		params.setPictureSize(res.width, res.height);
	                camera.setParameters(params);
        		}
        		catch (Exception e)
        		{
	                params.setPictureSize(oldSize.width, oldSize.height);
        		}
        	}
        	flashModes = params.getSupportedFlashModes();

            String oldFlash = Prefs.getFlashMode(this);
            // An empty preference means no flash mode was ever chosen: auto is applied when
            // supported, otherwise the camera's current mode stays.
            if (oldFlash.length() == 0)
            {
            	oldFlash = params.getFlashMode();
            	if (flashModes != null && flashModes.indexOf(Parameters.FLASH_MODE_AUTO) != -1)
            	{
            		try
            		{
		                params.setFlashMode(Parameters.FLASH_MODE_AUTO);
		                camera.setParameters(params);
            		}
            		catch (Exception e)
            		{
		                params.setFlashMode(oldFlash);
            		}
            	}
            }
            else
            {
            	try
            	{
	                params.setFlashMode(oldFlash);
	                camera.setParameters(params);
            	}
        		catch (Exception e)
        		{
        			
        		}
            }
            // hasAutoFocus turns true only when auto focus is listed; the setParameters below
            // actually applies it.
            List<String> modes = params.getSupportedFocusModes();
            hasAutoFocus = false;
            isContiniousFocus = false;
            if (modes != null)
            {
        		if (modes.indexOf(Camera.Parameters.FOCUS_MODE_AUTO) != -1) 
        		{
	                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	                hasAutoFocus = true;
    	        }
            }
            try
            {
	            params.setPictureFormat(ImageFormat.JPEG);
	            params.setJpegQuality(Prefs.getQuality(this));
    		    camera.setParameters(params);
            }
    		catch (Exception e) 
    		{
	            // If the combined setParameters fails, autofocus is not trusted and shots are
	            // taken without focusing.
	            hasAutoFocus = false;
            }
        }
    }
    
    @Override
    protected void onResume() 
    {
        if (camera == null)
        {
            createCamera();
            // createCamera has finished the activity if the camera could not be opened.
            if (camera != null)
        		initCamera();
        }
        super.onResume();
    }
    
    @Override
    protected void onPause() 
    { 
    	// The preview callback is cleared and the preview stopped before release; nulling the
    	// field makes onResume reopen the camera.
    	if (camera != null)
    	{
    		if (previewSetted)
    		{
        		camera.setPreviewCallback(null);
        		camera.stopPreview();
    		}
    		camera.release();
    		previewSetted = false;
    		camera = null;
    	}
        super.onPause();
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}
	
	/**
	 * Attaches the preview to the surface, sizes the frame to the preview aspect and starts the
	 * preview. Example: a 640x480 preview gives 640 / 480 = 1.333. If setPreviewDisplay throws,
	 * previewSetted stays false and takePicture refuses to shoot.
	 */
	private void initCamera()
	{
        if (camera == null)
        	createCamera();
        try 
        {
        	camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            previewSetted = true;
        } 
        catch (IOException e) 
        {
        }
        Size previewSize = camera.getParameters().getPreviewSize();
        double aspect = (double) previewSize.width / previewSize.height;
        previewFrame.setAspectRatio(aspect);
        camera.startPreview();

	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
        initCamera();
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) 
	{
	}
	
	@Override
	public void onClick(View v) 
	{
        // 50 ms vibration on every button press when the preference is on.
        if (Prefs.getVibration(this))
        {
	        if (vibrator != null)
	        {
	        	vibrator.vibrate(50);
	        }
        }
		switch (v.getId())
		{
		case R.id.shoot:
			takePicture();
			break;
		// Done and cancel share one action; in batch mode the batch is also stopped.
		case R.id.done_cancel:
			finish();
			if (batchMode)
			{
				Batch.stopBatch();
			}
			break;
		case R.id.flash:
		    nextFlash();
			break;
		}
	}
	
	/**
	 * The timeout is armed before autoFocus, so a focus callback that never arrives still ends in
	 * a shot through stopAutoFocus.
	 */
	private void startTakePicture()
	{
        startWaitAutoFocus();
    	camera.autoFocus(this);
	}

	Timer takePictureTimer = null;
	
	/**
	 * Timer runs its task on its own thread; the Handler, made with no looper argument, binds to
	 * the calling thread's looper, so takePictureTimeOut runs on that thread. Each call replaces
	 * the timer, and stopWaitTakePicture cancels it.
	 */
	synchronized void startWaitTakePicture()
	{
        takePictureTimer = new Timer();
	    final Handler handler = new Handler()
	    {
		   @Override
		   public void handleMessage(Message msg) 
	       {
	    	   takePictureTimeOut();
	       }
		};
	    TimerTask tt = new TimerTask()
	    {
	       @Override
	       public void run()
	       {
	           handler.sendEmptyMessage(0);
	       }
	    };
	   takePictureTimer.schedule(tt, TAKEPICTURE_DELAY);
	}
	
	synchronized void stopWaitTakePicture()
	{
		if (takePictureTimer != null)
		{
			takePictureTimer.cancel();
		}
		takePictureTimer = null;
	}

	/**
	 * The capture itself is not cancelled; a late onPictureTaken is still handled normally.
	 */
	synchronized void takePictureTimeOut()
	{
		ToolTip.show(this, getString(R.string.cantcustomcamera), Toast.LENGTH_SHORT, false);
		showProgress(false);
        updateDoneCancelBtn();
    	takePictureTimer = null;
		return;
	}

	private void takePicture()
	{
		pictureTaken = false;
		if (!previewSetted)
		{
			ToolTip.show(this, getString(R.string.cantcustomcamera), Toast.LENGTH_SHORT, false);
			return;
		}
    	if (batchMode)
    	{
    	}
    	showProgress(true);
    	if (hasAutoFocus)
    	{
    		startTakePicture();
    	}
    	else
    	{
    		// Without autofocus the shot is taken at once, and no takePicture timeout is armed on
    		// this path.
    		updateCameraRotation();
			if (!pictureTaken)
			{
				pictureTaken = true;
				shootSound();
				System.gc();
               	camera.takePicture(null, null, this);
			}
    	}
	}

	public void shootSound()
	{
	    boolean sound = true;
	    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	    // Muted notification volume silences the shutter sound; MediaPlayer.create returns null
	    // when the file can't be opened, and nothing plays.
	    if (volume == 0)
	    {
	        sound = false;
	    }
	    if (sound)
	    {
	        MediaPlayer shootMP = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
	        if (shootMP != null)
	        {
	            shootMP.start();
	        }
	        
	    }
	}

	synchronized void stopAutoFocus() 
	{
		// A null timer means onAutoFocus has already handled this attempt, so the timeout does
		// nothing. If onPause has released the camera, the attempt ends as a failed focus does.
		if (autoFocusTimer != null && camera == null)
			onAutoFocus(false, camera);
		// Timeout path: shoots unfocused, clears the preview callback first, then arms the picture
		// timeout.
		if (autoFocusTimer != null)
		{
			autoFocusTimer = null;
			updateCameraRotation();
			if (!pictureTaken)
			{
				pictureTaken = true;
				shootSound();
        		System.gc(); 
        		camera.setPreviewCallback(null); 
            	camera.takePicture(null, null, this);
				startWaitTakePicture();
			}
		}
	}
 	
    /**
     * Same pattern as startWaitTakePicture, but the Handler calls stopAutoFocus after
     * AUTOFOCUS_DELAY.
     */
    synchronized void startWaitAutoFocus() {
        autoFocusTimer = new Timer();
	    final Handler handler = new Handler()
	    {
	       @Override
	       public void handleMessage(Message msg) 
		   {
	           stopAutoFocus();
	       }
	    };
        TimerTask tt = new TimerTask()
	    {
	       @Override
	       public void run()
	       {
	           handler.sendEmptyMessage(0);
	       }
	    };
	    autoFocusTimer.schedule(tt, AUTOFOCUS_DELAY);
    }
 	
	/**
	 * Nulling the field marks the attempt as handled, so a timeout message already queued finds
	 * null in stopAutoFocus and does nothing.
	 */
	synchronized void stopWaitAutoFocus()
	{
		if (autoFocusTimer != null)
		{
			autoFocusTimer.cancel();
		}
		autoFocusTimer = null;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) 
	{
    	// A success that arrives while takePictureTimer is set (a capture already started by the
    	// timeout) is ignored. A failure cancels the wait and restores the controls without
    	// shooting, so the user must press again.
    	if (success)
    	{
    		if (takePictureTimer == null)
    		{
    			stopWaitAutoFocus();
    			updateCameraRotation();
    			if (!pictureTaken)
    			{
	                if (isContiniousFocus)
	                {
	                	Parameters para = camera.getParameters();
	                	para.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	                	camera.setParameters(para);
	                }

    				pictureTaken = true;
    				shootSound();
        			System.gc(); 
            		camera.takePicture(null, null, this);
					startWaitTakePicture();
    			}
    		}
    	}
    	else 
    	{
    		stopWaitAutoFocus();
    		showProgress(false);
            updateDoneCancelBtn();
    	}
	}

    private void updateCameraRotation() {
        Camera.Parameters params = camera.getParameters();
        // Example: orientation 0 gives rotation 90, and 270 gives (270 + 90) % 360 = 0. A rejected
        // rotation is ignored and the previous one is used.
        int rotation = (mOrientationEventListener.getOrientation() + 90) % 360;
        params.setRotation(rotation);
        try {
            camera.setParameters(params);
        } catch (Exception e) {
            // invalid rotation
        }
    }

	@Override
	public void onPictureTaken(byte[] data, Camera camera) 
	{
	    // Cancels the picture timeout so it can't reset the controls after this point.
	    stopWaitTakePicture();
		String path = Scanny.NewShotName();
		// A write failure is shown and its partial file removed; no result is set and nothing is
		// passed on.
		boolean saved = false;
		try
		{
			File file = new File(path);
			FileOutputStream os = new FileOutputStream(file);
			try
			{
				os.write(data);
			}
			finally
			{
				os.close();
			}
			saved = true;
		}
		catch (Exception e)
		{
			new File(path).delete();
			ToolTip.show(this, getString(R.string.cantsdcard), Toast.LENGTH_SHORT, false);
		}
		// A result is set only when the file was written.
		Intent i = new Intent();
		if (saved)
			setResult(RESULT_OK, i);
		if (!batchMode)
		{
			if (saved)
				Scanny.loadImageNoCopy(this, path, createNewDoc);
		    finish();
		}
		else
		{
			if (saved)
				Batch.addBatchImage();
		    showProgress(false);
            updateDoneCancelBtn();
            updatePhotoCounter();
			// The preview stops after a capture, so batch mode reattaches it and restarts it for
			// the next shot.
			try 
			{
	        	camera.setPreviewDisplay(surfaceHolder);
	            camera.setPreviewCallback(this);
				camera.startPreview();
				if (isContiniousFocus)
                {
                	Parameters para = camera.getParameters();
                	para.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                	camera.setParameters(para);
                }
			}
			catch (IOException e) 
			{ 
			}
		}
	}

    /**
     * In batch mode, one or more shots show the done icon and none shows cancel; onClick treats
     * both the same.
     */
    void updateDoneCancelBtn()
    {
    	if (batchMode)
    	{
    		if (Batch.getShotNumber() > 0)
    		{
    			done_cancelBtn.setVisibility(View.VISIBLE);
    			done_cancelBtn.setImageResource(R.drawable.camera_done_rot_btn);
    		}
    		else
    		{
    			done_cancelBtn.setImageResource(R.drawable.camera_cancel_btn);
    		}
    	}
    	else
    	{
			done_cancelBtn.setImageResource(R.drawable.camera_cancel_btn);
    	}
    }

    private void updatePhotoCounter() {
    	Project project = Scanny.getProject();
    	// Shows the current project's page count, or empty text when there is no project.
    	photoCountView.setText(project == null ? "" : Integer.toString(project.getNumPages()));
	}

    /**
     * Cycles to the next supported mode among auto, off and on, skipping others and wrapping
     * around. Example: with [off, auto, on, torch] and current on (index 2), index 3 (torch) is
     * skipped and index 0 gives off. The choice is stored in Prefs so createCamera restores it; if
     * the camera rejects it, nothing is stored and the icon stays.
     */
    void nextFlash()
    {
   		if (flashModes == null || flashModes.size() == 0)
   		{
   			return;
   		}
   		Camera.Parameters para = camera.getParameters();
   		String oldFlash = para.getFlashMode();
   		int index = flashModes.indexOf(oldFlash);
   		int startIndex = index;
   		String newMode = null;
   		while (true)
   		{
   	   		index++;
   	   		if (index >= flashModes.size())
   	   		{
   	   			index = 0;
   	   		}
   	   		// Arriving back at the start means no other eligible mode exists, so newMode is null
   	   		// and nothing changes.
   	   		if (index == startIndex)
   	   		{
   	   			break;
   	   		}
   	   		newMode = flashModes.get(index);
   	   		if (newMode.equals(Camera.Parameters.FLASH_MODE_AUTO) || newMode.equals(Camera.Parameters.FLASH_MODE_OFF) || newMode.equals(Camera.Parameters.FLASH_MODE_ON))
   	   		{
   	   			break;
   	   		}
   	   		newMode = null;
   		}
   		if (newMode != null)
   		{
   			try
   			{
	   	   		para.setFlashMode(newMode);
	   	   		camera.setParameters(para);
		   		Prefs.setFlashMode(this, newMode);
   			}
   			catch (Exception e)
   			{
   				return;
   			}
   	   		updateFlashIcons();
   		}
    }
    
    /**
     * Hides the flash button when none of auto, off or on is supported, or when the current mode
     * is none of them. While the camera is null and modes are known, the button is left as it is.
     */
    void updateFlashIcons()
    {
       	if (flashModes == null || (flashModes.indexOf(Camera.Parameters.FLASH_MODE_AUTO) == -1 && flashModes.indexOf(Camera.Parameters.FLASH_MODE_OFF) == -1 && flashModes.indexOf(Camera.Parameters.FLASH_MODE_ON) == -1))   		
   		{
            findViewById(R.id.flash).setVisibility(View.INVISIBLE);
   		}
       	else if (camera != null)
       	{
   			int resID = -1;
   			Camera.Parameters para = camera.getParameters();
   			String mode = para.getFlashMode();
	   	   	if (mode.equals(Camera.Parameters.FLASH_MODE_AUTO))
		   	{
		   		resID = R.drawable.flash_auto_rot_btn;
		   	}
		   	else if (mode.equals(Camera.Parameters.FLASH_MODE_OFF))
		   	{
		   		resID = R.drawable.flash_off_rot_btn;
		   	}
		   	else if (mode.equals(Camera.Parameters.FLASH_MODE_ON))
		   	{
		   		resID = R.drawable.flash_on_rot_btn;
		   	}
		   	if (resID == -1)
		   	{
	            findViewById(R.id.flash).setVisibility(View.INVISIBLE);
		   	}
		   	else
		   	{
		   		flashBtn.setImageResource(resID);
	            findViewById(R.id.flash).setVisibility(View.VISIBLE);
		   	}
       	}
    }
    
    void updateIcons()
    {
    	updateFlashIcons();
    	updateDoneCancelBtn();
    }
    
    @Override 
    public void onBackPressed()
    {
		super.onBackPressed();
		// Back ends a batch just as the cancel button does.
		if (batchMode)
		{
			Batch.stopBatch();
		}
    }

    /**
     * Hides the shot, counter, orientation and done/cancel controls during a capture so they can't
     * start a second one.
     */
    void showProgress(boolean show)
    {
    	View progress = findViewById(R.id.progress);
    	if (show)
    	{
    		shotBtn.setVisibility(View.INVISIBLE);
    		photoCountView.setVisibility(View.INVISIBLE);
    		orientationBtn.setVisibility(View.INVISIBLE);
    		done_cancelBtn.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		shotBtn.setVisibility(View.VISIBLE);
    		photoCountView.setVisibility(View.VISIBLE);
    		orientationBtn.setVisibility(View.VISIBLE);
    		done_cancelBtn.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
    	}
    }


    private final class CameraOrientationEventListener extends OrientationEventListener {
        /**
         * Extra degrees beyond the 45-degree midpoint before the rounded orientation switches, so
         * readings near a boundary don't flip it back and forth.
         */
        public static final int ORIENTATION_HYSTERESIS = 5;
        private boolean mIsLocked = false;
        private int mRawOrientation = 0;
        private int mOrientation = 0;

        public CameraOrientationEventListener() {
            super(CameraActivity.this);
        }

        public boolean isLocked() {
            return mIsLocked;
        }

        /**
         * Unlocking reapplies the latest raw reading, so the UI catches up with turns made while
         * locked.
         */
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
            // The raw value is stored even while locked, for setLocked to use.
            mRawOrientation = orientation;

            if (!mIsLocked) {
                // An unknown reading (device lying flat) keeps the last orientation.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                int newOrientation = roundOrientation(orientation, mOrientation);
                if (newOrientation != mOrientation) {
                    mOrientation = newOrientation;
                    updateRotation();
                }
            }
        }

        /**
         * @param orientation Next orientation.
         * @param orientationHistory Previous orientation.
         * @return The rounded value of the orientation.
         */
        private int roundOrientation(int orientation, int orientationHistory) {
            boolean changeOrientation = false;
            if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
                changeOrientation = true;
            } else {
                // Example with history 0: a reading of 48 gives dist 48 < 50, so it stays 0; 52
                // gives dist 52 and (52 + 45) / 90 * 90 = 90; 350 gives min(350, 10) = 10, so it
                // stays 0.
                int dist = Math.abs(orientation - orientationHistory);
                dist = Math.min(dist, 360 - dist);
                changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
            }
            if (changeOrientation) {
                return ((orientation + 45) / 90 * 90) % 360;
            }
            return orientationHistory;
        }

        /**
         * Every control is turned against the device orientation; the counter gets an extra -90
         * degrees on top.
         */
        private void updateRotation() {
            startRotation(flashBtn);
            startRotation(orientationBtn);
            startRotation(done_cancelBtn);
            startRotation(shotBtn);
            startRotation(photoCountView, -90);
        }

        private void startRotation(final View view) {
            startRotation(view, 0);
        }

        private void startRotation(final View view, int additionalRotation) {
            view.clearAnimation();
            int currentRotation = Math.round(view.getRotation());
            // Java's % keeps the dividend's sign. Example: current 0 and orientation 270 give
            // -270, which exceeds 180 and becomes 90, the shorter way round.
            int deltaRotation = (-mOrientation + additionalRotation - currentRotation) % 360;
            if (Math.abs(deltaRotation) > 180) deltaRotation += (deltaRotation > 0) ? -360 : 360;
            final int rotation = currentRotation + deltaRotation;
            view.animate().rotation(rotation).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Storing the angle mod 360 after the animation keeps it bounded, e.g. 450
                    // becomes 90.
                    view.setRotation(rotation % 360);
                }
            }).start();
        }
    }

}

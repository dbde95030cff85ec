/*
 * Runs a batch scanning session: startBatch checks for a camera, pins the screen orientation,
 * caches the batch preferences and launches the first shot, and each returned picture comes back
 * through addBatchImage, which adds it as a project page and launches the next shot. Pages that
 * need cropping or a preset are recorded on the project as pending and are processed by a one-page
 * thread, queued for a worker that waits on Batch.class, or left for the end. stopBatch or a
 * failed shot leads to stopBatchThread, which opens EditPage, a settings dialog or ProcessPages
 * for the pending pages. All state is static and tied to the activity in parent, so restore must
 * be given the new activity after it is recreated.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Batch {
	
	/**
	 * Becomes true when batch mode starts
	 **/
	private static boolean onBatch = false;

	/**
	 * Batch shoots since the start of the batch mode
	 */
	private static int batchShoots = 0;
	
	/**
	 * This is a global parameters for add page - to know when we hare doing batch processing
	 */
	static boolean noBatchThread = false; 
	
	/**
	 * pages to be processed in the batch thread
	 */
	static ArrayList<Integer> pagesToProcess = new ArrayList<Integer>();
	
	/**
	 * Batch
	 */
	private static String shotFileName;
	/**
	 * Read once in startBatch, so preference changes made during the batch don't reach it; a
	 * batchProcessAs of 0 on its own does not make a page need processing.
	 */
	private static boolean batchAutoCrop;
	private static int batchProcessAs;
	private static boolean batchSpyMode;
	/**
	 * Set by stopBatchThread so that getProcessPage stops waiting and returns -1 once the queue is
	 * empty.
	 */
	private static boolean stopBatchThread = false; 
	/**
	 * Counts pages run through ProcessPage by either worker; it drives the horizontal progress
	 * bar, whose maximum is batchShoots.
	 */
	private static int batchProcessed = 0;
	
	/**
	 * Non-null while a queue worker is running; addPageToBatchThread queues indices only while it
	 * is set, and the worker's handler clears it.
	 */
	static Thread batchThread = null;
	static ProgressDialog batchProgress = null;
	static ProcessPages processPages = null;
	
	/**
	 * Reset only in startBatch, so within one batch startBatchCamera launches CameraActivity at
	 * most once.
	 */
	static boolean cameraStarted = false;
	
	
	
	/*=============================
	 *         Batch
	 *=============================*/
	
	private static boolean processBatchImage(String filename) {
		// Checks the picture, opens a new project on the first shot, appends the picture as a page
		// and registers it for processing. It returns false after a tooltip when the image fails
		// the check, no project exists or any step throws.
		boolean imageisok;
		
		imageisok = false;
		try {
			if (!Scanny.checkImage(parent, filename)) {
				ToolTip.show(parent, parent.getString(R.string.cantopen),Toast.LENGTH_SHORT,true);
			} else {
				// batchShoots is 0 only before the first accepted shot since startBatch, so each
				// batch goes into a fresh project.
				if (batchShoots == 0) { //new project 
					Scanny.newProject();
				}
				if (Scanny.getProject()==null) {
					ToolTip.show(parent, parent.getString(R.string.nomemory),Toast.LENGTH_SHORT,true);
				} else {
					Scanny.getProject().addPage(filename,false); //new page 
					batchShoots++;
					// The new page is the last one, so its index is the page count minus one; for
					// example, with 3 pages the index is 2.
					addPageToBatchThread(Scanny.getProject().getNumPages()-1);
					imageisok = true;
				}
			}
		} catch (Exception e) {
			ToolTip.show(parent, parent.getString(R.string.cantopen),Toast.LENGTH_SHORT,true);
		}
		
		return imageisok;
	}
	
	/**
	 * On success the next shot is started, unless noBatchThread is set. On failure the batch ends
	 * and stopBatchThread deals with the pages already taken.
	 */
	public static void addBatchImage() { //after the CameraActivity finished
		
		if (processBatchImage(shotFileName)) {
			if (!noBatchThread) {
				startBatchCamera();
			}
		} else {
			onBatch = false;
			stopBatchThread();
		}
	}
	/**
	 * Same flow as addBatchImage(), but for a file chosen in the file browser rather than
	 * shotFileName.
	 */
	public static void addBatchImage(String filename) { //when a file was select by the FileBrowser
		if (processBatchImage(filename)) {
			if (!noBatchThread) {
				startBatchCamera();
			}
		} else {
			onBatch = false;
			stopBatchThread();
		}
	}
	

	/**
	 * Does nothing unless a batch is active, so a repeated call won't run stopBatchThread twice.
	 */
	public static void stopBatch() {
		if (onBatch) {
			onBatch = false;
			stopBatchThread();
		}
	}
	
	
	/**
	 * Prepares a fresh output file, then opens either CameraActivity or the system capture intent.
	 * When no batch is active it returns at once, which is how the shot loop ends.
	 */
	private static void startBatchCamera() {
		if (onBatch) {
			Scanny.useStandardCamera = Prefs.useSystemCamera(parent);

			File photo;
			try {
				shotFileName = Scanny.NewShotName();
				photo = new File(shotFileName);
				// Any existing file with the new name is removed before the camera is asked to
				// write there.
				photo.delete();
			} catch (Exception e) {// this should not happen unless there is a card problem
				ToolTip.show(parent, parent.getString(R.string.cantsdcard), 10000,true);
				onBatch = false;
				stopBatchThread();
				return;
			}
			Uri outputFileUri = Uri.fromFile( photo );
			if (Scanny.useStandardCamera == false) {
				try {
					
					// If the in-app camera is already open, no activity is started, but the method
					// still returns, so the system camera is not launched as well.
					if (cameraStarted == false) {
						cameraStarted = true;
						Intent intent = new Intent(parent, CameraActivity.class);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
						intent.putExtra("BatchMode", true);
						intent.putExtra("CreateNewDoc", true);
						parent.startActivity(intent);						
					}
					return;
				}
				catch(Exception ex) {
					// fall back to the system camera
					Scanny.useStandardCamera = true;
					// The fallback is recorded through Prefs for later batches, and control falls
					// through to the system capture intent below.
					Prefs.setUseSystemCamera(parent, true);
				}					
			}
			Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			intent.putExtra( MediaStore.EXTRA_OUTPUT, outputFileUri );
			// The result comes back to parent under the request code BATCH_SHOT_PICTURE.
			parent.startActivityForResult( intent , Scanny.BATCH_SHOT_PICTURE);
		}
	};
	
	/**
	 * Turns the current display rotation and reported orientation into a fixed SCREEN_ORIENTATION
	 * value that holds the orientation the user now sees; for example, ROTATION_270 in landscape
	 * locks REVERSE_LANDSCAPE.
	 */
	private static void lockScreenOrientation() {
		Configuration config = parent.getResources().getConfiguration();
		switch (((WindowManager) parent.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			else 
				parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Surface.ROTATION_180:
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			else 
				parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case Surface.ROTATION_270:
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else 
				parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		default:
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else 
				parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}
	
	static void startBatch(Activity activity) {
		
		boolean isCamera = false, isFCamera = false;
		
		parent = activity;
		
		// Either camera feature is enough. Each lookup is wrapped because hasSystemFeature may
		// throw or be absent (NoSuchMethodError) on the running platform, which leaves that flag
		// false.
		try {
			isCamera = parent.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		} 
		catch(Exception ex) {
		} catch(NoSuchMethodError nsme) {
		}
		try {
			isFCamera = parent.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		} catch(Exception ex) {
		} catch(NoSuchMethodError nsme) {
		}
		isCamera = isCamera || isFCamera;
		if (!isCamera) {
			ToolTip.show(parent, parent.getString(R.string.cantcamera), 10000,true);
			onBatch = false;
		} else {
			// Each batch resets the shot counter, the cached preferences and cameraStarted before
			// the first shot is taken.
			onBatch = true;
			lockScreenOrientation();
			batchShoots = 0;
			batchAutoCrop = Prefs.getBatchAutoCrop(parent);
			batchProcessAs = Prefs.getBatchPreset(parent);
			batchSpyMode = Prefs.getBatchSpyMode(parent);
			cameraStarted = false;
			startBatchCamera();
		}
	}

	
	
	/**
	 * Returns -1 if the queue is empty and a stop was requested, or if the wait is interrupted; -1
	 * ends the worker loop. With an empty queue and no stop request, it waits on Batch.class for a
	 * notify.
	 */
	synchronized static int getProcessPage() {
		int res = -1;
		if (pagesToProcess.size() == 0 && !stopBatchThread) {
			try {
				Batch.class.wait();
			} catch (InterruptedException e) {
				return res;
			}
		}
		// After a wake-up the queue is checked again, because stopBatchThread may have sent the
		// notify with nothing queued.
		if (pagesToProcess.size() != 0) {
			res = pagesToProcess.remove(0);
		}
		return res;
	}
	private void startBatchThread() {
		// A worker starts only when pages need processing and spy mode is off; in spy mode pages
		// are left pending for stopBatchThread.
		if (!batchSpyMode && (batchAutoCrop || batchProcessAs != 0)) {
			stopBatchThread = false;
			// Created on the calling thread, so the worker's final message dismisses the dialog,
			// opens the page list and unlocks the orientation on that thread.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg){				
					try {
						if (batchProgress!=null) { 
									batchProgress.dismiss();}
					} catch (Exception ex) {
						
					}
					batchProgress = null;
					batchThread = null;
					if (Scanny.getNumPages() > 0) {
						Pages.Start(parent,false);
					}
					parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			};
			batchProcessed = 0;
			batchThread = new Thread() {
				@Override
				public void run() {
					while (true) {
						int i;
						i = getProcessPage();
						// -1 means the queue ran dry after a stop or the wait was interrupted, so
						// the worker signals the handler and exits.
						if (i == -1) {
							synchronized (parent) {
								handler.sendEmptyMessage(0);
								return;
							}
						}
						try {
							sleep(100);
							Page page = Scanny.getPage(i);
							ProcessPage pp =new ProcessPage(parent,page,batchAutoCrop,batchProcessAs);
							batchProcessed++;
							// Only pages that processed correctly are removed from the project's
							// pending list; a failure or exception leaves the page pending while
							// the loop goes on.
							if (pp.isOK) {
								Scanny.getProject().removePageToProcess(page);						
							}
							if (batchProgress!=null) {
								batchProgress.setProgress(batchProcessed);
							}
						} catch(Exception ex) {
							
						}
					}
				}
			};
			batchThread.start();
		}
	}

	/**
	 * Processes one page off the UI thread behind a non-cancelable spinner shown on parent. When
	 * it finishes, the handler dismisses the spinner and launches the next shot.
	 */
	static void singlePageBatchThread( final Activity activity, final Page page, final boolean batchCrop, final int batchAs) 
	{
		batchProgress = ProgressDialog.show(parent, "", parent.getString(R.string.processing), true);
		batchProgress.setCancelable(false);
		batchProgress.setCanceledOnTouchOutside(false);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg){				
				try {
					if (batchProgress!=null) { 
					batchProgress.dismiss();}
				} catch (Exception ex) {
					
				}
				batchProgress = null;
				startBatchCamera();
			}
		};
		Thread thrd = new Thread() {
			@Override
			public void run() {				
				try {
					sleep(100);
					ProcessPage pp =new ProcessPage(activity,page,batchCrop,batchAs);
					batchProcessed++;
					if (pp.isOK) {
						Scanny.getProject().removePageToProcess(page);						
					}
				} catch(Exception ex) {
					
				}
				handler.sendEmptyMessage(0);
			}			
		};
		thrd.start();
	}
	
	private synchronized static void addPageToBatchThread(int pageIndex) {
		// When any batch option is set, the page is recorded as pending on the project together
		// with the batch settings, and the project is saved.
		if (batchSpyMode || batchAutoCrop || batchProcessAs > 0) {
			Scanny.getProject().addPageToProcess(Scanny.getProject().getPage(pageIndex));
			Scanny.getProject().processAs = batchProcessAs;
			Scanny.getProject().processAutoCrop = batchAutoCrop; 
			Scanny.getProject().saveProject();			
		}
		if (noBatchThread) {//started but not from batch mode - must process only this given page;
			if (!batchSpyMode && (batchAutoCrop || batchProcessAs > 0)) {// we should not do it of spy mode
				singlePageBatchThread(parent,Scanny.getProject().getPage(pageIndex), batchAutoCrop, batchProcessAs);
			} else {
				startBatchCamera();
			}
		} else {
			// With no worker running the index is not queued, and the page remains only in the
			// project's pending list for stopBatchThread to collect.
			if (batchThread != null) {
				pagesToProcess.add(pageIndex);
				// This method holds the Batch.class monitor, as notify requires. It notifies only
				// when the worker is blocked in getProcessPage; a busy worker takes the new index
				// on its next call.
				if (batchThread.getState() == Thread.State.WAITING) {
					Batch.class.notify();
				}
			}
		}
	}	
	
	/**
	 * Decides what happens to pending pages once shooting stops: in spy mode the user handles
	 * them, otherwise they go to ProcessPages or to the running worker.
	 */
	private synchronized static void stopBatchThread() {
		if (Scanny.getProject() != null) {
			if (batchSpyMode) {
				ArrayList<Page> lstPages = new ArrayList<Page>();
				Scanny.getProject().getPagesToProcess(lstPages);
				// With 0 or 1 pending pages nothing more is processed here, so the orientation is
				// unlocked now; with 2 or more the dialog path unlocks it later.
				if (lstPages.size() < 2)
					parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				switch(lstPages.size()) {
				case 0:
					break;
				case 1:
					Intent intent = new Intent(parent,EditPage.class);
					parent.startActivity(intent);
					break;
				default:
					showBatchSettings(lstPages);
					break;
				}
			} else {
				if (batchThread == null) {
					// if we are here it means that batch mode is already turned off and we finished processing but there may be some pages still waiting for processing
					ArrayList<Page> lstPages = new ArrayList<Page>();
					Scanny.getProject().getPagesToProcess(lstPages);
					if (lstPages.size()>0) {
						processPages = new ProcessPages(parent,lstPages,batchAutoCrop,batchProcessAs,new Processed());
					} else {
						if ((Scanny.getProject() != null) && (Scanny.getNumPages() > 0)) {
							Pages.Start(parent,false);
						}
						parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
				} else {
					// Tells the worker to finish. If it is waiting, notify wakes it so it returns
					// -1 at once; otherwise it gets top priority and a progress bar from
					// batchProcessed up to batchShoots is shown, which the worker updates.
					stopBatchThread = true;
					batchProgress = null;
					if (batchThread.getState() == Thread.State.WAITING) {
						Batch.class.notify();
					} else {						
						batchThread.setPriority(Thread.MAX_PRIORITY);
						batchProgress = new ProgressDialog(parent);
						batchProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						batchProgress.setMessage(parent.getString(R.string.processing));
						batchProgress.setMax(batchShoots);
						batchProgress.setProgress(batchProcessed);
						batchProgress.setCancelable(false);
						batchProgress.show();
					}
				}
			}
		} else parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Lets the user pick auto-crop and a preset for the pending pages, starting from Prefs and
	 * saving the choice back. Process hands the pages to ProcessPages with those values; Later
	 * only unlocks the orientation.
	 */
	private static void showBatchSettings(final ArrayList<Page> lstPages) {
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(parent,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		/*
		* batch processing settings
		*/
		boolean isCrop;
		int batchPreset;
		final CheckBox checkBox;
		final Spinner spinner;

		isCrop = Prefs.getBatchAutoCrop(parent);
		batchPreset = Prefs.getBatchPreset(parent);
		View alertView = LayoutInflater.from(builder.getContext()).inflate(R.layout.batchoptions,null);
		spinner = (Spinner)alertView.findViewById(R.id.processas_spinner);
		checkBox = (CheckBox)alertView.findViewById(R.id.autocrop);

		checkBox.setChecked(isCrop);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(builder.getContext(), R.array.presets, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(batchPreset);
		final TextView note = (TextView)alertView.findViewById(R.id.batchnote_text);
		note.setText("");
		// On a single-core device a slow-processing note is shown, and the spinner listener keeps
		// it in step, showing it for any preset index above 0.
		if (lstPages.size() > 0 && Scanny.numProcessors < 2 ) {
			note.setText(R.string.slow_note);
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,View view, int idx,long id) {
				if (Scanny.numProcessors < 2 ) {
					if (idx > 0 ) {
						note.setText(R.string.slow_note);
					} else {
						note.setText("");
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			};
		});

		dialog = builder.setTitle(R.string.batchoptions)
		.setPositiveButton(R.string.label_process, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				boolean isAutoCrop;
				isAutoCrop = checkBox.isChecked();
				Prefs.setBatchAutoCrop(parent, isAutoCrop);
				int batchPreset;
				batchPreset = spinner.getSelectedItemPosition();
				Prefs.setBatchPreset(parent, batchPreset);
				processPages = new ProcessPages(parent,lstPages,isAutoCrop,batchPreset, new Processed());
			}
		})
		.setNegativeButton(R.string.label_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		})
		.setView(alertView)
		.create();			
		dialog.show();

	}
	/**
	 * Reached from ProcessPages through Processed: clears the handle, unlocks the orientation and
	 * opens the page list when the project has pages.
	 */
	public static void onProcessPagesFinished() {
		processPages = null;		
		
		parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		if ((Scanny.getProject() != null) && (Scanny.getProject().getNumPages() > 0)) {
			Pages.Start(parent,false);
		}
	}
	public static void onProcessPagesCanceled() {
		processPages = null;
		parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	/**
	 * The activity used for dialogs, intents and orientation calls; startBatch sets it and restore
	 * replaces it, so it must be current before any of these run.
	 */
	static Activity parent;
	static class Processed implements ProcessPages.OnProcessFinished {
	
		@Override
		public void onProcessPagesFinished() {
			Batch.onProcessPagesFinished();
		}
			
		@Override
		public void onProcessPagesCanceled() {
			Batch.onProcessPagesCanceled();
		}
	}

	/**
	 * Rebinds the batch to a recreated activity: a progress dialog that was showing is rebuilt on
	 * it, and a running ProcessPages is pointed at it too.
	 */
	public static void restore(Activity activity) {
		if (onBatch) {
			parent = activity;
			if (batchProgress!=null) {
				// The new spinner replaces the old dialog, which belonged to the previous
				// activity, and is non-cancelable like the one in singlePageBatchThread.
				batchProgress = ProgressDialog.show(parent, "", parent.getString(R.string.processing), true);
				batchProgress.setCancelable(false);
				batchProgress.setCanceledOnTouchOutside(false);
			}
		}
		if (processPages!=null) {
			processPages.restore(parent);
		}
	}

	/**
	 * Number of pictures accepted since startBatch.
	 */
	public static int getShotNumber() {
		return batchShoots;
	}

}

/*
 * Shows the current page of the current project as a bitmap and lets the user edit, share, save,
 * delete or move between pages. start loads the page into the view. Filters copy the bitmap into
 * backup, run on a worker thread, and hand their outcome to a Handler on the UI thread. undo swaps
 * the view bitmap with backup. Edits set modified, and every call to action first writes the
 * edited bitmap back to the page file, so sharing, navigation and exit all work from saved data.
 * The project and current page come from static state in Scanny.
 */
package com.mivora.scannypaid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mivora.scanny.CopyFile;
import com.mivora.scanny.SendPicture;
import com.mivora.scanny.SingleMediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class EditImage extends Activity {
	
	/**
	 * Request code checked in onActivityResult; only a RESULT_OK reply with this code loads
	 * shotFileName.
	 */
	private static final int SHOT_PICTURE = 2;
	
	private Page page;
	private EditImageView view;
	private TextView pageNumberView;
	
	/**
	 * Bitmap before the last filter, or after an undo the bitmap that was undone; while non-null
	 * the undo item is visible. It is recycled and cleared on page change, on a failed filter and
	 * in onDestroy.
	 */
	Bitmap backup;
	/**
	 * Written by the worker thread and read by the handler on the UI thread; it stays false unless
	 * the chosen filter returned without throwing.
	 */
	private Boolean result;
	
	/**
	 * Static, so shared by every instance of this activity; onActivityResult passes shotFileName
	 * to Scanny.loadImageNoCopy.
	 */
	private static Uri mImageUri;
    private static String shotFileName;
	
    private View bannerView=null;

    /**
     * Set by a finished filter, by undo and by rotate; cleared by a successful save and by a page
     * change. While true, action saves before doing anything else.
     */
    private Boolean modified = false;
    /**
     * Flips on each undo; onPrepareOptionsMenu uses it to label the undo item as undo or redo.
     */
    private Boolean undone = false;
    
	/**
	 * Intent extra key; when true, start loads the page as new, reports a load failure as out of
	 * memory rather than cannot open, and saves the project once the bitmap is shown.
	 */
	public final static String NEW_PAGE = "com.mivora.scannypaid.newpage";
		
	/**
	 * Each failure path calls finish and returns at once, so nothing later runs without a project
	 * or a bitmap.
	 */
	private void start() {
		if (Scanny.getProject()==null) {
			ToolTip.show(this,getString(R.string.nomemory),Toast.LENGTH_SHORT, true);
			finish();
			return;
			}
		ToolTip.show(this, R.string.loading,Toast.LENGTH_SHORT, false);
		page = Scanny.getCurPage();
        view = (EditImageView)findViewById(R.id.image_view);
		pageNumberView = (TextView)findViewById(R.id.view_page_number);
		FontUtils.setFont(pageNumberView, FontUtils.Roboto.REGULAR);
        view.setParent(this);
		Boolean isNewPage = getIntent().getBooleanExtra(NEW_PAGE,false);
        Bitmap bm = page.GetPageBitmap(this,isNewPage);
        if (bm==null) {
    		if (isNewPage) ToolTip.show(this,getString(R.string.nomemory),Toast.LENGTH_SHORT, true);
    		else ToolTip.show(this,getString(R.string.cantopen),Toast.LENGTH_SHORT, true);
        	finish();
        	return;
        	}
        view.setImageBitmap(bm, false);
        if (isNewPage) Scanny.save();
        Point[] corners = new Point[4];
        page.getCorners(corners);
        showPageNum();
	}
	
	/**
	 * Guards enhance and share: a null or recycled bitmap shows a tooltip and returns false, so
	 * the caller skips the action.
	 */
	Boolean checkBitmap() {
		if (view.getBitmap()==null || view.getBitmap().isRecycled()) {
       		ToolTip.show(this, getString(R.string.imgnotloaded),Toast.LENGTH_SHORT, true);
       		return false;
			}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Scanny.setLanguage(this);
	    setContentView(R.layout.editimage);
		// The home button carries the done icon and title; onOptionsItemSelected maps
		// android.R.id.home to ACTION.DONE.
		android.app.ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setHomeButtonEnabled(true);
		ab.setIcon(R.drawable.done);
		ab.setTitle(R.string.menu_done);
		bannerView = AdsManager.startAdsInView(this);
		start();
		// The static flag is cleared after the first check, so the long-tap hint is shown at most
		// once while the flag stays false.
		if (Scanny.showLongTapTooltip) ToolTip.show(this, R.string.longtap, Toast.LENGTH_LONG, false);
		Scanny.showLongTapTooltip = false;

		}

	/**
	 * A bitmap the view holds is detached before recycle so the view never draws a recycled
	 * bitmap.
	 */
	private void goToPage() {
		if (view!=null) {
			Bitmap b = view.getBitmap();
			view.setImageBitmap(null, false);
			if (b!=null) b.recycle();
			}
		Scanny.loadImage(this);
		finish();
	}

	/**
	 * Offers the title plus the 1-based page number as the default name, e.g. title Scan at index
	 * 2 gives Scan Page3. On OK the page file is copied into the export folder with .jpg appended,
	 * and its EXIF DateTime is set from the source file's modification time. An IOException from
	 * the EXIF step is only printed; the media scan and the toast still follow.
	 */
	private void savePage() {
		int pi = Scanny.getProject().getCurPageIndex();
		String fn = Scanny.getProject().getTitle()+" Page"+Integer.toString(pi+1);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.saveas));

		final EditText input = new EditText(this);
		input.setText(fn);
		alert.setView(input);
		final EditImage image = this;

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String fn = input.getText().toString();
				fn = Scanny.GetExportPagesFolder()+fn+".jpg";
				new CopyFile(page.getPageFileName(),fn);
				File f = new File(page.getPageFileName());
				Date d = new Date(f.lastModified());
				try {
					ExifInterface exif;
					exif = new ExifInterface(fn);
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
					exif.setAttribute(ExifInterface.TAG_DATETIME, dateFormatter.format(d));
					exif.saveAttributes();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				new SingleMediaScanner(image, new File(fn));
				String toast = getString(R.string.filesaved);
				toast+= fn;
				ToolTip.show(EditImage.this, toast,Toast.LENGTH_LONG, false);
				}
			});

		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		alert.show();
	}

	/**
	 * The subject uses the 1-based page number with a space, e.g. Scan Page 3 for index 2.
	 * SendPicture receives the page file path, the JPEG MIME type, the chooser title and that
	 * subject.
	 */
	private void sendPage() {
		int pi = Scanny.getProject().getCurPageIndex();
		Intent send = new Intent(Intent.ACTION_SEND);
		String type = "image/jpeg";
		send.setType(type);
		String subject = Scanny.getProject().getTitle()+" Page "+Integer.toString(pi+1);
		new SendPicture(page.getPageFileName(),type,this,getString(R.string.send_title),subject);
	}
	
	/**
	 * List positions 0, 1 and 2 map to SEND, SENDPDF and SENDZIP; any other position does nothing.
	 * Going through action means unsaved edits are written first.
	 */
	protected void sharePageOrPdf() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.shareimg_title).setItems(R.array.shareimg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					action(ACTION.SEND);
					break;
				case 1:
					action(ACTION.SENDPDF);
					break;
				case 2:
					action(ACTION.SENDZIP);
					break;
				default:
					break;
					}
				}
			}).show();
	}
	
	/**
	 * Overwrites the page file with the view bitmap as JPEG at the quality from Prefs. If external
	 * storage is not mounted it shows a tooltip and returns with modified still true, so the next
	 * action tries again. On any exception the trace is printed, the stream is closed if it was
	 * opened, and modified also stays true.
	 */
	private void save() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)==false) {
			ToolTip.show(this,getString(R.string.cantsdcard), Toast.LENGTH_LONG, true);
			return;
			}
		OutputStream fOut = null;
		try {
			File f = new File(page.getPageFileName());
       		fOut = new FileOutputStream(f);
       		// Watermark is built over the bitmap before compress, so its work happens on the same
       		// bitmap that is written.
       		new Watermark(this,view.getBitmap());
       		view.getBitmap().compress(Bitmap.CompressFormat.JPEG, Prefs.getQuality(this), fOut);
       		fOut.flush();
       		fOut.close();
       		modified = false;
		} catch (Exception e) {
			e.printStackTrace();
			try { if (fOut!=null) fOut.close(); } catch (IOException e1) {}
		}
	}
	
	/**
	 * Central dispatcher for navigation, sharing and exit. Returns false only when NEXT or PREV
	 * cannot load the bitmap of the page it moved to.
	 */
	private boolean action(ACTION act) {
		Bitmap pb;
		boolean ret = true;
		// Saving before the switch lets page changes, sends and exits all read the edited file
		// rather than a stale one.
		if (modified) save();
		switch(act) {
		
			// A page change drops the undo backup and both flags and refreshes the menu so undo is
			// hidden. The old bitmap is detached from the view before it is recycled. The page
			// number label is updated only when the new page loads.
			case NEXT:
				if (backup!=null) backup.recycle();
				backup=null;
				modified = false;
				undone = false;
				invalidateOptionsMenu();
				Scanny.getProject().nextPage();
				Bitmap b = view.getBitmap();
				view.setImageBitmap(null, false);
				if (b!=null) b.recycle();
				page = Scanny.getCurPage();
				pb = page.GetPageBitmap(this,false);
				if (pb==null) {
					ToolTip.show(this, getString(R.string.cantopen),Toast.LENGTH_SHORT, true);
					ret = false;
					}
				else {
					view.setImageBitmap(pb, true);
					showPageNum();
					}
				break;
			case PREV:
				if (backup!=null) backup.recycle();
				backup=null;
				modified = false;
				undone = false;
				invalidateOptionsMenu();
				Scanny.getProject().prevPage();
				b = view.getBitmap();
				// A view that holds no bitmap has none to free; the page is loaded all the same.
				if (b!=null) {
					view.setImageBitmap(null, false);
					b.recycle();
					}
				page = Scanny.getCurPage();
				pb = page.GetPageBitmap(this,false);
				if (pb==null) {
					ToolTip.show(this, getString(R.string.cantopen),Toast.LENGTH_SHORT, true);
					ret = false;
					}
				else {
					view.setImageBitmap(pb, true);
					showPageNum();
					}
				break;
			case SEND:
				sendPage();
				break;
			case SENDPDF:
				Scanny.sendScanAsPDF(this);
				break;
			case SENDZIP:
				Scanny.sendScanAsZIP(this);
				break;
			case SAVE:
				savePage();
				break;
			case SAVEPDF:
				Scanny.saveScanAsPDF(this);
				break;
			// DONE navigates up through NavUtils, while BACK only finishes; both show the page
			// list first.
			case DONE:
				Scanny.showPages(this);
				NavUtils.navigateUpFromSameTask(this);
				break;
			case BACK:
				Scanny.showPages(this);
				finish();
				break;
			}
		return ret;
	}
	
	/**
	 * Keeps a full mutable copy of the current bitmap as backup so the filter can be undone,
	 * builds Enhance, and runs the chosen preset on a worker thread behind a progress dialog that
	 * cannot be cancelled. The Handler is created here on the UI thread, so handleMessage runs
	 * where view updates are allowed.
	 */
	private void enhanceInThreadPreset(final int which) {
		final String processingText =  getString(R.string.processing);
		final Bitmap bm = view.getBitmap();
		if (backup!=null) backup.recycle();
		backup=bm.copy(bm.getConfig(),true);
		invalidateOptionsMenu();
		view.setImageBitmap(null, false);
		// The repeated gc and finalization run after the view lets go of its bitmap and before
		// Enhance allocates, so freed memory can be reclaimed first.
		System.gc();
		System.runFinalization();
		System.gc();
		final Enhance enh;
		try {
			enh = new Enhance(view.getBitmap());
		} catch(Exception e) {
			if (backup!=null) backup.recycle();
			backup=null;
			System.gc();
			System.runFinalization();
			System.gc();
			Bitmap bmp = page.GetPageBitmap(this,false);
			if (bmp!=null) view.setImageBitmap(bmp);
			ToolTip.show(this, getString(R.string.nomemory),Toast.LENGTH_SHORT, true);
			return;
		} catch(OutOfMemoryError e) {
			if (backup!=null) backup.recycle();
			backup=null;
			System.gc();
			System.runFinalization();
			System.gc();
			Bitmap bmp = page.GetPageBitmap(this,false);
			if (bmp!=null) view.setImageBitmap(bmp);
			ToolTip.show(this, getString(R.string.nomemory),Toast.LENGTH_SHORT, true);
			return;
			}
		view.setImageBitmap(null, false);
        final ProgressDialog progress =ProgressDialog.show(this, "", processingText, true);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        // When result is true, the output bitmap goes into the view, modified is set and undone is
        // cleared, so the menu offers undo. If reading the result throws, or result is false,
        // backup is discarded and the page bitmap is reloaded through GetPageBitmap.
        final Handler handler = new Handler(){@Override public void handleMessage(Message msg){
        		progress.dismiss(); 
        		invalidateOptionsMenu();
        		if (result) try {
        			Bitmap bmp = enh.getResultBitmap();
        			enh.free();
        			modified = true;
        			undone = false;
					view.setImageBitmap(bmp, false);
					view.invalidate();
					}
				catch(Exception e) {
					enh.free();
					if (backup!=null) backup.recycle();
					backup=null;
					Bitmap bmp = page.GetPageBitmap(EditImage.this,false);
					if (bmp!=null) view.setImageBitmap(bmp);
					ToolTip.show(EditImage.this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
					}
				catch(OutOfMemoryError e) {
					enh.free();
					if (backup!=null) backup.recycle();
					backup=null;
					Bitmap bmp = page.GetPageBitmap(EditImage.this,false);
					if (bmp!=null) view.setImageBitmap(bmp);
					ToolTip.show(EditImage.this, getString(R.string.nomemory),Toast.LENGTH_SHORT, true);
					}
		        else {
		    		if (backup!=null) backup.recycle();
		    		backup=null;
		    		System.gc();
		    		System.runFinalization();
		    		System.gc();
					Bitmap bmp = page.GetPageBitmap(EditImage.this,false);
					if (bmp!=null) view.setImageBitmap(bmp);
		    		ToolTip.show(EditImage.this, getString(R.string.nomemory),Toast.LENGTH_SHORT, true);
		    		}
		    	}};
        new Thread() {@Override public void run() {
        	// Catches throwables that are neither Exception nor OutOfMemoryError, so the dialog is
        	// still dismissed and the page reloaded.
        	setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            	public void uncaughtException(Thread thread, Throwable ex) {
            		result = false;
            		handler.sendEmptyMessage(0);
                	}});
        	// Reset before the filter so a true left from an earlier run cannot reach the handler
        	// if this run fails.
        	result = false;
        	try {
        		// which is the list position from selPreset; positions 0 to 8 pick a preset, and
        		// any other value runs nothing but still reports success.
        		switch(which) {
        			case 0: enh.BlackWhiteDocuments();break;
        			case 1: enh.BlackWhiteDocumentsSW();break;
        			case 2: enh.ColorDocuments();break;
        			case 3: enh.LightTextsOnBlackBoard();break;
        			case 4: enh.SpyShot();break;
        			case 5: enh.BusinessCard();break;
        			case 6: enh.Receipt();break;
        			case 7: enh.ID();break;
        			case 8: enh.StreetShot();break;
        			}
        		result = true;
        		handler.sendEmptyMessage(0);
        		}
            catch(Exception e) {
           		result = false;
        		handler.sendEmptyMessage(0);
            	}
            catch(OutOfMemoryError e) {
            	result = false;
        		handler.sendEmptyMessage(0);
                }
			}}.start();
	}
	
	/**
	 * The same backup, worker-thread and handler flow as enhanceInThreadPreset, but it runs one
	 * adjustment chosen from the enhance list.
	 */
	private void enhanceInThread(final int which) {
		final String processingText =  getString(R.string.processing);
		final Bitmap bm = view.getBitmap();
		if (backup!=null) backup.recycle();
		backup=bm.copy(bm.getConfig(),true);
		invalidateOptionsMenu();
		view.setImageBitmap(null, false);
		System.gc();
		System.runFinalization();
		System.gc();
		final Enhance enh;
		try {
			enh = new Enhance(view.getBitmap());
		} catch(Exception e) {
			if (backup!=null) backup.recycle();
			backup=null;
			System.gc();
			System.runFinalization();
			System.gc();
			Bitmap bmp = page.GetPageBitmap(this,false);
			if (bmp!=null) view.setImageBitmap(bmp);
			ToolTip.show(this, getString(R.string.nomemory),Toast.LENGTH_SHORT, true);
			return;
		} catch(OutOfMemoryError e) {
			if (backup!=null) backup.recycle();
			backup=null;
			System.gc();
			System.runFinalization();
			System.gc();
			Bitmap bmp = page.GetPageBitmap(this,false);
			if (bmp!=null) view.setImageBitmap(bmp);
			ToolTip.show(this, getString(R.string.nomemory),Toast.LENGTH_SHORT, true);
			return;
			}
		view.setImageBitmap(null, false);
        final ProgressDialog progress =ProgressDialog.show(this, "", processingText, true);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        final Handler handler = new Handler(){@Override public void handleMessage(Message msg){
        		progress.dismiss(); 
        		invalidateOptionsMenu();
        		if (result) try {
        			Bitmap bmp = enh.getResultBitmap();
        			enh.free();
        			modified = true;
        			undone = false;
					view.setImageBitmap(bmp, false);
					view.invalidate();
					}
				catch(Exception e) {
					enh.free();
					if (backup!=null) backup.recycle();
					backup=null;
					Bitmap bmp = page.GetPageBitmap(EditImage.this,false);
					if (bmp!=null) view.setImageBitmap(bmp);
					ToolTip.show(EditImage.this, getString(R.string.nomemory),Toast.LENGTH_SHORT, true);
					}
				catch(OutOfMemoryError e) {
					enh.free();
					if (backup!=null) backup.recycle();
					backup=null;
					Bitmap bmp = page.GetPageBitmap(EditImage.this,false);
					if (bmp!=null) view.setImageBitmap(bmp);
					ToolTip.show(EditImage.this, getString(R.string.nomemory),Toast.LENGTH_SHORT, true);
					}
		        else {
		    		if (backup!=null) backup.recycle();
		    		backup=null;
		    		System.gc();
		    		System.runFinalization();
		    		System.gc();
					Bitmap bmp = page.GetPageBitmap(EditImage.this,false);
					if (bmp!=null) view.setImageBitmap(bmp);
		    		ToolTip.show(EditImage.this, getString(R.string.nomemory),Toast.LENGTH_SHORT, true);
		    		}
		    	}};
        new Thread() {@Override public void run() {
        	setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            	public void uncaughtException(Thread thread, Throwable ex) {
            		result = false;
            		handler.sendEmptyMessage(0);
                	}});
        	result = false;
        	try {
        		// Positions 0 to 8 of the enhance list; other values run no filter and still set
        		// result to true.
        		switch(which) {
        		case 0: enh.BrightnessContrast(); break;
        		case 1: enh.Clean(); break;
        		case 2: enh.GrayScale(); break;
        		case 3: enh.Invert(); break;
        		case 4: enh.Flatten(); break;
        		case 5: enh.White(); break;
        		case 6: enh.ApplyThreshold();break;
        		case 7: enh.AutoEnhance(); break;
        		case 8: enh.RemoveNoise(); break;
        		}
        		result = true;
        		handler.sendEmptyMessage(0);
        		}
            catch(Exception e) {
           		result = false;
        		handler.sendEmptyMessage(0);
            	}
            catch(OutOfMemoryError e) {
            	result = false;
        		handler.sendEmptyMessage(0);
                }
			}}.start();
	}

	/**
	 * The position picked in the preset list is passed unchanged to enhanceInThreadPreset.
	 */
	private void selPreset() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.seL_presets_title).setItems(R.array.presets_nono, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				enhanceInThreadPreset(which);
				}
			}).show();
	}
	/**
	 * Positions below 9 are single filters; 9 or higher opens the preset list instead, e.g.
	 * position 9 shows presets.
	 */
	private void enhance() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enhance_title).setItems(R.array.enhance, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which<9) enhanceInThread(which);
				else selPreset();
				}
			}).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode==Scanny.PREFERENCES) {
			Scanny.maxResolution = Prefs.getMaxImageSize(this);
			}
	    else
	    if(((resultCode == RESULT_CANCELED) || (resultCode == RESULT_OK) ) && (requestCode==SHOT_PICTURE) && (resultCode == RESULT_OK)) {
	    	if (view!=null) {
				Bitmap b = view.getBitmap();
				view.setImageBitmap(null, false);
				if (b!=null) b.recycle();
    			}
	    	Scanny.loadImageNoCopy(this, shotFileName, false);
	    	finish();
	    	}

	}
	
	/**
	 * Returns true exactly when the configuration orientation is portrait; the display rotation
	 * does not change the result.
	 */
	boolean isPortrait() {
		Configuration config = getResources().getConfiguration();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int rot = wm.getDefaultDisplay().getRotation();
		boolean ret;
		switch(rot) {
		case Surface.ROTATION_90:
			if (config.orientation==Configuration.ORIENTATION_PORTRAIT) ret = true;
			else ret = false;
			break;
		case Surface.ROTATION_180:
			if (config.orientation==Configuration.ORIENTATION_PORTRAIT) ret = true;
			else ret = false;
			break;
		case Surface.ROTATION_270:
			if (config.orientation==Configuration.ORIENTATION_PORTRAIT) ret = true;
			else ret = false;
			break;
		default:
			if (config.orientation==Configuration.ORIENTATION_PORTRAIT) ret = true;
			else ret = false;
		}
		return ret;
	}
	
	@Override
	protected void onDestroy() {
		AdsManager.stopAdsInView(this, bannerView);
		if (view!=null) {
			Bitmap b = view.getBitmap();
			view.setImageBitmap(null, false);
			if (b!=null) b.recycle();
			}
		view = null;
		if (backup!=null) backup.recycle();
		backup=null;
		System.gc();
		System.runFinalization();
		System.gc();
		super.onDestroy();
		}

	@Override
	public void onBackPressed() {
		action(ACTION.BACK);
		}
	
	/**
	 * Operations dispatched by action; only NEXT and PREV can make it return false.
	 */
	private enum ACTION {
		BACK,
		NEXT,
		PREV,
		SEND,
		SENDPDF,
		SENDZIP,
		SAVE,
		SAVEPDF,
		DONE
		}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menueditimage, menu);
		return true;
		}
	
	/**
	 * Undo shows only while backup exists; after an odd number of undos it reads redo with the
	 * redo icon.
	 */
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Boolean show = backup!=null;
		MenuItem undoItem = menu.findItem(R.id.undo);
		undoItem.setVisible(show);
		if (undone) {
			undoItem.setTitle(getString(R.string.redo));
			undoItem.setTitleCondensed(getString(R.string.redo));
			undoItem.setIcon(R.drawable.ic_action_redo);
			}
		else {
			undoItem.setTitle(getString(R.string.undo));
			undoItem.setTitleCondensed(getString(R.string.undo));
			undoItem.setIcon(R.drawable.ic_action_undo);
			}
		return true;
		}

	/**
	 * Swaps the view bitmap with the backup without recycling either, so calling again redoes.
	 * modified is set, so the bitmap now shown is what gets saved.
	 */
	private void undo() {
		if (backup==null) {
			ToolTip.show(this, getString(R.string.nothingundo), Toast.LENGTH_SHORT, true);
			return;
			}
		Bitmap b = view.getBitmap();
		view.setImageBitmap(null, false);
		view.setImageBitmap(backup, false);
		backup = b;
		undone = !undone;
		modified = true;
		invalidateOptionsMenu();
		}

	/**
	 * The dialog cannot be dismissed by back or an outside touch. Yes deletes the current page and
	 * finishes without calling action, so no pending save runs.
	 */
	private void delete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getString(R.string.askdeletepage);
		String yes = getString(R.string.yes);
		String no = getString(R.string.no);
		builder.setMessage(message).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Scanny.getProject().deletePage();
				Scanny.showPages(EditImage.this);
				finish();
		   		}
		   	}).setNegativeButton(no, new DialogInterface.OnClickListener() {
		   		public void onClick(DialogInterface dialog, int id) {
		   			}
		   		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Ids not handled here go to the superclass, whose result is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				action(ACTION.DONE);
				break;
			case R.id.settings:
				Scanny.settings(this);
				break;
			case R.id.undo:
				undo();
				break;
			case R.id.enhance_id:
				// Analytics events are logged before the bitmap check, so a press is counted even
				// when the action is skipped.
				FlurryAgent.logEvent("Image screen: Press enhance");
				if (checkBitmap()) enhance();
				break;
			case R.id.editpage_id:
				FlurryAgent.logEvent("Image screen: Press reedit");
				goToPage();
				break;
			case R.id.delete:
				delete();
				break;
			case R.id.share_id:
				FlurryAgent.logEvent("Image screen: Press Share");
				if (checkBitmap()) sharePageOrPdf();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
			}
		return ret;
    }

	/**
	 * Returns true whatever action returns, so a failed page load is reported only by its tooltip.
	 */
	public boolean next() {
		action(ACTION.NEXT);
		return true;
		}
	
	public boolean prev() {
		action(ACTION.PREV);
		return true;
		}
	
	/**
	 * Marking modified makes the rotated bitmap get saved before the next action; backup is left
	 * unchanged.
	 */
	public void rotate(float angle) {
		view.rotate(angle);
		modified = true;
		}

	/**
	 * Shows the 1-based index over the page count, e.g. index 0 of 5 pages shows 1/5.
	 */
	private void showPageNum() {
		pageNumberView.setText(Integer.toString(Scanny.getProject().getCurPageIndex()+1)+"/"+Integer.toString(Scanny.getNumPages()));
		}
	
	@Override 
	public void onStart() {
		super.onStart();
		// An analytics session is opened in onStart and closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}

	@Override 
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		}
	
	/**
	 * Short tooltip with the final flag false, as used for the loading message.
	 */
	public void showToast(int msg_id) {
		ToolTip.show(this, msg_id, Toast.LENGTH_SHORT, false);
		}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only calls the superclass; no bitmap or view state is rebuilt here.
        super.onConfigurationChanged(newConfig);
        }

	/**
	 * True while edits exist that have not been written to the page file.
	 */
	public boolean isModified() {
		return modified;
		}
	
	}

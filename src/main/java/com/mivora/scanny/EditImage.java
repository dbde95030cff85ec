/*
 * Shows one page image of the current Scanny project and lets the user move between pages,
 * enhance, undo or redo, rotate, save, share and delete it. Edits change only the bitmap held by
 * the EditImageView and set the modified flag; action() writes that bitmap back to the page file
 * before it navigates or exports, so exports read an up-to-date file. Each enhancement runs on a
 * worker thread and hands its outcome to the UI thread through a Handler and the shared result
 * field, while backup keeps the previous bitmap for undo. Bitmaps are recycled by hand whenever
 * they are replaced or the screen closes.
 */
package com.mivora.scanny;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class EditImage extends Activity {
	/**
	 * Intent extra key read in start(); when true, the page bitmap is requested as a new page and
	 * the project is saved once it loads.
	 */
	public static final String NEW_PAGE = "com.mivora.Scanny.newpage";
	/**
	 * Request code checked in onActivityResult for a returned camera shot.
	 */
	private final static int SHOT_PICTURE = 2;
	
	private View bannerView = null;
	 
	/**
	 * Commands routed through action(), which saves pending edits before running any of them.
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
    };
    
	private Page page;
	private EditImageView view;
	private Boolean modified = false;
	private Boolean undone = false;
	
	private TextView pageNumberView;
	
	private static Uri mImageUri;
	
	/**
	 * Saves first when modified is set, so a SEND after an enhance shares the enhanced file and
	 * not the old one. Returns false when a page fails to load or the action is not handled by the
	 * switch, which includes SENDZIP... no, SENDZIP is handled; only values outside the listed
	 * cases reach default.
	 */
	private boolean action(ACTION action)
	{
		boolean ret = true;
		if(modified)
		{
			save();
		}
		
		switch(action)
		{
		// DONE and BACK both refresh the page list; DONE navigates up to the parent activity,
		// while BACK only closes this one.
		case DONE:
			Scanny.showPages(this);
			NavUtils.navigateUpFromSameTask(this);
			break;

		case BACK:
			Scanny.showPages(this);
			finish();
			break;

		case NEXT:
			{
				// Changing page drops the undo copy and both flags, because backup belongs to the
				// page being left; the menu is rebuilt so the undo item hides.
				if(backup != null)
					backup.recycle();
				backup = null;
				modified = false;
				undone = false;
				invalidateOptionsMenu();
				Scanny.getProject().nextPage();
				// The old bitmap is detached from the view before it is recycled, so the view
				// never draws a recycled bitmap.
				Bitmap bm = view.getBitmap();			
				view.setImageBitmap(null, false);
				if(bm != null)
					bm.recycle();
				page = Scanny.getCurPage();
				// The bitmap is read from the page file, which already holds any edits because
				// save() ran at the top.
				bm = page.GetPageBitmap(this, false);
				// The view was cleared above, so on failure it stays empty and the method returns
				// false.
				if(bm == null){
					ToolTip.show(this, getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
					ret = false;
					break;
				}
				view.setImageBitmap(bm, true);
				showPageNum();
			}
			break;

		case PREV:
			{
				if(backup != null)
					backup.recycle();
				backup = null;
				modified = false;
				undone = false;
				invalidateOptionsMenu();
				// Mirrors NEXT, only stepping to the previous page.
				Scanny.getProject().prevPage();
				Bitmap bm = view.getBitmap();
				// A view that holds no bitmap has none to free; the page is loaded all the same.
				if(bm != null) {
					view.setImageBitmap(null, false);
					bm.recycle();
				}
				page = Scanny.getCurPage();
				bm = page.GetPageBitmap(this, false);
				if(bm == null){
					ToolTip.show(this, getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
					ret = false;
					break;
				}
				view.setImageBitmap(bm, true);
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
		default:
			ret = false;
			break;
		}
		
		return ret;
	}
	
	/**
	 * Called once from onCreate; a null project ends the screen at once, otherwise it binds the
	 * views and loads the current page.
	 */
	private void start()
	{
		if(Scanny.getProject() == null)
		{
			ToolTip.show(this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
			finish();
		}
		else
		{
			ToolTip.show(this, R.string.loading, Toast.LENGTH_SHORT, false);

	    	page = Scanny.getCurPage();
			view = (EditImageView)findViewById(R.id.image_view);
	    	pageNumberView = (TextView)findViewById(R.id.view_page_number);
	    	FontUtils.setFont(pageNumberView, FontUtils.Roboto.REGULAR);
	    	
			view.setParent(this);
	    	
	    	// The extra decides both how the bitmap is fetched and which error is shown: a new
	    	// page that cannot load reports lack of memory, an existing one reports that it cannot
	    	// be opened.
	    	Boolean isNewPage = getIntent().getBooleanExtra(NEW_PAGE, false);
	    	
	    	Bitmap bm = page.GetPageBitmap(this, isNewPage);
	    	if(bm == null)
	    	{
	    		if(isNewPage)
	    			ToolTip.show(this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
	    		else
	    			ToolTip.show(this, getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
	    		
	    		finish();
	    		return;
	    	}
	    	
	    	view.setImageBitmap(bm, false);
	    	
	    	// Saving the project only after a successful load keeps a failed new page from being
	    	// stored.
	    	if(isNewPage)
	    		Scanny.save();
	    	
	    	Point[] corners = new Point[4];
	    	page.getCorners(corners);
	    	
	    	showPageNum();
		}
	}
	
    /**
     * False when the view has no bitmap or holds a recycled one; guards the enhance and share menu
     * items so they never work on a freed image.
     */
    Boolean checkBitmap() {
    	Boolean ret = true;
		if(view.getBitmap() == null || view.getBitmap().isRecycled()) {
			ToolTip.show(this, getString(R.string.imgnotloaded), Toast.LENGTH_SHORT, true);
			ret = false;
		}
    	return ret;
    }
    
    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Scanny.setLanguage(this);
        setContentView(R.layout.editimage);
        
  		// Home is shown with the done icon and title, and a tap on it arrives as
  		// android.R.id.home, which onOptionsItemSelected maps to ACTION.DONE.
  		final ActionBar actionBar = getActionBar();
  		
  		actionBar.setDisplayHomeAsUpEnabled(false);
  		actionBar.setHomeButtonEnabled(true);
  		actionBar.setIcon(R.drawable.done);
  		actionBar.setTitle(R.string.menu_done);
  		
		bannerView = AdsManager.startAdsInView(this);
	   
        start();
        // The static flag is cleared right after, so the long-tap hint shows at most once while
        // the flag stays false.
        if(Scanny.showLongTapTooltip)
    		ToolTip.show(this, R.string.longtap, Toast.LENGTH_LONG, false);
        Scanny.showLongTapTooltip = false;
    }

    /**
     * Frees the displayed bitmap before handing over to Scanny.loadImage and closing this screen,
     * so two full images are not held at once.
     */
    private void goToPage() {    	
    	if(view != null) {
    		Bitmap bm = view.getBitmap();    		
    		view.setImageBitmap(null, false);
    		if(bm != null)
    			bm.recycle();
    	}
    	
    	Scanny.loadImage(this);
    	
    	finish();
    }

    private void savePage() {
    	// Builds the default file name from the title and the one-based page number, e.g. title
    	// "Notes" at index 0 gives "Notes Page1".
    	final int n = Scanny.getProject().getCurPageIndex();
    	final String str = Scanny.getProject().getTitle() +
  		   " Page" + Integer.toString(n+1);
    	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.saveas));

		final EditText input = new EditText(this);
		input.setText(str);
		alert.setView(input);

		final EditImage image = this;
		
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  	String title = input.getText().toString();
		  	// The chosen title becomes a .jpg file name inside the export pages folder.
		  	String name = Scanny.GetExportPagesFolder() + title + ".jpg";
		  	new CopyFile(page.getPageFileName(), name);
		  	
		  	// restore original date
		  	File file = new File(page.getPageFileName());
		  	// The source file's modification time is written as the EXIF DateTime in the EXIF
		  	// "yyyy:MM:dd HH:mm:ss" form, so the copy carries the page's own date. An IOException
		  	// here is only logged; the media scan and the toast still run.
		  	Date lastModif = new Date(file.lastModified());    
		  	ExifInterface exif = null;
			try {
		  		exif = new ExifInterface(name);
		  		SimpleDateFormat sdf= new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		  		exif.setAttribute("DateTime", sdf.format(lastModif));
		  		exif.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}

		  	// Scanning the new file makes it visible to other apps through the media store.
		  	new SingleMediaScanner(image, new File(name));
			String toast = getString(R.string.filesaved);
		  	toast += name;
			ToolTip.show(EditImage.this, toast, Toast.LENGTH_LONG, false);
		  }
		});

		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {}
		});
		alert.show();
    }
    
    /**
     * Shares the stored page file as image/jpeg with a caption such as "Notes Page 1"; the file is
     * current because action() saved before calling this.
     */
    private void sendPage()
    {
    	int n = Scanny.getProject().getCurPageIndex();
    	
    	Intent share = new Intent(Intent.ACTION_SEND);
    	share.setType("image/jpeg");
    	
    	String text = Scanny.getProject().getTitle() +
    			   " Page " + Integer.toString(n+1);
    	
    	new SendPicture(page.getPageFileName(), "image/jpeg", this, getString(R.string.send_title), text);
    }
    
    /**
     * Dialog positions 0, 1 and 2 of the shareimg array map to SEND, SENDPDF and SENDZIP; any
     * other position does nothing.
     */
    protected void sharePageOrPdf(){
    	new AlertDialog.Builder(this)
        .setTitle(R.string.shareimg_title)
        .setItems(R.array.shareimg, new DialogInterface.OnClickListener() {
     		  public void onClick(DialogInterface dialoginterface, int i) {
     		    switch (i) {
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
     		  } }).show();
    }

    /**
     * Writes the displayed bitmap over the page file as JPEG at the quality from Prefs. Without
     * mounted external storage only a tooltip is shown and modified stays set.
     */
    private void save()
    {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			ToolTip.show(this, getString(R.string.cantsdcard), Toast.LENGTH_LONG, true);
    	}
		else
		{
			OutputStream fOut = null;
	    	try {
	    		File file = new File(page.getPageFileName());
				fOut = new FileOutputStream(file);

				new Watermark(this, view.getBitmap());

				view.getBitmap().compress(Bitmap.CompressFormat.JPEG, Prefs.getQuality(this), fOut);
				fOut.flush();
				fOut.close();
				// Cleared only after a full write, so a failed save leaves modified true and the
				// next action tries again.
				modified = false;
			} catch (Exception e) {
				e.printStackTrace();
				// Closes the stream on failure; errors from that close are ignored.
				try { if(fOut != null) fOut.close(); } catch (IOException e1) {}
			}  
		}
	}
    
    /**
     * Outcome of the last worker run; the worker writes it before posting, and the Handler reads
     * it on the UI thread.
     */
    private Boolean result;
	/**
	 * Copy of the bitmap as it was before the last enhancement; undo() swaps it with the displayed
	 * one. Null means nothing to undo, which hides the undo item.
	 */
	Bitmap backup;
    
    /**
     * Runs preset number index on a copy-backed bitmap in a worker thread. The steps are: copy the
     * current image to backup, release the view's reference, build Enhance, show a blocking
     * progress dialog, then let the worker post back to the Handler.
     */
    private void enhanceInThreadPreset(final int index) {
    	final String processingText = getString(R.string.processing);
    	
       	Bitmap bm = view.getBitmap();

    	if(backup != null)
    		backup.recycle();
		// A mutable copy is kept so the original survives whatever Enhance does to its input.
		backup = bm.copy(bm.getConfig(), true);
		invalidateOptionsMenu();
		
    	view.setImageBitmap(null, false);
		// Asks the VM to reclaim freed bitmap memory before Enhance allocates its own buffers.
		System.gc();
		System.runFinalization();
		System.gc();
    		
		final Enhance enhance;
		try {
			enhance = new Enhance(view.getBitmap());
		} catch (Exception e) {
			if(backup != null)
				backup.recycle();
			backup = null;
    		System.gc();
    		System.runFinalization();
    		System.gc();
    		
    		bm = page.GetPageBitmap(this, false);
    		if(bm != null)
    			view.setImageBitmap(bm);
			ToolTip.show(this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
			
			return;
		} catch (OutOfMemoryError e) {
			if(backup != null)
				backup.recycle();
			backup = null;
    		System.gc();
    		System.runFinalization();
    		System.gc();
    		
    		bm = page.GetPageBitmap(this, false);
    		if(bm != null)
    			view.setImageBitmap(bm);
			ToolTip.show(this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
			
			return;
		}
    		

    	view.setImageBitmap(null, false);
    	
    	// Non-cancelable, so the user cannot act on the page while the worker runs; only the
    	// Handler dismisses it.
    	final ProgressDialog progress = ProgressDialog.show(this, "", processingText, true);
    	progress.setCancelable(false);
    	progress.setCanceledOnTouchOutside(false);

    	// Created on the UI thread, so handleMessage runs there and may touch the view and the
    	// menu.
    	final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {
    			progress.dismiss();
    			invalidateOptionsMenu();
    			// On success the enhanced bitmap replaces the view's, modified is set so the next
    			// action saves it, and undone is reset so the menu offers undo. If fetching the
    			// result fails, the backup is dropped and the page file is reloaded.
    			if(result)
    			{
    				Bitmap bm;
					try {
						bm = enhance.getResultBitmap();
		    			enhance.free();

		    			modified = true;
		    			undone = false;
		    			view.setImageBitmap(bm, false);
		    			view.invalidate();
					} catch (Exception e1) {
		    			enhance.free();
						if(backup != null)
							backup.recycle();
						backup = null;
						bm = page.GetPageBitmap(EditImage.this, false);
						if(bm != null)
							view.setImageBitmap(bm);
						ToolTip.show(EditImage.this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
					} catch (OutOfMemoryError e1) {
		    			enhance.free();
						if(backup != null)
							backup.recycle();
						backup = null;
						bm = page.GetPageBitmap(EditImage.this, false);
						if(bm != null)
							view.setImageBitmap(bm);
						ToolTip.show(EditImage.this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
					}
    			}
    			else
    			{
    				// On failure the undo copy is discarded and the page is reloaded from its
    				// file, which still holds the last saved state.
    				if(backup != null)
    					backup.recycle();
    				backup = null;
    				
    				System.gc();
    	    		System.runFinalization();
    	    		System.gc();
    	    		
    	    		Bitmap bm = page.GetPageBitmap(EditImage.this, false);
    	    		if(bm != null)
    	    			view.setImageBitmap(bm);
    				ToolTip.show(EditImage.this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
    			}   
    		}
    	};

    	Thread t = new Thread() {
    		public void run() {
    			// Any throwable that escapes run() still posts a failure, so the progress dialog
    			// is always dismissed.
    			setUncaughtExceptionHandler(new UncaughtExceptionHandler() {					
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
		    			result = false;
		    			handler.sendEmptyMessage(0);
					}
				});
    			
    			result = false;
    				
    			try {
    				// Positions 0 to 8 of the presets dialog; any other index runs no preset but
    				// still reports success.
    				switch(index)
    				{
		    			case 0:
		    				enhance.BlackWhiteDocuments();
		    				break;
		    				
		    			case 1:
		    				enhance.BlackWhiteDocumentsSW();
		    				break;

		    			case 2:
		    				enhance.ColorDocuments();
		    				break;

		    			case 3:
		    				enhance.LightTextsOnBlackBoard();
		    				break;

		    			case 4:
		    				enhance.SpyShot();
		    				break;
		    				
		    			case 5:
		    				enhance.BusinessCard();
		    				break;
		    				
		    			case 6:
		    				enhance.Receipt();
		    				break;
		    				
		    			case 7:
		    				enhance.ID();
		    				break;
		    				
		    			case 8:
		    				enhance.StreetShot();
		    				break;
    				}
    					
    				// result is written before the message is sent, so the Handler sees the final
    				// value.
    				result = true;
    				handler.sendEmptyMessage(0);
    			
    			}
    	    	catch(Exception e)
    	    	{
	    			result = false;
	    			handler.sendEmptyMessage(0);
    	    	}
    			
    	    	catch(OutOfMemoryError e)
    	    	{
	    			result = false;
	    			handler.sendEmptyMessage(0);
    	    	}
    		}
    	};
    		    	
    	t.start();
    }

    /**
     * Same flow as enhanceInThreadPreset, but index selects a single operation from the enhance
     * list instead of a preset.
     */
    private void enhanceInThread(final int index) {
    	final String processingText = getString(R.string.processing);
    	
        Bitmap bm = view.getBitmap();

    		if(backup != null)
    			backup.recycle();
    		backup = bm.copy(bm.getConfig(), true);
    		invalidateOptionsMenu();
    		
    		view.setImageBitmap(null, false);
    		System.gc();
    		System.runFinalization();
    		System.gc();
    		
    		final Enhance enhance;
    		try {
    			enhance = new Enhance(view.getBitmap());
    		} catch (Exception e) {
    			if(backup != null)
    				backup.recycle();
    			backup = null;
        		System.gc();
        		System.runFinalization();
        		System.gc();
        		
        		bm = page.GetPageBitmap(this, false);
        		if(bm != null)
        			view.setImageBitmap(bm);
    			
    			ToolTip.show(this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
    			
    			return;
    		} catch (OutOfMemoryError e) {
    			if(backup != null)
    				backup.recycle();
    			backup = null;
        		System.gc();
        		System.runFinalization();
        		System.gc();
        		
        		bm = page.GetPageBitmap(this, false);
        		if(bm != null)
        			view.setImageBitmap(bm);
    			
    			ToolTip.show(this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
    			
    			return;
    		}
    		

    	view.setImageBitmap(null, false);
    	
    	final ProgressDialog progress = ProgressDialog.show(this, "", processingText, true);
    	progress.setCancelable(false);
    	progress.setCanceledOnTouchOutside(false);

    	final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {
    			progress.dismiss();
    			invalidateOptionsMenu();
    			if(result)
    			{
    				Bitmap bm;
					try {
						bm = enhance.getResultBitmap();
		    			enhance.free();

		    			modified = true;
		    			undone = false;
		    			view.setImageBitmap(bm, false);
		    			view.invalidate();
					} catch (Exception e1) {
		    			enhance.free();
						if(backup != null)
							backup.recycle();
						backup = null;
						bm = page.GetPageBitmap(EditImage.this, false);
						if(bm != null)
							view.setImageBitmap(bm);
						ToolTip.show(EditImage.this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
					} catch (OutOfMemoryError e1) {
		    			enhance.free();
						if(backup != null)
							backup.recycle();
						backup = null;
						bm = page.GetPageBitmap(EditImage.this, false);
						if(bm != null)
							view.setImageBitmap(bm);
						ToolTip.show(EditImage.this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
					}
    			}
    			else
    			{
    				if(backup != null)
    					backup.recycle();
    				backup = null;
    				
    				System.gc();
    	    		System.runFinalization();
    	    		System.gc();
    	    		
    	    		Bitmap bm = page.GetPageBitmap(EditImage.this, false);
    	    		if(bm != null)
    	    			view.setImageBitmap(bm);
    				ToolTip.show(EditImage.this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
    			}   
    		}
    	};

    	Thread t = new Thread() {
    		public void run() {
    			setUncaughtExceptionHandler(new UncaughtExceptionHandler() {					
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
		    			result = false;
		    			handler.sendEmptyMessage(0);
					}
				});
    			
    			result = false;
    				
    			try {
    				// Positions 0 to 8 of the enhance dialog; enhance() sends every larger
    				// position to the presets dialog, so it never reaches here.
    				switch(index)
    				{
		    			case 0:
		    				enhance.BrightnessContrast();
		    				break;
		    				
		    			case 1:
		    				enhance.Clean();
		    				break;

		    			case 2:
		    				enhance.GrayScale();
		    				break;

		    			case 3:
		    				enhance.Invert();
		    				break;

		    			case 4:
		    				enhance.Flatten();
		    				break;
		    				
		    			case 5:
		    				enhance.White();
		    				break;
		    				
		    			case 6:
		    				enhance.ApplyThreshold();
		    				break;
		    				
		    			case 7:
		    				enhance.AutoEnhance();
		    				break;
		    				
		    			case 8:
		    				enhance.RemoveNoise();
		    				break;
    				}
    					
    				result = true;
    				handler.sendEmptyMessage(0);
    			
    			}
    	    	catch(Exception e)
    	    	{
	    			result = false;
	    			handler.sendEmptyMessage(0);
    	    	}
    			
    	    	catch(OutOfMemoryError e)
    	    	{
	    			result = false;
	    			handler.sendEmptyMessage(0);
    	    	}
    		}
    	};
    		    	
    	t.start();
    }
    
    /**
     * Lists the presets and runs the chosen position through enhanceInThreadPreset.
     */
    private void selPreset() {
    	new AlertDialog.Builder(this)
        .setTitle(R.string.seL_presets_title)
        .setItems(R.array.presets_nono, new DialogInterface.OnClickListener() {
     		  public void onClick(DialogInterface dialoginterface, int i) {
     			  enhanceInThreadPreset(i);
     		  } }).show();
    }
    
    /**
     * The first nine items, positions 0 to 8, are single operations; any later position opens the
     * presets dialog instead.
     */
    private void enhance() {
		new AlertDialog.Builder(this)
        .setTitle(R.string.enhance_title)
        .setItems(R.array.enhance, new DialogInterface.OnClickListener() {
     		  public void onClick(DialogInterface dialoginterface, int i) {
     			  if(i < 9)
     				  enhanceInThread(i);
     			  else
     				  selPreset();
     		  } }).show();
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The preferences screen is handled whatever its result code, re-reading the maximum image
    	// size; other requests need RESULT_OK.
    	if(requestCode == Scanny.PREFERENCES)
    	{
    		Scanny.maxResolution = Prefs.getMaxImageSize(this);
    	}
    	else if (resultCode == Activity.RESULT_OK) {
	    	switch(requestCode)
	    	{
		    	case SHOT_PICTURE:
					// The displayed bitmap is freed before the new shot is loaded, then this
					// screen closes.
					if(view != null) {
						Bitmap bm = view.getBitmap();    		
						view.setImageBitmap(null, false);
						if(bm != null)
							bm.recycle();
					}

	    			Scanny.loadImageNoCopy(this, shotFileName, false);
	    			finish();
	    			break;
	    	}
    	}
    }
    
    private static String shotFileName;
    
    /**
     * Returns true when the current configuration reports portrait; the display rotation is read,
     * but every case applies that same test.
     */
    boolean isPortrait()
    {
    	Configuration cfg = getResources().getConfiguration();
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	int rot = wm.getDefaultDisplay().getRotation();
    	boolean ret;
    	
    	switch(rot)
    	{
    	case Surface.ROTATION_0:
    		ret = (cfg.orientation == Configuration.ORIENTATION_PORTRAIT);
    		break;
    		
    	case Surface.ROTATION_90:
    		ret = (cfg.orientation == Configuration.ORIENTATION_PORTRAIT);
    		break;
    		
    	case Surface.ROTATION_180:
    		ret = (cfg.orientation == Configuration.ORIENTATION_PORTRAIT);
    		break;
    		
    	case Surface.ROTATION_270:
    		ret = (cfg.orientation == Configuration.ORIENTATION_PORTRAIT);
    		break;
    	
    	default:
    		ret = (cfg.orientation == Configuration.ORIENTATION_PORTRAIT);
    		break;
    	}
    	
    	return ret;
    }
    
    @Override
    protected void onDestroy() {
		// Stops ads, then frees both the displayed bitmap and the undo copy.
		AdsManager.stopAdsInView(this, bannerView);
    	
    	if(view != null) {
    		Bitmap bm = view.getBitmap();    		
    		view.setImageBitmap(null, false);
    		if(bm != null)
    			bm.recycle();
    	}
    	view = null;
    	if(backup != null)
    		backup.recycle();
    	backup = null;
    	System.gc();
        System.runFinalization();
        System.gc();

        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	action(ACTION.BACK);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	
    	// The undo item is visible only while an undo copy exists; undone switches its title and
    	// icon to redo.
    	Boolean show = backup != null;
    	
    	MenuItem undoItem = menu.findItem(R.id.undo);    	
    	undoItem.setVisible(show);
    	if (undone) {
    		undoItem.setTitle(this.getString(R.string.redo));
    		undoItem.setTitleCondensed(this.getString(R.string.redo));
    		undoItem.setIcon(R.drawable.ic_action_redo);
    	} else {
    		undoItem.setTitle(this.getString(R.string.undo));
    		undoItem.setTitleCondensed(this.getString(R.string.undo));
    		undoItem.setIcon(R.drawable.ic_action_undo);
    	}
    	
    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menueditimage, menu);
        return true;
    }
    
    /**
     * Swaps the displayed bitmap with backup, so calling it twice restores the edit. After an
     * enhance, view holds the result and backup the original; undo shows the original and keeps
     * the result in backup, and a second call swaps them back. modified is set either way, so the
     * shown image is saved on the next action.
     */
    private void undo() {
    	if(backup == null) {
    		ToolTip.show(this, getString(R.string.nothingundo), Toast.LENGTH_SHORT, true);
    	}
    	else
    	{
    		Bitmap bm = view.getBitmap();
			view.setImageBitmap(null, false);
			view.setImageBitmap(backup, false);
			backup = bm;
			undone = !undone;
			modified = true;
			invalidateOptionsMenu();
    	}
    }
    
    /**
     * The dialog cannot be dismissed by tapping outside; only "yes" deletes the current page, then
     * it shows the page list and closes.
     */
    private void delete() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	String message = getString(R.string.askdeletepage);
    	String yes = getString(R.string.yes);
    	String no = getString(R.string.no);
    	builder.setMessage(message)
    	     .setCancelable(false)
    	     .setPositiveButton(yes, new DialogInterface.OnClickListener() {
    	         public void onClick(DialogInterface dialog, int id) {
    	        	 Scanny.getProject().deletePage();
    	        	 Scanny.showPages(EditImage.this);
    	        	 finish();
    	         }
    	     })
    	     .setNegativeButton(no, new DialogInterface.OnClickListener() {
    	         public void onClick(DialogInterface dialog, int id) {
    	         }
    	     });
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Always returns true, even when action() could not load the next page.
     */
    public boolean next()
    {
    	action(ACTION.NEXT);
    	return true;
    }
    
    /**
     * Always returns true, even when action() could not load the previous page.
     */
    public boolean prev()
    {
    	action(ACTION.PREV);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Boolean ret = true;
        switch(item.getItemId()) {
        	case android.R.id.home: 
	        	action(ACTION.DONE);
        		break;
        	// Reedit, enhance and share are each logged to Flurry; enhance and share run only if
        	// checkBitmap passes.
        	case R.id.editpage_id:
        		FlurryAgent.logEvent("Image screen: Press reedit");
        		goToPage();
        		break;
        	case R.id.enhance_id:
        		FlurryAgent.logEvent("Image screen: Press enhance");
    			if(checkBitmap())
        			enhance();
        		break;
        	case R.id.share_id:
        		FlurryAgent.logEvent("Image screen: Press Share");
    			if(checkBitmap())
        			sharePageOrPdf();
        		break;
        	case R.id.undo:
        		undo();
        		break;
        	case R.id.delete:
        		delete();
        		break;
            case R.id.settings:
            	Scanny.settings(this);
                break;
            default:
            	ret = super.onOptionsItemSelected(item);
        }
    	return ret;
    }

	/**
	 * Rotates the view's image and marks the page modified, so the rotation is saved on the next
	 * action.
	 */
	public void rotate(float angle) {
		view.rotate(angle);
		modified = true;
	}
	
	/**
	 * Shows a one-based position over the page count, e.g. index 2 of 5 pages gives "3/5".
	 */
	private void showPageNum() {
		String str = Integer.toString(Scanny.getProject().getCurPageIndex()+1)
				+ "/"
			   + Integer.toString(Scanny.getNumPages());

		pageNumberView.setText(str);
	}
	
	/**
	 * Flurry sessions open here and close in onStop, so each visible period of the screen makes
	 * one session.
	 */
	@Override
	public void onStart() {
	  super.onStart();
	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}
	
	public void showToast(int id) {
		ToolTip.show(this, id, Toast.LENGTH_SHORT, false);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		  super.onConfigurationChanged(newConfig);
	}

	/**
	 * Reports whether displayed edits have not yet been written to the page file.
	 */
	public boolean isModified() { return modified; }
}

/*
 * Runs ProcessPage over a list of pages on a worker thread while a progress dialog on the UI
 * thread reports on it. The worker posts messages to a Handler so that every dialog change and
 * every OnProcessFinished callback happens on the constructing thread. Cancelling the dialog sets
 * cancelProcess, which the worker checks before each page. After each page that succeeds, that
 * page is removed from the project's to-process list and the project is saved.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class ProcessPages implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener
{
	static final int REFRESH_PROGRESS = 0;
	static final int PROCESS_FINISHED = 1;
	static final int PROCESS_CANCELED = 2;
	
    ProgressDialog progress;
    
    boolean isDismissed;
    int numToProcess;
    int processed;
	
    boolean cancelProcess;
    
    public interface OnProcessFinished { public void onProcessPagesFinished(); public void onProcessPagesCanceled(); }
	
	public ProcessPages(final Activity activity, final ArrayList<Page> pages, final boolean autoCrop, final int preset, final OnProcessFinished onProcessFinished)
	{
		// An empty list returns before any handler or thread exists, so neither callback is ever
		// called.
		if(pages.size() == 0) return;
		
		numToProcess = pages.size();
		processed = 0;
		
		cancelProcess = false;
		
		// The no-argument Handler binds to the looper of the thread running this constructor, so
		// the constructor must run on the UI thread for the dialog calls to be valid.
		final Handler handler = new Handler() {
	    	
	    	@Override
	    	public void handleMessage(Message msg) {
	    		
	    		switch(msg.what)
	    		{
	    			case REFRESH_PROGRESS:
	    				
	    				if(progress == null || !progress.isShowing())
	    					startProgress(activity);
	    				
	    				// A single-page run shows an indeterminate spinner, so no count is set for
	    				// it.
	    				if(progress != null && numToProcess > 1)
	    					progress.setProgress(processed);
	    				
	    				break;

	    			case PROCESS_FINISHED:
	    			{
		        		if(progress != null)
		        		{
		        			try {
		        				progress.dismiss();
		        			}
		        			catch(Exception ex) { }
		        		}
	        			progress = null;
		        		
		        		if(onProcessFinished != null)
		        			onProcessFinished.onProcessPagesFinished();
	    			} break;
	    			
	    			case PROCESS_CANCELED:
	    			{
	        			// No dismiss is needed here because cancelling a dialog already dismisses
	        			// it.
	        			progress = null;
		        		
		        		if(onProcessFinished != null)
		        			onProcessFinished.onProcessPagesCanceled();
	    			} break;
	    		}
	    	}
			
		};
		
		Thread thread = new Thread() {
			@Override
		    public void run() {
	        	for(int i=0; i<numToProcess; i++)
	        	{
	        		try
	        		{
	        		
	        			// Cancel is checked only between pages, so the page in progress finishes
	        			// first; cancelling during page 3 of 5 lets page 3 complete, then posts
	        			// PROCESS_CANCELED, and PROCESS_FINISHED is never sent.
	        			if(cancelProcess) {
	        				handler.sendEmptyMessage(PROCESS_CANCELED);
	        				return;
	        			};
			        	
			        	handler.sendEmptyMessage(REFRESH_PROGRESS);

			        	Page p = pages.get(i);
			        	
			        	ProcessPage pp = new ProcessPage(activity, p, autoCrop, preset);
			        	
			        	processed = processed + 1;
			        	
			        	// A page that failed stays in the project's to-process list and can be
			        	// processed again later.
			        	if(pp.isOK)
			        	{
				        	Scanny.getProject().removePageToProcess(p);
				        	
		    				Scanny.getProject().saveProject();
			        	}
	        		}
	        		catch (Exception e) { }
	        	}
	            handler.sendEmptyMessage(PROCESS_FINISHED);
		    }
		};
		
		thread.start();
	}
	
	void startProgress(Activity activity) {
		try {
    		progress = new ProgressDialog(activity);
    		
    		if(progress.isShowing()) return;
    		
    		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		
    		progress.setMessage(activity.getString(R.string.processing));
    		
    		// Only multi-page runs get a determinate bar that can be cancelled; a single page
    		// cannot be cancelled, so cancelProcess stays false for it.
    		if(numToProcess > 1) {
    			progress.setMax(numToProcess);
    			progress.setProgress(processed);
    			progress.setCancelable(true);
    			progress.setOnCancelListener(this);
    		}
    		else {
    			progress.setIndeterminate(true);
    			progress.setCancelable(false);
    		}
    		
    		progress.show();
    	}
    	catch(Exception ex) { progress = null; }
	}
	
	void restore(Activity activity) {
		// Builds a fresh dialog for the given activity only when one was already in use, so a run
		// that has not yet shown a dialog is left to REFRESH_PROGRESS.
		if(progress != null) {
			progress = null;
			startProgress(activity);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelProcess = true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		isDismissed = true;
	}
	
}

/*
 * Grid adapter over the static lists in Projects, where each cell shows a project's name,
 * modification date, page count and thumbnail. The constructor starts a background thread that
 * walks a copy of the path list, stores each thumbnail at that path's current index under the
 * adapter lock, and posts to a Handler so redraws happen on the thread that built the adapter.
 * freeIcons tells that thread to stop, waits for it, then recycles every bitmap. drop reorders the
 * three parallel lists together under the same lock.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ProjectsAdapter extends MultiChoiceAdapter {
	public Activity context;
	public boolean editmode = false;
	public LayoutInflater inflater;
	public ArrayList<Bitmap> icons;
	
	/**
	 * These two volatile flags are the stop handshake between freeIcons and the loader thread.
	 */
	private volatile Boolean stopThread = false;
	private volatile Boolean threadStoped = true;
	
	
	public ProjectsAdapter(Activity context) {
		super();
    	this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		startloadicons();
	}

	public void freeIcons () {
		if (icons != null) {
			stopThread = true;
			// Polls every 100 ms until the loader reports it has stopped before touching the
			// bitmaps.
			while (!threadStoped) {try{Thread.sleep(100);}catch(Exception e){} }
			int l = icons.size();
			for (int i = 0; i < l; i++){
				if (icons.get(i) != null)
					icons.get(i).recycle();
				icons.set(i, null);
			}

			notifyDataSetChanged();
			System.gc();
			System.runFinalization();
			System.gc();
		}
	}

	private void startloadicons () {
		freeIcons();
		stopThread = false;
		// Starts true so a freeIcons call before the thread runs does not wait.
		threadStoped = true;
	
		final int l = Projects.mFileList.size();
		// Copy so the loader walks a fixed list even while drop reorders mFileList.
		final ArrayList<String> files = new ArrayList<String>(Projects.mFileList);
		icons = new ArrayList<Bitmap>();
		for (int i=0; i<l; i++)
			icons.add(null);
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				notifyDataSetChanged();	        	
			}
		};
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				
				threadStoped = false;
				for (int i=0; i<l; i++) {
					if (stopThread) {
						threadStoped = true;
						return;
					}
					
					try {
						Bitmap icon = Project.getFirstPageThumbnail(files.get(i));
						// Stored where the project is now, drop may have moved it meanwhile.
						synchronized (ProjectsAdapter.this) {
							icons.set(Projects.mFileList.indexOf(files.get(i)), icon);
						}
					}
					catch (Exception e) {}
					
					// One redraw per project, including failed ones, so cells fill in as
					// thumbnails arrive.
					handler.sendEmptyMessage(0);
				}
				threadStoped = true;
			}
		};       
		
		thread.start(); 
	}

	@Override
	public int getCount() {
		return Projects.mFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return Projects.mFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}
	
	/**
	 * Listeners are rebound on each call because a recycled view still carries its previous
	 * position.
	 */
	@Override
	public View getView (final int position, View convertView, ViewGroup parent)
    {
    	final ProjectView view;
    	ProjectView view1;
		if (convertView == null)
			view1 = (ProjectView)inflater.inflate(R.layout.view_project, null);
		else
			view1 = (ProjectView)convertView;
		
		view = view1;                
		view1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				notifyItemClick(view, position);
			}
		});
	        
        File file = new File(Projects.mFileList.get(position));
		Project project = Project.getProject (context, Projects.mFileList.get(position));

		view.txtViewTitle.setText(project.getProjectName());
		Date lastModDate = new Date(file.lastModified());
		Locale locale = context.getResources().getConfiguration().locale;		
		view.txtViewDescription.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(lastModDate));
		view.txtPages.setText (Integer.toString(project.getNumPagesFromHeader()));
		
        // Shows the placeholder when the slot is missing, not loaded yet or recycled by freeIcons.
        if (icons != null && position < icons.size() && icons.get(position) != null && !icons.get(position).isRecycled())
        	view.icon.setImageBitmap(icons.get(position));
        else
        	view.icon.setImageResource(R.drawable.emptyicon);
        
		// The listener is removed first so restoring the stored state does not report a check back
		// to Projects.
		view.setOnCheckedChangeListener(null);
        // Check marks appear only in edit mode.
        view.setChecked(position < Projects.mSelected.size() && Projects.mSelected.get(position) && editmode);
        view.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	public void onCheckedChanged(Checkable checkable, boolean checked) {
        		notifyItemCheck(view, position, checked);
        	}
        });

        return view1;
    }
	
	public void remove(Object obj) {
	}
	
	/**
	 * All three parallel lists move the same entry so their indices stay aligned. Example: drop(0,
	 * 2) on [A, B, C, D] gives [B, C, A, D]. Projects added after loading began get their icon slots
	 * first.
	 */
	public synchronized void drop(int from, int to) {
		while (icons.size() < Projects.mFileList.size())
			icons.add(null);
		String str = Projects.mFileList.remove(from);
		boolean sel = Projects.mSelected.remove(from);
		Bitmap icon = icons.remove(from);
		Projects.mFileList.add(to, str);
		Projects.mSelected.add(to, sel);
		icons.add(to, icon);
		notifyDataSetChanged();
	}
}

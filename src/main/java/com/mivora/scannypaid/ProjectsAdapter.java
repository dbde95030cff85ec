/*
 * Binds each project path in Projects.mFileList to a grid cell that shows its name, modification
 * date, page count, thumbnail and checked state. The constructor starts a background thread that
 * loads first page thumbnails from a copy of the list, stores each at the path's current index and
 * posts a redraw after each one. freeIcons stops that thread, waits for it and recycles the
 * bitmaps. drop moves an entry in the path, selection and icon lists together, under the same lock
 * the loader uses.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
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

public class ProjectsAdapter extends MultiChoiceAdapter{
	
	public Activity context;
	public LayoutInflater inflater;
	public ArrayList<Bitmap> icons;
	public boolean editmode = false;
	/**
	 * Set by freeIcons to ask the loader to stop; the loader sets threadStoped once it has left
	 * its loop.
	 */
	private volatile Boolean stopThread = false;
	private volatile Boolean threadStoped = true;

	public ProjectsAdapter(Activity context){
		super();
		this.context = context;

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		startloadicons();
	}

	public void freeIcons() {
		if (icons != null) {
			// Ask the loader thread to stop and wait until it has
			stopThread = true;
			// Polls every 100 ms until the loader reports that it has stopped, so no bitmap is
			// stored after recycling.
			while (!threadStoped) {
				try {
					Thread.currentThread();
					Thread.sleep(100);
				} catch (Exception e) {}	
			}

			int l = icons.size();
			for (int i = 0; i < l; i++) {
				// Each slot is recycled and set to null; getView then shows the placeholder.
				if (icons.get(i) != null) icons.get(i).recycle();
				icons.set(i, null);
			}
			notifyDataSetChanged();
	    	System.gc();
	    	System.runFinalization();
	    	System.gc();
		}
	}

	private void startloadicons() {
		// On first construction icons is null, so this call does nothing.
		freeIcons();
		stopThread = false;
		threadStoped = true;
		final int l = Projects.mFileList.size();                
		final ArrayList<String> files = new ArrayList<String>(Projects.mFileList);
		icons = new ArrayList<Bitmap>();
		for (int i =0; i < l; i++) icons.add(null);

		// The handler is created on the constructing thread, so the redraws run there rather than
		// on the loader thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				notifyDataSetChanged();
			}
		};

		Thread t = new Thread() {
			public void run() {
				threadStoped = false;
				for (int i =0; i < l; i++) {
					if (stopThread) {
						threadStoped = true;
						break;
					}
					try {
						Bitmap icon = Project.getFirstPageThumbnail(files.get(i));
						// Stored where the project is now, drop may have moved it meanwhile.
						synchronized (ProjectsAdapter.this) {
							// A path that is no longer in the list gives index -1 and an
							// exception, which is swallowed and leaves that icon unset.
							icons.set(Projects.mFileList.indexOf(files.get(i)), icon);
						}
					} catch (Exception e) {}

					handler.sendEmptyMessage(0);
				}
				threadStoped = true;
			}
		};

		t.start();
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
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ProjectView vi = null;

		if (convertView == null) vi = (ProjectView) (inflater.inflate(R.layout.view_project, null));
		else vi = (ProjectView) convertView;
		
		final ProjectView view = vi;

		// Listeners are rebound on every call, because a recycled view may still hold those of
		// another position.
		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyItemClick(view,position);	
			}
		});

		final File file = new File(Projects.mFileList.get(position));
		
		Project project = Project.getProject(context,  Projects.mFileList.get(position));
				
		vi.txtViewTitle.setText(project.getProjectName());
		Date lastModDate = new Date(file.lastModified());
		 Configuration config = context.getResources().getConfiguration();
        Locale locale = config.locale;
		vi.txtViewDescription.setText(DateFormat.getDateInstance(DateFormat.MEDIUM,locale).format(lastModDate));
		vi.txtPages.setText(Integer.toString(project.getNumPagesFromHeader())  );
		
		if (icons != null && position < icons.size() && icons.get(position) != null && !icons.get(position).isRecycled()) vi.icon.setImageBitmap(icons.get(position));
		else  vi.icon.setImageResource(R.drawable.emptyicon);

		// Removing the listener first keeps setChecked from reporting the restored state as a user
		// check.
		vi.setOnCheckedChangeListener(null);
		// A cell shows as checked only in edit mode, and only when its flag exists and is set.
		vi.setChecked(position < Projects.mSelected.size() && Projects.mSelected.get(position) == true && editmode);
		vi.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(Checkable checkable, boolean isChecked) {
				notifyItemCheck(view, position,isChecked);
			}
		});
		return vi;
	}

	public void remove(Object object) {
		
	}
	
	/**
	 * Moves one entry and keeps all three lists aligned. Example: dropping 0 to 2 on [A, B, C]
	 * gives [B, C, A]. Projects added after loading began get their icon slots first.
	 */
	public synchronized void drop(int from, int to) {
		
		while (icons.size() < Projects.mFileList.size())
			icons.add(null);
		String str = Projects.mFileList.remove(from);
		// from is an int, so remove takes the element at that index and the Boolean is unboxed.
		boolean sel = Projects.mSelected.remove(from);
		Bitmap icon = icons.remove(from);
		
		Projects.mFileList.add(to, str);
		Projects.mSelected.add(to, sel);
		icons.add(to, icon);
		
		notifyDataSetChanged();
		
	}
}

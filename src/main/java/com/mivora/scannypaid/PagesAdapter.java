/*
 * Shows the scanned pages as checkable rows with number, file size, pixel size, modification date
 * and a thumbnail. Thumbnails load on a background thread into icons, one slot per page, and each
 * finished slot posts a message whose handler calls notifyDataSetChanged on the thread that built
 * the adapter. freeIcons stops that thread through the stopThread and threadStoped flags, waits
 * for it, then recycles every icon. drop moves a page, its icon and its selection flag together,
 * so the three lists stay aligned.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PagesAdapter extends MultiChoiceAdapter {

	public Activity context;
	public LayoutInflater inflater;
	public ArrayList<Bitmap> icons;
	/**
	 * Set by freeIcons to ask the loader to stop; the loader checks it only between pages.
	 */
	private	volatile Boolean stopThread = false;
	/**
	 * True whenever no loader is running, so freeIcons knows when recycling the icons is no longer
	 * racing with the loader.
	 */
	private	volatile Boolean threadStoped = true;
	public boolean editmode = false;

	public PagesAdapter(Activity context) {
		super();
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		startloadicons();
	}
	
	public void freeIcons(){
		if(icons!=null) {
			stopThread = true;
			// Polls every 100 ms until the loader finishes or sees stopThread.
			while (threadStoped == false) {
				try {
					Thread.currentThread();
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
			int l = icons.size();
			for (int i = 0; i < l; i++) {
				if (icons.get(i) != null) {
					icons.get(i).recycle();
				}

				icons.set(i, null);
			}
			notifyDataSetChanged();
			System.gc();
			System.runFinalization();
			System.gc();
		}
	}

	private void startloadicons(){
		freeIcons();
		stopThread = false;
		threadStoped = true;
		// The number of slots and loader steps comes from Pages.mSelected's size, fixed when
		// loading starts.
		final int l = Pages.mSelected.size();
		icons = new ArrayList<Bitmap>();
		for(int i=0; i<l; i++){
			icons.add(null);
		}
		// Created without a Looper, so messages are handled on the thread that runs
		// startloadicons.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
					notifyDataSetChanged();
			}
		};
		Thread thread = new Thread(){
			@Override
			public void run() {
				threadStoped = false;
				for(int i=0; i<l; i++){
					if(stopThread == true){
						threadStoped = true;
						break;
					}
					try {
						// A failed thumbnail leaves its slot null, and getView shows emptyicon for
						// it.
						// drop waits, so the icon lands on the page it was made of.
						synchronized (PagesAdapter.this) {
							icons.set(i, Scanny.getPage(i).getPageThumbnail());
						}
					}
					catch(Exception e){
						
					}
					handler.sendEmptyMessage(0);
				}
				threadStoped = true;
			}
		};
		thread.start();
	}
	
	@Override
	public int getCount(){
		return Scanny.getNumPages();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PageView view= null;
        if (convertView == null) {            
            view = (PageView)inflater.inflate(R.layout.view_page, null);
			FontUtils.setFont(view.txtViewTitle, FontUtils.Roboto.REGULAR);
			FontUtils.setFont(view.txtViewDescription, FontUtils.Roboto.REGULAR);
			FontUtils.setFont(view.txtSize, FontUtils.Roboto.REGULAR);

		} else {
			view = (PageView)convertView;            
        }
		final PageView currView = view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyItemClick(currView, position);
			}
		});
		String fileName = Scanny.getPage(position).getPageFileName();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Bounds-only decode: outWidth and outHeight fill in without loading the pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, opt);

		File file = new File(fileName);
		String strNum = context.getString(R.string.pagenum);
		view.txtViewTitle.setText(strNum + Integer.toString(position + 1));
		String strSize = Scanny.getPage(position).getSizeString() + ", " + Integer.toString(opt.outWidth) + "x" + Integer.toString(opt.outHeight);
		view.txtSize.setText(strSize);
		Date lastModDate = new Date(file.lastModified());
		Locale locale = context.getResources().getConfiguration().locale;
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		view.txtViewDescription.setText(df.format(lastModDate));

		// A missing, recycled or out-of-range icon falls back to emptyicon.
		if (icons != null){
			if(position < icons.size()) {
				if (icons.get(position) != null) {
					if(icons.get(position).isRecycled() == false){
						view.icon.setImageBitmap(icons.get(position));
					}
					else{
						view.icon.setImageResource(R.drawable.emptyicon);
					}
				} else {
					view.icon.setImageResource(R.drawable.emptyicon);
				}
			}
			else{
				view.icon.setImageResource(R.drawable.emptyicon);
			}
		}
		else{
			view.icon.setImageResource(R.drawable.emptyicon);
		}

		// The recycled view may carry a listener for another position, so it is removed before
		// setChecked to keep that listener from firing with the wrong position.
		view.setOnCheckedChangeListener(null);
		view.setChecked(position < Pages.mSelected.size() && Pages.mSelected.get(position));
		view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				notifyItemCheck(currView, position, isChecked);
			}
		});

        return view;
	}

	/**
	 * Synchronized with the loader's icon writes; the page is removed from one index and inserted
	 * at the other in all three lists, so to counts positions after the removal.
	 */
	public synchronized void drop(int from, int to) {
		Page page = Scanny.removePage(from);
		Bitmap icon = icons.remove(from);
		boolean sel = Pages.mSelected.remove(from);
		Scanny.addPage(to, page);
		icons.add(to, icon);
		Pages.mSelected.add(to, sel);
		notifyDataSetChanged();
	}

	public void remove(Object item) {
	}

}

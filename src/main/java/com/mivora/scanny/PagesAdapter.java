/*
 * Feeds a list with one row per page from Scanny, showing page number, file size, pixel
 * dimensions, modification date, a thumbnail and a check state taken from Pages.mSelected. A
 * background thread fills the icons list with getPageThumbnail results, one slot per entry of
 * Pages.mSelected, and after each one posts to a Handler so the list redraws. freeIcons signals
 * that thread through the volatile flags, waits for it to finish, and recycles the icons. drop
 * moves a page, its icon and its selection flag together, under the same lock the loader takes
 * when it stores an icon.
 */
package com.mivora.scanny;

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
	// This is the flag for internal thread load of icons finish control
	private volatile Boolean stopThread=false;
	private volatile Boolean threadStoped=true;
	public boolean editmode = false;

	public PagesAdapter(Activity context) {
		super();
		
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		startloadicons();
	}

	public void freeIcons(){
		if (icons != null){
			stopThread=true;
			// Blocks the caller until the loader finishes its current thumbnail and exits.
			while (threadStoped == false){
				try{
					Thread.currentThread();
					Thread.sleep(100);
				}catch(Exception ex){
				}
			}
			int l = icons.size();
			for (int i=0; i<l; i++) {
				if (icons.get(i) != null)
					icons.get(i).recycle();
				
				// The slots are kept but emptied, so getView shows the placeholder icon for each
				// of them.
				icons.set(i, null);
			}
			notifyDataSetChanged();
			System.gc();
			System.runFinalization();
			System.gc();
		}
	}

	private void startloadicons()
	{
		// On the constructor's call icons is still null, so nothing is freed.
		freeIcons();
		stopThread=false;
		threadStoped=true;
		// The number of icon slots follows the selection list, while getCount follows
		// Scanny.getNumPages, so getView checks the index against icons.size().
		final int l = Pages.mSelected.size();
		icons = new ArrayList<Bitmap>();
		for (int i=0; i<l; i++)
			icons.add(null);
		// Thread for icons loading
		final Handler handler = new Handler() {
	    	@Override
	        public void handleMessage(Message msg) {
	    		notifyDataSetChanged();
	        }
	    };

	    new Thread(){
	    	public void run() {
	    		threadStoped=false;
	    		for (int i=0; i<l; i++)
				{
					if (stopThread) { threadStoped=true; break;}
					try{
						// drop waits, so the icon lands on the page it was made of.
						synchronized (PagesAdapter.this) {
							icons.set(i, Scanny.getPage(i).getPageThumbnail());
						}
					}catch (Exception ex){
					}
					handler.sendEmptyMessage(0);
				}
			    threadStoped=true;

	    	}
	    }.start();

	}

	public int getCount() {
		return Scanny.getNumPages();
	}
	public Object getItem(int position) {
		return null;
	}
	public long getItemId(int position) {
		return 0;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		final PageView view;

		if (convertView == null) {
			// Fonts are set only on freshly inflated rows, since recycled rows already have them.
			view = (PageView) inflater.inflate(R.layout.view_page, null);

			FontUtils.setFont(view.txtViewTitle, FontUtils.Roboto.REGULAR);
			FontUtils.setFont(view.txtViewDescription, FontUtils.Roboto.REGULAR);
			FontUtils.setFont(view.txtSize, FontUtils.Roboto.REGULAR);
		} else {
			view = (PageView) convertView;
		}



		// The listener is rebound on every call because a recycled row may now show a different
		// position.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				notifyItemClick(view, position);
			}
		});
		
		// Get uri and image props
		String fileName = Scanny.getPage(position).getPageFileName();
    	// A bounds-only decode reads the dimensions without loading any pixels.
    	BitmapFactory.Options opt = new BitmapFactory.Options();
    	opt.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(fileName, opt);
    	File file = new File(fileName);

    	String strNum = context.getString(R.string.pagenum);
		view.txtViewTitle.setText(strNum + Integer.toString(position+1));
		String strSize = Scanny.getPage(position).getSizeString() + ", " + Integer.toString(opt.outWidth) + "x" + Integer.toString(opt.outHeight);
		view.txtSize.setText(strSize);
		Date lastModDate = new Date(file.lastModified());
		Locale locale = context.getResources().getConfiguration().locale;
		view.txtViewDescription.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(lastModDate));

		// Falls back to the placeholder while the icon is not loaded yet or after freeIcons has
		// cleared it.
		if ((icons == null) || (position >= icons.size()) || (icons.get(position) == null) || (icons.get(position).isRecycled()))
			view.icon.setImageResource(R.drawable.emptyicon);
    	else
    		view.icon.setImageBitmap(icons.get(position));

		boolean checked = (position < Pages.mSelected.size()) && Pages.mSelected.get(position);

		// The old listener is removed first, so restoring the check state does not fire
		// notifyItemCheck.
		view.setOnCheckedChangeListener(null);
		view.setChecked(checked);
		view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				notifyItemCheck(view, position, isChecked);
			}
		});
		return view;
	}

	/**
	 * to counts positions after the removal: moving from 0 to 2 in [A,B,C,D] gives [B,C,A,D].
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

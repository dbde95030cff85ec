/*
 * Shows the projects folder as a multi-select grid and runs project-level actions from it.
 * loadFileList scans the folder and fills the static parallel lists mFileList (full paths) and
 * mSelected (one flag per path). It orders them with sortProjects and binds a fresh
 * ProjectsAdapter, which reads those same static lists. Taps and checks go through handleItemClick
 * and handleItemCheck, and the modal action mode offers select all, delete, merge and rename, each
 * working from mSelected and reloading afterwards. New images come from the gallery picker, the
 * camera or batch capture, with returned results handled in onActivityResult.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Projects extends Activity implements ProcessPages.OnProcessFinished {
	/**
	 * Matched with contains rather than endsWith, so a name holding the extension anywhere passes
	 * the folder filter.
	 */
	private static final String FTYPE = ".mds";
	/**
	 * File inside the projects folder holding the serialized path list that records the grid
	 * order.
	 */
	private static final String SORT_FILE = "sort.dat";
	/**
	 * Request code for the gallery picker; its result is resolved to a path in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;
	/**
	 * Request code for the system camera; its result loads the file at shotFileName.
	 */
	private static final int SHOT_PICTURE = 2;
	/**
	 * Static so a running page job outlives activity recreation; onCreate hands it the new
	 * activity and the finish and cancel callbacks clear it.
	 */
	static ProcessPages processPages = null;
	
	/**
	 * Read directly by ProjectsAdapter; index i here lines up with index i of mSelected and of the
	 * adapter's icon list.
	 */
	public static ArrayList<String> mFileList = new ArrayList<String>();
	public static ArrayList<Boolean> mSelected = new ArrayList<Boolean>();
	/**
	 * Static so the path reserved in camera() is still known when the camera result arrives.
	 */
	private static String shotFileName;
	private GridView gridView;
	private View bannerView = null;
	private File mPath = null;
	private static Uri mImageUri;

	private ProjectsAdapter adapt;

	/**
	 * Rebuilds both lists and a new adapter on each call; onResume and the delete and merge
	 * handlers all rely on it. If the folder path cannot be obtained the activity closes.
	 */
	private void loadFileList() {
		if (mPath == null)
			try {
				mPath = new File(Scanny.GetProjectsFolder());
			} 
			catch (Exception e) {
				finish();
				return;
			}

		try { 
			// Creates the folder on first use; a denied permission is ignored and the exists check
			// below then leaves an empty list.
			mPath.mkdirs(); 
		} catch (SecurityException e) {}

		if (mPath.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Directories pass too, so they are listed alongside files matching the
					// extension.
					return filename.contains(Projects.FTYPE) || sel.isDirectory();
				}
			};

			String[] list = mPath.list(filter);
			int l = list.length;
			mFileList = new ArrayList<String>();
			mSelected = new ArrayList<Boolean>();
			for (int i = 0; i < l; i++) {
				String s = list[i];
				// Paths are built by plain concatenation with the folder string, the same way the
				// sort file path is built.
				mFileList.add(Scanny.GetProjectsFolder() + s);
				mSelected.add(false);
			}
		} 
		else {
			mFileList = new ArrayList<String>();
		}
		// Sorting precedes building the adapter so the icon slots it fills by index follow the
		// sorted order.
		sortProjects();
		
		// Each new adapter starts its own background thumbnail loader over the current list.
		adapt = new ProjectsAdapter(this);
		
		adapt.setOnItemClickListener(new MultiChoiceAdapter.OnItemClickListener() {
			public void onItemClick(MultiChoiceAdapter adapter, View view, int position, long id) {
				handleItemClick(position);
			}
		});
		
		adapt.setOnItemCheckListener(new MultiChoiceAdapter.OnItemCheckListener() {
			public void onItemCheck(MultiChoiceAdapter adapter, View view, int position, long id, boolean checked) {
				handleItemCheck(position, checked);
			}
		});
				
		gridView = (GridView) findViewById(R.id.listview);
		gridView.setAdapter(adapt);
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		gridView.setMultiChoiceModeListener(new GridView.MultiChoiceModeListener() {
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// Mirrors the grid's check state into mSelected, which delete, merge and the
				// adapter read.
				mSelected.set(position, checked);
				// invalidate makes the mode call onPrepareActionMode again, so merge and rename
				// visibility follow the new count.
				mode.invalidate();
				mode.setTitle(getString(R.string.label_selected, gridView.getCheckedItemCount()));
			}
			
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Entering action mode starts from an empty selection whatever flags were left
				// before.
				for (int i=0; i < mSelected.size(); i++)
					mSelected.set(i, false);
				// editmode makes taps toggle checks in handleItemClick and lets the adapter draw
				// check marks.
				adapt.editmode = true;

				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.menuprojects_context, menu);
				return true;
			}
			
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				int checkedCount = gridView.getCheckedItemCount();
				
				// Example: with 3 cells checked merge shows and rename hides; with 1 it is the
				// reverse.
				boolean mergeisSelected = (checkedCount >= 2);
				menu.findItem(R.id.menu_merge).setVisible (mergeisSelected);
				
				boolean renameisSelected = (checkedCount == 1);
				menu.findItem(R.id.menu_rename).setVisible (renameisSelected);
				
				menu.findItem(R.id.menu_delete).setVisible (true);
				
				return true;
			}
			
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
					case R.id.menu_select_all:
						FlurryAgent.logEvent("Projects: Press Select All");
						int l = mSelected.size();
						for (int i=0; i<l; i++) {
							mSelected.set(i, true);	
							gridView.setItemChecked(i, true);
						}
						return true;
						
					case R.id.menu_delete:
						FlurryAgent.logEvent("Projects: Press Delete");
						deleteSelected();
						return true;
						
					case R.id.menu_merge:
						FlurryAgent.logEvent("Projects: Press Merge");
						mergeProjects();
						return true;
						
					case R.id.menu_rename:
						FlurryAgent.logEvent("Projects: Press Rename");
						try {
							// ListUtils picks the single checked cell; any failure is swallowed
							// and no rename dialog appears.
							rename(ListUtils.getCheckedItemPosition(gridView));
						} catch (Exception e) {
							
						}
						return true;
						
					default:
						return false;
				}	
			}
			
			public void onDestroyActionMode(ActionMode mode) {
				// Clears grid checks and mSelected so a later tap or action mode starts with
				// nothing selected.
				gridView.clearChoices();
				
				for (int i=0; i<mSelected.size(); i++) 
					mSelected.set(i, false);
				adapt.editmode = false;
				adapt.notifyDataSetChanged();
			}
		});

		// Drops any check state left from the previous list after a reload.
		gridView.clearChoices();
		adapt.notifyDataSetInvalidated();
	}

	private void loadProjects() {
		loadFileList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Scanny.handleCreate(this);		
		Scanny.setLanguage(this);		
		setContentView(R.layout.projects);
		
		bannerView = AdsManager.startAdsInView(this);
				
		if (Scanny.showLongTapTooltip) {
			ToolTip.show(this, getString(R.string.longtap), Toast.LENGTH_LONG, false);
		}
		// The tooltip appears only on the first creation, since the static flag is cleared
		// afterwards.
		Scanny.showLongTapTooltip = false;
		
		// Reattaches a page job that survived recreation to this activity.
		if (processPages != null) {
			processPages.restore(this);
		}
	}

	/**
	 * In edit mode a tap flips the cell's check; otherwise it loads the project and opens the
	 * pages screen.
	 */
	public void handleItemClick(int position) {		
		if (adapt.editmode)
			handleItemCheck(position, !gridView.isItemChecked(position));
		else {
			Scanny.loadProject(mFileList.get(position));
			Pages.Start(this);
		}
	}
	
	public void handleItemCheck(int position, boolean checked) {
		mSelected.set(position, checked);
		gridView.setItemChecked(position, checked);
	}	
	
	/**
	 * Reserves a new shot path, then starts the in-app camera, or the system camera when the
	 * preference asks for it or the in-app one fails to start.
	 */
	public void camera () {		
		if (!Scanny.hasCamera()) {
			ToolTip.show(this, getString(R.string.cantcamera), 10000, true);
		}
		else {			
			// Get the system camera preference 
			Scanny.useStandardCamera = Prefs.useSystemCamera(this);	
			
			File photo;
			try {
				shotFileName = Scanny.NewShotName();
			    photo = new File(shotFileName);
			    // Removes any file already at the reserved path so the capture writes a fresh one.
			    photo.delete();
			}
			catch (Exception e) {
				ToolTip.show(this, getString(R.string.cantsdcard), 10000, true);
				return;
			}
			
			mImageUri = Uri.fromFile(photo);
			
			if (!Scanny.useStandardCamera) {		
				try {
					Intent intent = new Intent(this, CameraActivity.class);
					
		    		// Tell the camera to save the captured 
		    		// image at the URI we just created.
		    		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri); 
		    		intent.putExtra("BatchMode", false); 
		    		intent.putExtra("CreateNewDoc", true); 			
		    		// Started without a request code, so this capture never reaches
		    		// onActivityResult; only the system camera below returns SHOT_PICTURE.
		    		startActivity(intent);
		    		
		    		return;
				}
				catch (Exception e) {
					// A failed launch stores the system camera preference so later calls skip the
					// in-app attempt.
					Scanny.useStandardCamera = true;
					Prefs.setUseSystemCamera(this, true);
				}
			}
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    // Tell the standard camera to save the captured 
		    // image at the URI we just created.
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		    startActivityForResult(intent, SHOT_PICTURE);
		}
	}

    /**
     * Resolves a content URI to a file path through the media store DATA column; managedQuery ties
     * the cursor to this activity's lifecycle.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        String path=null;
        // A null cursor, or one without the column or a row, yields a null path, and
        // onActivityResult then falls back to the URI's own path.
        if(cursor != null){
            int column_index = cursor.getColumnIndex(Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst())
            	path = cursor.getString(column_index);
        }
        return path;
    }
    
    private void loadImage (String path) {
		Scanny.loadImage(this, path, true);
		// The project list closes once the image has been handed off.
		finish();
    }
    
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		
		// Handling preference activity return
		if (requestCode == Scanny.PREFERENCES) {
        	Scanny.maxResolution = Prefs.getMaxImageSize(this);
	        return;
		}
		
		if (requestCode == Scanny.BATCH_SHOT_PICTURE) {
			// A successful batch shot adds the image; any other result ends the batch.
			if (resultCode == RESULT_OK)
				Batch.addBatchImage();
			else
				Batch.stopBatch();
			return;
		}
		
        if(resultCode == RESULT_OK){
            if(requestCode == SELECT_PICTURE){
                Uri selectedImageUri = data.getData();
                String filemanagerstring = selectedImageUri.getPath();
                String selectedImagePath = getPath(selectedImageUri);
                
                // Fall back to the URI path when no media store path was found
                if (selectedImagePath != null)
                	loadImage (selectedImagePath);
                else
                	if (filemanagerstring != null)
                		loadImage (filemanagerstring);
                
            }
            if(requestCode == SHOT_PICTURE) {
            	// Loads the capture from the path reserved in camera(), then closes this list.
            	Scanny.loadImageNoCopy(this, shotFileName, true);
            	finish();
            }
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menuprojects, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up folder changes made while this activity was hidden.
		loadProjects();
		if (adapt != null)
			adapt.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Bitmaps are recycled on pause to release memory; the reload in onResume builds a new
		// adapter that loads them again.
		if (adapt != null)
			adapt.freeIcons();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.settings:
		        Scanny.settings(this);
				return true;
				
			case R.id.camera_id:
				FlurryAgent.logEvent("Projects: Press Camera");
				// The camera menu item starts batch capture rather than calling camera().
				Prefs.setBatchSpyMode(this, true);
				Batch.startBatch(this);
				return true;
				
			case R.id.load_id:
				FlurryAgent.logEvent("Projects: Press Load");
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The chosen image returns as SELECT_PICTURE.
				startActivityForResult(Intent.createChooser(intent,getString(R.string.selectpicture)), SELECT_PICTURE);
				return true;
				
			default: 
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Confirms only when at least one project is flagged; the delete loop reads mSelected as it
	 * stands when the user confirms.
	 */
	private void deleteSelected() {
		int l = mSelected.size();
		
		Boolean isSel = false;
		for (int i=0; i<l; i++)
			if (mSelected.get(i)) {
				isSel = true;
				break;
			}
		
		if (!isSel) {
			ToolTip.show(this, getString(R.string.projnotsel), Toast.LENGTH_LONG, true);
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String str = getString(R.string.askdeletescans);
			String strYes = getString(R.string.yes);
			String strNo = getString(R.string.no);
			builder.setMessage(str)
				.setCancelable(false)
				.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {		
						int l = mSelected.size();
						// Deletes by index before the reload rebuilds the lists, so the indices
						// stay valid throughout the loop.
						for (int i=0; i<l; i++)
							if (mSelected.get(i))
								 Project.delete(mFileList.get(i));
						gridView.getFirstVisiblePosition();
						loadProjects();
						adapt.notifyDataSetChanged();		
				    }
				})
				.setNegativeButton(strNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { 
						}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Scanny.handleDestroy(this);
		AdsManager.stopAdsInView(this, bannerView);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opens an analytics session per visible period, closed again in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	 
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Shows the current name of the project at the given grid index and writes the edited text
	 * back on OK; the grid is redrawn but not reloaded or resorted.
	 */
	private void rename (int project) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.rename_title)); 

		final EditText input = new EditText(this);
		final Project doc = new Project(mFileList.get(project));		
		input.setText(doc.getProjectName());
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					String value = input.getText().toString();
					doc.setProjectName(value);
					adapt.notifyDataSetChanged();
				} catch (Exception e) {}
			}
		});

		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		alert.show();
	}
	
	/**
	 * Returns the saved path order, or null when the file is missing or unreadable. resolveClass
	 * admits only ArrayList and String, so any other class in the stream throws and the result
	 * stays null.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> loadSortOrder() {
		File file = new File(Scanny.GetProjectsFolder() + SORT_FILE);
		ArrayList<String> files = null;
		if (file.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(file);
				ObjectInputStream in = new ObjectInputStream(fin) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName()))
							throw new InvalidClassException(name, "Unexpected class in sort order file");
						return super.resolveClass(desc);
					}
				};
				files = (ArrayList<String>)in.readObject();
				in.close();
			}
			catch (Exception e) {}		
			finally {
				try { if (fin != null) fin.close(); } catch (Exception e) {}
			}
		}	
		return files;
	}
	
	/**
	 * Writes the current mFileList as the saved order; any write error is ignored.
	 */
	private void saveSortOrder() {
		File file = new File(Scanny.GetProjectsFolder() + SORT_FILE);
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(fout);
			out.writeObject(mFileList);
			out.close();
		}
		catch (Exception e) {}
		finally {
			try { if (fout != null) fout.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Orders mFileList by the saved order, then saves the result so it becomes the next saved
	 * order.
	 */
	private void sortProjects() {
		final ArrayList<String> sortList = loadSortOrder();
		
		Comparator<String> comparator = new Comparator<String>() {
			public int compare(String str1, String str2) {
				int i1 = -1;
				int i2 = -1;
				
				if (sortList != null) { 
					i1 = sortList.indexOf(str1);
					i2 = sortList.indexOf(str2);
				}
				
				if (i1 != -1 && i2 != -1) {				
					// Both paths are in the saved order: keep their saved positions.
					return i1 < i2 ? -1 : i1 > i2 ? 1 : 0;
				}
				else {
					// Projects missing from the saved order come first
					if (i1 != -1 && i2 == -1)
						return 1;
					else 
						if (i1 == -1 && i2 != -1)
							return -1;
						else {
							// Neither path is saved: newest modification time first. Example:
							// saved order [A, B] and the folder holds A, B, C, D with D newer than
							// C gives D, C, A, B.
							File f1 = new File(str1);
							File f2 = new File(str2);
							return f1.lastModified() > f2.lastModified() ? -1 : f1.lastModified() < f2.lastModified() ? 1 : 0;
						}
				}
			}
		};
		
		Collections.sort(mFileList, comparator);
		
		// Saving right after sorting records new projects at the front, so the next load keeps
		// them where they appeared.
		saveSortOrder();
	}
	
	/**
	 * Needs two or more flagged projects; on OK each one is added into a new Project, the source
	 * files are deleted and the result gets the typed name.
	 */
	private void mergeProjects() {
	
		int l = mSelected.size();
		int selNum = 0;
		for (int i=0; i<l; i++)
			if (mSelected.get(i)) selNum++;
		
		if (selNum < 2) {
			ToolTip.show(this, getString(R.string.cantmerge), Toast.LENGTH_LONG, true);
		}
		else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.mergenewname));
	
			final EditText input = new EditText(this);
			// Created before the dialog so its initial name fills the text field.
			final Project doc = new Project("");		
			input.setText(doc.getProjectName());
			alert.setView(input);
	
			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						String value = input.getText().toString();
						int i, l = mSelected.size();
						// Added from the last flagged index to the first, so flagged indices 1 and
						// 4 are added as 4, then 1.
						for (i=l-1; i>=0; i--) {
							if (mSelected.get(i)) {
								doc.addProject(mFileList.get(i));
							}
						}
						
						// Sources are deleted only after every add returned; an exception from
						// addProject skips deletion and renaming.
						for (i=0; i<l; i++) {
							if (mSelected.get(i)) {
								File f = new File(mFileList.get(i));
								f.delete();
							}
						}
						doc.setProjectName(value);
						loadProjects();
						adapt.notifyDataSetChanged();
					} catch (Exception e) {}
				}
			});
	
			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			});
			alert.show();
		}
	}
	
	@Override 
	public void onProcessPagesFinished() {
		// Clearing the static job means later onCreate calls have nothing to restore.
		processPages = null;
		Pages.Start(this);
	}
	
	@Override 
	public void onProcessPagesCanceled() {
		processPages = null;
	}
}

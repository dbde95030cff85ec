/*
 * Shows the saved scan projects in a grid, opens one on tap, and lets a long press enter a
 * selection mode for merging, renaming, deleting or selecting all. Each refresh rebuilds the
 * static path list mFileList and its parallel flag list mSelected. It sorts them by a stored order
 * and then by modification time, writes that order back to sort.dat, and builds a new
 * ProjectsAdapter that reads the same static lists. Menu items start a batch camera run or a
 * gallery pick; the results come back through onActivityResult, which hands the image to Scanny
 * before this screen closes. A static ProcessPages reference is reattached on creation and cleared
 * by its finish or cancel callbacks.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Projects extends Activity implements ProcessPages.OnProcessFinished {
	
	/**
	 * Request codes that onActivityResult matches; SHOT_PICTURE is the code used by the system
	 * camera path in camera().
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int SHOT_PICTURE = 2;
	private GridView gridView;
	private static Uri mImageUri;
	/**
	 * Kept static, so the pending shot path outlives this instance and is still set when the
	 * capture result reaches onActivityResult.
	 */
	private static String shotFileName;
	/**
	 * A project file is recognised by this substring anywhere in its name, not only as a suffix.
	 */
	private static final String FTYPE = ".mds";
	private View bannerView = null;
	/**
	 * Static, so a running ProcessPages job outlives recreation of the activity; onCreate calls
	 * restore on it and the two callbacks at the end of the class set it back to null.
	 */
	static ProcessPages processPages = null;
	
    private ProjectsAdapter adapt;
    
    private File mPath = null;
    /**
     * Full paths of the listed projects and, index for index, whether each one is selected.
     * ProjectsAdapter reads both directly, so they must keep the same length and order.
     */
    public static ArrayList<String> mFileList = new ArrayList<String>();
    public static ArrayList<Boolean> mSelected = new ArrayList<Boolean>();
    
    private void loadFileList() {
 
    	// If the projects folder cannot be resolved there is nothing to show, so the screen
    	// closes.
    	if (mPath == null) try {
			mPath = new File( Scanny.GetProjectsFolder() );
		} catch (Exception e1) {
			finish();
			return;
		}
    	// A failure to create the folder is ignored; the exists check below then decides what is
    	// listed.
    	try { mPath.mkdirs(); } catch (SecurityException e) {}
    	
    	if(mPath.exists()) {
    	    FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    return filename.contains(FTYPE) || sel.isDirectory();
                }
            };

            String[] list = mPath.list(filter);
            int l =  list.length;
            
    		// Both lists are replaced rather than cleared, so every entry starts unselected, and
    		// each path is stored as the folder string plus the bare name.
    		mFileList = new ArrayList<String>();
    		mSelected= new ArrayList<Boolean>();
            for (int i=0; i<l;i++) {
            	String s = list[i];
            	mFileList.add(Scanny.GetProjectsFolder() + s);
            	mSelected.add(false);
            }
        }
        else {
        	mFileList = new ArrayList<String>();
        }
    	
    	// Sorting must finish before the adapter is built, because its constructor copies
    	// mFileList to load thumbnails in that order.
    	sortProjects( );
		
		// A new adapter on each load also means a new thumbnail loader thread working on the
		// current list.
		adapt=new ProjectsAdapter(this);
		adapt.setOnItemClickListener(new MultiChoiceAdapter.OnItemClickListener() {
			public void onItemClick(MultiChoiceAdapter adapter, View view,int position, long id) {
				Projects.this.handleItemClick(position);
			}
		});
		adapt.setOnItemCheckListener(new MultiChoiceAdapter.OnItemCheckListener() {
			public void onItemCheck(MultiChoiceAdapter adapter, View view,int position, long id, boolean checked) {
				Projects.this.handleItemCheck(position, checked);
			}
		});
		
        
        gridView = (GridView) findViewById(R.id.listview);
        gridView.setAdapter(adapt);
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        // In modal multi choice mode the action bar menu below works on the selection, and every
        // check change is copied into mSelected.
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
    		public void onItemCheckedStateChanged(ActionMode mode, int position,long id, boolean checked) {
    			Projects.mSelected.set(position, checked);
    			// Invalidating makes onPrepareActionMode run again, so the visible menu items
    			// follow the new count.
    			mode.invalidate();
    			mode.setTitle(Projects.this.getString(R.string.label_selected,gridView.getCheckedItemCount()));
    		}

    		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    			// Each selection session starts with no flags set; editmode lets the adapter draw
    			// the checked state.
    			for (int i = 0; i< mSelected.size(); i++) {
    				mSelected.set(i, false);
    			}
    			adapt.editmode = true;
    			mode.getMenuInflater().inflate(R.menu.menuprojects_context, menu);
    			return true;
    		}

    		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    			int checkedCount = gridView.getCheckedItemCount();
    			// Merge shows only for two or more checked projects and rename only for exactly
    			// one; for example, 3 checked shows merge and delete but hides rename.
    			boolean isMultipleChoice = checkedCount >= 2 ? true : false;
    			menu.findItem(R.id.menu_merge).setVisible(isMultipleChoice);
    			menu.findItem(R.id.menu_rename).setVisible(checkedCount == 1 ? true : false);
    			menu.findItem(R.id.menu_delete).setVisible(true);
    			return true;
    		}

    		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    			switch (item.getItemId()) {
    			case R.id.menu_merge:
    				FlurryAgent.logEvent("Projects: Press Merge");
    				mergeProjects();
    				return true;
    			case R.id.menu_delete:
    				FlurryAgent.logEvent("Projects: Press Delete");
    				deleteSelected();
    				return true;
    			case R.id.menu_rename:
    				FlurryAgent.logEvent("Projects: Press Rename");
    				// Errors while opening the rename dialog are swallowed, and the action mode
    				// stays open.
    				try {
						rename(ListUtils.getCheckedItemPosition(gridView));
					} catch (Exception e) {
					}
    				return true;
    			case R.id.menu_select_all:
    				FlurryAgent.logEvent("Projects: Press Select All");
    				// Updates both the flag list and the grid's own check state, so the two stay
    				// in agreement.
    				int l = Projects.mSelected.size();
    				for (int i = 0; i < l; i++) {
    					Projects.mSelected.set(i, true);
    					gridView.setItemChecked(i, true);
    				}
    				return true;
    			default:
    				return false;
    			}
    		}

    		public void onDestroyActionMode(ActionMode mode) {
    			// Leaving the action mode clears the grid checks and the flags and redraws the
    			// cells without check marks.
    			gridView.clearChoices();
    			for (int i = 0; i< mSelected.size(); i++) {
    				mSelected.set(i, false);
    			}
    			adapt.editmode = false;
    			adapt.notifyDataSetChanged();
    		}
    	});
        
        // Drops any check state left over from an earlier list, so it is not applied to the new
        // positions.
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
		
    	// The long tap hint appears only once per process, because the static flag is cleared
    	// right after it.
    	if (Scanny.showLongTapTooltip) ToolTip.show(this, getString(R.string.longtap), Toast.LENGTH_LONG, false);
    	Scanny.showLongTapTooltip = false;
    	
    	if (processPages != null) processPages.restore(this);
	}
	
	public void handleItemClick(int position) {
		if (adapt.editmode) {
			// In edit mode a tap toggles the check state instead of opening the project.
			handleItemCheck(position, !gridView.isItemChecked(position));
		} else {
			// Outside edit mode the tapped project is loaded into Scanny and the pages screen is
			// opened.
			Scanny.loadProject(mFileList.get(position));
			Pages.Start(this);
		}
	}

	public void handleItemCheck(int position, boolean checked ) {
		mSelected.set(position, checked);
		gridView.setItemChecked(position, checked);
	}
		
	public void camera() {
		File photo = null;
		if (!Scanny.hasCamera()) {
			ToolTip.show(this, getString(R.string.cantcamera), 10000, true);
			return;
		}
		
		// The preference is read on every call, and the fallback below updates both the preference
		// and the static flag.
		Scanny.useStandardCamera = Prefs.useSystemCamera(this);	
		
		try {
			shotFileName = Scanny.NewShotName();
			photo= new File(shotFileName);
			// Any old file at the new shot path is removed first; failing to get a path is
			// reported as a storage problem.
			photo.delete();  
		} catch (Exception e) {
			ToolTip.show(this, getString(R.string.cantsdcard), 10000, true);
			return;
		}
		
		mImageUri = Uri.fromFile(photo);
		
		// The built-in CameraActivity receives the target URI; if starting it throws, the system
		// camera is used now and preferred from then on.
		if (!Scanny.useStandardCamera) {
			try {
				Intent intent = new Intent(this, CameraActivity.class);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				intent.putExtra("BatchMode",false);
				intent.putExtra("CreateNewDoc",true);
				startActivity(intent);
				return;
			} catch (Exception e) {
				Scanny.useStandardCamera = true;
				Prefs.setUseSystemCamera(this, true);
			}
		}
		
		// The system camera result returns as SHOT_PICTURE and is read from shotFileName.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		startActivityForResult(intent, SHOT_PICTURE);
        
	}
	
	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column. Returns null when
	 * the query yields no cursor, or one without that column or a row.
	 */
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    @SuppressWarnings("deprecation")
		Cursor cursor = managedQuery(uri, projection, null, null, null);
	    if(cursor!=null)
	    {
	        int column_index = cursor
	        .getColumnIndex(MediaStore.Images.Media.DATA);
	        return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
	    }
	    else return null;
	 }
	
	 
	/**
	 * Closes this screen once the image has been handed to Scanny.
	 */
	private void loadImage(String path) {
		Scanny.loadImage(this, path,true);
		finish();
	}
	
	/**
	 * Preference and batch results are handled whatever the result code; a cancelled pick or shot
	 * does nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)   {
		if( requestCode == Scanny.PREFERENCES ) {
			Scanny.maxResolution = Prefs.getMaxImageSize(this);
		} else if (requestCode == Scanny.BATCH_SHOT_PICTURE) {
			if (resultCode == Activity.RESULT_OK) Batch.addBatchImage();
			else Batch.stopBatch();
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				Uri selectedImageUri = data.getData();
				String filemanagerstring = selectedImageUri.getPath();
				// The MediaStore path is preferred. When the query gives none, the URI's own path
				// is used, and when both are null nothing is loaded.
				String selectedImagePath = getPath(selectedImageUri);
				if (selectedImagePath != null) loadImage(selectedImagePath);
				else if (filemanagerstring != null) loadImage(filemanagerstring);
			} else if (requestCode == SHOT_PICTURE) {
				// The shot is loaded straight from its file without a copy, then this screen
				// closes.
				Scanny.loadImageNoCopy(this, shotFileName,true);
				this.finish();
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
		// Reloading on every resume picks up projects that were created, deleted or renamed
		// elsewhere.
		loadProjects();
		if (adapt != null) adapt.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Thumbnails are recycled while the screen is hidden; onResume builds a new adapter, which
		// loads them again.
		if (adapt != null) adapt.freeIcons();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case (R.id.settings):
			Scanny.settings(this);
			break;
		case (R.id.camera_id):
			FlurryAgent.logEvent("Projects: Press Camera");
			// The camera item goes through batch capture with spy mode turned on, not through
			// camera().
			Prefs.setBatchSpyMode(this, true);
			Batch.startBatch(this);
			break;
		case (R.id.load_id):
			FlurryAgent.logEvent("Projects: Press Load");
			Intent intent = new Intent();
			intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The chosen image returns to onActivityResult as SELECT_PICTURE.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.selectpicture)), SELECT_PICTURE);            
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
	
	private void deleteSelected() {
		int l = mSelected.size();
		String str;
		Boolean isSel = false;
		// The loop stops at the first set flag; with no flag set, a hint is shown and no dialog
		// opens.
		for (int i = 0; i < l; i++) if (mSelected.get(i)) {
			isSel = true;
			break;
		}
		
		if (!isSel) {
			ToolTip.show(this, getString(R.string.projnotsel), Toast.LENGTH_LONG, true);
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		str =getString(R.string.askdeletescans);
		String strYes = getString(R.string.yes);
		String strNo = getString(R.string.no);
		builder.setMessage(str)
		       .setCancelable(false)
		       .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   int l = mSelected.size();
		   			for (int i = 0; i < l; i++) {
		   				// Deletes by index while mSelected and mFileList are still aligned, and
		   				// only then reloads, which rebuilds both lists from disk.
		   				if (mSelected.get(i)) Project.delete(mFileList.get(i));
		   			}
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
	
    @Override
	public void onDestroy() {
		super.onDestroy();
		Scanny.handleDestroy(this);
		AdsManager.stopAdsInView(this, bannerView);
	}
    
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
    
    private void rename(final int project) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this); 
        alert.setTitle(getString(R.string.rename_title));

      // Set an EditText view to get user input 
        final EditText input = new EditText(this);
        // The text field starts with the stored project name. On OK the new text is saved through
        // setProjectName, and any exception is ignored.
        final Project doc = new Project(mFileList.get(project));
        input.setText(doc.getProjectName());
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) {
        		try {
					String value = input.getText().toString();
					doc.setProjectName(value);
					adapt.notifyDataSetChanged();
				} catch (Exception e) {
					
				}
        	} 
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		// Canceled. 
        	} 
        }); 

        alert.show(); 
    } 
    
    private ArrayList<String> loadSortOrder() {
    	ArrayList<String> files = null;
    	// The saved order is kept beside the projects, in sort.dat.
    	File file = new File(Scanny.GetProjectsFolder() + "sort.dat");
    	if (!file.exists()) return null;
    	
    	FileInputStream fin = null;
    	try {
    		fin = new FileInputStream(file);
			ObjectInputStream obj_in = new ObjectInputStream (fin);
			// A Java serialized list of full paths. A missing file or any read failure gives null,
			// which leaves the sorting to modification time.
			files = (ArrayList<String>)obj_in.readObject();
			obj_in.close();
		} catch (Exception e) {
			return null;
		} finally {
			try { if (fin != null) fin.close(); } catch (Exception e) {}
		}
    	
    	return files;
    }
    
    private void saveSortOrder() {
    	File file = new File(Scanny.GetProjectsFolder() + "sort.dat");
    	    	
    	FileOutputStream fout = null;
    	try {
    		fout = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(fout);
			// Writes the list that was just sorted, so the next load keeps this order; write
			// errors are ignored.
			out.writeObject(mFileList);
			out.close();
		} catch (Exception e) {
			return;
		} finally {
			try { if (fout != null) fout.close(); } catch (Exception e) {}
		}
    	
    	return;
    }
    
    /**
     * Example with sort.dat holding [B, A]: a new project N that is not in the file comes first,
     * then B, then A. Projects absent from the file are ordered newest modification time first.
     */
    private void sortProjects( ) {
    	final ArrayList<String> sortList = loadSortOrder();
    	
    	Comparator<String> comparator = new Comparator<String> () {
        	
        	
        	public int compare(String str1, String str2) {
        		
        		int sortIndex1 = -1, sortIndex2 = -1;
        		if (sortList != null) {
        			sortIndex1 = sortList.indexOf(str1);
        			sortIndex2 = sortList.indexOf(str2);
        		}
        		
        		// When both are in the saved list, the one with the lower saved index sorts first.
        		if (sortIndex1 != -1 && sortIndex2 != -1) 
        			return sortIndex1 >= sortIndex2 ? 1 : -1;
        		else if (sortIndex1 == -1 && sortIndex2 != -1)
        			return -1;
        		else if (sortIndex1 != -1 && sortIndex2 == -1)
        			return 1;
        		
        		
        		File f1 = new File(str1);
        		File f2 = new File(str2);
        		
        		// When neither is saved, the larger lastModified value sorts earlier.
        		if (f1.lastModified() < f2.lastModified()) return  1;
        		else if (f1.lastModified() > f2.lastModified()) return -1;
        		else return 0;
        	}
        	
                 
        };
        
        Collections.sort(mFileList, comparator);
        saveSortOrder();
	} 
    
    private void mergeProjects() {
    	int l = mSelected.size();
    	int selNum = 0;
		for (int i = 0; i < l; i++) if (mSelected.get(i)) selNum++;
		
		// A merge needs at least two selected projects.
		if (selNum < 2) {
			 ToolTip.show(this, getString(R.string.cantmerge), Toast.LENGTH_LONG, true);
			 return;
		} 
		
    	AlertDialog.Builder alert = new AlertDialog.Builder(this); 
          alert.setTitle( getString(R.string.mergenewname));

        // Set an EditText view to get user input 
          final EditText input = new EditText(this);
          // The merged project is created empty, and its default name prefills the dialog.
          final Project doc = new Project("");
          input.setText(doc.getProjectName());
          alert.setView(input);

          alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
          public void onClick(DialogInterface dialog, int whichButton) {
        	  try {
        		  String value = input.getText().toString();
        		  int l = mSelected.size();
        		  // Selected projects are appended from the highest list index down; for example,
        		  // selections at 1 and 4 add 4 and then 1.
        		  for (int i = l-1; i >= 0; i--) {
        			  if (mSelected.get(i) == true) {
        				  doc.addProject(mFileList.get(i));
        			  } 
        		  }
        		  // Source files are removed only after every project has been added, and by plain
        		  // file deletion rather than Project.delete.
        		  for (int i = 0; i < l; i++) {
        			  if (mSelected.get(i) == true) {
        				  File f = new File(mFileList.get(i));
        				  f.delete();
        			  } 
        		  }
        		  
        		  // The name is set after merging, then the list reloads to show the new project
        		  // in place of its sources.
        		  doc.setProjectName(value);
        		  loadProjects();
        		  adapt.notifyDataSetChanged();
        	  } catch (Exception e) {}
          } 
        }); 

          alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
        	  public void onClick(DialogInterface dialog, int whichButton) { 
        		  // Canceled. 
        	  } 
          }); 

        alert.show();  
    }


	@Override
	public void onProcessPagesFinished() {
		// Clears the static job reference before opening the pages screen.
		processPages = null;
		Pages.Start(this);
	}

	@Override
	public void onProcessPagesCanceled() {
		processPages = null;		
	} 
}

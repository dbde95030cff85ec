/*
 * Shows the pages of the currently loaded scan project as a drag-and-drop list, and lets the user
 * reorder, open, delete, rename, split into a new project, re-process and share pages, or add
 * pages from the camera or the gallery. The public static selection list mSelected runs parallel
 * to the list rows: loadPages rebuilds it with one flag per page, the modal action mode and the
 * adapter's check callbacks write it, and the delete, new-project and re-edit actions read it. The
 * project itself lives in static state behind Scanny, so every action works on Scanny.getProject()
 * and then calls loadPages to rebuild the list. Long jobs run off the UI thread (an AsyncTask for
 * splitting, a plain Thread with a Handler for re-editing) and report back to the UI thread when
 * they finish.
 */
package com.mivora.scannypaid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mivora.scanny.DragDropListView;

import java.io.File;
import java.util.ArrayList;

public class Pages extends Activity {
	/**
	 * One flag per page position, true when that row is checked. It is public and static, so it is
	 * shared with other classes and outlives this activity, and loadPages replaces it whenever the
	 * page list is rebuilt.
	 */
	public static ArrayList<Boolean> mSelected = new ArrayList<Boolean>();
	private PagesAdapter adapt;
	private static final int SELECT_PICTURE = 1;
	private static final int SHOT_PICTURE = 2;
	private static Uri mImageUri;
	/**
	 * Path of the file the camera is asked to write; onActivityResult reads it back for
	 * SHOT_PICTURE.
	 */
	private static String shotFileName;
	/**
	 * Static because it is set by Start before the activity exists and read in onCreate.
	 */
	private static Boolean showTooMuchBatchMsg = false;
	private ActionMode listActionMode;
	private DragDropListView listView;
	/**
	 * Options chosen in the re-edit dialog, read by the background thread in startReedit;
	 * stopReedit is set by the progress dialog's cancel button and checked before each page.
	 */
	private boolean reeditAutoCrop, stopReedit;
	private int reeditProcessAs;

	public static void Start(Activity parent) {
		// Clears any batch-limit message left by an earlier launch.
		showTooMuchBatchMsg = false;
		Intent intent = new Intent(parent, Pages.class);
		parent.startActivity(intent);
	}

	public static void Start(Activity parent, String projectPath,
			boolean showTooMuchBatch) {
		showTooMuchBatchMsg = showTooMuchBatch;
		// The project must be loaded before the intent starts, since loadPages reads it in
		// onResume.
		Scanny.loadProject(projectPath);
		Intent intent = new Intent(parent, Pages.class);
		parent.startActivity(intent);
	}

	public static void Start(Activity parent, boolean showTooMuchBatch) {
		showTooMuchBatchMsg = showTooMuchBatch;
		Intent intent = new Intent(parent, Pages.class);
		// CLEAR_TOP brings an existing Pages instance to the top and finishes any activities above
		// it, rather than stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		parent.startActivity(intent);
	}

	protected void loadPages() {
		// With no project there is nothing to list, so the user is told there is no memory and the
		// screen closes. A project with zero pages has its file deleted.
		if (Scanny.getProject() == null) {
			ToolTip.show(this, getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
			finish();
			return;
		} else if (Scanny.getProject().getNumPages() == 0) {
			Project.delete(Scanny.getProject().getFileName());
			finish();
		}

		// Rebuilt to match the current page count so indices line up with adapter positions, e.g.
		// 4 pages gives [false, false, false, false].
		mSelected = new ArrayList<Boolean>();
		for (int i = 0; i < Scanny.getNumPages(); i++)
			mSelected.add(false);
		adapt = new PagesAdapter(this);
		adapt.setOnItemClickListener(new MultiChoiceAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(MultiChoiceAdapter adapter, View view, int position, long id) {
				handleItemClick(position);
			}
		});
		adapt.setOnItemCheckListener(new MultiChoiceAdapter.OnItemCheckListener() {

			@Override
			public void onItemCheck(MultiChoiceAdapter adapter, View view, int position,
					long id, boolean checked) {
				handleItemCheck(position, checked);
			}
		});
		
		DragDropListView listView = (DragDropListView) findViewById(R.id.listview);
		listView.setAdapter(adapt);
		setTitle(Scanny.getProjectTitle());
		getActionBar().setSubtitle(Scanny.getProjectCreated());
		listView.setDropListener(onDrop);
		listView.setRemoveListener(onRemove);
		// Ending the action mode runs onDestroyActionMode, which clears the list's checked rows
		// and the flags, so no stale selection survives the reload.
		if (listActionMode != null)
			listActionMode.finish();
	}

	private DragDropListView.DropListener onDrop = new DragDropListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// The adapter moves the item, the list scrolls to where it landed, and the new order
			// is saved to the project at once.
			adapt.drop(from, to);
			DragDropListView listView = (DragDropListView) findViewById(R.id.listview);
			listView.setSelection(to);
			Scanny.getProject().saveProject();
		}
	};

	private DragDropListView.RemoveListener onRemove = 
			new DragDropListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Removes the row at the swiped position through the adapter.
			adapt.remove(adapt.getItem(which));
		}
	};

	private View bannerView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Scanny.setLanguage(this);
		setContentView(R.layout.pages);
	    
		bannerView = AdsManager.startAdsInView(this);
		setupActionBar();
		// The long-tap hint is shown once per process, because the flag is cleared right after.
		if (Scanny.showLongTapTooltip)
			ToolTip.show(this, getString(R.string.longtap), Toast.LENGTH_LONG, false);
		Scanny.showLongTapTooltip = false;
		if (showTooMuchBatchMsg)
			tooMuchBatchMessage(this);
		setupListView();
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		// A custom action bar view; tapping it opens the rename dialog.
		View button = getLayoutInflater().inflate(R.layout.ab_rename, null, false);
		button.setOnClickListener(new android.view.View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        rename();
		    }
		});
		actionBar.setCustomView(button);
	}

	private void setupListView() {
		listView = (DragDropListView) findViewById(R.id.listview);
		// Modal multi-choice mode starts an action mode when a row is long-pressed, and the
		// callbacks below keep mSelected in step with the list's checked state.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				mSelected.set(position, checked);
				mode.invalidate();
				// The title shows the count of checked rows, taken from the list rather than from
				// mSelected.
				mode.setTitle(getString(R.string.label_selected, listView.getCheckedItemCount()));
			}
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				listActionMode = mode;

				//clean selected list
				for (int i = 0; i < mSelected.size(); i++)
					mSelected.set(i, false);

				adapt.editmode = true;
				mode.getMenuInflater().inflate(R.menu.pagescontextmenu, menu);
				return true;
			}
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return true;
			}
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean result = true;
				switch(item.getItemId()) {
				case R.id.selectall:
					// Checks every row; count comes from mSelected, which loadPages sized to the
					// page count.
					int count = mSelected.size();
					for (int i = 0; i < count; i++) {
						listView.setItemChecked(i, true);
						mSelected.set(i, true);
					}
					break;
				case R.id.reedit_id:
					reeditSelected();
					break;
				case R.id.new_id:
					newFromSelected();
					break;
				case R.id.delete:
					deleteSelected();
					break;
				default: result = false;
				}
				return result;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Dropping the reference lets loadPages skip finishing an action mode that is
				// already gone.
				listActionMode = null;
				listView.clearChoices();
				for(int i = 0; i < mSelected.size(); i++)
					mSelected.set(i, false);
				adapt.editmode = false;
			}
		});
	}

	private void handleItemClick(int position) {
		// Makes the tapped page current, loads it, and closes this list.
		Scanny.setCurPage(position);
		Scanny.loadPage(this, false);
		finish();
	}

	private void handleItemCheck(int position, boolean checked) {
		mSelected.set(position, checked);
		// Mirrors a check made in the adapter onto the list view; in modal mode this also drives
		// the action mode, whose callback writes the same flag.
		listView.setItemChecked(position, checked);
	}

	protected void share() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.share_title)
		.setItems(R.array.sharescan, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// Item 0 saves the scan as PDF and item 1 sends it as PDF; shareScan maps the same
				// array differently.
				switch(i) {
				case 0:
					Scanny.saveScanAsPDF(Pages.this);
					break;
				case 1:
					Scanny.sendScanAsPDF(Pages.this);
					break;
				}
			}
		}).show();
	}

	public void camera() {
		if (!Scanny.hasCamera()) {
			ToolTip.show(this, getString(R.string.cantcamera), 10000, true);
		} else {
			Scanny.useStandardCamera = Prefs.useSystemCamera(this);
			File photo;
			try {
				// A fresh shot path is made and any file already there is removed; a failure here,
				// such as unusable storage, stops the capture with a message.
				shotFileName = Scanny.NewShotName();
				photo = new File(shotFileName);
				photo.delete();
			} catch (Exception e) {
				ToolTip.show(this, getString(R.string.cantsdcard), 10000, true);
				return;
			}
			mImageUri = Uri.fromFile(photo);

			// The in-app camera is started without a result request and handles the shot itself.
			// If it cannot be launched, the preference is switched to the system camera for good
			// and the code falls through to ACTION_IMAGE_CAPTURE.
			if (!Scanny.useStandardCamera) {
				try {
					Intent intent = new Intent(this, CameraActivity.class);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
					intent.putExtra("BatchMode", false);
					intent.putExtra("CreateNewDoc", false);
					startActivity(intent);
					return;
				} catch (Exception e) {
					Scanny.useStandardCamera = true;
					Prefs.setUseSystemCamera(this, true);
				}
			}
			Intent takePictureIntent = 
					new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(takePictureIntent, SHOT_PICTURE);
		}
	}

	void shareScan() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.share_title)
		.setItems(R.array.sharescan,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						switch(i) {
						// Item 0 sends the scan as PDF, item 1 sends it as ZIP.
						case 0:
							Scanny.sendScanAsPDF(Pages.this);
							break;
						case 1:
							Scanny.sendScanAsZIP(Pages.this);
							break;
						}
					}
				}).show();
	}

	public String getPath(Uri uri) {
		String[] projection = {
				MediaStore.Images.Media.DATA 
		};
		// Returns null when the query yields no cursor, or one without the column or a row, so the
		// caller falls back to the raw URI path.
		Cursor cursor = managedQuery(uri, projection, null, null, null); 
		if(cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				return cursor.getString(column_index);
		} 
		return null;
	}

	private void loadImage(String filename) {
		// Loading an image hands control elsewhere, so this list is closed.
		Scanny.loadImage(this, filename,false);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from settings only refreshes the maximum image size, whatever the result code.
		if (requestCode == Scanny.PREFERENCES) {
			Scanny.maxResolution = Prefs.getMaxImageSize(this);
		} else {
			if(resultCode == RESULT_OK){
				if (requestCode == SELECT_PICTURE) {
					if (data != null) {
						Uri selectedImageUri = data.getData();
						// The media store path is tried first and the raw URI path is the
						// fallback; if both are null, nothing is loaded.
						String filemanagerstring = selectedImageUri.getPath();
						String selectedImagePath = getPath(selectedImageUri);
						if (selectedImagePath != null)
							loadImage(selectedImagePath);
						else if (filemanagerstring != null)
							loadImage(filemanagerstring);
						return;
					}
				} else if (requestCode == SHOT_PICTURE) {
					// The camera wrote straight to shotFileName, so the file is loaded without
					// copying and this screen closes.
					Scanny.loadImageNoCopy(this, shotFileName,false);
					finish();
				}
			}
		}   
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so changes made elsewhere to the project show up
		// here.
		loadPages();
		if (adapt != null) adapt.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the adapter's icons while the screen is not visible; onResume rebuilds the
		// adapter.
		if (adapt != null) adapt.freeIcons();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menupages, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
		    // The action bar up button returns to the parent activity in the same task.
		    NavUtils.navigateUpFromSameTask(this);
		    break;
		case R.id.share_id:
			FlurryAgent.logEvent("Pages: Press Send");
			shareScan();
			break;
		case R.id.settings:
			Scanny.settings(this);
			break;
		case R.id.camera_id:
			FlurryAgent.logEvent("Pages: Press Camera");
			camera();
			break;
		case R.id.load_id:
			FlurryAgent.logEvent("Pages: Press Load");
			Intent intent = new Intent();
			// Any image type can be picked; the result comes back as SELECT_PICTURE.
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, getString(R.string.selectpicture)),
					SELECT_PICTURE);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void deleteSelected() {
		// Check if all or some pages are selected
		boolean all = true, some = false;
		// Stops early once the flags are known to be mixed, e.g. [true, false, true] breaks at the
		// second element with some=true and all=false. An empty list leaves some=false, so only
		// the "not selected" hint is shown.
		for (boolean s : mSelected) {
			some |= s;
			all &= s;
			if (some && !all) break;
		}
		if (!some) {
			ToolTip.show(this, getString(R.string.pagenotsel), Toast.LENGTH_LONG, true);
		}
		else if (all) {
			// Deleting every page is handled as deleting the whole project.
			deleteProject();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msg = getString(R.string.askdeletepages);
			String yes = getString(R.string.yes);
			String no = getString(R.string.no);
			builder.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The flags are copied into an array and passed to deletePages, which removes
					// each page whose flag is true.
					Boolean[] delete = new Boolean[mSelected.size()];
					mSelected.toArray(delete);
					Scanny.getProject().deletePages(delete);
					ListView listView = (ListView) findViewById(R.id.listview);
					// The scroll position is saved before the list is rebuilt and restored
					// afterwards, so the view doesn't jump back to the top.
					int fvp = listView.getFirstVisiblePosition();
					loadPages();
					adapt.notifyDataSetChanged();
					listView.setSelectionFromTop(fvp, 0);
				}
			})
			.setNegativeButton(no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	void deleteProject() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getString(R.string.askdeleteonescan);
		// The message ends with the project title and a question mark.
		msg += " " + Scanny.getProjectTitle() + "?";
		String yes = getString(R.string.yes);
		String no = getString(R.string.no);

		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Removes the project file and closes this screen.
				Project.delete(Scanny.getProject().getFileName());
				finish();
			}
		})
		.setNegativeButton(no, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void rename() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.rename_title));
		final EditText input = new EditText(this);
		input.setText(Scanny.getProject().getProjectName());
		alert.setView(input);
		alert.setPositiveButton(getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// The new name is stored on the project, and then the title and subtitle are
				// refreshed from Scanny.
				Scanny.getProject().setProjectName(value);
				setTitle(Scanny.getProjectTitle());
				getActionBar().setSubtitle(Scanny.getProjectCreated());
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	void deletePage(final int page) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getString(R.string.askdeleteonepage);
		// The page index is zero-based, so the prompt shows page+1, e.g. page 0 is asked as "1?".
		msg += Integer.toString(page+1) + "?";
		String yes = getString(R.string.yes);
		String no = getString(R.string.no);

		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// After one page is deleted, the list is rebuilt at the same scroll position, the
				// same way deleteSelected does it.
				Scanny.getProject().deletePage(page);
				ListView listView = (ListView) findViewById(R.id.listview);
				int fvp = listView.getFirstVisiblePosition();
				loadPages();
				adapt.notifyDataSetChanged();
				listView.setSelectionFromTop(fvp, 0);
			}
		})
		.setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onDestroy() {
		// Ads are stopped before super.onDestroy tears down the views.
		AdsManager.stopAdsInView(this, bannerView);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session is opened in onStart and closed in onStop, bracketing the time the
		// activity is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}	

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void newFromSelected() {
		Boolean isSel = false;
		// At least one page must be selected before the name dialog is offered.
		for (Boolean b : mSelected)
			if (b) {
				isSel = true;
				break;
			}
		if (!isSel) {
			ToolTip.show(this, getString(R.string.pagenotsel), Toast.LENGTH_LONG, true);
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.newname));
		View theView = LayoutInflater.from(
				alert.getContext())
				.inflate(R.layout.dialog_merge, null, false);
		final EditText input = 
				(EditText) theView.findViewById(R.id.view_document_name);
		// A new empty project supplies the default name shown in the field; its name is replaced
		// by what the user types.
		final Project doc = new Project("");
		input.setText(doc.getProjectName());
		final CompoundButton keepPagesCheckBox =
				(CompoundButton) theView.findViewById(R.id.view_keep_selected_pages);
		alert.setView(theView);
		alert.setPositiveButton(getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				doc.setProjectName(value);
				// The checkbox decides whether the selected pages are copied (kept here too) or
				// moved out of this project.
				createNewProject(doc, keepPagesCheckBox.isChecked());
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	private void createNewProject(final Project doc, final boolean keepPages) {
		new AsyncTask<Void, Void, Boolean>() {

			private final ProgressDialog mProgressDialog;

			{
				// Built in the initializer, on the thread that calls execute, because a dialog has
				// to be created on the UI thread.
				mProgressDialog = new ProgressDialog(Pages.this);
			}

			@Override
			protected void onPreExecute() {
				mProgressDialog
				.setMessage(getString(R.string.dialog_creating_document));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					int count = mSelected.size(), removed = 0;
					for (int i = 0; i < count; i++) {
						if (mSelected.get(i)) {
							// Keeping pages adds a copy made with new Page. Moving pages removes
							// them, which shifts later pages down, so i - removed corrects the
							// index. Example: with 5 pages and 1 and 3 selected, i=1 moves page 1
							// (removed becomes 1), then i=3 moves the page now at index 2.
							if (keepPages)
								doc.addPage(new Page(Scanny.getPage(i)));
							else {
								doc.addPage(Scanny.getPage(i - removed));
								Scanny.removePage(i - removed++);
							}
						}
					}
					doc.saveProject();
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				mProgressDialog.dismiss();
				if (result) {
					try {
						// If moving pages left this project empty, its file is deleted before the
						// new project is loaded.
						if (!keepPages && Scanny.getProject().getNumPages() == 0)
							Project.delete(Scanny.getProject().getFileName());
						// The new project becomes the current one and the list is rebuilt to show
						// it; if this throws, the failure toast is shown.
						Scanny.loadProject(doc.getFileName());
						loadPages();
						return;
					} catch (Exception e) {
					}
				}
				Toast.makeText(Pages.this, R.string.toast_failed_to_create_document,
						Toast.LENGTH_LONG).show();
			}

		}.execute();
	}

	private void tooMuchBatchMessage(Context parent) {
		final Context context = parent;
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		String msg = context.getString(R.string.toomachbatch1);
		// The message puts Scanny.maxBatchScans between two strings.
		msg += " " + Integer.toString(Scanny.maxBatchScans) + " ";
		msg += context.getString(R.string.toomachbatch2);
		String yes = context.getString(R.string.yes);
		String no = context.getString(R.string.no);
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Yes opens the app's market details page. NEW_TASK is added because the context
				// passed in need not be an activity, and a launch failure is ignored.
				Intent marketIntent
				= new Intent(Intent.ACTION_VIEW)
				.setData(
						Uri.parse("market://details?id=com.mivora.scannypaid"));
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					context.startActivity(marketIntent);
				} catch (Exception e) {}
				dialog.cancel();
			}
		})
		.setNegativeButton(no,
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void reeditSelected() {
		Boolean isSel = false;
		for (Boolean b : mSelected)
			if (b) {
				isSel = true;
				break;
			}
		if (!isSel) {
			ToolTip.show(this, getString(R.string.pagenotsel), Toast.LENGTH_LONG, true);
			return;
		}
		// The dialog opens with the last saved preset and auto-crop choice.
		reeditAutoCrop = Prefs.getReeditAutoCrop(this);
		reeditProcessAs = Prefs.getReeditPreset(this);
		View view = getLayoutInflater().inflate(R.layout.batchoptions,null);
		final Spinner spinner = (Spinner) view.findViewById(R.id.processas_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.presets, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(reeditProcessAs);
		final TextView note = (TextView) view.findViewById(R.id.batchnote_text);
		note.setText("");
		// On devices with fewer than two processors, any preset above index 0 shows the
		// slow-processing note, both at first and whenever the spinner changes.
		if (reeditProcessAs > 0 && Scanny.numProcessors < 2)
			note.setText(R.string.slow_note);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View selectedView,
					int position, long id) {
				if (Scanny.numProcessors < 2) {
					if (position > 0) note.setText(R.string.slow_note);
					else note.setText("");
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.autocrop);
		checkBox.setChecked(reeditAutoCrop);
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.reedit)
		.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen options are saved as preferences before processing starts.
				reeditAutoCrop = checkBox.isChecked();
				Prefs.setReeditAutoCrop(Pages.this, reeditAutoCrop);
				reeditProcessAs = spinner.getSelectedItemPosition();
				Prefs.setReeditPreset(Pages.this, reeditProcessAs);
				dialog.dismiss();
				startReedit();
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.setView(view)
		.create();
		dialog.show();
	}

	public void lockScreenOrientation() {
		Configuration cfg = getResources().getConfiguration();
		// Pins the current orientation by combining the display rotation with the portrait or
		// landscape configuration. For example, a portrait configuration at ROTATION_270 maps to
		// SCREEN_ORIENTATION_PORTRAIT. The display then can't rotate while re-editing runs, and
		// the completion handler restores UNSPECIFIED.
		switch(((WindowManager)getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay().getRotation())
		{
		case Surface.ROTATION_90:
			if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			else setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;             
		case Surface.ROTATION_180:
			if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			else setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;             
		case Surface.ROTATION_270:
			if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		default:
			if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;             
		}
	}

	private void startReedit() {
		final int count = mSelected.size();
		int num = 0;
		// num counts the selected pages, e.g. flags [true, false, true] give 2, and this is the
		// progress bar's maximum.
		for (boolean b : mSelected)
			if (b) num++;
		lockScreenOrientation();
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(getString(R.string.processing));
		progress.setMax(num);
		progress.setCancelable(false);
		stopReedit = false;
		progress.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopReedit = true;
				dialog.dismiss();
			}
		});
		progress.show();

		// When the task is complete, dismiss the progress dialog
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progress.dismiss();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				loadPages();
			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {
				int numloaded = 0;
				// Each selected page is processed in index order until the end of the list or
				// until cancel sets stopReedit. Errors on a page are swallowed and the page still
				// counts toward progress.
				for (int i = 0; i < count && !stopReedit; i++)
					if (mSelected.get(i)) {
						try {
							sleep(100);
							new ProcessPage(Pages.this, Scanny.getPage(i), 
									reeditAutoCrop, reeditProcessAs);
						} catch (Exception e) {}
						numloaded++;
						progress.setProgress(numloaded);
					}
				// The empty message is sent whether the loop finished or was cancelled.
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Back shows the project list before this screen closes, instead of returning to whatever
		// was beneath it.
		Scanny.showProjects(this);
		finish();
	}
}

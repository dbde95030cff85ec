/*
 * Shows the pages of the scan project held in Scanny as a drag-and-drop list, where the user can
 * open, reorder, delete, rename, split off into a new project or reprocess pages, and add pages
 * from the camera or the gallery. The static mSelected list holds one flag per list position;
 * loadPages rebuilds it and a fresh adapter on every resume and after every change to the page
 * set. The list's modal multi-choice action mode keeps those flags in step with the checked rows,
 * and the action-mode commands read them to decide which pages to act on. Camera and gallery
 * images come back through onActivityResult, are handed to Scanny, and this screen then finishes.
 * Slow work runs off the UI thread: an AsyncTask builds new projects, and a plain thread
 * reprocesses pages while the screen orientation is locked, reporting back through a Handler.
 */
package com.mivora.scanny;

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

import java.io.File;
import java.util.ArrayList;

public class Pages extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell the gallery chooser result (SELECT_PICTURE)
	 * from the system camera result (SHOT_PICTURE).
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int SHOT_PICTURE = 2;
	/**
	 * One flag per page, indexed by list position. loadPages resets it to getNumPages() false
	 * entries, and it must keep that length, or set(position) in the check callbacks throws.
	 * Delete, new-project and reedit read it to pick their pages.
	 */
	public static ArrayList<Boolean> mSelected = new ArrayList<Boolean>();
	/**
	 * Static, so the target file survives across instances of this activity until onActivityResult
	 * reads shotFileName for SHOT_PICTURE.
	 */
	private static Uri mImageUri;
	private static String shotFileName;
	private DragDropListView listView;
	/**
	 * Written by the Start overloads just before launching and read once in onCreate to decide
	 * whether to show the batch-limit dialog.
	 */
	private static Boolean showTooMuchBatchMsg = false;
	private PagesAdapter adapt;
	private View bannerView = null;
	/**
	 * The reedit options are loaded from Prefs, written back when the reedit dialog is confirmed,
	 * and read by the worker thread. The Cancel button of the progress dialog sets stopReedit, and
	 * the worker loop checks it before each page.
	 */
	private boolean reeditAutoCrop, stopReedit;
	private int reeditProcessAs;
	/**
	 * Non-null only while the selection action mode is open; loadPages finishes it so a rebuilt
	 * list starts with nothing selected.
	 */
	private ActionMode listActionMode;

	/**
	 * Moves the row inside the adapter, scrolls to where it landed, then saves the project so the
	 * new page order is written out.
	 */
	private DragDropListView.DropListener onDrop = new DragDropListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			adapt.drop(from, to);

			DragDropListView listView = (DragDropListView) findViewById(R.id.listview);
			listView.setSelection(to);

			Scanny.getProject().saveProject();
		}
	};

	/**
	 * Looks up the item at the given position and removes that item from the adapter.
	 */
	private DragDropListView.RemoveListener onRemove = new DragDropListView.RemoveListener() {
		@Override
		public void remove(int which) {
			adapt.remove(adapt.getItem(which));
		}
	};

	/**
	 * Opens the list on whatever project Scanny already holds and clears any pending batch-limit
	 * message.
	 */
	public static void Start(Activity parent) {
		showTooMuchBatchMsg = false;
		Intent intent = new Intent(parent, Pages.class);
		parent.startActivity(intent);
	}

	/**
	 * Loads the project at projectPath into Scanny first, so loadPages finds it when the new
	 * activity resumes.
	 */
	public static void Start(Activity parent, String projectPath,
			boolean showTooMuchBatch) {
		showTooMuchBatchMsg = showTooMuchBatch;
		Scanny.loadProject(projectPath);
		Intent intent = new Intent(parent, Pages.class);
		parent.startActivity(intent);
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes the system clear the activities above an existing Pages in the
	 * task instead of stacking a second copy.
	 */
	public static void Start(Activity parent, boolean showTooMuchBatch) {
		showTooMuchBatchMsg = showTooMuchBatch;
		Intent intent = new Intent(parent, Pages.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		parent.startActivity(intent);
	}

	/**
	 * Rebuilds the screen from Scanny's current project. With no project it shows the
	 * out-of-memory tip and closes. With a project that has no pages it deletes the project file
	 * and closes.
	 */
	protected void loadPages() {
		// Reload project
		if (Scanny.getProject() == null) {
			ToolTip.show(this, getString(R.string.nomemory),
					Toast.LENGTH_SHORT, true);
			finish();
		} else {
			// If project is empty, just close it and head back to the project
			// list.
			if (Scanny.getProject().getNumPages() == 0) {
				Project.delete(Scanny.getProject().getFileName());
				finish();
			}

			// Initialize selection array
			mSelected = new ArrayList<Boolean>();
			for (int i = 0; i < Scanny.getNumPages(); i++) {
				mSelected.add(false);
			}

			adapt = new PagesAdapter(this);
			// A plain tap opens that page; a tap on the row's check control goes through
			// handleItemCheck and toggles its selection.
			adapt.setOnItemClickListener(new MultiChoiceAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(MultiChoiceAdapter adapter, View v,
						int position, long id) {
					handleItemClick(position);
				}
			});
			adapt.setOnItemCheckListener(new MultiChoiceAdapter.OnItemCheckListener() {
				@Override
				public void onItemCheck(MultiChoiceAdapter adapter, View v,
						int position, long id, boolean checked) {
					handleItemCheck(position, checked);
				}
			});

			DragDropListView listView = (DragDropListView) findViewById(R.id.listview);
			listView.setAdapter(adapt);

			setTitle(Scanny.getProjectTitle());
			getActionBar().setSubtitle(Scanny.getProjectCreated());

			listView.setDropListener(onDrop);
			listView.setRemoveListener(onRemove);

			// Finishing the mode runs onDestroyActionMode, which clears the checked rows and every
			// flag.
			if (listActionMode != null)
				listActionMode.finish();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Adapter setup is not done here: loadPages attaches it in onResume, which always follows
		// onCreate.
		Scanny.setLanguage(this);

		setContentView(R.layout.pages);
		bannerView = AdsManager.startAdsInView(this);
		setupActionBar();

		// Show "Long Tap" tip the first time
		if (Scanny.showLongTapTooltip)
			ToolTip.show(this, getString(R.string.longtap),
					Toast.LENGTH_LONG, false);
		// Scanny.showLongTapTooltip is static, so the long-tap tip appears once per process, not
		// once per screen.
		Scanny.showLongTapTooltip = false;

		if (showTooMuchBatchMsg)
			tooMuchBatchMessage(this);

		setupListView();
	}

	/**
	 * Replaces the title area with a custom view; tapping it opens the rename dialog.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		View v = getLayoutInflater().inflate(R.layout.ab_rename, null, false);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rename();
			}
		});
		actionBar.setCustomView(v);
	}

	private void setupListView() {
		listView = (DragDropListView) findViewById(R.id.listview);
		// A long press on a row starts the action mode described by the listener below.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				// Mirrors the row state into mSelected. invalidate re-runs onPrepareActionMode,
				// and the title shows the current checked count.
				mSelected.set(position, checked);
				mode.invalidate();
				mode.setTitle(getString(R.string.label_selected,
						listView.getCheckedItemCount()));
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				listActionMode = mode;

				// Clears flags left over from earlier so only rows checked in this mode count. The
				// editmode flag is set on the adapter while the mode is open.
				for (int i = 0; i < mSelected.size(); ++i)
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
				switch (item.getItemId()) {
				case R.id.delete:
					deleteSelected();
					break;
				case R.id.selectall:
					// Checks every row in the list and sets every flag, so a following Delete
					// takes the whole-project path.
					int numItems = mSelected.size();
					for (int i = 0; i < numItems; ++i) {
						listView.setItemChecked(i, true);
						mSelected.set(i, true);
					}
					break;
				case R.id.new_id:
					newFromSelected();
					break;
				case R.id.reedit_id:
					reeditSelected();
					break;
				default:
					return false;
				}
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Drops the reference, unchecks every row and clears every flag when the mode
				// ends, including after Delete, New or Reedit.
				listActionMode = null;
				listView.clearChoices();
				for (int i = 0; i < mSelected.size(); ++i)
					mSelected.set(i, false);
				adapt.editmode = false;
			}
		});
	}

	/**
	 * Makes the tapped position Scanny's current page, loads it, and closes this list.
	 */
	private void handleItemClick(int position) {
		Scanny.setCurPage(position);
		Scanny.loadPage(this, false);
		finish();
	}

	/**
	 * Marks the row checked in the list as well, so the action mode and its count follow the row's
	 * own check control.
	 */
	private void handleItemCheck(int position, boolean checked) {
		mSelected.set(position, checked);
		listView.setItemChecked(position, checked);
	}

	/**
	 * Item 0 saves the scan as a PDF and item 1 sends it as a PDF.
	 */
	protected void share() {
		new AlertDialog.Builder(this).setTitle(R.string.share_title)
				.setItems(R.array.sharescan, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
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

	/**
	 * Adds a page from a camera. First the target file name is made and any old file with that
	 * name is deleted; if that throws, a storage message is shown and nothing starts. The in-app
	 * CameraActivity is used unless the preference asks for the system camera. If launching it
	 * throws, the preference is switched to the system camera for good, and the code falls through
	 * to ACTION_IMAGE_CAPTURE, whose result arrives as SHOT_PICTURE.
	 */
	public void camera() {
		if (Scanny.hasCamera() == false)
			ToolTip.show(
					this,
					getString(R.string.cantcamera),
					10000, true);
		else {
			Scanny.useStandardCamera = Prefs.useSystemCamera(this);

			try {
				shotFileName = Scanny.NewShotName();
				File photo = new File(shotFileName);
				photo.delete();
			} catch (Exception e) {
				ToolTip.show(
						this,
						getString(R.string.cantsdcard),
						10000, true);
				return;
			}

			mImageUri = Uri.fromFile(new File(shotFileName));

			if (Scanny.useStandardCamera == false) {
				try {
					Intent intent = new Intent(this, CameraActivity.class);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
					intent.putExtra("BatchMode", false);
					intent.putExtra("CreateNewDoc", false);
					// Started without a request code, so onActivityResult is never reached for the
					// in-app camera.
					startActivity(intent);
					return;
				} catch (Exception e) {
					Scanny.useStandardCamera = true;
					Prefs.setUseSystemCamera(this, true);
				}
			}

			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(intent, SHOT_PICTURE);
		}
	}

	/**
	 * Item 0 sends the scan as a PDF and item 1 sends it as a ZIP.
	 */
	void shareScan() {
		new AlertDialog.Builder(this).setTitle(R.string.share_title)
				.setItems(R.array.sharescan, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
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

	/**
	 * Returns null when the provider returns no cursor, or one without the column or a row. The
	 * caller then falls back to the Uri's own path.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				return cursor.getString(column_index);
		}
		return null;
	}

	/**
	 * Hands the chosen file to Scanny and closes the list.
	 */
	private void loadImage(String selectedImagePath) {
		Scanny.loadImage(this, selectedImagePath, false);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen is handled whatever its result code, and the max image size is
		// reread from Prefs.
		if (requestCode == Scanny.PREFERENCES) {
			Scanny.maxResolution = Prefs.getMaxImageSize(this);
		} else {

			if (resultCode == RESULT_OK) {
				if (requestCode == SELECT_PICTURE) {
					// Prefers the media store's file path; if that is null it uses the Uri's own
					// path; if both are null nothing is loaded.
					if (data != null) {
						Uri selectedImageUri = data.getData();
						String filemanagerstring = selectedImageUri.getPath();

						String selectedImagePath = getPath(selectedImageUri);

						if (selectedImagePath != null)
							loadImage(selectedImagePath);
						else if (filemanagerstring != null)
							loadImage(filemanagerstring);
					}
				} else if (requestCode == SHOT_PICTURE) {
					// The system camera wrote to shotFileName because of EXTRA_OUTPUT, so that
					// file is loaded directly and the list closes.
					Scanny.loadImageNoCopy(this, shotFileName, false);
					finish();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so changes made in other screens show up here.
		loadPages();

		if (adapt != null)
			adapt.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the adapter's icons while hidden; onResume builds a new adapter anyway.
		if (adapt != null)
			adapt.freeIcons();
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
		switch (item.getItemId()) {
		case android.R.id.home:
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
		case R.id.load_id: {
			FlurryAgent.logEvent("Pages: Press Load");
			// Asks for any image through ACTION_GET_CONTENT inside a chooser; the result comes
			// back as SELECT_PICTURE.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(intent, getString(R.string.selectpicture)), SELECT_PICTURE);
		}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Finds in one pass whether any page and whether every page is selected, stopping once both
	 * answers are known. For example, [true, false, true] gives isSel true and allSel false after
	 * the second entry, so the loop breaks. With an empty list allSel stays true and isSel stays
	 * false, so the not-selected tip is shown.
	 */
	private void deleteSelected() {

		boolean isSel = false;
		boolean allSel = true;
		for (boolean b : mSelected) {
			isSel |= b;
			allSel &= b;
			if (isSel && !allSel)
				break;
		}

		if (!isSel) {
			ToolTip.show(this, getString(R.string.pagenotsel), Toast.LENGTH_LONG, true);
		} else if (allSel) {
			deleteProject();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msg = getString(R.string.askdeletepages);
			String yes = getString(R.string.yes);
			String no = getString(R.string.no);
			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// deletePages takes a Boolean array with one entry per page.
									// The first visible row is saved before loadPages rebuilds the
									// list and restored after, so the user keeps their scroll
									// position.
									Boolean[] delete = new Boolean[mSelected
											.size()];
									mSelected.toArray(delete);

									Scanny.getProject().deletePages(delete);
									ListView listView = (ListView) findViewById(R.id.listview);
									int fvp = listView
											.getFirstVisiblePosition();
									loadPages();
									adapt.notifyDataSetChanged();
									listView.setSelectionFromTop(fvp, 0);
								}
							}).setNegativeButton(no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Asks with the project title in the message; on Yes it deletes the project file and closes
	 * this screen.
	 */
	void deleteProject() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getString(R.string.askdeleteonescan);
		msg += " " + Scanny.getProjectTitle() + "?";
		String yes = getString(R.string.yes);
		String no = getString(R.string.no);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Project.delete(Scanny.getProject().getFileName());
						Pages.this.finish();
					}
				}).setNegativeButton(no, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The field starts with the current name. OK stores the typed text as the name and refreshes
	 * the title and subtitle; Cancel changes nothing.
	 */
	private void rename() {
		// Change name dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.rename_title));

		final EditText input = new EditText(this);
		input.setText(Scanny.getProject().getProjectName());
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				Scanny.getProject().setProjectName(value);
				setTitle(Scanny.getProjectTitle());
				getActionBar().setSubtitle(Scanny.getProjectCreated());
			}
		});

		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});

		alert.show();
	}

	void deletePage(final int page) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getString(R.string.askdeleteonepage);
		// Shows the page number counted from 1, so page 0 produces "...1?".
		msg += Integer.toString(page + 1) + "?";
		String yes = getString(R.string.yes);
		String no = getString(R.string.no);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Scanny.getProject().deletePage(page);
						ListView listView = (ListView) findViewById(R.id.listview);
						int fvp = listView.getFirstVisiblePosition();
						loadPages();
						adapt.notifyDataSetChanged();
						// Restores the earlier scroll position after the list has been rebuilt.
						listView.setSelectionFromTop(fvp, 0);
					}
				}).setNegativeButton(no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onDestroy() {
		// Stops the ads started in onCreate for the banner view.
		AdsManager.stopAdsInView(this, bannerView);
		super.onDestroy();
	};

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, so it spans the time the
		// screen is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Needs at least one selected page. The dialog holds a name field filled with the default name
	 * of a new empty Project, and a checkbox that chooses between copying the pages and moving
	 * them.
	 */
	private void newFromSelected() {
		Boolean isSel = false;
		for (Boolean b : mSelected) {
			if (b) {
				isSel = true;
				break;
			}
		}

		if (!isSel) {
			ToolTip.show(this, getString(R.string.pagenotsel), Toast.LENGTH_LONG, true);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.newname));

			LayoutInflater inflater = LayoutInflater.from(alert.getContext());
			View view = inflater
					.inflate(R.layout.dialog_merge, null, false);

			final EditText input = (EditText) view
					.findViewById(R.id.view_document_name);
			final Project doc = new Project("");
			input.setText(doc.getProjectName());

			final CompoundButton keepPagesCheckBox = (CompoundButton) view
					.findViewById(R.id.view_keep_selected_pages);

			alert.setView(view);

			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					doc.setProjectName(value);
					createNewProject(doc, keepPagesCheckBox.isChecked());
				}
			});

			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			alert.show();
		}
	}

	/**
	 * Builds the new project on a background thread behind a progress dialog that cannot be
	 * cancelled, then switches the screen to the new project.
	 */
	private void createNewProject(final Project doc, final boolean keepPages) {
		new AsyncTask<Void, Void, Boolean>() {
			private final ProgressDialog mProgressDialog = new ProgressDialog(
					Pages.this);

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
				boolean success;
				try {
					// When moving, each removal shifts the later pages down by one, so i - removed
					// gives the page's current index. For example, with flags [F, T, F, T]: at i=1
					// page 1 is moved and removed becomes 1; at i=3 the code takes index 2, which
					// is the original page 3. When keeping, each page is copied with the Page copy
					// constructor and the indexes do not change.
					int numItems = mSelected.size(), removed = 0;
					for (int i = 0; i < numItems; ++i) {
						if (mSelected.get(i)) {
							if (keepPages)
								doc.addPage(new Page(Scanny.getPage(i)));
							else {
								doc.addPage(Scanny.getPage(i - removed));
								Scanny.removePage(i - removed++);
							}
						}
					}
					// Any exception while adding, removing or saving makes the result false, which
					// leads to the failure toast.
					doc.saveProject();

					success = true;
				} catch (Exception e) {
					success = false;
				}

				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				mProgressDialog.dismiss();

				if (success) {
					try {
						// If we cleared it, delete it
						if (!keepPages && (Scanny.getProject().getNumPages() == 0))
							Project.delete(Scanny.getProject().getFileName());

						Scanny.loadProject(doc.getFileName());
						loadPages();
						return;
					} catch (Exception e) {
						// Handled below
					}
				}

				Toast.makeText(Pages.this,
						R.string.toast_failed_to_create_document,
						Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	/**
	 * Builds the message from two strings placed around Scanny.maxBatchScans. Yes opens the store
	 * page in a new task, and a failure to start it is ignored. Both buttons close the dialog.
	 */
	private void tooMuchBatchMessage(Context parentContext) {
		final Context context = parentContext;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String msg = context.getString(R.string.toomachbatch1);
		msg += " " + Integer.toString(Scanny.maxBatchScans) + " ";
		msg += context.getString(R.string.toomachbatch2);
		String yes = context.getString(R.string.yes);
		String no = context.getString(R.string.no);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=com.mivora.scanny"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(intent);
						} catch (Exception e) {
						}
						dialog.cancel();
					}
				}).setNegativeButton(no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Needs at least one selected page. It fills a dialog with the preset spinner and the
	 * auto-crop checkbox from Prefs. The slow note appears when a preset above 0 is chosen and
	 * there are fewer than 2 processors. Start saves both choices back to Prefs before processing
	 * begins.
	 */
	private void reeditSelected() {
		View linearLayout;
		Boolean isSel = false;
		for (Boolean b : mSelected) {
			if (b) {
				isSel = true;
				break;
			}
		}

		if (!isSel) {
			ToolTip.show(this, getString(R.string.pagenotsel), Toast.LENGTH_LONG, true);
		} else {

			reeditAutoCrop = Prefs.getReeditAutoCrop(this);
			reeditProcessAs = Prefs.getReeditPreset(this);

			LayoutInflater inflater = getLayoutInflater();
			linearLayout = inflater.inflate(R.layout.batchoptions, null);
			final Spinner spinner = (Spinner) linearLayout
					.findViewById(R.id.processas_spinner);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.presets,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(reeditProcessAs);

			final TextView note = (TextView) linearLayout
					.findViewById(R.id.batchnote_text);
			note.setText("");
			if (reeditProcessAs > 0 && Scanny.numProcessors < 2)
				note.setText(R.string.slow_note);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent,
						View selectedView, int position, long id) {
					if (Scanny.numProcessors < 2) {
						if (position > 0)
							note.setText(R.string.slow_note);
						else
							note.setText("");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			final CheckBox checkBox = (CheckBox) linearLayout
					.findViewById(R.id.autocrop);
			checkBox.setChecked(reeditAutoCrop);

			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.reedit)
					.setPositiveButton(R.string.start,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									reeditAutoCrop = checkBox.isChecked();
									Prefs.setReeditAutoCrop(Pages.this,
											reeditAutoCrop);
									reeditProcessAs = spinner
											.getSelectedItemPosition();
									Prefs.setReeditPreset(Pages.this,
											reeditProcessAs);
									dialog.dismiss();

									startReedit();
								}
							}).setNegativeButton(R.string.cancel, null)
					.setView(linearLayout).create();
			dialog.show();
		}
	}

	/**
	 * Fixes the requested orientation to the one now shown, so the device cannot rotate while
	 * pages are reprocessed; startReedit's handler sets it back to UNSPECIFIED. Rotation and the
	 * current orientation together give the fixed value; for example, ROTATION_90 while in
	 * portrait gives reverse portrait.
	 */
	public void lockScreenOrientation() {

		Configuration cfg = this.getResources().getConfiguration();

		int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();

		switch (rotation) {

		case Surface.ROTATION_0:

			if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			break;

		case Surface.ROTATION_90:

			if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			break;

		case Surface.ROTATION_180:

			if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;

		case Surface.ROTATION_270:

			if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;

		default:

			if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;

		}
	}

	private void startReedit() {
		// The progress maximum is the number of selected pages, not the number of pages; 3
		// selected out of 10 gives a maximum of 3.
		final int size = mSelected.size();

		int num = 0;
		for (Boolean b : mSelected)
			if (b)
				num++;

		lockScreenOrientation();

		final ProgressDialog progress = new android.app.ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(getString(R.string.processing));
		progress.setMax(num);

		progress.setCancelable(false);
		// Reset before the worker starts, so a cancel from an earlier run does not stop this one.
		stopReedit = false;
		progress.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						stopReedit = true;
						dialog.dismiss();
					}
				});

		progress.show();

		// Created on the UI thread, so handleMessage runs there: it closes the progress dialog,
		// unlocks the orientation and rebuilds the list.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progress.dismiss();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

				loadPages();
			}
		};

		final Thread thread = new Thread() {
			@Override
			public void run() {
				int processed = 0;
				// Stops early once Cancel sets stopReedit. Each selected page waits 100 ms and is
				// then given to ProcessPage with the chosen options. A page that throws is skipped
				// but still counted, so the progress bar still reaches its maximum.
				for (int i = 0; i < size && !stopReedit; ++i) {
					if (mSelected.get(i)) {
						try {
							sleep(100);
							new ProcessPage(Pages.this, Scanny.getPage(i),
									reeditAutoCrop, reeditProcessAs);
						} catch (Exception e) {
						}
						++processed;
						progress.setProgress(processed);
					}
				}
				// Sent whether the loop finished or was cancelled, so the dialog and the
				// orientation lock are always released.
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newconfig) {
		// Only passes the change on; the activity itself keeps no state that depends on the
		// orientation.
		super.onConfigurationChanged(newconfig);
	}

	@Override
	public void onBackPressed() {
		// Back goes to the project list and closes this screen, rather than returning to whatever
		// screen was underneath.
		Scanny.showProjects(this);
		finish();
	}
}

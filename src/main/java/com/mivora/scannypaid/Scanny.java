/*
 * Holds the app's process-wide state in static fields: the open Project, the storage folders,
 * device facts such as heap class, processor count and camera presence, and a temp-file manager.
 * handleCreate must run first from the launching activity. It records the device facts and creates
 * the folders, exiting the process if storage is not mounted. It then imports any shared images,
 * restores a batch and starts the Sifts check. Most other methods pass straight through to the
 * current project, so one must first be opened by loadImage, loadProject, newProject or the share
 * import. Dialog helpers collect a file name and then save or send the project as PDF or ZIP.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.Toast;
import com.mivora.scanny.AppRater;
import com.mivora.scanny.Compress;
import com.mivora.scanny.SendPicture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * All members are static, so every activity in the process sees the same project and folder paths.
 */
public class Scanny {

	/**
	 * Stays null until a loader runs. Delegating methods such as getCurPage and save dereference
	 * it without a check, so they must not be called before a project exists.
	 */
	private static Project project;

	static final int BATCH_SHOT_PICTURE = 3;
	/**
	 * Request code passed to startActivityForResult in settings, so the caller's onActivityResult
	 * receives 4 when Prefs returns.
	 */
	public static final int PREFERENCES = 4;

	public static final String appMarketAddress = "market://details?id=com.mivora.scannypaid";
	public static final String appProMarketAddress = "market://details?id=com.mivora.scannypaid";
	public static final String moreSoftMarketAddress = "market://search?q=pub:mivora";

	/**
	 * When false, saveScanAsPDF(Activity) shows the not-available dialog instead of the save
	 * dialog.
	 */
	public static final boolean savePDF = true;
	public static final int maxBatchScans = -1;
	public static final boolean waterMark = true;
	public static final boolean noStore = false;

	public static final boolean useFlurry = true;
	public static final String flurryID = "YOUR_FLURRY_API_KEY";
	public static final boolean useNativeBitmap = true;
	public static final boolean useLVL = false;

	/**
	 * Chooses which of the two dialogs InternalSiftsChecker.onFinished shows.
	 */
	public static boolean usePitLVL = false;

	/**
	 * While true, setLanguage returns at once and the interface-language preference is ignored.
	 */
	public static boolean noLanguageSwitch = true;

	public static boolean useStandardCamera = false;

	/**
	 * Filled from Prefs.getMaxImageSize in handleCreate and stays 0 until then.
	 */
	public static int maxResolution = 0;

	// The java heap size for this application
	public static int heapSize = 0;
	/**
	 * Set to 0 when getLargeMemoryClass is not available on the running platform. Both heap values
	 * are the platform's memory class in megabytes.
	 */
	public static int heapSizeLarge = 0;

	/**
	 * Stays -1 until handleCreate stores the runtime's available processor count.
	 */
	public static int numProcessors = -1;

	public static boolean showLongTapTooltip = true;

	// Temp Manager
    public static TempManager tempManager = new TempManager("Scanny");

	// The Sifts checker
	private static Sifts sChecker;

	/**
	 * True when either the back or the front camera feature is reported. It stays false if both
	 * lookups fail.
	 */
	private static boolean hasCamera;
	public static Boolean hasCamera() {
		return hasCamera;
	}

	public static Project getProject() {
		return project;
	}

	// Folders
	private static String projectsFolder;
	/**
	 * Each folder getter returns null until createFolders has run with storage mounted. Every path
	 * ends in "/", so callers append file names directly.
	 */
	public static String GetProjectsFolder() {
		return projectsFolder;
	}

	private static String exportPagesFolder;
	public static String GetExportPagesFolder() {
		return exportPagesFolder;
	}

	private static String pdfFolder;
	public static String GetPDFFolder() {
		return pdfFolder;
	}

	private static String pagesFolder;
	public static String GetPagesFolder() {
		return pagesFolder;
	}
	
	private static String shotsFolder;
	public static String GetShotsFolder() {
		return shotsFolder;
	}

	public static void save() {
		project.saveProject();
	}

	/**
	 * Probes names in order: shot.jpg, then shot_1.jpg, shot_2.jpg and so on. For example, if
	 * shot.jpg and shot_1.jpg exist, it returns the shots folder plus "shot_2.jpg". It creates no
	 * file, so two calls made before anything is written return the same path.
	 */
	public static String NewShotName() {
		// Find the first shot file name that is not taken
		String name = "shot";
		String path = shotsFolder+name+".jpg";
		File file = new File (path);
		if (file.exists()) {
			name = "";
			for (int i = 1; ; i++) {
				name = "shot_"+Integer.toString(i);
				path = shotsFolder+name+".jpg";
				file = new File (path);
				if (!file.exists())
					break;
			}
		}

		return shotsFolder+name+".jpg";
	}

	/**
	 * Same probing as NewShotName in the pages folder. For example, if page.jpg alone exists, the
	 * result ends in "page_1.jpg".
	 */
	public static String NewPageName() {
		// Find the first page file name that is not taken
		String name = "page";
		String path = pagesFolder+name+".jpg";
		File file = new File (path);
		if (file.exists()) {
			name = "";
			for (int i = 1; ; i++) {
				name = "page_"+Integer.toString(i);
				path = pagesFolder+name+".jpg";
				file = new File (path);
				if (!file.exists())
					break;
			}
		}

		return pagesFolder+name+".jpg";
	}
	
	/**
	 * Probes "Scan.mds", then "Scan 1.mds", "Scan 2.mds", with a space before the number and no
	 * underscore.
	 */
	public static String NewProjectName() {
		String name = "Scan";
		String path = projectsFolder+name+".mds";
		File file = new File (path);
		if (file.exists()) {
			name = "";
			for (int i = 1; ; i++) {
				name = "Scan "+Integer.toString(i);
				path = projectsFolder+name+".mds";
				file = new File (path);
				if (!file.exists())
					break;
			}
		}

		return projectsFolder+name+".mds";
	}

	static void setLanguage(Activity activity) {
	    if (noLanguageSwitch)
			return;

		//Change the Locale
		//First get the shared preferences
		String languageToLoad = Prefs.getInterfaceLanguage(activity);
		// The stored value "xx" means follow the system's current default language.
		if (languageToLoad.equals("xx"))
			languageToLoad = Locale.getDefault().getLanguage();

		Locale locale = new Locale(languageToLoad);
		// Sets the default Locale for the whole process and updates the base context's resources,
		// so later string lookups through that context use the chosen language.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * Returns false after a tooltip when external storage is not mounted, and then leaves every
	 * folder field unset. Otherwise it builds the four work folders under the "Scanny" folder and
	 * calls mkdirs on each; folders that already exist are left as they are.
	 */
	private static Boolean createFolders(Activity activity) {

		// Make sure the image save directory/folder exists
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			ToolTip.show(activity, activity.getString(R.string.cantsdcard), Toast.LENGTH_LONG, true);
			return false;
		}
		else {
			String path = Environment.getExternalStorageDirectory().toString()+"/Scanny";
			projectsFolder = path+"/Projects/";
			File checkFolder = new File (projectsFolder);
			checkFolder.mkdirs();
			shotsFolder = path+"/Shots/";
			checkFolder = new File (shotsFolder);
			checkFolder.mkdirs();
			pagesFolder = path+"/Pages/";
			checkFolder = new File (pagesFolder);
			checkFolder.mkdirs();
			pdfFolder = path+"/PDFs/";
			checkFolder = new File (pdfFolder);
			checkFolder.mkdirs();
			String appName = activity.getString(R.string.app_name);
			// The export folder sits directly in the storage root, not under Scanny. Its name is
			// the app_name string followed by " pages".
			exportPagesFolder = Environment.getExternalStorageDirectory().toString()+"/"+appName+" pages/";
			checkFolder = new File (exportPagesFolder);
			checkFolder.mkdirs();

			return true;
		}
	}

	/**
	 * Startup sequence for the launching activity. Folder creation comes before the share import
	 * and batch restore, because both of those can add pages and write files.
	 */
	static void handleCreate(Activity activity) {

		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        heapSize=activityManager.getMemoryClass();
        // Catches NoSuchMethodError so that platforms without getLargeMemoryClass fall back to 0
        // instead of crashing.
        try {
			heapSizeLarge=activityManager.getLargeMemoryClass();
        } catch (NoSuchMethodError err) {
        	heapSizeLarge = 0;
        }

		numProcessors = Runtime.getRuntime().availableProcessors();

        // See if we have a camera
        boolean hasBackCamera = false;
        boolean hasFrontCamera = false;
		// Each feature lookup has its own try, so a failure in the back-camera check still lets
		// the front-camera check run.
		try {
			hasBackCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		} catch (Exception ex) {}
		catch (NoSuchMethodError err) {}
		try {
			hasFrontCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		} catch (Exception ex) {}
		catch (NoSuchMethodError err) {}
		hasCamera = hasBackCamera||hasFrontCamera;

        // create the directories and make sure they exist
        if (!createFolders(activity)) {
        	activity.finish();
            System.exit(0);
        }
		maxResolution = Prefs.getMaxImageSize(activity);

		// See if we give a message
		AppRater.app_launched(activity);

		// Now check from share menu
		checkFromShareMenu(activity);

		// Resume project
		Batch.restore(activity);

		// Handle the Sifts checker
		sChecker = new Sifts(activity, new InternalSiftsChecker(activity));

	}

	static void handleDestroy(Activity activity) {
		AdsManager.stopAds(activity);
		// sChecker is assigned only in handleCreate, so calling this before handleCreate throws a
		// NullPointerException.
		sChecker.onDestroy();
	}

    /**
     * Returns true only if the file's header could be decoded. The cantopen tooltip is shown on
     * the false paths.
     */
    public static boolean checkImage(Activity activity, String path) {

        // Test the picture size
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bounds-only decoding reads just the width and height, without allocating pixel memory.
        // On failure the decoder leaves outWidth at -1, which the next check catches.
        opts.inJustDecodeBounds = true;
        try {
	    	BitmapFactory.decodeFile(path, opts);
        }
        catch (Exception ex) {
	    	ToolTip.show(activity, activity.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
	    	return false;
        }
    	if ((opts.outWidth==-1)||(opts.outWidth==-1)) {
	    	ToolTip.show(activity, activity.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
	    	return false;
    	}
    	return true;
    }

    /**
     * When newDoc is true, the old project is freed and a new one with an empty path is started
     * before the page is added. Any exception, including one from a null project when newDoc is
     * false, ends in the cantopen tooltip.
     */
    public static void loadImage(Activity activity, String path, Boolean newDoc) {
        try {
        	if (checkImage(activity, path)) {
        		if (newDoc) {
        			if (project!=null)
        				project.free();
        			project = new Project("");
        		}
        		project.addPage(path, false);
        		Intent intent = new Intent(activity, EditPage.class);
            	ToolTip.show(activity, activity.getString(R.string.loading), Toast.LENGTH_SHORT, true);
        		activity.startActivity(intent);
        	}
        }
        catch (Exception ex) {
	    	ToolTip.show(activity, activity.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
        }
    }

    /**
     * Differs from loadImage in three ways: it checks for a null project and shows the nomemory
     * tooltip, it passes true to addPage, and it passes false as the tooltip's last argument.
     */
    public static void loadImageNoCopy(Activity activity, String path, Boolean newDoc) {
        try {
        	if (checkImage(activity, path)) {
	        	if (newDoc) {
	        		if (project!=null)
	        			project.free();
	        		project = new Project("");
	        	}
	        	if (project==null) {
	               	ToolTip.show(activity, activity.getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
	            }
	        	else
	        	{
					project.addPage(path, true);
	        		Intent intent = new Intent (activity, EditPage.class);
	            	ToolTip.show(activity, activity.getString(R.string.loading), Toast.LENGTH_SHORT, false);
	        		activity.startActivity(intent);
	        	}
        	}
        }
        catch (Exception ex) {
	    	ToolTip.show(activity, activity.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
        }
    }

    /**
     * Reopens the current page's shot in EditPage with the skip_edge_detection extra set. This
     * needs an open project that has a current page.
     */
    public static void loadImage(Activity activity) {
        try {
        	if (checkImage(activity, project.getCurPage().getShotFileName())) {
	        	Intent intent = new Intent(activity, EditPage.class);
	        	intent.putExtra("skip_edge_detection", true);
            	ToolTip.show(activity, activity.getString(R.string.loading), Toast.LENGTH_SHORT, false);
		        activity.startActivity(intent);
        	}
        }
        catch (Exception ex) {
	    	ToolTip.show(activity, activity.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
        }
    }

    /**
     * This and the following page accessors forward to the current project without a null check.
     */
    public static Page getCurPage() {
		return project.getCurPage();
    }
    public static int getNumPages() {
		return project.getNumPages();
    }
    public static Page getPage(int pageNum) {
		return project.getPage(pageNum);
    }

    public static Page removePage(int pageNum) {
		return project.removePage(pageNum);
    }

    public static void addPage(int pageNum, Page page) {
		project.addPage(pageNum, page);
    }

    /**
     * Opens the current page's shot in EditImage and passes the newPage flag as an extra. It
     * returns false when the shot cannot be decoded. Unlike loadImage, it does not catch
     * exceptions.
     */
    public static boolean loadPage(Activity activity, Boolean newPage) {
        if (checkImage(activity, project.getCurPage().getShotFileName())) {

	        Intent intent = new Intent(activity, EditImage.class);
	        intent.putExtra("com.mivora.scannypaid.newpage", newPage);
        	ToolTip.show(activity, activity.getString(R.string.loading), Toast.LENGTH_SHORT, false);
		    activity.startActivity(intent);
		    return true;
        }
        return false;
    }

	public static void showProjects(Activity activity) {
		Intent intent = new Intent(activity, Projects.class);
		// If Projects is already in the task, the activities above it are finished instead of a
		// second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * Frees the old project before replacing it, so only one project is held at a time.
	 */
	public static void loadProject(String projectPath) {
		if (project!=null)
			project.free();
		project = new Project(projectPath);
	}

	public static void setCurPage(int page) {
		project.setCurPage(page);
	}

	public static void showPages(Activity activity) {
		Pages.Start(activity, false);
	}

	public static CharSequence getProjectTitle(){
		return project.getTitle();
	}

	public static void settings(Activity activity) {
		Intent intent = new Intent(activity, Prefs.class);
		activity.startActivityForResult(intent, PREFERENCES);
	}

	public static void moresoft(Activity activity) {
		Intent intent = new Intent (Intent.ACTION_VIEW);
		intent.setData(Uri.parse(moreSoftMarketAddress));
		try {
			// Any failure to start the activity, such as no app handling the market URI, is
			// ignored silently.
			activity.startActivity(intent);
		} catch (Exception ex) {}
	}

	public static void help(Activity activity, String pageName) {
		Intent intent = new Intent(activity, HelpActivity.class);
		intent.putExtra("com.mivora.scannypaid.helppage", pageName);
		activity.startActivity(intent);
	}

	/**
	 * Returns full paths, or an empty array when the projects folder is missing. The filter
	 * accepts any name that contains ".mds" anywhere, plus any directory. File.list gives no set
	 * order, so next and previous follow whatever order the file system returns.
	 */
	private static String[] loadProjectsFileList() {
		File path = new File(GetProjectsFolder());
		String[] finalList;

		if(path.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
				    File sel = new File(dir, filename);
					return (filename.contains(".mds"))||(sel.isDirectory());
				}
			};
			String[] list = path.list(filter);
			final int count = list.length;
			finalList = new String[count];
			for (int i = 0; i < count; i++) {
				String s = list[i];
				finalList[i] = GetProjectsFolder()+s;
			}
		} else {
			finalList = new String[0];
		}

		return finalList;
	}

	/**
	 * Moves to the next project and wraps at the end. For example, with the list [A, B, C] and C
	 * open, the index 2 becomes 3, which is at least 3, so it wraps to 0 and A is opened. It
	 * returns false with fewer than two entries, or when the open project's file name does not
	 * exactly match an entry, as with an unsaved project.
	 */
	public static Boolean nextProject() {

		int i;
        final String[] fileList = loadProjectsFileList();
        final int count = fileList.length;
		if (count>1)
		{
			String currentName = project.getFileName();
			int current = -1;
			for (i=0; i<count; i++)
				if (fileList[i].equals(currentName))
				{
					current = i;
					break;
				}

			if (current==-1)
				return false;

			current++;
			if (current>=count)
				current = 0;

			if (project!=null)
				project.free();
			project = new Project(fileList[current]);
			return true;
		}
		else
			return false;
	}

	/**
	 * Mirror of nextProject. For example, with the list [A, B, C] and A open, the index 0 becomes
	 * -1, which wraps to count-1 = 2, so C is opened.
	 */
	public static Boolean prevProject() {

		int i;
        final String[] fileList = loadProjectsFileList();
        final int count = fileList.length;
		if (count>1)
		{
			String currentName = project.getFileName();
			int current = -1;
			for (i=0; i<count; i++)
				if (fileList[i].equals(currentName))
				{
					current = i;
					break;
				}

			if (current==-1)
				return false;

			current--;
			if (current<0)
				current = count-1;

			if (project!=null)
				project.free();
			project = new Project(fileList[current]);
			return true;
		}
		else
			return false;
	}

	public static void saveScanAsPDF(Activity activity, String name) {
		project.saveScanAsPDF(activity, name);
	}

	public static String getProjectCreated() {
		return project.getProjectCreated();
	}

	/**
	 * The dialog is not cancelable, so only its two buttons close it. Yes opens the market page at
	 * appProMarketAddress, and No just closes the dialog.
	 */
	private static void notAvailableMessage(final Context context) {

    	final AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    	String notAvailableMessage = context.getString(R.string.notinfree);
    	String yesAnswer = context.getString(R.string.yes);
    	String noAnswer = context.getString(R.string.no);
   		builder.setMessage(notAvailableMessage)
		   	.setCancelable(false)
		   	.setPositiveButton(yesAnswer, new DialogInterface.OnClickListener() {
			   	public void onClick(DialogInterface dialog, int id) {
					// launch the Market app of the product's page
					Intent intent = new Intent (Intent.ACTION_VIEW);
					intent.setData(Uri.parse(Scanny.appProMarketAddress));
					context.startActivity(intent);
					dialog.cancel();
		       	} 
			}).setNegativeButton(noAnswer, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
		  	});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Does nothing beyond a tooltip when the project has no pages. Otherwise it asks for a name,
	 * prefilled with the project name. On OK the PDF is written to the PDF folder as name +
	 * ".pdf", and the full path is shown in a tooltip.
	 */
	public static void saveScanAsPDF(final Activity context) {

		if (!Scanny.savePDF) {
			notAvailableMessage(context);
			return;
		}

		if (Scanny.getNumPages()==0)
        {
			ToolTip.show(context, context.getString(R.string.scannopagesave), Toast.LENGTH_LONG, true);
        }
		else
		{

			AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

			//Set Title
			alert.setTitle(context.getString(R.string.saveas));

			//Set the file name input
			final EditText input = new EditText(context);
			input.setText(Scanny.getProject().getProjectName());
			alert.setView(input);

			alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					String path = Scanny.GetPDFFolder()+value+".pdf";
					Scanny.saveScanAsPDF(context, path);
					String message = context.getString(R.string.filesaved);
					message = message+path;
					ToolTip.show(context, message, Toast.LENGTH_LONG, false);
				}
			});

			alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			});

			alert.show();
		}
	}

	/**
	 * Writes the PDF to a temp file named after the project name plus "_", then passes that path
	 * and the PDF MIME type to SendPicture. The file must be saved first because SendPicture is
	 * given only the path.
	 */
	public static void sendScanAsPDF(final Activity context) {

		if (Scanny.getNumPages()==0)
        {
			ToolTip.show(context, context.getString(R.string.scannopagesend), Toast.LENGTH_LONG, true);
        }
		else
		{

			String name = Scanny.getProject().getProjectName()+"_";
			String path = tempManager.getFileName(name, "", ".pdf");

			saveScanAsPDF(context, path);
			new SendPicture(path, "application/pdf", context, context.getString(R.string.send_title), "");
		}
	}

	/**
	 * Same flow as sendScanAsPDF, but it builds a ZIP of the page images and sends it with the ZIP
	 * MIME type.
	 */
	public static void sendScanAsZIP(final Activity context) {

		if (Scanny.getNumPages()==0)
        {
			ToolTip.show(context, context.getString(R.string.scannopagesend), Toast.LENGTH_LONG, true);
        }
		else
		{

			String name = Scanny.getProject().getProjectName()+"_";
			String path = tempManager.getFileName(name, "", ".zip");

			saveScanAsZIP(context, path);
			new SendPicture(path, "application/zip", context, context.getString(R.string.send_title), "");
		}
	}

	/**
	 * Collects each page's processed page file, not its original shot, in page order, and zips
	 * them into the given path.
	 */
	private static void saveScanAsZIP(Activity activity, String name) {

		final int l = Scanny.getProject().getNumPages();
		String[] files = new String[l];
		for (int i=0; i<l; i++) {
			Page page = Scanny.getProject().getPage(i);
			files[i] = page.getPageFileName();
		}

		Compress c = new Compress(files, name);
		c.zip(activity);
	}

	/**
	 * Copies the stream into a new temp JPEG in 16 KB chunks. Returns the file path, or "" if any
	 * step throws. Both streams are closed either way.
	 */
	private static String writeTmpFile(InputStream in) {

		String name = "";
		FileOutputStream fOut = null;
		try {
			
			name = tempManager.getFileName("Caricature", "", ".jpg");
	
			File f = new File (name);
	    	fOut = new FileOutputStream(f);
	
	    	// transfer bytes from the inputfile to the outputfile
	    	byte[] buffer = new byte[16384];
	    	int length;
	    	while ((length = in.read(buffer, 0, buffer.length)) != -1) {
	    		fOut.write(buffer, 0, length);
	    	}
	    	fOut.close();
	    	in.close();
	
	    	return name;
			
		}
		catch (Exception ex) {
			return "";
		}
		finally {
			try { if (fOut != null) fOut.close(); } catch (Exception ex) {}
			try { in.close(); } catch (Exception ex) {}
		}
	}
	
	/**
	 * Handles a launch from another app's share action. A single shared stream is copied to a temp
	 * JPEG and loaded. Several streams replace the current project with a new one and open the
	 * page list. Shared text is ignored.
	 */
	static void checkFromShareMenu(Activity activity) {

		// See if we were launched form the share menu
        Intent intent = activity.getIntent();
        Bundle extras = intent.getExtras();
		String action = intent.getAction();

		// Here's the image from the gallery
		if (Intent.ACTION_SEND.equals(action)) {
		    if (extras.containsKey(Intent.EXTRA_STREAM)) {
		    	try {
				    // Get resource path from intent callee
				    Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
		
				    // Query gallery for camera picture via
				    // Android ContentResolver interface
				    ContentResolver cr = activity.getContentResolver();
				    InputStream in = cr.openInputStream(uri);
		
				    String name = writeTmpFile(in);
				    // newDoc is true only when no project is open yet. For example, on a fresh
				    // launch project is null, so a new project is created; otherwise the image is
				    // added to the open project.
				    loadImage(activity, name, project==null);
			        return;
				}
				catch (Exception ex) {}
		    }
		    else if (extras.containsKey(Intent.EXTRA_TEXT)) {
				return;
		    }
	    }

		if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			// This extra can be null when no stream list was supplied, which is why the next line
			// checks for null before using the size.
			ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if ((list != null)&&(list.size()>0)) {
			    try {
					int l = list.size();
					String[] names = new String[l];
					// nOk counts copied streams. Entries whose stream could not be copied stay
					// null in names and are skipped when pages are added.
					int nOk = 0;
			    	// Query gallery for camera picture via Android ContentResolver interface
					ContentResolver cr = activity.getContentResolver();
					InputStream in;
					for (int i=0; i<l; i++) {
						try {
							Uri uri = (Uri) list.get(i);
							in = cr.openInputStream(uri); 
							names[i] = writeTmpFile(in);
							// writeTmpFile returns "" on failure. That entry is turned into null
							// so that the page-adding loop below skips it.
							if (names[i].length() == 0) names[i] = null;
							else nOk++;
						}
						catch (Exception ex) {}
					}

					// The current project is replaced only if at least one stream was copied. For
					// example, if two of three copies fail, nOk is 1 and a new project gets one
					// page.
					if (nOk > 0) {

				    	ToolTip.show(activity, activity.getString(R.string.loading), Toast.LENGTH_SHORT, false);

					    if (project!=null)
						    project.free();

					    project = new Project("");

					    for (int i=0; i<l; i++)
					    	if (names[i]!=null)
				    		    project.addPage(names[i], false);

					    Pages.Start(activity, false);
				    }
			    }
			    catch (Exception ex) {}
		    }
		    else if (extras.containsKey(Intent.EXTRA_TEXT)) {
		    	return;
		    }
		    else {
		    	return;
		    }
		}
	}

	/**
	 * Frees any open project and starts an empty, unsaved one with an empty path.
	 */
	public static void newProject() {

		if (project!=null)
			project.free();
		project = new Project("");
	}

	/**
	 * Callback handed to Sifts in handleCreate. When the check finishes, it shows one of two
	 * blocking dialogs on the stored activity.
	 */
	private static final class InternalSiftsChecker implements Sifts.SiftsInterface {

		/**
		 * The activity passed in from handleCreate. Both dialogs are built on it, and their
		 * buttons finish it.
		 */
		private Activity mActivity;

        /**
         * Dialog texts are fixed English strings, not string resources, so they are not translated
         * by setLanguage.
         */
        private static String unlicensed_dialog_title = "Application not licensed";
        private static String unlicensed_dialog_body = "This application is not licensed. Please purchase it from Android Market.";

        private static String buy_button = "Buy app";
        private static String quit_button = "Exit";

		private InternalSiftsChecker(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void onFinished() {
			// When usePitLVL is true, it shows a short error dialog whose OK button finishes the
			// activity. Otherwise it shows a titled dialog with a buy button and an exit button.
			if (usePitLVL) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				alert.setMessage("Authentification error!");
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mActivity.finish();
					}
				});
				alert.show();
			}
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

				//Set Title
				alert.setTitle(unlicensed_dialog_title);

				//Set Message
				alert.setMessage(unlicensed_dialog_body);

				alert.setPositiveButton(buy_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Launch Android Market
						final Intent marketIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://market.android.com/details?id=" +
										mActivity.getPackageName()));
						mActivity.startActivity(marketIntent);
					}
				});

				alert.setNegativeButton(quit_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mActivity.finish();
					}
				});

				alert.show();
			}
		}
	}
}

/*
 * Holds app-wide static state (storage folder paths, device capabilities, the single open Project
 * and a shared TempManager) and offers static helpers that activities call to create, switch, open
 * and export projects. handleCreate must run first: it measures memory, processors and cameras,
 * creates the folders that set the path fields used by the name generators and the project list,
 * reads preferences, handles an incoming share intent and builds the Sifts object, and
 * handleDestroy later releases it. Most page and project helpers call straight through the static
 * project field with no null check, so a project must first exist via newProject, loadProject,
 * loadImage with fNew or a share intent. Exports either prompt for a name and write into the PDF
 * folder, or write a temp file and hand it to SendPicture.
 */
package com.mivora.scanny;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class Scanny {
	
	/**
	 * While true, setLanguage returns without touching the locale.
	 */
	public static boolean noLanguageSwitch = true;
	
	/**
	 * Chooses which dialog InternalSiftsChecker.onFinished shows: a single OK button that finishes
	 * the activity, or a buy/exit pair.
	 */
	public static boolean usePitLVL=false;
	public static boolean useStandardCamera=false;
	/**
	 * Stays 0 until handleCreate reads it from Prefs.getMaxImageSize.
	 */
	public static int maxResolution=0;
	/**
	 * Filled in handleCreate from ActivityManager.getMemoryClass; heapSizeLarge is left at 0 when
	 * getLargeMemoryClass does not exist on the device.
	 */
	public static int heapSize;
	public static int heapSizeLarge;
	/**
	 * -1 marks "not measured yet"; handleCreate replaces it with Runtime.availableProcessors().
	 */
	public static int numProcessors=-1;
	public static boolean showLongTapTooltip=true;
	
    /**
     * Request code passed by settings() to startActivityForResult, so the calling activity's
     * onActivityResult can recognise the Prefs result by it.
     */
    public static final int PREFERENCES = 4;
	
    public static final String appMarketAddress = "market://details?id=com.mivora.scanny";    
    public static final String appProMarketAddress = "market://details?id=com.mivora.scanny";
    public static final String moreSoftMarketAddress = "market://search?q=pub:mivora";
    
	/**
	 * Created at the end of handleCreate; handleDestroy calls onDestroy on it, so handleDestroy
	 * assumes handleCreate has already run on this process.
	 */
	private static Sifts sChecker;
	/**
	 * Callback handed to Sifts in handleCreate; it keeps the creating activity so its dialog
	 * buttons can finish that activity or start a view intent from it.
	 */
	private final static class InternalSiftsChecker implements Sifts.SiftsInterface {
		private Activity mActivity;
		private InternalSiftsChecker(Activity activity) {
			mActivity=activity;
		}
		@Override
		public void onFinished() {
			if(usePitLVL) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				alert.setMessage("Authentification error!"); //TODO translate
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() { //TODO translate
					public void onClick(DialogInterface dialog, int whichButton) {
						mActivity.finish();
					}
				});
				alert.show();    
			}
			else {
				AlertDialog.Builder alert = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				alert.setTitle(unlicensed_dialog_title);
				alert.setMessage(unlicensed_dialog_body);
				alert.setPositiveButton(buy_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
								Uri.parse("http://market.android.com/details?id="+mActivity.getPackageName()));
						mActivity.startActivity(marketIntent);
					}
				});
				alert.setNegativeButton(quit_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mActivity.finish();
					}
				});
				alert.show();
			}
		}
		/**
		 * Fixed English strings for the second dialog; they are not read from resources.
		 */
		private static String unlicensed_dialog_title = "Application not licensed";
		private static String unlicensed_dialog_body = "This application is not licensed. Please purchase it from Android Market.";
		private static String buy_button = "Buy app";
		private static String quit_button = "Exit";
	};	

	
	/**
	 * All folder fields stay null until createFolders succeeds; each ends with a slash so callers
	 * append a bare file name.
	 */
	private static String projectsFolder;
	private static String shotsFolder;
	private static String pagesFolder;
	private static String exportPagesFolder;
	private static String pdfFolder;
	
	/**
	 * Set in handleCreate to true when either the back or the front camera feature is reported.
	 */
	private static boolean hasCamera = false;
	public static Boolean hasCamera() { return hasCamera; }
	
	/**
	 * The single open project; every replacement frees the previous one first and then assigns a
	 * new Project.
	 */
	private static Project project;
	public static Project getProject() {return project;}

	public static String GetProjectsFolder() {
		return projectsFolder;	
	}

	public static String GetExportPagesFolder() {
		return exportPagesFolder;	
	}

	public static String GetPDFFolder() {
		return pdfFolder;	
	}

    public static String GetPagesFolder() {
    	return pagesFolder;	
    }
    
    public static String GetShotsFolder() {
    	return shotsFolder;	
    }

    public static void save(){
    	project.saveProject();
    }
	
    public static final int maxBatchScans=-1;
	static final int BATCH_SHOT_PICTURE = 3;
    /**
     * Shared by writeTmpFile and the send methods to produce temp file paths.
     */
    public static TempManager tempManager= new TempManager("Scanny");
    public static final boolean useNativeBitmap=true;
    
    public static final String flurryID="YOUR_FLURRY_API_KEY";
    public static final boolean useFlurry=true;
    
    public static final boolean useLVL=false;
    public static final boolean noStore=false;
    /**
     * Checked by saveScanAsPDF(Activity): while true the name dialog is shown instead of
     * notAvailableMessage.
     */
    public static final boolean savePDF=true;
    
    public static final boolean waterMark=true;
    
    /**
     * Probes shot.jpg, then shot_1.jpg, shot_2.jpg and so on, returning the first absent path.
     * Example: with shot.jpg and shot_1.jpg present, i=1 exists, i=2 is free, so the result is
     * shotsFolder+"shot_2.jpg". No file is created, so two calls before either file is written
     * return the same name.
     */
    public static String NewShotName(){ 
    	String fileName="shot";
    	
    	String fullfile = fileName;
    	fullfile = shotsFolder+fullfile+".jpg";
    	
    	File imageFile = new File(fullfile);
    	
    	if(imageFile.exists()) {
        	int i=1;
    		while(true) {
    			fileName = "shot_"+Integer.toString(i);

        		fullfile = fileName;
        		fullfile = shotsFolder+fullfile+".jpg";
        	    imageFile = new File(fullfile);
        	    if(!imageFile.exists())
        	    	break;
        	    i++;
    		}
    	}
    	
    	return shotsFolder+fileName+".jpg";      
    }    
    
    /**
     * Same probing as NewShotName inside pagesFolder: page.jpg, then page_1.jpg, page_2.jpg, and
     * so on.
     */
    public static String NewPageName(){ 
    	  String filename="page";
    	  
    	  String fullfile = filename;
    	  fullfile = pagesFolder+fullfile+".jpg";
    	  
    	  File imageFile = new File(fullfile);
    	  
    	  if(imageFile.exists()) {
    	   int i=1;
    	   while(true) {
    	    filename = "page_"+Integer.toString(i);

    	        fullfile = filename;
    	        fullfile = pagesFolder+fullfile+".jpg";
    	      imageFile = new File(fullfile);
    	      if(!imageFile.exists())
    	       break;
    	      i++;
    	   }
    	  }
    	  
    	  return pagesFolder+filename+".jpg";        
    }
    
    /**
     * Same probing for project files, but the suffix uses a space: Scan.mds, then "Scan 1.mds",
     * "Scan 2.mds". Example: with Scan.mds present and "Scan 1.mds" absent, it returns
     * projectsFolder+"Scan 1.mds".
     */
    public static String NewProjectName(){ 
    	String fileName="Scan";
    	
    	String fullfile = fileName;
    	fullfile = projectsFolder+fullfile+".mds";
    	
    	File projectFile = new File(fullfile);
    	
    	if(projectFile.exists()) {
        	int i=1;
    		while(true) {
    			fileName = "Scan "+Integer.toString(i);

        		fullfile = fileName;
        		fullfile = projectsFolder+fullfile+".mds";
        	    projectFile = new File(fullfile);
        	    if(!projectFile.exists())
        	    	break;
        	    i++;
    		}
    	}
    	
    	return projectsFolder+fileName+".mds";      
    }
    
    static void setLanguage(Activity activity) {
    	if(!noLanguageSwitch) {
    		String languageToLoad = Prefs.getInterfaceLanguage(activity);				
    		// The preference value "xx" means follow the device, so the current default locale's
    		// language is kept.
    		if(languageToLoad.equals("xx")) { //Default language
    			languageToLoad=Locale.getDefault().getLanguage();
    		}
    		Locale locale = new Locale(languageToLoad); 
    		// Both the JVM default locale and the base context's resource configuration are
    		// updated, so later Locale.getDefault calls and string lookups agree.
    		Locale.setDefault(locale);
    		Configuration config = new Configuration();
    		config.locale = locale;
    		activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
    	}
    }
    
    /**
     * Returns false, after a long tooltip, when external storage is not mounted; otherwise it sets
     * and creates all five folder paths. mkdirs results are ignored, so existing folders pass
     * through unchanged.
     */
    private static Boolean createFolders(Activity activity) {
    	
		String state = Environment.getExternalStorageState();
    	if (!Environment.MEDIA_MOUNTED.equals(state))  {
			//SD card not available
			ToolTip.show(activity, activity.getString(R.string.cantsdcard), Toast.LENGTH_LONG, true);
			return false;
    	} else {
		    String path=Environment.getExternalStorageDirectory().toString() + "/Scanny";

			projectsFolder = path + "/Projects/";
		    File f = new File(projectsFolder); 
		    f.mkdirs();
		    
		    shotsFolder = path + "/Shots/";
		    f = new File(shotsFolder);
		    f.mkdirs();

		    pagesFolder = path + "/Pages/";
		    f = new File(pagesFolder);
		    f.mkdirs();

		    pdfFolder = path + "/PDFs/";
		    f = new File(pdfFolder);
		    f.mkdirs();

		    String name = activity.getString(R.string.app_name);
		    // Unlike the others, the export folder sits directly on the storage root and is named
		    // after the app_name string resource plus " pages".
		    exportPagesFolder = Environment.getExternalStorageDirectory().toString() + "/" + name + " pages/";
		    f = new File(exportPagesFolder);
		    f.mkdirs();
		    
		    return true;
    	}	
    }
	
	/**
	 * Runs on each activity creation; createFolders runs before checkFromShareMenu and
	 * Batch.restore so folder paths are set before anything builds file names. If the folders
	 * cannot be made, the activity is finished and the process exits, so nothing after that point
	 * runs.
	 */
	static void handleCreate(Activity activity) {
		
		ActivityManager activityManager = (ActivityManager)
			    activity.getSystemService( Context.ACTIVITY_SERVICE );
			heapSize = activityManager.getMemoryClass();
			// NoSuchMethodError covers platforms without getLargeMemoryClass; heapSizeLarge then
			// falls back to 0.
			try {
				heapSizeLarge = activityManager.getLargeMemoryClass();
			} catch(NoSuchMethodError ex) {
				heapSizeLarge = 0;
			}
			
			numProcessors = Runtime.getRuntime().availableProcessors();

			boolean hasCameraBack=false, hasCameraFront=false;
			
			// Any Exception or NoSuchMethodError while querying a feature counts as that camera
			// being absent.
			try {
				hasCameraBack = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
			} catch (final Exception e) {
				hasCameraBack = false;
			} catch (NoSuchMethodError ex) {
				hasCameraBack = false;
			}
			
			try {
				hasCameraFront = activity.getPackageManager().hasSystemFeature("android.hardware.camera.front");
			} catch (final Exception e) {
				hasCameraFront = false;
			} catch (NoSuchMethodError ex) {
				hasCameraFront = false;
			}
			
			hasCamera=hasCameraFront || hasCameraBack;
		
		if(!createFolders(activity)) {
			activity.finish();
			System.exit(0);
		}
		
		maxResolution = Prefs.getMaxImageSize(activity);
		// The share intent is handled after preferences are read, so maxResolution is set before a
		// shared image is loaded.
		AppRater.app_launched(activity);

		
		checkFromShareMenu(activity);
		
		Batch.restore(activity);
		
	    //CheckLicense
		sChecker = new Sifts(activity, new InternalSiftsChecker(activity));
		
	}
	
	static void handleDestroy(Activity activity) {
    	//Advertising
		AdsManager.stopAds(activity);
		
	    sChecker.onDestroy();
	}
	
	/**
	 * inJustDecodeBounds makes BitmapFactory read only the image header, filling
	 * outWidth/outHeight without allocating pixels. A width of -1 or a thrown exception shows the
	 * cantopen tooltip and returns false.
	 */
	public static boolean checkImage(Activity activity, String filename) {
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		
		try {
			BitmapFactory.decodeFile(filename, bmpFactoryOptions);
		}
		catch(Exception e) {
			ToolTip.show(activity, activity.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
			return false;
		}
		if(bmpFactoryOptions.outWidth == -1 || bmpFactoryOptions.outWidth == -1) {
			ToolTip.show(activity, activity.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
			return false;
		}
		return true;
	}
	
	/**
	 * Validates the file, optionally replaces the project with a new empty one, adds the file as a
	 * page with false as addPage's second argument, then opens EditPage. With fNew false and no
	 * project, addPage throws and the catch shows the cantopen tooltip.
	 */
	public static void loadImage(Activity activity, String filename, Boolean fNew) {
		try {
			if(!Scanny.checkImage(activity, filename))
				return;
			
			if(fNew) {
				if(project!=null)
					project.free();
				project = new Project("");
			}
			project.addPage(filename, false);
			Intent i = new Intent(activity, EditPage.class);
        	ToolTip.show(activity, activity.getString(R.string.loading), Toast.LENGTH_SHORT, true);
        	activity.startActivity(i);
		} catch(Exception e) {
			ToolTip.show(activity, activity.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
		}
	}
	
	/**
	 * Same flow as loadImage but passes true to addPage, and a null project after the fNew step
	 * shows the nomemory tooltip instead of opening EditPage.
	 */
	public static void loadImageNoCopy(Activity activity, String filename, Boolean fNew) {
		try {
			if(!Scanny.checkImage(activity, filename))
				return;
			
			if(fNew) {
				if(project!=null)
					project.free();
				project = new Project("");
			}
			
			if(project==null) {
				ToolTip.show(activity, activity.getString(R.string.nomemory), Toast.LENGTH_SHORT, true);
			}
			else {
			
				project.addPage(filename, true);					
				Intent i = new Intent(activity, EditPage.class);
				ToolTip.show(activity, activity.getString(R.string.loading), Toast.LENGTH_SHORT, false);
				activity.startActivity(i);
			}
		} catch(Exception e) {
			ToolTip.show(activity, activity.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
		}
	}
	
	/**
	 * Reopens the current page's existing shot in EditPage without adding a page; the extra is set
	 * to true so EditPage skips edge detection.
	 */
	public static void loadImage(Activity activity) {
		try {
			if(!Scanny.checkImage(activity, project.getCurPage().getShotFileName()))
				return;
			
			Intent i = new Intent(activity, EditPage.class);
			i.putExtra("skip_edge_detection", true); //Take away edge detection
        	ToolTip.show(activity, activity.getString(R.string.loading), Toast.LENGTH_SHORT, false);
			activity.startActivity(i);
		} catch(Exception e) {
			ToolTip.show(activity, activity.getString(R.string.cantopen), Toast.LENGTH_SHORT, true);
		}
	}
	
	/**
	 * The accessors below delegate to the open project and require one to exist.
	 */
	public static Page getCurPage() {
		return project.getCurPage();
	}
	
	public static int getNumPages() {
		return project.getNumPages();
	}

	public static Page getPage(int index) {
		return project.getPage(index);
	}
	
	public static Page removePage(int n) {
		return project.removePage(n);
	}
	
	public static void addPage(int n, Page p) {
		project.addPage(n, p);
	}
	
	/**
	 * Opens EditImage for the current page's shot, passing fNew as the newpage extra. Returns
	 * false when checkImage rejects the shot; checkImage has then already shown the tooltip.
	 */
	public static boolean loadPage(Activity parent, Boolean fNew) {
		if(Scanny.checkImage(parent, project.getCurPage().getShotFileName())) {
			Intent i = new Intent(parent, EditImage.class);
			i.putExtra("com.mivora.Scanny.newpage", fNew);
			ToolTip.show(parent, parent.getString(R.string.loading), Toast.LENGTH_SHORT, false);
			parent.startActivity(i);
			
			return true;
		}
		else {
			return false;
		}
	}
	public static void showProjects(Activity parent) {
		Intent myIntent = new Intent(parent, Projects.class);
		// CLEAR_TOP means that if Projects is already on the back stack, the activities above it
		// are closed and it is brought forward instead of stacking a second copy.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		parent.startActivity(myIntent);		
	}
	/**
	 * Frees the current project before the new one is read from fileName.
	 */
	public static void loadProject(String fileName) {
		
		if(project!=null) 
			project.free();
		
		project = new Project(fileName);		
	}
	
	public static void setCurPage(int i)
	{
		project.setCurPage(i);
	}
	
	public static void showPages(Activity activity){
		Pages.Start(activity, false);
	}
	
	public static CharSequence getProjectTitle() {
		return project.getTitle();
	}
	
	public static void settings(Activity parent) {
		Intent intent = 
		      new Intent(parent, Prefs.class);
		parent.startActivityForResult(intent, PREFERENCES);
	}
	
	/**
	 * Any failure to start the view intent, such as no app to handle the URI, is swallowed, so the
	 * call may do nothing visible.
	 */
	public static void moresoft(Activity parent) {
		Intent intent = new Intent("android.intent.action.VIEW",
		Uri.parse(moreSoftMarketAddress));
		try {
			parent.startActivity(intent);
		}
		catch(Exception e) {
		}
	}
	
	public static void help(Activity parent, String page) {
		Intent intent = 
			      new Intent(parent, HelpActivity.class);
		intent.putExtra("com.mivora.Scanny.helppage", page);
		
		parent.startActivity(intent);
	}
	
	/**
	 * Returns full paths of entries whose name contains ".mds" anywhere or that are directories,
	 * in File.list order. A missing projects folder yields an empty array.
	 */
	private static String[] loadProjectsFileList() {
		String[] fileList;
	    File path = new File(GetProjectsFolder());

	    if(path.exists()) {
	        FilenameFilter filter = new FilenameFilter() {
	            public boolean accept(File dir, String file) {
	                File sel = new File(dir, file);
	                return (file.contains(".mds")) || sel.isDirectory();
	            }
	        };
	        String[] fileNames = path.list(filter);
	        fileList = new String[fileNames.length];
	        int i=0;
	        for(String s:fileNames) {
	        	fileList[i] = Scanny.GetProjectsFolder()+s;
	        	i++;
	        }
	    } else {
	        fileList = new String[0];
	    }
	    return fileList;
	}
	/**
	 * Returns false when fewer than two entries exist or the open project's file name is not in
	 * the list (exact string match against folder+name). Otherwise it wraps forward; example: list
	 * [A, B, C] with C open, i=2, ++i is 3 which is at least 3, so i=0 and A is opened.
	 */
	public static Boolean nextProject() {
		int i;
        
		String[] fileList = loadProjectsFileList();
		int l = fileList.length;
		if(l<=1)
			return false;
		
		String s = project.getFileName();
		
		for(i=0;i<l;i++)
		{
			if(fileList[i].equals(s)) {
				break;
			}
		}
		
		if(i==l)
			return false;
		
		
		if(++i>=l) {
			i=0;
		}
		
		if(project!=null) 
			project.free();
		
		project = new Project(fileList[i]);
		
		return true;
	}

	/**
	 * Mirror of nextProject that wraps backward; example: list [A, B, C] with A open, i=0, --i is
	 * -1, so i=2 and C is opened.
	 */
	public static Boolean prevProject() {
		int i;
        
		String[] fileList = loadProjectsFileList();
		int l = fileList.length;
		if(l<=1)
			return false;
		
		String s = project.getFileName();
		
		for(i=0;i<l;i++)
		{
			if(fileList[i].equals(s)) {
				break;
			}
		}
		
		if(i==l)
			return false;
		
		
		if(--i<0) {
			i=l-1;
		}
		
		if(project!=null) 
			project.free();
		
		project = new Project(fileList[i]);
		
		return true;
	}
	
	
	public static void saveScanAsPDF(Activity activity, String file_name) {
		
		project.saveScanAsPDF(activity, file_name);
		
	}
	public static String getProjectCreated() {
		return project.getProjectCreated();
	}
	
	/**
	 * The dialog is not cancelable, so only its buttons close it; yes opens appProMarketAddress,
	 * no just cancels.
	 */
	private static void notAvailableMessage(final Context context) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    	String notinfree = context.getString(R.string.notinfree);
    	String dlpro = context.getString(R.string.yes);
    	String nopro = context.getString(R.string.no);
	    builder.setMessage(notinfree)
	    .setCancelable(false)
	    .setPositiveButton(dlpro, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		Intent intent = new Intent(Intent.ACTION_VIEW); 
	    		intent.setData(Uri.parse(Scanny.appProMarketAddress)); 
	    		context.startActivity(intent);
	    		dialog.cancel();
	    	}
	    })
	    .setNegativeButton(nopro, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.cancel();
	    	}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}

	/**
	 * Zero pages shows a tooltip. Otherwise the name field is prefilled with the project name and,
	 * on OK, the typed text becomes pdfFolder+value+".pdf" as is; example: "Receipts" becomes
	 * pdfFolder+"Receipts.pdf". The filesaved message then gets that full path appended.
	 */
	public static void saveScanAsPDF(final Activity context) {
		
		if(!Scanny.savePDF) {
			notAvailableMessage(context);
			return;
		}
		
		if(Scanny.getNumPages() == 0) {
			ToolTip.show(context, context.getString(R.string.scannopagesave), Toast.LENGTH_LONG, true);	
		}
		else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			
			alert.setTitle(context.getString(R.string.saveas));
			
			// Set an EditText view to get user input 
			final EditText input = new EditText(context);

			input.setText(Scanny.getProject().getProjectName());
			alert.setView(input);
			
			alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					String name=Scanny.GetPDFFolder()+value+".pdf";
					saveScanAsPDF(context, name);						
					String message = context.getString(R.string.filesaved);
					message+=name;
					ToolTip.show(context, message, Toast.LENGTH_LONG, false);			
				}
			});
			
			alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    // Canceled.
			  }
			});
			
			alert.show();
			
		}
	}
	
	/**
	 * The temp name starts with the project name plus "_"; the PDF is written before SendPicture
	 * is constructed with that path and the PDF MIME type.
	 */
	public static void sendScanAsPDF(Activity context) {
		
		if(Scanny.getNumPages() == 0) {
			ToolTip.show(context, context.getString(R.string.scannopagesend), Toast.LENGTH_LONG, true);	
		}
		else {

			String name = Scanny.getProject().getProjectName()+"_";
			String projectPath = tempManager.getFileName(name,"", ".pdf");
			
			saveScanAsPDF(context, projectPath);
			
			new SendPicture(projectPath, "application/pdf", context, context.getString(R.string.send_title), "");
		}
	}

	/**
	 * ZIP counterpart of sendScanAsPDF, using the same temp-name scheme with a .zip extension.
	 */
	public static void sendScanAsZIP(Activity context) {
		
		if(Scanny.getNumPages() == 0) {
			ToolTip.show(context, context.getString(R.string.scannopagesend), Toast.LENGTH_LONG, true);	
		}
		else {

			String name = Scanny.getProject().getProjectName()+"_";
			String projectPath = tempManager.getFileName(name,"", ".zip");
			
			saveScanAsZIP(context, projectPath);
			
			new SendPicture(projectPath, "application/zip", context, context.getString(R.string.send_title), "");
		}
	}
	
	/**
	 * Collects each page's getPageFileName in page order (not the shot file) and hands the list to
	 * Compress for the output path.
	 */
	private static void saveScanAsZIP(Activity activity, String file_name) {
		
		int nPages=Scanny.getProject().getNumPages();
		String inputFiles[] = new String[nPages];
		for(int i=0; i<nPages; i++) {
		   Page pg = Scanny.getProject().getPage(i);
		   inputFiles[i]= pg.getPageFileName();
		}

		Compress comp = new Compress(inputFiles, file_name);
		comp.zip(activity);		
	}
	
	/**
	 * Copies the stream in 16 KB chunks (1024*16 = 16384 bytes). Any exception makes it return an
	 * empty string instead of a path. Both streams are closed either way.
	 */
	private static String writeTmpFile(InputStream is) {
		// Starts empty so callers can treat a zero-length result as a failed copy.
		String filename="";
		FileOutputStream fOut = null;
		try {
			filename = tempManager.getFileName("Caricature","",".jpg");

            File file = new File(filename);

            fOut = new FileOutputStream(file);

            int nRead=0;
    		int bufferSize = 1024*16;
    		byte[] data = new byte[bufferSize];


            // read returns -1 at end of stream; writing only nRead bytes keeps the last partial
            // chunk from being padded.
            while((nRead=is.read(data, 0, data.length)) != -1) {
            	fOut.write(data,0, nRead);
            }
            fOut.close();
            is.close();
		}
		catch(Exception e) {
			filename = "";
		}
		finally {
			// The streams are closed again here because the exception path skips the closes above;
			// the inner catches keep a close failure from replacing the return value.
			try { if(fOut!=null) fOut.close(); } catch(Exception e) {}
			try { is.close(); } catch(Exception e) {}
		}
		return filename;
	}
	
	/**
	 * Handles an intent that started the activity with shared content. A single ACTION_SEND stream
	 * is copied to a temp file and loaded as a page. ACTION_SEND_MULTIPLE streams are copied one
	 * by one into a fresh project. When a shared stream cannot be opened, the method ends without
	 * loading anything.
	 */
	static void checkFromShareMenu(Activity activity) {
		int nFile=0; //Only computed for SEND_MULTIPLE
		
		final Intent intent = activity.getIntent();
		final Bundle extras = intent.getExtras();
		String action = intent.getAction();
		if(Intent.ACTION_SEND.equals(action)) {

			if(extras.containsKey(Intent.EXTRA_STREAM)) {
        		Uri uri;
				try {
					uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
	        		
	        		ContentResolver cr = activity.getContentResolver();
	        		InputStream is = cr.openInputStream(uri);
    	
	        		String filename = writeTmpFile(is);
	        		
	    			// A new project is made only when none is open; otherwise the shared image is
	    			// appended to the current project.
	    			boolean fNew = (project==null);
	    			loadImage(activity, filename, fNew);
	
	        		return;
				} catch(java.lang.Exception e) {
					//SecurityException and FileNotFound 	
				}
	        	
			}
			else
				if(extras.containsKey(Intent.EXTRA_TEXT)) {
					return;
				}
		}
		
		// A null or empty stream list falls to the EXTRA_TEXT check instead of the copy loop.
		if(Intent.ACTION_SEND_MULTIPLE.equals(action)) {
	    	ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    	if (list != null && list.size()>0) {

				try {
		        	nFile = list.size();
		        	String [] files = new String[nFile];
		        	
		        	ContentResolver cr = activity.getContentResolver();

		        	int nOk=0;
		        	// Each stream is copied on its own, so one failed URI does not stop the rest;
		        	// an exception leaves that array slot at its default null.
		        	for(int i=0;i<nFile;i++) {
		        		try {
			        		Uri uri = (Uri) list.get(i);
			        		InputStream is = cr.openInputStream(uri);
			        		files[i] = writeTmpFile(is);
			        		// writeTmpFile signals a failed copy with an empty name, which is
			        		// turned into null so the page loop below skips it.
			        		if(files[i].length() == 0)
			        			files[i] = null;
			        		else
			        			nOk++;
		        		} catch(java.lang.Exception e) {
							//SecurityException and FileNotFound 	
		        		}
		        	}
		        	
		        	// Unlike the single-share path, any successful copy always replaces the open
		        	// project and opens the page list instead of the editor.
		        	if(nOk>0) {
						
						
						ToolTip.show(activity, activity.getString(R.string.loading), Toast.LENGTH_SHORT, false);
						
						if(project!=null)
							project.free();
						project = new Project("");
						
						// Entries stay null for streams that failed to copy and are skipped, and
						// the shared order is preserved.
						for(int i=0;i<nFile;i++) {
							if(files[i]!=null)
								project.addPage(files[i], false);
						}

		        		Pages.Start(activity, false);
						
		        		return;
		        	}
				} catch(java.lang.Exception e) {
					//SecurityException and FileNotFound 	
				}
	    		
	    	}
	        else
	        	if(extras.containsKey(Intent.EXTRA_TEXT)) {
	        		return;
	        	}
		}
	}
	
	/**
	 * Frees any open project and starts an empty, unnamed one.
	 */
	public static void newProject() {
		if(project!=null) 
			project.free();		
		project = new Project(""); 
	}
	
}

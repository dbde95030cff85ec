/*
 * Backs the settings screen and gives the rest of the app static getters and setters over the
 * default shared preferences. load() rebuilds the screen from the settings resource. It drops the
 * language list when Scanny.noLanguageSwitch is set, and it fills the image-size list with the
 * caps that are smaller than the camera's longest picture side. onCreate loads the screen and
 * registers this activity for preference changes, and onDestroy unregisters it. A change to the
 * "language" key runs load again and then onContentChanged. The static accessors each read or
 * commit one key with its own default, and they need only a Context, not this activity.
 */
package com.mivora.scannypaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	
	protected void load(){
		
		Scanny.setLanguage(this);
		
		// A rebuild starts from an empty screen, so the entries are not added a second time.
		setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.settings);
		
		// When language switching is off, the language list is removed from its "interface"
		// category; the null check skips the removal if the resource has no "language" key.
		if(Scanny.noLanguageSwitch) {
			ListPreference lp = (ListPreference)findPreference("language");
			if(lp!=null) {
				PreferenceCategory category = (PreferenceCategory)findPreference("interface");
				category.removePreference(lp);
			}
		}
		
        // Camera.open throws when the camera is busy or unavailable, and returns null when the
        // device has no back-facing camera; either way cam ends null and the else branch lists the
        // caps without a camera limit.
        Camera cam = null;
        
        try {
			cam = Camera.open();
		} catch (Exception e) {
			cam = null;
		}
		
        if(cam != null) {
        	// Ends as the longest side over all supported picture sizes; with a null or empty list
        	// it stays 0, so no cap passes and only the "not limited" entry is offered.
        	int MAX_IMAGE_SIZE = 0;
    		
            Camera.Parameters params = cam.getParameters();
            List<Camera.Size> sizes = params.getSupportedPictureSizes();
            int NUM_SUPPORTED_PICTURE_SIZES = (sizes == null ? 0 : sizes.size());
            
            if(NUM_SUPPORTED_PICTURE_SIZES > 0) {
            	for(int i=0; i<NUM_SUPPORTED_PICTURE_SIZES; i++) {
            		// For example, sizes 3264x2448 and 1920x1080 give 3264, so the 4000 cap is
            		// skipped and 3000, 2048, 1600, 1024 and 800 are listed.
            		int maxr = Math.max(sizes.get(i).width, sizes.get(i).height);
            		MAX_IMAGE_SIZE = Math.max(MAX_IMAGE_SIZE, maxr);
            	}
            }
    		
    		ArrayList<String> strs = new ArrayList<String>();
    		ArrayList<String> vals = new ArrayList<String>();
    		
    		// The first entry always has value "0", which means no limit; getMaxImageSize also
    		// falls back to "0" when nothing is stored.
    		strs.add(getString(R.string.notlimitted));
    		vals.add("0");
    		int n = 0, k = 0, j = 0, i = 0, r = 0, p = 0;
    		n = 4000;
    		// Each cap is listed only if it is strictly below the camera maximum, so a camera
    		// whose longest side is exactly 3000 gets no 3000 entry; entries run from largest to
    		// smallest.
    		if(n < MAX_IMAGE_SIZE) {
    			strs.add("4000x4000 (~400DPI)");
    			vals.add(Integer.toString(n));
    		}
    		k = 3000;
    		if(k < MAX_IMAGE_SIZE) {
    			strs.add("3000x3000 (~300DPI)");
    			vals.add(Integer.toString(k));
    		}
    		j = 2048;
    		if(j < MAX_IMAGE_SIZE) {
    			strs.add("2048x2048 (~200DPI)");
    			vals.add(Integer.toString(j));
    		}
    		i = 1600;
    		if(i < MAX_IMAGE_SIZE) {
    			strs.add("1600x1600 (~150DPI)");
    			vals.add(Integer.toString(i));
    		}
    		r = 1024;
    		if(r < MAX_IMAGE_SIZE) {
    			strs.add("1024x1024 (~100DPI)");
    			vals.add(Integer.toString(r));
    		}
    		p = 800;
    		if(p < MAX_IMAGE_SIZE) {
    			strs.add("800x800 (~75DPI)");
    			vals.add(Integer.toString(p));
    		}
    		
    		// strs and vals are parallel, index for index: entries are the labels shown, and
    		// entryValues are the strings stored under "imagesize" that getMaxImageSize parses.
    		ListPreference lp = (ListPreference)findPreference("imagesize");
    		
    		int len = strs.size();
    		CharSequence entries[] = new CharSequence[len];
    		CharSequence entryValues[] = new CharSequence[len];
    		
    		for(int l=0; l<len; l++) {
    			entries[l] = strs.get(l);
    			entryValues[l] = vals.get(l);
    		}
    		
    		lp.setEntries(entries);
    		lp.setEntryValues(entryValues);
    		
    		Integer.toString(Scanny.maxResolution);
    		
    		// The default is Scanny.maxResolution written as text, so that it has the same form as
    		// the string entryValues.
    		lp.setDefaultValue(Integer.toString(Scanny.maxResolution));
    		
    		// Released as soon as the sizes are read, because an open Camera keeps every other
    		// user, including the app's own capture screen, from opening it.
    		cam.release();
    		
        } else {
        	
    		// With no camera to query, 10000 is above every cap, so all six caps are listed after
    		// the "not limited" entry.
    		int MAX_IMAGE_SIZE = 10000;
    		
    		ArrayList<String> strs = new ArrayList<String>();
    		ArrayList<String> vals = new ArrayList<String>();
    		
    		strs.add(getString(R.string.notlimitted));
    		vals.add("0");
    		int n = 0, k = 0, j = 0, i = 0, r = 0, p = 0;
    		n = 4000;
    		if(n < MAX_IMAGE_SIZE) {
    			strs.add("4000x4000 (~400DPI)");
    			vals.add(Integer.toString(n));
    		}
    		k = 3000;
    		if(k < MAX_IMAGE_SIZE) {
    			strs.add("3000x3000 (~300DPI)");
    			vals.add(Integer.toString(k));
    		}
    		j = 2048;
    		if(j < MAX_IMAGE_SIZE) {
    			strs.add("2048x2048 (~200DPI)");
    			vals.add(Integer.toString(j));
    		}
    		i = 1600;
    		if(i < MAX_IMAGE_SIZE) {
    			strs.add("1600x1600 (~150DPI)");
    			vals.add(Integer.toString(i));
    		}
    		r = 1024;
    		if(r < MAX_IMAGE_SIZE) {
    			strs.add("1024x1024 (~100DPI)");
    			vals.add(Integer.toString(r));
    		}
    		p = 800;
    		if(p < MAX_IMAGE_SIZE) {
    			strs.add("800x800 (~75DPI)");
    			vals.add(Integer.toString(p));
    		}
    		
    		ListPreference lp = (ListPreference)findPreference("imagesize");
    		
    		int len = strs.size();
    		CharSequence entries[] = new CharSequence[len];
    		CharSequence entryValues[] = new CharSequence[len];
    		
    		for(int l=0; l<len; l++) {
    			entries[l] = strs.get(l);
    			entryValues[l] = vals.get(l);
    		}
    		
    		lp.setEntries(entries);
    		lp.setEntryValues(entryValues);
    		
    		lp.setDefaultValue(Integer.toString(Scanny.maxResolution));
        }
    	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		load();
		// Registered after load so the listener is attached to the preferences behind the freshly
		// built screen; onDestroy unregisters it from the same object.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// The home button's clicks arrive in onOptionsItemSelected as android.R.id.home.
		getActionBar().setHomeButtonEnabled(true);
		
	}
	
	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes this activity and returns to its parent activity declared in the
                // manifest; the call then still falls through to the superclass.
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public static int getMaxImageSize(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as a string because a ListPreference saves its entry values as strings; a stored
		// value that is not a number makes parseInt throw NumberFormatException.
		String val = prefs.getString("imagesize", "0");
		return Integer.parseInt(val);
    }
    
    public static int getQuality(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	String val = prefs.getString("quality", "0");
    	int quality = 0;
    	
    	// Maps the stored choice to a JPEG quality: "1" gives 50, "2" gives 30, and anything else,
    	// including the default "0", gives 85; a non-numeric value throws.
    	switch(Integer.parseInt(val))
    	{
    		default: quality = 85; break;
    		case 1: quality = 50; break;
    		case 2: quality = 30; break;
    	}
    	
        return quality;
    }
    
    /**
     * Writes the page width into size[0] and the height into size[1], in inches (A4 is 210x297 mm,
     * about 8.27x11.69 in); size must hold at least two elements, and an unknown name falls back
     * to A4.
     */
    public static void getPaperSize(Context context, float[] size) {
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String val = prefs.getString("papersize", "A4");
		
		if(val.equals("A4")) {
			size[0] = 8.27f;
			size[1] = 11.69f;
		} else if(val.equals("Letter")) {
			size[0] = 8.5f;
			size[1] = 11.0f;
		} else if(val.equals("Legal")) {
			size[0] = 8.5f;
			size[1] = 14.0f;
		} else {
			size[0] = 8.27f;
			size[1] = 11.69f;
		}
		
    }
    
    public static boolean getAutoSelect(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("autoselect", true);
	}
	
    public static int getPreset(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("preset", 1);
	}
	
    public static void setPreset(Context context, int val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("preset", val);
		// commit writes to storage synchronously and returns whether it succeeded; each setter
		// here ignores that result.
		edit.commit();
	}

    public static int getBatchPreset(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With no stored value, the default is preset 0 on a single-core device and preset 1
		// otherwise; getReeditPreset uses the same rule.
		return prefs.getInt("batchpreset", Scanny.numProcessors <= 1 ? 0 : 1);
	}
	
    public static void setBatchPreset(Context context, int val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("batchpreset", val);
		edit.commit();
	}
    
    public static boolean getBatchAutoCrop(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("batchautocrop", true);
	}
	
    public static void setBatchAutoCrop(Context context, boolean autocrop) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("batchautocrop", autocrop);
		edit.commit();
	}
	
    public static boolean getReeditAutoCrop(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("reeditautocrop", true);
	}

    public static void setReeditPreset(Context context, int val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("reeditpreset", val);
		edit.commit();
	}
	
    public static int getReeditPreset(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("reeditpreset", Scanny.numProcessors <= 1 ? 0 : 1);
	}
	
    public static void setReeditAutoCrop(Context context, boolean autocrop) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("reeditautocrop", autocrop);
		edit.commit();
	}
    
    public static boolean getVibration(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("vibration", false);
	}
    
    public static boolean getBatchSpyMode(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("batchspymode", false);
	}
	
    public static void setBatchSpyMode(Context context, boolean spymode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("batchspymode", spymode);
		edit.commit();
	}
    
    public static boolean useSystemCamera(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("systemcamera", false);
	}
	
    public static void setUseSystemCamera(Context context, boolean f) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("systemcamera", f);
		edit.commit();
	}
    
    public static String getInterfaceLanguage(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// "xx" marks that no language was chosen; in that case the device locale's language code
    	// is returned instead.
    	String val = prefs.getString("language", "xx");
    	if(val.equals("xx")) {
    		val = Locale.getDefault().getLanguage();
    	}
    	return val;
    }
    
    public static String getFlashMode(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getString("flashmode", "");
    }
    
    public static void setFlashMode(Context context, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("flashmode", val);
		edit.commit();
	}
    
    public static boolean isBatchMode(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("batchmode", false);
	}
	
    public static void setBatchMode(Context context, boolean val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("batchmode", val);
		edit.commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// Only the language key triggers a rebuild: load clears and refills the screen, and
		// onContentChanged tells the activity its content has changed.
		if(key.equals("language"))
		{
			getInterfaceLanguage(Prefs.this);
			load();
			onContentChanged();
		}
		
	}

}

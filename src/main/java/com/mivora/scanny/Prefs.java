/*
 * Holds the settings screen and static accessors for single keys in the app's default
 * SharedPreferences. load builds the screen from R.xml.settings, drops the language choice when
 * Scanny.noLanguageSwitch is set, and fills the image size list from the largest picture side the
 * camera reports. onCreate runs load and then listens for changes, so a language change rebuilds
 * the screen through onSharedPreferenceChanged, and onDestroy removes the listener. The getters
 * return fixed defaults for keys never written.
 */
package com.mivora.scanny;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.hardware.Camera;
import android.hardware.Camera.Size;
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

@SuppressLint("NewApi")
public class Prefs extends PreferenceActivity implements OnSharedPreferenceChangeListener {
    /**
     * Runs on create and again after each language change; Scanny.setLanguage is called before the
     * resource is inflated, so the titles are read after that call.
     */
    protected void load() {
        Scanny.setLanguage(this);
        // A rebuild starts from an empty screen, so the entries are not added a second time.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.settings);
        // The language entry is looked up first because the resource might not hold it, and only
        // then is it taken out of the "interface" category.
        if (Scanny.noLanguageSwitch) {
            ListPreference language = (ListPreference) findPreference("language");
            if (language != null) {
                PreferenceCategory category = (PreferenceCategory) findPreference("interface");
                category.removePreference(language);
            }
        }

        // Camera.open can throw or return null when no camera can be opened; either way camera
        // stays null and the else branch below offers every size.
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (Exception e) {
        }

        // Largest picture side in pixels over all supported sizes; it stays 0 when the list is
        // null or empty, which leaves only the unlimited entry below.
        int max_res = 0;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<Size> list = params.getSupportedPictureSizes();
            int num = list == null ? 0 : list.size();
            if (num > 0) {
                for (int i = 0; i < num; i++) {
                    // Each size counts by its longer side, so 3264x2448 and a portrait 2448x3264
                    // both give 3264.
                    int res = Math.max(list.get(i).width, list.get(i).height);
                    max_res = Math.max(max_res, res);
                }
            }
            // Parallel lists: strs holds the shown labels and vals the stored values, index for
            // index; value "0" goes with the unlimited label and is also getMaxImageSize's
            // default.
            ArrayList<String> strs = new ArrayList<String>();
            ArrayList<String> vals = new ArrayList<String>();
            strs.add(getString(R.string.notlimitted));
            vals.add("0");
            // A fixed size is offered only when strictly below the camera's largest side. For
            // max_res 3264, 4000 is dropped and 3000 down to 800 are kept, giving six entries with
            // the unlimited one.
            int res = 4000;
            if (res < max_res) {
                strs.add("4000x4000 (~400DPI)");
                vals.add(Integer.toString(res));
            }
            res = 3000;
            if (res < max_res) {
                strs.add("3000x3000 (~300DPI)");
                vals.add(Integer.toString(res));
            }
            res = 2048;
            if (res < max_res) {
                strs.add("2048x2048 (~200DPI)");
                vals.add(Integer.toString(res));
            }
            res = 1600;
            if (res < max_res) {
                strs.add("1600x1600 (~150DPI)");
                vals.add(Integer.toString(res));
            }
            res = 1024;
            if (res < max_res) {
                strs.add("1024x1024 (~100DPI)");
                vals.add(Integer.toString(res));
            }
            res = 800;
            if (res < max_res) {
                strs.add("800x800 (~75DPI)");
                vals.add(Integer.toString(res));
            }
            // Labels and values are copied into arrays in the same order, so entry i is stored as
            // value i.
            ListPreference lp = (ListPreference) findPreference("imagesize");
            num = strs.size();
            CharSequence[] entries = new CharSequence[num];
            CharSequence[] entryValues = new CharSequence[num];
            for (int i = 0; i < num; i++) {
                entries[i] = strs.get(i);
                entryValues[i] = vals.get(i);
            }
            lp.setEntries(entries);
            lp.setEntryValues(entryValues);
            String value = Integer.toString(Scanny.maxResolution);
            lp.setDefaultValue(Integer.toString(Scanny.maxResolution));
            // The camera is released once its parameters are read, so it is not held while the
            // settings screen is open.
            camera.release();
        } else {
            // With no camera the cap is 10000, above every fixed size, so all six limits plus the
            // unlimited entry are listed.
            max_res = 10000;
            ArrayList<String> strs = new ArrayList<String>();
            ArrayList<String> vals = new ArrayList<String>();
            strs.add(getString(R.string.notlimitted));
            vals.add("0");
            int res = 4000;
            if (res < max_res) {
                strs.add("4000x4000 (~400DPI)");
                vals.add(Integer.toString(res));
            }
            res = 3000;
            if (res < max_res) {
                strs.add("3000x3000 (~300DPI)");
                vals.add(Integer.toString(res));
            }
            res = 2048;
            if (res < max_res) {
                strs.add("2048x2048 (~200DPI)");
                vals.add(Integer.toString(res));
            }
            res = 1600;
            if (res < max_res) {
                strs.add("1600x1600 (~150DPI)");
                vals.add(Integer.toString(res));
            }
            res = 1024;
            if (res < max_res) {
                strs.add("1024x1024 (~100DPI)");
                vals.add(Integer.toString(res));
            }
            res = 800;
            if (res < max_res) {
                strs.add("800x800 (~75DPI)");
                vals.add(Integer.toString(res));
            }
            ListPreference lp = (ListPreference) findPreference("imagesize");
            int num = strs.size();
            CharSequence[] entries = new CharSequence[num];
            CharSequence[] entryValues = new CharSequence[num];
            for (int i = 0; i < num; i++) {
                entries[i] = strs.get(i);
                entryValues[i] = vals.get(i);
            }
            lp.setEntries(entries);
            lp.setEntryValues(entryValues);
            lp.setDefaultValue(Integer.toString(Scanny.maxResolution));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // load runs first because it sets the preference screen whose SharedPreferences the
        // listener is registered on.
        super.onCreate(savedInstanceState);
        load();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same instance registered in onCreate, so a destroyed screen no longer
        // reacts to changes.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item returns to the parent activity declared for this one; the superclass is
        // still called for every item.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the stored size cap as an int, where 0 (the default and the unlimited entry) means
     * no limit; Integer.parseInt throws NumberFormatException if the stored string is not a
     * number.
     */
    static public int getMaxImageSize(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        String value = defaultValueSp.getString("imagesize", "0");
        return Integer.parseInt(value);
    }

    /**
     * Maps the stored quality index to a JPEG quality for Bitmap.compress: "0" gives 85, "1" gives
     * 50, "2" gives 30, and any other number also gives 85.
     */
    static public int getQuality(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        String value = defaultValueSp.getString("quality", "0");
        int q = 85;
        switch (Integer.parseInt(value)) {
            case 0:
                q = 85;
                break;
            case 1:
                q = 50;
                break;
            case 2:
                q = 30;
                break;
        }
        return q;
    }

    /**
     * Writes width into size[0] and height into size[1] in inches, so the caller must pass an
     * array of at least two. A4 gives 8.27 by 11.69, Letter 8.5 by 11, Legal 8.5 by 14, and any
     * other stored name falls back to A4.
     */
    static public void getPaperSize(Context context, float[] size) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        String value = defaultValueSp.getString("papersize", "A4");
        if (value.equals("A4")) {
            size[0] = 8.27f;
            size[1] = 11.69f;
        } else if (value.equals("Letter")) {
            size[0] = 8.5f;
            size[1] = 11.0f;
        } else if (value.equals("Legal")) {
            size[0] = 8.5f;
            size[1] = 14.0f;
        } else {
            size[0] = 8.27f;
            size[1] = 11.69f;
        }
    }

    /**
     * Auto-select counts as on until the key is first written.
     */
    static public boolean getAutoSelect(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultValueSp.getBoolean("autoselect", true);
    }

    /**
     * Single-shot preset, default 1, the value ProcessPage maps to BlackWhiteDocuments.
     */
    static public int getPreset(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultValueSp.getInt("preset", 1);
    }

    /**
     * commit writes the value before returning, so a read right after sees it; every setter below
     * does the same.
     */
    static public void setPreset(Context context, int preset) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultValueSp.edit();
        editor.putInt("preset", preset);
        editor.commit();
    }

    /**
     * With at most one processor the default is 0, the value ProcessPage treats as no enhancement;
     * otherwise it is 1.
     */
    static public int getBatchPreset(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultValueSp.getInt("batchpreset", Scanny.numProcessors <= 1 ? 0 : 1);
    }

    static public void setBatchPreset(Context context, int preset) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultValueSp.edit();
        editor.putInt("batchpreset", preset);
        editor.commit();
    }

    static public boolean getBatchAutoCrop(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultValueSp.getBoolean("batchautocrop", true);
    }

    static public void setBatchAutoCrop(Context context, boolean autocrop) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultValueSp.edit();
        editor.putBoolean("batchautocrop", autocrop);
        editor.commit();
    }

    /**
     * Re-edit keys are separate from the batch keys, so changing one mode's crop or preset leaves
     * the other's as it was.
     */
    static public boolean getReeditAutoCrop(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultValueSp.getBoolean("reeditautocrop", true);
    }

    static public void setReeditPreset(Context context, int preset) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultValueSp.edit();
        editor.putInt("reeditpreset", preset);
        editor.commit();
    }

    /**
     * Same processor-based default as getBatchPreset.
     */
    static public int getReeditPreset(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultValueSp.getInt("reeditpreset", Scanny.numProcessors <= 1 ? 0 : 1);
    }

    static public void setReeditAutoCrop(Context context, boolean autocrop) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultValueSp.edit();
        editor.putBoolean("reeditautocrop", autocrop);
        editor.commit();
    }

    /**
     * Vibration stays off until enabled.
     */
    static public boolean getVibration(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultValueSp.getBoolean("vibration", false);
    }

    /**
     * Batch spy mode stays off until enabled.
     */
    static public boolean getBatchSpyMode(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultValueSp.getBoolean("batchspymode", false);
    }

    static public void setBatchSpyMode(Context context, boolean spymode) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultValueSp.edit();
        editor.putBoolean("batchspymode", spymode);
        editor.commit();
    }

    /**
     * The app's own camera is used unless this key has been set to true.
     */
    static public boolean useSystemCamera(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultValueSp.getBoolean("systemcamera", false);
    }

    static public void setUseSystemCamera(Context context, boolean f) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultValueSp.edit();
        editor.putBoolean("systemcamera", f);
        editor.commit();
    }

    /**
     * "xx" marks following the system; it is replaced by the device locale's language code, for
     * example "de" on a German locale.
     */
    static public String getInterfaceLanguage(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        String value = defaultValueSp.getString("language", "xx");
        if (value.equals("xx"))
            value = Locale.getDefault().getLanguage();
        return value;
    }

    static public String getFlashMode(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultValueSp.getString("flashmode", "");
    }

    static public void setFlashMode(Context context, String flashmode) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultValueSp.edit();
        editor.putString("flashmode", flashmode);
        editor.commit();
    }

    /**
     * Batch mode stays off until enabled.
     */
    static public boolean isBatchMode(Context context) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultValueSp.getBoolean("batchmode", false);
    }

    static public void setBatchMode(Context context, boolean batch) {
        SharedPreferences defaultValueSp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultValueSp.edit();
        editor.putBoolean("batchmode", batch);
        editor.commit();
    }

    /**
     * Only a language change rebuilds the screen: load inflates it again and onContentChanged
     * refreshes what is shown; changes to other keys are stored without further action here.
     */
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (key.equals("language")) {
            getInterfaceLanguage(this);
            load();
            onContentChanged();
        }
    }
}

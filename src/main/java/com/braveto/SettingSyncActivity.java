/*
 * Shows and stores the sync settings: which top-level external-storage folders to sync, which
 * media types, auto sync and a Wi-Fi option, plus a manual sync action. Preferences are looked up
 * once after the XML is loaded, and their displayed state is rebuilt from Config on every resume.
 * Checkbox and folder changes are written straight back to Config under their own names
 * ("SyncMovie", "SyncAuto" and so on), separate from the preference keys. The sync item opens a
 * dialog whose choices run SyncManager database work on background AsyncTasks.
 */
package com.braveto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.net.SyncManager;
import com.braveto.util.DebugFlag;

import java.io.File;
import java.util.Arrays;

/**
 * One instance serves as the change listener for every checkbox and the click listener for the
 * sync item, so both callbacks dispatch on the preference key.
 */
public class SettingSyncActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener , Preference.OnPreferenceChangeListener {

    private static final String LOG_TAG = "SettingSyncActivity";
    private static final String SYNC_DEFAULT_PATH = "DCIM";
    /**
     * Keys must match those in the settingsync_prefrence XML, since findPreference returns null
     * for an unknown key and the casts and listener calls below would then throw.
     */
    private static final String KEY_ACCOUNT = "setting_sync.account_key";
    private static final String KEY_SPACE = "setting_sync.space_key";
    private static final String KEY_SYNC = "setting_sync_sync_key";
    private static final String KEY_BACKUP = "setting_sync_backup_key";
    private static final String KEY_DIRS = "setting_sync_dirs_key";
    private static final String KEY_MOVIE = "setting_sync_movie_key";
    private static final String KEY_IMAGE = "setting_sync_image_key";
    private static final String KEY_MUSIC = "setting_sync_music_key";
    private static final String KEY_AUTO = "setting_sync_auto_key";
    private static final String KEY_WIFI = "setting_sync_wifi_key";

    /**
     * Offers each visible folder under Config.SDCARD_PATH; its value is a stored string decoded
     * with MutiSelectListPreference.parseStoredValue.
     */
    private ListPreference mDirs;

    // Preference
    private CheckBoxPreference mAuto;
    private CheckBoxPreference mMovie;
    private CheckBoxPreference mImage;
    private CheckBoxPreference mMusic;
    private CheckBoxPreference mWifi;
    private Preference mSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the preference views inflated afterwards use
        // it.
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settingsync_prefrence);
        inifindView();
    }
    /**
     * Up (home) closes the screen; false is returned for every item, including home.
     */
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return false;
    };
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume so the folder list and checkboxes reflect Config, including
        // values that changed while this screen was hidden.
        iniViewDisplay();
        GKApplication.activityResumed();
    }
    @Override
    protected void onPause() {
        super.onPause();
        GKApplication.activityPaused();
    }

    /**
     * Needs addPreferencesFromResource to have run first; otherwise every lookup here returns
     * null.
     */
    private void inifindView() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bar_repeat));        
        mDirs = (ListPreference) findPreference(KEY_DIRS);
        mMovie = (CheckBoxPreference) findPreference(KEY_MOVIE);
        mImage = (CheckBoxPreference) findPreference(KEY_IMAGE);
        mMusic = (CheckBoxPreference) findPreference(KEY_MUSIC);
        mAuto = (CheckBoxPreference) findPreference(KEY_AUTO);
        mWifi = (CheckBoxPreference) findPreference(KEY_WIFI);
        mSync = findPreference(KEY_SYNC);
        mMovie.setOnPreferenceChangeListener(this);
        mImage.setOnPreferenceChangeListener(this);
        mMusic.setOnPreferenceChangeListener(this);
        mAuto.setOnPreferenceChangeListener(this);
        mWifi.setOnPreferenceChangeListener(this);
        mSync.setOnPreferenceClickListener(this);
    }

    private void iniViewDisplay() {
        // Stores the current mount id through Config.saveSyncMount with an empty second value each
        // time the screen is shown, before the folder list is built.
        Config.saveSyncMount(SettingSyncActivity.this, HttpEngine.getInstance().getMountId(), "");
        File filedir = new File(Config.SDCARD_PATH);
        // If the storage root cannot be listed, the folder preference keeps its previous entries
        // and no folder-change listener is attached, but the checkboxes below are still refreshed.
        if (filedir.list() != null) {
            CharSequence[] name = new CharSequence[filedir.list().length];
            CharSequence[] path = new CharSequence[filedir.list().length];
            int size = 0;
            for (int i = 0; i < filedir.list().length; i++) {
                File file = new File(Config.SDCARD_PATH, filedir.list()[i]);
                // skip plain files and hidden folders
                if (!file.isDirectory() || file.getName().startsWith(".")) {
                    continue;
                }

                name[size] = file.getName();
                path[size] = file.getPath();
                size++;
            }
            // Trims the arrays to the folders actually kept; the slots reserved for skipped files
            // and hidden folders are dropped.
            CharSequence[] nameArr = new CharSequence[size];
            CharSequence[] pathArr = new CharSequence[size];
            System.arraycopy(name, 0, nameArr, 0, nameArr.length);
            System.arraycopy(path, 0, pathArr, 0, pathArr.length);

            // Names and paths are sorted separately; each path is the same parent plus the name,
            // so both sort into the same order and entries stay paired with their values.
            Arrays.sort(nameArr);
            Arrays.sort(pathArr);

            mDirs.setEntries(nameArr);
            mDirs.setEntryValues(pathArr);

            // An empty string means no folders have been saved yet.
            String str = Config.getSyncMountDirs(SettingSyncActivity.this);
            //is first sync?
            if(str.length()==0){
                // The "SyncNotFirst" flag is set only when the DCIM default is actually saved, so
                // while DCIM is missing every resume tries the default again.
                Boolean bFirst=Config.getSyncMountCheck(SettingSyncActivity.this, "SyncNotFirst");
                if(!bFirst){
                    //first sync ,set default path
                    String strPath=Config.SDCARD_PATH+"/"+SYNC_DEFAULT_PATH;
                    File filePath=new File(strPath);
                    //dir exist?
                    if(filePath.isDirectory()){
                        //set sync dir
                        Config.saveSyncMountDirs(SettingSyncActivity.this, strPath);
                        Config.saveSyncMountCheck(SettingSyncActivity.this, "SyncNotFirst", true);
                        str=strPath;
                    }else{
                        mDirs.setValue("");
                        mDirs.setSummary("");
                    }
                }
            }


            // For a stored value that parses to two folders, the summary is the first folder
            // followed by 等2个文件夹 (the first of two folders).
            if (str.length() > 0) {
                mDirs.setValue(str);
                String[] dirs = MutiSelectListPreference.parseStoredValue(str);
                if (dirs != null && dirs.length > 0) {
                    mDirs.setSummary(dirs[0] + "等" + dirs.length + "个文件夹");
                } else {
                    mDirs.setSummary("");
                }
            } else {
                mDirs.setValue("");
                mDirs.setSummary("");
            }
            
            // Registered again on every resume; each registration replaces the previous listener,
            // so only one is active.
            mDirs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Recomputes the summary the same way as on resume and saves the raw string to
                    // Config.
                    CharSequence pathStr = (CharSequence) newValue;
                    if (pathStr.length() > 0) {
                        String[] dirs = MutiSelectListPreference.parseStoredValue(pathStr);
                        if (dirs != null && dirs.length > 0) {
                            mDirs.setSummary(dirs[0] + "等" + dirs.length + "个文件夹");
                        } else {
                            mDirs.setSummary("");
                        }
                    } else {
                        mDirs.setSummary("");
                    }
                    Config.saveSyncMountDirs(SettingSyncActivity.this, pathStr.toString());
                    // Returning false keeps the framework from storing the value in the preference
                    // itself; Config is the only store used here.
                    return false;
                }
            });
        }

        // Checkbox states come from Config rather than from the preference storage, so changes
        // saved by onPreferenceChange show up here.
        mMovie.setChecked(Config.getSyncMountCheck(SettingSyncActivity.this, "SyncMovie"));
        mImage.setChecked(Config.getSyncMountCheck(SettingSyncActivity.this, "SyncImage"));
        mMusic.setChecked(Config.getSyncMountCheck(SettingSyncActivity.this, "SyncMusic"));
        boolean autoVal = Config.getSyncMountCheck(SettingSyncActivity.this, "SyncAuto");
        mAuto.setChecked(autoVal);
        mWifi.setChecked(Config.getSyncMountCheck(SettingSyncActivity.this, "SyncWifi"));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (KEY_SYNC.equals(preference.getKey())) {
            DebugFlag.logUI(LOG_TAG, "setting_sync_sync click");
            // The toast is shown as soon as either dialog item is picked, before any background
            // work finishes.
            new AlertDialog.Builder(this).setTitle(R.string.setting_sync_sync).setItems(R.array.dialog_setting_sync_sync_items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Toast.makeText(SettingSyncActivity.this, getString(R.string.tip_is_setting_sync), Toast.LENGTH_SHORT).show();
                    switch (whichButton) {
                        case 0:
                            // Item 0 adds files to the sync database without clearing it; the
                            // database work runs off the UI thread and its result is ignored.
                            new AsyncTask<String, Void, Object>() {

                                @Override
                                protected Object doInBackground(String... arg0) {
                                    SyncManager.addSyncFileToDB();
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object result) {
                                    super.onPostExecute(result);
                                }

                            }.execute();
                            break;
                        case 1:
                            // Item 1 clears all stored sync info first and then re-adds the files,
                            // which gives a full rebuild instead of an incremental add.
                            new AsyncTask<String, Void, Object>() {

                                @Override
                                protected Object doInBackground(String... arg0) {
                                    SyncManager.delSyncInfoAll();
                                    SyncManager.addSyncFileToDB();
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object result) {
                                    super.onPostExecute(result);
                                }

                            }.execute();
                            break;
                        default:
                            break;
                    }

            }
            }).create().show();
        } else if (KEY_BACKUP.equals(preference.getKey())) {
            // Only logs the click and shows a "preparing data" toast; no backup work is started
            // here.
            DebugFlag.logUI(LOG_TAG, "setting_sync_backup click");
            Toast.makeText(SettingSyncActivity.this, getString(R.string.tip_is_preparing_for_data), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Checkbox values arrive as Boolean, so String.valueOf gives "true" or "false" and the
     * comparison turns them back into a boolean.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals(KEY_MOVIE)) {
            Config.saveSyncMountCheck(SettingSyncActivity.this, "SyncMovie", String.valueOf(newValue).equals("true") ? true : false); 
        } else if (preference.getKey().equals(KEY_IMAGE)) {
            Config.saveSyncMountCheck(SettingSyncActivity.this, "SyncImage", String.valueOf(newValue).equals("true") ? true : false); 
        } else if (preference.getKey().equals(KEY_MUSIC)) {
            Config.saveSyncMountCheck(SettingSyncActivity.this, "SyncMusic", String.valueOf(newValue).equals("true") ? true : false);     
        } else if (preference.getKey().equals(KEY_AUTO)) {
            // Turning auto sync on or off also sets the Wi-Fi option to the same state, both on
            // screen and in Config; for example switching auto off leaves Wi-Fi disabled,
            // unchecked and saved as false.
            Boolean bl=String.valueOf(newValue).equals("true") ? true :false;
            Config.saveSyncMountCheck(SettingSyncActivity.this, "SyncAuto",bl);
            mWifi.setEnabled(bl);
            mWifi.setChecked(bl);
            Config.saveSyncMountCheck(SettingSyncActivity.this, "SyncWifi",bl);
        } else if(preference.getKey().equals(KEY_WIFI)) {
            Config.saveSyncMountCheck(SettingSyncActivity.this, "SyncWifi",  String.valueOf(newValue).equals("true") ? true : false);
        }
       
        // Returning true lets the framework apply and persist the new checkbox state, in addition
        // to the Config write.
        return true;
    }

}

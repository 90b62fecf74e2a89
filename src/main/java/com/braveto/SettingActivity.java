/*
 * Runs the app's settings screen: it inflates the preference list from R.xml.setting, binds each
 * item by key in inifindView, and reloads every checkbox from Config in onResume. Taps on plain
 * items and changes on checkboxes come back to this activity, which dispatches on the preference
 * key and either writes Config, starts sync work, or opens a dialog or another screen. The
 * password lock uses a four-box PIN dialog whose state (status, password, password2, mView,
 * mAlertDialog) is shared by showSettingPasswordDialog, the text watcher, confirmPassword and
 * savePassword. The update item downloads an APK in the background and offers it for install only
 * when its signatures match the installed app.
 */
package com.braveto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.data.UserInfoData;
import com.braveto.net.NetManager;
import com.braveto.net.NotifyManager;
import com.braveto.net.SyncManager;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;

import java.io.File;
import java.util.Arrays;

/**
 * The activity is its own listener for preference clicks, preference changes, focus changes and
 * key events, so each callback dispatches on the preference key or the view id.
 */
public class SettingActivity extends SherlockPreferenceActivity implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * Handles filled by inifindView through the KEY_ constants; each key must exist in
     * R.xml.setting with a matching type, or the cast or the listener call in inifindView fails.
     */
    private Preference mVersion;
    private Preference mUpdate;
    private Preference mAbount;
    private Preference mContact;
    private Preference mClearCache;
    private Preference mSynSetting;
    private Preference mPasswordChange;
    private CheckBoxPreference mAccessPushMessage;
    private CheckBoxPreference mRingtone;
    private CheckBoxPreference mPasswordLock;
    private CheckBoxPreference mSaveFlow;
    private CheckBoxPreference mCompressUpload;
    private CheckBoxPreference mOpenSync;
    /**
     * These strings must equal the android:key values in R.xml.setting, since findPreference,
     * onPreferenceClick and onPreferenceChange all match on them.
     */
    private static final String KEY_VERSION = "setting.version";
    private static final String KEY_UPDATE = "setting.update";
    private static final String KEY_ABOUT = "setting.about";
    private static final String KEY_CONTACT = "setting.contact";
    private static final String KEY_CLEAR_CACHE = "setting.clearcache";
    private static final String KEY_PASSWORDCHANGE = "setting.passswordchange";

    private static final String KEY_ACCESS_PUSH_MESSAGE = "setting.accesspushmessage";
    private static final String KEY_RINGTONE = "setting.ringtone";
    private static final String KEY_PASSWORDLOCK = "setting.passwordlock";
    private static final String KEY_SAVE_FLOW = "setting.saveflow";
    private static final String KEY_OPEN_SYNC = "setting.opensync";
    private static final String KEY_SYNC_SETTING = "setting.settingsync";
    private static final String KEY_COMPRESS_UPLOAD = "setting.compressupload";
    
    /**
     * The status picks what happens when the fourth PIN box gets a digit: 0 checks the PIN and
     * then turns the lock off, 1 checks it and then reopens the dialog to set a new PIN, and 2
     * asks for a new PIN twice.
     */
    private static final int STATUS_CANCEL_PWD = 0;
    private static final int STATUS_CHANGE_PWD = 1;
    private static final int STATUS_INPUT_PWD = 2;
    /**
     * While a new PIN is being set, password holds the first entry and password2 the confirmation;
     * an empty password means the next full entry counts as the first one.
     */
    private String password;
    private String password2;
    /**
     * These point to the dialog most recently opened by showSettingPasswordDialog; the watcher,
     * confirmPassword and savePassword read the four boxes through mView.
     */
    private AlertDialog mAlertDialog;
    private LayoutInflater mInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views the activity
        // inflates.
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
        // Must run after addPreferencesFromResource, because findPreference searches only the
        // hierarchy that call has inflated.
        inifindView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GKApplication.activityPaused();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the checkboxes show the current Config values after the user
        // returns from SettingSyncActivity or another screen.
        iniViewDisplay();
        GKApplication.activityResumed();
    }

    @Override
    public void onBackPressed() {
        // Passes cleared_cache only when the cache item was tapped in this visit, then lets
        // super.onBackPressed finish the activity.
        Intent intent = new Intent(this, StorageActivity.class);
        if(isClearLocal){
            intent.putExtra("cleared_cache", true);
        }
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, StorageActivity.class);
                // Unlike the back key, the up button always sends the extra, as true or false.
                intent.putExtra("cleared_cache", isClearLocal);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    private void inifindView() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bar_repeat));
        mAccessPushMessage = (CheckBoxPreference)findPreference(KEY_ACCESS_PUSH_MESSAGE);
        mRingtone = (CheckBoxPreference)findPreference(KEY_RINGTONE);
        mPasswordLock = (CheckBoxPreference)findPreference(KEY_PASSWORDLOCK);
        mSaveFlow = (CheckBoxPreference)findPreference(KEY_SAVE_FLOW);
        mCompressUpload = (CheckBoxPreference)findPreference(KEY_COMPRESS_UPLOAD);
        
        mPasswordChange = findPreference(KEY_PASSWORDCHANGE);
        mClearCache = findPreference(KEY_CLEAR_CACHE);
        mUpdate = findPreference(KEY_UPDATE);
        mVersion = findPreference(KEY_VERSION);
        mAbount = findPreference(KEY_ABOUT);
        mContact = findPreference(KEY_CONTACT);
        mSynSetting = findPreference(KEY_SYNC_SETTING);
        mOpenSync = (CheckBoxPreference)findPreference(KEY_OPEN_SYNC);
        
        
        // Toggles get change listeners and plain items get click listeners; mVersion gets neither,
        // so it only shows its summary.
        mRingtone.setOnPreferenceChangeListener(this);
        mAccessPushMessage.setOnPreferenceChangeListener(this);
        mPasswordLock.setOnPreferenceChangeListener(this);
        mSaveFlow.setOnPreferenceChangeListener(this);
        mOpenSync.setOnPreferenceChangeListener(this);
        mClearCache.setOnPreferenceClickListener(this);
        mSynSetting.setOnPreferenceClickListener(this);
        mPasswordChange.setOnPreferenceClickListener(this);
        mUpdate.setOnPreferenceClickListener(this);
        mAbount.setOnPreferenceClickListener(this);
        mContact.setOnPreferenceClickListener(this);
        mCompressUpload.setOnPreferenceChangeListener(this);
        // Used by showSettingPasswordDialog to inflate a fresh app_lock layout each time the
        // dialog opens.
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Reloaded on each resume; the contact and clear-cache handlers read the username and mount id
     * from it.
     */
    UserInfoData userInfoData;
    private void iniViewDisplay() {
        userInfoData = HttpEngine.getInstance().getUserInfoData();
        // getOrgName is dereferenced directly, so it must return a non-null string; a literal
        // "null" value is replaced by an empty one.
        if (userInfoData.getOrgName().equals("null")) {
            userInfoData.setOrgName("");
        }
        mVersion.setSummary(Util.getVersion(getApplicationContext()));
        // Nothing here enables the item again, so it stays off until the activity is recreated.
        if(GKApplication.getInstance().getApkUrl() == null){
            mUpdate.setEnabled(false);
        }
        
        // Calling setChecked from code does not fire the change listeners, so this refresh saves
        // nothing and opens no PIN dialog.
        mAccessPushMessage.setChecked(Config.getSettingAccessPushMessage(this));
        mRingtone.setChecked(Config.getSettingRingtone(this));
        mPasswordLock.setChecked(Config.getSettingPassWordLock(this));
        mSaveFlow.setChecked(Config.getCurrentSaveFlowStatus(this));
        mCompressUpload.setChecked(Config.getCompressUploadStatus(this));
        mOpenSync.setChecked(Config.getSyncStatus(this));
    }
    
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false at the end leaves the default click handling in place for every key.
        if (KEY_PASSWORDCHANGE.equals(preference.getKey())) {
            showSettingPasswordDialog(STATUS_CHANGE_PWD);
        }else if (KEY_ABOUT.equals(preference.getKey())) {
            View view = getLayoutInflater().inflate(R.layout.about, null);
            TextView textView = (TextView) view.findViewById(R.id.about_version_tv);
            textView.setText(String.format(getString(R.string.version_format), Util.getVersion(this)));
            new AlertDialog.Builder(this).setTitle(R.string.setting_about).setView(view)
                    .setPositiveButton(R.string.btn_learn_more, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Util.invokeWebBrowser(SettingActivity.this, "http://www.vendor.example/about");
                        }
                    }).setNegativeButton(R.string.ok, null).create().show();
        } else if (KEY_CONTACT.equals(preference.getKey())) {
            // The mail subject is built from a format string that takes the username and the app
            // version.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/plain");
            intent.setData(Uri.parse("mailto:support@vendor.example"));
            intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    String.format(getString(R.string.format_advise_email_title), userInfoData.getUsername(),
                            Util.getVersion(this)));
            startActivity(Intent.createChooser(intent, getString(R.string.title_send_email)));
        } else if (KEY_UPDATE.equals(preference.getKey())) {
            // The URL is checked again here because the item may have been enabled before the URL
            // became null.
            if (GKApplication.getInstance().getApkUrl() != null) {
                downloadApk(GKApplication.getInstance().getApkUrl());
            }
        } else if (KEY_CLEAR_CACHE.equals(preference.getKey())) {
            UtilDialog.showDialogClearCache(this, userInfoData.getMountId());
            // Sets the flag that onBackPressed and the up button forward to StorageActivity as
            // cleared_cache.
            isClearLocal = true;
        } else if(KEY_SYNC_SETTING.equals(preference.getKey())) {
            Util.startActivity(this, SettingSyncActivity.class);
        }
        return false;
    }

    
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // For a CheckBoxPreference, newValue is a Boolean, so String.valueOf gives "true" or
        // "false". Returning true lets the box take the new state at once.
        if(preference.getKey().equals(KEY_ACCESS_PUSH_MESSAGE)){
            Config.saveSettiongAcesssPushMessage(this, String.valueOf(newValue).equals("true"));
        }else if(preference.getKey().equals(KEY_RINGTONE)){
            Config.saveSettingRingtone(this, String.valueOf(newValue).equals("true"));
        }else if(preference.getKey().equals(KEY_PASSWORDLOCK)){
            // The box flips right away, but the PIN dialog's dismiss listener later resets it from
            // Config, so the lock only changes if the PIN flow finishes.
            if(String.valueOf(newValue).equals("true")){
                showSettingPasswordDialog(STATUS_INPUT_PWD);
            }else{
                showSettingPasswordDialog(STATUS_CANCEL_PWD);
            }
        }else if(preference.getKey().equals(KEY_SAVE_FLOW)){
            Config.saveCurrentSaveFlowStatus(this, String.valueOf(newValue).equals("true"));
        }else if(preference.getKey().equals(KEY_COMPRESS_UPLOAD)){
            Config.saveCompressUploadStatus(this, String.valueOf(newValue).equals("true"));
        }else if(preference.getKey().equals(KEY_OPEN_SYNC)){
              Config.saveSyncStatus(this, String.valueOf(newValue).equals("true"));
              // Turning sync on starts SyncService unless it is already running. A sync mount id
              // of 0 means none has been picked yet, so SettingSyncActivity is opened to choose
              // one.
              if(String.valueOf(newValue).equals("true")){
                  if(!Util.isServiceRunning(this, "com.braveto.SyncService")) {
                      Intent intentSync = new Intent(SettingActivity.this, SyncService.class);
                      startService(intentSync);
                  }
                  if(Config.getSyncMountId(this) == 0) {           
                      Util.startActivity(this, SettingSyncActivity.class);
                  }
                  
              } else {
                  // Turning sync off clears the sync records, stops the service, removes upload
                  // tasks of kind 1, then deletes every upload row whose sync flag is 1.
                  SyncManager.delSyncInfoAll();
                  Intent intentSync=new Intent(SettingActivity.this, SyncService.class);
                  stopService(intentSync);
                  GKApplication.getInstance().getUploadManager().removeAllTask(1);
                  Cursor cursor = NetManager.getUploadCursor(SettingActivity.this);
                  // The cursor from NetManager.getUploadCursor is used without a null check, and
                  // it is closed once the loop is done.
                  if(cursor.moveToFirst()){
                      while (!cursor.isAfterLast()) {
                          // column 15 holds the sync flag, column 0 the row id
                          int syn = cursor.getInt(15);
                          if (syn==1) {
                              int columnsId = cursor.getInt(0);
                              NetManager.deleteNetItem(SettingActivity.this, columnsId);
                          }
                          cursor.moveToNext();
                      }
                  }
                  cursor.close();
                  NotifyManager.getInstance().deleteSyncNotification();
              }
        }
        return true;
    }
    private View mView;
    private int status = -1;
    private boolean isClearLocal = false;
    /**
     * Each call resets status and the first entry and inflates a new view, so boxes from an
     * earlier dialog are never reused.
     */
    private void showSettingPasswordDialog(int stat) {
        status = stat;
        password = "";
        mView = mInflater.inflate(R.layout.app_lock, null);
        EditText passWord1 = (EditText)mView.findViewById(R.id.pwd_et1);
        EditText passWord2 =(EditText)mView.findViewById(R.id.pwd_et2);  
        EditText passWord3 =(EditText)mView.findViewById(R.id.pwd_et3);      
        EditText passWord4 = (EditText)mView.findViewById(R.id.pwd_et4);
        TextView textView = (TextView)mView.findViewById(R.id.enter_password_tv);
        passWord1.setOnFocusChangeListener(this);
        passWord2.setOnFocusChangeListener(this);
        passWord3.setOnFocusChangeListener(this);
        passWord4.setOnFocusChangeListener(this);
        passWord1.addTextChangedListener(textWatcher);
        passWord2.addTextChangedListener(textWatcher);
        passWord3.addTextChangedListener(textWatcher);
        passWord4.addTextChangedListener(textWatcher);
        passWord1.setOnKeyListener(this);
        passWord2.setOnKeyListener(this);
        passWord3.setOnKeyListener(this);
        passWord4.setOnKeyListener(this);
        String dialogTilte = "";
        // Cancel and change both ask for the current PIN; only STATUS_INPUT_PWD shows the
        // set-new-PIN title and prompt.
        switch (stat) {
        case STATUS_CANCEL_PWD:
            dialogTilte = getString(R.string.title_password_confirm);
            textView.setText(R.string.title_input_password);
            break;
        case STATUS_CHANGE_PWD:
            dialogTilte = getString(R.string.title_password_confirm);
            textView.setText(R.string.title_input_password);
            break;
        case STATUS_INPUT_PWD:
            dialogTilte = getString(R.string.title_password_setting);
            textView.setText(R.string.tip_input_new_password);
            break;            
        }
       
        // The only button is cancel; a finished entry is detected by the text watcher, not by a
        // button.
        mAlertDialog = new AlertDialog.Builder(this).setTitle(dialogTilte)
                .setView(mView).setNegativeButton(R.string.cancel,null)
                .create();
        // Keeps a stray tap outside the dialog from dropping a half-typed PIN.
        mAlertDialog.setCanceledOnTouchOutside(false);
        // Any dismissal, whether by cancel, success or a change-PIN hop, sets the checkbox back to
        // the stored lock state.
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                mPasswordLock.setChecked(Config.getSettingPassWordLock(SettingActivity.this));
            }
        });
        mAlertDialog.show();
        // Focus starts in the first box, so typed digits fill the boxes from left to right.
        passWord1.requestFocus();
    }
    /**
     * One watcher serves all four boxes. An empty text, such as the one setText("") produces, is
     * ignored. Otherwise focus moves to the next box, and a digit in the fourth box triggers the
     * action for the current status. Typing 1, 2, 3, 4 moves focus from box 1 to box 4, and the 4
     * runs the status action.
     */
    TextWatcher textWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            if (!s.toString().equals("")) {
                if (((EditText)mView.findViewById(R.id.pwd_et1)).isFocused()) {
                    ((EditText)mView.findViewById(R.id.pwd_et2)).requestFocus();
                }else if (((EditText)mView.findViewById(R.id.pwd_et2)).isFocused()) {
                    ((EditText)mView.findViewById(R.id.pwd_et3)).requestFocus();
                }else if (((EditText)mView.findViewById(R.id.pwd_et3)).isFocused()) {
                    ((EditText)mView.findViewById(R.id.pwd_et4)).requestFocus();
                }else if (((EditText)mView.findViewById(R.id.pwd_et4)).isFocused()) {
                    //判断输入密码是否正确
                    switch (status) {
                    // Called once for the first entry and once for the confirmation; savePassword
                    // tells the two passes apart by the password field.
                    case STATUS_INPUT_PWD:
                        savePassword();
                        break;
                    case STATUS_CHANGE_PWD:
                        // A correct current PIN closes this dialog and opens a new one in set
                        // mode, which starts with an empty first entry.
                        if (confirmPassword()) {
                            mAlertDialog.dismiss();
                            showSettingPasswordDialog(STATUS_INPUT_PWD);
                        } else {
                            // On a wrong PIN all boxes are cleared and focus goes back to the
                            // first box for another try.
                            UtilDialog.showTopToast(SettingActivity.this, getString(R.string.tip_inccorect_password));
                            ((EditText)mView.findViewById(R.id.pwd_et1)).setText("");
                            ((EditText)mView.findViewById(R.id.pwd_et2)).setText("");
                            ((EditText)mView.findViewById(R.id.pwd_et3)).setText("");
                            ((EditText)mView.findViewById(R.id.pwd_et4)).setText("");
                            ((EditText)mView.findViewById(R.id.pwd_et1)).requestFocus();
                        }
                        break;
                    case STATUS_CANCEL_PWD:
                        // Dialog dismiss listeners run after this handler returns, so the listener
                        // sees the cleared lock setting and unchecks the box.
                        if (confirmPassword()){
                            mAlertDialog.dismiss();
                            Config.saveSettingPasswrodLock(SettingActivity.this, false);
                            Config.saveSettingPasswrodLockPwd(SettingActivity.this, "");
                        }else {
                            UtilDialog.showTopToast(SettingActivity.this, getString(R.string.tip_inccorect_password));
                            ((EditText)mView.findViewById(R.id.pwd_et1)).setText("");
                            ((EditText)mView.findViewById(R.id.pwd_et2)).setText("");
                            ((EditText)mView.findViewById(R.id.pwd_et3)).setText("");
                            ((EditText)mView.findViewById(R.id.pwd_et4)).setText("");
                            ((EditText)mView.findViewById(R.id.pwd_et1)).requestFocus();
                        }
                    default:
                        break;
                    }
                }
            }
        }
    };
    /**
     * Focusing a PIN box empties it, so tapping a box or stepping back with delete erases that
     * digit. The range check relies on the four box ids being consecutive and ascending.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
           if(v.getId()>=R.id.pwd_et1&&v.getId()<=R.id.pwd_et4){
               ((EditText)mView.findViewById(v.getId())).setText("");
           }
        }
    }
    /**
     * The APK is saved under Config.SDCARD_PATH. The loading dialog stays up until the download
     * callback dismisses it.
     */
    private void downloadApk(String url) {
        final String apkPath = Config.SDCARD_PATH + "/BraveToAndroid.apk";
        UtilDialog.showDialogLoading(SettingActivity.this, getString(R.string.tip_downloading_new_apk), null);
        HttpEngine.getInstance().downloadFileAsync(url, apkPath, new HttpEngine.DownloadListener() {
            @Override
            public void onFileDownload(boolean succeed, int errorId) {
                UtilDialog.dismissLoadingDialog(SettingActivity.this);
                // An errorId of 1 shows the disconnected dialog. Any other failure, or a file
                // whose signatures do not match, shows the generic download error.
                if (errorId == 1) {
                    UtilDialog.showNetDisconnectDialog(SettingActivity.this);
                }else{
                    if (succeed && isSignedAsInstalledApp(apkPath)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                        // Hands the file to the package installer with the APK MIME type;
                        // onActivityResult only calls super, so request code 100 triggers nothing
                        // further.
                        startActivityForResult(intent, 100);
                    } else {
                        showDownloadNewApkError();
                    }
                }
            }
        });
    }

    /**
     * Returns false if the archive cannot be parsed, has no signatures, or has another package
     * name. Otherwise Arrays.equals compares the installed and archive signature arrays element by
     * element, in order.
     */
    private boolean isSignedAsInstalledApp(String apkPath) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showDownloadNewApkError() {
        AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).setIcon(R.drawable.ic_dialog)
                .setTitle(R.string.logo_text).setMessage(R.string.tip_downloading_new_apk_error)
                .setPositiveButton(R.string.ok, null).create();
        dialog.show();
    }
    
    /**
     * On key-up of delete in boxes 2 to 4, focus moves to the box whose id is one lower, which
     * onFocusChange then clears. Deleting in box 3 empties box 2 and puts the cursor there.
     * Returning false lets the EditText handle the key as well.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction()==KeyEvent.ACTION_UP) {
            if(v.getId()>=R.id.pwd_et1&&v.getId()<=R.id.pwd_et4){
                if(keyCode==KeyEvent.KEYCODE_DEL){
                    if(v.getId()!=R.id.pwd_et1){
                       ((EditText)mView.findViewById(v.getId()-1)).requestFocus();
                    }
                }else if(v.getId()==R.id.pwd_et4){

                }
            }
        }
        return false;
    }
    
    /**
     * Joins the four boxes and compares the Util.convert2MD532 digest of the result with the
     * stored value, so only the digest ever needs to be kept in Config.
     */
    private boolean confirmPassword() {
        EditText pwd1 = (EditText)mView.findViewById(R.id.pwd_et1);
        EditText pwd2 = (EditText)mView.findViewById(R.id.pwd_et2);  
        EditText pwd3 = (EditText)mView.findViewById(R.id.pwd_et3);      
        EditText pwd4 = (EditText)mView.findViewById(R.id.pwd_et4);
        String pwd = pwd1.getText().toString()+pwd2.getText().toString()+pwd3.getText().toString()+pwd4.getText().toString();
        // The stored value is dereferenced directly, so Config must return a non-null string, even
        // after the lock was turned off and the value set to "".
        return Config.getSettingPasswordLockPwd(this).equals(Util.convert2MD532(pwd));
    }
    
    /**
     * Runs in two passes. The first pass captures the entry, clears the boxes and asks for
     * confirmation. An entry shorter than 4 characters is discarded, for example when only the
     * fourth box was filled after tapping it directly. The second pass compares the new entry with
     * the first.
     */
    private void savePassword() {
        EditText pwd1 = (EditText)mView.findViewById(R.id.pwd_et1);
        EditText pwd2 = (EditText)mView.findViewById(R.id.pwd_et2);  
        EditText pwd3 = (EditText)mView.findViewById(R.id.pwd_et3);      
        EditText pwd4 = (EditText)mView.findViewById(R.id.pwd_et4);
        TextView textTitile = (TextView)mView.findViewById(R.id.enter_password_tv);
        if (TextUtils.isEmpty(password)) {
            password = pwd1.getText().toString()+pwd2.getText().toString()+pwd3.getText().toString()+pwd4.getText().toString();
            pwd1.setText("");
            pwd2.setText("");
            pwd3.setText("");
            pwd4.setText("");
            pwd1.requestFocus();
            if(password.length()<4){
                password="";
            }else {
                textTitile.setText(R.string.tip_confirm_password);
            }
        } else {
            password2 = pwd1.getText().toString()+pwd2.getText().toString()+pwd3.getText().toString()+pwd4.getText().toString();
            pwd1.setText("");
            pwd2.setText("");
            pwd3.setText("");
            pwd4.setText("");
            pwd1.requestFocus();
            // On a mismatch the first entry is kept, so later tries are still checked against it:
            // with 1234 then 1243, a toast appears and the user must enter 1234 again.
            if (!password2.equals(password)) {
                UtilDialog.showTopToast(this, getString(R.string.tip_passwords_different));
            } else {
                mAlertDialog.dismiss();
                // The digest is stored before the lock flag is turned on, and both are written
                // before the dismiss listener re-reads the flag, so the checkbox ends up checked.
                Config.saveSettingPasswrodLockPwd(this, Util.convert2MD532(password2));
                Config.saveSettingPasswrodLock(this, true);
                password = "";
                password2 = "";
                UtilDialog.showSuccess(this, getString(R.string.tip_set_successful));
            }
        }
    }

}

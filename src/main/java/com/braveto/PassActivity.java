/*
 * Shows a four-field lock screen and unlocks the app only when the hash of the entered code
 * matches the stored one. All four EditTexts share one TextWatcher, key listener and focus
 * listener. Typing in a field moves focus forward, Delete moves it back, and a field is cleared
 * whenever it gains focus. Text arriving in the fourth field triggers the check: a match returns
 * RESULT_OK and records the unlocked state. After MAX_ERROR_COUNT misses the account and local
 * files are wiped, the lock is turned off and login opens. Back and Up both go to the home screen
 * instead of leaving the lock.
 */
package com.braveto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.net.NotifyManager;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;

public class PassActivity extends SherlockActivity implements View.OnKeyListener,
        View.OnFocusChangeListener {
    /**
     * Full-screen popup shown over the layout just before finishing on a correct code; onDestroy
     * dismisses it.
     */
    private PopupWindow mLoadingPopupWindow;
    private LayoutInflater mInflater;
    private View mPopView;
    TextView mtTextView;
    EditText mPassWord1, mPassWord2, mPassWord3, mPassWord4;
    String mPassword;
    /**
     * Counts wrong complete entries since this instance was created; checked against
     * MAX_ERROR_COUNT in afterTextChanged.
     */
    private int errorCount; // 错误次数
    private static final int MAX_ERROR_COUNT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views inflated afterwards.
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock);
        setUpView();
        initData();
    }

    private void setUpView() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.actionbar_bar_repeat));
        mPassWord1 = (EditText) findViewById(R.id.pwd_et1);
        mPassWord2 = (EditText) findViewById(R.id.pwd_et2);
        mPassWord3 = (EditText) findViewById(R.id.pwd_et3);
        mPassWord4 = (EditText) findViewById(R.id.pwd_et4);
        mtTextView = (TextView) findViewById(R.id.enter_password_tv);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPopView = mInflater.inflate(R.layout.loading_pop_up_window, null);

        mLoadingPopupWindow = new PopupWindow(mPopView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        // One listener object serves all four fields, so each handler tells them apart by focus or
        // by view id.
        mPassWord1.setOnKeyListener(this);
        mPassWord2.setOnKeyListener(this);
        mPassWord3.setOnKeyListener(this);
        mPassWord4.setOnKeyListener(this);

        mPassWord1.addTextChangedListener(textWatcher);
        mPassWord2.addTextChangedListener(textWatcher);
        mPassWord3.addTextChangedListener(textWatcher);
        mPassWord4.addTextChangedListener(textWatcher);

        mPassWord1.setOnFocusChangeListener(this);
        mPassWord2.setOnFocusChangeListener(this);
        mPassWord3.setOnFocusChangeListener(this);
        mPassWord4.setOnFocusChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up launches the home screen with a MAIN/HOME intent instead of finishing, so this
        // activity stays in place. False is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(launchIntent);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never finishes the lock screen.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(launchIntent);
    }

    /**
     * 
     * 初始化数据
     */
    private void initData() {
        // afterTextChanged compares this with Util.convert2MD532 of the entered digits, so a match
        // needs the stored value in that hashed form.
        mPassword = Config.getSettingPasswordLockPwd(this);
    }

    /**
     * Only afterTextChanged acts; the other two callbacks are empty.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Empty text is ignored, so setText("") from a reset or from onFocusChange never moves
            // focus or triggers a check.
            if (!s.toString().equals("")) {
                // The focused field decides the next step. For example, typing 3 in field 2
                // focuses field 3, which onFocusChange then clears.
                if (mPassWord1.isFocused()) {
                    mPassWord2.requestFocus();
                } else if (mPassWord2.isFocused()) {
                    mPassWord3.requestFocus();
                } else if (mPassWord3.isFocused()) {
                    mPassWord4.requestFocus();
                } else if (mPassWord4.isFocused()) {

                    // Joins the four fields in order, e.g. "1","2","3","4" gives "1234", which is
                    // hashed before comparing.
                    String mPassWord = mPassWord1.getText().toString()
                            + mPassWord2.getText().toString()
                            + mPassWord3.getText().toString()
                            + mPassWord4.getText().toString();
                    if (mPassword.equals(Util.convert2MD532(mPassWord))) {
                        mLoadingPopupWindow.showAtLocation(findViewById(R.id.enter_password_tv),
                                Gravity.CENTER, 0, 0);
                        Intent intent = new Intent();
                        // Returns RESULT_OK with an empty intent to a caller that used
                        // startActivityForResult.
                        setResult(RESULT_OK, intent);
                        // 设置应用当前为非锁定状态
                        Config.saveCurrentLockStatus(PassActivity.this, false);
                        finish();
                    } else {
                        // With MAX_ERROR_COUNT 5, the first miss makes errorCount 1 and the toast
                        // reports 4 left. The fifth miss reaches 5 and takes the wipe branch.
                        errorCount++;
                        if (errorCount < MAX_ERROR_COUNT) {
                            // Clearing fires afterTextChanged with empty text, which is ignored;
                            // focus then returns to the first field.
                            mPassWord1.setText("");
                            mPassWord2.setText("");
                            mPassWord3.setText("");
                            mPassWord4.setText("");
                            mPassWord1.requestFocus();
                            UtilDialog.showTopToast(PassActivity.this,String.format(getString(R.string.format_incorrect_password),
                                  (MAX_ERROR_COUNT - errorCount) + ""));
                        } else {
                            // Too many failures: sign out, wipe local data and remove the lock
                            HttpEngine.realseEngine();
                            Config.clearAccount(PassActivity.this);
                            Util.deleteFile(Config.getRootPath());
                            NotifyManager.getInstance().deleteAllNotitication();
                            FunctionExtendWebViewActivity.actionLogin(PassActivity.this);
                            // After the wipe, the lock is switched off and the stored code is
                            // emptied. The activity finishes without setting a result.
                            Config.saveSettingPasswrodLock(PassActivity.this,false);
                            Config.saveSettingPasswrodLockPwd(PassActivity.this, "");
                            finish();
                        }
                    }
                }
            }
        }
    };

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
		DebugFlag.logInfo("PassActivity", "v.getId():"+ v.getId() + "keyCode:" + keyCode);
        // Only key-up events are handled.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Views outside the pwd_et1..pwd_et4 id range only get the Back handling.
            if (v.getId() >= R.id.pwd_et1 && v.getId() <= R.id.pwd_et4) {
                // Delete in the first field does nothing here. In fields 2 to 4 it focuses the
                // previous field, which onFocusChange then empties; e.g. Delete in field 3 focuses
                // and clears field 2.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if(v.getId() == R.id.pwd_et1){
                        return false;
                    }
                    // The password field ids are consecutive, so the previous field is id - 1
                    EditText et = (EditText) findViewById(v.getId() - 1);
                    et.requestFocus();
                }
            } else if(keyCode == KeyEvent.KEYCODE_BACK){
            	Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            	launchIntent.addCategory(Intent.CATEGORY_HOME);
            	startActivity(launchIntent);
            }
        }
        // The event is never consumed, so the EditText still applies the key itself.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus empties the field, so a digit typed there replaces the old one.
        // findViewById(v.getId()) returns v itself.
        if (hasFocus && (v.getId() >= R.id.pwd_et1 && v.getId() <= R.id.pwd_et4)) {
            EditText et = (EditText) findViewById(v.getId());
            et.setText("");
        }

    }
    @Override
    protected void onDestroy()
    {
        if(mLoadingPopupWindow != null) mLoadingPopupWindow.dismiss();
        super.onDestroy();
    }
}

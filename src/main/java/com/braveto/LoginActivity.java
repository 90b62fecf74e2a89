/*
 * Runs the login screen, where the user either types an account and password or, when launched
 * with a "key" extra, logs in with that key instead. Each login request goes to HttpEngine
 * asynchronously with this activity as the listener, and onReceivedData branches on the api id. A
 * successful password or key login saves the credential through Config and then requests user
 * info; a successful user-info reply opens StorageActivity and finishes this screen. A
 * non-cancelable progress dialog covers each login request until its reply arrives, and a
 * cursor-backed dropdown list offers stored or suggested accounts.
 */
package com.braveto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.braveto.data.BaseData;
import com.braveto.data.OauthData;
import com.braveto.data.UserInfoData;
import com.braveto.net.AccountManager;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;

public class LoginActivity extends Activity implements View.OnClickListener, HttpEngine.DataListener {

    private String tag = "LoginActivity";

    /**
     * The progress dialog for the current login request, or null when none is showing;
     * showDialogLogining replaces it and dismissLoadingDialog clears it.
     */
    private AlertDialog loginingDialog;

    private TextView mTV_Register;
    private TextView mTV_ForgetPassword;
    private TextView mTv_OtherMethodToLogin;
    private EditText mEdit_Account;
    private EditText mEdit_Password;
    private ListView mLV_Account;
    private TextView mTV_Version;
    private Button mBtn_Login;

    private AutoCursorAdapter mAutoAdapter;

    /**
     * Account and password are captured when login starts so the reply handler can save exactly
     * what was sent, even if the fields have changed since.
     */
    private String mAccount;
    private String mPassword;
    /**
     * The key from the launching intent, kept so a successful key login (api 51) can be saved
     * through Config.
     */
    private String mKey;

    /**
     * The cursor that the adapter's delete click requeries and rebinds, so it must be set before
     * any stored-account row is deleted.
     */
    Cursor mCursor = null;
    String mContent = null;

    /**
     * Starts the screen with no extras, so initData leaves the normal account and password form in
     * place.
     */
    public static void actionLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupViews must run before initData, because initData changes the views it looks up.
        super.onCreate(savedInstanceState);
        setupViews();
        initData(getIntent());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;

        DebugFlag.logUI(tag, "onKeyUp(): keyCode = " + keyCode + ", event = " + event.toString());
        // Back on key-up opens the exit confirmation and returns true, so the key never simply
        // closes this screen; other keys go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    UtilDialog.showExitDialog(LoginActivity.this);
                } else {
                    result = super.onKeyUp(keyCode, event);
                }
                break;

            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }

        return result;
    }

    private void setupViews() {
        setContentView(R.layout.login);
        mEdit_Account = (EditText) findViewById(R.id.login_account_et);
        mLV_Account = (ListView) findViewById(R.id.login_account_lv);
        mEdit_Password = (EditText) findViewById(R.id.login_password_et);
        mBtn_Login = (Button) findViewById(R.id.login_btn);
        mTV_Register = (TextView) findViewById(R.id.login_register_tv);
        mTV_ForgetPassword = (TextView) findViewById(R.id.login_forget_password_tv);
        mTv_OtherMethodToLogin = (TextView) findViewById(R.id.login_other_method_tv);
        mTV_Version = (TextView) findViewById(R.id.login_version_tv);
        mBtn_Login.setOnClickListener(this);
        mTv_OtherMethodToLogin.setOnClickListener(this);
        mTV_Register
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Darkens the label while pressed and clears it on release before opening
                        // registration; returning true consumes the whole gesture, so no click
                        // listener would fire.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mTV_Register.setBackgroundColor(Color.parseColor("#55000000"));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            mTV_Register.setBackgroundColor(Color.parseColor("#00000000"));
                            Util.startActivity(LoginActivity.this, RegisterActivity.class);
                        }
                        return true;
                    }
                });

        mTV_ForgetPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same press feedback as the register label, but release opens the find-password
                // flow.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mTV_ForgetPassword.setBackgroundColor(Color.parseColor("#55000000"));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mTV_ForgetPassword.setBackgroundColor(Color.parseColor("#00000000"));
                    showFindPasswordDailoag();
                }
                return true;
            }
        });
        // text change listener
        mEdit_Account.addTextChangedListener(new CustomTextWatcher(mEdit_Account));

        // account auto complete listener
        mLV_Account.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag comes from AutoCursorAdapter.bindView: a Long row id for stored
                // accounts, or the full account text for suggestions. Text made only of digits is
                // treated as an id, and column 2 of that stored row is looked up; for example tag
                // 7 gives "7", which matches, so column 2 of row 7 is read. Any other tag is used
                // as the account itself.
                Object object = view.getTag();
                String account;
                if (object.toString().matches("\\d*"))
                    account = AccountManager.getAccoutColumnById(
                            LoginActivity.this,
                            (Long) object, 2);
                else
                    account = object.toString();
                // An empty lookup result leaves the account field unchanged, but the list is still
                // hidden.
                if (!TextUtils.isEmpty(account))
                    mEdit_Account.setText(account);
                mLV_Account.setVisibility(View.GONE);
            }
        });

        // Fills the version label by formatting the version_format string with Util.getVersion.
        mTV_Version.setText(getString(R.string.version_format, Util.getVersion(this)));
    }

    @Override
    public void onClick(View v) {
        // Only the login button and the other-method label are registered here; in key mode the
        // login button gets its own listener from initData instead.
        if (v == mBtn_Login) {
            login();
        } else if (v == mTv_OtherMethodToLogin) {
            Util.startActivity(this, OtherLoginWebViewActivity.class);
        }
    }

    private void login() {
        mAccount = mEdit_Account.getText().toString();
        mPassword = mEdit_Password.getText().toString();
        // Both fields must be non-empty; otherwise a tip dialog is shown and no request is sent.
        if (mAccount.length() > 0 && mPassword.length() > 0) {
            showDialogLogining();
            // The password goes through Util.convert2MD532 before sending, and onReceivedData
            // applies the same conversion when saving it, so the request and the stored value
            // match.
            HttpEngine.getInstance().loginAsync(mAccount, Util.convert2MD532(mPassword),
                    this);
        } else
            UtilDialog.showNoTitleNoBtnDialog(this,
                    getString(R.string.tip_account_password_null));
    }

    private void otherMethodToLogin(String key) {
        // Stored before the request so the api 51 reply can save the key.
        mKey = key;
        showDialogLogining();

        HttpEngine.getInstance().otherMethodToLoginAysnc(key, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Re-reads the extras so a new launch of this running screen can switch it into key mode.
        initData(intent);
        super.onNewIntent(intent);
    }

    private void initData(Intent intent) {

        // A non-empty key takes precedence over the account and password extras. The password pair
        // is used only when both values are non-empty, and with neither, the form is left as it
        // is.
        String key = intent.getStringExtra("key");
        String userName = intent.getStringExtra("account");
        String pwd = intent.getStringExtra("password");

        if (!TextUtils.isEmpty(key)) {
            // INVISIBLE hides these views but keeps their layout space, so the login button stays
            // in place.
            mEdit_Account.setVisibility(View.INVISIBLE);
            mEdit_Password.setVisibility(View.INVISIBLE);
            mTv_OtherMethodToLogin.setVisibility(View.INVISIBLE);
            mTV_Register.setVisibility(View.INVISIBLE);
            mTV_ForgetPassword.setVisibility(View.INVISIBLE);
            mBtn_Login.setText(getResources().getString(R.string.finish_to_login));
            // Replaces the login button's listener; it is set back to this only when a key login
            // fails in onReceivedData.
            mBtn_Login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    otherMethodToLogin(key);
                }
            });

        } else if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pwd)) {
            mEdit_Account.setText(userName);
            mEdit_Password.setText(pwd);
        }
    }

    private void showDialogLogining() {
        // Create and show the dialog.
        dismissLoadingDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.logo_text);
        builder.setMessage(R.string.tip_logining);
        loginingDialog = builder.create();
        // Not cancelable, so only dismissLoadingDialog can close it while a request is pending.
        loginingDialog.setCancelable(false);
        loginingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loginingDialog != null) {
            loginingDialog.dismiss();
            loginingDialog = null;
        }
    }

    /**
     * Wraps the EditText it watches; it is attached to the account field in setupViews.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;

        public CustomTextWatcher(EditText editText) {
            mEditText = editText;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            mEditText.getId();
        }
    }

    /**
     * Shows column mColumnIndex of each cursor row in a dropdown_delete_item view. In new-account
     * mode (suggestion rows) the clear icon is hidden and the row tag is the shown text. Otherwise
     * the icon is shown, and both the icon and the row are tagged with column 0 as a long, the id
     * read by onItemClick and by the delete click below.
     */
    class AutoCursorAdapter extends CursorAdapter implements View.OnClickListener, Filterable {
        LayoutInflater mLayoutInflater = null;
        int mColumnIndex = 0;
        boolean mNewAccount = false;

        public AutoCursorAdapter(Context context, Cursor c, boolean autoRequery, int columnIndex,
                                 boolean newAccount) {
            super(context, c, autoRequery);
            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mColumnIndex = columnIndex;
            mNewAccount = newAccount;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv = (TextView) view.findViewById(R.id.dropdown_tv);
            tv.setText(cursor.getString(mColumnIndex));
            ImageView image = (ImageView) view.findViewById(R.id.dropdown_clear);
            if (mNewAccount) {
                image.setVisibility(View.GONE);
                view.setTag(cursor.getString(mColumnIndex));
            } else {
                image.setVisibility(View.VISIBLE);
                image.setOnClickListener(this);
                image.setTag(cursor.getLong(0));
                view.setTag(cursor.getLong(0));
            }
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor.getString(mColumnIndex);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent; bindView fills in the text, icon and tags afterwards.
            return mLayoutInflater.inflate(R.layout.dropdown_delete_item, null);
        }

        @Override
        public void onClick(View v) {
            // Deletes the stored account whose id the clear icon carries and requeries the shared
            // mCursor. It then builds a fresh adapter over the same cursor with the clear icons
            // shown, so mAutoAdapter and mCursor must both be non-null here.
            Object object = v.getTag();
            if (object != null) {
                long id = (Long) object;
                AccountManager.deleteItemById(getApplicationContext(), id);
                mCursor.requery();
                mAutoAdapter.notifyDataSetChanged();
                mAutoAdapter = new AutoCursorAdapter(getBaseContext(), mCursor, true, mColumnIndex,
                        false);
                // Only column 2, the account column, reattaches the new adapter to the dropdown
                // list.
                switch (mColumnIndex) {
                    case 2:
                        mEdit_Account.invalidate();
                        mLV_Account.setAdapter(mAutoAdapter);
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // network unavailable
        if (errorId == 1) {
            dismissLoadingDialog();
            UtilDialog.showNetDisconnectDialog(this);
        } else if (apiId == 1) {
            // account login
            dismissLoadingDialog();
            // A null reply object means the server could not be reached, which gets its own tip; a
            // code of 200 counts as success.
            if (object != null) {
                OauthData accountData = (OauthData) object;
                if (accountData.getCode() == 200) {
                    // The account is added to the stored list only when the dropdown adapter
                    // exists.
                    if (mAutoAdapter != null)
                        AccountManager.addAccount(LoginActivity.this, mAccount);
                    mLV_Account.setVisibility(View.GONE);

                    // Saves the account with the converted password, the same value sent in
                    // login().
                    Config.saveAccount(this, mAccount, Util.convert2MD532(mPassword));

                    // Chains to the user-info request; its reply comes back here as api 2.
                    HttpEngine.getInstance().getUserInfoAsync(this, this);
                } else
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_login_failed)
                            + accountData.getError());
            } else {
                UtilDialog.showNoTitleNoBtnDialog(this,
                        getString(R.string.tip_connect_server_failed));
            }
        } else if (apiId == 2) {
            // user info
            if (object != null) {
                // A null user-info reply is ignored; there is no dialog to close, because it was
                // dismissed on the login reply.
                UserInfoData accountData = (UserInfoData) object;
                if (accountData.getCode() == 200) {
                    Util.startActivity(this, StorageActivity.class);
                    // Finishing removes the login screen, so back from StorageActivity does not
                    // return here.
                    this.finish();
                } else {
                    UtilDialog.showNoTitleNoBtnDialog(this,
                            accountData.getErrnoMsg());
                }
            }
        } else if (apiId == 51) {
            // login by key
            dismissLoadingDialog();
            if (object != null) {
                // On success the key is saved and user info is requested, as after a password
                // login. On failure the hidden form is shown again and the login button is handed
                // back to onClick, undoing what initData did.
                OauthData accountData = (OauthData) object;
                if (accountData.getCode() == 200) {
                    Config.saveKey(this, mKey);
                    HttpEngine.getInstance().getUserInfoAsync(this, this);
                } else {
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_other_method_to_login)
                            + accountData.getError());
                    mEdit_Account.setVisibility(View.VISIBLE);
                    mEdit_Password.setVisibility(View.VISIBLE);
                    mTv_OtherMethodToLogin.setVisibility(View.VISIBLE);
                    mTV_Register.setVisibility(View.VISIBLE);
                    mTV_ForgetPassword.setVisibility(View.VISIBLE);
                    mBtn_Login.setOnClickListener(this);
                }
            }

        } else if (apiId == 56) {
            // find password
            dismissLoadingDialog();
            if (object != null) {
                // Reply to the find-password request: code 200 shows the completion tip, and
                // anything else shows the server's error message.
                BaseData baseData = (BaseData) object;
                if (baseData.getCode() == 200) {
                    UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_find_password_request_compelete));
                } else {
                    UtilDialog.showNoTitleNoBtnDialog(this, baseData.getErrorMsg());
                }
            }
        }
    }

    public Cursor getAccountCursor(String content) {
        String[] columns = new String[]{
                "_id", "domain", "name"
        };
        MatrixCursor localMatrixCursor = new MatrixCursor(columns);
        CharSequence[] items = getResources().getStringArray(
                R.array.account_name_items);
        String[] row = new String[columns.length];
        for (CharSequence string : items) {
            row[0] = "0";
            row[2] = content + "@" + string.toString();
            localMatrixCursor.addRow(row);
        }
        return localMatrixCursor;
    }

    private void showFindPasswordDailoag() {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.alert_dialog_find_password, null);
        final EditText emailAddressEdit = (EditText) layout.findViewById(R.id.dialog_enter_email_edit);
    }
}

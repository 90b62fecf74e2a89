/*
 * Collects an email and password, validates them locally, and sends a registration request through
 * HttpEngine. The reply arrives in the DataListener callbacks. On a 200 code it opens
 * LoginActivity with the account and password as extras.
 */
package com.braveto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.data.BaseData;
import com.braveto.util.UtilDialog;

public class RegisterActivity extends SherlockActivity implements HttpEngine.DataListener
{
    /**
     * Extra keys under which LoginActivity receives the registered account and password.
     */
    public static final String EXTRAS_NAME_ACCOUNT = "account";
    public static final String EXTRAS_NAME_PASSWORD = "password";
    EditText mEt_Account;
    EditText mEt_Password;
    EditText mEt_Confirm_Password;
    Button mBtn_Register;
    /**
     * Saved at click time so onReceivedData can forward them once the asynchronous reply arrives.
     */
    String mAccount;
    String mPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        setUpView();
        bindView();
    }

    private void setUpView()
    {
        setContentView(R.layout.register);
        mEt_Account = (EditText) findViewById(R.id.register_account_et);
        mEt_Password = (EditText) findViewById(R.id.register_password_et);
        mEt_Confirm_Password = (EditText) findViewById(R.id.register_confirm_password_et);
        mBtn_Register = (Button) findViewById(R.id.register_btn);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    private void bindView() {
        mBtn_Register.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mAccount = mEt_Account.getText().toString();
                mPassword = mEt_Password.getText().toString();
                String ConfirmPassword = mEt_Confirm_Password.getText().toString();
                // Checks run in order: email format, length, then confirmation. The first failure
                // shows its dialog and no request is sent.
                if (!Config.isEmail(mAccount))
                {
                    UtilDialog.showNoTitleNoBtnDialog(RegisterActivity.this, getString(R.string.tip_dialog_error_email_format));
                }
                else if (mPassword.length() < 6)
                {
                    UtilDialog.showNoTitleNoBtnDialog(RegisterActivity.this, getString(R.string.tip_password_too_short));
                }
                else if (mPassword.length() > 50 )
                {
                    UtilDialog.showNoTitleNoBtnDialog(RegisterActivity.this, getString(R.string.tip_password_too_long));
                }
                else if (!ConfirmPassword.equals(mPassword))
                {
                    UtilDialog.showNoTitleNoBtnDialog(RegisterActivity.this, getString(R.string.tip_passwords_different));
                }
                else
                    HttpEngine.getInstance().registerAsync(mAccount, mPassword, RegisterActivity.this);
            }
        });
    }
    
    @Override
    public void onRequestStart(int apiId) {
        
    }

    @Override
    public void onRequestEnd(int apiId) {
        
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // The loading dialog is dismissed first on every reply.
        UtilDialog.dismissLoadingDialog(this);
        // errorId 1: network disconnected
        if (errorId == 1)
        {
            UtilDialog.showNetDisconnectDialog(this);
        }
        // apiId 57: registration request
        else if (apiId == 57 && object != null)
        {
            // object is cast to BaseData; code 200 means success, and any other code shows the
            // server's error message. Other apiIds or a null object show nothing.
            BaseData data = (BaseData) object;
            if (data.getCode() == 200)
            {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra(EXTRAS_NAME_ACCOUNT, mAccount);
                intent.putExtra(EXTRAS_NAME_PASSWORD, mPassword);
                // LoginActivity is started without finishing this activity, and the success dialog
                // is shown on this one.
                startActivity(intent);
                UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.register_success));
            }
            else
            {
                UtilDialog.showNoTitleNoBtnDialog(this, data.getErrorMsg());
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up finishes; false is returned for every item.
                finish();
        }
        return false;
    }
}

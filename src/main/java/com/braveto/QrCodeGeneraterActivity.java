/*
 * Renders the string passed in EXTRA_GENERATED_STRING as a QR code bitmap and shows it in an
 * ImageView. Up finishes the screen.
 */
package com.braveto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.zxing.client.android.encode.EncodingHandler;
import com.google.zxing.WriterException;

public class QrCodeGeneraterActivity extends SherlockActivity
{
    /**
     * Intent extra key the caller must set to the text to encode.
     */
    public static final String EXTRA_GENERATED_STRING = "generated_string";
    private ImageView mImgView_QrCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(
            getResources().getDrawable(R.drawable.actionbar_bar_repeat));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bar_code_generater);
        SetupView();
        InitData();
    }

    private void SetupView()
    {
        mImgView_QrCode = (ImageView) findViewById(R.id.iv_qr_image);
    }

    private void InitData()
    {
        Intent intent = getIntent();
        String genratedString = intent.getStringExtra(EXTRA_GENERATED_STRING);
        Bitmap bmp;
        try
        {
            // 350 is passed as the size argument to EncodingHandler.createQRCode. On
            // WriterException the stack trace is printed and the image stays empty.
            bmp = EncodingHandler.createQRCode(genratedString, 350);
            mImgView_QrCode.setImageBitmap(bmp);
        }
        catch (WriterException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up finishes and returns to the previous screen; false is returned for every
                // item.
                finish();
        }
        return false;
    }

}

/*
 * Shows one gallery image in a relative layout: a full-size TouchImageView, a centred progress bar
 * and a bottom-centred status text, all built by init from the constructor. setUrl starts an
 * ImageLoadTask for a path once, and reExcute runs a new task for the stored path. The task
 * decodes the local copy on a background thread. If the copy is missing or fails to decode, it
 * asks HttpEngine for file info, hands a download to Util.dealDownloadFile and returns null.
 * onPostExecute then shows the bitmap, a placeholder or a failure message, using mAttemptTimes and
 * getFileInfoFail set in the background step.
 */
package com.braveto.gallery.touchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braveto.Config;
import com.braveto.HttpEngine;
import com.braveto.R;
import com.braveto.data.FileData;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;

import java.io.File;

//负责显示图片  分线程进行感觉  加载条什么的
public class UrlTouchImageView extends RelativeLayout {
    protected ProgressBar mProgressBar;

    protected TouchImageView mImageView;
    protected TextView mTextView;

    protected Context mContext;
    private String mFullPath;
    /**
     * Counts decode failures of an existing local file across tasks; once it reaches 2 no further
     * download is requested and the failure text is shown.
     */
    private int mAttemptTimes;
    private ImageLoadTask mImageLoadTask;
    /**
     * Written only on the missing-file path: true when no file info came back, which makes
     * onPostExecute show the failure text under the placeholder.
     */
    private boolean getFileInfoFail;

    public UrlTouchImageView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public TouchImageView getImageView() {
        return mImageView;
    }

    public TextView getTextView() {
        return mTextView;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * Starting state: the image view is GONE and the text view is GONE with the loading message,
     * so only the progress bar shows until a task finishes.
     */
    protected void init() {
        mImageView = new TouchImageView(mContext);
        android.widget.RelativeLayout.LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(params);
        addView(mImageView);
        mImageView.setVisibility(View.GONE);

        mProgressBar = new ProgressBar(mContext, null,
                android.R.attr.progressBarStyleInverse);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setLayoutParams(params);
        mProgressBar.setIndeterminate(false);

        addView(mProgressBar);

        mTextView = new TextView(mContext);
        android.widget.RelativeLayout.LayoutParams tvLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mTextView.setLayoutParams(tvLayoutParams);
        int left = getResources().getDimensionPixelSize(
                R.dimen.gallery_percent_tv_padding_left);
        int top = getResources().getDimensionPixelSize(
                R.dimen.gallery_percent_tv_padding_top);
        int right = getResources().getDimensionPixelSize(
                R.dimen.gallery_percent_tv_padding_right);
        int bottom = getResources().getDimensionPixelSize(
                R.dimen.gallery_percent_tv_padding_bottom);
        int fontSize = getResources().getDimensionPixelSize(
                R.dimen.gallery_percent_tv_font_size);
        mTextView.setPadding(left, top, right, bottom);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setText(R.string.tip_is_loading);
        mTextView.setVisibility(View.GONE);
        addView(mTextView);
    }

    /**
     * Each instance runs once; setUrl and reExcute create a fresh one for every load.
     */
    public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {

        /**
         * A bitmap comes back only when the local file exists and decodes; every download path
         * returns null, so showing the downloaded file takes another run such as reExcute.
         */
        @Override
        protected Bitmap doInBackground(String... arg0) {
            Bitmap bitmap = null;
            String fullPath = arg0[0];
            String filePath = Config.getLocalFilePath(fullPath);

            int mountId = HttpEngine.getInstance().getMountId();
            File file = new File(filePath);
            if (file.exists()) {
                DebugFlag.logInfo(getClass().getSimpleName(), "exists");
                bitmap = Util.decodeSampledBitmapFromFile(file);
                // Example: the first decode failure makes mAttemptTimes 1, deletes the file and
                // requests a download because 1 < 2; a second failure makes it 2, deletes the file
                // again and requests nothing.
                if (bitmap == null) {
                    ++mAttemptTimes;
                    DebugFlag.logInfo(getClass().getSimpleName(),
                            "delete and redownload");
                    file.delete();
                    FileData fileData = HttpEngine.getInstance()
                            .getFileInfoAysn(fullPath,
                                    HttpEngine.getInstance()
                                            .getMountId(), "");
                    if (fileData != null && mAttemptTimes < 2) {
                        Util.dealDownloadFile(mContext, mountId, fullPath,
                                fileData.getFilehash(), fileData.getFilesize(),
                                filePath, 3, "");
                    }
                    bitmap = null;
                }
            } else {
                DebugFlag.logInfo(getClass().getSimpleName(), "not exists");
                // This path leaves mAttemptTimes unchanged, so a file that never arrives only ever
                // shows the placeholder.
                FileData fileData = HttpEngine.getInstance().getFileInfoAysn(
                        fullPath,
                        HttpEngine.getInstance().getMountId(), "");
                if (fileData != null) {
                    Util.dealDownloadFile(mContext, mountId, fullPath,
                            fileData.getFilehash(), fileData.getFilesize(),
                            filePath, 3, "");
                    getFileInfoFail = false;
                } else
                    getFileInfoFail = true;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mImageView == null || mProgressBar == null)
                return;
            // At 2 or more attempts only the text changes, to the failure message. Otherwise the
            // no_photo placeholder is shown centred at its own size, the progress bar is hidden
            // and the text is made visible, keeping the loading message unless file info failed.
            if (bitmap == null) {
                if (mAttemptTimes >= 2) {
                    mTextView.setText(R.string.tip_open_image_failed);
                } else {
                    mImageView.setScaleType(ImageView.ScaleType.CENTER);
                    mImageView.setVisibility(View.VISIBLE);
                    Bitmap bm = BitmapFactory.decodeResource(
                            getResources(), R.drawable.no_photo);
                    mImageView.setImageBitmap(bm);

                    mProgressBar.setVisibility(View.GONE);
                    mTextView.setVisibility(View.VISIBLE);
                    if (getFileInfoFail) {
                        mTextView.setText(R.string.tip_open_image_failed);
                    }
                }
            } else {
                // MATRIX leaves scaling to the view's image matrix instead of a fixed fit.
                mImageView.setScaleType(ImageView.ScaleType.MATRIX);
                mImageView.setImageBitmap(bitmap);
                mTextView.setVisibility(View.GONE);
                mImageView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    // 开启图片的加载任务
    public void setUrl(String fullPath) {
        // Only the first call starts a task; later calls return without changing mFullPath, so
        // reExcute is the way to load again.
        if (mImageLoadTask == null) {
            mImageLoadTask = new ImageLoadTask();
        } else {
            return;
        }
        mImageLoadTask.execute(fullPath);
        mFullPath = fullPath;
    }

    // 重新加载图片
    public void reExcute() {
        // Does nothing until setUrl has stored a path; a new task is built because an AsyncTask
        // instance can be executed only once.
        if (mFullPath != null) {
            mImageLoadTask = new ImageLoadTask();
            mImageLoadTask.execute(mFullPath);
        }
    }
}

/*
 * A fragment that shows one remote image, loaded in the background like UrlTouchImageView but with
 * no retry limit. The path travels in the argument bundle under "fullpath" and is read back in
 * onCreate, where the context is also reset to the hosting activity. onCreateView inflates the
 * layout, takes the image, progress and text views and puts them in the loading state.
 * excuteLoadTask starts the load once; reExcuteTask always starts another.
 */
package com.braveto.gallery.touchwedgit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.braveto.Config;
import com.braveto.HttpEngine;
import com.braveto.R;
import com.braveto.data.FileData;
import com.braveto.gallery.touchview.TouchImageView;
import com.braveto.util.Util;

import java.io.File;

public class ImageFragment extends SherlockFragment {
    private TouchImageView mImageView;
    private ProgressBar mProgressBar;
    private TextView mTextView;

    private String mFullPath;
    private ImageLoadTask mImageLoadTask;
    private Context mContext;

    /** For the system, which recreates the fragment from its arguments. */
    public ImageFragment() {
    }

    /**
     * Puts the path into the arguments so that a fragment recreated through the empty constructor
     * gets it back in onCreate.
     */
    public ImageFragment(String fullPath, Context context) {
        mFullPath = fullPath;
        mContext = context;
        Bundle args = new Bundle();
        args.putString("fullpath", fullPath);
        setArguments(args);
    }

    /**
     * Loading state: only the progress bar is visible.
     */
    private void init() {
        mImageView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to have been set, since getArguments() returns null otherwise.
        mFullPath = getArguments().getString("fullpath");
        // Replaces the constructor's context, which is absent after recreation; the background
        // task passes it to Util.dealDownloadFile.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment,
                container, false);
        setImageView((TouchImageView) v.findViewById(R.id.imageview));
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress);

        mTextView = (TextView) v.findViewById(R.id.textview);
        init();
        return v;
    }

    /**
     * Removes every slash from what Util.getPathName returns for the stored path.
     */
    public String getFileName() {
        String fileName = null;
        fileName = Util.getPathName(mFullPath).replace("/", "");
        return fileName;
    }

    /**
     * The null check keeps a second call from executing another task once one exists.
     */
    public void excuteLoadTask() {
        if (mImageLoadTask == null) {
            mImageLoadTask = new ImageLoadTask();
            mImageLoadTask.execute(mFullPath);
        }
    }

    /**
     * Starts a new task without cancelling the earlier one; a fresh instance is needed because an
     * AsyncTask runs only once.
     */
    public void reExcuteTask() {
        mImageLoadTask = new ImageLoadTask();
        mImageLoadTask.execute(mFullPath);
    }

    //从服务器下载
    public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {

        /**
         * A bitmap comes back only when the local file exists and decodes. A file that fails to
         * decode is deleted and downloaded again when file info is available, and a missing file
         * is downloaded the same way. Both paths return null, so another run is needed to show the
         * file.
         */
        @Override
        protected Bitmap doInBackground(String... arg0) {
            Bitmap bitmap = null;
            String fullPath = arg0[0];
            String filePath = Config.getLocalFilePath(fullPath);
            int mountId = HttpEngine.getInstance().getMountId();
            File file = new File(filePath);
            if (file.exists()) {
                bitmap = Util.decodeSampledBitmapFromFile(file);
                if (bitmap == null) {
                    file.delete();
                    FileData fileData = HttpEngine.getInstance()
                            .getFileInfoAysn(fullPath,
                                    HttpEngine.getInstance()
                                            .getMountId(), "");
                    if (fileData != null) {
                        Util.dealDownloadFile(mContext, mountId, fullPath,
                                fileData.getFilehash(), fileData.getFilesize(),
                                filePath, 3, "");
                    }
                    bitmap = null;
                }
            } else {
                FileData fileData = HttpEngine.getInstance().getFileInfoAysn(
                        fullPath,
                        HttpEngine.getInstance().getMountId(), "");
                if (fileData != null) {
                    Util.dealDownloadFile(mContext, mountId, fullPath,
                            fileData.getFilehash(), fileData.getFilesize(),
                            filePath, 3, "");
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The views are assigned in onCreateView. A task that finishes before that, or after
            // the fragment has left its activity, returns without touching the UI.
            if (mImageView == null || mProgressBar == null || !isAdded())
                return;
            // A null result shows the no_photo placeholder centred at its own size; if decoding it
            // runs out of memory, the view keeps what it had and is still made visible below.
            if (bitmap == null) {
                mImageView.setScaleType(ImageView.ScaleType.CENTER);
                try {
                    Bitmap bm = BitmapFactory.decodeResource(getResources(),
                            R.drawable.no_photo);
                    mImageView.setImageBitmap(bm);
                } catch (OutOfMemoryError e) {
                }
            } else {
                mImageView.setScaleType(ImageView.ScaleType.MATRIX);
                mImageView.setImageBitmap(bitmap);
                // Only the success path hides the text view; on failure it keeps the state set by
                // init.
                mTextView.setVisibility(View.GONE);
            }
            mImageView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public TouchImageView getImageView() {
        return mImageView;
    }

    /**
     * Called from onCreateView; onPostExecute treats a null view as not yet created.
     */
    public void setImageView(TouchImageView mImageView) {
        this.mImageView = mImageView;
    }

}

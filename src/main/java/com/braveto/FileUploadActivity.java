/*
 * Lets the user pick local files of one kind (images, videos, audio, documents, or any file by
 * browsing folders) and queue the chosen ones for upload to the mount and path given in the
 * launching intent. onCreate reads the extras and calls initData, which fills mLocalFileDataList
 * from a MediaStore query, a background scan or one directory listing, and bindView shows it
 * through LocalFileListAdapter. In browse mode headerList works as a folder stack: openFileList
 * pushes an entry, while back and the back key pop one and reload. Menu items select or clear
 * every file, and uploadSelectedFileList passes each selected file to HttpEngine on a background
 * task while a non-cancelable dialog shows the running count.
 */
package com.braveto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.adapter.LocalFileItemView;
import com.braveto.adapter.LocalFileListAdapter;
import com.braveto.data.LocalFileData;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 文件上传选择界面，包括，所有图片，所有视频，所有音频文件
 * 
 */
public class FileUploadActivity extends BaseSherlockActivity {
    private static final String LOG_TAG = "FileUploadActivity";

    /**
     * Intent extra keys read in onCreate. The mount id and path are handed unchanged to
     * HttpEngine.uploadFile as the upload target, and sdcardPath, when present, is the first
     * folder shown in browse mode.
     */
    public static final String EXTRA_NAME_MOUNT   = "mountId";
    public static final String EXTRA_NAME_PATH   = "path";
    public static final String EXTRA_SDCARD_PATH = "sdcardPath";
    public static final String EXTRA_UPLOAD_TYPE= "uploadType";

    /**
     * Type codes run 1 to 5 so that mUploadTypeStrs[type - 1] picks the title from the
     * upload_file_type array. For example, UPLOAD_TYPE_AUDIOFILE (3) reads index 2. Any other
     * value falls to initData's default branch and nothing is bound.
     */
    public static final int UPLOAD_TYPE_IMAGEFILE = 1;
    public static final int UPLOAD_TYPE_VIDEOFILE = 2;
    public static final int UPLOAD_TYPE_AUDIOFILE = 3;
    public static final int UPLOAD_TYPE_DOCFILE   = 4;
    public static final int UPLOAD_TYPE_OTHERFILE = 5;

    private int                         mUploadType;
    private int                         mMountId;
    private String                      mPath;
    private String                      mSDCardPath;
    private String[]                    mUploadTypeStrs;
    private ListView                    mLV;
    /**
     * The list the adapter shows, and the list that select-all and the upload loop walk. Each
     * initData call replaces it.
     */
    private ArrayList<LocalFileData>    mLocalFileDataList;
    private LocalFileListAdapter        mLocalFileListAdapter;
    /**
     * Filled by the document scan on a background thread. The handler reads its size for the
     * "found" label.
     */
    private ArrayList<LocalFileData>    mFileList;
    /**
     * Folder stack for browse mode. The last element is the folder on screen; bindView adds it as
     * the list's header row, and back pops it.
     */
    private ArrayList<LocalFileData>    headerList  = new ArrayList<LocalFileData>();
    /**
     * Stays null until onCreateOptionsMenu runs, hence the null checks. Items 0 and 1 are always
     * switched as a pair, with one visible and the other hidden.
     */
    private Menu                        mMenu;
    private LoadingAlertDialog          mLoadingDialog;
    /**
     * Set by the dialog's cancel button on the main thread and read by the upload loop on a
     * background thread, which stops before the next file.
     */
    private boolean                     isUploadCanceled;
    private AlertDialog                 mDialog;

    // 文档是否已经退出
    private boolean                     isDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before any view is inflated.
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        super.onCreate(savedInstanceState);

        // The extras are used without a null check, so the activity must be started with an intent
        // that carries them.
        Bundle bundle = getIntent().getExtras();
        mMountId    = bundle.getInt(EXTRA_NAME_MOUNT);
        mPath       = bundle.getString(EXTRA_NAME_PATH);
        mSDCardPath = (String) bundle.getString(EXTRA_SDCARD_PATH);
        mUploadType = bundle.getInt(EXTRA_UPLOAD_TYPE);

        // A missing or empty sdcardPath falls back to Config.SDCARD_PATH. Only the OTHERFILE
        // branch of initData uses this path.
        if(TextUtils.isEmpty(mSDCardPath)){
            initData(Config.SDCARD_PATH);
        }else {
            initData(mSDCardPath);
        }

    }

    /**
     * Chooses the data source from mUploadType. back and openFileList call this again with a new
     * folder path, and each call rebuilds mLocalFileDataList and the content view.
     */
    @SuppressWarnings("unused")
    private void initData(String path) {
        mUploadTypeStrs = getResources().getStringArray(R.array.upload_file_type);

        switch(mUploadType) {
        case UPLOAD_TYPE_IMAGEFILE:
            // The MediaStore query runs on the main thread, and the result is bound at once.
            mLocalFileDataList = getImageList();
            getSupportActionBar().setTitle(mUploadTypeStrs[mUploadType - 1]);
            bindView();
            break;

        case UPLOAD_TYPE_VIDEOFILE:
            mLocalFileDataList = getVideoList();
            getSupportActionBar().setTitle(mUploadTypeStrs[mUploadType - 1]);
            bindView();
            break;

        case UPLOAD_TYPE_AUDIOFILE:
            mLocalFileDataList = getAudioList();
            getSupportActionBar().setTitle(mUploadTypeStrs[mUploadType - 1]);
            bindView();
            break;

        case UPLOAD_TYPE_DOCFILE:
            // A fresh list on every call keeps a repeated scan from adding to earlier results.
            mFileList = new ArrayList<LocalFileData>();

            // 先显示出一个礼貌的提示界面
            setContentView(R.layout.loading_view);

            // The scan always starts at Config.SDCARD_PATH, whatever path was passed in. While it
            // runs, loading_view stays on screen and the handler updates its counter.
            // onPostExecute then swaps in the list.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    listFiles(new File(Config.SDCARD_PATH));
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if(isDestroyed || isFinishing()){
                        // 文档已经退出，不需要更新UI
                        return;
                    }
                    bindView();
                }
            }.execute();

            // mLocalFileDataList now refers to the same list object the scan is filling, so when
            // onPostExecute calls bindView it holds every match found.
            mLocalFileDataList = mFileList;

            getSupportActionBar().setTitle(mUploadTypeStrs[mUploadType - 1]);

            break;

        case UPLOAD_TYPE_OTHERFILE:
            // getFilelist returns null when File.list() gives null, for instance when the path is
            // not a folder. The empty list lets bindView and the adapter proceed.
            mLocalFileDataList  = getFilelist(path);
            if(mLocalFileDataList == null) {
                mLocalFileDataList = new ArrayList<LocalFileData>();
            }
            // At the root the title is the storage path. Deeper titles are set by openFileList or
            // back before this call.
            if(headerList.isEmpty()) {
                getSupportActionBar().setTitle(Config.SDCARD_PATH);
            }
            bindView();
            break;

        default:
            break;
        }
    }

    /**
     * Replaces the content view with a new ListView on every call, so the listener and adapter are
     * attached again each time. The first call creates the adapter; later calls, from folder
     * navigation, reuse it with the new list.
     */
    private void bindView() {
        setContentView(R.layout.listview);
        mLV = (ListView) findViewById(R.id.list);

        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Rows must be LocalFileItemView instances for this cast to succeed. A tap on
                // position 0 whose data is flagged as a header means go up one folder; any other
                // tap opens a folder or toggles a file.
                LocalFileItemView   itemView = (LocalFileItemView)arg1;
                DebugFlag.logUI(LOG_TAG, "onItemClick(): arg2 is: " + arg2);
                LocalFileData       data     = itemView.getFileData();
                if(arg2 == 0 && data.getHeader()){
                    back(data);
                } else {
                    openFileList(data);
                }
            }
        });


        if(mLocalFileListAdapter == null) {
            mLocalFileListAdapter = new LocalFileListAdapter(this, mLocalFileDataList, mLV);
            mLV.setAdapter(mLocalFileListAdapter);

            // This check runs only when the adapter is first created. In every mode but browse, an
            // empty result replaces the list with a message built from the type name. Browse mode
            // keeps the empty list on screen.
            if(mLocalFileDataList.size() == 0 && mUploadType != UPLOAD_TYPE_OTHERFILE) {
                setContentView(R.layout.empty);
                TextView tv = (TextView) findViewById(R.id.empty);
                tv.setText(String.format(getString(R.string.format_couldnt_find_file), mUploadTypeStrs[mUploadType-1]));
            }
        } else {
            mLocalFileListAdapter.setList(mLocalFileDataList, mLV);
            mLocalFileListAdapter.resetSynImageLoader();
            mLV.setAdapter(mLocalFileListAdapter);

            // The header row is the last pushed folder, so tapping it pops that same entry in
            // back.
            if(!headerList.isEmpty()){
                mLocalFileListAdapter.addHeader(headerList.get(headerList.size() - 1));
            }
        }
    }

    /**
     * In browse mode the back key walks up the folder stack instead of closing. The activity
     * finishes when the stack is empty or its top entry is not flagged as a header. Returning true
     * consumes the key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        DebugFlag.logUI(LOG_TAG, "onKeyUp(): keyCode = " +
                keyCode +
                ", event = " + event.toString());

        if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if(headerList == null || headerList.isEmpty()) {
                finish();
            } else {
                LocalFileData   data = headerList.get(headerList.size() - 1);
                if(data.getHeader()) {
                    back(data);
                } else {
                    finish();
                }
            }

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    /**
     * 返回上一级目录
     * @param data LocalFileData对象
     */
    private void back(LocalFileData data){
        // Leaving a folder puts the menu pair back to item 0 visible, the same state openFileList
        // sets.
        if(mMenu != null) {
            mMenu.getItem(0).setVisible(true);
            mMenu.getItem(1).setVisible(false);
        }

        // The next folder to list comes from the header entry's full path through
        // Util.getPathPart, and initData below lists that path.
        String path = Util.getPathPart(data.getFullpath());

        // Pops the folder being left, so the next bindView adds the one below it as the header, or
        // no header at the root.
        if(!headerList.isEmpty()){
            headerList.remove(headerList.size() - 1);
        }

        // At the root the full path is the title. Elsewhere the title is Util.getPathName of the
        // path with its first character dropped by substring(1).
        if(path.equals(Config.SDCARD_PATH)){
            getSupportActionBar().setTitle(path);
        } else {
            getSupportActionBar().setTitle(Util.getPathName(path).substring(1));
        }

        initData(path);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_file, menu);
        // Kept so that navigation and selection handlers can toggle items 0 and 1 later.
        mMenu   = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            FileUploadActivity.this.finish();
            break;

        // Select-all hides item 0 and shows item 1, and cancel reverses this, so only one of the
        // pair is offered at a time.
        case R.id.btn_all:
            if(mMenu != null) {
                mMenu.getItem(0).setVisible(false);
                mMenu.getItem(1).setVisible(true);
            }
            selectedFileList(true);
            break;

        case R.id.btn_cancel:
            if(mMenu != null) {
                mMenu.getItem(0).setVisible(true);
                mMenu.getItem(1).setVisible(false);
            }
            selectedFileList(false);
            break;

        case R.id.btn_ok:
            // Uploads whatever is selected in the current list, across all files marked in this
            // mode.
            uploadSelectedFileList();
            break;

        default:
            break;
        }

        return false;
    }

    /**
     *
     * @param data 当前选中文件夹的LocalFileData对象
     */
    private void openFileList(LocalFileData data){
        if(mMenu != null) {
            mMenu.getItem(0).setVisible(true);
            mMenu.getItem(1).setVisible(false);
        }

        // A folder is pushed onto headerList, titled with its name and listed. A file only flips
        // its selected flag in place, followed by an adapter refresh.
        if(data.getDir()) {
            headerList.add(data);

            getSupportActionBar().setTitle(data.getFilename());

            initData(data.getFullpath());
        } else {
            // While the document scan is still running, the adapter does not exist yet, so taps
            // change nothing.
            if(mLocalFileListAdapter != null) {
                // 点击到不同的文件后更新界面
                mLocalFileDataList.get(mLocalFileDataList.indexOf(data)).setSelected(!data.getSelected());
                mLocalFileListAdapter.updateSelect();
            }
        }
    }

    /**
     * 获取本地其它文件
     * @param path 本地SDCard的路径
     * @return 返回ArrayList<LocalFileData>对象
     */
    @SuppressWarnings("unchecked")
    private ArrayList<LocalFileData> getFilelist(String path){
        // Wraps each child of the folder with its name, size, path, folder flag and modification
        // time, then sorts the result.
        File   file = new File(path);
        ArrayList<LocalFileData> rst = null;

        // File.list() returns null when the path is not a folder or cannot be read, and the caller
        // turns that null into an empty list.
        if(file.list() == null) {
            return rst;
        }

        rst = new ArrayList<LocalFileData>();

        for (int i = 0, count = file.list().length; i < count; i++) {
            File aFile = new File(path, file.list()[i]);

            LocalFileData mLocalFileData = new LocalFileData(aFile.getName(),//内容
                    aFile.length(),//大小
                    aFile.getPath(),//文件全路径
                    aFile.isDirectory(),//是否文件夹
                    aFile.lastModified()//修改日期
                    );
            rst.add(mLocalFileData);
        }

        // Folders come first, then names in String.compareTo order, which is case-sensitive:
        // "Zeta" sorts before "alpha".
        FileComparator fc = new FileComparator();

        Collections.sort(rst,fc);

        return rst;
    }

    /**
     * 获取全部图片
     * @return 返回LocalFileData的ArrayList对象
     */
    private ArrayList<LocalFileData> getImageList(){
        // Asks for the _ID and DATA columns of external images, sorted by _ID ascending. Each DATA
        // path is opened as a File to read its size and time.
        String [] imagePathColume = new String[] {
                MediaStore.Images.Media._ID,  MediaStore.Images.Media.DATA
        };

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imagePathColume, null, null, MediaStore.Images.Media._ID);

        ArrayList<LocalFileData> rst  = new ArrayList<LocalFileData>();

        // An empty result makes moveToFirst return false, so the method returns an empty list.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()){
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                File   file = new File(path);
                LocalFileData mLocalFileData = new LocalFileData(file.getName(),//内容
                        file.length(),//大小
                        file.getPath(),//文件全路径
                        file.isDirectory(),//是否文件夹
                        file.lastModified()//修改日期
                        );
                rst.add(mLocalFileData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return rst;
    }

    /**
     *  获取全部视频文件
     *  @return 返回LocalFileData对象的ArrayList对象
     */
    private ArrayList<LocalFileData> getVideoList() {
        // Same query pattern as getImageList, against the video table.
        String [] videoPathColume = new String[] {
                MediaStore.Video.Media._ID,  MediaStore.Video.Media.DATA
        };

        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoPathColume, null, null, MediaStore.Video.Media._ID);

        ArrayList<LocalFileData> rst  = new ArrayList<LocalFileData>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()){
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                File   file = new File(path);
                LocalFileData mLocalFileData = new LocalFileData(file.getName(),//内容
                        file.length(),//大小
                        file.getPath(),//文件全路径
                        file.isDirectory(),//是否文件夹
                        file.lastModified()//修改日期
                        );
                rst.add(mLocalFileData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return rst;
    }

    /**
     * Same query pattern again, against the audio table.
     */
    private ArrayList<LocalFileData> getAudioList() {
        String[] videoPathColume = new String[]{
                MediaStore.Audio.Media._ID,MediaStore.Audio.Media.DATA
        };
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                videoPathColume,null,null,MediaStore.Audio.Media._ID);
        ArrayList<LocalFileData> rst = new ArrayList<LocalFileData>();

        if(cursor.moveToFirst()){
            while (!cursor.isAfterLast()){
                String path = cursor.getString((cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                File file = new File(path);
                LocalFileData mLocalFileData = new LocalFileData(file.getName(),file.length(),file.getPath(),
                        file.isDirectory(),file.lastModified());
                rst.add(mLocalFileData);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return rst;

    }


    /**
     * 查找所有后缀名是.doc,.docx,.rtf,.txt的文件
     */
    private void listFiles(File file) {
        // Depth-first walk that runs on a background thread. The suffix test is case-sensitive, so
        // "NOTES.TXT" is skipped.
        if(file.isDirectory()) {
            // listFiles() can return null for a folder that cannot be read. The for-each loop then
            // throws, the empty catch absorbs it, and that folder is skipped.
            File[] files = file.listFiles();
            try {
                for(File f:files) {

                    if(isDestroyed || isFinishing()){
                        // 文档已经退出，不需要更新UI
                        return;
                    }

                    //判断文件非文件夹
                    if(!f.isDirectory()) {
                        //过滤后缀名为doc,docx,rtf,txt的文件
                        if(f.getName().endsWith(".doc") || f.getName().
                                endsWith(".txt") || f.getName().endsWith(".docx") || f.getName().endsWith(".rtf")) {
                            File aFile = new File(f.getAbsolutePath());
                            LocalFileData mLocalFileData = new LocalFileData(aFile.getName(),//内容
                                    aFile.length(),//大小
                                    aFile.getPath(),//文件全路径
                                    aFile.isDirectory(),//是否文件夹
                                    aFile.lastModified()//修改日期
                                    );

                            mFileList.add(mLocalFileData);
                            // Dropping pending count messages before sending a new one leaves at
                            // most one queued, so a fast scan does not pile up one message per
                            // match.
                            mHandler.removeMessages(MSG_UPDATE_FIND_FILE_COUNT);
                            mHandler.sendEmptyMessage(MSG_UPDATE_FIND_FILE_COUNT);
                        }
                    } else {
                        // Subfolders are scanned in full before the loop moves to the next
                        // sibling.
                        listFiles(f);//这里将列出所有的文件夹
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private static final int MSG_UPDATE_FIND_FILE_COUNT      = 1;
    private static final int MSG_DIALOG_UPDATE_PROGRESS_COUNT   = 2;

    /**
     * Created on the main thread along with the activity, so scan messages are handled there. Once
     * bindView replaces loading_view, the label lookup returns null and updates are skipped.
     */
    private Handler         mHandler        = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_UPDATE_FIND_FILE_COUNT:
                TextView    tv  = (TextView) findViewById(R.id.loading_view_progress_tv);
                if(tv != null) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(String.format(getResources().getString(R.string.format_find_many_in_total), mFileList.size()));
                }
                break;

            default:break;
            }
        }
    };


    /**
     * Only ever given LocalFileData items; the casts below fail on anything else.
     */
    public class FileComparator implements Comparator<Object>{

        @Override
        public int compare(Object object1, Object object2) {
            LocalFileData   file1 = (LocalFileData) object1;
            LocalFileData   file2 = (LocalFileData) object2;
            // A folder against a file always wins. For example, folder "b" against file "a"
            // returns -1, and two folders or two files compare by name.
            if(file1.getDir() != file2.getDir()){
                return file1.getDir() ? -1 : 1;
            } else {
                return file1.getFilename().compareTo(file2.getFilename());
            }
        }

    }

    @Override
    protected void onDestroy() {
        // The scan loop and its onPostExecute both check this flag, so they stop touching the
        // activity once it is gone.
        isDestroyed = true;
        super.onDestroy();
    }

    /**
     * 选中文件
     * @param select 是否选中
     */
    private void selectedFileList(boolean select) {
        // Only files change state, never folders, and the adapter is refreshed once after the
        // loop. Before the adapter exists, the call does nothing.
        if(mLocalFileListAdapter != null) {
            for(LocalFileData data : mLocalFileDataList) {
                if(!data.getDir()) {
                    mLocalFileDataList.get(mLocalFileDataList.indexOf(data)).setSelected(select);
                }
            }

            mLocalFileListAdapter.updateSelect();
        }
    }

    /**
     * 用于显示上传时用的等待条对象
     *
     */
    private class LoadingAlertDialog extends AlertDialog.Builder {
        private View            mView;
        private LayoutInflater  mInflater;
        private TextView        mTextView;
        private ProgressBar     mProgressBar;
        private ProgressBar     mHorizontalProgressBar;

        /**
         * Inflates loading_view with its count label showing and the spinner visible. The builder
         * is non-cancelable, so the back key cannot close the dialog; only the negative button
         * can.
         */
        protected LoadingAlertDialog(Context context) {
            super(context);
            mInflater               = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView                   = mInflater.inflate(R.layout.loading_view, null);
            mTextView               = (TextView) mView.findViewById(R.id.loading_view_progress_tv);
            mTextView.setVisibility(View.VISIBLE);
            mProgressBar            = (ProgressBar) mView.findViewById(R.id.progress_bar);
            mHorizontalProgressBar  = (ProgressBar) mView.findViewById(R.id.progress_horizontal_bar);

            mProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            this.setView(mView);
            this.setCancelable(false);
            this.setTitle(R.string.upload_handler);
        }

        /**
         * Shows how many files have been handed to the upload queue so far, for example "3" after
         * the third call.
         */
        public void updateCount(int currentProgress){
            mTextView.setText(String.format(getString(R.string.format_files_in_upload_queue), currentProgress));
        }
    }

    /**
     * 上传所有选中状态文件
     */
    private void uploadSelectedFileList() {
        // When getPoolManagerStatus reports false, the pool manager is paused for the run.
        // onPostExecute resumes it only when the status then reports true.
        if(!GKApplication.getInstance().getPoolManagerStatus()){
            GKApplication.getInstance().pausePoolMananger();
        }
        // 上传过程中等待提示dialog; a new builder each run, as a shown dialog keeps the builder's view
        mLoadingDialog  = new LoadingAlertDialog(this);
        // Cleared before each run so that an earlier cancel does not stop this one.
        isUploadCanceled    = false;

        // The button only sets the flag, while the dialog button closes the dialog itself. The
        // upload already in progress finishes, and the loop stops before the next one.
        mLoadingDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isUploadCanceled    = true;
            }
        });

        mDialog = mLoadingDialog.create();
        mDialog.show();

        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

                if(mLoadingDialog != null) {
                    mLoadingDialog.updateCount(values[0]);
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int count = 0;

                // Walks the shared list on a background thread. Only entries that are selected and
                // are not folders are uploaded and counted.
                for(LocalFileData data : mLocalFileDataList) {
                    if(isUploadCanceled){
                        break;
                    }

                    if(!data.getDir() && data.getSelected()) {
                        HttpEngine.getInstance().uploadFile(mMountId,
                                mPath,
                                Uri.fromFile(new File(data.getFullpath())),
                                0);
                        // The count rises after each uploadFile call returns. publishProgress then
                        // delivers it to onProgressUpdate on the main thread.
                        count ++;

                        publishProgress(count);
                    }
                }

                return count;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                if(GKApplication.getInstance().getPoolManagerStatus()) {
                    GKApplication.getInstance().resumePoolManager();
                }
                // The dialog is closed in every case before the result is shown.
                mDialog.dismiss();
                // When nothing was uploaded, a short toast is shown and the activity stays open.
                // Otherwise the toast shows the count, for example 3, and the activity finishes.
                if(result == 0) {
                    String  msg = String.format(getResources().getString(R.string.tip_uploadSelectedFileList_error));
                    Toast.makeText(FileUploadActivity.this, msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FileUploadActivity.this,
                            String.format(getString(R.string.tip_uploadSelectedFileList), result),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.execute();
    }
}

/*
 * Lists the device's images and videos from MediaStore in an expandable list. initData queries the
 * external image table and then the video table, each ordered by _ID. It wraps every file path in
 * a GridItemData flagged false. Both lists go to one PicVideoAdapter, all groups are expanded, and
 * group clicks are consumed so the groups cannot collapse.
 */
package com.braveto;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;

import com.braveto.adapter.PicVideoAdapter;
import com.braveto.adapter.ThumbAdapter;
import com.braveto.data.GridItemData;

import java.util.ArrayList;

/**
 * 图片视频上传
 */
public class PicVideoUploaderActivity extends BaseSherlockActivity
{
    private ExpandableListView mExpanableListView;
    
    private ArrayList<GridItemData> mImageList;
    private ArrayList<GridItemData> mVideoList;
    private PicVideoAdapter mPicVideoAdapter;
    /**
     * A single cursor field is reused for both queries; after each closes it is set to null.
     */
    private Cursor mCursor;
    private ThumbAdapter mAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        // initData sets the adapter on the list view found in setUpView, so setUpView must run
        // first.
        setUpView();
        initData();
    }
    
    /**
     * 设置view
     */
    private void setUpView()
    {
        setContentView(R.layout.expandablelistview);
        mExpanableListView = (ExpandableListView) findViewById(R.id.expandable_list);
    }
    
    /**
     * 设置数据
     */
    private void initData()
    {
        //图片
        String[] STORE_IMAGES_COLUMN = {
            MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA
        };
        // No selection is given, so every image row is returned, with only the _ID and DATA
        // columns.
        mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES_COLUMN,
            null, null,  MediaStore.Images.ImageColumns._ID);
        mImageList = new ArrayList<GridItemData>();
        // On an empty result moveToFirst is false and mImageList stays empty.
        if (mCursor.moveToFirst())
        {
            while (!mCursor.isAfterLast())
            {
                // DATA holds the file path of each row.
                int dataColumn = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String path = mCursor.getString(dataColumn);
                GridItemData data = new GridItemData(path, false);
                mImageList.add(data);
                mCursor.moveToNext();
            }
            mCursor.close();
            mCursor = null;
        }
        
        //视频 
        String[] STORE_VIDEO_COLUMN = {
            MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA
        };  
        mVideoList = new ArrayList<GridItemData>();
        // The video pass mirrors the image pass and fills mVideoList.
        mCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, STORE_VIDEO_COLUMN,
            null, null, MediaStore.Video.VideoColumns._ID);
        if (mCursor.moveToFirst())
        {  
            while (!mCursor.isAfterLast())
            {
                int dataColumn = mCursor.getColumnIndex(MediaStore.Video.Media.DATA);  
                String videoPath = mCursor.getString(dataColumn);  
                GridItemData data = new GridItemData(videoPath, false);
                mVideoList.add(data);
                mCursor.moveToNext();
            }
            mCursor.close();
            mCursor = null;
        }
        
        mPicVideoAdapter = new PicVideoAdapter(this, mImageList, mVideoList);
        mExpanableListView.setAdapter(mPicVideoAdapter);
        // Groups stay expanded; clicking a group header does nothing
        mExpanableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                long id) {
                return true;
            }
        });
        
        // This is read before any group is expanded, while only group rows are visible, so it
        // equals the group count. Expanding inside the loop does not change the bound.
        int groupCount = mExpanableListView.getCount();
        for (int i = 0; i < groupCount; i++) {
            mExpanableListView.expandGroup(i);   
        }
        
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}

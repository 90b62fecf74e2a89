/*
 * Shows one entry of a file's version history as a list row and, when its button is tapped, opens
 * that version locally or downloads it first. Child views are looked up once in onFinishInflate,
 * so setFileVersionData works only after inflation has finished. The click handler builds a
 * per-version file path in the same folder as the file's normal local copy. It opens that file if
 * it exists, otherwise hands the download to Util.dealDownloadFile with that path as the target.
 */
package com.braveto.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braveto.Config;
import com.braveto.HttpEngine;
import com.braveto.R;
import com.braveto.data.VersionFileData;
import com.braveto.util.Util;
import com.braveto.util.UtilFile;

import java.io.File;

public class FileVersionItemVew extends LinearLayout {
    private Button mBtn_View;
    private TextView mTV_LastUpdateTime, mTV_LastMemberName ,mTV_Version, mTV_Size;

    private Context mContext;
    public FileVersionItemVew(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupView();
    }
    private void setupView() {
        mBtn_View = (Button) findViewById(R.id.file_version_btn_view);
        mTV_LastUpdateTime =(TextView)findViewById(R.id.file_version_update_time_tv);
        mTV_LastMemberName =(TextView)findViewById(R.id.file_version_update_member_tv);
        mTV_Version =(TextView)findViewById(R.id.file_version_file_version_tv);
        mTV_Size =(TextView)findViewById(R.id.file_version_file_size_tv);
     }
   
    public void setFileVersionData(final VersionFileData data,String local_version) {
        mTV_LastUpdateTime.setText(String.format(mContext.getString(R.string.format_last_update_tiem),Util.formateTime(data.getDateline())));
        mTV_LastMemberName.setText(String.format(mContext.getString(R.string.format_last_member_name),data.getLastMemberName()));
        String str_flag="";
        // local_version is compared as a string with the version number turned into text by
        // concatenation, and a match appends the version flag text; local_version must be non-null
        // or equals throws.
        if(local_version.equals(data.getVersion()+"")){
            str_flag=mContext.getString(R.string.version_flag);
        }else{
            str_flag="";
        }
        // The number shown is data.getIndex(), while data.getVersion() is used only for the flag
        // above and for the local file name.
        mTV_Version.setText(String.format(mContext.getString(R.string.format_file_version),data.getIndex())+" "+str_flag);
        mTV_Size.setText(String.format(mContext.getString(R.string.format_file_size),Util.formatFileSize(mContext, data.getFilesize())));
        
        mBtn_View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击时，如果本地已经存在，直接打开；否则就重新下载
                //先取出文件名
                String filePath = Config.getLocalFilePath(data.getFullPath());
                String filename = Util.getPathName(filePath);
                // Only the first dot counts, so "a.tar.gz" gives prefix "a", and a name with no
                // dot keeps the whole name as prefix.
                int dot_index=filename.indexOf(".");
                String pre_fix_name=dot_index >= 0 ? filename.substring(0, dot_index) : filename;
                
                //产生新的文件名
                String version_name=pre_fix_name+"_"+data.getVersion()+"."+UtilFile.getExtension(filename);
                String versionPath=Util.getPathPart(filePath)+version_name;
                if (!new File(versionPath).exists()) {
                    // The version path is passed as the target along with the version string, so a
                    // finished download lands where the next tap's exists() check finds it and
                    // opens it.
                    Util.dealDownloadFile(mContext, HttpEngine.getInstance().getMountId(), data.getFullPath(), data.getFilehash(), data.getFilesize(), versionPath, 1,String.valueOf(data.getVersion()));
                }else{
                    Util.openLocalFile(mContext, versionPath);
                }
            }
        });
    }

    
}

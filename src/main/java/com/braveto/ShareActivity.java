/*
 * Shows one file or folder with its icon, name, size and share-member count, and offers share
 * actions: QR code, share with members, email and SMS. All view setup and the first file-info
 * request start from onCreateOptionsMenu, so the menu exists before progress is shown. Server
 * replies reach onReceivedData, which branches on apiId. A successful file-info reply fills the
 * share and permission fields and then redraws the header through bindView. Click handlers read
 * those fields to allow or refuse each action, and the member screen's result can trigger a
 * refresh or close this screen.
 */
package com.braveto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.data.FileData;
import com.braveto.data.ShareContentData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;
import com.braveto.util.UtilFile;
import com.braveto.util.UtilOffline;
import com.braveto.zxing.client.android.encode.EncodingHandler;
import com.google.zxing.WriterException;

import java.io.File;

/**
 * 分享成员页面；<br/>
 */
public class ShareActivity extends BaseSherlockActivity implements HttpEngine.DataListener,
        View.OnClickListener {
    /**
     * Intent extra that tells ShareMemberActivity which side of the share the user is on.
     */
    public static final String EXTRA_SHARE_TYPE = "share_type";
    public static final int SHARE_TYPE_SHARE_BY_ME = 0;
    public static final int SHARE_TYPE_SHARE_TO_ME = 1;
    /**
     * Request code for ShareMemberActivity; its result either refreshes this screen or closes it.
     */
    public static final int REQUEST_CODE_NEED_FRRESH = 1001;

    public static final String SEPERATOR = ",";
    public static final String RIGHTS_SEPERATOR = "|";

    String mFileName;
    String mFullPath;
    int mMountId;
    int dir;
    long size;
    LinearLayout mLl_ShareInnerBtn;
    LinearLayout mLl_ShareOuterBtn;
    LinearLayout mLL_ShareMsgBtn;
    LinearLayout mLl_ShareQrBtn;
    ImageView mIv_fileImg;
    TextView mTv_fileName;
    TextView mTv_fileSize;
    TextView mTv_count;
    Menu mMenu;
    /**
     * Taken from the file-info reply; 1000 or more marks a folder as shared for its icon.
     */
    int shareCmd;
    int share;
    private int auth;
    private int orgShare;
    private boolean enableCancelShare;
    private boolean enableQuitShare;

    String thumbSamll="";

    /**
     * Stays -1 until a file-info reply sets enableCancelShare or enableQuitShare.
     */
    int mShareType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the theme and base setup happen here; the layout is set later, in
        // onCreateOptionsMenu.
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the file described by the launching intent and asks the server for its share details;
     * the reply is handled in onReceivedData.
     */
    private void initData() {
        Intent intent = getIntent();
        mFullPath = intent.getStringExtra("fullpath");
        mFileName = intent.getStringExtra("filename");
        mMountId = HttpEngine.getInstance().getUserInfoData().getMountId();
        dir = intent.getIntExtra("dir", 0);
        size = intent.getLongExtra("file_size", 0);

        // Cache key and URL for the image thumbnail, passed in by the caller under the
        // "thumb_samll" extra.
        thumbSamll=intent.getStringExtra("thumb_samll");

        // 设置进度条
        showProgress();
        // Without mMenu, showProgress above does nothing, which is why onCreateOptionsMenu stores
        // the menu before calling this.
        HttpEngine.getInstance().getFileInfo(mFullPath, mMountId, "", this);
    }

    /**
     * Redraws the header from fields set by the last successful file-info reply.
     */
    private void bindView() {
        // Cancel rights take precedence: if both flags are true the user counts as the sharer.
        if (enableCancelShare) {
            mShareType = SHARE_TYPE_SHARE_BY_ME;
        } else if (enableQuitShare) {
            mShareType = SHARE_TYPE_SHARE_TO_ME;
        }
        // A folder with share 1, or with shareCmd 1000 or more, gets the shared-folder icon; e.g.
        // share 0 with shareCmd 1000 still shows it.
        if (dir == 1) {
            if (share == 1||shareCmd >= 1000) {
                mIv_fileImg.setImageResource(R.drawable.ic_dir_share);
            }else{
                mIv_fileImg.setImageResource(R.drawable.ic_dir);
            }
        } else {
            mIv_fileImg.setImageResource(UtilFile.getExtensionIcon(this, mFileName));

            mIv_fileImg.setImageResource(UtilFile.getExtensionIcon(this, mFileName));
            // Checks whether the file extension appears in UtilFile.IMG to decide whether to show
            // a thumbnail.
            boolean isImg=false;
            for(String type:UtilFile.IMG){
                if(type.equals(UtilFile.getExtension(mFileName))){
                    isImg=true;
                }
            }

            if(isImg){
               SyncImageLoader syncImageLoader = new SyncImageLoader();
               // A cached thumbnail is shown at once; only a cache miss goes to the network.
               Drawable draw = syncImageLoader.loadCacheImage(thumbSamll);
               if (draw != null) {
                   mIv_fileImg.setImageDrawable(draw);
               } else {
                   // In data-saving mode without Wi-Fi, the thumbnail is not downloaded and the
                   // extension icon stays.
                   if (!Config.getCurrentSaveFlowStatus(this) || Util.isNetworkWifi(this)) {
                   // try to download image
                   syncImageLoader.loadImage(0, thumbSamll, new SyncImageLoader.OnImageLoadListener() {

                       @Override
                       public void onImageLoad(Integer t, Drawable drawable) {
                           // A null drawable from a completed download falls back to the generic
                           // image icon instead of the extension icon.
                           if (drawable == null) {
                               // 下载失败
                               mIv_fileImg.setImageResource(R.drawable.ic_img);
                           } else {
                               mIv_fileImg.setImageDrawable(drawable);
                           }
                       }

                       @Override
                       public void onError(Integer t) {

                       }
                   }, 0);
                   }
               }
            }

            // Size is only shown for files; folders keep whatever the layout holds.
            mTv_fileSize.setText(Util.formatFileSize(this, size));
        }
        mTv_fileName.setText(mFileName);
    }

    
    @Override
    public void onRequestStart(int apiId) {

    }

    /**
     * Hides the first menu item (refresh) while a request is running, so it cannot be pressed
     * again.
     */
    public void showProgress() {
        if (mMenu != null) {
            mMenu.getItem(0).setVisible(false);
            setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    public void hideProgress() {
        if (mMenu != null) {
            mMenu.getItem(0).setVisible(true);
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_share, menu);
        // Must be assigned before setUpView and initData, because showProgress needs it.
        mMenu = menu;
        setUpView();
        initData();
        return super.onCreateOptionsMenu(menu);
    }

    private void setUpView() {
        setContentView(R.layout.share);
        mIv_fileImg = (ImageView) findViewById(R.id.file_img);
        mTv_fileName = (TextView) findViewById(R.id.file_name);
        mTv_fileSize = (TextView) findViewById(R.id.file_size);
        mTv_count = (TextView) findViewById(R.id.share_member_count_tv);
        mLl_ShareQrBtn = (LinearLayout) findViewById(R.id.share_qr_btn);
        mLl_ShareInnerBtn = (LinearLayout) findViewById(R.id.share_inner_btn);
        mLl_ShareOuterBtn = (LinearLayout) findViewById(R.id.share_outer_btn);
        mLL_ShareMsgBtn = (LinearLayout) findViewById(R.id.share_msg_btn);
        mLl_ShareQrBtn.setOnClickListener(this);
        mLl_ShareInnerBtn.setOnClickListener(this);
        mLl_ShareOuterBtn.setOnClickListener(this);
        mLL_ShareMsgBtn.setOnClickListener(this);
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        UtilDialog.dismissLoadingDialog(this);
        hideProgress();
        // An errorId of 1 always shows the disconnected dialog, whatever the apiId.
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog(this);
        } else if (apiId == 71) {
            if (object != null) {
                ShareContentData data = (ShareContentData) object;
                if (data.getCode() == 200) {
                    String filePath = UtilOffline.getCachePath() + "qr_share.jpeg";
                    String qr = data.getQr();
                    try {
                        // Encoding failure is only printed; the email intent below is built either
                        // way.
                        Bitmap qrCodeBitmap = EncodingHandler.createQRCode(qr, 350);
                        Util.bitmapToFile(qrCodeBitmap, filePath);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }

                    // setData clears any type set earlier, so the chooser is offered for the
                    // mailto: scheme, with the stream, subject and HTML body as extras.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    File file = new File(filePath);
                    Uri uri = Uri.fromFile(file);
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("text/html");
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, data.getTitle());
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(data.getContent()));
                    startActivity(Intent.createChooser(intent, getString(R.string.title_send_email)));
                } else {
                    UtilDialog.showError(this, data.getErrorMsg());
                }
            } else {
                UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
            }
        } else if (apiId == 78) {
            if (object != null) {
                ShareContentData data = (ShareContentData) object;
                if (data.getCode() == 200) {
                    // Opens the SMS app with the server-provided text in the "sms_body" extra.
                    Intent intentsms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                    intentsms.putExtra("sms_body", data.getContent());
                    startActivity(intentsms);
                } else {
                    UtilDialog.showError(this, data.getErrorMsg());
                }
            } else {
                UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
            }
        } else if (apiId == 50) {
            // A FileData reply carries the share count, share flags and the auth level checked by
            // onClick.
            if (object != null) {
                FileData data = (FileData) object;
                if (data.getCode() == 200) {
                    int count = data.getShareCount();
                    shareCmd = data.getCmd();
                    share = data.getShare();
                    auth = data.getAuth();
                    orgShare = data.getOrgShare();
                    enableQuitShare=data.isEnableQuitShare();
                    enableCancelShare=data.isEnableCancelShare();
                    // A count of zero or less hides the badge instead of showing 0.
                    if (count > 0) {
                        mTv_count.setVisibility(View.VISIBLE);
                        mTv_count.setText(count + "");
                    } else {
                        mTv_count.setVisibility(View.GONE);
                    }
                    // Only a successful reply redraws the header; errors leave the previous
                    // display.
                    bindView();
                } else {
                    UtilDialog.showError(this, data.getErrorMsg());
                }
            } else {
                UtilDialog.showNoTitleNoBtnDialog(this, getString(R.string.tip_connect_server_failed));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_NEED_FRRESH:
                if (resultCode == RESULT_OK) {
                    if(data.getBooleanExtra("share_quit", false)){
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                       } else {
                           refresh();
                       }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Home sets RESULT_OK before passing the item to the superclass; refresh reloads the file
     * info; "more share" only shows a "not supported" toast.
     */
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
           case android.R.id.home:
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            break;
            case R.id.btn_refresh:
                refresh();
                break;
            case R.id.btn_more_share:
                Toast.makeText(this, R.string.tip_not_support_function, Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_qr_btn:
                if(auth < 2){
                    Toast.makeText(this, R.string.tip_havent_auth, Toast.LENGTH_SHORT).show();
                } else {
                    Util.createFileQrCode(this, mFullPath);
                }
                break;
            case R.id.share_inner_btn:
                // Team-shared files (orgShare 1) cannot be shared on their own; team-shared
                // folders can.
                if(orgShare == 1 && dir != 1) {
                    Toast.makeText(this, R.string.tip_single_share_team_files_not_allow,Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, ShareMemberActivity.class);
                    intent.putExtra("fullpath", mFullPath);
                    intent.putExtra("mount_id", mMountId);
                    intent.putExtra(ShareActivity.EXTRA_SHARE_TYPE, mShareType);
                    intent.putExtra( "org_share", orgShare);
                    // Started for a result so the member screen can ask this one to refresh or
                    // close.
                    startActivityForResult(intent, REQUEST_CODE_NEED_FRRESH);
                 }
                break;
            case R.id.share_outer_btn:
                if(auth < 2){
                    Toast.makeText(this, R.string.tip_havent_auth, Toast.LENGTH_SHORT).show();
                } else {
                    // The loading dialog stays up until onReceivedData dismisses it.
                    UtilDialog.showDialogLoading(this, getString(R.string.tip_is_preparing_for_data), null);
                    HttpEngine.getInstance().getShareEmail(mFullPath, mMountId, this);
                }
                break;
            case R.id.share_msg_btn:
                if(auth < 2){
                    Toast.makeText(this, R.string.tip_havent_auth, Toast.LENGTH_SHORT).show();
                } else {
                    UtilDialog.showDialogLoading(this, getString(R.string.tip_is_preparing_for_data), null);
                    HttpEngine.getInstance().getShareMessage(mFullPath, mMountId, this);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reads the intent extras again and sends a new file-info request, with the refresh item
     * hidden meanwhile.
     */
    private void refresh() {
        showProgress();
        initData();
    }

    @Override
    public void onRequestEnd(int apiId) {
        
    }

}

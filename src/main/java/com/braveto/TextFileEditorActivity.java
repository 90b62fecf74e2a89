/*
 * Edits plain text, either loaded from a file opened through a view intent or typed as a new file,
 * and saves it as a GBK file in the offline cache. It also uploads the saved file when the file is
 * new or lies under the app's local folder. onCreate picks the mode and records the starting text.
 * The save action and every exit route then compare the editor against that baseline and against
 * the last saved text. isReadFile, isSaved, mSavedTxt, mFullPath and mLocalFileNames are shared by
 * onCreate, showNameDialog, saveFile and showSureToExitDialog.
 */
package com.braveto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;
import com.braveto.util.UtilFile;
import com.braveto.util.UtilOffline;

import java.io.File;

public class TextFileEditorActivity extends BaseSherlockActivity {
	/**
	 * Remote folder that saveFile uploads into; for an opened file it is set only when the path
	 * lies under the local folder, otherwise it stays null.
	 */
	private String mFullPath;

	private EditText mET_content;
	/**
	 * Text as it stood at the end of onCreate; editor content equal to it counts as unedited.
	 */
	private String mOrignTxt;
	private boolean isReadFile;
    private boolean isSaved;
    /**
     * Content written by the last successful save; it is compared only once isSaved is true.
     */
    private String mSavedTxt;
    private boolean isGokuaiPath;  //是否来自快隐个目录下    
    
    /**
     * Names already taken in the target folder, checked by the name dialog; in view mode it starts
     * empty and grows only through saveFile.
     */
    private String[] mLocalFileNames = new String[0];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.txt_saver);
		getSupportActionBar().setIcon(R.drawable.ic_on_bar_file);
		mET_content = (EditText)findViewById(R.id.content_et);
		
		Intent intent = getIntent();
		if(intent.getAction()!=null && intent.getAction().equals(Intent.ACTION_VIEW)){//接收 Intent.ACTION_VIEW 打开文本文件传来的数据
			isReadFile = true;
			// The intent data is parsed as a URI and only its path part is used, so the file is
			// read from local storage and decoded as GBK.
			String filePath = Uri.parse(intent.getDataString()).getPath();
			String txt = UtilFile.readFileData(filePath, "GBK");
			mET_content.setText(txt); 
			String fileName = Util.getPathName(filePath).replace("/", ""); 
			getSupportActionBar().setTitle(fileName);
			String localPath = Config.getLocalFilePath("");
			// Strips the SD card prefix so the folder can be matched inside the incoming path; if
			// the local path were SDCARD_PATH followed by "F/", folder would be "F/".
			String folder = localPath.substring(Config.SDCARD_PATH.length());
			isGokuaiPath = filePath.contains(folder); 
			int indexFolder = filePath.lastIndexOf(folder);
			if(isGokuaiPath){
			// Keeps the part between the local folder and the file name as the remote folder;
			// "/x/F/docs/a.txt" with folder "F/" and name "a.txt" gives "docs/". lastIndexOf picks
			// the last match when the folder name repeats in the path.
			mFullPath = filePath.substring(indexFolder+folder.length(), filePath.length()-fileName.length());
			}
			DebugFlag.logInfo(TextFileEditorActivity.class.getSimpleName(), indexFolder+mFullPath);
		}else{
			getSupportActionBar().setTitle(R.string.title_new_txt_file);
			mFullPath = intent.getStringExtra("fullpath");
			mLocalFileNames = intent.getStringArrayExtra("localPath_filenames");
		}
		// Read after any text is set, so an opened file's content becomes the baseline, while a
		// new file's baseline is whatever the editor starts with.
		mOrignTxt = mET_content.getText().toString();
	}

	/**
	 * 菜单项布局方法
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_txt_saver, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 点击菜单事件处理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			showSureToExitDialog(PRESS_HOME);
			break;
			//点击保存文件
		case R.id.btn_save:
			// An opened file is saved under its title without a prompt. If nothing changed and
			// nothing was saved yet, only the success toast is shown and nothing is written.
			if(!isReadFile){
				//点击保存直接进入文件命名框
				showNameDialog();
			}else{
				if(!isSaved && mOrignTxt.equals(mET_content.getText().toString())){
					UtilDialog.showTopToast(this, R.string.tip_save_success);
				}else{					
					saveFile(getSupportActionBar().getTitle().toString(), mET_content.getText().toString());
				}
			}
			break;
			//点击右上角的“×”
		case R.id.btn_exit:
			showSureToExitDialog(PRESS_CLOSE);
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		showSureToExitDialog(PRESS_BACK);
	}
	
	/**
	 * 根据返回箭头点击或快捷键，点击返回键来弹出不同的提示框
	 * @param pressWhat
	 */
	private static final int PRESS_HOME = 0x01;//点击左上角的“＜”
	private static final int PRESS_CLOSE = 0x02;//点击右上角的“×”
	private static final int PRESS_BACK = 0x03;//点击手机上的返回键
	/**
	 * Each exit route finishes at once when the text is unchanged or matches the last save, and
	 * asks for confirmation otherwise. Home and back also reopen StorageActivity first for files
	 * from the local folder; close never does.
	 */
	private void showSureToExitDialog(int pressWhat) {
		switch(pressWhat){
		//点击左上角的“＜”或手机上的返回键
		case PRESS_HOME:
		case PRESS_BACK:
			//文件未编辑
			if(mET_content.getText().toString().equals(mOrignTxt)){
				if(isGokuaiPath){
					//跳转继续文件管理
					Util.startActivity(this, StorageActivity.class);
				}
				finish();
			}else if(!isSaved || !mET_content.getText().toString().equals(mSavedTxt)){//文件编辑未保存
				new AlertDialog.Builder(TextFileEditorActivity.this)
				.setTitle(R.string.title_file_havent_saved)
				.setMessage(R.string.tip_sure_to_exit_without_saving)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
			}else{//文件编辑完已保存
				if(isGokuaiPath){
					Util.startActivity(this, StorageActivity.class);
				}
				finish();
			}
			break;
		//点击右上角“×”
		case PRESS_CLOSE:
			//文件未编辑
			if(mET_content.getText().toString().equals(mOrignTxt)){
				finish();
			}else if(!isSaved || !mET_content.getText().toString().equals(mSavedTxt)){//文件编辑未保存
				new AlertDialog.Builder(TextFileEditorActivity.this)
				.setTitle(R.string.title_file_havent_saved)
				.setMessage(R.string.tip_sure_to_exit_without_saving)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
			}else{//文件编辑完已保存
				finish();
			}
			break;
		}
	}
	private void showNameDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
        final View textFileView = inflater.inflate(R.layout.alert_dialog_new_txt_file, null);
		final EditText editText = (EditText)textFileView.findViewById(R.id.dialog_new_txt_edit);
		
        new AlertDialog.Builder(this)
        .setTitle(R.string.dialog_new_txt_title)			
        .setView(textFileView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String content = mET_content.getText().toString();
				String fileName = editText.getText().toString();
				
				// A blank entry falls back to the hint shown in the field, which is used
				// unchanged.
				String defautName = editText.getHint().toString();
				
				if (TextUtils.isEmpty(fileName)) {
				    fileName = defautName;
				} else {
				    String fileExtension = UtilFile.getExtension(fileName);
				    // Names whose extension is txt are kept, names without a dot get ".txt"
				    // appended ("notes" becomes "notes.txt"), and names with another extension
				    // such as "a.md" are kept as typed.
				    if (fileExtension.equals("txt")) {
				    } else if (!fileName.contains(".")){
				        fileName = fileName + ".txt";
				    }
				}
				
				//判断重名文件
				for(String name : mLocalFileNames){
					// Exact, case-sensitive match; on a clash nothing is written and the user has
					// to press save again.
					if(name.equals(fileName)){
						UtilDialog.showTopToast(TextFileEditorActivity.this, R.string.tip_same_file_name_exist);
						return;
					}
				}
				
				saveFile(fileName, content);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create()
		.show();
		
	}

	/**
	 * 保存文件，然后自动上传到保管箱指定路径下
	 * @param fileName
	 * @param content
	 */
	private void saveFile(String fileName, String content){
		// The file is always written into the temporary cache directory, and that copy is what
		// gets uploaded; the name is appended directly, so the cache path has to end with a
		// separator already.
		String localPath = UtilOffline.getCacheTempPath();
		//用于上传的本地缓存文件路径（含文件名）
		Uri uri = Uri.fromFile(new File(localPath + fileName));
		
		//保存文件到缓存中
		boolean expetion = UtilFile.writeFileData(localPath + fileName, content, "GBK");
		// The result is treated as an error flag: false means the write succeeded.
		if (!expetion) {
		    // Opened files outside the local folder are only written to the cache; new files and
		    // files under the local folder are also queued for upload to mFullPath.
		    if (isGokuaiPath || !isReadFile) {
		        //上传到保管箱
		        if (GKApplication.getInstance().getPoolManagerStatus()) {
		        	GKApplication.getInstance().resumePoolManager();
		        }
		        HttpEngine.getInstance().uploadFile(HttpEngine.getInstance().getMountId(), mFullPath, uri, 0);
		    }
		    isSaved = true;
		    mSavedTxt = content;
		    // Grows the name list by one, so a later dialog save under the same name is reported
		    // as a duplicate; three names become four, with fileName last.
		    String[] tmp = new String[mLocalFileNames.length+1];
		    for(int i=0; i< mLocalFileNames.length; i++){
		    	tmp[i] = mLocalFileNames[i];
		    }
		    
		    tmp[tmp.length-1] = fileName;
		    mLocalFileNames = tmp;
		    UtilDialog.showTopToast(TextFileEditorActivity.this, R.string.tip_save_success);
		} else {
		    UtilDialog.showTopToast(TextFileEditorActivity.this, R.string.tip_save_with_exception);
		}
	}
	
}

/*
 * Binds each row of a transfer cursor to a list row with an icon, either a progress bar or a
 * finished line, and a title. Columns are read by fixed index: 0 for the id, 3 for the time, 5 for
 * status, 6 for title, 8 and 9 for current and total bytes, and 13 for type. Both the delete and
 * reload buttons carry the row id as their tag and route to onClick, which passes the id to
 * NetManager.deleteNetItem or NetManager.setItemReload. bindView sets icons in a switch on type,
 * then sets progress for unfinished rows in a second check.
 */
package com.braveto.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.braveto.R;
import com.braveto.net.NetManager;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;

public class TransManagerAdapter extends ResourceCursorAdapter implements View.OnClickListener{

	/** 用于重载和删除 **/
	private Context mContext;

	public TransManagerAdapter(Context context, int layout, Cursor c) {
		super(context, layout, c);
		mContext = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView btDel = (ImageView) view.findViewById(R.id.download_delete);
		ImageView btReLoad = (ImageView) view.findViewById(R.id.download_reload);
		btReLoad.setClickable(false);
		btDel.setClickable(false);
		btReLoad.setOnClickListener(this);
		btDel.setOnClickListener(this);
		// The id is boxed as a Long so onClick can cast the tag back.
		btDel.setTag(cursor.getLong(0));
		btReLoad.setTag(cursor.getLong(0));

		int type = cursor.getInt(13);
		int status = cursor.getInt(5);
		String title = cursor.getString(6);
		long currentBytes = cursor.getLong(8);
		long totalBytes = cursor.getLong(9);
		long lastModDate = cursor.getLong(3) / 1000;
		cursor.getInt(15);
		ImageView icon = (ImageView) view.findViewById(R.id.download_icon);
		FrameLayout progress_layout = (FrameLayout) view.findViewById(R.id.download_progress_layout);
		ProgressBar progress_bar = (ProgressBar) view.findViewById(R.id.download_progress);
		TextView progress_text = (TextView) view.findViewById(R.id.progress_text);
		TextView error_text = (TextView) view.findViewById(R.id.complete_date);

		DebugFlag.logInfo(getClass().getSimpleName()," id:"+cursor.getLong(0)+"type:"+type+" status:"+status);

		// Reload starts visible and is hidden for downloads and for finished uploads. Failed and
		// unfinished uploads keep it, as do rows of any other type.
		btReLoad.setVisibility(View.VISIBLE);
		// type: 1 下载, 2 上传; status: 2 等待, 4 完成, 5 失败
		switch (type) {
		case 1:
			btReLoad.setVisibility(View.INVISIBLE);
			if (status == 4 || status == 5) {
				if(status == 5){
					icon.setImageResource(R.drawable.ic_fail);
				}else
					icon.setImageResource(R.drawable.ic_finish);
				// 隐藏下载中的进度条
				progress_layout.setVisibility(View.GONE);
				// 显示下载完毕的文字
				error_text.setVisibility(View.VISIBLE);
				error_text.setText(Util.formateTime(lastModDate)+" | "+  Util.formatFileSize(mContext, totalBytes));
			} else {
				icon.setImageResource(R.drawable.ic_download);
			}
			break;

		case 2:
			if (status == 4 || status == 5) {
				if(status == 5){
					icon.setImageResource(R.drawable.ic_fail);
				}else{
					icon.setImageResource(R.drawable.ic_finish);
					btReLoad.setVisibility(View.INVISIBLE);
				}
				// 隐藏进度条
				progress_layout.setVisibility(View.GONE);
				// 显示完毕的文字
				error_text.setVisibility(View.VISIBLE);
				error_text.setText(Util.formateTime(lastModDate)+" | "+  Util.formatFileSize(mContext, totalBytes));
			} else {
				icon.setImageResource(R.drawable.ic_upload);
			}
			break;

		}

		// Rows are recycled, so unfinished rows must set the progress layout and the finished text
		// back to their own visibility, undoing what a finished row set.
		if (1 == type || 2 == type) {
			if(status != 4 && status != 5){
				progress_layout.setVisibility(View.VISIBLE);				
				error_text.setVisibility(View.GONE);

				// A waiting upload shows an endless bar with the compressing text instead of a
				// byte count.
				if(status == 2 &&  2 == type){
					progress_bar.setIndeterminate(true);
					progress_text.setText(R.string.tip_is_compressing);
				} else {
					StringBuilder sb =new StringBuilder();
					if (totalBytes > 0) {
						// Multiplying in long before dividing gives a whole-number percent; for
						// example, 512 of 2048 bytes gives 25. A total of zero or less skips the
						// division, leaves the text empty and makes the bar indeterminate.
						int progress = (int) ((currentBytes * 100) / totalBytes);
						sb.append(progress);
						sb.append("%");
						sb.append("  ");
						sb.append(Formatter.formatFileSize(mContext, currentBytes));
						sb.append("/");
						sb.append(Formatter.formatFileSize(mContext, totalBytes));
						sb.append(" ");
						progress_bar.setIndeterminate(false);
						progress_bar.setProgress(progress);

					} else {
						progress_bar.setIndeterminate(true);
					}
					progress_text.setText(sb.toString());
				}
			}
		}

		TextView title_text = (TextView) view.findViewById(R.id.download_title);
		title_text.setText(title);

	}

	/**
	 * Maps reason 6 to the canceled key and every other value to the generic error key.
	 */
	public static String getErrorText(int missReason) {
		String errorText = null;

		switch (missReason) {
		case 6:
			errorText = "download_canceled";
			break;

		default:
			errorText = "download_error";
			break;
		}

		return errorText;
	}

	@Override
	public void onClick(View v) {
		Object obj = v.getTag();
		if(obj!=null){
			// The tag is the Long row id set in bindView; views without a tag are ignored.
			long id = (Long)obj;
			switch (v.getId()) {
			case R.id.download_reload:
				NetManager.setItemReload(mContext, id);
				break;
			case R.id.download_delete:
				NetManager.deleteNetItem(mContext, id);
				break;
			default:
				break;
			}
		}
	}

}

/*
 * Uploads one stored item to the server in 64 KB chunks and records progress in the item's
 * content-provider row. run first calls HttpEngine.addFile with the file hash and size; when that
 * reports state 1, nothing is sent. Otherwise upload_init opens a session on the server that
 * addFile named, upload_part PUTs each chunk with its byte range and CRC32, and upload_finish
 * closes the session. The server and session fields are shared by these helpers and are refreshed
 * on 5xx or 401 answers. Pause and stop are checked before each chunk, and images can first be
 * recompressed into a temp file.
 */
package com.braveto.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.braveto.Config;
import com.braveto.GKApplication;
import com.braveto.HttpEngine;
import com.braveto.data.FileOperationData;
import com.braveto.util.DebugFlag;
import com.braveto.util.URLEncoder;
import com.braveto.util.Util;
import com.braveto.util.UtilFile;
import com.braveto.util.UtilOffline;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UploadRunnable extends NetRunnable {

    private static final String LOG_TAG = UploadRunnable.class.getSimpleName();
	private static final String TAG = "UploadThread";
	private static final String URL_UPLOAD_INIT = "/upload_init";
	private static final String URL_UPLOAD_PART = "/upload_part";
	private static final String URL_UPLOAD_FINISH = "/upload_finish";
	private static final String URL_UPLOAD_ABORT = "/upload_abort";
    /**
     * range_start in run counts chunks of this size, not bytes.
     */
    private static final int RANG_SIZE = 65536; // 64K

	DBItemInfo mInfo;
	/**
	 * Filled from addFile and upload_init. Every request URL starts with server, and every part,
	 * finish and abort request carries session as a header.
	 */
	String server = "";
	String session = "";
	Context mContext;

	public UploadRunnable(Context context, DBItemInfo info) {
		mContext = context;
		mInfo = info;
		DebugFlag.logInfo(TAG, "info is:" + mInfo.toString());
	}

	@Override
	public void run() {
		// Only items with mSync 0 get a notification entry and the completion broadcast.
		if (mInfo.mSync == 0) {
			NotifyManager.getInstance().addNotificationItem(mInfo.mId);
		}

         // For example, mServerPath "docs" and mFileName "a.txt" give "docs/a.txt"; an empty
         // server path leaves the bare name.
         String fullpath = mInfo.mFileName;
         if (mInfo.mServerPath.length() > 0) {
             fullpath = mInfo.mServerPath + File.separator + fullpath;
         }
         BufferedInputStream bis = null;
         InputStream in = null;
         // 上传文件
         try {
             Uri fileuri = Uri.parse(mInfo.mUri);
             // 获得文件hash和大小
             UtilFile.FileInfo fileinfo = UtilFile.getFileInfo(mContext, fileuri);
             String filename = fileinfo.filename;
             String filehash = fileinfo.filehash;
             long filesize = fileinfo.filesize;
             // Set before any compression, so mTotalBytes keeps the original size even when a
             // smaller temp copy is uploaded.
             mInfo.mTotalBytes = filesize;
             boolean isImg = false;
             for (String extent : UtilFile.IMG) {
                 if (UtilFile.getExtension(filename).equalsIgnoreCase(extent)) {
                     isImg = true;
                     break;
                 }
             }
             // 更新数据库中的文件大小
             FileOperationData dFileOperation;
             Uri uri = Uri.parse(DatabaseColumns.NetColumns.CONTENT_URI + "/" + mInfo.mId);
             ContentValues values = new ContentValues();
             // The decoded image is written to the cache under the same name and rehashed. mInfo's
             // uri is then switched to that copy, so the stream opened later reads the compressed
             // file; fullpath still comes from mFileName.
             if (isImg && Config.getCompressUploadStatus(mContext)){
                 String imgPath = URLUtil.isFileUrl(mInfo.mUri)?Uri.parse(mInfo.mUri).getPath():Util.getRealPathFromURI(Uri.parse(mInfo.mUri));
                 Bitmap bitmap = Util.decodeSampledBitmapFromFile(new File(imgPath));
                 String tempPath = UtilOffline.getCacheTempPath() + filename;
                 Util.bitmapToFile(bitmap, tempPath);
                 Uri tempUri = Uri.fromFile(new File(tempPath));
                 UtilFile.FileInfo f = UtilFile.getFileInfo(mContext, tempUri);
                 filehash = f.filehash;
                 filename = f.filename;
                 filesize = f.filesize;
                 mInfo.setUri(tempUri.toString());
                 values.put("status", 2);
                 DebugFlag.logInfo(this.getClass().getSimpleName(), "status:2");
             }
             // "total" gets the size actually sent, which differs from mTotalBytes after
             // compression.
             values.put("total", filesize);
             GKApplication.getInstance().getContentResolver().update(uri, values, null, null);

             long range_start, range_end;
             // 1 判断秒传是否成功
             dFileOperation = HttpEngine.getInstance().addFile(mInfo.mMountId, fullpath, filehash, filesize, mContext);
             // A null result or a non-200 code ends in the catch and, unless stopped, in
             // setItemError. A non-blank server message is first posted to the app handler as what
             // 1.
             if (dFileOperation == null) {
				throw new Exception();
			}
			if (dFileOperation.getCode() != 200) {
				if (!TextUtils.isEmpty(dFileOperation.getErrnoMsg().trim())) {
					Message msg = new Message();
					msg.obj = dFileOperation.getErrnoMsg();
					msg.what = 1;
					GKApplication.getInstance().getHandler().sendMessage(msg);
				}
				throw new Exception();
			}

             // 判断服务器中的文件是否和本地一致
             if (dFileOperation.getState() == 1) {
                 // 服务器中的文件和本地是一致的
             } else {
                 // 服务器中的文件和本地不一致
                 server = dFileOperation.getServer();
                 // Uses the server just read and sets session, which the next update stores with
                 // status 3.
                 upload_init(dFileOperation.getHash(), filename, fullpath, filehash, filesize);

                 values.clear();
                 values.put("status", 3);
                 values.put("upload_server", server);
                 values.put("upload_session", session);
                 // 更新状态为running
                 GKApplication.getInstance().getContentResolver().update(uri, values, null, null);
                 // file: uris are opened as plain files. Other uris try Util.getSysInputStream
                 // first and fall back to the content resolver when it returns null.
                 if (URLUtil.isFileUrl(mInfo.mUri)) {
                     in = new FileInputStream(Uri.parse(mInfo.mUri).getPath());
                 } else {
                     in = Util.getSysInputStream(mContext, Uri.parse(mInfo.mUri));
                     if (in == null) {
                         in = mContext.getContentResolver().openInputStream(Uri.parse(mInfo.mUri));
                     }
                 }
                 bis = new BufferedInputStream(in);

                 long data_length;
                 byte[] buf = new byte[RANG_SIZE];
                 CRC32 crc = new CRC32();
                 Bundle result;
                 int resultCode;
                 range_start = 0;
                 // The readlimit is one chunk, so after reading a full chunk, reset() still
                 // returns to its first byte. The mark moves forward only after a 200.
                 bis.mark(RANG_SIZE);
                 while ((data_length = readChunk(bis, buf)) != -1) {
                     // 暂停使用
                     mPauseLock.lock();
                     // Blocks while isPaused is true. An InterruptedException ends the wait and
                     // the loop goes on.
                     try {
                         while (isPaused) {
                             mUnpaused.await();
                         }
                     } catch (InterruptedException ie) {
                     } finally {
                         mPauseLock.unlock();
                     }
                     // 强制终止线程使用，终止上传
                     if (isStop()) {
                         // upload_abort tells the server and marks the item canceled. The catch
                         // then sees isStop() and returns without setItemError.
                         upload_abort();
                         throw new Exception();
                     }
                     // Chunk k covers bytes k*65536 to (k+1)*65536-1; for example, k = 2 gives
                     // 131072-196607. For a 150000-byte file that end is clipped to 149999, and
                     // length_end = 150000 - 131072 = 18928.
                     range_end = (range_start + 1) * RANG_SIZE - 1;
                     long crc32;
                     if (range_end >= filesize) {
                         range_end = filesize-1;
                         int length_end = (int) (filesize-(range_start*RANG_SIZE));
                         // Only the valid part is hashed, because buf still holds bytes of the
                         // previous chunk past data_length.
                         byte[] buf_end = new byte[length_end];
                         System.arraycopy(buf, 0, buf_end, 0, length_end);
                         crc.update(buf_end);
                         crc32 = crc.getValue();
                     } else {
                         crc.update(buf);
                         crc32 = crc.getValue();
                     }
                     // Reset so that each chunk's CRC covers that chunk alone.
                     crc.reset();

                     // The entity length data_length keeps the stale tail of buf from being sent.
                     // The range header reads like "131072-149999".
                     result = upload_part((range_start * RANG_SIZE) + "-" + range_end, new ByteArrayInputStream(buf), data_length, crc32);
                     resultCode = result.getInt("code");
                     if (resultCode == 200) {
                         bis.mark(RANG_SIZE);
                         range_start = range_start + 1;
                         values.clear();
                         // "current" stores the last byte index sent, not a byte count; for
                         // example, 65535 after the first chunk.
                         values.put("current", range_end);
                         values.put("status", 3);
                         GKApplication.getInstance().getContentResolver().update(uri, values, null, null);
                         System.gc();
                     } else if (resultCode == 202) {
                         // Leaves the loop early, after which upload_check still sends
                         // upload_finish.
                         break;
                     } else if (resultCode >= 500) {
                         // 访问的临时服务器出错，重新获取服务器
                         upload_server(filesize, fullpath, filehash);
                         // Gets a new server from addFile but keeps the same session and
                         // range_start, so the chunk is read and sent again.
                         bis.reset();
                     } else if (resultCode == 401) {
                         // 会话ID错误，重新初始化上传
                         upload_init(dFileOperation.getHash(), filename, fullpath, filehash, filesize);
                         // Gets a new session from upload_init, and the same chunk is resent under
                         // it.
                         bis.reset();
                     } else if (resultCode == 409) {
                         // 请求范围不符合要求
                         JSONObject upload_info = new JSONObject(result.getString("response"));
                         // 获取服务端返回希望的起始位置
                         long expect_range_start = Long.parseLong(upload_info.optString("expect"));
                         // The expected offset must fall on a chunk boundary at or after the
                         // current chunk. For example, range_start 1 and expect 196608 reset to
                         // byte 65536, skip 131072 bytes and set range_start to 3.
                         if (expect_range_start % RANG_SIZE != 0 || expect_range_start < range_start * RANG_SIZE) {
                             throw new Exception();
                         }
                         // The mark stands at the current chunk, so the skip is counted from there.
                         bis.reset();
                         bis.skip(expect_range_start - range_start * RANG_SIZE);
                         range_start = expect_range_start / RANG_SIZE;
                     } else {
                         // 其他错误，终止上传
                         throw new Exception();
                     }
                 }
                 // 服务器校验
                 upload_check(bis, filesize);
             }
             
         // 标记上传成功
         NetManager.setItemSuccess(mContext, mInfo.mId, filesize);
		 // The success mark just before this is also reached when addFile reported state 1, so an
		 // item the server already holds completes without any data being sent.
		 if (mInfo.mSync == 0) {
			 Intent intent = UIConstant.createUploadComplete(mInfo);
			 GKApplication.getInstance().sendBroadcast(intent);
		 }
		 
		 } catch (Exception e) {
			 // A stop flag set before the failure makes it a plain exit rather than an error.
			 if (isStop()) {
				 // 正常退出，不用处理
				 return;
			 }
			 NetManager.setItemError(mContext, mInfo.mId);
		 } finally {
			if (in != null || bis != null) {
				try {
					if (in != null) {
						in.close();
					}
					if (bis != null) {
						bis.close();
					}
				} catch (IOException ioe) {
				}
			}
			System.gc();
		 }
	}

	/**
	 * Any code other than 200 from upload_finish throws to run's catch; this includes a missing
	 * code, which reads as 0.
	 */
	private void upload_check(BufferedInputStream bis, long filesize) throws Exception {
		// 完成后做服务端校验
		Bundle resultBundle = upload_finish();
		if (resultBundle.getInt("code") != 200) {
			throw new Exception();
		}
	}

	/**
	 * Fills buf until it is full or the stream ends; returns -1 only when nothing was read.
	 */
	private static int readChunk(InputStream is, byte[] buf) throws IOException {
		int total = 0;
		// One read may return fewer bytes than asked, so it loops. A short count therefore means
		// the stream ended, and run treats it as the last chunk: 150000 bytes read as 65536,
		// 65536, 18928, then -1.
		while (total < buf.length) {
			int n = is.read(buf, total, buf.length - total);
			if (n == -1) {
				break;
			}
			total += n;
		}
		return total == 0 ? -1 : total;
	}

	/**
	 * Repeats addFile only to pick up a new server; session is left as it is.
	 */
	private void upload_server(long filesize, String fullpath, String filehash) {
		FileOperationData dFileOperation = HttpEngine.getInstance().addFile(mInfo.mMountId, fullpath, filehash,
				filesize, mContext);
		server = dFileOperation.getServer();
	}

	/**
	 * Sends path hash, URL-encoded file name, file hash, size and token as headers. A 200 stores
	 * the session from the JSON reply. A 5xx fetches a new server and calls this method again,
	 * repeating until a code below 500 comes back; any other code throws.
	 */
	private void upload_init(String pathhash, String filename, String fullpath, String filehash, long filesize)
			throws Exception {
		String url = server + URL_UPLOAD_INIT;
		ArrayList<NameValuePair> headParams = new ArrayList<NameValuePair>();
		headParams.add(new BasicNameValuePair("x-gk-upload-pathhash", pathhash));
		headParams.add(new BasicNameValuePair("x-gk-upload-filename", URLEncoder.encodeUTF8(filename)));
		headParams.add(new BasicNameValuePair("x-gk-upload-filehash", filehash));
		headParams.add(new BasicNameValuePair("x-gk-upload-filesize", String.valueOf(filesize)));
		headParams.add(new BasicNameValuePair("x-gk-token", HttpEngine.getInstance().getToken()));

		Bundle resultBundle = NetConnection.sendRequest(url, "POST", null, headParams);
		if (resultBundle.getInt("code") == 200) {
			JSONObject upload_info = new JSONObject(resultBundle.getString("response"));
			// 保存上传会话
			session = upload_info.optString("session");
		} else if (resultBundle.getInt("code") >= 500) {
			upload_server(filesize, fullpath, filehash);
			upload_init(pathhash, filename, fullpath, filehash, filesize);
		} else
			throw new Exception();
	}

	/**
	 * Builds a fresh client per chunk with 30 s connect and read timeouts, and shuts it down in
	 * finally along with the data stream. On any exception the bundle has no "code", so run's
	 * getInt reads 0 and takes the throwing else branch.
	 */
	private Bundle upload_part(String range, InputStream data, long datalength, long crc32) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPut httpput = new HttpPut(server + URL_UPLOAD_PART);
		HttpResponse response;
		Bundle returns = new Bundle();
		try {
			httpput.addHeader("Connection", "Keep-Alive");
			httpput.addHeader("x-gk-upload-session", session);
			httpput.addHeader("x-gk-upload-range", range);
			httpput.addHeader("x-gk-upload-crc", String.valueOf(crc32));
			httpput.setEntity(new InputStreamEntity(data, datalength));
			response = httpclient.execute(httpput);
			returns.putInt("code", response.getStatusLine().getStatusCode());
			returns.putString("response", EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
			DebugFlag.logNet(LOG_TAG, "upload_part(): Exception is: " + e.toString());
		} finally {
			if (data != null) {
				try {
					data.close();
				} catch (IOException e) {
					DebugFlag.logNet(LOG_TAG, "upload_part(): Exception is: " + e.toString());
				}
			}
			httpclient.getConnectionManager().shutdown();
		}
		return returns;
	}

	/**
	 * 完成通知
	 */
	private Bundle upload_finish() {
		// Returns the raw bundle, and upload_check judges its code.
		String url = server + URL_UPLOAD_FINISH;
		ArrayList<NameValuePair> headParams = new ArrayList<NameValuePair>();
		headParams.add(new BasicNameValuePair("x-gk-upload-session", session));

		return NetConnection.sendRequest(url, "POST", null, headParams);
	}

	/**
	 * 中止通知
	 */
    public void upload_abort() {
		// The item is marked canceled whatever the server answers to the abort request.
		String url = server + URL_UPLOAD_ABORT;
		ArrayList<NameValuePair> headParams = new ArrayList<NameValuePair>();
		headParams.add(new BasicNameValuePair("x-gk-upload-session", session));
		NetConnection.sendRequest(url, "POST", null, headParams);
        NetManager.setItemCanceled(mContext, mInfo.mId);
    }
    
	@Override
	public int hashCode() {
		return (int) mInfo.mId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UploadRunnable && mInfo.mId == ((UploadRunnable) o).mInfo.mId;
	}

	@Override
	long getRunnableId() {
		return mInfo.mId;
	}
}

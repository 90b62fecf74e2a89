/*
 * Loads list images on background threads and hands each result to a listener on the handler's
 * thread. Each loadImage call starts its own thread, which waits on a shared monitor while loading
 * is paused. It then loads only while firstLoad is set or its position lies inside the load range.
 * Local image and video thumbnails come from thumbnail files or are decoded on the spot, and other
 * types come from loadImageFromUrl with a disk cache on external storage. Every result is kept in
 * a URL-keyed map of soft references. The usual cycle is lock() while scrolling, then setLoadLimit
 * and unlock(), and restore() to load all positions again.
 */
package com.braveto.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.braveto.Config;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *@file SyncImageLoader
 *@brief 异步加载图片工具，支持从本地和网络读取，自带缓存功能
 *
 */
public class SyncImageLoader{
    /**
     * The type picks the path: the two local thumbnail types go to loadLocalThumbNail, and every
     * other value goes to the network. FILE, MEMBER and LEFT_EXTEND also pick the disk cache
     * folder, while any other type leaves the cache path empty.
     */
    public static final int IMAGE_TYPE_FILE = 0;
    public static final int IMAGE_TYPE_MEMBER = 1;
    public static final int IMAGE_TYPE_LOCAL_IMAGE_THUMBNAIL = 2;
    public static final int IMAGE_TYPE_LOCAL_VIDEO_THUMBNAIL = 3;
    public static final int IMAGE_TYPE_LEFT_EXTEND = 4;
    /**
     * Sent as the Referer header on every HTTP image download.
     */
    private static final String HTTPREFERER = "http://www.filecloud.example";
    /**
     * Worker threads wait on this monitor while mAllowLoad is false, and unlock() wakes all of
     * them with notifyAll.
     */
    private Object lock = new Object();// 锁对象
    /**
     * Worker threads read this before loading, and the posted callbacks read it before delivering,
     * so false both pauses new loads and drops results that are already on their way.
     */
    private boolean mAllowLoad = true;// 是否允许加载图片
    /**
     * While true, the position range is ignored and every request loads. lock() clears it and
     * restore() sets it again.
     */
    private boolean firstLoad = true;// 是否第一次加载
    /**
     * Inclusive lower bound checked only after firstLoad is cleared. Both bounds start at 0, so
     * before the first setLoadLimit only position 0 passes.
     */
    private int mStartLoadLimit = 0;//开始加载图片的位置
    /**
     * Inclusive upper bound, paired with mStartLoadLimit.
     */
    private int mStopLoadLimit = 0;//停止加载图片的位置

    // 缓存已经下载过的图片
    private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
    /**
     * Every listener callback is posted through this handler, so the callbacks run on the thread
     * that built the loader. The no-argument Handler needs that thread to have a Looper, usually
     * the UI thread.
     */
    final Handler handler = new Handler();

    /**
     * @brief 设置图片可载入的范围
     */
    public void  setLoadLimit(int startLoadLimit,int stopLoadLimit){

        // A reversed range is ignored and the previous limits stay. For example, setLoadLimit(10,
        // 5) changes nothing.
        if(startLoadLimit > stopLoadLimit){
            return;
        }
        mStartLoadLimit = startLoadLimit;
        mStopLoadLimit = stopLoadLimit;
        DebugFlag.logInfo(getClass().getSimpleName(), "start:" + mStartLoadLimit + " end:" + mStopLoadLimit);
    }

    /**
     * @brief 恢复加载图片
     */
    public void restore(){
        // With firstLoad set again, requests load whatever their position until lock() is called.
        // It is set before unlock() wakes the threads waiting since a lock(), so they load too.
        firstLoad = true;
        unlock();
    }
    /**
     * @brief 锁住加载图片
     */
    public void lock(){
        // Threads started after this point wait in run(). Threads already past the wait still
        // load, but their posted callbacks are skipped while mAllowLoad is false. Clearing
        // firstLoad means that after unlock only positions inside the range load.
        mAllowLoad = false;
        firstLoad = false;
    }

    /**
     * @brief 唤醒加载
     */
    public void unlock(){
        // The flag is set before notifyAll, so woken threads see true when they check it again
        // after wait returns.
        mAllowLoad = true;
        // notifyAll must be called while holding the monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (lock) {
            DebugFlag.logInfo(getClass().getSimpleName(), "notifyAll");
            lock.notifyAll();
        }
    }
    /**
     * @brief 读取缓冲图片，未缓存时返回null
     * @param mImageUrl 图片路径
     *
     */
    public Drawable loadCacheImage(String mImageUrl){

        // Returns null both when no entry exists and when the garbage collector has cleared the
        // softly referenced drawable.
        Drawable drawable = null;
        SoftReference<Drawable> softReference = cacheEntry(mImageUrl);
        if (softReference != null) {
            drawable = softReference.get();
        }

        return drawable;
    }

    /**
     * Loader threads put into imageCache under its lock, so every read takes the lock too.
     */
    private SoftReference<Drawable> cacheEntry(String url) {
        synchronized (imageCache) {
            return imageCache.get(url);
        }
    }

    /**
     * 内部加载图片
     */
    public void loadImage (final Integer position, final String imageUrl,
                           final OnImageLoadListener listener, final int imageType){

        final Integer mt = position;
        final String mImageUrl = imageUrl;
        final OnImageLoadListener mListener = listener;
        // 开启线程去下载图片
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The wait is an if, not a loop. After an interrupt or a wakeup the thread goes
                // straight to the checks below, and if mAllowLoad is still false it loads nothing
                // and calls no listener.
                synchronized (lock) {
                    if(!mAllowLoad){
                        try {
                            DebugFlag.logInfo(getClass().getSimpleName(), "mt:" + mt + ",lock wait");
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // First-load mode: the position is not checked at all.
                if(mAllowLoad && firstLoad){
                    if(imageType == IMAGE_TYPE_LOCAL_IMAGE_THUMBNAIL
                            || imageType == IMAGE_TYPE_LOCAL_VIDEO_THUMBNAIL){
                        //加载本地图片和视频缩略图
                        loadLocalThumbNail(mImageUrl, mt, mListener, imageType);
                    }
                    else{
                        //加载网络图片
                        loadImage(mImageUrl, mt, mListener, imageType);
                    }
                }
                else if (mAllowLoad && mt <= mStopLoadLimit && mt >= mStartLoadLimit) {
                    // Positions outside the inclusive range get no callback at all, neither
                    // onImageLoad nor onError. With a range of 3..8, position 9 is silently
                    // dropped.
                    if(imageType == IMAGE_TYPE_LOCAL_IMAGE_THUMBNAIL
                            || imageType == IMAGE_TYPE_LOCAL_VIDEO_THUMBNAIL){
                        //加载本地图片和视频缩略图
                        loadLocalThumbNail(mImageUrl, mt, mListener, imageType);
                    }
                    else{
                        //加载网络图片
                        DebugFlag.logInfo(getClass().getSimpleName(), "imagePosition:" + mt);
                        loadImage(mImageUrl, mt, mListener, imageType);
                    }
                }
            }
        }).start();
    }

    private void loadLocalThumbNail(final String contentUrl, final Integer mt,
    		final OnImageLoadListener listener, final int imageType) {
        // A live memory-cache hit is posted at once and returns, so no file is decoded.
        SoftReference<Drawable> softReference = cacheEntry(contentUrl);
        if (softReference != null) {
            final Drawable d = softReference.get();
            if (d != null) {
                handler.post(new Runnable() {
                    public void run() {
                        if(mAllowLoad){
                            listener.onImageLoad(mt, d);
                        }
                    }
                });
                return;
            }
        }

        //加载视频和图像略缩图
        Bitmap bitmap;
        // Stays empty when contentUrl is already a thumbnail path, and that empty path is what
        // bitmapToFile receives below.
        String thumbNailPath = "";
        if (imageType == IMAGE_TYPE_LOCAL_IMAGE_THUMBNAIL) {
            // Contains what convertToThumbnailPath gives for an empty name: the file is treated as
            // a thumbnail itself and decoded directly.
            if(contentUrl.contains(Util.convertToThumbnailPath(""))){
                bitmap = BitmapFactory.decodeFile(contentUrl);
            }
            else{
                thumbNailPath = Util.getThumbPathFromImagePath(contentUrl);

                // The stored thumbnail file is tried first. Only when it is missing or cannot be
                // decoded is a preview built from the content URI.
                bitmap = BitmapFactory.decodeFile(thumbNailPath);
                if (bitmap == null) {
                    bitmap = Util.getPreview(Uri.parse(contentUrl), 150);
                    if (bitmap != null) {
                        // The preview is cropped from its top-left corner to at most 128 by 128,
                        // not scaled. A 150x100 preview becomes the 128x100 region starting at
                        // (0,0).
                        int w = 0;
                        if (bitmap.getWidth() > 128) {
                            w = 128;
                        } else {
                            w = bitmap.getWidth();
                        }
                        int h = 0;
                        if (bitmap.getHeight() > 128) {
                            h = 128;
                        } else {
                            h = bitmap.getHeight();
                        }
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h);
                    }
                }
            }

        } else {
            // Videos also try the stored thumbnail file first, then generate a MICRO_KIND
            // thumbnail from the video file.
            thumbNailPath = Util.getThumbPathFromVideoPath(contentUrl);

            bitmap = BitmapFactory.decodeFile(thumbNailPath);
            if (bitmap == null) {
                bitmap = ThumbnailUtils.createVideoThumbnail(contentUrl,
                        MediaStore.Video.Thumbnails.MICRO_KIND);
            }
        }

        if (bitmap != null) {
            // Writes the bitmap to the thumbnail path so that the next decodeFile finds it. This
            // runs even when the bitmap was just read from that same file.
            Util.bitmapToFile(bitmap, thumbNailPath);
        }

        // When every decode failed the drawable can be null. A null is not cached but is still
        // passed to the listener.
        final Drawable drawable = Util.bitmapDrawable(bitmap);

        if (drawable != null) {
            synchronized (imageCache) {
                // The first writer wins: if another thread cached this URL meanwhile, that entry
                // stays, and this thread still delivers its own drawable.
                if (imageCache.get(contentUrl) == null) {
                    imageCache.put(contentUrl, new SoftReference<Drawable>(drawable));
                }
            }
        }

        // mAllowLoad is checked when the handler runs this, so a lock() between the load and the
        // delivery drops the result.
        handler.post(new Runnable() {
            public void run() {
                if(mAllowLoad){
                    listener.onImageLoad(mt, drawable);
                }
            }
        });
    }

    private void loadImage(final String imageUrl, final Integer mt,
                           final OnImageLoadListener listener, final int imageType){

        // Same memory-cache shortcut as for local thumbnails.
        SoftReference<Drawable> softReference = cacheEntry(imageUrl);
        if (softReference != null) {
            final Drawable d = softReference.get();
            if (d != null) {
                handler.post(new Runnable() {
                    public void run() {
                        if(mAllowLoad){
                            listener.onImageLoad(mt, d);
                            DebugFlag.logInfo(getClass().getSimpleName(), "loadImage,imageCache," +
                                    "position" + mt);
                        }
                    }
                });
                return;
            }
        }
        //加载网络图片
        try {
            // Can return null, for example for a URL under 38 characters. A null is not cached but
            // still goes to onImageLoad.
            final Drawable d = loadImageFromUrl(imageUrl, imageType);
            if (d != null) {
                synchronized (imageCache) {
                    if (imageCache.get(imageUrl) == null) {
                        imageCache.put(imageUrl, new SoftReference<Drawable>(d));
                        DebugFlag.logInfo(getClass().getSimpleName(), "loadImage,loadUrl," +
                                "position" + mt);
                    }
                }
            }
            handler.post(new Runnable() {
                public void run() {
                    if(mAllowLoad){
                        listener.onImageLoad(mt, d);
                    }
                }
            });
        } catch (IOException e) {
            // Only an IOException reaches onError. It is posted without the mAllowLoad check, so
            // errors arrive even while loading is paused.
            handler.post(new Runnable() {
                public void run() {
                    listener.onError(mt);
                }
            });
            e.printStackTrace();
        }

    }
    /**
     * @brief 加载网络图片
     * @param url 图片路径
     * @param imageType 图片类型
     *
     */
    public static Drawable loadImageFromUrl(String url, int imageType) throws IOException {
        // Returns null without any I/O for a null URL or one shorter than 38 characters. The
        // MEMBER branch also uses 38 as its substring offset, so a 40-character URL is cached
        // under its last 2 characters plus ".jpg".
        if( null == url || 0 == url.length() || url.length() < 38){
            return null;
        }
        Drawable d = null;
        String cachePath = "";
        String cacheFolder = "";
        // With external storage mounted, images go through the disk cache. Otherwise they are read
        // straight from the URL with nothing stored.
        if(Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
            // FILE images are cached under the value of the URL's filehash query parameter.
            if(imageType == IMAGE_TYPE_FILE){
                cacheFolder = UtilOffline.getCachePath()
                        + ".thumbnail/";
                cachePath = cacheFolder
                        + Uri.parse(url).getQueryParameter("filehash")
                        + ".jpg";
                Config.createThumbNailPath();
            } else if (imageType == IMAGE_TYPE_MEMBER){
                cacheFolder = UtilOffline.getCachePath()
                        + ".contacts_and_group/";
                cachePath = cacheFolder
                        + url.substring(38) + ".jpg";
                Config.createContactsAndGroupPath();
            } else if(imageType == IMAGE_TYPE_LEFT_EXTEND){
                cacheFolder = UtilOffline.getCachePath()
                        + ".extendmenu/";
                cachePath = cacheFolder
                        + Util.getPathName(url);
                Config.createExtendMenuIconPath();
            }
            File f = new File(cachePath);
            // Compares canonical paths, so a name taken from the URL that resolves outside the
            // cache folder, such as one containing ../, returns null before any read or write. The
            // check is skipped for types without a folder.
            if(cacheFolder.length() > 0 && !isInsideFolder(new File(cacheFolder), f)){
                return null;
            }
            // A cached file is decoded directly, with no network request.
            if(f.exists()){
                FileInputStream fis = new  FileInputStream(f);
                try {
                    d = Drawable.createFromStream(fis, "src");
                } finally {
                    fis.close();
                }
            }
            else{
                // Downloads to the cache file first. The recursive call below then reads the image
                // back from that file.
                HttpClient client = new DefaultHttpClient();
                try {
                    //请求HttpGet对象
                    HttpGet g = new HttpGet(url);
                    g.addHeader("Referer", HTTPREFERER);
                    //发送请求
                    HttpResponse response = client.execute(g);
                    // A non-200 status throws before the output file is created, so no empty cache
                    // file is left behind.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("HTTP status " + response.getStatusLine().getStatusCode());
                    }
                    //得到返回的数据流
                    InputStream i = response.getEntity().getContent();

                    DataInputStream in = new DataInputStream(i);
                    FileOutputStream  out = new FileOutputStream(f);
                    byte[] buffer= new byte[1024];
                    int byteread=0;

                    // Cleared if reading or writing throws. The finally block then deletes the
                    // partial file, so a later call does not find a truncated image in the cache.
                    boolean complete = false;
                    try {
                        while ((byteread = in.read(buffer)) != -1) {
                            out.write(buffer,0,byteread);
                        }
                        complete = true;
                    } finally {
                        out.close();
                        if (!complete) {
                            f.delete();
                        }
                        in.close();
                    }
                } catch (IllegalArgumentException ei) {

                    return null;
                } finally {
                    // The client's connections are shut down on every exit from the download,
                    // including the early returns and throws.
                    client.getConnectionManager().shutdown();
                }
                // The file now exists, so this second call takes the read branch above and returns
                // the decoded file.
                d = loadImageFromUrl(url, imageType);
            }
        } else {
            // Without storage, the URL content is read directly, with no Referer header and no
            // status check.
            URL m = new URL(url);
            InputStream i = (InputStream) m.getContent();
            try {
                d = Drawable.createFromStream(i, "src");
            } finally {
                i.close();
            }
        }
        return d;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Canonical paths resolve ".." and symlinks. The appended separator stops a near-match:
        // folder /a/b would otherwise accept /a/bc/x, because "/a/bc/x" starts with "/a/b" but not
        // with "/a/b/".
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    //接口
    public interface OnImageLoadListener {
        /**
         * t is the position given to loadImage, and drawable may be null when decoding failed.
         */
        void onImageLoad(Integer t, Drawable drawable);
        /**
         * Called only when the network path throws IOException.
         */
        void onError(Integer t);
    }
}

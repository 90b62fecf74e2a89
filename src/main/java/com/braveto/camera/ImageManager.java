/*
 * Writes JPEG pictures to a folder, reads their EXIF rotation and registers them with MediaStore.
 * It also lists the JPEGs in the camera folder as an IImageList whose entries give a file URI and
 * a downscaled, upright thumbnail. The listing reads the folder directly, filters by location,
 * inclusion flags and bucket id, and orders files by modification time.
 */
package com.braveto.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Saves camera pictures in the camera folder and lists them for the last-picture thumbnail. */
public final class ImageManager {
    public enum DataLocation {
        NONE, INTERNAL, EXTERNAL, ALL
    }

    private static final String DCIM = Environment.getExternalStorageDirectory().toString() + "/DCIM";
    public static final String CAMERA_IMAGE_BUCKET_NAME = DCIM + "/Camera";
    /**
     * Derived from the folder path, so makeImageList can compare a caller's bucket id against it.
     */
    public static final String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);

    /**
     * inclusion is a bit mask whose bit 1 selects images; a sort value of 1 means oldest first.
     */
    private static final int INCLUDE_IMAGES = 1;
    private static final int SORT_ASCENDING = 1;
    private static final int MINI_THUMB_MAX_SIDE = 256;

    private ImageManager() {
    }

    /** MediaStore's bucket id of a folder. */
    private static String getBucketId(String path) {
        return String.valueOf(path.toLowerCase().hashCode());
    }

    public static void ensureOSXCompatibleFolder() {
        new File(DCIM + "/100ANDRO").mkdirs();
    }

    /** Nearest of 0/90/180/270; unknown (-1) counts as 0. */
    public static int roundOrientation(int degrees) {
        // Java's % keeps the sign, so negative results are shifted into 0..359 next.
        int orientation = (degrees == -1 ? 0 : degrees) % 360;
        if (orientation < 0) {
            orientation += 360;
        }
        // Adding 45 before dividing rounds to the nearest quarter turn, and % 4 folds 360 back to
        // 0. Examples: 44 gives 0, 45 gives 90, 350 gives 0, and -100 becomes 260, then 270.
        return (orientation + 45) / 90 % 4 * 90;
    }

    public static String getLastImageThumbPath() {
        return DCIM + "/.thumbnails/image_last_thumb";
    }

    /**
     * Writes the JPEG to directory/filename, reads its EXIF rotation into degree[0], registers it
     * in MediaStore where the platform allows and returns the file's URI.
     */
    public static Uri addImage(ContentResolver cr, String title, long dateTaken, Location location,
            String directory, String filename, Bitmap source, byte[] jpegData, int[] degree) throws IOException {
        File dir = new File(directory);
        // Creates missing parent folders; if that fails, FileOutputStream throws an IOException.
        dir.mkdirs();
        File file = new File(dir, filename);
        OutputStream out = new FileOutputStream(file);
        try {
            // A bitmap, when given, wins over jpegData and is recompressed at quality 75.
            // Otherwise the bytes are written unchanged, so one of the two must be non-null.
            if (source != null) {
                source.compress(Bitmap.CompressFormat.JPEG, 75, out);
            } else {
                out.write(jpegData);
            }
        } finally {
            // Runs even when writing throws, so the stream is closed before the exception
            // propagates.
            out.close();
        }
        // degree needs at least one slot; it carries the rotation back to the caller alongside the
        // returned URI.
        degree[0] = getExifOrientation(file.getPath());

        ContentValues values = new ContentValues();
        values.put(Images.Media.TITLE, title);
        values.put(Images.Media.DISPLAY_NAME, filename);
        values.put(Images.Media.DATE_TAKEN, dateTaken);
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.ORIENTATION, degree[0]);
        values.put(Images.Media.DATA, file.getPath());
        values.put(Images.Media.SIZE, file.length());
        if (location != null) {
            values.put(Images.Media.LATITUDE, location.getLatitude());
            values.put(Images.Media.LONGITUDE, location.getLongitude());
        }
        try {
            cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            // Scoped storage refuses rows by path (_data); the saved file is still what is uploaded.
        }
        // The caller gets the file: URI, not the MediaStore row's URI.
        return Uri.fromFile(file);
    }

    private static int getExifOrientation(String path) {
        int orientation;
        try {
            // Unreadable files count as unrotated. A missing tag gives -1, which falls to default
            // as 0, and so does any value other than the three rotations.
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        } catch (IOException e) {
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** JPEGs of the camera bucket on external storage, ordered by time taken. */
    public static IImageList makeImageList(ContentResolver cr, DataLocation location, int inclusion, int sort,
            String bucketId) {
        List<File> files = new ArrayList<File>();
        boolean external = location == DataLocation.EXTERNAL || location == DataLocation.ALL;
        // Any other location, an inclusion without the image bit, or a bucket id other than the
        // camera folder's gives an empty list; a null bucket id means the camera folder.
        if (external && (inclusion & INCLUDE_IMAGES) != 0
                && (bucketId == null || bucketId.equals(CAMERA_IMAGE_BUCKET_ID))) {
            // listFiles returns null when the folder is absent or unreadable, which also leaves
            // the list empty.
            File[] listed = new File(CAMERA_IMAGE_BUCKET_NAME).listFiles();
            if (listed != null) {
                for (File f : listed) {
                    String name = f.getName().toLowerCase();
                    if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                        files.add(f);
                    }
                }
            }
        }
        // Oldest first by modification time, with ties broken by name so the order does not change
        // between calls.
        Collections.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                int byTime = Long.compare(a.lastModified(), b.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });
        // Any sort value other than 1 reverses the list to newest first.
        if (sort != SORT_ASCENDING) {
            Collections.reverse(files);
        }
        return new FileImageList(files);
    }

    private static final class FileImageList implements IImageList {
        private List<File> mFiles;

        FileImageList(List<File> files) {
            mFiles = files;
        }

        public int getCount() {
            return mFiles.size();
        }

        public IImage getImageAt(int i) {
            return new FileImage(mFiles.get(i));
        }

        public void close() {
            // After close the list reports zero entries, and reading an index throws.
            mFiles = Collections.emptyList();
        }
    }

    private static final class FileImage implements IImage {
        private final File mFile;

        FileImage(File file) {
            mFile = file;
        }

        public Uri fullSizeImageUri() {
            return Uri.fromFile(mFile);
        }

        /**
         * Reads only the bounds first to choose a power-of-two sample size, then decodes the
         * reduced bitmap and turns it upright by its EXIF rotation.
         */
        public Bitmap miniThumbBitmap() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mFile.getPath(), options);
            int sample = 1;
            // Doubles the sample until the longer side fits 256; for example, a 4000x3000 photo
            // gives 4000/16 = 250, so the sample is 16.
            while (Math.max(options.outWidth, options.outHeight) / sample > MINI_THUMB_MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap thumb = BitmapFactory.decodeFile(mFile.getPath(), options);
            return UtilCamera.rotate(thumb, getExifOrientation(mFile.getPath()));
        }
    }
}

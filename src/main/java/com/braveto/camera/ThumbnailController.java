/*
 * Keeps the last picture's URI and an optional bitmap, shows the bitmap on a button, and saves or
 * restores both through a small binary file. setData holds the state and updateDisplayIfNeeded
 * puts it on the button. storeData writes the file, and loadData reads it back and passes it
 * through setData and then updateDisplayIfNeeded.
 */
package com.braveto.camera;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Shows the last picture on the thumbnail button and keeps its URI and bitmap in a small file. */
public class ThumbnailController {
    private final ImageView mButton;
    private Uri mUri;
    private Bitmap mThumb;

    public ThumbnailController(Resources resources, ImageView button, ContentResolver cr) {
        mButton = button;
    }

    public void setData(Uri uri, Bitmap thumb) {
        mUri = uri;
        // A null URI clears the bitmap as well, so a thumbnail is never kept without a URI.
        mThumb = uri == null ? null : thumb;
    }

    public Uri getUri() {
        return mUri;
    }

    public void updateDisplayIfNeeded() {
        // A null bitmap clears the button's drawable so it does not keep showing an old picture.
        if (mThumb == null) {
            mButton.setImageDrawable(null);
        } else {
            mButton.setImageBitmap(mThumb);
        }
    }

    /** File layout: URI as UTF, then a flag and the bitmap as PNG. */
    public boolean storeData(String filePath) {
        // Without a URI there is nothing to save: the method returns false and no file is created.
        if (mUri == null) {
            return false;
        }
        File file = new File(filePath);
        // Creates any missing parent folders so that FileOutputStream can open the file.
        file.getParentFile().mkdirs();
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeUTF(mUri.toString());
            // The flag tells loadData whether PNG bytes follow the URI.
            out.writeBoolean(mThumb != null);
            if (mThumb != null) {
                mThumb.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Flushes the buffered bytes into the file before reporting success; closeSilently
            // then closes the stream.
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeSilently(out);
        }
    }

    public boolean loadData(String filePath) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)));
            Uri uri = Uri.parse(in.readUTF());
            // Reads the fields in the order storeData wrote them: a UTF string, a boolean, then
            // PNG data up to the end of the stream.
            Bitmap thumb = in.readBoolean() ? BitmapFactory.decodeStream(in) : null;
            setData(uri, thumb);
            updateDisplayIfNeeded();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeSilently(in);
        }
    }

    /**
     * Errors on close are swallowed so they cannot replace the result the method already returned.
     */
    private static void closeSilently(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}

/*
 * One stored picture, giving its full-size URI and a small thumbnail bitmap.
 */
package com.braveto.camera;

import android.graphics.Bitmap;
import android.net.Uri;

public interface IImage {
    Uri fullSizeImageUri();

    Bitmap miniThumbBitmap();
}

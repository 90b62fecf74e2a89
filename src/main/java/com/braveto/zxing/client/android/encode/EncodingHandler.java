/*
 * Turns a string into a square QR-code bitmap. ZXing's MultiFormatWriter encodes the text as UTF-8
 * into a BitMatrix at the requested size. Each set module then becomes an opaque black pixel and
 * each clear one an opaque white pixel in an ARGB_8888 bitmap.
 */
package com.braveto.zxing.client.android.encode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public final class EncodingHandler {
    private static final int DARK = 0xFF000000;
    private static final int LIGHT = 0xFFFFFFFF;

    private EncodingHandler() {
    }

    /** A square QR code, black on opaque white (it is also saved as JPEG, which has no alpha). */
    public static Bitmap createQRCode(String content, int widthAndHeight) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, widthAndHeight,
                widthAndHeight, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The pixel array is row-major, so module (x, y) lands at y * width + x; in a
                // 200-wide matrix, (3, 1) is index 203.
                pixels[y * width + x] = matrix.get(x, y) ? DARK : LIGHT;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

/*
 * Checks that EncodingHandler.createQRCode gives a 350-pixel bitmap with an opaque white corner.
 * ZXing's QRCodeReader must decode its pixels back to the input text, non-ASCII characters
 * included.
 */
package com.braveto.zxing;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.braveto.zxing.client.android.encode.EncodingHandler;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodingHandlerTest {

    @Test
    public void generatedQrCodeDecodesBackToItsText() throws Exception {
        String text = "gkm://share?id=42&name=报告";
        Bitmap bmp = EncodingHandler.createQRCode(text, 350);

        // The buffer size and the stride assume the bitmap is exactly 350 by 350 pixels, read row
        // by row.
        int[] pixels = new int[350 * 350];
        bmp.getPixels(pixels, 0, 350, 0, 0, 350, 350);
        // ShareActivity saves it as JPEG: the quiet zone must be opaque white, not transparent.
        assertEquals(0xFFFFFFFF, pixels[0]);
        // The ARGB pixels are turned into luminance, binarized and decoded. A failed decode
        // throws, which fails the test.
        String decoded = new QRCodeReader()
                .decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(350, 350, pixels)))).getText();
        assertEquals(text, decoded);
    }
}

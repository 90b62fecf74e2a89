/*
 * Runs the QR scan end to end under Robolectric: the scan button of the signed-in StorageActivity
 * must start CaptureActivity, whose preview camera then gets two NV21 frames built by frame(). A
 * blank frame must leave the scan running. A frame with a generated code must finish it and
 * release the camera, and the returned result must make StorageActivity open
 * FunctionExtendWebViewActivity with the scanned text.
 */
package com.braveto.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.braveto.FunctionExtendWebViewActivity;
import com.braveto.HttpEngine;
import com.braveto.Jobs;
import com.braveto.R;
import com.braveto.StorageActivity;
import com.braveto.zxing.client.android.CaptureActivity;
import com.braveto.zxing.client.android.encode.EncodingHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanQrCodeTest {

    @Test
    public void scannedFrameReturnsItsTextToStorageActivity() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpEngine.realseEngine();
        StorageActivity storage = Jobs.signIn();
        storage.findViewById(R.id.btn_qr_find).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(storage).getNextStartedActivityForResult();
        // StorageActivity starts the scan with this request code; receiveResult below finds the
        // code again from scan.intent.
        assertEquals(1007, scan.requestCode);

        // setup() runs create, start, postCreate, resume and visible, so the preview view exists
        // before its holder is looked up.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, scan.intent)
                .setup();
        CaptureActivity capture = controller.get();
        // The host creates the preview surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view))
                .getFakeSurfaceHolder();
        // Every callback the activity registered is told of surfaceCreated; the field read next
        // must hold an opened camera after this.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = "gkm://qr/login?key=42";

        // A frame without a code is passed over.
        shadowOf(camera).invokePreviewCallback(frame(size, null));
        waitFor(capture, 1000);
        assertFalse(capture.isFinishing());
        // frame() centres the 300-pixel code, so the preview must be at least 300 by 300, or the
        // copy leaves the luminance plane.
        shadowOf(camera).invokePreviewCallback(frame(size, EncodingHandler.createQRCode(text, 300)));
        waitFor(capture, 10000);
        assertTrue(capture.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());

        shadowOf(storage).receiveResult(scan.intent, shadowOf(capture).getResultCode(),
                shadowOf(capture).getResultIntent());
        Intent web = shadowOf(storage).getNextStartedActivity();
        assertEquals(FunctionExtendWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(7, web.getIntExtra("webview_type", 0));
        assertEquals(text, web.getStringExtra("webview_scan_result"));
    }

    /** An NV21 preview frame: white luminance with the code's pixels in the middle, neutral chroma. */
    private static byte[] frame(Camera.Size size, Bitmap code) {
        int w = size.width;
        int h = size.height;
        // NV21 is w*h luminance bytes followed by w*h/2 interleaved chroma bytes; a 640×480 frame
        // gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // 0x80 is neutral chroma; the next fill turns only the luminance plane white, so areas
        // outside the code read as white.
        Arrays.fill(frame, (byte) 0x80);
        Arrays.fill(frame, 0, w * h, (byte) 0xFF);
        if (code != null) {
            // For a 640-wide frame and a 300-wide code, left = (640 - 300) / 2 = 170.
            int left = (w - code.getWidth()) / 2;
            int top = (h - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // The low byte of an ARGB pixel is its blue channel, which for a
                    // black-and-white code equals its grey level, 0x00 or 0xFF.
                    frame[(top + y) * w + left + x] = (byte) (code.getPixel(x, y) & 0xFF);
                }
            }
        }
        return frame;
    }

    /** Decoding runs on the scanner's own thread; its answer comes back through the main looper. */
    private static void waitFor(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling runs what the decode thread posted to the main looper, including the result
            // that finishes the activity. The loop returns at the deadline without failing and
            // leaves that to the caller's assertion.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

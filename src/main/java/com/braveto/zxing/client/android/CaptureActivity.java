package com.braveto.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.braveto.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR scanner: decodes camera preview frames on a worker thread, one frame at a time, and returns
 * the first text found as RESULT_OK with the String extra "result".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000;

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private boolean mHasSurface;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    private final MultiFormatReader mReader = new MultiFormatReader();

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DECODE_SUCCEEDED) {
                setResult(RESULT_OK, new Intent().putExtra("result", (String) msg.obj));
                finish();
            } else if (msg.what == DECODE_FAILED) {
                requestFrame();
            }
        }
    };

    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            mHandler.postDelayed(mAutoFocusRunnable, AUTO_FOCUS_INTERVAL_MS);
        }
    };

    private final Runnable mAutoFocusRunnable = new Runnable() {
        public void run() {
            if (mCamera != null) {
                mCamera.autoFocus(mAutoFocusCallback);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_scanner);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        mReader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDecodeThread = new HandlerThread("decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        if (mHasSurface) {
            startCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacksAndMessages(null);
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mDecodeThread.quit();
        mDecodeThread = null;
        if (!mHasSurface) {
            ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (!mHasSurface) {
            mHasSurface = true;
            startCamera(holder);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    private void startCamera(SurfaceHolder holder) {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new IOException("no back-facing camera");
            }
            mCamera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            Toast.makeText(this, R.string.storage_cannot_connect_camera, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        boolean continuous = params.getSupportedFocusModes() != null
                && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        if (continuous) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
        }
        mPreviewSize = params.getPreviewSize();
        mCamera.startPreview();
        if (!continuous && Camera.Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())) {
            mCamera.autoFocus(mAutoFocusCallback);
        }
        requestFrame();
    }

    private void requestFrame() {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mDecodeHandler != null && data != null) {
            mDecodeHandler.obtainMessage(DECODE, mPreviewSize.width, mPreviewSize.height, data).sendToTarget();
        }
    }

    /** Runs on the decode thread; the Y plane of an NV21 frame is its luminance. */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        if (data.length >= width * height) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width,
                    height, false);
            try {
                result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
            } finally {
                mReader.reset();
            }
        }
        if (result != null) {
            mHandler.obtainMessage(DECODE_SUCCEEDED, result.getText()).sendToTarget();
        } else {
            mHandler.sendEmptyMessage(DECODE_FAILED);
        }
    }
}

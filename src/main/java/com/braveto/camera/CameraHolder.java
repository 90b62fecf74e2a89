/*
 * Process-wide holder of one open Camera and its id. open and release are synchronized, so callers
 * on different threads share a single device.
 */
package com.braveto.camera;

import android.hardware.Camera;

/** Holds the one open camera device, so a switch releases the old camera before opening another. */
public class CameraHolder {
    private static CameraHolder sHolder;
    private Camera mCamera;
    /**
     * -1 means no camera is open.
     */
    private int mCameraId = -1;

    public static synchronized CameraHolder instance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }

    public synchronized Camera open(int cameraId) throws CameraHardwareException {
        // Asking for a different id releases the current camera first. Asking for the same id
        // returns the open camera without reopening it.
        if (mCamera != null && mCameraId != cameraId) {
            release();
        }
        if (mCamera == null) {
            try {
                mCamera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                // Camera.open reports failures as RuntimeException; they become a checked
                // exception and the holder stays empty.
                throw new CameraHardwareException(e);
            }
            mCameraId = cameraId;
        }
        return mCamera;
    }

    public synchronized void release() {
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        mCameraId = -1;
    }
}

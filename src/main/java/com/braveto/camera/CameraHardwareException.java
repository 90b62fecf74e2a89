/*
 * Checked wrapper for failures when opening the camera device.
 */
package com.braveto.camera;

public class CameraHardwareException extends Exception {
    private static final long serialVersionUID = 1L;

    public CameraHardwareException(Throwable cause) {
        super(cause);
    }
}

/*
 * Keeps camera preferences in a private preferences file: flash mode, touch-to-shoot, facing,
 * picture size and white balance. Each has a getter that supplies a default and a saver that
 * commits synchronously. Picture sizes travel as "WxH" strings. initialCameraPictureSize seeds the
 * stored size on first use. setCameraPictureSize parses a string and applies it only if the camera
 * lists that size, and sizeListToStringList formats a camera's list the same way.
 */
package com.braveto.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/** Camera settings kept in their own SharedPreferences file. Sizes are stored as "WxH". */
public final class CameraConfig {
    private static final String PREFS_NAME = "camera_config";
    private static final String KEY_FLASH_MODE = "flash_mode";
    private static final String KEY_TOUCH_SCREEN_TAKE = "touch_screen_take";
    private static final String KEY_WHICH_CAMERA = "which_camera";
    private static final String KEY_PICTURE_SIZE = "picture_size";
    private static final String KEY_WHITE_BALANCE = "white_balance";

    private CameraConfig() {
    }

    /**
     * Opened on each call; MODE_PRIVATE keeps the file to this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 0 auto, 1 on, 2 off. */
    public static int getFlashMode(Context context) {
        return prefs(context).getInt(KEY_FLASH_MODE, 0);
    }

    public static void saveFlashMode(Context context, int mode) {
        // commit blocks until the write finishes, so the value is on disk when the call returns;
        // the same holds for every saver here.
        prefs(context).edit().putInt(KEY_FLASH_MODE, mode).commit();
    }

    public static boolean getTouchScreenTake(Context context) {
        return prefs(context).getBoolean(KEY_TOUCH_SCREEN_TAKE, false);
    }

    public static void saveTouchScreenTake(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_TOUCH_SCREEN_TAKE, enable).commit();
    }

    public static int getWhichCamera(Context context) {
        // Defaults to the back-facing camera.
        return prefs(context).getInt(KEY_WHICH_CAMERA, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static void saveWhichCamera(Context context, int which) {
        prefs(context).edit().putInt(KEY_WHICH_CAMERA, which).commit();
    }

    /** Null until a size has been chosen or initialised. */
    public static String getPictureSize(Context context) {
        return prefs(context).getString(KEY_PICTURE_SIZE, null);
    }

    public static void savePictureSize(Context context, String size) {
        prefs(context).edit().putString(KEY_PICTURE_SIZE, size).commit();
    }

    /** First run: keeps the driver's size when supported, otherwise takes the largest supported one. */
    public static void initialCameraPictureSize(Context context, Camera.Parameters params) {
        // Example: the driver reports 2048x1536. If that size is listed, setCameraPictureSize
        // applies it again and it is saved. If not, the largest area wins, so from 640x480 and
        // 1600x1200 it takes 1600x1200.
        Camera.Size current = params.getPictureSize();
        String size = current.width + "x" + current.height;
        List<Camera.Size> supported = params.getSupportedPictureSizes();
        // A null or empty supported list skips the search and simply saves the driver's size.
        if (supported != null && !supported.isEmpty() && !setCameraPictureSize(size, supported, params)) {
            Camera.Size largest = supported.get(0);
            for (Camera.Size s : supported) {
                // Strict greater-than keeps the earlier entry when two areas are equal.
                if (s.width * s.height > largest.width * largest.height) {
                    largest = s;
                }
            }
            size = largest.width + "x" + largest.height;
            params.setPictureSize(largest.width, largest.height);
        }
        savePictureSize(context, size);
    }

    /**
     * Returns true only when candidate parses as two integers around its first 'x' and exactly
     * matches a supported size, and only then are params changed. Example: "1280x720" with
     * 1280x720 listed succeeds, while "1280*720" (no 'x') or "x720" (empty width) fails.
     */
    public static boolean setCameraPictureSize(String candidate, List<Camera.Size> supported, Camera.Parameters params) {
        if (candidate == null || supported == null) {
            return false;
        }
        int index = candidate.indexOf('x');
        if (index < 0) {
            return false;
        }
        int width;
        int height;
        try {
            width = Integer.parseInt(candidate.substring(0, index));
            height = Integer.parseInt(candidate.substring(index + 1));
        } catch (NumberFormatException e) {
            return false;
        }
        for (Camera.Size s : supported) {
            if (s.width == width && s.height == height) {
                params.setPictureSize(width, height);
                return true;
            }
        }
        return false;
    }

    /**
     * Formats each size as "WxH" in the list's order; a null list yields an empty one.
     */
    public static List<String> sizeListToStringList(List<Camera.Size> sizes, Context context) {
        List<String> list = new ArrayList<String>();
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                list.add(s.width + "x" + s.height);
            }
        }
        return list;
    }

    /** A Camera.Parameters white-balance value. */
    public static String getWhiteBalance(Context context) {
        // Defaults to automatic white balance.
        return prefs(context).getString(KEY_WHITE_BALANCE, Camera.Parameters.WHITE_BALANCE_AUTO);
    }

    public static void saveWhiteBalance(Context context, String whiteBalance) {
        prefs(context).edit().putString(KEY_WHITE_BALANCE, whiteBalance).commit();
    }
}

package com.braveto.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for camera code: feature checks on Camera.Parameters, lookup of string-resource
 * labels for parameter values, integer clamping, bitmap rotation and a fatal error dialog. The
 * class holds no state, and its private constructor stops it from being instantiated.
 */
public final class UtilCamera {
    private UtilCamera() {
    }

    public static boolean isFocusAreaSupported(Camera.Parameters params) {
        // Focus areas count only if at least one is allowed and auto-focus mode is in the
        // supported list.
        return params.getMaxNumFocusAreas() > 0
                && isSupported(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());
    }

    public static boolean isMeteringAreaSupported(Camera.Parameters params) {
        return params.getMaxNumMeteringAreas() > 0;
    }

    public static boolean isSupported(String value, List<String> supported) {
        // A null list reads as unsupported instead of throwing.
        return supported != null && supported.indexOf(value) >= 0;
    }

    /** Label of the string resource prefix_value; the raw value when there is none. */
    public static String getString(Context context, String prefix, String value) {
        // For example, prefix "flash" and value "auto" look up a string named flash_auto;
        // getIdentifier returns 0 when no such resource exists.
        int id = context.getResources().getIdentifier(prefix + "_" + value, "string", context.getPackageName());
        return id == 0 ? value : context.getString(id);
    }

    /**
     * The labels come back in the same order and number as the values.
     */
    public static List<String> swtichStringList(Context context, List<String> values, String prefix) {
        List<String> labels = new ArrayList<String>(values.size());
        for (String value : values) {
            labels.add(getString(context, prefix, value));
        }
        return labels;
    }

    /**
     * For example, clamp(12, 0, 10) returns 10, clamp(-3, 0, 10) returns 0 and clamp(4, 0, 10)
     * returns 4.
     */
    public static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        return x < min ? min : x;
    }

    public static Bitmap rotate(Bitmap b, int degrees) {
        if (b == null || degrees % 360 == 0) {
            return b;
        }
        Matrix m = new Matrix();
        // Rotates about the bitmap's centre; createBitmap then sizes the result to the rotated
        // bounds, so 90 degrees turns 640x480 into 480x640.
        m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
        Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        // createBitmap may return the same object, so the source is recycled only when it is a
        // distinct bitmap; otherwise the result itself would be freed.
        if (rotated != b) {
            b.recycle();
        }
        return rotated;
    }

    public static void showFatalErrorAndFinish(final Activity activity, String title, String message) {
        // The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
        new AlertDialog.Builder(activity).setCancelable(false).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }
}

/*
 * Static flag telling whether the running platform is API 16 (Jelly Bean) or newer.
 */
package com.braveto.camera;

import android.os.Build;

public final class ApiHelper {
    public static final boolean HAS_AUTO_FOCUS_MOVE_CALLBACK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    private ApiHelper() {
    }
}

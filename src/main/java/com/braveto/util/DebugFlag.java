/*
 * Static logging entry points, one per category, beside a compile-time flag for each category.
 * Every log method has an empty body, so callers across the app can pass any tag and message and
 * the call returns without output.
 */
package com.braveto.util;

public class DebugFlag {
    private final static boolean FLAG_DEBUG = false;
    private final static boolean FLAG_NET = true;
    private final static boolean FLAG_DB = false;
    private final static boolean FLAG_UI = true;
    private final static boolean FLAG_SERVICE = false;
    private final static boolean FLAG_INFO = true;
    private final static boolean FLAG_EXCEPTION = false;

    public static void logService(String tag, String msg){
    }
    public static void logNet(String tag, String msg){
    }
    public static void logUI(String tag, String msg){
    }
    public static void logDB(String tag, String msg){
    }
    public static void logInfo(String tag, String msg){
    }
    public static void logException(String tag, String msg){
    }
}

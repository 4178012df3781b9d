/*
 * Declares a log tag and a static CreateObject method that returns null for any arguments.
 */
package com.zallevel.tv;

public class ModuleManager {
    public static String TAG = "ModuleManager";

    static Object CreateObject(String className, TvCoreActivity activity, long moduleId) {
        return null;
    }

}

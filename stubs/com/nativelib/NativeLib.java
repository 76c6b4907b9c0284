/*
 * Stand-in for the protector's native loader. It is plain: it loads and decodes nothing, and only
 * notes each call in the log.
 */
package com.nativelib;

import android.util.Log;

public class NativeLib {
    public static void classesab0(int index) {
        Log.d("NativeLib", "classesab0(" + index + ")");
    }
}

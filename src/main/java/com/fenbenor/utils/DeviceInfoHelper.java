/*
 * Static helpers that read the display width from a context's resources and the API level of the
 * running platform.
 */
package com.fenbenor.utils;

import android.content.Context;
import android.os.Build;

public class DeviceInfoHelper {

    /**
     * Width of the screen in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getAndroidAPILevel() {
        return Build.VERSION.SDK_INT;
    }
}

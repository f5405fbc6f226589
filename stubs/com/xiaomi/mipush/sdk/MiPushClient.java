// Plain stand-in for Xiaomi push (not served): a device that never registered.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static String getAppRegion(Context context) {
        return null;
    }

    public static String getRegId(Context context) {
        return null;
    }
}

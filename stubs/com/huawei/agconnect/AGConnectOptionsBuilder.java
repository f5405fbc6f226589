// Plain stand-in for Huawei push (not served): a device without HMS Core.
package com.huawei.agconnect;

import android.content.Context;

/** No services configuration is read: every value is missing. */
public class AGConnectOptionsBuilder {
    public AGConnectOptions build(Context context) {
        return path -> null;
    }
}

// Plain stand-in for Huawei push (not served): a device without HMS Core.
package com.huawei.agconnect;

public interface AGConnectOptions {
    String getString(String path);
}

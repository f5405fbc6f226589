// Plain stand-in for Qt's QtService, the base of the app's services; the Qt host is not rebuilt
// here, so it is a plain Android Service.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

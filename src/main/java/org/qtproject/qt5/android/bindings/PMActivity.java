/*
 * Keeps a Messenger link to PMService for as long as the activity lives and forwards lifecycle
 * changes and accept intents over it. onCreate binds the service and passes the launch intent to
 * handleIntent, which also runs for later intents from onNewIntent. Once onServiceConnected stores
 * the service Messenger, it sends the registration message with mMessenger as replyTo. From then
 * on, IncomingHandler receives the service's text messages. While no service is connected,
 * sendToService drops messages rather than queueing them.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

/**
 * Launcher activity: binds PMService, registers its reply Messenger with it (message 2), reports
 * when it comes to or leaves the foreground (400) and when it is destroyed (5), and holds a
 * proximity screen-off wake lock while the service asks for the screen lock during a call.
 */
public class PMActivity extends Activity {
    private static final String TAG = "PMActivity";

    private Messenger mService = null;
    private PowerManager.WakeLock mProximityWakeLock = null;

    // Target the service replies to.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Built with the field initializer on the thread that creates the activity, so this handler
     * runs on the main thread and the wake lock is changed there.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1488: // service connected
                    Log.d(TAG, "PMService connected (1488)");
                    break;

                case 5: { // text message from the service
                    String strMessage = msg.getData().getString("message");
                    Log.d(TAG, "receive message: " + strMessage);
                    // Any other text is only logged.
                    if ("startScreenLock".equals(strMessage)) {
                        startScreenLock();
                    } else if ("stopScreenLock".equals(strMessage)) {
                        stopScreenLock();
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            // replyTo lets the service answer this activity's handler. The message is sent only
            // after mService is set, because sendToService drops anything while mService is null.
            Message msg = Message.obtain(null, 2);
            msg.replyTo = mMessenger;
            sendToService(msg);
            Log.d(TAG, "Registered with PMService (2)");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With the Messenger cleared, later sends do nothing until onServiceConnected runs
            // again.
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, PMService.class), mConnection, Context.BIND_AUTO_CREATE);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would keep returning the intent the activity was created
        // with.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendForeground(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sendForeground(false);
    }

    @Override
    protected void onDestroy() {
        // The destroy notice goes out before unbindService, while the bound connection still
        // stands.
        Message msg = Message.obtain(null, 5);
        Bundle bundle = new Bundle();
        bundle.putString("message", "onDestroy");
        msg.setData(bundle);
        sendToService(msg);

        // This releases the proximity lock, so it is not left held once the activity is gone.
        stopScreenLock();
        unbindService(mConnection);
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        // The call notification's accept action is handed on to the service.
        if (intent != null && "acceptCall".equals(intent.getAction())) {
            // The copy keeps the action and the extras, such as the session id; only the target
            // class changes to the service.
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setClass(this, PMService.class);
            startService(serviceIntent);
        }
    }

    private void sendForeground(boolean foreground) {
        Message msg = Message.obtain(null, 400);
        Bundle bundle = new Bundle();
        bundle.putBoolean("foreground", foreground);
        msg.setData(bundle);
        sendToService(msg);
    }

    private void sendToService(Message msg) {
        if (mService == null) {
            return;
        }
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void startScreenLock() {
        // The lock is created once and reused, and acquire is skipped while it is held, so
        // repeated start requests leave a single hold. acquire has no timeout, so the lock stays
        // until stopScreenLock.
        if (mProximityWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mProximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "PMActivity:proximity");
        }
        if (!mProximityWakeLock.isHeld()) {
            mProximityWakeLock.acquire();
        }
    }

    private void stopScreenLock() {
        // This does nothing when the lock was never created or is not held, so onDestroy can call
        // it unconditionally.
        if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
            mProximityWakeLock.release();
        }
    }
}

/*
 * Foreground service that talks to a client through a Messenger. onBind hands out a Messenger
 * whose handler stores the replyTo of each incoming message as the client to answer. sendB32 then
 * pushes a string to that client in a bundle under key "b32". onCreate creates a notification
 * channel and promotes the service to the foreground with an ongoing notification. Unbinding or
 * destroying the service kills its whole process.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mivevo.me.R;

public class PMI2PDService extends QtService {
    /**
     * Reply target taken from the latest incoming message; null until a client has sent one, or
     * after that client died.
     */
    Messenger mMessenger = null;
    /**
     * The no-argument Handler binds to the Looper of the thread constructing the service, so
     * handleMessage runs there.
     */
    final Messenger mServiceMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("PMI2PDService", "Unbinded");
        int pid = android.os.Process.myPid();
        // Killing its own process ends everything in it, including loaded native code, once the
        // system reports that all clients have unbound.
        android.os.Process.killProcess(pid);

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    void sendB32(final String b32) {
        Log.d("PMService", "sendActivityData");
        // With no client registered yet the value is dropped, not queued.
        if (mMessenger == null) {
            return;
        }

        Bundle bundle = new Bundle(1);
        bundle.putString("b32", b32);

        // what is 0 for every message; the client tells the payload apart by the "b32" bundle key.
        Message msg = Message.obtain(null, 0);
        msg.setData(bundle);

        try {
            // Local copy because handleMessage or the DeadObjectException branch can replace
            // mMessenger concurrently.
            Messenger messenger = mMessenger;
            if (messenger != null) {
                messenger.send(msg);
            }
        } catch (DeadObjectException e) {
            // The client's process is gone; forgetting it makes later sends return early until a
            // new message supplies a replyTo.
            mMessenger = null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d("handleMessage", String.valueOf(msg.what));
            // Each message replaces the reply target, so the last sender wins; msg.what is only
            // logged.
            mMessenger = msg.replyTo;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String NOTIFICATION_CHANNEL_ID = "com.mivevo.me";
        String channelName = "My Background Service";
        // IMPORTANCE_NONE keeps the channel's notifications out of sight while still allowing
        // startForeground.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_i2p_notification)
                .build();
        // startForeground needs a notification on an existing channel, which is why the channel is
        // created first.
        startForeground(777, notification);
    }
}

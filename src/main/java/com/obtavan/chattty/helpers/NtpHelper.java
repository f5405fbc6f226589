/*
 * Supplies the current time from a TrueTime NTP sync and falls back to the device clock until the
 * sync has succeeded. initialize starts a background thread that syncs with the NTP host using a
 * shared-preferences cache, then clears that cached info. getNtpTime returns TrueTime's time once
 * TrueTime is initialized. Otherwise it returns device time and starts a recovery loop on the
 * handler that calls initialize again every 20 seconds until TrueTime reports initialized.
 */
package com.obtavan.chattty.helpers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.instacart.library.truetime.TrueTime;

import java.io.IOException;
import java.util.Date;

public class NtpHelper {
    private final static String TAG = "NtpHelper";
    private final static String NTP_SERVER = "time.apple.com";
    /**
     * The delay between recovery attempts, in milliseconds (20000 ms = 20 s).
     */
    private final static int DELAY_RECOVERY = 20000;

    private final Context context;

    /**
     * Binds to the looper of the thread that constructs this helper; constructing it on a thread
     * with no looper throws.
     */
    private Handler handler = new Handler();
    private Runnable recoveryRunnable;

    public NtpHelper(Context context) {
        this.context = context;

        recoveryRunnable = new Runnable() {
            @Override
            public void run() {
                // Starts a new sync thread only if TrueTime is still not initialized.
                initialize();
                // Checks without waiting on the handler's thread: a sync still under way is seen
                // by the next run, which then ends the chain.
                if (!TrueTime.isInitialized()) {
                    handler.postDelayed(this, DELAY_RECOVERY);
                }
            }
        };
    }

    public long getNtpTime() {
        if (!TrueTime.isInitialized()) {
            startRecovery();
            // Device clock time, which may differ from NTP time.
            return new Date().getTime();
        }

        try {
            // Any failure here also falls back to the device clock.
            return TrueTime.now().getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return new Date().getTime();
        }
    }

    public void initialize() {
        if (!TrueTime.isInitialized()) {
            Log.d(TAG, "TrueTime initializing...");
            // The sync runs on its own thread because it does blocking network I/O.
            new Thread(() -> {
                try {
                    TrueTime.build()
                            .withNtpHost(NTP_SERVER)
                            .withLoggingEnabled(false)
                            .withSharedPreferencesCache(context)
                            .initialize();
                    clearCachedInfo();
                    Log.d(TAG, "TrueTime initialized OK.");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "TrueTime initialized FAIL.");
                }
            }).start();
        }
    }

    public void clearCachedInfo() {
        Log.d(TAG, "TrueTime clear cached info...");
        TrueTime.clearCachedInfo();
    }

    private void startRecovery() {
        // Returns early while a run is already queued, so repeated getNtpTime calls keep a single
        // recovery chain.
        if (handler.hasCallbacks(recoveryRunnable)) {
            return;
        }
        Log.d(TAG, "Start recovery connection to Ntp server...");
        handler.post(recoveryRunnable);
    }
}

// Working replacement for TrueTime (version 3 is not served): an SNTP query through commons-net's
// NTPUDPClient. Only the members the project calls.
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

/**
 * The clock offset of the last good sync is kept in memory and cached in SharedPreferences.
 */
public class TrueTime {
    private static final String PREFS_NAME = "com.instacart.library.truetime.shared_preferences";
    private static final String KEY_OFFSET = "clock_offset";
    private static final int TIMEOUT_MS = 30000;

    private static final TrueTime INSTANCE = new TrueTime();
    private static Long sOffset = null;
    private static SharedPreferences sCache = null;

    private String ntpHost = "1.us.pool.ntp.org";

    public static TrueTime build() {
        return INSTANCE;
    }

    public TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    /**
     * The flag is ignored in this stub, while TrueTime itself uses it to turn on its logging.
     */
    public TrueTime withLoggingEnabled(boolean loggingEnabled) {
        return this;
    }

    public TrueTime withSharedPreferencesCache(Context context) {
        sCache = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return this;
    }

    public void initialize() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(TIMEOUT_MS);
        try {
            TimeInfo info = client.getTime(InetAddress.getByName(ntpHost));
            info.computeDetails();
            Long offset = info.getOffset();
            if (offset == null) {
                throw new IOException("No clock offset from " + ntpHost);
            }
            synchronized (TrueTime.class) {
                sOffset = offset;
                if (sCache != null) {
                    sCache.edit().putLong(KEY_OFFSET, offset).apply();
                }
            }
        } finally {
            client.close();
        }
    }

    public static synchronized boolean isInitialized() {
        return sOffset != null || (sCache != null && sCache.contains(KEY_OFFSET));
    }

    public static synchronized Date now() {
        if (sOffset == null && !isInitialized()) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        long offset = sOffset != null ? sOffset : sCache.getLong(KEY_OFFSET, 0);
        return new Date(System.currentTimeMillis() + offset);
    }

    public static synchronized void clearCachedInfo() {
        if (sCache != null) {
            sCache.edit().remove(KEY_OFFSET).apply();
        }
    }
}

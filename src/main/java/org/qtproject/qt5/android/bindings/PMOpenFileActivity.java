/*
 * Trampoline activity that logs an incoming "open file" intent and copies it retargeted to
 * PMActivity. It then finishes itself and starts the copy, so it never shows any UI of its own.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

public class PMOpenFileActivity extends Activity {
    private static final  String TAG = "PMOpenFileActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        Intent incomingIntent = getIntent();
        printIntentData(incomingIntent);

        // The copy keeps the incoming action, data URI, type and extras; only the target class and
        // the flags change.
        Intent forwardedIntent = new Intent(incomingIntent);
        forwardedIntent.setClass(this, PMActivity.class);
        // setFlags replaces every flag copied from the incoming intent, leaving NEW_TASK and the URI
        // read/write grants, so PMActivity may still open the file.
        forwardedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (incomingIntent.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)));
        // finish() only schedules this activity's close, so startActivity on the next line still
        // runs from a valid context.
        finish();
        startActivity(forwardedIntent);
    }

    private void printIntentData(Intent intent) {
        Log.d(TAG, "IntentData:");
        Log.d(TAG, " Action: " + intent.getAction());
        Log.d(TAG, " Type: " + intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            for(String key : keys){
                // Each extra is logged through its toString, so large or sensitive values show up
                // in full in logcat.
                Log.d(TAG, " Extra: " + key + " = " + extras.get(key));
            }
        }

        Uri uri = intent.getData();
        if (uri != null) {
            Log.d(TAG, " Uri: " + uri.toString());
        }
    }
}

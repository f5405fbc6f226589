/*
 * Runtime-permission helpers. The ask* methods first record in the "permissions" SharedPreferences
 * that a request was made, then ask through Dexter with this object as listener.
 * onPermissionsChecked reports the result to native code as semicolon-joined permission names. The
 * check* methods return a tri-state: 1 when granted, 0 when not granted and never asked, and -1
 * when not granted after an ask was recorded. The open* methods launch system settings screens so
 * the user can grant something that was refused, with fallback chains for full-screen intent
 * settings.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PMPermissions implements MultiplePermissionsListener
{
    /**
     * SharedPreferences file holding one boolean per key below; a key never written reads as
     * false.
     */
    private static final String PREFS_NAME = "permissions";
    private static final String PREF_ASKED_FOR_NOTIFICATION_PERMISSION = "asked_for_notifications_permission";
    private static final String PREF_ASKED_FOR_MICROPHONE_PERMISSION = "asked_for_microphone_permission";
    private static final String PREF_ASKED_FOR_GALLERY_PERMISSION = "asked_for_gallery_permission";
    private static final String PREF_ASKED_FOR_VIDEO_PERMISSION = "asked_for_video_permission";
    private static final String PREF_ASKED_FOR_LOCATION_PERMISSION = "asked_for_location_permission";
    private static final String PREF_ASKED_FOR_USE_FULL_SCREEN_INTENT_PERMISSION = "asked_for_use_full_screen_intent_permission";

    /**
     * Sets no "asked" flags, so the check* methods still return 0, not -1, for permissions refused
     * here.
     */
    public void requestAllPermissions(Activity activity) {
        // From API 33 granular media and notification permissions replace storage access; below
        // it, READ/WRITE_EXTERNAL_STORAGE are used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Dexter.withContext(activity)
                .withPermissions(
                    android.Manifest.permission.CAMERA
                    ,android.Manifest.permission.RECORD_AUDIO
                    ,android.Manifest.permission.READ_MEDIA_IMAGES
                    ,android.Manifest.permission.READ_MEDIA_VIDEO
                    ,android.Manifest.permission.READ_MEDIA_AUDIO
                    ,android.Manifest.permission.POST_NOTIFICATIONS
                    ,android.Manifest.permission.USE_FULL_SCREEN_INTENT
                )
                .withListener(this)
                .check();
        } else {
            Dexter.withContext(activity)
                .withPermissions(
                    android.Manifest.permission.CAMERA
                    ,android.Manifest.permission.RECORD_AUDIO
                    ,android.Manifest.permission.READ_EXTERNAL_STORAGE
                    ,android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(this)
                .check();
        }
    }

    /* -------------------------------------------------------------------------- */

    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
        // Granting CAMERA and RECORD_AUDIO gives
        // "android.permission.CAMERA;android.permission.RECORD_AUDIO;", with a trailing semicolon;
        // nothing is sent when the list is empty.
        String grantedPermissions = "";
        for (PermissionGrantedResponse p : report.getGrantedPermissionResponses()) {
            grantedPermissions += p.getPermissionName() + ";";
        }
        if (!grantedPermissions.isEmpty()) {
            PMPermissionsNotifier.permissionsGranted(grantedPermissions);
        }

        String deniedPermissions = "";
        // Denied names are reported in a separate call, so one check can trigger both
        // permissionsGranted and permissionsDenied.
        for (PermissionDeniedResponse p : report.getDeniedPermissionResponses()) {
            deniedPermissions += p.getPermissionName() + ";";
        }
        if (!deniedPermissions.isEmpty()) {
            PMPermissionsNotifier.permissionsDenied(deniedPermissions);
        }
    }

    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // No rationale UI: the request always proceeds straight to the system dialog.
        token.continuePermissionRequest();
    }

    /* -------------------------------------------------------------------------- */

    public static boolean isXiaomiDevice() {
        String manufacturerName = Build.MANUFACTURER;
        // Lower-casing makes "Xiaomi" and "XIAOMI" match; a null MANUFACTURER gives false.
        if (manufacturerName != null && manufacturerName.toLowerCase().contains("xiaomi")) {
            return true;
        }
        return false;
    }

    private boolean openSettings(String action, Activity activity) {
        Log.d("PMPermissions", "openSettings: " + action);
        try {
            Intent intent = new Intent(action);
            // Both the package URI and the APP_PACKAGE extra are set, because different settings
            // screens read one or the other.
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
            // Returns false when no activity handles the action, so callers can try the next
            // screen in their fallback chain.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                return true;
            } else {
                Log.w("PMPermissions", "openSettings: No activity found for " + action);
            }
        } catch (Exception e) {
            Log.e("PMPermissions", "openSettings: ", e);
        }
        return false;
    }

    /* -------------------------------------------------------------------------- */

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Generic tri-state for a caller-chosen permission and preference key; for example, denied
     * with permKey already set true gives -1.
     */
    public static int checkPermission(Activity activity, String permission, String permKey) {
        if (isPermissionGranted(activity, permission)) {
            return 1;
        }
        if (hasAskedForPermission(activity, permKey)) {
            return -1;
        }
        return 0;
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isMicrophoneEnabled(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGalleryEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static boolean isVideoEnabled(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void setAskedForPermission(Context context, boolean asked, String key) {
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // hasAskedForPermission sees the new value immediately.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, asked);
        editor.apply();
    }

    public static boolean hasAskedForPermission(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * "Permanently disabled" here means only not granted plus the asked flag being set; the
     * system's own rationale state is not consulted.
     */
    public static boolean isNotificationPermissionPermanentlyDisabled(Context context) {
        boolean notificationEnabled = areNotificationsEnabled(context);
        boolean alreadyAsked  = hasAskedForPermission(context, PREF_ASKED_FOR_NOTIFICATION_PERMISSION);
        return !notificationEnabled && alreadyAsked;
    }

    public static boolean isMicrophonePermissionPermanentlyDisabled(Context context) {
        boolean microphoneEnabled = isMicrophoneEnabled(context);
        boolean alreadyAsked  = hasAskedForPermission(context, PREF_ASKED_FOR_MICROPHONE_PERMISSION);
        return !microphoneEnabled && alreadyAsked;
    }

    public static boolean isGalleryPermissionPermanentlyDisabled(Context context) {
        boolean galleryEnabled = isGalleryEnabled(context);
        boolean alreadyAsked = hasAskedForPermission(context, PREF_ASKED_FOR_GALLERY_PERMISSION);
        return !galleryEnabled && alreadyAsked;
    }

    public static boolean isVideoPermissionPermanentlyDisabled(Context context) {
        boolean videoEnabled = isVideoEnabled(context);
        boolean alreadyAsked = hasAskedForPermission(context, PREF_ASKED_FOR_VIDEO_PERMISSION);
        return !videoEnabled && alreadyAsked;
    }

    public static boolean isLocationPermissionPermanentlyDisabled(Context context) {
        boolean locationEnabled = isLocationEnabled(context);
        boolean alreadyAsked = hasAskedForPermission(context, PREF_ASKED_FOR_LOCATION_PERMISSION);
        return !locationEnabled && alreadyAsked;
    }

    /* -------------------------------------------------------------------------- */

    public int checkNotificationsPermission(Activity activity) {
        // Checked first because a disabled state with the flag set must report -1 rather than 0.
        if (isNotificationPermissionPermanentlyDisabled(activity)) {
            return -1;
        }
        return areNotificationsEnabled(activity) ? 1 : 0;
    }
    public boolean askForNotificationsPermission(Activity activity) {
        // true when no runtime request is needed on this Android version
        boolean result = true;

        // Below API 33 posting notifications needs no runtime permission, so true is returned and
        // no flag is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setAskedForPermission(activity, true, PREF_ASKED_FOR_NOTIFICATION_PERMISSION);
            // On API 33+ the answer arrives later via onPermissionsChecked, so false means the
            // result is pending.
            result = false;
            Dexter.withContext(activity)
                .withPermissions(
                    android.Manifest.permission.POST_NOTIFICATIONS
                )
                .withListener(this)
                .check();
        }
        return result;
    }

    public void openNotificationSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    /* -------------------------------------------------------------------------- */

    public int checkMicrophonePermission(Activity activity) {
        if (isMicrophonePermissionPermanentlyDisabled(activity)) {
            return -1;
        }
        return isMicrophoneEnabled(activity) ? 1 : 0;
    }
    public boolean askMicrophonePermission(Activity activity) {
        // Flag stored before the request, so a later check returns -1 if the user refuses; the
        // true result does not reflect the outcome.
        setAskedForPermission(activity, true, PREF_ASKED_FOR_MICROPHONE_PERMISSION);
        Dexter.withContext(activity)
            .withPermissions(
                android.Manifest.permission.RECORD_AUDIO
            )
            .withListener(this)
            .check();
        return true;
    }
    public void openMicrophoneSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /* -------------------------------------------------------------------------- */

    public int checkGalleryPermission(Activity activity) {
        if (isGalleryPermissionPermanentlyDisabled(activity)) {
            return -1;
        }
        return isGalleryEnabled(activity) ? 1 : 0;
    }

    public boolean askGalleryPermission(Activity activity) {
        setAskedForPermission(activity, true, PREF_ASKED_FOR_GALLERY_PERMISSION);
        // On API 33+ READ_EXTERNAL_STORAGE is requested alongside the media permissions, but
        // isGalleryEnabled reads only READ_MEDIA_IMAGES there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Dexter.withContext(activity)
                .withPermissions(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_MEDIA_IMAGES,
                    android.Manifest.permission.READ_MEDIA_VIDEO
                )
                .withListener(this)
                .check();
        } else {
            Dexter.withContext(activity)
                .withPermissions(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .withListener(this)
                .check();
        }
        return true;
    }

    public void openGallerySettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /* -------------------------------------------------------------------------- */

    public int checkVideoPermission(Activity activity) {
        if (isVideoPermissionPermanentlyDisabled(activity)) {
            return -1;
        }
        return isVideoEnabled(activity) ? 1 : 0;
    }

    public boolean askVideoPermission(Activity activity) {
        setAskedForPermission(activity, true, PREF_ASKED_FOR_VIDEO_PERMISSION);
        Dexter.withContext(activity)
            .withPermissions(
                android.Manifest.permission.CAMERA
            )
            .withListener(this)
            .check();
        return true;
    }

    public void openVideoSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /* -------------------------------------------------------------------------- */

    public int checkLocationPermission(Activity activity) {
        if (isLocationPermissionPermanentlyDisabled(activity)) {
            return -1;
        }
        return isLocationEnabled(activity) ? 1 : 0;
    }

    public boolean askLocationPermission(Activity activity) {
        // Both coarse and fine location are requested, yet isLocationEnabled tests only
        // ACCESS_FINE_LOCATION; this method returns false, unlike the other ask methods.
        setAskedForPermission(activity, true, PREF_ASKED_FOR_LOCATION_PERMISSION);
        Dexter.withContext(activity)
            .withPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
            .withListener(this)
            .check();
        return false;
    }

    public void openLocationSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /* -------------------------------------------------------------------------- */

    public int checkFullScreenIntentPermission(Activity activity) {
        // On Xiaomi devices the result depends only on the asked flag. Elsewhere: granted gives 1,
        // otherwise asked gives -1 and not asked gives 0; e.g. not granted but asked gives -1.
        boolean hasPermission = NotificationManagerCompat.from(activity).canUseFullScreenIntent();
        boolean alreadyAsked = hasAskedForPermission(activity, PREF_ASKED_FOR_USE_FULL_SCREEN_INTENT_PERMISSION);
        if (isXiaomiDevice()) {
            return alreadyAsked ? 1 : 0;
        } else {
            if (hasPermission) {
                return 1;
            } else {
                return alreadyAsked ? -1 : 0;
            }
        }
    }

    public boolean askFullScreenIntentPermission(Activity activity) {
        // No request is made below Android 14, and the flag stays unset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            //can be asked only for android 14+
            return false;
        }
        boolean hasPermission = NotificationManagerCompat.from(activity).canUseFullScreenIntent();
        // When already granted, false is returned without a request or touching the flag.
        if (!hasPermission) {
            setAskedForPermission(activity, true, PREF_ASKED_FOR_USE_FULL_SCREEN_INTENT_PERMISSION);
            Dexter.withContext(activity)
                .withPermissions(
                    android.Manifest.permission.USE_FULL_SCREEN_INTENT
                )
                .withListener(this)
                .check();
            return true;
        }
        return false;
    }

    public void openFullScreenIntentSettings(Activity activity) {
        // openSettings is used as the fallback when the explicit security-center component cannot
        // be started.
        if (isXiaomiDevice()) {
            // MIUI устройства требуют перейти в настройки разрешений
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity"));
                intent.putExtra("extra_pkgname", activity.getPackageName());
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("PMPermissions", "Failed to open Xiaomi settings (alternative)", e);
                openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity);
            }

            // Set on Xiaomi whether or not the screen opened, which makes
            // checkFullScreenIntentPermission return 1 from then on.
            setAskedForPermission(activity, true, PREF_ASKED_FOR_USE_FULL_SCREEN_INTENT_PERMISSION);
            return;
        }

        // Falls back from the dedicated full-screen-intent screen to notification settings and
        // then to app details, stopping at the first that resolves.
        if (!openSettings(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, activity)) {
            if (!openSettings(Settings.ACTION_APP_NOTIFICATION_SETTINGS, activity)) {
                openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity);
            }
        }
    }

    /* -------------------------------------------------------------------------- */

    public int checkRequestInstallPackagesPermission(Activity activity) {
        try {
            // Any exception from the check is logged and reported as 0, the same as "not allowed".
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                return 1;
            }
        } catch (Exception e) {
            Log.e("PMPermissions", "Failed check permission: ", e);
        }
        return 0;
    }

    public void openRequestInstallPackagesSettings(Activity activity) {
        // The openSettings result is ignored, so nothing happens if no activity handles the
        // action.
        openSettings(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity);
    }

    /* -------------------------------------------------------------------------- */
}

/*
 * Drives PMPermissions against Robolectric's package manager and Dexter, which runs each
 * permission request through its own DexterActivity. answer plays the host's role: it launches the
 * DexterActivity that was requested, grants the chosen permissions, feeds
 * onRequestPermissionsResult and returns what was asked, so results reach the notifier shadows in
 * NativeSide.calls. The checks are expected to return 1 when granted, 0 when not yet asked and -1
 * when asked and refused. settingsScreen registers a resolvable settings activity, because some
 * open methods start their intent only when the package manager resolves it.
 */
package org.qtproject.qt5.android.bindings;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

/** PMPermissions: requests through Dexter, the status checks and the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PMPermissions permissions = new PMPermissions();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeSide.calls.clear();
    }

    /** The Android host's part: starts the activity Dexter asked for and answers the system's request, which it returns. */
    private List<String> answer(String... granted) {
        Intent dexter = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        // setup() runs the lifecycle. Dexter's request is posted, so the looper is idled before
        // the last requested permission is read.
        ActivityController<DexterActivity> controller = Robolectric.buildActivity(DexterActivity.class, dexter).setup();
        DexterActivity dexterActivity = controller.get();
        NativeSide.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(dexterActivity).getLastRequestedPermission();
        // The permissions are also granted in the application shadow, so later check calls agree
        // with the results passed to the activity.
        shadowOf(app).grantPermissions(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Only the listed permissions are marked granted. For example, answer(CAMERA,
            // RECORD_AUDIO) on the full request grants those two and denies the rest.
            results[i] = List.of(granted).contains(request.requestedPermissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        dexterActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        NativeSide.idle();
        // The activity is taken through pause, stop and destroy, as it would be after the system
        // answers.
        controller.pause().stop().destroy();
        // Draining here means a test's next getNextStartedActivity sees only intents started after
        // this point.
        skipStartedActivities();
        return List.of(request.requestedPermissions);
    }

    private void skipStartedActivities() {
        // getNextStartedActivity removes the intent it returns, so the loop ends once the queue is
        // empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
    }

    @Test
    public void requestsReportGrantedAndDeniedLists() {
        permissions.requestAllPermissions(activity);
        answer(CAMERA, RECORD_AUDIO);
        // Each list joins permission names with a trailing ';', and granted and denied are
        // reported as two separate calls.
        assertEquals(List.of("permissionsGranted android.permission.CAMERA;android.permission.RECORD_AUDIO;",
                "permissionsDenied android.permission.POST_NOTIFICATIONS;android.permission.READ_MEDIA_AUDIO;"
                        + "android.permission.READ_MEDIA_IMAGES;android.permission.READ_MEDIA_VIDEO;android.permission.USE_FULL_SCREEN_INTENT;"),
                NativeSide.calls);

        NativeSide.calls.clear();
        // CAMERA was granted above, and no answer round follows, yet the granted report still
        // arrives once the looper is idled.
        assertTrue(permissions.askVideoPermission(activity));
        NativeSide.idle();
        assertEquals(List.of("permissionsGranted android.permission.CAMERA;"), NativeSide.calls);
    }

    @Test
    public void checksTellGrantedNeverAskedAndRefused() {
        // The sequence goes 0 before any request, -1 after answer() refuses everything, and 1 once
        // RECORD_AUDIO is granted.
        assertEquals(0, permissions.checkMicrophonePermission(activity));
        permissions.askMicrophonePermission(activity);
        answer();
        assertEquals(-1, permissions.checkMicrophonePermission(activity));
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        assertEquals(1, permissions.checkMicrophonePermission(activity));

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // READ_EXTERNAL_STORAGE alone leaves the gallery at 0, and granting READ_MEDIA_IMAGES
        // makes it 1, so here the check goes by the media permission.
        assertEquals(0, permissions.checkGalleryPermission(activity));
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES);
        assertEquals(1, permissions.checkGalleryPermission(activity));
        assertEquals(0, permissions.checkVideoPermission(activity));
        assertFalse(permissions.askLocationPermission(activity));
        // The location request asks for coarse and then fine, and granting fine alone is enough
        // for 1.
        assertEquals(List.of(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), answer());
        assertEquals(-1, permissions.checkLocationPermission(activity));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertEquals(1, permissions.checkLocationPermission(activity));

        // The notification check follows NotificationManager's enabled state: 1 while enabled, 0
        // once disabled and not asked, and -1 after the refused request.
        assertEquals(1, permissions.checkNotificationsPermission(activity));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(0, permissions.checkNotificationsPermission(activity));
        assertFalse(permissions.askForNotificationsPermission(activity));
        answer();
        assertEquals(-1, permissions.checkNotificationsPermission(activity));

        // This check has only two outcomes here, following canRequestPackageInstalls directly.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(1, permissions.checkRequestInstallPackagesPermission(activity));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(0, permissions.checkRequestInstallPackagesPermission(activity));
    }

    @Test
    public void fullScreenIntentFollowsTheXiaomiRuleAndTheOthers() {
        assertEquals(0, permissions.checkFullScreenIntentPermission(activity));
        assertTrue(permissions.askFullScreenIntentPermission(activity));
        answer();
        assertEquals(-1, permissions.checkFullScreenIntentPermission(activity));

        // With the manufacturer set and the asked flag reset, the check drops back to 0. It reads
        // 1 only after the details screen has been opened.
        ShadowBuild.setManufacturer("Xiaomi");
        PMPermissions.setAskedForPermission(activity, false, "asked_for_use_full_screen_intent_permission");
        assertEquals(0, permissions.checkFullScreenIntentPermission(activity));
        // checkActivities(true) makes startActivity throw for intents that nothing resolves, so
        // the details screen is registered first.
        shadowOf(app).checkActivities(true);
        settingsScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        skipStartedActivities();
        permissions.openFullScreenIntentSettings(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(1, permissions.checkFullScreenIntentPermission(activity));
    }

    /**
     * A registered screen matches only an intent with the same action and the same package URI for
     * this app.
     */
    private void settingsScreen(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = action;
        // Uri.fromParts("package", name, null) prints as "package:" followed by the name, the form
        // the opened() strings compare against.
        Intent intent = new Intent(action).setData(Uri.fromParts("package", app.getPackageName(), null));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Formats the intent as action, data and EXTRA_APP_PACKAGE, printing "null" for any that
        // are missing, or returns null when nothing was started.
        return intent == null ? null : intent.getAction() + " " + intent.getData() + " " + intent.getStringExtra(Settings.EXTRA_APP_PACKAGE);
    }

    @Test
    public void settingsScreensOpenForThisApp() {
        // The details screen carries the package URI but no EXTRA_APP_PACKAGE, hence the trailing
        // "null".
        String details = Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + app.getPackageName() + " null";
        List<String> screens = new ArrayList<>();
        permissions.openNotificationSettings(activity);
        screens.add(opened());
        permissions.openMicrophoneSettings(activity);
        screens.add(opened());
        permissions.openGallerySettings(activity);
        screens.add(opened());
        permissions.openVideoSettings(activity);
        screens.add(opened());
        permissions.openLocationSettings(activity);
        screens.add(opened());
        // The notification settings screen carries the package only as an extra, while the other
        // four open the app details screen with the data URI.
        assertEquals(List.of(Settings.ACTION_APP_NOTIFICATION_SETTINGS + " null " + app.getPackageName(),
                details, details, details, details), screens);

        permissions.openRequestInstallPackagesSettings(activity);
        permissions.openFullScreenIntentSettings(activity);
        // With no matching screen registered, neither of these two calls starts anything.
        assertNull(opened());
        settingsScreen(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        permissions.openRequestInstallPackagesSettings(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:" + app.getPackageName() + " " + app.getPackageName(), opened());

        settingsScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        permissions.openFullScreenIntentSettings(activity);
        // Opened for the full-screen intent, the details screen also carries EXTRA_APP_PACKAGE, so
        // "null" becomes the package name.
        assertEquals(details.replace("null", app.getPackageName()), opened());
        // Each further registered screen takes over: first notification settings, then the
        // full-screen-intent screen.
        settingsScreen(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        permissions.openFullScreenIntentSettings(activity);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened().split(" ")[0]);
        settingsScreen(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
        permissions.openFullScreenIntentSettings(activity);
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened().split(" ")[0]);
    }
}

/*
 * Runs as a bound Android service whose Messenger receives numbered requests from the app's
 * activity and forwards their payloads to PMServiceNotifier, CallSessionNotifier or local state.
 * Public helpers cover message and call notifications, foreground status, thumbnails, push tokens,
 * badge counts, encrypted zipping and NTP time. Message 2 stores the activity's reply Messenger,
 * which sendMessageToActivity later needs to push screen-lock commands back. onCreate must run
 * first: it creates the NtpHelper and registers the notification channels that later notifications
 * name by id. Quick-reply options arrive through onQuickReplyOptionsTranslated and are copied as
 * JSON into every call-screen intent.
 */
package org.qtproject.qt5.android.bindings;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.antonkarpenko.ffmpegkit.FFmpegSession;
import com.antonkarpenko.ffmpegkit.ReturnCode;
import com.obtavan.chattty.helpers.NtpHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.huawei.agconnect.AGConnectOptions;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.aaid.HmsInstanceId;
import com.mivevo.me.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.minidns.dnsserverlookup.android21.AndroidUsingLinkProperties;

public class PMService extends QtService
{
    /**
     * Shared by startForeground and updateForegroundNotification, so progress updates replace the
     * foreground notification instead of adding a second one.
     */
    private static int FOREGROUND_ID  = 1338;
    private static final String TAG = "PMService";

    private NtpHelper ntpHelper = null;
    /**
     * Reply target taken from message 2; it stays null until the activity connects, and
     * sendMessageToActivity then only logs a warning.
     */
    Messenger mActivityMessenger = null;
    NotificationChannel mChannel = null;
    NotificationChannel mSilentChannel = null;
    NotificationChannel mForegroundUploadChannel = null;
    NotificationChannel mIncomingCallChannel = null;
    NotificationChannel mForegroundServiceChannel = null;
    /**
     * While true, push requests (what 1) are dropped, not queued. It is toggled by the
     * "blockService" and "unblockService" text messages.
     */
    private boolean mServiceBlocked = false;
    /**
     * Stays null until onQuickReplyOptionsTranslated runs; serializeTranslationsCallActivity then
     * writes an empty JSON object.
     */
    private ArrayList<String> quickReplyOptions = null;

    /**
     * Notifications refer to channels only by these ids, so each id must match a channel that
     * onCreate registers, or the notification has no channel on Android 8.0 and later.
     */
    static final String mNotificationChannelId = "cht_message_notification_channel";
    static final String mNotificationChannelSilent = "cht_silent_message_notification_channel";
    static final String mIncomingCallNotificationChannelId = "cht_incoming_calls";
    static final String mForegroundNotificationChannelId = "cht_foreground_notification_channel";
    static final String mForegroundUploadNotificationChannelId = "cht_upload_notification_channel";

    // Target we publish for clients to send messages to IncomingHandler.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    // Handler of incoming messages from clients.
    class IncomingHandler extends Handler {
        /**
         * Dispatches on msg.what: 0 JSON request, 1 push, 2 activity connected, 3 video surface, 5
         * text command, 400 foreground state, 401 load state. Other codes are ignored. Exceptions
         * from the native-facing calls are caught and logged so that one bad payload does not end
         * the handler thread.
         */
        @Override
        public void handleMessage(Message msg) {
            Extralog.d(TAG, "handleMessage, what: " + msg.what);
            switch (msg.what) {
                case 0: // json request
                    // Bundle.getString returns null when the key is absent, and that null is
                    // passed on unchanged to the parser.
                    String json = msg.getData().getString("json");
                    Extralog.d(TAG, "serviceRequest [json]: " + json);
                    try {
                        PMServiceNotifier.incomingRequest(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Extralog.e(TAG, "Failed to pass response to C++ parser!");
                    }
                    break;

                case 1: // push
                    // The block check comes before the payload is read, so a push received while
                    // blocked is lost, not held for later.
                    if (mServiceBlocked) {
                        Extralog.w(TAG, "service is blocked");
                        break;
                    }
                    String push = msg.getData().getString("push");

                    Extralog.d(TAG, "serviceRequest [push]: "  + push);
                    try {
                        PMServiceNotifier.incomingPush(push);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Extralog.e(TAG, "Failed to pass response to C++ parser!");
                    }
                    break;

                case 2: // activity connected to the service
                    // Marks the application as loaded and asks for quick-reply translations again,
                    // because the options may not have arrived when onCreate asked for them.
                    PMServiceNotifier.applicationLoaded(true);
                    PMServiceNotifier.nativeRequestTranslateQuickReplyOptions();
                    // Saved before the confirmation is sent; every later sendMessageToActivity
                    // call goes to this Messenger.
                    mActivityMessenger = msg.replyTo;

                    // Replies with a data-less message whose what is 1488 and whose arg1 and arg2
                    // are 0, so the activity learns that the connection is live.
                    Message msgServiceConnected = Message.obtain(null, 1488, 0, 0);
                    try {
                        mActivityMessenger.send(msgServiceConnected);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    break;

                case 3: // video surface
                    Bundle data = msg.getData();
                    // The surface and its size come from the activity's bundle; missing ints read
                    // as 0 and missing strings as null.
                    Surface surface = data.getParcelable("surface");
                    int surfaceWidth = data.getInt("surfaceWidth");
                    int surfaceHeight = data.getInt("surfaceHeight");
                    String callerHash = data.getString("p2pHash");
                    String sessionId = data.getString("sessionId");

                    try {
                        PMServiceNotifier.incomingVideoSurface(sessionId, callerHash, surface, surfaceWidth, surfaceHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Extralog.e(TAG, "Failed to pass response to C++ parser!");
                    }
                break;

                case 5: { // text message from the activity
                    String strMessage = msg.getData().getString("message");
                    Extralog.d(TAG, "receive message: "  + strMessage);

                    // Activity is being destroyed
                    if (strMessage.equals("onDestroy")) {
                        PMServiceNotifier.activityDestroying();
                    } else if (strMessage.equals("blockService")) {
                        blockService(true);
                    } else if (strMessage.equals("unblockService")) {
                        blockService(false);
                    }
                    break;
                }

                case 400: { // application state changed
                    // A missing "foreground" key reads as false, so the state is reported as
                    // background.
                    boolean state = msg.getData().getBoolean("foreground");
                    PMServiceNotifier.applicationState(state);
                    break;
                }

                case 401: { // application load finished
                    boolean state = msg.getData().getBoolean("loaded");
                    PMServiceNotifier.applicationLoaded(state);
                    break;
                }


                default:
                    break;
            }
        }
    }

    /**
     * Called for the "blockService" and "unblockService" commands; the flag only affects push
     * messages handled after the change.
     */
    public void blockService(boolean block) {
        Extralog.w(TAG, "set block service: " + block);
        mServiceBlocked = block;
    }

    /**
     * Stores the list reference itself; later changes to that list by the caller show up in the
     * next serialized call intent.
     */
    public void onQuickReplyOptionsTranslated(ArrayList<String> options) {
        Extralog.d(TAG, "onQuickReplyOptionsTranslated: " + options.toString());
        quickReplyOptions = options;
    }

    /**
     * Decodes in two passes. The bounds-only pass fills outWidth and outHeight without allocating
     * pixels, calculateInSampleSize turns them into a power-of-two divisor, and the second pass
     * decodes at the reduced size. BitmapFactory returns null for a file it cannot decode.
     */
    public Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);


        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        return bitmap;
    }

    /**
     * Returns the largest power of two that keeps both half dimensions, divided by it, at or above
     * the request. Example: 4000x3000 with 500x500 requested gives half sizes 2000 and 1500.
     * Sample 1 passes, 2 passes (1000 and 750), 4 fails (500 and 375 < 500), so the result is 4
     * and the decode is 1000x750. An image already within bounds gets 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Only ConnectionResult.SUCCESS counts; missing, outdated or disabled Play services all return
     * false.
     */
    public boolean isGooglePlayServicesAvailable() {
        int errorCode = GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(this);
        return errorCode == ConnectionResult.SUCCESS;
    }

    /**
     * With Play services present the result is an empty string. Otherwise it tries a Huawei HCM
     * token prefixed "hcm#". If that fails or is empty, it builds "mipush#<region>#<regId>" from
     * MiPush. If both fail, it returns "".
     */
    public String getToken() {
        if (isGooglePlayServicesAvailable()) {
            return "";
        }

        String token = "";

        try {
            // Any exception in the HMS steps, including a null token failing isEmpty, is swallowed
            // so that MiPush is tried next.
            AGConnectOptions options = new AGConnectOptionsBuilder().build(getApplicationContext());
            String appId = options.getString("client/app_id");

            String hmsToken = HmsInstanceId.getInstance(getApplicationContext()).getToken(appId, "HCM");
            if (!hmsToken.isEmpty()) {
                token = "hcm#" + hmsToken;
            }
        } catch (Exception e) {
            // ignore
        }

        if (token.isEmpty()) {
            try {
                token = "mipush#" + MiPushClient.getAppRegion(getApplicationContext()) + "#" + MiPushClient.getRegId(getApplicationContext());
            } catch (Exception e) {
                Extralog.e(TAG, "Failed to get MiPush token: " + e.toString());
            }
        }

        return token;
    }

    /**
     * setDataSource throws for a source it cannot open, so an unreadable input returns false
     * before any thumbnail work starts. The retriever is released in finally on both paths. The
     * output is always JPEG at quality 87.
     */
    public boolean createVideoThumbnail(String inputPath, String outputPath, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(inputPath);
            Bitmap thumbnail;

            // Check if the SDK version is Android 10 (Q) or newer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Size thumbnailSize = new Size(width, height);
                thumbnail = ThumbnailUtils.createVideoThumbnail(new File(Uri.decode(inputPath)), thumbnailSize, null);
            } else {
                // For earlier versions, use the previous method
                thumbnail = ThumbnailUtils.createVideoThumbnail(inputPath, MediaStore.Video.Thumbnails.MINI_KIND);
            }

            // extractThumbnail scales and center-crops to exactly width x height, so the aspect
            // ratio is not kept, unlike createImageThumbnail.
            thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, width, height);
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 87, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Extralog.e(TAG, "Failed to create video thumbnail");
            return false;
        } finally {
            releaseRetriever(retriever);
        }
        return true;
    }

    /**
     * Runs FFmpeg synchronously to take the first frame at time zero and writes it to outputPath;
     * FFmpeg picks the image format from the output file's extension. False is returned only when
     * the session's return code reports an error.
     */
    public boolean createVideoThumbnailByFFmpeg(String inputPath, String outputPath, int width, int height) {
        // FFmpeg command to create a thumbnail
        FFmpegSession infoSession = FFmpegKit.executeWithArguments(new String[]{"-i", inputPath, "-ss", "00:00:00.000", "-vframes", "1", outputPath});
        ReturnCode returnCode = infoSession.getReturnCode();
        if (returnCode.isValueError()) {
            Extralog.e(TAG, "Failed to create video thumbnail by FFmpeg:" + returnCode);
            return false;
        }

        return true;
    }

    /**
     * Keeps the aspect ratio by fitting the longer side: landscape images get exactly width, and
     * portrait or square images get exactly height. Example: a decoded 1000x750 with width 320
     * gives 320x240, and 750x1000 with height 320 gives 240x320. quality is the JPEG quality from
     * 0 to 100.
     */
    public boolean createImageThumbnail(String inputPath, String outputPath, int width, int height, int quality) {
        // Decoding sampled first keeps memory use low; the result can still be up to twice the
        // requested size before the exact scale below.
        Bitmap img = decodeSampledBitmapFromPath(inputPath, width, height);
        if (img == null)
            return false;

        // Calculate the new dimensions while maintaining aspect ratio
        Bitmap  thumbnail;
        int newWidth, newHeight;
        if (img.getWidth() > img.getHeight()) {
            newWidth = width;
            newHeight = (int) (newWidth * ((float) img.getHeight() / img.getWidth()));
            thumbnail = Bitmap.createScaledBitmap(img, newWidth, newHeight, true);
        } else {
            newHeight = height;
            newWidth = (int) (newHeight * ((float) img.getWidth() / img.getHeight()));
            thumbnail = Bitmap.createScaledBitmap(img, newWidth, newHeight, true);
        }

        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            // Compress and save the thumbnail as a JPEG file
            thumbnail.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            Extralog.e(TAG, e.toString());
            return false;
        }

        return true;
    }

    /**
     * Sets the launcher icon badge to count through ShortcutBadger, on launchers that it supports.
     */
    public void applyCount(int count) {
        ShortcutBadger.applyCount(getApplicationContext(), count);
    }

    public void removeCount() {
        ShortcutBadger.removeCount(getApplicationContext());
    }

    /**
     * Silent means no vibration and no sound, so the notification goes to the silent channel.
     */
    public void shootSilentNotification(String title, String text, String  sessionId) {
        shootNotification(title, text, sessionId, false, false);
    }

    /**
     * The notification is posted with tag sessionId and id 0. A newer notification for the same
     * session replaces the older one, and hideNotification(sessionId) removes it. The
     * PendingIntent request code is sessionId.hashCode(), so sessions get separate PendingIntents,
     * and FLAG_UPDATE_CURRENT refreshes the "path" extra.
     */
    public void shootNotification(String title, String text, String sessionId, boolean vibrate, boolean alert) {
        // The log reports silent when either flag is false, although only alert chooses the
        // channel.
        Extralog.d(TAG, "Shoot notification is silent " + (!vibrate || !alert));
        Intent intent = new Intent(getApplicationContext(), PMActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("path", sessionId);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), sessionId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = mNotificationChannelId;

        // Only alert chooses the channel. On Android 8.0 and later the channel's own sound and
        // vibration apply, so the builder's setVibrate and setSound calls below matter only on
        // older releases.
        if (!alert) {
            channelId = mNotificationChannelSilent;
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(getResId("notification_insight", R.drawable.class))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(pIntent)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setChannelId(channelId);

        if (vibrate) {
            // Pattern in milliseconds: start at once, vibrate 300, pause 100, vibrate 300.
            mBuilder.setVibrate(new long[]{0, 300, 100, 300});
        } else {
            mBuilder.setVibrate(null);
        }

        if (alert) {
            // Points to the bundled raw sound through an android.resource URI built from the
            // package name and the resource id.
            Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.incoming_message_sound);
            mBuilder.setSound(soundUri);
        } else {
            mBuilder.setSound(null);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(sessionId/* tag */, 0, mBuilder.build());
    }

    /**
     * Cancels only tag uniqueId with id 0, which matches shootNotification. Call notifications use
     * a computed id and need closeCallNotification instead.
     */
    public void hideNotification(String uniqueId) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(uniqueId/* tag */, 0);
        Extralog.d(TAG, "Hide notification");
    }

    /**
     * option is a MediaMetadataRetriever METADATA_KEY_* constant. An unopenable source returns "",
     * while a key the file lacks makes extractMetadata return null, so callers can see either
     * value.
     */
    public String getMediaMetaInfo(String path, int option)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(path);
        }
        catch (Exception ex)
        {
            Extralog.d(TAG, "Exception:" + ex.toString());
            releaseRetriever(retriever);
            return "";
        }

        String value = retriever.extractMetadata(option);
        releaseRetriever(retriever);
        return value;
    }

    /**
     * Release failures are only logged, so cleanup never replaces the caller's result or
     * exception.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Extralog.e(TAG, "Failed to release the metadata retriever: " + e);
        }
    }

    /**
     * Reads a static int field of an R class by name through reflection; for a static field the
     * object passed to getInt is ignored. An unknown name returns -1.
     */
    public static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Handles the notification actions that arrive as start intents: accept, speaker toggle,
     * decline, and decline with quick reply. Every start first registers MiniDNS's DNS-server
     * lookup with the application context. START_NOT_STICKY means the system does not recreate the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        AndroidUsingLinkProperties.setup(getApplicationContext());

        if (intent != null) {

            printIntentData(intent);

            // Handle the accept action from the call notification
            if (intent.getAction() != null && intent.getAction().equals("acceptCall")) {
                Extralog.d(TAG, "User accepts call via notification");
                CallSessionNotifier.acceptCall(intent.getStringExtra("sessionId"));


            } else if (intent.getAction() != null && intent.getAction().equals("toggleCallSpeaker")) {

                CallSessionNotifier.setSpeakerEnabled(intent.getStringExtra("sessionId"), intent.getBooleanExtra("speakerEnabled", false));

            }  else if (intent.getAction() != null && intent.getAction().equals("declineCall")) {
                Extralog.d(TAG, "User reset call via notification");
                String sessionId = intent.getStringExtra("sessionId");
                // The notification id must match the one returned by showCallNotification; a
                // missing extra falls back to 0.
                int notificationId = intent.getIntExtra("notificationId", 0);

                CallSessionNotifier.declineCall(sessionId);

                // Cancels the same tag and id pair that showCallNotification posted, then tells
                // the activity to leave its screen-lock mode.
                closeCallNotification(sessionId, notificationId);

                stopScreenLock();

            } else if (intent.getAction() != null && intent.getAction().equals("declineCallQuickReply")) {
                String replyMessage = intent.getStringExtra("replyMessage");
                boolean requestOpenChat = intent.getBooleanExtra("requestOpenChat", false);
                String sessionId = intent.getStringExtra("sessionId");
                int notificationId = intent.getIntExtra("notificationId", 0);

                Extralog.d(TAG, "User decline call with quick reply: '" + replyMessage + "' requestOpenChat: " + requestOpenChat);

                closeCallNotification(sessionId, notificationId);

                // When the chat should open, the screen lock is not stopped, and the activity is
                // started with the caller's hash. FLAG_ACTIVITY_NEW_TASK is required to start an
                // activity from a service context.
                if (requestOpenChat) {
                    CallSessionNotifier.declineCallQuickReplyOpenChat(sessionId);

                    Intent activityIntent = new Intent(getApplicationContext(), PMActivity.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityIntent.setAction("openChat");
                    activityIntent.putExtra("peerHash", intent.getStringExtra("callerHash"));
                    startActivity(activityIntent);

                } else {
                    CallSessionNotifier.declineCallQuickReply(sessionId, replyMessage);

                    stopScreenLock();
                }
            }
        }

        return START_NOT_STICKY;
    }


    /**
     * Every bind intent gets the same Messenger binder; the action is only logged.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Extralog.d(TAG + "Bind", intent.getAction() != null ? intent.getAction() : "No");
        return mMessenger.getBinder();
    }

    /**
     * Runs before any client can bind or call in, so getNtpTime has an initialized helper and each
     * channel id exists before notifications use it. Creating a channel whose id already exists
     * keeps the user-visible settings from its first creation, such as sound and vibration, so
     * edits below reach existing installs only under a new id.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Extralog.d(TAG, "onCreate");
        ntpHelper = new NtpHelper(this);
        ntpHelper.initialize();

        PMServiceNotifier.nativeRequestTranslateQuickReplyOptions();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Build notification channel for messages
        mChannel = new NotificationChannel(mNotificationChannelId, "Message notifications", NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription("Notifies about new incoming messages");
        // Configure the notification channel.
        mChannel.setLightColor(Color.BLUE);
        mChannel.setVibrationPattern(new long[]{150, 300});

        Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.incoming_message_sound);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        mChannel.setSound(soundUri, audioAttributes);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.setShowBadge(true);
        mChannel.enableVibration(true);
        mChannel.enableLights(true);

        // Build notification channel for incoming calls
        mIncomingCallChannel = new NotificationChannel(mIncomingCallNotificationChannelId, "Message notifications", NotificationManager.IMPORTANCE_HIGH);
        mIncomingCallChannel.setDescription("Notifies about new incoming messages");

        mIncomingCallChannel.enableLights(true);
        mIncomingCallChannel.setLightColor(Color.BLUE);
        mIncomingCallChannel.enableVibration(true);
        mIncomingCallChannel.setVibrationPattern(new long[]{500, 1500});
        Uri incomingCallSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        mIncomingCallChannel.setSound(incomingCallSoundUri, audioAttributes);

        // High importance like the message channel, but its sound is the bundled "silence"
        // resource. It still vibrates with the {150, 300} pattern and shows on the lock screen.
        mSilentChannel = new NotificationChannel(mNotificationChannelSilent, "Message notifications", NotificationManager.IMPORTANCE_HIGH);
        mSilentChannel.setDescription("Notifies about new incoming messages");
        mSilentChannel.setLightColor(Color.BLUE);
        mSilentChannel.setVibrationPattern(new long[]{150, 300});

        soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.silence);

        audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        mSilentChannel.setSound(soundUri, audioAttributes);
        mSilentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mSilentChannel.setShowBadge(true);
        mSilentChannel.enableVibration(true);
        mSilentChannel.enableLights(true);

        // Both foreground channels use IMPORTANCE_LOW, which plays no sound, and they also turn
        // off lights and vibration.
        mForegroundServiceChannel = new NotificationChannel(mForegroundNotificationChannelId, "Chattti service", NotificationManager.IMPORTANCE_LOW);
        mForegroundServiceChannel.setDescription("Notifies about running service");
        mForegroundServiceChannel.enableLights(false);
        mForegroundServiceChannel.enableVibration(false);

        mForegroundUploadChannel = new NotificationChannel(mForegroundUploadNotificationChannelId, "Chattti upload service", NotificationManager.IMPORTANCE_LOW);
        mForegroundUploadChannel.setDescription("Notifies about running upload");

        mForegroundUploadChannel.enableLights(false);
        mForegroundUploadChannel.enableVibration(false);

        nm.createNotificationChannel(mChannel);
        nm.createNotificationChannel(mForegroundServiceChannel);
        nm.createNotificationChannel(mForegroundUploadChannel);
        nm.createNotificationChannel(mSilentChannel);
        nm.createNotificationChannel(mIncomingCallChannel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Extralog.d(TAG, "onDestroy");
    }


    /**
     * alreadyFinished selects the plain service channel with no progress bar. Otherwise the upload
     * channel gets a bar at 0 of 100.
     */
    private Notification buildForegroundNotification(String title, String filename, boolean alreadyFinished) {
        NotificationCompat.Builder b=new NotificationCompat.Builder(this);

        b.setOngoing(true)
                .setContentTitle(title)
                .setContentText(filename)
                .setSmallIcon(getResId("notification_insight", R.drawable.class))
                .setOngoing(true)
                .setChannelId(alreadyFinished ? mForegroundNotificationChannelId : mForegroundUploadNotificationChannelId);

        if (!alreadyFinished) {
            b.setProgress(100, 0, false);
        }

        return(b.build());
    }

    /**
     * Posts under FOREGROUND_ID, so the update replaces the notification that goForeground
     * started. percent is read against a maximum of 100, and the upload channel is always used.
     */
    public void updateForegroundNotification(String title, String filename, int percent) {

        NotificationCompat.Builder b=new NotificationCompat.Builder(this);

        b.setOngoing(true)
                .setContentTitle(title)
                .setContentText(filename)
                .setSmallIcon(getResId("notification_insight", R.drawable.class))
                .setOngoing(true)
                .setChannelId(mForegroundUploadNotificationChannelId);
        b.setProgress(100, percent, false);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(FOREGROUND_ID, b.build());
    }


    /**
     * mainNotification picks both the channel and the service type: microphone for the main
     * service notification, data sync for uploads. Before API 33 the type-less overload is used.
     */
    @SuppressLint("NewApi")
    public void goForeground(String title, String filename, boolean mainNotification) {
        Log.d(TAG, "goForeground");

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            startForeground(FOREGROUND_ID, buildForegroundNotification(title, filename, mainNotification));
        } else {
            startForeground(
                    FOREGROUND_ID,
                    buildForegroundNotification(title, filename, mainNotification),
                    mainNotification ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
    }

    /**
     * Passing true also removes the foreground notification.
     */
    public void goStopForeground() {
        Log.d(TAG, "goStopForeground");
        stopForeground(true);
    }

    /**
     * Uses the same shape as incoming case 5: what 5 with a "message" string in the bundle.
     */
    private void sendMessageToActivity(String message) {
        if (mActivityMessenger != null) {
            try {
                Message msg = Message.obtain(null, 5);
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                msg.setData(bundle);
                mActivityMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Extralog.w(TAG, "sendMessageToActivity: Activity messenger is null");
        }
    }

    public void closeCallNotification(String sessionId, int notificationId) {
        Extralog.d(TAG, "Close call notification " + sessionId);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(sessionId/* tag */, notificationId);
    }

    /**
     * Maps a session to the range 0 to 9999. Example: a hash of -123456 gives 123456, then 3456.
     * Different sessions can map to the same value.
     */
    private int generateUniqueRequestCode(String sessionId) {
        return Math.abs(sessionId.hashCode()) % 10000;
    }

    /**
     * The screen counts as locked when the keyguard is up or the display is not interactive.
     * Locked shows a full-screen CallActivity with decline and accept. Unlocked opens the call
     * screen and adds a quick-reply button. All PendingIntents share notificationId as the request
     * code; their actions differ, and since extras are not part of PendingIntent matching, they
     * stay distinct.
     */
    public int showCallNotification(String callerName, String callerHash, String sessionId, boolean isConference, boolean appLocked) {

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenLocked = keyguardManager.isKeyguardLocked() || !powerManager.isInteractive();
        int notificationId = generateUniqueRequestCode(sessionId);

        Extralog.d(TAG, "Show call notification " + sessionId + " screenLocked: " + screenLocked + " appLocked: " + appLocked + " call_notification_id: " + notificationId);

        Intent actionIntent = new Intent(getApplicationContext(), PMActivity.class);
        actionIntent.setAction("acceptCall");
        actionIntent.putExtra("sessionId", sessionId);
        actionIntent.putExtra("callerHash", callerHash);
        actionIntent.putExtra("isConference", isConference ? "true" :  "false");
        actionIntent.putExtra("callerName", callerName);
        actionIntent.putExtra("notificationId", notificationId);

        // With the app locked but the screen on, accepting goes to CallActivity, which also needs
        // the serialized translations.
        if (appLocked && !screenLocked) {
            // App is locked, so accept through the call activity instead of the main activity
            actionIntent.setClass(getApplicationContext(), CallActivity.class);
            actionIntent.putExtra("translations", serializeTranslationsCallActivity());
        }

        PendingIntent acceptPendingIntent = PendingIntent.getActivity(this, notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent declineIntent = new Intent(getApplicationContext(), PMService.class);
        declineIntent.setAction("declineCall");
        declineIntent.putExtra("sessionId", sessionId);
        declineIntent.putExtra("notificationId", notificationId);

        // Decline goes back to this service as a start intent, where onStartCommand closes the
        // notification and stops the screen lock.
        PendingIntent declinePendingIntent = PendingIntent.getService(this, notificationId, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, mIncomingCallNotificationChannelId)
                .setSmallIcon(getResId("notification_insight", R.drawable.class))
                .setContentTitle(callerName)
                .setContentText(getString(R.string.incomingCall))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setSound(soundUri)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The content intent is the same full-screen intent, so tapping the notification also
        // opens the call screen.
        if (screenLocked) {
            // full screen call activity, accept, decline buttons
            Intent fullScreenIntent = new Intent(getApplicationContext(), CallActivity.class);
            fullScreenIntent.setAction("showCallActivity");
            fullScreenIntent.putExtra("sessionId", sessionId);
            fullScreenIntent.putExtra("callerHash", callerHash);
            fullScreenIntent.putExtra("isConference", isConference ? "true" :  "false");
            fullScreenIntent.putExtra("callerName", callerName);
            fullScreenIntent.putExtra("notificationId", notificationId);
            fullScreenIntent.putExtra("translations", serializeTranslationsCallActivity());

            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, notificationId, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setFullScreenIntent(fullScreenPendingIntent, true)
                    .setContentIntent(fullScreenPendingIntent)
                    .addAction(0, getString(R.string.declineCall), declinePendingIntent)
                    .addAction(0, getString(R.string.acceptCall), acceptPendingIntent);

        } else {
            // app opened, start call notification
            Intent callIntent = new Intent(getApplicationContext(), PMActivity.class);
            callIntent.setAction("showCall");
            callIntent.putExtra("sessionId", sessionId);
            callIntent.putExtra("callerHash", callerHash);
            callIntent.putExtra("isConference", isConference ? "true" : "false");
            callIntent.putExtra("callerName", callerName);
            callIntent.putExtra("notificationId", notificationId);

            // Same routing rule as for accept: a locked app shows calls in CallActivity, not in
            // the main activity.
            if (appLocked) {
                callIntent.setClass(getApplicationContext(), CallActivity.class);
                callIntent.putExtra("translations", serializeTranslationsCallActivity());
            }

            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, notificationId, callIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(fullScreenPendingIntent)
                    .setFullScreenIntent(fullScreenPendingIntent, true);

            Intent quickReplyIntent = new Intent(getApplicationContext(), CallQuickReplyActivity.class);
            quickReplyIntent.setAction("declineCallQuickReply");
            quickReplyIntent.putExtra("sessionId", sessionId);
            quickReplyIntent.putExtra("callerHash", callerHash);
            quickReplyIntent.putExtra("isConference", isConference ? "true" :  "false");
            quickReplyIntent.putExtra("callerName", callerName);
            quickReplyIntent.putExtra("notificationId", notificationId);
            quickReplyIntent.putExtra("translations", serializeTranslationsCallActivity());

            PendingIntent quickReplyPendingIntent = PendingIntent.getActivity(this, notificationId, quickReplyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.addAction(0, getString(R.string.declineCall), declinePendingIntent)
                    .addAction(R.drawable.ic_quick_reply, getString(R.string.replyButtonLabel), quickReplyPendingIntent)
                    .addAction(0, getString(R.string.acceptCall), acceptPendingIntent);

        }

        Notification notification = builder.build();

        // FLAG_INSISTENT repeats the sound until the notification is cancelled or seen, and
        // FLAG_AUTO_CANCEL removes it when tapped. Both are set on the built Notification because
        // these flags are not set through the builder here.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_VIBRATE; // This method is deprecated for custom channel ids on Android 8.0 and higher
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.sound = soundUri; // This method is deprecated for custom channel ids on Android 8.0 and higher

        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        attrBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
        notification.audioAttributes = attrBuilder.build();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag is sessionId and the id is notificationId; the returned id is the value that
        // closeCallNotification and the decline intents need.
        mNotificationManager.notify(sessionId, notificationId, notification);

        return notificationId;
    }

    /**
     * The FileProvider authority is the package name plus ".fileprovider" and must match a
     * provider in the manifest. The read-URI grant lets the installer open the file, and NEW_TASK
     * is required to start an activity from a service.
     */
    public void installUpdate(String path) {
        Extralog.d(TAG, "installUpdate " + path);

        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        promptInstall.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)), "application/vnd.android.package-archive");
        startActivity(promptInstall);
    }

    /**
     * Returning false means onRebind is not called when clients bind again. The Firebase check
     * only adds a log line.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Extralog.d(TAG, "Unbinded");

        if (intent.getAction() != null && intent.getAction().equals("FirebaseMessagingService")) {
            Extralog.d(TAG, "Unbinded from firebase messaging, ignore");
        }

        return false;
    }

    /**
     * Sends an implicit broadcast with the session id; only receivers registered for this action
     * react to it.
     */
    public void closeCallActivity(String sessionId) {
        Extralog.d(TAG, "Close call activity for session " + sessionId);

        Intent intent = new Intent();
        intent.setAction("com.chattti.ACTION_END_CALL");
        intent.putExtra("sessionId", sessionId);
        sendBroadcast(intent);
    }


    /**
     * Adds only the regular files at the top level of the directory, each encrypted with standard
     * ZIP encryption. Subdirectories are skipped. An empty or unlistable directory, or a path that
     * is not a directory, returns false through the ZipException handler.
     */
    public boolean zipDirectoryWithPassword(String sourceDirectoryPath, String outputZipPath, String password) {
        try {
            ZipFile zipFile = new ZipFile(outputZipPath, password.toCharArray());
            ZipParameters zipParams = new ZipParameters();
            zipParams.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParams.setCompressionLevel(CompressionLevel.NORMAL);
            zipParams.setEncryptFiles(true);
            zipParams.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);

            File sourceDir = new File(sourceDirectoryPath);
            if (sourceDir.isDirectory()) {
                File[] files = sourceDir.listFiles();
                if (files == null || files.length == 0) {
                    throw new ZipException("No files found in the directory to zip.");
                }
                for (File file : files) {
                    if (file.isFile()) {
                        zipFile.addFile(file, zipParams);
                    }
                }
            } else {
                throw new ZipException("Source is not a directory!");
            }

            return true;
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Before onCreate has built the helper, this falls back to the device clock in milliseconds
     * since the epoch.
     */
    public long getNtpTime() {
       if (ntpHelper == null) {
           Extralog.w(TAG, "NTP helper is not initialized");
           return new Date().getTime();
       }

       return ntpHelper.getNtpTime();
    }

    /**
     * Logs the action, type, each extra and the data URI of a start intent.
     */
    private void printIntentData(Intent intent) {
        Extralog.d(TAG, "IntentData:");
        Extralog.d(TAG, " Action: " + intent.getAction());
        Extralog.d(TAG, " Type: " + intent.getType());

        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                Extralog.d(TAG, " Extra: " + key + " = " + value);
            }
        }

        Uri data = intent.getData();
        if (data != null) {
            Extralog.d(TAG, " Uri: " + data.toString());
        }
    }

    /**
     * Has no effect apart from a warning until the activity has connected with message 2.
     */
    public void startScreenLock() {
        Log.d(TAG, "startScreenLock");

        sendMessageToActivity("startScreenLock");
    }

    public void stopScreenLock() {
        Log.d(TAG, "stopScreenLock");

        sendMessageToActivity("stopScreenLock");
    }

    /**
     * Produces {"quickReplyOptions":[...]} when options exist, "{}" when they are null, and "" if
     * building the JSON fails.
     */
    private String serializeTranslationsCallActivity() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (quickReplyOptions != null) {
                JSONArray jsonArrayOptions = new JSONArray(quickReplyOptions);
                jsonObject.put("quickReplyOptions", jsonArrayOptions);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return jsonObject.toString();
    }
}

/*
 * Drives the call screens from the intents PMService puts into its call notifications. setUp
 * creates the service and gives it four translated quick-reply options. serviceCall flattens the
 * next started service intent into one string, writing -1, false or null for any extra that is
 * absent. endCall sends the end-call broadcast for one session and then calls NativeSide.idle. The
 * tests cover the full-screen intent with accept, speaker and decline, the content intent with
 * quick reply and the accept action, and the quick-reply dialog's picks and its closing.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivevo.me.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The call screens started from the call notification: CallActivity and CallQuickReplyActivity. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private PMService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(PMService.class).create().get();
        // With four options, the dialog lists four entries, and the item at position 1 is "Busy".
        service.onQuickReplyOptionsTranslated(new ArrayList<>(List.of("Later", "Busy", "Soon", "Write")));
    }

    private String serviceCall() {
        Intent intent = shadowOf(app).getNextStartedService();
        // For example, an accept for sess1 with no other extras yields "acceptCall sess1 -1 false
        // null false".
        return intent.getAction() + " " + intent.getStringExtra("sessionId") + " " + intent.getIntExtra("notificationId", -1)
                + " " + intent.getBooleanExtra("speakerEnabled", false) + " " + intent.getStringExtra("replyMessage")
                + " " + intent.getBooleanExtra("requestOpenChat", false);
    }

    private static void endCall(String sessionId) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.chattti.ACTION_END_CALL").putExtra("sessionId", sessionId));
        NativeSide.idle();
    }

    @Test
    public void callScreenSendsEachAnswerToTheService() {
        // The keyguard is set locked before the notification is posted, and the screen is then
        // opened from that notification's fullScreenIntent.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        int id = service.showCallNotification("Alice", "hashA", "sess1", false, false);
        Intent shown = shadowOf(shadowOf(nm).getNotification("sess1", id).fullScreenIntent).getSavedIntent();
        Activity screen = Robolectric.buildActivity(CallActivity.class, shown).setup().get();
        assertEquals("Alice", ((TextView) screen.findViewById(R.id.textViewCallerName)).getText().toString());
        assertEquals("Incoming call", ((TextView) screen.findViewById(R.id.textViewIncomingCall)).getText().toString());

        screen.findViewById(R.id.acceptButton).performClick();
        // Accept sends no notification id (-1) and no speaker flag. It also cancels the
        // notification under its session tag and hides the accept button.
        assertEquals("acceptCall sess1 -1 false null false", serviceCall());
        assertNull(shadowOf(nm).getNotification("sess1", id));
        assertEquals(View.GONE, screen.findViewById(R.id.acceptButton).getVisibility());
        Button speaker = screen.findViewById(R.id.speakerButton);
        assertEquals(View.VISIBLE + " Speaker", speaker.getVisibility() + " " + speaker.getText());
        // The first press sends true and shows the speaker drawable. The second press sends false
        // and goes back to speaker_disabled, which follows the flip-then-send order.
        speaker.performClick();
        assertEquals("toggleCallSpeaker sess1 -1 true null false", serviceCall());
        assertEquals(R.drawable.speaker, shadowOf(speaker.getCompoundDrawables()[1]).getCreatedFromResId());
        speaker.performClick();
        assertEquals("toggleCallSpeaker sess1 -1 false null false", serviceCall());
        assertEquals(R.drawable.speaker_disabled, shadowOf(speaker.getCompoundDrawables()[1]).getCreatedFromResId());

        screen.findViewById(R.id.declineButton).performClick();
        // Decline is the one request that carries the notification id, and it finishes the screen.
        assertEquals("declineCall sess1 " + id + " false null false", serviceCall());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callScreenQuickReplyAcceptActionAndEndCall() {
        int id = service.showCallNotification("Alice", "hashA", "sess2", false, true);
        Intent shown = shadowOf(shadowOf(nm).getNotification("sess2", id).contentIntent).getSavedIntent();
        Activity screen = Robolectric.buildActivity(CallActivity.class, shown).setup().get();
        // A broadcast naming another session must leave the screen open.
        endCall("other");
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.quickReplyButton).performClick();
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(CallQuickReplyActivity.class.getName(), reply.getComponent().getClassName());
        // The quick-reply screen receives the call screen's extras unchanged, including the
        // notification id and the translations.
        assertEquals(id, reply.getIntExtra("notificationId", -1));
        assertEquals(shown.getStringExtra("translations"), reply.getStringExtra("translations"));
        assertTrue(screen.isFinishing());

        // Opening CallActivity from actions[2] accepts at once, with no button press.
        Intent accept = shadowOf(shadowOf(nm).getNotification("sess2", id).actions[2].actionIntent).getSavedIntent();
        Activity accepted = Robolectric.buildActivity(CallActivity.class, accept).setup().get();
        assertEquals("acceptCall sess2 -1 false null false", serviceCall());
        // Only the broadcast for this screen's own session, sess2, closes it.
        endCall("sess2");
        assertTrue(accepted.isFinishing());
    }

    /**
     * Builds the quick-reply activity and returns the list shown inside the dialog it opens.
     */
    private ListView quickReply(Intent intent) {
        Robolectric.buildActivity(CallQuickReplyActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return (ListView) shadowOf(dialog).getView();
    }

    @Test
    public void quickReplyPickReachesTheServiceAndStopsTheRinging() {
        int id = service.showCallNotification("Alice", "hashA", "sess3", false, false);
        // Opening the quick-reply screen from actions[1] cancels the ringing notification.
        Intent intent = shadowOf(shadowOf(nm).getNotification("sess3", id).actions[1].actionIntent).getSavedIntent();
        ListView list = quickReply(intent);
        assertNull(shadowOf(nm).getNotification("sess3", id));
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Busy", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        // Picking item 1 sends its text as the reply and does not ask to open the chat.
        assertEquals("declineCallQuickReply sess3 -1 false Busy false", serviceCall());

        quickReply(intent).performItemClick(null, 3, 3);
        // The last option, "Write", is the pick that sets requestOpenChat to true.
        assertEquals("declineCallQuickReply sess3 -1 false Write true", serviceCall());

        Activity open = Robolectric.buildActivity(CallQuickReplyActivity.class, intent).setup().get();
        endCall("other");
        assertFalse(open.isFinishing());
        endCall("sess3");
        assertTrue(open.isFinishing());

        // A translations extra holding an empty JSON object leaves the list with no entries.
        assertEquals(0, quickReply(new Intent(intent).putExtra("translations", "{}")).getAdapter().getCount());
    }
}

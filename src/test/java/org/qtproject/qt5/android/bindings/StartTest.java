/*
 * Robolectric start-up test that binds the service, builds PMActivity and checks the native calls
 * and the activity log that follow.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The start: PMActivity launches, binds PMService, registers (2) and gets 1488. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void activityRegistersWithTheServiceAndIsAnswered() {
        // calls is static, so it is cleared to count only this start-up.
        NativeSide.calls.clear();
        NativeSide.bindPMService();
        Robolectric.buildActivity(PMActivity.class).setup();
        NativeSide.idle();

        // Only prints PMActivity and PMService logs for diagnosis; nothing here is asserted.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("PMActivity") || item.tag.startsWith("PMService")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        // The translation request comes twice, before and after applicationLoaded true.
        assertEquals(List.of("nativeRequestTranslateQuickReplyOptions", "applicationLoaded true", "nativeRequestTranslateQuickReplyOptions"), NativeSide.calls);
        assertTrue(ShadowLog.getLogsForTag("PMActivity").stream().anyMatch(item -> item.msg.contains("1488")));
    }
}

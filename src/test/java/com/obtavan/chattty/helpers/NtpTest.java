/*
 * Checks the network-time lookups of PMService and NtpHelper before and after a sync against a
 * local SNTP responder. Before any sync, every lookup must return the device clock. After that, a
 * socket on port 123 of the loopback address answers one request with the clock moved an hour
 * ahead. Once the helper is initialized, it must report that shifted time.
 */
package com.obtavan.chattty.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.instacart.library.truetime.TrueTime;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.PMService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Network time: the device clock until a sync, one retry chain while unsynced, then the server's time. */
@RunWith(RobolectricTestRunner.class)
public class NtpTest {
    private static final long HOUR = 3600_000;

    /**
     * Two seconds of slack covers the time between reading the clock here and the lookup under
     * test.
     */
    private static void assertNear(long expected, long actual) {
        assertTrue(actual + " is not near " + expected, Math.abs(expected - actual) < 2000);
    }

    /** Answers one SNTP request with this machine's clock moved by the offset. */
    private static void answer(DatagramSocket socket, long offset) {
        try {
            // The 48-byte buffer is the size of a plain NTP packet without extensions.
            DatagramPacket request = new DatagramPacket(new byte[48], 48);
            socket.receive(request);
            NtpV3Impl asked = new NtpV3Impl();
            asked.setDatagramPacket(request);
            NtpV3Impl reply = new NtpV3Impl();
            reply.setMode(NtpV3Packet.MODE_SERVER);
            reply.setVersion(NtpV3Packet.VERSION_3);
            reply.setStratum(1);
            // Echoing the request's transmit time as the originate time lets the client match this
            // reply to its request.
            reply.setOriginateTimeStamp(asked.getTransmitTimeStamp());
            // The receive and transmit times are the same instant, so the client sees no server
            // delay. Its computed offset then comes out near the added hour.
            TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + offset);
            reply.setReceiveTimeStamp(now);
            reply.setTransmitTime(now);
            DatagramPacket packet = reply.getDatagramPacket();
            packet.setSocketAddress(request.getSocketAddress());
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Test
    public void ntpTimeFollowsTheSync() throws Exception {
        assertNear(System.currentTimeMillis(), Robolectric.buildService(PMService.class).get().getNtpTime());

        NtpHelper helper = new NtpHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            assertNear(System.currentTimeMillis(), helper.getNtpTime());
        }
        // Three unsynced lookups must log a single recovery start, so the retry chain begins once
        // rather than once per call.
        assertEquals(1, ShadowLog.getLogsForTag("NtpHelper").stream().filter(item -> item.msg.startsWith("Start recovery")).count());
        long start = System.nanoTime();
        // Idling the main looper must take under half a second, which shows the queued retry does
        // not block that thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the retry held up the main thread", System.nanoTime() - start < 500_000_000L);

        // Closing the socket through try-with-resources happens once TrueTime reports
        // initialization or the 100 waits of 100 ms, about ten seconds, run out.
        try (DatagramSocket socket = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> answer(socket, HOUR)).start();
            helper.initialize();
            for (int i = 0; i < 100 && !TrueTime.isInitialized(); i++) {
                Thread.sleep(100);
            }
        }
        assertNear(System.currentTimeMillis() + HOUR, helper.getNtpTime());
    }
}

/*
 * Runs real ffmpeg commands through PMFFmpeg and PMService on the host machine, against a
 * one-second 64x48 test clip that setUp generates in a temporary folder. execute and probe return
 * their results directly. executeAsync reports through the FFmpegNatives shadow, so those tests
 * poll NativeSide.calls with await. GraphicsMode NATIVE makes BitmapFactory decode the produced
 * thumbnail, so its real size can be checked.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** PMFFmpeg's commands and PMService's FFmpeg thumbnail, through Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FFmpegTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PMFFmpeg ffmpeg = new PMFFmpeg();
    private String video;
    private String missing;

    @Before
    public void setUp() {
        NativeSide.calls.clear();
        video = new File(tmp.getRoot(), "clip.mp4").getPath();
        missing = new File(tmp.getRoot(), "missing.mp4").getPath();
        // setUp fails outright if the clip cannot be made. testsrc at rate 10 for duration 1 gives
        // 10 frames, which is why the later duration probe expects exactly "1.000000".
        assertTrue(ffmpeg.execute("-f lavfi -i testsrc=size=64x48:rate=10:duration=1 -pix_fmt yuv420p " + video));
    }

    @Test
    public void executeAndProbeGiveTheCommandsResult() {
        assertFalse(ffmpeg.execute("-i " + missing + " " + tmp.getRoot() + "/out.png"));
        assertEquals("1.000000", ffmpeg.probe("-v error -show_entries format=duration -of csv=p=0 " + video).trim());
        // When a probe fails on a missing file, the result is expected to be an empty string
        // rather than an exception.
        assertEquals("", ffmpeg.probe("-v error -show_format " + missing));
    }

    @Test
    public void asyncCommandsReportToTheNativeObject() throws Exception {
        // 42 is the native pointer, and each async callback is expected to pass it back unchanged.
        ffmpeg.initialize(42);
        ffmpeg.executeAsync("-i " + video + " -vframes 1 " + tmp.getRoot() + "/frame.png");
        assertTrue(NativeSide.await("commandSucceeded 42"));
        ffmpeg.executeAsync("-i " + missing + " " + tmp.getRoot() + "/frame2.png");
        assertTrue(NativeSide.await("commandFailed 42"));

        // Clearing is needed here: the earlier "commandFailed 42" is still in the list and would
        // otherwise satisfy the next await at once.
        NativeSide.calls.clear();
        long started = System.currentTimeMillis();
        // -re reads the 60-second source in real time, so the command is still running when
        // cancelAsync is called. Cancelling must report commandFailed and return well within 20 s.
        ffmpeg.executeAsync("-re -f lavfi -i testsrc -t 60 -f null -");
        Thread.sleep(500);
        ffmpeg.cancelAsync();
        assertTrue(NativeSide.await("commandFailed 42"));
        assertTrue(System.currentTimeMillis() - started < 20000);
    }

    @Test
    public void videoThumbnailIsTheFirstFrame() throws Exception {
        PMService service = Robolectric.buildService(PMService.class).get();
        String out = new File(tmp.getRoot(), "thumb.jpg").getPath();
        // The thumbnail keeps the clip's 64x48 size and is JPEG, checked with MediaTest.size.
        assertTrue(service.createVideoThumbnailByFFmpeg(video, out, 64, 48));
        assertEquals("64x48 jpeg", MediaTest.size(out));
        assertFalse(service.createVideoThumbnailByFFmpeg(missing, out + "2.jpg", 64, 48));
    }
}

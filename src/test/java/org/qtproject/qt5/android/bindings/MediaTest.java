/*
 * Tests PMService's file helpers under Robolectric with native graphics, so bitmaps are really
 * encoded and decoded. image writes a blank PNG of a given size. size reads a file's dimensions
 * back and whether it starts with the JPEG marker, giving strings such as "160x80 jpeg";
 * FFmpegTest reuses it. Video metadata and frames come from ShadowMediaMetadataRetriever,
 * registered per path before each call. setUp gives every test a freshly created PMService.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

/** PMService's file handling: thumbnails, media info, the password zip, update install; push token. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PMService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(PMService.class).create().get();
    }

    static String image(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    static String size(String path) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // JPEG data begins with the bytes FF D8. The length check keeps a short or empty file from
        // being indexed past its end.
        boolean jpeg = bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8;
        return options.outWidth + "x" + options.outHeight + (jpeg ? " jpeg" : "");
    }

    @Test
    public void imageThumbnailKeepsTheAspectWithinTheBound() throws Exception {
        String landscape = image(tmp.newFile("l.png"), 800, 400);
        String portrait = image(tmp.newFile("p.png"), 300, 600);
        String out = new File(tmp.getRoot(), "t.jpg").getPath();

        // The bound scales by the smaller ratio. For 800x400 into 160x120, min(160/800, 120/400) =
        // 0.2 gives 160x80. For 300x600 into 120x160, min(0.4, 0.267) gives 80x160.
        assertTrue(service.createImageThumbnail(landscape, out, 160, 120, 80));
        assertEquals("160x80 jpeg", size(out));
        assertTrue(service.createImageThumbnail(portrait, out, 120, 160, 80));
        assertEquals("80x160 jpeg", size(out));
        // A source that does not exist yields false instead of an exception.
        assertFalse(service.createImageThumbnail(new File(tmp.getRoot(), "missing.png").getPath(), out, 100, 100, 80));
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStayAboveTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 800;
        // The size doubles while both halved sides divided by it stay at or above the request. For
        // 1000x800 with a 200x100 request, the halves are 500x400: 1 goes to 2 (500, 400), 2 goes
        // to 4 (250, 200), and at 4 the width 125 falls below 200. A request of 1000x800 or
        // 600x500 already exceeds the halves, so the result stays 1.
        assertEquals(4, service.calculateInSampleSize(options, 200, 100));
        assertEquals(1, service.calculateInSampleSize(options, 1000, 800));
        assertEquals(1, service.calculateInSampleSize(options, 600, 500));
    }

    @Test
    public void videoThumbnailAndMetaInfoFromTheMediaRetriever() throws Exception {
        String video = tmp.newFile("v.mp4").getPath();
        // Metadata and frames are keyed by path. The only frame is registered at 1,000,000
        // microseconds, which is 1 s into the 2000 ms clip.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(video, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        String out = new File(tmp.getRoot(), "v.jpg").getPath();

        assertTrue(service.createVideoThumbnail(video, out, 160, 120));
        // The 64x48 frame comes out at the requested 160x120, the same 4:3 aspect, scaled up.
        assertEquals("160x120 jpeg", size(out));
        assertEquals("2000", service.getMediaMetaInfo(video, MediaMetadataRetriever.METADATA_KEY_DURATION));
        String unreadable = new File(tmp.getRoot(), "none.mp4").getPath();
        // Registering an exception for this data source makes setDataSource throw.
        // getMediaMetaInfo is then expected to return "" and createVideoThumbnail to return false.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException("no such file"));
        assertEquals("", service.getMediaMetaInfo(unreadable, MediaMetadataRetriever.METADATA_KEY_DURATION));
        assertFalse(service.createVideoThumbnail(unreadable, out, 160, 120));
    }

    @Test
    public void folderZipOpensOnlyWithThePassword() throws Exception {
        File folder = tmp.newFolder("backup");
        Files.writeString(new File(folder, "a.txt").toPath(), "alpha");
        Files.writeString(new File(folder, "b.txt").toPath(), "beta");
        String zip = new File(tmp.getRoot(), "backup.zip").getPath();

        assertTrue(service.zipDirectoryWithPassword(folder.getPath(), zip, "secret"));
        File plain = tmp.newFolder("plain");
        // Opening the archive without the password must fail, which shows that the entries are
        // encrypted.
        assertThrows(ZipException.class, () -> new ZipFile(zip).extractAll(plain.getPath()));
        File out = tmp.newFolder("out");
        new ZipFile(zip, "secret".toCharArray()).extractAll(out.getPath());
        assertEquals("beta", Files.readString(new File(out, "b.txt").toPath()));

        // A plain file given as the folder, and an empty folder, both yield false.
        assertFalse(service.zipDirectoryWithPassword(new File(folder, "a.txt").getPath(), zip + "2", "secret"));
        assertFalse(service.zipDirectoryWithPassword(tmp.newFolder("empty").getPath(), zip + "3", "secret"));
    }

    @Test
    public void installUpdateOpensThePackageInstaller() throws Exception {
        // The APK is written under the service's cache directory. The intent is expected to expose
        // it through a content URI whose stream returns the written bytes.
        File apk = new File(service.getCacheDir(), "update.apk");
        Files.writeString(apk.toPath(), "apk");
        service.installUpdate(apk.getPath());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        try (InputStream in = service.getContentResolver().openInputStream(intent.getData())) {
            assertEquals("apk", new String(in.readAllBytes()));
        }
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The flags are compared exactly, so any extra or missing flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void pushTokenFallsBackFromHuaweiToXiaomi() {
        // Under Robolectric the availability check is expected to be false, and getToken then
        // returns exactly the asserted string.
        assertFalse(service.isGooglePlayServicesAvailable());
        assertEquals("mipush#null#null", service.getToken());
    }
}

/*
 * Exercises Media under Robolectric. It covers the capture and picker intents, importing picked
 * content into the app's media directory under a cleaned name with a size cap, and handing files
 * out through the app's own provider for sharing and viewing. It also covers the provider's
 * writable media paths and read-only update paths, and what happens when voice recording or
 * thumbnail creation fails. All tests expect files under the same "media" directory in the app's
 * files dir, and they rely on the MIME mappings registered before each test.
 */
package org.dordetix.droidstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The directory Media is expected to write into: imported files must land directly in it, and
     * its entry count shows whether an import left a file behind.
     */
    private final File media = new File(app.getFilesDir(), "media");

    @Before
    public void mimeTypes() {
        // Extension-to-type lookups only resolve what is registered here: jpg gives the imported
        // copy its extension, and pdf types the shared file.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    /** A picker's provider: one name and one type for every URI. */
    public static class Picker extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * A single row whose display name holds '/' and ':' makes the import clean the name before
         * using it as a file name.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {"a/b:c"});
            return c;
        }
        /**
         * The type, not the display name, supplies the ".jpg" extension of the imported copy.
         */
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void captureNeedsACameraApp() {
        // With no activity able to take a capture intent, intentFor is expected to return null
        // rather than an intent nobody can handle.
        assertNull(Media.intentFor(app, "photo", "p.jpg"));
        ComponentName cam = new ComponentName("com.example.camera", "com.example.camera.Shoot");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cam);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        // Implicit activity intents only resolve to filters that carry the DEFAULT category, so
        // without it the fake camera would still not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cam, filter);
        Intent i = Media.intentFor(app, "video", "v.mp4");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, i.getAction());
        Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://" + Media.AUTHORITY + "/media/v.mp4", out.toString());
        // The output URI is also placed in ClipData, so the write-permission flag on the intent
        // applies to it.
        assertEquals(out, i.getClipData().getItemAt(0).getUri());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The video capture is expected to carry a 180-second duration limit.
        assertEquals(180, i.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
    }

    @Test
    public void pickersUseGetContent() {
        Intent gallery = Media.intentFor(app, "gallery", null)
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertArrayEquals(new String[] {"image/*", "video/*"},
                gallery.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Intent any = Media.intentFor(app, "file", null)
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", any.getType());
        // The "file" picker accepts any type and adds no narrowing MIME list, unlike the gallery's
        // image/video pair.
        assertNull(any.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void importCopiesUnderACleanNameWithinTheCap() throws Exception {
        // Registering Picker under "picker" resolves the query and type for these URIs, while the
        // bytes come from the stream registered on the shadow resolver.
        ShadowContentResolver.registerProviderInternal("picker", new Picker());
        Uri uri = Uri.parse("content://picker/item/7");
        ShadowContentResolver cr = shadowOf(app.getContentResolver());
        cr.registerInputStream(uri, new ByteArrayInputStream("jpeg".getBytes(StandardCharsets.UTF_8)));
        File f = new File(Media.importUri(app, uri.toString()));
        assertEquals(media, f.getParentFile());
        // Expected name: one to six lowercase hex digits, '~', then the display name with '/' and
        // ':' turned into '_', then the type's extension. For example, "a/b:c" with image/jpeg
        // becomes something like "3f~a_b_c.jpg".
        assertTrue(f.getName(), f.getName().matches("[0-9a-f]{1,6}~a_b_c\\.jpg"));
        // cleanName strips the hex prefix and the '~', giving back the user-facing name.
        assertEquals("a_b_c.jpg", Media.cleanName(f.getName()));
        assertEquals("jpeg", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

        Uri big = Uri.parse("content://picker/item/8");
        cr.registerInputStream(big, new InputStream() {
            // One byte over the cap, produced on demand so no buffer of MAX_SIZE bytes is needed.
            long left = Media.MAX_SIZE + 1;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int off, int len) {
                // n never exceeds len, so the narrowing cast cannot overflow; once left reaches 0,
                // read reports end of stream.
                int n = (int) Math.min(len, left);
                left -= n;
                return n > 0 ? n : -1;
            }
        });
        // An over-cap import yields an empty path, and the single entry left in the directory
        // shows the partial copy was not kept.
        assertEquals("", Media.importUri(app, big.toString()));
        assertEquals(1, media.list().length);
    }

    @Test
    public void shareAndOpenHandOutAReadableUri() throws Exception {
        // captureFile gives a path inside the media directory for a name already in the prefixed
        // "hex~name" form.
        File f = new File(Media.captureFile(app, "1a2b~report.pdf"));
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[] {1, 2, 3}); }
        // Sharing a file that does not exist reports false instead of starting anything.
        assertFalse(Media.share(app, new File(media, "missing.pdf").getPath(), null));

        assertTrue(Media.share(app, f.getPath(), null));
        Intent send = shadowOf(app).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The URI carries the stored name followed by its clean name as a last segment, so a
        // receiver sees "report.pdf" rather than the prefixed name.
        assertEquals("content://" + Media.AUTHORITY + "/media/1a2b~report.pdf/report.pdf",
                uri.toString());
        // Reading through the resolver reaches the real file: the three bytes written above.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals(3, in.readAllBytes().length);
        }

        assertTrue(Media.open(app, f.getPath(), "text/plain"));
        Intent view = shadowOf(app).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        // An explicit type passed to open overrides the pdf type that share derived from the
        // extension.
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void providerServesMediaReadWriteAndUpdatesReadOnly() throws Exception {
        Uri m = Uri.parse("content://" + Media.AUTHORITY + "/media/77~song.mp3/Song.MP3");
        // Opening a three-segment media URI for writing creates the file named by the second
        // segment; the third segment is only a display name.
        try (ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(m, "w");
             FileOutputStream o = new FileOutputStream(pfd.getFileDescriptor())) {
            o.write(new byte[5]);
        }
        assertEquals(5, new File(media, "77~song.mp3").length());
        try (Cursor c = app.getContentResolver().query(m, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The third segment comes back verbatim as the display name, case included, together
            // with the file's real size.
            assertEquals("Song.MP3", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        Uri twoSegments = Uri.parse("content://" + Media.AUTHORITY + "/media/77~song.mp3");
        try (Cursor c = app.getContentResolver().query(twoSegments,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Without a third segment, the display name is the stored name cleaned: "77~song.mp3"
            // becomes "song.mp3".
            assertEquals("song.mp3", c.getString(0));
        }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        // Once mp3 is mapped, m resolves to audio/mpeg; a name with no extension falls back to
        // application/octet-stream.
        assertEquals("audio/mpeg", app.getContentResolver().getType(m));
        assertEquals("application/octet-stream", app.getContentResolver().getType(
                Uri.parse("content://" + Media.AUTHORITY + "/media/77~notes")));

        File updates = new File(app.getFilesDir(), "updates");
        updates.mkdirs();
        Files.write(new File(updates, "app.apk").toPath(), new byte[] {9});
        // A single-segment URI is served from the updates directory and typed as an Android
        // package.
        Uri u = Uri.parse("content://" + Media.AUTHORITY + "/app.apk");
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(u));
        try (ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(u, "w")) {
            try (FileOutputStream o = new FileOutputStream(pfd.getFileDescriptor())) {
                o.write(1);
                // The descriptor opened for "w" must refuse the write with an IOException;
                // reaching this line means the write went through, and since AssertionError is not
                // an IOException it escapes the catch.
                throw new AssertionError("update opened writable");
            } catch (java.io.IOException expected) { }
        }
        try (FileInputStream in = new FileInputStream(new File(updates, "app.apk"))) {
            // The update file still holds its original single byte.
            assertEquals(9, in.read());
        }
        assertNull(app.getContentResolver().query(
                Uri.parse("content://" + Media.AUTHORITY + "/missing.apk"), null, null, null, null));
        try {
            // "..%2Fx" decodes to one segment reading "../x", and the provider must answer with
            // FileNotFoundException rather than resolve a path outside the media directory.
            app.getContentResolver().openFileDescriptor(
                    Uri.parse("content://" + Media.AUTHORITY + "/media/..%2Fx"), "r");
            throw new AssertionError("escaped the media directory");
        } catch (FileNotFoundException expected) { }
    }

    /** A recorder that fails to prepare, as one without the microphone or its output does. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Static so the test can read the count after Media has dropped its recorder, and reset
         * before each use because it outlives a single test.
         */
        static int released;

        @Implementation @Override
        protected void prepare() { throw new IllegalStateException("prepare failed"); }

        @Implementation @Override
        protected void release() { released++; super.release(); }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void voiceStartThatFailsReleasesItsRecorder() {
        FailingRecorder.released = 0;
        // A failed prepare must make voiceStart return false and release the recorder exactly
        // once. The stop that follows then returns false, because no recording is held.
        assertFalse(Media.voiceStart(app, new File(media, "v.aac").getPath()));
        assertEquals(1, FailingRecorder.released);
        assertFalse(Media.voiceStop());
    }

    @Test
    public void voiceNotesAndThumbnails() {
        String path = new File(media, "v.aac").getPath();
        assertTrue(Media.voiceStart(app, path));
        // With the default shadow, a start followed by a stop succeeds, and a second stop returns
        // false because nothing is recording.
        assertTrue(Media.voiceStop());
        assertFalse(Media.voiceStop());
        File thumb = new File(media, "t.jpg");
        // A thumbnail request for a missing video returns false and must not leave an output file.
        assertFalse(Media.videoThumb(new File(media, "none.mp4").getPath(), thumb.getPath()));
        assertFalse(thumb.exists());
    }
}

/*
 * Manages message media as files in an app-private media directory: it builds camera and picker
 * intents, copies picked content into that directory under a hex time prefix, and hands stored
 * files to other apps as content URIs under AUTHORITY for sharing or viewing. Captures and imports
 * both target dir(). cleanName strips the prefix that importUri adds, so mediaUri and mimeOf work
 * from the original name. One static recorder backs voice notes, so at most one recording exists
 * and voiceStart must be paired with voiceStop. videoThumb writes a scaled JPEG from a video's
 * first sync frame.
 */
package org.dordetix.droidstar;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/*
 * Media for messages: photo / video capture and picking, voice recording, send / open,
 * and video thumbnails.
 *
 * Media files live in the app's private files dir under "media". They are handed to other
 * apps as content:// URIs through our own FileProvider authority.
 */
public class Media {

    // must match <provider android:authorities> in the manifest
    public static final String AUTHORITY = "com.microgis.smartroute.fileprovider";
    /**
     * Equals 26214400 bytes.
     */
    public static final long MAX_SIZE = 25L * 1024 * 1024;   // size cap for imported files

    /**
     * Shared by voiceStart and voiceStop; it is non-null only after a recording has started
     * successfully and until it is stopped.
     */
    private static MediaRecorder activeRecorder;

    static File dir(Context c) {
        // The mkdirs result is ignored because it is false both on failure and when the directory
        // already exists; a real failure surfaces when a file in it is opened for writing.
        File d = new File(c.getFilesDir(), "media");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    /** absolute path inside app-private storage for a new capture */
    public static String captureFile(Context c, String name) {
        // Only joins the name onto dir(); the file itself is created by whatever writes to this
        // path.
        return new File(dir(c), name).getAbsolutePath();
    }

    // ---------- intents ----------

    /**
     * Build the pick / capture intent for kind: "photo" | "video" | "gallery" (anything else
     * picks any file). Capture writes into our FileProvider URI at `filename`; returns null
     * if no app can handle the capture. Picking uses a GET_CONTENT chooser.
     */
    public static Intent intentFor(Context c, String kind, String filename) {
        if (kind.equals("photo") || kind.equals("video")) {
            String a = kind.equals("photo") ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE;
            // Uses the same authority and /media/ prefix as mediaUri, but filename is inserted
            // without encoding.
            Uri uri = Uri.parse("content://" + AUTHORITY + "/media/" + filename);
            Intent i = new Intent(a);
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // With the URI in ClipData, the grant flags below cover it; EXTRA_OUTPUT alone is not
            // covered by those flags.
            i.setClipData(ClipData.newRawUri("", uri));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The size and duration limits are hints to the camera app, which decides whether to
            // honour them.
            if (kind.equals("video")) {                       // modest, shareable defaults
                i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 25690112L);
                i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180);
            }
            // Null means no camera app resolves the intent, so the caller must handle that instead
            // of launching.
            return i.resolveActivity(c.getPackageManager()) != null ? i : null;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (kind.equals("gallery")) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            intent.setType("*/*");                           // generic attach (image/video/file)
        }
        return Intent.createChooser(intent, null);
    }

    /** Best content Uri from a picker result intent (data, else first clip item), or "". */
    public static String uriOf(Intent data) {
        if (data == null) return "";
        Uri uri = data.getData();
        // Some pickers, for example with multi-select, return results only as ClipData, so this
        // falls back to the first item and ignores the rest.
        if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() > 0)
            uri = data.getClipData().getItemAt(0).getUri();
        return uri != null ? uri.toString() : "";
    }

    // ---------- attachments: copy a picked content URI into private storage ----------

    /**
     * Copy a readable content URI into this app's files/media dir and return its absolute path.
     *
     * Files are stored as `<hexMillis>~<filename>` so the UI can display just the name.
     * Returns "" on error or if the file exceeds MAX_SIZE (aborted mid-copy).
     */
    public static String importUri(Context c, String uriString) {
        // The name is resolved in order: the provider's DISPLAY_NAME, then the URI's last path
        // segment, then "file".
        Uri uri = Uri.parse(uriString);
        String name = null;
        ContentResolver cr = c.getContentResolver();
        // Try to get original filename from ContentResolver (OpenableColumns.DISPLAY_NAME)
        try (Cursor cur = cr.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // A failed or empty query is swallowed so the name falls back to the URI.
            if (cur != null && cur.moveToFirst()) name = cur.getString(0);
        } catch (Exception e) {}
        // Fallback: last path segment from the URI
        if (name == null || name.isEmpty()) name = uri.getLastPathSegment();
        // In the next step, for example, "a/b:c.txt" becomes "a_b_c.txt". A name without a dot
        // then gets an extension from the provider's MIME type, e.g. image/jpeg gives "photo.jpg".
        if (name == null || name.isEmpty()) name = "file";
        // Sanitize: strip Windows/Unix forbidden path chars + control chars
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        // Add extension from MIME type if the name has none
        if (name.indexOf('.') < 0) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
            if (ext != null) name = name + "." + ext;
        }
        // low 24 bits of the current time in milliseconds as a hex prefix
        long hexMillis = System.currentTimeMillis() & 0xFFFFFFL;
        // Masking to 24 bits gives at most six hex digits, e.g. 0xabcdef and "photo.jpg" give
        // "abcdef~photo.jpg". That prefix fits the 1–16 hex-digit pattern that cleanName removes.
        File dest = new File(dir(c), Long.toHexString(hexMillis) + "~" + name);
        long copied = 0;
        try (InputStream in = cr.openInputStream(uri); FileOutputStream out = new FileOutputStream(dest)) {
            if (in == null) return "";
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                copied += n;
                // The check runs before writing the chunk, so a source of exactly MAX_SIZE bytes
                // is kept. Anything larger has its partial copy deleted.
                if (copied > MAX_SIZE) { dest.delete(); return ""; }
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            // A read or write failure deletes the partial file, so the caller gets "" rather than
            // a truncated copy.
            dest.delete();
            return "";
        }
        return dest.getAbsolutePath();
    }

    /**
     * Strip the `<hex>~` prefix added when storing imported files,
     * returning just the original filename for display. Returns name unchanged if no prefix.
     */
    public static String cleanName(String filename) {
        if (filename == null) return "";
        // Only a leading prefix is removed: "abcdef~notes.txt" gives "notes.txt", while
        // "notes.txt" and "x~notes.txt" come back unchanged.
        return filename.replaceFirst("^[0-9a-fA-F]{1,16}~", "");
    }

    // ---------- send / open through the FileProvider ----------

    static Uri mediaUri(File f) {
        // The clean filename is appended as a second path segment so receiving apps
        // can derive a readable name.
        return Uri.parse("content://" + AUTHORITY + "/media/"
            + Uri.encode(f.getName()) + "/" + Uri.encode(cleanName(f.getName())));
    }

    static String mimeOf(File f, String hint) {
        // A specific hint wins; a null, empty or generic octet-stream hint falls back to the file
        // extension.
        if (hint != null && !hint.isEmpty() && !hint.equals("application/octet-stream")) return hint;
        String n = cleanName(f.getName());              // strip hex~ prefix for extension detection
        int dot = n.lastIndexOf('.');
        String fromExt = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(n.substring(dot + 1).toLowerCase());
        return fromExt != null ? fromExt : "*/*";
    }

    /** "Send to another app" → system share sheet. → bool */
    public static boolean share(Context c, String path, String mime) {
        File f = new File(path);
        if (!f.exists()) return false;
        Uri uri = mediaUri(f);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeOf(f, mime));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // ClipData carries the read grant through the chooser to the receiving app; EXTRA_STREAM
        // alone would not get it.
        intent.setClipData(ClipData.newRawUri("", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // NEW_TASK lets this start from a non-Activity context, and the read grant is repeated
            // on the chooser intent itself.
            c.startActivity(Intent.createChooser(intent, null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return true;
        } catch (Exception e) { return false; }
    }

    /** "Open in another app" → an app picker / external viewer. → bool */
    public static boolean open(Context c, String path, String mime) {
        File f = new File(path);
        if (!f.exists()) return false;
        Uri uri = mediaUri(f);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Both are set in one call because setType clears the data and setData clears the type.
        intent.setDataAndType(uri, mimeOf(f, mime));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Any launch failure, such as no activity resolving, is reported as false.
            c.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) { return false; }
    }

    // ---------- voice notes ----------

    /**
     * Begin recording voice to `path` as a small mono AAC (ADTS) stream.
     * → bool. Stop with voiceStop().
     */
    public static boolean voiceStart(Context c, String path) {
        // Stops and releases any earlier recording first, so at most one recorder is held.
        voiceStop();
        MediaRecorder r = null;
        try {
            // The Context constructor exists only from API 31; older versions use the no-argument
            // one.
            r = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(c)
                                            : new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder settings and output file,
            // then prepare and start. Calls out of order throw IllegalStateException, which the
            // catch turns into false after releasing the recorder.
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioChannels(1);
            r.setAudioSamplingRate(16000);
            r.setAudioEncodingBitRate(32000);
            r.setOutputFile(path);
            r.prepare();
            r.start();
            // Assigned only after start succeeds.
            activeRecorder = r;
            return true;
        } catch (Exception e) { voiceStop(); if (r != null) r.release(); return false; }
    }

    /** Stop the active recording (if any); → bool whether one was stopped cleanly. */
    public static boolean voiceStop() {
        if (activeRecorder == null) return false;
        boolean ok = true;
        // stop throws when no valid data was recorded, for example right after start; that returns
        // false, but the recorder is still released.
        try { activeRecorder.stop(); } catch (Exception e) { ok = false; }
        try { activeRecorder.release(); } catch (Exception ignored) {}
        activeRecorder = null;
        return ok;
    }

    // ---------- thumbnails ----------

    /** First-frame thumbnail of a video at `path`, scaled so its longest edge ≤ 480px,
        written as JPEG to `thumbPath`. → bool whether it was produced. */
    public static boolean videoThumb(String path, String thumbPath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            // Returns null when no frame can be decoded, which the next line reports as false.
            Bitmap frame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) return false;
            int w = frame.getWidth(), h = frame.getHeight(), max = Math.max(w, h);
            if (max > 480) {
                // Example: a 1920×1080 frame has max 1920, so w = 1920×480/1920 = 480 and h =
                // 1080×480/1920 = 270, using integer division.
                w = w * 480 / max; h = h * 480 / max;
                frame = Bitmap.createScaledBitmap(frame, w, h, true);
            }
            try (FileOutputStream out = new FileOutputStream(thumbPath)) {
                // Compresses as JPEG at quality 80; an exception while opening or writing the file
                // makes the method return false.
                frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, including the early false return.
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }
}

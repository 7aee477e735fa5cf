/*
 * Serves files from the app's private files directory through content URIs. A URI with two or
 * three segments that starts with "media" maps to the media subdirectory, and any other URI maps
 * its last segment into the updates subdirectory. openFile, query and getType all branch on that
 * same test, and resolve turns a URI into a File. Only media files can be opened for writing;
 * insert, delete and update change nothing.
 */
package org.dordetix.droidstar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

// Serves files over content://:
//   * update packages from <files>/updates/<name>;
//   * media files from <files>/media/<name>, addressed as media/<name> or
//     media/<name>/<display name>; media files may also be opened for writing.
// Also answers OpenableColumns queries.
public class UpdateFileProvider extends ContentProvider {

    /**
     * Example: /media/a.ogg and /media/a.ogg/Song.ogg count as media; /media alone, or a URI with
     * four segments, falls through to the updates branch.
     */
    private static boolean isMedia(Uri uri) {
        List<String> seg = uri.getPathSegments();
        return (seg.size() == 2 || seg.size() == 3)
                && "media".equals(seg.get(0));
    }

    private File resolve(Uri uri) {
        Context ctx = getContext();
        if (ctx == null) return null;
        // Media URIs name the file in the second segment, updates in the last.
        String name = isMedia(uri) ? uri.getPathSegments().get(1) : uri.getLastPathSegment();
        // Rejects names containing '/' or "..", so the result is always a direct child of the
        // chosen directory; a URI with no path segments gives null here.
        if (name == null || name.contains("/") || name.contains("..")) return null;
        return new File(new File(ctx.getFilesDir(),
                isMedia(uri) ? "media" : "updates"), name);
    }

    private static String displayName(Uri uri, File file) {
        if (!isMedia(uri)) return file.getName();
        List<String> seg = uri.getPathSegments();
        // Three-segment media URIs carry the display name in the path.
        if (seg.size() == 3) return seg.get(2);
        // Two-segment media URIs fall back to Media.cleanName of the stored file name.
        return Media.cleanName(file.getName());
    }

    @Override public String getType(Uri uri) {
        // Every non-media URI is reported as an Android package, whatever its name.
        if (!isMedia(uri)) return "application/vnd.android.package-archive";
        // For a three-segment media URI the extension comes from the display name, not the stored
        // file. Example: media/x/Song.MP3 looks up "mp3".
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String mime = dot < 0 ? null
                : MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return mime == null ? "application/octet-stream" : mime;
    }

    // Media files may be opened for writing (creating the directory);
    // everything else is opened read-only and must exist.
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File f = resolve(uri);
        if (f == null) throw new FileNotFoundException(String.valueOf(uri));
        // Any mode containing "w", such as "w", "rw" or "wt", goes to parseMode, and mkdirs lets
        // the first write create the media directory. A non-media URI opened with "w" still gets a
        // read-only descriptor.
        if (isMedia(uri) && mode != null && mode.contains("w")) {
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
        if (!f.exists()) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] proj, String sel,
                                  String[] selArgs, String sort) {
        File f = resolve(uri);
        // A null cursor, rather than an empty one, signals an unknown or missing file.
        if (f == null || !f.exists()) return null;
        // With no projection given, both OpenableColumns fields are returned.
        if (proj == null) proj = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[proj.length];
        for (int i = 0; i < proj.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(proj[i])) row[i] = displayName(uri, f);
            else if (OpenableColumns.SIZE.equals(proj[i])) row[i] = f.length();
            else row[i] = null;
        }
        // Always exactly one row, in the order of the requested columns; unknown columns are left
        // null.
        MatrixCursor mc = new MatrixCursor(proj, 1);
        mc.addRow(row);
        return mc;
    }

    /**
     * No setup is needed, since each call resolves paths fresh through getContext.
     */
    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}

/*
 * Serves exported vault copies read-only under a fixed authority. It maps a URI's last path
 * segment to a file in AndroidShare.sharedDirectory. query answers the metadata columns a receiver
 * asks for, openFile returns a read-only descriptor, and insert, delete and update throw.
 * uriForFile builds URIs in the form that resolveSharedFile reads back.
 */
package org.jaldefen.keepassgo;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class SharedVaultProvider extends ContentProvider {
    private static final String AUTHORITY = "org.jaldefen.keepassgo.share";

    @Override
    public boolean onCreate() {
        // There is nothing to set up here; the shared directory is resolved on each call because
        // it needs the context.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File sharedFile = resolveSharedFile(uri);
        // A null or empty projection gets the display name and size. Any other column gets null,
        // so a projection of {"_data"} yields one row holding a single null.
        String[] columns = projection == null || projection.length == 0
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        // Exactly one row is returned even when the file does not exist; the name then comes from
        // the URI and File.length gives 0.
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i];
            switch (column) {
                case OpenableColumns.DISPLAY_NAME:
                    row[i] = sharedFile.getName();
                    break;
                case OpenableColumns.SIZE:
                    row[i] = sharedFile.length();
                    break;
                default:
                    row[i] = null;
                    break;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "application/x-keepass2";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert is not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored and the file is always opened read-only. A missing file
        // makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(resolveSharedFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    static Uri uriForFile(String filename) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(filename)
                .build();
    }

    private File resolveSharedFile(Uri uri) {
        // getContext is null until the provider is attached, so no directory can be built.
        if (getContext() == null) {
            throw new IllegalStateException("provider context is unavailable");
        }

        // getLastPathSegment decodes the segment, so "a%2F..%2Fb" becomes "a/../b".
        // sanitizeFilename then keeps only "b", so the lookup stays directly in the shared
        // directory.
        String filename = sanitizeFilename(uri.getLastPathSegment());
        return new File(AndroidShare.sharedDirectory(getContext()), filename);
    }

    private static String sanitizeFilename(String filename) {
        if (filename == null) {
            return "shared-vault.kdbx";
        }
        String value = filename.trim();
        if (value.isEmpty()) {
            return "shared-vault.kdbx";
        }
        // getName drops every directory part, so "../../x" becomes "x".
        return new File(value).getName();
    }
}

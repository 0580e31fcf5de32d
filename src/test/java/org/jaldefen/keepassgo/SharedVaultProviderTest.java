/*
 * Tests SharedVaultProvider as a read-only content provider over files in AndroidShare's shared
 * directory. A query reports the OpenableColumns display name and size, the MIME type is the
 * KeePass type, and insert, update and delete each throw. Sizes are checked by writing that many
 * zero bytes, so the size also marks which file a URI resolved to.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedVaultProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void servesSharedFileReadOnly() throws IOException {
        writeShared("home.kdbx", 5);
        Uri uri = SharedVaultProvider.uriForFile("home.kdbx");

        assertNameAndSize(uri, "home.kdbx", 5);
        assertEquals("application/x-keepass2", resolver.getType(uri));
        // These three throwing calls are what make the provider read-only for any caller going
        // through the resolver.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }

    @Test
    public void pathInNameStaysInSharedDirectory() throws IOException {
        writeShared("home.kdbx", 7);
        // An empty decoy file sits in the files directory, so a reported size of 7 shows that
        // "../../home.kdbx" resolved to the shared directory's home.kdbx and kept only its last
        // name.
        new File(app.getFilesDir(), "home.kdbx").createNewFile();

        assertNameAndSize(SharedVaultProvider.uriForFile("../../home.kdbx"), "home.kdbx", 7);
    }

    private void writeShared(String name, int size) throws IOException {
        File dir = AndroidShare.sharedDirectory(app);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), new byte[size]);
    }

    private void assertNameAndSize(Uri uri, String name, long size) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // A row must exist here, because moveToFirst returns false on an empty cursor.
            assertTrue(cursor.moveToFirst());
            assertEquals(name, cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(size, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}

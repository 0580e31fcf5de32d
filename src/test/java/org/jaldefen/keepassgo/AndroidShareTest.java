/*
 * Tests sharing a vault file through Android's share sheet under Robolectric. It checks the
 * chooser and the send intent wrapped inside it, then reads the shared bytes back through the
 * content resolver to show the URI serves the vault's contents. A second case expects an
 * IOException when the source file does not exist.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidShareTest {
    @Test
    public void sharesCopyOfVaultThroughChooser() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File vault = new File(app.getFilesDir(), "work");
        Files.write(vault.toPath(), new byte[]{1, 2, 3});

        // The padded title checks that surrounding spaces are trimmed before the title becomes
        // EXTRA_TITLE.
        AndroidShare.shareVault(app, vault.getPath(), " Work ");

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The read grant is required on the chooser as well as on the wrapped send intent, which
        // is checked below.
        assertNotEquals(0, chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Work", send.getStringExtra(Intent.EXTRA_TITLE));
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The source file is named "work" with no extension, yet the URI names work.kdbx under the
        // share authority.
        assertEquals("content://org.jaldefen.keepassgo.share/work.kdbx", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
    }

    @Test
    public void missingVaultFileThrows() {
        assertThrows(IOException.class, () -> AndroidShare.shareVault(
                RuntimeEnvironment.getApplication(), "/missing/vault.kdbx", "Work"));
    }
}

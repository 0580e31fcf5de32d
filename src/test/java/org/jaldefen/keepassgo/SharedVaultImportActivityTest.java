/*
 * Tests the activity that receives KeePass files sent or opened from other apps. Each run builds
 * the activity from an intent. The activity stages the stream into two pending files under the
 * keepassgo files subdirectory, one holding the vault bytes and one holding its name, then starts
 * the Gio main activity and finishes. Source URIs come from SharedVaultProvider over files written
 * to the shared directory, so the staged name is expected to match the file name the URI was built
 * from. The cases cover manifest resolution, an intent with no URI, and a copy that fails partway
 * through.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedVaultImportActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager packageManager = app.getPackageManager();
    /**
     * This is the staging directory where the activity writes pending-shared-vault.kdbx and
     * pending-shared-vault-name.txt.
     */
    private final File importDir = new File(app.getFilesDir(), "keepassgo");

    @Test
    public void vaultIntentsResolveToImportActivity() {
        // Both send and view intents carrying the KeePass MIME type must resolve to the import
        // activity.
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_VIEW}) {
            Intent intent = new Intent(action).setType("application/x-keepass2");
            assertEquals(SharedVaultImportActivity.class.getName(),
                    packageManager.resolveActivity(intent, 0).activityInfo.name);
        }
    }

    @Test
    public void stagesSharedOrOpenedVaultThenStartsMainActivity() throws IOException {
        // SEND carries the URI in EXTRA_STREAM, while VIEW carries it as the intent data. Each one
        // stages a different single byte, so the second check shows that a later import replaces
        // the earlier one.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("sent.kdbx", 1));
        assertStaged(send, "sent.kdbx", 1);

        Intent view = new Intent(Intent.ACTION_VIEW, shared("opened.kdbx", 2));
        assertStaged(view, "opened.kdbx", 2);
    }

    @Test
    public void intentWithoutUriStagesNothingAndStartsMainActivity() {
        startImport(new Intent(Intent.ACTION_SEND));

        assertFalse(new File(importDir, "pending-shared-vault.kdbx").exists());
        assertFalse(new File(importDir, "pending-shared-vault-name.txt").exists());
    }

    @Test
    public void failedCopyKeepsEarlierPendingImport() throws IOException {
        assertStaged(new Intent(Intent.ACTION_VIEW, shared("earlier.kdbx", 1)), "earlier.kdbx", 1);

        Uri broken = Uri.parse("content://other.app/broken.kdbx");
        // This stream yields one byte, 9, and throws on the next read, so the copy fails after
        // some data has already been read.
        shadowOf(app.getContentResolver()).registerInputStream(broken, new InputStream() {
            private boolean sent;

            @Override
            public int read() throws IOException {
                if (sent) {
                    throw new IOException("stream broke");
                }
                sent = true;
                return 9;
            }
        });
        startImport(new Intent(Intent.ACTION_VIEW, broken));

        // The pending vault must still hold byte 1 and the name earlier.kdbx rather than byte 9,
        // so a failed copy must leave the staged files untouched.
        assertPending("earlier.kdbx", 1);
    }

    private Uri shared(String name, int content) throws IOException {
        File dir = AndroidShare.sharedDirectory(app);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), new byte[]{(byte) content});
        return SharedVaultProvider.uriForFile(name);
    }

    private void assertStaged(Intent intent, String name, int content) throws IOException {
        startImport(intent);
        assertPending(name, content);
    }

    private void assertPending(String name, int content) throws IOException {
        assertArrayEquals(new byte[]{(byte) content},
                Files.readAllBytes(new File(importDir, "pending-shared-vault.kdbx").toPath()));
        assertEquals(name, new String(
                Files.readAllBytes(new File(importDir, "pending-shared-vault-name.txt").toPath())));
    }

    private void startImport(Intent intent) {
        Activity activity = Robolectric.buildActivity(SharedVaultImportActivity.class, intent).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // Every run must start org.gioui.GioActivity and finish the import activity, including
        // runs with no URI or a failed copy.
        assertEquals("org.gioui.GioActivity", packageManager.resolveActivity(started, 0).activityInfo.name);
        assertTrue(activity.isFinishing());
    }
}

/*
 * Shares a vault file with other apps. shareVault copies the vault into an app-private export
 * directory, builds a content URI that SharedVaultProvider serves for that copy, and opens a
 * system chooser with a read grant. sharedDirectory is the one place that both this class and the
 * provider get the export directory from. The copy's file name and the URI's last segment must
 * therefore stay equal.
 */
package org.jaldefen.keepassgo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class AndroidShare {
    private static final String DEFAULT_TITLE = "KeePassGO Vault";

    private AndroidShare() {
    }

    @SuppressWarnings("unused")
    public static void shareVault(Context context, String vaultPath, String title) throws IOException {
        File sourceFile = new File(vaultPath);
        if (!sourceFile.isFile()) {
            throw new IOException("vault file not found: " + vaultPath);
        }

        // A copy is shared rather than the vault path, because the provider only resolves names
        // inside the shared directory. The copy is named by sanitizeFilename, so "work" becomes
        // "work.kdbx", and the URI below uses that same name.
        File exportFile = copyToSharedExport(context, sourceFile);
        Uri uri=SharedVaultProvider.uriForFile(exportFile.getName());

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("application/x-keepass2");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.putExtra(Intent.EXTRA_TITLE, sanitizeTitle(title, sourceFile.getName()));
        // The read grant is set on both the send intent and the chooser so the app that is picked
        // can open the URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(sendIntent, "Share vault");
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(chooser);
    }

    static File sharedDirectory(Context context) {
        return new File(new File(context.getFilesDir(), "keepassgo"), "shared");
    }

    private static File copyToSharedExport(Context context, File sourceFile) throws IOException {
        File shareDir = sharedDirectory(context);
        if (!shareDir.exists() && !shareDir.mkdirs()) {
            throw new IOException("failed to create " + shareDir.getAbsolutePath());
        }

        // A fixed name per source file means that sharing the same vault again overwrites the
        // earlier export, since append is false.
        File exportFile = new File(shareDir, sanitizeFilename(sourceFile.getName()));
        try (FileInputStream in = new FileInputStream(sourceFile);
             FileOutputStream out = new FileOutputStream(exportFile, false)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        }
        return exportFile;
    }

    private static String sanitizeFilename(String filename) {
        String value = filename == null ? "" : filename.trim();
        if (value.isEmpty()) {
            return "shared-vault.kdbx";
        }
        // The check is case-sensitive, so "a.KDBX" becomes "a.KDBX.kdbx".
        if (value.endsWith(".kdbx")) {
            return value;
        }
        return value + ".kdbx";
    }

    /**
     * The title is chosen in order: the trimmed title, then the trimmed file name, then
     * DEFAULT_TITLE.
     */
    private static String sanitizeTitle(String title, String filename) {
        String value = title == null ? "" : title.trim();
        if (!value.isEmpty()) {
            return value;
        }

        value = filename == null ? "" : filename.trim();
        if (!value.isEmpty()) {
            return value;
        }

        return DEFAULT_TITLE;
    }
}

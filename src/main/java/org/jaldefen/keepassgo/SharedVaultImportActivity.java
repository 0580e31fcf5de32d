/*
 * Receives a vault from another app, taking the stream extra of ACTION_SEND or the data URI of
 * ACTION_VIEW. It copies the vault into the app's files directory as a pending import, and writes
 * a text file holding the vault's display name. It then starts the Gio activity and finishes
 * itself. Queueing failures are only logged, so the main activity is launched whether or not a
 * vault was queued.
 */
package org.jaldefen.keepassgo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class SharedVaultImportActivity extends Activity {
	private static final String TAG = "KeePassGOImport";
	private static final String DEFAULT_NAME = "shared-vault.kdbx";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
		// The copy in handleIntent runs synchronously, so the pending files are written before the
		// main activity is started.
		launchMainActivity();
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this new intent instead of the one that
		// first created the activity.
		setIntent(intent);
		handleIntent(intent);
		launchMainActivity();
		finish();
	}

	private void handleIntent(Intent intent) {
		Uri sourceUri = resolveSharedUri(intent);
		if (sourceUri == null) {
			Log.i(TAG, "no shared vault URI on intent");
			return;
		}

		try {
			persistPendingImport(sourceUri);
			Log.i(TAG, "queued shared vault import from " + sourceUri);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "failed to queue shared vault import", e);
		}
	}

	private Uri resolveSharedUri(Intent intent) {
		if (intent == null) {
			return null;
		}

		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			// If the extra is missing, this returns null and handleIntent logs and returns.
			return intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		if (Intent.ACTION_VIEW.equals(action)) {
			return intent.getData();
		}
		return null;
	}

	private void persistPendingImport(Uri sourceUri) throws IOException {
		File importDir = new File(getFilesDir(), "keepassgo");
		if (!importDir.exists() && !importDir.mkdirs()) {
			throw new IOException("failed to create " + importDir.getAbsolutePath());
		}

		// Fixed names mean a new import overwrites any earlier pending one, but only once its copy
		// has finished: the vault is copied to a part file and then moved into place, so a failed
		// copy leaves the earlier pending import whole.
		File pendingFile = new File(importDir, "pending-shared-vault.kdbx");
		File partFile = new File(importDir, "pending-shared-vault.kdbx.part");
		try (InputStream in = getContentResolver().openInputStream(sourceUri)) {
			// openInputStream can return null instead of throwing, so null is treated as a failed
			// open.
			if (in == null) {
				throw new IOException("failed to open shared vault stream");
			}
			try (FileOutputStream out = new FileOutputStream(partFile, false)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
				}
			}
		}
		if (!partFile.renameTo(pendingFile)) {
			throw new IOException("failed to move " + partFile.getAbsolutePath());
		}

		// The name file is written after the vault is moved into place, so a new name is written
		// only once its copy has finished without error.
		File metaFile = new File(importDir, "pending-shared-vault-name.txt");
		try (FileOutputStream out = new FileOutputStream(metaFile, false)) {
			// The stored name is not given a ".kdbx" suffix, so a source named "notes" is recorded
			// as "notes".
			out.write(resolveDisplayName(sourceUri).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The name falls back from the provider's DISPLAY_NAME, to the URI's last path segment, to
	 * DEFAULT_NAME. For example, a URI ending in "/docs/123" with no display name gives "123".
	 */
	private String resolveDisplayName(Uri sourceUri) {
		String displayName = queryDisplayName(sourceUri);
		if (!displayName.isEmpty()) {
			return displayName;
		}

		String name = sourceUri.getLastPathSegment();
		if (name != null && !name.trim().isEmpty()) {
			return name.trim();
		}
		return DEFAULT_NAME;
	}

	/**
	 * Every failure returns an empty string so that resolveDisplayName falls back. The finally
	 * block closes the cursor on every path.
	 */
	private String queryDisplayName(Uri sourceUri) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(sourceUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			// moveToFirst returns false when the cursor has no rows.
			if (cursor == null || !cursor.moveToFirst()) {
				return "";
			}
			int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if (column < 0) {
				return "";
			}
			String value = cursor.getString(column);
			return value == null ? "" : value.trim();
		} catch (RuntimeException e) {
			Log.w(TAG, "failed to query display name", e);
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void launchMainActivity() {
		Intent launchIntent = new Intent();
		// The target is named by a string, so a wrong class name shows up only when startActivity
		// runs.
		launchIntent.setClassName(this, "org.gioui.GioActivity");
		startActivity(launchIntent);
	}
}

package ru.meldaria.android.app.image;

import static ru.meldaria.android.util.FormatUtils.logTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;

/**
 * Saves a file into the application's folder on the shared storage.
 */
public final class StorageWriter {
	private static final String TAG = logTag(StorageWriter.class);

	private final MeldariaApplication application;

	public StorageWriter(MeldariaApplication application) {
		this.application = application;
	}

	/**
	 * Replaces the file; does nothing when no shared storage is mounted.
	 */
	public final void saveToStorage(byte[] data, String fileName) {
		final File dir = application.getExternalFilesDir(null);
		if (dir == null) {
			Clog.w(TAG, "can-not-save[no external storage]");
			return;
		}

		try {
			final FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException error) {
			Clog.w(TAG, error);
		}
	}
}

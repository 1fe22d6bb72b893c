/*
 * Builds paths for recorded media and temporary files under two fixed app folders, creating each
 * folder the first time it is needed. A file name is the folder string followed directly by a
 * timestamp, with no separator added here.
 */
package org.valmenix.app.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.valmenix.app.global.AppConstants;

public class MediaUtils {
	public static final String TAG = MediaUtils.class.getSimpleName();

	public static String getOutputFolderName() {
		String folderPath;

		File mediaStorageDir = new File(AppConstants.JGD_DIR);
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Logger.e(TAG, "Failed to create directory");
				// Callers that concatenate this result get a name starting with the text "null".
				folderPath = null;
			} else {
				folderPath = AppConstants.JGD_DIR;
			}
		} else {
			folderPath = AppConstants.JGD_DIR;
		}

		return folderPath;
	}

	public static String getOutputMediaFileName(String extension) {
		// Second resolution, so two calls in the same second with the same extension give the same
		// name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		return getOutputFolderName() + timeStamp + extension;
	}

	public static String getTempFolderName() {
		String folderPath;

		File mediaStorageDir = new File(AppConstants.JGD_DIR_TEMP);
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Logger.e(TAG, "Failed to create directory");
				folderPath = null;
			} else {
				folderPath = AppConstants.JGD_DIR_TEMP;
			}
		} else {
			folderPath = AppConstants.JGD_DIR_TEMP;
		}

		return folderPath;
	}

	public static String getTempFileName() {
		return getTempFolderName() + System.currentTimeMillis();
	}

	public static String getFileName(String fullPath) {
		// Keeps the last slash, so "/x/a.mp3" gives "/a.mp3". A path with no slash makes
		// lastIndexOf return -1, and substring then throws.
		return fullPath.substring(fullPath.lastIndexOf('/'), fullPath.length());
	}
}

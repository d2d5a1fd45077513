/*
 * Maps an item's type and id to a folder under the app's private files directory, then lists that
 * folder's files in sorted order or deletes them along with the folder.
 */
package com.melvovio.app.utils;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Files attached to an item live in files/attachments/<type>/<id>/, e.g. the images of a note.
 */
public class AttachmentFiles {

	private static File getFolder(Activity activity, String type, String id) {
		return new File(activity.getFilesDir(), "attachments/" + type + "/" + id);
	}

	public static List<File> getFiles(Activity activity, String type, String id) {
		List<File> files = new ArrayList<File>();
		// listFiles gives null when the folder does not exist, so an item without attachments
		// yields an empty list.
		File[] found = getFolder(activity, type, id).listFiles();
		if (found != null) {
			// Sorted by path, which within one folder means by file name, so callers get a stable
			// order.
			Arrays.sort(found);
			files.addAll(Arrays.asList(found));
		}
		return files;
	}

	public static void deleteFiles(Activity activity, String type, String id) {
		for (File file : getFiles(activity, type, id)) {
			file.delete();
		}
		// The folder is deleted last because File.delete only removes an empty directory.
		getFolder(activity, type, id).delete();
	}
}

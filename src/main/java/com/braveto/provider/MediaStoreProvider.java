/*
 * Reads the path, modification time and size of every row behind one MediaStore content URI, and
 * turns each kept row into an item through the subclass's newItem. getList() keeps every row that
 * has a path. getList(dirs, split) first cuts dirs into folder prefixes and keeps only the rows
 * under one of them.
 */
package com.braveto.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** Shared MediaStore query of the Image/Video/AudioProvider: path, modified date and size per row. */
abstract class MediaStoreProvider implements AbstructProvider {
	private final Context mContext;
	private final Uri mUri;

	MediaStoreProvider(Context context, Uri uri) {
		mContext = context;
		mUri = uri;
	}

	abstract Object newItem(String path, String filedate, long filesize);

	/** Rows whose file lies in one of the folders of dirs (separated by split), subfolders included. */
	@Override
	public List<?> getList(String dirs, String split) {
		// The separator is quoted, so "|" or "." split literally rather than as a regex. A null
		// dirs gives an empty folder array, which matches nothing, so the list comes back empty.
		String[] folders = dirs == null ? new String[0] : dirs.split(java.util.regex.Pattern.quote(split));
		return query(folders);
	}

	@Override
	public List<?> getList() {
		return query(null);
	}

	private List<Object> query(String[] folders) {
		List<Object> list = new ArrayList<Object>();
		Cursor cursor = mContext.getContentResolver().query(mUri, new String[] { MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE }, null, null, null);
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Rows without a path are skipped, and null folders means no filter. The date
				// column is handed on as the decimal text of its long value.
				if (path != null && (folders == null || isUnder(path, folders))) {
					list.add(newItem(path, String.valueOf(cursor.getLong(1)), cursor.getLong(2)));
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private static boolean isUnder(String path, String[] folders) {
		for (String folder : folders) {
			// Adding "/" makes "/sdcard/DCIM" match "/sdcard/DCIM/a.jpg" but not
			// "/sdcard/DCIM2/a.jpg". An empty entry, as "a||b" split on "|" yields, is skipped.
			String dir = folder.endsWith("/") ? folder : folder + "/";
			if (folder.length() > 0 && path.startsWith(dir)) {
				return true;
			}
		}
		return false;
	}
}

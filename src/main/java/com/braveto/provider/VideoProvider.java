/*
 * Gives the shared MediaStore query the external video URI and wraps each kept row in a VideoData.
 */
package com.braveto.provider;

import android.content.Context;
import android.provider.MediaStore;

import com.braveto.data.VideoData;

/** Video files from MediaStore as VideoData. */
public class VideoProvider extends MediaStoreProvider {

	public VideoProvider(Context context) {
		super(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
	}

	@Override
	Object newItem(String path, String filedate, long filesize) {
		return new VideoData(path, filedate, filesize);
	}
}

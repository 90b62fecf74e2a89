/*
 * Points the base provider at MediaStore's external audio content and builds an AudioData from
 * each path, date and size it is given.
 */
package com.braveto.provider;

import android.content.Context;
import android.provider.MediaStore;

import com.braveto.data.AudioData;

/** Audio files from MediaStore as AudioData. */
public class AudioProvider extends MediaStoreProvider {

	public AudioProvider(Context context) {
		super(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	}

	@Override
	Object newItem(String path, String filedate, long filesize) {
		return new AudioData(path, filedate, filesize);
	}
}

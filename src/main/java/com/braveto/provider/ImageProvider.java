/*
 * Points the base provider at MediaStore's external image content and builds an ImageData from
 * each path, date and size it is given.
 */
package com.braveto.provider;

import android.content.Context;
import android.provider.MediaStore;

import com.braveto.data.ImageData;

/** Image files from MediaStore as ImageData. */
public class ImageProvider extends MediaStoreProvider {

	public ImageProvider(Context context) {
		super(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	@Override
	Object newItem(String path, String filedate, long filesize) {
		return new ImageData(path, filedate, filesize);
	}
}

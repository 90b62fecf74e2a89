package com.braveto.data;

/** A MediaStore image row for auto sync. */
public class ImageData extends MediaData {

	public ImageData(String path, String filedate, long filesize) {
		super(path, filedate, filesize);
	}
}

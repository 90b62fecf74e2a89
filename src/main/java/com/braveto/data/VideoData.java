package com.braveto.data;

/** A MediaStore video row for auto sync. */
public class VideoData extends MediaData {

	public VideoData(String path, String filedate, long filesize) {
		super(path, filedate, filesize);
	}
}

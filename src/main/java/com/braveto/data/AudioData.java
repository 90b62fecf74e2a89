package com.braveto.data;

/** A MediaStore audio row for auto sync. */
public class AudioData extends MediaData {

	public AudioData(String path, String filedate, long filesize) {
		super(path, filedate, filesize);
	}
}

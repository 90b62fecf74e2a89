package com.braveto.data;

/** A MediaStore row for auto sync: absolute path, modification date (unix seconds, as text), size. */
public abstract class MediaData {
	private final String path;
	private final String filedate;
	private final long filesize;

	MediaData(String path, String filedate, long filesize) {
		this.path = path;
		this.filedate = filedate;
		this.filesize = filesize;
	}

	public String getPath() {
		return path;
	}

	public String getFiledate() {
		return filedate;
	}

	public long getFilesize() {
		return filesize;
	}
}

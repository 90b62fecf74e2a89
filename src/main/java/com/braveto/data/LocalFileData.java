/*
 * Holds one entry in the device file list (name, size, path, folder flag and date), plus selection
 * and header flags that the list changes later.
 */
package com.braveto.data;

/** A file or folder on the device in the upload browser. */
public class LocalFileData {
	private String filename;
	private long filesize;
	private String fullpath;
	private boolean dir;
	/** Unix seconds. */
	private long filedate;
	/**
	 * selected and header start false and change only through their setters.
	 */
	private boolean selected;
	private boolean header;

	/** filedateMillis as File.lastModified() gives it. */
	public LocalFileData(String filename, long filesize, String fullpath, boolean dir, long filedateMillis) {
		this.filename = filename;
		this.filesize = filesize;
		this.fullpath = fullpath;
		this.dir = dir;
		// Integer division drops the milliseconds, so 12999 becomes 12.
		this.filedate = filedateMillis / 1000;
	}

	public String getFilename() {
		return filename;
	}

	public long getFilesize() {
		return filesize;
	}

	public String getFullpath() {
		return fullpath;
	}

	public boolean getDir() {
		return dir;
	}

	public long getFiledate() {
		return filedate;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean getHeader() {
		return header;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}
}

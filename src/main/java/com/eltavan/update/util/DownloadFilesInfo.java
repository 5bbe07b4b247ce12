/*
 * Holds one downloadable file's name, local path, MD5 and URL in public mutable fields, which stay
 * null when the empty constructor is used.
 */
package com.eltavan.update.util;

public final class DownloadFilesInfo {
	public String name;
	public String localPath;
	public String md5;
	public String url;

	public DownloadFilesInfo(String pathname, String local, String MD5, String url2) {
		name = pathname;
		localPath = local;
		md5 = MD5;
		url = url2;
	}

	@Override
	public final String toString() {
		// The complete=0 suffix is fixed text, not read from any field.
		return "DownloadFilesInfo [name=" + name + ", local=" + localPath + ", md5=" + md5 + ", url=" + url
				+ ", complete=0]";
	}

	public DownloadFilesInfo() {
	}

}

/*
 * Wraps a local file path as an upload source. init must run first, because it stores the path as
 * a File; the other methods then read that File's stream, size, name and detected content type.
 */
package ru.zenvotia.callrecorder.clouds.ftp.upload.schemehandlers;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

class FileSchemeHandler implements SchemeHandler {

	private File file;

	@Override
	public String getContentType(Context context) {
		return ContentType.autoDetect(file.getAbsolutePath());
	}

	@Override
	public InputStream getInputStream(Context context) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	@Override
	public long getLength(Context context) {
		return file.length();
	}

	@Override
	public String getName(Context context) {
		return file.getName();
	}

	@Override
	public void init(String url) {
		// The url is used directly as a file path. The factory picks this handler for urls that
		// start with "/".
		file = new File(url);
	}
}

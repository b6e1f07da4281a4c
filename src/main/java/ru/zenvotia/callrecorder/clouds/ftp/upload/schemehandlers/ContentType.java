package ru.zenvotia.callrecorder.clouds.ftp.upload.schemehandlers;

import android.webkit.MimeTypeMap;

/**
 * MIME type of a file from the extension of its name.
 */
public class ContentType {

	private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

	/**
	 * @param path path or name of the file
	 * @return its MIME type, or "application/octet-stream" when the extension is not known
	 */
	public static String autoDetect(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return APPLICATION_OCTET_STREAM;
		}

		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		return type != null ? type : APPLICATION_OCTET_STREAM;
	}
}

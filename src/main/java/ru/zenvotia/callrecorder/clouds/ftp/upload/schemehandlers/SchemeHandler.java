package ru.zenvotia.callrecorder.clouds.ftp.upload.schemehandlers;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Interface for implementing handlers of different sources like content:// URIs or file paths.
 */
public interface SchemeHandler {

	/**
	 * Initialize handler by any necessary  data to proper work
	 *
	 * @param url Location of the content
	 */
	void init(String url);

	/**
	 * Gets {@link InputStream} from URI.
	 *
	 * @param context Context of app
	 * @return {@link InputStream} of data
	 *
	 * @throws FileNotFoundException When content was not found
	 */
	InputStream getInputStream(Context context) throws FileNotFoundException;

	/**
	 * Get length of wrapped content
	 *
	 * @param context Context of app
	 * @return Length of content
	 */
	long getLength(Context context);

	/**
	 * Get mime type of content
	 *
	 * @param context Context of app
	 */
	String getContentType(Context context);

	/**
	 * Get name of content
	 *
	 * @param context Context of app
	 */
	String getName(Context context);
}

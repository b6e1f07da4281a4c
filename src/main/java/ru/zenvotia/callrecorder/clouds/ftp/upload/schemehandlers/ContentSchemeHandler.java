package ru.zenvotia.callrecorder.clouds.ftp.upload.schemehandlers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Handles content:// urls through the ContentResolver. init must run before any other method.
 */
public class ContentSchemeHandler implements SchemeHandler {

	private Uri uri;

	public ContentSchemeHandler() {
	}

	@Override
	public void init(String url) {
		// The uri stays null until init runs, and the other methods rely on it.
		uri = Uri.parse(url);
	}

	@Override
	public InputStream getInputStream(Context context) throws FileNotFoundException {
		return context.getContentResolver().openInputStream(uri);
	}

	@Override
	public long getLength(Context context) {
		// Returns 0 when the provider gives no cursor, no row or a null size, so the upload's
		// total counts nothing for this source.
		Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	@Override
	public String getContentType(Context context) {
		String type = context.getContentResolver().getType(uri);
		// When the resolver knows no type, the extension of the uri's path decides it.
		return type != null ? type : ContentType.autoDetect(uri.getPath());
	}

	@Override
	public String getName(Context context) {
		// When the provider has no display name, the last path segment is used instead.
		Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst() && !cursor.isNull(0)) {
					return cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		return uri.getLastPathSegment();
	}
}

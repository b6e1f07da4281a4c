package ru.zenvotia.callrecorder.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenvotia.callrecorder.utils.Logger;

/**
 * Puts the photo of the contact that has a number into an ImageView. The lookup runs off the UI
 * thread; found photos are kept in a small memory cache. When the contact has no photo, or the
 * number no contact, the view keeps what the caller put in it (a letter bitmap or the default
 * icon).
 */
public class ImageLoader {

	// Shared by all loaders, since the adapters make a new loader each time they are built.
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(64);
	private static final ExecutorService executorService = Executors.newFixedThreadPool(2);

	private Context mContext;
	private Handler handler = new Handler(Looper.getMainLooper());
	// The number each view was last given. A list row is reused for other numbers, so a photo
	// that arrives for a number the view no longer shows is dropped.
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		this.mContext = context;
	}

	/**
	 * The name only labels the row; the photo is looked up by the number. The type is the kind
	 * of picture: every caller asks for "contact", the contact photo.
	 */
	public void DisplayImage(String number, String name, ImageView imageView, String type) {
		DisplayImage(number, imageView, type);
	}

	public void DisplayImage(String number, ImageView imageView, String type) {
		// The recording screen's overlay passes no view when it has none.
		if (imageView == null) {
			return;
		}
		imageViews.put(imageView, number);
		Bitmap bitmap = memoryCache.get(number);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			executorService.submit(new PhotoLoader(number, imageView));
		}
	}

	private class PhotoLoader implements Runnable {
		private String number;
		private ImageView imageView;

		PhotoLoader(String number, ImageView imageView) {
			this.number = number;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (!isStillWanted()) {
				return;
			}
			final Bitmap photo = getContactPhoto(number);
			if (photo == null) {
				return;
			}
			memoryCache.put(number, photo);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (isStillWanted()) {
						imageView.setImageBitmap(photo);
					}
				}
			});
		}

		private boolean isStillWanted() {
			return number.equals(imageViews.get(imageView));
		}
	}

	// Contact photo (thumbnail) of the first contact matching the number, or null
	private Bitmap getContactPhoto(String number) {
		Cursor cursor = null;
		InputStream input = null;
		try {
			ContentResolver resolver = mContext.getContentResolver();
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cursor = resolver.query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
			input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
			if (input == null) {
				return null;
			}
			return BitmapFactory.decodeStream(input);
		} catch (Exception e) {
			// e.g. no READ_CONTACTS permission: the view keeps its picture
			Logger.e(e.getMessage());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					Logger.e(e.getMessage());
				}
			}
		}
	}
}

package ru.zenvotia.callrecorder.clouds.ftp.upload.schemehandlers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Factory for creating {@link SchemeHandler}s
 */
public class SchemeHandlerFactory {

	/**
	 * LinkedHashMap keeps insertion order, so get and isSupported test prefixes in the order
	 * registered below, and the first match wins.
	 */
	private LinkedHashMap<String, Class<? extends SchemeHandler>> handlers = new LinkedHashMap<>();

	private SchemeHandlerFactory() {
		handlers.put("/", FileSchemeHandler.class);
		handlers.put("content://", ContentSchemeHandler.class);
	}

	/**
	 * @return Factory instance
	 */
	public static SchemeHandlerFactory getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Creates {@link SchemeHandler} for the prefix of the given url
	 *
	 * @param url Location of the content
	 * @return SchemeHandler for given scheme
	 *
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public SchemeHandler get(String url) throws IllegalAccessException, InstantiationException {
		for (Map.Entry<String, Class<? extends SchemeHandler>> entry : handlers.entrySet()) {
			if (url.startsWith(entry.getKey())) {
				// newInstance needs a no-argument constructor. Each call returns a fresh handler,
				// so no state is shared between urls.
				SchemeHandler handler = entry.getValue().newInstance();
				handler.init(url);
				return handler;
			}
		}
		throw new UnsupportedOperationException("No handlers for " + url);
	}

	/**
	 * Checks that given url has supported protocol. If protocol doesn't know returns false; otherwise true.
	 *
	 * @param url Location of the content
	 * @return true if a handler exists for the url
	 */
	public boolean isSupported(String url) {
		for (String schemePrefix : handlers.keySet()) {
			if (url.startsWith(schemePrefix)) return true;
		}
		return false;
	}

	/**
	 * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
	 * makes that thread-safe.
	 */
	private static class LazyHolder {
		private static final SchemeHandlerFactory INSTANCE = new SchemeHandlerFactory();
	}
}

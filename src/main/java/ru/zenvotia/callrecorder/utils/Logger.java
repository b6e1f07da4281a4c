/*
 * Routes app log messages to logcat and, in debug mode, also to FileLog and a Firebase Analytics
 * event. Each message gets a "[Class:method:line]: " prefix built from the current stack. Nothing
 * is emitted until isEnabled is true; init reads that flag and the debug flag from the MAIN_PREFS
 * preferences. The Firebase path also needs enabledFireBase to be true and applicationContext to
 * have been set by initFirebaseAnalytics.
 */
package ru.zenvotia.callrecorder.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Logger {
    private static String TAG = "Logger";
    /**
     * Starts false, so every log call is dropped until enableLogging(true) or init runs with the
     * stored preference set.
     */
    private static boolean isEnabled = false;
    private static boolean debug = false;
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void enableLogging(boolean isEnabled) {
        Logger.isEnabled = isEnabled;
    }

    /**
     * Returns the mode it was given, so a caller can set and test the flag in one expression.
     */
    public static boolean debugLog(boolean mode) {
        Logger.debug = mode;
        return Logger.debug;
    }

    public static void init(Context context) {
        // Each stored value defaults to the current static value, so a missing key keeps whatever
        // enableLogging or debugLog set earlier.
        enableLogging(context.getSharedPreferences(PrefsConstants.MAIN_PREFS, Context.MODE_PRIVATE).getBoolean(PrefsConstants.ENABLE_LOGGING, Logger.isEnabled));
        debugLog(context.getSharedPreferences(PrefsConstants.MAIN_PREFS, Context.MODE_PRIVATE).getBoolean(PrefsConstants.ENABLE_DEBUG, Logger.debug));
    }

    /**
     * Anonymous classes have an empty simple name, so this climbs to the enclosing class until a
     * named one is found; a null class gives "".
     */
    private static String getClassName(Class<?> clazz) {
        if (clazz != null) {

            if (!TextUtils.isEmpty(clazz.getSimpleName())){
                return clazz.getSimpleName();
            }

            return getClassName(clazz.getEnclosingClass());
        }

        return "";
    }

    // Describes the first stack frame outside this class as "[Class:method:line]: "
    private static String getLocation() {
        // Matching uses startsWith, so nested classes such as Logger$1 also count as Logger frames
        // and are skipped.
        final String className = Logger.class.getName();
        final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        boolean found = false;

        for (StackTraceElement trace : traces) {
            try {
                if (found) {
                    if (!trace.getClassName().startsWith(className)) {
                        Class<?> clazz = Class.forName(trace.getClassName());
                        return "[" + getClassName(clazz) + ":" + trace.getMethodName() + ":" + trace.getLineNumber() + "]: ";
                    }
                } else if (trace.getClassName().startsWith(className)) {
                    found = true;
                }
            } catch (ClassNotFoundException e) {
            }
        }

        return "[]: ";
    }

    public static void d(String msg) {
        if (isEnabled) {
            // getLocation is evaluated again for each sink, so in debug mode the stack is walked
            // three times per message.
            Log.d(TAG, getLocation() + msg);
            if(debug) {
            	FileLog.d(TAG, getLocation() + msg);
            	logFirebase(TAG, getLocation() + msg);
            }
        }
    }

    public static void i(String msg) {
        if (isEnabled) {
            Log.i(TAG, getLocation() + msg);
            if(debug) {
            	FileLog.i(TAG, getLocation() + msg);
            	logFirebase(TAG, getLocation() + msg);
            }
        }
    }

    public static void v( String msg) {
        if (isEnabled) {
            Log.v(TAG, getLocation() + msg);
            if(debug) {
            	FileLog.v(TAG, getLocation() + msg);
            	logFirebase(TAG, getLocation() + msg);
            }
        }
    }

    public static void w( String msg) {
        if (isEnabled) {
            Log.w(TAG, getLocation() + msg);
            if(debug) {
            	FileLog.w(TAG, getLocation() + msg);
            	logFirebase(TAG, getLocation() + msg);
            }
        }
    }

    public static void e(String msg) {
        if (isEnabled) {
            Log.e(TAG, getLocation() + msg);
            if(debug) {
            	FileLog.e(TAG, getLocation() + msg);
            	logFirebase(TAG, getLocation() + msg);
            }
        }
    }

    public static void e(String msg, Throwable t) {
        if (isEnabled) {
            // Logcat gets the throwable but no location prefix; the file and Firebase copies get
            // the prefix but not the throwable.
            Log.e(TAG, msg, t);
            if(debug) {
            	FileLog.e(TAG, getLocation() + msg);
            	logFirebase(TAG, getLocation() + msg);
            }
        }
    }
	/*
	 * send logs to firebase analytics
	 */
	
	private static boolean enabledFireBase = false;
	  static Context applicationContext;
	public static void initFirebaseAnalytics(Context context) {
		applicationContext = context;
		// Both this method and closeFirebaseAnalytics set the flag to false, which leaves
		// logFirebase's body skipped.
		enabledFireBase = false;
	}
	
	public static void closeFirebaseAnalytics(Context context) {
		enabledFireBase = false;
	}
	private static void logFirebase(String id, String item) {
		if(enabledFireBase) {
			// Looked up on every call from applicationContext, which must be non-null here.
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext);

			Bundle bundle = new Bundle();
			// The log tag goes in as the item id and the full prefixed message as the item name of
			// a SELECT_CONTENT event.
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		}
	}
}

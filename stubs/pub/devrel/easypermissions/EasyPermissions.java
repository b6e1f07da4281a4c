/*
 * Stand-in for pub.devrel.easypermissions.EasyPermissions of EasyPermissions 2.x (the
 * android.support build; the only one served is the AndroidX 3.0.0, which can't mix with
 * android.support). A small replacement written from the app's callers: it checks and requests
 * permissions through ContextCompat / ActivityCompat, shows the rationale first when the system
 * says to, and turns a request's result into PermissionCallbacks calls and the
 * @AfterPermissionGranted method.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    private static final String TAG = "EasyPermissions";

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {

        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * True when every one of perms is granted. Before Android 6 all permissions are granted at
     * install time.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the system for perms. When the system says a rationale should be shown for any of
     * them, the rationale comes first in a dialog whose OK goes on to the request. The answer
     * comes back to the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(final Activity activity, String rationale,
                                          final int requestCode, final String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                showRationale = true;
            }
        }
        if (!showRationale) {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, perms, requestCode);
                    }
                })
                .show();
    }

    /**
     * Splits a request's result into granted and denied permissions and tells each receiver that
     * implements PermissionCallbacks. When all were granted, each receiver's method annotated
     * with @AfterPermissionGranted(requestCode) runs.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    /**
     * True when at least one of perms is denied for good ("don't ask again"): the system no
     * longer shows a rationale for it after a denial.
     */
    public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> perms) {
        for (String perm : perms) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                return true;
            }
        }
        return false;
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        Class<?> clazz = receiver.getClass();
        while (clazz != null && clazz != Object.class) {
            for (Method method : clazz.getDeclaredMethods()) {
                AfterPermissionGranted ann = method.getAnnotation(AfterPermissionGranted.class);
                if (ann != null && ann.value() == requestCode) {
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver);
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "runAnnotatedMethods", e);
                    } catch (InvocationTargetException e) {
                        Log.e(TAG, "runAnnotatedMethods", e);
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
    }
}

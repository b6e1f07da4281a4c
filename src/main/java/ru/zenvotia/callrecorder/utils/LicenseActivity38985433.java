/*
 * Checks a key passed in the "lic" intent extra against an id derived from this device. On a
 * match, it marks the app paid in "main_prefs" and starts the app's launch intent with the
 * task-clearing flag. A mismatch, or any exception in the check, goes to
 * Utility.handleLicenseFailure. The device id comes from getUniquePsuedoID, which combines Build
 * property lengths with the device serial.
 */
package ru.zenvotia.callrecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.UUID;

public class LicenseActivity38985433 extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d("FFF_ Log_ license activity");

        try {
            Intent it = getIntent();
            // If the extra is missing, rKey is null. The equals call then throws, and the catch
            // below runs the failure handler.
            String rKey = it.getStringExtra("lic");

            Logger.d("FFF_ Log_ license key received");

            if (rKey.equals(getUniquePsuedoID())) {
                Utility.setPaid(getApplicationContext(), getSharedPreferences("main_prefs", Context.MODE_PRIVATE), true);

                Context context = getBaseContext();
                // If the package has no launch intent, i is null. The resulting exception is
                // caught and handled as a license failure.
                Intent i = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            } else {
                Logger.d("FFF_ Log_ error");
                Utility.handleLicenseFailure(this);
            }
        } catch (Exception e) {
            Logger.e("Log_" + e.getMessage());
            try {
                Utility.handleLicenseFailure(this);
            } catch (Exception e1) {
                Logger.e("Log_" + e1.getMessage());
            }

        }

    }

    /**
     * The prefix "33" is followed by seven digits, each a property length mod 10; for example, a
     * BOARD length of 12 adds "2". The UUID is built from the hashCodes of that string and of the
     * serial. SERIAL is read by reflection, and any exception substitutes the string "serial". The
     * result is the same on each call on a given device.
     */
    public static String getUniquePsuedoID() {
        // Device part built from the lengths of the build properties
        String m_szDevIDShort = "33" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10;

        String serial = null;
        try {
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // fall back to a fixed value when the serial is unavailable
            serial = "serial";
        }

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }
}

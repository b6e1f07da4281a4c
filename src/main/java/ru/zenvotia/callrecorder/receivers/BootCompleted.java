/*
 * When the device finishes booting, starts the recording service and applies the saved
 * connectivity setting. It also sets the flag that asks for the licence check and clears the
 * one_record_was_good marker. Any other action is ignored.
 */
package ru.zenvotia.callrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class BootCompleted extends BroadcastReceiver {


    public BootCompleted(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action!=null) {
            if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                Logger.d("ASD_ Intent.ACTION_BOOT_COMPLETED");
                Utility.startService(context);
                // The same user_prefs instance is handed to the connectivity helper and later
                // written below, so both work on one preferences file.
                SharedPreferences sharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                Utility.controlConnectivityNetvork(context, sharedPreferences);
                SharedPreferences sharedPreferencesMain = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
                // Both edits use apply(), which writes in the background so the receiver does not
                // block on disk.
                sharedPreferencesMain.edit().putBoolean("license_account_run_checking_procedure", true).apply();
                sharedPreferences.edit().putBoolean("one_record_was_good", false).apply();
            }
        }

    }
}

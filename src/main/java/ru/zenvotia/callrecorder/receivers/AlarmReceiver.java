/*
 * Handles broadcasts that carry one of two custom action strings. One restarts the recording
 * service through Utility.startService and the other runs the licence check through
 * Utility.checkLic. A missing or unmatched action does nothing.
 */
package ru.zenvotia.callrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.d("HHT_ AlarmReceiver onReceive OOKK  000");

        String action = intent.getAction();
        if (action!=null) {
            // Both actions are compared ignoring case, and the two checks are independent, so any
            // other action simply falls through.
            if (action.equalsIgnoreCase("ru.zenvotia.callrecorder.startService")) {
                Logger.d("HHT_ AlarmReceiver startForce OOKK");
                Utility.startService(context);
            }
            if (action.equalsIgnoreCase("ru.zenvotia.callrecorder.checkLicence")) {
                Logger.d("HHT_1 AlarmReceiver checkLicence");
                Utility.checkLic(context);
            }
        }

    }
}

package ru.zenvotia.callrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * On CONNECTIVITY_CHANGE with a connected network, hands the records waiting for upload (res0
 * "1") to Utility.uploadRecord, which sends them to each enabled cloud as its only-Wi-Fi setting
 * allows. A change to offline does nothing.
 */
public class NetworkConnectionReceiver extends BroadcastReceiver {

    public NetworkConnectionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            Logger.d("NCR_ offline");
            return;
        }
        try {
            ArrayList<String> awaiting = DBRecordsManager.getDataSource(context).getAwaitingUpload();
            Logger.d("NCR_ online, awaiting=" + awaiting.size());
            if (awaiting.size() > 0) {
                Utility.uploadRecord(context, awaiting);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }
}

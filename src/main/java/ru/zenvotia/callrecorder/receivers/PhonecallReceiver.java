/*
 * Turns the phone-state and new-outgoing-call broadcasts into call events for subclasses: ringing,
 * answered, outgoing started, missed, incoming ended and outgoing ended. onReceive makes sure the
 * recording service is running, reloads numberDb and keeps the dialled number from the
 * outgoing-call broadcast. It then maps the phone-state string to a TelephonyManager state and
 * passes it to onCallStateChanged. That method compares the new state with the last one, held in
 * statics, to work out which event happened.
 */
package ru.zenvotia.callrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.Date;
import java.util.HashMap;

import ru.zenvotia.callrecorder.CallRecorderService;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public abstract class PhonecallReceiver extends BroadcastReceiver {

    //The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations

    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    /**
     * Set at ringing or from the outgoing-call broadcast. Only the ringing state uses the number
     * passed to onCallStateChanged; every later event of the call reports this saved value.
     */
    private static String savedNumber;
    /**
     * Instance field, reloaded in every onReceive before dispatch so the hooks see the current
     * list.
     */
    HashMap<String, String> numberDb;

    //Derived classes should override these to respond to specific events of interest
    protected void onOutgoingCallStarted(Context ctx, String number, Date start, HashMap<String, String> numberDb){}
    protected void onIncomingCallAnswered(Context ctx, String number, Date start, HashMap<String, String> numberDb){}
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onMissedCall(Context ctx, String number, Date start){}
    protected void onIncomingCallRinging(Context ctx, String number, Date start, HashMap<String, String> numberDb){}

    //Deals with actual events
    public void onCallStateChanged(Context context, int state, String number) {

        // Repeated broadcasts of the same state are dropped, so each hook fires once per
        // transition. Because lastState starts as idle, an idle broadcast with no call before it
        // does nothing.
        if(lastState == state){
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                //incoming call is ringing
                onIncomingCallRinging(context, number, callStartTime, numberDb);
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook is the pickup of an incoming call
                if(lastState != TelephonyManager.CALL_STATE_RINGING){
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime, numberDb);
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, savedNumber, callStartTime, numberDb);
                }

                break;

            // The sequence ringing→idle reports a miss, ringing→offhook→idle reports an incoming
            // end, and idle→offhook→idle reports an outgoing end, using the isIncoming value set
            // at off-hook.
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber, callStartTime);
                }
                else if(isIncoming){
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                else{
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Stored only after dispatch, so the checks above compare against the previous state.
        lastState = state;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // If starting the service throws, the error is logged and the broadcast is still
        // processed.
        if (!Utility.isMyServiceRunning(CallRecorderService.class, context)) {
            Intent serviceIntent = new Intent(context, CallRecorderService.class);
            try {
                context.startService(serviceIntent);
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        numberDb = Utility.getNumberDB(context);

        //We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
        String action = intent.getAction();
        if(action != null) {
            Bundle bundle = intent.getExtras();
            // This broadcast only records the dialled number and dispatches no state change; the
            // off-hook that follows reports it.
            if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                if (bundle != null) {
                    savedNumber = bundle.getString("android.intent.extra.PHONE_NUMBER");
                }
            } else {
                if (bundle != null) {
                    String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                    String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    // An absent or unrecognised state string is treated as idle.
                    int lstat = TelephonyManager.CALL_STATE_IDLE;
                    if (state != null) {
                        if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                            lstat = TelephonyManager.CALL_STATE_IDLE;
                        } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            lstat = TelephonyManager.CALL_STATE_OFFHOOK;
                        } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                            lstat = TelephonyManager.CALL_STATE_RINGING;
                        }
                    }
                    // phoneNumber may be null; only the ringing case keeps it.
                    onCallStateChanged(context, lstat, phoneNumber);
                }
            }
        }
    }
}

/*
 * Decides for each call whether to start recording and stops recording when the call ends, acting
 * on the call events raised by PhonecallReceiver. Each start hook checks switches in user_prefs
 * and then takes one of two paths. The filter path records only chosen numbers, and the exception
 * path records everything except numbers marked white in numberDb. The static flags recordStarted
 * and recorded outlive receiver instances, stop a second start within one call and are reset by
 * each end hook. The current number and direction are exposed through static getters.
 */
package ru.zenvotia.callrecorder.receivers;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.RecordUtility;
import ru.zenvotia.callrecorder.utils.Utility;

public class CallReceiver extends PhonecallReceiver {

    /**
     * Assigned by each start hook before either procedure runs, because both procedures read this
     * field directly instead of taking it as a parameter.
     */
    SharedPreferences sharedPreferences;
    /**
     * Static so it survives the receiver being recreated between broadcasts; true once a start has
     * been issued for the current call.
     */
    private static boolean recordStarted = false;
    /**
     * Returned by getRecorded. The filter path sets it true when it starts a recording, the
     * exception path sets it false, and setRecordStarted sets it together with recordStarted.
     */
    private static boolean recorded = false;
    boolean answered = false;
    /**
     * Static but written through this in the hooks, so every instance sees the latest call's
     * number. It is cleared when an incoming or outgoing call ends, but not on a missed call.
     */
    static String number;
    /**
     * Holds "in", "out" or null, following the same lifecycle as number.
     */
    static String direction;

    public static String getDirectionCurrent() {
        return direction;
    }

    public static String getNumber() {
        return number;
    }

    public static boolean getRecorded() {
        return recorded;
    }

    /**
     * Sets both flags to one value. Passing false lets the next start hook within the same call
     * issue a new start.
     */
    public static void setRecordStarted(boolean isRS) {
        recordStarted = isRS;
        recorded = isRS;
    }

    /**
     * A null number becomes the empty string before the lookups and the recorder see it. Recording
     * starts only when the master and outgoing switches are on (both default on). switch_filter,
     * default off, chooses the filter path over the exception path.
     */
    @Override
    protected void onOutgoingCallStarted(Context context, String number, Date start, HashMap<String, String> numberDb) {
        Logger.d("BBB_ DSA_ PIZ_ onOutgoingCallStarted");

        Logger.d("LKO_ number=" + number);

		String resNum = (number != null) ? number : "";
		sharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        this.number = resNum;
        this.direction = "out";


        if (sharedPreferences.getBoolean("switch_recording", true)) {
            if (sharedPreferences.getBoolean("switch_recording_outgoing", true)) {
                        if (sharedPreferences.getBoolean("switch_filter", false)) {
                            Logger.d("BBB_ here 5");
                            startFilterProcedure(context, resNum, "out", start, numberDb);
                        } else {
                            Logger.d("BBB_ here 6");
                            startCheckExceptionProcedure(context, resNum, "out", start, numberDb);
                        }
            }
        }

    }

    /**
     * Passes the start to the RecordUtility singleton. filter is true from the filter path and
     * false from the exception path.
     */
    private void startRecord(Context context, SharedPreferences sharedPreferences, String number, String direction, Date start, boolean filter) {
 		Logger.d("DSA_ startRecord");
        if (context!=null){
            Logger.d("DSA_4 context NOT null");
            RecordUtility record = RecordUtility.getInstance(context);
            record.handleStartRecord(context, sharedPreferences, number, direction, start, filter);
        } else {
            Logger.d("DSA_4 context null");
        }
    }

    /**
     * isAddRecord is true for a finished incoming or outgoing call and false for a missed one.
     */
    private void stopRecord(Context context, boolean isAddRecord) {
        Logger.d("DSA_ stopRecord");
        RecordUtility record = RecordUtility.getInstance(context);
		record.handleStopRecord(context, isAddRecord);
	}

    /**
     * Starts at ringing only when rec_when_ringing is on (default on). onIncomingCallAnswered
     * tests the same key negated, so with the setting unchanged only one of the two hooks can
     * start an incoming recording.
     */
    @Override
    protected void onIncomingCallRinging(Context context, String number, Date start, HashMap<String, String> numberDb) {
        Logger.d("BBB_ DSA_ PIZ_ onIncomingCallRinging");

        Logger.d("LKO_ number=" + number);

        String resNum = (number != null) ? number : "";
        sharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        this.number = resNum;
        this.direction = "in";

        if (sharedPreferences.getBoolean("switch_recording", true)) {
            if (sharedPreferences.getBoolean("switch_recording_incoming", true)) {
                if (sharedPreferences.getBoolean("rec_when_ringing", true)) {
                    if (sharedPreferences.getBoolean("switch_filter", false)) {
                        Logger.d("BBB_ here 3");
                        startFilterProcedure(context, resNum, "in", start, numberDb);
                    } else {
                        Logger.d("BBB_ here 4");
                        startCheckExceptionProcedure(context, resNum, "in", start, numberDb);
                    }
                }
            }
        }
    }

    /**
     * Mirror of the ringing hook for rec_when_ringing off. The start time it passes is the moment
     * of answering, taken at off-hook in PhonecallReceiver.
     */
    @Override
    protected void onIncomingCallAnswered(Context context, String number, Date start, HashMap<String, String> numberDb) {
        Logger.d("BBB_ LTD_ DSA_ PIZ_ onIncomingCallAnswered");
        answered = true;

        Logger.d("LKO_ number=" + number);
        String resNum = (number != null) ? number : "";
        sharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        this.number = resNum;
        this.direction = "in";

        if (sharedPreferences.getBoolean("switch_recording", true)) {
            if (sharedPreferences.getBoolean("switch_recording_incoming", true)) {
                if (!sharedPreferences.getBoolean("rec_when_ringing", true)) {
                    if (sharedPreferences.getBoolean("switch_filter", false)) {
                        Logger.d("BBB_ here 3");
                        startFilterProcedure(context, resNum, "in", start, numberDb);
                    } else {
                        Logger.d("BBB_ here 4");
                        startCheckExceptionProcedure(context, resNum, "in", start, numberDb);
                    }
                }
            }
        }
    }

    /**
     * Stops with isAddRecord true, then clears the shared state so the next call starts from a
     * clean slate.
     */
    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        Logger.d("BBB_ DSA_ PIZ_ onIncomingCallEnded");
        this.number = null;
        this.direction = null;
        stopRecord(context, true);
        recordStarted = false;
        recorded = false;
        answered = false;
    }

    /**
     * Same as the incoming end, except answered is left as it is.
     */
    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        Logger.d("BBB_  DSA_ PIZ_ onOutgoingCallEnded");
        this.number = null;
        this.direction = null;
        stopRecord(context, true);
        recordStarted = false;
        recorded = false;
    }

    /**
     * Stops with isAddRecord false. number and direction keep this call's values until the next
     * start hook overwrites them.
     */
    @Override
    protected void onMissedCall(Context context, String number, Date start) {
        Logger.d("BBB_ DSA_ onMissedCall");
        stopRecord(context, false);
        recordStarted = false;
        recorded = false;
        answered = false;
    }

    /**
     * With exceptions on (default), a number stored as white in numberDb is skipped, and every
     * other case starts one recording per call. Example: numberDb {"+100": "white"} with resNum
     * "+100" returns without recording, while "+200" records. Keys are matched exactly here, not
     * with the phone-number comparison the filter path uses.
     */
    private void startCheckExceptionProcedure(Context context, String resNum, String direction, Date start, HashMap<String, String> numberDb) {
        if (sharedPreferences.getBoolean("switch_recording_exceptions", true)) {
            Logger.d("BBB_ VEG_ here 10");

            if (resNum != null) {
                if (numberDb.size() > 0) {
                    if (numberDb.containsKey(resNum)) {
                        Logger.d("VEG_ here 11");

                        // The value is compared ignoring case, so "WHITE" also skips the call.
                        if (numberDb.get(resNum).equalsIgnoreCase("white")) {
                            return;
                        }

                        Logger.d("VEG_ here 12");
                        if (!recordStarted) {
                            recordStarted = true;
                            // recorded stays false for recordings started on this path, unlike the
                            // filter path.
                            recorded = false;
                            startRecord(context, sharedPreferences, resNum, direction, start, false);
                        }
                    } else {
                        if (!recordStarted) {
                            recordStarted = true;
                            recorded = false;
                            startRecord(context, sharedPreferences, resNum, direction, start, false);
                        }
                    }
                } else {
                    if (!recordStarted) {
                        recordStarted = true;
                        recorded = false;
                        startRecord(context, sharedPreferences, resNum, direction, start, false);
                    }
                }
            } else {
                if (!recordStarted) {
                    recordStarted = true;
                    recorded = false;
                    startRecord(context, sharedPreferences, resNum, direction, start, false);
                }
            }
        } else {
            if (!recordStarted) {
                recordStarted = true;
                recorded = false;
                startRecord(context, sharedPreferences, resNum, direction, start, false);
            }
        }
    }

    /**
     * Records only chosen numbers: those marked black in numberDb and, when
     * enable_filter_all_contacts_in_filter is on, any saved contact not marked white. White counts
     * only while the exceptions switch is on. Example: with contacts on, exceptions on, numberDb
     * {"+100": "white"} and +100 saved as a contact, inContacts is true but inWhiteDb blocks it,
     * so nothing records.
     */
    private void startFilterProcedure(Context context, String number, String direction, Date start, HashMap<String, String> numberDb) {
        Logger.d("BBB_ VEG_ number=" + number);
        boolean inWhiteDb = false;
        boolean inBlackDb = false;

        if (numberDb.containsKey(number)) {
            if (sharedPreferences.getBoolean("switch_recording_exceptions", true)) {
                if (numberDb.get(number).equalsIgnoreCase("white")) {
                    inWhiteDb = true;
                }
            }

            // A number maps to one value, so inWhiteDb and inBlackDb are never both true.
            if (numberDb.get(number).equalsIgnoreCase("black")) {
                inBlackDb = true;
            }
        }

        // Contacts option off: only a black number starts a recording.
        if (!sharedPreferences.getBoolean("enable_filter_all_contacts_in_filter", false)) {
            Logger.d("VEG_ here 0");
            if (inBlackDb) {
                if (!recordStarted) {
                    Logger.d("VEG_ here 2");
                    recordStarted = true;
                    recorded = true;
                    startRecord(context, sharedPreferences, number, direction, start, true);
                }
            }
        } else {
            Logger.d("VEG_ here 1");


            // Loaded at every filtered call start, so contacts added since the last call are
            // included.
            ArrayList<String> arrContact = Utility.getContactNumbers(context);

            Logger.d("MYH_ numbersC=" + arrContact.toString());
            String resNum = number;
            Logger.d("MYH_ number=" + number);

            Logger.d("MYH_ resNum=" + resNum);


            // The numbers are compared as phone numbers, so one written differently from the
            // contact entry (with or without the country code) still matches.
            boolean inContacts = false;
            for (String contact : arrContact) {
                if (PhoneNumberUtils.compare(contact, resNum)) inContacts = true;
            }
            // The else branch still records a black number that is not a saved contact.
            if (inContacts && !inWhiteDb) {
                Logger.d("VEG_ here 1_0");
                if (!recordStarted) {
                    recordStarted = true;
                    recorded = true;
                    startRecord(context, sharedPreferences, number, direction, start, true);
                }
            } else {
                Logger.d("VEG_ here 1_1");
                if (inBlackDb && !inWhiteDb) {
                    if (!recordStarted) {
                        recordStarted = true;
                        recorded = true;
                        startRecord(context, sharedPreferences, number, direction, start, true);
                    }
                }
            }
        }
    }
}

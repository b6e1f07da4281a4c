package ru.zenvotia.callrecorder.dialogs;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.utils.PrefsConstants;

/**
 * The same seek bar dialog as RecDelayOutDialogActivity, for the delay before recording an
 * incoming call.
 */
public class RecDelayInDialogActivity extends RecDelayOutDialogActivity {

    public RecDelayInDialogActivity() {
        delayKey = "recorder_delay_in";
        delayDefault = PrefsConstants.REC_DELAY_IN_DEFAULT();
        summaryId = R.string.delay_recording_in_summary;
        titleId = R.string.delay_recording_incoming;
    }
}

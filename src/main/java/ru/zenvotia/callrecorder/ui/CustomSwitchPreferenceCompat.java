/*
 * Support-library (v7) switch preference whose title is drawn in the app font, while toggling and
 * storing the value stay with SwitchPreferenceCompat. Each holder bind runs the superclass first,
 * then restyles the title.
 */
package ru.zenvotia.callrecorder.ui;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class CustomSwitchPreferenceCompat extends SwitchPreferenceCompat {

    /**
     * Captured by all three constructors so it is available to Utility.setFont at bind time.
     */
    private Context mContext;


    public CustomSwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public CustomSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    public CustomSwitchPreferenceCompat(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public void onBindViewHolder (PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // If the cast or the font call throws, the message is logged and the row keeps what the
        // superclass bound.
        try {
            TextView titleText = (TextView) holder
                    .findViewById(android.R.id.title);
            Utility.setFont(mContext, titleText);

        } catch(Exception e) {
            Logger.e(e.getMessage());
        }
    }

}

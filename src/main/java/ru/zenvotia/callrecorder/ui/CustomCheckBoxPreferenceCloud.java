/*
 * Framework checkbox preference whose title is drawn in the app font, while binding, checked state
 * and clicks are left to CheckBoxPreference. After the superclass binds the row, the title view is
 * passed to Utility.setFont, and any exception from that is logged rather than thrown.
 */
package ru.zenvotia.callrecorder.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class CustomCheckBoxPreferenceCloud extends CheckBoxPreference {
    private Context mContext;
    private CheckBoxPreference clickedCheckBoxPreference;

	public CustomCheckBoxPreferenceCloud(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}


	public CustomCheckBoxPreferenceCloud(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}


	public CustomCheckBoxPreferenceCloud(Context context) {
		super(context);
		this.mContext = context;
	}
    @Override
    public void onBindView(View view) {
		super.onBindView(view);
        clickedCheckBoxPreference = this;
        // The title view only, so the summary keeps its own font.
        TextView titleText = (TextView) view.findViewById(android.R.id.title);
        // Logger.e receives only the exception message, which may be null, so no stack trace is
        // kept.
        try {
            Utility.setFont(mContext, titleText);
        } catch(Exception e) {
            Logger.e(e.getMessage());
        }
	}

}

/*
 * Framework checkbox preference that sets the app font on its title and keeps the preference's
 * checked value in step with the row's CheckBox widget. Each bind first detaches any listener left
 * on the recycled checkbox, then lets the superclass fill the row, then attaches a listener that
 * writes every toggle back through setChecked on this preference. Font errors are logged and do
 * not stop the bind.
 */
package ru.zenvotia.callrecorder.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class CustomCheckBoxPreference extends CheckBoxPreference {
    private Context mContext;
    /**
     * Reassigned to this instance on each bind; the checkbox listener reads it when the box is
     * toggled.
     */
    private CheckBoxPreference clickedCheckBoxPreference;

	public CustomCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}


	public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}


	public CustomCheckBoxPreference(Context context) {
		super(context);
		this.mContext = context;
	}
    @Override
    public void onBindView(View view) {
        // A recycled row still carries the listener of the preference it showed before; it is
        // dropped so that binding this one's state does not reach the other preference.
        ((CheckBox) view.findViewById(android.R.id.checkbox)).setOnCheckedChangeListener(null);
		super.onBindView(view);
        clickedCheckBoxPreference = this;
		CheckBox checkBox = (CheckBox) view
				.findViewById(android.R.id.checkbox);
        TextView titleText = (TextView) view.findViewById(android.R.id.title);
		// A tick maps to setChecked(true) and an untick to setChecked(false), so tapping the
		// widget itself changes the preference's value, not only what the row shows.
		checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
						if (isChecked) {
                            clickedCheckBoxPreference.setChecked(true);
						} else {
                            clickedCheckBoxPreference.setChecked(false);
						}
					}
				});
        // A font error is caught and only its message is logged, so the row stays bound even when
        // the title cannot be restyled.
        try {
            Utility.setFont(mContext, titleText);
        } catch(Exception e) {
            Logger.e(e.getMessage());
        }

	}

}

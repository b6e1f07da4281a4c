/*
 * Support-library (v7) checkbox preference that applies the app font to its title each time its
 * row is bound in the preference list. The superclass binding runs first, so the title text and
 * checked state are set before the font changes.
 */
package ru.zenvotia.callrecorder.ui;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * Support-library checkbox preference whose title uses the app font.
 */
public class CustomCheckBoxPreferenceCompat extends CheckBoxPreference {
	
	/**
	 * Set by every constructor and used only as the argument to Utility.setFont.
	 */
	private Context mContext;

	public CustomCheckBoxPreferenceCompat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public CustomCheckBoxPreferenceCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public CustomCheckBoxPreferenceCompat(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	public void onBindViewHolder (PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// The lookup also sits inside the try, so a cast failure or a font error is logged and the
		// bind still completes.
		try {
			TextView titleText = (TextView) holder.findViewById(android.R.id.title);
			Utility.setFont(mContext, titleText);

		} catch(Exception e) {
			Logger.e(e.getMessage());
		}

	}

}

/*
 * Support-library (v7) plain preference row that restyles its title with the app font on every
 * view-holder bind. The superclass binding runs first so the title text is already in place, and
 * font errors are logged without interrupting the list.
 */
package ru.zenvotia.callrecorder.ui;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class CustomPreferenceCompat extends Preference {
	
	public CustomPreferenceCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public CustomPreferenceCompat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}
	
	/**
	 * Declared after the constructors but assigned in each of them, so it is set before the holder
	 * is bound.
	 */
	private Context mContext;

	public CustomPreferenceCompat(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	public void onBindViewHolder (PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		try {
			TextView titleText = (TextView) holder
					.findViewById(android.R.id.title);
			Utility.setFont(mContext, titleText);
		} catch(Exception e) {
			Logger.e(e.getMessage());
		}
	}
	

}

/*
 * Support-library (v7) list preference whose title is set in the app font after each bind of its
 * view holder. The superclass binds the title, summary and value first, then the font is applied
 * to the title found in the holder, and any exception is logged rather than propagated.
 */
package ru.zenvotia.callrecorder.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

@SuppressWarnings("ALL")
public class CustomListPreferenceCompat extends ListPreference {
	
	private Context mContext;

	public CustomListPreferenceCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	/**
	 * TargetApi limits lint's Lollipop API check to this constructor; the other two constructors
	 * carry no such mark.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomListPreferenceCompat(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	@Override
	public void onBindViewHolder (PreferenceViewHolder holder) {
		
		super.onBindViewHolder(holder);
		// An exception is reduced to its message for Logger.e, so the stack trace is lost.
		try {
			final TextView titleText = (TextView) holder
					.findViewById(android.R.id.title);

			Utility.setFont(mContext, titleText);

		} catch(Exception e) {
			Logger.e(e.getMessage());
		}
	}

	public CustomListPreferenceCompat(Context context) {
		super(context);
		this.mContext = context;
	}	

}

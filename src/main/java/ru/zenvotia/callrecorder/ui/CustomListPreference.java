/*
 * Framework list preference that shows its title in the app font, leaving the choice and storage
 * of the selected entry to ListPreference. On each bind the superclass fills the row, then the
 * title view is restyled, and any exception is logged and swallowed.
 */
package ru.zenvotia.callrecorder.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

@SuppressWarnings("ALL")
public class CustomListPreference extends ListPreference {
	
	private Context mContext;
	
	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	/**
	 * TargetApi tells lint that this constructor's three-argument super call is meant for Lollipop
	 * and newer.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomListPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		this.mContext = context;
	}

	@Override
	public void onBindView(View view) {
		
		super.onBindView(view);
		// Both the cast and the font call are guarded, so any error here only produces a log line.
		try {
			final TextView titleText = (TextView) view
					.findViewById(android.R.id.title);

			Utility.setFont(mContext, titleText);

		} catch(Exception e) {
			Logger.e(e.getMessage());
		}

	}

	public CustomListPreference(Context context) {
		super(context);
		this.mContext = context;
	}	

}

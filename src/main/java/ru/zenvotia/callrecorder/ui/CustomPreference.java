/*
 * Plain framework preference row whose title uses the app font; it adds no value or click
 * behaviour of its own. The superclass binds the view, then Utility.setFont is applied to the
 * title, and any exception is logged.
 */
package ru.zenvotia.callrecorder.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class CustomPreference extends Preference {
	
	public CustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		try {
			TextView titleText = (TextView) view.findViewById(android.R.id.title);
			Utility.setFont(mContext, titleText);

		} catch(Exception e) {
			Logger.e(e.getMessage());
		}
	}

	/**
	 * Each constructor assigns this before any bind can happen, so onBindView always has a context
	 * to pass.
	 */
	private Context mContext;

	public CustomPreference(Context context) {
		super(context);
		this.mContext = context;
	}	

}

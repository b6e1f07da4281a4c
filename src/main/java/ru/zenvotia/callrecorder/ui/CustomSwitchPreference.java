/*
 * Framework switch preference that applies the app font to its title after each bind. It also has
 * a recursive search that returns the first Switch widget in the row's view tree; that search runs
 * on every bind after the superclass has set the switch state. Font errors are caught and logged
 * so the bind completes.
 */
package ru.zenvotia.callrecorder.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class CustomSwitchPreference extends SwitchPreference {
    /**
     * Assigned in every constructor and passed to Utility.setFont on each bind.
     */
    Context mContext;


	public CustomSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.mContext = context;
    }

	public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.mContext = context;
    }

	/**
	 * NewApi is suppressed because the four-argument SwitchPreference constructor exists only from
	 * API 21 (Lollipop).
	 */
	@SuppressLint("NewApi")
	public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		this.mContext = context;
    }

	public CustomSwitchPreference(Context context) {
		super(context);
		this.mContext = context;
	}


    // Depth-first search for the first Switch in the view hierarchy
    private Switch findSwitchInChildviews(ViewGroup v) {
        // Children are checked in index order, and a nested group is searched fully before its
        // later siblings, so the first Switch in that order wins; null means there is no Switch
        // anywhere below v.
        for (int i = 0, count = v.getChildCount(); i < count; ++i) {
            View child = v.getChildAt(i);
            if (child instanceof Switch) {
                return (Switch) child;
            } else if (child instanceof ViewGroup) {
                Switch childSearchResult = findSwitchInChildviews((ViewGroup) child);
                if (childSearchResult != null) {
                    return childSearchResult;
                }
            }
        }
        return null;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The row root is cast to ViewGroup outside the try, so a layout whose top view is not a
        // group throws here instead of being logged.
        final Switch mSwitch = findSwitchInChildviews((ViewGroup) view);

        try {
            TextView titleText = (TextView) view.findViewById(android.R.id.title);
            Utility.setFont(mContext, titleText);

        } catch(Exception e) {
            Logger.e(e.getMessage());
        }
    }

}

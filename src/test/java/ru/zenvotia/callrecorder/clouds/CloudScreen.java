package ru.zenvotia.callrecorder.clouds;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;

import ru.zenvotia.callrecorder.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * A cloud screen's settings list as the user works it: taps on its rows, and values typed into
 * the dialogs they open.
 */
class CloudScreen {
    final PreferenceFragmentCompat fragment;
    private final AppCompatActivity activity;

    /** Starts the screen and waits until its settings are shown. */
    CloudScreen(Class<? extends AppCompatActivity> type) {
        activity = Robolectric.buildActivity(type).setup().get();
        idle();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Clicks the preference's row and answers the dialog it opens with the value.
     */
    void enter(String key, String value) {
        click(key);
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("value", value));
        idle();
    }

    /** A tap on the preference's row, scrolled into the list and laid out first. */
    void click(String key) {
        Preference preference = fragment.findPreference(key);
        RecyclerView list = fragment.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(preference);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

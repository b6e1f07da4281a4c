/*
 * Adds no behaviour to NumberPicker: each of the three constructors hands its arguments straight
 * to the platform constructor, so a layout can name this class and get a plain picker.
 */
package ru.zenvotia.callrecorder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * NumberPicker used from XML in the dialog layouts (numberpicker_dialog_activity).
 */
public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context) {
        super(context);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

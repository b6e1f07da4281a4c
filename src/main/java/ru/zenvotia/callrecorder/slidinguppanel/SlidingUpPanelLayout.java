package ru.zenvotia.callrecorder.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.ViewDragHelper;

import java.lang.reflect.Field;

/**
 * The player panel of the Records and Favorites tabs: the umano sliding-up panel
 * (com.sothree.slidinguppanel 3.1.1), with forceHidePanel added.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    // Kept here too, since the library gives no way to read it back and forceHidePanel mutes it.
    private PanelSlideListener mSlideListener;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPanelSlideListener(PanelSlideListener listener) {
        mSlideListener = listener;
        super.setPanelSlideListener(listener);
    }

    /**
     * Hides the panel at once, without the slide, even while it is DRAGGING (a finger drag or a
     * slide still running), when the library ignores setPanelState. The listener then hears
     * onPanelHidden.
     */
    public void forceHidePanel() {
        View panel = getChildAt(1);
        try {
            // The drag or the slide stops where it is. The library then reports the state of
            // that spot, which is not the one asked for, so the listener is muted meanwhile.
            super.setPanelSlideListener(null);
            ((ViewDragHelper) libraryField("mDragHelper").get(this)).abort();
            super.setPanelSlideListener(mSlideListener);

            // Hidden as a layout that starts hidden is: the next layout puts the panel straight
            // at the hidden spot. The panel is not shown, as after a hiding slide.
            libraryField("mSlideState").set(this, PanelState.HIDDEN);
            libraryField("mFirstLayout").setBoolean(this, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            super.setPanelSlideListener(mSlideListener);
            throw new IllegalStateException(e);
        }
        panel.setVisibility(View.INVISIBLE);
        // A drag may have shortened the content above the panel; hidden, it has the full height.
        getChildAt(0).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        requestLayout();

        if (mSlideListener != null) {
            mSlideListener.onPanelHidden(panel);
        }
    }

    private static Field libraryField(String name) throws NoSuchFieldException {
        Field field = com.sothree.slidinguppanel.SlidingUpPanelLayout.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

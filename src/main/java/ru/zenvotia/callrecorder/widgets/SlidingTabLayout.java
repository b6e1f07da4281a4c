package ru.zenvotia.callrecorder.widgets;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tab strip over the main pager. The design library's TabLayout does the work: the tabs take
 * their titles from the pager adapter's getPageTitle, tapping a tab shows its page and paging
 * moves the indicator.
 */
public class SlidingTabLayout extends TabLayout {

    /**
     * Gives the indicator colour of the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private TabColorizer mTabColorizer;

    public SlidingTabLayout(Context context) {
        super(context);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * true: the tabs share the strip's width equally and do not scroll.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        if (distributeEvenly) {
            setTabMode(MODE_FIXED);
            setTabGravity(GRAVITY_FILL);
        } else {
            setTabMode(MODE_SCROLLABLE);
        }
    }

    public void setTabsBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * The indicator takes the colour the colorizer gives for the selected tab, and changes it
     * each time another tab is selected.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        if (mTabColorizer == null) {
            addOnTabSelectedListener(new OnTabSelectedListener() {
                @Override
                public void onTabSelected(Tab tab) {
                    setSelectedTabIndicatorColor(mTabColorizer.getIndicatorColor(tab.getPosition()));
                }

                @Override
                public void onTabUnselected(Tab tab) {
                }

                @Override
                public void onTabReselected(Tab tab) {
                }
            });
        }
        mTabColorizer = tabColorizer;
        if (getSelectedTabPosition() != -1) {
            setSelectedTabIndicatorColor(mTabColorizer.getIndicatorColor(getSelectedTabPosition()));
        }
    }

    /**
     * Builds one tab per page of the pager's adapter and keeps the tabs and the pager in step.
     */
    public void setViewPager(ViewPager viewPager) {
        setupWithViewPager(viewPager);
    }
}

/*
 * Supplies a ViewPager with three tabs, each titled with a localized string from resources. The
 * three fragments are created once in the constructor and kept in an array that runs parallel to
 * the titles. The pager stores its fragments in the FragmentManager under tags. getActiveFragment
 * uses that tag to find the fragment actually shown at a position, which after a restore can be a
 * different instance from the one in the array.
 */
package ru.zenvotia.callrecorder;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import ru.zenvotia.callrecorder.fragments.FragmentFavorites;
import ru.zenvotia.callrecorder.fragments.FragmentFilters;
import ru.zenvotia.callrecorder.fragments.FragmentRecords;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private final String[] titles;
    private final Fragment[] frags;
    private FragmentManager mFragmentManager;

    // ***********************************************************************************************************
    TabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.context = context;

        titles = new String[]{this.context.getResources().getString(R.string.title_records),
                              this.context.getResources().getString(R.string.title_favorites),
                              this.context.getResources().getString(R.string.title_filter)};

        // Sized from titles, so both arrays have three elements and each position from 0 to 2
        // pairs a title with its fragment.
        frags = new Fragment[titles.length];

        frags[0] = new FragmentRecords();
        frags[1] = new FragmentFavorites();
        frags[2] = new FragmentFilters();

        mFragmentManager = fm;
    }

    // ***********************************************************************************************************
    private static String makeFragmentName(int viewPagerId, int index) {
        // tag under which the pager's fragment is looked up
        return "android:switcher:" + viewPagerId + ":" + index;
    }

    // ***********************************************************************************************************
    public Fragment getActiveFragment(ViewPager container, int position) {

        // Has to match the tag format FragmentPagerAdapter uses, built from the pager's view id
        // and the item id, which by default is the position. A pager with id 5 at position 1 gives
        // android:switcher:5:1. Returns null if the pager has not yet added that fragment.
        String name = makeFragmentName(container.getId(), position);

        return mFragmentManager.findFragmentByTag(name);
    }

    //	********************************************************************************************************
    @Override
    public int getCount() {
        return frags.length;
    }

    //	********************************************************************************************************
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment with the tag exists yet. It then
        // receives the instance made in the constructor.
        return frags[position];
    }

    //	********************************************************************************************************
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}

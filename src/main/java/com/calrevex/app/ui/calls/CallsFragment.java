/*
 * Hosts a three-tab pager of users, groups and recent calls and links it to the tab strip that
 * lives on the home activity. The pager adapter hands out each tab's shared instance, so the
 * objects the pager shows are the same ones this fragment reaches through getItem when it forwards
 * a search or tells a tab it was opened. A page-change listener records the selected position;
 * searches go to the tab at that position, and a tab is told it was opened once scrolling settles.
 * Activity results are passed on to whichever messaging fragments currently exist.
 */
package com.calrevex.app.ui.calls;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrevex.app.R;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.OpenableFragment;
import com.calrevex.app.ui.SearchableFragment;
import com.calrevex.app.ui.messages.ContactMessagingFragment;
import com.calrevex.app.ui.messages.GroupMessagingFragment;
import com.calrevex.app.utils.Log;

public class CallsFragment extends Fragment implements SearchableFragment {

    /**
     * Set in onCreate and never cleared, so getInstance returns null until a CallsFragment has
     * been created, and the most recently created one after that.
     */
    private static CallsFragment instance;

    private CallsFragmentPageChangeListener callsFragmentPageChangeListener;

    /**
     * Built in onCreateView; onViewCreated, searchForText and the page listener all read it, so
     * they only work once the view exists.
     */
    private FragmentPagerAdapter fragmentPagerAdapter;

    public static CallsFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i(getClass().getName(), "Entered onCreate");
        super.onCreate(savedInstanceState);

        instance = this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewpager_fragment, null);
        Log.i(getClass().getName(), "view layout inflated");

        fragmentPagerAdapter = new TabAdapter(getChildFragmentManager());
        callsFragmentPageChangeListener = new CallsFragmentPageChangeListener();
        ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
        pager.setAdapter(fragmentPagerAdapter);
        pager.addOnPageChangeListener(callsFragmentPageChangeListener);

        // The TabLayout is looked up on the home activity, so CalrevexHome.getInstance() must
        // already be set when this view is built.
        TabLayout tabLayout = (TabLayout) CalrevexHome.getInstance().findViewById(R.id.tabs);
        // If linking the tabs to the pager throws, the error is logged, newTab() is called a fixed
        // number of times without adding the results, and the link is tried once more; an
        // exception from that second attempt is not caught here.
        try {
            tabLayout.setupWithViewPager(pager);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "", e);
            for (int j = 0; j < 17; j++) {
                tabLayout.newTab();
            }
            tabLayout.setupWithViewPager(pager);
        }

        Log.i(getClass().getName(), "tabs & pagers set");

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(getClass().getName(), "view created");

        // The listener's position starts at 0, so the first tab is told here that it was opened,
        // once the view exists and before any page change.
        if (fragmentPagerAdapter.getItem(0) instanceof OpenableFragment) {
            ((OpenableFragment) fragmentPagerAdapter.getItem(0)).onFragmentOpened(getActivity());
        }
    }

    @Override
    public void searchForText(String searchString) {
        // The position is the last one given to onPageSelected, or 0 if no page was selected yet;
        // a tab that is not searchable simply gets no text.
        Fragment currentItem = fragmentPagerAdapter.getItem(callsFragmentPageChangeListener.getPosition());
        if (currentItem instanceof SearchableFragment) {
            ((SearchableFragment) currentItem).searchForText(searchString);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(getClass().getName(), "on activity result called with intent: " + (data != null ? data.toString() : "null"));

        // Each messaging fragment is checked for null on its own, so either, both or neither may
        // receive the result before the default handling runs.
        if (ContactMessagingFragment.getInstance() != null) {
            ContactMessagingFragment.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        if (GroupMessagingFragment.getInstance() != null) {
            GroupMessagingFragment.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private class CallsFragmentPageChangeListener implements ViewPager.OnPageChangeListener {
        private int position;

        public int getPosition() {
            return position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.d(getClass().getName(), "onPageScrolled");
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(getClass().getName(), "onPageSelected: " + String.valueOf(position));
            this.position = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(getClass().getName(), "onPageScrollStateChanged: " + String.valueOf(state) + "; position: " + String.valueOf(position));
            // Only when scrolling becomes idle is the page at the last selected position told it
            // was opened, so a swipe from tab 0 to tab 1 notifies tab 1 once, after it settles.
            if ((CallsFragment.this.fragmentPagerAdapter.getItem(position) instanceof OpenableFragment) && state == ViewPager.SCROLL_STATE_IDLE) {
                ((OpenableFragment) CallsFragment.this.fragmentPagerAdapter.getItem(position))
                        .onFragmentOpened(CallsFragment.this.getActivity());
            }
        }
    }

    private class TabAdapter extends FragmentPagerAdapter {
        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Titles follow the same order as getItem; a position outside 0 to 2 yields null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String result = null;
            switch (position) {
                case 0:
                    result = "USERS";
                    break;
                case 1:
                    result = "GROUPS";
                    break;
                case 2:
                    result = "RECENTS";
                    break;
            }
            return result;
        }

        /**
         * Returns each tab's shared instance instead of a new fragment, so the fragment the pager
         * shows is the one this class reaches through getItem elsewhere.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            switch (position) {
                case 0:
                    result = UsersTabFragment.getInstance();
                    break;
                case 1:
                    result = GroupsTabFragment.getInstance();
                    break;
                case 2:
                    result = RecentsTabFragment.getInstance();
                    break;
            }
            return result;
        }

        @Override
        public int getCount() {
            // Must stay in step with the cases in getPageTitle and getItem, which cover positions
            // 0 to 2.
            return 3;
        }
    }
}

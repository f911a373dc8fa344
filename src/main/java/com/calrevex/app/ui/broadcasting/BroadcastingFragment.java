/*
 * Hosts the broadcasting screen: a two-page ViewPager with an audio tab and a video tab, tied to
 * the TabLayout and floating action button owned by the home activity. Both pages come from the
 * tab fragments' static getInstance, so the pager, the search routing and the page listener all
 * reach the same objects. A tab loads its list only when onFragmentOpened is called. That happens
 * for page 0 once the view is created, and for the current page each time scrolling settles. A
 * toolbar action opens the broadcasting settings screen.
 */
package com.calrevex.app.ui.broadcasting;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingSettingsActivity;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.OpenableFragment;
import com.calrevex.app.ui.SearchableFragment;
import com.calrevex.app.utils.Log;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class BroadcastingFragment extends Fragment implements SearchableFragment
{
    /**
     * Built in onCreateView; onViewCreated, searchForText and the page listener all go through it,
     * so none of them may run before the view exists.
     */
    private TabAdapter fragmentPagerAdapter;
    /**
     * Holds the selected page index that searchForText routes by.
     */
    private BroadcastingFragmentPageChangeListener broadcastingFragmentPageChangeListener;

    /**
     * Menu item id matched in onOptionsItemSelected; it only has to differ from the other item ids
     * in the same menu.
     */
    private static final int OPTION_PREFERENCES = 255;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the settings action
        // never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.viewpager_fragment, null);

        // SETUP VIEW PAGER AND ADAPTER

        fragmentPagerAdapter = new TabAdapter(getChildFragmentManager());

        broadcastingFragmentPageChangeListener = new BroadcastingFragmentPageChangeListener();

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        viewPager.setAdapter(fragmentPagerAdapter);

        viewPager.addOnPageChangeListener(broadcastingFragmentPageChangeListener);

        // SETUP TABS

        TabLayout tabLayout = (TabLayout) CalrevexHome.getInstance().findViewById(R.id.tabs);
        // The TabLayout lives in the home activity, not in this layout; setupWithViewPager builds
        // one tab per page from getPageTitle, so the titles and getCount must agree.
        tabLayout.setupWithViewPager(viewPager);

        // SETUP FAB

        CalrevexHome.getInstance().getFloatingActionMenuWrapper().populateFloatingActionButton(null);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The pager reports no selection and no settled scroll for the page it shows first, so
        // page 0 is opened here by hand; later pages are opened by the page listener.
        Log.i(getClass().getName(), "view created");

        // SETUP FIRST SELECTED TAB
        if (fragmentPagerAdapter.getItem(0) instanceof OpenableFragment)
        {
            ((OpenableFragment) fragmentPagerAdapter.getItem(0)).onFragmentOpened(getActivity());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the settings item is handled here; the call still falls through to super and
        // returns its result, even for that item.
        if (item.getItemId() == OPTION_PREFERENCES)
        {
            Intent settingsIntent = new Intent(getActivity(), BroadcastingSettingsActivity.class);
            getActivity().startActivity(settingsIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Group 0, order 1, always shown as an action, with a white 24 dp Material icon built at
        // menu creation.
        menu.add(0, OPTION_PREFERENCES, 1, R.string.broadcasting_settings)
            .setIcon(new IconicsDrawable(getActivity())
                    .icon(GoogleMaterial.Icon.gmd_network_setting)
                    .color(getResources().getColor(R.color.md_white_1000))
                    .sizeDp(24))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void searchForText(String searchString)
    {
        // The listener's position starts at 0, matching the page shown first, so search reaches
        // the audio tab before any swipe.
        Fragment fragment = fragmentPagerAdapter.getItem(broadcastingFragmentPageChangeListener.getPosition());
        if (fragment instanceof SearchableFragment)
        {
            ((SearchableFragment) fragmentPagerAdapter.getItem(broadcastingFragmentPageChangeListener.getPosition())).searchForText(searchString);
        }
    }

    /**
     * Maps page 0 to audio and page 1 to video; getItem returns the shared instances instead of
     * new fragments, so calling it from this class creates none once they exist.
     */
    private class TabAdapter extends FragmentPagerAdapter
    {
        public TabAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                {
                    return "AUDIO";
                }

                case 1:
                {
                    return "VIDEO";
                }
            }
            // Positions other than 0 and 1 get null; the pager asks only for 0 and 1 while
            // getCount returns 2.
            return null;
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                {
                    return AudioBroadcastingTabFragment.getInstance();
                }

                case 1:
                {
                    return VideoBroadcastingTabFragment.getInstance();
                }
            }
            return null;
        }

        @Override
        public int getCount()
        {
            // Must match the cases in getPageTitle and getItem; a third page would get a null
            // title and a null fragment.
            return 2;
        }
    }

    /**
     * Remembers the last selected page and opens that page whenever scrolling comes to rest.
     */
    private class BroadcastingFragmentPageChangeListener implements ViewPager.OnPageChangeListener
    {
        private int position;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            Log.d(getClass().getName(), "onPageScrolled");
        }

        @Override
        public void onPageSelected(int position)
        {
            Log.d(getClass().getName(), "onPageSelected: " + String.valueOf(position));
            // Stored so that the idle state reported after a selection opens the newly selected
            // page.
            this.position = position;
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            Log.d(getClass().getName(), "onPageScrollStateChanged: " + String.valueOf(state) + "; position: " + String.valueOf(position));
            // Every scroll state change reaches here, but only SCROLL_STATE_IDLE opens the page; a
            // drag that snaps back to the same page also ends idle, so the current tab reloads.
            if (fragmentPagerAdapter.getItem(position) instanceof OpenableFragment)
            {
                if (state == ViewPager.SCROLL_STATE_IDLE)
                {
                    ((OpenableFragment) fragmentPagerAdapter.getItem(position)).onFragmentOpened(getActivity());
                }
            }
        }

        public int getPosition()
        {
            return position;
        }
    }
}

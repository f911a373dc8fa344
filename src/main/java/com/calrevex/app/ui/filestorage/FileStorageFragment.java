/*
 * Hosts a two-tab pager, space usage and file list, and links it to the activity's TabLayout.
 * TabAdapter hands out each tab's shared instance from getInstance. The page change listener
 * records the selected position, and whenever scrolling settles it calls onFragmentOpened on that
 * tab so the tab loads its data. The first tab is opened once in onViewCreated, because the pager
 * reports no page change for its initial page. Searches go to the tab at the recorded position,
 * and only if that tab implements SearchableFragment.
 */
package com.calrevex.app.ui.filestorage;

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
import com.calrevex.app.utils.Log;

public class FileStorageFragment extends Fragment implements SearchableFragment {
    private FragmentPagerAdapter fragmentPagerAdapter;
    /**
     * Its stored position is 0 until a page is selected, which matches the pager's initial page.
     */
    private FileStorageFragmentPageChangeListener fileStorageFragmentOnPageChangeListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewpager_fragment, null);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // The child fragment manager makes the tab fragments belong to this fragment rather than
        // to the activity.
        fragmentPagerAdapter = new TabAdapter(getChildFragmentManager());
        fileStorageFragmentOnPageChangeListener = new FileStorageFragmentPageChangeListener();

        viewPager.setAdapter(fragmentPagerAdapter);
        viewPager.addOnPageChangeListener(fileStorageFragmentOnPageChangeListener);

        CalrevexHome.getInstance().getFloatingActionMenuWrapper().populateFloatingActionButton(null);

        TabLayout tabLayout = (TabLayout) CalrevexHome.getInstance().findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tab 0 is the space usage tab, whose data would otherwise load only after the first
        // swipe.
        if (fragmentPagerAdapter.getItem(0) instanceof OpenableFragment) {
            ((OpenableFragment)fragmentPagerAdapter.getItem(0)).onFragmentOpened(getActivity());
        }
    }

    @Override
    public void searchForText(String searchString) {
        // Works because getItem returns the same singleton the pager is showing, not a new
        // fragment.
        Fragment currentTab = fragmentPagerAdapter.getItem(fileStorageFragmentOnPageChangeListener.getPosition());

        if (currentTab instanceof SearchableFragment) {
            ((SearchableFragment)currentTab).searchForText(searchString);
        }
    }

    private class TabAdapter extends FragmentPagerAdapter {
        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each case returns a shared instance, so repeated calls from this fragment reach the
            // fragments the pager displays.
            switch (position) {
                case 0:
                    return UsedSpaceTabFragment.getInstance();
                case 1:
                    return FileListTabFragment.getInstance();
            }

            // Positions outside 0 and 1 give null; getCount keeps the pager to those two.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SPACE USAGE";
                case 1:
                    return "FILES";
            }
            return null;
        }
    }

    private class FileStorageFragmentPageChangeListener implements ViewPager.OnPageChangeListener {
        private int position;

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

            // Only the idle state opens the tab, so the dragging and settling events of one swipe
            // reload it once; a drag that returns to the same page also reopens it.
            if (fragmentPagerAdapter.getItem(position) instanceof OpenableFragment) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    ((OpenableFragment)fragmentPagerAdapter.getItem(position)).onFragmentOpened(getActivity());
                }
            }
        }

        public int getPosition() {
            return position;
        }
    }
}

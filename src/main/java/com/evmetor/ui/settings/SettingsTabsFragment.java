/*
 * Hosts the settings screen as three swipeable tabs: settings, contact and legal. onCreateView
 * sets the action bar title and back icon, inflates the layout and calls setupTabs. setupTabs
 * gives a ViewPager its adapter and links it to the sliding tab strip. The adapter creates each
 * page fragment by position and takes the tab titles from its own array.
 */
package com.evmetor.ui.settings;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmetor.R;
import com.evmetor.widget.SlidingTabLayout;

public class SettingsTabsFragment extends Fragment {

    /**
     * Tag derived from the class name, for callers that add or find this fragment in a fragment
     * manager.
     */
    public static final String FRAGMENT_TAG = SettingsTabsFragment.class.getSimpleName();

    public SettingsTabsFragment() {

    }

    public static Fragment createInstance() {
        Fragment fragment = new SettingsTabsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back);

        View rootView = inflater.inflate(R.layout.fragment_settings_tabs, container, false);
        setupTabs(rootView);

        return rootView;
    }

    private void setupTabs(View rootView) {
        // Built on the child fragment manager, so the page fragments belong to this fragment and
        // are removed and restored with it instead of with the activity.
        SettingsTabsPagerAdapter adapter = new SettingsTabsPagerAdapter(getChildFragmentManager());

        // Get the ViewPager and set the PagerAdapter so that it can display items
        ViewPager viewPager = rootView.findViewById(R.id.settingsPager);
        viewPager.setAdapter(adapter);

        // Fetch the sliding tabs and set the ViewPager to use it
        SlidingTabLayout slidingTabLayout = rootView.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.blue));
        slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.grey_lighter));
        // Tabs share the strip width equally instead of sizing to their titles.
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setTabListener(new SlidingTabLayout.TabsListener() {
            @Override
            public void onTabClicked(int position) {
                switch (position) {
                    case 0:
                        break;
                    case 1:
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * An inner class rather than a static one, because the title initializer calls the enclosing
     * fragment's getString. It can only be built while the fragment is attached, as it is in
     * setupTabs.
     */
    class SettingsTabsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Order must match getItem: position 0 is settings, 1 is contact, 2 is legal.
         */
        private final String pageTitles[] = {getString(R.string.settings), getString(R.string.contact), getString(R.string.legal)};

        /**
         * Must equal the number of titles and getItem cases. Position 3 would get a null page from
         * getItem and an out-of-bounds index in getPageTitle.
         */
        private int pageCount = 3;

        public SettingsTabsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the manager has no fragment for the
            // position yet; existing pages are reused.
            Fragment item = null;
            switch (position) {
                case 0:
                    item = SettingsFragment.createInstance();
                    break;
                case 1:
                    item = ContactFragment.createInstance();
                    break;
                case 2:
                    item = LegalFragment.createInstance();
                    break;
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
    }
}

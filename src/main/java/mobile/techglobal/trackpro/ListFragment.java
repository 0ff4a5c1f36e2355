/*
 * Builds one vehicle-list page per VehicleStatus in onCreate, serves them to a view pager and
 * labels the tabs with counts. Pages are created once, each with a "type" argument holding the
 * status code and a reference back to this fragment, so each can call updateHeader when its data
 * changes. The tabs are first titled from the shared AllFragment.stateSummary.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.List;

import mobile.techglobal.trackpro.constant.VehicleStatus;
import mobile.techglobal.trackpro.models.ProductState;

/**
 * The vehicle list tab: one AllFragment per VehicleStatus, each tab titled with its count.
 */
public class ListFragment extends FragmentBase {
    private TabLayout _tabLayout;
    /**
     * Indexed in VehicleStatus order, which updateHeader relies on to match tab i to status i.
     */
    private AllFragment[] _pages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VehicleStatus[] statuses = VehicleStatus.values();
        _pages = new AllFragment[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", statuses[i].code);
            _pages[i] = new AllFragment(this);
            _pages[i].setArguments(bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        ViewPager viewPager = view.findViewById(R.id.products_viewpager);
        // With this behavior only the visible page reaches onResume.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return _pages[position];
            }

            @Override
            public int getCount() {
                return _pages.length;
            }
        });
        _tabLayout = view.findViewById(R.id.tabs);
        _tabLayout.setupWithViewPager(viewPager);
        // Called after setupWithViewPager, which creates the tabs this labels.
        updateHeader(AllFragment.stateSummary);
        return view;
    }

    /**
     * Writes each tab's status label with its count.
     */
    public void updateHeader(HashMap<Integer, List<ProductState>> summary) {
        // Pages may report counts before the view exists; those calls do nothing.
        if (_tabLayout == null) return;
        VehicleStatus[] statuses = VehicleStatus.values();
        for (int i = 0; i < statuses.length; i++) {
            TabLayout.Tab tab = _tabLayout.getTabAt(i);
            List<ProductState> states = summary.get(statuses[i].code);
            if (tab != null)
                tab.setText(statuses[i].getString(getActivity()) + " (" + (states == null ? 0 : states.size()) + ")");
        }
    }
}

/*
 * Hosts three alarm pages, one per category, in a view pager whose tab titles carry each
 * category's warning count. The page fragments are built once in onCreate, each tagged with a
 * category code in its arguments. onCreateView fills the pager from the shared summary held by
 * AlarmByTypeFragment and links the tab strip only after it returns. updateHeader can be called
 * from any thread to rewrite the counts from a new summary. Both the pager setup and the header
 * update depend on the fixed tab order: importance, device, system.
 */
package mobile.techglobal.trackpro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobile.techglobal.trackpro.constant.AlarmCategory;
import mobile.techglobal.trackpro.models.Warning;

public class AlarmsFragment extends Fragment {

    private BaseActivity _base = null;

    private View _rootView;

    // Header
    private TabLayout _tabLayout;
    private ViewPager _viewPager;

    private AlarmByTypeFragment _systemFm;
    private AlarmByTypeFragment _deviceFm;
    private AlarmByTypeFragment _importanceFm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity; any other activity makes this cast throw.
        _base = (BaseActivity) getActivity();

        Bundle sBundle = new Bundle();
        sBundle.putInt("category", AlarmCategory.System.code);
        // The pages are built here rather than in onCreateView so the same instances are reused
        // whenever the view is recreated.
        _systemFm = new AlarmByTypeFragment(this);
        _systemFm.setArguments(sBundle);

        Bundle dBundle = new Bundle();
        dBundle.putInt("category", AlarmCategory.Device.code);
        _deviceFm = new AlarmByTypeFragment(this);
        _deviceFm.setArguments(dBundle);

        Bundle iBundle = new Bundle();
        iBundle.putInt("category", AlarmCategory.Importance.code);
        _importanceFm = new AlarmByTypeFragment(this);
        _importanceFm.setArguments(iBundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _rootView = inflater.inflate(R.layout.alarms_fragment, container, false);

        _viewPager = _rootView.findViewById(R.id.viewpager1);
        // The initial titles use whatever counts the shared summary holds at this moment;
        // updateHeader replaces them later.
        setupViewPager(AlarmByTypeFragment.alarmSummary);

        // Header
        _tabLayout = _rootView.findViewById(R.id.tabs1);
        // A zero-height indicator hides the underline under the selected tab.
        _tabLayout.setSelectedTabIndicatorHeight(0);

        // The background step is empty; the task only defers linking the tabs to the pager to a
        // later main-thread callback, after this view has been returned.
        setAdapterTask sTask = new setAdapterTask();
        sTask.execute();

        return  _rootView;
    }

    private class setAdapterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            _tabLayout.setupWithViewPager(_viewPager);
        }
    }

    public void updateHeader(final HashMap<Integer, List<Warning>> summary) {
        // Tab views may only be touched on the main thread, so the update is posted there; the
        // summary is captured as final for the Runnable.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateHeaderUI(summary);
            }
        });
    }

    private void updateHeaderUI(HashMap<Integer, List<Warning>> summary) {
        // The tab strip is looked up through the activity, so nothing happens if it is not
        // currently in the activity's layout.
        TabLayout tabTop = getActivity().findViewById(R.id.tabs1);
        if (tabTop == null) {
            return;
        }
        // Index 0 must match the first page added in setupViewPager (importance), and indexes 1
        // and 2 follow the same order.
        TabLayout.Tab tab = tabTop.getTabAt(0);
        if (tab != null) {
            List<Warning> data = summary.get(AlarmCategory.Importance.code);
            // A category missing from the summary shows zero. For example, a summary holding only
            // three device warnings yields "Thiết bị (3)" on tab 1 and "(0)" on the other two
            // tabs.
            int size = data == null ? 0 : data.size();
            tab.setText("Quan trọng (" + size + ")");
        }

        tab = tabTop.getTabAt(1);
        if (tab != null) {
            List<Warning> data = summary.get(AlarmCategory.Device.code);
            int size = data == null ? 0 : data.size();
            tab.setText("Thiết bị (" + size + ")");
        }

        tab = tabTop.getTabAt(2);
        if (tab != null) {
            List<Warning> data = summary.get(AlarmCategory.System.code);
            int size = data == null ? 0 : data.size();
            tab.setText("Hệ thống (" + size + ")");
        }
    }

    private void setupViewPager(HashMap<Integer, List<Warning>> summary) {
        // The child fragment manager is used because the pages are nested inside this fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        int importance = summary.containsKey(AlarmCategory.Importance.code) ? summary.get(AlarmCategory.Importance.code).size() : 0;
        adapter.addFragment(_importanceFm, "Quan trọng (" + importance + ")");
        int device = summary.containsKey(AlarmCategory.Device.code) ? summary.get(AlarmCategory.Device.code).size() : 0;
        adapter.addFragment(_deviceFm, "Thiết bị (" + device + ")");
        int system = summary.containsKey(AlarmCategory.System.code) ? summary.get(AlarmCategory.System.code).size() : 0;
        adapter.addFragment(_systemFm, "Hệ thống (" + system + ")");

        _viewPager.setAdapter(adapter);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Pages and titles are parallel lists kept aligned by addFragment, so position n in one
         * list matches position n in the other.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

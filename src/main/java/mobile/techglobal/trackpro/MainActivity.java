/*
 * Hosts the main tabbed screen: a ViewPager of up to six fragments, with tabs labelled and iconed
 * by setupTabIcons and the selected tab switched to its pressed icon. On create it also starts
 * RealTimeTrackingService. When the app comes back from the background more than 10 minutes after
 * the last resume, credentials are read from the "Settings" preferences and a GetAccessTokenTask
 * starts. Its result returns through onTaskCompleted, which reinitializes the application with the
 * new token and re-registers the tracking fragment. Page order, icon arrays and tab indices must
 * stay aligned, and the sixth page exists only when the application has an Advertise value.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobile.techglobal.trackpro.base.ListenBackActivity;
import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAccessTokenTask;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.AccessToken;
import mobile.techglobal.trackpro.services.RealTimeTrackingService;

import org.json.JSONException;

public class MainActivity extends ListenBackActivity implements AsyncTaskComplete {

    //Main
    private TrackProApplication _app;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;

    private int[] tabIcons = {
            R.drawable.app_menu_home_normal,
            R.drawable.app_menu_list_normal,
            R.drawable.app_menu_alarm_normal,
            R.drawable.app_menu_mine_normal,
            R.drawable.app_menu_home_pressed,
            R.drawable.app_menu_list_pressed,
            R.drawable.app_menu_alarm_pressed,
            R.drawable.app_menu_mine_pressed,
    };

    /**
     * Indexed by tab position, in the order pages are added in setupViewPager: real-time, camera,
     * list, alarm, account, then the optional advertise page at 5. tabIconsPressed must keep the
     * same order, because the selected tab's position indexes both arrays.
     */
    private int [] tabIconsNormal = {
            R.drawable.app_menu_home_normal,
            R.drawable.camera_disable,
            R.drawable.app_menu_list_normal,
            R.drawable.app_menu_alarm_normal,
            R.drawable.app_menu_mine_normal,
            R.drawable.app_menu_advertise_normal
    };

    private int [] tabIconsPressed = {
            R.drawable.app_menu_home_pressed,
            R.drawable.camera,
            R.drawable.app_menu_list_pressed,
            R.drawable.app_menu_alarm_pressed,
            R.drawable.app_menu_mine_pressed,
            R.drawable.app_menu_advertise_pressed
    };

    //Real time tracking
    private Intent _service;
    /**
     * Page-0 fragment, set in setupViewPager and replaced by ViewPagerAdapter.instantiateItem;
     * onTaskCompleted and onRequestPermissionsResult call into it.
     */
    private TrackingFragment _trackingFragment = null;

    /**
     * Set only in onCreate and onResume, never in onPause, so the idle gap checked in onResume
     * runs from the last resume, not from when the screen was left.
     */
    private Date _lastShowing = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _app = (TrackProApplication)getApplication();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Builds one tab per adapter page, so the tabs exist before setupTabIcons looks them up by
        // index.
        tabLayout.setupWithViewPager(viewPager);

        // Each selection resets every tab to its normal icon and label, then gives only the chosen
        // tab its pressed icon, so one tab looks pressed at a time; tapping the list tab (position
        // 2) sets tabIconsPressed[2].
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {


                setupTabIcons();
                int selectedIndex = tab.getPosition();
                tab.setIcon(tabIconsPressed[selectedIndex]);

            }
        });
        setupTabIcons();

        // Page 0 is where the pager starts, so its tab starts with the pressed icon.
        tabLayout.getTabAt(0).setIcon(tabIconsPressed[0]);

        //Starting Tracking Service
        try {
            // A failure to start the service is only logged; the rest of the screen still loads.
            _service = new Intent(this, RealTimeTrackingService.class);
            startService(_service);
        }catch (Exception e){
            Log.e("ERROR", e.toString());
        }

        _lastShowing = new Date();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        TrackProApplication app = (TrackProApplication)getApplication();
        // Example: with wasInBackground set and 15 minutes since the last resume, the gap exceeds
        // 10 and a token refresh starts; a gap of exactly 10 minutes does not.
        long diffInMinutes = CommonHelper.getDateDiff(_lastShowing, new Date(), TimeUnit.MINUTES);
        if (app.wasInBackground && diffInMinutes > 10) {
            try {
                autoLogin(getSettingData(app));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reset after the check so the next gap counts from this resume.
        _lastShowing = new Date();
        super.onResume();
    }

    /**
     * All three stored values must be non-empty. getSettingData defaults missing keys to an empty
     * string, so an account never saved opens SettingActivity instead. The task reports back
     * through onTaskCompleted on this activity.
     */
    public void autoLogin(Settings settings) throws JSONException {
        if (!"".equals(settings.Username) && !"".equals(settings.Password) && !"".equals(settings.ServerAddress)) {
            new GetAccessTokenTask(settings.ServerAddress, settings.Username, settings.Password, this).execute();
        }else{
            Intent settingIntent = new Intent(this, SettingActivity.class);
            startActivity(settingIntent);
        }

    }

    /**
     * Reads the same "Settings" file and keys that MineFragment.SaveSettings writes; subscribe,
     * which that method does not write, falls back to false.
     */
    public Settings getSettingData(TrackProApplication app){
        String UsernameKey = "username";
        String PasswordKey = "password";
        String ServerKey = "server";
        String SubscribeKey = "subscribe";
        SharedPreferences sharedpreferences = getSharedPreferences("Settings", MODE_PRIVATE);
        String username = sharedpreferences.getString(UsernameKey,"");
        String password = sharedpreferences.getString(PasswordKey,"");
        String server = sharedpreferences.getString(ServerKey,"");
        boolean subscribe = sharedpreferences.getBoolean(SubscribeKey,false);
        Settings settings = new Settings(server, username, password, subscribe);

        return settings;
    }

    @Override
    public void onTaskCompleted(Object result) {
        Log.v("AccessToken", result.toString());
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            AccessToken accessToken = objectMapper.readValue(result.toString(), AccessToken.class);
            TrackProApplication app = (TrackProApplication) getApplication();
            app.initialize(app.Settings, accessToken.access_token);
            app.registerObserver(this._trackingFragment);
            if(_trackingFragment.isShowing)
                _trackingFragment.onResume();
        } catch (Exception e) {
            Intent settingIntent = new Intent(this, SettingActivity.class);
            startActivity(settingIntent);
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 11 is handled; other codes do nothing after the superclass call.
        switch (requestCode) {
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the location call
                    Location lastBestLocation = CommonHelper.getLastBestLocation(this);
                    if (lastBestLocation != null) { // After acquire the permission and we have location, auto invoke google map to show the current location.
                        // Sends the device location together with the GpsReport of the
                        // application's current item.
                        this._trackingFragment.invokeGoogleMap(lastBestLocation, _app.CurrentItem.GpsReport);
                    } else {
                        Toast.makeText(this, getString("find_car_alert"), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
        }
    }

    /**
     * Sets each tab's normal icon and label by position. Tab text comes only from here, because
     * ViewPagerAdapter.getPageTitle returns null. Tab 5 is set up under the same Advertise check
     * that setupViewPager uses to add that page, so the tab exists whenever it is looked up.
     */
    private void setupTabIcons() {
        TabLayout.Tab realTime = tabLayout.getTabAt(0);
        realTime.setIcon(tabIconsNormal[0]);
        realTime.setText(this.getString("realtime_realtime"));

        TabLayout.Tab camera = tabLayout.getTabAt(1);
        camera.setIcon(tabIconsNormal[1]);
        camera.setText("Camera");

        TabLayout.Tab list = tabLayout.getTabAt(2);
        list.setIcon(tabIconsNormal[2]);
        list.setText(this.getString("menu_list"));

        TabLayout.Tab warning = tabLayout.getTabAt(3);
        warning.setIcon(tabIconsNormal[3]);
        warning.setText(this.getString("menu_warning"));

        TabLayout.Tab mine = tabLayout.getTabAt(4);
        mine.setIcon(tabIconsNormal[4]);
        mine.setText(this.getString("menu_account"));

        //make sure the _app still instance.
        if(_app == null)
            _app = (TrackProApplication)getApplication();

        if(_app.Advertise != null){
            TabLayout.Tab advertise = tabLayout.getTabAt(5);
            advertise.setIcon(tabIconsNormal[5]);
            advertise.setText(this.getString("menu_advertise"));
        }

        // Zero height hides the indicator line; the pressed icon marks the selection instead.
        tabLayout.setSelectedTabIndicatorHeight(0);
    }

    /**
     * The order of addFragment calls fixes the page indices that the icon arrays, setupTabIcons
     * and instantiateItem's position 0 rely on.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The reference is kept for token refresh and map display; instantiateItem keeps it on the
        // page that is shown.
        adapter.addFragment(this._trackingFragment = new TrackingFragment(), this.getString("realtime_realtime"));
        adapter.addFragment(new CameraFragment(), "Camera");
        adapter.addFragment(new ListFragment(), this.getString("menu_list"));
        adapter.addFragment(new AlarmsFragment(), this.getString("menu_warning"));
        adapter.addFragment(new MineFragment(), this.getString("menu_account"));

        //make sure the _app still instance.
        if(_app == null)
            _app = (TrackProApplication)getApplication();

        if(_app.Advertise != null)
            adapter.addFragment(new AdvertiseFragment(), this.getString("menu_advertise"));

        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
    }

    /**
     * Fragments and titles sit in parallel lists filled by addFragment; the page count follows the
     * fragment list.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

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

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore the pager shows the fragment it kept, not the one getItem holds, so
            // the tracking reference follows the page that is shown.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0)
                _trackingFragment = (TrackingFragment) fragment;
            return fragment;
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Replaces what fills the viewpager container with the given fragment; commit schedules the
     * transaction rather than running it at once.
     */
    public void setFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.viewpager, fragment).commit();
    }
}

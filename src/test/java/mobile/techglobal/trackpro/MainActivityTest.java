/*
 * Drives MainActivity under Robolectric after TestSupport.login has logged in against the test
 * tracking server. The tests cover the five-tab bar with its pressed and normal icon swap, the
 * tracking service the activity starts, a fresh login after a long stay in the background, and the
 * list and find-car features after a rotation and a recreation. The tests share no fields. Within
 * a test, AllFragment's static loading flag and state summary carry over from one screen instance
 * to the next, which is why the waits poll those statics.
 */
package mobile.techglobal.trackpro;

import static mobile.techglobal.trackpro.TestSupport.grantLocation;
import static mobile.techglobal.trackpro.TestSupport.login;
import static mobile.techglobal.trackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Date;

import mobile.techglobal.trackpro.services.RealTimeTrackingService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads back which drawable resource the tab's icon was created from, so icon swaps can be
     * compared as resource ids rather than as Drawable instances.
     */
    private static int iconOf(TabLayout.Tab tab) {
        Drawable icon = tab.getIcon();
        return shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void fiveTabsWithTheirIconsAndTheTrackingService() throws Exception {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        String[] labels = {"Giám sát", "Camera", "Danh sách", "Cảnh báo", "Tài khoản"};
        for (int i = 0; i < 5; i++) assertEquals(labels[i], tabs.getTabAt(i).getText().toString());
        assertEquals(R.drawable.app_menu_home_pressed, iconOf(tabs.getTabAt(0)));
        assertEquals(R.drawable.app_menu_alarm_normal, iconOf(tabs.getTabAt(3)));

        // Selecting tab 3 must swap both icons: the selected tab gets its pressed drawable and tab
        // 0 drops back to its normal one.
        tabs.getTabAt(3).select();
        assertEquals(R.drawable.app_menu_alarm_pressed, iconOf(tabs.getTabAt(3)));
        assertEquals(R.drawable.app_menu_home_normal, iconOf(tabs.getTabAt(0)));

        // MainActivity starts the tracking service during setup, and Robolectric records that
        // intent instead of running the service.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(RealTimeTrackingService.class.getName(), service.getComponent().getClassName());
    }

    /** Sends the app to the background, the last resume the given minutes ago, and brings it back. */
    private static String returnAfter(ActivityController<MainActivity> controller, int minutes) throws Exception {
        TrackProApplication app = (TrackProApplication) controller.get().getApplication();
        String token = app.AccessToken;
        // Pausing and stopping, then delivering the UI-hidden trim signal by hand, mimics the user
        // leaving the app before _lastShowing is backdated through reflection.
        controller.pause().stop();
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Field lastShowing = MainActivity.class.getDeclaredField("_lastShowing");
        lastShowing.setAccessible(true);
        // The extra second puts the timestamp just past the boundary: minutes 10 means 10 min 1 s
        // ago and minutes 11 means 11 min 1 s ago.
        lastShowing.set(controller.get(), new Date(System.currentTimeMillis() - minutes * 60000L - 1000));
        controller.restart().resume();
        return token;
    }

    @Test
    public void returnAfterMoreThanTenMinutesInTheBackgroundLogsInAgain() throws Exception {
        TrackProApplication app = login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // Coming back after 10 min 1 s must keep the token, while 11 min 1 s must fetch a new one,
        // so the limit lies between the two.
        String token = returnAfter(controller, 10);
        // The sleep and one looper pass give a wrongly started login time to replace the token
        // before the equality check runs.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(token, app.AccessToken);

        String before = returnAfter(controller, 11);
        // The new login finishes in the background, so the test polls until the token changes,
        // then checks that wasInBackground has been cleared.
        waitFor(() -> !before.equals(app.AccessToken));
        assertNotEquals(before, app.AccessToken);
        assertEquals(false, app.wasInBackground);
    }

    @Test
    public void afterTurningThePhoneFindCarAndTheStatusTabsStillWork() throws Exception {
        login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pages = controller.get().findViewById(R.id.viewpager);
        // Page 2 is the vehicle list. Waiting for six entries in the summary list under key 0
        // makes sure the data is loaded before the rotation.
        pages.setCurrentItem(2);
        waitFor(() -> !AllFragment._loading && AllFragment.stateSummary.get(0).size() == 6);
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity main = controller.configurationChange().get();
        // R.id.tabs is also the id of the main tab bar, so the status tabs are looked up from the
        // parent of the products pager rather than from the activity.
        TabLayout statuses = ((View) main.findViewById(R.id.products_viewpager).getParent()).findViewById(R.id.tabs);
        statuses.getTabAt(1).select();
        waitFor(() -> !AllFragment._loading);
        assertEquals("Tất cả (6)", statuses.getTabAt(0).getText().toString());
        assertEquals("Đang chạy (1)", statuses.getTabAt(1).getText().toString());

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        // Find car sits on page 0. After the click, granting permission request 11 lets it open
        // directions as an ACTION_VIEW intent.
        main.findViewById(R.id.go_to_find_car).performClick();
        grantLocation(main, 21.01, 105.81);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        // The system recreates the screen from its saved state, with the fragments it kept.
        MainActivity restored = controller.recreate().get();
        ((ViewPager) restored.findViewById(R.id.viewpager)).setCurrentItem(2);
        // After recreate, the list page and its inner pager are rebuilt asynchronously, so the
        // wait covers both the view appearing and loading ending.
        waitFor(() -> restored.findViewById(R.id.products_viewpager) != null && !AllFragment._loading);
        TabLayout restoredStatuses = ((View) restored.findViewById(R.id.products_viewpager).getParent()).findViewById(R.id.tabs);
        // The count in the tab label is filled in only once the summary arrives, so the test polls
        // for the full text.
        waitFor(() -> restoredStatuses.getTabAt(0).getText().toString().equals("Tất cả (6)"));
        ((ViewPager) restored.findViewById(R.id.viewpager)).setCurrentItem(0);
        restored.findViewById(R.id.go_to_find_car).performClick();
        grantLocation(restored, 21.01, 105.81);
        assertEquals(Intent.ACTION_VIEW, shadowOf(restored).getNextStartedActivity().getAction());
    }
}

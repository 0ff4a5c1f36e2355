/*
 * Robolectric tests for the alarm screens. After logging in through TestSupport, three tests open,
 * in turn, the alarms tab of the main pager, the per-device alarm list and the location report.
 * They check tab counts, day headers, ordering and titles against what the logged-in session
 * holds. One test builds alarms by hand and drives MyArrayAdapterAlarm.dayHeaders and the adapter
 * directly, without a login. The login-based checks read state that the screens fill, such as
 * AlarmByTypeFragment.alarmSummary and the application's DataItems, so login has to run before
 * each activity is built.
 */
package mobile.techglobal.trackpro;

import static mobile.techglobal.trackpro.TestSupport.UIN_JIMI;
import static mobile.techglobal.trackpro.TestSupport.login;
import static mobile.techglobal.trackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import mobile.techglobal.trackpro.constant.AlarmCategory;
import mobile.techglobal.trackpro.models.Warning;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * Builds a Warning on the given December day and hour, with minutes at zero. Only Time and
     * Type are set, so Category and Uin keep their defaults. The day-header test depends on the
     * day and hour alone.
     */
    private static Warning alarm(int day, int hour) {
        Warning w = new Warning();
        w.Time = new GregorianCalendar(2026, Calendar.DECEMBER, day, hour, 0).getTime();
        w.Type = "Quá tốc độ";
        return w;
    }

    @Test
    public void theAlarmsTabCountsEachCategoryAndListsItsAlarmsByDay() throws Exception {
        login();
        // The outer pager is moved to page 3 right after setup, which brings up the alarm tab bar
        // that is polled below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        // A one-element array lets the lambda store the TabLayout it finds, because a local
        // captured by a lambda must be effectively final.
        TabLayout[] tabs = new TabLayout[1];
        // Waits for a tab bar with three tabs whose first label no longer shows a zero count,
        // which means the summary has been filled. Checking earlier would compare against an empty
        // map.
        waitFor(() -> (tabs[0] = main.findViewById(R.id.tabs1)) != null && tabs[0].getTabCount() == 3
                && !tabs[0].getTabAt(0).getText().toString().equals("Quan trọng (0)"));
        // Both sides of this check come from the same static alarmSummary map, so the label must
        // match the Importance list size exactly.
        assertEquals("Quan trọng (" + AlarmByTypeFragment.alarmSummary.get(AlarmCategory.Importance.code).size() + ")", tabs[0].getTabAt(0).getText().toString());
        int total = 0;
        for (List<Warning> alarms : AlarmByTypeFragment.alarmSummary.values()) total += alarms.size();
        // All category lists added together must give the 24 alarms expected from the logged-in
        // session.
        assertEquals(24, total);
        assertEquals("Thiết bị (" + AlarmByTypeFragment.alarmSummary.get(AlarmCategory.Device.code).size() + ")", tabs[0].getTabAt(1).getText().toString());

        // Takes the alarm list of the inner pager's current page; the Importance category of its
        // first item, checked below, ties this page to that tab.
        ListView importance = tabs[0].getRootView().findViewById(R.id.viewpager1).findViewById(R.id.alarm_lv);
        waitFor(() -> importance.getAdapter() != null);
        ListAdapter adapter = importance.getAdapter();
        // Row 0 always starts a day, so its header must be visible.
        View first = adapter.getView(0, null, importance);
        assertEquals(View.VISIBLE, first.findViewById(R.id.header_item).getVisibility());
        Warning newest = (Warning) adapter.getItem(0);
        assertEquals(AlarmCategory.Importance.code, newest.Category);
        // The device column shows the gp_name of the alarm's device, looked up by the alarm's Uin
        // in DataItems.
        assertEquals(((TrackProApplication) main.getApplication()).DataItems.get(newest.Uin).Product.gp_name,
                ((TextView) first.findViewById(R.id.tv_device)).getText().toString());
        // Each Time must be at or before the one before it, so the list runs newest first; equal
        // times pass.
        for (int i = 1; i < adapter.getCount(); i++)
            assertTrue(!((Warning) adapter.getItem(i)).Time.after(((Warning) adapter.getItem(i - 1)).Time));
    }

    @Test
    public void alarmsOfTwoDaysGiveTwoHeaders() {
        // Two alarms on day 16, then one on day 15, already ordered newest first.
        ArrayList<Warning> alarms = new ArrayList<>(List.of(alarm(16, 10), alarm(16, 8), alarm(15, 22)));
        ArrayList<Integer> headers = MyArrayAdapterAlarm.dayHeaders(alarms);
        // dayHeaders returns the positions where a new day starts: 0 opens day 16, 1 shares that
        // day, and 2 opens day 15, which gives [0, 2].
        assertEquals(List.of(0, 2), headers);

        // A bare Activity is enough context for the adapter, so no login or main screen is needed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyArrayAdapterAlarm adapter = new MyArrayAdapterAlarm(activity, R.layout.custom_item_alarm_layout, alarms, headers);
        // Position 1 is not in the header list, so its header is hidden with GONE rather than left
        // blank.
        assertEquals(View.GONE, adapter.getView(1, null, new ListView(activity)).findViewById(R.id.header_item).getVisibility());
        TextView header = adapter.getView(2, null, new ListView(activity)).findViewById(R.id.header_item);
        assertEquals(View.VISIBLE, header.getVisibility());
        // The header text is the row's day formatted as dd/MM/yyyy.
        assertEquals("15/12/2026", header.getText().toString());
    }

    @Test
    public void oneDevicesAlarmsAndAWrongUinGivesAnEmptyList() throws Exception {
        login();
        // The device is chosen by the uin extra.
        AlarmsByUin screen = Robolectric.buildActivity(AlarmsByUin.class, new Intent().putExtra("uin", UIN_JIMI)).setup().get();
        ListView list = screen.findViewById(R.id.alarms_lv);
        waitFor(() -> list.getAdapter() != null);
        // The loading overlay is INVISIBLE once the list has its adapter.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(6, list.getAdapter().getCount());
        // All six items belong to the requested device, so the screen filters the alarms by Uin.
        for (int i = 0; i < 6; i++) assertEquals(UIN_JIMI, ((Warning) list.getAdapter().getItem(i)).Uin);

        // An unknown uin still ends with an adapter set, only an empty one, which lets the wait
        // below finish.
        AlarmsByUin wrong = Robolectric.buildActivity(AlarmsByUin.class, new Intent().putExtra("uin", "999")).setup().get();
        waitFor(() -> ((ListView) wrong.findViewById(R.id.alarms_lv)).getAdapter() != null);
        assertEquals(0, ((ListView) wrong.findViewById(R.id.alarms_lv)).getAdapter().getCount());
    }

    @Test
    public void locationReportIsTitledWithTheProduct() throws Exception {
        login();
        // With uin, lat and lng extras, the title is the plate text of that device.
        LocationReportActivity report = Robolectric.buildActivity(LocationReportActivity.class,
                new Intent().putExtra("uin", UIN_JIMI).putExtra("lat", 21.03).putExtra("lng", 105.83)).setup().get();
        assertEquals("30B-678.90", ((TextView) report.findViewById(R.id.title_tv)).getText().toString());
        // Without extras the title falls back to its default label.
        LocationReportActivity plain = Robolectric.buildActivity(LocationReportActivity.class).setup().get();
        assertEquals("Vị trí xe", ((TextView) plain.findViewById(R.id.title_tv)).getText().toString());
    }
}

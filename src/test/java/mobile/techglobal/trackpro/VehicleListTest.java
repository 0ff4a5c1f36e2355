/*
 * Checks the vehicle list page of MainActivity: row contents and buttons, the status tabs and
 * their counts, and when AllFragment reuses or fetches again its summary. Before each test, page 2
 * is opened and the test polls until the resumed ListFragment and its resumed AllFragment exist,
 * the adapter is set, loading has ended and an address for the moving vehicle is cached. Much of
 * the state lives in AllFragment statics (stateSummary, _loading, _lastRefreshTime,
 * currentUserId), which the tests read and set directly.
 */
package mobile.techglobal.trackpro;

import static mobile.techglobal.trackpro.TestSupport.UIN_EXPIRED;
import static mobile.techglobal.trackpro.TestSupport.UIN_JIMI;
import static mobile.techglobal.trackpro.TestSupport.UIN_MOVING;
import static mobile.techglobal.trackpro.TestSupport.login;
import static mobile.techglobal.trackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobile.techglobal.trackpro.constant.VehicleStatus;
import mobile.techglobal.trackpro.models.ProductState;

@RunWith(RobolectricTestRunner.class)
public class VehicleListTest {
    private TrackProApplication _app;
    private ActivityController<MainActivity> _controller;
    private MainActivity _main;
    private ListFragment _list;
    private AllFragment _all;

    @Before
    public void openListTab() throws Exception {
        _app = login();
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        _main = _controller.get();
        ((ViewPager) _main.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The assignments inside the condition keep the fragments once they are found. The address
        // check waits until the moving vehicle's row has the address text the first test asserts.
        waitFor(() -> (_list = find(_main.getSupportFragmentManager().getFragments(), ListFragment.class)) != null
                && (_all = find(_list.getChildFragmentManager().getFragments(), AllFragment.class)) != null
                && _all._adapter != null && !AllFragment._loading && ProductStateArrayAdapter.address.containsKey(UIN_MOVING));
    }

    private static <T> T find(List<Fragment> fragments, Class<T> type) {
        // Only resumed fragments count, so instances the manager still holds but that are not
        // active are skipped.
        for (Fragment f : fragments) if (type.isInstance(f) && f.isResumed()) return type.cast(f);
        return null;
    }

    /**
     * Collects the uins the summary lists under the given status code, in summary order.
     */
    private List<String> uins(int code) {
        List<String> uins = new ArrayList<>();
        for (ProductState state : AllFragment.stateSummary.get(code)) uins.add(state.uin);
        return uins;
    }

    /**
     * Builds the row afresh from the adapter for the matching uin, so the ListView does not have
     * to have laid it out. Fails when no row has that uin.
     */
    private View row(String uin) {
        ListView list = _all.getView().findViewById(R.id.lv_products);
        for (int i = 0; i < _all._adapter.getCount(); i++)
            if (_all._adapter.getItem(i).uin.equals(uin)) return _all._adapter.getView(i, null, list);
        throw new AssertionError("no row " + uin);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheServersVehiclesAndTheirButtonsOpenTheirScreens() throws Exception {
        View moving = row(UIN_MOVING);
        assertEquals("29A-123.45", text(moving, R.id.gp_name));
        assertEquals("IMEI: " + UIN_MOVING, text(moving, R.id.gp_uin));
        assertEquals("TG102", text(moving, R.id.gp_model));
        // A moving vehicle shows its speed in the status text and #34a853 as the text colour.
        assertEquals("Đang chạy (42.5 km/h)", text(moving, R.id.status));
        assertEquals(Color.parseColor("#34a853"), ((TextView) moving.findViewById(R.id.status)).getCurrentTextColor());
        assertEquals("Hồ Hoàn Kiếm, Hoàn Kiếm, Hà Nội", text(moving, R.id.address_tv));
        assertEquals("4.26", text(moving, R.id.temperature_tv));
        // An expired device and one with no report each get their own status text in place of a
        // speed.
        assertEquals("Thiết bị đã hết hạn", text(row(UIN_EXPIRED), R.id.status));
        assertEquals("Không có dữ liệu", text(row("860000000000005"), R.id.status));

        moving.findViewById(R.id.go_to_history).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(_main).getNextStartedActivity().getComponent().getClassName());
        moving.findViewById(R.id.go_to_device_info).performClick();
        assertEquals(UIN_MOVING, shadowOf(_main).getNextStartedActivity().getStringExtra("uin"));
        moving.findViewById(R.id.go_to_track_detail).performClick();
        assertEquals(TrackDetailActivity.class.getName(), shadowOf(_main).getNextStartedActivity().getComponent().getClassName());
        // More shows the functions panel for that vehicle's uin, and back hides the panel again.
        moving.findViewById(R.id.go_to_more).performClick();
        waitFor(() -> _main.getSupportFragmentManager().findFragmentById(R.id.layout_fucntions) != null);
        assertEquals(View.VISIBLE, _main.findViewById(R.id.layout_fucntions).getVisibility());
        assertEquals(UIN_MOVING, ((TextView) _main.findViewById(R.id.layout_fucntions).findViewById(R.id.tv_device)).getText().toString());
        _main.findViewById(R.id.layout_fucntions).findViewById(R.id.btn_back_page).performClick();
        assertEquals(View.GONE, _main.findViewById(R.id.layout_fucntions).getVisibility());

        // Tapping the info area makes that vehicle CurrentItem, the same object held in DataItems,
        // and switches to page 0.
        row(UIN_JIMI).findViewById(R.id.item_info).performClick();
        assertSame(_app.DataItems.get(UIN_JIMI), _app.CurrentItem);
        assertEquals(0, ((ViewPager) _main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void statusesFallIntoTheirTabsAndAnyKeepsTheirOrder() {
        assertEquals(List.of(UIN_MOVING), uins(VehicleStatus.Moving.code));
        // The Any list holds all six vehicles in the order the summary gives, from the moving one
        // to the expired one.
        assertEquals(List.of(UIN_MOVING, UIN_JIMI, "860000000000003", "860000000000006", "860000000000005", UIN_EXPIRED), uins(VehicleStatus.Any.code));
        TabLayout tabs = _list.getView().findViewById(R.id.tabs);
        assertEquals("Tất cả (6)", tabs.getTabAt(0).getText().toString());
        assertEquals("Mất tín hiệu (1)", tabs.getTabAt(3).getText().toString());
    }

    @Test
    public void theSummaryIsReusedFor30SecondsThenFetchedAgain() throws Exception {
        HashMap<Integer, List<ProductState>> fetched = AllFragment.stateSummary;
        // A pause and resume within 30 s must keep the very same summary map.
        _controller.pause().resume();
        waitFor(() -> !AllFragment._loading);
        assertSame(fetched, AllFragment.stateSummary);

        // Backdating the last refresh to 31 s ago, past the 30 s window, makes the next resume
        // fetch a new map.
        AllFragment._lastRefreshTime = System.currentTimeMillis() - 31000;
        _controller.pause().resume();
        waitFor(() -> !AllFragment._loading && AllFragment.stateSummary != fetched);
        assertNotSame(fetched, AllFragment.stateSummary);
    }

    @Test
    public void pullToRefreshAndAnotherSelectedUserFetchAgain() throws Exception {
        HashMap<Integer, List<ProductState>> fetched = AllFragment.stateSummary;
        SwipeRefreshLayout refresh = _all.getView().findViewById(R.id.pullToRefresh);
        // The listener is read from SwipeRefreshLayout's private mListener, so onRefresh runs as a
        // pull would run it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> AllFragment.stateSummary != fetched);
        assertEquals(6, uins(VehicleStatus.Any.code).size());

        HashMap<Integer, List<ProductState>> refreshed = AllFragment.stateSummary;
        // A failed refresh must keep the previous summary and tab counts. Resetting
        // _lastRefreshTime to 0 lets the wait detect that the attempt finished, since it is set
        // again even on failure.
        _app.Settings.ServerAddress = "localhost:1";
        AllFragment._lastRefreshTime = 0;
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> AllFragment._lastRefreshTime != 0);
        assertSame(refreshed, AllFragment.stateSummary);
        assertEquals("Tất cả (6)", ((TabLayout) _list.getView().findViewById(R.id.tabs)).getTabAt(0).getText().toString());
        _app.Settings.ServerAddress = "localhost";

        // A different SelectedUsername makes the resume fetch for that user. Its summary comes
        // back empty, and currentUserId follows the change.
        _app.SelectedUsername = "another";
        _controller.pause().resume();
        waitFor(() -> !AllFragment._loading && uins(VehicleStatus.Any.code).isEmpty());
        assertEquals("another", AllFragment.currentUserId);
        assertTrue(uins(VehicleStatus.Moving.code).isEmpty());
    }
}

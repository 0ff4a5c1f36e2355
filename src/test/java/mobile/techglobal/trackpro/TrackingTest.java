/*
 * Checks the live tracking path, find car and the date difference helper. The first test builds
 * the service MainActivity asked for, lets real time pass and waits until the observer registered
 * for the moving vehicle is called with the service's period, by which time the vehicle has a
 * newer GPS time. Find car first asks for permission 11. After the grant it opens a directions URL
 * from the phone's position to the current vehicle.
 */
package mobile.techglobal.trackpro;

import static mobile.techglobal.trackpro.TestSupport.UIN_MOVING;
import static mobile.techglobal.trackpro.TestSupport.grantLocation;
import static mobile.techglobal.trackpro.TestSupport.login;
import static mobile.techglobal.trackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.services.RealTimeTrackingService;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void theServiceMainActivityStartsBringsMovedReportsToTheObservers() throws Exception {
        TrackProApplication app = login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DataItemViewModel item = app.DataItems.get(UIN_MOVING);
        Date firstFix = item.GpsReport.GpsTime;
        AtomicReference<Object> heard = new AtomicReference<>();
        // The observer stores its second argument, which must turn out to be
        // RealTimeTrackingService.PERIOD.
        app.registerObserverOneItem((o, period) -> heard.set(period), item);

        Intent started = shadowOf(main).getNextStartedService();
        // The service is built from the recorded intent so it runs with the extras MainActivity
        // gave it. Flags are 0 and the start id is 1.
        ServiceController<RealTimeTrackingService> service = Robolectric.buildService(RealTimeTrackingService.class, started).create().startCommand(0, 1);
        // The sleep lets real time pass so work the service schedules can fall due before the
        // looper is pumped.
        Thread.sleep(1100);
        waitFor(() -> heard.get() != null);
        assertEquals(RealTimeTrackingService.PERIOD, heard.get());
        assertNotEquals(firstFix, app.DataItems.get(UIN_MOVING).GpsReport.GpsTime);
        // Destroying the service ends its work inside this test.
        service.destroy();
    }

    @Test
    public void findCarAsksForLocationThenOpensDirections() throws Exception {
        TrackProApplication app = login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.go_to_find_car).performClick();
        assertEquals(11, shadowOf(main).getLastRequestedPermission().requestCode);

        grantLocation(main, 21.01, 105.81);

        Intent directions = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        String url = directions.getData().toString();
        assertTrue(url, url.contains("saddr=21.01,105.81") && url.contains("daddr=" + app.CurrentItem.GpsReport.Lat + "," + app.CurrentItem.GpsReport.Lng));

        // A second press, with permission already granted, opens directions straight away from the
        // same last known position.
        main.findViewById(R.id.go_to_find_car).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().contains("saddr=21.01,105.81"));
    }

    @Test
    public void dateDiffCountsWholeUnitsRoundedDown() {
        Date from = new Date(0);
        // 10 min 59.999 s gives 10, and a reversed order of one minute gives -1: whole units, with
        // the fraction dropped.
        assertEquals(10, CommonHelper.getDateDiff(from, new Date(10 * 60000 + 59999), TimeUnit.MINUTES));
        assertEquals(-1, CommonHelper.getDateDiff(new Date(60000), from, TimeUnit.MINUTES));
    }
}

/*
 * Robolectric tests for the device detail screen and the tracker status rules. The first test
 * opens the screen for UIN_MOVING after login and checks each field. It then resolves the address
 * through a shadowed Geocoder off the main thread and goes through the driver call, including the
 * permission request. The second feeds hand-built items to TrackerStatusProcessor to pin down the
 * rules on model, speed and fix age. The third checks convertTime with good, badly formatted and
 * null input.
 */
package mobile.techglobal.trackpro;

import static mobile.techglobal.trackpro.TestSupport.UIN_MOVING;
import static mobile.techglobal.trackpro.TestSupport.login;
import static mobile.techglobal.trackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobile.techglobal.trackpro.business.TrackerStatus;
import mobile.techglobal.trackpro.business.TrackerStatusProcessor;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.GpsReport;
import mobile.techglobal.trackpro.models.Product;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

    private static String text(DeviceDetailActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The device geocoder, knowing the given places. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        /**
         * Addresses that every lookup returns. The field is static because Robolectric creates the
         * shadow instance, so the test can only reach the data this way.
         */
        static List<Address> places = List.of();
        /**
         * Thread that ran the last lookup, so the test can show it was not the main thread.
         */
        static Thread askedOn;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            askedOn = Thread.currentThread();
            return places;
        }
    }

    @Test
    @Config(shadows = KnownPlaces.class)
    public void showsTheVehicleResolvesItsAddressAndCallsTheDriver() throws Exception {
        TrackProApplication app = login();
        DataItemViewModel item = app.DataItems.get(UIN_MOVING);
        DeviceDetailActivity screen = Robolectric.buildActivity(DeviceDetailActivity.class,
                new Intent().putExtra("uin", UIN_MOVING)).setup().get();
        assertEquals("29A-123.45", text(screen, R.id.tv_plate_number));
        assertEquals(UIN_MOVING, text(screen, R.id.tv_device_imei));
        assertEquals("TG102", text(screen, R.id.tv_device_name));
        // The status text carries the speed with one decimal place.
        assertEquals("Đang chạy (42.5 km/h)", text(screen, R.id.tv_device_signal));
        assertEquals("42.5km/h", text(screen, R.id.tv_device_speed));
        // The last fix time is formatted as dd/MM/yyyy HH:mm:ss in the default zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(item.GpsReport.GpsTime), text(screen, R.id.tv_last_time));
        // The expected value comes from convertTime itself, so this check only ties the field to
        // that method.
        assertEquals(screen.convertTime(item.Product.gp_enddate), text(screen, R.id.tv_device_end_date));
        assertEquals("Bật", text(screen, R.id.acc));
        assertEquals("Đóng", text(screen, R.id.tv_device_door));
        assertEquals("Trần Văn Bình", text(screen, R.id.tv_driver_name));

        // Before any tap, the address field shows its placeholder label, not an address.
        assertEquals("Xem địa chỉ", text(screen, R.id.tv_device_address));
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "1 Đinh Tiên Hoàng");
        address.setLocality("Hoàn Kiếm");
        address.setAdminArea("Hà Nội");
        address.setCountryName("Việt Nam");
        // The place is set just before the tap, so the lookup that the tap starts is the one that
        // returns this address.
        KnownPlaces.places = List.of(address);
        screen.findViewById(R.id.tv_device_address).performClick();
        waitFor(() -> !text(screen, R.id.tv_device_address).equals("Xem địa chỉ"));
        // The lookup must have run on a thread other than the main looper's.
        assertNotEquals(Looper.getMainLooper().getThread(), KnownPlaces.askedOn);
        // The shown address joins the address line, locality, admin area and country with ", ". It
        // is also stored on the item's GpsReport.
        assertEquals("1 Đinh Tiên Hoàng, Hoàn Kiếm, Hà Nội, Việt Nam", text(screen, R.id.tv_device_address));
        assertEquals("1 Đinh Tiên Hoàng, Hoàn Kiếm, Hà Nội, Việt Nam", item.GpsReport.Address);

        // Without CALL_PHONE the first tap only asks for the permission, with request code 1.
        // After the grant, a second tap starts an ACTION_CALL to the driver's number.
        screen.findViewById(R.id.tv_driver_phone).performClick();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.findViewById(R.id.tv_driver_phone).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0901234567", call.getData().toString());
    }

    /**
     * Builds an item whose fix is minutesAgo minutes plus 5 seconds old, which puts it just past
     * the whole-minute mark.
     */
    private static DataItemViewModel item(String model, float speed, int minutesAgo) {
        DataItemViewModel item = new DataItemViewModel();
        item.Product = new Product();
        item.Product.gp_model = model;
        item.GpsReport = new GpsReport();
        item.GpsReport.Speed = speed;
        item.GpsReport.GpsTime = new Date(System.currentTimeMillis() - minutesAgo * 60000L - 5000);
        return item;
    }

    @Test
    public void statusRulesGoByModelSpeedAndTheAgeOfTheFix() {
        Context context = RuntimeEnvironment.getApplication();
        // Speed 40 with a fix 29 minutes old counts as moving for TG102, while 31 minutes gives no
        // signal, so the cut-off lies between the two.
        assertEquals(TrackerStatus.MOVING, new TrackerStatusProcessor(item("TG102", 40, 29)).getTrackerStatus());
        assertEquals("Đang chạy (40.0 km/h)", new TrackerStatusProcessor(item("TG102", 40, 29), context).getTrackerStatusString());

        assertEquals(TrackerStatus.NOSIGNAL, new TrackerStatusProcessor(item("TG102", 40, 31)).getTrackerStatus());
        // The no-signal text shows the fix age as HH:mm:ss: 31 minutes plus the extra 5 seconds
        // gives 00:31:05.
        assertEquals("Mất tín hiệu (00:31:05)", new TrackerStatusProcessor(item("TG102", 40, 31), context).getTrackerStatusString());
        // Model JC400 with the same old fix counts as static, not as no signal.
        assertEquals(TrackerStatus.STATIC, new TrackerStatusProcessor(item("JC400", 40, 31)).getTrackerStatus());

        // Speed 3 with a fresh fix counts as stopped.
        assertEquals(TrackerStatus.STATIC, new TrackerStatusProcessor(item("TG102", 3, 0)).getTrackerStatus());
        assertEquals("Đang dừng", new TrackerStatusProcessor(item("TG102", 3, 0), context).getTrackerStatusString());
        // A null item counts as no signal rather than throwing.
        assertEquals(TrackerStatus.NOSIGNAL, new TrackerStatusProcessor(null).getTrackerStatus());
    }

    @Test
    public void aBadEndDateShowsNothing() throws Exception {
        login();
        DeviceDetailActivity screen = Robolectric.buildActivity(DeviceDetailActivity.class,
                new Intent().putExtra("uin", UIN_MOVING)).setup().get();
        // Only the ISO-style date-time form converts to dd/MM/yyyy; a plain day string or null
        // gives an empty string.
        assertEquals("", screen.convertTime("31/12/2026"));
        assertEquals("", screen.convertTime(null));
        assertTrue(screen.convertTime("2026-12-31T10:00:00").equals("31/12/2026"));
    }
}

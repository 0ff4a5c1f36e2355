package mobile.techglobal.trackpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.AccessToken;
import trackserver.TrackingServer;

/**
 * What the tests share: the stand-in server, waiting for the app's background work, and an
 * account logged in as the login screen leaves it.
 */
class TestSupport {
    static final String UIN_MOVING = "860000000000001", UIN_JIMI = "860000000000002", UIN_STREAMAX = "860000000000003", UIN_EXPIRED = "860000000000004";

    static void startServer() throws Exception {
        TrackingServer.startIfFree();
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads and the server work;
     * the looper's clock goes on as the real one does, so delayed posts run too.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /**
     * Answers find car's permission request (code 11) with a grant, the phone being at the given place.
     */
    static void grantLocation(MainActivity main, double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    static TrackProApplication app() {
        return (TrackProApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in as SettingActivity does: the settings saved and the application initialised.
     */
    static TrackProApplication login() throws Exception {
        startServer();
        Settings settings = new Settings("localhost", "demo", "123456", false);
        String json = new WebClient("localhost").post("token", "grant_type=password&username=demo&password=123456", null);
        TrackProApplication app = app();
        app.initialize(settings, new ObjectMapper().readValue(json, AccessToken.class).access_token);
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("username", "demo").putString("password", "123456").putString("server", "localhost").commit();
        return app;
    }
}

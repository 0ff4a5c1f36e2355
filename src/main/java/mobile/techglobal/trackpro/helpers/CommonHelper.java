/*
 * Small static helpers for network and location checks, date text and durations, and the labels
 * and names for accounts, camera models and tracker states.
 */
package mobile.techglobal.trackpro.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import mobile.techglobal.trackpro.business.TrackerStatus;

public class CommonHelper {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * date2 - date1 in whole units, rounded down.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // Example: 1 500 000 ms apart in MINUTES gives 25; date2 before date1 gives a negative
        // value.
        return timeUnit.convert(date2.getTime() - date1.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * The newer of the last GPS and network fixes, or null when there is none or no permission.
     */
    public static Location getLastBestLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                // Strictly newer wins, so on equal times the GPS fix is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            } catch (SecurityException | IllegalArgumentException e) {
                // A denied permission or a missing provider skips only that provider.
                e.printStackTrace();
            }
        }
        return best;
    }

    public static String formateDate(Date date) {
        // A new formatter on each call, in the device's default locale and time zone; null gives
        // an empty string.
        return date == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
    }

    public static String getAccountType(int admin) {
        // Any positive value gives the admin label, 0 or less the user label.
        return admin > 0 ? "Quản trị" : "Người dùng";
    }

    /**
     * The part of the model after the first dash when there is one, else the whole model.
     */
    public static String getCamModel(String model) {
        String[] modelArr = model.split("-");
        // Example: "DVR-TC400" gives "TC400", "TC400" stays, and "A-B-C" gives "B".
        return modelArr.length > 1 ? modelArr[1] : modelArr[0];
    }

    /**
     * The name of the string resource of a status.
     */
    public static String getStatusString2(TrackerStatus status) {
        switch (status) {
            case MOVING:
                return "common_moving";
            case STATIC:
                return "common_stop";
            default:
                // NOSIGNAL takes this branch.
                return "common_nosignal";
        }
    }

    public static String convertSecondToHourMinuteSecond(long seconds) {
        // Example: 3725 gives "01:02:05"; hours are not capped, so 90000 gives "25:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}

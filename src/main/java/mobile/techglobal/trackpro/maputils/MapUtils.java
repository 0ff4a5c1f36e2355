/*
 * Chooses tracker marker images and rotation from a data item and slides markers between positions
 * on the map.
 */
package mobile.techglobal.trackpro.maputils;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import mobile.techglobal.trackpro.business.TrackerStatus;
import mobile.techglobal.trackpro.business.TrackerStatusProcessor;
import mobile.techglobal.trackpro.models.DataItemViewModel;

public class MapUtils {
    private final Context _context;

    public MapUtils(Context context) {
        _context = context;
    }

    /**
     * The map icon of a tracker, "icon_2_state" (vehicle_2_moving, ...), by the state the server
     * gave; vehicle icons when the tracker's own icon has no such image.
     */
    public int getTrackerResourceId2(DataItemViewModel item) {
        TrackerStatus status = new TrackerStatusProcessor(item).getTrackerStatus2();
        // The suffix follows TrackerStatusProcessor's result, with NOSIGNAL and anything else both
        // using nosignal.
        String suffix = status == TrackerStatus.MOVING ? "moving" : status == TrackerStatus.STATIC ? "static" : "nosignal";
        // A missing product or icon name falls back to vehicle.
        String icon = item.Product != null && item.Product.gp_icon != null ? item.Product.gp_icon : "vehicle";
        int id = _context.getResources().getIdentifier(icon + "_2_" + suffix, "drawable", _context.getPackageName());
        // getIdentifier gives 0 when no drawable has that name, which triggers the vehicle
        // fallback; that may be 0 too.
        return id != 0 ? id : _context.getResources().getIdentifier("vehicle_2_" + suffix, "drawable", _context.getPackageName());
    }

    /**
     * Turns the icon to the report's heading.
     */
    public Matrix getMatrix(DataItemViewModel item) {
        Matrix matrix = new Matrix();
        // No report leaves the identity matrix, so the icon is drawn unrotated.
        if (item.GpsReport != null) matrix.postRotate(item.GpsReport.Direction);
        return matrix;
    }

    /**
     * Moves the marker in a straight line to the new position over the given period.
     */
    public void animateMarker(GoogleMap map, final Marker marker, final LatLng toPosition, final long period) {
        // Frames run on the main thread, where Google Maps markers must be changed.
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        final LatLng from = marker.getPosition();
        final LinearInterpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Example: period 5000 and 2500 ms elapsed gives t 0.5, halfway; min keeps late
                // frames from overshooting.
                float t = Math.min(1f, interpolator.getInterpolation((float) (SystemClock.uptimeMillis() - start) / period));
                marker.setPosition(new LatLng(t * toPosition.latitude + (1 - t) * from.latitude,
                        t * toPosition.longitude + (1 - t) * from.longitude));
                // About 60 updates a second until the end; the last frame, at t 1, sets exactly
                // toPosition.
                if (t < 1f) handler.postDelayed(this, 16);
            }
        });
    }
}

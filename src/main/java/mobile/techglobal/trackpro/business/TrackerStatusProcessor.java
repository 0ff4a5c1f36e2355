/*
 * Classifies one DataItemViewModel as moving, static or without signal and builds the matching
 * display label. getTrackerStatus2 trusts the server's State code. getTrackerStatus and
 * getTrackerStatusString instead derive the status from the age of the GPS time, the device model
 * and the speed, using the same rule order. The label method also updates the shared VehicleStatus
 * entry in the application's TrackerState map, which needs the three-argument constructor; without
 * a Context, labels fall back to resource names.
 */
package mobile.techglobal.trackpro.business;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.GpsReport;
import mobile.techglobal.trackpro.models.VehicleStates;
import mobile.techglobal.trackpro.models.VehicleStatus;

public class TrackerStatusProcessor {
    private TrackProApplication _app;
    private Context _context;
    private DataItemViewModel _item;

    public TrackerStatusProcessor(DataItemViewModel item)
    {
        _item = item;
    }

    public TrackerStatusProcessor(DataItemViewModel item, Context context){
        _item = item;
        _context = context;
    }

    public TrackerStatusProcessor(DataItemViewModel item, Context context, TrackProApplication app){
        _item = item;
        _context = context;
        _app = app;
    }

    /**
     * Looks a string resource up by name; with no Context the name itself is returned. An unknown
     * name yields identifier 0, which Context.getString rejects with a
     * Resources.NotFoundException.
     */
    protected String getString(String id) {
        if (_context == null) return id;
        String packageName = _context.getPackageName();
        int resId = _context.getResources().getIdentifier(id, "string", packageName);
        return _context.getString(resId);
    }

    /**
     * Codes 3, 4 and 5 map to moving, static and no signal; any other code, or a missing report or
     * product, also gives NOSIGNAL.
     */
    public TrackerStatus getTrackerStatus2(){
        if (_item != null && _item.GpsReport != null && _item.Product != null){
            switch (_item.State){
                case 3:
                    return TrackerStatus.MOVING;
                case 4:
                    return TrackerStatus.STATIC;
                case 5:
                    return TrackerStatus.NOSIGNAL;
            }

            return TrackerStatus.NOSIGNAL;
        }

        return TrackerStatus.NOSIGNAL;
    }

    public TrackerStatus getTrackerStatus(){
        if (_item != null && _item.GpsReport != null && _item.Product != null){
            GpsReport gpsReport = _item.GpsReport;

            Date now = new Date();
            Boolean isSignalStillAlive = true;

            long diffMinutes = CommonHelper.getDateDiff(gpsReport.GpsTime, now, TimeUnit.MINUTES);
            // A report under 30 minutes old counts as live: 29 minutes is live, 30 is not.
            isSignalStillAlive = diffMinutes < 30;

            if (_item.Product == null){
                return TrackerStatus.NOSIGNAL;
            } else if (Constants.SupportModels.contains(_item.Product.gp_model) && isSignalStillAlive == false){
                return TrackerStatus.NOSIGNAL;
            } else if (gpsReport.Speed > Constants.MinimumSpeed && isSignalStillAlive) {
                return TrackerStatus.MOVING;
            }

            return TrackerStatus.STATIC;
        }

        return TrackerStatus.NOSIGNAL;
    }

    public String getTrackerStatusString(){
        if (_item != null && _item.GpsReport != null && _item.Product != null){
            GpsReport gpsReport = _item.GpsReport;

            Date now = new Date();
            Boolean isSignalStillAlive = true;

            long diffMinutes = CommonHelper.getDateDiff(gpsReport.GpsTime, now, TimeUnit.MINUTES);
            long diffSeconds = CommonHelper.getDateDiff(gpsReport.GpsTime, now, TimeUnit.SECONDS);
            isSignalStillAlive = diffMinutes < 30;

            if (_item.Product == null){
                return getString(CommonHelper.getStatusString2(TrackerStatus.NOSIGNAL));
            } else if (Constants.SupportModels.contains(_item.Product.gp_model) && !isSignalStillAlive) {
                // The no-signal label gets the report age appended, converted from seconds by
                // CommonHelper.
                return getString(CommonHelper.getStatusString2(TrackerStatus.NOSIGNAL)) + " (" + CommonHelper.convertSecondToHourMinuteSecond(diffSeconds) + ")";
            } else if (gpsReport.Speed > Constants.MinimumSpeed && isSignalStillAlive) {
                // The raw float speed is shown, e.g. 42.5 becomes " (42.5 km/h)".
                return getString(CommonHelper.getStatusString2(TrackerStatus.MOVING)) + " (" + Float.toString(_item.GpsReport.Speed) + " km/h)";
            } else if (_app != null && _app.TrackerState != null && _app.TrackerState.get(_item.GpsReport.Uin) != null) {
                // Writes into the shared map entry: each call marks the vehicle Staying, stores
                // the current speed and recomputes Duration from LastMovingSignal, which the label
                // then shows.
                VehicleStatus status = _app.TrackerState.get(_item.GpsReport.Uin);
                status.State = VehicleStates.Staying;
                status.Speed = _item.GpsReport.Speed;
                status.Duration = CommonHelper.convertSecondToHourMinuteSecond(CommonHelper.getDateDiff(status.LastMovingSignal, new Date(), TimeUnit.SECONDS));
                return getString(CommonHelper.getStatusString2(TrackerStatus.STATIC)) + " " + status.Duration;
            }

            // A static vehicle with no TrackerState entry, or no application, gets the bare label.
            return getString(CommonHelper.getStatusString2(TrackerStatus.STATIC));
        }

        return getString(CommonHelper.getStatusString2(TrackerStatus.NOSIGNAL));
    }
}

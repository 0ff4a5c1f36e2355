package mobile.techglobal.trackpro.models;

import java.util.Observable;

/**
 * One vehicle as the screens see it. Observers hear of each new report, with the marker animation
 * period in ms as the argument.
 */
public class DataItemViewModel extends Observable {
    public Product Product;
    public GpsReport GpsReport;
    public Tracker Tracker;
    public Driver Driver;
    /**
     * 3 moving, 4 static, 5 no signal.
     */
    public int State;

    /**
     * Takes the report and state of a newer copy of this item and tells the observers when the
     * report changed.
     */
    public void update(DataItemViewModel newer, long period) {
        boolean moved = GpsReport == null || newer.GpsReport == null
                || GpsReport.GpsTime == null || !GpsReport.GpsTime.equals(newer.GpsReport.GpsTime);
        GpsReport = newer.GpsReport;
        State = newer.State;
        if (newer.Tracker != null) Tracker = newer.Tracker;
        if (moved) {
            setChanged();
            notifyObservers(period);
        }
    }
}

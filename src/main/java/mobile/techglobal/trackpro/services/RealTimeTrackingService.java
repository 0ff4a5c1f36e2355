/*
 * Polls Home/GetDataItems on an RxJava interval on the io scheduler and passes each returned item
 * to the matching application item's update; uins not in DataItems are ignored.
 */
package mobile.techglobal.trackpro.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.DataItemViewModel;

/**
 * While the user is logged in, asks the server for the data items every few seconds and brings
 * each new report into the application's items, whose observers then hear of it.
 */
public class RealTimeTrackingService extends Service {
    /**
     * Poll interval in ms, also passed to update as the marker animation period.
     */
    public static final long PERIOD = 5000;
    private Disposable _polling;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated startService calls reuse the running subscription.
        if (_polling == null) {
            _polling = Observable.interval(0, PERIOD, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(tick -> refresh());
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void refresh() {
        TrackProApplication app = (TrackProApplication) getApplication();
        // Ticks while there is no token or settings do nothing.
        if (app.AccessToken == null || app.Settings == null) return;
        try {
            String json = new WebClient(app.Settings.ServerAddress).get(app.Settings.ApiArea + "/Home/GetDataItems", app.AccessToken);
            for (DataItemViewModel newer : WebClient.fromJson(json, DataItemViewModel.class)) {
                DataItemViewModel item = app.DataItems.get(newer.Product.gp_uin);
                // update runs here on an io thread, so observers are called off the main thread.
                if (item != null) item.update(newer, PERIOD);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (_polling != null) _polling.dispose();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

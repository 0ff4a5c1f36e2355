/*
 * Fetches Home/GetAlarms for one uin on a background thread with the given server and token,
 * parses a JSON list of Warning and gives it to the listener on the main thread.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.Warning;

/**
 * Loads the alarms of one device, newest first; the listener gets a List of Warning, empty when
 * the server gave none.
 */
public class GetAlarmsByUinTask extends AsyncTask<Void, Void, Object> {
    private final TrackProApplication _app;
    private final AsyncTaskComplete _listener;
    private final String _uin;
    private final String _server;
    private final String _token;

    public GetAlarmsByUinTask(TrackProApplication app, AsyncTaskComplete listener, String uin, String server, String token) {
        _app = app;
        _listener = listener;
        _uin = uin;
        _server = server;
        _token = token;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        // Starts empty so the listener gets an empty list when the request throws.
        List<Warning> alarms = new ArrayList<>();
        try {
            // Only ApiArea is taken from the app; server and token come from the constructor.
            String json = new WebClient(_server).get(String.format("%s/Home/GetAlarms?uin=%s", _app.Settings.ApiArea, _uin), _token);
            // An empty body parses to null, which is what the listener then gets.
            alarms = WebClient.fromJson(json, Warning.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alarms;
    }

    @Override
    protected void onPostExecute(Object result) {
        _listener.onTaskCompleted(result);
    }
}

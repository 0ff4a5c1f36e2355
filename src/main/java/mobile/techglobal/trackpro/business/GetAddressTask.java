/*
 * Resolves a latitude and longitude into an address text and delivers it to whatever the caller
 * supplied: a TextView, a map marker with its MarkerData, or a completion callback. Each
 * constructor stores its target and at once starts GetAddressFromGoogle, which queries the app
 * server; the answer comes back into onTaskCompleted. An empty answer starts one fallback lookup
 * through GetAddressFromGeo, the device Geocoder. That second answer re-enters onTaskCompleted and
 * is delivered whatever it holds, because the retry counter is then 1.
 */
package mobile.techglobal.trackpro.business;

import android.app.Activity;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.MarkerData;

/**
 * Acts as the listener of its own inner tasks; _retryCount is the only state that decides between
 * retrying and delivering.
 */
public class GetAddressTask implements AsyncTaskComplete {

    private TrackProApplication _app;
    private Activity _activity;
    private MarkerData _markerData = null;
    private View _view;
    private Marker _marker = null;
    private double _lat;
    private double _lng;
    private int _retryCount;
    private TextView _addressTv;
    private AsyncTaskComplete _callback;

    /**
     * All fields must be set before execute, because the started task reports back into this
     * object.
     */
    public GetAddressTask(TrackProApplication app, Activity activity, View view, double lat, double lng, TextView addressTv) {
        _app = app;
        _activity = activity;
        _view = view;
        _lat = lat;
        _lng = lng;
        _retryCount = 0;
        _addressTv = addressTv;
        GetAddressFromGoogle task = new GetAddressFromGoogle(_app, this, _lat, _lng);
        task.execute();
    }

    public GetAddressTask(TrackProApplication app, Activity activity, View view, double lat, double lng, AsyncTaskComplete callback) {
        _app = app;
        _activity = activity;
        _view = view;
        _lat = lat;
        _lng = lng;
        _retryCount = 0;
        _callback = callback;
        GetAddressFromGoogle task = new GetAddressFromGoogle(_app, this, _lat, _lng);
        task.execute();
    }

    /**
     * Coordinates are read from the marker, so the marker must be non-null; the address found is
     * also written into markerData.Address.
     */
    public GetAddressTask(final TrackProApplication app, Activity activity, View view, final Marker marker, final MarkerData markerData){

        _lat = -1;
        _lng = -1;

        _app = app;
        _activity = activity;
        _view = view;
        _markerData = markerData;
        _marker = marker;
        _lat = marker.getPosition().latitude;
        _lng = marker.getPosition().longitude;
        _retryCount = 0;
        GetAddressFromGoogle task = new GetAddressFromGoogle(_app, this, marker.getPosition().latitude, marker.getPosition().longitude);
        task.execute();
    }

    @Override
    public void onTaskCompleted(final Object result) {
        // An empty server answer is retried once with the device geocoder
        if (((String) result).equals("") &&
                _retryCount == 0){
            // Counting the retry before starting the fallback makes the fallback's answer, even
            // another empty string, take the delivery branch.
            _retryCount = _retryCount + 1;
            new GetAddressFromGeo(_app, this, _view, _lat, _lng).execute();
        } else {
            // Each target that is present gets the same text and null targets are skipped, so any
            // mix of TextView, marker and callback works.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_markerData != null) _markerData.Address = (String)result;
                    if (_addressTv != null) {
                        _addressTv.setText((String)result);
                        _addressTv.setTextColor(Color.parseColor("#808080"));
                    }
                    if (_marker != null){
                        // Hiding and showing again makes the map rebuild the open info window, so
                        // it can pick up the new address.
                        _marker.hideInfoWindow();
                        _marker.showInfoWindow();
                    }
                    if (_callback != null) _callback.onTaskCompleted(result);
                }
            });
        }
    }

    class GetAddressFromGeo extends AsyncTask<String,Integer,Object> {
        private AsyncTaskComplete _listener;
        private TrackProApplication _app;
        private View _view;
        private Double _lat = 0.0;
        private Double _lng = 0.0;

        public GetAddressFromGeo(TrackProApplication app, AsyncTaskComplete listener, View view, Double lat, Double lng){
            _app = app;
            _listener = listener;
            _view = view;
            _lat = lat;
            _lng = lng;
        }

        @Override
        protected Object doInBackground(String... arg) {
            // Stays as the fixed fallback text when the geocoder throws or finds nothing.
            String result = "Xảy ra lỗi.";
            Geocoder geocoder = new Geocoder(_view.getContext(), Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(_lat, _lng, 1);
                if (addresses.size() > 0) {
                    // %1s is a minimum width of one, not an argument index, so the four parts fill
                    // in order; a missing part prints as null, e.g. "line, null, area, country".
                    result = String.format("%1s, %2s, %3s, %4s",
                            addresses.get(0).getAddressLine(0),
                            addresses.get(0).getLocality(),
                            addresses.get(0).getAdminArea(),
                            addresses.get(0).getCountryName());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (_listener != null) {
                _listener.onTaskCompleted(result);
            }
        }
    }

    class GetAddressFromGoogle extends AsyncTask<String,Integer,Object> {
        private AsyncTaskComplete _listener;
        private TrackProApplication _app;
        private Double _lat = 0.0;
        private Double _lng = 0.0;

        public GetAddressFromGoogle(TrackProApplication app, AsyncTaskComplete listener, Double lat, Double lng){
            _app = app;
            _listener = listener;
            _lat = lat;
            _lng = lng;
        }

        @Override
        protected Object doInBackground(String... arg) {
            String result = "Xảy ra lỗi.";
            try {
                // Example: with ApiArea ApiV1, lat 10.5 and lng 106.7 this requests
                // /ApiV1/home/GetAddressProvideByGoogle?lat=10.5&lng=106.7, with the Doubles
                // printed by toString.
                result = new WebClient(_app.Settings.ServerAddress)
                        .get(String.format("/%1s/home/GetAddressProvideByGoogle?lat=%2s&lng=%3s", _app.Settings.ApiArea, _lat, _lng), _app.AccessToken);
                // Strip the surrounding quotes of the JSON string answer
                result = result.substring(1, result.length()-1);
            }
            catch (Exception e){
                // If the body is empty, substring throws after result was already replaced, so an
                // empty string comes back and starts the geocoder retry. A failed request keeps
                // the fallback text, which is delivered without a retry.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so onTaskCompleted is entered there.
            if (_listener != null) {
                _listener.onTaskCompleted(result);
            }
        }
    }

}

/*
 * Shows the account's vehicles on a map and keeps their markers current. Once the map is ready, a
 * marker is drawn for each data item and the camera centers on the current item. The fragment
 * observes every item, and each notification moves that item's marker on the UI thread, animating
 * over the period passed with it. Markers are kept by UIN, so later reports move the existing
 * marker. The find-car button opens directions to the current vehicle, asking for location
 * permission first, and the MapView is forwarded the fragment's lifecycle calls.
 */
package mobile.techglobal.trackpro;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.maputils.CustomIconGenerator;
import mobile.techglobal.trackpro.maputils.MapUtils;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.GpsReport;

/**
 * The realtime map: a marker per vehicle, moved as the application's items hear of new reports.
 */
public class TrackingFragment extends FragmentBase implements Observer {
    /**
     * True between onResume and onPause.
     */
    public boolean isShowing = false;
    private TrackProApplication _app;
    private MapView _mapView;
    private GoogleMap _googleMap;
    private MapUtils _mapUtils;
    /**
     * One marker per product UIN.
     */
    private final HashMap<String, Marker> _markers = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tracking_fragment, container, false);
        _app = (TrackProApplication) getActivity().getApplication();
        _mapUtils = new MapUtils(getActivity());
        _mapView = view.findViewById(R.id.mapView);
        // MapView needs its lifecycle calls forwarded, starting with onCreate, before it can show
        // the map.
        _mapView.onCreate(savedInstanceState);
        _mapView.getMapAsync(googleMap -> {
            _googleMap = googleMap;
            // Notifications that came before the map was ready were skipped, so every item is
            // drawn here.
            for (DataItemViewModel item : _app.DataItems.values()) showMarker(item, 0);
            centerCurrentItem();
        });
        // Registered right away, so updates can arrive before the map is ready; showMarker ignores
        // them until then.
        _app.registerObserver(this);

        view.findViewById(R.id.go_to_find_car).setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Without a current vehicle there is no destination, so nothing happens.
                if (_app.CurrentItem != null)
                    invokeGoogleMap(CommonHelper.getLastBestLocation(getActivity()), _app.CurrentItem.GpsReport);
            } else {
                // MainActivity.onRequestPermissionsResult goes on with code 11.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
            }
        });
        return view;
    }

    /**
     * Opens directions from the given place (or from wherever the maps app is) to the vehicle.
     */
    public void invokeGoogleMap(Location from, GpsReport to) {
        String url = "https://maps.google.com/maps?daddr=" + to.Lat + "," + to.Lng;
        // Without a start point the maps app chooses its own.
        if (from != null) url += "&saddr=" + from.getLatitude() + "," + from.getLongitude();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void update(Observable o, Object arg) {
        final DataItemViewModel item = (DataItemViewModel) o;
        // The notifier's argument is the animation period, cast to long; 20000 is used when none
        // is given.
        final long period = arg != null ? (long) arg : 20000;
        // A detached fragment has no activity to post to.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> showMarker(item, period));
    }

    /**
     * Adds the item's marker, or moves it over the period.
     */
    private void showMarker(DataItemViewModel item, long period) {
        // Vehicles with no report or with an expired tracker get no marker, and an existing marker
        // is left where it is.
        if (_googleMap == null || item.GpsReport == null || item.Tracker.Expired) return;
        LatLng position = new LatLng(item.GpsReport.Lat, item.GpsReport.Lng);
        Marker marker = _markers.get(item.Product.gp_uin);
        if (marker == null) {
            // A new marker is placed at the position at once; only existing markers are animated.
            _markers.put(item.Product.gp_uin, _googleMap.addMarker(new MarkerOptions().position(position).icon(makeIcon(item))));
        } else {
            // The icon is rebuilt on each update, since it is made from the item's current data.
            marker.setIcon(makeIcon(item));
            _mapUtils.animateMarker(_googleMap, marker, position, period);
        }
    }

    private BitmapDescriptor makeIcon(DataItemViewModel item) {
        Bitmap src = BitmapFactory.decodeResource(getResources(), _mapUtils.getTrackerResourceId2(item));
        // Scaled to 120 by 120 pixels, then transformed by the item's matrix from MapUtils with
        // filtering on.
        src = Bitmap.createScaledBitmap(src, 120, 120, false);
        Bitmap bm = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), _mapUtils.getMatrix(item), true);
        return BitmapDescriptorFactory.fromBitmap(new CustomIconGenerator(getActivity(), bm).makeIcon(item.Tracker.Name));
    }

    private void centerCurrentItem() {
        if (_googleMap != null && _app.CurrentItem != null && _app.CurrentItem.GpsReport != null) {
            // Zoom level 16 frames the vehicle closely.
            _googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(_app.CurrentItem.GpsReport.Lat, _app.CurrentItem.GpsReport.Lng), 16));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isShowing = true;
        if (_mapView != null) _mapView.onResume();
        // Re-centers on every resume, so a vehicle chosen elsewhere is shown.
        centerCurrentItem();
    }

    @Override
    public void onPause() {
        isShowing = false;
        if (_mapView != null) _mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The map belongs to this view, so it is destroyed with the view.
        if (_mapView != null) _mapView.onDestroy();
        super.onDestroyView();
    }
}

/*
 * Shows one reported location on a map. The coordinates come from the intent's lat and lng extras,
 * and the title comes from the product name of the item under the uin extra. Once the map is
 * ready, a single centred marker is placed and the camera moves there at zoom 14. Each lifecycle
 * callback is forwarded to the MapView.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.jsoup.helper.StringUtil;

public class LocationReportActivity extends BaseActivity {

    private MapView _mapView;
    private TextView _titleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_report);

        TrackProApplication app = (TrackProApplication) this.getApplication();
        _titleTv = findViewById(R.id.title_tv);
        _mapView = findViewById(R.id.mapView);
        String uin = getIntent().getStringExtra("uin");

        // A uin that is not in DataItems leaves the title as the layout sets it; with no uin a
        // fixed label is used.
        if (!StringUtil.isBlank(uin)) {
            if (app.DataItems.get(uin) != null) {
                _titleTv.setText(app.DataItems.get(uin).Product.gp_name);
            }
        } else {
            _titleTv.setText("Vị trí xe");
        }

        // Missing extras default to 0, which puts the marker at latitude 0, longitude 0.
        Double lat = getIntent().getDoubleExtra("lat", 0);
        Double lng = getIntent().getDoubleExtra("lng", 0);
        final LatLng location = new LatLng(lat, lng);
        CameraPosition mapCamera = new CameraPosition.Builder()
                .target(location)
                .zoom(14)
                .build();
        // The MapView gets onCreate before getMapAsync and is resumed at once; the overrides below
        // forward the rest of the lifecycle.
        _mapView.onCreate(savedInstanceState);
        _mapView.onResume();
        _mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Clears the map first, so only this one marker is shown, anchored at its centre.
                googleMap.clear();
                googleMap.addMarker(new MarkerOptions()
                        .position(location)
                        .anchor(0.5f, 0.5f));
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(mapCamera));
            }
        });

        ImageView ivBakcPage = findViewById(R.id.iv_back_page);

        ivBakcPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        _mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        _mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        _mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        _mapView.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView store its own state in the bundle that onCreate later passes back to
        // it.
        _mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        _mapView.onLowMemory();
    }

}

/*
 * Shows the details of one tracker, picked by the "uin" intent extra from the application-wide
 * DataItems map. onCreate binds the views and fills them from the item's GpsReport, Tracker,
 * Product and Driver parts. It also wires three click handlers: going back, looking up an address
 * when none is stored, and calling the driver. A looked-up address is written back into the shared
 * item, so the next screen that shows the same item gets it directly. convertTime turns the
 * product's end-date string into the short date shown on screen.
 */
package mobile.techglobal.trackpro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import mobile.techglobal.trackpro.business.TrackerStatusProcessor;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.DataItemViewModel;

import org.jsoup.helper.StringUtil;

public class DeviceDetailActivity extends BaseActivity {
    /**
     * Replaced in onCreate by the application's own map reference, so entries read or changed here
     * are the ones the rest of the app sees.
     */
    public HashMap<String, DataItemViewModel> _dataItems = new HashMap<>();
    private TrackProApplication _app;

    private TextView _driverName;
    private TextView _driverLicense;
    private TextView _driverPhone;
    private RelativeLayout _btnBackPage;
    private String _uin = "";
    private Context _context;
    private View _currentLayout;
    private DataItemViewModel _currentItem;
    private TextView _deviceImei;
    private TextView _deviceName;
    private TextView _deviceSignal;
    private TextView _speed;
    private TextView _address;
    private TextView _locationTime;
    private TextView _acc;
    private TextView _plateNumber;
    private TextView _lastTime;
    private TextView _endDate;
    private TextView _deviceDoor;
    private TextView _deviceAirCondition;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            _uin = (String) intent.getExtras().get("uin");
        }

        _app = (TrackProApplication) getApplication();
        _dataItems = _app.DataItems;
        // Everything below dereferences _currentItem without a null check, so DataItems must hold
        // an entry for the uin passed in (or for "" when no extras came).
        _currentItem = _dataItems.get(_uin);

        _context = this;

        _deviceImei = findViewById(R.id.tv_device_imei);
        _deviceName = findViewById(R.id.tv_device_name);
        _deviceSignal = findViewById(R.id.tv_device_signal);
        _speed = findViewById(R.id.tv_device_speed);
        _address = findViewById(R.id.tv_device_address);
        _lastTime = findViewById(R.id.tv_last_time);
        _endDate = findViewById(R.id.tv_device_end_date);
        _driverName = findViewById(R.id.tv_driver_name);
        _driverLicense = findViewById(R.id.tv_driver_license);
        _driverPhone = findViewById(R.id.tv_driver_phone);
        _locationTime = findViewById(R.id.tv_location_time);
        _acc = findViewById(R.id.acc);
        _plateNumber = findViewById(R.id.tv_plate_number);
        _btnBackPage = findViewById(R.id.btn_back_page);
        _deviceDoor = findViewById(R.id.tv_device_door);
        _deviceAirCondition = findViewById(R.id.tv_device_aircondition);

        _btnBackPage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A stored address is shown as plain text. Otherwise the label shows a prompt and becomes
        // a button that resolves the address from the item's coordinates.
        if (_currentItem.GpsReport.Address != null && !_currentItem.GpsReport.Address.isEmpty()) {
            _address.setText((_currentItem.GpsReport.Address));
            _address.setTextColor (Color.parseColor("#808080"));
        } else {
            _address.setText(getString("realtime_view_address"));
            _address.setTextColor (Color.parseColor("#4CAF50"));
            _address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Geocoder geocoder = new Geocoder(v.getContext(), Locale.getDefault());
                    // The lookup goes over the network, so it runs on the io scheduler and the
                    // result is shown on the main thread.
                    Observable.create(emitter -> {
                        try {
                            // Asks for at most one result. On IOException nothing is emitted, so
                            // the prompt stays and the user can tap again.
                            emitter.onNext(geocoder.getFromLocation(_currentItem.GpsReport.Lat, _currentItem.GpsReport.Lng, 1));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
                        List<Address> addresses = (List<Address>) o;
                        if (addresses.size() > 0) {
                            // Parts the geocoder does not know are left out.
                            String address = Stream.of(addresses.get(0).getAddressLine(0), addresses.get(0).getLocality(), addresses.get(0).getAdminArea(), addresses.get(0).getCountryName())
                                    .filter(Objects::nonNull).collect(Collectors.joining(", "));
                            _address.setText(address);
                            _address.setTextColor(Color.parseColor("#808080"));
                            // Saving into the shared item means the address branch above is taken
                            // the next time this item is opened.
                            _currentItem.GpsReport.Address = address;
                        }
                    });

                }
            });

        }
        _plateNumber.setText(_currentItem.Tracker.Name);
        _deviceImei.setText(_uin);
        _deviceName.setText(_currentItem.Tracker.Model);

        // The status text comes entirely from TrackerStatusProcessor working on the current item.
        TrackerStatusProcessor trackerStatusProcessor = new TrackerStatusProcessor(_currentItem, getBaseContext());
        _deviceSignal.setText(trackerStatusProcessor.getTrackerStatusString());
        // The unit is appended with no space, so a speed of 42 shows as "42km/h".
        _speed.setText(String.valueOf(_currentItem.GpsReport.Speed) + "km/h");

        _lastTime.setText(CommonHelper.formateDate(_currentItem.GpsReport.GpsTime));

        // An end date that cannot be parsed shows as an empty label (see convertTime).
        _endDate.setText(convertTime(_currentItem.Product.gp_enddate));
        _locationTime.setText(CommonHelper.formateDate(_currentItem.GpsReport.HandleTime));
        // A tracker without a driver gets three blank driver fields and no call handler.
        _driverName.setText(_currentItem.Driver != null ? _currentItem.Driver.FullName : "");
        _driverLicense.setText(_currentItem.Driver != null ? _currentItem.Driver.LicenseNumber : "");
        _driverPhone.setText(_currentItem.Driver != null ? _currentItem.Driver.Phone : "");

        // Only the value 1 counts as on or open. Any other value, including unexpected codes,
        // shows the off or closed text.
        _acc.setText(_currentItem.GpsReport.Ignition == 1 ? this.getString("common_on") : this.getString("common_off"));
        _deviceDoor.setText(this.getString(_currentItem.GpsReport.Door == 1 ? "common_open" : "common_close"));

        _deviceAirCondition.setText(_currentItem.GpsReport.AirCondition == 1 ? this.getString("common_on") : this.getString("common_off"));

        // The phone label is only clickable when there is a non-blank number to dial.
        if(_currentItem.Driver != null && !StringUtil.isBlank(_currentItem.Driver.Phone)){
            _driverPhone.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent callDriver = new Intent(Intent.ACTION_CALL);
                    callDriver.setData(Uri.parse("tel:" + _currentItem.Driver.Phone));
                    // ACTION_CALL dials directly, so the runtime CALL_PHONE permission is checked
                    // first. Without it, permission is requested with request code 1 instead of
                    // calling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (_context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(callDriver);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                        }
                    }
                }
            });
        }

    }

    /**
     * Parses the "yyyy-MM-dd'T'HH:mm:ss" form and returns it as "dd/MM/yyyy", dropping the time.
     * Both formats use the default time zone, so the day is not shifted. parse reads from the
     * start and ignores trailing text, so fractional seconds after the seconds field are accepted.
     * Null or unparsable input, which throws, yields "".
     */
    public String convertTime(String oldTime){

        SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = new Date();
        String str = "";
        try {
            date = oldFormat.parse(oldTime);
            str = newFormat.format(date);
        }
        catch(Exception e) {
            str = "";
        }

        return str;
    }



}

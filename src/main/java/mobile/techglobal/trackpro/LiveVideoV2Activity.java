/*
 * Shows a live video screen for the application's current tracked item. The screen holds a map
 * with the item's moving marker and address, and a set of camera streams. onCreate sets up the
 * layout and starts the map asynchronously. It registers this activity as an observer of the item
 * and fetches stream URLs on an IO thread. On the main thread it then builds a
 * VideoContainerComponent, which may auto-play all channels half a second later. update moves the
 * marker when the item changes, and the lifecycle overrides stop the streams, forward map calls
 * and unregister on destroy.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.ui.IconGenerator;
import com.kevalpatel2106.rulerpicker.RulerValuePicker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Timer;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAddressTask;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.maputils.CustomIconGenerator;
import mobile.techglobal.trackpro.maputils.MapUtils;
import mobile.techglobal.trackpro.models.Config;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.GpsReport;
import mobile.techglobal.trackpro.models.VideoStream;

/**
 * Implements java.util.Observer so the application can push position changes of one item through
 * update.
 */
public class LiveVideoV2Activity extends BaseActivity implements Observer {

    public static final String TAG = "LiveVideoActivity";
    private SurfaceHolder holder;
    private String mFilePath;
    ImageView mOnOffVolumeIc;
    private LinearLayout mSurroundLayout;
    FrameLayout mLiveVideoLayout;
    private FrameLayout mControlLayout;
    private FrameLayout mVideoViewFsLayout;
    private LinearLayout mVideoViewFs;
    private FrameLayout mFullSreenBtn;
    private FrameLayout mOnOffVolumeBtn;
    private FrameLayout mVideoView;
    private FrameLayout mLoadingView;
    private SurfaceView mSurface;
    private int mVideoWidth;
    private int mVideoHeight;
    private static final int VideoSizeChanged = -1;
    private static boolean mIsFullScreen = false;
    private static int mOrientation = 1;

    /**
     * Play back section
     */
    ImageView mPlayBackBtn;

    /**
     * Ruler picker section
     */
    RulerValuePicker mRulerValuePicker;

    /**
     * Created only after the stream list arrives and is not empty, so it stays null until then;
     * onBackPressed and onStop check for that.
     */
    VideoContainerComponent _videoContainerComponent;

    private GoogleMap _googleMap;
    private LinearLayout _videoItemsContainer;
    private MapView _mMapView;
    private MapUtils _mapUtils = null;
    private Context _this;
    private Observer _observer;
    private TrackProApplication _app;
    private Marker _currentMarker = null;
    private DataItemViewModel _currentItem;
    /**
     * Position used for address lookups; each update replaces it, so a tap on the address looks up
     * the latest point.
     */
    public GpsReport _gpsReport;
    private Activity _activity;
    /**
     * Time of the last finished address lookup. It starts at creation time, so update waits at
     * least 5 seconds before it replaces the address text.
     */
    private long _lastTimeGetAddress = System.currentTimeMillis();
    private LinearLayout _contentHolder;
    private BaseActivity mSuper;
    private FrameLayout _playbackBtn;
    private FrameLayout _playAllBtn;
    private FrameLayout _stopVideoBtn;
    private FrameLayout _muteVideoBtn;
    private FrameLayout _zoomInVideoBtn;
    private FrameLayout _playVideoBtn;
    private Timer _timer;
    private FrameLayout mViewImagesBtn;
    private FrameLayout mMapViewHolder;
    private boolean _isFrontCamera = true;
    private boolean _isSwitching = false;
    /**
     * Kept so onDestroy can dispose the stream request.
     */
    private DisposableObserver<List<VideoStream>> _streamsObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Captured for use inside the anonymous callbacks below.
        mSuper = this;
        _this = this;
        _activity = this;
        _app = (TrackProApplication) this.getApplication();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_video_v2);

        mLoadingView = findViewById(R.id.loading_view);
        mControlLayout = findViewById(R.id.controlLayout);

        mSurroundLayout = findViewById(R.id.videoAndControls);
        // The spinner starts hidden; only the auto-play path or the showLoading callback given to
        // the video component show it.
        mLoadingView.setVisibility(View.GONE);

        mMapViewHolder = findViewById(R.id.mapViewHolder);

        ImageView mImageView = findViewById(R.id.loadding_image);
        // Spins the loading image around its own centre once per second, with no end.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        mImageView.startAnimation(anim);


        // Builds a grey strip in code with a caption and a ruler picker; it is appended to
        // mSurroundLayout but then set to GONE, so it takes no space.
        LinearLayout topLayout = new LinearLayout(this);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        topLayout.setBackgroundColor(Color.parseColor("#8a929d"));
        LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        topLayout.setLayoutParams(topLayoutParams);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setTextSize(15);
        textView.setText("2020-08-23 23:47:28");
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tvParams.gravity = Gravity.CENTER_HORIZONTAL;
        tvParams.setMargins(0, 8, 0, 8);
        textView.setLayoutParams(tvParams);

        topLayout.addView(textView);

        RulerValuePicker rulerValuePicker = new RulerValuePicker(this);
        rulerValuePicker.setBackgroundColor(Color.parseColor("#8a929d"));
        // The scale runs from 0 to 250 with ticks 4 dp apart and 0.5 dp wide; dp values are
        // multiplied by display density, e.g. 4 dp becomes 12 px at density 3.
        rulerValuePicker.setMinMaxValue(0, 250);
        rulerValuePicker.setIndicatorIntervalDistance((int) (4 * getResources().getDisplayMetrics().density));
        rulerValuePicker.setIndicatorWidth((int) (0.5 * getResources().getDisplayMetrics().density));
        rulerValuePicker.setIndicatorColor(Color.parseColor("#ffffff"));
        rulerValuePicker.setNotchColor(Color.parseColor("#fe0000"));
        rulerValuePicker.setTextSize(13);
        // Highlights three ranges on the scale: 10 to 20, 40 to 50 and 80 to 100.
        rulerValuePicker.addHighLightRoad(10, 20);
        rulerValuePicker.addHighLightRoad(40, 50);
        rulerValuePicker.addHighLightRoad(80, 100);

        // Height is 70 dp converted to pixels, 210 px at density 3.
        rulerValuePicker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) ((70 * getResources().getDisplayMetrics().density))));
        topLayout.addView(rulerValuePicker);


        _videoItemsContainer = findViewById(R.id.video_items);
        mSurroundLayout.addView(topLayout);
        topLayout.setVisibility(View.GONE);

        _playbackBtn = findViewById(R.id.playback_btn);

        _playbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), VideoPlaybackActivity.class));
            }
        });

        mViewImagesBtn = findViewById(R.id.btn_view_images);
        mViewImagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), CameraActivity.class));
            }
        });


        _mMapView = findViewById(R.id.mapView);

        // The MapView must get onCreate before getMapAsync. It is resumed right away; onPause,
        // onResume and onDestroy below forward the later lifecycle calls.
        _mMapView.onCreate(savedInstanceState);
        _mMapView.onResume();

        _mapUtils = new MapUtils(this);
        // The item must already be set in the application, since its GpsReport is read right away
        // and is the position the map first shows.
        _currentItem = _app.CurrentItem;
        _gpsReport = _currentItem.GpsReport;


        /**
         * fill the map
         */
        _mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Any exception while drawing the marker or setting up the address is printed and
                // swallowed, which leaves the map without a marker.
                try {
                    _googleMap = googleMap;

                    createMapItems();
                    setupAddressTv();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        _observer = this;
        // From here on the application may call update for this item; onDestroy removes the
        // observer again.
        _app.registerObserverOneItem(_observer, this._currentItem);


        _contentHolder = findViewById(R.id.contentHolder);
        final LinearLayout mVideoWindowsHolder = findViewById(R.id.video_windows_holder);

        // Runs on the IO scheduler chosen below and emits exactly one list, then completes.
        Observable<List<VideoStream>> observable = Observable.create(new ObservableOnSubscribe<List<VideoStream>>() {
            @Override
            public void subscribe(ObservableEmitter<List<VideoStream>> emitter) throws Exception {
                // Stays empty if building the URL, the request or the parsing throws; onNext then
                // shows the unavailable toast.
                List<VideoStream> videoStreams = new ArrayList<>();

                try {
                    String channels = "";

                    String formatter = ",%s";

                    // Builds a comma list of channel numbers starting at 1. With gp_channels 3 the
                    // loop gives ",1,2,3" and substring(1) drops the leading comma to leave
                    // "1,2,3". With 0 channels the string is empty, substring(1) throws, and the
                    // catch leaves the list empty.
                    for (int i = 0; i < _app.CurrentItem.Product.gp_channels; i++) {
                        channels += String.format(formatter, i + 1);
                    }

                    channels = channels.substring(1);

                    // ApiArea is the path prefix; the WebClient is built with the server address
                    // and sends the access token with the request.
                    String url = String.format("%s/Home/GetLiveStreamUrl?uin=%s&channels=%s", _app.Settings.ApiArea, _app.CurrentItem.Product.gp_uin, channels);

                    final String json = new WebClient(_app.Settings.ServerAddress).get(url, _app.AccessToken);
                    Type listType = new TypeToken<List<VideoStream>>() {
                    }.getType();

                    // JSON fields are mapped through the camel case naming strategy, and dates are
                    // read with a pattern that has no time zone.
                    Gson gson = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                    videoStreams = gson.fromJson(json, listType);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                emitter.onNext(videoStreams);
                emitter.onComplete();
            }
        });

        DisposableObserver<List<VideoStream>> observer = new DisposableObserver<List<VideoStream>>() {
            @Override
            public void onNext(List<VideoStream> videoStreams) {
                // if have no channel then show no video

                if (_app.CurrentItem == null
                        || _app.CurrentItem.Product == null
                        || _app.CurrentItem.Product.gp_channels == 0
                )
                    return;


                // A server answer with no streams ends here with a toast and no video component.
                if (videoStreams.size() == 0) {
                    Toast.makeText(getApplicationContext(), "Video trực tiếp hiện không khả dụng, bạn vui lòng thử lại sau!", Toast.LENGTH_LONG).show();
                    return;
                }

                ArrayList<String> streamUrls = new ArrayList<>();

                // Only the sub stream URL of each stream is used, in the order the server returned
                // them.
                for (VideoStream videoStream : videoStreams) {
                    streamUrls.add(videoStream.subStreamUrl);
                }

                Runnable hideLoading = new Runnable() {
                    @Override
                    public void run() {
                        mLoadingView.setVisibility(View.GONE);
                    }
                };

                Runnable showLoading = new Runnable() {

                    @Override
                    public void run() {
                        mLoadingView.setVisibility(View.VISIBLE);
                    }
                };

                // The component gets the holder for its windows, the channel count, the product,
                // the URLs and the two spinner callbacks. The map holder and the surrounding
                // layout are then registered with it as other views.
                _videoContainerComponent = new VideoContainerComponent(_this, mVideoWindowsHolder, _app.CurrentItem.Product.gp_channels, _app.CurrentItem.Product, streamUrls, hideLoading, showLoading);
                _videoContainerComponent.addOtherView(mMapViewHolder);
                _videoContainerComponent.addOtherView(mSurroundLayout);

                _videoContainerComponent.render();

                Handler handler = new Handler();
                // After 500 ms, reads the saved Config and auto-plays all channels when the camera
                // model's family has its auto-play flag on; otherwise nothing plays until the user
                // starts it.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        SharedPreferences sharedPreferences = getSharedPreferences(Constants.configKey, MODE_PRIVATE);
                        String data = sharedPreferences.getString(Constants.configKey, "");
                        Gson gson = new GsonBuilder()
                                .serializeNulls()
                                .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                .create();

                        Type configType = new TypeToken<Config>() {
                        }.getType();
                        Config config = data == "" ? new Config() : gson.fromJson(data, configType);

                        String camModel = CommonHelper.getCamModel(_app.CurrentItem.Product.gp_model);
                        // Streamax and JT1078 models share the Tc500 flag and Jimi models use the
                        // Tc400 flag; any other model never auto-plays here.
                        if ((Constants.StreamaxModels.contains(camModel) || Constants.JT1078Models.contains(camModel)) && config.Tc500AutoPlay) {
                            mLoadingView.setVisibility(View.VISIBLE);
                            _videoContainerComponent.playAll();
                        } else if (Constants.JimiModels.contains(camModel) && config.Tc400AutoPlay) {
                            mLoadingView.setVisibility(View.VISIBLE);
                            _videoContainerComponent.playAll();
                        }
                    }
                }, 500);
            }

            @Override
            public void onError(Throwable e) {
                // An empty answer parses to null, which RxJava hands on as an error.
                Toast.makeText(getApplicationContext(), "Video trực tiếp hiện không khả dụng, bạn vui lòng thử lại sau!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {

            }
        };

        // The request runs on the IO scheduler while onNext and onError run on the main thread,
        // where views may be changed.
        _streamsObserver = observer;
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);

        // Locks this screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    /**
     * Runs once the map is ready. It clears the map, places one marker at the item's last position
     * and animates the camera there at zoom 16 over 200 ms. The tracker image is scaled to 120 by
     * 120 px and rotated by the item's matrix. The anchor is offset from the generator's anchor by
     * 0.13 across and 0.35 down the icon.
     */
    public void createMapItems() {

        _googleMap.clear();
        int resourceId = _mapUtils.getTrackerResourceId2(_currentItem);
        Matrix matrix = _mapUtils.getMatrix(_currentItem);
        Bitmap src = BitmapFactory.decodeResource(getResources(), resourceId);
        src = Bitmap.createScaledBitmap(src, 120, 120, false);
        Bitmap bm = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        IconGenerator iconGenerator = new CustomIconGenerator(getApplicationContext(), bm);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(_currentItem.GpsReport.Lat, _currentItem.GpsReport.Lng))
                .anchor(iconGenerator.getAnchorU() - 0.13f, iconGenerator.getAnchorV() - 0.35f);

        // The marker is added without an icon; setMarkerIcon then gives it the labelled one.
        _currentMarker = _googleMap.addMarker(markerOptions);

        setMarkerIcon(_currentItem, _currentMarker);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(this._currentMarker.getPosition())
                .zoom(16)
                .build();
        _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 200, null);

    }

    /**
     * Builds the same 120 px rotated tracker image, lets the icon generator wrap it with the
     * tracker name, and sets the result as the marker icon.
     */
    public void setMarkerIcon(DataItemViewModel item, Marker marker) {
        int resourceId = _mapUtils.getTrackerResourceId2(item);
        Matrix matrix = _mapUtils.getMatrix(_currentItem);
        Bitmap src = BitmapFactory.decodeResource(getResources(), resourceId);
        src = Bitmap.createScaledBitmap(src, 120, 120, false);
        Bitmap bm = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        IconGenerator iconGenerator = new CustomIconGenerator(getApplicationContext(), bm);
        bm = iconGenerator.makeIcon(item.Tracker.Name);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
    }

    /**
     * Loads the address once and reloads it each time the text is tapped.
     */
    private void setupAddressTv() {

        final TextView addressTv = findViewById(R.id.address_tv);
        loadAddress();
        addressTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAddress();
            }
        });

    }

    private void loadAddress() {

        // With no position there is no lookup, and the text keeps what it had.
        if (this._gpsReport == null) return;

        final TextView addressTv = findViewById(R.id.address_tv);
        addressTv.setText("Đang tải...");

        // GetAddressTask gets the coordinates and calls back with the address as a String.
        new GetAddressTask(_app, _activity, this.getWindow().getDecorView().getRootView(), this._gpsReport.Lat, this._gpsReport.Lng, new AsyncTaskComplete() {

            @Override
            public void onTaskCompleted(final Object result) {
                // Shows the address and records when this lookup ended, which is the time update
                // measures its 5 second window from.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        addressTv.setVisibility(View.VISIBLE);
                        addressTv.setText((String) result);
                        _lastTimeGetAddress = System.currentTimeMillis();
                    }
                });
            }
        });
    }

    /**
     * Called by the item's observable: o is the item, and arg, when given, is the animation time
     * in ms, with 20000 used otherwise.
     */
    @Override
    public void update(java.util.Observable o, Object arg) {

        final DataItemViewModel item = (DataItemViewModel) o;
        final LatLng newLocation = new LatLng(item.GpsReport.Lat, item.GpsReport.Lng);
        final long period = arg != null ? (long) arg : 20000;

        // Expired trackers are ignored, so the marker keeps its place.
        if (item.Tracker.Expired) return;

        // Map and view changes run on the UI thread. If the map is not ready yet, _currentMarker
        // is null and the exception is caught and printed.
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    int resourceId = _mapUtils.getTrackerResourceId2(item);
                    Matrix matrix = _mapUtils.getMatrix(item);
                    Bitmap src = BitmapFactory.decodeResource(getResources(), resourceId);
                    src = Bitmap.createScaledBitmap(src, 120, 120, false);
                    Bitmap bm = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                    IconGenerator iconGenerator = new CustomIconGenerator(getApplicationContext(), bm);
                    bm = iconGenerator.makeIcon(item.Tracker.Name);
                    _currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));

                    // Slides the marker to the new point over period ms.
                    _mapUtils.animateMarker(_googleMap, _currentMarker, newLocation, period);

                    // Later taps on the address look up this new position.
                    _gpsReport = item.GpsReport;
                    long gpsReportDiff = System.currentTimeMillis() - _lastTimeGetAddress;
                    // Once 5 seconds have passed since the last lookup, the address is replaced by
                    // the green realtime_view_address text until the user taps to reload. For
                    // example, a lookup at 0 ms and an update at 6000 ms give a difference of
                    // 6000, which passes.
                    if (gpsReportDiff >= 5000) {

                        TextView addressTv = findViewById(R.id.address_tv);
                        addressTv.setHint(getString("realtime_view_address"));
                        addressTv.setText(getString("realtime_view_address"));
                        addressTv.setHintTextColor(Color.parseColor("#4CAF50"));
                        addressTv.setTextColor(Color.parseColor("#4CAF50"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Stops every stream, then holds the UI thread for one second before the normal back
        // handling runs.
        if (_videoContainerComponent != null)
            _videoContainerComponent.stopAll();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    public void onStop() {

        // Streams stop whenever the screen is no longer visible; onResume resumes only the map,
        // not the streams.
        if (_videoContainerComponent != null)
            _videoContainerComponent.stopAll();

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        _mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        _mMapView.onResume();
    }

    @Override
    protected void onDestroy() {
        // The screen stops following the item, drops a stream list still on its way and ends the map.
        _currentItem.deleteObserver(_observer);
        _streamsObserver.dispose();
        _mMapView.onDestroy();
        super.onDestroy();
    }

    private void processHowenSwitchCamera() {
    }

}

/*
 * Shows a device's recorded video segments for one chosen day and hour, grouped by day, in a list.
 * onCreateView builds the view, starts the spinner, loads the current hour and wires a
 * day-and-hour picker that reloads on each choice. LoadThumbnails fetches segment metadata on an
 * IO thread and returns to the main thread to group it with createVideoSegmentGroups and hand the
 * groups to CameraVideoItemArrayAdapter. showLoading toggles the shared overlay, and the adapter
 * calls it too while a playback request runs.
 */
package mobile.techglobal.trackpro;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.VideoSegment;
import mobile.techglobal.trackpro.models.VideoSegmentGroup;

import org.json.JSONObject;

public class CameraVideoFragment extends FragmentBase {
    /**
     * _app supplies the selected product, server settings and access token read by every load; it
     * is set in onCreateView and must be set before LoadThumbnails runs.
     */
    TrackProApplication _app = null;
    FrameLayout _loading = null;
    ListView _cameraFilesLv = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_files, container, false);
        _app = (TrackProApplication) this.getActivity().getApplication();

        _cameraFilesLv = (ListView) view.findViewById(R.id.cameraFilesLv);
        _loading = (FrameLayout)view.findViewById(R.id.loadding);

        ImageView loadingImage= (ImageView)view.findViewById(R.id.loadding_image);
        // Pivots at the image's own centre (0.5, 0.5 relative to self), so the spinner turns in
        // place once per second, forever, at constant speed.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setRepeatCount(RotateAnimation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(anim);

        // Kept visible and brought above the list so the tap that opens the picker is not hidden
        // behind the results.
        final FrameLayout timeSelector = (FrameLayout)view.findViewById(R.id.time_selector);
        timeSelector.setVisibility(View.VISIBLE);
        timeSelector.bringToFront();

        final Calendar calendar = Calendar.getInstance();

        calendar.setTime(new Date());
        // Calendar.MONTH is zero-based, so one is added here and LoadThumbnails subtracts it
        // again; a date in the third month arrives as 3 and is set back to index 2.
        LoadThumbnails(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY));

        final TimePickerView pvTime = new TimePickerBuilder(this.getContext(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                calendar.setTime(date);

                // The picker hides minutes and seconds, so only the chosen hour affects the
                // request.
                LoadThumbnails(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY));
            }
        })
            .setCancelText("Hủy")
            .setSubmitText("Chọn")
            .setContentTextSize(16)
            .setTitleSize(16)
            .setTitleText("Chọn ngày và giờ")
            .setSubmitColor(Color.BLUE)//确定按钮文字颜色
            .setCancelColor(Color.RED)
            .isCenterLabel(true) //是否显示为对齐样式
            .setLineSpacingMultiplier(3.0f)
            .setItemVisibleCount(6)
            .setLabel(" ", " ", " ", " ", " ", " ")
            .setType(new boolean[]{true, true, true, true, false, false})
            .build();

        // The shared calendar is reset to now before each show, so the picker always opens on the
        // current time and not on the last choice.
        timeSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    calendar.setTime(new Date());
                    pvTime.setDate(calendar);
                    pvTime.show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    protected void LoadThumbnails(int year, int month, int day, int hour) {
        // Only camera models listed in Constants.JimiModels are queried; any other model returns
        // before the spinner shows, so the list keeps whatever it held.
        String deviceType = CommonHelper.getCamModel(_app.CurrentItem.Product.gp_model);

        if(!Constants.JimiModels.contains(deviceType))
            return;

        showLoading(true);

        // The network call and JSON parsing run on Schedulers.io() and the result is delivered on
        // the main thread, where views can be touched.
        Observable.create(emitter -> {
            ArrayList<VideoSegment> videoSegments = new ArrayList<>();

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                Calendar calendar = Calendar.getInstance();
                // Hours and minutes are zeroed because only the day goes into the date parameter,
                // formatted as yyyyMMdd; the hour travels as its own parameter.
                calendar.set(year, month - 1, day, 0, 0);

                String strDate = dateFormat.format(calendar.getTime());
                // The request goes to port 7000 on the configured server address, with the access
                // token passed to WebClient.get.
                String serverAddr = _app.Settings.ServerAddress + ":7000";
                String url = String.format("Jimi/V1/GetPlaybackVideoSegmentsForMobileV2?uin=%s&date=%s&hour=%d", _app.CurrentItem.Product.gp_uin, strDate, hour);
                String content = new WebClient(serverAddr).get(url, _app.AccessToken );
                JSONObject json = new JSONObject(content);
                Type type = new TypeToken<List<VideoSegment>>() {}.getType();
                // The reply is a JSON object whose videoSegments member is read as text and parsed
                // by Gson into segments, with timestamps in yyyy-MM-dd'T'HH:mm:ss form.
                videoSegments = new GsonBuilder()
                        .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create().fromJson(json.getString("videoSegments"), type);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure in the request or parsing goes to the error handler below, which
                // hides the spinner and shows Constants.ErrorMessage.
                emitter.onError(ex);
                return;
            }
            emitter.onNext(videoSegments);
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((Object o) -> {
                try {
                    List<VideoSegment> videoSegments = (List<VideoSegment>)o;
                    // A fresh adapter replaces the old one on each load, so its progress counters
                    // start from -1 for the new data.
                    ArrayList<VideoSegmentGroup> videoSegmentGroups = createVideoSegmentGroups(videoSegments);
                    CameraVideoItemArrayAdapter vAdapter = new CameraVideoItemArrayAdapter(this, this.getActivity(), R.layout.custom_camera_files_item_layout, videoSegmentGroups);
                    _cameraFilesLv.setAdapter(vAdapter);
                }
                catch (Exception ex)
                {
                    // Errors while grouping or binding are only logged; the finally block still
                    // hides the spinner.
                    Log.e("Camera", ex.toString());
                } finally {
                    showLoading(false);
                }
            }, error -> {
                showLoading(false);
                Toast.makeText(_app, Constants.ErrorMessage, Toast.LENGTH_LONG).show();
            });
    }

    public void showLoading(boolean isLoading) {
        // Null until onCreateView has run, so calls made earlier do nothing.
        if(_loading == null) return;

        // Brought to the front each time so the overlay covers the list and the picker bar.
        _loading.bringToFront();

        if(isLoading)
            _loading.setVisibility(View.VISIBLE);
        else _loading.setVisibility(View.GONE);
    }

    protected ArrayList<VideoSegmentGroup> createVideoSegmentGroups(List<VideoSegment> videoSegments) throws ParseException {
        // LinkedHashMap keeps groups in the order their first segment appears; an empty list
        // yields an empty result.
        Map<String, VideoSegmentGroup> groups = new LinkedHashMap<>();

        for (int i = 0; i < videoSegments.size(); i++) {
            VideoSegment segment = videoSegments.get(i);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            sdf.parse(sdf.format(segment.start));

            // The key is the start day as dd/MM/yyyy, so segments from the same day share a group
            // whatever their time.
            if(!groups.containsKey(sdf.format(segment.start))) {
                VideoSegmentGroup group = new VideoSegmentGroup();
                group.videoSegments = new ArrayList<>();
                group.videoSegments.add(segment);
                // A group's date is the start of its first segment, which the adapter shows as the
                // header with its hour.
                group.date = segment.start;
                groups.put(sdf.format(segment.start), group);
            } else {
                VideoSegmentGroup group = groups.get(sdf.format(segment.start));
                group.videoSegments.add(segment);
            }
        }
        return new ArrayList<>(groups.values());
    }
}

/*
 * Shows one day's camera images for the current product. LoadThumbnails fetches that day's records
 * off the main thread, BuildMediaInfoGroup splits them into per-day groups, and a new
 * CameraImageItemArrayAdapter displays them in the list. The view opens on today, and the date
 * picker reloads the list for whichever day is chosen. Only the latest load is followed: its
 * observer is kept so that a new load or the view's destruction can cancel it, and a loading
 * overlay covers the list until it ends.
 */
package mobile.techglobal.trackpro;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.GroupMediaInfo;
import mobile.techglobal.trackpro.models.MediaInfo;

public class CameraImageFragment2 extends FragmentBase {
    ListView _cameraFilesLv = null;
    TrackProApplication _app;
    FrameLayout _loading;
    CameraFileItemArrayAdapterBase _adapter = null;

    /**
     * Holds the groups shown by the current adapter; it is replaced, not cleared, on each
     * non-empty load.
     */
    ArrayList<GroupMediaInfo> _groups = new ArrayList<>();
    ArrayList<MediaInfo> _items = new ArrayList<>();
    TimePickerView timePickerView;
    /**
     * Holds the day being shown. The picker callback writes the chosen date here, and
     * openTimePicker resets it to now before showing.
     */
    Calendar calendar;
    /**
     * The load in flight: a newer day's load or the view's end cancels it.
     */
    DisposableObserver<List<MediaInfo>> _loadObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_files, container, false);

        _app = (TrackProApplication) getActivity().getApplication();

        _cameraFilesLv = (ListView) view.findViewById(R.id.cameraFilesLv);
        _loading = (FrameLayout) view.findViewById(R.id.loadding);
        ImageView loadingImage = (ImageView) view.findViewById(R.id.loadding_image);
        // Spins the loading image about its centre, one turn per second, endlessly and at constant
        // speed.
        RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(rotate);
        final FrameLayout timeSelector = view.findViewById(R.id.time_selector);
        // The selector starts hidden but is raised above the list, so it covers the list whenever
        // it is shown.
        timeSelector.setVisibility(View.GONE);
        timeSelector.bringToFront();

        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar months start at 0, so one is added to pass a 1 to 12 month; LoadThumbnails
        // subtracts it again.
        LoadThumbnails(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));

        // Only year, month and day are shown, and choosing a day reloads the list for that day.
        timePickerView = new TimePickerBuilder(this.getContext(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//Picker listener
                calendar.setTime(date);
                LoadThumbnails(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
            }
        })
                .setCancelText("Hủy")
                .setSubmitText("Chọn")
                .setContentTextSize(16)
                .setTitleSize(16)
                .setTitleText("Chọn ngày và giờ")
                .setSubmitColor(Color.BLUE)//Submit button color
                .setCancelColor(Color.RED)//Cancel button color
                .isCenterLabel(true) //Whether only center display selection
                .setLineSpacingMultiplier(3.0f)
                .setItemVisibleCount(6)
                .setLabel(" ", " ", " ", " ", " ", " ")
                .setType(new boolean[]{true, true, true, false, false, false})
                .build();

        TextView tv = view.findViewById(R.id.time_selector_tv);
        tv.setVisibility(View.VISIBLE);
        return view;
    }

    protected void LoadThumbnails(int year, int month, int day) {
        // The overlay stays up until onNext or onError hides it.
        showLoading(true);
        Observable<List<MediaInfo>> observable = Observable.create(new ObservableOnSubscribe<List<MediaInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<MediaInfo>> emitter) throws Exception {
                List<MediaInfo> mediaInfos = new ArrayList<>();
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    Calendar calendar = Calendar.getInstance();
                    // Sets the start of the requested day, which is formatted as yyyyMMdd to build
                    // the query range.
                    calendar.set(year, month - 1, day, 0, 0);
                    String date = format.format(calendar.getTime());

                    // The range covers the whole day, from the date plus 000000 to the date plus
                    // 235959.
                    String url = String.format("ImagesInfoByDate/%s?fromTime=%s&toTime=%s",
                            _app.CurrentItem.Product.gp_uin,
                            date + "000000",
                            date + "235959");
                    String json = new WebClient(_app.Settings.ServerAddress + ":8000").get(url, _app.AccessToken);
                    Type listType = new TypeToken<List<MediaInfo>>() {
                    }.getType();
                    GsonBuilder gsonBuilder = new GsonBuilder()
                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Gson gson = gsonBuilder.create();
                    mediaInfos = gson.fromJson(json, listType);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The return keeps onNext from firing after the error has been sent.
                    emitter.onError(e);
                    return;
                }
                // A failed request or an empty answer (parsed to null) reaches the observer's
                // onError.
                emitter.onNext(mediaInfos);
                emitter.onComplete();
            }
        });
        DisposableObserver<List<MediaInfo>> observer = new DisposableObserver<List<MediaInfo>>() {
            @Override
            public void onNext(List<MediaInfo> value) {
                // An empty day only hides the overlay, so the adapter and list from the previous
                // load stay on screen.
                if (value.size() == 0) {
                    showLoading(false);
                    return;
                }
                // New lists are built rather than clearing the old ones, so the current adapter
                // keeps its data until it is replaced.
                _groups = new ArrayList<>();
                _items = new ArrayList<>();
                _items.addAll(value);
                try {
                    BuildMediaInfoGroup(value, _groups);
                    // Each successful load builds a new adapter, whose constructor starts its own
                    // fetch of all images for the tap viewer.
                    _adapter = new CameraImageItemArrayAdapter(
                            CameraImageFragment2.this.getActivity(),
                            R.layout.custom_camera_files_item_layout,
                            _groups);
                    _cameraFilesLv.setAdapter(_adapter);
                } catch (Exception ex) {

                    // Grouping or adapter errors are only logged, and the finally block still
                    // hides the overlay.
                    Log.e("Camera", ex.toString());
                } finally {
                    showLoading(false);
                }
            }

            @Override
            public void onError(Throwable e) {
                showLoading(false);
                Toast.makeText(_app, Constants.ErrorMessage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {

            }
        };
        // Disposing the previous observer drops a slower earlier reply, so it cannot replace the
        // list for the newly chosen day.
        if (_loadObserver != null) _loadObserver.dispose();
        _loadObserver = observer;
        // The request runs on the IO scheduler and the callbacks run on the main thread, where
        // they may touch views.
        observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * Appends the items to groups, one group per calendar day of each item's Time, in input order.
     * Same-day items share a group only if they are adjacent, so the server's order decides the
     * result. If groups already has entries, its last one is taken out and reused so the new items
     * can continue it.
     */
    void BuildMediaInfoGroup(List<MediaInfo> imageInfos, ArrayList<GroupMediaInfo> groups) throws ParseException {
        GroupMediaInfo currentGroup = null;
        // The call in onNext passes a fresh empty list, so it takes this branch.
        if (groups.size() == 0) {
            currentGroup = new GroupMediaInfo();
            currentGroup.MediaInfos = new ArrayList<>();
        } else {
            currentGroup = groups.get(groups.size() - 1);
            groups.remove(currentGroup);
        }
        for (int i = 0; i < imageInfos.size(); i++) {
            MediaInfo info = imageInfos.get(i);
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            // Formatting and parsing with dd/MM/yyyy drops the time of day and gives that day's
            // midnight, so items from the same day compare equal.
            Date day = format.parse(format.format(info.Time));
            // For example, items at 08:00 and 21:00 on one day followed by one on the next day
            // give two groups, holding two items and one item.
            if (currentGroup.Date == null || currentGroup.Date.toString().equals(day.toString())) {
                currentGroup.MediaInfos.add(info);
            } else if (currentGroup.MediaInfos != null && currentGroup.MediaInfos.size() > 0) {
                // A change of day closes the current group and starts a new one with this item.
                groups.add(currentGroup);
                currentGroup = new GroupMediaInfo();
                currentGroup.MediaInfos = new ArrayList<>();
                currentGroup.MediaInfos.add(info);
            }
            // The group takes the item's day, which sets the date of a newly started group.
            currentGroup.Date = day;

            // After the last item the open group is added, since no later change of day would add
            // it.
            if (i == imageInfos.size() - 1) {
                groups.add(currentGroup);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending load, so its callbacks never reach the views being destroyed.
        if (_loadObserver != null) _loadObserver.dispose();
        super.onDestroyView();
    }

    void showLoading(boolean loading) {
        // Does nothing until onCreateView has found the overlay.
        if (_loading == null) return;
        // Keeps the overlay above the list.
        _loading.bringToFront();
        if (loading) {
            _loading.setVisibility(View.VISIBLE);
        } else {
            _loading.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the day picker preset to now; failures are printed rather than thrown.
     */
    public void openTimePicker() {
        try {
            calendar.setTime(new Date());
            timePickerView.setDate(calendar);
            timePickerView.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

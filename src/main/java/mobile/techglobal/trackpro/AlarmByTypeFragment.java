/*
 * Fetches the user's alarms on each resume and shows those of one category on this page. onResume
 * runs the request on an I/O thread and hands the result to showAlarms on the main thread.
 * showAlarms buckets every alarm by category, publishes the buckets in the shared static map,
 * fills this page's list and asks the parent to refresh its tab counts. A failed request still
 * delivers an empty list, so the page is cleared rather than left as it was.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import mobile.techglobal.trackpro.constant.AlarmCategory;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.Warning;

/**
 * One alarm page: the user's alarms of the "category" argument, newest first, split into days.
 */
public class AlarmByTypeFragment extends FragmentBase {
    /**
     * The user's alarms by AlarmCategory code, shared by the three pages.
     */
    public static HashMap<Integer, List<Warning>> alarmSummary = new HashMap<>();

    /**
     * The page holder told of new counts; it is null when the no-argument constructor was used,
     * and then no header update happens.
     */
    private AlarmsFragment _parent;
    private TrackProApplication _app;
    private ListView _alarmsLv;

    public AlarmByTypeFragment(AlarmsFragment parent) {
        _parent = parent;
    }

    public AlarmByTypeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_by_type_fragment, container, false);
        _app = (TrackProApplication) getActivity().getApplication();
        _alarmsLv = view.findViewById(R.id.alarm_lv);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the fetch until an account is loaded, since both the server address and the token
        // are needed.
        if (_app.Settings == null || _app.AccessToken == null) return;
        Observable.create(emitter -> {
            List<Warning> alarms = new ArrayList<>();
            try {
                String json = new WebClient(_app.Settings.ServerAddress).get(_app.Settings.ApiArea + "/Home/GetAlarms", _app.AccessToken);
                alarms = WebClient.fromJson(json, Warning.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Emits the empty list when the request or the parsing throws, so the subscriber
            // always gets a list.
            emitter.onNext(alarms);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> showAlarms((List<Warning>) data));
    }

    private void showAlarms(List<Warning> alarms) {
        HashMap<Integer, List<Warning>> summary = new HashMap<>();
        // Seeding every category with an empty list means each code lookup below and in the tab
        // headers finds a list, even with no alarms of that kind.
        for (AlarmCategory category : AlarmCategory.values()) summary.put(category.code, new ArrayList<>());
        // Newest first, which dayHeaders relies on to group rows by day.
        alarms.sort(Comparator.comparing((Warning w) -> w.Time).reversed());
        for (Warning alarm : alarms) {
            // Alarms whose category is not an AlarmCategory code are dropped.
            if (summary.containsKey(alarm.Category)) summary.get(alarm.Category).add(alarm);
        }
        // Published before the activity check, so the shared counts are refreshed even if this
        // page is detached.
        alarmSummary = summary;
        if (getActivity() == null) return;

        // A copy, so the adapter does not share the list held in the shared map.
        ArrayList<Warning> mine = new ArrayList<>(summary.get(getArguments().getInt("category")));
        _alarmsLv.setAdapter(new MyArrayAdapterAlarm(getActivity(), R.layout.custom_item_alarm_layout, mine, MyArrayAdapterAlarm.dayHeaders(mine)));
        if (_parent != null) _parent.updateHeader(summary);
    }
}

/*
 * Shows the alarm list for one device uin. Each resume shows a spinning loading overlay and starts
 * a background fetch using the app's server address and access token, passing this activity as the
 * completion callback. When the result arrives, the warnings are wrapped in an adapter with day
 * headers, set on the list, and the overlay is hidden.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAlarmsByUinTask;
import mobile.techglobal.trackpro.models.Warning;

public class AlarmsByUin extends BaseActivity implements AsyncTaskComplete {
    private MyArrayAdapterAlarm _adapter = null;
    private ListView _alarmsLv = null;
    private RelativeLayout _loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms_by_uin);
        _alarmsLv = findViewById(R.id.alarms_lv);

        findViewById(R.id.iv_back_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        // Runs on every resume, not only on first creation, so returning to the screen fetches the
        // alarms again and shows the overlay again.
        super.onResume();
        showLoading();
        TrackProApplication app = ((TrackProApplication) getApplication());
        Intent intent = getIntent();
        String currentUin = "";
        // A missing uin extra yields null, which the fallback below treats the same as an empty
        // string.
        if (intent.getExtras() != null) {
            currentUin = (String) intent.getExtras().get("uin");
        }

        // Fall back to the currently selected item when no uin was passed
        String uin = (currentUin == null || currentUin.isEmpty()) ? app.CurrentItem.Product.gp_uin : currentUin;

        GetAlarmsByUinTask getAlarms = new GetAlarmsByUinTask(app, this, uin, app.Settings.ServerAddress, app.AccessToken);
        getAlarms.execute();
    }

    private void showLoading() {
        // The overlay view is looked up once and cached here, and hideLoading relies on
        // showLoading having run first.
        if (_loadingLayout == null)
            _loadingLayout = findViewById(R.id.loading_layout);
        _loadingLayout.setVisibility(View.VISIBLE);

        ImageView imgWaiting = findViewById(R.id.loadding_image);
        // The image pivots at its center (0.5 of its own width and height) and turns one full
        // circle every 1000 ms, repeating indefinitely at constant speed.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        imgWaiting.startAnimation(rotate);
    }

    private void hideLoading() {
        _loadingLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onTaskCompleted(Object data) {
        // Any exception, including null data, leaves the previous adapter in place.
        try {
            List<Warning> objects = (List<Warning>) data;

            // A new day starts a header. Only adjacent alarms are grouped, so the input should
            // arrive sorted by time.
            _adapter = new MyArrayAdapterAlarm(this, R.layout.custom_item_alarm_layout,
                    new ArrayList<>(objects), MyArrayAdapterAlarm.dayHeaders(objects));
            // The list gets its own copy of the warnings, so later changes to the task's list do
            // not reach it.
            _alarmsLv.setAdapter(_adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This line runs after both success and a caught failure, so the overlay does not stay up
        // once the task reports back.
        hideLoading();
    }
}

/*
 * Titles the screen with the menu_tracking_detail string, looked up by name through BaseActivity,
 * shows the UIN extra and closes on back.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The track detail of the device named by the "uin" extra.
 */
public class TrackDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_detail);
        ((TextView) findViewById(R.id.title_tv)).setText(getString("menu_tracking_detail"));
        ((TextView) findViewById(R.id.tv_device)).setText(getIntent().getStringExtra("uin"));
        findViewById(R.id.btn_back_page).setOnClickListener(v -> onBackPressed());
    }
}

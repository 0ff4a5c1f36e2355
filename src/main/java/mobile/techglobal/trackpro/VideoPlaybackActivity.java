/*
 * Shows CameraVideoFragment in the content area of the video playback screen, with a back button.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;

/**
 * The current vehicle's recorded video, by day and hour.
 */
public class VideoPlaybackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);
        // replace, not add, so a recreated screen ends with a single fragment in content.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new CameraVideoFragment()).commit();
        findViewById(R.id.btn_back_page).setOnClickListener(v -> onBackPressed());
    }
}

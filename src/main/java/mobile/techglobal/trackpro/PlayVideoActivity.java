/*
 * Creates a player view whose callbacks hide and show the loading overlay, adds it to the layout
 * and starts the URL from the intent. The player is released in onStop, so leaving the screen ends
 * playback.
 */
package mobile.techglobal.trackpro;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Plays the "videoUrl" extra, in landscape when "landscape" is set.
 */
public class PlayVideoActivity extends BaseActivity {
    private VideoComponent _videoComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        if (getIntent().getBooleanExtra("landscape", false))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        View loading = findViewById(R.id.playVideoLoadingView);
        // Index 0, as this screen holds one player.
        _videoComponent = new VideoComponent(this, null,
                () -> loading.setVisibility(View.GONE),
                () -> loading.setVisibility(View.VISIBLE), 0);
        ((FrameLayout) findViewById(R.id.playVideoViewLayout)).addView(_videoComponent);
        _videoComponent.playUrl(getIntent().getStringExtra("videoUrl"));
        findViewById(R.id.btn_back_page).setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onStop() {
        _videoComponent.releasePlayer();
        super.onStop();
    }
}

package mobile.techglobal.trackpro.base;

import android.content.ComponentCallbacks2;

import mobile.techglobal.trackpro.BaseActivity;
import mobile.techglobal.trackpro.TrackProApplication;

/**
 * Marks app.wasInBackground when the app's screens are hidden, and clears it once this screen is
 * back; a subclass reads it in onResume before calling super.onResume().
 */
public class ListenBackActivity extends BaseActivity {

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            ((TrackProApplication) getApplication()).wasInBackground = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TrackProApplication) getApplication()).wasInBackground = false;
    }
}

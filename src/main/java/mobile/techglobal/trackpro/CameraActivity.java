/*
 * Puts the image fragment in the container and wires the time-picker button to it; the fragment is
 * created here so the button can call it directly.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;

/**
 * The current vehicle's camera images, by day.
 */
public class CameraActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        CameraImageFragment2 fragment = new CameraImageFragment2();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        findViewById(R.id.open_time_picker_btn).setOnClickListener(v -> fragment.openTimePicker());
        findViewById(R.id.btn_back_page).setOnClickListener(v -> onBackPressed());
    }
}

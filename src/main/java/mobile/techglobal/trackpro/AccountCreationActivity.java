package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Opened by a scanned device code: shows the code ("uin") and the server ("url") it is for.
 */
public class AccountCreationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_creation);
        ((TextView) findViewById(R.id.uin_edt)).setText(getIntent().getStringExtra("uin"));
        ((TextView) findViewById(R.id.tv_address)).setText(getIntent().getStringExtra("url"));
        findViewById(R.id.btn_back_page).setOnClickListener(v -> onBackPressed());
    }
}

/*
 * Runs the sign-in screen: it restores the last used username, password and server from the
 * "LastAccountKey" preferences, and lets the user type a server or pick one of two cluster names
 * from a sliding sheet. On login it maps a picked cluster name to its host through _serverMap and
 * shows the loading overlay. It then starts GetAccessTokenTask with this activity as its callback.
 * When onTaskCompleted parses a non-empty access token, it saves the credentials, initializes
 * TrackProApplication and opens MainActivity. A barcode scan instead opens AccountCreationActivity
 * with the scanned text and the resolved server host.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.HashMap;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAccessTokenTask;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.AccessToken;

import org.json.JSONException;

public class SettingActivity extends BaseActivity implements AsyncTaskComplete {

    private EditText _edtUsername;
    private EditText _edtPassword;
    private EditText _edtServer;
    private ImageView _appLogoImg;
    private FrameLayout _loaddingScreen;

    /**
     * These defaults are static, so they are shared by every instance; onCreate overwrites all
     * three with localized text each time the screen is created.
     */
    private static String _loginFailed = "Không thể đăng nhập. Bạn vui lòng kiểm tra lại thông tin tài khoản.";
    private static String _needLoginInformation = "Bạn vui lòng nhập đầy đủ thông tin.";
    private static String _validateServer = "Địa chỉ website bạn nhập không đúng. Yêu cầu nhập lại địa chỉ website khác.";

    /**
     * Maps the cluster names that the two sheet options put into the server field to their hosts.
     * login, onTaskCompleted and the scan handler each apply it, and any other text is used as
     * typed. For example, choosing the standard option puts Constants.StandardCluster in the
     * field, and login then sends "cluster1.example".
     */
    HashMap<String, String> _serverMap = new HashMap<String, String>(){{
        put(Constants.StandardCluster, "cluster1.example");
        put(Constants.NonstandardCluster, "cluster2.example");
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        // Replaces the static defaults with strings looked up by key through getString(String).
        _validateServer = getString("login_alert1");
        _loginFailed = getString("login_alert2");
        _needLoginInformation = getString("login_alert3");

        // The cast assumes the loading image's background is an AnimationDrawable; starting it
        // here means the overlay is already animating whenever login makes it visible.
        ImageView imgLoadding = (ImageView ) findViewById(R.id.loadding_image);
        AnimationDrawable drawable = (AnimationDrawable) imgLoadding.getBackground();
        drawable.start();

        _loaddingScreen = findViewById(R.id.loadding);

        _edtUsername = findViewById(R.id.username_input);
        _edtPassword = findViewById(R.id.password_input);
        _edtServer = findViewById(R.id.server_input);

        _appLogoImg = findViewById(R.id.app_logo_img);

        // getIdentifier returns 0 when no drawable has the name in Settings.AppLogo, and
        // getDrawable(0) then throws, so a missing logo falls back to the bundled icon.
        try {
            Resources resources = getResources();
            final int resourceId = resources.getIdentifier(Settings.AppLogo, "drawable",
                    getPackageName());
            Drawable logo = resources.getDrawable(resourceId);

            _appLogoImg.setImageDrawable(logo);
        }catch (Exception e){
            _appLogoImg.setImageResource(R.drawable.t_track_pro_icon_1);
        }

        TrackProApplication app = (TrackProApplication) this.getApplication();

        // These values come from SaveLastAccount after a successful login; on first run each key
        // is absent and the fields start empty.
        SharedPreferences pref = getSharedPreferences("LastAccountKey", app.MODE_PRIVATE);
        _edtUsername.setText(pref.getString("username", ""));
        _edtServer.setText(pref.getString("server", ""));
        _edtPassword.setText(pref.getString("password", ""));

        // The scan accepts every one-dimensional format plus QR; the result arrives in
        // barcodeLauncher's callback, not here.
        findViewById(R.id.barcode_scan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // on below line we are initializing our scan options.
                ScanOptions options = new ScanOptions();
                // on below line we are setting the accepted barcode types
                // and the prompt shown by the scanner.
                ArrayList<String> codeTypes = new ArrayList<>(ScanOptions.ONE_D_CODE_TYPES);
                // The constant is copied into a new list so QR can be added without touching the
                // shared ScanOptions collection.
                codeTypes.add(ScanOptions.QR_CODE);
                options.setDesiredBarcodeFormats(codeTypes);
                options.setPrompt("Quét mã vách thiết bị");
                // on below line we are setting camera id. 
                options.setCameraId(0);
                // on below line we are disabling the beep. 
                options.setBeepEnabled(false);
                // on below line we are setting barcode image enabled. 
                options.setBarcodeImageEnabled(true);

                barcodeLauncher.launch(options);
            }
        });

        // The sheet holding the two cluster options; its open and close handlers slide it
        // vertically by its own height.
        LinearLayout serverClusterSelectLy = findViewById(R.id.server_cluster_select_ly);

        findViewById(R.id.svc_select_open_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is made visible first, then slides from one sheet-height below its
                // place up to 0; setFillAfter keeps it at the end position.
                serverClusterSelectLy.setVisibility(View.VISIBLE);
                TranslateAnimation animation = new TranslateAnimation(
                        0.0f, 0.0f,
                        serverClusterSelectLy.getHeight(), 0.0f);
                animation.setDuration(500);
                animation.setFillAfter(true);
                serverClusterSelectLy.startAnimation(animation);
            }
        });

        findViewById(R.id.standard_svc_option_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field receives the cluster name, not the host; the mapping to
                // "cluster1.example" happens later through _serverMap.
                _edtServer.setText(Constants.StandardCluster);
                TranslateAnimation animation = new TranslateAnimation(
                        0.0f, 0.0f,
                        0.0f, serverClusterSelectLy.getHeight());
                animation.setDuration(500);
                animation.setFillAfter(true);
                serverClusterSelectLy.startAnimation(animation);
                serverClusterSelectLy.setVisibility(View.INVISIBLE);

                // Only the check mark of the chosen option stays visible, so the two marks always
                // show the last pick.
                findViewById(R.id.selected_option_2_iv).setVisibility(View.INVISIBLE);
                findViewById(R.id.selected_option_1_iv).setVisibility(View.VISIBLE);

            }
        });

        findViewById(R.id.simple_svc_option_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the standard option, with the marks swapped; login later maps this
                // name to "cluster2.example".
                _edtServer.setText(Constants.NonstandardCluster);
                TranslateAnimation animation = new TranslateAnimation(
                        0.0f, 0.0f,
                        0.0f, serverClusterSelectLy.getHeight());
                animation.setDuration(500);
                animation.setFillAfter(true);
                serverClusterSelectLy.startAnimation(animation);
                serverClusterSelectLy.setVisibility(View.INVISIBLE);

                findViewById(R.id.selected_option_1_iv).setVisibility(View.INVISIBLE);
                findViewById(R.id.selected_option_2_iv).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Writes to the "Settings" file that StartActivity.getSettingData reads for auto-login at
     * launch. It does not write the "subscribe" key, and commit() stores the values synchronously
     * before returning.
     */
    public void SaveSettings(TrackProApplication app, Settings settings) {
        SharedPreferences pref = getSharedPreferences("Settings", app.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("username", settings.Username);
        editor.putString("password", settings.Password);
        editor.putString("server", settings.ServerAddress);
        editor.commit();
    }

    /**
     * Stores the same three values under "LastAccountKey"; in this code that file only feeds the
     * prefilled fields in onCreate.
     */
    public void SaveLastAccount(TrackProApplication app, Settings settings) {
        SharedPreferences pref = getSharedPreferences("LastAccountKey", app.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("username", settings.Username);
        editor.putString("server", settings.ServerAddress);
        editor.putString("password", settings.Password);
        editor.commit();
    }

    /**
     * Network is checked before the fields, so an offline user gets the no-network toast even with
     * empty fields. isEmpty treats whitespace-only text as filled. The loading overlay shown here
     * stays up until showLoginInformationMessage hides it from onTaskCompleted.
     */
    public void login(View v) throws JSONException {
        String username = _edtUsername.getText().toString();
        String password = _edtPassword.getText().toString();
        String server = _edtServer.getText().toString();
        // The cluster name is mapped before the emptiness check, so a picked cluster always yields
        // a non-empty host.
        if (_serverMap.containsKey(server)) {
            server = _serverMap.get(server);
        }

        if (!CommonHelper.isNetworkAvailable(this)) {
            Toast.makeText(this, Constants.NoNetworkMessage, Toast.LENGTH_LONG).show();
        }
        else{
            if (!username.isEmpty() && !password.isEmpty() && !server.isEmpty()){
                _loaddingScreen.setVisibility(View.VISIBLE);
                GetAccessTokenTask get = new GetAccessTokenTask(server, username, password, this);
                get.execute();
            }else{
                Toast.makeText(this, _needLoginInformation, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parses the task result with Jackson as an AccessToken. A missing or empty access_token shows
     * the login-failure message. Otherwise the fields are read again and the server is remapped,
     * so the saved values are whatever the fields hold now. The Settings object is built with
     * subscribe false, saved to both preference files and set on the application before
     * MainActivity opens.
     */
    @Override
    public void onTaskCompleted(Object result) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            final AccessToken accesstoken = mapper.readValue(result.toString(), AccessToken.class);

            final TrackProApplication app = (TrackProApplication) this.getApplication();

            if (accesstoken.access_token == null || accesstoken.access_token.isEmpty()) {
                showLoginInformationMessage(_loginFailed);
            }else {
                // run() is called directly, so this body executes synchronously on the current
                // thread; its inner try turns a failure after a valid token into the login-failure
                // message.
                Runnable myRunnable = new Runnable() {
                    public void run() {
                        try {
                            String server = _edtServer.getText().toString();
                            if (_serverMap.containsKey(server)) {
                                server = _serverMap.get(server);
                            }
                            final Settings setting = new Settings(server,
                                    _edtUsername.getText().toString(),
                                    _edtPassword.getText().toString(),
                                    false);

                            SaveSettings(app, setting);
                            SaveLastAccount(app, setting);
                            // The application fields are assigned before initialize, and
                            // initialize also receives the same settings and token.
                            app.Settings = setting;
                            app.AccessToken = accesstoken.access_token;
                            app.initialize(setting, accesstoken.access_token);

                            startActivity(new Intent(SettingActivity.this, MainActivity.class));
                            // A null message only hides the loading overlay, with no toast, after
                            // MainActivity has been started.
                            showLoginInformationMessage(null);


                        } catch (Exception e) {
                            e.printStackTrace();
                            showLoginInformationMessage(_loginFailed);
                        }
                    }
                };
                myRunnable.run();

            }
        }catch (Exception ex) {
            // A parse failure picks the server-address message or the login-failure message
            // according to the result's text.
            if (result.toString() == null || result.toString() == "") {
                showLoginInformationMessage(_validateServer);
            }
            else {
                showLoginInformationMessage(_loginFailed);
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one. The overlay is hidden after 500 ms, and a toast appears only for a non-null,
     * non-empty message.
     */
    private void showLoginInformationMessage(String message) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _loaddingScreen.setVisibility(View.GONE);
                if (message != null && !message.isEmpty()){
                    Toast.makeText(SettingActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }, 500);
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                // Null contents mean no code was read; the original intent separates a plain
                // cancel from a missing camera permission, and only the latter shows a toast.
                if (result.getContents() == null) {
                    Intent originalIntent = result.getOriginalIntent();

                    if (originalIntent == null) {
                        Log.d("MainActivity", "Cancelled scan");

                    } else if (originalIntent.hasExtra("MISSING_CAMERA_PERMISSION")) {
                        Log.d("MainActivity", "Cancelled scan due to missing camera permission");

                        Toast.makeText(SettingActivity.this, "Yêu cầu cấp phép quyền sử dụng Camera", Toast.LENGTH_LONG).show();


                    }

                } else {
                    Log.d("MainActivity", "Scanned");


                    Intent intent = new Intent(SettingActivity.this, AccountCreationActivity.class);
                    // The scanned text is passed unchanged as the "uin" extra.
                    intent.putExtra("uin", result.getContents());


                    String url = _edtServer.getText().toString();
                    // A cluster picked from the sheet goes as its host, as login sends it.
                    if (_serverMap.containsKey(url)) {
                        url = _serverMap.get(url);
                    }
                    // An empty or blank server falls back to "cluster2.example", the same host
                    // _serverMap gives for Constants.NonstandardCluster.
                    if (url.isEmpty() || url.isBlank()) {
                        url = "cluster2.example";
                    }
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            });
}

/*
 * Runs at launch and tries to sign in with the credentials saved in the "Settings" preferences.
 * When online, it shows a notification and requests an access token through GetAccessTokenTask,
 * with this activity as the callback. A non-empty token initializes the application with the saved
 * settings and opens MainActivity. Without a network, the user is sent to SettingActivity along
 * with the saved password. Missing credentials, an empty token, a parse failure or an exception
 * also lead to SettingActivity.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.ObjectMapper;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAccessTokenTask;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.NotificationUtils;
import mobile.techglobal.trackpro.models.AccessToken;

import org.json.JSONException;

public class StartActivity extends AppCompatActivity implements AsyncTaskComplete {

    private TrackProApplication _app;
    private Intent _service;
    /**
     * Loaded in onCreate before any token request, so onTaskCompleted always initializes the
     * application with the settings read at launch.
     */
    private Settings _settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        TrackProApplication app = (TrackProApplication) this.getApplication();

        _settings = getSettingData(app);

        if (!CommonHelper.isNetworkAvailable(this)) {
            Toast.makeText(this, Constants.NoNetworkMessage, Toast.LENGTH_LONG).show();
						
            Intent settingIntent = new Intent(StartActivity.this, SettingActivity.class);
            // The saved password travels as the "password" extra.
            settingIntent.putExtra("password", _settings.Password);
            startActivity(settingIntent);
            return;
        }
		
        // Any exception from the notification or from starting auto-login falls back to the
        // settings screen.
        try {
            //Show notification
            NotificationUtils.displayNotification(this);

            autoLogin(_settings);
        } catch (Exception ex) {
            Intent intent = new Intent(StartActivity.this, SettingActivity.class);
            startActivity(intent);
            ex.printStackTrace();
        }
    }

    /**
     * Absent keys read as "" and false, so a first run yields empty credentials, and autoLogin
     * then opens SettingActivity.
     */
    public Settings getSettingData(TrackProApplication app) {
        SharedPreferences pref = getSharedPreferences("Settings", app.MODE_PRIVATE);
        String username = pref.getString("username", "");
        String password = pref.getString("password", "");
        String server = pref.getString("server", "");
        boolean subscribe = pref.getBoolean("subscribe", false);
        Settings result = new Settings(server, username, password, subscribe);
        return result;
    }

    /**
     * Network is checked again here. When offline, this method only shows a toast and stays on the
     * current screen. "".equals is used so a null field counts as filled rather than throwing.
     */
    public void autoLogin(Settings settings) throws JSONException {

        //Check for Network
        if(!CommonHelper.isNetworkAvailable(this)) {
            Toast.makeText(this, Constants.NoNetworkMessage, Toast.LENGTH_LONG).show();
        }
        else {
            if (!"".equals(settings.Username) && !"".equals(settings.Password) && !"".equals(settings.ServerAddress)) {
                GetAccessTokenTask get = new GetAccessTokenTask(settings.ServerAddress, settings.Username, settings.Password, this);
                get.execute();
            } else {
                Intent intent = new Intent(StartActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onTaskCompleted(Object result) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            final AccessToken accesstoken = mapper.readValue(result.toString(), AccessToken.class);
            _app = (TrackProApplication) this.getApplication();

            // An empty token opens SettingActivity without a message.
            if (accesstoken.access_token == null || accesstoken.access_token.isEmpty()) {
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
            } else {
                // Executed synchronously through run(); an exception during initialize redirects
                // to SettingActivity instead of MainActivity.
                Runnable myRunnable = new Runnable() {
                    public void run() {
                        try {
                            _app.initialize(_settings, accesstoken.access_token);
                            startActivity(new Intent(StartActivity.this, MainActivity.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                            startActivity(new Intent(StartActivity.this, SettingActivity.class));
                        }
                    }
                };
                myRunnable.run();
            }
        } catch (Exception e) {
            // Also reached when the result cannot be parsed as an AccessToken.
            Intent intent = new Intent(StartActivity.this, SettingActivity.class);
            startActivity(intent);
            e.printStackTrace();
        }
    }
}

/*
 * Builds the account tab: rows open the profile, configuration, support or feedback panels, the
 * store listing or a web guide, and a header shows the user id and app version. Logging out resets
 * the application state, writes its settings back to the "Settings" preferences that
 * MainActivity.getSettingData reads, and opens SettingActivity. Views and the application
 * reference are looked up in onCreateView, and the click handlers use them from there.
 */
package mobile.techglobal.trackpro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

public class MineFragment extends FragmentBase {

    private RelativeLayout _goToInfoProfile;
    private RelativeLayout _goToSupportContact;
    private RelativeLayout _goToFeedback;
    private RelativeLayout _goToConfig;
    private RelativeLayout _goToUpdate;
    private RelativeLayout _goToTrackProGuide;
    private TextView _currentVersion;
    private BaseActivity _base;
    private TrackProApplication _app;
    private TextView _username;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super .onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mine_fragment, container, false);

        _base = (BaseActivity)getActivity();

        _app = (TrackProApplication) getActivity().getApplication();
        _goToInfoProfile = (RelativeLayout) view.findViewById(R.id.go_to_info_profile);
        _goToSupportContact = (RelativeLayout) view.findViewById(R.id.go_to_support_contact);
        _goToFeedback = (RelativeLayout) view.findViewById(R.id.go_to_feedback);
        _goToConfig = (RelativeLayout) view.findViewById(R.id.go_to_config);
        _goToUpdate = (RelativeLayout) view.findViewById(R.id.checkUpdate);
        _goToTrackProGuide = (RelativeLayout) view.findViewById(R.id.go_to_track_pro_guide);
        _currentVersion = (TextView) view.findViewById(R.id.currentVersion);
        _username = (TextView) view.findViewById(R.id.user_name);
        // Shows an empty name when no user is loaded.
        _username.setText(_app.CurrentUser != null ? _app.CurrentUser.gu_userid : "");

        LinearLayout logoutBtnView = (LinearLayout) view.findViewById(R.id.logout_btn_view);
        logoutBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: defaultInitialize runs before SaveSettings, so the stored
                // username, password and server are whatever app.Settings holds after the reset.
                // The next auto login in MainActivity reads those values. Any exception is only
                // printed, and the user stays on this screen.
                try {
                    _app.defaultInitialize();
                    SaveSettings(_app);

                    Intent myIntent = new Intent(getActivity(), SettingActivity.class);
                    startActivity(myIntent);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        this._goToInfoProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(myIntent);
            }
        });

        // Found in this fragment's own view, while the feedback container below is looked up in
        // the activity's view hierarchy when the view is created.
        LinearLayout layoutSupport = view.findViewById(R.id.layout_support);
        this._goToSupportContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportFragment fragment = new SupportFragment();
                // Added to the back stack so Back removes the panel; the container is made visible
                // afterwards so the panel shows.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.layout_support, fragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();
                layoutSupport.setVisibility(View.VISIBLE);
            }
        });

        LinearLayout layoutFeedback = getActivity().findViewById(R.id.layout_feedback);
        this._goToFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackFragment fragment = new FeedbackFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.layout_feedback, fragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();
                layoutFeedback.setVisibility(View.VISIBLE);
            }
        });

        this._goToConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(getActivity(), ConfigActivity.class);
                startActivity(myIntent);
            }
        });

        this._goToUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the store app first through a market URI. If no app handles it,
                // ActivityNotFoundException falls back to the store's web page for the same
                // package id.
                String appPackageName = getContext().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        this._goToTrackProGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the fixed guide page in whatever app handles web URLs.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor-guide.example/huong-dan-su-dung.html"));
                startActivity(intent);
            }
        });

        String version = "";
        try {
            // Uses this app's own package; if the lookup throws NameNotFoundException, the label
            // keeps its layout text.
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            this._currentVersion.setText(this._base.getString("setting_version") + ": " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Writes the three credential keys into the "Settings" file. commit writes synchronously, so
     * the values are stored before the caller starts SettingActivity. The subscribe flag is not
     * written and keeps any earlier value.
     */
    public void SaveSettings(TrackProApplication app){
        String UsernameKey = "username";
        String PasswordKey = "password";
        String ServerKey = "server";
        String username = app.Settings.Username;
        String password = app.Settings.Password;
        String server = app.Settings.ServerAddress;
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(UsernameKey, username);
        editor.putString(PasswordKey, password);
        editor.putString(ServerKey, server);
        editor.commit();
    }
}

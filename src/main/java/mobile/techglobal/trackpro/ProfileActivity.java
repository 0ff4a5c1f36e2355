/*
 * Shows the signed-in user's profile, filled from TrackProApplication.CurrentUser, and wires the
 * logout, back and change-password buttons. If there is no current user, onCreate stops after
 * setting the layout, so no fields are filled and no buttons respond. Logout resets the
 * application state, saves the resulting settings to shared preferences and opens SettingActivity.
 */
package mobile.techglobal.trackpro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Objects;

import java.text.SimpleDateFormat;
import java.util.Date;

import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.User;

public class ProfileActivity extends BaseActivity {
    private TrackProApplication _app;

    private RelativeLayout _btnLogout;

    private TextView _accountName;

    private TextView _accountType;

    private User _account;

    private TextView _createdDate;

    private TextView _userAddress;

    private TextView _userEmail;
    private TextView _userCompany;
    private TextView _userName;
    private TextView _userPhone;
    private RelativeLayout _btnGoToChangePassword;
    private RelativeLayout _btnBackPage;
    /**
     * The two formats are used together by convertTime: _sdfDateDefault parses the stored
     * timestamp and _sdfDate formats it for display.
     */
    private SimpleDateFormat _sdfDate;
    private SimpleDateFormat _sdfDateDefault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        this._app = (TrackProApplication)getApplication();
        this._account = this._app.CurrentUser;
        if (this._account == null) {
            return;
        }

        // The pattern expects a timestamp in the form year-month-day, a literal T, then
        // hours:minutes:seconds with no time zone. The text is read in the device's default zone.
        this._sdfDateDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        this._sdfDate = new SimpleDateFormat("dd/MM/yyyy");

        this._accountName = (TextView) findViewById(R.id.account_name);
        this._accountType = (TextView) findViewById(R.id.account_type);
        this._createdDate = (TextView)findViewById(R.id.created_date);
        this._userAddress = (TextView) findViewById(R.id.user_address);
        this._userEmail = (TextView)findViewById(R.id.user_mail);
        this._userCompany = (TextView) findViewById(R.id.company_name);
        this._userName = (TextView)findViewById(R.id.user_name);
        this._userPhone = (TextView)findViewById(R.id.user_phone);

        this._btnLogout = (RelativeLayout) findViewById(R.id.btn_logout);
        this._btnBackPage = (RelativeLayout) findViewById(R.id.btn_back_page);
        this._btnGoToChangePassword = (RelativeLayout)findViewById(R.id.btn_go_to_change_password);

        this._accountName.setText(_account.gu_userid);
        this._accountType.setText(CommonHelper.getAccountType(_account.gu_admin));
        this._createdDate.setText(this.convertTime(_account.gu_begin_date));
        this._userAddress.setText(_account.gu_address);
        this._userEmail.setText(_account.gu_mail_host);
        this._userCompany.setText(_account.gu_company);
        this._userName.setText(_account.gu_fullname);
        this._userPhone.setText(_account.gu_phone);

        this._btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order matters: the app state is reset first, so SaveSettings writes the
                // settings as they stand after defaultInitialize. Any exception is only printed,
                // and the user then stays on this screen.
                try {
                    _app.defaultInitialize();
                    SaveSettings(_app);
                    startActivity(new Intent(ProfileActivity.this, SettingActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        _btnBackPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        this._btnGoToChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               startActivity(new Intent(ProfileActivity.this, ChangePasswordActivity.class));
            }
        });
    }

    @SuppressLint("ApplySharedPref")
    public void SaveSettings(TrackProApplication app) {
        // A null application fails fast here with a NullPointerException before any preference is
        // touched.
        Objects.requireNonNull(app);
        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("username", app.Settings.Username);
        editor.putString("password", app.Settings.Password);

        editor.putString("server", app.Settings.ServerAddress);

        // commit writes to disk synchronously before the next screen starts, which is why the lint
        // warning about apply is suppressed.
        editor.commit();
    }

    /**
     * Converts a stored timestamp into a day/month/year display string. If the input is null or
     * does not match the parse pattern, the exception is swallowed and an empty string is
     * returned.
     */
    public String convertTime(String time)
    {
        // This initial value is always overwritten by a successful parse and is never returned.
        Date dt = new Date();
        try
        {
            dt = this._sdfDateDefault.parse(time);

            return _sdfDate.format(dt);
        }
        catch (Exception e) {
        }
        return "";
    }

}

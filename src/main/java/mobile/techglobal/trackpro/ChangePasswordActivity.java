/*
 * Lets the signed-in user change their password and stores the new one locally once the server
 * accepts it. The button handler checks the three fields on the device, shows the loading overlay
 * and starts ChangePasswordTask with this activity as its callback. onTaskCompleted hides the
 * overlay, reports the result and, on success, updates the in-memory settings and writes them to
 * shared preferences through SaveSettings.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.ChangePasswordTask;
import mobile.techglobal.trackpro.configuration.Settings;

public class ChangePasswordActivity extends AppCompatActivity implements AsyncTaskComplete {
    private EditText _currentPassword, _newPassword, _confirmPassword;
    private RelativeLayout _btnChangePassword, _btnBackPage;
    private FrameLayout _layoutLoadding;
    private TrackProApplication _app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        _app = (TrackProApplication) getApplication();
        _currentPassword = (EditText)findViewById(R.id.current_password);
        _newPassword = (EditText)findViewById(R.id.new_password);
        _confirmPassword = (EditText)findViewById(R.id.confirm_new_password);
        _layoutLoadding = (FrameLayout)findViewById(R.id.layout_loadding);
        _btnChangePassword = (RelativeLayout)findViewById(R.id.btn_change_password);
        _btnBackPage = (RelativeLayout)findViewById(R.id.btn_back_page);
        ImageView loadingImage= (ImageView)findViewById(R.id.loadding_image);
        // The loading image spins about its own centre once per second, forever; it is seen
        // whenever the overlay is shown.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setRepeatCount(RotateAnimation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(anim);
        _btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field must be non-empty before any other check runs.
                if (_currentPassword.getText().toString().equals("") || _newPassword.getText().toString().equals("") || _confirmPassword.getText().toString().equals("")){
                    Toast.makeText(ChangePasswordActivity.this, "Không được để chống trường nào cả.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The current password is checked against the one held in _app.Settings, not
                // against the server.
                if (!_currentPassword.getText().toString().equals(_app.Settings.Password)){
                    Toast.makeText(ChangePasswordActivity.this, "Mật khẩu không chính xác.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The new password and its confirmation must match exactly, letter case included.
                if (!_newPassword.getText().toString().equals(_confirmPassword.getText().toString())){
                    Toast.makeText(ChangePasswordActivity.this, "Mật khẩu mới và xác nhận không khớp nhau.", Toast.LENGTH_LONG).show();
                    return;
                }
                _layoutLoadding.setVisibility(View.VISIBLE);
                Log.i("ChangepASWord", "" + _app.CurrentUser.gu_id);
                // The request is sent with the current user's id and the new password; this
                // activity receives the outcome through onTaskCompleted.
                new ChangePasswordTask(_app, _app.CurrentUser.gu_id, _newPassword.getText().toString(), ChangePasswordActivity.this).execute();
            }
        });
        _btnBackPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onTaskCompleted(Object object) {
        _layoutLoadding.setVisibility(View.GONE);
        // The task reports its outcome as a Boolean, true meaning the server accepted the change.
        Boolean status = (Boolean)object;
        if(status){
            Toast.makeText(ChangePasswordActivity.this,"Đổi mật khẩu thành công.", Toast.LENGTH_LONG).show();
            // The in-memory copy is updated first so SaveSettings writes the new password along
            // with the unchanged username and server.
            _app.Settings.Password = _newPassword.getText().toString();
            SaveSettings(_app, _app.Settings);
        } else {
            Toast.makeText(ChangePasswordActivity.this,"Đổi mật khẩu thất bại.", Toast.LENGTH_LONG).show();
        }
    }

    public void SaveSettings(TrackProApplication application, Settings settings) {
        // requireNonNull throws NullPointerException when application is null; the values written
        // come from the settings argument.
        Objects.requireNonNull(application);
        SharedPreferences sharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", settings.Username);
        editor.putString("password", settings.Password);
        editor.putString("server", settings.ServerAddress);
        // commit writes synchronously on the calling thread, so the preferences hold the new
        // values as soon as this returns.
        editor.commit();
    }
}

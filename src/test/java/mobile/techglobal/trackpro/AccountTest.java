/*
 * Robolectric tests of the account screens after login(): the account tab's entries and logout,
 * the profile, password changes checked against a server at localhost, and the camera switches
 * stored in preferences. The password test changes the real account and restores it in a finally
 * block, so other tests can still sign in with 123456.
 */
package mobile.techglobal.trackpro;

import static mobile.techglobal.trackpro.TestSupport.app;
import static mobile.techglobal.trackpro.TestSupport.login;
import static mobile.techglobal.trackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Gives the class name of the next started activity, or the data URI for view intents such as
     * the store or guide links; each call consumes one started intent.
     */
    private static String started(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getData().toString();
    }

    @Test
    public void theAccountTabsEntriesWorkAndLogoutForgetsTheAccount() throws Exception {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4);
        // Waits for the tab's views, which appear only after the page is built.
        waitFor(() -> main.findViewById(R.id.currentVersion) != null);
        assertEquals("demo", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Phiên bản: 3.39.1", ((TextView) main.findViewById(R.id.currentVersion)).getText().toString());

        main.findViewById(R.id.go_to_info_profile).performClick();
        assertEquals(ProfileActivity.class.getName(), started(main));
        main.findViewById(R.id.go_to_config).performClick();
        assertEquals(ConfigActivity.class.getName(), started(main));
        main.findViewById(R.id.checkUpdate).performClick();
        assertEquals("market://details?id=mobile.techglobal.trackpro", started(main));
        main.findViewById(R.id.go_to_track_pro_guide).performClick();
        // Only the end of the guide URL is checked, leaving the host free.
        assertTrue(started(main).endsWith("huong-dan-su-dung.html"));
        main.findViewById(R.id.go_to_support_contact).performClick();
        // Support opens a fragment in this activity, not a new screen.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.layout_support) instanceof SupportFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_support).getVisibility());
        main.findViewById(R.id.go_to_feedback).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.layout_feedback) instanceof FeedbackFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_feedback).getVisibility());

        main.findViewById(R.id.logout_btn_view).performClick();
        assertEquals(SettingActivity.class.getName(), started(main));
        // The default "x" would show if the key were removed; logout has to store an empty
        // password.
        assertEquals("", app().getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("password", "x"));
        // A fresh start with no saved password goes straight to the settings screen.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(SettingActivity.class.getName(), started(start));
    }

    @Test
    public void profileShowsTheUserAndOpensChangePassword() throws Exception {
        TrackProApplication app = login();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("demo", ((TextView) profile.findViewById(R.id.account_name)).getText().toString());
        assertEquals("Quản trị", ((TextView) profile.findViewById(R.id.account_type)).getText().toString());
        // The expected text is gu_begin_date reformatted, e.g. "2020-03-15T08:00:00" becomes
        // "15/03/2020", in the default time zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(app.CurrentUser.gu_begin_date)),
                ((TextView) profile.findViewById(R.id.created_date)).getText().toString());
        assertEquals("Nguyễn Văn An", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
        assertEquals("an.nguyen@example.com", ((TextView) profile.findViewById(R.id.user_mail)).getText().toString());
        assertEquals("0912345678", ((TextView) profile.findViewById(R.id.user_phone)).getText().toString());
        profile.findViewById(R.id.btn_go_to_change_password).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), started(profile));
        profile.findViewById(R.id.btn_logout).performClick();
        assertEquals(SettingActivity.class.getName(), started(profile));
        // This logout clears the username as well.
        assertEquals("", app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("username", "x"));
    }

    private static String change(ChangePasswordActivity screen, String current, String next, String confirm) throws InterruptedException {
        // Reset so the wait below sees only the toast of this click.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.current_password)).setText(current);
        ((EditText) screen.findViewById(R.id.new_password)).setText(next);
        ((EditText) screen.findViewById(R.id.confirm_new_password)).setText(confirm);
        screen.findViewById(R.id.btn_change_password).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Gives the toast text, which carries each validation and server message.
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean tokenGivenFor(String password) throws Exception {
        // Asks the server directly; only accepted credentials return a body with access_token. The
        // password is not encoded, which these plain values don't need.
        return new WebClient("localhost").post("token", "grant_type=password&username=demo&password=" + password, null).contains("access_token");
    }

    @Test
    public void changePasswordChecksThenChangesItOnTheServer() throws Exception {
        TrackProApplication app = login();
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // A blank field is refused with its own message.
        assertEquals("Không được để chống trường nào cả.", change(screen, "123456", "", "abc"));
        // 654321 is not the logged-in password, 123456.
        assertEquals("Mật khẩu không chính xác.", change(screen, "654321", "abcdef", "abcdef"));
        assertEquals("Mật khẩu mới và xác nhận không khớp nhau.", change(screen, "123456", "abcdef", "abcdeg"));
        // The finally block puts 123456 back even if an assertion fails, so the server account is
        // left usable.
        try {
            assertEquals("Đổi mật khẩu thành công.", change(screen, "123456", "abcdef", "abcdef"));
            // A success also stores the new password in the Settings preferences.
            assertEquals("abcdef", app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("password", ""));
            assertTrue(tokenGivenFor("abcdef"));
            // The server now refuses the old password.
            assertTrue(!tokenGivenFor("123456"));
        } finally {
            change(screen, "abcdef", "123456", "123456");
        }
        assertTrue(tokenGivenFor("123456"));

        // Pointing the request at user id 99 makes the change fail; the stored password must stay
        // 123456.
        app.CurrentUser.gu_id = 99;
        assertEquals("Đổi mật khẩu thất bại.", change(screen, "123456", "abcdef", "abcdef"));
        assertEquals("123456", app.Settings.Password);
    }

    @Test
    public void cameraConfigIsStoredAsLiveVideoReadsIt() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        SwitchMaterial tc400 = config.findViewById(R.id.switch_tc400_auto_play);
        // Both switches start on, as Config's defaults are true.
        assertTrue(tc400.isChecked());
        tc400.setChecked(false);
        SharedPreferences preferences = config.getSharedPreferences(Constants.configKey, Context.MODE_PRIVATE);
        // Toggling alone saves the config as JSON with the lower-cased names
        // CammelCaseFieldNamingStrategy produces.
        assertEquals("{\"tc400AutoPlay\":false,\"tc500AutoPlay\":true}", preferences.getString(Constants.configKey, ""));
        // A new screen must read the stored values back, not the defaults.
        ConfigActivity again = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertTrue(!((SwitchMaterial) again.findViewById(R.id.switch_tc400_auto_play)).isChecked());
        assertTrue(((SwitchMaterial) again.findViewById(R.id.switch_tc500_auto_play)).isChecked());
    }
}

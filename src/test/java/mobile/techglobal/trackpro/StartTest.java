/*
 * Checks where the launch screen sends the app: to MainActivity when the saved credentials log in,
 * and to SettingActivity when none are saved, when the saved password is refused or when there is
 * no network. The start helper builds StartActivity and polls until it has started another
 * activity, returning that activity's class name.
 */
package mobile.techglobal.trackpro;

import static mobile.techglobal.trackpro.TestSupport.app;
import static mobile.techglobal.trackpro.TestSupport.login;
import static mobile.techglobal.trackpro.TestSupport.startServer;
import static mobile.techglobal.trackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mobile.techglobal.trackpro.helpers.Constants;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Assigned inside the waitFor lambda and read once the wait has returned.
     */
    private Intent _next;

    private String start() throws InterruptedException {
        StartActivity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(() -> (_next = shadowOf(screen).getNextStartedActivity()) != null);
        return _next.getComponent().getClassName();
    }

    @Test
    public void savedSettingsLogInByThemselves() throws Exception {
        login();
        // Clearing CurrentUser shows that StartActivity logs in again from the saved preferences,
        // restoring the user and posting notification id 1.
        app().CurrentUser = null;
        assertEquals(MainActivity.class.getName(), start());
        assertEquals("demo", app().CurrentUser.gu_userid);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void withoutSettingsOrWithARefusedTokenTheLoginScreenOpens() throws Exception {
        startServer();
        assertEquals(SettingActivity.class.getName(), start());
        // A saved username with a wrong password is refused, so the login screen opens again.
        app().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("username", "demo").putString("password", "old").putString("server", "localhost").commit();
        assertEquals(SettingActivity.class.getName(), start());
    }

    @Test
    public void offlineSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, launch goes to the login screen and shows the no-network toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(SettingActivity.class.getName(), start());
        assertEquals(Constants.NoNetworkMessage, ShadowToast.getTextOfLatestToast());
    }
}

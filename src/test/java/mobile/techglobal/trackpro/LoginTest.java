/*
 * Robolectric tests for the login screen, SettingActivity, run against the test server that is
 * started before each test. A helper fills in the fields, taps login and waits for either a
 * started activity or a toast. Each test then checks which of the two happened and what the
 * application and its saved preferences hold.
 */
package mobile.techglobal.trackpro;

import static mobile.techglobal.trackpro.TestSupport.app;
import static mobile.techglobal.trackpro.TestSupport.startServer;
import static mobile.techglobal.trackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private SettingActivity _screen;
    /**
     * Activity that the last login started, or null when the login ended with a toast.
     */
    private Intent _next;

    @Before
    public void open() throws Exception {
        startServer();
        _screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * A null server leaves the server field as it is, for example as the cluster picker filled it.
     */
    private void login(String user, String password, String server) throws InterruptedException {
        ((EditText) _screen.findViewById(R.id.username_input)).setText(user);
        ((EditText) _screen.findViewById(R.id.password_input)).setText(password);
        if (server != null) ((EditText) _screen.findViewById(R.id.server_input)).setText(server);
        _screen.findViewById(R.id.btn_login).performClick();
        // Either outcome ends the wait, so the test that follows decides which one counts as
        // success.
        waitFor(() -> (_next = shadowOf(_screen).getNextStartedActivity()) != null || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void typedServerLogsInSavesSettingsAndOpensMain() throws Exception {
        login("demo", "123456", "localhost");
        assertEquals(MainActivity.class.getName(), _next.getComponent().getClassName());
        // The typed server is saved under the key "server" in the Settings preferences, and a
        // fresh screen reads the user and the server back into its fields.
        SharedPreferences settings = app().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        assertEquals("localhost", settings.getString("server", ""));
        assertEquals("demo", app().CurrentUser.gu_userid);
        // The session must hold 6 products and 4 data items.
        assertEquals(6, app().Products.size());
        assertEquals(4, app().DataItems.size());

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("demo", ((EditText) again.findViewById(R.id.username_input)).getText().toString());
        assertEquals("localhost", ((EditText) again.findViewById(R.id.server_input)).getText().toString());
    }

    @Test
    public void pickedClusterLogsInAtItsHost() throws Exception {
        // Opening the picker and choosing the standard option puts the cluster's label into the
        // server field. Logging in then resolves that label to the cluster's host.
        _screen.findViewById(R.id.svc_select_open_ly).performClick();
        _screen.findViewById(R.id.standard_svc_option_ly).performClick();
        assertEquals("Cụm server 1", ((EditText) _screen.findViewById(R.id.server_input)).getText().toString());
        login("demo", "123456", null);
        assertEquals(MainActivity.class.getName(), _next.getComponent().getClassName());
        assertEquals("cluster1.example", app().Settings.ServerAddress);
    }

    @Test
    public void errorsShowTheirMessages() throws Exception {
        login("demo", "", "localhost");
        // An empty password, a wrong password and port 1 each show their own message, from the
        // strings login_alert3, login_alert2 and login_alert1.
        assertEquals(_screen.getString("login_alert3"), ShadowToast.getTextOfLatestToast());
        // The toast is reset between attempts, so each wait ends on the new toast and not on the
        // previous one.
        ShadowToast.reset();
        login("demo", "wrong", "localhost");
        assertEquals(_screen.getString("login_alert2"), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        login("demo", "123456", "localhost:1");
        assertEquals(_screen.getString("login_alert1"), ShadowToast.getTextOfLatestToast());
    }
}

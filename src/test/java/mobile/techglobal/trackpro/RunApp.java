/*
 * Follows the activities the app opens from launch. Each screen is built from the intent the
 * previous screen recorded, and its visible texts are printed. The chain stops when a screen
 * produces a toast instead of a new activity. The run fails only when the launch screen opens
 * nothing.
 */
package mobile.techglobal.trackpro;

import static mobile.techglobal.trackpro.TestSupport.startServer;
import static mobile.techglobal.trackpro.TestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its launcher does and prints the screens it reaches with their texts. With
 * -Dapp.user, -Dapp.password and -Dapp.server it types them into the login screen and presses the
 * button. README: "Run the app".
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * Assigned inside the waitFor lambda, which cannot assign a local variable, and read right
     * after the wait returns.
     */
    private Intent _next;

    /**
     * Returns null when a toast appears before any started activity. If neither appears within
     * waitFor's 20 s limit, the wait fails its assertion.
     */
    private Activity follow(Activity from) throws InterruptedException {
        waitFor(() -> (_next = shadowOf(from).getNextStartedActivity()) != null || ShadowToast.getLatestToast() != null);
        if (_next == null) return null;
        Activity screen = Robolectric.buildActivity(activityClass(_next), _next).setup().get();
        print(screen);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Robolectric needs a class, not a component name, to build the next screen, so an
            // unknown class name fails the run.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== screen: " + screen.getClass().getSimpleName());
        texts(screen.getWindow().getDecorView());
    }

    private static void texts(View view) {
        // Subtrees that are not visible are skipped as a whole, so only texts a user would see are
        // printed, depth first in layout order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void run() throws Exception {
        startServer();
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        print(start);
        Activity screen = follow(start);
        assertNotNull(screen);
        String user = System.getProperty("app.user");
        // The login fields are filled only when launch lands on the login screen and app.user is
        // set. Password and server default to empty strings.
        if (screen instanceof SettingActivity && user != null) {
            ((EditText) screen.findViewById(R.id.username_input)).setText(user);
            ((EditText) screen.findViewById(R.id.password_input)).setText(System.getProperty("app.password", ""));
            ((EditText) screen.findViewById(R.id.server_input)).setText(System.getProperty("app.server", ""));
            System.out.println("-- pressed " + ((TextView) screen.findViewById(R.id.btn_login)).getText());
            screen.findViewById(R.id.btn_login).performClick();
            // A login that opens no screen ended with a toast, and that toast's text is printed as
            // the result.
            if (follow(screen) == null) System.out.println("-- message: " + ShadowToast.getTextOfLatestToast());
        }
    }
}

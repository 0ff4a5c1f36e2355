/*
 * Covers the screens that send requests or hand off to another screen: the extension form and its
 * phone and email rules, the video download request with its device and time pickers, and the
 * settings screen's QR scan that opens account creation. Each test logs in, or only starts the
 * server, and then drives views by id. Outcomes are read from Robolectric's records of the latest
 * dialog, the latest toast and the next started activity. Failure paths set Settings.ServerAddress
 * to localhost:1 so the call fails. ShadowToast.reset is needed between steps because the waits
 * only look at the latest toast.
 */
package mobile.techglobal.trackpro;

import static mobile.techglobal.trackpro.TestSupport.UIN_JIMI;
import static mobile.techglobal.trackpro.TestSupport.login;
import static mobile.techglobal.trackpro.TestSupport.startServer;
import static mobile.techglobal.trackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import trackserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Returns the View visibility constant, for comparison with VISIBLE or GONE.
     */
    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void extensionRequestChecksTheFormThenPostsIt() throws Exception {
        login();
        DeviceExtensionActivity screen = Robolectric.buildActivity(DeviceExtensionActivity.class).setup().get();
        // Pressing create on an empty form must show all four error texts.
        screen.findViewById(R.id.ac_creation_btn).performClick();
        for (int id : new int[]{R.id.plate_number_error_tv, R.id.email_error_tv, R.id.phone_number_error_tv, R.id.personal_unit_error_tv})
            assertEquals(View.VISIBLE, shown(screen, id));

        screen.findViewById(R.id.selected_plate_number_ly).performClick();
        // The plate picker lists the two plates. Row 0 is the UIN_JIMI device, and the chip added
        // after confirming must carry that uin as its tag.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        assertEquals(2, choices.getCount());
        assertEquals("30B-678.90", choices.getItemAtPosition(0));
        assertEquals("43D-333.44", choices.getItemAtPosition(1));
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted, so the chip exists
        // before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout chips = screen.findViewById(R.id.selected_plate_number_ly);
        assertEquals(UIN_JIMI, ((ViewGroup) chips.getChildAt(0)).getChildAt(0).getTag());

        type(screen, R.id.email_edt, "an.nguyen@example.com");
        type(screen, R.id.phone_number_edt, "+84901234567");
        type(screen, R.id.personal_unit_edt, "An Phát & Co");
        type(screen, R.id.note_edt, "gia hạn 1+1 năm");
        TrackProApplication app = TestSupport.app();
        // With port 1 the post fails, so the form shows the generic error toast and starts no
        // activity.
        app.Settings.ServerAddress = "localhost:1";
        screen.findViewById(R.id.ac_creation_btn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Có lỗi xảy ra bạn vui lòng thử lại sau!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The toast record is reset so the next wait sees only the toast from the retry.
        ShadowToast.reset();
        app.Settings.ServerAddress = "localhost";
        screen.findViewById(R.id.ac_creation_btn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Đã gửi yêu cầu gia hạn cho 1 xe.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The running server keeps each posted extension body in extendRequests. The last entry is
        // this request, and its fields must keep the '&' and '+' characters unchanged.
        List<Map<String, Object>> received = TrackingServer.startIfFree().extendRequests;
        Map<String, Object> sent = received.get(received.size() - 1);
        assertEquals("An Phát & Co", sent.get("company"));
        assertEquals("+84901234567", sent.get("phone"));
        assertEquals("gia hạn 1+1 năm", sent.get("note"));
    }

    @Test
    public void phoneAndEmailRules() throws Exception {
        login();
        DeviceExtensionActivity screen = Robolectric.buildActivity(DeviceExtensionActivity.class).setup().get();
        // The 0 and +84 forms pass. A bare 84 prefix, a 02 start, embedded spaces and null all
        // fail, even where the digit count matches.
        assertTrue(screen.isValidVietnamPhoneNumber("0901234567"));
        assertTrue(screen.isValidVietnamPhoneNumber("+84351234567"));
        assertFalse(screen.isValidVietnamPhoneNumber("84901234567"));
        assertFalse(screen.isValidVietnamPhoneNumber("0201234567"));
        assertFalse(screen.isValidVietnamPhoneNumber("090 123 4567"));
        assertFalse(screen.isValidVietnamPhoneNumber(null));
        assertTrue(screen.isValidEmail("an@example.com"));
        assertFalse(screen.isValidEmail("an@"));
        assertFalse(screen.isValidEmail(null));
    }

    /**
     * Opens the time dialog from the given button, sets hour:00 and confirms. Idling then runs the
     * posted callbacks, so the screen's time text is updated before the helper returns.
     */
    private static void pickTime(Activity screen, int button, int hour) {
        screen.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VideoDownloadRequestActivity downloadScreen() {
        // The screen opens for UIN_JIMI, so the device name starts as that vehicle's plate.
        return Robolectric.buildActivity(VideoDownloadRequestActivity.class, new Intent().putExtra("uin", UIN_JIMI)).setup().get();
    }

    @Test
    public void videoDownloadRequestPicksDeviceAndTimesAndShowsARefusal() throws Exception {
        login();
        VideoDownloadRequestActivity screen = downloadScreen();
        assertEquals("30B-678.90", ((TextView) screen.findViewById(R.id.device_name_tv)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.video_name_tv)).getText().toString().startsWith("task_"));

        screen.findViewById(R.id.device_select_open_btn).performClick();
        ListView devices = screen.findViewById(R.id.lv_search_product);
        // The search list holds three devices. Picking row 0 switches the name to 29A-123.45 and
        // hides the search panel.
        assertEquals(3, devices.getAdapter().getCount());
        devices.performItemClick(null, 0, 0);
        assertEquals("29A-123.45", ((TextView) screen.findViewById(R.id.device_name_tv)).getText().toString());
        assertEquals(View.GONE, shown(screen, R.id.search_product_ly));

        SwitchMaterial channels = screen.findViewById(R.id.channels_switch);
        channels.setChecked(false);
        assertEquals("2", channels.getText().toString());

        pickTime(screen, R.id.start_time_pv_open_btn, 10);
        assertEquals("10:00:00", ((TextView) screen.findViewById(R.id.start_time_tv)).getText().toString());
        // An end of 09:00 before a start of 10:00 must be refused with a toast while the screen
        // stays open. An end of 11:00 then succeeds and finishes the screen without any toast.
        pickTime(screen, R.id.end_time_pv_open_btn, 9);
        screen.findViewById(R.id.save_btn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Thời gian kết thúc phải sau thời gian bắt đầu.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ShadowToast.reset();
        pickTime(screen, R.id.end_time_pv_open_btn, 11);
        screen.findViewById(R.id.save_btn).performClick();
        waitFor(screen::isFinishing);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedDownloadRequestShowsTheScreensErrorAndStays() throws Exception {
        TrackProApplication app = login();
        VideoDownloadRequestActivity screen = downloadScreen();
        pickTime(screen, R.id.start_time_pv_open_btn, 10);
        pickTime(screen, R.id.end_time_pv_open_btn, 11);
        // With valid times but an unreachable server, the screen must show the error toast and not
        // finish.
        app.Settings.ServerAddress = "localhost:1";
        screen.findViewById(R.id.save_btn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Có lỗi xảy ra bạn vui lòng thử lại sau!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theDownloadScreenLeavesTheAppsVehiclesWhole() throws Exception {
        TrackProApplication app = login();
        // Opening the download screen must leave the number of entries in app.Products unchanged.
        int fleet = app.Products.size();
        downloadScreen();
        assertEquals(fleet, app.Products.size());
    }

    /**
     * Starts the server and a settings screen with the given server text, presses scan and checks
     * that the scanner activity was launched. It then feeds that request the given result code and
     * data, as if the scanner had returned them.
     */
    private static SettingActivity scanned(String server, int resultCode, Intent result) throws Exception {
        startServer();
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.server_input)).setText(server);
        screen.findViewById(R.id.barcode_scan_btn).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(screen).receiveResult(scan, resultCode, result);
        return screen;
    }

    @Test
    public void aScannedCodeOpensAccountCreationForTheServer() throws Exception {
        // A successful scan passes the scanned code as uin and the server text as url to
        // AccountCreationActivity, which shows the uin in its field.
        SettingActivity screen = scanned("localhost", Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "860000000000009"));
        Intent creation = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountCreationActivity.class.getName(), creation.getComponent().getClassName());
        assertEquals("860000000000009", creation.getStringExtra("uin"));
        assertEquals("localhost", creation.getStringExtra("url"));
        AccountCreationActivity shown = Robolectric.buildActivity(AccountCreationActivity.class, creation).setup().get();
        assertEquals("860000000000009", ((TextView) shown.findViewById(R.id.uin_edt)).getText().toString());

        // Server text is mapped to a host: an empty field gives cluster2.example, and the name
        // 'Cụm server 1' gives cluster1.example.
        SettingActivity empty = scanned("", Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1"));
        assertEquals("cluster2.example", shadowOf(empty).getNextStartedActivity().getStringExtra("url"));
        SettingActivity cluster = scanned("Cụm server 1", Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1"));
        assertEquals("cluster1.example", shadowOf(cluster).getNextStartedActivity().getStringExtra("url"));

        // A plain cancel opens nothing. A cancel that carries MISSING_CAMERA_PERMISSION shows the
        // camera permission toast instead.
        SettingActivity cancelled = scanned("", Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        scanned("", Activity.RESULT_CANCELED, new Intent().putExtra("MISSING_CAMERA_PERMISSION", true));
        assertEquals("Yêu cầu cấp phép quyền sử dụng Camera", ShadowToast.getTextOfLatestToast());
    }
}

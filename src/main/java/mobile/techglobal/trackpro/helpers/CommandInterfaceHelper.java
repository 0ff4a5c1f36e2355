/*
 * Sends a device command for the current item through Home/SendCommand and always returns an
 * ActionResult.
 */
package mobile.techglobal.trackpro.helpers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.models.ActionResult;

public class CommandInterfaceHelper {

    /**
     * Sends a command to the current item's device. A call that fails gives a failed result with
     * the reason.
     */
    public static ActionResult sendCommand(TrackProApplication app, String command) {
        try {
            // Only the command is URL-encoded; the uin goes in as is. A missing CurrentItem or
            // Product throws here and ends in the failed result.
            String body = String.format("uin=%s&command=%s", app.CurrentItem.Product.gp_uin, URLEncoder.encode(command, StandardCharsets.UTF_8.name()));
            String json = new WebClient(app.Settings.ServerAddress).post(app.Settings.ApiArea + "/Home/SendCommand", body, app.AccessToken);
            ActionResult result = WebClient.gson().fromJson(json, ActionResult.class);
            if (result != null) return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on an exception or an empty body; IsSuccess stays false by default.
        ActionResult failed = new ActionResult();
        failed.Message = "Không gửi được lệnh tới thiết bị.";
        return failed;
    }
}

/*
 * Posts the user id and new password as a form to Home/ChangePassword with the access token, reads
 * the ActionResult and hands the listener true only when IsSuccess is set; onPostExecute runs on
 * the main thread.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.ActionResult;

/**
 * Asks the server to change the user's password; the listener gets a Boolean.
 */
public class ChangePasswordTask extends AsyncTask<Void, Void, Object> {
    private final TrackProApplication _app;
    private final int _userId;
    private final String _newPassword;
    private final AsyncTaskComplete _listener;

    public ChangePasswordTask(TrackProApplication app, int userId, String newPassword, AsyncTaskComplete listener) {
        _app = app;
        _userId = userId;
        _newPassword = newPassword;
        _listener = listener;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            // Only the password is URL-encoded; the int id needs no escaping.
            String body = String.format("userId=%s&newPassword=%s", _userId, URLEncoder.encode(_newPassword, StandardCharsets.UTF_8.name()));
            String json = new WebClient(_app.Settings.ServerAddress).post(_app.Settings.ApiArea + "/Home/ChangePassword", body, _app.AccessToken);
            ActionResult result = WebClient.gson().fromJson(json, ActionResult.class);
            // A null result comes from an empty body, such as an error status sent with no error
            // stream.
            return result != null && result.IsSuccess;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        _listener.onTaskCompleted(result);
    }
}

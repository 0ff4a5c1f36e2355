/*
 * Posts an OAuth-style password grant to the server's token path and passes the raw body on,
 * leaving the caller to parse it.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import mobile.techglobal.trackpro.helpers.WebClient;

/**
 * Asks the server for a token. The listener gets the answer's body: the token JSON, the error
 * JSON for refused credentials, or "" when no server answered.
 */
public class GetAccessTokenTask extends AsyncTask<Void, Void, Object> {
    private final String _server;
    private final String _username;
    private final String _password;
    private final AsyncTaskComplete _listener;

    public GetAccessTokenTask(String server, String username, String password, AsyncTaskComplete listener) {
        _server = server;
        _username = username;
        _password = password;
        _listener = listener;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            // Both credentials are URL-encoded so characters such as & or = in a password don't
            // split the form.
            String body = String.format("grant_type=password&username=%s&password=%s",
                    URLEncoder.encode(_username, StandardCharsets.UTF_8.name()),
                    URLEncoder.encode(_password, StandardCharsets.UTF_8.name()));
            // Null token, so no Authorization header is sent.
            return new WebClient(_server).post("token", body, null);
        } catch (Exception e) {
            e.printStackTrace();
            // The empty string marks an unreachable server, apart from the JSON of a refusal.
            return "";
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        _listener.onTaskCompleted(result);
    }
}

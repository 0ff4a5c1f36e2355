/*
 * Sends plain-HTTP GET and form POST requests to one server and reads the whole body as UTF-8
 * text, and builds the Gson the app parses server JSON with. Callers pass paths relative to the
 * server and an optional bearer token.
 */
package mobile.techglobal.trackpro.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Calls http://server/path with the bearer token. The body of the answer is returned whatever its
 * status; an unreachable server throws.
 */
public class WebClient {
    private final String _server;

    public WebClient(String server) {
        _server = server;
    }

    public String get(String path, String token) throws IOException {
        return send("GET", path, null, token);
    }

    public String post(String path, String formBody, String token) throws IOException {
        return send("POST", path, formBody, token);
    }

    private String send(String method, String path, String formBody, String token) throws IOException {
        // A leading slash is dropped so "/Home/X" and "Home/X" build the same URL.
        String relative = path.startsWith("/") ? path.substring(1) : path;
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + _server + "/" + relative).openConnection();
        connection.setRequestMethod(method);
        // 15 s to connect and 30 s per read before a SocketTimeoutException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // A null token sends no Authorization header, as the token request needs.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        // Only post passes a body; get passes null, so a GET never opens an output stream.
        if (formBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            // Status 400 and above reads the error stream, so the caller gets the server's error
            // JSON instead of an exception.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Some error answers come without a body.
            if (in == null) return "";
            try (InputStream body = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = body.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                return bytes.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on every return or exception once the connection was opened.
            connection.disconnect();
        }
    }

    /**
     * Gson as the server's JSON needs it: camelCase names and "yyyy-MM-dd'T'HH:mm:ss" dates. The
     * models' fields are public; private ones (java.util.Observable's) are left alone.
     */
    public static Gson gson() {
        // Built anew on each call.
        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.PRIVATE)
                .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
    }

    public static <T> List<T> fromJson(String json, Class<T> type) {
        // TypeToken keeps the element type, so the list holds T and not maps.
        return gson().fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }
}

/*
 * Sends form-encoded requests to the server with HttpURLConnection and returns the body as a
 * string or a JSONObject. store builds the address from the server URL setting and the relative
 * path, sends the parameters, checks the status and reads the whole body. requestJson parses that
 * body. isOnline checks for a connected active network.
 */
package uk.co.beldanor.lib.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;

/**
 * Plain HTTP calls to the taxi company's server. Paths are relative and resolved against the
 * server address setting.
 */
public class ServerFacade {

    public enum StoreMethod {
        GET, POST
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the call gives null, and that case reads as offline.
        return info != null && info.isConnected();
    }

    /**
     * Sends the params (GET: in the query, POST: as a form body) and returns the response body.
     *
     * @throws HttpFailException when the status is not 200
     */
    public static String store(StoreMethod method, String path, Map<String, String> params)
            throws IOException, HttpFailException {
        // The parameters are encoded before the URL is built so that GET can append them; an empty
        // map gives "" and no '?'.
        String form = encode(params);
        // The path is resolved against the base: a relative path such as "booking" is appended
        // after the base's final '/', while a path starting with '/' replaces the base's path.
        URL url = new URL(new URL(AmberApp.getSettings().getServerUrl()), path);
        if (method == StoreMethod.GET && form.length() > 0) {
            url = new URL(url.toString() + "?" + form);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (method == StoreMethod.POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // Only 200 passes; any other code, including other 2xx codes such as 201, throws with
            // the status.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpFailException(status);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
            reader.close();
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }

    public static JSONObject requestJson(StoreMethod method, String path, Map<String, String> params)
            throws IOException, HttpFailException, JSONException {
        // Throws JSONException when the body is not a JSON object, for example an array or plain
        // text.
        return new JSONObject(store(method, path, params));
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys and values are UTF-8 form-encoded, so {name: "A B", n: "2"} gives
            // "name=A+B&n=2", with pairs in the map's iteration order. params must be non-null.
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return form.toString();
    }
}

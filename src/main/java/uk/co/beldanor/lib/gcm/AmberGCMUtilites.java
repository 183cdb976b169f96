package uk.co.beldanor.lib.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import com.google.android.gcm.GCMRegistrar;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.APIURL;

/**
 * Static helpers for push registration broadcasts, the GCM preference file and the two
 * notification channels (default and driver-arrived).
 */
public class AmberGCMUtilites {

    public static final String TAG = "GCM";

    public static final String PN_EXTRA_MESSAGE = "push_notification_content";

    public static final String PROPERTY_REG_ID = "regId";

    public static final String PROPERTY_APP_VERSION = "appVersion";

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Action to receive GCM registration complete by others.
     */
    public static final String ACTION_GCM_REGISTERED = "uk.co.beldanor.lib.gcm.registered_push_notification";

    /**
     * Action to receive data by others.
     */
    public static final String ACTION_NEW_NOTIFICATION = "uk.co.beldanor.lib.gcm.new_notification_received";


    /**
     * Every caller gets the same private file, named by PREFERENCES.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
    }

    /**
     * The intent carries no extras; receivers only learn that the ACTION_NEW_NOTIFICATION event
     * happened.
     */
    public static void notifyNotificationReceived(Context context) {

        Intent intent = new Intent(ACTION_NEW_NOTIFICATION);

        context.sendBroadcast(intent);

    }



    public static void notifyGCMRegistrationComplete(Context context) {

        Intent intent = new Intent(ACTION_GCM_REGISTERED);

        context.sendBroadcast(intent);

    }

    private static final boolean IS_DEMO_SERVER_AVAILABLE = false;

    private static final Random random = new Random();
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final String PREFERENCES = "com.google.android.gcm";
    public static boolean register(final Context context, final String regId) {
        String serverUrl = AmberApp.getSettings().getServerUrl() + APIURL.UPDATE_NOTIFICATION_ID;
        Map<String, String> params = new HashMap<String, String>();
        params.put(APIURL.Params.KEY_NOTIFICATION_DEV_ID, regId);
        params.put(APIURL.Params.KEY_UUID, AmberApp.getSettings().obtainUuid());
        params.put(APIURL.Params.KEY_TAXI_COMPANY_ID, AmberApp.getSettings().getTaxiCompanyId());
        // Each failed attempt waits twice as long as the one before, plus up to a second of jitter.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                post(serverUrl, params);
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Failed to register on attempt " + i, e);
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                backoff *= 2;
            }
        }
        return false;
    }

    /**
     * Sends params as a form POST and throws IOException unless the server answers exactly 200.
     */
    private static void post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // A bad endpoint surfaces as IllegalArgumentException, not IOException, so a caller
            // catching only IOException will not see it.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        // Joins entries as key=value with '&' only between them, in the map's iteration order. For
        // example, {a=1, b=2} gives "a=1&b=2", and an empty map gives an empty body.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v(TAG, "Posting '" + body + "' to " + url);
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Fixed-length mode requires exactly bytes.length bytes to be written, so the body
            // must not change after this line.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Any other code, including other 2xx codes, counts as a failure.
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                // Runs on both success and failure, so the connection is always released.
                conn.disconnect();
            }
        }
    }

    /**
     * ID under which every notification of this class is shown.
     */
    private static final int NOTIFY_ID = 528;


    /***
     * Sends the notification with general title.
     *
     * @param context The context.
     * @param title The title (subject) of notification to show.
     * @param message The message to notify.
     * @param intent The pending intent to launch when notification is tapped.
     * @param driverArrived The control variable to define if this is notification for driver arrived or not.
     */
    public static void sendPushNotification(@NonNull final Context context, @NonNull final String title,
                                                     @NonNull final String message, @Nullable final PendingIntent intent, final boolean driverArrived) {

        // The flag selects both the sound and the channel.
        if (driverArrived) {
            sendDriverArrivedNotification(context, title, message, intent);
        } else {
            sendDefaultNotification(context, title, message, intent);
        }
    }


    /***
     * Sends the notification using default sound.
     *
     * @param context The context.
     * @param title The title (subject) of notification to show.
     * @param message The message to notify.
     * @param intent The pending intent to launch when notification is tapped.
     */
    private static void sendDefaultNotification(@NonNull final Context context, @NonNull final String title,
                                         @NonNull final String message, @Nullable final PendingIntent intent) {

        // On API 26+ the channel's sound and importance apply and setSound/setPriority here are
        // ignored; they only matter below API 26.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_small_notification_taxi)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources()
                        ,R.mipmap.ic_launcher))
                .setContentTitle(title)

                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setColorized(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // On API 26+ the channel must exist before notify or the notification is not shown.
        // Recreating an existing channel keeps its first sound and importance and updates only the
        // name and description.
        setupDefaultChannel(context);

        final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        // Both notification kinds share NOTIFY_ID, so whichever is posted last replaces the one
        // still shown instead of stacking.
        nm.notify(NOTIFY_ID, mBuilder.build());
    }


    /***
     * Sends the notification using the driver arrived sound.
     *
     * @param context The context.
     * @param title The title (subject) of notification to show.
     * @param message The message to notify.
     * @param intent The pending intent to launch when notification is tapped.
     */
    private static void sendDriverArrivedNotification(@NonNull final Context context, @NonNull final String title,
                                                @NonNull final String message, @Nullable final PendingIntent intent) {

        // Set the alarm sound.
        final Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.driver_arrived);


        // The id must match setupDriverChannel, because on API 26+ the custom sound comes from
        // that channel.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.driver_notification_channel_id))
                .setSmallIcon(R.drawable.ic_small_notification_taxi)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources()
                        ,R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setSound(alarmSound)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setColorized(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        setupDriverChannel(context);

        final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.notify(NOTIFY_ID, mBuilder.build());
    }


    /***
     * Sets the channel for the driver notification.
     *
     * @param context Used here to supply the resource paths.
     */
    private static void setupDriverChannel(final @NonNull Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final String channelId = context.getString(R.string.driver_notification_channel_id);
            final String name = context.getString(R.string.driver_channel_name);
            final int importance = NotificationManager.IMPORTANCE_HIGH;

            // Sound, lights, vibration and importance are fixed when the channel is first created.
            // Changing driver_arrived or these settings later only takes effect on existing
            // installs under a new channel id.
            final NotificationChannel channel = new NotificationChannel(channelId, name, importance);

            // Set the alarm sound.
            final Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.driver_arrived);
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // Configure the notification channel.
            final String description = context.getString(R.string.driver_channel_description);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setSound(alarmSound, audioAttributes);
            channel.enableVibration(true);

            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }


    /***
     * Sets the channel for the default notification.
     *
     * @param context The context to supply the string resources.
     */
    private static void setupDefaultChannel(final @NonNull Context context) {
        // The same creation rules apply as for the driver channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final String channelId = context.getString(R.string.default_notification_channel_id);
            final String name = context.getString(R.string.default_channel_name);
            final int importance = NotificationManager.IMPORTANCE_HIGH;

            final NotificationChannel channel = new NotificationChannel(channelId, name, importance);

            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // Configure the notification channel.
            final String description = context.getString(R.string.default_channel_description);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
            channel.enableVibration(true);

            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }




   public static void unregister(final Context context, String regId) {
        String serverUrl = AmberApp.getSettings().getServerUrl() + APIURL.UPDATE_NOTIFICATION_ID;
        Map<String, String> params = new HashMap<String, String>();
        params.put(APIURL.Params.KEY_NOTIFICATION_DEV_ID, "");
        params.put(APIURL.Params.KEY_UUID, AmberApp.getSettings().obtainUuid());
        params.put(APIURL.Params.KEY_TAXI_COMPANY_ID, AmberApp.getSettings().getTaxiCompanyId());
        try {
            post(serverUrl, params);
        } catch (IOException e) {
            Log.e(TAG, "Failed to unregister", e);
        }
        // The flag is cleared even when the server was not reached.
        GCMRegistrar.setRegisteredOnServer(context, false);
    }
}

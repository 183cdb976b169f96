/*
 * Receives push messages and registration callbacks from the GCM client library, and turns each
 * incoming message into a stored record plus a system notification. onMessage first reads the
 * message from the additional_info JSON extra with Gson and otherwise builds it from flat intent
 * extras. It then hands the message to SaveToDbAndVisualizeNotificationAsyncTask, which updates
 * booking state and inserts the message off the main thread; onPostExecute then builds the
 * notification. generateNotification picks the activity that opens on tap from the message's push
 * action. A separate static helper schedules a reminder through AlarmManager for later delivery by
 * ReminderService.
 */
package uk.co.beldanor.lib;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import timber.log.Timber;

import uk.co.beldanor.lib.activities.MessageActivity;
import uk.co.beldanor.lib.activities.ReceiptActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.NotificationMessage;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.gcm.PushAction;
import uk.co.beldanor.lib.gcm.PushNotificationType;
import uk.co.beldanor.lib.services.ReminderService;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;

public class NotificationIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    /**
     * Extra wait added to the requested alarm time, in milliseconds: 10 × 60 × 1000 = 600000,
     * which is ten minutes.
     */
    private static final int DELAY = 10 * 60 * 1000;
    private static final int NOTIFY_ID = 528;

    /**
     * Passes the sender id from the app settings to the base service constructor, so AmberApp
     * settings must be available whenever the system creates this service.
     */
    public NotificationIntentService() {
        super(AmberApp.getSettings().getGCMSender());
    }

    /**
     * A null message is ignored. Otherwise this builds the intent that opens on tap and posts it
     * through AmberGCMUtilites. The title falls back to the app name, and the body is HTML
     * converted to plain text.
     */
    private void generateNotification(Context context, NotificationMessage message) {

        PendingIntent resultPendingIntent;
        String defText = context.getString(R.string.app_name);
        if (message == null) {
            return;
        }
        // Relies on every message carrying a type; the fallback path in onMessage sets UNKNOWN for
        // the old flat format. Any action other than SHOW_RECEIPT opens MessageActivity.
        if (message.getType().getAction() != PushAction.SHOW_RECEIPT) {
            Intent resultIntent = MessageActivity.getIntent(message.getDbId());
            // CLEAR_TOP together with SINGLE_TOP reuses an instance already at the top and clears
            // activities above it, instead of stacking a second copy.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("fromNotification", true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // The back stack is built from the parent declared for MessageActivity, so Back from
            // the opened screen leads into the app rather than out of it.
            stackBuilder.addParentStack(MessageActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
            // extras with this message's ids.
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // The two branches differ only in the last argument: driver-arrived messages pass
            // true, all others false.
            if (message.getType() == PushNotificationType.DRIVER_ARRIVED) {
                AmberGCMUtilites.sendPushNotification(context,
                        message.getTitle() != null ? message.getTitle() : defText,
                        Html.fromHtml(message.getMessage()).toString(),
                        resultPendingIntent,
                        true);
            } else {
                AmberGCMUtilites.sendPushNotification(context,
                        message.getTitle() != null ? message.getTitle() : defText,
                        Html.fromHtml(message.getMessage()).toString(),
                        resultPendingIntent,
                        false);
            }
        } else {
            // Receipt messages open ReceiptActivity with the same flags, extra and back-stack
            // setup as the message branch.
            Intent resultIntent = ReceiptActivity.getIntent(message.getDbId());
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("fromNotification", true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(ReceiptActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            AmberGCMUtilites.sendPushNotification(context,
                    message.getTitle() != null ? message.getTitle() : defText,
                    Html.fromHtml(message.getMessage()).toString(),
                    resultPendingIntent,
                    false);
        }
    }

    /**
     * Schedules a one-shot RTC alarm that starts ReminderService with the app name as title, the
     * given text and the booking reference. The alarm time is when plus DELAY; for example, when =
     * 1000000 gives 1600000 ms of wall-clock time. RTC does not wake a sleeping device, so
     * delivery can wait for the next wake. Because the pending intent uses request code 0 and
     * FLAG_UPDATE_CURRENT, a second call replaces the earlier scheduled reminder rather than
     * adding another.
     */
    public static void generateNotificationInTime(Context context, String message, long when, String bookingReference) {
        String title = context.getString(R.string.app_name);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderService.class);
        intent.putExtra("title", title);
        intent.putExtra("text", message);
        intent.putExtra("bookingRef", bookingReference);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC, when + DELAY, pIntent);
    }

    /**
     * This is a non-static inner class so that it can call the service's generateNotification.
     * doInBackground applies booking state changes and inserts the message. onPostExecute posts
     * the notification only when the insert returned a message with a non-negative db id.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public class SaveToDbAndVisualizeNotificationAsyncTask extends AsyncTask<NotificationMessage, Void, NotificationMessage> {

        private final String LOG_TAG = SaveToDbAndVisualizeNotificationAsyncTask.class.getSimpleName();

        private final Context mContext;

        public SaveToDbAndVisualizeNotificationAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected NotificationMessage doInBackground(NotificationMessage... params) {
            // Only the first argument is used; any further messages passed to execute are ignored.
            if (params != null) {
                NotificationMessage message = params[0];
                if (message != null) {
                    // Cancel and complete messages first update the matching stored booking by
                    // reference; the message itself is still stored afterwards.
                    if (PushNotificationType.BOOKING_CANCEL.equals(message.getType())) {
                        AmberDataHelper.markBookingCanceled(message.getBookingReference());
                    }

                    if (PushNotificationType.BOOKING_COMPLETE.equals(message.getType())) {
                        AmberDataHelper.markBookingComplete(message.getBookingReference());
                    }

                    // Whatever insertMessage returns is what onPostExecute checks; its db id
                    // decides whether a notification appears.
                    return AmberDataHelper.insertMessage(message);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(NotificationMessage message) {
            super.onPostExecute(message);
            // A null result or negative db id is treated as a failed insert, so neither the
            // notification nor the received signal is produced.
            if (message != null && message.getDbId() >= 0) {
                generateNotification(mContext, message);
                AmberGCMUtilites.notifyNotificationReceived(mContext);
            } else {
                AmberLog.e(LOG_TAG, "savedMessage == null");
            }
        }
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Timber.i(TAG, "Device registered");
        AmberGCMUtilites.register(context, regId);
        AmberGCMUtilites.notifyGCMRegistrationComplete(context);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Timber.i(TAG, "Device unregistered");
        // Unregistration goes through AmberGCMUtilites only when GCMRegistrar records this device
        // as registered on the server; otherwise the callback is just logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            AmberGCMUtilites.unregister(context, regId);
        } else {
            Timber.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String additionalInfo = intent.getStringExtra("additional_info");
        Timber.i(TAG, "additionalInfo: " + additionalInfo);
        if (additionalInfo != null || intent.getStringExtra("message") != null) {
            try {
                Gson gson = new Gson();
                // Malformed JSON in additional_info also lands in the catch, so such a message is
                // still stored, typed UNKNOWN and filled from the separate extras.
                NotificationMessage message = gson.fromJson(additionalInfo, NotificationMessage.class);
                // Gson gives null without additional_info; the catch then reads the flat extras.
                if (message == null) throw new JsonParseException("No additional_info");
                Timber.i(TAG, "Received message: " + message);

                // The database work runs on the AsyncTask, so onMessage returns without waiting
                // for the insert.
                new SaveToDbAndVisualizeNotificationAsyncTask(context).execute(message);

            } catch (Exception ex) {
                Timber.e(ex);

                // Any extra that is absent from the intent is passed to the constructor as null.
                NotificationMessage message = new NotificationMessage(PushNotificationType.UNKNOWN,
                        intent.getStringExtra("title"),
                        intent.getStringExtra("message"),
                        intent.getStringExtra("car"),
                        intent.getStringExtra("number_plate_label"),
                        intent.getStringExtra("amount"),
                        intent.getStringExtra("cardId"),
                        intent.getStringExtra("booking_reference"));
                Timber.i(TAG, "Received OLD message: " + message);

                new SaveToDbAndVisualizeNotificationAsyncTask(context).execute(message);
            }
        }
    }

    @Override
    protected void onError(Context context, String errorId) {

        // The registration-failure event is logged only when GCMRegistrar shows no registration;
        // the token-update error event is logged for every error.
        if (!GCMRegistrar.isRegistered(getApplicationContext())){
            Analytics.logEvent("PUSH_REGISTRATION_FAIL");
        }
        Analytics.logEvent("ERROR_UPDATING_API_DEVICE_TOKEN");

        Timber.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Timber.i(TAG, "Received recoverable error: " + errorId);
        // Whether to retry is left to the base class decision.
        return super.onRecoverableError(context, errorId);
    }
}

/*
 * Calls NotificationIntentService.onHandleIntent directly with GCM registration and receive
 * intents, against a MockWebServer that becomes the app's server address. Helpers read back the
 * posted form, the last broadcast, the notification posted under id 528, and the activity intent
 * behind that notification's content PendingIntent. This lets each test follow a message from
 * delivery to the screen it opens. Booking rows are written straight into the history table to
 * check how cancel and complete messages flag them. The reminder test follows the alarm path into
 * ReminderService.
 */
package uk.co.beldanor.lib;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import uk.co.beldanor.lib.activities.MessageActivity;
import uk.co.beldanor.lib.activities.ReceiptActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.gcm.PushNotificationType;
import uk.co.beldanor.lib.services.ReminderService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration, push messages and their screens, and the booking reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationIntentServiceTest {

    private Application mApp;
    private MockWebServer mServer;
    /**
     * Built through Robolectric so that onCreate has run. Tests then call onHandleIntent on the
     * test thread rather than through the service's intent queue.
     */
    private NotificationIntentService mService;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new RunAtOnce());
        mApp = RuntimeEnvironment.getApplication();
        mServer = new MockWebServer();
        mServer.start();
        // Every request the service makes goes to this mock server; the /texitxt/ prefix stays in
        // the paths that assertForm checks.
        AmberApp.getSettings().setServerUrl(mServer.url("/texitxt/").toString());
        mService = Robolectric.buildService(NotificationIntentService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void registrationPostsIdAndUnregistrationClearsIt() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"success\":\"1\"}"));
        // Two replies are queued, one for the registration and one for the first unregistration.
        mServer.enqueue(new MockResponse().setBody("{\"success\":\"1\"}"));
        mService.onHandleIntent(registration("registration_id", "ID1"));
        assertForm(mServer.takeRequest(), "ID1");
        assertTrue(GCMRegistrar.isRegisteredOnServer(mApp));
        assertEquals(AmberGCMUtilites.ACTION_GCM_REGISTERED, lastBroadcast());

        mService.onHandleIntent(registration("unregistered", "x"));
        // Unregistration posts the same form with an empty device id.
        assertForm(mServer.takeRequest(), "");
        assertFalse(GCMRegistrar.isRegisteredOnServer(mApp));
        // The flag is already cleared, so this second unregistration sends nothing, and the
        // request count stays at 2.
        mService.onHandleIntent(registration("unregistered", "x"));
        assertEquals(2, mServer.getRequestCount());
    }

    @Test
    public void refusedRegistrationIsRetriedAndLeavesFlagUnset() {
        // Six 500 replies are more than are used. The service stops after five attempts, so one
        // reply is never taken.
        for (int i = 0; i < 6; i++) {
            mServer.enqueue(new MockResponse().setResponseCode(500));
        }
        mService.onHandleIntent(registration("registration_id", "ID1"));
        assertEquals(5, mServer.getRequestCount());
        assertFalse(GCMRegistrar.isRegisteredOnServer(mApp));
    }

    @Test
    public void bookingMessagesUpdateHistoryAndOpenMessageScreen() {
        addBooking("R1");
        addBooking("R2");
        // The HTML markup in the message is removed before display, as the "R1 off" check below
        // shows.
        Notification n = push("{\"type\":\"BOOKING_CANCEL\",\"title\":\"Cancelled\","
                + "\"message\":\"<b>R1</b> off\",\"booking_reference\":\"R1\"}", null);
        // "1,null" means isCanceled was set to 1 while isComplete stayed SQL NULL, because
        // addBooking sets only the reference.
        assertEquals("1,null", flags("R1"));
        assertEquals(mApp.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals(AmberGCMUtilites.ACTION_NEW_NOTIFICATION, lastBroadcast());
        ActivityController<MessageActivity> screen =
                Robolectric.buildActivity(MessageActivity.class, opened(n, MessageActivity.class)).setup();
        assertEquals("Cancelled", text(screen.get(), R.id.txt_title));
        assertEquals("R1 off", text(screen.get(), R.id.txt_message));

        push("{\"type\":\"BOOKING_COMPLETE\",\"message\":\"Done\",\"booking_reference\":\"R2\"}", null);
        // A complete message sets only isComplete, and only on R2; R1 keeps its cancel flag.
        assertEquals("null,1", flags("R2"));
        assertEquals("1,null", flags("R1"));

        // Malformed JSON still produces a notification. The stored message is typed UNKNOWN, and
        // the title falls back to the plain "title" extra.
        n = push("{bad", "Old");
        Intent open = opened(n, MessageActivity.class);
        assertEquals(PushNotificationType.UNKNOWN,
                AmberDataHelper.getMessage(open.getLongExtra(MessageActivity.EXTRA_MESSAGE_ID, -1)).getType());
        // newIntent reuses the open MessageActivity, which checks that the screen redraws from the
        // new intent instead of keeping the first message.
        screen.newIntent(open);
        assertEquals("Old", text(screen.get(), R.id.txt_title));
        // With no additional_info at all, the title also comes from the plain extra.
        screen.newIntent(opened(push(null, "Flat"), MessageActivity.class));
        assertEquals("Flat", text(screen.get(), R.id.txt_title));
    }

    @Test
    public void receiptAndDriverMessagesUseTheirScreenAndChannel() {
        Notification n = push("{\"type\":\"RECEIPT\",\"title\":\"Receipt\",\"message\":\"Thanks\","
                + "\"amount\":\"9.50\",\"car\":\"Saloon\",\"number_plate_label\":\"AB12 CDE\"}", null);
        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class,
                opened(n, ReceiptActivity.class)).setup().get();
        assertEquals("Receipt", text(receipt, R.id.txt_title));
        assertEquals("Thanks", text(receipt, R.id.txt_message));
        assertEquals("9.50", text(receipt, R.id.txt_amount));
        assertEquals("Saloon", text(receipt, R.id.txt_car));
        assertEquals("AB12 CDE", text(receipt, R.id.txt_number_plate));

        n = push("{\"type\":\"DRIVER_ARRIVED\",\"message\":\"Outside\"}", null);
        // Driver arrival uses its own channel. Without a JSON title, the notification title falls
        // back to the app name.
        assertEquals(mApp.getString(R.string.driver_notification_channel_id), n.getChannelId());
        assertEquals(mApp.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        opened(n, MessageActivity.class);
    }

    @Test
    public void reminderAlarmStartsServiceThatNotifies() {
        // After two calls only one alarm is left, so the second call replaces the first rather
        // than adding a second alarm.
        NotificationIntentService.generateNotificationInTime(mApp, "Old", 5000L, "R0");
        NotificationIntentService.generateNotificationInTime(mApp, "Taxi soon", 9000L, "R1");
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The trigger is the given time plus ten minutes: 9000 + 600000 = 609000 ms.
        assertEquals(9000L + 10 * 60 * 1000, alarms.get(0).getTriggerAtMs());
        Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(ReminderService.class.getName(), intent.getComponent().getClassName());
        assertEquals("Taxi soon", intent.getStringExtra("text"));
        assertEquals("R1", intent.getStringExtra("bookingRef"));

        // Starts the service with the alarm's saved intent, just as the alarm would when it fires.
        Robolectric.buildService(ReminderService.class, intent).create().startCommand(0, 1);
        Notification n = notification();
        assertEquals(mApp.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Taxi soon", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    private Intent registration(String key, String value) {
        return new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra(key, value);
    }

    private void assertForm(RecordedRequest request, String deviceId) {
        assertEquals("/texitxt/private/mobileapp/updatenotificationdeviceid", request.getPath());
        // The form fields are compared as a set, so their order in the body does not matter. The
        // uuid comes from the settings, and taxiCompanyId is 1.
        assertEquals(new HashSet<String>(Arrays.asList("notificationDeviceId=" + deviceId,
                "uuid=" + AmberApp.getSettings().obtainUuid(), "taxiCompanyId=1")),
                new HashSet<String>(Arrays.asList(request.getBody().readUtf8().split("&"))));
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // Throws an index error if nothing has been broadcast yet.
        return sent.get(sent.size() - 1).getAction();
    }

    private Notification push(String json, String flatTitle) {
        mService.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE)
                .putExtra("additional_info", json).putExtra("title", flatTitle).putExtra("message", "m"));
        // Runs the work the service posted to the main thread, such as AsyncTask completion,
        // before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        return notification();
    }

    private Notification notification() {
        // Every notification in these tests is posted under id 528, so each call returns the most
        // recent one.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(528);
    }

    private Intent opened(Notification n, Class<?> screen) {
        // A content intent may carry a back stack of intents; the last one is the screen that is
        // actually shown.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        Intent open = intents[intents.length - 1];
        assertEquals(screen.getName(), open.getComponent().getClassName());
        return open;
    }

    private void addBooking(String reference) {
        ContentValues values = new ContentValues();
        values.put("reference", reference);
        DataBaseHelper.getDB().insert("history", null, values);
    }

    private String flags(String reference) {
        Cursor c = DataBaseHelper.getDB().rawQuery(
                "SELECT isCanceled, isComplete FROM history WHERE reference = ?", new String[]{reference});
        c.moveToFirst();
        // getString returns null for a NULL column, which concatenation turns into the text
        // "null".
        String flags = c.getString(0) + "," + c.getString(1);
        c.close();
        return flags;
    }

    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Tests the booking details screen. Each test inserts a history row, loads it back as a Booking,
 * and launches the activity with it as the "booking_item" extra. A MockWebServer dispatcher
 * answers each endpoint by name from mBodies and returns 500 for a name without a body. Tests
 * change or remove these replies mid-test to steer registration polling, cancelling and vehicle
 * location. AsyncTasks run inline, and the paused main looper is advanced a minute at a time to
 * make polls due.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.RunAtOnce;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.UiUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookingDetailsActivityTest {

    /**
     * The endpoint name of the registration lookup. setUp seeds it with "-1", which the screen
     * shows as not assigned.
     */
    private static final String REG = "retrievebookingreference";
    /**
     * A fixed epoch time in milliseconds, so the booked-for text can be compared with
     * UiUtils.convertDate of the same value.
     */
    private static final long TIME = 1700000000000L;
    private final MockWebServer mServer = new MockWebServer();
    /**
     * A concurrent map, because the dispatcher reads it on the server's thread while tests write
     * to it on the test thread.
     */
    private final Map<String, String> mBodies = new ConcurrentHashMap<String, String>();
    /**
     * Row id of the last inserted booking; booking() reloads that row to see changes the screen
     * wrote to the database.
     */
    private long mId;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new RunAtOnce());
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = mBodies.get(name(request));
                // A missing body makes the server answer 500, which drives the app's failure path.
                return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body);
            }
        });
        mServer.start();
        AmberApp.getSettings().setServerUrl(mServer.url("/texitxt/").toString());
        mBodies.put(REG, "{\"success\":\"1\",\"vehicleRegistration\":\"-1\"}");
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private static String name(RecordedRequest r) {
        // For example, /texitxt/private/mobileapp/cancelbooking becomes "cancelbooking".
        return r.getRequestUrl().encodedPath().replace("/texitxt/private/mobileapp/", "");
    }

    private RecordedRequest take(String name) throws Exception {
        RecordedRequest r;
        do {
            // Skips requests to other endpoints. If no request arrives within a second, r is null
            // and name(r) throws, which fails the test.
            r = mServer.takeRequest(1, TimeUnit.SECONDS);
        } while (!name(r).equals(name));
        return r;
    }

    private BookingDetailsActivity open(long time, String car, int canceled, int complete) {
        ContentValues v = new ContentValues();
        v.put("reference", "R1");
        v.put("address", "1 High St");
        v.put("postCode", "AB1 2CD");
        v.put("bookingTime", time);
        v.put("carReg", car);
        v.put("passengers", 3);
        v.put("isCanceled", canceled);
        v.put("isComplete", complete);
        // Each call inserts a new row, so a test that opens the screen twice gets two rows with
        // reference R1, and mId points to the newer one.
        mId = DataBaseHelper.getDB().insert("history", null, v);
        return Robolectric.buildActivity(BookingDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BookingDetailsActivity.class).putExtra("booking_item", booking())).setup().get();
    }

    private Booking booking() {
        return AmberDataHelper.getBookingFromDataBase(mId);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertShown(Activity a, boolean hint, boolean stamp, boolean cancel, boolean car) {
        int[] ids = {R.id.txt_hint, R.id.img_stamp_cancel, R.id.btn_cancel, R.id.btn_where_is, R.id.btn_call_driver};
        // The where-is and call-driver buttons share the car flag, because they appear only
        // together.
        boolean[] shown = {hint, stamp, cancel, car, car};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], a.findViewById(ids[i]).getVisibility() == View.VISIBLE);
        }
    }

    private void idleMinute() {
        // Moves the paused looper's clock on by a minute and runs the delayed posts that come due.
        // The polling tests need a poll due within that minute.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    private void cancel(Activity a) {
        a.findViewById(R.id.btn_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void showsLiveBooking() {
        BookingDetailsActivity a = open(TIME, "-1", 0, 0);
        assertEquals("1 High St", text(a, R.id.txt_address));
        assertEquals("AB1 2CD", text(a, R.id.txt_post_code));
        assertEquals("R1", text(a, R.id.txt_reference));
        assertEquals(UiUtils.convertDate(TIME, a), text(a, R.id.txt_booked_for));
        // A carReg of "-1" shows the same text as a null registration in the other tests.
        assertEquals("Not assigned yet", text(a, R.id.txt_car_reg));
        assertEquals("3 passengers", text(a, R.id.txt_passengers));
        assertShown(a, false, false, true, false);
    }

    @Test
    public void cancelledAndCompleteBookingsShowStateAndNeverPoll() {
        BookingDetailsActivity a = open(TIME, "AB12 CDE", 1, 0);
        assertEquals("This booking has been cancelled", text(a, R.id.txt_hint));
        assertShown(a, true, true, false, false);
        // The completed booking with time 0 leaves the booked-for line INVISIBLE, so it still
        // takes its space rather than being GONE.
        a = open(0, "AB12 CDE", 0, 1);
        assertShown(a, false, false, false, false);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.txt_booked_for).getVisibility());
        idleMinute();
        // Zero requests means neither the cancelled nor the completed booking makes a lookup, even
        // though the cancelled one has a car.
        assertEquals(0, mServer.getRequestCount());
    }

    @Test
    public void pollsUntilRegistrationArrives() throws Exception {
        BookingDetailsActivity a = open(TIME, null, 0, 0);
        // The first lookup goes out when the screen opens, with the booking reference as a query
        // parameter.
        assertEquals("R1", take(REG).getRequestUrl().queryParameter("reference"));
        mBodies.put(REG, "{\"success\":\"1\",\"vehicleRegistration\":\"AB12 CDE\"}");
        idleMinute();
        assertEquals("AB12 CDE", text(a, R.id.txt_car_reg));
        // The registration that was found is also written back to the history row, not only shown
        // on screen.
        assertEquals("AB12 CDE", booking().getCarRegPlateLabel());
        assertShown(a, false, false, true, true);
        int n = mServer.getRequestCount();
        idleMinute();
        // Once the registration is known, polling stops, and no request follows in the next
        // minute.
        assertEquals(n, mServer.getRequestCount());
    }

    @Test
    public void unassignedOrFailedLookupKeepsPolling() {
        BookingDetailsActivity a = open(TIME, null, 0, 0);
        int n = mServer.getRequestCount();
        idleMinute();
        assertTrue(mServer.getRequestCount() > n);
        // Without a body the server answers 500. A failed lookup keeps polling and changes nothing
        // that is stored.
        mBodies.remove(REG);
        n = mServer.getRequestCount();
        idleMinute();
        assertTrue(mServer.getRequestCount() > n);
        assertFalse(booking().isCarRegExist());
        assertEquals("Not assigned yet", text(a, R.id.txt_car_reg));
    }

    @Test
    public void cancelMarksBookingCancelled() throws Exception {
        mBodies.put("cancelbooking", "{\"success\":\"1\"}");
        BookingDetailsActivity a = open(TIME, null, 0, 0);
        a.findViewById(R.id.btn_cancel).performClick();
        // The dialog from this first click stays open. cancel() clicks again, so two dialogs exist
        // at once.
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        cancel(a);
        RecordedRequest r = take("cancelbooking");
        assertEquals("POST", r.getMethod());
        // A cancel is sent as a POST form that carries the reference.
        assertTrue(r.getBody().readUtf8().contains("reference=R1"));
        assertTrue(booking().isCanceled);
        assertShown(a, true, true, false, false);
        // A double tap opened two dialogs; confirming the other one too runs a new request.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        take("cancelbooking");
    }

    @Test
    public void refusedCancelShowsServerErrorAndClosesOnOk() {
        mBodies.put("cancelbooking", "{\"success\":\"0\",\"description\":\"Too late\"}");
        BookingDetailsActivity a = open(TIME, null, 0, 0);
        cancel(a);
        // A refused cancel finishes the details screen and starts ErrorActivity with the server's
        // description; the booking is not marked cancelled.
        assertTrue(a.isFinishing());
        assertFalse(booking().isCanceled);
        ErrorActivity e = Robolectric.buildActivity(ErrorActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Too late", text(e, R.id.txt_error_message));
        assertEquals("Message from the taxi company", text(e, R.id.ab_title));
        e.findViewById(R.id.btn_ok).performClick();
        assertTrue(e.isFinishing());
    }

    @Test
    public void tracksAndCallsAssignedCar() throws Exception {
        mBodies.put("locatevehicle", "{\"success\":\"1\",\"vehicleRegistration\":\"AB12 CDE\",\"latitude\":51.5,\"longitude\":-0.12}");
        BookingDetailsActivity a = open(TIME, "AB12 CDE", 0, 0);
        a.findViewById(R.id.btn_call_driver).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:01632960000", call.getDataString());
        a.findViewById(R.id.btn_where_is).performClick();
        Intent track = shadowOf(a).getNextStartedActivity();
        assertEquals(TrackMyCarActivity.class.getName(), track.getComponent().getClassName());
        TrackMyCarActivity t = Robolectric.buildActivity(TrackMyCarActivity.class, track).setup().get();
        assertEquals("R1", take("locatevehicle").getRequestUrl().queryParameter("reference"));
        // The coordinates are shown to five decimals: 51.5 becomes 51.50000 and -0.12 becomes
        // -0.12000.
        assertEquals("AB12 CDE is at 51.50000, -0.12000", text(t, R.id.txt_car_location));
        mBodies.remove("locatevehicle");
        t = Robolectric.buildActivity(TrackMyCarActivity.class, track).setup().get();
        // Removing the body makes the lookup fail with 500, and the screen then shows the generic
        // error text.
        assertEquals("Something went wrong, please try again", text(t, R.id.txt_car_location));
    }
}

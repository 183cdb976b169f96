/*
 * Tests the bookings list screen against a MockWebServer with queued replies, with the history
 * table emptied before each test. Rows are added straight to the table. deleteFirstRow
 * long-presses the first row, runs the first action-mode menu item, confirms, and returns the
 * follow-up dialog. That dialog's title shows whether the booking will be cancelled on the server
 * or deleted only locally. ok() confirms the latest dialog and idles the main looper so the
 * results reach the UI.
 */
package uk.co.beldanor.lib.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;


import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.RunAtOnce;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.entities.Booking;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyBookingsActivityTest {

    private final MockWebServer mServer = new MockWebServer();
    private MyBookingsActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new RunAtOnce());
        mServer.start();
        AmberApp.getSettings().setServerUrl(mServer.url("/texitxt/").toString());
        // Emptying history keeps rows from other tests out of the list, so the child positions
        // below are predictable.
        DataBaseHelper.getDB().delete("history", null, null);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    /**
     * Returns the row id, so tests can later check that the row is gone.
     */
    private static long add(String reference, long time, int canceled) {
        ContentValues v = new ContentValues();
        v.put("reference", reference);
        v.put("bookingTime", time);
        v.put("isCanceled", canceled);
        return DataBaseHelper.getDB().insert("history", null, v);
    }

    private ListView open() {
        mActivity = Robolectric.buildActivity(MyBookingsActivity.class).setup().get();
        return mActivity.getListView();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private AlertDialog deleteFirstRow() {
        ListView list = open();
        // Calls the long-click listener directly with row 0, which starts the action mode the
        // activity stores in mMode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Item 0 of the action-mode menu serves as the delete action.
        mActivity.mMode.getMenu().performIdentifierAction(mActivity.mMode.getMenu().getItem(0).getItemId(), 0);
        // This confirms the first dialog; the dialog returned is the next one, which asks to
        // cancel or delete.
        ok();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsNewestFirstAndTapOpensDetails() {
        add("R1", 1000, 0);
        add("R3", 3000, 0);
        add("R2", 2000, 0);
        ListView list = open();
        for (int i = 0; i < 3; i++) {
            TextView reference = (TextView) list.getChildAt(i).findViewById(R.id.txt_reference);
            // The rows were inserted as R1, R3, R2 but are shown as R3, R2, R1, so the list is
            // ordered by booking time with the newest first, not by insertion order.
            assertEquals("R" + (3 - i), reference.getText().toString());
        }
        shadowOf(list).performItemClick(1);
        Intent details = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(BookingDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The tapped row's Booking is passed to the details screen as the "booking_item"
        // parcelable.
        assertEquals("R2", ((Booking) details.getParcelableExtra("booking_item")).reference);
    }

    @Test
    public void deleteCancelsLiveBookingOnServer() throws Exception {
        long id = add("R1", 1000, 0);
        mServer.enqueue(new MockResponse().setBody("{\"success\":\"1\"}"));
        assertEquals("Cancel booking", shadowOf(deleteFirstRow()).getTitle().toString());
        // This second confirmation sends the cancel POST.
        ok();
        RecordedRequest r = mServer.takeRequest();
        assertEquals("POST /texitxt/private/mobileapp/cancelbooking HTTP/1.1", r.getRequestLine());
        assertTrue(r.getBody().readUtf8().contains("reference=R1"));
        // After a successful cancel, the row is removed from the database, not just flagged.
        assertNull(AmberDataHelper.getBookingFromDataBase(id));
        assertEquals(0, mActivity.getListView().getCount());
        assertEquals("Your booking has been cancelled.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deleteRemovesCancelledBookingLocally() {
        long id = add("R1", 1000, 1);
        assertEquals("Delete booking", shadowOf(deleteFirstRow()).getTitle().toString());
        ok();
        assertNull(AmberDataHelper.getBookingFromDataBase(id));
        assertEquals(0, mActivity.getListView().getCount());
        assertEquals("The booking has been deleted", ShadowToast.getTextOfLatestToast());
        // A booking that is already cancelled is deleted without contacting the server.
        assertEquals(0, mServer.getRequestCount());
    }

    @Test
    public void refusedOrDeclinedCancelKeepsBooking() {
        long id = add("R1", 1000, 0);
        mServer.enqueue(new MockResponse().setBody("{\"success\":\"0\",\"description\":\"Too late\"}"));
        deleteFirstRow();
        ok();
        // The server's refusal text reaches ErrorActivity through EXTRA_MESSAGE, and the row is
        // kept.
        assertEquals("Too late", shadowOf(mActivity).getNextStartedActivity().getStringExtra(ErrorActivity.EXTRA_MESSAGE));
        assertNotNull(AmberDataHelper.getBookingFromDataBase(id));
        // Declining the second dialog sends nothing, so the count stays at the one refused cancel.
        deleteFirstRow().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, mServer.getRequestCount());
    }
}

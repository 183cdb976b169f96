/*
 * Gives static access to the history and messages tables through the shared database from
 * DataBaseHelper.getDB. Bookings are read and deleted by row id, and flagged canceled or complete
 * by row id or booking reference. Flags are only ever set to 1. Messages are inserted column by
 * column and read back into a NotificationMessage that carries its row id.
 */
package uk.co.beldanor.lib.db;

import android.content.ContentValues;
import android.database.Cursor;

import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.NotificationMessage;
import uk.co.beldanor.lib.gcm.PushNotificationType;

/**
 * Reads and writes the "history" and "messages" tables.
 */
public class AmberDataHelper {

    private static final String HISTORY = "history";
    private static final String MESSAGES = "messages";
    /**
     * Selections use ? placeholders, and the value goes in the string array, so it is bound rather
     * than pasted into the SQL.
     */
    private static final String BY_ID = "_id = ?";
    private static final String BY_REFERENCE = "reference = ?";

    /**
     * The stored booking with this row id, or null when there is none.
     */
    public static Booking getBookingFromDataBase(long id) {
        Cursor c = DataBaseHelper.getDB().query(HISTORY, null, BY_ID, args(id), null, null, null);
        try {
            // The Booking copies the current row, so it stays usable after the cursor is closed
            // below.
            return c.moveToFirst() ? new Booking(c) : null;
        } finally {
            c.close();
        }
    }

    public static void deleteBookingFromHistory(long id) {
        DataBaseHelper.getDB().delete(HISTORY, BY_ID, args(id));
    }

    public static void markBookingCanceled(long id) {
        setFlag("isCanceled", BY_ID, args(id));
    }

    public static void markBookingCanceled(String reference) {
        // A reference may match several rows, and every matching row is flagged; when no row
        // matches, nothing changes.
        setFlag("isCanceled", BY_REFERENCE, new String[]{reference});
    }

    public static void markBookingComplete(String reference) {
        setFlag("isComplete", BY_REFERENCE, new String[]{reference});
    }

    /**
     * Stores the message and returns it with its new row id as dbId (-1 when the insert failed).
     */
    public static NotificationMessage insertMessage(NotificationMessage message) {
        ContentValues values = new ContentValues();
        // Stored as the enum name. getType never returns null and falls back to UNKNOWN, so
        // getMessage's valueOf can read the name back.
        values.put("type", message.getType().name());
        values.put("title", message.getTitle());
        values.put("message", message.getMessage());
        values.put("car", message.getCar());
        values.put("numberPlateLabel", message.getNumberPlateLabel());
        values.put("amount", message.getAmount());
        values.put("cardId", message.getCardId());
        values.put("bookingReference", message.getBookingReference());
        message.setDbId(DataBaseHelper.getDB().insert(MESSAGES, null, values));
        return message;
    }

    /**
     * The stored message with this row id, or null when there is none.
     */
    public static NotificationMessage getMessage(long id) {
        Cursor c = DataBaseHelper.getDB().query(MESSAGES, null, BY_ID, args(id), null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            NotificationMessage message = new NotificationMessage(
                    PushNotificationType.valueOf(c.getString(c.getColumnIndexOrThrow("type"))),
                    c.getString(c.getColumnIndexOrThrow("title")),
                    c.getString(c.getColumnIndexOrThrow("message")),
                    c.getString(c.getColumnIndexOrThrow("car")),
                    c.getString(c.getColumnIndexOrThrow("numberPlateLabel")),
                    c.getString(c.getColumnIndexOrThrow("amount")),
                    c.getString(c.getColumnIndexOrThrow("cardId")),
                    c.getString(c.getColumnIndexOrThrow("bookingReference")));
            // The row id is not read from the cursor; the queried id is set instead.
            message.setDbId(id);
            return message;
        } finally {
            c.close();
        }
    }

    private static void setFlag(String column, String where, String[] whereArgs) {
        ContentValues values = new ContentValues();
        // The column is set to 1, which Booking reads as true; no method here sets it back to 0.
        values.put(column, 1);
        DataBaseHelper.getDB().update(HISTORY, values, where, whereArgs);
    }

    private static String[] args(long id) {
        // Selection arguments are strings, so the id is converted; for example, 42 becomes {"42"}.
        return new String[]{String.valueOf(id)};
    }
}

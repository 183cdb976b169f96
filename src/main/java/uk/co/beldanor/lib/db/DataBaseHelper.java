package uk.co.beldanor.lib.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import uk.co.beldanor.lib.app.AmberApp;

/**
 * Opens the app's database: the booking history and the received push messages.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "amber.db";
    private static final int DB_VERSION = 1;

    private static SQLiteDatabase sDatabase;

    private DataBaseHelper() {
        super(AmberApp.getInstance(), DB_NAME, null, DB_VERSION);
    }

    /**
     * The writable database, opened on first use and kept open for the life of the process.
     */
    public static synchronized SQLiteDatabase getDB() {
        if (sDatabase == null) {
            sDatabase = new DataBaseHelper().getWritableDatabase();
        }
        return sDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, reference TEXT, address TEXT,"
                + " postCode TEXT, bookingTime INTEGER, carReg TEXT, passengers INTEGER, vehicleTypeName TEXT,"
                + " isCanceled INTEGER, isComplete INTEGER)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, title TEXT, message TEXT,"
                + " car TEXT, numberPlateLabel TEXT, amount TEXT, cardId TEXT, bookingReference TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

/*
 * Holds one booking from the history table and passes it between screens as a Parcelable. It is
 * built from the current row of a cursor or from a Parcel, and writeToParcel and the Parcel
 * constructor must use the same field order. The car registration is the only field written back
 * to the database, through updateCarReg. The label methods treat an empty or "-1" registration as
 * not assigned.
 */
package uk.co.beldanor.lib.db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.DataBaseHelper;

/**
 * One row of the "history" table.
 */
public class Booking implements Parcelable {

    public long _id;
    public String reference;
    public String address;
    public String postCode;
    public long bookingTime;
    public boolean isCanceled;
    public boolean isComplete;
    private String mCarReg;
    private int mPassengers;
    private String mVehicleTypeName;

    /**
     * Reads the cursor's current row.
     */
    public Booking(Cursor c) {
        _id = c.getLong(c.getColumnIndexOrThrow("_id"));
        reference = c.getString(c.getColumnIndexOrThrow("reference"));
        address = c.getString(c.getColumnIndexOrThrow("address"));
        postCode = c.getString(c.getColumnIndexOrThrow("postCode"));
        bookingTime = c.getLong(c.getColumnIndexOrThrow("bookingTime"));
        mCarReg = c.getString(c.getColumnIndexOrThrow("carReg"));
        mPassengers = c.getInt(c.getColumnIndexOrThrow("passengers"));
        mVehicleTypeName = c.getString(c.getColumnIndexOrThrow("vehicleTypeName"));
        // Only the stored value 1 reads as true; 0 or any other value reads as false.
        isCanceled = c.getInt(c.getColumnIndexOrThrow("isCanceled")) == 1;
        isComplete = c.getInt(c.getColumnIndexOrThrow("isComplete")) == 1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one needs the
     * same change to the other.
     */
    private Booking(Parcel in) {
        _id = in.readLong();
        reference = in.readString();
        address = in.readString();
        postCode = in.readString();
        bookingTime = in.readLong();
        mCarReg = in.readString();
        mPassengers = in.readInt();
        mVehicleTypeName = in.readString();
        isCanceled = in.readInt() == 1;
        isComplete = in.readInt() == 1;
    }

    /**
     * A registration is assigned unless it is empty or the server's "-1".
     */
    public boolean isCarRegExist() {
        return !TextUtils.isEmpty(mCarReg) && !"-1".equals(mCarReg);
    }

    /**
     * The registration, or "Not assigned yet" while the booking has none.
     */
    public String getCarRegPlateLabel() {
        // The fallback text comes from the application instance, which AmberApp sets in onCreate.
        return isCarRegExist() ? mCarReg : AmberApp.getInstance().getString(R.string.lb_car_not_assigned);
    }

    /**
     * Keeps the registration here and in this booking's history row.
     */
    public void updateCarReg(String carReg) {
        mCarReg = carReg;
        ContentValues values = new ContentValues();
        values.put("carReg", carReg);
        // Updates only the row with this _id; when no row has it, the field changes but nothing is
        // stored.
        DataBaseHelper.getDB().update("history", values, "_id = ?", new String[]{String.valueOf(_id)});
    }

    public int getPassengers() {
        return mPassengers;
    }

    public String getVehicleTypeName() {
        return mVehicleTypeName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(_id);
        out.writeString(reference);
        out.writeString(address);
        out.writeString(postCode);
        out.writeLong(bookingTime);
        out.writeString(mCarReg);
        out.writeInt(mPassengers);
        out.writeString(mVehicleTypeName);
        // Booleans go out as the ints 1 or 0, matching the == 1 check in the Parcel constructor.
        out.writeInt(isCanceled ? 1 : 0);
        out.writeInt(isComplete ? 1 : 0);
    }

    /**
     * Android uses this to rebuild a Booking from a Parcel and to make typed arrays of it.
     */
    public static final Creator<Booking> CREATOR = new Creator<Booking>() {
        @Override
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }

        @Override
        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };
}

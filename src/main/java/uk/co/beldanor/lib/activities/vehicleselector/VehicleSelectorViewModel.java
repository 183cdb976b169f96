/*
 * Holds the display data for one vehicle option: id, title, type, price range, seat count and
 * feature flags, all fixed at construction, plus a selection flag the selector service changes on
 * the object in place. getFare turns the price pair into a currency string, or null when no price
 * is known. The class is Serializable, and equality covers every field including the selection
 * flag.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.common.base.Preconditions;

public class VehicleSelectorViewModel implements Serializable {

    private final String mId;

    private final String mTitle;

    private final String mVehicleType;

    private final float mMinPrice;

    private final float mMaxPrice;

    private final int mMaxPassengerNumber;

    /**
     * The only mutable field; it starts false and is changed through setVehicleSelected.
     */
    private boolean mVehicleSelected;

    private final boolean mExecutive;

    private final boolean mSaloon;

    private final boolean mWheelchair;

    public VehicleSelectorViewModel(@NonNull String id,
                                    @NonNull String title,
                                    @NonNull String vehicleType,
                                    float minPrice,
                                    float maxPrice,
                                    int maxPassengerNumber,
                                    boolean executive,
                                    boolean saloon,
                                    boolean wheelchair) {

        mId = Preconditions.checkNotNull(id,"id");
        mTitle = Preconditions.checkNotNull(title,"title");
        mVehicleType = Preconditions.checkNotNull(vehicleType,"vehicleType");
        mMinPrice = minPrice;
        mMaxPrice = maxPrice;
        mMaxPassengerNumber = maxPassengerNumber;
        mExecutive = executive;
        mSaloon = saloon;
        mWheelchair = wheelchair;
    }

    @NonNull
    public String getId() {

        return mId;
    }

    @NonNull
    public String getTitle() {

        return mTitle;
    }

    @NonNull
    public String getVehicleType() {

        return mVehicleType;
    }

    /**
     * Get a string representation of a single price or a min-max range.
     * @return fareString, or null when both prices are zero
     */
    @Nullable
    public String getFare(Context context) {

        String fareString = null;

        // Both prices at 0 mean no quote, so null is returned. Example: min 12.5, max 18 gives
        // symbol + "12.50-" + symbol + "18.00"; min and max both 10 give symbol + "10.00"; min 0,
        // max 5 still gives a range.
        if (mMinPrice != 0 || mMaxPrice != 0) {

            // DecimalFormat(String) uses the default locale's symbols, so the decimal separator
            // can be a comma on some devices; the currency symbol comes from a string resource.
            NumberFormat formatter = new DecimalFormat("#0.00");
            String min = formatter.format(mMinPrice);

            if (mMinPrice == mMaxPrice) {

                fareString = context.getString(R.string.currency_symbol) + min;

            } else {

                String max = formatter.format(mMaxPrice);

                fareString = context.getString(R.string.currency_symbol) + min + "-" + context.getString(R.string.currency_symbol) + max;
            }
        }

        return fareString;
    }

    public int getMaxPassengerNumber() {

        return mMaxPassengerNumber;
    }

    public boolean isVehicleSelected() {

        return mVehicleSelected;
    }

    public boolean isExecutive() {

        return mExecutive;
    }

    public boolean isSaloon() {

        return mSaloon;
    }

    public boolean isWheelchair() {

        return mWheelchair;
    }

    public void setVehicleSelected(boolean selected) {

        mVehicleSelected = selected;
    }

    /**
     * mVehicleSelected is part of equals and hashCode, so changing the selection changes equality
     * and the hash. An instance held in a hash-based collection should not be toggled while it is
     * stored there.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;

        } else if (obj == null || getClass() != obj.getClass()) {

            return false;
        }

        final VehicleSelectorViewModel that = (VehicleSelectorViewModel) obj;

        if (Float.compare(that.mMinPrice, mMinPrice) != 0) {

            return false;

        } else if (Float.compare(that.mMaxPrice, mMaxPrice) != 0) {

            return false;

        } else if (mMaxPassengerNumber != that.mMaxPassengerNumber) {

            return false;

        } else if (mExecutive != that.mExecutive) {

            return false;

        } else if (mSaloon != that.mSaloon) {

            return false;

        } else if (mWheelchair != that.mWheelchair) {

            return false;

        } else if (mVehicleSelected != that.mVehicleSelected) {

            return false;

        } else if (mId != null ? !mId.equals(that.mId) : that.mId != null) {

            return false;

        } else if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) {

            return false;

        } else {

            return !(mVehicleType != null ? !mVehicleType.equals(that.mVehicleType) : that.mVehicleType != null);
        }
    }

    @Override
    public int hashCode() {

        int result;
        result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mVehicleType != null ? mVehicleType.hashCode() : 0);
        // Zero prices add 0 to the hash; other values use their IEEE bit pattern, matching the
        // Float.compare test in equals.
        result = 31 * result + (mMinPrice != +0.0f ? Float.floatToIntBits(mMinPrice) : 0);
        result = 31 * result + (mMaxPrice != +0.0f ? Float.floatToIntBits(mMaxPrice) : 0);
        result = 31 * result + mMaxPassengerNumber;
        result = 31 * result + (mExecutive ? 1 : 0);
        result = 31 * result + (mSaloon ? 1 : 0);
        result = 31 * result + (mWheelchair ? 1 : 0);
        result = 31 * result + (mVehicleSelected ? 1 : 0);
        return result;
    }
}

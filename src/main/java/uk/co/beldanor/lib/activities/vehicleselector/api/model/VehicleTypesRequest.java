/*
 * An immutable value that VehicleSelectorActivity.onCreate builds once from its intent extras and
 * passes to the service for loading. Only the destination coordinates may be null.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Parameters of a vehicle types query. The destination is optional.
 */
public class VehicleTypesRequest {

    /**
     * The coordinates are boxed Doubles so they can be passed straight to the Double parameters of
     * the Retrofit methods.
     */
    private final Double mPickupLatitude;

    private final Double mPickupLongitude;

    /**
     * This is null when the trip has no destination, and so is the destination longitude.
     */
    private final Double mDestinationLatitude;

    private final Double mDestinationLongitude;

    private final String mUuid;

    private final String mCompanyId;

    public VehicleTypesRequest(@NonNull Double pickupLatitude,
                               @NonNull Double pickupLongitude,
                               @Nullable Double destinationLatitude,
                               @Nullable Double destinationLongitude,
                               String uuid,
                               String companyId) {

        mPickupLatitude = pickupLatitude;
        mPickupLongitude = pickupLongitude;
        mDestinationLatitude = destinationLatitude;
        mDestinationLongitude = destinationLongitude;
        mUuid = uuid;
        mCompanyId = companyId;
    }

    public Double getPickupLatitude() {

        return mPickupLatitude;
    }

    public Double getPickupLongitude() {

        return mPickupLongitude;
    }

    @Nullable
    public Double getDestinationLatitude() {

        return mDestinationLatitude;
    }

    @Nullable
    public Double getDestinationLongitude() {

        return mDestinationLongitude;
    }

    public String getUuid() {

        return mUuid;
    }

    public String getCompanyId() {

        return mCompanyId;
    }
}

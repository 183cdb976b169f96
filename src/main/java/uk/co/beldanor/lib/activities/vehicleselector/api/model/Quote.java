package uk.co.beldanor.lib.activities.vehicleselector.api.model;

/**
 * Price range quoted for a vehicle type.
 */
public class Quote {

    private float minimumPrice;

    private float maximumPrice;

    public float getMinimumPrice() {

        return minimumPrice;
    }

    public float getMaximumPrice() {

        return maximumPrice;
    }
}

package uk.co.beldanor.lib.activities.vehicleselector.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import uk.co.beldanor.lib.networking.Required;

/**
 * Answer of private/mobileapp/vehicle. An answer without "vehicles" is rejected.
 */
public class VehicleTypesResponse {

    @Required
    @SerializedName("vehicles")
    private List<Vehicle> vehicleList;

    public List<Vehicle> getVehicleList() {

        return vehicleList;
    }
}

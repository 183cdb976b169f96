/*
 * Retrofit interface for the vehicle types endpoint. The two overloads share one GET path: one
 * sends only the pickup, the other also sends the destination. Both return the full Response, so
 * callers can check the HTTP status and error body as well as the parsed VehicleTypesResponse.
 * Each argument becomes a query parameter named by an APIURL.Params constant.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesResponse;
import uk.co.beldanor.lib.networking.APIURL;

/**
 * Vehicle types available for a pickup, with quotes when a destination is given.
 */
public interface VehicleSelectorAPI {

    /**
     * This overload sends only the pickup, uuid and company id, with no destination parameters.
     */
    @GET(APIURL.VEHICLE)
    Observable<Response<VehicleTypesResponse>> getVehicleTypes(@Query(APIURL.Params.KEY_PICKUP_LATITUDE) Double pickupLatitude,
                                                               @Query(APIURL.Params.KEY_PICKUP_LONGITUDE) Double pickupLongitude,
                                                               @Query(APIURL.Params.KEY_UUID) String uuid,
                                                               @Query(APIURL.Params.KEY_TAXI_COMPANY_ID) String companyId);

    @GET(APIURL.VEHICLE)
    Observable<Response<VehicleTypesResponse>> getVehicleTypes(@Query(APIURL.Params.KEY_PICKUP_LATITUDE) Double pickupLatitude,
                                                               @Query(APIURL.Params.KEY_PICKUP_LONGITUDE) Double pickupLongitude,
                                                               @Query(APIURL.Params.KEY_DESTINATION_LATITUDE) Double destinationLatitude,
                                                               @Query(APIURL.Params.KEY_DESTINATION_LONGITUDE) Double destinationLongitude,
                                                               @Query(APIURL.Params.KEY_UUID) String uuid,
                                                               @Query(APIURL.Params.KEY_TAXI_COMPANY_ID) String companyId);
}

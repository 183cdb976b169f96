/*
 * Declares what the vehicle selector needs from its data layer. loadGetVehicleType starts the
 * fetch and emits its states. The list methods emit the current vehicles, either all of them or
 * filtered by passenger count. setVehicleSelected changes the selection and emits the list to
 * redraw, and getSelectedVehicle emits the current choice.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.support.annotation.NonNull;

import java.util.List;

import rx.Observable;

import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

/**
 * Loads the vehicle types and keeps the list, its passenger filter and the selection.
 */
public interface VehicleSelectorService {

    Observable<State> loadGetVehicleType(@NonNull VehicleTypesRequest request);

    Observable<List<VehicleSelectorViewModel>> getVehicleTypesListIfAvailable();

    Observable<List<VehicleSelectorViewModel>> getFilteredVehiclesIfAvailable(@NonNull Integer passengerNumber);

    Observable<List<VehicleSelectorViewModel>> setVehicleSelected(@NonNull VehicleSelectorViewModel selectedVehicle);

    Observable<VehicleSelectorViewModel> getSelectedVehicle();
}

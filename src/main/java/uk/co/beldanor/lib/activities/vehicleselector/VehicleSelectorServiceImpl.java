/*
 * Builds the RxJava streams behind a vehicle picker: it fetches vehicle types for a pickup (and
 * optional destination), turns the loaded response into a list of view models, narrows that list
 * by passenger count, and tracks which vehicle is selected. Calls must go in order:
 * loadGetVehicleType, then getVehicleTypesListIfAvailable, then the filter, select and
 * get-selected methods, each of which builds on an observable an earlier call stored in a field.
 * The stored observables are recipes, not data: each subscriber runs the chain again and makes new
 * view model objects, so a selection lasts only as a SetSelectedTransformer step composed onto the
 * chain.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.support.annotation.NonNull;

import java.util.List;

import retrofit2.Response;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;

import uk.co.beldanor.lib.activities.vehicleselector.api.VehicleSelectorAPI;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.Vehicle;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesResponse;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

class VehicleSelectorServiceImpl implements VehicleSelectorService {

    /**
     * Chain that getSelectedVehicle reads: it is set to the unfiltered list, replaced by each
     * passenger filter, and extended by each selection.
     */
    private Observable<List<VehicleSelectorViewModel>> mFilteredVehicleViewModelListObservable;
    /**
     * Replayed stream of loading states from the last fetch; every later chain starts from it.
     */
    private Observable<State> mVehicleTypesResponseObservable;
    /**
     * List of every vehicle with an id, with no passenger filter, plus any selection steps
     * composed since.
     */
    private Observable<List<VehicleSelectorViewModel>> mVehicleViewModelListObservable;
    private final Scheduler mIoScheduler;
    private final VehicleSelectorAPI mVehicleSelectorAPI;

    VehicleSelectorServiceImpl(@NonNull VehicleSelectorAPI vehicleSelectorAPI,
                               @NonNull Scheduler ioScheduler) {

        mVehicleSelectorAPI = Preconditions.checkNotNull(vehicleSelectorAPI, "vehicleSelectorAPI");
        mIoScheduler = Preconditions.checkNotNull(ioScheduler, "ioScheduler");
    }

    @Override
    public Observable<State> loadGetVehicleType(@NonNull final VehicleTypesRequest request) {

        Preconditions.checkNotNull(request, "request");

        final Observable<Response<VehicleTypesResponse>> queryObservable;

        // The destination is used only when both its coordinates are present; if either is null,
        // the pickup-only overload is called.
        if (request.getDestinationLatitude() != null && request.getDestinationLongitude() != null) {

            queryObservable = mVehicleSelectorAPI.getVehicleTypes(
                    request.getPickupLatitude(),
                    request.getPickupLongitude(),
                    request.getDestinationLatitude(),
                    request.getDestinationLongitude(),
                    request.getUuid(),
                    request.getCompanyId());
        } else {

            queryObservable = mVehicleSelectorAPI.getVehicleTypes(
                    request.getPickupLatitude(),
                    request.getPickupLongitude(),
                    request.getUuid(),
                    request.getCompanyId());
        }

        // Through replay().autoConnect() the request runs on the IO scheduler at the first
        // subscription only, and later subscribers, including the chains built by the other
        // methods, get the same states replayed without a new network call.
        mVehicleTypesResponseObservable = queryObservable
                .compose(new RxStatefulLoadingTransformer<VehicleTypesResponse>(new Func1<Response<VehicleTypesResponse>, Observable<? extends State>>() {
                    @Override
                    public Observable<? extends State> call(Response<VehicleTypesResponse> element) {

                        // TODO cheesy mock return - need element to be an actual error obj from backend.
                        return Observable.just(new FetchingError(new Exception()));
                    }
                }))
                .subscribeOn(mIoScheduler)
                .replay()
                .autoConnect();

        return mVehicleTypesResponseObservable;
    }

    @Override
    public Observable<List<VehicleSelectorViewModel>> getVehicleTypesListIfAvailable() {

        // The null check on the field is the guard that loadGetVehicleType has already run.
        Preconditions.checkNotNull(mVehicleTypesResponseObservable, "Error - need to retrieve api first");

        final Observable<List<VehicleSelectorViewModel>> vehicleViewModel = mVehicleTypesResponseObservable
                .ofType(FetchingComplete.class)
                .map(new Func1<FetchingComplete, VehicleTypesResponse>() {
                    @Override
                    public VehicleTypesResponse call(FetchingComplete fetchingComplete) {

                        return (VehicleTypesResponse) fetchingComplete.getContent();
                    }
                })
                .filter(new FilterNotNull())
                .filter(new Func1<VehicleTypesResponse, Boolean>() {
                    @Override
                    public Boolean call(VehicleTypesResponse vehicleTypesResponse) {

                        return !vehicleTypesResponse.getVehicleList().isEmpty();
                    }
                })
                .flatMap(new Func1<VehicleTypesResponse, Observable<Vehicle>>() {
                    @Override
                    public Observable<Vehicle> call(VehicleTypesResponse vehicleTypesResponse) {

                        return Observable.from(vehicleTypesResponse.getVehicleList());
                    }
                })
                .filter(new Func1<Vehicle, Boolean>() {
                    @Override
                    public Boolean call(Vehicle vehicle) {

                        return vehicle.getId() != null;
                    }
                })
                .map(new Func1<Vehicle, VehicleSelectorViewModel>() {
                    @Override
                    public VehicleSelectorViewModel call(Vehicle vehicle) {

                        // With no quote both prices stay 0, and getFare then returns null for that
                        // vehicle.
                        float minPrice = 0;
                        float maxPrice = 0;

                        if (vehicle.getQuote() != null) {

                            minPrice = vehicle.getQuote().getMinimumPrice();

                            maxPrice = vehicle.getQuote().getMaximumPrice();
                        }

                        return new VehicleSelectorViewModel(
                                vehicle.getId(),
                                vehicle.getTitle(),
                                vehicle.getKey(),
                                minPrice,
                                maxPrice,
                                vehicle.getSeats(),
                                vehicle.getExecutive(),
                                vehicle.getSaloon(),
                                vehicle.getWheelChair());
                    }
                })
                .toList()
                .filter(new Func1<List<VehicleSelectorViewModel>, Boolean>() {
                    @Override
                    public Boolean call(List<VehicleSelectorViewModel> viewModels) {

                        return !viewModels.isEmpty();
                    }
                })
                .defaultIfEmpty(null);

        // Both fields start as the same chain, so getSelectedVehicle works before any passenger
        // filter is applied.
        mVehicleViewModelListObservable = vehicleViewModel;
        mFilteredVehicleViewModelListObservable = vehicleViewModel;

        return vehicleViewModel;
    }

    @Override
    public Observable<List<VehicleSelectorViewModel>> getFilteredVehiclesIfAvailable(@NonNull final Integer passengerNumber) {

        Preconditions.checkNotNull(mVehicleViewModelListObservable, "Error - need to populate view model list first");
        Preconditions.checkNotNull(passengerNumber, "passengerNumber");

        final Observable<List<VehicleSelectorViewModel>> vehicleViewModel = mVehicleViewModelListObservable
                .map(new Func1<List<VehicleSelectorViewModel>, List<VehicleSelectorViewModel>>() {
                    @Override
                    public List<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> vehicleViewModels) {

                        for (VehicleSelectorViewModel vehicleListItem : vehicleViewModels) {

                            if (vehicleListItem.getMaxPassengerNumber() < passengerNumber &&
                                    vehicleListItem.isVehicleSelected()) {

                                vehicleListItem.setVehicleSelected(false);

                                for (VehicleSelectorViewModel vehicle : vehicleViewModels) {

                                    if (vehicle.getMaxPassengerNumber() >= passengerNumber) {

                                        vehicle.setVehicleSelected(true);

                                        break;
                                    }
                                }
                            }
                        }
                        return vehicleViewModels;
                    }
                })
                .flatMap(new Func1<List<VehicleSelectorViewModel>, Observable<VehicleSelectorViewModel>>() {
                    @Override
                    public Observable<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {

                        return Observable.from(vehicleSelectorViewModels);
                    }
                })
                .filter(new Func1<VehicleSelectorViewModel, Boolean>() {
                    @Override
                    public Boolean call(VehicleSelectorViewModel vehicleSelectorViewModel) {

                        return vehicleSelectorViewModel.getMaxPassengerNumber() >= passengerNumber;
                    }
                })
                .toList()
                .filter(new Func1<List<VehicleSelectorViewModel>, Boolean>() {
                    @Override
                    public Boolean call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {

                        return !vehicleSelectorViewModels.isEmpty();
                    }
                })
                .defaultIfEmpty(null);

        // The filtered chain is rebuilt from the unfiltered one, so selections composed onto the
        // old filtered chain are dropped and only those on the unfiltered chain remain.
        mFilteredVehicleViewModelListObservable = vehicleViewModel;

        return mFilteredVehicleViewModelListObservable;
    }

    @Override
    public Observable<List<VehicleSelectorViewModel>> setVehicleSelected(@NonNull VehicleSelectorViewModel selectedVehicle) {

        Preconditions.checkNotNull(mFilteredVehicleViewModelListObservable, "Error - need to populate view model list first");
        Preconditions.checkNotNull(selectedVehicle, "selectedVehicle");

        // The step is composed onto both chains, so a passenger filter built later still has the
        // selection. Each call stacks another step, and every subscriber runs them all in order.
        mVehicleViewModelListObservable = mVehicleViewModelListObservable.compose(new SetSelectedTransformer(selectedVehicle));
        mFilteredVehicleViewModelListObservable = mFilteredVehicleViewModelListObservable.compose(new SetSelectedTransformer(selectedVehicle));

        return mFilteredVehicleViewModelListObservable;
    }

    @Override
    public Observable<VehicleSelectorViewModel> getSelectedVehicle() {

        Preconditions.checkNotNull(mFilteredVehicleViewModelListObservable, "Error - need to populate view model list first");

        // Emits each selected vehicle in the current filtered list, or a single null if the list
        // is null or nothing is selected.
        return mFilteredVehicleViewModelListObservable
                .filter(new FilterNotNull())
                .flatMap(new Func1<List<VehicleSelectorViewModel>, Observable<VehicleSelectorViewModel>>() {
                    @Override
                    public Observable<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> list) {

                        return Observable.from(list);
                    }
                })
                .filter(new Func1<VehicleSelectorViewModel, Boolean>() {
                    @Override
                    public Boolean call(VehicleSelectorViewModel vehicleSelectorViewModel) {

                        return vehicleSelectorViewModel.isVehicleSelected();
                    }
                })
                .defaultIfEmpty(null);
    }

    /**
     * Toggles the vehicle whose id matches the chosen one and clears every other vehicle, so at
     * most one stays selected. Choosing the vehicle that is already selected clears it, which
     * leaves none selected.
     */
    private static class SetSelectedTransformer implements Observable.Transformer<List<VehicleSelectorViewModel>, List<VehicleSelectorViewModel>> {

        private final VehicleSelectorViewModel mSelectedVehicle;

        private SetSelectedTransformer(@NonNull VehicleSelectorViewModel selectedVehicle) {

            mSelectedVehicle = Preconditions.checkNotNull(selectedVehicle,"selectedVehicle");
        }

        @Override
        public Observable<List<VehicleSelectorViewModel>> call(Observable<List<VehicleSelectorViewModel>> observableToTransform) {

            // A null list is filtered out, so toList then emits an empty list in place of null.
            return observableToTransform
                    .filter(new FilterNotNull())
                    .flatMap(new Func1<List<VehicleSelectorViewModel>, Observable<VehicleSelectorViewModel>>() {
                        @Override
                        public Observable<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> list) {

                            return Observable.from(list);
                        }
                    })
                    .map(new Func1<VehicleSelectorViewModel, VehicleSelectorViewModel>() {
                        @Override
                        public VehicleSelectorViewModel call(VehicleSelectorViewModel vehicleSelectorViewModel) {

                            // Example: list [A selected, B], choose B: A is cleared and B is set.
                            // Choosing B again in a second step clears B as well.
                            if (mSelectedVehicle.getId().equals(vehicleSelectorViewModel.getId()) && !vehicleSelectorViewModel.isVehicleSelected()) {

                                vehicleSelectorViewModel.setVehicleSelected(true);

                            } else if (mSelectedVehicle.getId().equals(vehicleSelectorViewModel.getId()) && vehicleSelectorViewModel.isVehicleSelected()) {

                                vehicleSelectorViewModel.setVehicleSelected(false);

                            } else {

                                vehicleSelectorViewModel.setVehicleSelected(false);
                            }

                            return vehicleSelectorViewModel;
                        }
                    })
                    .toList();
        }
    }
}

/*
 * Lets the user choose a vehicle type for a trip. getIntent packs the pickup, an optional
 * destination and the passenger count. onCreate turns them into a VehicleTypesRequest and starts
 * loading through a VehicleSelectorServiceImpl that works on the IO scheduler. The service holds
 * the list and the selection: a tap asks it to update the selection and redraws the returned list,
 * and Select or Back reads the selection from it and finishes. Every subscription goes into one
 * CompositeSubscription, which onDestroy unsubscribes.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.vehicleselector.api.VehicleSelectorAPI;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;

/**
 * Lists the vehicle types for a pickup (with fares when a destination is given) that seat the
 * passengers. A tap toggles the selection; Select or Back returns the selected vehicle as
 * EXTRA_SELECTED_VEHICLE (null when none is selected) with RESULT_OK.
 */
public class VehicleSelectorActivity extends AmberActivity {

    /**
     * The destination keys are only present when getIntent got both destination coordinates, and
     * onCreate tests for them with hasExtra.
     */
    public static final String EXTRA_PICKUP_LATITUDE = "pickup_latitude";
    public static final String EXTRA_PICKUP_LONGITUDE = "pickup_longitude";
    public static final String EXTRA_DESTINATION_LATITUDE = "destination_latitude";
    public static final String EXTRA_DESTINATION_LONGITUDE = "destination_longitude";
    public static final String EXTRA_PASSENGERS = "passengers";
    /**
     * The vehicle is put in the result intent, so VehicleSelectorViewModel must be a type that
     * putExtra accepts.
     */
    public static final String EXTRA_SELECTED_VEHICLE = "selected_vehicle";

    /**
     * Once this is unsubscribed in onDestroy, RxJava 1 also unsubscribes at once any subscription
     * added to it later.
     */
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();
    /**
     * This is created in onCreate, and the click handlers and returnSelectedVehicle depend on it.
     */
    private VehicleSelectorService mService;
    private ArrayAdapter<VehicleSelectorViewModel> mAdapter;

    /**
     * @param destLat  null when there is no destination (then no fares are shown)
     * @param destLng  null when there is no destination
     */
    public static Intent getIntent(Context context, double pickupLat, double pickupLng,
                                   Double destLat, Double destLng, int passengers) {

        Intent intent = new Intent(context, VehicleSelectorActivity.class)
                .putExtra(EXTRA_PICKUP_LATITUDE, pickupLat)
                .putExtra(EXTRA_PICKUP_LONGITUDE, pickupLng)
                .putExtra(EXTRA_PASSENGERS, passengers);
        // Both coordinates are needed. If only one is given, neither is sent, and the request goes
        // out without a destination, so no fares are shown.
        if (destLat != null && destLng != null) {
            intent.putExtra(EXTRA_DESTINATION_LATITUDE, destLat.doubleValue())
                    .putExtra(EXTRA_DESTINATION_LONGITUDE, destLng.doubleValue());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_vehicle_selector);
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
        setTitle(R.string.vehicle_selector_title);

        mAdapter = new VehicleAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list_vehicles);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The service marks the tapped vehicle and returns the updated list, and redrawing
                // that list moves the highlight in the adapter.
                showList(mService.setVehicleSelected(mAdapter.getItem(position)));
            }
        });
        findViewById(R.id.btn_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                returnSelectedVehicle();
            }
        });

        Intent intent = getIntent();
        // When a destination key is absent, the hasExtra test passes null rather than 0, so the
        // request carries no destination. Missing pickup extras fall back to 0.
        VehicleTypesRequest request = new VehicleTypesRequest(
                intent.getDoubleExtra(EXTRA_PICKUP_LATITUDE, 0),
                intent.getDoubleExtra(EXTRA_PICKUP_LONGITUDE, 0),
                intent.hasExtra(EXTRA_DESTINATION_LATITUDE) ? intent.getDoubleExtra(EXTRA_DESTINATION_LATITUDE, 0) : null,
                intent.hasExtra(EXTRA_DESTINATION_LONGITUDE) ? intent.getDoubleExtra(EXTRA_DESTINATION_LONGITUDE, 0) : null,
                AmberApp.getSettings().obtainUuid(),
                AmberApp.getSettings().getTaxiCompanyId());

        // The IO scheduler is handed to the service so that its network work runs off the main
        // thread.
        mService = new VehicleSelectorServiceImpl(ICabbiServiceProvider.createService(VehicleSelectorAPI.class), Schedulers.io());
        // Only FetchingError states get through this filter, and each one shows a toast on the
        // main thread. Other load states are ignored here.
        mSubscriptions.add(mService.loadGetVehicleType(request)
                .ofType(FetchingError.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<FetchingError>() {
                    @Override
                    public void call(FetchingError fetchingError) {

                        Toast.makeText(VehicleSelectorActivity.this, R.string.vehicle_load_error, Toast.LENGTH_LONG).show();
                    }
                }));
        mService.getVehicleTypesListIfAvailable();
        // A missing passenger extra counts as one passenger.
        showList(mService.getFilteredVehiclesIfAvailable(intent.getIntExtra(EXTRA_PASSENGERS, 1)));
    }

    @Override
    protected void onDestroy() {

        // Unsubscribing stops callbacks that are still pending, so none of them can touch the
        // adapter or call finish after the screen is destroyed.
        mSubscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back does not cancel: like Select, it returns the current selection with RESULT_OK.
        returnSelectedVehicle();
    }

    /**
     * Shows the emitted list; a null list or a failed chain (no vehicles) leaves the list empty.
     */
    private void showList(Observable<List<VehicleSelectorViewModel>> listObservable) {

        // The adapter is changed on the main thread because it drives the ListView.
        mSubscriptions.add(listObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<VehicleSelectorViewModel>>() {
                    @Override
                    public void call(List<VehicleSelectorViewModel> list) {

                        // Each emission replaces the whole adapter content rather than merging
                        // with it.
                        mAdapter.clear();
                        if (list != null) {
                            mAdapter.addAll(list);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                        mAdapter.clear();
                    }
                }));
    }

    private void returnSelectedVehicle() {

        // If the observable fails, the screen finishes with null. If it completes without emitting
        // anything, neither handler runs and the screen stays open.
        mSubscriptions.add(mService.getSelectedVehicle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VehicleSelectorViewModel>() {
                    @Override
                    public void call(VehicleSelectorViewModel vehicle) {

                        finishWith(vehicle);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                        finishWith(null);
                    }
                }));
    }

    private void finishWith(VehicleSelectorViewModel vehicle) {

        // RESULT_OK is sent even when the vehicle is null, so the caller has to check the extra
        // for null.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_VEHICLE, vehicle));
        finish();
    }

    @Override
    public void checkPermissions() {

        // The null view is accepted because _checkAllPermissions does not use it.
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {
    }

    /**
     * Row: title, fare (empty without a quote) and seats; the selected row is highlighted.
     */
    private static class VehicleAdapter extends ArrayAdapter<VehicleSelectorViewModel> {

        /**
         * The layout id passed to super is not used for inflating, because getView inflates rows
         * itself.
         */
        VehicleAdapter(Context context) {

            super(context, R.layout.lv_item_vehicle);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused. New rows are inflated with a null parent.
            View row = convertView != null ? convertView
                    : View.inflate(getContext(), R.layout.lv_item_vehicle, null);
            // The seats text is the maximum passenger count followed by the lb_passengers_space
            // string.
            VehicleSelectorViewModel vehicle = getItem(position);
            // getFare gives null when there is no quote. The empty string then clears any fare
            // left on a recycled row.
            String fare = vehicle.getFare(getContext());
            ((TextView) row.findViewById(R.id.txt_title)).setText(vehicle.getTitle());
            ((TextView) row.findViewById(R.id.txt_fare)).setText(fare != null ? fare : "");
            ((TextView) row.findViewById(R.id.txt_seats)).setText(vehicle.getMaxPassengerNumber()
                    + getContext().getString(R.string.lb_passengers_space));
            // Passing 0 removes the background, so a recycled row does not keep the previous row's
            // highlight.
            row.setBackgroundResource(vehicle.isVehicleSelected() ? R.drawable.lv_item_selected : 0);
            return row;
        }
    }
}

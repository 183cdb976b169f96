/*
 * Shows where the car for a booking is. show() copies the "booking_item" parcel from the parent's
 * intent into a new intent. onCreate reads it back and starts a LocateVehicleTask. The task sends
 * a GET request with the uuid, company id and booking reference on a background thread, turns any
 * failure into null, and then fills txt_car_location on the UI thread.
 */
package uk.co.beldanor.lib.activities.wheresmycar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;

/**
 * Asks the server where the booking's car is and shows its registration and position.
 */
public class TrackMyCarActivity extends AmberActivity {

    /**
     * This is set in onCreate before the task starts, and the task reads it on its background
     * thread.
     */
    private Booking mBooking;

    /**
     * Opens the screen for the booking the parent screen was started with ("booking_item").
     */
    public static void show(Activity parent) {
        // "booking_item" has to match the key read in onCreate, and the parent screen must have
        // been started with that extra.
        Booking booking = parent.getIntent().getParcelableExtra("booking_item");
        Intent intent = new Intent(parent, TrackMyCarActivity.class);
        intent.putExtra("booking_item", booking);
        parent.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_track_my_car);
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
        mBooking = getIntent().getParcelableExtra("booking_item");
        // The request runs once for each onCreate, so recreating the screen sends a new request.
        new LocateVehicleTask().execute();
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {
    }

    /**
     * As an inner class, the task reads mBooking and uses the activity's findViewById.
     */
    private class LocateVehicleTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            HashMap<String, String> request = new HashMap<String, String>();
            request.put("uuid", AmberApp.getSettings().obtainUuid());
            request.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            // The booking reference tells the server which booking's car to locate.
            request.put("reference", mBooking.reference);
            try {
                // This blocking request runs on the task's background thread.
                return ServerFacade.requestJson(ServerFacade.StoreMethod.GET, APIURL.LOCATE_VEHICLE, request);
            } catch (IOException | HttpFailException | JSONException e) {
                e.printStackTrace();
                // IO, HTTP and JSON failures all end here, so onPostExecute gets null for any of
                // them.
                return null;
            }
        }

        /**
         * For example "AB12 CDE is at 51.50000, -0.12000"; any failure shows the generic error.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            // This runs on the UI thread once doInBackground has returned.
            TextView location = (TextView) findViewById(R.id.txt_car_location);
            if (!APIURL.isResponseSuccessful(result)) {
                location.setText(R.string.smth_wrong);
                return;
            }
            // org.json's optString gives an empty string, and optDouble gives NaN, when a key is
            // missing from the answer.
            location.setText(getString(R.string.lb_car_location, result.optString("vehicleRegistration"),
                    result.optDouble("latitude"), result.optDouble("longitude")));
        }
    }
}

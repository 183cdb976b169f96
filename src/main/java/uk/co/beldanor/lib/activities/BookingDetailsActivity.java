/*
 * Shows one booking passed in as a parcelable and keeps its car registration up to date while the
 * screen is visible. onCreate fills the views through updateUI and starts mTimerRefresh, which
 * runs CarRegistrationTask and reposts itself every minute on the main-thread Handler. onPause and
 * onStop remove it; onResume posts it again. Polling stops once the server returns a registration,
 * and a completed or cancelled booking starts no task. The cancel button opens a confirmation
 * dialog whose yes choice runs CancelationTask; as its listener, this activity marks the booking
 * cancelled and redraws on success.
 */
package uk.co.beldanor.lib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.tasks.CancelationTask;
import uk.co.beldanor.lib.activities.tasks.OnTaskExecutionListener;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;
import uk.co.beldanor.lib.utils.UiUtils;

public class BookingDetailsActivity extends AmberActivity implements OnTaskExecutionListener {

    /**
     * Poll interval for the car registration lookup: 60 × 1000 = 60000 ms.
     */
    private static final long REFRESH_TIME = 60 * 1000;// one minute
    private AlertDialog.Builder dialogCancelBooking;
    private CancelationTask mCancelationTask;
    private AmberActivity mActivity;
    private CarRegistrationTask mCarRegTask;
    private Booking mBooking;
    private View mRootView;
    private RelativeLayout contentView;
    /**
     * Created on the main thread with its looper, so queued refreshes run on the UI thread and may
     * touch views.
     */
    private Handler mHandler = new Handler();
    private Button mTrackMyCarButton;
    private View mCallDriverButton;

    /**
     * Each pass runs a lookup and queues the next one a minute later, until removeCallbacks stops
     * the chain. It keeps rescheduling even for finished bookings, where startCarRegistrationTask
     * does nothing.
     */
    private Runnable mTimerRefresh = new Runnable() {
        @Override
        public void run() {
            startCarRegistrationTask();
            mHandler.postDelayed(this, REFRESH_TIME);
        }
    };

    /**
     * Puts the booking under the booking_item extra, which onCreate reads back. The slide
     * animation used here is reversed by onBackPressed and the home button.
     */
    public static void show(Activity parent, Booking booking) {
        Intent intent = new Intent(parent, BookingDetailsActivity.class);
        intent.putExtra("booking_item", booking);
        parent.startActivity(intent);
        parent.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before any content is set. It enables the indeterminate progress
        // spinner that both tasks toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_details);
        contentView = (RelativeLayout) findViewById(R.id.content);
        // The spinner starts hidden; task callbacks show and hide it.
        setSupportProgressBarIndeterminateVisibility(false);
        Toolbar toolbar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.lt_custom_abs_normal);
        ((TextView)findViewById(R.id.ab_title)).setText(R.string.lb_booking_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tints the standard back arrow with the navbar text colour; SRC_ATOP keeps the arrow's
        // shape and replaces its colour.
        Drawable drawable = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        drawable.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        // Precondition: the launching intent carries booking_item, as show() sets it. updateUI and
        // the analytics call dereference mBooking straight away.
        mBooking = getIntent().getParcelableExtra("booking_item");
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        mTrackMyCarButton = (Button) findViewById(R.id.btn_where_is);
        mCallDriverButton = findViewById(R.id.btn_call_driver);
        // The UI is filled from the parcelled booking before polling starts, so any stored
        // registration shows immediately.
        updateUI();
        // Posting without delay makes the first lookup run right away rather than after a minute.
        mHandler.post(mTimerRefresh);
        Analytics.logViewBooking(mBooking.reference);
        mActivity = this;
        // The dialog builder is made once here and shown on each cancel tap.
        initDialog();
    }

    private void startCarRegistrationTask() {
        // Cancelled or completed bookings skip the network call.
        if (!(mBooking.isCanceled || mBooking.isComplete)) {
            mCarRegTask = new CarRegistrationTask();
            mCarRegTask.execute(mBooking);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mTimerRefresh);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the poll on pause as well as on stop limits lookups to the time the screen is
        // in front; onResume restarts it.
        mHandler.removeCallbacks(mTimerRefresh);
    }

    @Override
    protected void onDestroy() {
        // Cancelling both tasks keeps their results from reaching a destroyed activity;
        // cancel(true) also requests interruption of the worker thread.
        if (mCancelationTask != null)
            mCancelationTask.cancel(true);
        if (mCarRegTask != null)
            mCarRegTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.post(mTimerRefresh);
    }

    /**
     * Derives every view's state from mBooking. An existing car registration shows the track and
     * call buttons. Open bookings show the cancel button. A cancelled booking gets a red hint and
     * the cancel stamp and hides both driver buttons. A complete one hides the hint and both
     * buttons. For an open booking without a registration, the track button keeps whatever
     * visibility it already has.
     */
    private void updateUI() {
        UiUtils.setText(mRootView, R.id.txt_address, mBooking.address);
        UiUtils.setText(mRootView, R.id.txt_post_code, mBooking.postCode);
        UiUtils.setText(mRootView, R.id.txt_reference, mBooking.reference);
        UiUtils.setText(mRootView, R.id.txt_booked_for, UiUtils.convertDate(mBooking.bookingTime, this));
        UiUtils.setText(mRootView, R.id.txt_car_reg, mBooking.getCarRegPlateLabel());
        if (mBooking.isCarRegExist()) {
            mTrackMyCarButton.setVisibility(View.VISIBLE);
            mCallDriverButton.setVisibility(View.VISIBLE);
        } else {
            mCallDriverButton.setVisibility(View.GONE);
        }

        // The show_vehicle_type string resource is parsed with Boolean.valueOf, so only "true" in
        // any letter case shows the vehicle type. Anything else shows the passenger count with a
        // suffix.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.show_vehicle_type))) {
            UiUtils.setText(mRootView, R.id.txt_passengers, mBooking.getVehicleTypeName());
        } else {
            UiUtils.setText(mRootView, R.id.txt_passengers, mBooking.getPassengers() + getString(R.string.lb_passengers_space));
        }

        // A bookingTime of 0 hides the booked-for label and value; INVISIBLE keeps their space in
        // the layout.
        if (mBooking.bookingTime == 0) {
            findViewById(R.id.anc3).setVisibility(View.INVISIBLE);
            findViewById(R.id.txt_booked_for).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.anc3).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_booked_for).setVisibility(View.VISIBLE);
        }

        if (!mBooking.isCanceled && !mBooking.isComplete) {
            findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_hint).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            findViewById(R.id.txt_hint).setVisibility(View.VISIBLE);
            if (mBooking.isCanceled) {
                UiUtils.setText(mRootView, R.id.txt_hint, R.string.msg_booking_has_been_canceled);
                UiUtils.setTextColor(mRootView, R.id.txt_hint,
                        getResources().getColor(R.color.text_red));
                mTrackMyCarButton.setVisibility(View.GONE);
                mCallDriverButton.setVisibility(View.GONE);
                findViewById(R.id.img_stamp_cancel).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.img_stamp_cancel).setVisibility(View.GONE);
                if (!mBooking.isComplete) {
                    UiUtils.setText(mRootView, R.id.txt_hint, R.string.lb_booking_cannot_be_canceled);
                    UiUtils.setTextColor(mRootView, R.id.txt_hint,
                            getResources().getColor(R.color.text_gray));
                } else {
                    // Reaching this branch means the booking is complete and not cancelled.
                    findViewById(R.id.txt_hint).setVisibility(View.GONE);
                    mTrackMyCarButton.setVisibility(View.GONE);
                    mCallDriverButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private String formatTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mBooking.bookingTime);
        return String.format("%1$td %1$tb. %1$tY, %1$tH:%1$tM", cal);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow finishes this screen with the same reverse slide as Back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only shows the confirmation; nothing is sent until the user picks yes.
     */
    public void onCancelBooking(View view) {
        dialogCancelBooking.show();
    }

    public void onTrackCar(View view) {
        TrackMyCarActivity.show(this);
    }

    /**
     * Only the cancel button is toggled, so a second cancellation cannot start while one runs.
     */
    private void setUiEnabled(boolean enabled) {
        findViewById(R.id.btn_cancel).setEnabled(enabled);
    }

    /**
     * Listener callbacks for CancelationTask, which is constructed with this activity as its
     * listener.
     */
    @Override
    public void onTaskPreExecute() {
        setUiEnabled(false);
        setSupportProgress(Window.PROGRESS_END);
        setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onTaskPostExecute(JSONObject result) {
        setSupportProgressBarIndeterminateVisibility(false);
        setUiEnabled(true);
        // A null result just re-enables the button. Only success == 1 marks the booking cancelled
        // locally and redraws; a missing field reads as 0 through optInt and changes nothing.
        if (result == null)
            return;
        if (result.optInt("success") == 1) {
            mBooking.isCanceled = true;
            updateUI();
        }
    }

    public void onCallDriver(View view) {
        CallHelper helper = new CallHelper(this);
        helper.callDriver();
    }

    public void initDialog() {
        dialogCancelBooking = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dlg_title_cancel_booking))
                .setMessage(getString(R.string.msg_your_booking_will_be_cancelled))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh task is made on each confirmation because an AsyncTask instance
                        // runs only once; the field keeps the latest one for onDestroy.
                        mCancelationTask = new CancelationTask(BookingDetailsActivity.this, BookingDetailsActivity.this);
                        mCancelationTask.execute(mBooking);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    // No does nothing beyond the dialog closing itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, contentView, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permissionGroup) {
    }

    /**
     * Fetches the vehicle registration for this booking. The online check in onPreExecute runs on
     * the UI thread, and its flag gates doInBackground; when offline, the spinner is never shown
     * and the result is null.
     */
    private class CarRegistrationTask extends AsyncTask<Booking, Void, JSONObject> {

        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            if (!ServerFacade.isOnline(BookingDetailsActivity.this)) {
                isNetworkAvailable = false;
                return;
            }
            setSupportProgress(Window.PROGRESS_END);
            setSupportProgressBarIndeterminateVisibility(true);
            isNetworkAvailable = true;
        }

        @Override
        protected JSONObject doInBackground(Booking... params) {
            if (!isNetworkAvailable) {
                return null;
            }
            // Skips the request if the activity has already cancelled the task.
            if (isCancelled())
                return null;
            // All three failure kinds log the same analytics event and fall through to return
            // null, so onPostExecute only hides the spinner.
            try {
                return ServerFacade.requestJson(ServerFacade.StoreMethod.GET,
                        "private/mobileapp/retrievebookingreference",
                        getParams());
            } catch (IOException e) {
                Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
                e.printStackTrace();
            } catch (HttpFailException e) {
                Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
                e.printStackTrace();
            } catch (JSONException e) {
                Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The spinner is hidden before any early return, so it never stays on after a failure.
            setSupportProgressBarIndeterminateVisibility(false);
            if (result == null || isCancelled())
                return;

            // A registration of "-1" leaves the booking and the polling as they are. With success
            // == 1 and any other value the booking is updated; for example, a missing
            // vehicleRegistration yields "" from optString, passes this check and ends the
            // polling.
            if (result.optInt("success") == 1 &&
                    !result.optString("vehicleRegistration").equals("-1")) {
                mBooking.updateCarReg(result.optString("vehicleRegistration"));
                UiUtils.setText(mRootView, R.id.txt_car_reg, mBooking.getCarRegPlateLabel());
                if (mTrackMyCarButton != null) {
                    // The track button is shown whenever a registration arrives, while the call
                    // button follows isCarRegExist.
                    mTrackMyCarButton.setVisibility(View.VISIBLE);
                }

                if (mBooking.isCarRegExist()) {
                    if (mCallDriverButton != null) {
                        mCallDriverButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mCallDriverButton != null) {
                        mCallDriverButton.setVisibility(View.GONE);
                    }
                }

                // the registration is known, so polling can stop
                mHandler.removeCallbacks(mTimerRefresh);
            }
        }

        /**
         * Query parameters are the device uuid and company id from settings plus this booking's
         * reference.
         */
        private HashMap<String, String> getParams() {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uuid", AmberApp.getSettings().obtainUuid());
            params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            params.put("reference", mBooking.reference);
            return params;
        }
    }
}

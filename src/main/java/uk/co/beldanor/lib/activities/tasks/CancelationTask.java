/*
 * Cancels a booking on the server from a background thread and reports the outcome on the UI.
 * onPreExecute checks connectivity and records it in isNetworkAvailable. doInBackground reads that
 * flag, takes the booking, POSTs its reference with uuid and company id, and parses the reply.
 * onPostExecute hands the JSON to the listener, then either marks the booking canceled locally and
 * logs an analytics event, or shows an error screen. The booking is kept in mBooking so getParams
 * and the success path can reach it.
 */
package uk.co.beldanor.lib.activities.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.BookingDetailsActivity;
import uk.co.beldanor.lib.activities.ErrorActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;

public class CancelationTask extends AsyncTask<Booking, Void, JSONObject>
{

    private static final String TAG = "CancelationTask";
    private OnTaskExecutionListener mListener;
    private Activity mActivity;
    private Booking mBooking;
    /**
     * Written by onPreExecute on the UI thread and read later in doInBackground; AsyncTask runs
     * these in that order.
     */
    private boolean isNetworkAvailable=false;

    public CancelationTask(Activity act, OnTaskExecutionListener listener)
    {
        mActivity = act;
        mListener = listener;
    }

    @Override
    protected void onPreExecute()
    {

        // When offline, the listener's pre-execute hook is skipped but the task still runs.
        // doInBackground then returns null, so onPostExecute still calls onTaskPostExecute and
        // shows the generic error.
        if(!ServerFacade.isOnline(mActivity)){
            isNetworkAvailable = false;
            Toast.makeText(mActivity, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        else isNetworkAvailable = true;
        mListener.onTaskPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Booking... book)
    {
        if(!isNetworkAvailable)return null;

        // Only the first booking passed to execute is used, and it must be stored before getParams
        // reads its reference.
        mBooking = book[0];
        JSONObject json = null;
        try
        {
            String responseString = ServerFacade.store(ServerFacade.StoreMethod.POST,"private/mobileapp/cancelbooking", getParams());

            // An empty reply yields null, which onPostExecute treats the same as a network
            // failure.
            if(TextUtils.isEmpty(responseString)) return null;

            json=new JSONObject(responseString);

        } catch (IOException e){
                e.printStackTrace();
        } catch (HttpFailException e){
            e.printStackTrace();
        } catch (JSONException e){
            e.printStackTrace();
        }
        // Any caught exception leaves json null, which leads to the generic error message.
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject json)
    {
        AmberLog.d(TAG, "Response: " + json);

        // The listener is told of every result, including null, before any error screen is shown.
        mListener.onTaskPostExecute(json);
        if(json==null)
        {
            onCancelingFailed(null);
            return;
        }

        try
        {
            // Only success == 1 counts. A missing "success" or "description" throws here and
            // shows the generic error.
            if(json.getInt("success")==1) onCancelingSuccess();
            else onCancelingFailed(json.getString("description"));
        } catch (JSONException e)
        {
            e.printStackTrace();
            onCancelingFailed(null);
        }

    }

    private HashMap<String,String> getParams(){
        HashMap<String,String> params=new HashMap<String, String>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        params.put("reference", mBooking.reference );
        return params;
    }

    private void onCancelingFailed(String message)
    {
        // A null message means there was no usable server reply, so the generic text is shown with
        // different flags than a server-supplied description.
        if(message==null)
            ErrorActivity.show(mActivity, mActivity.getString(R.string.smth_wrong), true, false);
        else
            ErrorActivity.show(mActivity, message, false, true);

        // Only a failure raised from the booking details screen closes that screen.
        if(mActivity instanceof BookingDetailsActivity)mActivity.finish();
    }

    private void onCancelingSuccess(){
        notifyAppBookCanceled();
        Analytics.logEvent("BOOKING_CANCELLED");
    }

    private void notifyAppBookCanceled(){
        // Uses the local row id (_id), not the server reference that was sent in the request.
        AmberDataHelper.markBookingCanceled(mBooking._id);
    }

}

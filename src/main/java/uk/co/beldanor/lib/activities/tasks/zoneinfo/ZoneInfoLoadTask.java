/*
 * Fetches zone information in the background and passes a ZoneInfo result to a listener.
 * onPreExecute checks connectivity and stores the result in isNetworkAvailable, which
 * doInBackground reads. doInBackground chooses the endpoint by whether coordinates are present and
 * requests JSON. onPostExecute converts the reply into a ZoneInfo, marked successful only when the
 * reply is non-null with a nonzero success field.
 */
package uk.co.beldanor.lib.activities.tasks.zoneinfo;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;
import uk.co.beldanor.lib.utils.ZoneInfo;

public class ZoneInfoLoadTask extends AsyncTask<HashMap<String,String>,String,JSONObject>
{
    OnZoneInfoTaskListener listener;
    AmberActivity activity;
    private boolean isNetworkAvailable=false;

    public ZoneInfoLoadTask(OnZoneInfoTaskListener listener, AmberActivity activ)
    {
        this.listener = listener;
        activity = activ;
    }

    @Override
    protected void onPreExecute()
    {
        if(!ServerFacade.isOnline(activity)){
            isNetworkAvailable = false;
            Toast.makeText(activity, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        else isNetworkAvailable = true;

        listener.onZoneInfoTaskPreExecute();
    }

    @Override
    protected JSONObject doInBackground(HashMap<String, String>... paramsGroup)
    {
        if(!isNetworkAvailable) return null;

        String url = "private/mobileapp/zoneinfov1";
        HashMap<String, String> params = paramsGroup[0];
        if(params==null) return null;

        try
        {
            // The v1 endpoint is used only when coordinates are supplied
            boolean v1Method = params.containsKey("latitude") && params.containsKey("longitude");
            // Both keys are needed: params with latitude but no longitude fall back to the plain
            // zoneinfo endpoint.
            if(!v1Method)url = "private/mobileapp/zoneinfo";

            JSONObject zoneInfo = ServerFacade.requestJson(ServerFacade.StoreMethod.GET,url, params);
            while(zoneInfo==null && !isCancelled());

            return zoneInfo;

        }catch (IOException e) {
            CrashlyticsWrapper.log(e);
        } catch (HttpFailException e) {
            // On an HTTP failure the flag is cleared and the listener's no-network hook is called
            // from this background thread, not the UI thread.
            isNetworkAvailable = false;
            listener.onNoNetworkError();
            CrashlyticsWrapper.log(e);
        } catch (JSONException e) {
            CrashlyticsWrapper.log(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject json)
    {
        ZoneInfo info = new ZoneInfo();
        // optInt gives 0 for a missing or non-numeric success field, so such replies produce an
        // unsuccessful ZoneInfo. Each field is copied only when its key is present.
        if(json !=null && json.optInt("success")!=0)
        {
            info.setSuccess(true);

            if(json.has("zone")) info.setZone(json.optString("zone"));
            if(json.has("waitTime")) info.setWaitTime(json.optInt("waitTime"));
            if(json.has("fullyBookedTimes")) info.setFBIntervals(json.optString("fullyBookedTimes"));
        }

        // On every run that reaches here, the listener gets a ZoneInfo object, which is left
        // unsuccessful when offline or after an error.
        listener.onZoneInfoTaskPostExecute(info);
    }
}

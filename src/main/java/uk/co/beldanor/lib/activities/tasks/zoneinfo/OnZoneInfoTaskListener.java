package uk.co.beldanor.lib.activities.tasks.zoneinfo;

import uk.co.beldanor.lib.utils.ZoneInfo;

/**
 * Callbacks of ZoneInfoLoadTask. onNoNetworkError is called on the task's background thread.
 */
public interface OnZoneInfoTaskListener {

    void onZoneInfoTaskPreExecute();

    void onNoNetworkError();

    void onZoneInfoTaskPostExecute(ZoneInfo info);
}

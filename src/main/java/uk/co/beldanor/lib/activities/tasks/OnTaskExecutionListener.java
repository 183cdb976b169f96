package uk.co.beldanor.lib.activities.tasks;

import org.json.JSONObject;

/**
 * Told by a server task when it starts and what it got back (null on failure).
 */
public interface OnTaskExecutionListener {

    void onTaskPreExecute();

    void onTaskPostExecute(JSONObject response);
}

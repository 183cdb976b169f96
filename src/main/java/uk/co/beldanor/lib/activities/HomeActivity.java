/*
 * Opens the start screen and fetches zone information for it. onCreate builds a parameter map from
 * the app settings and runs a ZoneInfoLoadTask with this screen as its listener. The task then
 * reports through the three callbacks: the loading text, a logged network failure, and the final
 * result. The task is kept in a field so onDestroy can cancel it.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.util.HashMap;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.tasks.zoneinfo.OnZoneInfoTaskListener;
import uk.co.beldanor.lib.activities.tasks.zoneinfo.ZoneInfoLoadTask;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.ZoneInfo;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

/**
 * Start screen: loads the zone info of the company and shows the expected wait time.
 */
public class HomeActivity extends AmberActivity implements OnZoneInfoTaskListener {

    private static final String TAG = "HomeActivity";
    private TextView mZoneInfo;
    /**
     * This is assigned only in onCreate, and onDestroy relies on it being set by then.
     */
    private ZoneInfoLoadTask mTask;

    /**
     * CLEAR_TOP brings back the existing home screen and closes the screens above it.
     */
    public static void show(Activity c) {
        Intent intent = new Intent(c, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        c.startActivity(intent);
        // overridePendingTransition must come right after startActivity to replace the animation
        // of this transition with a fade.
        c.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        DrawerHelper drawerHelper = new DrawerHelper(this, getSupportActionBar(), toolbar);
        drawerHelper.setTitle(R.string.nav_home);
        mZoneInfo = (TextView) findViewById(R.id.txt_zone_info);

        // Both values go to the task as its single execute argument, under the keys "uuid" and
        // "taxiCompanyId".
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        mTask = new ZoneInfoLoadTask(this, this);
        mTask.execute(params);
    }

    @Override
    protected void onDestroy() {
        // A cancelled task does not deliver its result to the destroyed screen.
        mTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onZoneInfoTaskPreExecute() {
        // The loading text stays until onZoneInfoTaskPostExecute replaces it with either the wait
        // time or the unavailable text.
        mZoneInfo.setText(R.string.home_wait_loading);
    }

    /**
     * Called on the task's background thread, so it only logs.
     */
    @Override
    public void onNoNetworkError() {
        AmberLog.d(TAG, "Zone info request failed");
    }

    @Override
    public void onZoneInfoTaskPostExecute(ZoneInfo info) {
        // A successful info fills the two format arguments of home_zone_wait with the zone and the
        // wait time. Any other info shows home_wait_unavailable, so the loading text does not stay
        // on screen.
        if (info.isSuccess()) {
            mZoneInfo.setText(getString(R.string.home_zone_wait, info.getZone(), info.getWaitTime()));
        } else {
            mZoneInfo.setText(R.string.home_wait_unavailable);
        }
    }

    @Override
    public void onPermissionDenied(String permission) {
    }

    @Override
    public void checkPermissions() {
        // The null view is accepted because _checkAllPermissions does not use it.
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }
}

/*
 * Runs the app's launcher screen end to end under Robolectric, against a separate stub server
 * process. setUp makes AsyncTask work run inline and starts the stub, which sets the server
 * address; tearDown kills the stub. The test checks the push registration service intent, the text
 * of the home screen, and the screens started by drawer taps.
 */
package uk.co.beldanor.lib;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.activities.MyBookingsActivity;
import uk.co.beldanor.lib.activities.MyDetailsActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start against the stub booking server: the launcher screen shows the zone's wait
 * time, push registration is requested and the drawer opens the other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Holds the external stub process; tearDown must stop it, or the process outlives the test
     * run.
     */
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        // This must run before any task starts, so background requests run on the test thread
        // rather than on a pool.
        ShadowPausedAsyncTask.overrideExecutor(new RunAtOnce());
        mServer = new StubServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void startShowsZoneWaitTimeAndOpensDrawerScreens() {
        // This is read before any activity is built, so the registration service must already have
        // been started when the application was created.
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMRegistrar.ACTION_REGISTER, register.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gcm_sender_id), register.getStringExtra("sender"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The expected text depends on the stub server's reply for the zone name and wait time; if
        // the stub's reply changes, this string must change with it.
        assertEquals("Zone Centre: wait about 9 minutes",
                ((TextView) home.findViewById(R.id.txt_zone_info)).getText().toString());
        assertEquals("Home", ((TextView) home.findViewById(R.id.ab_title)).getText().toString());

        ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
        // Position 1 is NAV_MY_BOOKINGS. Position 0 would start nothing, because the host already
        // is HomeActivity.
        shadowOf(drawer).performItemClick(1);
        assertEquals(MyBookingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes each intent it returns, so this check sees only the
        // intent from the second tap.
        shadowOf(drawer).performItemClick(2);
        assertEquals(MyDetailsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}

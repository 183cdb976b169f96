package uk.co.beldanor.lib.activities.vehicleselector;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParseException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.vehicleselector.api.VehicleSelectorAPI;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vehicle types listed with fares and seats, filtered by passengers, selected and returned.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleSelectorActivityTest {

    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        RxJavaHooks.setOnIOScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return Schedulers.immediate();
            }
        });
        mServer = new MockWebServer();
        mServer.start();
        AmberApp.getSettings().setServerUrl(mServer.url("/texitxt/").toString());
    }

    @After
    public void tearDown() throws Exception {
        RxJavaHooks.reset();
        mServer.shutdown();
    }

    private static String vehicle(String id, int seats, String min, String max) {
        return "{\"id\":\"" + id + "\",\"title\":\"T" + id + "\",\"key\":\"k\",\"seats\":" + seats
                + ",\"quote\":{\"minimumPrice\":" + min + ",\"maximumPrice\":" + max + "}}";
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static VehicleSelectorViewModel item(ListView list, int position) {
        return (VehicleSelectorViewModel) list.getAdapter().getItem(position);
    }

    private static void tap(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsFittingVehiclesAndReturnsSelection() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"success\":\"1\",\"vehicles\":[" + vehicle("1", 4, "3", "3")
                + "," + vehicle("2", 5, "5.0", "7.5") + "," + vehicle("3", 8, "12", "12") + "]}"));
        Activity activity = Robolectric.buildActivity(VehicleSelectorActivity.class, VehicleSelectorActivity.getIntent(
                RuntimeEnvironment.getApplication(), 51.5, -0.1, 51.6, -0.2, 5)).setup().get();

        HttpUrl url = mServer.takeRequest().getRequestUrl();
        assertEquals("/texitxt/private/mobileapp/vehicle", url.encodedPath());
        assertEquals("51.5", url.queryParameter("pickupLatitude"));
        assertEquals("-0.1", url.queryParameter("pickupLongitude"));
        assertEquals("51.6", url.queryParameter("destLatitude"));
        assertEquals("-0.2", url.queryParameter("destLongitude"));

        ListView list = (ListView) activity.findViewById(R.id.list_vehicles);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("T2", row(list, 0, R.id.txt_title));
        assertEquals("£5.00-£7.50", row(list, 0, R.id.txt_fare));
        assertEquals("5 passengers", row(list, 0, R.id.txt_seats));
        assertEquals("£12.00", row(list, 1, R.id.txt_fare));

        tap(list, 0);
        assertTrue(item(list, 0).isVehicleSelected());
        assertTrue(list.getAdapter().getView(0, null, list).getBackground() != null);
        tap(list, 0);
        assertFalse(item(list, 0).isVehicleSelected());
        tap(list, 1);
        assertTrue(item(list, 1).isVehicleSelected());
        assertFalse(item(list, 0).isVehicleSelected());

        activity.findViewById(R.id.btn_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        VehicleSelectorViewModel selected = (VehicleSelectorViewModel) shadowOf(activity).getResultIntent()
                .getSerializableExtra(VehicleSelectorActivity.EXTRA_SELECTED_VEHICLE);
        assertEquals("3", selected.getId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingVehiclesOrUnsuccessfulAnswerEndsInFetchingError() throws Exception {
        String[] bodies = {"{\"success\":\"1\"}", "{\"success\":1,\"vehicles\":[]}", "{\"success\":\"0\",\"description\":\"x\"}"};
        for (int i = 0; i < bodies.length; i++) {
            mServer.enqueue(new MockResponse().setBody(bodies[i]));
            State state = new VehicleSelectorServiceImpl(ICabbiServiceProvider.createService(VehicleSelectorAPI.class),
                    Schedulers.immediate()).loadGetVehicleType(new VehicleTypesRequest(1.0, 2.0, null, null, "u", "c"))
                    .toBlocking().single();
            assertTrue(bodies[i], state instanceof FetchingError);
            if (i == 0) {
                assertTrue(((FetchingError) state).getError() instanceof JsonParseException);
            }
        }
    }
}

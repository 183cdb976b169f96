package uk.co.beldanor.lib.activities.tasks.zoneinfo;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.RunAtOnce;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.ZoneInfo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZoneInfoLoadTaskTest {

    private MockWebServer mServer = new MockWebServer();
    private ZoneInfo mInfo;
    private int mNetworkErrors;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new RunAtOnce());
        mServer.start();
        AmberApp.getSettings().setServerUrl(mServer.url("/texitxt/").toString());
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private HttpUrl load(String body, int code, String... latLng) throws Exception {
        mServer.enqueue(new MockResponse().setResponseCode(code).setBody(body));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uuid", "u1");
        params.put("taxiCompanyId", "7");
        for (int i = 0; i < latLng.length; i += 2) {
            params.put(latLng[i], latLng[i + 1]);
        }
        mInfo = null;
        new ZoneInfoLoadTask(new OnZoneInfoTaskListener() {
            @Override
            public void onZoneInfoTaskPreExecute() {
            }

            @Override
            public void onNoNetworkError() {
                mNetworkErrors++;
            }

            @Override
            public void onZoneInfoTaskPostExecute(ZoneInfo info) {
                mInfo = info;
            }
        }, Robolectric.buildActivity(HomeActivity.class).get()).execute(params);
        shadowOf(getMainLooper()).idle();
        return mServer.takeRequest().getRequestUrl();
    }

    @Test
    public void loadsZoneInfoFromPlainOrV1Endpoint() throws Exception {
        String ok = "{\"success\":\"1\",\"zone\":\"Centre\",\"waitTime\":7}";
        HttpUrl url = load(ok, 200);
        assertEquals("/texitxt/private/mobileapp/zoneinfo", url.encodedPath());
        assertEquals("u1", url.queryParameter("uuid"));
        assertTrue(mInfo.isSuccess());
        assertEquals("Centre", mInfo.getZone());
        assertEquals(7, mInfo.getWaitTime());

        url = load(ok, 200, "latitude", "51.5", "longitude", "-0.12");
        assertEquals("/texitxt/private/mobileapp/zoneinfov1", url.encodedPath());
        assertEquals("51.5", url.queryParameter("latitude"));

        url = load(ok, 200, "latitude", "51.5");
        assertEquals("/texitxt/private/mobileapp/zoneinfo", url.encodedPath());
    }

    @Test
    public void failedAnswerOrStatusGivesUnsuccessfulInfo() throws Exception {
        load("{\"zone\":\"Centre\",\"waitTime\":7}", 200);
        assertFalse(mInfo.isSuccess());
        assertEquals(0, mNetworkErrors);
        load("{\"success\":\"1\",\"zone\":\"Centre\"}", 500);
        assertFalse(mInfo.isSuccess());
        assertEquals(1, mNetworkErrors);

        mServer.enqueue(new MockResponse().setResponseCode(500));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.home_wait_unavailable),
                ((TextView) home.findViewById(R.id.txt_zone_info)).getText().toString());
    }
}

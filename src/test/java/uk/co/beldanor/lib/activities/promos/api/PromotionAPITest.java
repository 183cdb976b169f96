/*
 * Checks the promotion service against a MockWebServer whose address is stored as the server
 * setting before the service is created. Each call queues one answer and blocks on the Observable
 * for its single Response. It then checks the parsed body and the path and query the mock
 * recorded. The mock hands out queued answers and recorded requests in order, so each path() call
 * returns the request of the call just made.
 */
package uk.co.beldanor.lib.activities.promos.api;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

import uk.co.beldanor.lib.activities.promos.api.model.responses.PublishResponse;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Promotion list, referral code and publish through the app's Retrofit service.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionAPITest {

    private MockWebServer mServer;
    private PromotionAPI mApi;

    @Before
    public void setUp() throws Exception {
        mServer = new MockWebServer();
        mServer.start();
        // The base ends with '/', so relative paths such as private/promo/list are resolved under
        // /texitxt/.
        AmberApp.getSettings().setServerUrl(mServer.url("/texitxt/").toString());
        mApi = ICabbiServiceProvider.createService(PromotionAPI.class);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private void answer(String body) {
        mServer.enqueue(new MockResponse().setBody(body));
    }

    private String path() throws Exception {
        return mServer.takeRequest().getPath();
    }

    @Test
    public void listReferralAndPublishReachServerAndParse() throws Exception {
        answer("{\"success\":\"1\",\"promotions\":[{\"campaign\":\"SPRING\",\"title\":\"t\",\"description\":\"d\"}]}");
        assertEquals("SPRING", mApi.getPromotionList("7", "u").toBlocking().single().body().getPromotions().get(0).getCampaign());
        // Query parameters are expected in the same order as the service method's arguments.
        assertEquals("/texitxt/private/promo/list?taxiCompanyId=7&uuid=u", path());

        answer("{\"success\":\"1\",\"referralCode\":\"REF1\"}");
        assertEquals("REF1", mApi.getReferralCode("7", "u", "0123").toBlocking().single().body().getReferralCode());
        assertEquals("/texitxt/private/promo/referral?taxiCompanyId=7&uuid=u&telephone=0123", path());

        // The JSON key voucherify_code is read by getVoucherifyCode below.
        answer("{\"success\":\"1\",\"campaign\":\"SPRING\",\"voucherify_code\":\"V9\"}");
        PublishResponse published = mApi.publishPromoCode("SPRING", "7", "u").toBlocking().single().body();
        assertEquals("SPRING", published.getCampaign());
        assertEquals("V9", published.getVoucherifyCode());
        assertEquals("/texitxt/private/promo/publish?campaign=SPRING&taxiCompanyId=7&uuid=u", path());
    }

    @Test
    public void answerWithoutSuccessOneIsUnsuccessful403() throws Exception {
        // The mock answers with status 200 unless told otherwise. Yet both a success of "0" and a
        // body with no success key come back as unsuccessful with code 403.
        String[] bodies = {"{\"success\":\"0\",\"description\":\"no\"}", "{\"promotions\":[]}"};
        for (String body : bodies) {
            answer(body);
            Response<?> response = mApi.getPromotionList("7", "u").toBlocking().single();
            assertFalse(body, response.isSuccessful());
            assertEquals(body, 403, response.code());
        }
    }
}

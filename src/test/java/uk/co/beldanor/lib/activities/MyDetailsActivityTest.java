/*
 * Drives the details screen under Robolectric against a local MockWebServer. setUp stores a phone
 * number, name and email and points the server address at the mock before the screen is built, so
 * the screen starts with those values and its requests reach the mock. Each test fills the name
 * and email fields, presses save and idles the main looper. It then checks the recorded request,
 * the stored settings, the latest toast and whether the screen is finishing.
 */
package uk.co.beldanor.lib.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.RunAtOnce;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.networking.APIURL;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDetailsActivityTest {

    private MockWebServer mServer = new MockWebServer();
    private Settings mSettings;
    private MyDetailsActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Must come before the screen is built. The screen's background task work then runs at
        // once on the calling thread, so a save has already made its request when the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(new RunAtOnce());
        mServer.start();
        mSettings = AmberApp.getSettings();
        // Every server path is resolved against this base, so requests reach the mock as
        // /texitxt/..., the path the POST test expects.
        mSettings.setServerUrl(mServer.url("/texitxt/").toString());
        // Settings has no setter for the phone number, so it is written directly under the
        // preference key Settings reads it from.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("phone_number", "07700900123").commit();
        mSettings.setUserName("Ann");
        mSettings.setUserMail("ann@example.com");
        mActivity = Robolectric.buildActivity(MyDetailsActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private EditText field(int id) {
        return (EditText) mActivity.findViewById(id);
    }

    private void save(String name, String email) {
        field(R.id.etxt_name).setText(name);
        field(R.id.etxt_email).setText(email);
        mActivity.findViewById(R.id.btn_save).performClick();
        // Runs the save task's post-execute step on the main looper; without this no toast is
        // shown and the screen does not finish before the asserts.
        shadowOf(getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) mActivity.findViewById(R.id.ab_title)).getText().toString();
    }

    @Test
    public void showsStoredDetails() {
        assertEquals("07700900123", field(R.id.etxt_number).getText().toString());
        // The number is shown but cannot be edited.
        assertFalse(field(R.id.etxt_number).isEnabled());
        assertEquals("Ann", field(R.id.etxt_name).getText().toString());
        assertEquals("ann@example.com", field(R.id.etxt_email).getText().toString());
        assertEquals(View.VISIBLE, field(R.id.etxt_email).getVisibility());
    }

    @Test
    public void savePostsDetailsAndStoresAnswer() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"success\":\"1\",\"user\":{\"name\":\"Bob\",\"email\":\"bob@example.com\"}}"));
        save("Bob", "bob@example.com");

        RecordedRequest request = mServer.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/texitxt/private/mobileapp/updateUserDetails", request.getPath());
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", -1);
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("name", "Bob");
        expected.put("email", "bob@example.com");
        expected.put("notificationDeviceId", APIURL.Params.VALUE_NOTIFICATION_DEV_ID);
        expected.put("os", "0");
        expected.put("osVersion", mSettings.getOsVersion());
        expected.put("taxiCompanyId", mSettings.getTaxiCompanyId());
        expected.put("uuid", mSettings.obtainUuid());
        // Comparing whole maps also fails on any extra or missing form field, not just a wrong
        // value.
        assertEquals(expected, form);

        assertEquals("Bob", mSettings.getUserName());
        assertEquals("bob@example.com", mSettings.getEmail());
        assertEquals(mActivity.getString(R.string.msg_changes_made), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void saveRejectsBadInputFailedAnswerAndOffline() {
        // " " trims to empty and fails the name check, and "bob@" fails the email pattern. Both
        // are rejected before any request, hence the count of 0 below.
        save(" ", "bob@example.com");
        assertEquals(mActivity.getString(R.string.err_wrong_name), field(R.id.etxt_name).getError().toString());
        save("Bob", "bob@");
        assertEquals(mActivity.getString(R.string.err_wrong_email), field(R.id.etxt_email).getError().toString());
        assertEquals(0, mServer.getRequestCount());

        // A success value of "0" counts as a failed save: the settings keep "Ann" and the screen
        // stays open.
        mServer.enqueue(new MockResponse().setBody("{\"success\":\"0\",\"description\":\"no\"}"));
        save("Bob", "bob@example.com");
        assertEquals(mActivity.getString(R.string.error_saving_details), ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", mSettings.getUserName());
        assertFalse(mActivity.isFinishing());

        // With no active network the save sends nothing, so the count stays at the one request
        // from the failed answer above.
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        save("Bob", "bob@example.com");
        assertTrue(ShadowToast.showedToast(mActivity.getString(R.string.msg_newtwork_unavailable)));
        assertEquals(1, mServer.getRequestCount());
    }

    @Test
    public void policyOpensWithCompanyNamesAndBackClosesThenLeaves() {
        TextView policy = (TextView) mActivity.findViewById(R.id.txt_privacy);
        mActivity.onPolicyClick(null);
        assertEquals(View.VISIBLE, policy.getVisibility());
        String text = policy.getText().toString();
        assertTrue(text.contains(mActivity.getString(R.string.company_name) + " ("
                + mActivity.getString(R.string.company_short_name) + ")"));
        // The title is checked only after the looper has run the tasks due within the next second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(mActivity.getString(R.string.lb_privacy_policy), title());

        // The first back press only hides the policy and restores the screen title; the second
        // starts the home screen and finishes this one.
        mActivity.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, policy.getVisibility());
        assertEquals(mActivity.getString(R.string.my_details_lowercase), title());
        assertFalse(mActivity.isFinishing());

        mActivity.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }
}

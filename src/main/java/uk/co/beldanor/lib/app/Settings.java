package uk.co.beldanor.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.UUID;

import uk.co.beldanor.lib.BuildConfig;
import uk.co.beldanor.lib.R;

/**
 * User and device settings kept in the app's default SharedPreferences. The taxi company id and
 * push sender id come from string resources.
 */
public class Settings {

    private static final String KEY_UUID = "uuid";
    private static final String KEY_PHONE_NUMBER = "phone_number";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SERVER_URL = "server_url";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public Settings(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The device's uuid, made on the first call and kept from then on.
     */
    public String obtainUuid() {
        String uuid = mPrefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            mPrefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public String getTaxiCompanyId() {
        return mContext.getString(R.string.taxi_company_id);
    }

    public String getGCMSender() {
        return mContext.getString(R.string.gcm_sender_id);
    }

    public String getPhoneNumber() {
        return mPrefs.getString(KEY_PHONE_NUMBER, "");
    }

    public String getUserName() {
        return mPrefs.getString(KEY_USER_NAME, "");
    }

    public String getEmail() {
        return mPrefs.getString(KEY_EMAIL, "");
    }

    public void setUserName(String name) {
        mPrefs.edit().putString(KEY_USER_NAME, name).apply();
    }

    public void setUserMail(String email) {
        mPrefs.edit().putString(KEY_EMAIL, email).apply();
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Base address every server path is resolved against; ends with '/'.
     */
    public String getServerUrl() {
        return mPrefs.getString(KEY_SERVER_URL, BuildConfig.API_URL);
    }

    public void setServerUrl(String url) {
        mPrefs.edit().putString(KEY_SERVER_URL, url).apply();
    }
}

package uk.co.beldanor.lib.app;

import android.app.Application;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

/**
 * Holds the application instance and its settings. Both are set in onCreate, which runs before
 * any screen or service of the app. Push registration is requested here when the device has none.
 */
public class AmberApp extends Application {

    private static AmberApp sInstance;
    private static Settings sSettings;

    public static AmberApp getInstance() {
        return sInstance;
    }

    public static Settings getSettings() {
        return sSettings;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sSettings = new Settings(this);
        if (TextUtils.isEmpty(GCMRegistrar.getRegistrationId(this))) {
            GCMRegistrar.register(this, sSettings.getGCMSender());
        }
    }
}

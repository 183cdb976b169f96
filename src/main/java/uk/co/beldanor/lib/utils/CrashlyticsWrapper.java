/*
 * Sends a caught exception to Crashlytics as a non-fatal report.
 */
package uk.co.beldanor.lib.utils;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsWrapper {

    public static void log(Exception e) {
        Crashlytics.logException(e);
    }
}

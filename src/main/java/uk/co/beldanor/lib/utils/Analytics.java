package uk.co.beldanor.lib.utils;

/**
 * App events. No analytics service is part of this app, so events are only written to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(String event) {
        AmberLog.d(TAG, event);
    }

    public static void logViewBooking(String reference) {
        AmberLog.d(TAG, "VIEW_BOOKING " + reference);
    }
}

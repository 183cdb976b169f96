/*
 * Posts one notification built from the start intent's "title" and "text" extras, then stops
 * itself. Binding is not supported.
 */
package uk.co.beldanor.lib.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import uk.co.beldanor.lib.gcm.AmberGCMUtilites;

/**
 * Started by the booking reminder alarm; posts the reminder notification and stops.
 */
public class ReminderService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AmberGCMUtilites.sendPushNotification(this, intent.getStringExtra("title"),
                intent.getStringExtra("text"), null, false);
        // stopSelf(startId) stops the service only if no newer start request has arrived since.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

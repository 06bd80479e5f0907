/*
 * Schedules an hourly alarm that broadcasts back to this receiver, which reloads the contacts on a
 * worker thread. The start and stop methods must build the same PendingIntent so that cancelling
 * finds the alarm.
 */
package com.zenmevia.android.tablet.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.cache.ContactsCache;

/**
 * Wakes up now and then to load the phone's address book again, while the socket connection is
 * wanted.
 */
public class WakeReceiver extends BroadcastReceiver {

    private static final String ACTION_UPDATE_CONTACTS = "com.zenmevia.android.tablet.UPDATE_CONTACTS";

    public static void startContactsUpdateAlarm() {
        Context context = App.getContext();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot. The first run comes an hour from now, and the inexact
        // repeat lets the system batch later runs with other alarms.
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, contactsUpdate(context));
    }

    public static void stopContactsUpdateAlarm() {
        Context context = App.getContext();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(contactsUpdate(context));
    }

    private static PendingIntent contactsUpdate(Context context) {
        Intent intent = new Intent(context, WakeReceiver.class).setAction(ACTION_UPDATE_CONTACTS);
        // Request code 0 with the same component and action gives the same PendingIntent each
        // time. FLAG_IMMUTABLE is required on newer Android releases.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_UPDATE_CONTACTS.equals(intent.getAction())) {
            // goAsync keeps the broadcast open after onReceive returns. finish must be called once
            // the load ends, or the system treats the receiver as still busy.
            final PendingResult result = goAsync();
            new Thread() {
                @Override
                public void run() {
                    ContactsCache.getInstance().updateContacts();
                    result.finish();
                }
            }.start();
        }
    }
}

/*
 * Creates the four notification channels on Android 8.0 and later, taking each channel's light
 * color and, for incoming calls, its sound from the preferences. For each kind, create builds an
 * id from those settings, deletes that kind's other channels and then creates the current one.
 * Calling it again after a settings change therefore replaces the channel, and with unchanged
 * settings the existing channel keeps its id.
 */
package com.zenmevia.android.tablet.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.util.Preferences;

/**
 * The app's notification channels. A channel's light and sound cannot change once it exists, so
 * each channel's id carries its settings: new settings make a new channel, and the old one goes.
 */
public final class NotificationService {

    private NotificationService() {
    }

    public static void createNotificationChannels(Context context) {
        // Channels exist only from API 26; on older versions there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Preferences preferences = App.getPreferences();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        create(manager, "messages", context.getString(R.string.notification_channel_messages),
                preferences.getNotificationLedColor(), null);
        create(manager, "group_messages", context.getString(R.string.notification_channel_group_messages),
                preferences.getGroupNotificationLedColor(), null);
        create(manager, "incoming_calls", context.getString(R.string.notification_channel_incoming_calls),
                preferences.getIncomingCallNotificationLedColor(), preferences.getCallSound());
        create(manager, "missed_calls", context.getString(R.string.notification_channel_missed_calls),
                preferences.getMissedCallNotificationLedColor(), null);
    }

    private static void create(NotificationManager manager, String kind, String name, int ledColor, String sound) {
        // Example: kind "messages" with its light color and a null sound hashes the string
        // "color|null"; a different color gives a different suffix and so a new id.
        String id = kind + "_" + Integer.toHexString((ledColor + "|" + sound).hashCode());
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            // The trailing underscore keeps the prefix from matching other kinds' ids, and the
            // current id is skipped so an unchanged channel is kept.
            if (channel.getId().startsWith(kind + "_") && !channel.getId().equals(id)) {
                manager.deleteNotificationChannel(channel.getId());
            }
        }
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        // A transparent color stands for no light.
        channel.enableLights(ledColor != Color.TRANSPARENT);
        channel.setLightColor(ledColor);
        if (sound != null) {
            channel.setSound(Uri.parse(sound), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        }
        manager.createNotificationChannel(channel);
    }
}

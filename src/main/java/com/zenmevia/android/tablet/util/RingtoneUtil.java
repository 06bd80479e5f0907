package com.zenmevia.android.tablet.util;

import android.media.RingtoneManager;
import android.net.Uri;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.service.NotificationService;

/**
 * The sound of incoming calls.
 */
public class RingtoneUtil {

    /**
     * Until the user chooses one, incoming calls ring with the device's ringtone.
     */
    public static void setupCallSound() {
        Preferences preferences = App.getPreferences();
        if (preferences.getCallSound() == null) {
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (ringtone != null) {
                preferences.setCallSound(ringtone.toString());
                NotificationService.createNotificationChannels(App.getContext());
            }
        }
    }
}

/*
 * Wraps the default SharedPreferences with a getter and setter for each key. Getters supply the
 * default when a key is missing, and every setter writes at once with commit. The keys form two
 * groups: account data, which clearAccountData removes together on sign-out, and settings, which
 * survive it. The LED colour setters go through setLedColor.
 */
package com.zenmevia.android.tablet.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.service.NotificationService;

/**
 * The app's settings and account data, kept in the default SharedPreferences.
 */
public class Preferences {

    /**
     * These strings are the names stored on disk, so renaming one loses what was stored under it.
     */
    private static final String API_BASE_URL = "api_base_url";
    private static final String GOOGLE_OAUTH_BASE_URL = "google_oauth_base_url";
    private static final String DEBUG = "debug";
    private static final String FONT_SIZE = "font_size";
    private static final String LAST_VERSION_CODE = "last_version_code";
    private static final String C2DM_ID = "c2dm_id";
    private static final String PUSH_C2DM_ID_SUCCESSFUL = "push_c2dm_id_successful";
    private static final String DEVICE_ID = "device_id";
    private static final String MSISDN = "msisdn";
    private static final String PASSWORD = "password";
    private static final String COUNTRY_CODE = "country_code";
    private static final String SUBSCRIPTION_ACTIVE = "subscription_active";
    private static final String GOOGLE_ACCOUNT_NAME = "google_account_name";
    private static final String GOOGLE_ACCOUNT_NEXT_FETCH_DATA_TIME = "google_account_next_fetch_data_time";
    private static final String REVIEW_DIALOG_DISPLAY_TIME = "review_dialog_display_time";
    private static final String CALL_INIT_ENABLED = "call_init_enabled";
    private static final String CALL_LOG_ENABLED = "call_log_enabled";
    private static final String CALL_SOUND = "call_sound";
    private static final String NAVIGATE_THREADS_VIA_VOLUME_KEYS = "navigate_threads_via_volume_keys";
    private static final String NOTIFICATION_LED_COLOR = "notification_led_color";
    private static final String GROUP_NOTIFICATION_LED_COLOR = "group_notification_led_color";
    private static final String INCOMING_CALL_NOTIFICATION_LED_COLOR = "incoming_call_notification_led_color";
    private static final String MISSED_CALL_NOTIFICATION_LED_COLOR = "missed_call_notification_led_color";

    /**
     * What signing out removes.
     */
    private static final String[] ACCOUNT_KEYS = { MSISDN, PASSWORD, COUNTRY_CODE, DEVICE_ID, C2DM_ID,
            PUSH_C2DM_ID_SUCCESSFUL, SUBSCRIPTION_ACTIVE, GOOGLE_ACCOUNT_NAME, GOOGLE_ACCOUNT_NEXT_FETCH_DATA_TIME };

    /**
     * Kept for the resource defaults and for rebuilding the notification channels.
     */
    private final Context context;
    private final SharedPreferences preferences;

    public Preferences(Context context) {
        this.context = context;
        // This is the default file of the package, so every Preferences object sees the same
        // values.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The API server's address: this setting when set, else the app's default.
     */
    public String getApiBaseUrl() {
        // The resource is used only when the key is missing; any stored value wins over it.
        return preferences.getString(API_BASE_URL, context.getString(R.string.api_base_url));
    }

    /**
     * The address of Google's sign-in endpoints, set or default as the API's.
     */
    public String getGoogleOAuthBaseUrl() {
        return preferences.getString(GOOGLE_OAUTH_BASE_URL, context.getString(R.string.google_oauth_base_url));
    }

    public void clearAccountData() {
        // One editor gathers all the removals so that a single commit writes them together. Font
        // size, LED colours, call settings and the other keys outside ACCOUNT_KEYS stay.
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : ACCOUNT_KEYS) {
            editor.remove(key);
        }
        // commit writes synchronously before returning, so the account data is gone from disk by
        // the time signing out goes on.
        editor.commit();
    }

    public boolean isDebug() {
        // Debug stays off unless the key is set.
        return preferences.getBoolean(DEBUG, false);
    }

    /**
     * 0 small, 1 normal, 2 large.
     */
    public int getFontSize() {
        // The default is 1, normal size, until the user chooses.
        return preferences.getInt(FONT_SIZE, 1);
    }

    public int getLastVersionCode() {
        // This is 0 when no version has been recorded yet, which is below any real version code.
        return preferences.getInt(LAST_VERSION_CODE, 0);
    }

    public void setLastVersionCode(int versionCode) {
        preferences.edit().putInt(LAST_VERSION_CODE, versionCode).commit();
    }

    public String getC2dmId() {
        // Null until setC2dmId stores a value, and null again after resetC2dmId.
        return preferences.getString(C2DM_ID, null);
    }

    public void setC2dmId(String c2dmId) {
        preferences.edit().putString(C2DM_ID, c2dmId).commit();
    }

    public void resetC2dmId() {
        preferences.edit().remove(C2DM_ID).commit();
    }

    public boolean isPushC2dmIdSuccessful() {
        // False until set, and false again once signing out removes the key.
        return preferences.getBoolean(PUSH_C2DM_ID_SUCCESSFUL, false);
    }

    public void setPushC2dmIdSuccessful(boolean successful) {
        preferences.edit().putBoolean(PUSH_C2DM_ID_SUCCESSFUL, successful).commit();
    }

    public int getDeviceId() {
        // This is 0 when no device id is stored, as after signing out.
        return preferences.getInt(DEVICE_ID, 0);
    }

    public void setDeviceId(int deviceId) {
        preferences.edit().putInt(DEVICE_ID, deviceId).commit();
    }

    public String getMsisdn() {
        // Null until setMsisdnPassword stores a number, and signing out removes both the number
        // and the password.
        return preferences.getString(MSISDN, null);
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, null);
    }

    /**
     * A null password removes the stored one and keeps the number.
     */
    public void setMsisdnPassword(String msisdn, String password) {
        // Both values go in one commit, so they are written together.
        preferences.edit().putString(MSISDN, msisdn).putString(PASSWORD, password).commit();
    }

    /**
     * The calling code of the account's country, e.g. "43".
     */
    public String getCountryCode() {
        return preferences.getString(COUNTRY_CODE, null);
    }

    public void setCountryCode(String countryCode) {
        preferences.edit().putString(COUNTRY_CODE, countryCode).commit();
    }

    public boolean isSubscriptionActive() {
        // False until the server's answer sets it, and after signing out, so the subscription
        // counts as inactive by default.
        return preferences.getBoolean(SUBSCRIPTION_ACTIVE, false);
    }

    public void setSubscriptionActive(boolean active) {
        preferences.edit().putBoolean(SUBSCRIPTION_ACTIVE, active).commit();
    }

    public String getGoogleAccountName() {
        return preferences.getString(GOOGLE_ACCOUNT_NAME, null);
    }

    public void setGoogleAccountName(String name) {
        preferences.edit().putString(GOOGLE_ACCOUNT_NAME, name).commit();
    }

    public long getGoogleAccountNextFetchDataTime() {
        return preferences.getLong(GOOGLE_ACCOUNT_NEXT_FETCH_DATA_TIME, 0);
    }

    public void setGoogleAccountNextFetchDataTime(long time) {
        preferences.edit().putLong(GOOGLE_ACCOUNT_NEXT_FETCH_DATA_TIME, time).commit();
    }

    public long getReviewDialogDisplayTime() {
        return preferences.getLong(REVIEW_DIALOG_DISPLAY_TIME, 0);
    }

    public void setReviewDialogDisplayTime(long time) {
        preferences.edit().putLong(REVIEW_DIALOG_DISPLAY_TIME, time).commit();
    }

    /**
     * Whether calls may be started on the phone from here.
     */
    public boolean isCallInitEnabled() {
        // Both call settings default to on.
        return preferences.getBoolean(CALL_INIT_ENABLED, true);
    }

    public boolean isCallLogEnabled() {
        return preferences.getBoolean(CALL_LOG_ENABLED, true);
    }

    /**
     * The ringtone of incoming calls, as a URI; null until one is chosen.
     */
    public String getCallSound() {
        return preferences.getString(CALL_SOUND, null);
    }

    public void setCallSound(String uri) {
        preferences.edit().putString(CALL_SOUND, uri).commit();
    }

    public boolean navigateThreadsViaVolumeKeys() {
        // Off unless the user turns it on.
        return preferences.getBoolean(NAVIGATE_THREADS_VIA_VOLUME_KEYS, false);
    }

    public int getNotificationLedColor() {
        // The defaults are cyan for messages and groups, green for incoming calls and red for
        // missed calls.
        return preferences.getInt(NOTIFICATION_LED_COLOR, Color.CYAN);
    }

    public void setNotificationLedColor(int color) {
        // Unlike the other setters, the colour setters do more than commit, because they go
        // through setLedColor.
        setLedColor(NOTIFICATION_LED_COLOR, color);
    }

    public int getGroupNotificationLedColor() {
        return preferences.getInt(GROUP_NOTIFICATION_LED_COLOR, Color.CYAN);
    }

    public void setGroupNotificationLedColor(int color) {
        setLedColor(GROUP_NOTIFICATION_LED_COLOR, color);
    }

    public int getIncomingCallNotificationLedColor() {
        return preferences.getInt(INCOMING_CALL_NOTIFICATION_LED_COLOR, Color.GREEN);
    }

    public void setIncomingCallNotificationLedColor(int color) {
        setLedColor(INCOMING_CALL_NOTIFICATION_LED_COLOR, color);
    }

    public int getMissedCallNotificationLedColor() {
        return preferences.getInt(MISSED_CALL_NOTIFICATION_LED_COLOR, Color.RED);
    }

    public void setMissedCallNotificationLedColor(int color) {
        setLedColor(MISSED_CALL_NOTIFICATION_LED_COLOR, color);
    }

    /**
     * The notification channels take their light from these colours, so they follow at once.
     */
    private void setLedColor(String key, int color) {
        // The colour is committed before the channels are rebuilt, so the channels read the new
        // value and not the old one.
        preferences.edit().putInt(key, color).commit();
        NotificationService.createNotificationChannels(context);
    }
}

/*
 * Application class that sets up process-wide state and exposes it through static methods. Setup
 * runs on one of two paths: onCreate, or init(Context) when onRestore finds no instance. Either
 * path stores the instance, context and logger, injects the three fields, then calls init to
 * configure logging, Firebase, the auth handlers listed in a string-array resource and the HTTP
 * cache. The static helpers depend on that state, so none may run before one of those paths has
 * finished. The class also builds intents for the app's screens and renews push registration after
 * a version increase.
 */
package com.zenmevia.android.tablet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.mirror.activity.ComposeMessageActivity;
import com.zenmevia.android.mirror.activity.ConversationListActivity;
import com.zenmevia.android.tablet.dagger.DaggerApp;
import com.zenmevia.android.tablet.manager.PushManager;
import com.zenmevia.android.tablet.net.api.auth.ApiAuthHandler;
import com.zenmevia.android.tablet.net.http.SimpleHttpResponseCache;
import com.zenmevia.android.tablet.service.NotificationService;
import com.zenmevia.android.tablet.util.AccountUtil;
import com.zenmevia.android.tablet.util.Preferences;
import com.zenmevia.android.tablet.util.RingtoneUtil;
import com.zenmevia.android.tablet.util.SubscriptionUtil;
import com.zenmevia.android.tablet.util.badge.BadgeUpdater;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.inject.Inject;

import dagger.ObjectGraph;

import org.apache.log4j.Logger;

import com.zenmevia.android.tablet.util.LogConfigurator;

public class App extends DaggerApp {

    private static final long HTTP_CACHE_SIZE = 20 * 1024 * 1024;

    private static Context context;
    private static Logger logger;
    private static App instance;
    private static SimpleDateFormat format;
    private static String logTag;
    private static boolean httpCacheEnabled;
    /**
     * Filled by initAuthHandlers in resource order; that order decides which handler
     * getApiAuthHandler prefers.
     */
    private static final List<ApiAuthHandler> authHandlers = new ArrayList<ApiAuthHandler>();

    @Inject
    protected Preferences preferences;

    @Inject
    protected PushManager pushManager;

    @Inject
    protected BadgeUpdater badgeUpdater;

    public static void configureLog(boolean debug) {
        // Logs FINE and above when debug is true, otherwise WARNING and above; needs context,
        // because the log tag is read from resources.
        LogConfigurator.configure(context, getLogTag(), true, (debug ? Level.FINE : Level.WARNING));
    }

    public static void debug(String string) {
        // The formatter is created on first use and then reused; its pattern prefixes each message
        // with the day, the hour of day from 1 to 24 and the minutes.
        if (format == null) {
            format = new SimpleDateFormat("dd/kkmm: ");
        }

        string = format.format(new Date()) + string;
        logger.debug(string);
    }

    public static void enableHttpCache() {
        // Repeat calls return at once; the flag is set before the install is tried, so a failed
        // attempt is not retried.
        if (httpCacheEnabled) {
            return;
        }

        httpCacheEnabled = true;
        File httpCacheDir = new File(context.getExternalCacheDir(), "http");

        try {
            // The platform response cache is found and installed by reflection; any failure,
            // including the class being absent, falls back to SimpleHttpResponseCache in the same
            // directory.
            Class.forName("android.net.http.HttpResponseCache")
                .getMethod("install", File.class, long.class)
                .invoke(null, httpCacheDir, HTTP_CACHE_SIZE);
        } catch (Exception e) {
            App.debug("couldn't create http response cache use simple instead");
            SimpleHttpResponseCache.install(httpCacheDir);
        }
    }

    public static void error(String string, Exception e) {
        logger.error(string, e);
    }
    /**
     * Returns the first registered handler that has credentials, or the last one when none has.
     * Example: with handlers A and B both signed out, B is returned; with only A signed in, A is
     * returned. It throws when no handler is registered, so it never returns null.
     */
    public static ApiAuthHandler getApiAuthHandler() {
        if (authHandlers.size() == 0) {
            throw new IllegalStateException("no auth handlers registered");
        }

        for (ApiAuthHandler handler : authHandlers) {
            if (handler.hasCredentials()) {
                return handler;
            }
        }

        int last = authHandlers.size() - 1;
        return authHandlers.get(last);
    }

    /**
     * Returns the first handler that is an instance of clazz, subclasses included, or null when
     * none matches; it still throws when no handler is registered.
     */
    public static ApiAuthHandler getApiAuthHandler(Class<? extends ApiAuthHandler> clazz) {
        if (authHandlers.size() == 0) {
            throw new IllegalStateException("no auth handlers registered");
        }

        for (ApiAuthHandler handler : authHandlers) {
            if (clazz.isInstance(handler)) {
                return handler;
            }
        }

        return null;
    }

    public static BadgeUpdater getBadgeUpdater() {
        return instance.badgeUpdater;
    }

    public static Context getContext() {
        return context;
    }

    public static String getCountryCode() {
        ApiAuthHandler authHandler = getApiAuthHandler();
        if (authHandler != null) {
            return authHandler.getCountryCode();
        }

        return null;
    }

    public static Intent getIntentComposeMessage(Context context, String msisdn) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        // CLEAR_TOP reuses an existing compose screen in the task and closes the activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (msisdn != null) {
            intent.putExtra("msisdn", msisdn);
        }

        return intent;
    }

    public static Intent getIntentConversationList(Context context, String msisdn) {
        return getIntentConversationList(context, msisdn, false);
    }

    /**
     * A null msisdn opens the conversation list; otherwise the message list activity of this
     * package, addressed by a class-name string, receives the msisdn. The finish flag is added in
     * both cases.
     */
    public static Intent getIntentConversationList(Context context, String msisdn, boolean finishTaskOnClose) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (msisdn == null) {
            intent.setClass(context, ConversationListActivity.class);
        } else {
            intent.setClassName(context.getPackageName(), "com.zenmevia.android.tablet.activity.MessageListActivity");
            intent.putExtra("msisdn", msisdn);
        }

        intent.putExtra("finish_task_on_close", finishTaskOnClose);
        return intent;
    }

    public static Intent getIntentSystemSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Targets the system Settings app by explicit component; NEW_TASK lets it start from a
        // context that is not an activity.
        intent.setComponent(new ComponentName("com.android.settings","com.android.settings.Settings"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static String getLogTag() {
        if (logTag == null) {
            logTag = getContext().getString(R.string.app_name);
        }

        return logTag;
    }

    public static Intent getLoginIntent() {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.zenmevia.android.tablet.activity.LoginActivity");
        return intent;
    }

    public static Preferences getPreferences() {
        return instance.preferences;
    }

    public static int getVersionCode() {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            logger.error("Couldn't find package information in PackageManager", e);
        }

        return -1;
    }

    public static String getVersionName() {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            error("failed to get version name", e);
        }

        return null;
    }

    public static void info(String string) {
        logger.info(string);
    }

    /**
     * Each class named in auth_handler_classes is loaded and built with its no-arg constructor,
     * and the order in the array becomes the lookup order. Any failure stops setup with
     * IllegalArgumentException: a class of the wrong type, a missing class, or a constructor that
     * throws.
     */
    private static void initAuthHandlers() {
        String[] classNames = context.getResources().getStringArray(R.array.auth_handler_classes);
        Class<?> clazz;
        for (String className : classNames) {
            try {
                clazz = Class.forName(className);
                authHandlers.add((ApiAuthHandler)clazz.newInstance());
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("class " + className + " is no instance of ApiAuthHandler");
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            } catch (Exception e) {
                throw new IllegalArgumentException("class " + className + " failed to instantiate: " + e.getMessage());
            }
        }
    }

    /**
     * True when the preferred handler has no credentials, which can only happen when no registered
     * handler has any.
     */
    public static boolean showActivationScreen() {
        return !getApiAuthHandler().hasCredentials();
    }

    /**
     * When no App exists yet, one is built and initialized on the given context, so the static
     * state exists before the sign-out; no login screen is started in that case. Otherwise the
     * user is signed out and the login screen is started, with NEW_TASK because the context may
     * not be an activity.
     */
    public static void onRestore(Context context) {
        if (instance == null) {
            App app = new App();
            app.init(context);
            AccountUtil.signOut();
        } else {
            AccountUtil.signOut();
            Intent intent = App.getLoginIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Logging is configured first from the injected preferences, so injection must already be
     * done; the auth handlers and the HTTP cache that follow both need context.
     */
    private void init() {
        App.configureLog(preferences.isDebug());
        LogConfigurator.start();
        FirebaseOptions options =
                new FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.fcm_app_id))
                .setProjectId(getString(R.string.fcm_project_id))
                .build();
        FirebaseApp.initializeApp(this, options, "fcm");
        initAuthHandlers();
        enableHttpCache();

        NotificationService.createNotificationChannels(this);
    }

    /**
     * Repeats onCreate's core setup on the given context. Attaching the base context first makes
     * getString and other context calls work. The static fields are then set, a new object graph
     * built from getModules injects the fields, and init runs. The sound, subscription, font and
     * version steps of onCreate are skipped.
     */
    private void init(Context context) {
        attachBaseContext(context);
        App.instance = this;
        App.context = context;
        logger = Logger.getLogger(App.class);

        ObjectGraph.create(getModules().toArray()).inject(this);
        init();
    }

    public static void setComponentEnabled(Class<?> clazz, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        ComponentName component = new ComponentName(context, clazz);
        int enable = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pm.setComponentEnabledSetting(component, enable, PackageManager.DONT_KILL_APP);
    }

    public static void signOutAuthHandlers() {
        for (ApiAuthHandler handler : authHandlers) {
            handler.signOut();
        }
    }

    public static void warn(String string) {
        logger.warn(string);
    }

    @Override
    public Context getApplicationContext() {
        // Once context is set, returns it instead of the framework's value: this App after
        // onCreate, or the context given to init(Context).
        if (context == null) {
            return super.getApplicationContext();
        }

        return context;
    }

    @Override
    public List<Object> getModules() {
        return Arrays.asList(new AppModule(this), new DefaultModule());
    }

    @Override
    public void onCreate() {
        // The static fields are set before injection and init, because init and the static helpers
        // it calls read them.
        super.onCreate();
        App.instance = this;
        App.context = this;
        App.logger = Logger.getLogger(App.class);

        // Uses DaggerApp's application graph, whereas init(Context) builds a new graph from
        // getModules.
        DaggerApp.getApplicationGraph().inject(this);
        init();

        RingtoneUtil.setupCallSound();

        SubscriptionUtil.getInstance().updateSubscription();

        // take over the font size from the standard preferences if the theme has none yet
        if (ThemePreferences.getFontSize(this) == -1) {
            ThemePreferences.setFontSize(this, getPreferences().getFontSize());
        }

        int versionCode = getVersionCode();
        // Example: stored 41, installed 42, so the theme is reset, 42 is stored and the push id is
        // renewed; on the next start 42 is not greater than 42, so none of this repeats.
        if (versionCode > preferences.getLastVersionCode()) {
            // reset theme and push registration after an app update
            ThemeUtil.resetActiveTheme(context);
            preferences.setLastVersionCode(versionCode);
            renewRegistrationId();
        }
    }

    private void renewRegistrationId() {
        getPreferences().resetC2dmId();
        App.debug("renewing app push registration id");
        pushManager.checkRegistration();
    }

    @Override
    public void onTerminate() {
        LogConfigurator.shutdown();

        super.onTerminate();
    }

}

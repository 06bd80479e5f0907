/*
 * Keeps the chosen tag, switch and level in static fields, so configure only records them and
 * nothing changes until start rebuilds the log4j root logger from them. shutdown then hands over
 * to log4j's LogManager. Levels cross two scales: toLog4jLevel maps java.util.logging to log4j,
 * and the appender maps log4j to Android's logcat priorities.
 */
package com.zenmevia.android.tablet.util;

import android.content.Context;
import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The app's log set-up over log4j: configure names the tag and the lowest level (as a
 * java.util.logging level), start applies it to the root logger, shutdown closes the appenders.
 */
public final class LogConfigurator {

    /**
     * These defaults apply when start runs without configure: the tag "App", logcat output on, and
     * WARN and above.
     */
    private static String tag = "App";
    private static boolean logcat = true;
    private static Level level = Level.WARN;

    private LogConfigurator() {
    }

    /**
     * Takes effect with the next start. With logcat false the messages are dropped.
     */
    public static void configure(Context context, String tag, boolean logcat, java.util.logging.Level level) {
        LogConfigurator.tag = tag;
        LogConfigurator.logcat = logcat;
        LogConfigurator.level = toLog4jLevel(level);
    }

    public static void start() {
        Logger root = Logger.getRootLogger();
        // Removing the old appenders first lets start run again without printing each event twice.
        root.removeAllAppenders();
        root.setLevel(level);
        if (logcat) {
            root.addAppender(new LogcatAppender(tag));
        }
    }

    public static void shutdown() {
        LogManager.shutdown();
    }

    static Level toLog4jLevel(java.util.logging.Level level) {
        // Each branch takes the lowest java.util.logging level that still maps up, so CONFIG (700)
        // falls to DEBUG and FINER (400) to TRACE. OFF is Integer.MAX_VALUE, so it lands on ERROR.
        int value = level.intValue();
        if (value >= java.util.logging.Level.SEVERE.intValue()) {
            return Level.ERROR;
        } else if (value >= java.util.logging.Level.WARNING.intValue()) {
            return Level.WARN;
        } else if (value >= java.util.logging.Level.INFO.intValue()) {
            return Level.INFO;
        } else if (value >= java.util.logging.Level.FINE.intValue()) {
            return Level.DEBUG;
        }
        return Level.TRACE;
    }

    /**
     * Writes each event to logcat under the tag, with its stack trace when it carries one.
     */
    private static class LogcatAppender extends AppenderSkeleton {

        private final String tag;

        LogcatAppender(String tag) {
            this.tag = tag;
        }

        @Override
        protected void append(LoggingEvent event) {
            int priority;
            // log4j's FATAL (50000) also goes to ERROR, and TRACE (5000) or anything lower goes to
            // VERBOSE.
            int level = event.getLevel().toInt();
            if (level >= Level.ERROR_INT) {
                priority = Log.ERROR;
            } else if (level >= Level.WARN_INT) {
                priority = Log.WARN;
            } else if (level >= Level.INFO_INT) {
                priority = Log.INFO;
            } else if (level >= Level.DEBUG_INT) {
                priority = Log.DEBUG;
            } else {
                priority = Log.VERBOSE;
            }
            String message = event.getRenderedMessage();
            if (event.getThrowableInformation() != null) {
                message += "\n" + Log.getStackTraceString(event.getThrowableInformation().getThrowable());
            }
            Log.println(priority, tag, message);
        }

        @Override
        public boolean requiresLayout() {
            // No layout is needed because append writes the rendered message itself.
            return false;
        }

        @Override
        public void close() {
            // This only marks the appender closed, since there is no stream to release.
            closed = true;
        }
    }
}

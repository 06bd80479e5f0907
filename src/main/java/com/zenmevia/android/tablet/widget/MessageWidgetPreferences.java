package com.zenmevia.android.tablet.widget;

import android.content.Context;

import com.zenmevia.android.tablet.App;

/**
 * The settings of each message widget, in a preferences file of its own.
 */
public class MessageWidgetPreferences {

    public static String getPreferenceName(int widgetId) {
        return "message_widget_" + widgetId;
    }

    /**
     * The number whose conversation the widget shows; null shows all conversations.
     */
    public static void setContent(int widgetId, String msisdn) {
        App.getContext().getSharedPreferences(getPreferenceName(widgetId), Context.MODE_PRIVATE).edit()
                .putString("content", msisdn).commit();
    }
}

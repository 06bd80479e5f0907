package com.zenmevia.android.theme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in themes, which one is active, and each theme's settings. Settings are stored per
 * theme under "<theme id>_<key>", so switching themes switches all of them at once; the getters
 * without a theme id read the active theme.
 */
public final class ThemePreferences {

    public static final String PARENT_LIGHT = "0";
    public static final String PARENT_DARK = "1";

    public static final String KEY_PARENT = "parent";
    public static final String KEY_FONT_SIZE = "font_size";
    public static final String KEY_MESSAGE_LIST_BUBBLE = "message_list_bubble";
    public static final String KEY_MESSAGE_LIST_BUBBLE_OUTLINE = "message_list_bubble_outline";

    /**
     * The theme a fresh install and ThemeUtil.resetActiveTheme start with.
     */
    public static final int DEFAULT_THEME_ID = 1;

    private static final String PREFERENCES_NAME = "theme_preferences";
    private static final String KEY_ACTIVE_THEME = "active_theme";

    /**
     * The built-in themes in list order: id, name and the parent each one starts with.
     */
    private static final int[] THEME_IDS = { 1, 2 };
    private static final int[] THEME_NAMES = { R.string.theme_light_name, R.string.theme_dark_name };
    private static final String[] THEME_PARENTS = { PARENT_LIGHT, PARENT_DARK };

    private ThemePreferences() {
    }

    public static List<MysmsTheme> getThemes(Context context) {
        List<MysmsTheme> themes = new ArrayList<>();
        for (int id : THEME_IDS) {
            themes.add(getTheme(context, id));
        }
        return themes;
    }

    /**
     * Returns null for an id that is no built-in theme.
     */
    public static MysmsTheme getTheme(Context context, int themeId) {
        int index = indexOf(themeId);
        if (index < 0) {
            return null;
        }
        SharedPreferences prefs = prefs(context);
        return new MysmsTheme(themeId, context.getString(THEME_NAMES[index]),
                prefs.getString(key(themeId, KEY_PARENT), THEME_PARENTS[index]),
                prefs.getInt(key(themeId, KEY_FONT_SIZE), -1),
                prefs.getBoolean(key(themeId, KEY_MESSAGE_LIST_BUBBLE), false),
                prefs.getBoolean(key(themeId, KEY_MESSAGE_LIST_BUBBLE_OUTLINE), false));
    }

    /**
     * A stored id that is no longer a built-in theme counts as the default theme.
     */
    public static int getActiveThemeId(Context context) {
        int id = prefs(context).getInt(KEY_ACTIVE_THEME, DEFAULT_THEME_ID);
        return indexOf(id) < 0 ? DEFAULT_THEME_ID : id;
    }

    public static void setActiveThemeId(Context context, int themeId) {
        prefs(context).edit().putInt(KEY_ACTIVE_THEME, themeId).apply();
    }

    /**
     * The active theme's parent: "1" dark, "0" light.
     */
    public static String getParentTheme(Context context) {
        int id = getActiveThemeId(context);
        return prefs(context).getString(key(id, KEY_PARENT), THEME_PARENTS[indexOf(id)]);
    }

    public static void setParentTheme(Context context, int themeId, String parent) {
        prefs(context).edit().putString(key(themeId, KEY_PARENT), parent).apply();
    }

    /**
     * The active theme's font size (0 small, 1 normal, 2 large), or -1 when it has none yet.
     */
    public static int getFontSize(Context context) {
        return prefs(context).getInt(key(getActiveThemeId(context), KEY_FONT_SIZE), -1);
    }

    public static void setFontSize(Context context, int fontSize) {
        setFontSize(context, getActiveThemeId(context), fontSize);
    }

    public static void setFontSize(Context context, int themeId, int fontSize) {
        prefs(context).edit().putInt(key(themeId, KEY_FONT_SIZE), fontSize).apply();
    }

    /**
     * A boolean setting of the active theme, e.g. KEY_MESSAGE_LIST_BUBBLE.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key(getActiveThemeId(context), key), defValue);
    }

    public static void setBoolean(Context context, int themeId, String key, boolean value) {
        prefs(context).edit().putBoolean(key(themeId, key), value).apply();
    }

    private static int indexOf(int themeId) {
        for (int i = 0; i < THEME_IDS.length; i++) {
            if (THEME_IDS[i] == themeId) {
                return i;
            }
        }
        return -1;
    }

    private static String key(int themeId, String key) {
        return themeId + "_" + key;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

package com.zenmevia.android.theme.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zenmevia.android.theme.LibApp;
import com.zenmevia.android.theme.ThemePreferences;

public final class ThemeUtil {

    private ThemeUtil() {
    }

    /**
     * The style that puts the font size over the parent style: "<parent>.Small" for 0 and
     * "<parent>.Large" for 2. Normal (1), unset (-1) and a parent without such a variant give the
     * parent itself, as does a call before the application exists, since the variants are found
     * by name in the app's resources.
     */
    public static int getFontThemeResId(int font, int parentStyleResId) {
        String suffix = font == 0 ? ".Small" : font == 2 ? ".Large" : null;
        Context context = LibApp.getContext();
        if (suffix == null || context == null) {
            return parentStyleResId;
        }
        try {
            Resources res = context.getResources();
            int id = res.getIdentifier(res.getResourceEntryName(parentStyleResId) + suffix, "style",
                    res.getResourcePackageName(parentStyleResId));
            return id != 0 ? id : parentStyleResId;
        } catch (Resources.NotFoundException e) {
            return parentStyleResId;
        }
    }

    /**
     * Tints the drawable with a colour resource. With mutate the drawable is mutated first, so
     * other drawables loaded from the same resource keep their colour.
     */
    public static Drawable getTintDrawable(Context context, Drawable drawable, int colorResId, boolean mutate) {
        Drawable result = mutate ? drawable.mutate() : drawable;
        result.setTint(ContextCompat.getColor(context, colorResId));
        return result;
    }

    /**
     * Makes the default theme the active one again; each theme keeps its settings.
     */
    public static void resetActiveTheme(Context context) {
        ThemePreferences.setActiveThemeId(context, ThemePreferences.DEFAULT_THEME_ID);
    }
}

/*
 * Applies the tablet theme on the customize screen: the stored parent-theme preference picks the
 * light or dark tablet style, and ThemeUtil turns the font and that style into the theme resource
 * to set.
 */
package com.zenmevia.android.tablet.theming;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.activity.CustomizeThemeActivity;
import com.zenmevia.android.theme.util.ThemeUtil;

public class CustomizeTabletThemeActivity extends CustomizeThemeActivity {
    @Override
    public void applyTheme(int font) {
        // Only the exact string "1" selects the dark style; null or any other value falls back to
        // light.
        int parentThemeId =
            "1".equals(ThemePreferences.getParentTheme(this)) ? R.style.MysmsTabletDark
                : R.style.MysmsTablet;
        getDelegate().setLocalNightMode(parentThemeId == R.style.MysmsTabletDark
            ? AppCompatDelegate.MODE_NIGHT_YES
            : AppCompatDelegate.MODE_NIGHT_NO);
        setTheme(ThemeUtil.getFontThemeResId(font, parentThemeId));
    }
}

/*
 * Themes tablet drawer screens: the parent-theme preference selects the dark or light tablet
 * style, local night mode is switched to match, then the font-specific theme resource for that
 * style is set.
 */
package com.zenmevia.android.tablet.theming;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.activity.ThemedDrawerActivity;
import com.zenmevia.android.theme.util.ThemeUtil;

public class ThemedTabletDrawerActivity extends ThemedDrawerActivity {
    @Override
    public void applyTheme(int font) {
        int parentThemeId =
            "1".equals(ThemePreferences.getParentTheme(this)) ? R.style.MysmsTabletDark
                : R.style.MysmsTablet;
        getDelegate().setLocalNightMode(parentThemeId == R.style.MysmsTabletDark
            ? AppCompatDelegate.MODE_NIGHT_YES
            : AppCompatDelegate.MODE_NIGHT_NO);
        setTheme(ThemeUtil.getFontThemeResId(font, parentThemeId));
    }
}

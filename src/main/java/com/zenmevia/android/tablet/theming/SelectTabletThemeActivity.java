/*
 * Themes the theme picker with the tablet light or dark style and opens the tablet customize
 * screen when a theme's edit action fires, handing over which theme was chosen.
 */
package com.zenmevia.android.tablet.theming;

import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.theme.MysmsTheme;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.activity.SelectThemeActivity;
import com.zenmevia.android.theme.util.ThemeUtil;

public class SelectTabletThemeActivity extends SelectThemeActivity {
    @Override
    public void applyTheme(int font) {
        int parentThemeId =
            "1".equals(ThemePreferences.getParentTheme(this)) ? R.style.MysmsTabletDark
                : R.style.MysmsTablet;
        // Local night mode follows the chosen parent style: dark style turns it on, light style
        // turns it off.
        getDelegate().setLocalNightMode(parentThemeId == R.style.MysmsTabletDark
            ? AppCompatDelegate.MODE_NIGHT_YES
            : AppCompatDelegate.MODE_NIGHT_NO);
        setTheme(ThemeUtil.getFontThemeResId(font, parentThemeId));
    }

    @Override
    protected void onThemeEditClick(MysmsTheme theme) {
        Intent intent =
            new Intent(SelectTabletThemeActivity.this, CustomizeTabletThemeActivity.class);
        // Only the theme's id is handed over, under the "selected_theme_id" extra.
        intent.putExtra("selected_theme_id", theme.getId());
        startActivity(intent);
    }
}
